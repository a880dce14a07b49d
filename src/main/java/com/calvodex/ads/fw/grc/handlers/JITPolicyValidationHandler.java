package com.calvodex.ads.fw.grc.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.exception.ADSError;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.grc.adapters.GRCProductAdapter;
import com.calvodex.ads.fw.grc.constants.JITConstants;
import com.calvodex.ads.fw.grc.exception.GRCError;
import com.calvodex.ads.fw.grc.models.JITPolicyDetails;
import com.calvodex.ads.fw.grc.util.GRCUtils;
import com.calvodex.ads.fw.grc.util.JITEligibleRequestorsTableUtils;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class JITPolicyValidationHandler {

    private static final Logger LOGGER = Logger.getLogger(JITPolicyValidationHandler.class.getName());
    /**
     * 90 days in milliseconds: 90 * 86400000 = 7776000000. The long literal keeps the product from
     * overflowing int.
     */
    private static final long MAX_JIT_ACCESS_DURATION_MS = 90L * 24 * 60 * 60 * 1000;
    private static final HashSet<String> VALID_MY_ACCESS_ASSIGNED_ENTITLEMENT_COLUMNS = new HashSet<>(Arrays.asList("entitlement", "requested_time", "expiry_time", "jit_policy"));
    private static final HashSet<String> VALID_MY_ACCESS_ASSIGNED_ACCESS_TEMPLATE_COLUMNS = new HashSet<>(Arrays.asList("access_template", "requested_time", "expiry_time", "jit_policy"));
    /**
     * These copies start from the assigned sets and get "users" added in the static block. The
     * "created" scope therefore allows every "assigned" column plus "users".
     */
    private static final HashSet<String> VALID_MY_ACCESS_CREATED_ENTITLEMENT_COLUMNS = new HashSet<>(VALID_MY_ACCESS_ASSIGNED_ENTITLEMENT_COLUMNS);
    private static final HashSet<String> VALID_MY_ACCESS_CREATED_ACCESS_TEMPLATE_COLUMNS = new HashSet<>(VALID_MY_ACCESS_ASSIGNED_ACCESS_TEMPLATE_COLUMNS);
    private static final HashSet<String> VALID_ASSIGNMENT_SUMMARY_ENTITLEMENT_COLUMNS = new HashSet<>(Arrays.asList("user", "type", "assignment_time", "expiry_time", "justification"));
    private static final HashSet<String> VALID_ASSIGNMENT_SUMMARY_ACCESS_TEMPLATE_COLUMNS = new HashSet<>(Arrays.asList("user", "assignment_time", "expiry_time", "justification"));
    private static final HashSet<String> VALID_ASSOCIATION_ENTITLEMENT_COLUMNS = new HashSet<>(Arrays.asList("name", "description", "type", "directory"));
    private static final HashSet<String> VALID_ASSOCIATION_ACCESS_TEMPLATE_COLUMNS = new HashSet<>(Arrays.asList("name", "description", "category_group", "directories"));
    private static final HashSet<String> VALID_JIT_POLICY_COLUMNS = new HashSet<>(Arrays.asList("id", "name", "description", "created_time", "last_modified_time", "associations", "created_by"));
    private static final HashSet<String> VALID_JIT_POLICY_ASSOCIATION_COLUMNS = new HashSet<>(Arrays.asList("id", "name", "access_expiry_duration", "allow_custom_expiry_time", "request_justification_required", "approver"));

    static {
        // This must run after the field initialisers above, which the static block order
        // guarantees.
        VALID_MY_ACCESS_CREATED_ENTITLEMENT_COLUMNS.add("users");
        VALID_MY_ACCESS_CREATED_ACCESS_TEMPLATE_COLUMNS.add("users");
    }

    private static void baseJITPolicyChecks(JSONObject requestParams) throws DataAccessException {

        Persistence persistence = CommonUtil.getPersistence();
        // A missing "name" key throws from getString. A name made only of whitespace trims to
        // empty and is rejected.
        validatePolicyName(requestParams.getString("name").trim());
        validateAPFApplications(requestParams, persistence);
        // An absent "additional_directory_ids" gives null here, and the list built from it is
        // still expected to accept the primary id.
        JSONArray additionalAppConfigIds = requestParams.optJSONArray("additional_directory_ids", null);
        // The list of additional ids gets the primary directory id appended, so associations are
        // validated against every directory the policy covers.
        List<Object> appConfigIds = JSONUtil.convertJSONArrayToList(additionalAppConfigIds);
        appConfigIds.add(requestParams.get("directory_id"));
        validateAssociations(requestParams.getJSONObject("associations"), appConfigIds);
        validateRequestorConfig(requestParams.getJSONObject("requestor"));
        validateApproverConfig(requestParams.getJSONObject("approver"));
        validateNotificationConfig(requestParams);
        // Expiry is checked last, after the database-backed checks for applications, associations
        // and users.
        validateExpiryDuration(requestParams.getJSONObject("access_expiry_duration"));
    }

    private static void validatePolicyName(String jitPolicyName) {
        if (jitPolicyName.isEmpty()) {
            throw new ADSException(ADSError.INVALID_PARAM, "ads.grc.error.detail.jit_policy_name_empty");
        }
    }

    private static void validateAssociations(JSONObject associations, List<Object> appConfigIds) throws DataAccessException {
        GRCProductAdapter grcProductAdapter = GRCUtils.getGRCProductImpl();
        Persistence persistence = CommonUtil.getPersistence();

        //Validate Entitlements
        if (associations.has("entitlement_ids")) {
            // A key that is present but holds an empty array is an error, not the same as leaving
            // the key out.
            if (associations.getJSONArray("entitlement_ids").isEmpty()) {
                throw new ADSException(GRCError.INVALID_ENTITLEMENT, GRCError.INVALID_ENTITLEMENT.getDetailMessage());
            }
            validateEntitlements(appConfigIds, associations.getJSONArray("entitlement_ids"));
        }
        if (associations.has("access_template_ids")) {
            if (associations.getJSONArray("access_template_ids").isEmpty()) {
                throw new ADSException(GRCError.INVALID_ACCESS_TEMPLATE, GRCError.INVALID_ACCESS_TEMPLATE.getDetailMessage());
            }
            grcProductAdapter.validateAccessTemplates(appConfigIds, JSONUtil.convertJSONArrayToList(associations.getJSONArray("access_template_ids")), persistence);
        }

        // At least one of the two keys must be present. Both may be given, and each is then
        // validated on its own.
        if (!associations.has("entitlement_ids") && !associations.has("access_template_ids")) {
            throw new ADSException(GRCError.INVALID_ENTITLEMENT_OR_ACCESS_TEMPLATE, GRCError.INVALID_ENTITLEMENT_OR_ACCESS_TEMPLATE.getDetailMessage());
        }
    }

    private static void validateRequestorConfig(JSONObject requesterConfig) throws DataAccessException {
        String requesterTypeStr = requesterConfig.getString("type").toUpperCase();
        // valueOf throws IllegalArgumentException for an unknown type. The type is matched in
        // upper case, so "specific_users" is accepted.
        JITConstants.REQUESTOR_CONFIGURATION requesterType = JITConstants.REQUESTOR_CONFIGURATION.valueOf(requesterTypeStr);
        // SPECIFIC_USERS needs a non-empty "user_ids". Other requester types ignore that key.
        if (requesterType == JITConstants.REQUESTOR_CONFIGURATION.SPECIFIC_USERS && (!requesterConfig.has("user_ids") || (requesterConfig.has("user_ids") && requesterConfig.getJSONArray("user_ids").isEmpty()))) {
            throw new ADSException(GRCError.INVALID_USER, GRCError.INVALID_USER.getDetailMessage());
        }
        //Validate User IDs
        if (requesterType == JITConstants.REQUESTOR_CONFIGURATION.SPECIFIC_USERS) {
            GRCUtils.getGRCProductImpl().validateUserIds(JSONUtil.convertJSONArrayToList(requesterConfig.getJSONArray("user_ids")), CommonUtil.getPersistence());
        }
    }

    private static void validateApproverConfig(JSONObject approverConfig) throws DataAccessException {

        String approverTypeStr = approverConfig.getString("type").toUpperCase();
        JITConstants.APPROVER_CONFIGURATION approverType = JITConstants.APPROVER_CONFIGURATION.valueOf(approverTypeStr);
        // SPECIFIC_USER needs "user_id" and RULE needs "rule_id". Other approver types need
        // neither.
        if (approverType == JITConstants.APPROVER_CONFIGURATION.SPECIFIC_USER && !approverConfig.has("user_id")) {
            throw new ADSException(GRCError.INVALID_APPROVER, GRCError.INVALID_APPROVER.getDetailMessage());
        }
        //Validate Approver User
        if (approverType == JITConstants.APPROVER_CONFIGURATION.SPECIFIC_USER) {
            GRCUtils.getGRCProductImpl().validateApprover(approverConfig.getLong("user_id"), CommonUtil.getPersistence());
        }
        if (approverType == JITConstants.APPROVER_CONFIGURATION.RULE && !approverConfig.has("rule_id")) {
            throw new ADSException(GRCError.INVALID_ASSIGNING_RULE, GRCError.INVALID_ASSIGNING_RULE.getDetailMessage());
        }
        if (approverType == JITConstants.APPROVER_CONFIGURATION.RULE && approverConfig.has("rule_id")) {
            GRCUtils.getGRCProductImpl().validateAssigningRuleId(approverConfig.getLong("rule_id"), CommonUtil.getPersistence());
        }
    }

    private static void validateNotificationConfig(JSONObject requestParams) throws DataAccessException {

        // An explicit empty template list is rejected, while leaving the key out skips
        // notification validation.
        if (requestParams.has("notification_template_ids") && requestParams.getJSONArray("notification_template_ids").isEmpty()) {
            throw new ADSException(GRCError.INVALID_NOTIFICATION_TEMPLATE, GRCError.INVALID_NOTIFICATION_TEMPLATE.getDetailMessage());
        }
        //Validate Notification Templates
        if (requestParams.has("notification_template_ids") && !requestParams.getJSONArray("notification_template_ids").isEmpty()) {
            GRCUtils.getGRCProductImpl().validateNotificationTemplates(JSONUtil.convertJSONArrayToListOfLong(requestParams.getJSONArray("notification_template_ids")), CommonUtil.getPersistence());
        }
    }

    /**
     * Validates whether the given access expiration duration is provided and valid.
     * <p>
     * A valid expiration duration must be greater than zero and must not exceed 365 days.
     * If the duration is missing or exceeds the allowed limit, an {@link ADSException}
     * is thrown with {@link GRCError#INVALID_EXPIRATION}.
     * </p>
     *
     * @param expiryDuration the JSON object containing the access expiry duration
     * @throws ADSException if the expiration duration is invalid or missing
     */
    private static void validateExpiryDuration(JSONObject expiryDuration) {
        long expirationDuration = convertExpirationDurationToMillis(expiryDuration);
        // The accepted range is 1 ms up to 365 days inclusive, which is 31536000000 ms. Zero,
        // negative and missing durations all fail.
        if (expirationDuration > 0 && expirationDuration <= 365L * 24 * 60 * 60 * 1000) {
            return;
        }
        throw new ADSException(GRCError.INVALID_EXPIRATION, GRCError.INVALID_EXPIRATION.getDetailMessage());
    }

    /**
     * Performs pre-creation validations before creating a JIT access policy.
     * <p>
     * This method ensures the policy name does not already exist. If a duplicate
     * policy is found, an {@link ADSException} is thrown with
     * {@link GRCError#JIT_POLICY_EXISTS}. It then proceeds to run additional
     * common validations for the policy via {@link #baseJITPolicyChecks(JSONObject)}.
     * </p>
     *
     * @param requestParams the JSON object containing requested parameters
     * @throws DataAccessException if a data access error occurs during validation
     */
    public static void preCreateChecks(JSONObject requestParams) throws DataAccessException {
        // The name is trimmed before the duplicate check, so surrounding spaces cannot create a
        // second policy with the same name.
        String jitPolicyName = requestParams.getString("name").trim();
        if (doesJITPolicyExist(jitPolicyName)) {
            throw new ADSException(GRCError.JIT_POLICY_EXISTS, GRCError.JIT_POLICY_EXISTS.getDetailMessage());
        }

        baseJITPolicyChecks(requestParams);
    }

    public static void preUpdateChecks(Long jitPolicyId, JSONObject requestParams) throws DataAccessException {
        String jitPolicyName = requestParams.getString("name").trim();
        Criteria jitPolicyNameCriteria = new Criteria(new Column("JITPolicyDetails", "POLICY_NAME"), jitPolicyName, QueryConstants.EQUAL);
        Row jitPolicyRow = DBUtil.getRowFromTable("JITPolicyDetails", jitPolicyNameCriteria);
        // The name may match the policy being updated. Only a row owned by another policy id is a
        // conflict. This lookup uses case-sensitive EQUAL, unlike doesJITPolicyExist.
        if (jitPolicyRow != null && !jitPolicyRow.getLong("UNIQUE_ID").equals(jitPolicyId)) {
            throw new ADSException(GRCError.JIT_POLICY_EXISTS, GRCError.JIT_POLICY_EXISTS.getDetailMessage());
        }

        baseJITPolicyChecks(requestParams);
    }

    /**
     * Validates whether the specified JIT policy is currently enabled.
     * <p>
     * If the policy is disabled, an {@link ADSException} is thrown with
     * {@link GRCError#JIT_POLICY_DISABLED}.
     * </p>
     *
     * @param isPolicyEnabled indicates whether the policy is enabled
     * @throws ADSException if the policy is disabled
     */
    private static void validatePolicyEnabled(boolean isPolicyEnabled) {
        if (!isPolicyEnabled) {
            throw new ADSException(GRCError.JIT_POLICY_DISABLED, GRCError.JIT_POLICY_DISABLED.getDetailMessage());
        }
    }

    /**
     * Validates whether the operation would result in a self-approval scenario.
     * <p>
     * Self-approval occurs when self-approval prevention is enabled, the approver type
     * is set to a specific user, and one of the requesting users is the approver.
     * If such a self-approval scenario is detected, an {@link ADSException} is thrown with
     * {@link GRCError#JIT_POLICY_SELF_APPROVAL}.
     * </p>
     *
     * @param jitPolicyDetails     the JIT policy details containing approver configuration and self-approval settings
     * @param userIds              the List of user identifier for the current operation
     * @param persistence          the persistence instance used to fetch approver information from the database
     * @throws DataAccessException if a data access error occurs during approver retrieval
     */
    private static void validateSelfApproval(JITPolicyDetails jitPolicyDetails, JSONArray userIds, Persistence persistence) throws DataAccessException {
        boolean isPreventSelfApprovalEnabled = jitPolicyDetails.getPreventSelfApproval();
        Integer approvalType = jitPolicyDetails.getApprovalType();
        // The approvers table is read only when prevention is on and the approval type is the
        // SPECIFIC_USER ordinal. Rule-based and other approval types are never checked for
        // self-approval.
        if (isPreventSelfApprovalEnabled
                && approvalType != null
                && approvalType == JITConstants.APPROVER_CONFIGURATION.SPECIFIC_USER.ordinal()) {
            Criteria criteria = new Criteria(Column.getColumn("JITPolicyApprovers", "JIT_POLICY_ID"),
                    jitPolicyDetails.getJITPolicyId(), QueryConstants.EQUAL);
            DataObject approverDO = persistence.get("JITPolicyApprovers", criteria);
            Row approverRow = approverDO.getRow("JITPolicyApprovers");

            // With no approver row, the check passes.
            if (approverRow != null) {
                Long userId = approverRow.getLong("USER_ID");
                String userObjectId = GRCUtils.getUserObjectId(userId);
                // The approver's user id is mapped to an object id before the comparison, so
                // userIds must hold object-id strings for this match to find the approver.
                if (userIds.toList().contains(userObjectId)) {
                    throw new ADSException(GRCError.JIT_POLICY_SELF_APPROVAL, GRCError.JIT_POLICY_SELF_APPROVAL.getDetailMessage());
                }
            }
        }
    }

    /**
     * Validates justification and request subject inputs.
     * <p>
     * If the policy requires a justification for requestors and none is provided,
     * an {@link ADSException} is thrown. Additionally, a non-empty and valid
     * {@code requestSubject} must always be provided.
     * </p>
     *
     * @param isJustificationReq        indicates if a justification is mandatory for requestors
     * @param requesterJustification    the justification provided by the requestor (can be empty if not required)
     * @param requestSubject            the subject of the JIT access request (must not be null or empty)
     * @throws ADSException if any required field is missing or invalid
     */
    private static void validateJustificationAndSubject(boolean isJustificationReq, String requesterJustification, String requestSubject) {
        if (isJustificationReq) {
            String justification = requesterJustification != null ? requesterJustification.trim() : "";
            if (justification.isEmpty()) {
                throw new ADSException(GRCError.JIT_REQUESTOR_JUSTIFICATION_REQUIRED, GRCError.JIT_REQUESTOR_JUSTIFICATION_REQUIRED.getDetailMessage());
            }
        }
        if (requestSubject == null || requestSubject.trim().isEmpty()) {
            throw new ADSException(GRCError.JIT_REQUEST_SUBJECT_REQUIRED, GRCError.JIT_REQUEST_SUBJECT_REQUIRED.getDetailMessage());
        }
    }

    /**
     * Validates whether an extension request is allowed based on policy configuration.
     * <p>
     * If the current operation is a request for extension ({@code isExtend = true}) and
     * the policy does not permit request extensions, an {@link ADSException} will be thrown.
     * </p>
     *
     * @param isExtend         indicates whether this is an extension request
     * @param isExtendAllowed  indicates whether the policy allows access request extensions
     * @throws ADSException if extension is requested but not allowed
     */
    private static void validateExtensionRequest(boolean isExtend, boolean isExtendAllowed) {
        if (isExtend && !isExtendAllowed) {
            throw new ADSException(GRCError.JIT_REQUEST_EXTENSION_NOT_ALLOWED, GRCError.JIT_REQUEST_EXTENSION_NOT_ALLOWED.getDetailMessage());
        }
    }

    /**
     * Validates that there are no duplicate user entries in the provided list of user IDs.
     * <p>
     * Ensures all specified users are unique. If any duplicate user identifiers are found,
     * an {@link ADSException} is thrown with {@link GRCError#INVALID_USER}.
     * </p>
     *
     * @param userIds a list of user identifier to check
     * @throws ADSException if duplicate user identifiers are found
     */
    private static void validateUniqueUsers(JSONArray userIds) {
        HashSet<Object> userIdSet = new HashSet<>();
        for (int i = 0; i < userIds.length(); i++) {
            // Ids are compared by their string form, so the number 5 and the string "5" count as
            // duplicates.
            String userId = userIds.get(i).toString();
            if(!userIdSet.add(userId)) {
                throw new ADSException(GRCError.INVALID_USER, GRCError.INVALID_USER.getDetailMessage());
            }
        }
    }

    /**
     * Validates whether each provided user is eligible to request or extend access
     * under the specified JIT policy.
     * <p>
     * If the policy is not configured to allow all users, this method verifies that each user
     * is listed in the eligible requestor's table associated with the policy. If any user
     * is not found in the eligible requestor's list, an {@link ADSException} is thrown
     * with {@link GRCError#INVALID_USER}.
     * </p>
     *
     * @param jitPolicyDetails the JIT policy details containing requester selection configuration
     * @param userIds          a list of user identifiers to be validated for eligibility
     * @param persistence      the persistence instance for database operations
     * @throws DataAccessException if a data access error occurs during validation
     */
    private static void validateRequestorEligibility(JITPolicyDetails jitPolicyDetails, JSONArray userIds, Persistence persistence) throws DataAccessException {
        // Eligibility is checked only when the requester type is not the ALL_USERS ordinal.
        // Otherwise every user passes.
        if (!jitPolicyDetails.getRequesterSelectionType().equals(JITConstants.REQUESTOR_CONFIGURATION.ALL_USERS.ordinal())) {
            String jitEligibleTableName = JITEligibleRequestorsTableUtils.getReadTableName();
            DataObject userListDataObject = JITPolicyRequestorHandler.getEligibleRequestersDataObject(jitPolicyDetails.getJITPolicyId(), jitEligibleTableName, persistence);
            for (int i = 0; i < userIds.length(); i++) {
                String userId = userIds.get(i).toString();
                // Each user must match a row in the eligible-requestor table currently reported
                // for reading. One missing user fails the whole request.
                if (userListDataObject.getRow(jitEligibleTableName, new Criteria(new Column(jitEligibleTableName, GRCUtils.getUserIdentifier("JITPolicyVsEligibleRequestors")), userId, QueryConstants.EQUAL)) == null) {
                    throw new ADSException(GRCError.INVALID_USER, GRCError.INVALID_USER.getDetailMessage());
                }
            }
        }
    }

    /**
     * Verifies whether the provided access type and access ID are associated with a JIT policy.
     * <p>
     * If the access type is "entitlement", this method checks if the entitlement ID is mapped to this
     * policy in the JITPolicyVsEntitlements table. If the access type is "access_template",
     * it checks if the access template ID is mapped to this policy in the JITPolicyVsAccessTemplates table.
     * An {@link ADSException} is thrown if the provided access ID is not linked with this policy,
     * using {@link GRCError#INVALID_ENTITLEMENT} for entitlements or {@link GRCError#INVALID_ACCESS_TEMPLATE} for access templates.
     * </p>
     *
     * @param accessType  the type of access being verified (e.g., "entitlement" or "access_template")
     * @param accessId    the unique ID of the access entity (entitlement or access template)
     * @param jitPolicyId the ID of the JIT policy the access is requested under
     * @param persistence the persistence instance for database operations
     * @throws DataAccessException if a data access error occurs during validation
     */
    private static void validateAccessTypeAssociation(String accessType, Long accessId, Long jitPolicyId, Persistence persistence) throws DataAccessException {
        // An unknown accessType passes with no check.
        if (accessType.equals("entitlement")) {
            Criteria entitlementCriteria = new Criteria(new Column("JITPolicyVsEntitlements", "ENTITLEMENT_ID"), accessId, QueryConstants.EQUAL)
                    .and(new Criteria(new Column("JITPolicyVsEntitlements", "JIT_POLICY_ID"), jitPolicyId, QueryConstants.EQUAL));
            Row entitlementMappingRow = persistence.get("JITPolicyVsEntitlements", entitlementCriteria).getRow("JITPolicyVsEntitlements");
            if (entitlementMappingRow == null) {
                throw new ADSException(GRCError.INVALID_ENTITLEMENT, GRCError.INVALID_ENTITLEMENT.getDetailMessage());
            }
        }
        if (accessType.equals("access_template")) {
            Criteria accessTemplateCriteria = new Criteria(new Column("JITPolicyVsAccessTemplates", "ACCESS_TEMPLATE_ID"), accessId, QueryConstants.EQUAL)
                    .and(new Criteria(new Column("JITPolicyVsAccessTemplates", "JIT_POLICY_ID"), jitPolicyId, QueryConstants.EQUAL));
            Row accessTemplateMappingRow = persistence.get("JITPolicyVsAccessTemplates", accessTemplateCriteria).getRow("JITPolicyVsAccessTemplates");
            if (accessTemplateMappingRow == null) {
                throw new ADSException(GRCError.INVALID_ACCESS_TEMPLATE, GRCError.INVALID_ACCESS_TEMPLATE.getDetailMessage());
            }
        }
    }

    /**
     * Validates the expiration window for a given access request.
     * <p>
     * If the policy supports requesting time periods, validates that the provided
     * start and end times form a valid time period (start time before end time, not expired, within 90-day limit).
     * If extension is not permitted, ensures that the requested duration does not exceed the policy's expiration duration.
     * </p>
     *
     * @param expirationObject     JSON object containing the expiration parameters:
     *                             <ul>
     *                                 <li><b>type</b> - "specific" for fixed start/end times, otherwise duration-based.</li>
     *                                 <li><b>start_time</b> - ISO-8601 formatted start time (if type is "specific").</li>
     *                                 <li><b>end_time</b> - ISO-8601 formatted end time (if type is "specific").</li>
     *                             </ul>
     * @param jitPolicyDetails     the JIT policy details containing default expiration duration and constraints.
     * @param isTimePeriodRequestable indicates whether the policy allows specifying a custom time window.
     * @param isRequestExtendable     indicates whether the policy allows extension of access.
     * @throws DateTimeParseException if the provided start or end time is not in valid ISO-8601 format.
     * @throws ADSException           if any of the following conditions are met:
     *                                <ul>
     *                                    <li>Custom expiration window requested but policy disallows it.</li>
     *                                    <li>Specific time period exceeds {@link com.calvodex.ads.fw.grc.handlers.JITPolicyValidationHandler#MAX_JIT_ACCESS_DURATION_MS}.</li>
     *                                    <li>Requested duration exceeds policy-defined expiration when extension is not allowed.</li>
     *                                    <li>Start/end times are invalid, negative, equal, reversed, or already expired.</li>
     *                                </ul>
     */
    private static void validateExpirationBounds(JSONObject expirationObject, JITPolicyDetails jitPolicyDetails,
                                                 boolean isTimePeriodRequestable, boolean isRequestExtendable) {
        String expirationType = expirationObject.getString("type");

        // Only the "specific" type is checked here. Any other type returns without validation and
        // relies on the policy's own duration.
        if (expirationType.equals("specific")) {
            // Specific time period requested
            if (isTimePeriodRequestable) {
                // A value that is not ISO-8601 throws DateTimeParseException. preRequestChecks
                // turns that into INVALID_EXPIRATION.
                Instant startTime = Instant.parse(expirationObject.get("start_time").toString());
                Instant endTime = Instant.parse(expirationObject.get("end_time").toString());

                // Epoch seconds are subtracted before scaling, so sub-second parts of the start
                // and end times are dropped and the duration is always a whole number of seconds
                // times 1000. For example, 10:00:00.900 to 10:00:01.100 gives 1000 ms.
                long accessRequestDuration = (endTime.getEpochSecond() - startTime.getEpochSecond()) * 1000;
                if (!isRequestExtendable) {
                    // When extension is not allowed, the requested window may not be longer than
                    // the policy's configured expiry duration. A policy of 2 days (172800000 ms)
                    // rejects a window of 2 days and 1 second.
                    if (convertExpirationDurationToMillis(jitPolicyDetails.getExpiryDuration()) < accessRequestDuration) {
                        throw new ADSException(GRCError.INVALID_EXPIRATION, GRCError.INVALID_EXPIRATION.getDetailMessage());
                    }
                }

                // The 90-day cap applies whether or not extension is allowed, so a policy duration
                // longer than 90 days never permits a specific window beyond 90 days.
                if (accessRequestDuration > MAX_JIT_ACCESS_DURATION_MS) {
                    throw new ADSException(GRCError.INVALID_EXPIRATION, GRCError.INVALID_EXPIRATION.getDetailMessage());
                }

                // These checks run after the duration checks, so a reversed window has a negative
                // duration and passes the two checks above before it is rejected here. An end time
                // at or before the current moment is rejected even when the window itself is well
                // formed.
                if (startTime.getEpochSecond() <= 0 ||
                        endTime.getEpochSecond() <= 0 ||
                        endTime.getEpochSecond() <= startTime.getEpochSecond() ||
                        endTime.toEpochMilli() <= System.currentTimeMillis()) {
                    throw new ADSException(GRCError.INVALID_EXPIRATION, GRCError.INVALID_EXPIRATION.getDetailMessage());
                }
            } else {
                // Requestor trying to pick expiry time, but policy does not allow requesting a custom expiration duration.
                throw new ADSException(GRCError.INVALID_EXPIRATION, GRCError.INVALID_EXPIRATION.getDetailMessage());
            }
        }
    }

    /**
     * Validates that the specified users can request access (new or extend).
     * <p>
     * If {@code isExtend} is {@code false}, ensures that none of the given users already have
     * an active assignment (<i>Assigned</i> or <i>Partial</i> state) for the given access.
     * If {@code isExtend} is {@code true}, ensures that all given users already have
     * such an assignment.
     * </p>
     *
     * @param userIds     a list of user identifiers to validate
     * @param accessType  the type of access being requested ("entitlement" or "access_template")
     * @param accessId    the ID of the entitlement or access template being requested
     * @param isExtend    {@code true} if this is an access extension request, {@code false} otherwise
     * @param persistence the persistence instance for executing the query
     *
     * @throws ADSException        with {@link GRCError#ACCESS_ALREADY_REQUESTED} if a user attempts to request access they already have
     *                             (when {@code isExtend} is {@code false})
     * @throws ADSException        with {@link GRCError#ACCESS_NOT_REQUESTED} if a user attempts to extend access they have not yet requested
     *                             (when {@code isExtend} is {@code true})
     * @throws DataAccessException if the database query for checking existing assignments fails
     */
    private static void validateAssignmentState(JSONArray userIds, String accessType, Long accessId, boolean isExtend,
                                                Persistence persistence) throws DataAccessException {
        String userIdColumn = GRCUtils.getUserIdentifier("JITAssignmentsVsUsers");
        SelectQuery selectQuery = new SelectQueryImpl(new Table("JITAssignments"));
        selectQuery.addSelectColumn(Column.getColumn("JITAssignments", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("JITAssignmentsVsUsers", "JIT_ASSIGNMENT_ID", "JITAssignmentsVsUsers_JIT_ASSIGNMENT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("JITAssignmentsVsUsers", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("JITAssignmentsVsUsers", userIdColumn));
        selectQuery.addJoin(new Join("JITAssignments", "JITAssignmentsVsUsers", new String[]{"UNIQUE_ID"}, new String[]{"JIT_ASSIGNMENT_ID"}, Join.INNER_JOIN));

        // One IN query covers every requested user. Each user is then looked up in the returned
        // rows rather than queried separately.
        Criteria assignmentCriteria = new Criteria(new Column("JITAssignmentsVsUsers", GRCUtils.getUserIdentifier("JITAssignmentsVsUsers")), userIds.toList().toArray(), QueryConstants.IN);
        // An accessType other than "entitlement" or "access_template" adds no access filter, so
        // any active assignment of those users would match.
        if (accessType.equals("entitlement")) {
            assignmentCriteria = assignmentCriteria.and(new Criteria(new Column("JITAssignments", "ENTITLEMENT_ID"), accessId, QueryConstants.EQUAL));
        } else if (accessType.equals("access_template")) {
            assignmentCriteria = assignmentCriteria.and(new Criteria(new Column("JITAssignments", "ACCESS_TEMPLATE_ID"), accessId, QueryConstants.EQUAL));
        }
        // Only ASSIGNED or PARTIAL assignments count as active. Assignments in other states
        // neither block a new request nor allow an extension.
        Criteria assignmentStateCriteria = new Criteria(new Column("JITAssignments", "ASSIGNMENT_STATE"), JITConstants.ASSIGNMENT_STATE.ASSIGNED.ordinal(), QueryConstants.EQUAL).or(new Criteria(new Column("JITAssignments", "ASSIGNMENT_STATE"), JITConstants.ASSIGNMENT_STATE.PARTIAL.ordinal(), QueryConstants.EQUAL));
        // The state OR is grouped before it is ANDed with the user and access criteria, so it
        // cannot widen the match to other users or other access.
        selectQuery.setCriteria(assignmentCriteria.and(assignmentStateCriteria));

        DataObject entitlementAssignmentsDataObject = persistence.get(selectQuery);
        for (int i = 0; i < userIds.length(); i++) {
            String userId = userIds.get(i).toString();
            Row assignmentRow = entitlementAssignmentsDataObject.getRow("JITAssignmentsVsUsers", new Criteria(Column.getColumn("JITAssignmentsVsUsers", userIdColumn), userId, QueryConstants.EQUAL));
            // A new request fails if any user already has active access. An extension fails if any
            // user lacks it. The first offending user decides the error.
            if (!isExtend && assignmentRow != null) {
                throw new ADSException(GRCError.ACCESS_ALREADY_REQUESTED, GRCError.ACCESS_ALREADY_REQUESTED.getDetailMessage());
            }
            if (isExtend && assignmentRow == null) {
                throw new ADSException(GRCError.ACCESS_NOT_REQUESTED, GRCError.ACCESS_NOT_REQUESTED.getDetailMessage());
            }
        }
    }

    /**
     * Performs all pre-validation checks required before processing a JIT access request.
     *
     * <p>
     * This method validates various policy- and request-specific conditions to ensure that
     * the access request adheres to the configured JIT policy rules. It uses multiple
     * internal validation methods to enforce policy compliance, eligibility, and correctness.
     * </p>
     * <p><b>Validations Performed:</b></p>
     * <ul>
     *   <li><b>Policy Status:</b> Ensures the policy is enabled.</li>
     *   <li><b>Self-Approval:</b> Prevents requests where the requester is also the approver.</li>
     *   <li><b>Justification & Subject:</b> Ensures justification and subject requirements are met.</li>
     *   <li><b>Extension Allowance:</b> Checks if access extension is permitted by the policy.</li>
     *   <li><b>Unique Users:</b> Prevents duplicate users in the request.</li>
     *   <li><b>Requestor Eligibility:</b> Ensures users are allowed to request access.</li>
     *   <li><b>Access Type Association:</b> Verifies entitlement or access template is properly linked to the policy.</li>
     *   <li><b>Expiration Bounds:</b> Validates requested access duration against allowed time periods.</li>
     *   <li><b>Assignment State:</b> Checks existing active assignments of the users for the requested access.</li>
     * </ul>
     *
     * @param jitPolicyDetails       The policy configuration and details for the requested access.
     * @param accessType             The type of access requested ("entitlement" or "access_template").
     * @param accessId               The ID of the selected entitlement or access template.
     * @param userIds                The list of performing identifiers requesting access.
     * @param expirationObject       JSON object containing the expiration details for the request.
     * @param requesterJustification The justification provided by the requester (if required).
     * @param isExtend               Whether the request is to extend existing access.
     * @param requestSubject         The subject of the access request.
     * @throws ADSException           if any of the pre-validation checks fail, including an invalid datetime format
     * @throws DataAccessException    if a data access error occurs during validation
     */
    public static void preRequestChecks(JITPolicyDetails jitPolicyDetails, String accessType, Long accessId, JSONArray userIds,
                                        JSONObject expirationObject, String requesterJustification, boolean isExtend, String requestSubject) throws DataAccessException {
        // Only DateTimeParseException and DataAccessException are caught. ADSException from the
        // individual checks propagates unchanged.
        try {
            Persistence persistence = CommonUtil.getPersistence();

            // 1. Policy Status
            validatePolicyEnabled(jitPolicyDetails.getIsEnabled());

            // 2. Self-Approval Prevention
            validateSelfApproval(jitPolicyDetails, userIds, persistence);

            // 3. Justification Required
            // 4. Request Subject
            validateJustificationAndSubject(jitPolicyDetails.getMandateRequesterJustification(), requesterJustification, requestSubject);

            // 5. Extension Allowance
            validateExtensionRequest(isExtend, jitPolicyDetails.getCanExtendRequest());

            // 6. Duplicate Users in same Request
            validateUniqueUsers(userIds);

            // 7. Requestor Eligibility
            validateRequestorEligibility(jitPolicyDetails, userIds, persistence);

            // 8. Access Type Association
            validateAccessTypeAssociation(accessType, accessId, jitPolicyDetails.getJITPolicyId(), persistence);

            // 9. Expiration Bounds
            validateExpirationBounds(expirationObject, jitPolicyDetails, jitPolicyDetails.getCanRequestTimePeriod(), jitPolicyDetails.getCanExtendRequest());
            // This runs last, after the cheaper checks and the date parsing, so a database query
            // is issued only for requests that are otherwise valid.
            validateAssignmentState(userIds, accessType, accessId, isExtend, persistence);

        } catch (DateTimeParseException dateTimeParseException) {
            LOGGER.log(Level.WARNING, "Invalid datetime format in JIT access request :: {0}", dateTimeParseException);
            // Parse failures from validateExpirationBounds are reported as the same
            // INVALID_EXPIRATION error as out-of-range windows.
            throw new ADSException(GRCError.INVALID_EXPIRATION, GRCError.INVALID_EXPIRATION.getDetailMessage());
        } catch (DataAccessException dataAccessException) {
            LOGGER.log(Level.SEVERE, "DataAccessException during preRequestChecks :: {0}", dataAccessException);
            // The exception is logged here and rethrown wrapped, so callers still see a
            // DataAccessException.
            throw new DataAccessException(dataAccessException);
        }
    }

    /**
     * Checks whether a JIT policy with the given name already exists.
     *
     * <p>The comparison is performed case-insensitively.</p>
     *
     * @param policyName the name of the JIT policy to check
     * @return true if a policy with the same name exists, false otherwise
     * @throws DataAccessException if an error occurs while querying the data source
     */
    public static boolean doesJITPolicyExist(String policyName) throws DataAccessException {
        // The trailing false makes the comparison case-insensitive, so "Admin" and "admin" count
        // as the same name.
        Criteria criteria = new Criteria(new Column("JITPolicyDetails", "POLICY_NAME"), policyName, QueryConstants.EQUAL, false);
        return DBUtil.getRowFromTable("JITPolicyDetails", criteria) != null;
    }

    /**
     * Ensures that a JIT policy with the given ID exists.
     *
     * @param jitPolicyId the ID of the JIT policy to validate
     * @throws DataAccessException if an error occurs while querying the data source
     * @throws ADSException if no JIT policy exists for the given ID
     */
    public static void validateJITPolicyExists(Long jitPolicyId) throws DataAccessException {
        Criteria criteria = new Criteria(new Column("JITPolicyDetails", "UNIQUE_ID"), jitPolicyId, QueryConstants.EQUAL);
        Row jitPolicyRow = DBUtil.getRowFromTable("JITPolicyDetails", criteria);
        if (jitPolicyRow == null) {
            throw new ADSException(GRCError.INVALID_JIT_POLICY, GRCError.INVALID_JIT_POLICY.getDetailMessage());
        }
    }

    /**
     * Validates that the given JIT policy is not currently assigned.
     *
     * <p>A JIT policy is considered "in use" if there are assignments with
     * {@code ASSIGNMENT_STATE} either {@code ASSIGNED} or {@code PARTIAL}.</p>
     *
     * @param jitPolicyId the ID of the JIT policy to check
     * @throws DataAccessException if an error occurs while querying the data source
     * @throws ADSException if the JIT policy is currently assigned
     */
    public static void validatePolicyNotAssigned(Long jitPolicyId) throws DataAccessException {
        Criteria criteria = new Criteria(new Column("JITAssignments", "JIT_POLICY_ID"), jitPolicyId, QueryConstants.EQUAL)
                .and(new Criteria(new Column("JITAssignments", "ASSIGNMENT_STATE"), JITConstants.ASSIGNMENT_STATE.ASSIGNED.ordinal(), QueryConstants.EQUAL)
                        .or(new Criteria(new Column("JITAssignments", "ASSIGNMENT_STATE"), JITConstants.ASSIGNMENT_STATE.PARTIAL.ordinal(), QueryConstants.EQUAL)));
        DataObject dataObject = CommonUtil.getPersistence().get("JITAssignments", criteria);
        // Any ASSIGNED or PARTIAL assignment under this policy blocks the operation, regardless of
        // which access it grants.
        if (!dataObject.isEmpty()) {
            throw new ADSException(GRCError.JIT_POLICY_IN_USE, GRCError.JIT_POLICY_IN_USE.getDetailMessage());
        }
    }

    /**
     * Validates that the given array of JIT policy IDs is non-empty and holds at most 500 entries.
     *
     * @param ids the array of JIT policy IDs
     * @throws ADSException if array of JIT policy IDs is not valid.
     */
    public static void validateBulkInput(Long[] ids) throws ADSException {
        // The accepted size is 1 to 500 ids inclusive. A null or empty array fails the same way as
        // an oversized one.
        if (ids == null || ids.length == 0 || ids.length > 500) {
            throw new ADSException(GRCError.INVALID_JIT_POLICY, GRCError.INVALID_JIT_POLICY.getDetailMessage());
        }
    }

    /**
     * Validates the primary APF application together with the additional APF applications.
     *
     * @param requestParams the JSON object containing
     *                      <ul>
     *                          <li><b>directory_id</b> – Primary APF Application,</li>
     *                          <li><b>additional_directory_ids</b> – Additional APF Applications,</li>
     *                      </ul>
     * @param persistence the persistence object used for fetching data from the database
     * @throws DataAccessException if an error occurs while querying the data source
     * @throws ADSException if attempted APF applications are not valid
     */
    public static void validateAPFApplications(JSONObject requestParams, Persistence persistence) throws DataAccessException {
        Long primaryAppConfigId = requestParams.getLong("directory_id");
        // Without the key, an empty list is passed, so only the primary application is validated.
        JSONArray additionalAppConfigIds = requestParams.has("additional_directory_ids") ? requestParams.getJSONArray("additional_directory_ids") : new JSONArray();
        List<Long> additionalAppConfigList = JSONUtil.convertJSONArrayToListOfLong(additionalAppConfigIds);

        GRCUtils.getGRCProductImpl().validateAdditionalAPFApplications(primaryAppConfigId, additionalAppConfigList, persistence);
    }


    /**
     * Validates whether all given entitlement IDs are valid for the specified APF applications.
     * <p>
     * This check ensures that each entitlement ID in {@code entitlementIds}
     * is associated with one of the provided {@code appConfigIds}.
     * </p>
     *
     * @param appConfigIds   a list of APF application (app config) IDs
     * @param entitlementIds a list of entitlement IDs that must be validated
     * @throws ADSException with {@link GRCError#INVALID_ENTITLEMENT}
     *                      if the number of entitlement IDs does not match
     *                      the number of IDs found under the specified APF applications
     */
    private static void validateEntitlements(List<Object> appConfigIds, JSONArray entitlementIds) {
        List<Object> entitlementIdsList = JSONUtil.convertJSONArrayToList(entitlementIds);
        SelectQuery selectQuery = new SelectQueryImpl(new Table("Entitlements"));
        selectQuery.addSelectColumn(Column.getColumn("Entitlements", "UNIQUE_ID"));
        // Both filters are IN lists. The directory list always holds at least the primary id.
        selectQuery.setCriteria(new Criteria(Column.getColumn("Entitlements", "APP_CONFIG_ID"), appConfigIds.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("Entitlements", "UNIQUE_ID"), entitlementIdsList.toArray(), QueryConstants.IN)));
        int count = DBUtil.getUnmodifiedQueryCount(selectQuery);
        // The count is compared with the number of ids as given, so a duplicate id in the request
        // makes the count fall short and is rejected. Ids outside the listed directories are not
        // counted either.
        if (count != entitlementIdsList.size()) {
            throw new ADSException(GRCError.INVALID_ENTITLEMENT, GRCError.INVALID_ENTITLEMENT.getDetailMessage());
        }
    }

    /**
     * Converts an expiration duration object into milliseconds.
     * <p>
     * The method supports converting hours, days, weeks, and months into
     * their equivalent millisecond value.
     * If the provided JSON object is null or empty, the method returns 0.
     * </p>
     *
     * @param expirationDuration JSON object containing:
     *                           <ul>
     *                           <li><b>value</b> – Numeric value of the duration</li>
     *                           <li><b>unit</b> – The unit of duration ("hours", "days", "weeks", "months")</li>
     *                           </ul>
     * @return the duration in milliseconds
     */
    public static long convertExpirationDurationToMillis(JSONObject expirationDuration) {
        // The duration is built in seconds and scaled to milliseconds only at the end. A null or
        // empty object yields 0, which validateExpiryDuration then rejects.
        long durationInSeconds = 0;
        if (expirationDuration != null && !expirationDuration.isEmpty()) {
            int duration = expirationDuration.getInt("value");
            String durationType = expirationDuration.getString("unit");
            switch (durationType) {
                // A long literal in each product makes the arithmetic run in long, so large int
                // values do not overflow before scaling. For example, 3 days gives 3 * 86400 =
                // 259200 seconds, which is 259200000 ms.
                case "days" -> durationInSeconds = duration * 24L * 60 * 60;
                case "weeks" -> durationInSeconds = duration * 7L * 24 * 60 * 60;
                // A month is counted as a fixed 30 days, so 3 months is 90 days, or 7776000000 ms.
                case "months" -> durationInSeconds = duration * 30L * 24 * 60 * 60;
                // Any unit other than days, weeks or months is treated as hours, including a
                // misspelled unit. For example, 5 gives 18000 seconds.
                default -> durationInSeconds = duration * 60L * 60;
            }
        }
        return durationInSeconds * 1000;
    }


    public static String[] validateMyAccessColumns(String[] selectColumns, String scope, String accessType) {
        // Scope and access type are required even when columns are given.
        if (scope == null || accessType == null) {
            throw new ADSException(ADSError.INVALID_PARAM, ADSError.INVALID_PARAM.getTitle());
        }

        // With no columns requested, the default is every allowed column for the scope and type.
        // An unknown scope or type returns the input unchanged, null or empty.
        if (selectColumns == null || selectColumns.length == 0) {
            if (scope.equals("assigned")) {
                if (accessType.equals("entitlement")) {
                    // The order of a HashSet is not fixed, so the default column order is
                    // unspecified.
                    selectColumns = VALID_MY_ACCESS_ASSIGNED_ENTITLEMENT_COLUMNS.toArray(new String[0]);
                } else if (accessType.equals("access_template")) {
                    selectColumns = VALID_MY_ACCESS_ASSIGNED_ACCESS_TEMPLATE_COLUMNS.toArray(new String[0]);
                }
            } else if (scope.equals("created")) {
                if (accessType.equals("entitlement")) {
                    selectColumns = VALID_MY_ACCESS_CREATED_ENTITLEMENT_COLUMNS.toArray(new String[0]);
                } else if (accessType.equals("access_template")) {
                    selectColumns = VALID_MY_ACCESS_CREATED_ACCESS_TEMPLATE_COLUMNS.toArray(new String[0]);
                }
            }
            return selectColumns;
        }

        // An unknown scope or access type skips validation and returns the columns as given.
        if (scope.equals("assigned")) {
            if (accessType.equals("entitlement")) {
                GRCUtils.validateRequestColumns(selectColumns, VALID_MY_ACCESS_ASSIGNED_ENTITLEMENT_COLUMNS);
            } else if (accessType.equals("access_template")) {
                GRCUtils.validateRequestColumns(selectColumns, VALID_MY_ACCESS_ASSIGNED_ACCESS_TEMPLATE_COLUMNS);
            }
        } else if (scope.equals("created")) {
            if (accessType.equals("entitlement")) {
                GRCUtils.validateRequestColumns(selectColumns, VALID_MY_ACCESS_CREATED_ENTITLEMENT_COLUMNS);
            } else if (accessType.equals("access_template")) {
                GRCUtils.validateRequestColumns(selectColumns, VALID_MY_ACCESS_CREATED_ACCESS_TEMPLATE_COLUMNS);
            }
        }
        return selectColumns;
    }

    public static String[] validateAssignmentSummaryColumns(String[] selectColumns, String accessType) {
        if (accessType == null) {
            throw new ADSException(ADSError.INVALID_PARAM, ADSError.INVALID_PARAM.getTitle());
        }

        // An unknown access type leaves the columns as they were, whether empty or not.
        if (selectColumns == null || selectColumns.length == 0) {
            if (accessType.equals("entitlement")) {
                selectColumns = VALID_ASSIGNMENT_SUMMARY_ENTITLEMENT_COLUMNS.toArray(new String[0]);
            } else if (accessType.equals("access_template")) {
                selectColumns = VALID_ASSIGNMENT_SUMMARY_ACCESS_TEMPLATE_COLUMNS.toArray(new String[0]);
            }
        } else {
            if (accessType.equals("entitlement")) {
                GRCUtils.validateRequestColumns(selectColumns, VALID_ASSIGNMENT_SUMMARY_ENTITLEMENT_COLUMNS);
            } else if (accessType.equals("access_template")) {
                GRCUtils.validateRequestColumns(selectColumns, VALID_ASSIGNMENT_SUMMARY_ACCESS_TEMPLATE_COLUMNS);
            }
        }
        return selectColumns;
    }

    public static String[] validateJITAssociationColumns(String[] selectColumns, String accessType) {
        if (accessType == null) {
            throw new ADSException(ADSError.INVALID_PARAM, ADSError.INVALID_PARAM.getTitle());
        }

        // Same rules as the assignment summary: defaults when empty, validation against the
        // allowed set otherwise, and no action for an unknown type.
        if (selectColumns == null || selectColumns.length == 0) {
            if (accessType.equals("entitlement")) {
                selectColumns = VALID_ASSOCIATION_ENTITLEMENT_COLUMNS.toArray(new String[0]);
            } else if (accessType.equals("access_template")) {
                selectColumns = VALID_ASSOCIATION_ACCESS_TEMPLATE_COLUMNS.toArray(new String[0]);
            }
        } else {
            if (accessType.equals("entitlement")) {
                GRCUtils.validateRequestColumns(selectColumns, VALID_ASSOCIATION_ENTITLEMENT_COLUMNS);
            } else if (accessType.equals("access_template")) {
                GRCUtils.validateRequestColumns(selectColumns, VALID_ASSOCIATION_ACCESS_TEMPLATE_COLUMNS);
            }
        }
        return selectColumns;
    }

    public static String[] validateJITColumns(String[] selectColumns) {
        // Policy columns do not depend on an access type, so only the empty case and the allowed
        // set apply.
        if (selectColumns == null || selectColumns.length == 0) {
            selectColumns = VALID_JIT_POLICY_COLUMNS.toArray(new String[0]);
        } else {
            GRCUtils.validateRequestColumns(selectColumns, VALID_JIT_POLICY_COLUMNS);
        }
        return selectColumns;
    }

    /**
     * This overload takes no access type and checks against the policy association columns, not
     * the entitlement or template association sets.
     */
    public static String[] validateJITAssociationColumns(String[] selectColumns) {
        if (selectColumns == null || selectColumns.length == 0) {
            selectColumns = VALID_JIT_POLICY_ASSOCIATION_COLUMNS.toArray(new String[0]);
        } else {
            GRCUtils.validateRequestColumns(selectColumns, VALID_JIT_POLICY_ASSOCIATION_COLUMNS);
        }
        return selectColumns;
    }
}
