/*
 * Edits, creates and deletes incident records held in the ADSIncidents table and their
 * ADSIncidentVsUser assignee rows, and logs each change as an activity entry.
 * updateIncidentDetails reloads the incident for every update item and branches on the item's KEY.
 * It writes the new value through persistValueInDB, then passes old and new display values to
 * saveActivityData. Severity and status changes go through updateSeverityOrStatusColumn, which
 * also fills the caller's result JSON. createIncident collects its rows in one DataObject and adds
 * them in a single call, then reads back the incident id. updateIncidentDetails checks permission
 * itself only for ASSIGNEE; the other access checks are separate static methods.
 */
package com.calvodex.ads.fw.common.incident.data.updater;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.feature.FeatureAdapter;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.incident.IncidentTicketHandler;
import com.calvodex.ads.fw.common.incident.adapter.IncidentAdapterFactory;
import com.calvodex.ads.fw.common.incident.data.repository.IncidentActivityRepository;
import com.calvodex.ads.fw.common.incident.data.validator.IncidentDataValidator;
import com.calvodex.ads.fw.common.incident.util.IncidentDBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and a logger, so it keeps no per-instance state between calls.
 */
public class IncidentBasicDataUpdater {

    private static final Logger LOGGER = java.util.logging.Logger.getLogger(IncidentBasicDataUpdater.class.getName());

    /**
     * Any exception from the adapter is logged and turned into false, so a failed lookup denies
     * edit access instead of propagating.
     */
    public static boolean isAccessGrantedForEditIncident(Long userID, Long incidentId) {
        try {
            return IncidentAdapterFactory.getIncidentUtilAdapter().isAccessGrantedForEditIncident(userID, incidentId);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting access info for an incident : ", ex);
            return false;
        }
    }

    /**
     * The whole id array is checked in one adapter call; as with the edit check, an exception
     * yields false rather than an error.
     */
    public static boolean isAccessGrantedToDeleteIncidents(Long userID, Long[] incidentIds) {
        try {
            return IncidentAdapterFactory.getIncidentUtilAdapter().isAccessGrantedToDeleteIncidents(userID, incidentIds);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting access info for an incident : ", ex);
            return false;
        }
    }

