package com.adventnet.sym.adsm.common.webclient.audit;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.GoogleAppMgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.o365.O365CommandExecutor;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPhotoMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.rmp.tenants.TenantConfigUtil;
import com.zoho.mickey.ds.Records;

import java.io.File;
import java.sql.Connection;
import java.text.Format;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the audit history that helpdesk technicians see for a directory object, including
 * workflow stages and the object properties recorded with each audit row.
 */
public class HDTAuditReportAction extends DispatchAction {

	// Action identifiers for Creation
	private static final long[] CREATION_ACTION_IDS = {
			1002L,
			1003L,
			1080L,
			1081L,
			1045L,
			1056L,
			1060L,
			1061L,
			50102L,
			50103L,
			60102L,
			60152L,
			60157L,
			60802L };

	/**
	 * Action ids shown as deletions, styled with the error text class.
	 */
	private static final long[] DELETION_ACTION_IDS = {
			1046L,
			1100L,
			1200L,
			1052L,
			1071L,
			51027L };

	/**
	 * Action ids shown as restorations; these get no style class.
	 */
	private static final long[] RESTORATION_ACTION_IDS = {1068L, 1075L, 1087L, 1082L};
	/**
	 * Gets the audit history details of an object for helpdesk technicians.
	 * 
	 * @return the history map keyed by audit time, holding the json based history details.
	 */
  public static HashMap getauditProperties(HashMap historyMap,String guid,Long loginId,AdventNetResourceBundle rb,Format timeFormatter,String domainName,String archiveTime){
	
	DataSet dataSet = null;
	Connection connection = null;
	Long id = null;
	try{
		String auditObjsTableName = "ADSMAuditObjs";
		String auditDetailsTableName = "ADSMAuditDetails";
		// An archive time selects the archived copies of both audit tables, named with the suffix
		// "_" plus the archive time.
		if(archiveTime!=null){
			auditObjsTableName = auditObjsTableName+"_"+archiveTime;
			auditDetailsTableName = auditDetailsTableName+"_"+archiveTime;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable(auditObjsTableName));
		query.addSelectColumn(Column.getColumn(auditDetailsTableName, "*"));
		query.addSelectColumn(Column.getColumn(auditObjsTableName, "*"));
		query.addSelectColumn(Column.getColumn("ADSMReports", "*"));
		// Together with the lines below, the filter reads (guid OR the O365 object id) AND
		// STATUS_CODE 1. The OR is added before the AND, so the status filter applies to both ids.
		Criteria cri = new Criteria(Column.getColumn(auditObjsTableName, "OBJECT_GUID"), guid, 0);
		String o365ObjectId = O365CommandExecutor.getObjectId(domainName, guid, loginId);
		if(o365ObjectId !=null && o365ObjectId !=""){
			cri = cri.or(new Criteria(Column.getColumn(auditObjsTableName, "OBJECT_GUID"), o365ObjectId, 0));
		}
		cri = cri.and(new Criteria(Column.getColumn(auditObjsTableName, "STATUS_CODE"), Integer.valueOf(1), 0));
		query.setCriteria(cri);
		query.addJoin(new Join(auditObjsTableName, auditDetailsTableName, new String[] { "AUDIT_ID" },
				new String[] { "AUDIT_ID" }, 1));
		query.addJoin(new Join(auditDetailsTableName, "ADSMReports", new String[] { "REPORT_ID" },
				new String[] { "REPORT_ID" }, 1));
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		connection = relationalAPI.getConnection();  
		dataSet = relationalAPI.executeQuery(query, connection);
		while (dataSet.next()) {
			JSONObject details = new JSONObject();
			String actionName = (String) dataSet.getValue("ACTION_NAME");
			Long actionId = (Long) dataSet.getValue("ACTION_ID");
			// The parameter is overwritten with each row's own domain, and that domain is what
			// getauditProps receives for the row.
			domainName = (String) dataSet.getValue("OBJECT_DOMAIN");
			Long auditTime = (Long) dataSet.getValue("AUDIT_TIME");
			Long requestId = (Long) dataSet.getValue("REQUEST_ID");
			Long userIndex = (Long)dataSet.getValue("USER_INDEX");
			Long templateCategoryId = (Long)dataSet.getValue("TEMPLATE_CATEGORY_ID");
			Long objId = (Long) dataSet.getValue("OBJECT_ID");
			details.put("time", timeFormatter.format(new Date(auditTime)));
			details.put("action", rb.getString(actionName));
			// Creation is tested first, then deletion, then restoration; an id found in none of
			// the three arrays is reported as a modification.
			if (ArrayUtils.contains(CREATION_ACTION_IDS, actionId)) {
				details.put("actionDetails", "admp.workflow.attrib_disp_name.createdby");
				details.put("actionTypeClass", "admp-green-txt");
				String auditMessage = MessageFormat.format(rb.getString("admp.adexplorer.history.audit_message.creation_action"),
						EscapeUtil.escSplCharsAsHTML(rb.getString(actionName)));
				details.put("auditMessage", auditMessage);
			} else {
				if (ArrayUtils.contains(DELETION_ACTION_IDS, actionId)) {
					details.put("actionDetails", "admp.adexplorer.history.deleted_by");
					details.put("actionTypeClass", "errorTxt");
					String auditMessage = MessageFormat.format(rb.getString("admp.adexplorer.history.audit_message.creation_action"),
							EscapeUtil.escSplCharsAsHTML(rb.getString(actionName)));
					details.put("auditMessage", auditMessage);
				} else if (ArrayUtils.contains(RESTORATION_ACTION_IDS, actionId)) {
					details.put("actionDetails", "admp.adexplorer.history.restored_by");
					String auditMessage = MessageFormat.format(rb.getString("admp.adexplorer.history.audit_message.action_message"),
							EscapeUtil.escSplCharsAsHTML(rb.getString(actionName)));
					details.put("auditMessage", auditMessage);
				} else {
					details.put("actionDetails", "jsp.view_template.modified_by");
					String auditMessage = MessageFormat.format(rb.getString("admp.adexplorer.history.audit_message.modification_action"),
							EscapeUtil.escSplCharsAsHTML(rb.getString(actionName)));
					details.put("auditMessage", auditMessage);
				}
			}
			details.put("technicianName", rb.getString((String) dataSet.getValue("TECHNICIAN_NAME")));
			details.put("objectName", (String) dataSet.getValue("OBJECT_NAME"));
			details.put("domainName", domainName);
			details.put("imgPath", "emberapp/assets/images/avatar.png");
			details.put("timeInLong", auditTime);
			details.put("time", timeFormatter.format(new Date((long) auditTime)));
			JSONObject moreDetails = getauditProps(objId,userIndex,templateCategoryId,loginId,domainName,rb,archiveTime);
			details.put("moreDetails", moreDetails);
			details.put("isCertificationHistory", false);
			if ((requestId != null) && (requestId != 0L)) {
				HashMap requestorMap = WorkFlow.getRequestDetails(requestId, loginId, archiveTime);       
				ArrayList wfProcessList = WorkFlowUtil.getRequestWorkFlowDetails(requestId, loginId, false,archiveTime);
				// A request id with no requestor data or no workflow rows still records the entry,
				// just without "wfDetails".
				if(requestorMap.isEmpty() || wfProcessList.isEmpty()) {
					historyMap.put(auditTime.toString(),details);
					continue;
				}
				String requestor = rb.getString((String) requestorMap.get("requestor"));
				String creationTime = (String) requestorMap.get("creationTime");           
				String[] wfstatusIcons = new String[] {"icn-tick-circle-violet","icn-tick-circle-blue","icn-circle-success"};
				String[] wfStatusKeys = new String[] {
						"admp.workflow.view_request.workflow_status.reviewed",
						"admp.workflow.view_request.workflow_status.approved",
						"admp.workflow.view_request.workflow_status.committed", "", "admp.workflow.view_request.status.error",
						"", "admp.workflow.view_request.workflow_status.schedule"
				};
				String[] wfStatus = new String[] {
						"admp.adexplorer.history.workflow_details.reviewed", "admp.adexplorer.history.workflow_details.approved",
						"admp.adexplorer.history.workflow_details.executed", "", 
						"admp.adexplorer.history.workflow_details.closed", "", "admp.adexplorer.history.workflow_details.scheduled"
				};
				int wf_id;
				HashMap<Integer,ArrayList> hashWfDetails = new HashMap<>();
				Iterator wfItr = wfProcessList.iterator();
				while(wfItr.hasNext()) {
					HashMap wfMap = (HashMap)wfItr.next();
					// The requestor value is replaced by each row's modifier, so every stage shows
					// who acted at that stage and not the original requestor.
					requestor = ClientUtil.scriptEscape(rb.getString((String)wfMap.get("modifier")));
					wf_id = (int)wfMap.get("workflow_element_id");
					JSONObject workflowDetails = new JSONObject();
					// Workflow element ids start at 2, so "wf_id - 2" turns the id into an array
					// index: id 2 gives index 0 ("reviewed"), id 4 gives index 2 ("committed") and
					// id 8 gives index 6 ("schedule"). Ids 5 and 7 land on empty keys.
					workflowDetails.put("requesterText", rb.getString(wfStatusKeys[wf_id-2]));
					workflowDetails.put("requesterName", requestor);
					workflowDetails.put("createdTime", creationTime);
					workflowDetails.put("modifiedTime", DateTimeUtil.formatDate((Long)wfMap.get("modified_time"), loginId));
					workflowDetails.put("label", rb.getString("admp.workflow.object_history.comments"));
					workflowDetails.put("value", (String)wfMap.get("comments"));
					workflowDetails.put("imgPath", "emberapp/assets/images/avatar.png");
					workflowDetails.put("statusText", rb.getString(wfStatus[wf_id-2]));
					// Stages are grouped by element id in a HashMap. The order of the resulting
					// wfDetails array follows the map's iteration order, not the order of the
					// workflow rows.
					hashWfDetails.computeIfAbsent(wf_id, k -> new ArrayList<>()).add(workflowDetails);                   
				}
				JSONArray wfjsonArray = new JSONArray();
				for (Map.Entry<Integer,ArrayList> entry : hashWfDetails.entrySet()) {
					JSONObject jsonEntry = new JSONObject();
					jsonEntry.put("requesterText", rb.getString(wfStatusKeys[entry.getKey()-2]));
					// The icon array has only three entries, one each for element ids 2, 3 and 4.
					jsonEntry.put("wfIcon", wfstatusIcons[entry.getKey()-2]);
					jsonEntry.put("requestStageArr", entry.getValue());
					wfjsonArray.put(jsonEntry);
				}
				details.put("wfDetails", wfjsonArray);
			}
			// Entries are keyed by the audit time as text, so two audit rows with the same
			// millisecond keep only the one read last.
			historyMap.put(auditTime.toString(),details); 
		}
	}
	catch(Exception e){
		e.printStackTrace();
		// On failure the map is returned holding only the rows added so far. The finally block
		// still closes the data set and the connection.
		return historyMap;
	}finally {
		DBUtil.closeDataSetAndConnection(dataSet, connection);
	}
	return historyMap;
  }
  
