package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ComputerUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ContactUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.GroupUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;
import java.net.InetAddress;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class WFNotificationMacro implements NotificationMacro {

	private Hashtable list;

	private DataObject auditDO;

	private String storageDir;

	Long requestId;

	Long triggerId;

	HashMap requestDetails = new HashMap();

	private static final String VIEW_REQUEST = "admp.workflow.notification.macros.view_request";

	HashMap audit_info;

	Long adsmWorkFlowStatusID;


	public static HashMap getRequestActions(Long requestId, AdventNetResourceBundle rb) {

		ViewRequest wfViewRequest = new ViewRequest();
		wfViewRequest.init(requestId);
		StringBuilder taskDispNameBuilder = new StringBuilder();
		int currentTaskIndex = 0;
		HashMap actionDetailsMap = new HashMap();
		ArrayList<HashMap> multipleActions = new ArrayList<HashMap>();
		if (wfViewRequest.isPolicyBasedRequest()) {
			multipleActions = WorkFlow.getPolicyDetailsFromRequest(requestId, rb);
		} else {
			multipleActions = wfViewRequest.getActionDetailsForMacro(rb);
		}

		// Only the first action is used; an empty list makes get(0) throw
		// IndexOutOfBoundsException, which this method does not catch.
		HashMap singleAction = multipleActions.get(0);
		actionDetailsMap.put("admp.workflow.notification.macros.actioname", (String) singleAction.get("WF_ACTION_NAME"));
		actionDetailsMap.put("admp.workflow.notification.macros.actiontile", (String) singleAction.get("WF_ACTION_TITLE"));
		if (singleAction.get("REQ_MONITOR_TASK_ID") != null) {
			actionDetailsMap.put("REQ_MONITOR_TASK_ID", (Long) singleAction.get("REQ_MONITOR_TASK_ID"));
			actionDetailsMap.put("REQ_ACTION_ID", wfViewRequest.getRequestAction((Long) singleAction.get("REQ_MONITOR_TASK_ID")));
		}
		actionDetailsMap.put("REQUEST_MODE", wfViewRequest.getRequestMode());
		if (singleAction.containsKey("MultipleInputs")) {
			ArrayList<HashMap> multipleInputs = (ArrayList<HashMap>) singleAction.get("MultipleInputs");
			for (HashMap hash : multipleInputs) {
				// Stops at the first templateCategoryId input; its VALUE must be a numeric string
				// or parseLong throws NumberFormatException.
				if (hash.get("VARIABLE_NAME").equals("templateCategoryId")) {
					actionDetailsMap.put("TEMPLATE_CATEGORY_ID", Long.parseLong((String) hash.get("VALUE")));
					break;
				}
			}
		}
		return actionDetailsMap;

	}

	public static ArrayList<HashMap> getRequestActionDetails(Long requestId, AdventNetResourceBundle rb) {
		ArrayList<HashMap> multipleActions = new ArrayList<HashMap>();
		Connection connection = null;
		RelationalAPI relAPI = null;
		DataSet dataSet = null;
		try {
			relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			SelectQuery query = new SelectQueryImpl(Table.getTable(WFRuleConstants.ADSMRequestDetails));
			query.addSelectColumn(Column.getColumn(null, "*"));
			// Join type 2 with REQUEST_ID on both sides; each joined row yields one action entry,
			// so a request with three action rows gives three maps.
			query.addJoin(new Join(WFRuleConstants.ADSMRequestDetails, WFRuleConstants.ADSMRequestActionDetails, new String[] { "REQUEST_ID" }, new String[] { "REQUEST_ID" }, 2));
			Criteria criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestDetails, "REQUEST_ID"), requestId, 0);
			query.setCriteria(criteria);
			dataSet = relAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				HashMap singleAction = new HashMap();
				Long requestActionId = (Long) dataSet.getValue("REQUEST_ACTION");
				// The key is the localized string for the resource key, so readers of this map
				// must look it up with the same bundle locale.
				singleAction.put(rb.getString("admp.workflow.notification.macros.reqaction"), requestActionId);
				SelectQuery q = new SelectQueryImpl(Table.getTable(WFRuleConstants.ADSMWorkFlowActions));
				q.addSelectColumn(Column.getColumn(null, "*"));
				Criteria c = new Criteria(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions, "WF_ACTION_ID"), requestActionId, 0);
				q.setCriteria(c);
				// One extra query per joined row to read the action's name and class; if no action
				// matches, the entry holds only the action id.
				DataObject dObj = DataAccess.get(q);
				if (!dObj.isEmpty()) {
					singleAction.put("WF_ACTION_NAME", dObj.getFirstValue(WFRuleConstants.ADSMWorkFlowActions, "WF_ACTION_NAME"));
					singleAction.put("WF_ACTION_TITLE", dObj.getFirstValue(WFRuleConstants.ADSMWorkFlowActions, "WF_ACTION_NAME"));
					singleAction.put("CLASS_NAME", dObj.getFirstValue(WFRuleConstants.ADSMWorkFlowActions, "CLASS_NAME"));
				}
				multipleActions.add(singleAction);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return multipleActions;

	}

	public static ArrayList<HashMap> getRequestActionDetails(Long requestId) {
		ArrayList<HashMap> multipleActions = new ArrayList<HashMap>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"), requestId, 0);
			DataObject dataObject = AutomationUtil.getWFRequestDO(requestId, criteria);
			// Assumes the request has a task set row; a missing row makes taskSetRow null and the
			// resulting exception leaves the list empty or partial.
			Row taskSetRow = dataObject.getRow("ADSMReqMonitorTaskSet");
			Long reqMonitorTaskSetId = (Long) taskSetRow.get("REQ_MONITOR_TASKSET_ID");
			Iterator it = dataObject.getRows("ADSMReqMonitorTask", new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASKSET_ID"), reqMonitorTaskSetId, 0));

			while (it.hasNext()) {
				Row reqMonitorTaskRow = (Row) it.next();
				HashMap singleAction = new HashMap();
				List<HashMap> multipleInputs = new ArrayList<HashMap>();
				Long requestActionId = (Long) reqMonitorTaskRow.get("REQUEST_ACTION");
				singleAction.put("REQ_MONITOR_TASK_ID", reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID"));

				Row actionRow = dataObject.getRow("ADSMWorkFlowActions", new Criteria(Column.getColumn("ADSMWorkFlowActions", "WF_ACTION_ID"), requestActionId, 0));
				if (actionRow != null) {
					singleAction.put("WF_ACTION_NAME", actionRow.get("WF_ACTION_NAME"));
					singleAction.put("WF_ACTION_TITLE", actionRow.get("WF_ACTION_NAME"));
					singleAction.put("SUB_CATEGORY", actionRow.get("SUB_CATEGORY"));
					singleAction.put("CLASS_NAME", actionRow.get("CLASS_NAME"));
					singleAction.put("MGMT_ACTION_ID", actionRow.get("MGMT_ACTION_ID"));
					// Task inputs are read only when the action row exists; otherwise
					// MultipleInputs is absent and callers that check containsKey skip it.
					multipleInputs = TaskInputsUtil.getMultipleInputs((Long) reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID"), dataObject);
					singleAction.put("MultipleInputs", multipleInputs);
				}
				multipleActions.add(singleAction);

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return multipleActions;

	}

	public static String getRequestLink(Long requestId, AdventNetResourceBundle rb) {
		String viewRequestElement = "";
		try {

			InetAddress addr = InetAddress.getLocalHost();
			String hostname = addr.getHostName();
			// connect.protocol must be set; a null value throws here and the method returns an
			// empty string.
			String protocol = System.getProperty("connect.protocol");

			String portNum = "";
			if (protocol.equalsIgnoreCase("http")) {
				portNum = System.getProperty("http.port");
			} else {
				portNum = System.getProperty("https.port");
			}
			String localfile = "#/workflow/myrequests/viewrequest?WFRequestId=" + String.valueOf(requestId);

			// With a null requestId no link is built and an empty string is returned.
			String url;
			if (requestId != null) {
				if (protocol.equalsIgnoreCase("http")) {
					url = "http://" + hostname + ":" + portNum;
				} else {
					url = "https://" + hostname + ":" + portNum;
				}
                String virtualHostName = CommonUtil.getVirtualHostName();
                String loadBalanceUrl=CommonUtil.getLoadBalanceUrl();
                String loadBalancerUrl = ClusterUtil.getLoadBalancerUrl();
                // Precedence of the host part: cluster load balancer URL, then virtual host name,
                // then the configured load balance URL, then this machine's host name and port.
                if (loadBalancerUrl != null && loadBalancerUrl.length() > 0) {
                    url=loadBalancerUrl;
                }else if(virtualHostName != null && virtualHostName.length() > 0 ) {
                	url = protocol+"://"+virtualHostName+":"+portNum;
                }else if(loadBalanceUrl != null && loadBalanceUrl.length()>0 ) {
                	url = loadBalanceUrl;
				}
				url = url + "/" + localfile;
				viewRequestElement = String.format("<a href='%s'>%s</a>", url, rb.getString(VIEW_REQUEST));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return viewRequestElement;

	}

	private Long[] auditIds;
	private Long[] objectIds;

	private Boolean isWorkFlow = false;

	/**
	 * Fills auditIds and objectIds in the same order from ADSMAuditObjs, so index i of both arrays
	 * refers to the same row; both stay null when there is no audit data.
	 */
	public void initAuditIds() {
		try {
			if (auditDO != null && !auditDO.isEmpty()) {
				Iterator rows = auditDO.getRows("ADSMAuditObjs");
				ArrayList<Long> auditIdList = new ArrayList<Long>();
				ArrayList<Long> objectIdList = new ArrayList<Long>();
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					auditIdList.add((Long) row.get("AUDIT_ID"));
					objectIdList.add((Long) row.get("OBJECT_ID"));
				}
				auditIds = auditIdList.toArray(new Long[auditIdList.size()]);
				objectIds = objectIdList.toArray(new Long[objectIdList.size()]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void init(Hashtable ids) {
		// auditDO must be set before initAuditIds runs, since that method reads it.
		auditDO = (DataObject) ids.get("auditDO");
		initAuditIds();
		storageDir = (String) ids.get("storageDir");
		list = (Hashtable) ids.get("list");
		// Casting to Boolean leaves isWorkFlow null when the key is absent, replacing its default
		// of false.
		isWorkFlow = (Boolean) ids.get("isWorkFlow");
		domainName = (String) ids.get("domainName");
		requestId = (Long) ids.get("requestId");
		triggerId = (Long) ids.get("triggerId");
		adsmWorkFlowStatusID = (Long) ids.get("adsmWorkFlowStatusID");
		if(ids.get("audit_info")!=null) {
			audit_info= (HashMap) ids.get("audit_info");
		}
		else {
			audit_info=new HashMap();
		}
		// The details table name decides the object type, the name column and the attribute list
		// below; other table names leave columnName and attributeDetailsMap unset.
		baseTableName = WorkFlowUtil.getDetailsTableName(requestId);
		
		ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
		customAttribMap = ReportAttributeHandler.getCustomAttribForReport(objectClass);
		if (baseTableName.equals("ADSMUserGeneralDetails")) {
			columnName = "SAM_ACCOUNT_NAME";
			attributeDetailsMap = AddUserHandler.getInstance().getAttributeList();
		} else if (baseTableName.equals("ADSMGroupGeneralDetails")) {
				columnName = "FULL_NAME";
				attributeDetailsMap= GroupUserHandler.getInstance().getAttributeList();
		} else if (baseTableName.equals("ADSMComputerGeneralDetails")) {
			columnName = "COMPUTER_NAME";
			attributeDetailsMap= ComputerUserHandler.getInstance().getAttributeList();
			
		} else if (baseTableName.equals("ADSMContactGeneralDetails")) {
			columnName = "FULL_NAME";
			attributeDetailsMap= ContactUserHandler.getInstance().getAttributeList();
			
		}
		
		// If no branch above matched, attributeDetailsMap is null and the loop in
		// getAttribLdapVsDetails throws NullPointerException.
		attribLdapVsDetails=getAttribLdapVsDetails(attributeDetailsMap);
		customAttribLdapVsDetails=getAttribLdapVsDetails(customAttribMap);
	}

	@Override
	public Hashtable getIds() {
		Hashtable ids = new Hashtable();
		ids.put("requestId", requestId);
		ids.put("triggerId", triggerId);
		ids.put("adsmWorkFlowStatusID", adsmWorkFlowStatusID);
		ids.put("audit_info",audit_info);
		return ids;
	}

	private String baseTableName;

	private String columnName;

	private String domainName;

	private List<Hashtable> attributeDetailsMap;
	
	private List<Hashtable> customAttribMap;
	
	private HashMap<String,Hashtable> attribLdapVsDetails=new HashMap<String,Hashtable>();
	
	private HashMap<String,Hashtable> customAttribLdapVsDetails=new HashMap<String,Hashtable>();

	/**
	 * Indexes attribute descriptions by LDAP name; a later entry with the same name replaces an
	 * earlier one.
	 */
	private HashMap getAttribLdapVsDetails(List<Hashtable> attributeDetailsList) {
		HashMap ldapVsDetails = new HashMap();
		for (Hashtable attribDetails : attributeDetailsList) {
			String ldapName=(String) attribDetails.get("ATTRIB_LDAP_NAME");
			ldapVsDetails.put(ldapName,attribDetails);
		}
		return ldapVsDetails;
	}

	JSONObject userProperties = new JSONObject();

	@Override
	public void parseMacroUserNotificationMaildIds(JSONObject userMailContent, Long loginId) {

	}

	@Override
	public void parseMacroUserNotificationMaildIds(JSONObject userVsMailIds, Long loginId, ArrayList<Long> objectIds) {

	}

	@Override
	public void parseMacroManagerNotificationMaildIds(JSONObject userMailContent, Hashtable<String, ArrayList<String>> mangerVsUsers, Long loginId, ArrayList<String> userwithnomanagerlist) {
		MgmtNotificationMacro listener = new MgmtNotificationMacro();
		// All manager mail handling goes to MgmtNotificationMacro with this request's audit data,
		// table and column; the boolean argument is passed as true.
		listener.parseMacroManagerNotificationMaildIds(userMailContent, mangerVsUsers, loginId, userwithnomanagerlist, auditDO, list, baseTableName, columnName, true, requestId);
	}

	@Override
	public String getStorageDir() {
		return storageDir;
	}

	@Override
	public void parseMacroUserMobileNo(JSONObject userMailContent, Long loginId) {

	}

	@Override
	public void parseMacroUserMobileNo(JSONObject userMailContent, Long loginId, ArrayList<Long> objectIds) {

	}
	
	@Override 
	public String parseMacroForAdmin(String message, AdventNetResourceBundle rb, Long loginId,HashSet<String> customLdapNames , boolean isHTMLEscape) {
		message = parseMacrosAdmin(message, requestId, rb, loginId, isHTMLEscape, getIds(),customLdapNames);
		return message;
	}
	
	@Override 
	public String parseMacroForAdmin(String message, AdventNetResourceBundle rb, Long loginId,HashSet<String> customLdapNames , boolean isHTMLEscape,ArrayList<Long> objectIds) {
		// objectIds is ignored; the output is the same as the overload without it.
		return parseMacroForAdmin( message,  rb,  loginId, customLdapNames ,  isHTMLEscape);
	}

	@Override
	public String parseMacroForAdminWithTable(AdventNetResourceBundle rb, Long loginId,ArrayList<String> customLdapNames,ArrayList<Long> objectIds) {
		
		HashMap rbKeyMap = new HashMap();
		rbKeyMap.put(rb.getString("jsp.login.user_name"), "jsp.login.user_name");
		rbKeyMap.put(rb.getString("admp.common.attrib_disp_name.password"), "admp.common.attrib_disp_name.password");
		rbKeyMap.put(rb.getString("client.computermanagement.domainName"), "client.computermanagement.domainName");
		rbKeyMap.put(rb.getString("admp.workflow.notification.macros.actiontile"), "admp.workflow.notification.macros.actiontile");
		rbKeyMap.put(rb.getString("admp.workflow.notification.macros.modifiername"), "admp.workflow.notification.macros.modifiername");
		rbKeyMap.put(rb.getString("admp.admin.notification_template.automation.action_time"), "admp.admin.notification_template.automation.action_time");
		rbKeyMap.put(rb.getString("admp.admin.notificationTemplate.message_content.macro.mgmt_status_macro"), "admp.admin.notificationTemplate.message_content.macro.mgmt_status_macro");
		rbKeyMap.put(rb.getString("admp.workflow.notification.macros.Manager"), "admp.workflow.notification.macros.Manager");
		rbKeyMap.put(rb.getString("admp.workflow.notification.macros.createtime"), "admp.workflow.notification.macros.createtime");
		rbKeyMap.put(rb.getString("admp.workflow.notification.macros.actioname"), "admp.workflow.notification.macros.actioname");
		rbKeyMap.put(rb.getString("admp.admin.notification_template.automation.failure_status_macro"), "admp.admin.notification_template.automation.failure_status_macro");
		rbKeyMap.put(rb.getString("admp.workflow.notification.macros.description"), "admp.workflow.notification.macros.description");
		rbKeyMap.put(rb.getString("admp.admin.notification_template.automation.automation_name_macro"), "admp.admin.notification_template.automation.automation_name_macro");
		
		rbKeyMap.put(rb.getString("admp.workflow.notification.macros.subject"), "admp.workflow.notification.macros.subject");
		
		String tableString="<Table cellpadding=\"2\" cellspacing=\"2\" border=\"1\"><tr>";
		Iterator iterator = customLdapNames.iterator();
		Boolean customLDAPExist=false;
		while (iterator.hasNext()) {
			String ldapName = (String) iterator.next();
			// Only names that are not display strings of the fixed request macros are looked up as
			// attributes; a fixed macro keeps its display string as the header.
			if(rbKeyMap.get(ldapName)== null){
				if (attribLdapVsDetails.containsKey(ldapName)) {
					Hashtable ldapHash=attribLdapVsDetails.get(ldapName);
					String ldapDispName= (String) ldapHash.get("ATTRIB_DISP_NAME");
					if(ldapDispName != null && !ldapDispName.isEmpty()) {
						// The header shows the localized display name, and customLDAPExist records
						// that at least one column comes from an attribute rather than from
						// request data, so values must be fetched from the details table.
						ldapName=rb.getString(ldapDispName);
						customLDAPExist=true;
					}
					
				}else if (customAttribLdapVsDetails.containsKey(ldapName)) {
					Hashtable ldapHash=customAttribLdapVsDetails.get(ldapName);
					String ldapDispName= (String) ldapHash.get("ATTRIB_DISP_NAME");
					if(ldapDispName != null && !ldapDispName.isEmpty()) {
						ldapName=rb.getString(ldapDispName);
						customLDAPExist=true;
					}
					
				}
			}
			// Headers are written without HTML escaping, while cell values below are escaped.
			tableString=tableString+"<th>"+ldapName+"</th>";
		}
		tableString=tableString+"</tr>";
		
		try {
			// The copy drives the columns of every data row so they appear in the same order as
			// the header cells, one cell per requested name.
			ArrayList<String> customLdapNamesDup = (ArrayList<String>) customLdapNames.clone();
			// Builds one row per entry of the returned map; each entry is itself a map of the
			// object's values keyed by resource key or LDAP name, and it must hold the column
			// named by columnName and an "objectId" value.
			HashMap userProperties = parseMacrosForUser("", requestId, rb, loginId, false, getIds(),new HashSet<String>(customLdapNames));
			if(userProperties != null) {
				HashMap<String, Properties> userVsLDAPProps=new HashMap<>();
				if(customLDAPExist) {
					fillPropsFromDetailsTable(new HashSet<String>(customLdapNames),userProperties, getGuidList(new ArrayList<>()), loginId);
				}
				Iterator ite = userProperties.keySet().iterator();
				while (ite.hasNext()) {
					HashMap hash = (HashMap) userProperties.get((String) ite.next());
					String userName = (String)hash.get(columnName);
					// An empty or null objectIds list means every object is shown; otherwise
					// objects not in the list are skipped.
					if (objectIds != null && !objectIds.isEmpty() && !objectIds.contains(hash.get("objectId"))) {
						continue;
					}
					tableString=tableString+"<tr>";
					for (Object key : customLdapNamesDup) {
						String ldapValue = null;
						Object rbKey = rbKeyMap.get(key);
						// Names that are not fixed request macros are used directly as the lookup
						// key, so attribute values are matched by LDAP name.
						if (rbKey == null) {
							rbKey = key;
						}
						// Lookup order is the object's own values, then the request-wide details,
						// then the per-user LDAP properties; the first match wins.
						if (hash.containsKey(rbKey)) {
							ldapValue = hash.get(rbKey).toString();
						} else if (requestDetails.containsKey(rbKey)) {
							ldapValue = requestDetails.get(rbKey).toString();
						} else {
							// userVsLDAPProps is created empty just above and never filled here,
							// so this branch finds nothing unless entries are added.
							if (userVsLDAPProps.containsKey(userName)) {
								Properties props = userVsLDAPProps.get(userName);
								if (props.get(rbKey) != null) {
									ldapValue = (String) props.get(rbKey);
								}
							} 
						}
						// Missing or empty values show as "-" so every row keeps the same number
						// of cells as the header.
						if (ldapValue == null || ldapValue.equals("")) {
							tableString = tableString + "<td align=\"center\">" + "-" + "</td>";
						} else {
							tableString=tableString + "<td align=\"center\">" + EscapeUtil.htmlEscape(ldapValue) + "</td>";
						}
					}
					tableString=tableString+"</tr>";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		tableString=tableString+"</Table>";
		return tableString;
	}

}
