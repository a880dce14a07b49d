/*
 * Assigns access-certification review of Microsoft 365 enterprise applications to each
 * application's owners. On the first populate call, the task's result rows are read and the owner
 * immutable ids in each row's entitlement JSON are resolved to directory users and then to login
 * ids. One mapping row per application and owner is saved to the macro table through the shared
 * macroConfDataObj. Later calls read that mapping to build per-technician criteria and object
 * counts, to group rejected applications by login, and to delete those applications from the
 * task's results and inputs. Applications with no owner, and any run with no pending technician,
 * fall to the admin login.
 */
package com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskAuditActivities;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class M365AppResourceOwnerMacro extends WFAbstractMacro {
	private Logger logger = Logger.getLogger("WFLogger");

	public M365AppResourceOwnerMacro(Long requestId, Long reqMonitorTaskId) {
		// Passes the resource-owner macro type, the macro-mapping table name and the task-result
		// table name to the base class.
		super(requestId, reqMonitorTaskId,WFAssigneeMacroHandler.RESOURCE_OWNER_MACRO,ACCConstants.REQ_MONITOR_ACC_MACRO_MAPPING,
				ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE);
	}

	/**
	 * Always empty; owner mappings live in the macro table rows instead.
	 */
	public Hashtable<String,ArrayList<String>> getManagerVsGuid() {
		return new Hashtable<>();
	}

	public Criteria getRevokeObjCriteria(Long loginId) {
		return null;
	}

	public Hashtable<String, Integer> getInduvidualACCStatus(Long loginId) {
		return null;
	}

	public void updateCertificationStatus(Long loginId, Integer certificationStatus, ArrayList<String> resourceList) {
	}


	@Override
	public ArrayList populate() {
		// A repeat call keeps the saved owner mappings and only clears their status column; the
		// first call builds them once and sets the flag so the rows are not inserted again.
		if(isDataPopulated()){
			clearStatusColumn();
		} 
		else{
			fillM365AppsOwnerDetails();
			setIsDataPopulated(true);
		}
		ArrayList yetToValidateTechnicians = getYetToValidateTechnicians();
		// If no technician is still pending, the admin login is returned so the step still has one
		// assignee.
		if(yetToValidateTechnicians.size() == 0){
			yetToValidateTechnicians.add(CommonUtil.ADMIN_LOGIN_ID);
		}
		return yetToValidateTechnicians;
	}

	@Override
	public String getObjectColumn() {
		return "OBJECT_GUID";
	}

	@Override
	public Criteria getCriteriaForTechnician(Long loginId) {
		Criteria macroCrit =  null;
		try {
			ArrayList<String> resourceIds = new ArrayList<>();
			// Reads this login's mapping rows for the current task; their OBJECT_GUID values are
			// application ids, which become an IN filter on the result table's resource id column,
			// so rows for apps A and B give RESOURCE_ID IN (A, B).
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(getTableName()));
			Criteria criteria = new Criteria(Column.getColumn(getTableName(), "REQ_MONITOR_TASK_ID"), getReqMonitorTaskId(),
					QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(getTableName(), "LOGIN_ID"), loginId, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(getTableName(), "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn(getTableName(), "OBJECT_GUID"));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator<Row>	iterator = dataObject.getRows(getTableName());
			while(iterator.hasNext()){
				Row row = iterator.next();
				resourceIds.add((String) row.get("OBJECT_GUID"));
			}
			macroCrit = new Criteria(Column.getColumn(getParentTableName(), ACCConstants.RESOURCE_ID),
					resourceIds.toArray(), QueryConstants.IN);
		}catch(Exception E) {
			logger.log(Level.SEVERE,"Exception occur while getCriteriaForTechnician in M365AppsResourceOwner : "+E.getMessage());
		}
		// Null when the lookup throws, since the exception is only logged.
		return macroCrit;
	}

	@Override
	public Hashtable getObjectsForTechnician(Long loginId) {
		Hashtable validatedCountHash = getValidatedCountHash();
		// The admin login gets the counts for every object, unfiltered.
		if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
			return validatedCountHash;
		}
		Hashtable guidVsCount = new Hashtable();
		try{
			// First pass: applications this login has already given a status to (VALIDATION_STATUS
			// not null), each mapped to its count from the validated-count table.
			Criteria crit = new Criteria(Column.getColumn(getTableName(), "LOGIN_ID"), loginId,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn(getTableName(), "VALIDATION_STATUS"), null,QueryConstants.NOT_EQUAL));
			Iterator it = macroConfDataObj.getRows(getTableName(), crit);
			while(it.hasNext()) {
				Row row = (Row)it.next();
				String objectGuid = (String) row.get("OBJECT_GUID");
				guidVsCount.put(objectGuid,(Integer) validatedCountHash.get(objectGuid));
			}
			
			if(guidVsCount.size() == 0 ){
				ArrayList<Object> guidList = getYetToValidateObjects();
				// Nothing validated yet: fall back to the pending objects mapped to this technician
				crit = new Criteria(Column.getColumn(getTableName(), "LOGIN_ID"), loginId,QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn(getTableName(), "VALIDATION_STATUS"), null,QueryConstants.EQUAL));
				it = macroConfDataObj.getRows(getTableName(), crit);
				while(it.hasNext()) {
					Row row = (Row)it.next();
					String objectGuid = (String) row.get("OBJECT_GUID");
					// Skips pending rows that the base class no longer lists as yet to validate.
					if(guidList.contains(objectGuid)){
						guidVsCount.put(objectGuid,(Integer) validatedCountHash.get(objectGuid));
					}
				}
			}
		}catch(Exception E){
			logger.log(Level.SEVERE,"Exception occur while getObjectsForTechnician in NTFSResourceOwner : "+E.getMessage());
		}
		return guidVsCount;
	}

	@Override
	public Boolean removeRejectedObjects() {
		boolean isSuccess = true;
		try {
			// Rejected application ids grouped by login, including the admin group that holds
			// ownerless rows.
			Hashtable<Long, ArrayList> rejectedHash = getRejectedObjects();
			Set<Long> keys = rejectedHash.keySet();
			ArrayList allUniqIds = new ArrayList();
			for(Long key : keys){
				allUniqIds.addAll(rejectedHash.get(key));
			}
			Iterator<Long> itr = keys.iterator();
			String comments = "admp.workflow.assignee_macro.reject_comment";
			BusinessWorkflowRule businessWorkflowRule = getBusinessWorkflowRule();
			// The audit entries record the workflow element before the current status, computed
			// once for all logins.
			Integer wfStatus = businessWorkflowRule.getPrevWFElementId(getWfStatus());
			while(itr.hasNext()){
				Long loginId = itr.next();
				// Each login's own resource bundle localizes the rejection comment written to its
				// audit entry.
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
				ArrayList uniqueIdList = rejectedHash.get(loginId);
				// Removes this login's rejected applications from the result rows, scoped by task
				// id so other tasks with the same resource ids keep theirs.
				Criteria criteria = new Criteria(Column.getColumn(getParentTableName(), ACCConstants.RESOURCE_ID),
						uniqueIdList.toArray(), QueryConstants.IN);
				criteria = criteria.and(new Criteria(Column.getColumn(getParentTableName(), "REQ_MONITOR_TASK_ID"),
						getReqMonitorTaskId(), QueryConstants.EQUAL));
				CommonUtil.getPersistence().delete(criteria);
				
				// Delete the rejected resources from the task inputs as well
				DeleteQuery deleteQuery = new DeleteQueryImpl("ReqMonitorTaskMultiInput");
				// The join supplies the task-id filter from the input details, so only this task's
				// multi-input rows whose SERVER_VALUE matches a rejected id are deleted.
				deleteQuery.addJoin(new Join("ReqMonitorTaskMultiInput", "ReqMonitorTaskInputDetails",
						new String[] { "TASK_SINGLE_INPUT_ID" }, new String[] { "TASK_SINGLE_INPUT_ID" }, Join.INNER_JOIN));
				criteria = new Criteria(Column.getColumn("ReqMonitorTaskMultiInput", "SERVER_VALUE"),
						uniqueIdList.toArray(), QueryConstants.IN);
				criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskInputDetails", "REQ_MONITOR_TASK_ID"),
						getReqMonitorTaskId(), QueryConstants.EQUAL));
				deleteQuery.setCriteria(criteria);
				CommonUtil.getPersistence().delete(deleteQuery);
				// Each login's audit entry lists exactly the ids deleted for it.
				WFTaskAuditActivities.updateManagerAuditActivities(loginId, getReqMonitorTaskId(), wfStatus, 
						uniqueIdList, rb.getString(comments), Boolean.TRUE);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception occur while removeRejectedObjects in M365AppsResourceOwner : "+e.getMessage());
			// Any exception ends processing of the remaining logins and reports false.
			isSuccess = false;
		}
		return isSuccess;
	}

	@Override
	public Hashtable<Long, ArrayList> getRejectedObjects() {
		Hashtable<Long, ArrayList> rejectedHash = new Hashtable<Long, ArrayList>();
		try{
			// Rejected rows carry VALIDATION_STATUS false; rows with a null or true status are
			// skipped.
			Criteria crit = new Criteria(Column.getColumn(getTableName(), "VALIDATION_STATUS"), false,QueryConstants.EQUAL);
			Iterator it = macroConfDataObj.getRows(getTableName(), crit);
			while(it.hasNext()) {
				Row row = (Row)it.next();
				String guid = (String) row.get("OBJECT_GUID");
				Long loginId = (Long) row.get("LOGIN_ID");
				// For rows (A, login 5), (B, null), (C, login 5) the result is {5: [A, C], admin:
				// [B]}.
				if(loginId == null){
					loginId = CommonUtil.ADMIN_LOGIN_ID;
				}
				ArrayList guidList = rejectedHash.get(loginId);
				// Groups rejected application ids by login; ownerless rows carry a null login id
				// and are grouped under the admin login.
				if(guidList == null){
					guidList = new ArrayList();
					rejectedHash.put(loginId, guidList);
				}
				guidList.add(guid);
			}
		}catch(Exception E){
			logger.log(Level.SEVERE,"Exception occur while getRejectedObjects in M365AppsResourceOwner : "+E.getMessage());
		}
		return rejectedHash;
	}

	@Override
	public Boolean isObjectStatusAvailable() {
		return null;
	}

	@Override
	public Boolean isInputStatusAvailable() {
		return null;
	}

