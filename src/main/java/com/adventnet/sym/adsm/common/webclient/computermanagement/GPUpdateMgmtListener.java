/*
 * Runs Group Policy update actions on computers in the background and audits each result.
 * performMgmtAction loads the result-view configuration with RVC_ID 225, builds the StatusUpdater
 * class named there and registers it under the generation id. It then stores the domain, login and
 * resource bundle on the instance, starts a ModifyAction or ModifyCSVAction thread, and returns
 * the view configuration at once. modifyComputer handles a single computer: it checks the license
 * and the caller's authorization, forces the update through ADHandlerGPO and audits the outcome.
 * Because modifyComputer reads domainName, loginId and rb from fields, it depends on
 * performMgmtAction having set them.
 */
package com.adventnet.sym.adsm.common.webclient.computermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultview.ResultViewDataHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.MgmtController;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.usermanagement.AutoReplyAbstractListener;
import com.adventnet.sym.adsm.common.webclient.usermanagement.AutoReplyMgmtListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class GPUpdateMgmtListener extends AutoReplyMgmtListener {
    
    String domainName = "";
    Long loginId;
    
    AdventNetResourceBundle rb;
 
    public Hashtable domainVsIds = new Hashtable();
    public Hashtable authorizedDomainOUHash = null;
    
    /**
     * Recomputed for each computer in modifyComputer, so a license that is exceeded mid-run gives
     * the remaining computers the license-exceeded result.
     */
    protected boolean isLicenseExceeded = false;
    
    public StatusUpdater statusUpdater;
    
    public GPUpdateMgmtListener() {
        rvc_id = 20;
        reportId = 6058;
        init();
    } 
    
    @Override
    protected ArrayList getObjIdList(){
        // Also assigns the inherited objClass field; the returned list holds only that class's id.
        objClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName("ADSMComputerGeneralDetails");
        ArrayList objectIds = new ArrayList();
        objectIds.add(objClass.getId());
        return objectIds;
    }
    
    @Override
    public Properties getSIDProps()
    {
        Properties sidProps = new Properties();
        // Attribute 3018 maps to SID_STRING in ADSMComputerGeneralDetails, the same id the
        // enable/disable code reads with getValue(result, 3018).
        sidProps.put("ATTRIB_ID",new Integer(3018));
        sidProps.put("ATTRIB_COLUMN_NAME","SID_STRING");
        sidProps.put("TABLE_NAME","ADSMComputerGeneralDetails");
        sidProps.put("RELATIONAL_TYPE",new Integer(0));
        
        return sidProps;
    }
    
    @Override
    public Properties addUserDNProps() {
        Properties sidProps = new Properties();
        // Attribute 3020 supplies the DN that modifyComputer reads as r.get(3020); TABLE_NAME
        // takes whatever baseTableName holds at call time.
        sidProps.put("ATTRIB_ID",new Integer(3020));
        sidProps.put("ATTRIB_COLUMN_NAME","DISTINGUISHED_NAME");
        sidProps.put("TABLE_NAME",baseTableName);
        sidProps.put("RELATIONAL_TYPE",new Integer(0));

        return sidProps;
    }
    
    private JSONArray getSummaryViewData() {
        JSONArray summaryViewData = new JSONArray();
        // Wraps the inherited helplink in a one-element array for the summary view.
        summaryViewData.put(new JSONObject().put("helplink", helplink));
        return summaryViewData;
    }
    
   @Override
   public JSONObject performMgmtAction(JSONObject inputParams, HttpServletRequest request) {
       JSONObject rvcJsonObject = new JSONObject();
       try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            authObject = FcExecuteFormFlow.getAuthObject(request);
            Long generationId = inputParams.getLong("generationId");
            // Only the configuration row with RVC_ID 225 is fetched, and its CLASS_NAME names the
            // StatusUpdater implementation, which is created by reflection. A missing row or an
            // unloadable class lands in the catch, and an empty JSON object is returned.
            Criteria criteria = new Criteria(Column.getColumn("ADSMRVCDataConfiguration", "RVC_ID"), 225, 0);
            DataObject rvcDataObject = ResultViewDataHandler.getRVCDataObject(criteria);
            Row rvcDataRow = rvcDataObject.getFirstRow("ADSMRVCDataConfiguration");
            
            String dynamicHandlerClassName = (String) rvcDataRow.get("CLASS_NAME");
            StatusUpdater statusUpdater = (StatusUpdater) (Class.forName(dynamicHandlerClassName.trim()).newInstance());
            this.statusUpdater = statusUpdater;
            // Registering under generationId ties this updater to the run the client follows with
            // that id; it is also kept in the statusUpdater field.
            MgmtController.getInstance().addStatusUpdator(generationId, statusUpdater);
            statusUpdater.setDisplayAttributes(inputParams.getJSONArray("displayAttributes"));
            baseTableName = "ADSMComputerGeneralDetails";
            domainName = inputParams.getString("domainName");
            this.loginId = loginId;
            rb = ResourceBundleMgr.getInstance().getBundle(request);

            JSONArray selectedUsers = inputParams.getJSONArray("selectedUsers");

            initAttributeList(inputParams.getInt("reportId"));
            boolean isCSV = inputParams.optBoolean("isCSV", false);
            
            Long userCreationID = null;
            // Both action types are started as threads, so this method returns while computers are
            // still being processed.
            if(!isCSV){
                AutoReplyAbstractListener.ModifyAction action = new AutoReplyAbstractListener.ModifyAction(generationId, selectedUsers, loginId, reportId, request.getRemoteHost(), rb, domainName, "GPUpdateActionThread");
                action.start();
            }else{
                userCreationID = inputParams.getLong("userCreationID");
                JSONArray headerJsonArray = inputParams.getJSONArray("headerJsonArray");
                // The two arrays pair by position, linking the LDAP names name and objectGUID to
                // the columns COMPUTER_NAME and OBJECT_GUID.
                String[]ldapattribnames = {"name", "objectGUID"};
                String[]natparaNames = {"COMPUTER_NAME", "OBJECT_GUID"};

                AutoReplyAbstractListener.ModifyCSVAction action = new AutoReplyAbstractListener.ModifyCSVAction(generationId, selectedUsers, headerJsonArray, userCreationID, loginId, reportId, domainName, request.getRemoteHost(), rb, ldapattribnames, natparaNames, "GPUpdateModifyCSVActionThread");
                action.start();
            }

            // isReportRunning and generationId tell the client the run has started and which id to
            // follow; CSV runs also echo userCreationID.
            rvcJsonObject = ResultViewDataHandler.getRVCConfigJson(reportId, rvc_id, null, rvcDataObject, rb, 1L);
            rvcJsonObject.put("isReportRunning", true);
            rvcJsonObject.put("generationId", generationId);
            rvcJsonObject.put("summaryViewData", getSummaryViewData());
            if(isCSV){
                rvcJsonObject.put("isCSV", true);
                rvcJsonObject.put("userCreationID", userCreationID);
            }

        } catch (Exception ex) {
          ex.printStackTrace();
        }
       return rvcJsonObject;
   }
   
    /**
     * Force GPO Action
     * @param guid
     * @param prop
     * @param audit_info
     * @param auditDataObj
     * @param setAttributeList
     * @param r
     * @return 
     */
    @Override
    public String modifyComputer(String guid,Properties prop,Hashtable audit_info,DataObject auditDataObj,ArrayList setAttributeList,Hashtable r) {
        // result always holds a resource-bundle key. This default remains when an exception is
        // thrown before another key is assigned, for example from forceUpdateGPOs.
        String result = "admp.reports.gpo.error.unable_to_contact_DC";
        try {
            // Row values are keyed by attribute id: 3020 gives the DN and 3001 the computer name.
            String objDN = (String) r.get(3020);
            String computername = (String) r.get(3001);
            
            try {
                // The license is checked before authorization, so an exceeded license reports its
                // message even for computers the user is not authorized for.
                isLicenseExceeded = CommonUtil.isLicenseExceeded("computerMgmt");
                if(isLicenseExceeded){
                    result = "admp.mgmt.comp_mgmt.common.license_exceeded_message";
                }else if(checkAuthorization(domainName,loginId,guid)){
                    // The property keys are sorted alphabetically so forceUpdateGPOs receives them
                    // in a fixed order; keys b and a, for example, become [a, b]. The listener
                    // itself is passed along as well.
                    ArrayList<String> keys = new ArrayList();
                    Enumeration enu = prop.keys();
                    while(enu.hasMoreElements()){
                        keys.add((String)enu.nextElement());
                    }
                    Collections.sort(keys);
                    result = ADHandlerGPO.forceUpdateGPOs(domainName,loginId,keys,prop,this);
                }else{
                   result = "admp.mgmt.user_mgmt.naming_attribs.statmsg.not_authorised_computer";
                }
                // A result longer than 900 characters is swapped for the generic error key before
                // being looked up in rb below.
                if(result.length() > 900)
                    result = "admp.mgmt.gpo_mgmt_some_err_occ";
            } catch (Exception e) {
                e.printStackTrace();
            }              
            // The audit runs for every outcome and translates the result key with rb. If the
            // lookup or the audit throws, the exception is only printed and the key is still
            // returned.
            TechAuditAPI.getInstance().auditComputerModification(loginId, rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.force_gpo_update"), computername, tenantId,setAttributeList,new ArrayList(),new ArrayList(), rb.getString(result), (Long) audit_info.get("object_id"), auditDataObj,rb);
        } catch (Exception e) {
            e.printStackTrace();
        }        
        return result;
    }
}
