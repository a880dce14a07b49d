/*
 * Builds and carries the outcome of a workflow assigning rule: the trigger id, a priority change,
 * the assignees, the assignment macros, the notification template ids and whether the requester is
 * excluded. An instance is filled in one of three ways: defaults from the no-arg constructor, a
 * client JSON payload, or a stored rule row plus lookups through WFAssigningRuleUtil. toJSONObject
 * turns the state back into JSON for the client. On the JSON path each workflow group is also
 * expanded into its member users through WorkflowGroupHandler and the AaaLogin table.
 */
package com.adventnet.sym.adsm.common.server.workflow.assigningrules;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowGroupHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WFRuleResultDetails {
    
    private Long ruleid;
    private Integer modifyPriorityAs;
    /**
     * Each entry is a Properties map; entries built by the JSON constructor carry FULL_NAME and
     * CLASSTYPE, plus LOGIN_ID and DIRECT_USER for users or WF_GROUP_ID for groups, and
     * toJSONObject keys its output on LOGIN_ID or WF_GROUP_ID.
     */
    private ArrayList<Properties> assignToList;
    private Long ruleTriggerId;
    private String assignedToMacro;
    private String assignedToMgrMacro;
    private boolean isRejectedNotificationEnabled = false;
    private boolean isNotificationEnabled = false;
    /**
     * Boxed and initialised to true, so the JSON constructor keeps true when the payload lacks the
     * key; the row constructor assigns the column value directly, so a null column leaves it null.
     */
    private Boolean isExcludeRequester = true;
    private JSONArray notificationTemplateIds;
    private JSONArray rejectedNotificationTemplateIds;
    /**
     * Read only by toJSONObject to translate FULL_NAME values; the no-arg constructor leaves it
     * null, so setRb must be called before serialising a non-empty assignee list.
     */
    private AdventNetResourceBundle rb;

    public void setRb(AdventNetResourceBundle rb) {
        this.rb = rb;
    }


    /**
     * Starts with empty assignee and template lists so later code can iterate them without null
     * checks; ruleid, rb and both macros stay null.
     */
    public WFRuleResultDetails() {
        ruleTriggerId = 1L;
        assignedToMacro = null;
        assignedToMgrMacro = null;
        modifyPriorityAs = -1;
        assignToList = new ArrayList<Properties>();
        isRejectedNotificationEnabled = false;
        isNotificationEnabled = false;
        notificationTemplateIds = new JSONArray();
        rejectedNotificationTemplateIds = new JSONArray();
    }

    public WFRuleResultDetails(Long ruleTriggerId,AdventNetResourceBundle rb) {
       this();
       setRb(rb);
       this.ruleTriggerId = ruleTriggerId;
    }

    /**
     * Reads a client payload without calling this(), so a missing required key or a non-numeric
     * login id stops parsing at that point, the exception is only printed, and lists not yet
     * assigned stay null. Required keys are ruleTriggerId, priority, both notification flags,
     * assignToTechnicianList, wfNotification and rejectedNotification; both macros and
     * isExcludeRequester are optional.
     */
    public WFRuleResultDetails(JSONObject json,AdventNetResourceBundle rb) {
        setRb(rb);
        try {
            ruleTriggerId = json.getLong("ruleTriggerId");
            if (json.has("assignedToMacro")) {
                assignedToMacro = json.getString("assignedToMacro");
            }
            if (json.has("assignedToMgrMacro")) {
                assignedToMgrMacro = json.getString("assignedToMgrMacro");
            }
            modifyPriorityAs = json.getInt("priority");
            isNotificationEnabled = json.getBoolean("isNotificationEnabled");
            isRejectedNotificationEnabled = json.getBoolean("isRejectedNotificationEnabled");
            if (json.has("isExcludeRequester")) {
                isExcludeRequester = json.getBoolean("isExcludeRequester");
            }
            JSONObject assignTechList = json.getJSONObject("assignToTechnicianList");
            Iterator keys = assignTechList.keys();
            Properties prop = new Properties();
            ArrayList<Properties> list = new ArrayList<Properties>();
            ArrayList<Long> wfGroupIds = new ArrayList<Long>();
            ArrayList<Long> userIds = new ArrayList<Long>();
            while (keys.hasNext()) {
                prop = new Properties();
                String technicianName = (String) keys.next();
                // A key starting with GROUP_ names a workflow group and its value is the display
                // name; every other key must parse as a login id. Example: key GROUP_12 gives
                // WF_GROUP_ID "12", the text after the last underscore, and adds 12 to wfGroupIds.
                if (technicianName.startsWith("GROUP_")) {
                    String fullName = assignTechList.getString(technicianName);
                    String wfGroupId = technicianName.substring(technicianName.lastIndexOf("_") + 1, technicianName.length());
                    prop.setProperty("FULL_NAME", fullName);
                    prop.setProperty("WF_GROUP_ID", wfGroupId);
                    prop.setProperty("CLASSTYPE", "GROUP");
                    wfGroupIds.add(Long.parseLong(wfGroupId));
                }
                else {
                    prop.setProperty("FULL_NAME", (String) assignTechList.get(technicianName));
                    prop.setProperty("LOGIN_ID", technicianName);
                    prop.setProperty("CLASSTYPE", "USER");
                    prop.setProperty("DIRECT_USER", "true");
                    // Direct user ids are collected so the group expansion below skips users who
                    // are already listed explicitly.
                    userIds.add(Long.parseLong(technicianName));
                }
                list.add(prop);
            }
            // Group members are appended after the direct entries, so a user who is both listed
            // directly and in a group appears once, marked as a direct user.
            list.addAll(getGroupBasedUsersProps(userIds, wfGroupIds));
            assignToList = list;
            JSONObject wfNotification = json.getJSONObject("wfNotification");
            
            notificationTemplateIds = wfNotification.getJSONArray("notificationTemplateId");
            wfNotification = json.getJSONObject("rejectedNotification");
            rejectedNotificationTemplateIds = wfNotification.getJSONArray("notificationTemplateId");
            
        }
        catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Expands workflow groups into user entries with DIRECT_USER false. The map from
     * WorkflowGroupHandler is read by group id, and each member's display name is looked up in
     * AaaLogin by LOGIN_ID. A missing login row drops that member, and a null NAME becomes an
     * empty string. addedLonginIds is only read and never extended here, so a user in two of the
     * given groups gets two entries; group ids absent from the map add nothing.
     */
    public ArrayList<Properties> getGroupBasedUsersProps(ArrayList addedLonginIds, ArrayList<Long> wfGroupIds) throws DataAccessException {
        ArrayList<Properties> usersProps = new ArrayList();
        Map<Long, List<Long>> hashMap = WorkflowGroupHandler.getPolicyIdVsLoginId();
        for (int i = 0; i < wfGroupIds.size(); i++) {
            Long wfGroupId = wfGroupIds.get(i);
            if (hashMap.containsKey(wfGroupId)) {
                List<Long> loginIds = hashMap.get(wfGroupId);
                for (int index = 0; index < loginIds.size(); index++) {
                    Long loginId = loginIds.get(index);
                    if(!addedLonginIds.contains(loginId)){
                        DataObject dataObject =  CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0));
                        if (!dataObject.isEmpty()) {
                            Row row = dataObject.getRow("AaaLogin");
                            String name = "";
                            if(row.get("NAME") != null){
                                name = row.get("NAME").toString();
                            }
                            Properties prop = new Properties();
                            prop.setProperty("FULL_NAME", name);
                            prop.setProperty("LOGIN_ID", loginId.toString());
                            prop.setProperty("CLASSTYPE", "USER");
                            prop.setProperty("DIRECT_USER", "false");
                            usersProps.add(prop);
                        }
                    }
                }
            }
        }
        return usersProps;
    }

    /**
     * Builds from a stored rule-trigger row and catches nothing, so lookup failures reach the
     * caller. Both notification flags are derived rather than stored: each is true only when its
     * template id list from WFAssigningRuleUtil is non-empty.
     */
    public WFRuleResultDetails(Long ruleId, Row row, boolean initForExecution, boolean directUserOnly,AdventNetResourceBundle rb) throws Exception {
        this();
        setRb(rb);
        ruleid = ruleId;
        modifyPriorityAs = (Integer) row.get("SET_PRIORITY_AS");
        ruleTriggerId = (Long) row.get("RULE_TRIGGER_ID");
        assignedToMacro = (String) row.get("ASSIGNED_TO_MACRO");
        assignToList = WFAssigningRuleUtil.getAssigningTechnicianList((Long) row.get("RULE_TRIGGER_DETAIL_ID"), directUserOnly);
        isExcludeRequester = (Boolean) row.get("EXCLUDE_REQUESTER");
        notificationTemplateIds = WFAssigningRuleUtil.getNotificationTemplateIds(ruleid, ruleTriggerId, false);
        rejectedNotificationTemplateIds = WFAssigningRuleUtil.getNotificationTemplateIds(ruleid, ruleTriggerId, true);
        String assignedToMacroVal = (String) row.get("ASSIGNED_TO_MACRO");
        // assignedToMacro holds the raw column text at this point; this call replaces it with the
        // parsed manager value when the text is JSON.
        setAssignedToManagerMacro(assignedToMacroVal);
        setNotificationEnabled(notificationTemplateIds.length() != 0);
        setRejectedNotificationEnabled(rejectedNotificationTemplateIds.length() != 0);
    }

    /**
     * Splits the stored macro JSON into its manager and requesterManager values, each set to null
     * when its key is absent. Example: {"manager":"m"} sets assignedToMacro to m and
     * assignedToMgrMacro to null. A null argument changes nothing, and text that is not a JSON
     * object is printed as an error, leaving the raw text in assignedToMacro.
     */
    private void setAssignedToManagerMacro(String assignedToMacroVal) {
        try {
            if (assignedToMacroVal != null) {
                JSONObject macroJSON = new JSONObject(assignedToMacroVal);
                assignedToMacro = macroJSON.has("manager") ? macroJSON.getString("manager") : null;
                assignedToMgrMacro = macroJSON.has("requesterManager") ? macroJSON.getString("requesterManager") : null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Long getRuleTriggerId() {
        return ruleTriggerId;
    }

    public void setRuleTriggerId(Long ruleTriggerId) {
        this.ruleTriggerId = ruleTriggerId;
    }

    public String getAssignedToMacro() {
        return assignedToMacro;
    }

    public void setAssignedToMacro(String assignedToMacro) {
        this.assignedToMacro = assignedToMacro;
    }

    public String getAssignedToMgrMacro() {
        return assignedToMgrMacro;
    }

    public void setAssignedToMgrMacro(String assignedToMgrMacro) {
        this.assignedToMgrMacro = assignedToMgrMacro;
    }

    public Integer getModifyPriorityAs() {
        return modifyPriorityAs;
    }

    public ArrayList<Properties> getAssignToList() {
        return assignToList;
    }

    public boolean isNotificationEnabled() {
        return isNotificationEnabled;
    }

    public boolean isRejectedNotificationEnabled() {
        return isRejectedNotificationEnabled;
    }

    public Boolean isExcludeRequester() {
        return isExcludeRequester;
    }

    public JSONArray getNotificationTemplateIds() {
        return notificationTemplateIds;
    }

    public JSONArray getRejectedNotificationTemplateIds() {
        return rejectedNotificationTemplateIds;
    }

    public void setRejectedNotificationEnabled(boolean isRejectedNotificationEnabled) {
        this.isRejectedNotificationEnabled = isRejectedNotificationEnabled;
    }

    public void setNotificationEnabled(boolean isNotificationEnabled) {
        this.isNotificationEnabled = isNotificationEnabled;
    }

    public void setNotificationTemplateIds(JSONArray notificationTemplateIds) {
        this.notificationTemplateIds = notificationTemplateIds;
    }

    public void setRejectedNotificationTemplateIds(JSONArray rejectedNotificationTemplateIds) {
        this.rejectedNotificationTemplateIds = rejectedNotificationTemplateIds;
    }

    /**
     * org.json's put drops a key whose value is null, so unset macros are left out of the output,
     * and assignToTechnicianList is written only when there are assignees.
     */
    public org.json.JSONObject toJSONObject() {
        org.json.JSONObject jsonObj = new org.json.JSONObject();
        try {
            jsonObj.put("ruleTriggerId", ruleTriggerId);
            jsonObj.put("assignedToMacro", assignedToMacro);
            jsonObj.put("assignedToMgrMacro", assignedToMgrMacro);
            jsonObj.put("priority", modifyPriorityAs);
            if (!assignToList.isEmpty()) {
                JSONObject assignToTechJSON = new JSONObject();

                for (Properties prop : assignToList) {
                    // The display text is DOMAINNAME, a backslash, then FULL_NAME translated
                    // through rb; string concatenation renders an absent DOMAINNAME as the text
                    // null.
                    String displayName = prop.getProperty("DOMAINNAME")+"\\"+rb.getString(prop.getProperty("FULL_NAME"));
                    // Entries are keyed by LOGIN_ID; group entries, which carry only
                    // WF_GROUP_ID, are keyed as GROUP_<id>.
                    String techKey = prop.getProperty("LOGIN_ID") != null ? prop.getProperty("LOGIN_ID") : "GROUP_" + prop.getProperty("WF_GROUP_ID");
                    assignToTechJSON.put(techKey, displayName);
                }
                jsonObj.put("assignToTechnicianList", assignToTechJSON);
            }
            jsonObj.put("isNotificationEnabled", isNotificationEnabled);
            jsonObj.put("isRejectedNotificationEnabled", isRejectedNotificationEnabled);
            jsonObj.put("wfNotification", notificationTemplateIds);
            jsonObj.put("rejectedNotification", rejectedNotificationTemplateIds);
            jsonObj.put("isExcludeRequester", isExcludeRequester);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }
}
