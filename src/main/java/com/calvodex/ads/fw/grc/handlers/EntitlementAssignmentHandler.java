/*
 * Records the outcome of granting or revoking entitlements for just-in-time assignments. A single
 * entitlement goes through processEntitlementAssignment, which calls the category's
 * EntitlementManager and then writes each assignment's state, category row and entitlement row.
 * Access templates pass in a result that was computed elsewhere through
 * updateAccessTemplateAssignmentToDB, and updateJITAssignmentStateForAccessTemplate later rolls
 * their stored category statuses up into one assignment state. Every result is a JSON object keyed
 * by the user identifier as a string, and each entry holds one object per entitlement OBJECT_ID
 * with a status and a message. Assignment paths persist rows, revocation paths only rewrite the
 * JSON, and the paths that record results change the objects in assignmentArray in place.
 */
package com.calvodex.ads.fw.grc.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.grc.constants.EntitlementConstants;
import com.calvodex.ads.fw.grc.constants.JITConstants;
import com.calvodex.ads.fw.grc.manager.EntitlementManager;
import com.calvodex.ads.fw.grc.registry.EntitlementCategoryRegistry;
import com.calvodex.ads.fw.grc.util.EntitlementUtils;
import com.calvodex.ads.fw.grc.util.GRCUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no per-call state; the only static state is the lazily created shared instance and the
 * logger.
 */
public class EntitlementAssignmentHandler {

    /**
     * Declared volatile so that the double-checked locking in getInstance hands other threads a
     * fully constructed instance.
     */
    private static volatile EntitlementAssignmentHandler instance = null;
    private static final Logger LOGGER = Logger.getLogger(EntitlementAssignmentHandler.class.getName());

