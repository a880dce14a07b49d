/*
 * Reassigns a workflow request to the technicians named in an escalation action, keeping only
 * those whose boards include the request's next workflow status. The caller passes the action
 * input, the shared addonJson and the request ID through the setters before calling execute, which
 * does nothing when the action input is null. Board lookups are cached in addonJson under
 * technicianVsBoard, so later escalations that share that object reuse them. After assignment,
 * audit rows are added to the DataObject carried in addonJson.
 */
package com.adventnet.sym.adsm.common.server.workflow.sla;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPAuthUtil;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowGroupHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssigningRuleUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

public class AssigneeEscalation implements WorkflowEscalation {

    private JSONObject actionInput = null;
    /**
     * Shared object that carries additionalInfo, the DataObject for audit rows and the board
     * cache; execute both reads and updates it.
     */
    private JSONObject addonJson = null;

    private Long requestId = null;

    @Override
    public void setActionInput(JSONObject actionInput) {
        this.actionInput = actionInput;
    }

    @Override
    public void setAddonJson(JSONObject addonJson) {
        this.addonJson = addonJson;
    }

    @Override
    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    @Override
    public void execute() {
        try {
            if (actionInput != null) {
                // Defaults to true when the action input has no such key.
                Boolean excludeRequester = actionInput.optBoolean("excludeRequester", Boolean.TRUE); // NO I18N
                Iterator<String> technicians = actionInput.getJSONObject("technicians").keys(); // NO I18N
                JSONObject infoJson  = addonJson.getJSONObject("additionalInfo"); // NO I18N
                Long wfStatus = infoJson.getLong("wfStatus"); // NO I18N
                Long nextWfStatus = infoJson.getLong("nextWfStatus"); // NO I18N
                Long ruleId = infoJson.getLong("ruleId"); // NO I18N
                // Reuses board lists cached by an earlier run on the same addonJson; keys use the
                // same Group_ and User_ strings as the technician keys.
                JSONObject technicianVsBoard = addonJson.has("technicianVsBoard") ? addonJson.getJSONObject("technicianVsBoard") : new JSONObject(); // NO I18N
                ArrayList<Properties> technicianList = new ArrayList<Properties>();
                // A set, so a user reached through several groups, or named both directly and
                // through a group, is assigned once.
                Set<Long> techIds = new HashSet<Long>();
                while (technicians.hasNext()) {
                    String technician = technicians.next();
                    // Group_id or User_loginId
                    String[] techData = technician.split("_"); // NO I18N
                    // Indicates whether technician is group or not
                    boolean isGroup = techData[0].equalsIgnoreCase("Group"); // NO I18N
                    // The part after the first underscore must be numeric, else parseLong throws
                    // and the whole escalation stops.
                    Long technicianId = Long.parseLong(techData[1]);
                    // When a group is cached, its members' entries are cached in the same step;
                    // the member check below relies on those entries being present.
                    if (!technicianVsBoard.has(technician)) {
                        // Mapping technician to board
                        if (isGroup) {
                            technicianVsBoard.put(technician, WorkflowGroupHandler.getEnabledBoardIds(technicianId));
                            ArrayList<Long> loginIds = WorkflowGroupHandler.getGroupMappedUsers(technicianId);
                            for (Long loginId : loginIds) {
                                technicianVsBoard.put("User_" + loginId, WorkFlowUserHandler.getBoardsForUser(loginId));
                            }
                        } else {
                            technicianVsBoard.put(technician, WorkFlowUserHandler.getBoardsForUser(technicianId));
                        }
                    }
                    // Filtering uses nextWfStatus, while the assignment below is made for the
                    // current wfStatus.
                    if(technicianVsBoard.getJSONArray(technician).toList().contains(nextWfStatus)) {
                        if (isGroup) {
                            // A matching group only opens the check; each member is then tested
                            // against their own board list.
                            ArrayList<Long> loginIds = WorkflowGroupHandler.getGroupMappedUsers(technicianId);
                            for (Long loginId : loginIds) {
                                if (technicianVsBoard.getJSONArray("User_" + loginId).toList().contains(nextWfStatus)) {
                                    techIds.add(loginId);
                                }
                            }
                        } else {
                            techIds.add(technicianId);
                        }
                    }
                }
                // With no one qualifying, the admin login is used, so the assignment call always
                // receives at least one login.
                if(techIds.isEmpty()){
                    techIds.add(ADMPAuthUtil.ADMIN_LOGIN_ID);
                }

                for(Long techId : techIds){
                    Properties prop = new Properties();
                    prop.setProperty("LOGIN_ID", techId.toString());
                    technicianList.add(prop);
                }

                // Written back so that the next escalation using this addonJson sees the lookups
                // made here.
                addonJson.put("technicianVsBoard", technicianVsBoard);
                // Only the IDs that the assignment call returns are audited, and these need not
                // match techIds.
                List<Long> assignedIds = WFAssigningRuleUtil.assignRequestToTechnician(technicianList,excludeRequester, requestId, ruleId, wfStatus);
                addAssigneeAuditRow((DataObject) addonJson.get("dataObject"), assignedIds, requestId, wfStatus.intValue());
                ModuleFeatureCountsHandler.getInstance().incrementFeatureCount("reassign_escalation", METrackerConstantsUtil.WORKFLOW_ESCALATION_COUNT, ADMPAuthUtil.ADMIN_LOGIN_ID); // NO I18N
            }
        }catch (Exception e) {
            // Any failure above lands here and skips the later steps, so a failed run adds no
            // audit rows and no feature count.
            e.printStackTrace();

        }

    }

    /**
     * Adds one row per assigned login, with the current time and the SLA flag set; rows are only
     * added to dataObj, and nothing here writes them to the database.
     */
    private void addAssigneeAuditRow( DataObject dataObj, List<Long> assignedIds, long requestId, int wfStatusId){
        try {
            for (Long loginId : assignedIds) {
                Row row = new Row("WFRequestAssigneeAudit"); // NO I18N
                row.set("REQUEST_ID", requestId); // NO I18N
                row.set("WORKFLOW_STATUS", wfStatusId); // NO I18N
                row.set("LOGIN_ID", loginId); // NO I18N
                row.set("ASSIGNED_TIME", System.currentTimeMillis()); // NO I18N
                row.set("IS_CHANGED_BY_SLA", true); // NO I18N
                dataObj.addRow(row);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