    /**
     * Accepts either one item holding KEY and VALUE, or a wrapper whose UPDATED_DATA array holds
     * several such items. Items are applied and persisted one by one, so if a later item throws,
     * the earlier items are already saved. Null or empty input throws 7427. The returned object is
     * filled only by a STATUS item.
     */
    public static JSONObject updateIncidentDetails(Long incidentId, Long userID, JSONObject updateJSON, Locale locale) throws BaseStatusCode, DataAccessException {

        JSONObject updatedJSONObject = new JSONObject();
        if (updateJSON != null && updateJSON.length() > 0) {
            JSONArray updateData = new JSONArray();
            if (updateJSON.has("UPDATED_DATA")) {
                updateData = updateJSON.getJSONArray("UPDATED_DATA");
            } else {
                // A plain item is wrapped as a one-element array so both input shapes go through
                // the same loop.
                updateData.put(updateJSON);
            }
            for (int i = 0; i < updateData.length(); i++) {
                JSONObject updateJSONData = updateData.getJSONObject(i);
                String updateKey = updateJSONData.getString("KEY");
                // The activity name is UPDATE, the repository separator, then the key. Later
                // branches swap the leading UPDATE.name().length() characters for CREATE or DELETE
                // when the change adds or clears a value.
                StringBuilder activityName = new StringBuilder(IncidentActivityRepository.IncidentActivities.UPDATE.name());
                activityName.append(IncidentActivityRepository.getInstance().getIncidentActivityKeySeparator()).append(updateKey);
                ADSResourceBundle adsResourceBundle = null;
                try {
                    // The bundle is fetched for each item, and any failure becomes status code
                    // 1003.
                    adsResourceBundle = I18N.getInstance().getBundle(locale);
                } catch (Exception e) {
                    throw BaseStatusCode.getBaseStatusCode(1003);
                }
                // The incident is reloaded for every item, so each item sees the values written by
                // the item before it.
                SelectQuery selectQuery = IncidentDBUtil.getIncidentSelectQuery(null, new Criteria(Column.getColumn("ADSIncidents", "INCIDENT_ID"), incidentId, QueryConstants.EQUAL));
                DataObject incidentDO = DBHandler.getPersistenceObject().get(selectQuery);
                // A missing ADSIncidents row means no incident has this id, which yields 7430.
                if (!incidentDO.containsTable("ADSIncidents")) {
                    throw BaseStatusCode.getBaseStatusCode(7430);
                }
                Row incidentRow = incidentDO.getRow("ADSIncidents");
                Long incidentCreationTime = (Long) incidentRow.get("CREATED_TIME");
                //Incident Name, Description, Severity, Status, Assignee and Due Date can be edited
                if ("INCIDENT_NAME".equals(updateKey) || "INCIDENT_DESCRIPTION".equals(updateKey)) {
                    // The key doubles as the column name, because these two keys match
                    // ADSIncidents columns.
                    String columnName = updateKey;
                    String oldIncidentNameOrDescription = (String) incidentRow.get(columnName);
                    String newIncidentNameOrDescription = updateJSONData.getString("VALUE");
                    if ("INCIDENT_NAME".equals(updateKey) && !IncidentDataValidator.isValidIncidentName(newIncidentNameOrDescription, incidentId)) {
                        throw BaseStatusCode.getBaseStatusCode(7427, "ads.incident.invalid_name");
                    }
                    // The description check runs for both keys, so a new name must pass it as well
                    // as the name check above.
                    if (!IncidentDataValidator.isValidIncidentDescription(newIncidentNameOrDescription)) {
                        throw BaseStatusCode.getBaseStatusCode(7427, "ads.incident.invalid_description");
                    }
                    persistValueInDB(incidentDO, incidentRow, columnName, newIncidentNameOrDescription);
                    // A missing or empty old value is logged as "-" in the activity entry.
                    if (oldIncidentNameOrDescription == null || oldIncidentNameOrDescription.isEmpty()) {
                        oldIncidentNameOrDescription = "-";
                    }
                    IncidentAdapterFactory.getIncidentTabDataAdapter().saveActivityData(incidentId, incidentCreationTime, activityName.toString(), userID, oldIncidentNameOrDescription, newIncidentNameOrDescription);
                } else if ("SEVERITY".equals(updateKey) || "STATUS".equals(updateKey)) {
                    boolean isSeverityUpdate = false;
                    if (updateKey.equals("SEVERITY")) {
                        isSeverityUpdate = true;
                    }
                    // Persisting and logging the activity happen inside this call, which also
                    // fills updatedJSONObject for status changes.
                    updateSeverityOrStatusColumn(isSeverityUpdate, incidentDO, incidentRow, updateJSONData, adsResourceBundle, incidentId, activityName, userID, updatedJSONObject);
                    // Ticket sync runs only when the two-way feature is enabled, and it receives
                    // the whole updateJSON rather than just this item. Any exception here,
                    // including one from the ticket update, is logged at FINE and swallowed, so
                    // the local change stays saved.
                    try {
                        FeatureAdapter featureAdapter = ObjectFactory.getInstance().getFeatureAdapter();
                        if(featureAdapter.isEnabled("TICKETING_TOOL_TWO_WAY")) {
                            IncidentTicketHandler.updateExistingTicket(incidentDO, updateJSON, incidentId);
                        }
                    }catch(Exception e) {
                        LOGGER.log(Level.FINE, "Error occurred while checking feature enabled for twoway ", e);
                    }

                } else if ("ASSIGNEE".equals(updateKey) && IncidentAdapterFactory.getIncidentUtilAdapter().isAccessGrantedForAssigningTechnicians(userID)) {
                    // VALUE is parsed from its string form, so it may arrive either as a nested
                    // object or as a JSON string.
                    JSONObject updateValue = new JSONObject(updateJSONData.get("VALUE").toString());
                    String oldUser = null;
                    String newUser = updateValue.getString("CLIENT_VALUE");
                    Long newUserId = updateValue.getLong("SERVER_VALUE");
                    if (incidentDO.containsTable("ADSIncidentVsUser")) {
                        Row incidentVsUserRow = incidentDO.getRow("ADSIncidentVsUser");
                        oldUser = (String) incidentVsUserRow.get("USER_NAME");
                        // A SERVER_VALUE of -1 means the assignee was cleared.
                        if (newUserId != -1) {
                            try {
                                // ASSIGN_TO is set on the row before persistValueInDB, so both
                                // columns are written in one update. A DataAccessException is
                                // reported as assignee not found.
                                incidentVsUserRow.set("ASSIGN_TO", newUserId);
                                persistValueInDB(incidentDO, incidentVsUserRow, "USER_NAME", newUser);
                            } catch (DataAccessException e) {
                                throw BaseStatusCode.getBaseStatusCode(7432, "ads.incident.assignee_not_found");
                            }
                        } else {
                            //Assignee Unselected. Name is unassigned.
                            activityName.replace(0, IncidentActivityRepository.IncidentActivities.UPDATE.name().length(), IncidentActivityRepository.IncidentActivities.DELETE.name());
                            // Clearing deletes the link row and logs a DELETE activity whose new
                            // value is still the CLIENT_VALUE text.
                            incidentDO.deleteRow(incidentVsUserRow);
                            DBHandler.getPersistenceObject().update(incidentDO);
                        }
                    } else if (newUserId != -1) {
                        // With no existing link row, a new one is built and the activity becomes
                        // CREATE. oldUser is set to "-" only after the update succeeds.
                        activityName.replace(0, IncidentActivityRepository.IncidentActivities.UPDATE.name().length(), IncidentActivityRepository.IncidentActivities.CREATE.name());
                        Row incidentVsUserRow = new Row("ADSIncidentVsUser");
                        incidentVsUserRow.set("INCIDENT_ID", incidentId);
                        incidentVsUserRow.set("ASSIGN_TO", newUserId);
                        incidentVsUserRow.set("USER_NAME", newUser);
                        incidentDO.addRow(incidentVsUserRow);
                        try {
                            DBHandler.getPersistenceObject().update(incidentDO);
                            oldUser = "-";
                        } catch (DataAccessException e) {
                            throw BaseStatusCode.getBaseStatusCode(7432, "ads.incident.assignee_not_found");
                        }
                    }
                    // With no link row and an id of -1, nothing is written, but an UPDATE activity
                    // is still saved with a null old user.
                    IncidentAdapterFactory.getIncidentTabDataAdapter().saveActivityData(incidentId, incidentCreationTime, activityName.toString(), userID, oldUser, newUser);
                } else if ("DUE_DATE".equals(updateKey)) {

                    // VALUE is either an object whose CLIENT_VALUE holds epoch milliseconds or a
                    // string holding that number.
                    Object dueDateObject = updateJSONData.get("VALUE");
                    Long dueDate;
                    if (dueDateObject instanceof JSONObject) {
                        dueDate = ((JSONObject) dueDateObject).getLong("CLIENT_VALUE");
                    } else {
                        dueDate = Long.valueOf((String) dueDateObject);
                    }
                    Long oldDueDate = (Long) incidentRow.get("DUE_DATE");
                    // If no due date was set before, a valid date is logged as a CREATE activity.
                    if (IncidentDataValidator.isValidDueDate(dueDate, incidentRow)) {
                        persistValueInDB(incidentDO, incidentRow, "DUE_DATE", dueDate);
                        if (oldDueDate == null) {
                            activityName.replace(0, IncidentActivityRepository.IncidentActivities.UPDATE.name().length(), IncidentActivityRepository.IncidentActivities.CREATE.name());
                        }
                    } else {
                        // An invalid date is accepted only as -1, which clears the column and logs
                        // a DELETE activity.
                        if (dueDate != -1) {
                            throw BaseStatusCode.getBaseStatusCode(7427, "ads.incident.invalid_due_date");
                        }
                        persistValueInDB(incidentDO, incidentRow, "DUE_DATE", null);
                        activityName.replace(0, IncidentActivityRepository.IncidentActivities.UPDATE.name().length(), IncidentActivityRepository.IncidentActivities.DELETE.name());
                    }
                    // String.valueOf of a null Long gives "null", so a first due date logs "null"
                    // as its old value, and a cleared date logs "-1" as its new value.
                    IncidentAdapterFactory.getIncidentTabDataAdapter().saveActivityData(incidentId, incidentCreationTime, activityName.toString(), userID, String.valueOf(oldDueDate), String.valueOf(dueDate));
                } else {
                    // Any other key, or ASSIGNEE without assign permission, ends the loop with
                    // 7427.
                    throw BaseStatusCode.getBaseStatusCode(7427);
                }
            }
            return updatedJSONObject;
        }
        throw BaseStatusCode.getBaseStatusCode(7427);
    }