  /**
   * Builds the property table ("cols" plus "data") for one audit entry. Template category 5 reads
   * its properties through the form flow; every other entry reads them from the audit object
   * properties table. If that table has no rows, an empty object is returned.
   */
  public static JSONObject getauditProps(Long objectid,Long userIndex,Long templateCatId,Long loginId,String domainName,AdventNetResourceBundle rb,String archiveTime) {
	  JSONObject moreDetails = new JSONObject();
	  JSONArray cols = new JSONArray();
	  JSONArray data = new JSONArray();
	  String[] columnNames = { "usermanagement.DeleteUsers.attributeName", "usermanagement.DeleteUsers.attributeValue"};
	  try {
		  for(String colName : columnNames){
			JSONObject colObj = new JSONObject();
			colObj.put("columnName",colName);
			colObj.put("colWidth", "40%");
			colObj.put("columnDispName", colName);
			cols.put(colObj);
		  }
		  if(userIndex != null && templateCatId!=null && templateCatId == 5) {
			 if(userIndex!=null && templateCatId == 5) {
				 HashMap props = FcExecuteFormFlow.getSingleObjPropsForAudit(templateCatId,userIndex,domainName,loginId, rb,false,null);
				 Iterator<String> it = props.keySet().iterator();
				 while(it.hasNext()) {
					String key = it.next();
					 JSONObject properties = new JSONObject();
					 Object propValue = props.get(key);
					 properties.put("displayName", key);
					 // The template name property is taken out of the table and stored as
					 // "templateName" instead.
					 if(key.contains(rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name"))){
						 moreDetails.put("templateName", propValue);
						 continue;
						} else if(key.equalsIgnoreCase("password")) {
							properties.put("type", "password");
						}else if(key.equals("logonHours") || key.equals(rb.getString("admp.common.attrib_disp_name.logon_hours"))) {
							properties.put("type", "logonHours");
						} else if(key.equals("thumbnailPhoto") || key.equals("thumbnailLogo") || key.equals("jpegPhoto") || key.equals("exchangePhoto") || key.equals("photo")) {
								properties.put("type", "photo");
								String imageSrc = (String) propValue;
								// An empty value, the text "null" or "[]" becomes "-". Any other
								// value is mapped to a relative path if the file exists, then gets
								// "?v=" and a number from 0 to 99999 appended, so the browser
								// fetches the image again.
								if(!imageSrc.equals("null") && !imageSrc.equals("") && !imageSrc.equals("[]")){
									File file = new File(imageSrc);
									if(file.exists()) {
										imageSrc = UserPhotoMgmtUtil.getRelativeFilePath(file);
									}
									imageSrc = imageSrc+"?v="+(long) Math.floor(Math.random() * 100000);
								}else{
									imageSrc = "-";
								}
								propValue = imageSrc;
						} else {
							properties.put("type", "string");
						}
					 properties.put("value", propValue);
					 data.put(properties);
				 }
				 moreDetails.put("data", data);
				 moreDetails.put("cols", cols);
			 }
		  }else {
			  String tableName = "ADSMAuditobjprops";
			  if(archiveTime!=null) {
				  tableName=tableName+"_"+archiveTime;
			  }
			  Criteria crit = new Criteria(Column.getColumn(tableName, "OBJECT_ID"), objectid, 0);
			  DataObject dataObj = CommonUtil.getPersistence().get(tableName, crit);
			  // With no rows, neither "data" nor "cols" is set.
			  if(!dataObj.isEmpty()) {
				  Iterator it = dataObj.getRows(tableName);
				  while (it.hasNext()) {
					  JSONObject props = new JSONObject();
					  Row row = (Row) it.next();
					  String propName = (String) row.get("PROP_LDAP_NAME");
					  // The escaped value is used for display, but the template name on line 289
					  // stores the raw PROP_VALUE.
					  String propValue = ClientUtil.htmlEscapeForAuditReport((String) row.get("PROP_VALUE"));
					  if(propName.contains(rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name"))){
							moreDetails.put("templateName", (String) row.get("PROP_VALUE"));
							continue;
						}else {
							props.put("displayName", propName);
							if(propName.equalsIgnoreCase("password")) {
								 props.put("type", "password");
							}else if(propName.equals("logonHours") || propName.equals(rb.getString("admp.common.attrib_disp_name.logon_hours"))) {
									props.put("type", "logonHours");
							} else if(propName.equals("thumbnailPhoto") || propName.equals("thumbnailLogo") || propName.equals("jpegPhoto") || propName.equals("exchangePhoto") || propName.equals("photo")) {
									props.put("type", "photo");
									String imageSrc = (String) row.get("PROP_VALUE");
									if(!imageSrc.equals("null") && !imageSrc.equals("") && !imageSrc.equals("[]")){
										File file = new File(imageSrc);
										if(file.exists()) {
											imageSrc = UserPhotoMgmtUtil.getRelativeFilePath(file);
										}
										imageSrc = imageSrc+"?v="+(long) Math.floor(Math.random() * 100000);
									}else{
										imageSrc = "-";
									}
									propValue = imageSrc;
							} else {
								props.put("type", "string");
							}
							// The stored password is decrypted. When hiding is on, every character
							// becomes "*", so the mask keeps the password's length.
							if (propName.equalsIgnoreCase("password")) {
							propValue = (String) row.get("PROP_VALUE");
							propValue = CommonUtil.decrypt(propValue);
							if (PasswordUtil.getHidePasswordValue()) {
								propValue = propValue.replaceAll(".", "*");
							}
							} else if(propName.equalsIgnoreCase("accountExpires")){
							// A value of 0 or -1 means the account never expires. Values that are
							// all digits are converted as a file time, and any other text is shown
							// unchanged.
							if (propValue.equals("0") || propValue.equals("-1"))
								propValue = rb.getString("admp.reports.user.account_exp_date.never_expires");
							else{
								if (propValue.matches("\\d+"))
									propValue = DateTimeUtil.getAccountExpiresDateFromFileTime(Long.parseLong(propValue), rb, loginId);
							}
							}else{
								propValue = EscapeUtil.deEscapeNewLineChars(propValue);
							}
							props.put("value", propValue);  
							data.put(props);							
						}
				  }
				  moreDetails.put("data", data);
				  moreDetails.put("cols", cols);
			  }
			  
		  }
	  }catch(Exception ex) {
		  ex.printStackTrace();
	  }
	  return moreDetails;
  }
  
 
  /**
   * Wraps a query so that its rows are numbered by the sort column and only rows from startIndex
   * onward are returned. ROW_NUMBER starts at 1, so a startIndex of 26 skips the first 25 rows.
   */
  private static String getAuditQuery(String selectQuery, String sortColumn, Boolean ascending, int startIndex) {
	  try {
		  List<String> totalColumns = Arrays.asList("AUDIT_TIME", "ACTION_NAME",
					"ACTION_CATEGORY", "TECHNICIAN_NAME", "MODULE_NAME", "OBJECT_ID", "STATUS", "OBJECT_DOMAIN",
					"OBJECT_NAME"); 
		  // Only listed column names reach ORDER BY; anything else falls back to AUDIT_TIME, so
		  // the text joined into the SQL is limited to this list.
		  if (sortColumn == null || !totalColumns.contains(sortColumn))
				sortColumn = "AUDIT_TIME";
			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append("SELECT * FROM (SELECT *, ROW_NUMBER() OVER (ORDER BY " + sortColumn);
			if (!ascending)
				queryBuilder.append(" DESC");
			queryBuilder.append(") AS ROW_NUM FROM (" + selectQuery + ") AS TEMP) AS ORG_QUERY WHERE ORG_QUERY.ROW_NUM >= "
					+ startIndex + " ORDER BY ORG_QUERY.ROW_NUM");
			selectQuery = queryBuilder.toString();
	  } catch (Exception ex) {
		  ex.printStackTrace();
		  
	  }
	  return selectQuery;
  }
  /**
   * Maps each given login id to its "DOMAINNAME\NAME" from the AaaLogin table.
   */
  public HashMap<Long, String> getTechnicianCN(ArrayList<Long> loginIds) throws Exception {
	// A null or empty list gives an empty map without querying the table.
	if (loginIds != null && !loginIds.isEmpty()) {
	  HashMap<Long, String> loginIdVsCN = new HashMap<>();
	  Records.query(QueryConstructor.get("AaaLogin",	new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginIds.toArray(), 8)))
			  .forEach(record -> loginIdVsCN.put(record.getAsLong("LOGIN_ID"), record.getString("DOMAINNAME") + "\\" + record.getString("NAME")));
	  return loginIdVsCN;
	}
	return new HashMap<>();
  }
   /**
    * Widens the domain criteria with OR clauses for O365 and Google app domains. On failure, the
    * criteria built up to that point are returned.
    */
   private static Criteria getOtherAppCriteria(ADMPAuthObject authObj, Criteria domainCriteria, String objsTable) {
  //add domain criteria for the O365 and Google app domains
	try {
		ArrayList<String> o365WaadTenatIdList = O365MgmtHandler.getO365WaadTenantIdList(authObj);
		if(o365WaadTenatIdList!=null && o365WaadTenatIdList.size()>0){
			Hashtable iamAccountDetails=authObj.getAuthorizedIamAppAccountDetails();   
		    Set<String> tenantIds = iamAccountDetails.keySet();
		    // Selected domains from all tenants are gathered into a set, so a domain shared by
		    // several tenants adds only one clause.
		    Set<String> domainList= new HashSet();
		    Iterator iterator = tenantIds.iterator();
		    String tenantId=null;
		    String objectDomain=null;
		    while(iterator.hasNext()){
		      Set<String> domainListTemp=null;
		      tenantId = (String) iterator.next();
		      Hashtable tenantDetails= (Hashtable)iamAccountDetails.get(tenantId);	
		      Hashtable domainDetails = (Hashtable) tenantDetails.get("WaadSelectedDomainsHash");
		      domainListTemp=domainDetails.keySet();
		      domainList.addAll(domainListTemp);
		    }
		    for(String obDomain: domainList){
		    	objectDomain=obDomain;
		    	domainCriteria = domainCriteria.or(new Criteria(Column.getColumn(objsTable, "OBJECT_DOMAIN"), objectDomain, 11));
		    }
		  }
		ArrayList<String> googleDomains = GoogleAppMgmtHandler.getAllGoogleAppDomains();
		if (googleDomains != null && googleDomains.size() > 0) {
			// Each non-empty list adds a single clause that covers all of its domains.
			domainCriteria = domainCriteria.or(new Criteria(Column.getColumn(objsTable, "OBJECT_DOMAIN"), googleDomains.toArray(), 8));
		} 
		ArrayList<String> o365Tenants = TenantConfigUtil.getAllO365Tenants();
		if (o365Tenants != null && o365Tenants.size() > 0) {
			domainCriteria = domainCriteria.or(new Criteria(Column.getColumn(objsTable, "OBJECT_DOMAIN"), o365Tenants.toArray(), 8));
		}
  
	}catch(Exception ex) {
		ex.printStackTrace();
	}
	return domainCriteria;
  }
   
}
