/*
 * Resolves the "%manager%" assignee macro for one workflow request task. For each bulk object in
 * the task it finds a manager DN and records one mapping row per object in macroConfDataObj. It
 * then turns each DN into technicians: a user manager gives one login, and a group manager is
 * expanded into one row per member login. populate() fills this state on its first call, and every
 * other method reads or edits the same macroConfDataObj, so copyObjectDetails must have run before
 * any of them. updateValue re-resolves a single object after its manager changes, and
 * removeRejectedObjects audits and then deletes the objects that were rejected.
 */
package com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFRequestUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFTask;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskAuditActivities;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateManagerMacro extends WFAbstractMacro 
{
	public TemplateManagerMacro(Long requestId, Long reqMonitorTaskId)
	{
		// Passes the macro token and two table names to the base class constructor; the other
		// methods refer to the tables only through getTableName and getParentTableName.
		super(requestId,reqMonitorTaskId,"%manager%","ReqMonitorTaskCSVResultManagerMapping","FcBulkObjectIndexDetails");
	}
	/**
	 * Only the first call queries the database and resolves managers; later calls just reset the
	 * status column on the rows already built. The returned list is never empty, because the admin
	 * login is added when no technician is left to validate.
	 */
	public ArrayList populate() {
		if (this.isDataPopulated()) {
			this.clearStatusColumn();
		} else {
			// This order is required: copyObjectDetails creates macroConfDataObj and its rows,
			// which fillManagerDetails then walks and fills in.
			Hashtable objectVsManagerDN = copyObjectDetails();
			fillManagerDetails(objectVsManagerDN);
			this.setIsDataPopulated(Boolean.TRUE);
		}
		ArrayList yetToValidateTechnicians = this.getYetToValidateTechnicians();
		if (yetToValidateTechnicians.size() == 0) {
			yetToValidateTechnicians.add(CommonUtil.ADMIN_LOGIN_ID);
		}
		return yetToValidateTechnicians;
	}
	public String getObjectColumn() {
		return "OBJECT_INDEX_ID";
	}
	/**
	 * Runs the query from getSelectQueryForCopyObjectDetails and adds one mapping row per result
	 * row, keyed by task id and object index id. It returns object index id mapped to manager DN.
	 * Exceptions are printed and whatever was built so far is returned; if one is thrown inside
	 * the loop, the rows are never persisted.
	 */
	public Hashtable<Object, String> copyObjectDetails() {
		Hashtable idVsManagerDN = new Hashtable();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			// Looked up once before the loop, because it decides for every row whether the stored
			// user details override the bulk manager value.
			Long actionId = WorkFlowUtil.getRequestActionId(this.getReqMonitorTaskId());
			SelectQuery query = getSelectQueryForCopyObjectDetails();
			// A new data object replaces any earlier one, so it holds only the rows added by this
			// call.
			macroConfDataObj  = CommonUtil.getPersistence().constructDataObject();
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query,connection);
			while (dataSet.next()) {
				Long indexId = (Long) dataSet.getValue("OBJECT_INDEX_ID");
				String managerDN = (String) dataSet.getValue("MANAGER");
				Row row = new Row(this.getTableName());
				row.set("REQ_MONITOR_TASK_ID", this.getReqMonitorTaskId());
				row.set("OBJECT_INDEX_ID", indexId);
				macroConfDataObj.addRow(row);
				// An object with no manager still gets its mapping row but stays out of the map,
				// so no DN is resolved for it.
				if (managerDN != null && !managerDN.equals("")) {
					idVsManagerDN.put(indexId, managerDN);
				}

				// For a modify-user action the user's stored MANAGER_DN wins whenever it is
				// non-null. Example: bulk MANAGER "CN=A" and stored MANAGER_DN "CN=B" leave CN=B
				// in the map for that index id.
				if (actionId != null && actionId.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID)) {
					String objectGuid = (String) dataSet.getValue("OBJECT_GUID");
					row.set("OBJECT_GUID", objectGuid);
					row.set("IS_TEMPLATE_VALUE", Boolean.FALSE);
					DataObject dataObject = CommonUtil.getPersistence().get("ADSMUserGeneralDetails", new Criteria(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"), objectGuid, 0));
					Row userRow = dataObject.getRow("ADSMUserGeneralDetails");
					if (userRow != null) {
						managerDN = (String) userRow.get("MANAGER_DN");
						if (managerDN != null) {
							idVsManagerDN.put(indexId, managerDN);
						}
					}
				}
			}
			// All rows are written in one update after the loop, not one at a time.
			CommonUtil.getPersistence().update(macroConfDataObj);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
		return idVsManagerDN;
	}
	/**
	 * Groups the rows whose VALIDATION_STATUS is compared with false by LOGIN_ID, giving login id
	 * mapped to the list of object index ids. Errors are printed and the partial table is
	 * returned.
	 */
	@Override
	public Hashtable<Long,ArrayList> getRejectedObjects()
	{
		Hashtable<Long,ArrayList> rejectedHash = new Hashtable<Long,ArrayList>();
		try
		{
			Criteria crit = new Criteria(Column.getColumn(this.getTableName(),"VALIDATION_STATUS"),false,0);
			Iterator it = macroConfDataObj.getRows(this.getTableName(),crit);
			while ( it.hasNext())
			{
				Row row = (Row)it.next();
				Long objectIndexId = (Long)row.get("OBJECT_INDEX_ID");
				Long loginId =(Long)row.get("LOGIN_ID");
				// The first object for a login creates that login's list; later objects for the
				// same login are appended to it.
				ArrayList idList = rejectedHash.get(loginId);
				if ( idList == null )
				{
					idList = new ArrayList();
					rejectedHash.put(loginId,idList);
				}
				idList.add(objectIndexId);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return rejectedHash;
	}

	/**
	 * Loads the task details once, then writes one audit entry per rejected object for each login
	 * and deletes that login's objects from the parent table. Returns FALSE on any exception, and
	 * the deletions already done for earlier logins stay in place.
	 */
	@Override
	public  Boolean removeRejectedObjects()
	{
		try
		{
			Hashtable rejectedHash = this.getRejectedObjects();
			Set<Long> keys = rejectedHash.keySet();
			Iterator<Long> itr = keys.iterator();
			String comments = "admp.workflow.assignee_macro.reject_comment";
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			WFViewRequest wfViewRequest = new WFViewRequest(this.getRequestId(),rb);
			wfViewRequest.updateWFTaskDetails();
			WFTask wfTask = wfViewRequest.getWFTask(this.getReqMonitorTaskId());
			Long objectCreationId = wfTask.getUserCreationId();
			Long templateCategoryId = null;
			HashMap resultMap = wfTask.getRequestUserCreationDetails();
			List<AdmpInput> inputList = wfTask.getInputList();
			// If several inputs are named templateCategoryId (case ignored), the last one wins; a
			// value that is not a number throws, which makes the method return FALSE.
			for ( AdmpInput admpInput : inputList)
			{
				if (admpInput.getName().equalsIgnoreCase("templateCategoryId") )
				{
					templateCategoryId = new Long(admpInput.getValue());
				}
			}
			String domainName = (String)resultMap.get("DOMAIN_NAME");
			String containerName = (String)resultMap.get("CONTAINER_NAME");
			String templateName = (String)resultMap.get("TEMPLATE_NAME");
			Long layoutId = (Long)resultMap.get("LAYOUT_ID");
			Long actioId = wfTask.getRequestActionId();
			ColumnConfiguration.getColumnList(FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID,2);
			// Computed once with the admin login and the default bundle, and reused for every
			// object's details below.
			Hashtable dpValues=FcLayoutUtil.getDPValues(templateCategoryId, CommonUtil.ADMIN_LOGIN_ID, domainName, rb, Boolean.TRUE, Boolean.TRUE);
		    Boolean isRejected=Boolean.TRUE;
			while ( itr.hasNext())
			{
				Long loginId = itr.next();
				// The reject comment is localised with the bundle of the technician whose login
				// rejected the object, while the object details use the default bundle.
				AdventNetResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(loginId);
				ArrayList idList = (ArrayList)rejectedHash.get(loginId);
				for ( int i = 0; i < idList.size(); i++)
				{
					// Fetches the current details of one object so the audit entry can record what
					// was removed.
					JSONArray objectDetailsArray=FcBulkExecuteFormFlow.getObjectDetails(null, (Long)null,objectCreationId,templateCategoryId,(Long)idList.get(i),domainName,CommonUtil.ADMIN_LOGIN_ID, rb,-1,-1,null,new ADMPAuthObject(CommonUtil.ADMIN_LOGIN_ID),actioId,false,dpValues);
					JSONObject columnsListFromDb =new JSONObject();
			        FcExecuteFormFlow.updateAvailableColumnsList(objectDetailsArray,columnsListFromDb);
					JSONArray objectsList = FcExecuteFormFlow.getValuesList(objectDetailsArray,rb);
					WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(this.getRequestId(),this.getReqMonitorTaskId(),loginId);
					auditActivities.setAuditActivityType(WFRequestUtil.TASK_OBJECT_ACTIVITY_TYPE);
					auditActivities.setAuditActivitySubType(WFRequestUtil.TASK_OBJECT_REMOVED);
                                        auditActivities.updateBoardId(isRejected);
                                        auditActivities.updateIsCSVImportActionType();
					auditActivities.setComments(resourceBundle.getString(comments));
					// The removed object's values go in as objectsList, next to an empty JSON
					// object and an empty array.
					auditActivities.updateAuditActivities(new JSONObject(), (Long)idList.get(i), objectsList, new JSONArray(),isRejected);
				}
                // Runs only after every audit entry for this login is written, so each object's
                // details are read before its row is deleted. One criterion covers all of the
                // login's ids.
                Criteria criteria = new Criteria(Column.getColumn(this.getParentTableName(),"OBJECT_INDEX_ID"),idList.toArray(),8);
                CommonUtil.getPersistence().delete(criteria);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	public Criteria getCriteriaForTechnician(Long loginId)
	{
		return null;
	}
	/**
	 * The admin login gets the whole validated-count table. Any other login gets object index id
	 * mapped to validated count for its rows, first under one null comparison on
	 * VALIDATION_STATUS. If that yields nothing, it uses the other null comparison, limited to
	 * objects still in getYetToValidateObjects.
	 */
	public Hashtable getObjectsForTechnician(Long loginId)
	{
		Hashtable idVsCount = new Hashtable();
		Hashtable validatedCountHash = this.getValidatedCountHash();
		if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
			return validatedCountHash;
		}
		try {
			Criteria crit = new Criteria(Column.getColumn(this.getTableName(), "LOGIN_ID"), loginId, 0);
			crit = crit.and(new Criteria(Column.getColumn(this.getTableName(), "VALIDATION_STATUS"), null,1));
			Iterator it = macroConfDataObj.getRows(this.getTableName(), crit);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Long objectIndexId = (Long) row.get("OBJECT_INDEX_ID");
				idVsCount.put(objectIndexId,(Integer)validatedCountHash.get(objectIndexId));
			}
			if (idVsCount.size() == 0)
			{
				// Fallback path: it is reached only when the first filter matched no row for this
				// login.
				ArrayList<Object> idList = this.getYetToValidateObjects();
				crit = new Criteria(Column.getColumn(this.getTableName(), "LOGIN_ID"), loginId, 0);
				crit = crit.and(new Criteria(Column.getColumn(this.getTableName(), "VALIDATION_STATUS"), null, 0));
				it  = macroConfDataObj.getRows(this.getTableName(), crit);
				while (it.hasNext()) {
					Row row = (Row) it.next();
					Long objectIndexId = (Long) row.get("OBJECT_INDEX_ID");
					if ( idList.contains(objectIndexId))
					{
						idVsCount.put(objectIndexId, (Integer)validatedCountHash.get(objectIndexId));
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return idVsCount;
	}

	/**
	 * Re-resolves the manager for one object. Only the first mapping row is evaluated. If that row
	 * already holds the new DN (case ignored), the loop breaks and nothing is written. A validated
	 * first row is kept and a new row is queued; an unvalidated one is rewritten in place and its
	 * object is re-resolved. Every other row of the object with a null status is deleted.
	 */
	public void updateValue(Object uniqueObjectId) {
		try {
			Hashtable objectVsManagerDN = new Hashtable();
			// Same value as in getSelectQueryForCopyObjectDetails, so both read the same kind of
			// manager-value row.
			Integer objectIndexType = 2;
			Criteria managerCrit = new Criteria(Column.getColumn("FcBulkUserManagerVals", "OBJECT_INDEX_ID"), uniqueObjectId, 0);
			managerCrit = managerCrit.and(new Criteria(Column.getColumn("FcBulkUserManagerVals", "MANAGER"), null, 1));
			managerCrit = managerCrit.and(new Criteria(Column.getColumn("FcBulkUserManagerVals", "OBJECT_INDEX_TYPE"), objectIndexType, 0));
			DataObject managerDataObject = CommonUtil.getPersistence().get("FcBulkUserManagerVals", managerCrit);
			Row managerRow = managerDataObject.getRow("FcBulkUserManagerVals");
			String managerDn = null;
			if (managerRow != null) {
				managerDn = (String) managerRow.get("MANAGER");
			}
			// Also reused near the end to limit fillManagerDetails to this object's rows.
			Criteria crit = new Criteria(Column.getColumn(this.getTableName(), "OBJECT_INDEX_ID"), uniqueObjectId, 0);
			Iterator it = macroConfDataObj.getRows(this.getTableName(), crit);
			ArrayList<Row> deleteRowList = new ArrayList<Row>();
			ArrayList<Row> addRowList = new ArrayList<Row>();
			Boolean isDeleteRow = Boolean.FALSE;
			while (it.hasNext()) {
				Row row = (Row) it.next();
				String dn =  (String) row.get("MANAGER_DISTINGUISHED_NAME");
				String objectGuid = (String) row.get("OBJECT_GUID");
				Boolean validationStatus = (Boolean) row.get("VALIDATION_STATUS");
				// After the first row, the loop only collects rows that were never validated;
				// validated rows are left in place.
				if (isDeleteRow) {
					if (validationStatus == null) {
							deleteRowList.add(row);
					}
					continue;
				}
				// The bulk manager value takes precedence, and its rows are marked as template
				// values. Example: first row validated with DN X, second row unvalidated, new DN
				// Y: a row for Y is queued, the second row is deleted, and both changes are
				// persisted.
				if (managerDn != null && !managerDn.equals("")) {
					if (dn != null && managerDn.equalsIgnoreCase(dn)) {
						break;
					}
					if (validationStatus != null) {
						Row addRow = new Row(this.getTableName());
						addRow.set("MANAGER_DISTINGUISHED_NAME", managerDn);
						addRow.set("OBJECT_GUID", objectGuid);
						addRow.set("OBJECT_INDEX_ID", uniqueObjectId);
						addRow.set("REQ_MONITOR_TASK_ID", this.getReqMonitorTaskId());
						addRow.set("IS_TEMPLATE_VALUE", Boolean.TRUE);
						addRowList.add(addRow);
					} else {
						// The old GUIDs are cleared so fillManagerDetails can set them again from
						// the new DN.
						row.set("MANAGER_GUID", null);
						row.set("MANAGER_GROUP_GUID", null);
						row.set("MANAGER_DISTINGUISHED_NAME", managerDn);
						row.set("IS_TEMPLATE_VALUE", Boolean.TRUE);
						objectVsManagerDN.put(uniqueObjectId, managerDn);
						macroConfDataObj.updateRow(row);
					}
				} else if (objectGuid != null) {
					DataObject dataObject = CommonUtil.getPersistence().get("ADSMUserGeneralDetails", new Criteria(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"), objectGuid, 0));
					Row userRow = dataObject.getRow("ADSMUserGeneralDetails");
					if (userRow != null) {
						String currentManagerDn = (String) userRow.get("MANAGER_DN");
						if (currentManagerDn != null) {
							if (dn != null && currentManagerDn.equalsIgnoreCase(dn)) {
								break;
							}
							if (validationStatus != null) {
								Row addRow = new Row(this.getTableName());
								addRow.set("MANAGER_DISTINGUISHED_NAME", currentManagerDn);
								addRow.set("OBJECT_GUID", objectGuid);
								addRow.set("OBJECT_INDEX_ID", uniqueObjectId);
								addRow.set("REQ_MONITOR_TASK_ID", this.getReqMonitorTaskId());
								addRow.set("IS_TEMPLATE_VALUE", Boolean.FALSE);
								addRowList.add(addRow);
							} else {
								row.set("MANAGER_GUID", null);
								row.set("MANAGER_GROUP_GUID", null);
								row.set("MANAGER_DISTINGUISHED_NAME", currentManagerDn);
								row.set("IS_TEMPLATE_VALUE", Boolean.FALSE);
								objectVsManagerDN.put(uniqueObjectId, currentManagerDn);
								macroConfDataObj.updateRow(row);
							}
						}
					}
				}
				else
				{
					// With neither a manager value nor a GUID, the manager fields and the login
					// are cleared, so the row points at no technician.
					row.set("MANAGER_GUID", null);
					row.set("MANAGER_GROUP_GUID", null);
					row.set("MANAGER_DISTINGUISHED_NAME",null);
					row.set("LOGIN_ID", null);
					row.set("IS_TEMPLATE_VALUE", Boolean.TRUE);
					macroConfDataObj.updateRow(row);
				}
				// Set after the first row in every branch except the early break, which leaves it
				// FALSE and skips all writes below.
				if ( isDeleteRow == false )
				{
					isDeleteRow = Boolean.TRUE;
				}
			}

			// Rows are deleted after the loop so the iterator over the same rows is not changed
			// while it runs.
			if ( deleteRowList.size() > 0)
			{
				for ( Row row: deleteRowList)
				{
				  macroConfDataObj.deleteRow(row);
				}
			}
			// Persisting happens only when the first row was processed, so an unchanged object
			// triggers no database update.
			if ( isDeleteRow == true)
			{
				if (addRowList.size() > 0) {
					for (Row row : addRowList) {
						macroConfDataObj.addRow(row);
					}
				}
				CommonUtil.getPersistence().update(macroConfDataObj);
			}
			// Filled only by the in-place rewrite paths; queued new rows are not passed here.
			if (objectVsManagerDN.size() > 0) {
				this.fillManagerDetails(objectVsManagerDN, crit);
			}
			// Runs every time, even when nothing changed for the object.
			WFAssigneeMacroHandler.updateRequestVsTechnicianMapping(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	public Criteria getRevokeObjCriteria(Long loginId)
	{
		return null;
	}

	public Hashtable<String, Integer> getInduvidualACCStatus(Long loginId) {
		return null;
	}

	public void updateCertificationStatus(Long loginId,Integer certificationStatus, ArrayList<String> guids) {

	}

        /**
         * Removes duplicate DNs, then resolves them all in one call. Each row matching the
         * criteria whose object index id has a non-empty DN gets that DN. A DN that resolves to a
         * USER also sets MANAGER_GUID and LOGIN_ID, and one that resolves to a GROUP sets
         * MANAGER_GROUP_GUID. Rows are persisted before any groups are expanded.
         */
        private void fillManagerDetails(Hashtable objectVsManagerDN,Criteria criteria)
	{
		try {
			// Going through a HashSet removes duplicate DNs but does not keep their order.
			ArrayList<String> managerDNList = new ArrayList<String>(objectVsManagerDN.values());
			Set<String> set = new HashSet<String>(managerDNList);
			managerDNList.clear();
			managerDNList.addAll(set);
			Hashtable managerDetailsHash = WFAssigneeMacroUtil.getManagerDetails(managerDNList);
			Iterator it = macroConfDataObj.getRows(this.getTableName(), criteria);
			ArrayList groupGuidList = new ArrayList<String>();
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Object object = row.get(this.getObjectColumn());
				// The key is the value of getObjectColumn, OBJECT_INDEX_ID, which matches the
				// index ids used as map keys by copyObjectDetails and updateValue.
				String managerDN = (String) objectVsManagerDN.get(object);
				if (managerDN != null && !managerDN.equals("")) {
					Hashtable managerDetails = (Hashtable) managerDetailsHash.get(managerDN);
					row.set("MANAGER_DISTINGUISHED_NAME", managerDN);

					// A DN with no resolved details still gets its DN stored on the row, but no
					// GUID or login.
					if (managerDetails != null) {
						if (((String) managerDetails.get("OBJECT_CLASS")).equalsIgnoreCase("USER")) {
							row.set("MANAGER_GUID", (String) managerDetails.get("OBJECT_GUID"));
							row.set("LOGIN_ID", (Long) managerDetails.get("LOGIN_ID"));
						} else if (((String) managerDetails.get("OBJECT_CLASS")).equalsIgnoreCase("GROUP")) {
							row.set("MANAGER_GROUP_GUID", (String) managerDetails.get("OBJECT_GUID"));
							String groupGuid = (String)managerDetails.get("OBJECT_GUID");
							// Each group GUID is collected once, however many rows share it.
							if ( groupGuidList.contains(groupGuid) == false )
							{
								groupGuidList.add(groupGuid);
							}
						}
					}
					macroConfDataObj.updateRow(row);
				}
			}
			CommonUtil.getPersistence().update(macroConfDataObj);
			if ( groupGuidList.size() > 0 )
			{
				fillManagerGroupMembers(groupGuidList, criteria);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
        /**
         * For each row whose MANAGER_GROUP_GUID is in the list and that also matches the caller's
         * criteria, adds one copy of the row per member login of that group. The original group
         * row stays. Example: group G with members 5 and 7 on one row gives two new rows, with
         * LOGIN_ID 5 and LOGIN_ID 7.
         */
        private void fillManagerGroupMembers(ArrayList groupGuidList,Criteria criteria)
	{
		try
		{
			Hashtable<String,ArrayList<Long>> guidvsLoginIdArray = WFAssigneeMacroUtil.getManagerGroupMemberTech(groupGuidList);
			ArrayList<Row> memberRowList = new ArrayList<Row>();
			Criteria crit = new Criteria(Column.getColumn(this.getTableName(),"MANAGER_GROUP_GUID"),groupGuidList.toArray(),8);
			crit = crit.and(criteria);
			Iterator it = macroConfDataObj.getRows(this.getTableName(),crit);
			while ( it.hasNext())
			{
				Row row = (Row)it.next();
				String groupGuid = (String)row.get("MANAGER_GROUP_GUID");
				ArrayList<Long> loginIdArray = guidvsLoginIdArray.get(groupGuid);
				if (loginIdArray != null )
				{
					for ( Long loginId : loginIdArray)
					{
						Row memberRow = new Row(this.getTableName());
						List<String> columnList = row.getColumns();
						for ( String column : columnList )
						{
							// UNIQUE_ID is not copied, so the copies do not carry the source row's
							// id.
							if (column.equalsIgnoreCase("UNIQUE_ID") == false )
							{
								memberRow.set(column,row.get(column));
							}
						}
						memberRow.set("LOGIN_ID",loginId);
						memberRowList.add(memberRow);
					}
				}
			}
			// Copies are added only after the iteration over existing rows is finished, and the
			// data is persisted only when there is at least one copy.
			for ( Row row : memberRowList )
			{
				macroConfDataObj.addRow(row);
			}
			if ( memberRowList.size() > 0 )
			{
				CommonUtil.getPersistence().update(macroConfDataObj);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Fixed answers for this macro: it reports object status and object history, but no input
	 * status.
	 */
	public Boolean isObjectStatusAvailable() {
		return Boolean.TRUE;
	}

	public Boolean isInputStatusAvailable() {
		return Boolean.FALSE;
	}

	public Boolean isObjectHistoryAvailable() {
		return Boolean.TRUE;
	}

	/**
	 * Builds manager DN mapped to a list of object index ids as strings, skipping null, empty and
	 * "-" DNs. Example: objects 11 and 12 with manager "CN=M" give "CN=M" mapped to ["11","12"].
	 * Errors are printed, and the connection is closed in finally.
	 */
	public Hashtable<String,ArrayList<String>> getManagerVsGuid()
	{
		Hashtable<String,ArrayList<String>> managerDnVsId = new Hashtable();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			Long reqMonitorTaskId = this.getReqMonitorTaskId();
			Long actionId = WorkFlowUtil.getRequestActionId(this.getReqMonitorTaskId());
			SelectQuery query = null;

			// For modify-user-attributes, the naming attributes tied to this task's CSV import
			// result are used: each user is looked up by account name, domain and IS_DELETED
			// compared with 1, and that user's stored MANAGER_DN is taken.
			if (actionId != null && actionId.equals(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID)) {
				query = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));
				query.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes", "SAM_ACCOUNT_NAME"));
				query.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX"));
				query.addSelectColumn(Column.getColumn("ADSMAUUserCreation", "DOMAIN_NAME"));
				query.addJoin(new Join(Table.getTable("ADSMAUNamingAttributes"), Table.getTable("ReqMonitorTaskCSVImportResult"), new String[]{"USER_CREATION_ID"}, new String[]{"USER_CREATION_ID"}, 1));
				query.addJoin(new Join(Table.getTable("ADSMAUNamingAttributes"), Table.getTable("ADSMAUUserCreation"), new String[]{"USER_CREATION_ID"}, new String[]{"USER_CREATION_ID"}, 2));
				Criteria crit = new Criteria(Column.getColumn("ReqMonitorTaskCSVImportResult", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
				query.setCriteria(crit);
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(query, connection);
				while (dataSet.next()) {
					String userName = (String) dataSet.getValue("SAM_ACCOUNT_NAME");
					String domainName = (String) dataSet.getValue("DOMAIN_NAME");
					Long indexId = (Long) dataSet.getValue("USER_INDEX");
					Criteria criteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"), userName, 0);
					criteria = criteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, 0));
					criteria = criteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), 1, 0));
					DataObject dataObject = CommonUtil.getPersistence().get("ADSMUserGeneralDetails", criteria);
					Row userRow = dataObject.getRow("ADSMUserGeneralDetails");
					if (userRow != null) {
						String managerDN = (String) userRow.get("MANAGER_DN");
						if (managerDN != null && !managerDN.equals("") && !managerDN.equals("-") ) {
							ArrayList<String> idList = new ArrayList<String>();
							// Reuses the existing list so that objects sharing a manager collect
							// under one key.
							if ( managerDnVsId.containsKey(managerDN)) {
								idList = managerDnVsId.get(managerDN);
							}
							idList.add(indexId.toString());
							managerDnVsId.put(managerDN,idList);
						}
					}
				}
			} else {
				query = getSelectQueryForCopyObjectDetails();
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(query, connection);
				while (dataSet.next()) {
					Long indexId = (Long) dataSet.getValue("OBJECT_INDEX_ID");
					String managerDN = (String) dataSet.getValue("MANAGER");
					String objectGuid = (String) dataSet.getValue("OBJECT_GUID");
					if (managerDN != null && !managerDN.equals("") && !managerDN.equals("-")) {
						ArrayList<String> idList = new ArrayList<String>();
						if ( managerDnVsId.containsKey(managerDN)) {
							idList = managerDnVsId.get(managerDN);
						}
						idList.add(indexId.toString());
						managerDnVsId.put(managerDN, idList);
					}
					// Unlike copyObjectDetails, the bulk value wins here when present; the user's
					// stored MANAGER_DN is used only when the bulk value is null or empty.
					if (actionId != null && actionId.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID)) {
						if (managerDN == null || managerDN.equals("") ) {
							DataObject dataObject = CommonUtil.getPersistence().get("ADSMUserGeneralDetails", new Criteria(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"), objectGuid, 0));
							Row userRow = dataObject.getRow("ADSMUserGeneralDetails");
							if (userRow != null) {
								managerDN = (String) userRow.get("MANAGER_DN");
								if (managerDN != null && !managerDN.equals("-") && !managerDN.equals("")) {
									ArrayList<String> idList = new ArrayList<String>();
									if (managerDnVsId.containsKey(managerDN)) {
										idList = managerDnVsId.get(managerDN);
									}
									idList.add(indexId.toString());
									managerDnVsId.put(managerDN, idList);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
		finally {
			DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
		return managerDnVsId;
	}

	/**
	 * Selects every parent-table column plus columns of the CSV import result and the
	 * manager-value table. The parent table is joined to the CSV import result on
	 * OBJECT_CREATION_ID and USER_CREATION_ID, and to the manager values on OBJECT_INDEX_ID.
	 * Results are limited to this task and to rows where MANAGER matches the null test or
	 * OBJECT_INDEX_TYPE matches objectIndexType.
	 */
	public SelectQuery getSelectQueryForCopyObjectDetails()
	{
		SelectQuery query = null;
		try
		{
			Integer objectIndexType = 2;
			query = new SelectQueryImpl(Table.getTable(this.getParentTableName()));
			query.addSelectColumn(Column.getColumn(this.getParentTableName(), "*"));
			query.addSelectColumn(Column.getColumn("ReqMonitorTaskCSVImportResult","UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("ReqMonitorTaskCSVImportResult","REQ_MONITOR_TASK_ID"));
			query.addSelectColumn(Column.getColumn("ReqMonitorTaskCSVImportResult","USER_CREATION_ID"));
			query.addSelectColumn(Column.getColumn("FcBulkUserManagerVals","UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("FcBulkUserManagerVals","MANAGER"));
			query.addSelectColumn(Column.getColumn("FcBulkUserManagerVals","OBJECT_INDEX_TYPE"));
			query.addSelectColumn(Column.getColumn("FcBulkUserManagerVals", "OBJECT_GUID"));
			query.addJoin(new Join(Table.getTable(this.getParentTableName()),Table.getTable("ReqMonitorTaskCSVImportResult"),new String[]{"OBJECT_CREATION_ID"},new String[]{"USER_CREATION_ID"},1));
			query.addJoin(new Join(Table.getTable(this.getParentTableName()),Table.getTable("FcBulkUserManagerVals"),new String[]{"OBJECT_INDEX_ID"},new String[]{"OBJECT_INDEX_ID"},1));
			Criteria crit = new Criteria(Column.getColumn("ReqMonitorTaskCSVImportResult","REQ_MONITOR_TASK_ID"),this.getReqMonitorTaskId(),0);
			// The two manager conditions are OR-ed together first, then AND-ed with the task
			// filter.
			Criteria managerCrit = new Criteria(Column.getColumn("FcBulkUserManagerVals", "MANAGER"),null, 0);
			managerCrit = managerCrit.or(new Criteria(Column.getColumn("FcBulkUserManagerVals", "OBJECT_INDEX_TYPE"),objectIndexType,0));
			crit = crit.and(managerCrit);
			query.setCriteria(crit);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return query;
	}
}