    /**
     * Name validation is skipped when isFromRule is true. The passed createJSON is returned after
     * INCIDENT_ID and CREATED_TIME are put into it.
     */
    public static JSONObject createIncident(Long userId, JSONObject createJSON, boolean isNotesAvailable, Locale locale, boolean isFromRule) throws BaseStatusCode, DataAccessException {
        if (!isFromRule && !IncidentDataValidator.isValidIncidentName(createJSON.getString("INCIDENT_NAME"), null)) {
            throw BaseStatusCode.getBaseStatusCode(7427, "ads.incident.invalid_name");
        }
        String incidentName = createJSON.getString("INCIDENT_NAME");
        Row incidentRow = new Row("ADSIncidents");
        incidentRow.set("INCIDENT_NAME", incidentName);
        incidentRow.set("CREATED_BY_USER_ID", userId);
        incidentRow.set("CREATED_BY", IncidentAdapterFactory.getIncidentDetailsAdapter().getUserName(userId));
        // An absent or zero CREATED_TIME falls back to the current time, and the chosen value is
        // also used for the activity entry and the response.
        Long incidentCreatedTime = createJSON.optLong("CREATED_TIME", 0);
        if (incidentCreatedTime == 0) {
            incidentCreatedTime = System.currentTimeMillis();
        }
        incidentRow.set("CREATED_TIME", incidentCreatedTime);
        incidentRow.set("IS_NOTES_AVAILABLE", isNotesAvailable);
        if (createJSON.has("DUE_DATE")) {
            // The due date is copied as given, without the validator used on edits.
            incidentRow.set("DUE_DATE", (Long) createJSON.getLong("DUE_DATE"));
        }
        JSONObject severityJSON = createJSON.optJSONObject("SEVERITY");
        // Severity and status are set only when their object carries SERVER_VALUE; otherwise the
        // columns are left unset.
        if (severityJSON != null && severityJSON.has("SERVER_VALUE")) {
            incidentRow.set("SEVERITY_ID", (Long) severityJSON.getLong("SERVER_VALUE"));
        }
        JSONObject statusJSON = createJSON.optJSONObject("STATUS");
        String statusUpdateAction = null;
        if (statusJSON != null && statusJSON.has("SERVER_VALUE")) {
            incidentRow.set("STATUS_ID", (Long) statusJSON.getLong("SERVER_VALUE"));
            // The status action is kept so it can be applied once the row sits in the DataObject
            // below.
            statusUpdateAction = statusJSON.optString("STATUS_UPDATE_ACTION", null);
        }
        // A null description is skipped, an invalid non-null one throws, and a valid one is
        // stored.
        String description = createJSON.optString("INCIDENT_DESCRIPTION", null);
        if (IncidentDataValidator.isValidIncidentDescription(description)) {
            incidentRow.set("INCIDENT_DESCRIPTION", createJSON.getString("INCIDENT_DESCRIPTION"));
        } else if (description != null) {
            throw BaseStatusCode.getBaseStatusCode(7427, "ads.incident.invalid_description");
        }

        Persistence persistence = DBHandler.getPersistenceObject();
        // Both rows go into one DataObject so that the single add below writes them together.
        DataObject dataObject = persistence.constructDataObject();
        dataObject.addRow(incidentRow);

        if (statusUpdateAction != null) {
            // The old action is passed as "" and the builder is a fresh CREATE name; that builder
            // is not used after this call.
            IncidentAdapterFactory.getIncidentDetailsAdapter().updateStatusAction(dataObject, incidentRow, statusUpdateAction, "", new StringBuilder(IncidentActivityRepository.IncidentActivities.CREATE.name()));
        }
        if (createJSON.has("ASSIGNEE")) {
            JSONObject assignToValues = createJSON.getJSONObject("ASSIGNEE");
            // The assignee row is added only when SERVER_VALUE is present and not -1 and
            // CLIENT_VALUE exists; otherwise ASSIGNEE is ignored without error.
            Long assignTo = assignToValues.optLong("SERVER_VALUE", -1);
            if (assignTo != -1 && assignToValues.has("CLIENT_VALUE")) {
                Row incidentVsUserRow = new Row("ADSIncidentVsUser");
                incidentVsUserRow.set("USER_NAME", assignToValues.getString("CLIENT_VALUE"));
                incidentVsUserRow.set("ASSIGN_TO", (Long) assignToValues.getLong("SERVER_VALUE"));
                // The link row takes the INCIDENT_ID held by the unsaved incident row, which ties
                // it to the incident within the same add.
                incidentVsUserRow.set("INCIDENT_ID", incidentRow.get("INCIDENT_ID"));
                dataObject.addRow(incidentVsUserRow);
            }
        }
        persistence.add(dataObject);
        // The row is re-read from the DataObject after the add so INCIDENT_ID holds the stored
        // value.
        incidentRow = dataObject.getRow("ADSIncidents");
        Long incidentId = (Long) incidentRow.get("INCIDENT_ID");
        String activityName = IncidentActivityRepository.IncidentActivities.CREATE.name() + IncidentActivityRepository.getInstance().getIncidentActivityKeySeparator() + "INCIDENT_NAME";
        // Creation logs only one activity, CREATE plus INCIDENT_NAME, with a null old value, even
        // when other fields were set.
        IncidentAdapterFactory.getIncidentTabDataAdapter().saveActivityData(incidentId, incidentCreatedTime, activityName, userId, null, incidentName);
        createJSON.put("INCIDENT_ID", incidentId);
        createJSON.put("CREATED_TIME", incidentCreatedTime);
        return createJSON;
    }