//	Fetch M365 Applications Owner Details and store to the table
	private void fillM365AppsOwnerDetails() {
		try {
			// Reads every result row of this task with its unique id, resource id and entitlement
			// JSON; mapping rows are only staged in macroConfDataObj inside the loop.
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(getParentTableName()));
			selectQuery.addSelectColumn(Column.getColumn(getParentTableName(), "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn(getParentTableName(), ACCConstants.RESOURCE_ID));
			selectQuery.addSelectColumn(Column.getColumn(getParentTableName(), ACCConstants.ENTITLEMENT_DETAILS));
			selectQuery.setCriteria(new Criteria(Column.getColumn(getParentTableName(), "REQ_MONITOR_TASK_ID"),
					getReqMonitorTaskId(), QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator<Row>	iterator = dataObject.getRows(getParentTableName());
			ArrayList<String> resources=new ArrayList<>();

			while(iterator.hasNext()){
				Row row = iterator.next();
				// optString turns a missing M365AppOwners key into an empty string, which is
				// handled as no owner.
				JSONObject entitlementDetails= new JSONObject(row.get(ACCConstants.ENTITLEMENT_DETAILS).toString());
				String appObjectId=(String)row.get(ACCConstants.RESOURCE_ID);
				String ownerIds=entitlementDetails.optString("M365AppOwners");
				// Only the first result row per application id is mapped; later rows for the same
				// application are skipped, so each application gets one set of owner rows.
				if(!resources.contains(appObjectId)){
					resources.add(appObjectId);
					String domainName = AutomationUtil.getDomainNameForReqMonitorTaskId(getReqMonitorTaskId());
					if(ownerIds.isEmpty()){
						logger.log(Level.INFO, "No Owner available for the following M365 Enterprise Application Object Id : "+ appObjectId	);
						// An ownerless application still gets one mapping row with null manager
						// and login, which getRejectedObjects later files under the admin login.
						Row ownerMappingTable = new Row(getTableName());
						ownerMappingTable.set("REQ_MONITOR_TASK_ID", getReqMonitorTaskId());
						ownerMappingTable.set("REQ_MONITOR_TASK_RESULT_ID",row.get("UNIQUE_ID"));
						ownerMappingTable.set("OBJECT_GUID", appObjectId);
						ownerMappingTable.set("MANAGER_GUID", null);
						ownerMappingTable.set("LOGIN_ID", null);
						macroConfDataObj.addRow(ownerMappingTable);
						continue;
	
					}
					// Drops two characters from each end of the stored owner list before splitting
					// it on commas into immutable ids.
					ownerIds = ownerIds.substring(2, ownerIds.length() - 2);
					String [] ownerImmutableIds = ownerIds.split(",");					
					// Owner ids are resolved within the task's domain, and one mapping row is
					// written for each user detail returned.
					ArrayList<HashMap<String, String>> userDetails = WFAssigneeMacroUtil.getUserDetailsForImmutableIds(new ArrayList<String>(Arrays.asList(ownerImmutableIds)),
							domainName);
					for (HashMap<String, String> userDetail : userDetails) {
						String guid = userDetail.get("OBJECT_GUID");
						Row ownerMappingTable = new Row(getTableName());
						ownerMappingTable.set("REQ_MONITOR_TASK_ID", getReqMonitorTaskId());
						ownerMappingTable.set("REQ_MONITOR_TASK_RESULT_ID",row.get("UNIQUE_ID"));
						ownerMappingTable.set("OBJECT_GUID", appObjectId);					
						ownerMappingTable.set("MANAGER_GUID", guid);					
						// LOGIN_ID stays null when the owner has no matching login, the same as on
						// an ownerless row.
						ownerMappingTable.set("LOGIN_ID",getLoginIdFromUserGuid(guid));
						macroConfDataObj.addRow(ownerMappingTable);
					}
				}
			}
			// All staged rows, ownerless and owned, are saved together in one add call.
			CommonUtil.getPersistence().add(macroConfDataObj);
		} catch (Exception e) {
			// Failures are only printed, so populate still marks the data as populated afterwards.
			e.printStackTrace();
		}

	}

	/**
	 * Finds the login for a directory user by matching its SAM account name to the login NAME; if
	 * several rows come back the last one wins, and null is returned when there is no match or the
	 * query fails.
	 */
	public static Long getLoginIdFromUserGuid(String guid){
		Long loginId=null;
		try{
		    	SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
				query.addSelectColumn(Column.getColumn("AAALogin", "LOGIN_ID"));
				Join join = new Join(Table.getTable("ADSMUserGeneralDetails"), Table.getTable("AAALogin"), 
				new String[] { "SAM_ACCOUNT_NAME" }, new String[] { "NAME" }, Join.LEFT_JOIN);
				query.addJoin(join);
				Criteria crit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"),guid, QueryConstants.EQUAL);
				query.setCriteria(crit);
				DataObject dataObj = CommonUtil.getPersistence().get(query);
				Iterator it = dataObj.getRows("AAALogin");
				while(it.hasNext()){
					Row r = (Row)it.next();
					loginId = (Long)r.get("LOGIN_ID");
				}
		}catch(Exception e){
			e.printStackTrace();
		}
		return loginId;
	}
	
		
}
