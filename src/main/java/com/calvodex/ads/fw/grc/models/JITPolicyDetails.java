/*
 * Maps one row of the JITPolicyDetails table to a Java object and back. The row holds a
 * just-in-time access policy's name, expiry, requester and approver settings, justification flags
 * and audit fields. An instance is built in one of three ways: by inserting a new row from request
 * JSON (createRow), by loading a row by its UNIQUE_ID, or by wrapping a row already fetched. Each
 * constructor ends in init or initRow, which fills the fields from the row. Setters change only
 * the in-memory fields until updateRow copies them onto the stored row and reloads them, and
 * toJson renders the fields under the same keys that createRow reads.
 */
package com.calvodex.ads.fw.grc.models;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.grc.adapters.JITPolicyAdapter;
import com.calvodex.ads.fw.grc.constants.JITConstants;
import com.calvodex.ads.fw.grc.util.GRCUtils;

import org.json.JSONObject;

public class JITPolicyDetails {
    private Long jitPolicyId;
    private String jitPolicyName;
    private String description;
    /**
     * Parsed from the EXPIRY column's text in initRow, and an empty JSONObject when that column is
     * absent, so after a load it is non-null unless setExpiry later passes null.
     */
    private JSONObject expiryDuration;
    private boolean canRequestTimePeriod;
    private boolean canExtendRequest;
    /**
     * Holds the ordinal of JITConstants.REQUESTOR_CONFIGURATION, not its name, and is null when
     * the column is absent; toJson maps it back to the lowercase constant name.
     */
    private Integer requesterSelectionType;
    private boolean mandateRequesterJustification;
    /**
     * Holds the ordinal of JITConstants.APPROVER_CONFIGURATION; it decides whether assigningRuleId
     * is kept on write and which approver details toJson adds.
     */
    private Integer approvalType;
    /**
     * Stored only when approvalType is the RULE ordinal; createRow and updateRow both write null
     * to ASSIGNING_RULE otherwise.
     */
    private Long assigningRuleId;
    private boolean mandateApprovalJustification;
    private boolean mandateRejectionJustification;
    private boolean preventSelfApproval;
    /**
     * Epoch milliseconds taken at creation; updateRow never rewrites CREATED_TIME.
     */
    private Long createdTime;
    private Long modifiedTime;
    /**
     * The login id taken from UserHandler at creation; toJson passes it through the GRC product's
     * getUserId before resolving a display name.
     */
    private Long creatorUserId;
    private boolean isEnabled;

