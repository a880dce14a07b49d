/*
 * Stores, lists, rejects and reports on requests to revert audited directory changes, kept as one
 * AuditRevertOperationInfo header row per request plus one AuditRevertobjectInfo row per audited
 * event. storeRestoreRequest checks the caller's delegated domains and validates the input, then
 * commits the header row. It then passes the selected audit ids to storeRRequestObjInfo, which
 * finds the physical audit tables holding them, runs one generated SQL query per table and turns
 * each result row into an object row; if that step fails, the header row is deleted again.
 * rejectRequest, the listing methods and getActiveOperationsCount read or update the same two
 * tables, and initiateReportRestore hands the actual revert to ReportRestoreThread. The two static
 * attribute maps are shared by every call, and the SID-to-GUID cache lives for one store call
 * only.
 */
package com.calvodex.rmp.reportrestore;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.ads.fw.util.QueryUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.JsMessage;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.db.dbhelper.RmpAttributeUtil;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.settings.DomainSettings;
import com.calvodex.rmp.settings.DomainSettingsAction;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.util.Reflector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportRestoreServer {

	/**
	 * Recovery log channel, used by the store and reject paths; the listing, counting and
	 * status-lookup methods log to LogWriter.general instead.
	 */
	public static Logger logger = LogWriter.recovery;
	/**
	 * Maps an attribute name read from audit data to the name saved in ATTR_TEXT. optString falls
	 * back to the key itself, so names not listed here pass through unchanged; for example "CN"
	 * becomes "Name" while "mail" stays "mail".
	 */
	private static JSONObject attributeMap = new JSONObject().put("CN","Name").put("cn","name").put("ou","name").put("Country-Name","c");
	/**
	 * Second mapping, applied only when looking up ATTR_ID; ATTR_TEXT keeps the result of
	 * attributeMap. For example "Country-Name" is saved as "c" but its id is looked up under "co".
	 */
	private static JSONObject attrIdMap = new JSONObject().put("c","co").put("countryCode","co");
	
	/**
	 * Returns null when the delegation check fails or throws, {errMsg: key} when validation or
	 * storage fails, and {successMsg, Success: REQUEST_ID} otherwise. It reads domainName,
	 * requestName, OBJECT_TYPE, loginName, loginID, selectedobjList and tabInputParams from param,
	 * and it adds REQUEST_ID to param.
	 */
	public static JSONObject storeRestoreRequest(JSONObject param,Long loginID){
		RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
		JSONObject result = new JSONObject();
		try{
			try {
				@SuppressWarnings("unchecked")
				ArrayList<String> domainList = (ArrayList<String>) Reflector.domainDelegationMethod.invoke(null,loginID);
				// Only the first entry of the delegated list decides all-domain access. An empty
				// list makes get(0) throw, which the inner catch turns into a null result.
				boolean isalldomain = String.valueOf(domainList.get(0)).startsWith("adap.common.text.All_Domains") || String.valueOf(domainList.get(0)).startsWith("All Domains");
				if(!isalldomain && !domainList.contains(param.getString("domainName"))) {
					return null;
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			// Validation runs before any write, so a rejected input leaves both tables untouched;
			// the returned text is a resource key, not a message.
			String errMsg = validateInputs(param);
			if(errMsg != null){
				return result.put("errMsg", errMsg);
			}
			DataObject dataObject = new WritableDataObject();
			Row row = new Row("AuditRevertOperationInfo");
			row.set("REQUEST_NAME", param.getString("requestName"));
			// A missing selectedobjList gives a null array. Reading its length below then throws,
			// and the outer catch answers with restoreRequestFailed.
			Long[] selectedobject = jsonarrayToarrayCoversion(param.optJSONArray("selectedobjList"));
			// Generated column values are filled in before the row is stored. REQUEST_ID is read
			// back from this same row after the update and passed on through param.
			DataAccess.generateValues(row);
			row.set("OBJECT_COUNT",selectedobject.length);
			row.set("OBJECT_TYPE", param.getString("OBJECT_TYPE"));
			row.set("DOMAIN_NAME", param.getString("domainName"));
			row.set("START_TIME", new Timestamp(System.currentTimeMillis()));
			row.set("REQUESTEDBY", param.getString("loginName"));
			// Every new request starts as waiting for review, and STATUS_MSG holds a resource key
			// rather than display text.
			row.set("STATUS", OperationStatus.waitingForReview.ordinal()); 
			row.set("DESCRIPTION", param.optString("requestDescription","-"));
			row.set("STATUS_MSG", "rmp.recovery.report.waiting_for_review"); 
			dataObject.addRow(row);
			// The header row must be committed first, because every object row written by
			// storeRRequestObjInfo carries its REQUEST_ID.
			CommonUtil.getPersistence().update(dataObject);
			param.put("REQUEST_ID",row.get("REQUEST_ID"));
			boolean success = storeRRequestObjInfo(selectedobject,param);
			// If no object rows could be stored, the header row is removed in a second update, so
			// no request is left without its objects. An audit entry marked Failed is still
			// written.
			if(!success){
				dataObject.deleteRow(row);
				CommonUtil.getPersistence().update(dataObject);
				result.put("errMsg","rmp.recovery.report.restoreRequestFailed");
				RMPAuditHandler.prepareReportAudit(param.getString("requestName"),Long.parseLong(param.get("loginID").toString()),param.getString("loginName"),param.getString("domainName"),"Failed");
				return result;
			}
			// The Initiated audit entry is written only after both the header row and the object
			// rows were stored.
			RMPAuditHandler.prepareReportAudit(param.getString("requestName"),Long.parseLong(param.get("loginID").toString()),param.getString("loginName"),param.getString("domainName"),"Initiated");
			result.put("successMsg",resBundle.getString("rmp.audit_revert_request"));
			result.put("Success",param.getLong("REQUEST_ID"));
			return result;
		}
		catch(Exception exception){
			logger.severe("Exception: at restorerequest() :"+exception.getMessage());
			result.put("errMsg","rmp.recovery.report.restoreRequestFailed");
			return result;
		}
	}

	/**
	 * Returns null when the input is valid, otherwise a resource key. The checks run in order:
	 * blank name, blank description, the literal domain "All", then a duplicate name. A failing
	 * lookup returns the generic failure key, so the caller stops before writing anything.
	 */
	private static String validateInputs(JSONObject param) {
		DataObject dobj  = null;
		String requestName ="";
		try {
			if(param.optString("requestName").trim().isEmpty()) {
				return "rmp.recovery.report.invalid_requestName";
			}
			if(param.optString("requestDescription").trim().isEmpty()) {
				return "rmp.recovery.report.invalid_Description";
			}
			if(param.optString("domainName").equals("All")) {
				return "rmp.recovery.report.select_one_domain";
			}
			requestName = param.getString("requestName");
			SelectQuery squery = new SelectQueryImpl(Table.getTable("AuditRevertOperationInfo"));
			squery.addSelectColumn(Column.getColumn("AuditRevertOperationInfo", "REQUEST_ID"));
			squery.addSelectColumn(Column.getColumn("AuditRevertOperationInfo","REQUEST_NAME"));
			// Matches REQUEST_NAME exactly across all requests, whatever their domain or status.
			// Names must therefore be unique across the whole table, rejected requests included.
			squery.setCriteria(new Criteria(Column.getColumn("AuditRevertOperationInfo","REQUEST_NAME"),requestName,QueryConstants.EQUAL));
			dobj = CommonUtil.getPersistence().get(squery);
			if(dobj.isEmpty()) {
				return null;  // success
			}
			return "rmp.recovery.report.requestName_alreadyExist";
		}
		catch(Exception excep) {
			logger.severe("Exception: at validateRequestName() : requestName:"+requestName+": "+excep.getMessage());
			return "rmp.recovery.report.restoreRequestFailed";
		}
	}

	/**
	 * Returns true only when both updates ran. The delegation check uses the domain stored on the
	 * request rather than one sent by the caller.
	 */
	public static boolean rejectRequest(JSONObject param,Long loginID){
		try{
			UpdateQuery updateQuery = new UpdateQueryImpl("AuditRevertOperationInfo");
			try {
				String domainName = getRequestDomain(param.getLong("REQUEST_ID"));
				@SuppressWarnings("unchecked")
				ArrayList<String> domainList = (ArrayList<String>) Reflector.domainDelegationMethod.invoke(null,loginID);
				boolean isalldomain = String.valueOf(domainList.get(0)).startsWith("adap.common.text.All_Domains") || String.valueOf(domainList.get(0)).startsWith("All Domains");
				if(!isalldomain && !domainList.contains(domainName)) {
					return false;
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			updateQuery.setCriteria(new Criteria(Column.getColumn("AuditRevertOperationInfo", "REQUEST_ID"), param.getLong("REQUEST_ID"), QueryConstants.EQUAL));
			// The header row gets Rejected with the caller's reason as raw STATUS_MSG text. Its
			// object rows, updated right after, get the fixed rejected resource key.
			updateQuery.setUpdateColumn("STATUS", OperationStatus.Rejected.ordinal());
			updateQuery.setUpdateColumn("STATUS_MSG", param.getString("reason")); 
			UpdateQuery objQuery = new UpdateQueryImpl("AuditRevertobjectInfo");
			objQuery.setCriteria(new Criteria(Column.getColumn("AuditRevertobjectInfo", "REQUEST_ID"), param.getLong("REQUEST_ID"), QueryConstants.EQUAL));
			objQuery.setUpdateColumn("STATUS", OperationStatus.Rejected.ordinal());
			objQuery.setUpdateColumn("STATUS_MSG", "rmp.recovery.report.rejected");
			CommonUtil.getPersistence().update(updateQuery);
			CommonUtil.getPersistence().update(objQuery);
			return true;
		}
		catch(Exception exception){
			logger.severe("exception at rejectRequest():"+exception.getMessage());
			return false;
		}
	}

	/**
	 * Returns false on any exception. Every object row is gathered into one DataObject and written
	 * by a single update at the end, so a failure in any table or row stores none of them. The
	 * caller relies on this to decide whether to delete the header row.
	 */
	public static boolean storeRRequestObjInfo(Long objList[],JSONObject params){
		int eventID = 0;
		Connection connection = null;
		ResultSet dataSet = null;
		PreparedStatement stmt = null;
		try{
			long startedTime=System.currentTimeMillis();
			// Cache for one call, keyed by the trimmed SID. Several events on the same account
			// cost only one GUID query.
			HashMap<String,String> chacheSIDvsGUID = new HashMap<>();
			JSONObject tabInputParams = (JSONObject)params.get("tabInputParams");
			Long cvId  = tabInputParams.getLong("cvId");
			String objType= params.getString("OBJECT_TYPE");
			@SuppressWarnings({ "unchecked" })
			ArrayList<HashMap<String,String>> columnList =(ArrayList<HashMap<String,String>> )  Reflector.adapGetColumnListMethod.invoke(Reflector.adapCustomViewAPIinstance,cvId);
			// The base audit table is the TABLEALIAS of the first view column that has a non-empty
			// alias. It decides both the selected column set and the table-range lookup.
			String orgintableName = "";
			for(HashMap<?,?> list: columnList) {
				HashMap<?, ?> columnDetailsMap = list;
				if (columnDetailsMap.containsKey("TABLEALIAS") && (!"".equals(columnDetailsMap.get("TABLEALIAS")))) {
					orgintableName = columnDetailsMap.get("TABLEALIAS").toString();
					break;
				}
			}
			@SuppressWarnings("unchecked")
			ArrayList<String> dcList = (ArrayList<String>)  ((JSONObject)Reflector.adapDomainDetailsMethod.invoke(null,params.getString("domainName"))).opt("DOMAIN_CONTROLLER_LIST");
			// The generated SQL still holds {TABLENAME} placeholders. They are filled separately
			// for each physical table below.
			String generalSelQuery = getselectedColumnReportQuery(orgintableName,params,objList);
			// getActivetableList sorts objList in place. The parameter binding below therefore
			// follows ascending id order, which an IN list does not depend on.
			ArrayList<String> tableList = getActivetableList(orgintableName,objList);
			DataObject attrDO = RmpAttributeUtil.getAttributeUniqueIdFromAttributeNameDO();
			DataObject dataobj = new WritableDataObject();
			RelationalAPI rapi = RelationalAPI.getInstance();
			connection = rapi.getConnection();
			// One connection serves every table, and stmt is replaced on each pass. A table name
			// that is null is skipped.
			for(int i=0;i< tableList.size();i++){
				try {
					logger.fine("tablelist is not empty");
					String tableName = tableList.get(i);
					if(tableName != null)
					{
						String selQuery=updateTableNameReportQuery(tableName,generalSelQuery);
						logger.fine("selQuery before Excecution: "+selQuery);
						stmt = connection.prepareStatement(selQuery);
						// JDBC parameters are 1-based, so placeholder k gets objList[k-1]. The
						// number of "?" marks matches because both sides use objList.length.
						for(int dqIndex = 1;dqIndex<=objList.length; dqIndex++){
							stmt.setLong(dqIndex, objList[dqIndex-1]);
						}
						dataSet=stmt.executeQuery();
						if(dataSet != null){
							Long requestId = params.getLong("REQUEST_ID");
							while(dataSet.next()){
								Row dumprow = new Row("AuditRevertobjectInfo");
								dumprow.set("REQUEST_ID", requestId);
								dumprow.set("TIME_GENERATED", dataSet.getString("TIME_GENERATED"));
								dumprow.set("FORMAT_MESSAGE", dataSet.getString("FORMAT_MESSAGE"));
								// EVENT_NUMBER arrives as text. A non-numeric value throws and
								// aborts the whole store. eventID lives at method scope so the
								// outer log can name the last event reached.
								eventID = Integer.parseInt(dataSet.getString("EVENT_NUMBER"));
								dumprow.set("EVENT_NUMBER",eventID);
								// Reportypes.parse chooses the handling from the event number and
								// the object type. An OU result reads the OU column set, which
								// getColumnsqlString selects only for AUDOUMgmt tables, so the two
								// choices must agree.
								Reportypes reportypes = Reportypes.parse(eventID,objType);
								if(reportypes.getObjectType().equals("OU")){
									dumprow.set("ACCOUNT_NAME", dataSet.getString("OBJECT_NAME_TEXT"));
									dumprow.set("ACCOUNT_DOMAIN", dataSet.getString("PRIMARY_DOMAIN"));
									dumprow.set("ACCOUNT_DISTINGUISH_NAME", dataSet.getString("ADDITIONAL_INFO"));
									// The GUID column comes from reportypes. Its value loses its
									// first two characters and its last one, so a 40-character
									// value is saved as 37 characters. A null value throws and
									// aborts the store.
									String ouGuid = dataSet.getString(reportypes.getGuidKey()).toString();
									dumprow.set("ACCOUNT_GUID", ouGuid.substring(2, ouGuid.length()-1));
								}
								else{
									dumprow.set("ACCOUNT_NAME", dataSet.getString("ACCOUNT_NAME"));
									dumprow.set("ACCOUNT_DOMAIN", dataSet.getString("ACCOUNT_DOMAIN"));
									String accountSID  = dataSet.getString("ACCOUNT_SID").toString();
									// Same trimming as for the OU GUID. The trimmed SID is both
									// the saved value and the key for the GUID lookup and cache.
									accountSID = accountSID.substring(2, accountSID.length()-1);
									dumprow.set("ACCOUNT_SID", accountSID);
									dumprow.set("ACCOUNT_DISTINGUISH_NAME", dataSet.getString("ACCOUNT_DISTINGUISH_NAME"));
									// The GUID is looked up by SID in the general-details table of
									// the object type, and stays null when no row matches.
									dumprow.set("ACCOUNT_GUID", getObjectGUIDfromSID(accountSID, Reportypes.getGeneralDetailsTable(reportypes.getObjectType()), chacheSIDvsGUID));
								}
								if(dumprow.getString("SOURCE") == null) {
									// When SOURCE matches a controller in the domain's list,
									// REMARKS gets that controller appended; see addDCinRemarks.
									dumprow.set("REMARKS",addDCinRemarks(dataSet.getString("REMARKS"),dataSet.getString("SOURCE"),dcList));
								}
								else {
									dumprow.set("REMARKS",dataSet.getString("REMARKS"));
									dumprow.set("SOURCE",dataSet.getString("SOURCE"));
								}
								// Attribute fields are filled only for change events. Created and
								// deleted events carry no attribute change.
								if(!reportypes.isCreatedEvent() && !reportypes.isDeletedEvent()){
									// The column holding the attribute text depends on the report
									// type. That text is turned into its LDAP display name and
									// then through attributeMap. A null name also yields null from
									// optString and takes the fallback below.
									String attrKey = reportypes.getColumnkey("ATTRIBUTES_TEXT");
									attrKey = getLDAPAttributeName(dataSet.getString(attrKey));
									String attr = attributeMap.optString(attrKey,attrKey);
									if(attr == null || attr.isEmpty() || attr.equals("-")){
										attr = reportypes.getAttrKeyFromEventId();
									}
									dumprow.set("ATTR_TEXT", attr);
									dumprow.set("ATTR_NEW_VALUE", dataSet.getString("ATTRIBUTES_NEW_VALUE"));
									dumprow.set("ATTR_OLD_VALUE", dataSet.getString("ATTRIBUTES_OLD_VALUE"));
									// The id lookup uses the numeric id of the object type and the
									// attrIdMap-adjusted name. The saved ATTR_TEXT is not changed
									// by it.
									dumprow.set("ATTR_ID", RmpAttributeUtil.getAttributeIdFromAttrName(attrDO,ObjectType.parse(objType).id,attrIdMap.optString(attr,attr)));
									// These branches overwrite the values set just above. For
									// event 5139 on an OU, ADDITIONAL_INFO becomes the new value
									// and the old path is cut out of FORMAT_MESSAGE. Member events
									// put MEMBER_NAME on the new or old side.
									if(reportypes.getObjectType().equals("OU") && eventID == 5139) {
										dumprow.set("ATTR_NEW_VALUE", dataSet.getString("ADDITIONAL_INFO"));
										dumprow.set("ATTR_OLD_VALUE", getOldOUpath(String.valueOf(dataSet.getString("FORMAT_MESSAGE"))));
									}
									else if(reportypes.isAddedMemberEvent()){
										dumprow.set("ATTR_NEW_VALUE", dataSet.getString("MEMBER_NAME"));
									}
									else if(reportypes.isRemovedMemberEvent()){
										dumprow.set("ATTR_OLD_VALUE", dataSet.getString("MEMBER_NAME"));
									}
								}
								dumprow.set("STATUS", OperationStatus.waitingForReview.ordinal());
								dumprow.set("STATUS_MSG", "rmp.recovery.report.waiting_for_review");
								dataobj.addRow(dumprow);
							}
							// Only the result set is closed here, once per table. The statement
							// and connection are closed in the finally block.
							DBUtil.closeResultsetAndConnection(dataSet,null,null);
						}
					}
				}
				catch(Exception excep){
					excep.printStackTrace();
					throw excep;
				}
			}
			DataAccess.update(dataobj);
			// Integer division reports whole seconds, so 2,500 ms is logged as 2.
			logger.info("time taken to complete the reqeust raised REQUEST_ID:"+params.optString("REQUEST_ID")+": timetaken:"+((System.currentTimeMillis() - startedTime)/1000) +" secs");
			return true;
		} catch(Exception exception){
			logger.severe("Exception: at storeRRequestObjInfo() for eventID:"+eventID+" :"+exception.getMessage());
			return false;
		}
		finally {
			try {
				DBUtil.closeResultsetAndConnection(dataSet, connection, stmt);
			}
			catch(Exception sqlexcep) {
				sqlexcep.printStackTrace();
			}
		}
	}

	/**
	 * Returns remarks unchanged when source or the list is null. Otherwise the first
	 * case-insensitive match appends ";source:" plus the list's spelling; for example "ok", "dc1"
	 * and ["DC1"] give "ok;source:DC1". A null remarks value becomes the text "null" in front of
	 * the suffix.
	 */
	private static String addDCinRemarks(String remarks, String source, ArrayList dcList) {
		String dLimiter = ";source:";
		if(source == null || dcList == null) {
			return remarks;
		}
		for(int i=0;i<dcList.size();i++) {
			if(source.equalsIgnoreCase(dcList.get(i).toString())) {
				remarks += dLimiter + dcList.get(i);
				break;
			}
		}
		return remarks;
	}

	/**
	 * For three ids it returns "SELECT <columns> FROM {TABLENAME} WHERE ( {TABLENAME}.UNIQUE_ID IN
	 * (?, ?, ?) )". On an exception it logs and returns the text built so far.
	 */
	private static String getselectedColumnReportQuery(String tableName,JSONObject params, Long objList[]) {
		String columnString = "";
		String sqlString="SELECT {COLUMNS}"+ " FROM {TABLENAME}"+ " WHERE "+" ( {TABLENAME}.UNIQUE_ID IN (";
		try{
			StringBuilder sqlStringBuilder = new StringBuilder(sqlString);
			addDynamicParamCount(sqlStringBuilder,objList.length);
			sqlString = sqlStringBuilder.toString();
			columnString = getColumnsqlString(tableName);
			sqlString = sqlString.replace("{COLUMNS}",columnString);
		}
		catch(Exception excep){
			logger.severe("Exception: at getselecteReportQuery() "+excep.getMessage());
		}
		logger.fine("getselectedColumnReportQuery:"+sqlString);
		return sqlString;
	}

	/**
	 * Appends one "?" per id, separated by ", ", then closes the IN list and the WHERE
	 * parenthesis. A length of 3 appends "?, ?, ?) )"; a length of 0 appends only ") )".
	 */
	private static void addDynamicParamCount(StringBuilder sqlStringBuilder, int length) {

		for(int i=0;i<length ;i++)
		{
			sqlStringBuilder.append("?");
			if(i<length-1){
				sqlStringBuilder.append(", ");
			}
		}
		sqlStringBuilder.append(") )");
	}

	/**
	 * Replaces every {TABLENAME} occurrence, including the prefix of each column, so all
	 * references point at the same physical table.
	 */
	private static String updateTableNameReportQuery(String tableName,String sqlString) {
		try{
			sqlString = sqlString.replace("{TABLENAME}",tableName);
		}
		catch(Exception excep){
			logger.severe("Exception: at getselecteReportQuery() "+excep.getMessage());
		}
		return sqlString;
	}

	/**
	 * Joins the ids with commas and no spaces, so [4, 9] gives "4,9" and an empty array gives an
	 * empty string.
	 */
	private static String getselectedIdList(Long objList[]) {
		String idStr = "";
		for (long id : objList) {
			if(!idStr.equals(""))
				idStr += ",";
			idStr += id;
		}
		return idStr;
	}

	/**
	 * The part of the table name before the first underscore decides the extra columns. For
	 * "AUDGroupMgmt_5" the result is the common columns, the account columns, the three attribute
	 * columns and MEMBER_NAME. Each column is written as "{TABLENAME}.X as X", so
	 * storeRRequestObjInfo can read it by its plain name.
	 */
	private static String getColumnsqlString(String tableName) {
		String columnString = "";
		String commonColumnList[] = {"UNIQUE_ID","TIME_GENERATED","FORMAT_MESSAGE","EVENT_NUMBER","ACCOUNT_DOMAIN","REMARKS","SOURCE"};
		List<String> list = new ArrayList<String>();
		list.addAll(Arrays.asList(commonColumnList));
		if ("AUDOUMgmt".equals(tableName.split("_")[0])) {
			list.add("OBJECT_NAME_TEXT");
			list.add("PRIMARY_DOMAIN");
			list.add("ADDITIONAL_INFO");
			list.add("ADDITIONAL_INFO2");
			list.add("OBJECT_NAME");
		}
		else{
			list.add("ACCOUNT_NAME");
			list.add("ACCOUNT_SID");
			list.add("ACCOUNT_DISTINGUISH_NAME");
		}
		if(!"AUDAccountCreation".equals(tableName.split("_")[0])){
			list.add("ATTRIBUTES_TEXT");
			list.add("ATTRIBUTES_NEW_VALUE");
			list.add("ATTRIBUTES_OLD_VALUE");
		}
		if ("AUDGroupMgmt".equals(tableName.split("_")[0])) {
			list.add("MEMBER_NAME");
		}
		for (String column : list){
			if (!columnString.equals("")){
				columnString += ", ";
			}
			columnString += "{TABLENAME}."+column+" as "+column;
		}
		return columnString;
	}

	/**
	 * Sorts objList in place and uses its smallest and largest ids to find split tables whose
	 * index range overlaps that span, from both the live and the backup meta table. The base table
	 * is always included. Any error, such as an empty objList, returns the base table alone.
	 */
	private static ArrayList<String> getActivetableList(String tableName, Long objList[]) {
		Arrays.sort(objList);
		ArrayList<String> list = new ArrayList<>();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			SelectQuery queryMeta = formQuerytoFetchMetaTableDetails("AUDMetaTable",tableName,objList[0],objList[objList.length-1]);
			SelectQuery queryBackupMeta = formQuerytoFetchMetaTableDetails("AUDBackUpMetaTable",tableName,objList[0],objList[objList.length-1]);
			UnionQueryImpl uquery = new UnionQueryImpl(queryMeta, queryBackupMeta, false);
			RelationalAPI rapi = RelationalAPI.getInstance();
			connection = rapi.getConnection();
			dataSet =  rapi.executeQuery(uquery,connection);
			if(dataSet != null)
			{
				while(dataSet.next())
				{
					// String.valueOf turns a null column value into the text "null", which is why
					// that text is checked.
					String tempTableName = String.valueOf(dataSet.getValue("LOOKUP_TABLENAME"));
					if(tempTableName != null && !"null".equals(tempTableName)){
						list.add(tempTableName);
					}
					if(tempTableName.indexOf('_')>0) {
						logger.info("getActivetableList:fetch from table :"+tempTableName);
					}
				}
			}
			if(!list.contains(tableName)){
				list.add(tableName);
			}
		}
		catch(Exception exception){
			exception.printStackTrace();
			list = new ArrayList<>();
			list.add(tableName);
		}
		finally {
			try {
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
			catch(Exception sqlexcep) {
				sqlexcep.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * A row matches when its TABLE_NAME equals the base table and its range overlaps [minId,
	 * maxId]. For ids 100 to 250, a row covering 200 to 300 matches because 300 >= 100 and 200 <=
	 * 250. Returns null on an exception.
	 */
	private static SelectQuery formQuerytoFetchMetaTableDetails(String queryTable,String tableName, Long minId, Long maxId) {
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable(queryTable));
			query.addSelectColumn(Column.getColumn(queryTable, "TABLE_NAME"));
			query.addSelectColumn(Column.getColumn(queryTable, "LOOKUP_TABLENAME"));
			query.addSelectColumn(Column.getColumn(queryTable, "START_INDEX"));
			query.addSelectColumn(Column.getColumn(queryTable, "END_INDEX"));
			Criteria criteria = new Criteria(Column.getColumn(queryTable,"TABLE_NAME"),tableName,QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(queryTable, "END_INDEX") , minId ,QueryConstants.GREATER_EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn(queryTable, "START_INDEX") , maxId ,QueryConstants.LESS_EQUAL));
			query.setCriteria(criteria);
			return query;
		}
		catch(Exception excep){
			excep.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the text between "moved from " (11 characters) and the last " by". For "X moved from
	 * OU=A,DC=b by admin" that is "OU=A,DC=b". If either marker is missing it returns null; if "
	 * by" ends before the start, substring throws and aborts the store.
	 */
	private static String getOldOUpath(String formatMessage) {

		int start = formatMessage.indexOf("moved from ");
		int end = formatMessage.lastIndexOf(" by");
		if(start == -1 || end == -1) {
			logger.severe("ReportRestoreServer.getOldOUpath() invalid format_message");
			return null;
		}
		return formatMessage.substring(start+11,end);
	}

	/**
	 * Cached GUIDs are returned without a query. A found OBJECT_GUID loses its first and last
	 * character, so a 38-character value yields 36. Only hits are cached, so a missing SID is
	 * queried again each time. Exceptions other than DataAccessException reach the caller.
	 */
	private static String getObjectGUIDfromSID(String accountSID, String tableName, HashMap chache) {

		try {
			if(chache.containsKey(accountSID)) {
				return chache.get(accountSID).toString();
			}
			SelectQuery selquery = new SelectQueryImpl(Table.getTable(tableName));
			Criteria crit = new Criteria(Column.getColumn(tableName,"SID_STRING"),accountSID,QueryConstants.EQUAL);
			selquery.setCriteria(crit);
			selquery.addSelectColumn(Column.getColumn(tableName, "SID_STRING"));
			selquery.addSelectColumn(Column.getColumn(tableName,"OBJECT_GUID"));
			DataObject dataObject = DataAccess.get(selquery);
			if (dataObject.isEmpty()) {
				return null;
			}
			Row row = dataObject.getFirstRow(tableName);
			String objGUID = row.get("OBJECT_GUID").toString();
			objGUID = objGUID.substring(1,objGUID.length()-1);
			chache.put(accountSID,objGUID);
			return objGUID;
		}
		catch(DataAccessException exception){
			logger.severe("Exception: at getObjectGUIDfromSID() "+exception.getMessage());
		}
		return null;
	}

	/**
	 * Returns null for null or empty input. Otherwise it returns the LDAP_DISPLAY_NAME of the
	 * first AUDAttributes row whose COMMON_NAME matches, or the input text unchanged when none
	 * matches or the lookup fails.
	 */
	private static String getLDAPAttributeName(Object name) {

		String ldapName = null;
		try{
			if (name == null || name.equals("")) {
				return null;
			}
			ldapName = name.toString();
			SelectQuery selQuery = new SelectQueryImpl(Table.getTable("AUDAttributes"));
			selQuery.setCriteria(new Criteria(Column.getColumn("AUDAttributes", "COMMON_NAME"),name,QueryConstants.EQUAL));
			selQuery.addSelectColumn(Column.getColumn("AUDAttributes", "*"));
			DataObject dataObject = DataAccess.get(selQuery);
			if(!dataObject.isEmpty()){
				Row row = dataObject.getFirstRow("AUDAttributes");
				ldapName = row.get("LDAP_DISPLAY_NAME").toString();
			}
			else {
				logger.info("ldapName not in DB for AttributeText: "+name);
			}
		}
		catch(Exception exception){
			logger.severe("Exception: at getLDAPAttributeName() "+exception.getMessage());
		}
		return ldapName;
	}

	/**
	 * Returns null for a null array. A non-numeric entry makes getLong throw, which the caller's
	 * catch handles.
	 */
	private static Long[] jsonarrayToarrayCoversion(JSONArray arr){
		Long selectedobject[] = null;
		if(arr != null) {
			int count = arr.length();
			selectedobject = new Long[count];
			for(int i =0;i<count;i++){
				selectedobject[i] = arr.getLong(i);
			}
		}
		return selectedobject;
	}

	/**
	 * Runs the same query twice. First it runs with Range(1,-1) through the view manager to count
	 * all matching rows and tally status and object-type counts. Then it narrows to one page and
	 * fetches it. With pageNo 2 and tableLimit 10 the range is Range(21,10), rows 21 to 30. On an
	 * error the result holds whatever was added before it.
	 */
	public static JSONObject getReportRestoreOperationInfo(JSONObject param,Long loginID){
		DataObject dataObject = null;
		JSONObject result = new JSONObject();
		try {
			JSONObject statusWiseCount = new JSONObject().put("success",0).put("failed", 0).put("waitingForReview", 0).put("rejected", 0);
			JSONObject reportWiseCount = new JSONObject().put("user",0).put("Group", 0).put("Computer", 0).put("other", 0);
			SelectQuery squery = new SelectQueryImpl(Table.getTable("AuditRevertOperationInfo"));
			Criteria crit = null;
			// The search path adds its own delegated-domain limit. Otherwise the requests are
			// limited to delegated domains unless the caller has all-domain access.
			if(param.has("searchData")){
				crit = getsearchdataCriteria(param.getJSONObject("searchData"),loginID);
			}
			else {
				@SuppressWarnings("unchecked")
				ArrayList<String> domainList = (ArrayList<String>) Reflector.domainDelegationMethod.invoke(null,loginID);
				boolean isalldomain = String.valueOf(domainList.get(0)).startsWith("adap.common.text.All_Domains") || String.valueOf(domainList.get(0)).startsWith("All Domains");
				if(!isalldomain) {
					crit = new Criteria(Column.getColumn("AuditRevertOperationInfo", "DOMAIN_NAME"),domainList.toArray(),QueryConstants.IN);
				}
			}
			int pageLimit = param.optInt("tableLimit",10);
			if(param.has("requestID")) {
				Criteria criteria = new Criteria(Column.getColumn("AuditRevertOperationInfo", "REQUEST_ID"), param.getString("requestID"), QueryConstants.EQUAL);
				crit = criteria.and(crit);
			}
			// The date limit applies only when both bounds are non-empty. Both are parsed as
			// "yyyy-MM-dd HH:mm" and compared inclusively with START_TIME.
			JSONObject dateRangeCriteria = DateUtil.getDateWithLabel(param.optString("dateRange"));
			if(!dateRangeCriteria.getString("START_TIME").equals("") && !dateRangeCriteria.getString("END_TIME").equals("")){
				Date actionStartTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(dateRangeCriteria.getString("START_TIME"));
				Date actionEndTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(dateRangeCriteria.getString("END_TIME"));
				Criteria actionStartTimeCriteria = new Criteria(Column.getColumn("AuditRevertOperationInfo","START_TIME"), actionStartTime, QueryConstants.GREATER_EQUAL);
				Criteria actionEndTimeCriteria = new Criteria(Column.getColumn("AuditRevertOperationInfo","START_TIME"), actionEndTime, QueryConstants.LESS_EQUAL);
				crit= actionStartTimeCriteria.and(actionEndTimeCriteria).and(crit);
			}
			squery.addSelectColumn(Column.getColumn("AuditRevertOperationInfo", "REQUEST_ID"));
			squery.addSelectColumn(Column.getColumn("AuditRevertOperationInfo", "REQUEST_NAME"));
			squery.addSelectColumn(Column.getColumn("AuditRevertOperationInfo", "OBJECT_COUNT"));
			squery.addSelectColumn(Column.getColumn("AuditRevertOperationInfo", "OBJECT_TYPE"));
			squery.addSelectColumn(Column.getColumn("AuditRevertOperationInfo", "DOMAIN_NAME"));
			squery.addSelectColumn(Column.getColumn("AuditRevertOperationInfo", "START_TIME"));
			squery.addSelectColumn(Column.getColumn("AuditRevertOperationInfo", "REQUESTEDBY"));
			squery.addSelectColumn(Column.getColumn("AuditRevertOperationInfo", "DESCRIPTION"));
			squery.addSelectColumn(Column.getColumn("AuditRevertOperationInfo", "STATUS"));
			squery.addSelectColumn(Column.getColumn("AuditRevertOperationInfo", "STATUS_MSG"));
			squery.setCriteria(crit);
			// The sort column comes from the caller and defaults to START_TIME, newest first.
			squery.addSortColumn(new SortColumn("AuditRevertOperationInfo", param.optString("sortBy", "START_TIME"), param.optBoolean("isAscending", false)));
			squery.setRange(new Range(1,-1));
			CustomViewRequest cvRequest = new CustomViewRequest(squery);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			int totalCount = model.getRowCount();
			result.put("totalCount", totalCount);
			for(int allRow = 0 ;allRow < totalCount;allRow++){
				// Indexes 8 and 3 follow the select-column order above, with STATUS as the ninth
				// column and OBJECT_TYPE as the fourth. Reordering addSelectColumn calls breaks
				// these counts.
				updateStatuscount((int) model.getValueAt(allRow, 8),statusWiseCount);
				updateReportWiseCount(model.getValueAt(allRow, 3).toString(),reportWiseCount);
			}
			result.put("statusWiseCount",statusWiseCount);
			result.put("reportWiseCount",reportWiseCount);
			squery.setRange(new Range(param.optInt("pageNo",0) * pageLimit +1, pageLimit));
			dataObject =  CommonUtil.getPersistence().get(squery);
			JSONArray dataArray = new JSONArray();
			if(!dataObject.isEmpty()){
				Iterator iterator=dataObject.getRows("AuditRevertOperationInfo");
				while (iterator.hasNext()) {
					JSONObject data = new JSONObject();
					Row row = (Row) iterator.next();
					data.put("REQUEST_ID", row.get("REQUEST_ID"));
					data.put("REQUEST_NAME", row.get("REQUEST_NAME"));
					data.put("OBJECT_COUNT", row.get("OBJECT_COUNT"));
					row.get("OBJECT_TYPE").toString();
					data.put("OBJECT_TYPE",row.get("OBJECT_TYPE"));
					data.put("DOMAIN_NAME",row.get("DOMAIN_NAME"));
					// START_TIME is formatted by the reflected date method from epoch
					// milliseconds.
					data.put("START_TIME",Reflector.adapFormatDateMethod.invoke(null,((Timestamp) row.get("START_TIME")).getTime()));
					data.put("REQUESTEDBY", row.get("REQUESTEDBY"));
					data.put("DESCRIPTION", row.get("DESCRIPTION"));
					data.put("STATUS_MSG", row.get("STATUS_MSG"));
					int statusId = (int) row.get("STATUS");
					data.put("STATUS",statusId);
					dataArray.put(data);
				}
			}
			result.put("Data", dataArray);
		}
		catch(Exception excep) {
			LogWriter.general.severe("ReportRestoreServer.getReportRestoreOperationInfo() "+excep);
		}
		return result;
	}

	private static Criteria getsearchdataCriteria(JSONObject searchData,Long loginID) {

		Criteria crit = null;
		try {
			// Each text filter is escaped, trimmed and applied with operator 12. Keys that are
			// absent default to an empty string.
			crit = new Criteria(Column.getColumn("AuditRevertOperationInfo", "REQUEST_NAME"),QueryUtil.mickeyCriteriaEscape(searchData.optString("REQUEST_NAME", "")).trim(), 12);
			crit = crit.and(new Criteria(Column.getColumn("AuditRevertOperationInfo", "DESCRIPTION"), QueryUtil.mickeyCriteriaEscape(searchData.optString("DESCRIPTION", "")).trim(), 12));
			crit = crit.and(new Criteria(Column.getColumn("AuditRevertOperationInfo", "REQUESTEDBY"), QueryUtil.mickeyCriteriaEscape(searchData.optString("REQUESTED_BY", "")).trim(), 12));
			if(!"".equals(searchData.optString("STATUS", ""))) {
				// The status text becomes the set of status ids whose labels contain it; see
				// getStatusIdFromMsg.
				crit = crit.and(new Criteria(Column.getColumn("AuditRevertOperationInfo", "STATUS"), getStatusIdFromMsg(searchData.optString("STATUS", "").trim()), QueryConstants.IN));
			}
			@SuppressWarnings("unchecked")
			ArrayList<String> domainList = (ArrayList<String>) Reflector.domainDelegationMethod.invoke(null,loginID);
			boolean isalldomain = String.valueOf(domainList.get(0)).startsWith("adap.common.text.All_Domains") || String.valueOf(domainList.get(0)).startsWith("All Domains");
			if(!isalldomain) {
				crit = crit.and(new Criteria(Column.getColumn("AuditRevertOperationInfo", "DOMAIN_NAME"),domainList.toArray(),QueryConstants.IN));
			}
			crit = crit.and(new Criteria(Column.getColumn("AuditRevertOperationInfo", "DOMAIN_NAME"), QueryUtil.mickeyCriteriaEscape(searchData.optString("DOMAIN", "")).trim(), 12));
		}
		catch (Exception e) {
			e.printStackTrace();
			// Any failure is rethrown unchecked. The caller's catch then returns a result without
			// data.
			throw new IllegalStateException(e);
		}

		return crit;
	}

	/**
	 * Compares the lowercased text with each default-locale status label by substring. One
	 * fragment can match several labels and add each of their ids. No match or an error gives an
	 * empty array.
	 */
	private static int[] getStatusIdFromMsg(String status) {
		List<Integer> ids = new ArrayList<>();
		try {
			status = status.toLowerCase();
			JsMessage resBundle = ResourceBundleMgr.getInstance().getJsMessageBundle(I18NUtil.getDefaultLocale());
			if(resBundle.handleGetObject("rmp.dashboard.started").toString().toLowerCase().contains(status)) {
				ids.add(OperationStatus.Initiated.ordinal());
			}
			if(resBundle.handleGetObject("rmp.dashboard.in_progress").toString().toLowerCase().contains(status)) {
				ids.add(OperationStatus.Processing.ordinal());
			}
			if(resBundle.handleGetObject("rmp.o365.configuration.success").toString().toLowerCase().contains(status)) {
				ids.add(OperationStatus.Completed.ordinal());
			}
			if(resBundle.handleGetObject("rmp.o365.configuration.failed").toString().toLowerCase().contains(status)) {
				ids.add(OperationStatus.Failed.ordinal());
			}
			if(resBundle.handleGetObject("rmp.common.text.interrupted").toString().toLowerCase().contains(status)) {
				ids.add(OperationStatus.Interrupted.ordinal());
			}
			if(resBundle.handleGetObject("rmp.common.partially_completed").toString().toLowerCase().contains(status)) {
				ids.add(OperationStatus.PartiallyCompleted.ordinal());
			}
			if(resBundle.handleGetObject("rmp.recovery.report.waiting_for_review").toString().toLowerCase().contains(status)) {
				ids.add(OperationStatus.waitingForReview.ordinal());
			}
			if(resBundle.handleGetObject("rmp.recovery.report.rejected").toString().toLowerCase().contains(status)) {
				ids.add(OperationStatus.Rejected.ordinal());
			}
		}
		catch (Exception excep) {
			LogWriter.general.severe("Exception at getStatusIdFromMsg(): "+excep.getMessage());
		}
		return listToArray(ids);
	}

	/**
	 * Unboxes the list in order into a new int array of the same size.
	 */
	private static int[] listToArray(List<Integer> ids) {

		int[] idArray = new int[ids.size()];
		for (int i=0; i<ids.size(); i++)
			idArray[i] = ids.get(i);
		return idArray;

	}

	/**
	 * Joins each object row with its header row so rows can be limited to delegated domains. It
	 * counts all matches first, then fetches one page, 25 rows by default. statusWiseCount covers
	 * only that page's rows. Data and statusWiseCount are left out when the page is empty, and a
	 * delegation failure returns an empty result.
	 */
	public static JSONObject getObjectDetails(JSONObject param,Long loginID) {

		JSONObject result = new JSONObject();
		try{
			RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
			JSONObject statusWiseCount = new JSONObject().put("success",0).put("failed", 0).put("rejected", 0).put("waitingForReview", 0);
			int pageLimit = param.optInt("tableLimit",25);
			SelectQuery squery = new SelectQueryImpl(Table.getTable("AuditRevertobjectInfo"));
			Join join1 = new Join("AuditRevertobjectInfo", "AuditRevertOperationInfo", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, Join.INNER_JOIN);
			squery.addJoin(join1);
			Criteria crit = null;
			if(param.has("REQUEST_ID")) {
				Criteria criteria = new Criteria(Column.getColumn("AuditRevertobjectInfo", "REQUEST_ID"), param.optString("REQUEST_ID"), QueryConstants.EQUAL);
				crit  = criteria.and(crit);
			}
			try {
				@SuppressWarnings("unchecked")
				ArrayList<String> domainList = (ArrayList<String>)Reflector.domainDelegationMethod.invoke(null,loginID);
				boolean isalldomain = String.valueOf(domainList.get(0)).startsWith("adap.common.text.All_Domains") || String.valueOf(domainList.get(0)).startsWith("All Domains");
				if(!isalldomain) {
					Criteria domainCriteria = new Criteria(Column.getColumn("AuditRevertOperationInfo","DOMAIN_NAME"),domainList.toArray(),QueryConstants.IN);
					crit = domainCriteria.and(crit);
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
				return result;
			}
			squery.addSelectColumn(Column.getColumn("AuditRevertobjectInfo", "*"));
			squery.setCriteria(crit);
			squery.addSortColumn(new SortColumn(Column.getColumn("AuditRevertobjectInfo", "REQUEST_ID"), true));
			squery.setRange(new Range(1,-1));
			CustomViewRequest cvRequest = new CustomViewRequest(squery);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			int totalCount = model.getRowCount();
			result.put("totalCount", totalCount);
			squery.setRange(new Range(param.optInt("pageNo",0) * pageLimit +1, pageLimit));
			DataObject dObj = DataAccess.get(squery);
			if(!dObj.isEmpty()){
				JSONArray dataArray = new JSONArray();
				Iterator iterator=dObj.getRows("AuditRevertobjectInfo");
				while (iterator.hasNext()) {
					JSONObject data = new JSONObject();
					Row row = (Row) iterator.next();
					data.put("UNIQUE_ID", row.get("REQUESTOBJECT_ID"));
					data.put("ACCOUNT_NAME", row.get("ACCOUNT_NAME"));
					data.put("ACCOUNT_DOMAIN", row.get("ACCOUNT_DOMAIN"));
					data.put("ATTRIBUTES_TEXT", row.get("ATTR_TEXT"));
					data.put("ATTRIBUTES_ID", row.get("ATTR_ID"));
					data.put("ATTRIBUTES_NEW_VALUE", row.get("ATTR_NEW_VALUE"));
					data.put("ATTRIBUTES_OLD_VALUE", row.get("ATTR_OLD_VALUE"));
					data.put("ACCOUNT_GUID", row.get("ACCOUNT_GUID"));
					data.put("ACCOUNT_DISTINGUISH_NAME", row.get("ACCOUNT_DISTINGUISH_NAME"));
					// STATUS_MSG holds a resource key and is translated here with the default
					// locale.
					data.put("STATUS_MSG", resBundle.handleGetObject(row.get("STATUS_MSG").toString()));
					int statusId = (int) row.get("STATUS");
					data.put("STATUS",statusId);
					updateStatuscount(statusId,statusWiseCount);
					dataArray.put(data);
				}
				result.put("Data", dataArray);
				result.put("statusWiseCount", statusWiseCount);
			}
		}
		catch(Exception excep) {
			LogWriter.general.severe("ReportRestoreServer.getReportRestoreOperationInfo() "+excep);
		}
		return result;
	}

	/**
	 * Compares case-insensitively. Any type other than user, group or computer is counted under
	 * "other".
	 */
	static void updateReportWiseCount(String objType,JSONObject reportWiseCount) {

		if("user".equalsIgnoreCase(objType)) {
			reportWiseCount.put("user", reportWiseCount.getLong("user")+1);
		}
		else if("Group".equalsIgnoreCase(objType)) {
			reportWiseCount.put("Group", reportWiseCount.getLong("Group")+1);
		}
		else if("Computer".equalsIgnoreCase(objType)) {
			reportWiseCount.put("Computer", reportWiseCount.getLong("Computer")+1);
		}
		else {
			reportWiseCount.put("other", reportWiseCount.getLong("other")+1);
		}
	}

	/**
	 * Statuses 3 and 7 count as success, 5 as failed, 8 as waiting for review and 9 as rejected.
	 * Any other value is not counted.
	 */
	private static void updateStatuscount(int statusId, JSONObject statusWiseCount){

		switch (statusId) {
			case 3: case 7:
				statusWiseCount.put("success", statusWiseCount.getLong("success")+1);
			break;
			case 5:
				statusWiseCount.put("failed", statusWiseCount.getLong("failed")+1);
			break;
			case 8:
				statusWiseCount.put("waitingForReview", statusWiseCount.getLong("waitingForReview")+1);
			break;
			case 9:
				statusWiseCount.put("rejected", statusWiseCount.getLong("rejected")+1);
			break;
		}
	}

	/**
	 * Starts a new thread for each call and returns without waiting for the restore to finish.
	 */
	public static void initiateReportRestore(JSONObject param){
		ReportRestoreThread restoreTask = new ReportRestoreThread(param);
		restoreTask.start();
	}

	/**
	 * Counts requests whose status is Processing or Initiated, limited to one REQUEST_ID when
	 * given. A negative size is reported as 0, and an error leaves count out of the result.
	 */
	public static JSONObject getActiveOperationsCount(JSONObject param) {
		JSONObject result = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("AuditRevertOperationInfo"));
			query.addSelectColumn(Column.getColumn("AuditRevertOperationInfo", "REQUEST_ID"));
			query.addSelectColumn(Column.getColumn("AuditRevertOperationInfo", "STATUS"));
			Criteria crit = new Criteria(Column.getColumn("AuditRevertOperationInfo", "STATUS"), OperationStatus.Processing.ordinal(), QueryConstants.EQUAL);
			crit = crit.or(new Criteria(Column.getColumn("AuditRevertOperationInfo", "STATUS"), OperationStatus.Initiated.ordinal(), QueryConstants.EQUAL));
			if(param.has("REQUEST_ID")) {
				crit = crit.and(new Criteria(Column.getColumn("AuditRevertOperationInfo", "REQUEST_ID"), param.optString("REQUEST_ID"), QueryConstants.EQUAL));
			}
			query.setCriteria(crit);
			int count = CommonUtil.getPersistence().get(query).size("AuditRevertOperationInfo");
			result.put("count",count < 0 ? 0 : count);
		}
		catch(Exception excep) {
			LogWriter.general.severe("ReportRestoreServer.getActiveOperationsCount() "+excep);
		}
		return result;
	}

	/**
	 * Adds domainId to obj. The flat domain name is resolved to its FQDN when one is found.
	 * Explicit admin and password are checked directly; otherwise stored credentials are checked
	 * unless useDefaultCreds is true. A status of -1 means no credential error.
	 */
	public static JSONObject checkCredentialStatus(JSONObject obj) {
		JSONObject result = new JSONObject();
		String credentialError = "success";
		String DOMAIN_NAME = obj.getString("DOMAIN_NAME");
		String domainfqdn = RMPDomainHandler.getDomainNameFromFlatName(DOMAIN_NAME);
		long domainId = Long.parseLong(RMPDomainHandler.getDomainDetailsByName(!domainfqdn.isEmpty()?domainfqdn:DOMAIN_NAME).getProperty("DOMAIN_ID"));
		obj.put("domainId", domainId);
		if(obj.has("admin") && obj.has("password")) {
			credentialError = DomainSettings.checkForCredentialError(obj);
		} 
		else if (!obj.has("useDefaultCreds") || !obj.getBoolean("useDefaultCreds")){
			credentialError = DomainSettings.checkForCredentialError(domainId, false, true);
		}
		result.put("status", -1);
		if(!credentialError.equals("success")) {
			result.put("status", DomainSettingsAction.getErrorCode(credentialError,"credentialUpdate"));
		}
		return result;
	}

	/**
	 * Returns null when the request does not exist or the lookup fails.
	 */
	public static String getRequestDomain(Long requestID){
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AuditRevertOperationInfo"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("AuditRevertOperationInfo", "REQUEST_ID"), requestID, QueryConstants.EQUAL));
			selectQuery.addSelectColumn(Column.getColumn("AuditRevertOperationInfo", "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (dataObject.isEmpty()) {
				return null;
			}
			Iterator iterator = dataObject.getRows("AuditRevertOperationInfo");
			if(!iterator.hasNext()) {
				return null;
			}
			Row domainRow =(Row)iterator.next();
			return domainRow.getString("DOMAIN_NAME");
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Same lookup as getRequestDomain, returning REQUEST_NAME instead.
	 */
	public static String getRequestName(Long requestID){
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AuditRevertOperationInfo"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("AuditRevertOperationInfo", "REQUEST_ID"), requestID, QueryConstants.EQUAL));
			selectQuery.addSelectColumn(Column.getColumn("AuditRevertOperationInfo", "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (dataObject.isEmpty()) {
				return null;
			}
			Iterator iterator = dataObject.getRows("AuditRevertOperationInfo");
			if(!iterator.hasNext()) {
				return null;
			}
			Row domainRow =(Row)iterator.next();
			return domainRow.getString("REQUEST_NAME");
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes one audit entry for one reverted object. A created event is recorded as a delete
	 * attempt and a deleted event as a create attempt. Any other event records the attribute with
	 * its old value, "{}" when absent. Exceptions are only printed, so a failing audit never
	 * reaches the caller.
	 */
	public static void adapAuditForRevert(JSONObject status, JSONObject restoreObjectInfo, JSONObject rreqparam){
		try {

			JSONObject auditObject = new JSONObject();
			auditObject.put("MODULE_ID",RMPAuditHandler.ACTIVE_DIRECTORY);
			auditObject.put("LOGIN_ID", Long.valueOf(rreqparam.get("loginID").toString()));
			auditObject.put("CATEGORY_ID",RMPAuditHandler.RMP_RECOVERY);
			auditObject.put("ACTIVITY_OBJECT", rreqparam.getString("DOMAIN_NAME"));
			auditObject.put("ACTIVITY_TYPE_ID", RMPAuditHandler.RMP_AD_AUDIT_RESTORE);
			auditObject.put("STATUS",status.getBoolean("isSuccess") ? "Completed" : "Failed");
			auditObject.put("OBJECT_NAME",restoreObjectInfo.optString("ACCOUNT_NAME"));
			JSONObject normalParams = new JSONObject();
			Integer eventID = restoreObjectInfo.getInt("EVENT_NUMBER");
			Reportypes reportype = Reportypes.parse(eventID,restoreObjectInfo.getString("OBJECT_TYPE"));
			if(reportype.isCreatedEvent()) {
				normalParams.put("more", "Try to delete the object "+restoreObjectInfo.optString("ACCOUNT_NAME"));
			}
			else if(reportype.isDeletedEvent()) {
				normalParams.put("more", "Try to create the object "+restoreObjectInfo.optString("ACCOUNT_NAME"));
			}
			else {
				normalParams.put(restoreObjectInfo.optString("ATTR_TEXT"),restoreObjectInfo.optString("ATTR_OLD_VALUE","{}"));
			}
			auditObject.put("AUDIT_PARAMS",new JSONObject().put("NORMAL", normalParams));
			auditObject.put("REQUEST_NAME", rreqparam.optString("AuditRequestName"));
			RMPAuditHandler.fillAuditDetails(auditObject,false);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

}
