package com.adventnet.sym.adsm.common.server.workflow;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

public class WFNotificationMacro implements NotificationMacro {
    Long requestId;
    private Long[] objectIds;
    private DataObject auditDO;
    private Boolean isWorkFlow = false;
    JSONObject userProperties = new JSONObject();
    private Integer objectId;
    HashMap requestDetails = new HashMap();
    HashMap actionDetails = new HashMap();
    Integer wfNotificationTypeId = null;
    private String columnName;
    private HashMap<String, Hashtable> attribLdapVsDetails = new HashMap<String, Hashtable>();
    private HashMap<String, Hashtable> customAttribLdapVsDetails = new HashMap<String, Hashtable>();

    @Override
    public String parseMacroForManagerWithTable(AdventNetResourceBundle rb, Long loginId, ArrayList<String> customLdapNames, ArrayList<String> userList, ArrayList<Long> objectIds) {
        // Maps localized column titles back to their macro keys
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

        String tableString = "<Table cellpadding=\"2\" cellspacing=\"2\" border=\"1\"><tr>";
        Boolean customLDAPExist = false;
        for (String ldapName : customLdapNames) {
            // Titles that already have a resource key are printed as they are. Only names that map
            // to no key are looked up in the LDAP attribute tables. Standard attributes are
            // checked before custom ones, and a missing or empty display name keeps the raw LDAP
            // name as the header.
            if (rbKeyMap.get(ldapName) == null) {
                if (attribLdapVsDetails.containsKey(ldapName)) {
                    Hashtable ldapHash = attribLdapVsDetails.get(ldapName);
                    String ldapDispName = (String) ldapHash.get("ATTRIB_DISP_NAME");
                    if (ldapDispName != null && !ldapDispName.isEmpty()) {
                        ldapName = rb.getString(ldapDispName);
                        customLDAPExist = true;
                    }
                } else if (customAttribLdapVsDetails.containsKey(ldapName)) {
                    Hashtable ldapHash = customAttribLdapVsDetails.get(ldapName);
                    String ldapDispName = (String) ldapHash.get("ATTRIB_DISP_NAME");
                    if (ldapDispName != null && !ldapDispName.isEmpty()) {
                        ldapName = rb.getString(ldapDispName);
                        customLDAPExist = true;
                    }
                }
            }
            tableString += "<th>" + ldapName + "</th>";
        }
        tableString += "</tr>";
        try {
            // The copy keeps the original names in header order for the cell loop, separate from
            // the HashSet passed to the lookups.
            ArrayList<String> customLdapNamesDup = (ArrayList<String>) customLdapNames.clone();
            HashMap userProperties = parseMacrosForUser("", requestId, rb, loginId, false, this.getIds(),new HashSet<>(customLdapNames));
            if (userProperties != null) {
                HashMap<String, Properties> userVsLDAPProps = new HashMap<>();
                if(customLDAPExist){
                    this.fillPropsFromDetailsTable(new HashSet<>(customLdapNames), userProperties, getGuidList(new ArrayList<>()), loginId);
                }
                Iterator ite = userProperties.keySet().iterator();
                while (ite.hasNext()) {
                    tableString += "<tr>";
                    String objectId = (String) ite.next();
                    HashMap hash = (HashMap) userProperties.get(objectId);
                    String userName = (String) hash.get(columnName);
                    // When object ids are given, a user is listed only if its objectId is among
                    // them and its key is in userList. An empty or null id list shows every user.
                    if (objectIds != null && !objectIds.isEmpty() && (!objectIds.contains(hash.get("objectId")) || !userList.contains(objectId))) {
                        continue;
                    }
                    for (Object key : customLdapNamesDup) {
                        String ldapValue = null;
                        // Localized titles are turned back into their macro keys. Raw LDAP names
                        // stay as they are, so both kinds can be found in the user hash.
                        Object rbKey = rbKeyMap.get(key);
                        if(rbKey == null){
                            rbKey = key;
                        }
                        // The user's own value wins, then request-wide details, then per-user LDAP
                        // properties. userVsLDAPProps is never filled here, so the last branch
                        // only runs if it becomes populated.
                        if (hash.containsKey(rbKey)) {
                            ldapValue = hash.get(rbKey).toString();
                        } else if (requestDetails.containsKey(rbKey)) {
                            ldapValue = requestDetails.get(rbKey).toString();
                        } else if(userVsLDAPProps.containsKey(userName)){
                            Properties props = userVsLDAPProps.get(userName);
                            if(props.get(rbKey) != null){
                                ldapValue = (String) props.get(rbKey);
                            }
                        }
                        if (ldapValue != null && !ldapValue.equals("")) {
                            // Values are HTML-escaped because they go straight into the table
                            // markup. Missing or empty values are shown as "-" so the columns stay
                            // aligned.
                            tableString += "<td align=\"center\">"+EscapeUtil.htmlEscape(ldapValue)+"</td>";
                        } else {
                            tableString += "<td align=\"center\">-</td>";
                        }
                    }
                    tableString += "</tr>";
                }
                // The table is closed only when user properties exist. On a null result or an
                // exception the caller gets the header row with no closing tag.
                tableString += "</Table>";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tableString;
    }

    @Override
    public String parseSMSMacroForAdmin(String message, AdventNetResourceBundle rb, Long loginId, HashSet<String> customLdapNames, ArrayList<Long> objectIds) {
        return parseSMSMacroForAdmin(message, rb, loginId, customLdapNames);
    }

    @Override
    public String parseSMSMacroForAdmin(String message, AdventNetResourceBundle rb, Long loginId, HashSet<String> customLdapNames) {
        return parseMacrosAdmin(message, requestId, rb, loginId, false, this.getIds(), customLdapNames);
    }

    @Override
    public JSONObject parseMacroForManagerNotification(String subject, String message, AdventNetResourceBundle rb, Long loginId, ArrayList<String> userList, HashSet<String> customLdapNames, String manager) {
        return parseMacroForManagerNotification(subject, message, rb, loginId, userList, customLdapNames, manager, null);
    }

    @Override
    public JSONObject parseMacroForManagerNotification(String subject, String message, AdventNetResourceBundle rb, Long loginId, ArrayList<String> userList, HashSet<String> customLdapNames, String manager, ArrayList<Long> objectIds) {
        JSONObject mailContent = new JSONObject();
        DataObject dataObject = null;
        ArrayList objIds = new ArrayList();
        Long reqMonitorTaskId = 0L;
        try {
            // Request-level macros are built lazily on first use, so later calls on the same
            // instance reuse requestDetails.
            if (requestDetails.isEmpty()) {
                parseMacros(requestId, rb, loginId);
            }
            wfNotificationTypeId = NotificationConstants.MAIL_TYPE_ID;
            HashMap userProperties = parseMacrosForUser(message, requestId, rb, loginId, false, this.getIds(),customLdapNames);
            if (userProperties != null) {
                HashMap userProps = getUserDetails(actionDetails, rb, requestDetails, getIds(), customLdapNames);
                this.fillPropsFromDetailsTable(customLdapNames, userProps, getGuidList(userList), loginId);
                // One "-" per user joined by commas, so a macro with no value still lines up with
                // the per-user lists. For three users this gives "-,-,-".
                String emptyValue = String.join(",", Collections.nCopies(userList.size(), "-"));
                customLdapNames.forEach(ldapName -> {
                    if (!userProps.containsKey(ldapName) || userProps.get(ldapName).toString().isEmpty()) {
                        userProps.put(ldapName, emptyValue);
                    }
                });
                HashMap mgmtProps = new HashMap();
                HashMap prop = new HashMap();
                // actionId is unboxed through equals below, so a task with no WF_ACTION_ID fails
                // here and only the empty mailContent is returned.
                Hashtable<String, Long> instantTaskHash = WFAssigneeMacroHandler.getRequestInstantTaskDetails(requestId);
                Long actionId = instantTaskHash.get("WF_ACTION_ID");
                objIds = new ArrayList();
                if (actionId.equals(WorkFlowUtil.CREATE_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.CREATE_GROUP_ACTION_ID)
                        || actionId.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID)
                        || actionId.equals(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) || actionId.equals(WorkFlowUtil.MODIFY_GROUP_ACTION_ID)
                        || actionId.equals(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) || actionId.equals(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE)
                        || actionId.equals(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID)) {
                    if (!isWorkFlow) {
                        // Operator 8 with an array builds a set match over all given index ids.
                        // Type 2 narrows the match to one kind of indexed object.
                        Criteria criteria = new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_ID"), userList.toArray(), 8);
                        criteria = criteria.and(new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_TYPE"), 2, 0));
                        dataObject = CommonUtil.getPersistence().get("FcBulkUserSingleVals", criteria);
                    } else if (isWorkFlow && (actionId.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID)
                            || actionId.equals(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) || actionId.equals(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE))) {
                        // In workflow modify actions the user list is swapped for the object ids
                        // of this request, so the loop below reads userProperties by those ids
                        // instead of by the caller's list.
                        objIds = WFNotificationMacro.getrequestIdVsObjectId(requestId, userList, actionDetails, actionId, false);
                        userList = new ArrayList();
                        userList = objIds;
                    }
                }
                if (userList != null && !userList.isEmpty() && userProperties.containsKey(userList.get(0))) {
                    prop = (HashMap) userProperties.get(userList.get(0));
                }
                // The manager column is filled from the manager argument when the first user has
                // no usable manager value ("" or "-"), and always for the O365 management actions,
                // where the argument also overrides userProps and prop.
                if (prop != null && (!prop.containsKey("admp.workflow.notification.macros.Manager") || (prop.containsKey("admp.workflow.notification.macros.Manager")
                        && (prop.get("admp.workflow.notification.macros.Manager").equals("") || prop.get("admp.workflow.notification.macros.Manager").equals("-"))))
                        || Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(actionId)) {
                    String managerName = "-";
                    if (Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(actionId)) {
                        userProps.put("admp.workflow.notification.macros.Manager", manager);
                        prop.put("admp.workflow.notification.macros.Manager", manager);
                        managerName = manager;
                    } else if (!manager.isEmpty()) {
                        managerName = StrUtil.getNameFromDN(manager);
                    }
                    // An empty or "-" manager is dropped from prop so that the placeholder does
                    // not take the place of managerName. The merge loop reads userProperties, not
                    // prop, so this removal only changes prop.
                    if (prop.containsKey("admp.workflow.notification.macros.Manager") && (prop.get("admp.workflow.notification.macros.Manager").equals("") || prop.get("admp.workflow.notification.macros.Manager").equals("-"))) {
                        prop.remove("admp.workflow.notification.macros.Manager");
                    }
                    // Putting the manager in mgmtProps before the per-user merge makes it the
                    // first entry of the comma-joined value when the users also carry a manager.
                    mgmtProps.put("admp.workflow.notification.macros.Manager", managerName);
                }
                for (String userOjectId : userList) {
                    if (!(isWorkFlow)
                            && (actionId.equals(WorkFlowUtil.CREATE_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.CREATE_GROUP_ACTION_ID)
                            || actionId.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID)
                            || actionId.equals(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) || actionId.equals(WorkFlowUtil.MODIFY_GROUP_ACTION_ID)
                            || actionId.equals(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) || actionId.equals(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE))) {
                        Long userObjectID = Long.parseLong(userOjectId);
                        // In the non-workflow create/modify branch each entry of userList is an
                        // OBJECT_INDEX_ID, not a key of userProperties; it is mapped here to the
                        // row's UNIQUE_ID, which is the key used below. dataObject was loaded for
                        // exactly these ids above, so a missing row leaves userRow null and the
                        // lookup fails.
                        Row userRow = dataObject.getRow("FcBulkUserSingleVals", new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_ID"), userObjectID, 0));
                        userOjectId = Long.toString((Long) userRow.get("UNIQUE_ID"));
                    }
                    HashMap hash = (HashMap) userProperties.get(userOjectId);
                    for (Object key : hash.keySet()) {
                        String ldapValue = hash.get((String) key).toString();
                        // When several users share a key, their distinct non-empty values are
                        // joined with commas in userList order, so one macro shows, for example,
                        // "alice,bob". An identical value is not repeated, but only the last one
                        // stored is compared.
                        if (mgmtProps.get((String) key) != null && !ldapValue.equals("") && !mgmtProps.get((String) key).equals(ldapValue)) {
                            ldapValue = mgmtProps.get((String) key).toString() + "," + ldapValue;
                        }
                        mgmtProps.put((String) key, ldapValue);
                    }
                }
                // The maps are applied in a fixed order: request, action, merged user values, then
                // attribute values. A macro filled by an earlier map is no longer there for later
                // maps to replace.
                if ((subject != null) && !(subject.equals(""))) {
                    subject = StrUtil.replaceMacros(requestDetails, subject, rb);
                    subject = StrUtil.replaceMacros(actionDetails, subject, rb);
                    subject = StrUtil.replaceMacros(mgmtProps, subject, rb);
                    if (!userProps.isEmpty()) {
                        subject = StrUtil.replaceMacros(userProps, subject, rb);
                    }
                }
                if ((message != null) && !(message.equals(""))) {
                    // The message is HTML and takes the escaping variant, while the plain-text
                    // subject does not.
                    message = StrUtil.replaceMacrosWithHTMLEscape(requestDetails, message, rb);
                    message = StrUtil.replaceMacrosWithHTMLEscape(actionDetails, message, rb);
                    message = StrUtil.replaceMacrosWithHTMLEscape(mgmtProps, message, rb);
                    if (!userProps.isEmpty()) {
                        message = StrUtil.replaceMacrosWithHTMLEscape(userProps, message, rb);
                    }
                }
                ArrayList<Long> objectIdslist = new ArrayList<>();
                Hashtable objectGuid = new Hashtable();
                if (auditDO != null) {
                    Long objectId = 0L;
                    String OBJECT_GUID = "";
                    if (actionId.equals(WorkFlowUtil.ADD_FOLDER_PERMISSION_ACTION_ID)) {
                        if (actionDetails.containsKey("REQ_MONITOR_TASK_ID")) {
                            reqMonitorTaskId = (Long) actionDetails.get("REQ_MONITOR_TASK_ID");
                        }
                        // For folder permission actions the GUID comes from the task's permission
                        // properties, and the last key wins. Audit rows then reuse that one GUID
                        // for every object.
                        HashMap userProp = getPropsForSetFolderPermissions(reqMonitorTaskId, null, true, false, wfNotificationTypeId, null);
                        for (Object key : userProp.keySet()) {
                            OBJECT_GUID = (String) key;
                        }
                    }
                    Iterator auditObjrows = auditDO.getRows("ADSMAuditObjs");
                    while (auditObjrows.hasNext()) {
                        Row auditObjrow = (Row) auditObjrows.next();
                        objectId = (Long) auditObjrow.get("OBJECT_ID");
                        if (actionId.equals(WorkFlowUtil.CREATE_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.CREATE_GROUP_ACTION_ID)
                                || actionId.equals(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.CREATE_CONTACT_ACTION_ID)
                                || actionId.equals(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID)) {
                            // Create actions record USER_INDEX instead of a GUID, turned into a
                            // string so it fits the same map.
                            OBJECT_GUID = String.valueOf(auditObjrow.get("USER_INDEX"));
                        } else if (!actionId.equals(WorkFlowUtil.ADD_FOLDER_PERMISSION_ACTION_ID)) {
                            OBJECT_GUID = (String) auditObjrow.get("OBJECT_GUID");
                        }
                        // Duplicate GUIDs keep the last object id, while objectIdslist keeps every
                        // id.
                        objectGuid.put(OBJECT_GUID, objectId);
                        objectIdslist.add(objectId);
                    }
                }
                if (!objectIdslist.isEmpty()) {
                    mailContent.putOpt("objectId", objectIdslist);
                }
                if (!objectGuid.isEmpty()) {
                    mailContent.putOpt("objectGuid", objectGuid);
                }
                mailContent.put("subject", subject);
                mailContent.put("message", message);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mailContent;
    }
}
