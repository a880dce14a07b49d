package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Builds per-recipient notification content for a workflow request: each recipient gets subject
 * and message with request, action and per-user macros filled in. Fields such as baseTableName,
 * columnName and domainName must be set before the user-facing methods run, because the queries
 * are built from them.
 */
public class WFNotificationMacro implements NotificationMacro {
    Long requestId;
    private Long[] objectIds;

    private DataObject auditDO;
    private Boolean isWorkFlow = false;
    JSONObject userProperties = new JSONObject();
    private Integer objectId;
    HashMap requestDetails = new HashMap();
    HashMap actionDetails = new HashMap();
    boolean isUserModification = false;
    Integer wfNotificationTypeId = null;
    private String baseTableName, columnName,domainName;
    private HashMap<String, Hashtable> attribLdapVsDetails = new HashMap<String, Hashtable>();
    private HashMap<String, Hashtable> customAttribLdapVsDetails = new HashMap<String, Hashtable>();

    @Override
    public JSONObject parseMacroForUserNotification(String subject, String message, AdventNetResourceBundle rb, Long loginId, HashSet<String> customLdapNames, JSONObject userVsMailId, ArrayList<Long> objectIds, Hashtable managerVsUsers) {
        JSONObject userMailContent = new JSONObject();
        Long reqMonitorTaskId = 0L;
        try {
            // Request-level macros are parsed once per instance and reused for every recipient.
            if (requestDetails.isEmpty()) {
            	parseMacros(requestId, rb, loginId);
            }
            wfNotificationTypeId = NotificationConstants.MAIL_TYPE_ID;
            Hashtable<String, Long> instantTaskHash = WFAssigneeMacroHandler.getRequestInstantTaskDetails(requestId);
            Long actionId = (Long) instantTaskHash.get("WF_ACTION_ID");
            // This result shadows the userProperties field; keys are per-user identifiers mapped
            // to each user's macro map.
            HashMap userProperties = parseMacrosForUser(message, requestId, rb, loginId, false, getIds(), customLdapNames);
            if (userProperties != null) {
                for (Object key : userProperties.keySet()) {
                    JSONObject mailContent = new JSONObject();
                    // For CSV template modification the user index is sent along, so the receiver
                    // can match the mail to the CSV row.
                    if(actionId.equals(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE)) {
                    	mailContent.put("userIndexId", key);
                    }
                    ArrayList keys=new ArrayList();
                    keys.add(key);
                    HashMap mgmtProps = (HashMap) userProperties.get((String)key);
                    String name=(String)mgmtProps.get("jsp.login.user_name");
                    fillPropsFromDetailsTable(customLdapNames, mgmtProps, name, loginId);
                    // An LDAP name that is missing or empty gets "-" first. It is then replaced by
                    // the first non-placeholder value whose key resolves, through the resource
                    // bundle, to that same LDAP name.
                    for(String ldapName : customLdapNames){
                        if ((!mgmtProps.containsKey(ldapName)) || ("".equals(mgmtProps.get(ldapName))))
                            mgmtProps.put(ldapName, "-");
                        for (Object mgmtPropKey : mgmtProps.keySet()) {
                            String macro = rb.getString(mgmtPropKey.toString());
                            String value = mgmtProps.get(mgmtPropKey.toString()).toString();
                            if(ldapName.equals(macro) && value!=null && !value.isEmpty() && !value.equals("-")){
                                mgmtProps.put(ldapName, value);
                                break;
                            }
                        } 
                    }
                      Hashtable objectGuid=new Hashtable();
                    Long objectId = 0L;
					String OBJECT_GUID="";
                    if (auditDO != null) {
                    	// For folder permission actions the GUID comes from the last key of the
                    	// folder permission props, and the audit rows below keep it rather than
                    	// their own OBJECT_GUID.
                    	if(actionId.equals(WorkFlowUtil.ADD_FOLDER_PERMISSION_ACTION_ID)){
                    		if(actionDetails.containsKey("REQ_MONITOR_TASK_ID")){
                            	reqMonitorTaskId = (Long) actionDetails.get("REQ_MONITOR_TASK_ID");
                            }
                             HashMap userProp=getPropsForSetFolderPermissions(reqMonitorTaskId,null,true,false,wfNotificationTypeId, null);
                             	  Set set=userProp.keySet();
                                  Iterator ite=set.iterator();
                                  while(ite.hasNext()){
                                	  Object obj=ite.next();
                                	  OBJECT_GUID = (String) obj;
                                  } 
                    	}
                        Iterator auditObjrows = auditDO.getRows("ADSMAuditObjs");
                        while (auditObjrows.hasNext()) {
                            Row auditObjrow = (Row) auditObjrows.next();
                            objectId = (Long) auditObjrow.get("OBJECT_ID");
                            // Create actions have no directory GUID yet, so the audit USER_INDEX
                            // stands in as the key in objectGuid.
                            if (!(actionId.equals(WorkFlowUtil.CREATE_USER_ACTION_ID)
                                    || actionId.equals(WorkFlowUtil.CREATE_GROUP_ACTION_ID)
                                    || actionId.equals(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.CREATE_CONTACT_ACTION_ID)
                                                                    || actionId.equals(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID))) {
                            	if(!actionId.equals(WorkFlowUtil.ADD_FOLDER_PERMISSION_ACTION_ID)) {
                            		OBJECT_GUID =(String)auditObjrow.get("OBJECT_GUID");
                            	}
                            } else {
                            	OBJECT_GUID = String.valueOf((Object)auditObjrow.get("USER_INDEX"));
                                
                            }
                            objectGuid.put(OBJECT_GUID, objectId);
                        }
                    }
                    
                    if (isWorkFlow) {
                        String manager = "";
                        if (actionId.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID)
                                || actionId.equals(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID)
                                || actionId.equals(WorkFlowUtil.MODIFY_GROUP_ACTION_ID)
                                || actionId.equals(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE)) {
                        	// Group modification looks up the manager in the group details table
                        	// instead of the configured base table.
                        	if (actionId.equals(WorkFlowUtil.MODIFY_GROUP_ACTION_ID)) {
								baseTableName = "ADSMGroupGeneralDetails";
								columnName = "FULL_NAME";
                    		}
                            // For modify actions the per-user key is replaced by the object id
                            // tied to the request, so the manager lookup and object_guid use that
                            // id.
                            ArrayList objIds = getrequestIdVsObjectId(requestId, keys, actionDetails, actionId, true);
                            if (!objIds.isEmpty()) {
                                key = objIds.get(0);
                            }                    }
                        // Existing objects read MANAGER from the base table. Created objects and
                        // O365 actions take it from managerVsUsers, because they have no stored
                        // row yet.
                        if (!(actionId.equals(WorkFlowUtil.CREATE_USER_ACTION_ID)
                                || actionId.equals(WorkFlowUtil.CREATE_GROUP_ACTION_ID)
                                || actionId.equals(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.CREATE_CONTACT_ACTION_ID)
                                                                || actionId.equals(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) || Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(actionId))) {
                            Criteria crit = new Criteria(Column.getColumn(baseTableName, "OBJECT_GUID"), key,  0);
                            crit = crit.and(new Criteria(Column.getColumn(baseTableName, "DOMAIN_NAME"), domainName,  0));
                            DataObject userDO = CommonUtil.getPersistence().get(baseTableName, crit);
                            if (!userDO.isEmpty()) {
                                Iterator ite = userDO.getRows(baseTableName);
                                while (ite.hasNext()) {
                                    Row row = (Row) ite.next();
                                    if (row.get("MANAGER") != null) {
                                        manager = row.get("MANAGER").toString();
                                    }
                                }
                            }
                            // A manager value already present in the props is kept. The lookup
                            // result is used only when the macro is absent.
                            if (!mgmtProps.containsKey("admp.workflow.notification.macros.Manager")) {
                                mgmtProps.put("admp.workflow.notification.macros.Manager", manager);
                                mgmtProps.remove("ManagerName");
                            }
                        } else {
                            if (managerVsUsers != null) {
                                Enumeration<String> managerElement = managerVsUsers.keys();
                                while (managerElement.hasMoreElements()) {
                                    String managers = (String) managerElement.nextElement();
                                    ArrayList id = (ArrayList) managerVsUsers.get(managers);
                                    for (int i = 0; i < id.size(); i++) {
                                        HashMap prop = (HashMap) userProperties.get(id.get(i));
                                        // The manager is written when a listed user's props lack a
                                        // usable manager ("" or "-"), and always for O365 actions.
                                        // It goes into the current recipient's mgmtProps, so the
                                        // last match wins.
                                        if (prop != null && (!prop.containsKey("admp.workflow.notification.macros.Manager") || (prop.containsKey("admp.workflow.notification.macros.Manager") && (prop.get("admp.workflow.notification.macros.Manager").equals("") || prop.get("admp.workflow.notification.macros.Manager").equals("-")))) || Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(actionId)) {

                                            String managerName = "";
                                            // O365 manager values are used as they are; the others
                                            // are DNs reduced to a name.
                                            if(Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(actionId)){
                                            	managerName = managers;
                                            } else {
                                            	managerName = StrUtil.getNameFromDN(managers);
                                            }
                                            mgmtProps.put("admp.workflow.notification.macros.Manager", managerName);
                                            mgmtProps.remove("ManagerName");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    String userSubject = subject;
                    String userMessage = message;

                    // Macros are replaced in this order: request, action, then per-user. A macro
                    // found in more than one map takes the earliest value. The message uses
                    // HTML-escaping replacement because it is HTML, while the subject is plain.
                    if (userSubject != null && !(userSubject.equals(""))) {
                        userSubject = StrUtil.replaceMacros(requestDetails, userSubject, rb);
                        userSubject = StrUtil.replaceMacros(actionDetails, userSubject, rb);
                        userSubject = StrUtil.replaceMacros(mgmtProps, userSubject, rb);
                    }
                    if (userMessage != null && !(userMessage.equals(""))) {
                        userMessage = StrUtil.replaceMacrosWithHTMLEscape(requestDetails, userMessage, rb);
                        userMessage = StrUtil.replaceMacrosWithHTMLEscape(actionDetails, userMessage, rb);
                        userMessage = StrUtil.replaceMacrosWithHTMLEscape(mgmtProps, userMessage, rb);
                    }
                    mailContent.putOpt("objectGuidVsObjID", objectGuid);
                    mailContent.put("object_guid", key.toString());
                    mailContent.put("emailId", mgmtProps.get("mail")!=null?mgmtProps.get("mail").toString():"");
                    mailContent.put("subject", userSubject);
                    mailContent.put("message", userMessage);
                    // Results are keyed by login name, so two recipients with the same name
                    // overwrite each other.
                    userMailContent.put(mgmtProps.get("jsp.login.user_name").toString(), mailContent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userMailContent;
    }

    @Override
    public JSONObject parseSMSMacroForUserNotification(String message, AdventNetResourceBundle rb, Long loginId, HashSet<String> customLdapNames, JSONObject userVsMobileNo, ArrayList<Long> objectIds) {
        return parseSMSMacroForUserNotification(message, rb, loginId, customLdapNames, userVsMobileNo);
    }
    
    /**
     * Resolves a user by the configured name column and fills props for the first matching row
     * only. If nothing matches, the list-based overload receives an empty id list.
     */
    public void fillPropsFromDetailsTable(HashSet<String> customLdapNames, HashMap mgmtProps, String name, Long loginId) {
		List<Long> guidList = new ArrayList<>();
		Criteria criteria = new Criteria(Column.getColumn(baseTableName, columnName), name, 0);
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(baseTableName));
		selectQuery.addSelectColumn(Column.getColumn(baseTableName, columnName));
		selectQuery.addSelectColumn(Column.getColumn(baseTableName, "UNIQUE_ID"));
		selectQuery.setCriteria(criteria);
		try {
			java.util.Iterator iterator = CommonUtil.getPersistence().get(selectQuery).getRows(baseTableName);
			if (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				guidList.add((Long) row.get("UNIQUE_ID"));
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		fillPropsFromDetailsTable(customLdapNames, mgmtProps, guidList, loginId);
	}
    
    /**
     * Adds the attribute values named in customLdapNames to mgmtProps, read from each attribute's
     * backing table for the given ids. Any failure is printed and leaves mgmtProps partly filled.
     */
    public void fillPropsFromDetailsTable(HashSet<String> customLdapNames, HashMap mgmtProps, List<Long> guidList, Long loginId) {
        try {
            Map<String,List> tableColumnMap = new HashMap<>();
            Map<String,String> columnVsLdapMap = new HashMap<>();
            // An empty login name means it must be resolved from the tables. Both account-name
            // attributes are added to the lookup set, which changes the caller's set too, and the
            // empty entry is removed so the row value can fill it.
            if (mgmtProps.get("jsp.login.user_name") != null && mgmtProps.get("jsp.login.user_name").equals("")) {
                customLdapNames.add("sAMAccountName");
                customLdapNames.add("userPrincipalName");
                mgmtProps.remove("jsp.login.user_name");
            }
            for(String ldapName : customLdapNames){
                // Names the caller or the request details already supply are not queried again.
                if ((mgmtProps.containsKey(ldapName)) || requestDetails.containsKey(ldapName))
                    continue;
                String selectColumn = "", tableName = "";
                // Membership attributes are never looked up here.
                if ((ldapName.equalsIgnoreCase("memberOf") || ldapName.equalsIgnoreCase("member"))){
                    continue;
                }
                else if (customAttribLdapVsDetails.containsKey(ldapName)) {
                    Hashtable attribDetails = (Hashtable) customAttribLdapVsDetails.get(ldapName);
                    selectColumn = (String) attribDetails.get("ATTRIB_COLUMN_NAME");
                    tableName = (String) attribDetails.get("TABLE_NAME");
                } else if (attribLdapVsDetails.containsKey(ldapName)) {
                    Hashtable attribDetails = (Hashtable) attribLdapVsDetails.get(ldapName);
                    selectColumn = (String) attribDetails.get("ATTRIB_COLUMN_NAME");
                    tableName = (String) attribDetails.get("TABLE_NAME");
                }
                if(!tableName.equals("")){
                    if(!tableColumnMap.containsKey(tableName))
                        tableColumnMap.put(tableName, new ArrayList<>());
                    List<String> columnList = tableColumnMap.get(tableName);
                    columnList.add(selectColumn);
                    // Several LDAP names can map to one column, so the names are joined with ';'.
                    // For example, "mail" then "email" on MAIL gives "mail;email", and the row
                    // value is later written under both names.
                    columnVsLdapMap.merge(selectColumn, ldapName, (oldValue, newValue) -> oldValue + ";" +newValue);//multiple ldaps can have same column name
                }
            }
            Map<Long, Map> guidVsProps = new HashMap<>();
            for(String tableName : tableColumnMap.keySet()){
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
                List<String> primaryColumns = td.getPrimaryKey().getColumnList();
                // O365Users is keyed by OBJECT_ID and every other table by UNIQUE_ID. A table
                // whose primary key lacks that column is skipped entirely.
                String guidColumn = tableName.equals("O365Users")?"OBJECT_ID":"UNIQUE_ID";
                if(!primaryColumns.contains(guidColumn))
                    continue;
                ArrayList tableColumns =  (ArrayList)td.getColumnNames();
                List<String> columnList = tableColumnMap.get(tableName);
                HashSet<String> selQueryColumns = new HashSet<>();
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
                // Operator 8 is an IN match against every id in guidList. A name lookup that found
                // no row leaves guidList empty.
                Criteria crit = new Criteria(Column.getColumn(tableName, guidColumn), (Object) guidList.toArray(),  8);
                selectQuery.setCriteria(crit);
                for(String column : columnList){
                    if(tableColumns.contains(column)) {
                        selectQuery.addSelectColumn(Column.getColumn(tableName, column));
                        selQueryColumns.add(column);
                    }
                }
                for(String column : primaryColumns)
                    selectQuery.addSelectColumn(Column.getColumn(tableName, column));

                System.out.println("selectQuery : "+RelationalAPI.getInstance().getSelectSQL(selectQuery));

                DataObject userDO = CommonUtil.getPersistence().get(selectQuery);
                if (userDO.getRows(tableName) != null) {
                    java.util.Iterator iterator = userDO.getRows(tableName);
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        // Rows are grouped by UNIQUE_ID even for O365Users, whose guid column is
                        // OBJECT_ID.
                        Long guid = (Long) row.get("UNIQUE_ID");
                        Map propsMap = (Map) guidVsProps.get(guid);
                        if ((propsMap == null) || (propsMap.isEmpty()))
                            propsMap = new HashMap();
                        guidVsProps.put(guid, propsMap);
                        for (String column : selQueryColumns) {
                            Object rowValue = row.get(column);
                            // A null column value becomes "-", the same placeholder used for
                            // unresolved macros elsewhere.
                            String ldapValue = "-";
                            if(rowValue != null)
                                ldapValue =  String.valueOf(rowValue);
                            String ldapNames = columnVsLdapMap.get(column);
                            // columnVsLdapMap always holds an entry here, because only columns
                            // that came from columnList are in selQueryColumns.
                            for(String ldapName : ldapNames.split(";"))
                                propsMap.put(ldapName,getDateFormatedLdapValue(ldapName,ldapValue, loginId));
                        }
                        // Only when the caller's props lack a login name is one taken from the
                        // row: SAM_ACCOUNT_NAME first, then LOGON_NAME.
                        if (!mgmtProps.containsKey("jsp.login.user_name")) {
                            if (columnList.contains("SAM_ACCOUNT_NAME") && row.get("SAM_ACCOUNT_NAME") != null) {
                                propsMap.put("jsp.login.user_name",row.get("SAM_ACCOUNT_NAME"));
                            }
                            else if (columnList.contains("LOGON_NAME") && row.get("LOGON_NAME") != null) {
                                propsMap.put("jsp.login.user_name",row.get("LOGON_NAME"));
                            }
                        }
                    }
                }
            }
            // Values found here are put in front of any value already in mgmtProps, joined by a
            // comma. For example, "a" found and "b" present gives "a,b".
            for(Long guid : guidVsProps.keySet()){
                Map<String,String> props = guidVsProps.get(guid);
                for(String ldapName : props.keySet()){
                    String ldapValue = props.get(ldapName);
                    if (mgmtProps.get(ldapName) != null)
                        ldapValue = ldapValue + "," + mgmtProps.get(ldapName).toString();
                    mgmtProps.put(ldapName,ldapValue);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    @Override
    public List<Long> getGuidList(List userList) {
        List idList = new ArrayList();
        Long reqMonitorTaskId = (Long)actionDetails.get("REQ_MONITOR_TASK_ID");
        Long reqActionId = (Long)actionDetails.get("REQ_ACTION_ID");
        try {
            List guidList = new ArrayList();
            if (isUserModification) {
                Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskCSVImportResult", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId,  0);
                DataObject dataObj = CommonUtil.getPersistence().get("ReqMonitorTaskCSVImportResult", criteria);
                if (!dataObj.isEmpty()) {
                    // Only the first CSV import result row is used.
                    Row r = dataObj.getFirstRow("ReqMonitorTaskCSVImportResult");
                    Long objectCreationId = (Long) r.get("USER_CREATION_ID");
                    List<Long> objectIndexIds = FcLayoutViewHandler.getObjectIndexIds(objectCreationId);
                    guidList = FcLayoutViewHandler.getObjectIndexGUIDs(objectIndexIds);
                }
            } else if(reqActionId != null && ACCConstants.ACC_RESULT_FLOW_ACTION_IDS.contains(reqActionId)){
                Criteria criteria = new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "REQ_MONITOR_TASK_ID"), reqMonitorTaskId,  0);
                java.util.Iterator iterator = CommonUtil.getPersistence().get(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, criteria).get(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE,ACCConstants.OBJECT_ID);
                while (iterator.hasNext()) {
                    guidList.add((String)iterator.next());
                }

            } else {
                Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId,  0);
                java.util.Iterator iterator = CommonUtil.getPersistence().get("ReqMonitorTaskResultDetails", criteria).get("ReqMonitorTaskResultDetails","OBJECT_GUID");
                while (iterator.hasNext()) {
                    guidList.add((String)iterator.next());
                }
            }

                // Operator 8 matches any GUID in the list. When no source produced GUIDs, this
                // returns an empty list.
                Criteria crit = new Criteria(Column.getColumn(baseTableName, "OBJECT_GUID"), (Object) guidList.toArray(), 8);
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(baseTableName));
                selectQuery.addSelectColumn(Column.getColumn(baseTableName, "OBJECT_GUID"));
                selectQuery.addSelectColumn(Column.getColumn(baseTableName, "UNIQUE_ID"));
                selectQuery.setCriteria(crit);
                try {
                    java.util.Iterator iterator2 = CommonUtil.getPersistence().get(selectQuery).getRows(baseTableName);
                    while (iterator2.hasNext()) {
                        Row row = (Row) iterator2.next();
                        idList.add((Long) row.get("UNIQUE_ID"));
                    }
                } catch (com.adventnet.persistence.DataAccessException e) {
                    e.printStackTrace();
                }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return (List<Long>)idList;
    }
}
