/*
 * Represents one entitlement inside an access certification request: on construction it reads the
 * entitlement's name and app id, then loads its configured inputs and wraps them in an AdmpInput.
 * addAdmpTaskHistoryRow is the entry point. It may skip the entitlement, asks a reflectively
 * created ACCEntitlement for the applicants, and adds a request monitor task row plus input
 * history to the caller's DataObject. addEntitlementTaskAndStatus then caps the applicants by
 * license and writes one result row per applicant, with a pending status row outside the request
 * monitor flow. Rows only accumulate in the passed DataObject; persisting it is left to the
 * caller.
 */
package com.adventnet.sym.adsm.common.server.acc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.acc.entitlement.ACCEntitlement;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.iam.FcIamAppsConfiguration;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.peergroup.ClusterHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ACCEntitlementAction {

    /**
     * Used only to choose which input rows belong to this entitlement.
     */
    public Long entitlementMappingId;
    public Long entitlementActionId;
    /**
     * Stays empty if the action lookup fails, and then appears empty in log lines and in the input
     * JSON.
     */
    public String entitlementName = "";
    /**
     * Built once in init and reused for every request this object handles.
     */
    public AdmpInput inputDetails = null;
    public boolean isReqMonitorACCFlow;
    /**
     * A value of 3 makes addAdmpTaskHistoryRow check that the M365 app is configured for the
     * domain.
     */
    private int IAM_APP_ID = 1;

    static Logger sIMFLogger  = Logger.getLogger("SIMFLogger");

    /**
     * A null entitlementActionId throws NullPointerException at the equals call, before any
     * database access. Construction runs two database reads through init.
     */
    public ACCEntitlementAction(Long entitlementActionId, Long entitlementMappingId){
        this.entitlementActionId = entitlementActionId;
        this.entitlementMappingId = entitlementMappingId;

        // NTFS, M365 role assignment and M365 app assignment results are stored in the ACC request monitor result table.
        isReqMonitorACCFlow = entitlementActionId.equals(ACCConstants.NTFS_PERMISSION_ENTITLEMENT) || entitlementActionId.equals(ACCConstants.M365_ROLE_ASSIGNMENT_ENTITLEMENT) || entitlementActionId.equals(ACCConstants.M365_APP_ASSIGNMENT_ENTITLEMENT);
        init();
    }

    /**
     * The name must be loaded first because it fills both "name" and "value" in the input JSON.
     */
    private void init(){

        initEntilementDetails();

        JSONObject entitlementDetails = new JSONObject();
        entitlementDetails.put("name", entitlementName);
        entitlementDetails.put("value", entitlementName);
        entitlementDetails.put("multipleInput", getEntitlementInputs());
        entitlementDetails.put("isMultiple", true);

        inputDetails  =  new AdmpInput(entitlementDetails);
    }

    private void initEntilementDetails(){

        try{
            // The criteria column refers to the queried actions table.
            // Any failure is only printed, which leaves entitlementName empty and IAM_APP_ID at
            // its default of 1.
            DataObject dataObject = CommonUtil.getPersistenceNT().get(ACCConstants.ADSM_ACC_ENTITLEMENT_ACTIONS_TABLE, new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_ENTITLEMENT_ACTIONS_TABLE, "ENTITLEMENT_ACTION_ID"),entitlementActionId,QueryConstants.EQUAL));
            Row row = dataObject.getRow(ACCConstants.ADSM_ACC_ENTITLEMENT_ACTIONS_TABLE);
            entitlementName = (String) row.get("ENTITLEMENT_ACTION_NAME");
            // The cast unboxes the column value, so it must be an Integer; any other type throws
            // and is caught below.
            IAM_APP_ID = (int) row.get("IAM_APP_ID");
        }catch(Exception e){

            e.printStackTrace();
        }
    }

    /**
     * The inner join keeps only inputs whose mapping belongs to this entitlement action, so a
     * mapping id linked to another action gives an empty array. Each row becomes {label: NAME,
     * value: VALUE, isSelected: true}.
     */
    private JSONArray getEntitlementInputs(){

        JSONArray jsonArray = new JSONArray();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE));
            selectQuery.addJoin(new Join(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE, ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE, new String[]{"ENTITLEMENT_MAPPING_ID"}, new String[]{"ENTITLEMENT_MAPPING_ID"}, Join.INNER_JOIN));

            selectQuery.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE,"*"));
        
            Criteria criteria = new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE, "ENTITLEMENT_MAPPING_ID"),entitlementMappingId,QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE, "ENTITLEMENT_ACTION_ID"),entitlementActionId,QueryConstants.EQUAL));

            selectQuery.setCriteria(criteria);

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

            Iterator itr = dataObject.getRows(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE);

            // The catch sits outside the loop, so a null NAME or VALUE stops it, and the entries
            // added before that point are still returned.
            while(itr.hasNext()){

                Row row = (Row) itr.next();
    
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("label",row.get("NAME").toString());
                jsonObject.put("value",row.get("VALUE").toString());
                jsonObject.put("isSelected",true);

                jsonArray.put(jsonObject);
            }
    
        } catch (Exception e) {
            e.printStackTrace();
        }
    
        return jsonArray;
    }

    /**
     * Caps the applicant list by the licensed object count, then adds rows for each remaining
     * applicant to dataObject.
     */
    public void addEntitlementTaskAndStatus(DataObject dataObject, Row reqMonitorTaskRow, ACCObject accObject, ArrayList<HashMap<String,String>> applicantDetails) throws Exception {

        String noOfObjects = LicenseMgr.getInstance().getLicenseProperty("ADMgmt","NumberOfUsers");   //No I18N
        if(noOfObjects==null){
            // A missing license property is treated as a limit of 100.
            noOfObjects = "100"; //No I18N
        }

        // Any value other than "unlimited" (case ignored) must parse as an int; otherwise
        // NumberFormatException escapes to the caller.
        if(!noOfObjects.equalsIgnoreCase("unlimited")){ //No I18N

            sIMFLogger.log(Level.INFO, "Limited data license applied for entitlement :  " + entitlementName); //No I18N

            int licensedCount = Integer.parseInt(noOfObjects);

            if(applicantDetails.size() > licensedCount){
                // Example: a limit of 50 and 120 applicants keeps the first 50. The copy is local,
                // so the caller's list is not changed.
                applicantDetails = new ArrayList<>(applicantDetails.subList(0, licensedCount));
            }
        }

        // Request monitor flow rows carry OBJECT_ID, RESOURCE_ID and ENTITLEMENT_DETAILS from the
        // applicant map and get no status row here.
        if(isReqMonitorACCFlow){
            for(HashMap<String,String> objectDetails : applicantDetails){
                Row accReqMonitorResultRow = new Row(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE);
                accReqMonitorResultRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID"));
                accReqMonitorResultRow.set(ACCConstants.OBJECT_ID, objectDetails.get(ACCConstants.OBJECT_ID));
                accReqMonitorResultRow.set(ACCConstants.RESOURCE_ID, objectDetails.get(ACCConstants.RESOURCE_ID));
                accReqMonitorResultRow.set(ACCConstants.ENTITLEMENT_DETAILS, objectDetails.get(ACCConstants.ENTITLEMENT_DETAILS));
                dataObject.addRow(accReqMonitorResultRow);

            }
        }
        else{
            for(HashMap<String,String> objectDetails : applicantDetails){

                Row reqMonitorTaskResultDetailsRow = new Row("ReqMonitorTaskResultDetails");
                reqMonitorTaskResultDetailsRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID"));
                reqMonitorTaskResultDetailsRow.set("OBJECT_GUID", objectDetails.get("OBJECT_GUID"));
                dataObject.addRow(reqMonitorTaskResultDetailsRow);

                Row accRequestStatusRow = new Row(ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE);
                // The status row takes the result row's UNIQUE_ID, which ties the two rows
                // together inside the same DataObject.
                accRequestStatusRow.set("TASK_RESULT_DETAILS_ID",reqMonitorTaskResultDetailsRow.get("UNIQUE_ID"));
                accRequestStatusRow.set("CERTIFICATION_STATUS", ACCConstants.PENDING_STATUS);
                dataObject.addRow(accRequestStatusRow);
            }
        }

        // Resolves generated values for the rows just added, before recommended actions are
        // filled.
        DataAccess.fillGeneratedValues(dataObject);

        // parseBoolean returns false for a missing parameter, so recommended actions run only when
        // it is set to true.
        Boolean isMLPeerTaskEnabled = Boolean.parseBoolean(ADSMPersUtil.getTempParameter("ML_PEER_TASK_ENABLED"));
        if (ACCConstants.AD_GRP_PERMISSION_ENTITLEMENT.equals(entitlementActionId) && ACCConstants.USER_OBJECT.equals(accObject.getObjectType()) && isMLPeerTaskEnabled) {
            // Every value of each applicant map is collected, so a map with several keys adds
            // several entries.
            ArrayList<String> guids = applicantDetails.stream().flatMap(map -> map.values().stream()).collect(Collectors.toCollection(ArrayList::new));
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(accObject.getCreatedBy());

            ClusterHandler.fillRecommendedActions(dataObject, reqMonitorTaskRow.getLong("REQ_MONITOR_TASK_ID"), guids, inputDetails, accObject.getDomainName(), rb);
        }
        // Runs again after fillRecommendedActions has worked on the DataObject.
        DataAccess.fillGeneratedValues(dataObject);
    }

    /**
     * The skip and empty-applicant cases return normally without adding rows. Any other failure is
     * logged and rethrown.
     */
    public void addAdmpTaskHistoryRow(DataObject dataObject, Row reqMonitorTaskSetRow, ACCObject accRequest) throws Exception {

        try{
            sIMFLogger.log(Level.INFO, "Going to fetch Entitlement applicant details for campaign Id : " + accRequest.getCampaignId() + " for entitlement :  " + entitlementName); //No I18N

            if(IAM_APP_ID==3 && !FcIamAppsConfiguration.getInstance(accRequest.getCreatedBy()).isConfiguredIamApps(FcLayoutConstants.OFFICE_365_APPID, accRequest.getDomainName())){
                sIMFLogger.log(Level.INFO, "No M365 Domain delegated. So, Skipping M365 entitlement : "+entitlementName); //No I18N
                return;
            }

            String className = ACCUtil.getEntitlementClass(entitlementActionId);
            // The class named by getEntitlementClass must be an ACCEntitlement with a public
            // no-argument constructor.
            ACCEntitlement adEntitlement = (ACCEntitlement) Class.forName(className).newInstance();

            ArrayList<HashMap<String, String>> applicantDetails = adEntitlement.getACCRequestEntitlementApplicants(accRequest, inputDetails);

            if(applicantDetails.isEmpty()){
                // Marks the request as having nothing to certify and records
                // EMPTY_ENTITLEMENT_TASK (99) as its error.
                accRequest.setObjAvailableToCreateRequest(false);
                accRequest.updateErrorMsg(ACCConstants.EMPTY_ENTITLEMENT_TASK);
                sIMFLogger.log(Level.INFO, "No Data available for the entitlement " + entitlementName); // No I18N
                return;
            }
            else{
                accRequest.setObjAvailableToCreateRequest(true);
            }

            Row reqMonitorTaskRow = new Row("ADSMReqMonitorTask");
            reqMonitorTaskRow.set("REQ_MONITOR_TASKSET_ID",reqMonitorTaskSetRow.get("REQ_MONITOR_TASKSET_ID"));
            reqMonitorTaskRow.set("REQUEST_ACTION",adEntitlement.getWFActionIdForEntitlement(accRequest.getObjectType()));
            reqMonitorTaskRow.set("CREATION_TIME",System.currentTimeMillis());
            dataObject.addRow(reqMonitorTaskRow);
            // Fills REQ_MONITOR_TASK_ID on the task row so the history and result rows added next
            // can reference it.
            DataAccess.fillGeneratedValues(dataObject);

            inputDetails.addMgmtInputHistoryRow(dataObject, reqMonitorTaskRow);

            addEntitlementTaskAndStatus(dataObject,reqMonitorTaskRow,accRequest,applicantDetails);
        }
        catch(Exception ex){
            ex.printStackTrace();
            sIMFLogger.log(Level.INFO, "Error occurs for the entitlement " + entitlementName); // No I18N
            throw ex;
        }
    }
}