    /**
     * The first check, made without the lock, skips locking once the instance exists. The second
     * check, made inside the lock, stops two racing threads from each creating an instance.
     */
    public static EntitlementAssignmentHandler getInstance() {
        if (instance == null) {
            synchronized (EntitlementAssignmentHandler.class) {
                if (instance == null) {
                    instance = new EntitlementAssignmentHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Maps each assignment's UNIQUE_ID to its user identifier, grants or revokes through the
     * manager for the entitlement's category, and then records each user's outcome. If the
     * entitlement is not found, an assign request marks every assignment it finds FAILED, and a
     * revoke request returns without changing anything. Results are matched back to assignments by
     * user identifier, not by position in the list.
     */
    public void processEntitlementAssignment(Long entitlementId, JSONArray assignmentArray, boolean isAssign, Properties managerProps) {
        // The map's keys are assignment UNIQUE_IDs and its values are the user identifiers sent to
        // the manager. Every later lookup goes from assignment id to identifier to result key.
        Map<Long, Object> assignmentVsUserIds = EntitlementUtils.getAssignmentVsUserObjectIdentifier(assignmentArray);
        Collection<Long> assignmentIds = assignmentVsUserIds.keySet();

        // An empty details object means the entitlement was not found.
        JSONObject entitlementDetails = EntitlementUtils.getEntitlementDetails(entitlementId);
        if (entitlementDetails.isEmpty()) {
            if (isAssign) {
                handleAssignmentStateForDeletedEntitlement(assignmentIds, assignmentArray);
            }
            return;
        }

        // The domain name and the entitlement's OBJECT_ID are what the manager call receives.
        // CATEGORY_ID and managerProps are used only to obtain the manager.
        JSONObject domainInfo = entitlementDetails.getJSONObject("APFAppConfig");
        JSONObject entitlementInfo = entitlementDetails.getJSONObject("Entitlements");
        String domainName = domainInfo.getString("APP_CONFIG_NAME");
        String entitlementObjectId = entitlementInfo.getString("OBJECT_ID");
        Long entitlementCategoryId = entitlementInfo.getLong("CATEGORY_ID");
        EntitlementManager entitlementManager = EntitlementManager.getManagerInstance(entitlementCategoryId, managerProps);

        JSONObject assignmentResult;
        if (isAssign) {
            assignmentResult = entitlementManager.addEntitlementToUsers(domainName, entitlementObjectId, new ArrayList<>(assignmentVsUserIds.values()));
        } else {
            assignmentResult = entitlementManager.removeEntitlementToUsers(domainName, entitlementObjectId, new ArrayList<>(assignmentVsUserIds.values()));
        }

        // Assignment writes state rows and detail rows to the database. Revocation only rewrites
        // the detail JSON that each assignment object already carries.
        if (isAssign) {
            updateEntitlementAssignmentToDB(entitlementDetails, assignmentVsUserIds, assignmentArray, assignmentResult);
        } else {
            updateEntitlementRevocationToDB(assignmentArray, assignmentVsUserIds, assignmentResult);
        }
    }

    /**
     * Marks every assignment found in the database FAILED with the current time and copies both
     * values into the matching JSON object. Rows are changed in memory inside one data object and
     * saved by a single update call after the loop. An assignment id with no row is logged and
     * skipped rather than stopping the batch.
     */
    private void handleAssignmentStateForDeletedEntitlement(Collection<Long> assignmentIds, JSONArray assignmentArray) {
        GRCUtils.throwADSExceptionIfDAEOccurs(() -> {
            DataObject jitAssignmentsDO = EntitlementUtils.getJitAssignmentsDO(assignmentIds);
            for (int i = 0; i < assignmentArray.length(); i++) {
                JSONObject assignmentObj = assignmentArray.getJSONObject(i);
                Long assignmentId = assignmentObj.getLong("UNIQUE_ID");
                // Matches the one assignment row with this UNIQUE_ID inside the data object
                // already loaded, without running a new query.
                Criteria assignmentCriteria = new Criteria(new Column("JITAssignments", "UNIQUE_ID"), assignmentId, 0);
                Row jitAssignmentRow = jitAssignmentsDO.getRow("JITAssignments", assignmentCriteria);
                if (jitAssignmentRow == null) {
                    LOGGER.warning(String.format("JIT Assignment Row not found for Assignment ID: %d", assignmentId));
                    continue;
                }
                // The time is read once per assignment, so assignments in the same batch can get
                // slightly different timestamps.
                long currentTimeInMillis = System.currentTimeMillis();
                jitAssignmentRow.set("ASSIGNMENT_STATE", JITConstants.ASSIGNMENT_STATE.FAILED.ordinal());
                jitAssignmentRow.set("ASSIGNMENT_TIME", currentTimeInMillis);
                // updateRow only marks the row as changed in jitAssignmentsDO. Nothing reaches the
                // database until the update call after the loop.
                jitAssignmentsDO.updateRow(jitAssignmentRow);
                assignmentObj.put("ASSIGNMENT_STATE", JITConstants.ASSIGNMENT_STATE.FAILED.ordinal());
                assignmentObj.put("ASSIGNMENT_TIME", currentTimeInMillis);
            }
            CommonUtil.getPersistence().update(jitAssignmentsDO);

        });
    }

    /**
     * Order matters here. The state update is saved first, and addEntitlementAssignmentEntries
     * then fetches the assignment rows again and copies their ASSIGNMENT_STATE and ASSIGNMENT_TIME
     * into the JSON.
     */
    private void updateEntitlementAssignmentToDB(JSONObject entitlementDetails, Map<Long, Object> assignmentVsUserIds, JSONArray assignmentArray,
            JSONObject assignmentResult) {
        updateAssignmentStateForEntitlement(assignmentArray, assignmentVsUserIds, entitlementDetails, assignmentResult);
        addEntitlementAssignmentEntries(assignmentArray, assignmentVsUserIds, entitlementDetails, assignmentResult);
    }

    /**
     * Revocation writes to no table here; only the category and entitlement details inside each
     * assignment object change.
     */
    private void updateEntitlementRevocationToDB(JSONArray assignmentArray, Map<Long, Object> assignmentVsUserIds, JSONObject assignmentResult) {
        updateEntitlementAssignmentEntries(assignmentArray, assignmentVsUserIds, assignmentResult);
    }

    /**
     * Sets each assignment's ASSIGNMENT_STATE from the manager's status for this entitlement:
     * SUCCESS becomes ASSIGNED and any other status becomes FAILED. An assignment with no database
     * row, no result for its user, or no status for this entitlement is logged and left unchanged,
     * both in the database and in the JSON.
     */
    private void updateAssignmentStateForEntitlement(JSONArray assignmentArray, Map<Long, Object> assignmentVsUserIds, JSONObject entitlementDetails,
            JSONObject assignmentResult) {
        JSONObject entitlementInfo = entitlementDetails.getJSONObject("Entitlements");
        String entitlementObjectId = entitlementInfo.getString("OBJECT_ID");
        GRCUtils.throwADSExceptionIfDAEOccurs(() -> {
            DataObject jitAssignmentsDO = EntitlementUtils.getJitAssignmentsDO(assignmentVsUserIds.keySet());

            for (int i = 0; i < assignmentArray.length(); i++) {
                JSONObject assignmentObj = assignmentArray.getJSONObject(i);
                Long assignmentId = assignmentObj.getLong("UNIQUE_ID");
                Criteria assignmentCriteria = new Criteria(new Column("JITAssignments", "UNIQUE_ID"), assignmentId, 0);
                Row jitAssignmentRow = jitAssignmentsDO.getRow("JITAssignments", assignmentCriteria);
                if (jitAssignmentRow == null) {
                    LOGGER.warning(String.format("JIT Assignment Row not found for Assignment ID: %d", assignmentId));
                    continue;
                }

                Object userIdentifier = assignmentVsUserIds.get(assignmentId);
                // Results are keyed by String.valueOf(userIdentifier), so a numeric identifier 42
                // is looked up under the key "42".
                JSONObject userAssignmentStatus = assignmentResult.optJSONObject(String.valueOf(userIdentifier));
                if (userAssignmentStatus == null) {
                    LOGGER.log(Level.WARNING, "No assignment result for user: " + userIdentifier);
                    continue;
                }

                JSONObject entitlementAssignmentStatus = userAssignmentStatus.optJSONObject(String.valueOf(entitlementObjectId));
                if (entitlementAssignmentStatus == null) {
                    LOGGER.log(Level.WARNING, "No entitlement assignment status for entitlement: " + entitlementObjectId + ", user: " + userIdentifier);
                    continue;
                }

                int assignmentState;
                // A status equal to the SUCCESS ordinal gives ASSIGNED and any other value gives
                // FAILED, so this path never produces PARTIAL.
                if (entitlementAssignmentStatus.getInt("status") == EntitlementConstants.EntitlementAssignmentStatus.SUCCESS.ordinal()) {
                    assignmentState = JITConstants.ASSIGNMENT_STATE.ASSIGNED.ordinal();
                } else {
                    assignmentState = JITConstants.ASSIGNMENT_STATE.FAILED.ordinal();
                }

                long currentTimeInMillis = System.currentTimeMillis();
                jitAssignmentRow.set("ASSIGNMENT_STATE", assignmentState);
                jitAssignmentRow.set("ASSIGNMENT_TIME", currentTimeInMillis);
                jitAssignmentsDO.updateRow(jitAssignmentRow);
                assignmentObj.put("ASSIGNMENT_STATE", assignmentState);
                assignmentObj.put("ASSIGNMENT_TIME", currentTimeInMillis);
            }

            // One update call saves every row changed in the loop.
            CommonUtil.getPersistence().update(jitAssignmentsDO);

        });
    }

    /**
     * Rolls the per-entitlement statuses in one user's result up into a category status. For
     * example, three entitlements with two successes and one failure give PARTIAL, three successes
     * give SUCCESS, and three failures give FAILED. For an empty result, totalCount and
     * successCount are both 0, so the first test matches and SUCCESS is returned.
     */
    private int getEntitlementCategoryAssignmentState(JSONObject entitlementResult) {
        int failedCount = 0;
        int successCount = 0;
        int totalCount = entitlementResult.length();
        for (String entitlementObjectId : entitlementResult.keySet()) {
            JSONObject entitlementStatus = entitlementResult.getJSONObject(entitlementObjectId);
            int status = entitlementStatus.getInt("status");
            if (status == EntitlementConstants.EntitlementAssignmentStatus.SUCCESS.ordinal()) {
                successCount++;
            } else {
                failedCount++;
            }
        }

        if (successCount == totalCount) {
            return EntitlementConstants.EntitlementCategoryAssignmentStatus.SUCCESS.ordinal();
        } else if (failedCount == totalCount) {
            return EntitlementConstants.EntitlementCategoryAssignmentStatus.FAILED.ordinal();
        } else {
            return EntitlementConstants.EntitlementCategoryAssignmentStatus.PARTIAL.ordinal();
        }

    }

    /**
     * Builds the translated status text for a category, using the assignment or revocation keys
     * depending on isAssign. SUCCESS returns only the translated text. FAILED and PARTIAL append "
     * : " and the message of every unsuccessful entitlement, joined with no separator, for example
     * "partial text : msgAmsgB".
     */
    private String getEntitlementCategoryAssignmentStatusMessage(JSONObject entitlementResult, int assignmentState, boolean isAssign) {
        StringBuilder errorMessages = new StringBuilder();
        for (String entitlementObjectId : entitlementResult.keySet()) {
            JSONObject entitlementStatus = entitlementResult.getJSONObject(entitlementObjectId);
            int status = entitlementStatus.getInt("status");
            if (status != EntitlementConstants.EntitlementAssignmentStatus.SUCCESS.ordinal()) {
                // getString throws if a failed entry has no message.
                errorMessages.append(entitlementStatus.getString("message"));
            }
        }

        if (assignmentState == EntitlementConstants.EntitlementCategoryAssignmentStatus.SUCCESS.ordinal()) {
            String messageKey = isAssign ? "ads.grc.entitlement.assignment_status.assigned" : "ads.grc.entitlement.revocation_status.success";
            return GRCUtils.translateI18N(messageKey);
        } else {
            String messageKey;
            if (assignmentState == EntitlementConstants.EntitlementCategoryAssignmentStatus.FAILED.ordinal()) {
                messageKey = isAssign ? "ads.grc.entitlement.assignment_status.failed" : "ads.grc.entitlement.revocation_status.failed";
            } else {
                messageKey = isAssign ? "ads.grc.entitlement.assignment_status.partial" : "ads.grc.entitlement.revocation_status.partial";
            }
            return GRCUtils.translateI18N(messageKey) + " : " + errorMessages;
        }
    }

    /**
     * Writes one category row and one entitlement row for each assignment that has a result for
     * this entitlement. It then fills ENTITLEMENT_CATEGORY_DETAILS in the JSON from those rows,
     * adding the application details. All new rows collect in one WritableDataObject and are added
     * by a single persistence call after the loop. Assignments with no user result or no
     * entitlement status are skipped without a log entry and get no rows or details.
     */
    private void addEntitlementAssignmentEntries(JSONArray assignmentArray, Map<Long, Object> assignmentVsUserIds, JSONObject entitlementDetails,
            JSONObject assignmentResult) {
        JSONObject entitlementInfo = entitlementDetails.getJSONObject("Entitlements");
        JSONObject domainInfo = entitlementDetails.getJSONObject("APFAppConfig");

        // Created outside the lambda so that every pass of the loop adds to the same object, which
        // the final add call saves.
        WritableDataObject dataObject = new WritableDataObject();
        GRCUtils.throwADSExceptionIfDAEOccurs(() -> {
            Set<Long> assignmentIds = assignmentVsUserIds.keySet();
            DataObject assignmentsDO = EntitlementUtils.getJitAssignmentsDO(assignmentIds);
            // Loaded once for the whole batch; enrichWithAppInfo reads it only when there is no
            // domain info.
            DataObject applicationsDO = GRCUtils.getApplicationsDO();
            for (int i = 0; i < assignmentArray.length(); i++) {
                JSONObject assignmentObj = assignmentArray.getJSONObject(i);
                Long assignmentId = assignmentObj.getLong("UNIQUE_ID");
                Criteria assignmentCriteria = new Criteria(new Column("JITAssignments", "UNIQUE_ID"), assignmentId, 0);
                Row jitAssignmentRow = assignmentsDO.getRow("JITAssignments", assignmentCriteria);
                // Finds the JITAssignmentsVsUsers row related to this assignment row. Its
                // UNIQUE_ID becomes the category row's JIT_USER_ASSIGNMENT_ID.
                Row jitAssignmentVsUserRow = assignmentsDO.getRow("JITAssignmentsVsUsers", jitAssignmentRow);

                Object userIdentifier = assignmentVsUserIds.get(assignmentId);
                JSONObject userAssignmentStatus = assignmentResult.optJSONObject(String.valueOf(userIdentifier));
                if (userAssignmentStatus == null) {
                    continue;
                }

                Object entitlementObjectID = entitlementInfo.get("OBJECT_ID");
                JSONObject entitlementAssignmentStatus = userAssignmentStatus.optJSONObject(String.valueOf(entitlementObjectID));
                if (entitlementAssignmentStatus == null) {
                    continue;
                }

                // The category row is built first because the entitlement row reads the category
                // row's UNIQUE_ID to point at it.
                Row jitUserAssignmentVsCategoryRow = buildUserCategoryRow(jitAssignmentVsUserRow, entitlementInfo, domainInfo, entitlementAssignmentStatus);
                dataObject.addRow(jitUserAssignmentVsCategoryRow);
                Row jitEntitlementCategoryVsEntitlementRow = buildUserEntitlementRow(jitUserAssignmentVsCategoryRow, entitlementInfo, entitlementObjectID,
                        entitlementAssignmentStatus);
                dataObject.addRow(jitEntitlementCategoryVsEntitlementRow);

                // These values come from the rows fetched in this method, after
                // updateAssignmentStateForEntitlement saved the new state.
                assignmentObj.put("ASSIGNMENT_STATE", jitAssignmentRow.get("ASSIGNMENT_STATE"));
                assignmentObj.put("ASSIGNMENT_TIME", jitAssignmentRow.get("ASSIGNMENT_TIME"));

                // The JSON details are built from the in-memory rows, so they exist before the add
                // call saves those rows.
                JSONObject entitlementCategoryProps = JSONUtil.rowToJSON(jitUserAssignmentVsCategoryRow);

                enrichWithAppInfo(entitlementCategoryProps, entitlementDetails, entitlementInfo, domainInfo, applicationsDO);

                JSONObject entitlementProps = JSONUtil.rowToJSON(jitEntitlementCategoryVsEntitlementRow);
                entitlementCategoryProps.put("ENTITLEMENT_DETAILS", new JSONArray().put(entitlementProps));

                // This path always gives an assignment exactly one category holding one
                // entitlement. The single-entitlement revocation path relies on that shape when it
                // reads index 0 of both arrays.
                assignmentObj.put("ENTITLEMENT_CATEGORY_DETAILS", new JSONArray().put(entitlementCategoryProps));

            }
            CommonUtil.getPersistence().add(dataObject);
        });

    }

    /**
     * Builds the per-user, per-category row for a single entitlement. Because only one entitlement
     * is involved, ENTITLEMENT_CATEGORY_STATUS is either SUCCESS or FAILED, never PARTIAL.
     * STATUS_MESSAGE is the manager's message, copied unchanged.
     */
    private Row buildUserCategoryRow(Row jitAssignmentVsUserRow, JSONObject entitlementInfo, JSONObject domainInfo, JSONObject entitlementAssignmentStatus) {
        Row row = new Row("JITUserAssignmentsVsEntitlementCategory");

        row.set("JIT_USER_ASSIGNMENT_ID", jitAssignmentVsUserRow.get("UNIQUE_ID"));
        row.set("CATEGORY_ID", entitlementInfo.get("CATEGORY_ID"));
        // APP_CONFIG_ID is null when no domain info is given.
        row.set("APP_CONFIG_ID", domainInfo != null ? domainInfo.get("APP_CONFIG_ID") : null);
        row.set("STATUS_MESSAGE", entitlementAssignmentStatus.get("message"));
        int categoryAssignmentStatus = entitlementAssignmentStatus.getInt("status") == EntitlementConstants.EntitlementCategoryAssignmentStatus.SUCCESS
                .ordinal() ? EntitlementConstants.EntitlementCategoryAssignmentStatus.SUCCESS.ordinal() : EntitlementConstants.EntitlementCategoryAssignmentStatus.FAILED.ordinal();
        row.set("ENTITLEMENT_CATEGORY_STATUS", categoryAssignmentStatus);

        return row;
    }

    /**
     * Builds the entitlement row that belongs to the given category row. ASSIGNMENT_STATUS is a
     * boolean that is true only when the status equals the SUCCESS ordinal. DESCRIPTION is read
     * with opt, so a missing description leaves the column null.
     */
    private Row buildUserEntitlementRow(Row jitUserAssignmentVsCategoryRow, JSONObject entitlementInfo, Object entitlementObjectID,
            JSONObject entitlementAssignmentStatus) {
        Row row = new Row("JITUserEntitlementCategoryVsEntitlements");

        row.set("CATEGORY_ASSIGNMENT_ID", jitUserAssignmentVsCategoryRow.get("UNIQUE_ID"));
        row.set("ENTITLEMENT_ID", entitlementInfo.get("UNIQUE_ID"));
        row.set("ENTITLEMENT_NAME", entitlementInfo.get("NAME"));
        row.set("ENTITLEMENT_DESCRIPTION", entitlementInfo.opt("DESCRIPTION"));
        row.set("ENTITLEMENT_OBJECT_ID", entitlementObjectID);
        boolean entitlementAssignmentState = entitlementAssignmentStatus.getInt("status") == EntitlementConstants.EntitlementAssignmentStatus.SUCCESS
                .ordinal();
        row.set("ASSIGNMENT_STATUS", entitlementAssignmentState);

        return row;
    }

    /**
     * Adds application fields to a category's JSON. With domain info, the values come from the
     * entitlement details. Without it, the application is found in applicationsDO by matching
     * APP_NAME to the app type registered for the entitlement's category.
     */
    private void enrichWithAppInfo(JSONObject entitlementCategoryProps, JSONObject entitlementDetails, JSONObject entitlementInfo, JSONObject domainInfo,
            DataObject applicationsDO) throws DataAccessException {
        if (domainInfo != null) {
            JSONObject appInfo = entitlementDetails.getJSONObject("APFApplications");
            entitlementCategoryProps.put("APP_CONFIG_NAME", domainInfo.get("APP_CONFIG_NAME"));
            entitlementCategoryProps.put("APP_CONFIG_ID", domainInfo.get("APP_CONFIG_ID"));
            entitlementCategoryProps.put("APP_NAME", appInfo.get("APP_NAME"));
            entitlementCategoryProps.put("DISPLAY_NAME", appInfo.get("DISPLAY_NAME"));
            entitlementCategoryProps.put("APP_ID", appInfo.get("APP_ID"));
            // opt yields null for a missing LOGO_CLASS, and org.json's put with a null value
            // leaves no key.
            entitlementCategoryProps.put("LOGO_CLASS", appInfo.opt("LOGO_CLASS"));
        } else {
            EntitlementCategoryRegistry.EntitlementCategory entitlementCategory = EntitlementCategoryRegistry
                    .getEntitlementCategory(entitlementInfo.getLong("CATEGORY_ID"));
            Criteria appCriteria = new Criteria(Column.getColumn("APFApplications", "APP_NAME"),
                    entitlementCategory.getAppType(), 0);
            Row applicationRow = applicationsDO.getRow("APFApplications", appCriteria);
            entitlementCategoryProps.put("APP_ID", applicationRow.get("APP_ID"));
            entitlementCategoryProps.put("APP_NAME", applicationRow.get("APP_NAME"));
            entitlementCategoryProps.put("DISPLAY_NAME", applicationRow.get("DISPLAY_NAME"));
            entitlementCategoryProps.put("LOGO_CLASS", applicationRow.get("LOGO_CLASS"));
        }
    }

    /**
     * Handles revocation for a single entitlement by updating only the JSON each assignment
     * already holds. It reads the first category and that category's first entitlement, which is
     * the shape addEntitlementAssignmentEntries writes. Assignments with no user result or no
     * entitlement status keep their old values, and nothing is written to the database.
     */
    private void updateEntitlementAssignmentEntries(JSONArray assignmentArray, Map<Long, Object> assignmentVsUserIds, JSONObject assignmentResult) {
        for (int i = 0; i < assignmentArray.length(); i++) {
            JSONObject assignmentObj = assignmentArray.getJSONObject(i);
            // Parsing through toString accepts a UNIQUE_ID stored either as a number or as a
            // numeric string. For example, 17 and "17" both give 17L, so the lookup by Long key
            // succeeds.
            Long assignmentId = Long.parseLong(assignmentObj.get("UNIQUE_ID").toString());

            Object userIdentifier = assignmentVsUserIds.get(assignmentId);
            JSONObject userAssignmentStatus = assignmentResult.optJSONObject(String.valueOf(userIdentifier));
            if (userAssignmentStatus == null) {
                continue;
            }

            JSONArray entitlementCategories = assignmentObj.getJSONArray("ENTITLEMENT_CATEGORY_DETAILS");
            JSONObject categoryDetail = entitlementCategories.getJSONObject(0);
            JSONArray entitlements = categoryDetail.getJSONArray("ENTITLEMENT_DETAILS");
            JSONObject entitlementDetail = entitlements.getJSONObject(0);
            String entitlementObjectId = entitlementDetail.getString("ENTITLEMENT_OBJECT_ID");

            JSONObject entitlementAssignmentStatus = userAssignmentStatus.optJSONObject(String.valueOf(entitlementObjectId));
            if (entitlementAssignmentStatus == null) {
                continue;
            }

            boolean entitlementAssignmentState = entitlementAssignmentStatus.getInt("status") == EntitlementConstants.EntitlementAssignmentStatus.SUCCESS
                    .ordinal();

            // Uses the same two-way mapping as buildUserCategoryRow, giving SUCCESS or FAILED and
            // never PARTIAL.
            int categoryAssignmentStatus = entitlementAssignmentStatus.getInt("status") == EntitlementConstants.EntitlementCategoryAssignmentStatus.SUCCESS
                    .ordinal() ? EntitlementConstants.EntitlementCategoryAssignmentStatus.SUCCESS.ordinal() : EntitlementConstants.EntitlementCategoryAssignmentStatus.FAILED.ordinal();
            categoryDetail.put("ENTITLEMENT_CATEGORY_STATUS", categoryAssignmentStatus);
            categoryDetail.put("STATUS_MESSAGE", entitlementAssignmentStatus.getString("message"));
            entitlementDetail.put("ASSIGNMENT_STATUS", entitlementAssignmentState);
        }
    }

    /**
     * Rolls each assignment's stored category rows up into one ASSIGNMENT_STATE, saves it, and
     * copies it into the JSON. It reads ENTITLEMENT_CATEGORY_STATUS values already in the
     * database, so the category rows must be written before this is called. ASSIGNMENT_TIME is
     * left as it was.
     */
    public void updateJITAssignmentStateForAccessTemplate(List<Long> assignmentIds, JSONArray assignmentArray) {
        GRCUtils.throwADSExceptionIfDAEOccurs(() -> {
            DataObject categoryAssignmentDO = getEntitlementCategoryAssignmentDO(assignmentIds);
            for (int i = 0; i < assignmentArray.length(); i++) {
                JSONObject assignmentObj = assignmentArray.getJSONObject(i);
                Long assignmentId = assignmentObj.getLong("UNIQUE_ID");
                Criteria assignmentCriteria = new Criteria(new Column("JITAssignments", "UNIQUE_ID"), assignmentId, 0);
                Row jitAssignmentRow = categoryAssignmentDO.getRow("JITAssignments", assignmentCriteria);
                Row jitAssignmentVsUserRow = categoryAssignmentDO.getRow("JITAssignmentsVsUsers", jitAssignmentRow);

                int successCount = 0;
                int failedCount = 0;
                int partialCount = 0;

                Iterator<Row> jitUserAssignmentVsCategoryRows = categoryAssignmentDO.getRows("JITUserAssignmentsVsEntitlementCategory",
                        jitAssignmentVsUserRow);
                while (jitUserAssignmentVsCategoryRows.hasNext()) {
                    Row categoryAssignmentRow = jitUserAssignmentVsCategoryRows.next();
                    // The column is read as a Long and compared with int ordinals, which widen to
                    // long for the comparison.
                    long categoryAssignmentState = (Long) categoryAssignmentRow.get("ENTITLEMENT_CATEGORY_STATUS");

                    // A value matching none of the three ordinals is not counted, so it has no
                    // effect on the result.
                    if (categoryAssignmentState == EntitlementConstants.EntitlementCategoryAssignmentStatus.SUCCESS.ordinal()) {
                        successCount++;
                    } else if (categoryAssignmentState == EntitlementConstants.EntitlementCategoryAssignmentStatus.FAILED.ordinal()) {
                        failedCount++;
                    } else if (categoryAssignmentState == EntitlementConstants.EntitlementCategoryAssignmentStatus.PARTIAL.ordinal()) {
                        partialCount++;
                    }
                }

                int jitAssignmentState = getJITAssignmentState(successCount, failedCount, partialCount);
                assignmentObj.put("ASSIGNMENT_STATE", jitAssignmentState);
                jitAssignmentRow.set("ASSIGNMENT_STATE", jitAssignmentState);
                categoryAssignmentDO.updateRow(jitAssignmentRow);
            }
            CommonUtil.getPersistence().update(categoryAssignmentDO);
        });
    }

    /**
     * Examples: two SUCCESS rows and nothing else give ASSIGNED, and three FAILED rows give
     * FAILED. Two SUCCESS with one PARTIAL give PARTIAL, and so do one SUCCESS with one FAILED.
     * Zero counted rows is checked first and gives FAILED; otherwise zero of zero would pass the
     * all-succeeded test and give ASSIGNED.
     */
    private static int getJITAssignmentState(int successCount, int failedCount, int partialCount) {
        int totalCount = successCount + failedCount + partialCount;

        int assignmentState;
        if (totalCount == 0) {
            assignmentState = JITConstants.ASSIGNMENT_STATE.FAILED.ordinal();
        } else if (successCount == totalCount) {
            assignmentState = JITConstants.ASSIGNMENT_STATE.ASSIGNED.ordinal();
        } else if (failedCount == totalCount) {
            assignmentState = JITConstants.ASSIGNMENT_STATE.FAILED.ordinal();
        } else {
            assignmentState = JITConstants.ASSIGNMENT_STATE.PARTIAL.ordinal();
        }
        return assignmentState;
    }

    /**
     * Loads the assignments together with their user rows and category rows in one query. It
     * selects only the key, link and status columns that updateJITAssignmentStateForAccessTemplate
     * reads, for rows whose UNIQUE_ID is in assignmentIds. A DataAccessException is wrapped in an
     * ADSException carrying DATA_ACCESS_EXCEPTION.
     */
    private DataObject getEntitlementCategoryAssignmentDO(List<Long> assignmentIds) {
        SelectQuery jitAssignmentsSQ = new SelectQueryImpl(Table.getTable("JITAssignments"));
        jitAssignmentsSQ.addSelectColumn(Column.getColumn("JITAssignments", "UNIQUE_ID"));
        jitAssignmentsSQ.addSelectColumn(Column.getColumn("JITAssignments", "ASSIGNMENT_STATE"));

        Join jitAssignmentVsUserJoin = new Join("JITAssignments", "JITAssignmentsVsUsers",
                new String[] { "UNIQUE_ID" }, new String[] { "JIT_ASSIGNMENT_ID" }, 2);
        jitAssignmentsSQ.addJoin(jitAssignmentVsUserJoin);
        jitAssignmentsSQ.addSelectColumn(Column.getColumn("JITAssignmentsVsUsers", "UNIQUE_ID"));
        jitAssignmentsSQ.addSelectColumn(Column.getColumn("JITAssignmentsVsUsers", "JIT_ASSIGNMENT_ID"));

        Join jitUserAssignmentVsEntitlementCategoryJoin = new Join("JITAssignmentsVsUsers",
                "JITUserAssignmentsVsEntitlementCategory", new String[] { "UNIQUE_ID" },
                new String[] { "JIT_USER_ASSIGNMENT_ID" }, 2);
        jitAssignmentsSQ.addJoin(jitUserAssignmentVsEntitlementCategoryJoin);
        jitAssignmentsSQ.addSelectColumn(Column.getColumn("JITUserAssignmentsVsEntitlementCategory", "UNIQUE_ID"));
        jitAssignmentsSQ.addSelectColumn(Column.getColumn("JITUserAssignmentsVsEntitlementCategory",
                "JIT_USER_ASSIGNMENT_ID"));
        jitAssignmentsSQ.addSelectColumn(Column.getColumn("JITUserAssignmentsVsEntitlementCategory",
                "ENTITLEMENT_CATEGORY_STATUS"));

        Criteria criteria = new Criteria(new Column("JITAssignments", "UNIQUE_ID"), assignmentIds.toArray(), 8);
        jitAssignmentsSQ.setCriteria(criteria);

        try {
            return CommonUtil.getPersistence().get(jitAssignmentsSQ);
        } catch (DataAccessException e) {
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        }
    }

    /**
     * Entry point for access templates; the manager call happens elsewhere and its result is
     * passed in. Assignment uses entitlementObjectIds to write new rows. Revocation uses
     * entitlementCategoryId to update only that category's JSON details.
     */
    public void updateAccessTemplateAssignmentToDB(Long entitlementCategoryId, List<String> entitlementObjectIds, Map<Long, Object> assignmentVsUserIds,
            JSONArray assignmentArray, boolean isAssign, JSONObject assignmentResult) {
        if (isAssign) {
            addAssignmentEntriesForAccessTemplate(assignmentArray, assignmentVsUserIds, entitlementObjectIds, assignmentResult);
        } else {
            updateAssignmentEntriesForAccessTemplate(entitlementCategoryId, assignmentArray, assignmentVsUserIds, assignmentResult);
        }
    }

    /**
     * Writes the rows first and then builds the JSON from the same in-memory resultDO, so the JSON
     * shows exactly the rows just added.
     */
    private void addAssignmentEntriesForAccessTemplate(JSONArray assignmentArray, Map<Long, Object> assignmentVsUserIds, List<String> entitlementObjectIds,
            JSONObject assignmentResult) {
        GRCUtils.throwADSExceptionIfDAEOccurs(() -> {

            DataObject resultDO = new WritableDataObject();

            Set<Long> assignmentIds = assignmentVsUserIds.keySet();
            DataObject assignmentsDO = EntitlementUtils.getJitAssignmentsDO(assignmentIds);
            DataObject entitlementDO = EntitlementUtils.getEntitlementsDO(entitlementObjectIds);

            addAssignmentEntriesToDB(entitlementDO, assignmentsDO, assignmentVsUserIds, assignmentResult, resultDO);

            populateJitAssignmentProps(entitlementDO, assignmentsDO, assignmentArray, resultDO);
        });

    }

    /**
     * Writes one category row per assignment and category, and one entitlement row per assignment
     * and entitlement. For example, two entitlements of one category and three assignments give
     * three category rows and six entitlement rows. If the two entitlements belong to different
     * categories, there are six category rows instead. All rows are added with one persistence
     * call.
     */
    private void addAssignmentEntriesToDB(DataObject entitlementDO, DataObject assignmentsDO, Map<Long, Object> assignmentVsUserIds, JSONObject assignmentResult,
            DataObject resultDO) throws DataAccessException {

        Iterator<Row> entitlementIterator = entitlementDO.getRows("Entitlements");
        while (entitlementIterator.hasNext()) {
            Row entitlementRow = entitlementIterator.next();
            // The app config row is looked up in the entitlements data object. When it is null,
            // the category row's APP_CONFIG_ID is null.
            Row appConfigRow = entitlementDO.getRow("APFAppConfig", new Criteria(Column.getColumn("APFAppConfig",
                    "APP_CONFIG_ID"), entitlementRow.getLong("APP_CONFIG_ID"), 0));

            for (Long assignmentId : assignmentVsUserIds.keySet()) {
                processUserCategoryAssignment(entitlementRow, appConfigRow, assignmentId, assignmentsDO, assignmentVsUserIds, assignmentResult, resultDO);
            }
        }
        CommonUtil.getPersistence().add(resultDO);
    }

    /**
     * Adds the entitlement row for one assignment and one entitlement, creating the category row
     * only the first time that user assignment and category appear. Here getJSONObject throws when
     * a user has no entry in assignmentResult, whereas the single-entitlement path skips such
     * users.
     */
    private void processUserCategoryAssignment(Row entitlementRow, Row appConfigRow, Long assignmentId, DataObject assignmentsDO,
            Map<Long, Object> assignmentVsUserIds, JSONObject assignmentResult, DataObject resultDO) throws DataAccessException {
        Criteria assignmentCriteria = new Criteria(new Column("JITAssignments", "UNIQUE_ID"), assignmentId, 0);
        Row jitAssignmentRow = assignmentsDO.getRow("JITAssignments", assignmentCriteria);
        Row jitAssignmentVsUserRow = assignmentsDO.getRow("JITAssignmentsVsUsers", jitAssignmentRow);

        Object userIdentifier = assignmentVsUserIds.get(assignmentId);
        JSONObject assignmentStatus = assignmentResult.getJSONObject(String.valueOf(userIdentifier));

        // One category row per user assignment and category, shared by all entitlements of that category
        Criteria userAssignmentVsCategoryCriteria = new Criteria(
                new Column("JITUserAssignmentsVsEntitlementCategory", "JIT_USER_ASSIGNMENT_ID"),
                jitAssignmentVsUserRow.get("UNIQUE_ID"), 0)
                        .and(new Criteria(
                                new Column("JITUserAssignmentsVsEntitlementCategory", "CATEGORY_ID"),
                                entitlementRow.getLong("CATEGORY_ID"), 0));
        Row jitUserAssignmentVsCategoryRow = resultDO.getRow("JITUserAssignmentsVsEntitlementCategory", userAssignmentVsCategoryCriteria);
        if (jitUserAssignmentVsCategoryRow == null) {

            // The category state and message are computed from the user's whole result object.
            // That object covers every entitlement in it, not only the entitlements of this
            // category.
            int assignmentState = getEntitlementCategoryAssignmentState(assignmentStatus);
            String assignmentStateMessage = getEntitlementCategoryAssignmentStatusMessage(assignmentStatus, assignmentState, true);
            jitUserAssignmentVsCategoryRow = new Row("JITUserAssignmentsVsEntitlementCategory");
            jitUserAssignmentVsCategoryRow.set("JIT_USER_ASSIGNMENT_ID",
                    jitAssignmentVsUserRow.get("UNIQUE_ID"));
            jitUserAssignmentVsCategoryRow.set("CATEGORY_ID", entitlementRow.getLong("CATEGORY_ID"));
            jitUserAssignmentVsCategoryRow.set("APP_CONFIG_ID",
                    appConfigRow != null ? appConfigRow.getLong("APP_CONFIG_ID") : null);
            jitUserAssignmentVsCategoryRow.set("STATUS_MESSAGE", assignmentStateMessage);
            jitUserAssignmentVsCategoryRow.set("ENTITLEMENT_CATEGORY_STATUS", assignmentState);
            resultDO.addRow(jitUserAssignmentVsCategoryRow);
        }

        // getJSONObject throws if the result has no entry for this entitlement's OBJECT_ID.
        JSONObject entitlementAssignmentStatus = assignmentStatus.getJSONObject(entitlementRow.getString("OBJECT_ID"));
        boolean entitlementAssignmentState = entitlementAssignmentStatus.getInt("status") == EntitlementConstants.EntitlementAssignmentStatus.SUCCESS
                .ordinal();

        Row jitEntitlementCategoryVsEntitlementRow = new Row("JITUserEntitlementCategoryVsEntitlements");
        // Points to the category row found or created above, so every entitlement of one category
        // shares the same CATEGORY_ASSIGNMENT_ID.
        jitEntitlementCategoryVsEntitlementRow.set("CATEGORY_ASSIGNMENT_ID",
                jitUserAssignmentVsCategoryRow.get("UNIQUE_ID"));
        jitEntitlementCategoryVsEntitlementRow.set("ENTITLEMENT_ID",
                entitlementRow.getLong("UNIQUE_ID"));
        jitEntitlementCategoryVsEntitlementRow.set("ENTITLEMENT_NAME", entitlementRow.get("NAME"));
        jitEntitlementCategoryVsEntitlementRow.set("ENTITLEMENT_DESCRIPTION",
                entitlementRow.get("DESCRIPTION"));
        jitEntitlementCategoryVsEntitlementRow.set("ENTITLEMENT_OBJECT_ID", entitlementRow.get("OBJECT_ID"));
        jitEntitlementCategoryVsEntitlementRow.set("ASSIGNMENT_STATUS", entitlementAssignmentState);
        resultDO.addRow(jitEntitlementCategoryVsEntitlementRow);

    }

    /**
     * Fills each assignment's ENTITLEMENT_CATEGORY_DETAILS from the rows in assignmentPropDO,
     * adding application details and each category's entitlement rows. The app config comes from
     * the entitlement of the first entitlement row and is applied to every category of every
     * assignment. ASSIGNMENT_STATE and ASSIGNMENT_TIME are copied unchanged from the stored
     * assignment rows.
     */
    private void populateJitAssignmentProps(DataObject entitlementDO, DataObject assignmentsDO, JSONArray assignmentArray, DataObject assignmentPropDO)
            throws DataAccessException {
        Long entitlementId = assignmentPropDO.getFirstRow("JITUserEntitlementCategoryVsEntitlements")
                .getLong("ENTITLEMENT_ID");
        Long appConfigId = entitlementDO.getRow("Entitlements", new Criteria(Column.getColumn("Entitlements",
                "UNIQUE_ID"), entitlementId, 0)).getLong("APP_CONFIG_ID");
        Row appConfigRow = entitlementDO.getRow("APFAppConfig", new Criteria(
                Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, 0));

        for (int i = 0; i < assignmentArray.length(); i++) {
            JSONObject assignmentObj = assignmentArray.getJSONObject(i);
            Long assignmentId = assignmentObj.getLong("UNIQUE_ID");
            Criteria assignmentCriteria = new Criteria(new Column("JITAssignments", "UNIQUE_ID"), assignmentId, 0);
            Row jitAssignmentRow = assignmentsDO.getRow("JITAssignments", assignmentCriteria);
            Row jitAssignmentVsUserRow = assignmentsDO.getRow("JITAssignmentsVsUsers", jitAssignmentRow);

            assignmentObj
                    .put("ASSIGNMENT_STATE", jitAssignmentRow.get("ASSIGNMENT_STATE"))
                    .put("ASSIGNMENT_TIME", jitAssignmentRow.get("ASSIGNMENT_TIME"));

            Iterator<Row> assignmentCategoryIterator = assignmentPropDO.getRows("JITUserAssignmentsVsEntitlementCategory",
                    new Criteria(new Column("JITUserAssignmentsVsEntitlementCategory",
                            "JIT_USER_ASSIGNMENT_ID"), jitAssignmentVsUserRow.get("UNIQUE_ID"),
                            0));
            while (assignmentCategoryIterator.hasNext()) {
                Row jitUserAssignmentVsCategoryRow = assignmentCategoryIterator.next();
                JSONObject entitlementCategoryProps = JSONUtil.rowToJSON(jitUserAssignmentVsCategoryRow);
                if (appConfigRow != null) {
                    // Finds the APFApplications row related to the app config row within
                    // entitlementDO.
                    Row applicationRow = entitlementDO.getRow("APFApplications", appConfigRow);
                    entitlementCategoryProps.put("APP_CONFIG_NAME", appConfigRow.get("APP_CONFIG_NAME"));
                    entitlementCategoryProps.put("APP_CONFIG_ID", appConfigRow.get("APP_CONFIG_ID"));
                    entitlementCategoryProps.put("APP_NAME", applicationRow.get("APP_NAME"));
                    entitlementCategoryProps.put("DISPLAY_NAME", applicationRow.get("DISPLAY_NAME"));
                    entitlementCategoryProps.put("APP_ID", applicationRow.get("APP_ID"));
                    entitlementCategoryProps.put("LOGO_CLASS", applicationRow.get("LOGO_CLASS"));
                }

                JSONArray entitlementDetails = new JSONArray();
                Iterator<Row> assignmentEntitlementIterator = assignmentPropDO.getRows("JITUserEntitlementCategoryVsEntitlements",
                        jitUserAssignmentVsCategoryRow);
                while (assignmentEntitlementIterator.hasNext()) {
                    Row jitEntitlementCategoryVsEntitlementRow = assignmentEntitlementIterator.next();
                    JSONObject entitlementProps = JSONUtil.rowToJSON(jitEntitlementCategoryVsEntitlementRow);
                    entitlementDetails.put(entitlementProps);
                }
                entitlementCategoryProps.put("ENTITLEMENT_DETAILS", entitlementDetails);

                // Appends to an existing details array, so categories added earlier or already
                // present in the JSON are kept.
                if (assignmentObj.has("ENTITLEMENT_CATEGORY_DETAILS")) {
                    assignmentObj.getJSONArray("ENTITLEMENT_CATEGORY_DETAILS").put(entitlementCategoryProps);
                } else {
                    assignmentObj.put("ENTITLEMENT_CATEGORY_DETAILS", new JSONArray().put(entitlementCategoryProps));
                }
            }
        }
    }

    /**
     * Handles revocation for an access template by updating the JSON of the one category in each
     * assignment that matches entitlementCategoryId. The category status and message are rolled up
     * from the user's whole result, so an empty result gives SUCCESS. Entitlements with no status
     * in the result keep their old ASSIGNMENT_STATUS, and nothing is written to the database.
     */
    private void updateAssignmentEntriesForAccessTemplate(Long entitlementCategoryId, JSONArray assignmentArray, Map<Long, Object> assignmentVsUserIds,
            JSONObject assignmentResult) {
        for (int i = 0; i < assignmentArray.length(); i++) {
            JSONObject assignmentObj = assignmentArray.getJSONObject(i);
            Long assignmentId = Long.parseLong(assignmentObj.get("UNIQUE_ID").toString());

            Object userIdentifier = assignmentVsUserIds.get(assignmentId);
            JSONObject userAssignmentStatus = assignmentResult.optJSONObject(String.valueOf(userIdentifier));
            if (userAssignmentStatus == null) {
                continue;
            }

            int assignmentState = getEntitlementCategoryAssignmentState(userAssignmentStatus);
            String categoryAssignmentStatusMessage = getEntitlementCategoryAssignmentStatusMessage(userAssignmentStatus, assignmentState, false);
            JSONArray categoryDetails = assignmentObj.getJSONArray("ENTITLEMENT_CATEGORY_DETAILS");
            for (int j = 0; j < categoryDetails.length(); j++) {
                JSONObject categoryDetail = categoryDetails.getJSONObject(j);
                // The ids are compared as primitive longs. The loop breaks after the first match,
                // so a later duplicate entry for the same category is not updated.
                if (categoryDetail.getLong("CATEGORY_ID") != entitlementCategoryId.longValue()) {
                    continue;
                }

                categoryDetail.put("STATUS_MESSAGE", categoryAssignmentStatusMessage);
                categoryDetail.put("ENTITLEMENT_CATEGORY_STATUS", assignmentState);

                JSONArray entitlementDetails = categoryDetail.getJSONArray("ENTITLEMENT_DETAILS");
                for (int k = 0; k < entitlementDetails.length(); k++) {
                    JSONObject entitlementDetail = entitlementDetails.getJSONObject(k);
                    String entitlementObjectId = entitlementDetail.getString("ENTITLEMENT_OBJECT_ID");
                    JSONObject entitlementAssignmentStatus = userAssignmentStatus.optJSONObject(entitlementObjectId);
                    if (entitlementAssignmentStatus == null) {
                        continue;
                    }
                    boolean entitlementAssignmentState = entitlementAssignmentStatus.getInt("status") == EntitlementConstants.EntitlementAssignmentStatus.SUCCESS
                            .ordinal();
                    entitlementDetail.put("ASSIGNMENT_STATUS", entitlementAssignmentState);
                }
                break;
            }
        }
    }
}
