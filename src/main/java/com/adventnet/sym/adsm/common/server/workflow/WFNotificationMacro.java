/*
 * Builds the text of workflow request notifications by replacing macro keys in mail and SMS
 * templates with values taken from the request, its first action and the directory objects that
 * action touched. The NotificationMacro entry points start with init, which stores request IDs,
 * audit data and the base details table. Later parse calls load requestDetails and actionDetails
 * through parseMacros when they are still empty, then gather object properties. getUserDetails
 * builds one flat map for admin messages, and getEachUserDetails builds one map per object for
 * user and manager messages. Values still missing come from the object's details tables through
 * fillPropsFromDetailsTable, keyed by UNIQUE_ID lists from getGuidList. Fields such as
 * wfNotificationTypeId, isUserModification, baseTableName and columnName are set by earlier calls
 * and read by later ones, so call order changes results.
 */
package com.adventnet.sym.adsm.common.server.workflow;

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
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.ComputerHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ContactUserHandler;
import java.util.Set;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssignToRule;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssigningRuleUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacro;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import java.util.Properties;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import java.net.InetAddress;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ComputerUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.GroupUserHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationMacro;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import java.util.Collections;
import com.adventnet.persistence.DataAccessException;
import java.util.Enumeration;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.sym.adsm.common.server.audit.AuditTask;
import java.lang.reflect.Constructor;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;

/**
 * Workflow implementation of NotificationMacro; an instance holds the state of one request, filled
 * by init and by the first parse call, and the other methods read that state.
 */
public class WFNotificationMacro implements NotificationMacro {
    /**
     * Request whose notification is built; set in init, echoed by getIds and used by every parse
     * entry point.
     */
    Long requestId;
    Long triggerId;
    /**
     * Filled by initAuditIds from the ADSMAuditObjs rows of auditDO, in row order; objectIds is
     * the fallback list for exportResults when the caller passes none.
     */
    private Long[] auditIds;
    private Long[] objectIds;
    /**
     * Audit data handed over in init; its ADSMAuditObjs rows supply the object-GUID-to-object-ID
     * maps attached to manager and user mail content.
     */
    private DataObject auditDO;
    private String storageDir;
    /**
     * Taken from init; when false, manager notifications map userList entries through
     * FcBulkUserSingleVals rows to UNIQUE_ID keys, and when true, modify actions are mapped
     * through getrequestIdVsObjectId instead.
     */
    private Boolean isWorkFlow = false;
    /**
     * Passed unchanged to MgmtNotificationMacro and to the audit export listener.
     */
    private java.util.Hashtable list;
    org.json.JSONObject userProperties = new org.json.JSONObject();
    private Integer objectId;
    Long adsmWorkFlowStatusID;
    /**
     * Never null after init, which substitutes an empty map; echoed back through getIds.
     */
    HashMap audit_info;
    /**
     * Macro key to value for the request itself, plus the non-macro keys WFStatus and
     * nextWorkflowStatus; an empty map means not yet loaded, which makes the notification entry
     * points call parseMacros.
     */
    HashMap requestDetails = new HashMap();
    /**
     * Filled by getRequestActions; its REQ_MONITOR_TASK_ID, REQ_ACTION_ID and TEMPLATE_CATEGORY_ID
     * keys decide how object properties are looked up.
     */
    HashMap actionDetails = new HashMap();
    /**
     * Set to true by getUserDetails or getEachUserDetails for modify-user actions and never reset;
     * once true, getGuidList reads the CSV import result and parseMacrosForUser fills blank mail
     * and mobile values.
     */
    boolean isUserModification = false;
    /**
     * Mail or SMS type set by each user or manager entry point before properties are gathered; it
     * decides whether a recipient address is stored under "mail" or "mobile".
     */
    Integer wfNotificationTypeId = null;
    /**
     * Details table of the request's objects, derived in init; columnName is the name column read
     * from it, and parseMacroForUserNotification switches both to the group table for group
     * modification.
     */
    private String baseTableName;
    private String columnName;
    private String domainName;
    /**
     * Attribute ID range of the object class chosen in getUserDetails, passed on to
     * fillSingleObjProps.
     */
    private Integer attribStartRange = null;
    private Integer attribEndRange = null;
    ObjectClass objectClass = null;
    private org.json.JSONObject nameVsGuidMap = new org.json.JSONObject();
    /**
     * Maps an LDAP name to its attribute detail row (ATTRIB_DISP_NAME, ATTRIB_COLUMN_NAME,
     * TABLE_NAME) for standard attributes; customAttribLdapVsDetails does the same for custom
     * attributes; both drive table headings and fillPropsFromDetailsTable.
     */
    private HashMap<String, Hashtable> attribLdapVsDetails = new HashMap();
    private HashMap<String, Hashtable> customAttribLdapVsDetails = new HashMap();
    
    /**
     * The type given here is ignored; getNotifyType below always reports -1.
     */
    @Override
    public void setNotifyType(final Integer notifyTypeId) {
    }
    
    @Override
    public Integer getNotifyType() {
        return Integer.valueOf("-1");
    }
    /**
     * Standard attribute rows of the base table's object type, chosen in init; customAttribMap
     * holds the custom attribute rows for that object class.
     */
    private List<Hashtable> attributeDetailsMap;
    private List<Hashtable> customAttribMap;
    /**
     * Loads request data, then the first action, then stage details; getRequestWorkflowDetails
     * reads WFStatus and nextWorkflowStatus from requestDetails, so it must run after
     * getRequestDetails.
     */
    public void parseMacros(final Long requestID, final AdventNetResourceBundle rb, final Long loginId) {
        this.requestDetails = getRequestDetails(requestID, rb, loginId);
        this.actionDetails = getRequestActions(requestID, rb);
        getRequestWorkflowDetails(requestID, this.requestDetails, rb);
    }

