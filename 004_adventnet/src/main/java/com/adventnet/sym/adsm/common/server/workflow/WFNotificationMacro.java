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

/**
 * Builds notification text and per-object property maps for a workflow request, replacing macro
 * keys in a template with request, action and object values.
 */
public class WFNotificationMacro implements NotificationMacro {
    Long requestId;
    Long triggerId;
    private Long[] auditIds;
    private Long[] objectIds;
    private DataObject auditDO;
    private String storageDir;
    private Boolean isWorkFlow = false;
    private java.util.Hashtable list;
    org.json.JSONObject userProperties = new org.json.JSONObject();
    private Integer objectId;
    Long adsmWorkFlowStatusID;
    HashMap audit_info;
    HashMap requestDetails = new HashMap();
    HashMap actionDetails = new HashMap();
    boolean isUserModification = false;
    Integer wfNotificationTypeId = null;
    private String baseTableName;
    private String columnName;
    private String domainName;
    private Integer attribStartRange = null;
    private Integer attribEndRange = null;
    ObjectClass objectClass = null;
    private org.json.JSONObject nameVsGuidMap = new org.json.JSONObject();
    private HashMap<String, Hashtable> attribLdapVsDetails = new HashMap();
    private HashMap<String, Hashtable> customAttribLdapVsDetails = new HashMap();
    
    @Override
    public void setNotifyType(final Integer notifyTypeId) {
    }
    
    @Override
    public Integer getNotifyType() {
        return Integer.valueOf("-1");
    }
    private List<Hashtable> attributeDetailsMap;
    private List<Hashtable> customAttribMap;
    /**
     * Loads request and action details into the fields that parseMacrosForUser later reads. It
     * must run first, or that method works on empty maps.
     */
    public void parseMacros(final Long requestID, final AdventNetResourceBundle rb, final Long loginId) {
        this.requestDetails = getRequestDetails(requestID, rb, loginId);
        this.actionDetails = getRequestActions(requestID, rb);
        getRequestWorkflowDetails(requestID, this.requestDetails, rb);
    }