    /**
     * Builds the query shared by the id constructor and updateRow: all seventeen columns of
     * JITPolicyDetails, filtered on UNIQUE_ID against the given id.
     */
    private SelectQuery JITPolicyBaseQuery(Long jitPolicyId) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("JITPolicyDetails"));
        sq.addSelectColumn(Column.getColumn("JITPolicyDetails", "UNIQUE_ID"));
        sq.addSelectColumn(Column.getColumn("JITPolicyDetails", "POLICY_NAME"));
        sq.addSelectColumn(Column.getColumn("JITPolicyDetails", "DESCRIPTION"));
        sq.addSelectColumn(Column.getColumn("JITPolicyDetails", "EXPIRY"));
        sq.addSelectColumn(Column.getColumn("JITPolicyDetails", "CAN_REQUEST_TIME_PERIOD"));
        sq.addSelectColumn(Column.getColumn("JITPolicyDetails", "CAN_EXTEND_REQUEST"));
        sq.addSelectColumn(Column.getColumn("JITPolicyDetails", "REQUESTOR_SELECTION_TYPE"));
        sq.addSelectColumn(Column.getColumn("JITPolicyDetails", "MANDATE_REQ_JUSTIFICATION"));
        sq.addSelectColumn(Column.getColumn("JITPolicyDetails", "APPROVAL_METHOD"));
        sq.addSelectColumn(Column.getColumn("JITPolicyDetails", "ASSIGNING_RULE"));
        sq.addSelectColumn(Column.getColumn("JITPolicyDetails", "MANDATE_APPROVAL_JUSTIFICATION"));
        sq.addSelectColumn(Column.getColumn("JITPolicyDetails", "MANDATE_REJECTION_JUSTIFICATION"));
        sq.addSelectColumn(Column.getColumn("JITPolicyDetails", "PREVENT_SELF_APPROVAL"));
        sq.addSelectColumn(Column.getColumn("JITPolicyDetails", "CREATED_TIME"));
        sq.addSelectColumn(Column.getColumn("JITPolicyDetails", "MODIFIED_TIME"));
        sq.addSelectColumn(Column.getColumn("JITPolicyDetails", "CREATED_BY"));
        sq.addSelectColumn(Column.getColumn("JITPolicyDetails", "IS_ENABLED"));
        sq.setCriteria(new Criteria(Column.getColumn("JITPolicyDetails", "UNIQUE_ID"), jitPolicyId, 0));
        return sq;
    }

    /**
     * Inserts a new policy row from request JSON and loads the stored values into this instance;
     * createRow lists the keys it needs.
     */
    public JITPolicyDetails(JSONObject requestParams, Persistence persistence) throws Exception {
        createRow(requestParams, persistence);
    }

    public JITPolicyDetails(Long jitPolicyId) throws Exception {
        this(jitPolicyId, CommonUtil.getPersistence());
    }

    /**
     * When no row matches the id, init leaves every field at its Java default (null or false)
     * instead of throwing.
     */
    public JITPolicyDetails(Long jitPolicyId, Persistence persistence) throws Exception {
        SelectQuery sq = JITPolicyBaseQuery(jitPolicyId);
        DataObject dataObject = persistence.get(sq);
        init(dataObject);
    }

    /**
     * Wraps a row that was already fetched, with no database access.
     */
    public JITPolicyDetails(Row jitPolicyRow) {
        initRow(jitPolicyRow);
    }

    /**
     * The null check is what makes an unknown id yield an empty object rather than an exception.
     */
    private void init(DataObject dataObject) throws Exception {
        Row jitPolicyDetailsRow = dataObject.getRow("JITPolicyDetails");
        if(jitPolicyDetailsRow != null) {
            initRow(jitPolicyDetailsRow);
        }
    }

    private void initRow(Row jitPolicyDetailsRow) {
        // The row's JSON is looked up with lowercased column names, which is why each name below
        // is lowercased before the lookup.
        JSONObject jitPolicyDetailsJson = jitPolicyDetailsRow.getAsJSON();
        // UNIQUE_ID, POLICY_NAME and DESCRIPTION are read without a has-check, so the row must
        // carry them: org.json's getString throws JSONException on a missing key, and the cast
        // requires the id value to be a Long.
        jitPolicyId = (Long) jitPolicyDetailsJson.get("UNIQUE_ID".toLowerCase());
        jitPolicyName = jitPolicyDetailsJson.getString("POLICY_NAME".toLowerCase());
        description = jitPolicyDetailsJson.getString("DESCRIPTION".toLowerCase());
        expiryDuration = jitPolicyDetailsJson.has("EXPIRY".toLowerCase()) ? new JSONObject(jitPolicyDetailsJson.getString("EXPIRY".toLowerCase())) : new JSONObject();
        // Each boolean flag becomes false when its column is absent, while the numeric columns
        // below become null rather than 0, so an unset number stays distinguishable from zero.
        canRequestTimePeriod = jitPolicyDetailsJson.has("CAN_REQUEST_TIME_PERIOD".toLowerCase()) && jitPolicyDetailsJson.getBoolean("CAN_REQUEST_TIME_PERIOD".toLowerCase());
        canExtendRequest = jitPolicyDetailsJson.has("CAN_EXTEND_REQUEST".toLowerCase()) && jitPolicyDetailsJson.getBoolean("CAN_EXTEND_REQUEST".toLowerCase());
        requesterSelectionType = jitPolicyDetailsJson.has("REQUESTOR_SELECTION_TYPE".toLowerCase()) ? jitPolicyDetailsJson.getInt("REQUESTOR_SELECTION_TYPE".toLowerCase()) : null;
        mandateRequesterJustification = jitPolicyDetailsJson.has("MANDATE_REQ_JUSTIFICATION".toLowerCase()) && jitPolicyDetailsJson.getBoolean("MANDATE_REQ_JUSTIFICATION".toLowerCase());
        approvalType = jitPolicyDetailsJson.has("APPROVAL_METHOD".toLowerCase()) ? jitPolicyDetailsJson.getInt("APPROVAL_METHOD".toLowerCase()) : null;
        assigningRuleId = jitPolicyDetailsJson.has("ASSIGNING_RULE".toLowerCase()) ? jitPolicyDetailsJson.getLong("ASSIGNING_RULE".toLowerCase()) : null;
        mandateApprovalJustification = jitPolicyDetailsJson.has("MANDATE_APPROVAL_JUSTIFICATION".toLowerCase()) && jitPolicyDetailsJson.getBoolean("MANDATE_APPROVAL_JUSTIFICATION".toLowerCase());
        mandateRejectionJustification = jitPolicyDetailsJson.has("MANDATE_REJECTION_JUSTIFICATION".toLowerCase()) && jitPolicyDetailsJson.getBoolean("MANDATE_REJECTION_JUSTIFICATION".toLowerCase());
        preventSelfApproval = jitPolicyDetailsJson.has("PREVENT_SELF_APPROVAL".toLowerCase()) && jitPolicyDetailsJson.getBoolean("PREVENT_SELF_APPROVAL".toLowerCase());
        createdTime = jitPolicyDetailsJson.has("CREATED_TIME".toLowerCase()) ? jitPolicyDetailsJson.getLong("CREATED_TIME".toLowerCase()) : null;
        modifiedTime = jitPolicyDetailsJson.has("MODIFIED_TIME".toLowerCase()) ? jitPolicyDetailsJson.getLong("MODIFIED_TIME".toLowerCase()) : null;
        creatorUserId = jitPolicyDetailsJson.has("CREATED_BY".toLowerCase()) ? jitPolicyDetailsJson.getLong("CREATED_BY".toLowerCase()) : null;
        isEnabled = jitPolicyDetailsJson.has("IS_ENABLED".toLowerCase()) && jitPolicyDetailsJson.getBoolean("IS_ENABLED".toLowerCase());
    }

    public Long getJITPolicyId() {
        return jitPolicyId;
    }

    public String getJITPolicyName() {
        return jitPolicyName;
    }

    public String getDescription() {
        return description;
    }

    public JSONObject getExpiryDuration() {
        return expiryDuration;
    }

    public boolean getCanRequestTimePeriod() {
        return canRequestTimePeriod;
    }

    public boolean getCanExtendRequest() {
        return canExtendRequest;
    }

    public Integer getRequesterSelectionType() {
        return requesterSelectionType;
    }

    public boolean getMandateRequesterJustification() {
        return mandateRequesterJustification;
    }

    public Integer getApprovalType() {
        return approvalType;
    }

    public Long getAssigningRuleId() {
        return assigningRuleId;
    }

    public boolean getMandateApprovalJustification() {
        return mandateApprovalJustification;
    }

    public boolean getMandateRejectionJustification() {
        return mandateRejectionJustification;
    }

    public boolean getPreventSelfApproval() {
        return preventSelfApproval;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public Long getModifiedTime() {
        return modifiedTime;
    }

    public Long getCreatorUserId() {
        return creatorUserId;
    }

    public boolean getIsEnabled() {
        return isEnabled;
    }
    /**
     * Setters change only this instance; nothing reaches the database until updateRow is called.
     */
    public void setPolicyName(String name){
        this.jitPolicyName = name;
    }

    public void setDescription(String description){
        this.description = description;
    }

    public void setExpiry(JSONObject expiryDuration){
        this.expiryDuration = expiryDuration;
    }

    public void setCanRequestTimePeriod(boolean canRequestTimePeriod){
        this.canRequestTimePeriod = canRequestTimePeriod;
    }

    public void setCanExtendRequest(boolean canExtendRequest){
        this.canExtendRequest = canExtendRequest;
    }

    public void setRequesterSelectionType(Integer requesterSelectionType){
        this.requesterSelectionType = requesterSelectionType;
    }

    public void setMandateRequesterJustification(boolean mandateRequesterJustification){
        this.mandateRequesterJustification = mandateRequesterJustification;
    }

    public void setApprovalType(Integer approvalType){
        this.approvalType = approvalType;
    }

    public void setAssigningRuleId(Long assigningRuleId){
        this.assigningRuleId = assigningRuleId;
    }

    public void setMandateApprovalJustification(boolean mandateApprovalJustification){
        this.mandateApprovalJustification = mandateApprovalJustification;
    }

    public void setMandateRejectionJustification(boolean mandateRejectionJustification){
        this.mandateRejectionJustification = mandateRejectionJustification;
    }

    public void setPreventSelfApproval(boolean preventSelfApproval){
        this.preventSelfApproval = preventSelfApproval;
    }

    public void setIsEnabled(boolean isEnabled){
        this.isEnabled = isEnabled;
    }

    /**
     * updateRow writes modifiedTime exactly as held and never stamps it itself, so callers set it
     * here before updating.
     */
    public void setLastModifiedTime(Long modifiedTime){
        this.modifiedTime = modifiedTime;
    }

    /**
     * Re-reads the row by jitPolicyId, overwrites every editable column from the fields, saves,
     * then reloads the fields from the saved data object. CREATED_TIME and CREATED_BY are left as
     * stored. The row for jitPolicyId must exist, because the result of getRow is used without a
     * null check.
     */
    public void updateRow(Persistence persistence) throws Exception {
        SelectQuery sq = JITPolicyBaseQuery(jitPolicyId);
        DataObject dataObject = persistence.get(sq);
        Row jitPolicyDetailsRow = dataObject.getRow("JITPolicyDetails");
        jitPolicyDetailsRow.set("POLICY_NAME",jitPolicyName);
        jitPolicyDetailsRow.set("DESCRIPTION",description);
        // The JSONObject itself is set on EXPIRY, as createRow does; initRow reads the column back
        // as a string and parses it.
        jitPolicyDetailsRow.set("EXPIRY",expiryDuration);
        jitPolicyDetailsRow.set("CAN_REQUEST_TIME_PERIOD",canRequestTimePeriod);
        jitPolicyDetailsRow.set("CAN_EXTEND_REQUEST",canExtendRequest);
        jitPolicyDetailsRow.set("REQUESTOR_SELECTION_TYPE",requesterSelectionType);
        jitPolicyDetailsRow.set("MANDATE_REQ_JUSTIFICATION",mandateRequesterJustification);
        jitPolicyDetailsRow.set("APPROVAL_METHOD",approvalType);
        // A rule id is dropped whenever the approval method is not RULE. For example, switching
        // from RULE to SPECIFIC_USER clears ASSIGNING_RULE even though assigningRuleId still holds
        // the old value.
        if(approvalType != null && approvalType.equals(JITConstants.APPROVER_CONFIGURATION.RULE.ordinal())) {
            jitPolicyDetailsRow.set("ASSIGNING_RULE", assigningRuleId);
        } else {
            jitPolicyDetailsRow.set("ASSIGNING_RULE", null);
        }
        jitPolicyDetailsRow.set("MANDATE_APPROVAL_JUSTIFICATION",mandateApprovalJustification);
        jitPolicyDetailsRow.set("MANDATE_REJECTION_JUSTIFICATION",mandateRejectionJustification);
        jitPolicyDetailsRow.set("PREVENT_SELF_APPROVAL",preventSelfApproval);
        jitPolicyDetailsRow.set("MODIFIED_TIME",modifiedTime);
        jitPolicyDetailsRow.set("IS_ENABLED",isEnabled);
        dataObject.updateRow(jitPolicyDetailsRow);
        persistence.update(dataObject);
        // Reloading keeps the fields in step with what was written, such as a rule id cleared by
        // the branch above.
        init(dataObject);
    }

    /**
     * Builds and inserts a new row from request JSON. Required keys are name,
     * access_expiry_duration (an object), requestor.type and approver.type, and a missing one
     * throws JSONException before any insert. Optional flags default to false and description to
     * an empty string. IS_ENABLED is not set here.
     */
    public void createRow(JSONObject requestParams, Persistence persistence) throws Exception {
        Row jitPolicyDetailsRow = new Row("JITPolicyDetails");
        // Name and description are trimmed, so a name of only spaces is stored as an empty string.
        jitPolicyDetailsRow.set("POLICY_NAME", requestParams.getString("name").trim());
        jitPolicyDetailsRow.set("DESCRIPTION", requestParams.optString("description", "").trim());
        jitPolicyDetailsRow.set("EXPIRY", requestParams.getJSONObject("access_expiry_duration"));
        jitPolicyDetailsRow.set("CAN_REQUEST_TIME_PERIOD", requestParams.optBoolean("allow_custom_expiry_time", false));
        jitPolicyDetailsRow.set("CAN_EXTEND_REQUEST", requestParams.optBoolean("allow_access_extension", false));

        JSONObject requesterConfig = requestParams.getJSONObject("requestor");
        // The type text is matched by uppercasing it and stored as the constant's ordinal: "rule"
        // becomes "RULE" and then RULE.ordinal(). Text that names no constant makes Enum.valueOf
        // throw IllegalArgumentException, so no row is added.
        String requesterTypeStr = requesterConfig.getString("type").toUpperCase();
        int requesterTypeInt = JITConstants.REQUESTOR_CONFIGURATION.valueOf(requesterTypeStr).ordinal();
        jitPolicyDetailsRow.set("REQUESTOR_SELECTION_TYPE", requesterTypeInt);

        jitPolicyDetailsRow.set("MANDATE_REQ_JUSTIFICATION", requestParams.optBoolean("request_justification_required", false));

        JSONObject approverConfig = requestParams.getJSONObject("approver");
        String approverTypeStr = approverConfig.getString("type").toUpperCase();
        int approverTypeInt = JITConstants.APPROVER_CONFIGURATION.valueOf(approverTypeStr).ordinal();
        jitPolicyDetailsRow.set("APPROVAL_METHOD", approverTypeInt);

        // rule_id is read only in this branch, and its absence throws JSONException before the row
        // is inserted.
        if(approverTypeStr.equals(JITConstants.APPROVER_CONFIGURATION.RULE.toString())) {
            // If approver type is rule, then there will be a rule assigned. Set the assigning_rule_id
            jitPolicyDetailsRow.set("ASSIGNING_RULE", approverConfig.getLong("rule_id"));
        } else {
            jitPolicyDetailsRow.set("ASSIGNING_RULE", null);
        }

        jitPolicyDetailsRow.set("MANDATE_APPROVAL_JUSTIFICATION", requestParams.optBoolean("approval_justification_required", false));
        jitPolicyDetailsRow.set("MANDATE_REJECTION_JUSTIFICATION", requestParams.optBoolean("rejection_justification_required", false));
        jitPolicyDetailsRow.set("PREVENT_SELF_APPROVAL", requestParams.optBoolean("prevent_self_approval", false));
        // One timestamp serves both columns, so a new policy has equal created and modified times.
        Long currentTimeMillis = System.currentTimeMillis();
        jitPolicyDetailsRow.set("CREATED_TIME", currentTimeMillis);
        jitPolicyDetailsRow.set("MODIFIED_TIME", currentTimeMillis);
        jitPolicyDetailsRow.set("CREATED_BY", UserHandler.getLoginId());
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(jitPolicyDetailsRow);
        persistence.add(dataObject);
        // The fields are read from the same data object after persistence.add, so jitPolicyId
        // takes whatever UNIQUE_ID that object holds after the insert.
        init(dataObject);
    }

    /**
     * Renders the policy under the keys createRow reads, plus id, timestamps, creator and status.
     * Rule and specific-user approvers trigger extra lookups on every call.
     */
    public JSONObject toJson() throws Exception {
        JSONObject json = new JSONObject();
        json.put("id", jitPolicyId);
        json.put("name", jitPolicyName);
        json.put("description", description);
        // This is null only after setExpiry(null), since a loaded policy has at least an empty
        // object.
        if(expiryDuration != null) {
            json.put("access_expiry_duration", expiryDuration);
        }
        json.put("allow_custom_expiry_time", canRequestTimePeriod);
        json.put("allow_access_extension", canExtendRequest);

        JSONObject requesterConfig = new JSONObject();
        if (requesterSelectionType != null) {
            JITConstants.REQUESTOR_CONFIGURATION[] requesterValues = JITConstants.REQUESTOR_CONFIGURATION.values();
            // An ordinal outside the constant range leaves the requestor object without a "type"
            // key instead of failing.
            if (requesterSelectionType >= 0 && requesterSelectionType < requesterValues.length) {
                requesterConfig.put("type", requesterValues[requesterSelectionType].toString().toLowerCase());
            }
        }
        json.put("request_justification_required", mandateRequesterJustification);
        json.put("requestor", requesterConfig);

        JSONObject approverConfig = new JSONObject();
        if (approvalType != null) {
            JITConstants.APPROVER_CONFIGURATION[] approverValues = JITConstants.APPROVER_CONFIGURATION.values();
            if (approvalType >= 0 && approvalType < approverValues.length) {
                approverConfig.put("type", approverValues[approvalType].toString().toLowerCase());
            }
        }

        // Comparing an Integer with == against an int unboxes approvalType, so the null check must
        // come first to avoid a NullPointerException.
        if(approvalType != null && approvalType == JITConstants.APPROVER_CONFIGURATION.RULE.ordinal()) {
            // If approval config enabled is Rule, add the name of the rule to the response body
            JITPolicyAdapter jitPolicyAdapter = GRCUtils.getJITPolicyAdapter();
            JSONObject ruleDetails = new JSONObject();
            // Ids inside nested objects are written as strings, unlike the top-level "id", which
            // stays a Long.
            ruleDetails.put("id", String.valueOf(assigningRuleId));
            ruleDetails.put("name", jitPolicyAdapter.getAssigningRuleName(assigningRuleId));
            approverConfig.put("rule", ruleDetails);
        } else if(approvalType != null && approvalType == JITConstants.APPROVER_CONFIGURATION.SPECIFIC_USER.ordinal()) {
            // If approver type is specific user, add the user name to the response body
            Criteria criteria = new Criteria(Column.getColumn("JITPolicyApprovers", "JIT_POLICY_ID"), jitPolicyId, 0);
            Row approverRow = CommonUtil.getPersistence().get("JITPolicyApprovers", criteria).getRow("JITPolicyApprovers", criteria);
            if(approverRow != null) {
                Long userId = approverRow.getLong("USER_ID");

                JSONObject approverDetails = new JSONObject();
                approverDetails.put("id", String.valueOf(userId));
                approverDetails.put("name", UserHandler.getUserDisplayName(userId));
                approverConfig.put("user", approverDetails);
            }
        }
        json.put("approver", approverConfig);

        json.put("approval_justification_required", mandateApprovalJustification);
        json.put("rejection_justification_required", mandateRejectionJustification);
        json.put("prevent_self_approval", preventSelfApproval);
        json.put("created_time", createdTime);
        json.put("last_modified_time", modifiedTime);

        // With no creator id, created_by is an empty object rather than absent; the display name
        // is looked up through the product's getUserId mapping of the stored login id.
        JSONObject createdBy = new JSONObject();
        if (creatorUserId != null) {
            createdBy.put("id", creatorUserId.toString());
            createdBy.put("displayName", UserHandler.getUserDisplayName((GRCUtils.getGRCProductImpl().getUserId(creatorUserId))));
        }
        json.put("created_by", createdBy);
        // The boolean is rendered as the text "enabled" or "disabled", not as true or false.
        json.put("status", isEnabled ? "enabled" : "disabled");
        return json;
    }
}