    /**
     * Always reloads request and action data, builds the flat object property map, fills
     * details-table values, turns blank values into "-", and replaces macros in the order request,
     * action, object; the ldapNameVsLanName argument is handed to getUserDetails unchanged.
     */
    public String parseMacrosAdmin(String description, final Long requestID, final AdventNetResourceBundle rb, final Long loginId, final boolean isHTMLEscape,Hashtable ldapNameVsLanName,HashSet<String> customAttribLdapNames) {
        this.requestDetails = getRequestDetails(requestID, rb, loginId);
        this.actionDetails = getRequestActions(requestID, rb);
        getRequestWorkflowDetails(requestID, this.requestDetails, rb);
        HashMap userProps = null;
        userProps = this.getUserDetails(this.actionDetails, rb, this.requestDetails,ldapNameVsLanName,customAttribLdapNames);
        // Adds values for requested LDAP names that neither userProps nor requestDetails already
        // hold, read by the UNIQUE_IDs of the current task's result objects.
        fillPropsFromDetailsTable(customAttribLdapNames,userProps,getGuidList(new ArrayList()),loginId);
        // Each requested name first gets "-" when missing or blank; then a property whose
        // localized key text equals that name lends it its value, e.g. if rb turns key K into text
        // T and T is requested, the value of K is also stored under T.
        for(String ldapName : customAttribLdapNames){
            if(!userProps.containsKey(ldapName) || "".equals(userProps.get(ldapName))){
                userProps.put(ldapName, "-");
            }
            for (Object key : userProps.keySet()) {
                final String macro = rb.getString(key.toString());
                String value = userProps.get(key.toString()).toString();
                // groupType holds a comma list of resource keys; each piece is localized and the
                // list rejoined, so "a,b" becomes rb("a") + "," + rb("b").
                if (key.equals("groupType")) {
                    String grpValue = "";
                    StringBuilder resultBuilder = new StringBuilder();
                    String[] val = value.split(",");
                    for (int i = 0; i < val.length; i++) {
                        String result = rb.getString(val[i]);
                        resultBuilder.append(result);
                        if (i < val.length - 1) {
                            resultBuilder.append(",");
                        }
                    }
                    value = String.valueOf(resultBuilder);
                }
                // Only a usable value is copied, and the break stops at the first matching key, so
                // a later key with the same localized text is not consulted.
                if (ldapName.equals(macro)) {
                    if(value != null && !value.isEmpty() && !value.equals("-")){
                        userProps.put(ldapName, value);
                        break;
                    }
                }
            }
        }
        // Blank values become "-" so their placeholders show a dash instead of vanishing;
        // replacing the value of an existing key is not a structural change, so the entry
        // iteration stays valid.
        Iterator<Map.Entry<String, Object>> requestDetailsItr = requestDetails.entrySet().iterator();
        while (requestDetailsItr.hasNext()) {
            Map.Entry<String, Object> entry = requestDetailsItr.next();
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value.equals("")) {
                requestDetails.put(key, "-");
            }
        }
        Iterator<Map.Entry<String, Object>> actionDetailsItr = this.actionDetails.entrySet().iterator();
        while (actionDetailsItr.hasNext()) {
            Map.Entry<String, Object> entry = actionDetailsItr.next();
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value.equals("")) {
                this.actionDetails.put(key, "-");
            }
        }
        Iterator<Map.Entry<String, Object>> userPropsItr = userProps.entrySet().iterator();
        while (userPropsItr.hasNext()) {
            Map.Entry<String, Object> entry = userPropsItr.next();
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value.equals("")) {
                userProps.put(key, "-");
            }
        }
        // The escaping variant is chosen for HTML bodies; object properties are skipped when no
        // object data was found.
        if (isHTMLEscape) {
            description = StrUtil.replaceMacrosWithHTMLEscape(requestDetails, description, rb);
            description = StrUtil.replaceMacrosWithHTMLEscape(actionDetails, description, rb);
            if (!userProps.isEmpty()) {
                description = StrUtil.replaceMacrosWithHTMLEscape(userProps, description, rb);
            }
        }
        else {
            description = StrUtil.replaceMacros(requestDetails, description, rb);
            description = StrUtil.replaceMacros(actionDetails, description, rb);
            if (!userProps.isEmpty()) {
                description = StrUtil.replaceMacros(userProps, description, rb);
            }
        }
        return description;
    }

    /**
     * Returns one property map per object using the already loaded actionDetails and
     * requestDetails, so callers must run parseMacros first; for modify-user actions blank mail
     * and mobile values are then filled from the user table.
     */
    public HashMap parseMacrosForUser(String description, final Long requestID, final AdventNetResourceBundle rb, final Long loginId, final boolean isHTMLEscape,Hashtable ldapNameVsLanName,HashSet<String> customAttribLdapNames) {
        final HashMap userProperties = this.getEachUserDetails(this.actionDetails, rb, this.requestDetails,ldapNameVsLanName,customAttribLdapNames);
        if (this.isUserModification) {
            this.setUserMailIdsandMobileNos(userProperties);
        }
        return userProperties;
    }
        
    /**
     * Builds one flat map for admin messages by branching on the REQUEST_ACTION of the request's
     * monitor task; returns an empty map when the action has no monitor task, and a failure at any
     * step is logged and leaves whatever was gathered.
     */
    public HashMap getUserDetails(HashMap macroVals, final AdventNetResourceBundle rb, final HashMap requestDetails,Hashtable ldapVsLangNames,HashSet<String> customAttribLdapNames) {
        HashMap userProps = new HashMap();
        try {
            Object reqMonTaskId = null;
            final Integer wfStatus_ID = (Integer)requestDetails.get("WFStatus");
            if ((reqMonTaskId = macroVals.get("REQ_MONITOR_TASK_ID")) == null) {
                return userProps;
            }
            // Swaps the localized password label for the name "Password" in the caller's own set,
            // so later lookups in that set use the plain name.
            if(customAttribLdapNames.remove(rb.getString("admp.common.attrib_disp_name.password"))){
                customAttribLdapNames.add("Password");
            }
            final Long reqMonitorTaskId = (Long)reqMonTaskId;
            final Criteria crit = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
            final DataObject dataObj = CommonUtil.getPersistence().get("ADSMReqMonitorTask", crit);
            final Row row = dataObj.getFirstRow("ADSMReqMonitorTask");
            final Long reqActionId = (Long)row.get("REQUEST_ACTION");
            // Object type used for layout lookups and for hiding the password; only the layout
            // branch below changes it, every other branch keeps 1.
            Integer objectId = 1;
            if (reqActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0 || reqActionId.compareTo( WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0) {
                // Trace of the choice: group create or modify gives 2, computer creation 3,
                // contact creation 4, and user actions keep 1.
                if (reqActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) != 0 && reqActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) != 0) {
                    if (reqActionId.equals(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID)) {
                        objectId = 3;
                    }
                    else if (reqActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0) {
                        objectId = 4;
                    }
                }
                else {
                    objectId = 2;
                }
                objectClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
                attribStartRange = objectClass.getStartRange();
                attribEndRange = objectClass.getEndRange();
                if (reqActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0) {
                    isUserModification = true;
                }
                // USER_CREATION_ID of the bulk object creation behind this task; its object index
                // IDs select the layout rows.
                final Long userCreationId = (Long)WorkFlowCommit.getUserCreationDetails(reqMonitorTaskId).get("USER_CREATION_ID");
                Long templateCategoryId = 1L;
                // Layout values are read only when the action carries a TEMPLATE_CATEGORY_ID;
                // without one these actions return an empty map apart from the password rule at
                // the end.
                if (this.actionDetails.get("TEMPLATE_CATEGORY_ID") != null){
                    templateCategoryId = (Long) this.actionDetails.get("TEMPLATE_CATEGORY_ID"); 
                    final ArrayList<Long> objectIndexIds = FcLayoutViewHandler.getObjectIndexIds(userCreationId);
                    // fillSingleObjProps yields one property map per object, merged into userProps
                    // below.
                    Map layoutProps = FcLayoutViewHandler.fillSingleObjProps(objectIndexIds,customAttribLdapNames,templateCategoryId,null,attribStartRange,attribEndRange,objectId);
                    Long objId;
                    String manager;
                    Hashtable ManagerProps = new Hashtable();
                    // Create actions keep their planned managers in FcBulkUserManagerVals; a
                    // non-empty MANAGER DN is reduced to a name with getNameFromDN, an empty one
                    // stays "".
                    if(reqActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) != 0 && reqActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) != 0){
                        Criteria criteria = new Criteria(Column.getColumn("FcBulkUserManagerVals", "OBJECT_INDEX_ID"),objectIndexIds.toArray(), 8);
                        criteria = criteria.and(new Criteria(Column.getColumn("FcBulkUserManagerVals", "OBJECT_INDEX_TYPE"),2, 0));
                        final DataObject obj = CommonUtil.getPersistence().get("FcBulkUserManagerVals", criteria);
                        final Iterator it =  obj.getRows("FcBulkUserManagerVals");
                        while(it.hasNext()){
                            manager = "";
                            Row r = (Row)it.next();
                            if (!r.get("MANAGER").toString().isEmpty()) 
                               manager = StrUtil.getNameFromDN((String)r.get("MANAGER"));
                            objId = (Long)r.get("OBJECT_INDEX_ID");
                            ManagerProps.put(objId , manager);
                        }
                    }
                    else{
                        DataSet dataSet = null;
                        Connection connection = null;
                        try {
                            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
                            query.addJoin(new Join("ADSMUserGeneralDetails", "FcBulkUserSingleVals", new String[] { "SAM_ACCOUNT_NAME" }, new String[] { "SAM_ACCOUNT_NAME" }, 2));
                            Criteria criteria = new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_ID"),objectIndexIds.toArray(), 8);
                            query.setCriteria(criteria);
                            query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "*"));
                            query.addSelectColumn(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_ID"));
                            final RelationalAPI relationalAPI = RelationalAPI.getInstance();
                            connection = relationalAPI.getConnection();
                            dataSet = relationalAPI.executeQuery(query, connection);
                            while (dataSet.next()) {
                                 manager = (String)dataSet.getValue("MANAGER");
                                 objId = (Long)dataSet.getValue("OBJECT_INDEX_ID");
                                 ManagerProps.put(objId , manager == null ? "" : manager);
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        finally {
                                // Runs whether or not the query failed, so the connection is
                                // released even when managers could not be read.
                                DBUtil.closeDataSetAndConnection(dataSet, connection);
                        }
                    }

                    // Merges every object's values into one flat map, joining with ", "; e.g.
                    // department "Sales" on one object and "HR" on the next gives "Sales, HR",
                    // while "" and "-" values are not added.
                    if (layoutProps != null) {
                        for (final Object u: layoutProps.keySet()) {
                            final HashMap hash = (HashMap)layoutProps.get(u);
                            for (final Object key : hash.keySet()) {
                                String ldapValue = hash.get((String)key).toString(); 
                                if (!ldapValue.equals("") && !ldapValue.equals("-")) {
                                    if (userProps.get((String)key) != null) {
                                        ldapValue = userProps.get((String)key).toString()+ ", " + ldapValue;
                                    }
                                    userProps.put((String)key, ldapValue);           
                                }
                                // Keeps every layout key present even with no usable value, so its
                                // macro later resolves to "-" instead of staying literal.
                                if (userProps.get((String)key) == null) {
                                    userProps.put(key, "");
                                }
                            }
                        }
                        
                    }
                    // Manager names of all objects are joined with ", " under the Manager macro
                    // key, skipping blank and "-" names.
                    if (ManagerProps != null) {
                        String key = "admp.workflow.notification.macros.Manager";
                        for (final Object u: ManagerProps.keySet()) {
                            String ManagerName = (String)ManagerProps.get(u);
                            if (!ManagerName.equals("") && !ManagerName.equals("-")) {
                                if (userProps.get(key) != null) {
                                     ManagerName = userProps.get(key).toString()+ ", " + ManagerName;
                                }
                                userProps.put(key, ManagerName);           
                            }
                        }
                    }
                }
            }
            else {
                // Attribute modifications read the objects of the task's bulk creation with the
                // domainName set in init.
                if (reqActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0) {
                    final HashMap objectDetails = WorkFlowCommit.getUserCreationDetails(reqMonitorTaskId);
                    userProps = WorkFlowUtil.getUserObjectDetails((Long)objectDetails.get("USER_CREATION_ID"), domainName);
                }
                else if (reqActionId.compareTo(WorkFlowUtil.PASSWORD_ACTION_ID) == 0) {
                    // isExecution is true only when the request is committed;
                    // getUserPropsForResetPassword passes it on with the password it resolves.
                    final Boolean isExecution = wfStatus_ID.equals(WorkFlowUtil.WORKFLOW_STATUS_COMMITED);
                    userProps = getUserPropsForResetPassword(reqMonitorTaskId, rb, isExecution, true);
                }
                else if (ACCConstants.ACC_RESULT_FLOW_ACTION_IDS.contains(reqActionId)) {
                    final boolean isM365Action = ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(reqActionId);
                    final Integer subCategory = WorkFlowUtil.getSubCategoryForRequest(this.requestId);
                    userProps = getACCResultUserProps(reqMonitorTaskId, true, isM365Action, subCategory);
                }
                else if (!Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(reqActionId) && !ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(reqActionId)) {
                    final Long requestId = (Long)requestDetails.get("admp.workflow.notification.macros.requestid");
                    final Integer subCategory = WorkFlowUtil.getSubCategoryForRequest(requestId);
                    if (!subCategory.equals(WorkFlowUtil.WF_SUB_CATEGORY_USER_MODIFICATION) && !subCategory.equals(WorkFlowUtil.AUTOMATION_SUB_CATEGORY_USER_MODIFICATION)) {
                        // Computer, group and contact modification sub-categories, and action 5001
                        // under any of the remaining sub-categories, are handled here; other
                        // sub-categories leave userProps empty.
                        if (subCategory.equals(WorkFlowUtil.WF_SUB_CATEGORY_COMPUTER_MODIFICATION) || subCategory.equals(WorkFlowUtil.WF_SUB_CATEGORY_GROUP_MODIFICATION) || subCategory.equals(WorkFlowUtil.WF_SUB_CATEGORY_CONTACT_MODIFICATION) || subCategory.equals(WorkFlowUtil.AUTOMATION_SUB_CATEGORY_COMPUTER_MODIFICATION) || subCategory.equals(WorkFlowUtil.AUTOMATION_SUB_CATEGORY_CONTACT_MODIFICATION) || subCategory.equals(WorkFlowUtil.AUTOMATION_SUB_CATEGORY_GROUP_MODIFICATION) || reqActionId.equals(5001L)) {
                            if (reqActionId.equals(5001L)) {
                                userProps = getPropsForSetFolderPermissions(reqMonitorTaskId, "", false, true, wfNotificationTypeId, subCategory);
                            }
                            else {
                                userProps = getPropsForModification(reqMonitorTaskId, "", false, false, wfNotificationTypeId, subCategory);
                                // Merge the per-object property maps into one map, joining repeated values with commas
                                final HashMap tempMap = new HashMap();
                                if (userProps != null) {
                                    for (final Object key : userProps.keySet()) {
                                        final HashMap userProp = (HashMap)userProps.get(key);
                                        if (userProp != null) {
                                            for (final Object propKey : userProp.keySet()) {
                                                // Worked example: objects A with name "x" and B with
                                                // name "y" give name "x,y"; a previous empty value
                                                // is replaced rather than joined.
                                                String value = (String)userProp.get(propKey);
                                                if (tempMap.containsKey(propKey)) {
                                                    final String preValue = (String)tempMap.get(propKey);
                                                    if (preValue != null && !preValue.isEmpty()) {
                                                        value = preValue + "," + value;
                                                    }
                                                }
                                                tempMap.put(propKey, value);
                                            }
                                        }
                                    }
                                    userProps = tempMap;
                                }
                            }
                        }
                    }
                    else {
                        // With isAdmin true, getUserPropsForModification goes to the flat
                        // full-name lookup, which does not take the notification type passed here.
                        final Boolean isExecution = wfStatus_ID.equals(WorkFlowUtil.WORKFLOW_STATUS_COMMITED);
                        userProps = getUserPropsForModification(reqMonitorTaskId, "", isExecution, true, NotificationConstants.SMS_TYPE_ID);
                    }
                }
                else if (Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(reqActionId)) {
                    userProps = getO365UserProps(reqMonitorTaskId, true, reqActionId);
                }
            }
            // A missing SHARE_PASSWORD_AFTER_WFTASK_EXECUTION parameter parses as false, so the
            // password is blanked unless sharing is enabled; group, computer and contact objects
            // (type 2, 3 or 4) always get a blank password.
            if ((!Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("SHARE_PASSWORD_AFTER_WFTASK_EXECUTION")) && userProps.containsKey("admp.common.attrib_disp_name.password")) || objectId.equals(2) || objectId.equals(3) || objectId.equals(4)) {
                        userProps.put("admp.common.attrib_disp_name.password", "");
                    }
                    
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return userProps;
    }

    /**
     * Per-object counterpart of getUserDetails: returns object key to property map, and for layout
     * actions also resolves each object's mail or mobile recipient; the ids argument is not read,
     * and a failure is logged and returns the map built so far.
     */
    public HashMap getEachUserDetails(HashMap actionDetails, AdventNetResourceBundle rb, HashMap requestDetails, Hashtable ids,HashSet<String> customLdapNames) {
        HashMap userProps = new HashMap();
        try {
            Integer wfStatus_ID = (Integer) requestDetails.get("WFStatus");

            if (actionDetails.get("REQ_MONITOR_TASK_ID") != null) {
                Long reqMonitorTaskId = (Long) actionDetails.get("REQ_MONITOR_TASK_ID");
            Criteria crit = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMReqMonitorTask", crit);
            Row row = dataObj.getFirstRow("ADSMReqMonitorTask");
            Long reqActionId = (Long) row.get("REQUEST_ACTION");
            // Layout-based actions read planned values from the bulk creation tables; modify-user
            // actions also set isUserModification.
            if (reqActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0 ||reqActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 ||reqActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID)==0 || reqActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0) {
                if(reqActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0)
                {
                    isUserModification=true;
                }
                HashMap objectDetails = WorkFlowCommit.getUserCreationDetails(reqMonitorTaskId);
                Long templateCategoryId = 1L;
                Long userCreationId = (Long)objectDetails.get("USER_CREATION_ID");
                // Without a TEMPLATE_CATEGORY_ID these actions return an empty map.
                if (this.actionDetails.get("TEMPLATE_CATEGORY_ID") != null) {
                 templateCategoryId = (Long) this.actionDetails.get("TEMPLATE_CATEGORY_ID");
                 ArrayList<Long> objectIndexIds = FcLayoutViewHandler.getObjectIndexIds(userCreationId);

                 // mail and mobile are always requested so recipient addresses come back with the
                 // layout values; the caller's set is changed in place.
                 customLdapNames.add("mail");
                 customLdapNames.add("mobile");

                 // Domain of the bulk creation, left "" when no row exists; it selects which
                 // attributes act as mail or mobile source.
                 String domainName="";
                 Criteria crit1 = new Criteria(Column.getColumn("FcBulkObjectCreationDetails", "OBJECT_CREATION_ID"), userCreationId, 0);
                 DataObject userDO = CommonUtil.getPersistence().get("FcBulkObjectCreationDetails", crit1);
                if (!userDO.isEmpty()) {
                     Row row1 = userDO.getFirstRow("FcBulkObjectCreationDetails");
                     domainName = (String) row1.get("DOMAIN_NAME");
                    }
                 Integer notificationTypeId = wfNotificationTypeId;
                 // Attributes configured as mail or mobile source for that domain and the current
                 // notification type; they are added to the requested names so their values are
                 // read.
                 ArrayList notifyAttributeList = NotificationTemplateHandler.getMailOrMobileAttributeList(domainName, notificationTypeId);
                 customLdapNames.addAll(notifyAttributeList);
                 Integer objectId = -1;
                 // Map the template category to its object type id
                 if (templateCategoryId != null) {
                     // Worked mapping: category 1 or 2 gives 4, 3 or 4 gives 3, 5 or 6 gives 1, 7
                     // or 8 gives 2, and any other category leaves -1.
                     if (templateCategoryId.equals(1L) || templateCategoryId.equals(2L)) {
                         objectId = 4;
                    }
                     if (templateCategoryId.equals(4L) || templateCategoryId.equals(3L)) {
                         objectId = 3;
                    }
                     if (templateCategoryId.equals(5L) || templateCategoryId.equals(6L)) {
                        objectId = 1;
                    }
                     if (templateCategoryId.equals(7L) || templateCategoryId.equals(8L)) {
                        objectId = 2;
                    }
                }
                 // Unlike getUserDetails, no attribute range is passed here.
                 userProps = (HashMap) FcLayoutViewHandler.fillSingleObjProps(objectIndexIds, customLdapNames, templateCategoryId, null, null, null, objectId);


                 // For each object, the first configured source attribute the object holds is
                 // removed, its macros are resolved against the object's own values, and the
                 // result is stored as mail or mobile; an empty or "-" result moves on to the next
                 // attribute.
                 for (Object userPropKey : userProps.keySet()) {
                     HashMap userProp = (HashMap) userProps.get((String) userPropKey);
                    for (Object obj : notifyAttributeList) {
                         String attrib = (String) obj;
                        if (userProp.containsKey(attrib)) {
                             String recipientValue = (String) userProp.remove(attrib);
                             // A source attribute's value may itself contain macros, e.g. a
                             // template built from other attributes, resolved from the same
                             // object's properties.
                             recipientValue = StrUtil.replaceMacros(userProp, recipientValue, rb);
                            if (recipientValue.isEmpty() || recipientValue.equals("-")) {
                                 continue;
                            }
                             if (notificationTypeId == NotificationConstants.MAIL_TYPE_ID) {
                                 userProp.put("mail", recipientValue);
                            }
                             if (notificationTypeId == NotificationConstants.SMS_TYPE_ID) {
                                 userProp.put("mobile", recipientValue);
                            }
                            break;
                        } else if (reqActionId.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID)) {
                            getCustomAttribValuesFromNative(userProp, reqActionId, reqMonitorTaskId, objectIndexIds, notifyAttributeList);
                        }
                        break;
                    }
                }
            }
            } else if (reqActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0) {
                HashMap objectDetails = WorkFlowCommit.getUserCreationDetails(reqMonitorTaskId);
                userProps = WorkFlowUtil.getEachUserObjectDetails((Long) objectDetails.get("USER_CREATION_ID"),this.domainName);
            } else if (reqActionId.compareTo(WorkFlowUtil.PASSWORD_ACTION_ID) == 0) {
                // isExecution is true when the request's status value is 4.
                Boolean isExecution = wfStatus_ID.intValue() == 4;
                userProps=getUserPropsForResetPassword(reqMonitorTaskId,rb,isExecution,false);
            }
             else if(!Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(reqActionId)){
                Long requestId = (Long) requestDetails.get("admp.workflow.notification.macros.requestid");
                Integer subCategory = WorkFlowUtil.getSubCategoryForRequest(requestId);
                if (subCategory.equals(WorkFlowUtil.WF_SUB_CATEGORY_USER_MODIFICATION) || subCategory.equals(WorkFlowUtil.AUTOMATION_SUB_CATEGORY_USER_MODIFICATION)) {
                    userProps = getUserPropsForModification(reqMonitorTaskId, "", false, false,wfNotificationTypeId);
                } else if (subCategory.equals(WorkFlowUtil.WF_SUB_CATEGORY_COMPUTER_MODIFICATION) || subCategory.equals(WorkFlowUtil.WF_SUB_CATEGORY_GROUP_MODIFICATION) || subCategory.equals(WorkFlowUtil.WF_SUB_CATEGORY_CONTACT_MODIFICATION) || subCategory.equals(WorkFlowUtil.AUTOMATION_SUB_CATEGORY_COMPUTER_MODIFICATION) || subCategory.equals(WorkFlowUtil.AUTOMATION_SUB_CATEGORY_CONTACT_MODIFICATION)||subCategory.equals(WorkFlowUtil.AUTOMATION_SUB_CATEGORY_GROUP_MODIFICATION)) {
                    userProps = getPropsForModification(reqMonitorTaskId, "", false, false,wfNotificationTypeId,subCategory);
                }
                else if(reqActionId.equals(5001L)){
                    userProps = getPropsForSetFolderPermissions(reqMonitorTaskId, "", false, false,wfNotificationTypeId,subCategory);
                }
               }
                else if(Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(reqActionId)){
                 userProps=getO365UserProps(reqMonitorTaskId, false,reqActionId);
                }
               }
              } catch (Exception e) {
               e.printStackTrace();
              }
               return userProps;
    }

    /**
     * For each object, finds its user name and reads EMAIL_ADDRESS and MOBILE of the matching row
     * in ADSMUserGeneralDetails (IS_DELETED 1, domain of the bulk creation), filling mail and
     * mobile only where they are blank.
     */
    public void setUserMailIdsandMobileNos(HashMap userProps) {
        String userName="";
        String domainName="";
        try{
            Long reqMonitorTaskId = (Long)actionDetails.get("REQ_MONITOR_TASK_ID");
            HashMap objectDetails = WorkFlowCommit.getUserCreationDetails(reqMonitorTaskId);
            Long userCreationId = (Long)objectDetails.get("USER_CREATION_ID");
            Criteria crit1 = new Criteria(Column.getColumn("FcBulkObjectCreationDetails", "OBJECT_CREATION_ID"), userCreationId, 0);
            DataObject userDO = CommonUtil.getPersistence().get("FcBulkObjectCreationDetails", crit1);
            if (!userDO.isEmpty()) {
                Row row1 = userDO.getFirstRow("FcBulkObjectCreationDetails");
                domainName = (String) row1.get("DOMAIN_NAME");
       }
       // userName carries over between objects, so an object without jsp.login.user_name is
       // matched with the previous object's name.
       if(userProps != null){
        for(Object key : userProps.keySet()){
            HashMap hash = (HashMap)userProps.get((String)key);
            for(Object keyHash : hash.keySet()){
                if(((String)keyHash).equals("jsp.login.user_name")){
                    userName = hash.get(((String)keyHash)).toString();
                }
            }
            Criteria criteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"), userName, 0);
            criteria=criteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), 1, 0));
            criteria=criteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName,0));
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMUserGeneralDetails", criteria);
          if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSMUserGeneralDetails");
                if((String)row.get("EMAIL_ADDRESS") != null && (hash.get("mail") == null || "".equals(hash.get("mail")))){
                    hash.put("mail", (String)row.get("EMAIL_ADDRESS"));
                }
                if((String)row.get("MOBILE") != null && (hash.get("mobile") == null || "".equals(hash.get("mobile")))){
                    hash.put("mobile", (String)row.get("MOBILE"));
                }
            }
          }
       }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the OBJECT_GUID values of the task's results; isAdmin selects the flat full-name map,
     * otherwise one map per object for the given notification type; password is passed through for
     * the password macro.
     */
    public static HashMap getUserPropsForModification(Long reqMonitorTaskId, String password, Boolean isExecution, boolean isAdmin,Integer notificationTypeId) {
        HashMap userProps = new HashMap();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ReqMonitorTaskResultDetails", criteria);
            Iterator it = dataObject.get("ReqMonitorTaskResultDetails", "OBJECT_GUID");
            if (isAdmin) {
                userProps = UserHandler.getFullNameFromObjectGuid(it, password, isExecution);
            } else {
                userProps = UserHandler.getEachFullNameFromObjectGuid(it, password, isExecution,notificationTypeId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userProps;
    }

    /**
     * Reads OBJECT_ID values from the result table of the task; M365 tasks resolve display names
     * with action ID 0, group modification uses the group handler with the mail type, and others
     * use full names; subCategory must be non-null unless isM365Task is true.
     */
    public static HashMap getACCResultUserProps(Long reqMonitorTaskId, boolean isAdmin, boolean isM365Task,Integer subCategory) {
        HashMap userProps = new HashMap();
        try {
            Criteria criteria = new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, criteria);
            Iterator it = dataObject.get(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, ACCConstants.OBJECT_ID);
            if (isM365Task) {
                userProps = isAdmin ? UserHandler.getDispNameFromObjectId(it,0L) : UserHandler.getEachDispNameFromObjectId(it,0L);
            } else if (subCategory.equals(WorkFlowUtil.WF_SUB_CATEGORY_GROUP_MODIFICATION)) {
                userProps = GroupHandler.getGroupDetails(it, "", false,NotificationConstants.MAIL_TYPE_ID);
            }  else {
                userProps = isAdmin ? UserHandler.getFullNameFromObjectGuid(it, "", false) : UserHandler.getEachFullNameFromObjectGuid(it, "", false,NotificationConstants.MAIL_TYPE_ID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userProps;
    }

    /**
     * Same result rows as getUserPropsForModification, but resolved as display names with the
     * action ID passed through.
     */
    public static HashMap getO365UserProps(Long reqMonitorTaskId, boolean isAdmin,Long reqActionId) {
        HashMap userProps = new HashMap();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ReqMonitorTaskResultDetails", criteria);
            Iterator it = dataObject.get("ReqMonitorTaskResultDetails", "OBJECT_GUID");
            if (isAdmin) {
                userProps = UserHandler.getDispNameFromObjectId(it,reqActionId);
            } else {
                userProps = UserHandler.getEachDispNameFromObjectId(it,reqActionId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userProps;
    }

    /**
     * The sub-category picks the computer, group or contact handler; any other sub-category
     * returns an empty map, and isAdmin is not read; subCategory must not be null.
     */
    public static HashMap getPropsForModification(Long reqMonitorTaskId, String password, Boolean isExecution, boolean isAdmin,Integer notificationTypeId,Integer subCategory) {
        HashMap props = new HashMap();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ReqMonitorTaskResultDetails", criteria);
            Iterator it = dataObject.get("ReqMonitorTaskResultDetails", "OBJECT_GUID");
            if (subCategory.equals(WorkFlowUtil.WF_SUB_CATEGORY_COMPUTER_MODIFICATION) || subCategory.equals(WorkFlowUtil.AUTOMATION_SUB_CATEGORY_COMPUTER_MODIFICATION)) {
                props = ComputerHandler.getComputerDetails(it, password, isExecution,notificationTypeId);
            } else if(subCategory.equals(WorkFlowUtil.WF_SUB_CATEGORY_GROUP_MODIFICATION) || subCategory.equals(WorkFlowUtil.AUTOMATION_SUB_CATEGORY_GROUP_MODIFICATION)) {
                props = GroupHandler.getGroupDetails(it, password, isExecution,notificationTypeId);
            }else if (subCategory.equals(WorkFlowUtil.WF_SUB_CATEGORY_CONTACT_MODIFICATION) || subCategory.equals(WorkFlowUtil.AUTOMATION_SUB_CATEGORY_CONTACT_MODIFICATION)) {
                props = ContactUserHandler.getContactDetails(it, password, isExecution,notificationTypeId);
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return props;
    }

    /**
     * Collects folder input IDs and data IDs from the task's summary rows, joins the selected
     * folder paths with commas, and resolves the users granted permission; returns an empty map
     * when no data ID is found, even if folders were found.
     */
    public static HashMap getPropsForSetFolderPermissions(Long reqMonitorTaskId, String password, Boolean isExecution, boolean isAdmin,Integer notificationTypeId,Integer subcategory){
        HashMap userProps = new HashMap();
        try{
            Criteria criteria = new Criteria(Column.getColumn("WFCVCDataSummary","REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("WFCVCDataSummary",criteria);
            Iterator iterator = dataObject.getRows("WFCVCDataSummary");
            Set<Integer> cvcFolderInputIds = new HashSet<>();
            Set<Long> cvcDataIds = new HashSet<>();
            while(iterator.hasNext()){
                Row row = (Row)iterator.next();
                String summaryString = (String)row.get("CVC_DATA_SUMMARY");
                // A row whose summary cannot be parsed or lacks CVC_FOLDER_INPUT_ID is logged and
                // skipped, so the other rows still count.
                try{
                    JSONObject jsonObject = new JSONObject(summaryString);
                    Integer cvcFolderInputId = (Integer) jsonObject.get("CVC_FOLDER_INPUT_ID");
                    cvcFolderInputIds.add(cvcFolderInputId);
                    cvcDataIds.add((Long) row.get("CVC_DATA_ID"));
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
            // Stays "-" when no folder input was found, so the folder macro never resolves to
            // blank.
            String folders = "-";
            if(!cvcFolderInputIds.isEmpty() ){
                List<String> folderList = new ArrayList<>();
                criteria = new Criteria(Column.getColumn("CVCFolderSelectionData", "INPUT_ID"), cvcFolderInputIds.toArray(new Integer[cvcFolderInputIds.size()]), 8);
                dataObject = CommonUtil.getPersistence().get("CVCFolderSelectionData", criteria);
                iterator = dataObject.get("CVCFolderSelectionData", "FOLDER_PATH");
                while(iterator.hasNext()){
                    folderList.add((String)iterator.next());
                }
                folders = String.join(",", folderList);
            }
            if(!cvcDataIds.isEmpty()){
                SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
                // Permission rows are linked to users by matching ACCOUNT_GUID against the user's
                // SID_STRING.
                query.addJoin(new Join("ADSMUserGeneralDetails", "CVCPermissionData", new String[]{"SID_STRING"},
                    new String[]{"ACCOUNT_GUID"}, 1));
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"));
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
                query.setCriteria(new Criteria(Column.getColumn("CVCPermissionData", "CVC_DATA_ID"),cvcDataIds.toArray(),8));
                Iterator<?> it = CommonUtil.getPersistence().get(query).get("ADSMUserGeneralDetails", "OBJECT_GUID");
                // The admin map gets the folder list once, the per-object maps each get their own
                // copy of the same string.
                if (isAdmin) {
                   userProps = UserHandler.getFullNameFromObjectGuid(it, password, isExecution);
                   userProps.put("admp.workflow.notification.macros.folder_list_macro",folders);
                }else{
                    userProps = UserHandler.getEachFullNameFromObjectGuid(it, password, isExecution,notificationTypeId);
                    for(Object guid : userProps.keySet()){
                        ((HashMap)userProps.get(guid)).put("admp.workflow.notification.macros.folder_list_macro",folders);
                    }
                }
            }

        }catch(Exception e){
            e.printStackTrace();
        }
            return userProps;
    }

    /**
     * Resolves which password text the notification shows, then delegates to
     * getUserPropsForModification with it; returns an empty map on any failure.
     */
    public HashMap getUserPropsForResetPassword(Long reqMonitorTaskId, AdventNetResourceBundle rb, boolean isExecution, boolean isAdmin) {
        HashMap userProps = new HashMap();
        try {
            Criteria c = new Criteria(Column.getColumn("ReqMonitorTaskInputDetails","REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
            SelectQuery query = new SelectQueryImpl(Table.getTable("ReqMonitorTaskInputDetails"));
            query.addSelectColumn(Column.getColumn(null,"*"));
            query.addJoin(new Join("ReqMonitorTaskInputDetails","ReqMonitorTaskMultiInput", new String[]{"TASK_SINGLE_INPUT_ID"}, new String[]{"TASK_SINGLE_INPUT_ID"}, 1));
            query.setCriteria(c);
            RelationalAPI.getInstance();
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            String password ="";
            if(!dataObject.isEmpty()){
                Iterator it = dataObject.getRows("ReqMonitorTaskMultiInput");
                while(it.hasNext()){
                    Row r = (Row) it.next();
                    // A generated password shows a localized placeholder text; an explicit
                    // password is decrypted and forces isExecution to false; when several rows
                    // match, the last one read wins.
                    if(((String)r.get("CLIENT_VALUE")).equalsIgnoreCase("PasswordType") && ((String)r.get("SERVER_VALUE")).equalsIgnoreCase("generatePassword")){
                        password = rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_random_password");
                    }else if(((String)r.get("CLIENT_VALUE")).equalsIgnoreCase("Password")){
                        password = CommonUtil.decrypt((String)r.get("SERVER_VALUE"));
                        isExecution =false;
                    }
                }
            }
            return getUserPropsForModification(reqMonitorTaskId, password, isExecution, isAdmin, wfNotificationTypeId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userProps;
    }

    /**
     * Fills reviewer, approver, executor, modifier name and comments macros for the request;
     * requestDetails must already hold WFStatus and nextWorkflowStatus from getRequestDetails,
     * otherwise the failure is logged and nothing is added.
     */
    public static void getRequestWorkflowDetails(Long requestId, HashMap requestDetails, AdventNetResourceBundle rb) {
        DataObject dataObject =null;
        try{
            String technicianName ="";
            HashMap requestDetailsId = WorkFlow.getRequestWorkflowDetails(requestId);
            Long requesterId = (Long)requestDetailsId.get("requester");
            Integer wfStatus_ID = (Integer)requestDetails.get("WFStatus");

            Long ruleId = (Long)requestDetailsId.get("ruleId");
            Table baseTable = Table.getTable(WFRuleConstants.ADSMRequestWorkflowDetails);
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn(null,"*"));
            Criteria criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "REQUEST_ID"), requestId, 0);
            query.setCriteria(criteria);

            dataObject = CommonUtil.getPersistence().get(query);

            if(!dataObject.isEmpty()){
                Iterator it = dataObject.getRows(WFRuleConstants.ADSMRequestWorkflowDetails);
                while(it.hasNext()){
                    Row row = (Row) it.next();
                    Long modifierId =(Long)row.get("MODIFIER");
                    Integer StatusId = (Integer)row.get("WORKFLOW_STATUS");
                    // Rows with no WORKFLOW_STATUS fall back to MODIFIED_STATUS as their stage.
                    if(StatusId == null){
                        StatusId = (Integer)row.get("MODIFIED_STATUS");
                    }
                    String n = HelpdeskUtil.getLoginUserName(modifierId);
                    // Only rows of the request's current status contribute modifier names and
                    // comments; several rows are joined with ", ".
                    if(wfStatus_ID.equals(StatusId)){
                        if(requestDetails.get("admp.workflow.notification.macros.modifiername") != null){
                            requestDetails.put("admp.workflow.notification.macros.modifiername",requestDetails.get("admp.workflow.notification.macros.modifiername")+", " + n);
                        }else{
                            requestDetails.put("admp.workflow.notification.macros.modifiername",n);
                        }

                        // An empty comment becomes "-", and each comment is prefixed with its
                        // localized modifier name, so modifier M with no comment gives "M: -".
                        String comments = (String)row.get("COMMENTS");
                        if(comments.equals("")){
                            comments = "-";
                        }
                        comments = rb.getString(n)+": "+comments;
                        if(requestDetails.get("admp.workflow.notification.macros.comments") != null){
                            requestDetails.put("admp.workflow.notification.macros.comments",requestDetails.get("admp.workflow.notification.macros.comments")+", "+comments);
                        }else{
                            requestDetails.put("admp.workflow.notification.macros.comments",comments);
                        }
                    }
                    // Stage 2 rows add to the reviewer list, stage 3 rows to the approver list;
                    // stage 4 keeps only the last executor read.
                    if(StatusId.intValue() == 2) {
                        if(requestDetails.get("admp.workflow.notification.macros.reviewer")!= null){
                            requestDetails.put("admp.workflow.notification.macros.reviewer",requestDetails.get("admp.workflow.notification.macros.reviewer")+", "+n);
                        }else{
                            requestDetails.put("admp.workflow.notification.macros.reviewer",n);
                        }
                    }else if(StatusId.intValue() == 3) {
                        if(requestDetails.get("admp.workflow.notification.macros.approver")!= null){
                            requestDetails.put("admp.workflow.notification.macros.approver",requestDetails.get("admp.workflow.notification.macros.approver")+", "+n);
                        }else{
                            requestDetails.put("admp.workflow.notification.macros.approver",n);
                        }
                    }else if(StatusId.intValue() == 4) {
                        {
                            requestDetails.put("admp.workflow.notification.macros.executor",n);
                        }
                    }
                }
            }
            // A newly created request with no modifier row shows the requester as modifier.
            if(wfStatus_ID.equals(WFRuleConstants.WORKFLOW_STATUS_CREATED) && requestDetails.get("admp.workflow.notification.macros.modifiername")==null && requestDetails.get("admp.workflow.notification.macros.requestor")!=null){
                requestDetails.put("admp.workflow.notification.macros.modifiername", requestDetails.get("admp.workflow.notification.macros.requestor"));
            }
            // Technicians already assigned to the pending stage take precedence
            int workflowStatus = (Integer)requestDetails.get("nextWorkflowStatus");
            // nextWorkflowStatus is clamped to at least 0 by getRequestDetails, so 0 means no
            // stage is pending.
            if(workflowStatus > 0) {
                String assignee = WFAssigningRuleUtil.getAssignedTechnicians(requestId, rb);
                if(!assignee.isEmpty()) {
                    if(workflowStatus == WFRuleConstants.WORKFLOW_STATUS_REVIEWED) {
                        requestDetails.put("admp.workflow.notification.macros.reviewer", assignee);
                    } else if(workflowStatus == WFRuleConstants.WORKFLOW_STATUS_APPROVED) {
                        requestDetails.put("admp.workflow.notification.macros.approver", assignee);
                    } else if(workflowStatus == WFRuleConstants.WORKFLOW_STATUS_COMMITED) {
                        requestDetails.put("admp.workflow.notification.macros.executor", assignee);
                    }
                }
            }
            // The rule's assignment settings are read once and reused for the three stage lookups
            // below.
            WFAssignToRule ruledetails = new WFAssignToRule(ruleId, rb);
            ruledetails.initRuleResultData(0L,true,false);

            // Stages that still have no names ask the rule for stages 2, 3 and 4 in turn.
            if(!requestDetails.containsKey("admp.workflow.notification.macros.reviewer")){
                technicianName = getAssignedTechnicians(2l, ruledetails, rb, requestId,requesterId);
                requestDetails.put("admp.workflow.notification.macros.reviewer",technicianName);
            }
            if(!requestDetails.containsKey("admp.workflow.notification.macros.approver")){
                technicianName = getAssignedTechnicians(3l, ruledetails, rb, requestId,requesterId);
                requestDetails.put("admp.workflow.notification.macros.approver",technicianName);
            }
            if(!requestDetails.containsKey("admp.workflow.notification.macros.executor")){
                technicianName = getAssignedTechnicians(4l, ruledetails, rb,requestId,requesterId);
                requestDetails.put("admp.workflow.notification.macros.executor",technicianName);
            }

            // Both keys are always present afterwards, so their macros resolve to blank instead of
            // remaining literal.
            if(!requestDetails.containsKey("admp.workflow.notification.macros.modifiername")){
                requestDetails.put("admp.workflow.notification.macros.modifiername","");
            }
            if(!requestDetails.containsKey("admp.workflow.notification.macros.comments")){
                requestDetails.put("admp.workflow.notification.macros.comments","");
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Collects login names for one stage from up to four sources: a custom assignee macro, a
     * manager macro, the rule's direct assignees, and, if still empty, the stage's board members;
     * duplicates fall away in the set and the names are joined with commas in the set's iteration
     * order.
     */
    public static String getAssignedTechnicians(Long nextWorkFlow, WFAssignToRule ruleDetails, AdventNetResourceBundle rb, Long requestId, Long requesterId) {
        Set<String> technicianList = new HashSet<>();
        try {
            ArrayList<Properties> assignToList = ruleDetails.getAssignToList(nextWorkFlow);
            String macro = ruleDetails.getAssignedToMacro(nextWorkFlow);
            boolean isExcludeReq = ruleDetails.isExcludeRequester(nextWorkFlow);

            if(macro != null){ //Check if it was assign by Custom macro
                WFAssigneeMacro wfAssigneeMacro = WFAssigneeMacroHandler.getWFAssigneeMacro(macro, requestId);
                if(wfAssigneeMacro == null) {
                    // A configured custom macro that cannot be resolved for this request yields
                    // "-" at once, skipping the other sources.
                    return "-";
                }
                Hashtable<String, ArrayList<String>> managerDnVsGuid = wfAssigneeMacro.getManagerVsGuid();
                Set keys = managerDnVsGuid.keySet();
                ArrayList<String> managerDNList = new ArrayList<>();
                managerDNList.addAll(keys);
                Hashtable managerDetailsHash = WFAssigneeMacroUtil.getManagerDetails(managerDNList);

                if (managerDNList != null && managerDNList.size() > 0) {
                    ArrayList<Long> loginIdList = new ArrayList<>();
                    // Each manager DN maps to a login; the requester is skipped when the rule
                    // excludes requesters, and only logins authorized for this stage are kept.
                    for (int i = 0; i < managerDNList.size(); i++) {
                        String managerDN = managerDNList.get(i);
                        Hashtable managerDetail = (Hashtable) managerDetailsHash.get(managerDN);
                        Long loginId = (Long) managerDetail.get("LOGIN_ID");
                        if(isExcludeReq && requesterId.equals(loginId)){
                            continue;
                        }
                        if (loginId != null && WorkFlowUserHandler.isAuthorizedToManage(nextWorkFlow, loginId)) {
                            loginIdList.add(loginId);
                        }
                    }
                    if (loginIdList.size() > 0) {
                        List<String> loginList = HelpdeskUtil.getLoginUserNames(loginIdList, rb);
                        technicianList.addAll(loginList);
                    }
                }
            }
            // A custom macro that produced no eligible manager falls back to the admin login's
            // name.
            if (macro != null && technicianList.isEmpty()) {
                technicianList.add(rb.getString(HelpdeskUtil.getLoginUserName(CommonUtil.ADMIN_LOGIN_ID)));
            }
            String reqMgrMacro = ruleDetails.getAssignedToMgrMacro(nextWorkFlow);
            if(reqMgrMacro != null) {
                Hashtable requestdetails = WFAssigningRuleUtil.getRequestDetails(requestId);
                ArrayList<Properties> assignToMacroList = WFAssigneeMacroHandler.populateAssignedToMacros(reqMgrMacro, requestdetails, nextWorkFlow);
                ArrayList loginIdList = new ArrayList();
                for(Properties properties : assignToMacroList){
                    Long loginId = Long.parseLong(properties.get("LOGIN_ID").toString());
                    // The admin login is never excluded, even when it is the requester.
                    if(isExcludeReq && !loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
                        if(loginId.equals(requesterId)){
                            continue;
                        }
                    }
                    loginIdList.add(loginId);
                }

                if (loginIdList.size() > 0) {
                    List<String> loginList = HelpdeskUtil.getLoginUserNames(loginIdList, rb);
                    technicianList.addAll(loginList);
                }
            }
            if (assignToList != null && assignToList.size() > 0) { //Technicians assigned directly by the rule
                List<Long> loginIdList = new ArrayList<>();
                for ( Properties props : assignToList) {
                    String classType = (String)props.get("CLASSTYPE");
                    if("GROUP".equalsIgnoreCase(classType)) {
                        continue; // groups are skipped
                    }
                    Long loginId = Long.parseLong((String)props.get("LOGIN_ID"));
                    if(isExcludeReq && loginId.equals(requesterId)){
                        continue;
                    }
                    loginIdList.add(loginId);
                }
                List<String> loginList = HelpdeskUtil.getLoginUserNames(loginIdList, rb);
                technicianList.addAll(loginList);
            } else if(macro != null || reqMgrMacro != null) { // fall back to the admin name
                if(technicianList.isEmpty()) {
                    technicianList.add(rb.getString("admp.deleg.hdt_deleg.view_hdt.text.admin"));
                }
            }
            // Last resort: every member of the board whose BOARD_ID equals the stage number.
            if(technicianList.isEmpty()) {
                SelectQuery query = new SelectQueryImpl(Table.getTable(WorkFlowUserHandler.ADSM_BOARD_MEMBERS));
                Criteria criteria = new Criteria(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "BOARD_ID"), nextWorkFlow, 0);
                query.addSelectColumn(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "BOARD_ID"));
                query.addSelectColumn(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "LOGIN_ID"));
                query.addSelectColumn(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "TYPE_OF_DATA"));
                query.setCriteria(criteria);
                DataObject dataObject = CommonUtil.getPersistence().get(query);
                if(!dataObject.isEmpty()){
                    Iterator<?> it = dataObject.getRows(WorkFlowUserHandler.ADSM_BOARD_MEMBERS);
                    List loginIds =new ArrayList();
                    while(it.hasNext()){
                        Row row =(Row)it.next();
                        loginIds.add(row.get("LOGIN_ID"));
                    }
                    List<String> loginList = HelpdeskUtil.getLoginUserNames(loginIds, rb);
                    technicianList.addAll(loginList);
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        // An empty set yields "", and a failure returns the names gathered so far.
        return String.join(",", technicianList);
    }

    /**
     * Reads the request with its details, status names, requester and automation in one joined
     * query and stores macro values; returns an empty map when the request is missing or the query
     * fails.
     */
    public static HashMap getRequestDetails(Long requestId,AdventNetResourceBundle rb,Long loginId){
        HashMap requestDetails = new HashMap();
        try{

            SelectQuery query = new SelectQueryImpl(Table.getTable(WFRuleConstants.ADSMRequests));
            query.addSelectColumn(Column.getColumn(null,"*"));
            query.addJoin( new Join(WFRuleConstants.ADSMRequests, WFRuleConstants.ADSMRequestDetails, new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 1));
            query.addJoin( new Join(WFRuleConstants.ADSMRequests, WFRuleConstants.ADSMRequestStatus, new String[]{"STATUS"}, new String[]{"STATUS"}, 1));
            query.addJoin( new Join(WFRuleConstants.ADSMRequests, WFRuleConstants.ADSMWorkFlowStatus, new String[]{"WORKFLOW_STATUS"}, new String[]{"WORKFLOW_STATUS"}, 1));
            query.addJoin( new Join(WFRuleConstants.ADSMRequests, WFRuleConstants.ADSMRequestPriority, new String[]{"PRIORITY"}, new String[]{"PRIORITY"}, 1));
            query.addJoin( new Join(WFRuleConstants.ADSMRequests, "AaaLogin", new String[]{"REQUESTER"}, new String[]{"LOGIN_ID"}, 1));
            query.addJoin( new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
            Criteria criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests,"REQUEST_ID"), requestId, 0);
            query.addJoin(new  Join(WFRuleConstants.ADSMRequests,"ADSMAutomation",new String[]{"REQUESTER"},new String[]{"CREATED_BY"},1));
            query.setCriteria(criteria);
            DataObject requestObject = DataAccess.get(query);
            if(!requestObject.isEmpty()){

                requestDetails.put("admp.workflow.notification.macros.requestid", requestObject.getFirstValue(WFRuleConstants.ADSMRequests, "REQUEST_ID"));
                Long creationTime = (Long) requestObject.getFirstValue(WFRuleConstants.ADSMRequests, "CREATION_TIME");
                Long expiryTime =(Long) requestObject.getFirstValue(WFRuleConstants.ADSMRequests, "EXPIRY_TIME");
                // A null login falls back to login 1 for date formatting.
                if(loginId == null){
                    loginId=1l;
                }
                String createdTime = DateTimeUtil.formatDate(creationTime, loginId);
                requestDetails.put("admp.workflow.notification.macros.requestor", requestObject.getFirstValue("AaaUser", "FULL_NAME"));
                requestDetails.put("admp.workflow.notification.macros.createtime", createdTime);
                requestDetails.put("admp.workflow.notification.macros.subject", requestObject.getFirstValue(WFRuleConstants.ADSMRequestDetails, "SUBJECT"));
                requestDetails.put("admp.workflow.notification.macros.description", requestObject.getFirstValue(WFRuleConstants.ADSMRequestDetails, "DESCRIPTION"));
                // A cancelled request reports the canceled workflow status and uses the canceled
                // resource key as its status text, whatever its stored workflow status.
                if(((Integer)requestObject.getFirstValue(WFRuleConstants.ADSMRequests, "STATUS")).intValue() != WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CANCELLED) {
                    requestDetails.put("WFStatus",requestObject.getFirstValue(WFRuleConstants.ADSMRequests, "WORKFLOW_STATUS"));
                    requestDetails.put("admp.workflow.notification.macros.workstatus",requestObject.getFirstValue(WFRuleConstants.ADSMWorkFlowStatus, "WORKFLOW_STATUS_NAME"));
                } else {
                    requestDetails.put("WFStatus",WorkFlowUtil.WORKFLOW_STATUS_CANCELED);
                    requestDetails.put("admp.workflow.notification.macros.workstatus","admp.workflow.view_request.workflow_status.canceled");
                }
                Integer wfStatus =  (Integer) requestObject.getFirstValue(WFRuleConstants.ADSMRequests, "NEXT_WORKFLOW_STATUS");
                // Negative values are clamped, so -1 is stored as 0.
                requestDetails.put("nextWorkflowStatus", Math.max(0,wfStatus.intValue()));
                requestDetails.put("admp.workflow.notification.macros.status", requestObject.getFirstValue(WFRuleConstants.ADSMRequestStatus,"STATUS_NAME"));

                // The same view link serves two macro keys.
                requestDetails.put("admp.workflow.notification.macros.executelink",WFNotificationMacro.getRequestLink(requestId,rb));

                requestDetails.put("admp.workflow.notification.macros.request_link_macro",WFNotificationMacro.getRequestLink(requestId,rb));

                // The expiry macro exists only when the request has an expiry time.
                if(expiryTime != null) {
                    requestDetails.put("admp.workflow.notification.macros.expire.time", WorkFlowUtil.getExpireTimeDetails(expiryTime,requestId,rb).optString("forMailExpiryTime"));
                }


            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return requestDetails;
    }

	/**
	 * Resource key of the link text used in getRequestLink.
	 */
	private static final String VIEW_REQUEST = "admp.workflow.notification.macros.view_request";

	/**
	 * Describes only the first action of the request, taken from the policy details for
	 * policy-based requests; there is no try block, so a request that yields no actions throws
	 * instead of returning.
	 */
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

		HashMap singleAction = multipleActions.get(0);
		actionDetailsMap.put("admp.workflow.notification.macros.actioname", (String) singleAction.get("WF_ACTION_NAME"));
		actionDetailsMap.put("admp.workflow.notification.macros.actiontile", (String) singleAction.get("WF_ACTION_TITLE"));
		// Monitor task and action IDs are added only when the action has a monitor task;
		// getUserDetails and getEachUserDetails return empty maps without them.
		if (singleAction.get("REQ_MONITOR_TASK_ID") != null) {
			actionDetailsMap.put("REQ_MONITOR_TASK_ID", (Long) singleAction.get("REQ_MONITOR_TASK_ID"));
			actionDetailsMap.put("REQ_ACTION_ID", wfViewRequest.getRequestAction((Long) singleAction.get("REQ_MONITOR_TASK_ID")));
		}
		actionDetailsMap.put("REQUEST_MODE", wfViewRequest.getRequestMode());
		if (singleAction.containsKey("MultipleInputs")) {
			ArrayList<HashMap> multipleInputs = (ArrayList<HashMap>) singleAction.get("MultipleInputs");
			for (HashMap hash : multipleInputs) {
				// Only the first templateCategoryId input is used, parsed as a Long.
				if (hash.get("VARIABLE_NAME").equals("templateCategoryId")) {
					actionDetailsMap.put("TEMPLATE_CATEGORY_ID", Long.parseLong((String) hash.get("VALUE")));
					break;
				}
			}
		}
		return actionDetailsMap;

	}

	/**
	 * Returns one map per action row of the request, looking up each action's name with its own
	 * query; the action ID is stored under the localized text of the reqaction key, and the
	 * connection is closed in all cases.
	 */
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
			query.addJoin(new Join(WFRuleConstants.ADSMRequestDetails, WFRuleConstants.ADSMRequestActionDetails, new String[] { "REQUEST_ID" }, new String[] { "REQUEST_ID" }, 2));
			Criteria criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestDetails, "REQUEST_ID"), requestId, 0);
			query.setCriteria(criteria);
			dataSet = relAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				HashMap singleAction = new HashMap();
				Long requestActionId = (Long) dataSet.getValue("REQUEST_ACTION");
				singleAction.put(rb.getString("admp.workflow.notification.macros.reqaction"), requestActionId);
				SelectQuery q = new SelectQueryImpl(Table.getTable(WFRuleConstants.ADSMWorkFlowActions));
				q.addSelectColumn(Column.getColumn(null, "*"));
				Criteria c = new Criteria(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions, "WF_ACTION_ID"), requestActionId, 0);
				q.setCriteria(c);
				DataObject dObj = DataAccess.get(q);
				if (!dObj.isEmpty()) {
					singleAction.put("WF_ACTION_NAME", dObj.getFirstValue(WFRuleConstants.ADSMWorkFlowActions, "WF_ACTION_NAME"));
					// The title is filled with WF_ACTION_NAME as well.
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

	/**
	 * Builds the action list from the request's task set DataObject: one map per monitor task,
	 * with action name, sub-category, class and inputs only when the action row is found; failures
	 * are logged and return what was built.
	 */
	public static ArrayList<HashMap> getRequestActionDetails(Long requestId) {
		ArrayList<HashMap> multipleActions = new ArrayList<HashMap>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"), requestId, 0);
			DataObject dataObject = AutomationUtil.getWFRequestDO(requestId, criteria);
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

	/**
	 * Builds an HTML anchor to the request view page; returns "" when requestId is null or any
	 * step fails, e.g. when the connect.protocol property is unset.
	 */
	public static String getRequestLink(Long requestId, AdventNetResourceBundle rb) {
		String viewRequestElement = "";
		try {

			InetAddress addr = InetAddress.getLocalHost();
			String hostname = addr.getHostName();
			String protocol = System.getProperty("connect.protocol");

			String portNum = "";
			if (protocol.equalsIgnoreCase("http")) {
				portNum = System.getProperty("http.port");
			} else {
				portNum = System.getProperty("https.port");
			}
			String localfile = "#/workflow/myrequests/viewrequest?WFRequestId=" + String.valueOf(requestId);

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
                // A cluster load balancer URL wins over a virtual host name, which wins over the
                // configured load balance URL; the local host name is used only when all are
                // empty.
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

	/**
	 * Copies AUDIT_ID and OBJECT_ID of every audit object row into the arrays in the same order;
	 * leaves them unchanged when auditDO is null or empty.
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
		auditDO = (DataObject) ids.get("auditDO");
		initAuditIds();
		storageDir = (String) ids.get("storageDir");
		list = (Hashtable) ids.get("list");
		isWorkFlow = (Boolean) ids.get("isWorkFlow");
		domainName = (String) ids.get("domainName");
		requestId = (Long) ids.get("requestId");
		triggerId = (Long) ids.get("triggerId");
		adsmWorkFlowStatusID = (Long) ids.get("adsmWorkFlowStatusID");
		// Keeps audit_info non-null so getIds always returns a map for it.
		if(ids.get("audit_info")!=null) {
			audit_info= (HashMap) ids.get("audit_info");
		}
		else {
			audit_info=new HashMap();
		}
		baseTableName = WorkFlowUtil.getDetailsTableName(requestId);
		
		ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
		customAttribMap = ReportAttributeHandler.getCustomAttribForReport(objectClass);
		// Each base table selects its name column and its standard attribute list; both lookup
		// maps are rebuilt afterwards from these lists.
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

	/**
	 * When two rows share an LDAP name, the later row replaces the earlier one.
	 */
	private HashMap getAttribLdapVsDetails(List<Hashtable> attributeDetailsList) {
		HashMap ldapVsDetails = new HashMap();
		for (Hashtable attribDetails : attributeDetailsList) {
			String ldapName=(String) attribDetails.get("ATTRIB_LDAP_NAME");
			ldapVsDetails.put(ldapName,attribDetails);
		}
		return ldapVsDetails;
	}

	/**
	 * User mail ID and mobile number parsing is not needed here, so these overrides do nothing.
	 */
	@Override
	public void parseMacroUserNotificationMaildIds(JSONObject userMailContent, Long loginId) {

	}

	@Override
	public void parseMacroUserNotificationMaildIds(JSONObject userVsMailIds, Long loginId, ArrayList<Long> objectIds) {

	}

	@Override
	public void parseMacroManagerNotificationMaildIds(JSONObject userMailContent, Hashtable<String, ArrayList<String>> mangerVsUsers, Long loginId, ArrayList<String> userwithnomanagerlist) {
		MgmtNotificationMacro listener = new MgmtNotificationMacro();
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
		return parseMacroForAdmin( message,  rb,  loginId, customLdapNames ,  isHTMLEscape);
	}

	@Override
	public String parseMacroForAdminWithTable(AdventNetResourceBundle rb, Long loginId,ArrayList<String> customLdapNames,ArrayList<Long> objectIds) {
		
		// Maps each localized label back to its macro key, so a column requested by its label
		// finds the value stored under the key.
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
			// A column that is not a known label shows the attribute's display name when one
			// exists, and marks that details-table values are needed.
			if(rbKeyMap.get(ldapName)== null){
				if (attribLdapVsDetails.containsKey(ldapName)) {
					Hashtable ldapHash=attribLdapVsDetails.get(ldapName);
					String ldapDispName= (String) ldapHash.get("ATTRIB_DISP_NAME");
					if(ldapDispName != null && !ldapDispName.isEmpty()) {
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
			tableString=tableString+"<th>"+ldapName+"</th>";
		}
		tableString=tableString+"</tr>";
		
		try {
			// Row cells use the requested names as given, not the display names written into the
			// headings.
			ArrayList<String> customLdapNamesDup = (ArrayList<String>) customLdapNames.clone();
			// Needs actionDetails already loaded; otherwise the per-object map is empty and the
			// table has headings only.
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
					// With a non-empty object ID list, objects whose objectId property is not in
					// it are skipped.
					if (objectIds != null && !objectIds.isEmpty() && !objectIds.contains(hash.get("objectId"))) {
						continue;
					}
					tableString=tableString+"<tr>";
					for (Object key : customLdapNamesDup) {
						String ldapValue = null;
						Object rbKey = rbKeyMap.get(key);
						if (rbKey == null) {
							rbKey = key;
						}
						// A cell value comes from the object's own properties first, then from the
						// request's macros.
						if (hash.containsKey(rbKey)) {
							ldapValue = hash.get(rbKey).toString();
						} else if (requestDetails.containsKey(rbKey)) {
							ldapValue = requestDetails.get(rbKey).toString();
						} else {
							if (userVsLDAPProps.containsKey(userName)) {
								Properties props = userVsLDAPProps.get(userName);
								if (props.get(rbKey) != null) {
									ldapValue = (String) props.get(rbKey);
								}
							} 
						}
						// Missing or empty values show "-"; other values are HTML-escaped before
						// insertion.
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
        // Headings follow the same label and display-name rules as the admin table.
        for (String ldapName : customLdapNames) {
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
                    if (objectIds != null && !objectIds.isEmpty() && (!objectIds.contains(hash.get("objectId")) || !userList.contains(objectId))) {
                        continue;
                    }
                    for (Object key : customLdapNamesDup) {
                        String ldapValue = null;
                        Object rbKey = rbKeyMap.get(key);
                        if(rbKey == null){
                            rbKey = key;
                        }
                        // Cell lookup order matches the admin table: object properties, then
                        // request macros.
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
                            tableString += "<td align=\"center\">"+EscapeUtil.htmlEscape(ldapValue)+"</td>";
                        } else {
                            tableString += "<td align=\"center\">-</td>";
                        }
                    }
                    tableString += "</tr>";
                }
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
            if (requestDetails.isEmpty()) {
                parseMacros(requestId, rb, loginId);
            }
            wfNotificationTypeId = NotificationConstants.MAIL_TYPE_ID;
            HashMap userProperties = parseMacrosForUser(message, requestId, rb, loginId, false, this.getIds(),customLdapNames);
            if (userProperties != null) {
                // Also sets isUserModification and the object class range, and may rename the
                // password entry in customLdapNames.
                HashMap userProps = getUserDetails(actionDetails, rb, requestDetails, getIds(), customLdapNames);
                this.fillPropsFromDetailsTable(customLdapNames, userProps, getGuidList(userList), loginId);
                // Computed before userList may be replaced below; three users give "-,-,-".
                String emptyValue = String.join(",", Collections.nCopies(userList.size(), "-"));
                customLdapNames.forEach(ldapName -> {
                    if (!userProps.containsKey(ldapName) || userProps.get(ldapName).toString().isEmpty()) {
                        userProps.put(ldapName, emptyValue);
                    }
                });
                HashMap mgmtProps = new HashMap();
                HashMap prop = new HashMap();
                Hashtable<String, Long> instantTaskHash = WFAssigneeMacroHandler.getRequestInstantTaskDetails(requestId);
                Long actionId = instantTaskHash.get("WF_ACTION_ID");
                objIds = new ArrayList();
                if (actionId.equals(WorkFlowUtil.CREATE_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.CREATE_GROUP_ACTION_ID)
                        || actionId.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID)
                        || actionId.equals(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) || actionId.equals(WorkFlowUtil.MODIFY_GROUP_ACTION_ID)
                        || actionId.equals(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) || actionId.equals(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE)
                        || actionId.equals(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID)) {
                    // Outside a workflow, userList holds object index IDs whose rows are fetched
                    // here to map them to UNIQUE_ID keys later.
                    if (!isWorkFlow) {
                        Criteria criteria = new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_ID"), userList.toArray(), 8);
                        criteria = criteria.and(new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_TYPE"), 2, 0));
                        dataObject = CommonUtil.getPersistence().get("FcBulkUserSingleVals", criteria);
                    } else if (isWorkFlow && (actionId.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID)
                            || actionId.equals(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) || actionId.equals(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE))) {
                        // In a workflow, modify actions swap the GUIDs in userList for their
                        // object index IDs.
                        objIds = WFNotificationMacro.getrequestIdVsObjectId(requestId, userList, actionDetails, actionId, false);
                        userList = new ArrayList();
                        userList = objIds;
                    }
                }
                // The first user's properties decide whether the Manager macro must be taken from
                // the manager argument.
                if (userList != null && !userList.isEmpty() && userProperties.containsKey(userList.get(0))) {
                    prop = (HashMap) userProperties.get(userList.get(0));
                }
                // The Manager macro is set when that user has no usable manager value, or always
                // for O365 actions; O365 uses the argument as given, others reduce a DN to a name,
                // and an empty argument leaves "-".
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
                    // A blank or "-" Manager entry is removed from the user's properties so it is
                    // not merged over the value just set.
                    if (prop.containsKey("admp.workflow.notification.macros.Manager") && (prop.get("admp.workflow.notification.macros.Manager").equals("") || prop.get("admp.workflow.notification.macros.Manager").equals("-"))) {
                        prop.remove("admp.workflow.notification.macros.Manager");
                    }
                    mgmtProps.put("admp.workflow.notification.macros.Manager", managerName);
                }
                for (String userOjectId : userList) {
                    // For non-workflow layout actions the user key is an object index ID and is
                    // translated to the UNIQUE_ID keying userProperties.
                    if (!(isWorkFlow)
                            && (actionId.equals(WorkFlowUtil.CREATE_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.CREATE_GROUP_ACTION_ID)
                            || actionId.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID)
                            || actionId.equals(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) || actionId.equals(WorkFlowUtil.MODIFY_GROUP_ACTION_ID)
                            || actionId.equals(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) || actionId.equals(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE))) {
                        Long userObjectID = Long.parseLong(userOjectId);
                        Row userRow = dataObject.getRow("FcBulkUserSingleVals", new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_ID"), userObjectID, 0));
                        userOjectId = Long.toString((Long) userRow.get("UNIQUE_ID"));
                    }
                    HashMap hash = (HashMap) userProperties.get(userOjectId);
                    // Merge rule: an empty value never overwrites an existing one, and a different
                    // value is appended with ","; e.g. "Sales" then "HR" gives "Sales,HR", and a
                    // later "Sales" compared with "Sales,HR" gives "Sales,HR,Sales".
                    for (Object key : hash.keySet()) {
                        String ldapValue = hash.get((String) key).toString();
                        if (mgmtProps.get((String) key) != null && ldapValue.equals("")) {
                            continue;
                        }
                        if (mgmtProps.get((String) key) != null && !mgmtProps.get((String) key).equals(ldapValue)) {
                            ldapValue = mgmtProps.get((String) key).toString() + "," + ldapValue;
                        }
                        mgmtProps.put((String) key, ldapValue);
                    }
                }
                // The subject is substituted without escaping and the message with HTML escaping,
                // both in the order request, action, joined values, flat values.
                if ((subject != null) && !(subject.equals(""))) {
                    subject = StrUtil.replaceMacros(requestDetails, subject, rb);
                    subject = StrUtil.replaceMacros(actionDetails, subject, rb);
                    subject = StrUtil.replaceMacros(mgmtProps, subject, rb);
                    if (!userProps.isEmpty()) {
                        subject = StrUtil.replaceMacros(userProps, subject, rb);
                    }
                }
                if ((message != null) && !(message.equals(""))) {
                    message = StrUtil.replaceMacrosWithHTMLEscape(requestDetails, message, rb);
                    message = StrUtil.replaceMacrosWithHTMLEscape(actionDetails, message, rb);
                    message = StrUtil.replaceMacrosWithHTMLEscape(mgmtProps, message, rb);
                    if (!userProps.isEmpty()) {
                        message = StrUtil.replaceMacrosWithHTMLEscape(userProps, message, rb);
                    }
                }
                ArrayList<Long> objectIdslist = new ArrayList<>();
                Hashtable objectGuid = new Hashtable();
                // Creation actions key audit objects by USER_INDEX, the folder permission action
                // by the GUID found in its permission map, and other actions by OBJECT_GUID.
                if (auditDO != null) {
                    Long objectId = 0L;
                    String OBJECT_GUID = "";
                    if (actionId.equals(WorkFlowUtil.ADD_FOLDER_PERMISSION_ACTION_ID)) {
                        if (actionDetails.containsKey("REQ_MONITOR_TASK_ID")) {
                            reqMonitorTaskId = (Long) actionDetails.get("REQ_MONITOR_TASK_ID");
                        }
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
                            OBJECT_GUID = String.valueOf(auditObjrow.get("USER_INDEX"));
                        } else if (!actionId.equals(WorkFlowUtil.ADD_FOLDER_PERMISSION_ACTION_ID)) {
                            OBJECT_GUID = (String) auditObjrow.get("OBJECT_GUID");
                        }
                        objectGuid.put(OBJECT_GUID, objectId);
                        objectIdslist.add(objectId);
                    }
                }
                // These keys are added only when audit rows produced entries.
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

@Override
public void parseMacroManagerMaildIds(JSONObject userMailContent, Hashtable<String,ArrayList<String>> managerVsUsers, AdventNetResourceBundle rb, Long loginId,HashSet<String> customLdapNames, ArrayList<String> userwithnomanagerlist)
{
    try
    {
        ArrayList<String> objectsGUID = new ArrayList<String>();
        Hashtable<String, Long> objectguidVsobjId = new Hashtable<String, Long>();
        ArrayList<String> objectsName = new ArrayList<String>();
        ArrayList<String> managerNameList = new ArrayList<String>();
        ArrayList<String> managerDNList = new ArrayList<String>();
        Hashtable<String,String> userNmeVsObjectId = new Hashtable<String,String>();
        // Empties the caller's list in place before it is refilled.
        userwithnomanagerlist.removeAll(userwithnomanagerlist);
        MgmtNotificationMacro listener = new MgmtNotificationMacro();
        wfNotificationTypeId = NotificationConstants.MAIL_TYPE_ID;
        Hashtable<String, Long> instantTaskHash= WFAssigneeMacroHandler.getRequestInstantTaskDetails(requestId);
        Long actionId = instantTaskHash.get("WF_ACTION_ID");
        if(requestDetails.isEmpty())
        {
            parseMacros(requestId, rb, loginId);
        }
        HashMap userProperties =  parseMacrosForUser(null,requestId,rb,loginId,false,getIds(),customLdapNames);
        if(userProperties!=null && userProperties.size()!=0)
        {
        
            Iterator ite=userProperties.keySet().iterator();
            while(ite.hasNext())
            {
                
                ArrayList<String> userList = new ArrayList<String>();
                String userObjectIdStr = (String)ite.next();
                if(Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(actionId))//Office 365 management actions
                {
                    HashMap managerDetails =  new HashMap();
                    String managerMailId = "";
                    HashMap mgmtProps= (HashMap) userProperties.get(userObjectIdStr);
                    // A usable Manager value is resolved in the O365 user and group tables; the
                    // resolved display name becomes the grouping key and the object's Manager
                    // value.
                    if(mgmtProps.containsKey("admp.workflow.notification.macros.Manager") && !mgmtProps.get("admp.workflow.notification.macros.Manager").equals("") && !mgmtProps.get("admp.workflow.notification.macros.Manager").equals("-"))
                    {
                        getO365ManagerDetails(managerDetails, mgmtProps, actionId);
                        String manager = (String) managerDetails.get("manager");
                        managerMailId = (String) managerDetails.get("managerMailId");
                        mgmtProps.put("admp.workflow.notification.macros.Manager",managerDetails.get("manager"));
                        if(managerVsUsers.containsKey(manager))
                        {
                            userList = managerVsUsers.get(manager);
                            userList.add(userObjectIdStr);
                        }
                        else
                        {
                            userList.add(userObjectIdStr);
                            managerVsUsers.put(manager,userList);
                        }

                    }
                    else
                    {
                        userwithnomanagerlist.add(userObjectIdStr);
                    }
                    // The manager's mail ID is stored under the lower-cased manager name.
                    if(mgmtProps.containsKey("admp.workflow.notification.macros.Manager") && !managerMailId.equalsIgnoreCase("") && !managerMailId.equalsIgnoreCase("-")){
                        userMailContent.put(((String)mgmtProps.get("admp.workflow.notification.macros.Manager")).toLowerCase(),managerMailId);
                    }
                }
                if(actionId.equals(WorkFlowUtil.CREATE_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.CREATE_GROUP_ACTION_ID) || actionId.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.CREATE_GROUP_ACTION_ID) || actionId.equals(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) || actionId.equals(WorkFlowUtil.MODIFY_GROUP_ACTION_ID)||actionId.equals(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID))
                {
                
                    // Modify actions look up the objects' GUIDs in the bulk index table for the
                    // later name lookup.
                    if(actionId.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.MODIFY_GROUP_ACTION_ID))
                    {
                        Criteria crit = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"), userObjectIdStr, 0);
                        DataObject obj = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails", crit);
                        Iterator it = obj.getRows("FcBulkObjectIndexDetails");
                        while(it.hasNext())
                        {
                            Row row = (Row) it.next();
                            objectsGUID.add(String.valueOf(row.get("OBJECT_GUID")));
                        }
                    }
                    else
                    {
                        // Create actions read the planned manager DN of each object from
                        // FcBulkUserManagerVals.
                        Criteria crit = new Criteria(Column.getColumn("FcBulkUserManagerVals", "OBJECT_INDEX_ID"),userObjectIdStr,0);
                        crit = crit.and(new Criteria(Column.getColumn("FcBulkUserManagerVals", "OBJECT_INDEX_TYPE"),2,0));

                        DataObject obj = CommonUtil.getPersistence().get("FcBulkUserManagerVals", crit);
                        Iterator it = obj.getRows("FcBulkUserManagerVals");
                        while(it.hasNext())
                        {
                            Row row = (Row) it.next();
                            // Objects with a non-empty manager other than "-" are grouped under
                            // that DN; others go to the no-manager list, and every distinct DN
                            // read, even an empty one, is recorded for the mail lookup.
                            if(!(String.valueOf(row.get("MANAGER")).isEmpty()) && !(String.valueOf(row.get("MANAGER")).equalsIgnoreCase("")) && String.valueOf(row.get("MANAGER")) != null && !String.valueOf(row.get("MANAGER")).equals("-"))
                            {
                                if(managerVsUsers.containsKey(String.valueOf(row.get("MANAGER"))))
                                {
                                    userList = managerVsUsers.get(String.valueOf(row.get("MANAGER")));
                                    userList.add(userObjectIdStr);
                                }
                                else
                                {
                                    userList.add(userObjectIdStr);
                                    managerVsUsers.put(String.valueOf(row.get("MANAGER")),userList);
                                }
                            }
                            else
                            {
                                userwithnomanagerlist.add(userObjectIdStr);
                            }
                            if(!managerDNList.contains(String.valueOf(row.get("MANAGER"))))
                            {
                                managerDNList.add(String.valueOf(row.get("MANAGER")));
                            }
                        }
                    }
                }
                else
                {
                    // Other actions treat the key itself as a GUID; CSV-template and attribute
                    // modifications convert their keys below.
                    objectsGUID.add(userObjectIdStr);
                }
            }
            // Turns the collected object index IDs into GUIDs of users with IS_DELETED 1, keeping
            // a GUID-to-index map so names can be mapped back to index IDs.
            if(actionId.equals(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE))
            {
                DataSet dataSet = null;
                Connection connection = null;
                RelationalAPI relAPI = null;
                Table baseTable = Table.getTable("FcBulkObjectIndexDetails");
                SelectQuery query = new SelectQueryImpl(baseTable);
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "*"));
                query.addSelectColumn(Column.getColumn("FcBulkObjectIndexDetails", "*"));                                
                query.addJoin(new Join("FcBulkObjectIndexDetails","FcBulkUserSingleVals",
                new String[]{"OBJECT_INDEX_ID"}, new String[]{"OBJECT_INDEX_ID"},1));
                query.addJoin(new Join("FcBulkUserSingleVals","ADSMUserGeneralDetails",
                new String[]{"SAM_ACCOUNT_NAME"}, new String[]{"SAM_ACCOUNT_NAME"},1));
                Criteria criteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"),1, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"),objectsGUID.toArray(), 8)); 
                query.setCriteria(criteria);
                objectsGUID = new ArrayList<String>();
                relAPI = RelationalAPI.getInstance();
                try 
                {
                    connection = relAPI.getConnection();
                    dataSet = relAPI.executeQuery(query, connection);
                    while(dataSet.next())
                    {
                        Long OBJECT_INDEX_ID = (Long)dataSet.getValue("OBJECT_INDEX_ID");
                        String OBJECT_GUID = (String)dataSet.getValue("OBJECT_GUID");
                        objectguidVsobjId.put(OBJECT_GUID,OBJECT_INDEX_ID);
                        if(!objectsGUID.contains(dataSet.getValue("OBJECT_GUID")))
                        {
                            objectsGUID.add(String.valueOf(dataSet.getValue("OBJECT_GUID")));
                        }
                    }
                } 
                catch (Exception e) 
                {
                    e.printStackTrace();
                }
                finally 
                {
                    DBUtil.closeDataSetAndConnection(dataSet, connection);
                }
            }
            // Attribute modifications turn the collected USER_INDEX values into user GUIDs for
            // this monitor task.
            if(actionId.equals(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID)){ 
                Long reqMonitorTaskId =0L;
                if(actionDetails.containsKey("REQ_MONITOR_TASK_ID")){
                    reqMonitorTaskId = (Long)actionDetails.get("REQ_MONITOR_TASK_ID"); 
                }           
                Table baseTable = Table.getTable("ADSMUserGeneralDetails");
                SelectQuery query = new SelectQueryImpl(baseTable);
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "*"));
                query.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes", "*"));
                query.addSelectColumn(Column.getColumn("ReqMonitorTaskCSVImportResult","*"));
                query.addSelectColumn(Column.getColumn("ADSMReqMonitorTask","*"));
                query.addJoin(new Join("ADSMUserGeneralDetails","ADSMAUNamingAttributes",
                new String[]{"SAM_ACCOUNT_NAME"}, new String[]{"SAM_ACCOUNT_NAME"},2));
                query.addJoin(new Join("ADSMAUNamingAttributes","ReqMonitorTaskCSVImportResult",
                new String[]{"USER_CREATION_ID"}, new String[]{"USER_CREATION_ID"},2));
                query.addJoin(new Join("ReqMonitorTaskCSVImportResult","ADSMReqMonitorTask",
                new String[]{"REQ_MONITOR_TASK_ID"},new String[]{"REQ_MONITOR_TASK_ID"},2));
                Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTask","REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX"),objectsGUID.toArray(), 8)); 
                criteria = criteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails","IS_DELETED"),1, 0));
                query.setCriteria(criteria);
                objectsGUID = new ArrayList<String>();
                DataObject dataobj = CommonUtil.getPersistence().get(query);
                Iterator it = dataobj.getRows("ADSMUserGeneralDetails");
                while(it.hasNext())
                {
                    Row row =(Row)it.next();
                    objectsGUID.add(String.valueOf(row.get("OBJECT_GUID")));
                }

            }
        }
        boolean isCheckAllObjects = false;     // true for OU, group and computer objects
        if(baseTableName !=null && (baseTableName.equals("ADSMOUDetails") || baseTableName.equals("ADSMGroupGeneralDetails") || baseTableName.equals("ADSMComputerGeneralDetails"))){
            isCheckAllObjects = true;
        }
        else
        {
            isCheckAllObjects = false;
        }
        // Managers known by DN or name so far get their mail IDs looked up first.
        if(!managerDNList.isEmpty() || !managerNameList.isEmpty())
        {
            listener.getManagerEmailIds(managerNameList, managerDNList, domainName, userMailContent,isCheckAllObjects,loginId);           
        }
        // Reads names of the collected objects from the base table; each name maps to its GUID, or
        // to its object index ID for CSV-template modifications.
        if(objectsGUID.size()!=0)
        {
            Criteria crit = new Criteria(Column.getColumn(baseTableName, "OBJECT_GUID"), objectsGUID.toArray(new String[objectsGUID.size()]), 8);
            DataObject userDO = CommonUtil.getPersistence().get(baseTableName,crit);
            if(!userDO.isEmpty())
            {
                Iterator ite = userDO.getRows(baseTableName);
                while(ite.hasNext())
                {
                    Row row = (Row) ite.next();
                    String objName = row.get(columnName).toString();
                    objectsName.add(objName);
                    if(actionId.equals(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE))
                    {
                        userNmeVsObjectId.put(objName,String.valueOf(objectguidVsobjId.get(row.get("OBJECT_GUID"))));
                    }
                    else
                    {
                        userNmeVsObjectId.put(objName,(String) row.get("OBJECT_GUID"));
                    }
                }    
            }
            // Lets the listener find managers of the named objects and their mail IDs; the
            // O365Users table is skipped.
            if(!objectsName.isEmpty() && baseTableName != null && !baseTableName.equals("O365Users")){
                listener.setManagersForUser(managerNameList, managerDNList, managerVsUsers, objectsName, domainName.toString(),userNmeVsObjectId, userwithnomanagerlist ,baseTableName,columnName,(long)0);
                listener.getManagerEmailIds(managerNameList, managerDNList, domainName, userMailContent,isCheckAllObjects,loginId);
            }
        }
    }
    catch(DataAccessException e)
    {
          throw new RuntimeException(e);  
    }
    catch(Exception e)
    {
     throw new RuntimeException(e);  
    }
}

@Override
public JSONObject parseMacroForUserNotification(String subject,String message, AdventNetResourceBundle rb, Long loginId,HashSet<String> customLdapNames, JSONObject userVsMailId)
{
    return parseMacroForUserNotification(subject, message, rb, loginId, customLdapNames, userVsMailId,null,null);
}

@Override
public JSONObject parseMacroForUserNotification(String subject,String message, AdventNetResourceBundle rb, Long loginId,HashSet<String> customLdapNames, JSONObject userVsMailId, ArrayList<Long> objectIds)
{
    return parseMacroForUserNotification(subject, message, rb, loginId, customLdapNames, userVsMailId,objectIds,null);
}

    @Override
    public JSONObject parseMacroForUserNotification(String subject, String message, AdventNetResourceBundle rb, Long loginId, HashSet<String> customLdapNames, JSONObject userVsMailId, ArrayList<Long> objectIds, Hashtable managerVsUsers) {
        JSONObject userMailContent = new JSONObject();
        Long reqMonitorTaskId = 0L;
        try {
            if (requestDetails.isEmpty()) {
            	parseMacros(requestId, rb, loginId);
            }
            wfNotificationTypeId = NotificationConstants.MAIL_TYPE_ID;
            Hashtable<String, Long> instantTaskHash = WFAssigneeMacroHandler.getRequestInstantTaskDetails(requestId);
            Long actionId = instantTaskHash.get("WF_ACTION_ID");
            HashMap userProperties = parseMacrosForUser(message, requestId, rb, loginId, false, getIds(), customLdapNames);
            if (userProperties != null) {
                for (Object key : userProperties.keySet()) {
                    JSONObject mailContent = new JSONObject();
                    // CSV-template modifications also record the user index ID the key stands for.
                    if(actionId.equals(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE)) {
                    	mailContent.put("userIndexId", key);
                    }
                    ArrayList keys=new ArrayList();
                    keys.add(key);
                    HashMap mgmtProps = (HashMap) userProperties.get((String)key);
                    // The name is read before the fill, which can remove a blank user-name entry.
                    String name=(String)mgmtProps.get("jsp.login.user_name");
                    fillPropsFromDetailsTable(customLdapNames, mgmtProps, name, loginId);
                    // Same rule as in parseMacrosAdmin: fill "-" for missing names, then copy the
                    // first usable value whose localized key text equals the name.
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
                      // Rebuilt for every object from all audit rows, so each mail carries the
                      // same map.
                      Hashtable objectGuid=new Hashtable();
                    Long objectId = 0L;
					String OBJECT_GUID="";
                    if (auditDO != null) {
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
                        	// Group modification switches the baseTableName and columnName fields,
                        	// and the switch persists for later calls on this instance.
                        	if (actionId.equals(WorkFlowUtil.MODIFY_GROUP_ACTION_ID)) {
								baseTableName = "ADSMGroupGeneralDetails";
								columnName = "FULL_NAME";
                    		}
                            // Maps the object index ID key to its GUID; the key then carries that
                            // GUID into the manager lookup and the object_guid field.
                            ArrayList objIds = getrequestIdVsObjectId(requestId, keys, actionDetails, actionId, true);
                            if (!objIds.isEmpty()) {
                                key = objIds.get(0);
                            }                    }
                        // Actions other than creation and O365 read the manager DN from the base
                        // table by GUID and domain, keeping any Manager value the object already
                        // has.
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
                            if (!mgmtProps.containsKey("admp.workflow.notification.macros.Manager")) {
                                mgmtProps.put("admp.workflow.notification.macros.Manager", manager);
                                mgmtProps.remove("ManagerName");
                            }
                        } else {
                            // For creation and O365 actions, every manager whose listed users lack
                            // a usable Manager value (or any O365 action) sets this object's
                            // Manager macro; the last match wins.
                            if (managerVsUsers != null) {
                                Enumeration<String> managerElement = managerVsUsers.keys();
                                while (managerElement.hasMoreElements()) {
                                    String managers = managerElement.nextElement();
                                    ArrayList id = (ArrayList) managerVsUsers.get(managers);
                                    for (int i = 0; i < id.size(); i++) {
                                        HashMap prop = (HashMap) userProperties.get(id.get(i));
                                        if (prop != null && (!prop.containsKey("admp.workflow.notification.macros.Manager") || (prop.containsKey("admp.workflow.notification.macros.Manager") && (prop.get("admp.workflow.notification.macros.Manager").equals("") || prop.get("admp.workflow.notification.macros.Manager").equals("-")))) || Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(actionId)) {

                                            String managerName = "";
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
                    // Local copies keep the template unchanged for the next object.
                    String userSubject = subject;
                    String userMessage = message;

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
                    // Objects sharing a user name overwrite each other's entry; an object without
                    // a user name throws, which ends the loop and returns the entries made so far.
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
     * Finds the first UNIQUE_ID whose name column equals name, then fills from the details tables;
     * no match gives an empty ID list.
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
     * For each requested LDAP name not already in mgmtProps or requestDetails, finds its table and
     * column, reads those columns for the given UNIQUE_IDs, formats the values and merges them
     * into mgmtProps; failures are logged and leave mgmtProps partly filled.
     */
    public void fillPropsFromDetailsTable(HashSet<String> customLdapNames, HashMap mgmtProps, List<Long> guidList, Long loginId) {
        try {
            Map<String,List> tableColumnMap = new HashMap<>();
            Map<String,String> columnVsLdapMap = new HashMap<>();
            // A blank user name is dropped and replaced by requests for sAMAccountName and
            // userPrincipalName so the name can be refilled from the table; the caller's set is
            // changed in place.
            if (mgmtProps.get("jsp.login.user_name") != null && mgmtProps.get("jsp.login.user_name").equals("")) {
                customLdapNames.add("sAMAccountName");
                customLdapNames.add("userPrincipalName");
                mgmtProps.remove("jsp.login.user_name");
            }
            for(String ldapName : customLdapNames){
                if ((mgmtProps.containsKey(ldapName)) || requestDetails.containsKey(ldapName))
                    continue;
                String selectColumn = "", tableName = "";
                // Membership attributes are never read from the details tables.
                if ((ldapName.equalsIgnoreCase("memberOf") || ldapName.equalsIgnoreCase("member"))){
                    continue;
                }
                else if (customAttribLdapVsDetails.containsKey(ldapName)) {
                    Hashtable attribDetails = customAttribLdapVsDetails.get(ldapName);
                    selectColumn = (String) attribDetails.get("ATTRIB_COLUMN_NAME");
                    tableName = (String) attribDetails.get("TABLE_NAME");
                } else if (attribLdapVsDetails.containsKey(ldapName)) {
                    Hashtable attribDetails = attribLdapVsDetails.get(ldapName);
                    selectColumn = (String) attribDetails.get("ATTRIB_COLUMN_NAME");
                    tableName = (String) attribDetails.get("TABLE_NAME");
                }
                // Names with no attribute entry in either map are skipped.
                if(!tableName.equals("")){
                    if(!tableColumnMap.containsKey(tableName))
                        tableColumnMap.put(tableName, new ArrayList<>());
                    List<String> columnList = tableColumnMap.get(tableName);
                    columnList.add(selectColumn);
                    columnVsLdapMap.merge(selectColumn, ldapName, (oldValue, newValue) -> oldValue + ";" +newValue);//multiple ldaps can have same column name
                }
            }
            Map<Long, Map> guidVsProps = new HashMap<>();
            for(String tableName : tableColumnMap.keySet()){
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
                List<String> primaryColumns = td.getPrimaryKey().getColumnList();
                // O365Users rows are keyed by OBJECT_ID, all others by UNIQUE_ID; a table whose
                // primary key lacks that column is skipped.
                String guidColumn = tableName.equals("O365Users")?"OBJECT_ID":"UNIQUE_ID";
                if(!primaryColumns.contains(guidColumn))
                    continue;
                ArrayList tableColumns =  (ArrayList)td.getColumnNames();
                List<String> columnList = tableColumnMap.get(tableName);
                HashSet<String> selQueryColumns = new HashSet<>();
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
                Criteria crit = new Criteria(Column.getColumn(tableName, guidColumn), (Object) guidList.toArray(),  8);
                selectQuery.setCriteria(crit);
                for(String column : columnList){
                    // Only columns that the table definition really contains are selected.
                    if(tableColumns.contains(column)) {
                        selectQuery.addSelectColumn(Column.getColumn(tableName, column));
                        selQueryColumns.add(column);
                    }
                }
                // Primary key columns are always selected so each row's key can be read.
                for(String column : primaryColumns)
                    selectQuery.addSelectColumn(Column.getColumn(tableName, column));

                System.out.println("selectQuery : "+RelationalAPI.getInstance().getSelectSQL(selectQuery));

                DataObject userDO = CommonUtil.getPersistence().get(selectQuery);
                if (userDO.getRows(tableName) != null) {
                    java.util.Iterator iterator = userDO.getRows(tableName);
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        Long guid = (Long) row.get("UNIQUE_ID");
                        Map propsMap = guidVsProps.get(guid);
                        if ((propsMap == null) || (propsMap.isEmpty()))
                            propsMap = new HashMap();
                        guidVsProps.put(guid, propsMap);
                        for (String column : selQueryColumns) {
                            Object rowValue = row.get(column);
                            // A null column value becomes "-" before formatting; every LDAP name
                            // that shares the column gets the same value.
                            String ldapValue = "-";
                            if(rowValue != null)
                                ldapValue =  String.valueOf(rowValue);
                            String ldapNames = columnVsLdapMap.get(column);
                            for(String ldapName : ldapNames.split(";"))
                                propsMap.put(ldapName,getDateFormatedLdapValue(ldapName,ldapValue, loginId));
                        }
                        // When mgmtProps has no user name, SAM_ACCOUNT_NAME or else LOGON_NAME
                        // fills it, if that column was requested.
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
            // Values of several objects are joined with ","; the object read later comes first, so
            // values A then B give "B,A".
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

	@Override
	public JSONObject parseSMSMacroForUserNotification(String message,AdventNetResourceBundle rb,Long loginId,HashSet<String> customLdapNames, JSONObject userVsMobileNo){
		JSONObject userMailContent = new JSONObject();
		try {
			if(requestDetails.isEmpty())
	    	{
	    		parseMacros(requestId, rb, loginId);
	    	}
	    	this.wfNotificationTypeId = NotificationConstants.SMS_TYPE_ID;
	    	HashMap userProperties = parseMacrosForUser(message,requestId, rb, loginId, false, getIds(), customLdapNames);
			if(userProperties != null) {
				Iterator ker = userProperties.keySet().iterator();
				while(ker.hasNext()) {
					Object userIndex = ker.next();
					HashMap mgmtProps = (HashMap)userProperties.get(userIndex);
					// Same fill-and-copy rule for requested names as in the mail variant.
					for(String ldapName : customLdapNames) {
						if(!mgmtProps.containsKey(ldapName) || mgmtProps.get(ldapName).toString().isEmpty()) {
							mgmtProps.put(ldapName, "-");
						}
						Iterator itr = mgmtProps.keySet().iterator();
						while(itr.hasNext()) {
							String mgmtPropKey = itr.next().toString();
							String macro = rb.getString(mgmtPropKey);
							String value =  mgmtProps.get(mgmtPropKey).toString();
							if(ldapName.equals(macro) && (value != null && !(value.isEmpty()) && !(value.equals("-")))) {
								mgmtProps.put(ldapName, value);
								break;
							}
						}
					}
					//--------------- To get the template content for particular resource ------------------------//
		    		String userMessage = message;
		    		if(userMessage != null && !(userMessage.equals("")))
		    		{
		    			userMessage = StrUtil.replaceMacros(this.requestDetails, userMessage, rb);
		    			//replacing macros of the actions related properties
		    			userMessage = StrUtil.replaceMacros(this.actionDetails, userMessage, rb);
		    			//replacing the macros of the object's properties
		    			userMessage = StrUtil.replaceMacros(mgmtProps, userMessage, rb);
		    		}
		    		JSONObject templateJSON = new JSONObject();
		    		templateJSON.put("mobileNo", mgmtProps.get("mobile") != null ? mgmtProps.get("mobile").toString() : "");
		    		templateJSON.put("message", userMessage);
		    		userMailContent.put(mgmtProps.get("jsp.login.user_name").toString(), templateJSON);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return userMailContent;
	}

    @Override
    public void exportResults(Long loginId, String exportType,AdventNetResourceBundle rb, Long[] objectIds, String storageDir, String attachmentType) {//No I18N
        
        try {
        	Class classToInvoke = Class.forName("com.adventnet.sym.adsm.common.webclient.audit.HDTAuditReportListener");
            Constructor<AuditTask> constructor = classToInvoke.getConstructor(Integer.class);
            AuditTask listener = constructor.newInstance(7038);
            if( exportType .equalsIgnoreCase("PDF") || exportType.equalsIgnoreCase("HTML")){//No I18N
                exportType = exportType + "_summary";
            }
            if(objectIds != null){
               listener.exportReport(storageDir,attachmentType,exportType, loginId,objectIds,list,null);
            }else {
            	listener.exportReport(storageDir,attachmentType,exportType, loginId,this.objectIds,list,null);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String parseMacro(AdventNetResourceBundle rb, Long loginId, HashSet<String> customLdapNames) {
    	return null;
    }

    @Override
	public DataObject getAuditDO() {
		return auditDO;
	}

	@Override
	public Long getRequestId() {
		return requestId;
	}

	@Override
	public void getAndSetManagerDetails(Long loginId) {
		return;
		
	}

    @Override
	public JSONObject getObjectProperties() {
		return null;
	}

    @Override
	public boolean isAutomationAction() {
    	return false;
	}

	/**
	 * Converts between object GUIDs and object index IDs or user indexes of a monitor task: with
	 * isUsernameMacro false userList holds GUIDs and index IDs are returned, with true it holds
	 * index IDs and GUIDs are returned.
	 */
	public static ArrayList getrequestIdVsObjectId(Long requestId, ArrayList userList,HashMap actionDetails, Long actionId, Boolean isUsernameMacro) throws DataAccessException 
	{
		ArrayList<String> objIds = new ArrayList<String>();
		ArrayList objGUIDS = new ArrayList();
		Long reqMonitorTaskId= 0L;
		if(actionDetails.containsKey("REQ_MONITOR_TASK_ID")) {
			reqMonitorTaskId = (Long) actionDetails.get("REQ_MONITOR_TASK_ID");
		}
       // Modify user and group actions read the bulk index table; with isUsernameMacro true only
       // the first list element is matched.
       if(actionId.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.MODIFY_GROUP_ACTION_ID))
       {
    	   Table baseTable = Table.getTable("ADSMReqMonitorTask");
    	   SelectQuery query = new SelectQueryImpl(baseTable);
    	   query.addSelectColumn(Column.getColumn("FcBulkObjectCreationDetails", "OBJECT_CREATION_ID"));
   		   query.addSelectColumn(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"));
   		   query.addSelectColumn(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_GUID"));
		   query.addJoin(new Join("ADSMReqMonitorTask", "ReqMonitorTaskCSVImportResult", new String[]{"REQ_MONITOR_TASK_ID"}, new String[]{"REQ_MONITOR_TASK_ID"}, 2));
		   query.addJoin(new Join("ReqMonitorTaskCSVImportResult", "FcBulkObjectCreationDetails", new String[]{"USER_CREATION_ID"}, new String[]{"OBJECT_CREATION_ID"}, 2));
		   query.addJoin(new Join("FcBulkObjectCreationDetails", "FcBulkObjectIndexDetails", new String[]{"OBJECT_CREATION_ID"}, new String[]{"OBJECT_CREATION_ID"}, 2));
		   Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL);
		   if(!isUsernameMacro){
			   criteria = criteria.and(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_GUID"), userList.toArray(), QueryConstants.IN));  
		   }else{
			   criteria = criteria.and(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"), userList.get(0), QueryConstants.EQUAL));  
		   } 
		   query.setCriteria(criteria);
		   DataObject dataobj = CommonUtil.getPersistence().get(query);
		   Iterator it = dataobj.getRows("FcBulkObjectIndexDetails");
		   while(it.hasNext())
		   {
			   Row row = (Row)it.next();
			   objIds.add(String.valueOf(row.get("OBJECT_INDEX_ID")).toString());
			   objGUIDS.add(String.valueOf(row.get("OBJECT_GUID")));
		   }
    	   
       }
       // CSV-template modifications match users with IS_DELETED equal to 1 and drop duplicates;
       // query failures are logged and leave the lists as built.
       if(actionId.equals(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE))
       {
    	   Table baseTable = Table.getTable("ADSMUserGeneralDetails");
           SelectQuery query = new SelectQueryImpl(baseTable);
           query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","*"));
           query.addSelectColumn(Column.getColumn("FcBulkObjectIndexDetails","*"));
		   query.addJoin(new Join("ADSMUserGeneralDetails", "FcBulkUserSingleVals", new String[]{"SAM_ACCOUNT_NAME"}, new String[]{"SAM_ACCOUNT_NAME"}, 1));
		   query.addJoin(new Join("FcBulkUserSingleVals", "FcBulkObjectIndexDetails", new String[]{"OBJECT_INDEX_ID"}, new String[]{"OBJECT_INDEX_ID"}, 1));
		   query.addJoin(new Join("FcBulkObjectIndexDetails", "ReqMonitorTaskCSVImportResult", new String[]{"OBJECT_CREATION_ID"}, new String[]{"USER_CREATION_ID"}, 1));
		   query.addJoin(new Join("ReqMonitorTaskCSVImportResult", "ADSMReqMonitorTask", new String[]{"REQ_MONITOR_TASK_ID"}, new String[]{"REQ_MONITOR_TASK_ID"}, 2));
		   Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL);
		   criteria = criteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails","IS_DELETED"), Integer.valueOf(1), QueryConstants.EQUAL));
		   if(!isUsernameMacro){
			   criteria = criteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails","OBJECT_GUID"), userList.toArray(), QueryConstants.IN));
		   }else{
			   criteria = criteria.and(new Criteria(Column.getColumn("FcBulkObjectIndexDetails","OBJECT_INDEX_ID"), userList.toArray(), QueryConstants.IN));  
		   }
		   query.setCriteria(criteria);
		   DataSet dataSet = null;
		   Connection connection = null;
		   RelationalAPI relAPI = null;
		   try{
			   	relAPI = RelationalAPI.getInstance();
				connection = relAPI.getConnection();
			   	dataSet = relAPI.executeQuery(query, connection);
			   	while(dataSet.next())
			   	{
			   		if(!objIds.contains(dataSet.getValue("OBJECT_INDEX_ID").toString()))
			   		{
			   			objIds.add(dataSet.getValue("OBJECT_INDEX_ID").toString());
			   		}
			   		if(!objGUIDS.contains(dataSet.getValue("OBJECT_GUID")))
			   		{
			   			objGUIDS.add(dataSet.getValue("OBJECT_GUID"));
			   		}
			   	}
		   }catch (Exception e) {
				  e.printStackTrace();
		   }finally {			
				DBUtil.closeDataSetAndConnection(dataSet, connection);
				
		   }
       }
       else
       {
    
        // For every action other than CSV-template modification, including modify user and group,
        // this naming-attribute query also runs, so its results are appended to those above.
        Table baseTable = Table.getTable("ADSMUserGeneralDetails");
        SelectQuery query = new SelectQueryImpl(baseTable);
        query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","*"));
        query.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes","*"));
        query.addSelectColumn(Column.getColumn("ReqMonitorTaskCSVImportResult","*"));
        query.addSelectColumn(Column.getColumn("ADSMReqMonitorTask","*"));
        query.addJoin(new Join("ADSMUserGeneralDetails", "ADSMAUNamingAttributes", new String[]{"SAM_ACCOUNT_NAME"}, new String[]{"SAM_ACCOUNT_NAME"}, 2));
        query.addJoin(new Join("ADSMAUNamingAttributes", "ReqMonitorTaskCSVImportResult", new String[]{"USER_CREATION_ID"}, new String[]{"USER_CREATION_ID"}, 2));
        query.addJoin(new Join("ReqMonitorTaskCSVImportResult", "ADSMReqMonitorTask", new String[]{"REQ_MONITOR_TASK_ID"}, new String[]{"REQ_MONITOR_TASK_ID"}, 2));
        Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL);
        if(!isUsernameMacro){
        	criteria = criteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails","OBJECT_GUID"), userList.toArray(), QueryConstants.IN));
        }else{
        	criteria = criteria.and(new Criteria(Column.getColumn("ADSMAUNamingAttributes","USER_INDEX"), userList.toArray(), QueryConstants.IN));
        }
        query.setCriteria(criteria);
        DataSet dataSet = null;
        Connection connection = null;
        RelationalAPI relAPI = null;
        try{
		   	relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
		   	dataSet = relAPI.executeQuery(query, connection);
		   	while(dataSet.next())
		   	{
		   		objIds.add(dataSet.getValue("USER_INDEX").toString());
		   		objGUIDS.add(dataSet.getValue("OBJECT_GUID"));
		   	}
       }catch (Exception e) {
			  e.printStackTrace();
       }finally {			
			DBUtil.closeDataSetAndConnection(dataSet, connection);
			
       }
       }
       if(!isUsernameMacro)
       {
    	   return objIds;
       }
		return objGUIDS;
	}

	/**
	 * Matches the Manager value against O365 users by OBJECT_ID or DISPLAY_NAME; when no user
	 * matches and the passed map is still empty, it tries O365 groups by GROUP_ID or DISPLAY_NAME;
	 * the last matching row wins and the passed map is returned.
	 */
	public static HashMap getO365ManagerDetails(HashMap managerDetails, HashMap mgmtProps, Long actionId)
			throws DataAccessException {

		String table_name = "O365Users";
		String column_name = "OBJECT_ID";
		String email_address = "USER_PRINCIPAL_NAME";
		String group_table_name = "O365Groups";
		String group_column_name = "GROUP_ID";
		String group_email_address = "EMAIL_ADDRESS";

		Table baseTable = Table.getTable(table_name);
		SelectQuery query = new SelectQueryImpl(baseTable);
		query.addSelectColumn(Column.getColumn(table_name, "*"));
		Criteria userCrit = new Criteria(Column.getColumn(table_name, column_name),
				mgmtProps.get("admp.workflow.notification.macros.Manager"), QueryConstants.EQUAL);
		userCrit = userCrit.or(new Criteria(Column.getColumn(table_name, "DISPLAY_NAME"),
				mgmtProps.get("admp.workflow.notification.macros.Manager"), QueryConstants.EQUAL));
		Table groupBaseTable = Table.getTable(group_table_name);
		SelectQuery query1 = new SelectQueryImpl(groupBaseTable);
		query1.addSelectColumn(Column.getColumn(group_table_name, "*"));
		Criteria groupCrit = new Criteria(Column.getColumn(group_table_name, group_column_name),
				mgmtProps.get("admp.workflow.notification.macros.Manager"), QueryConstants.EQUAL);

		groupCrit = groupCrit.or(new Criteria(Column.getColumn(group_table_name, "DISPLAY_NAME"),
				mgmtProps.get("admp.workflow.notification.macros.Manager"), QueryConstants.EQUAL));
		query.setCriteria(userCrit);
		query1.setCriteria(groupCrit);
		DataObject dataobj = CommonUtil.getPersistence().get(query);
		Iterator it = dataobj.getRows(table_name);
		while (it.hasNext()) {
			Row row = (Row) it.next();
			managerDetails.put("manager", String.valueOf(row.get("DISPLAY_NAME")));
			managerDetails.put("managerMailId", String.valueOf(row.get(email_address)));
		}
		if (managerDetails == null || managerDetails.size() == 0) {
			DataObject dataobj1 = CommonUtil.getPersistence().get(query1);
			Iterator it1 = dataobj1.getRows(group_table_name);
			while (it1.hasNext()) {
				Row row = (Row) it1.next();
				managerDetails.put("manager", String.valueOf(row.get("DISPLAY_NAME")));
				managerDetails.put("managerMailId", String.valueOf(row.get(group_email_address)));
			}
		}

		return managerDetails;
	}

	/**
	 * Turns raw values of a few time-related attributes into readable text for the login's bundle;
	 * blank or "-" values give "-", other attributes pass unchanged, and any failure returns the
	 * value unchanged.
	 */
	private String getDateFormatedLdapValue(String ldapName, String ldapValue, Long loginId) {
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
			if(ldapValue == null || ldapValue.isEmpty() || ldapValue.equals("-")) {
				return "-";
			}
			// accountExpires: "0" or "-1" gives the never-expires text, digits are read as a file
			// time and formatted, other text is kept.
			if(ldapName.equals("accountExpires")) {
		        	ldapValue = !(ldapValue.equals("0")) && !(ldapValue.equals("-1")) ?  ldapValue.matches("\\d+")  ? 
		        			DateTimeUtil.getAccountExpiresDateFromFileTime(Long.valueOf(Long.parseLong(ldapValue)), rb, loginId) : ldapValue : rb.getString("admp.reports.user.account_exp_date.never_expires");
		        }
				// pwdLastSet "0" gives the must-change-true text and "-1" the must-change-false
				// text; other values pass through.
				if(ldapName.equalsIgnoreCase("pwdLastSet"))
				{
					if(ldapValue.equals("0"))
					{
						return rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon_true");
					}
					else if(ldapValue.equals("-1"))
					{
						return rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon_false");
					}
					
				}
				// pwdExpiryDate: "-1" never expires, "0" not applicable, digits are formatted as a
				// date.
				if(ldapName.equals("pwdExpiryDate"))
				{
					if(ldapValue.equals("-1"))
					{
						return rb.getString("admp.reports.user.account_exp_date.never_expires");
					}
					else if(ldapValue.equals("0"))
					{
						return rb.getString("admp.reports.user.pwd_exp_date.not_applicable");
					}
					else if(ldapValue.matches("\\d+")) {
						return DateTimeUtil.formatDate(Long.valueOf(ldapValue), loginId);
					}
				}	
			// daysToExpirePwd: "0" or "-1" is not applicable, digits become a days-to-expire text.
			if(ldapName.equals("daysToExpirePwd"))
			{
				if(ldapValue.equals("0") || ldapValue.equals("-1"))
				{
					return rb.getString("admp.reports.user.pwd_exp_date.not_applicable");
				}
				else if(ldapValue.matches("\\d+")) {
					return DateTimeUtil.getDaysToExpire(ldapValue, rb);
				}
			}
			if(ldapName.equals("daysToExpireAccount")) {
				if(ldapValue.equals("0") || ldapValue.equals("-1"))
				{
					return rb.getString("admp.reports.user.pwd_exp_date.not_applicable");
				}
				else if(ldapValue.matches("\\d+")) {
					Long accountExpiryDateTemp = Long.valueOf(ldapValue);
					Long accountExpiryDateParsing = DateTimeUtil.getSystemTimeFromFileTimeForPwdLastSet(accountExpiryDateTemp);
					return DateTimeUtil.getDaysToExpire(accountExpiryDateParsing.toString(), rb);
				}
				// Values that are not all digits, such as "-5", are still parsed; non-numeric text
				// throws and the catch returns it unchanged.
				Long accountExpiryDateTemp = Long.valueOf(ldapValue);
				Long accountExpiryDateParsing = DateTimeUtil.getSystemTimeFromFileTimeForPwdLastSet(accountExpiryDateTemp);
				return DateTimeUtil.getDaysToExpire(accountExpiryDateParsing.toString(), rb);
			}
			return ldapValue;
		}
		catch(Exception e) {
			e.printStackTrace();
			return ldapValue;
		}
	}

    /**
     * For the first object index ID, finds the object's GUID and asks for its configured mail or
     * mobile attributes in the domainName set in init; stores the address under mail or mobile by
     * type and copies the other attributes as comma-joined text; objectIndexIds must not be empty.
     */
    public void getCustomAttribValuesFromNative(HashMap userProp, Long reqActionId, Long reqMonitorTaskId,
            ArrayList<Long> objectIndexIds, ArrayList notifyAttributeList) throws DataAccessException {
        
        Hashtable<String, Properties> guidVsAttributeNativeValues = new Hashtable<>(); // guid vs user attributes <name,value>
        JSONObject domainVsAttributeList = new JSONObject();    // domain vs user attribute list
        JSONObject domainNameVsObjectGuids = new JSONObject();   // domain vs guid's <list>
        JSONObject objGuidVsAttributeValues = new JSONObject();
        ArrayList guid = new ArrayList();
        JSONObject objectGuidVsAttributeValues = new JSONObject();
        String objGuid = getObjGuidvsUserIndexId(reqActionId, reqMonitorTaskId, objectIndexIds.get(0));
        // The maps start empty, so they end up holding one domain with one GUID.
        if (!domainVsAttributeList.has(domainName)) {
		domainVsAttributeList.putOpt(domainName, notifyAttributeList);
            }
        if (domainNameVsObjectGuids.has(domainName)) {
		guid = (ArrayList)domainNameVsObjectGuids.get(domainName);
		guid.add(objGuid);
        } else {
            guid.add(objGuid);
        }
        domainNameVsObjectGuids.putOpt(domainName, guid);
        objectGuidVsAttributeValues = NotificationTemplateHandler.getMailMobileAttributeValuesObj(CommonUtil.ADMIN_LOGIN_ID, domainVsAttributeList,
                    domainNameVsObjectGuids, "User", wfNotificationTypeId, guidVsAttributeNativeValues,
                        objGuidVsAttributeValues);
        if (objectGuidVsAttributeValues.has(objGuid) && objectGuidVsAttributeValues.get(objGuid) != null && wfNotificationTypeId == NotificationConstants.MAIL_TYPE_ID) {
            userProp.put("mail", (String) objectGuidVsAttributeValues.get(objGuid));
        }
        if (objectGuidVsAttributeValues.has(objGuid) && objectGuidVsAttributeValues.get(objGuid) != null && wfNotificationTypeId == NotificationConstants.SMS_TYPE_ID) {
            userProp.put("mobile", (String) objectGuidVsAttributeValues.get(objGuid));
        }
        if (objectGuidVsAttributeValues.has(objGuid) && objectGuidVsAttributeValues.get(objGuid) != null) {
            Properties prop = guidVsAttributeNativeValues.get(objGuid);
            // Each attribute's value list is joined with commas, e.g. ["a","b"] gives "a,b"; mail
            // and attributes without values add nothing here.
            for (Object attr : prop.keySet()) {   
                ArrayList attributeListFromAD = new ArrayList<>();
                if (prop.containsKey(attr) && !attr.equals("mail")) {
                    attributeListFromAD = (ArrayList) prop.get(attr);
            }
            String attributeValue = ""; 
                for (int j = 0; j < attributeListFromAD.size(); j++) {
                    if(!attributeValue.equals("")){ 
                        attributeValue =attributeValue + ","+attributeListFromAD.get(j).toString();
                    }else{
                        attributeValue =attributeListFromAD.get(j).toString();
                    }
                    userProp.put(attr, attributeValue);
                }
            }
        }
    }

    /**
     * Returns the GUID of one object index ID within the task for modify-user actions and "" for
     * all others; if several rows match, the last one read wins.
     */
    public static String getObjGuidvsUserIndexId(Long actionId, Long reqMonitorTaskId, Long userIndexId) throws DataAccessException {
        String objGUIDS = "";
        if (actionId.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID)) {
            Table baseTable = Table.getTable("ADSMReqMonitorTask");
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn("FcBulkObjectCreationDetails", "OBJECT_CREATION_ID"));
            query.addSelectColumn(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"));
            query.addSelectColumn(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_GUID"));
            query.addJoin(new Join("ADSMReqMonitorTask", "ReqMonitorTaskCSVImportResult", new String[]{"REQ_MONITOR_TASK_ID"}, new String[]{"REQ_MONITOR_TASK_ID"}, 2));
            query.addJoin(new Join("ReqMonitorTaskCSVImportResult", "FcBulkObjectCreationDetails", new String[]{"USER_CREATION_ID"}, new String[]{"OBJECT_CREATION_ID"}, 2));
            query.addJoin(new Join("FcBulkObjectCreationDetails", "FcBulkObjectIndexDetails", new String[]{"OBJECT_CREATION_ID"}, new String[]{"OBJECT_CREATION_ID"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"), userIndexId, 0));
            query.setCriteria(criteria);
            DataObject dataobj = CommonUtil.getPersistence().get(query);
            Iterator it = dataobj.getRows("FcBulkObjectIndexDetails");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                objGUIDS = String.valueOf(row.get("OBJECT_GUID"));
            }

        }
        return objGUIDS;
    }
}