    public String parseMacrosAdmin(String description, final Long requestID, final AdventNetResourceBundle rb, final Long loginId, final boolean isHTMLEscape,Hashtable ldapNameVsLanName,HashSet<String> customAttribLdapNames) {
        this.requestDetails = getRequestDetails(requestID, rb, loginId);
        this.actionDetails = getRequestActions(requestID, rb);
        getRequestWorkflowDetails(requestID, this.requestDetails, rb);
        HashMap userProps = null;
        userProps = this.getUserDetails(this.actionDetails, rb, this.requestDetails,ldapNameVsLanName,customAttribLdapNames);
        fillPropsFromDetailsTable(customAttribLdapNames,userProps,getGuidList(new ArrayList()),loginId);
        // For every custom attribute, a missing or empty value becomes "-". Then the first
        // property whose localized key text equals the attribute name and has a real value is
        // copied under the attribute name. groupType values are translated item by item through
        // the resource bundle, joined with ",".
        for(String ldapName : customAttribLdapNames){
            if(!userProps.containsKey(ldapName) || "".equals(userProps.get(ldapName))){
                userProps.put(ldapName, "-");
            }
            for (Object key : userProps.keySet()) {
                final String macro = rb.getString(key.toString());
                String value = userProps.get(key.toString()).toString();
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
                if (ldapName.equals(macro)) {
                    if(value != null && !value.isEmpty() && !value.equals("-")){
                        userProps.put(ldapName, value);
                        break;
                    }
                }
            }
        }
        // Empty values in all three maps are shown as "-" so the macros never render blank. Values
        // are replaced for existing keys only, which does not disturb the iterators.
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
        // Request details are substituted first, then action details, then object properties. When
        // a template key appears in more than one map, the earlier map's value is the one used.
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

    public HashMap parseMacrosForUser(String description, final Long requestID, final AdventNetResourceBundle rb, final Long loginId, final boolean isHTMLEscape,Hashtable ldapNameVsLanName,HashSet<String> customAttribLdapNames) {
        final HashMap userProperties = this.getEachUserDetails(this.actionDetails, rb, this.requestDetails,ldapNameVsLanName,customAttribLdapNames);
        if (this.isUserModification) {
            this.setUserMailIdsandMobileNos(userProperties);
        }
        return userProperties;
    }
        
    /**
     * Returns an empty map when the action details carry no REQ_MONITOR_TASK_ID. Any exception is
     * printed and whatever was gathered up to that point is returned, so callers must accept a
     * partial or empty map rather than an error.
     */
    public HashMap getUserDetails(HashMap macroVals, final AdventNetResourceBundle rb, final HashMap requestDetails,Hashtable ldapVsLangNames,HashSet<String> customAttribLdapNames) {
        HashMap userProps = new HashMap();
        try {
            Object reqMonTaskId = null;
            final Integer wfStatus_ID = (Integer)requestDetails.get("WFStatus");
            if ((reqMonTaskId = macroVals.get("REQ_MONITOR_TASK_ID")) == null) {
                return userProps;
            }
            // This mutates the caller's set. If the localized display name for the password
            // attribute is present, it is swapped for the plain name "Password" before the set is
            // handed to the layout lookup below.
            if(customAttribLdapNames.remove(rb.getString("admp.common.attrib_disp_name.password"))){
                customAttribLdapNames.add("Password");
            }
            final Long reqMonitorTaskId = (Long)reqMonTaskId;
            final Criteria crit = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
            final DataObject dataObj = CommonUtil.getPersistence().get("ADSMReqMonitorTask", crit);
            final Row row = dataObj.getFirstRow("ADSMReqMonitorTask");
            final Long reqActionId = (Long)row.get("REQUEST_ACTION");
            // The object type defaults to 1 and is set to 2 for group actions, 3 for computer
            // creation and 4 for contact creation. It picks the ObjectClass, and with it the
            // attribute start and end range used for the layout lookup.
            Integer objectId = 1;
            // These are the template-based create and modify actions. Their values come from the
            // layout tables keyed by object index ids, not from the object-specific helpers in the
            // else branch.
            if (reqActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0 || reqActionId.compareTo( WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0) {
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
                // Only user modification actions set this flag. parseMacrosForUser reads it later
                // to decide whether mail ids and mobile numbers are filled in.
                if (reqActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0) {
                    isUserModification = true;
                }
                final Long userCreationId = (Long)WorkFlowCommit.getUserCreationDetails(reqMonitorTaskId).get("USER_CREATION_ID");
                Long templateCategoryId = 1L;
                // Layout values and manager names are gathered only when the action carries a
                // template category. Otherwise userProps stays empty for these actions, apart from
                // the password rule at the end.
                if (this.actionDetails.get("TEMPLATE_CATEGORY_ID") != null){
                    templateCategoryId = (Long) this.actionDetails.get("TEMPLATE_CATEGORY_ID"); 
                    final ArrayList<Long> objectIndexIds = FcLayoutViewHandler.getObjectIndexIds(userCreationId);
                    Map layoutProps = FcLayoutViewHandler.fillSingleObjProps(objectIndexIds,customAttribLdapNames,templateCategoryId,null,attribStartRange,attribEndRange,objectId);
                    Long objId;
                    String manager;
                    Hashtable ManagerProps = new Hashtable();
                    // For create actions, manager DNs are read from FcBulkUserManagerVals rows of
                    // index type 2 and reduced to names. For modify actions, the manager is read
                    // from the existing user's general details, joined on SAM_ACCOUNT_NAME.
                    if(reqActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) != 0 && reqActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) != 0){
                        // The comparator 8 is used here with an array of object index ids,
                        // matching rows whose OBJECT_INDEX_ID is any of them.
                        Criteria criteria = new Criteria(Column.getColumn("FcBulkUserManagerVals", "OBJECT_INDEX_ID"),objectIndexIds.toArray(), 8);
                        criteria = criteria.and(new Criteria(Column.getColumn("FcBulkUserManagerVals", "OBJECT_INDEX_TYPE"),2, 0));
                        final DataObject obj = CommonUtil.getPersistence().get("FcBulkUserManagerVals", criteria);
                        final Iterator it =  obj.getRows("FcBulkUserManagerVals");
                        while(it.hasNext()){
                            manager = "";
                            Row r = (Row)it.next();
                            // An empty MANAGER column leaves the name as "", and such entries are
                            // skipped when names are merged below.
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
                                 ManagerProps.put(objId , manager);
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        finally {
                                DBUtil.closeDataSetAndConnection(dataSet, connection);
                        }
                    }

                    // Values for the same attribute across several objects are joined with ", ".
                    // For example, two users with departments "HR" and "IT" give "HR, IT".
                    // Attributes with only empty or "-" values are still added as "", so their
                    // macro is replaced with blank text rather than left in place.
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
                                if (userProps.get((String)key) == null) {
                                    userProps.put(key, "");
                                }
                            }
                        }
                        
                    }
                    // Manager names of all objects are collected under the single Manager macro
                    // key, joined with ", " in the same way. Iteration is over a Hashtable, so the
                    // order of names follows hash order, not object order.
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
                if (reqActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0) {
                    final HashMap objectDetails = WorkFlowCommit.getUserCreationDetails(reqMonitorTaskId);
                    userProps = WorkFlowUtil.getUserObjectDetails((Long)objectDetails.get("USER_CREATION_ID"), domainName);
                }
                else if (reqActionId.compareTo(WorkFlowUtil.PASSWORD_ACTION_ID) == 0) {
                    final Boolean isExecution = wfStatus_ID.equals(WorkFlowUtil.WORKFLOW_STATUS_COMMITED);
                    userProps = getUserPropsForResetPassword(reqMonitorTaskId, rb, isExecution, true);
                }
                else if (ACCConstants.ACC_RESULT_FLOW_ACTION_IDS.contains(reqActionId)) {
                    // M365 revoke actions are flagged so the ACC result lookup can tell them
                    // apart. The sub-category comes from this.requestId, which is a field, not the
                    // request id held in requestDetails.
                    final boolean isM365Action = ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(reqActionId);
                    final Integer subCategory = WorkFlowUtil.getSubCategoryForRequest(this.requestId);
                    userProps = getACCResultUserProps(reqMonitorTaskId, true, isM365Action, subCategory);
                }
                else if (!Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(reqActionId) && !ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(reqActionId)) {
                    final Long requestId = (Long)requestDetails.get("admp.workflow.notification.macros.requestid");
                    final Integer subCategory = WorkFlowUtil.getSubCategoryForRequest(requestId);
                    if (!subCategory.equals(WorkFlowUtil.WF_SUB_CATEGORY_USER_MODIFICATION) && !subCategory.equals(WorkFlowUtil.AUTOMATION_SUB_CATEGORY_USER_MODIFICATION)) {
                        if (subCategory.equals(WorkFlowUtil.WF_SUB_CATEGORY_COMPUTER_MODIFICATION) || subCategory.equals(WorkFlowUtil.WF_SUB_CATEGORY_GROUP_MODIFICATION) || subCategory.equals(WorkFlowUtil.WF_SUB_CATEGORY_CONTACT_MODIFICATION) || subCategory.equals(WorkFlowUtil.AUTOMATION_SUB_CATEGORY_COMPUTER_MODIFICATION) || subCategory.equals(WorkFlowUtil.AUTOMATION_SUB_CATEGORY_CONTACT_MODIFICATION) || subCategory.equals(WorkFlowUtil.AUTOMATION_SUB_CATEGORY_GROUP_MODIFICATION) || reqActionId.equals(5001L)) {
                            if (reqActionId.equals(5001L)) {
                                userProps = getPropsForSetFolderPermissions(reqMonitorTaskId, "", false, true, wfNotificationTypeId, subCategory);
                            }
                            else {
                                // getPropsForModification returns one property map per object. The
                                // loop below flattens it so each macro key has a single value. For
                                // example, two groups with descriptions "a" and "b" give "a,b". An
                                // empty earlier value is replaced rather than followed by a comma.
                                userProps = getPropsForModification(reqMonitorTaskId, "", false, false, wfNotificationTypeId, subCategory);
                                // Merge the per-object property maps into one map, joining repeated values with commas
                                final HashMap tempMap = new HashMap();
                                if (userProps != null) {
                                    for (final Object key : userProps.keySet()) {
                                        final HashMap userProp = (HashMap)userProps.get(key);
                                        if (userProp != null) {
                                            for (final Object propKey : userProp.keySet()) {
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
                        // The workflow counts as executed only when its status equals
                        // WORKFLOW_STATUS_COMMITED. That flag is passed on to the helper, which
                        // shapes the values it reports.
                        final Boolean isExecution = wfStatus_ID.equals(WorkFlowUtil.WORKFLOW_STATUS_COMMITED);
                        userProps = getUserPropsForModification(reqMonitorTaskId, "", isExecution, true, NotificationConstants.SMS_TYPE_ID);
                    }
                }
                else if (Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(reqActionId)) {
                    userProps = getO365UserProps(reqMonitorTaskId, true, reqActionId);
                }
            }
            // The password value is blanked for group, computer and contact objects, where
            // objectId is 2, 3 or 4. For other objects it is blanked when a password is present
            // and the SHARE_PASSWORD_AFTER_WFTASK_EXECUTION parameter does not parse as true. A
            // missing or unparsable parameter counts as false.
            if ((!Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("SHARE_PASSWORD_AFTER_WFTASK_EXECUTION")) && userProps.containsKey("admp.common.attrib_disp_name.password")) || objectId.equals(2) || objectId.equals(3) || objectId.equals(4)) {
                        userProps.put("admp.common.attrib_disp_name.password", "");
                    }
                    
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return userProps;
    }
}