    /**
     * All ids are removed with one IN query. The method returns true on success, and returns false
     * after logging any DataAccessException.
     */
    public static boolean deleteIncident(Long[] incidentIds) throws BaseStatusCode {
        boolean result = false;
        DeleteQuery deleteQuery = new DeleteQueryImpl("ADSIncidents");
        deleteQuery.setCriteria(new Criteria(Column.getColumn("ADSIncidents", "INCIDENT_ID"), incidentIds, QueryConstants.IN));
        try {
            DBHandler.getPersistenceObject().delete(deleteQuery);
            result = true;
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception while deleting incident : ", e);
        }
        return result;
    }

    /**
     * The flag picks the column and table names: STATUS_ID, STATUS and ADSIncidentStatus by
     * default, or SEVERITY_ID, SEVERITY and ADSIncidentSeverity. The old and new lookup rows are
     * fetched in one query through an OR of both criteria, then picked apart by each criterion.
     */
    public static void updateSeverityOrStatusColumn(boolean isSeverityUpdate, DataObject incidentDO, Row incidentRow, JSONObject updateJSON, ADSResourceBundle adsResourceBundle, Long incidentId, StringBuilder activityName, Long userID, JSONObject updatedJSONObject) throws DataAccessException, BaseStatusCode {
        String idColumn = "STATUS_ID";
        String nameColumn = "STATUS";
        String tableName = "ADSIncidentStatus";
        if (isSeverityUpdate) {
            idColumn = "SEVERITY_ID";
            nameColumn = "SEVERITY";
            tableName = "ADSIncidentSeverity";

        }
        Long oldIdValue = (Long) incidentRow.get(idColumn);
        JSONObject updatedValue = new JSONObject(updateJSON.get("VALUE").toString());
        Long newIdValue = (Long) updatedValue.getLong("SERVER_VALUE");
        Criteria oldCriteria = new Criteria(Column.getColumn(tableName, idColumn), oldIdValue, QueryConstants.EQUAL);
        Criteria newCriteria = new Criteria(Column.getColumn(tableName, idColumn), newIdValue, QueryConstants.EQUAL);
        DataObject severityOrStatusDO = null;
        if (isSeverityUpdate) {
            severityOrStatusDO = IncidentDBUtil.getSeverityDO(oldCriteria.or(newCriteria));
        } else {
            severityOrStatusDO = IncidentDBUtil.getStatusDO(oldCriteria.or(newCriteria));
        }
        Row oldRow = severityOrStatusDO.getRow(tableName, oldCriteria);
        Row newRow = severityOrStatusDO.getRow(tableName, newCriteria);
        String oldSeverityOrStatus = null;
        Boolean isCustomized = false;
        // A null old id means nothing was selected before, and is shown with the localized
        // not_selected text.
        if (oldIdValue == null) {
            oldSeverityOrStatus = adsResourceBundle.getString("ads.incident.not_selected");
        } else {
            isCustomized = (Boolean) oldRow.get("IS_CUSTOMIZED");
            oldSeverityOrStatus = (String) oldRow.get(nameColumn);
            // Non-customized names are resource keys and are translated. Customized names are
            // shown exactly as stored.
            if (!isCustomized) {
                oldSeverityOrStatus = adsResourceBundle.getString(oldSeverityOrStatus);
            }
        }
        // An unknown new id throws 7427 before anything is written.
        if (newRow != null) {
            isCustomized = (Boolean) newRow.get("IS_CUSTOMIZED");
        } else {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        String newSeverityOrStatus = (String) newRow.get(nameColumn);
        if (!isCustomized) {
            newSeverityOrStatus = adsResourceBundle.getString(newSeverityOrStatus);
        }
        // Status only: updateStatusAction receives both rows' actions together with incidentDO,
        // incidentRow and activityName, so it may change any of them before the activity is
        // logged.
        if (!isSeverityUpdate) {
            String newStatusUpdateActionValue = null;
            String oldStatusUpdateActionValue = null;
            if (newRow != null) {
                newStatusUpdateActionValue = (String) newRow.get("STATUS_UPDATE_ACTION");
            }
            if (oldRow != null) {
                oldStatusUpdateActionValue = (String) oldRow.get("STATUS_UPDATE_ACTION");
            }
            IncidentAdapterFactory.getIncidentDetailsAdapter().updateStatusAction(incidentDO, incidentRow, newStatusUpdateActionValue, oldStatusUpdateActionValue, activityName);
            //Add Incident Age and If incident open then isClosed is false else isClosed is true.
            Long closedTime = (Long) incidentRow.get("CLOSED_TIME");
            JSONObject updatedValues = new JSONObject();
            // Age is now minus CREATED_TIME. For example, an incident created 5000 ms ago gives
            // 5000.
            Long incidentAge = System.currentTimeMillis() - (Long) incidentRow.get("CREATED_TIME");
            updatedValues.put("INCIDENT_AGE", incidentAge);
            // CLOSED_TIME is read after updateStatusAction has run on the same row, and any value
            // other than -1 counts as closed.
            updatedValues.put("IS_CLOSED", closedTime != -1);
            updatedJSONObject.put("updatedValues", updatedValues);

        }
        // The new id is written only after the status action and response values are prepared. The
        // activity uses the possibly changed activityName.
        persistValueInDB(incidentDO, incidentRow, idColumn, newIdValue);
        IncidentAdapterFactory.getIncidentTabDataAdapter().saveActivityData(incidentId, (Long) incidentRow.get("CREATED_TIME"), activityName.toString(), userID, oldSeverityOrStatus, newSeverityOrStatus);

    }

    /**
     * Sets the column, marks the row updated and writes the whole DataObject, so any other pending
     * changes in that DataObject are saved with it.
     */
    private static void persistValueInDB(DataObject dataObject, Row incidentRow, String columnName, Object newValue) throws DataAccessException {
        incidentRow.set(columnName, newValue);
        dataObject.updateRow(incidentRow);
        DBHandler.getPersistenceObject().update(dataObject);
    }

    /**
     * Updates the flag with a direct update query, without loading the incident first.
     */
    public static void setIsNotesAvailable(Long incidentId, boolean notesAvailable) throws DataAccessException {
        UpdateQuery updateQuery = new UpdateQueryImpl("ADSIncidents");
        updateQuery.setUpdateColumn("IS_NOTES_AVAILABLE", notesAvailable);
        updateQuery.setCriteria(new Criteria(Column.getColumn("ADSIncidents", "INCIDENT_ID"), incidentId, QueryConstants.EQUAL));
        DBHandler.getPersistenceObject().update(updateQuery);
    }

}
