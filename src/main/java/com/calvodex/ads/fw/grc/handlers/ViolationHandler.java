/*
 * Reads stored SoD violation records from the search engine through the GRC product implementation
 * and shapes them into JSON for callers. getViolationList queries
 * "sod_policy"/"violated_entitlements" with the given or a default criterion, pagination and sort,
 * and getFormattedViolationList turns each record into a row holding only the requested columns.
 * filterEntitlements splits a record's violation categories into base and comparison entitlement
 * arrays, tagging each entry with directory details from getFormattedDomainInfo.
 * getViolationSummary runs four count queries over the same index, and the class keeps no state
 * beyond its lazily created single instance.
 */
package com.calvodex.ads.fw.grc.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.table.bean.ADSPagination;
import com.calvodex.ads.fw.common.table.bean.ADSSortObjectList;
import com.calvodex.ads.fw.grc.constants.SODConstants;
import com.calvodex.ads.fw.grc.util.GRCUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViolationHandler {

    /**
     * volatile makes a thread that sees a non-null instance in the unsynchronized check also see
     * it fully constructed.
     */
    private static volatile ViolationHandler instance = null;

    public static ViolationHandler getInstance() {
        if (instance == null) {
            synchronized (ViolationHandler.class) {
                if (instance == null) {
                    instance = new ViolationHandler();
                }
            }
        }

        return instance;
    }

    public JSONArray getViolationList(String[] selectColumns, Criteria filterCriteria, ADSPagination pagination, ADSSortObjectList adsSortObjectList) {

        if (filterCriteria == null) {
            // Uses the same criterion that getViolationSummary uses for its total count, so an
            // unfiltered listing and the total count cover the same records.
            filterCriteria = new Criteria(new Column(null, "SOD_POLICY_ID"), null, 1);
        }

        List<Map<String, Object>> queryResult = GRCUtils.getGRCProductImpl().queryFromSearchEngine("sod_policy", "violated_entitlements", filterCriteria, pagination, "violation", adsSortObjectList);
        // A null or empty result returns an empty array without validating selectColumns.
        if (queryResult == null || queryResult.isEmpty()) {
            return new org.json.JSONArray();
        }

        return getFormattedViolationList(selectColumns, queryResult);
    }

    private JSONArray getFormattedViolationList(String[] selectColumns, List<Map<String, Object>> queryResult) {
        JSONArray formattedViolationList = new JSONArray();

        for (Map<String, Object> record : queryResult) {
            JSONObject recordJSON = new JSONObject(record);
            JSONObject rowData = new JSONObject();
            // This check runs for every record. If no columns were given, the first record
            // replaces the array with the full column list, so later records take the else branch
            // and validate that list.
            if (selectColumns == null || selectColumns.length == 0) {
                selectColumns = SODConstants.ViolationConstants.VIOLATION_SELECT_COLUMNS.toArray(new String[0]);
            } else {
                GRCUtils.validateRequestColumns(selectColumns, SODConstants.ViolationConstants.VIOLATION_SELECT_COLUMNS);
            }

            // Every row carries the record's _id, whatever columns were selected; getString throws
            // if _id is absent.
            rowData.put("id", recordJSON.getString("_id"));

            JSONObject userData = new JSONObject();
            JSONObject sodPolicyObject = new JSONObject();

            // Computed for every record, even when neither entitlement column is requested, so
            // each record must contain VIOLATION_CATEGORIES.
            JSONArray violationCategories = recordJSON.getJSONArray("VIOLATION_CATEGORIES");
            JSONObject filteredEntitlements = filterEntitlements(violationCategories);

            for (String column : selectColumns) {
                // Column names not listed here are ignored. user and sod_policy fill nested
                // objects, and the other columns go straight into the row.
                switch (column) {
                    case "user" -> {
                        userData.put("id", recordJSON.get("OBJECT_ID"));
                        userData.put("displayName", recordJSON.get("OBJECT_NAME"));
                        userData.put("email", recordJSON.get("OBJECT_EMAIL"));
                    }
                    case "sod_policy" -> {
                        sodPolicyObject.put("id", recordJSON.get("SOD_POLICY_ID"));
                        sodPolicyObject.put("name", recordJSON.get("SOD_POLICY_NAME"));
                    }
                    case "reported_time" -> rowData.put("reported_time", recordJSON.get("FOUND_ON"));
                    case "request_id" -> rowData.put("request_id", recordJSON.get("REQUEST_ID"));
                    case "status" -> {
                        // A status value that forValue does not recognize becomes an empty string
                        // instead of failing the row.
                        SODConstants.ViolationType violationType = SODConstants.ViolationType.forValue(recordJSON.getInt("VIOLATION_STATUS"));
                        rowData.put("status", violationType != null ? violationType.getName() : "");
                    }
                    case "base_entitlements" -> rowData.put("base_entitlements", filteredEntitlements.get("base_entitlements"));
                    case "comparison_entitlements" ->
                            rowData.put("comparison_entitlements", filteredEntitlements.get("comparison_entitlements"));
                    default -> {
                    }
                }
            }
            // The nested objects are added only when their column was requested, since otherwise
            // they stay empty.
            if (!userData.isEmpty()) {
                rowData.put("user", userData);
            }
            if (!sodPolicyObject.isEmpty()) {
                rowData.put("sod_policy", sodPolicyObject);
            }
            formattedViolationList.put(rowData);
        }
        return formattedViolationList;
    }

    /**
     * Each category's CONFLICT_CONDITION_TYPE decides which output array receives its
     * entitlements, and types other than BASE and COMPARISON are dropped. For example, a record
     * with one BASE category holding two entitlements and one COMPARISON category holding one
     * entitlement yields two base entries and one comparison entry.
     */
    private JSONObject filterEntitlements(JSONArray violationCategories) {
        JSONArray baseEntitlements = new JSONArray();
        JSONArray comparisonEntitlements = new JSONArray();

        for (int i = 0; i < violationCategories.length(); i++) {
            JSONObject violationContainer = violationCategories.getJSONObject(i);
            int conflictConditionType = violationContainer.getInt("CONFLICT_CONDITION_TYPE");
            SODConstants.ConflictConditionType conditionType = SODConstants.ConflictConditionType.forValue(conflictConditionType);

            JSONArray categoryContainer = violationContainer.getJSONArray("ENTITLEMENT_CATEGORIES");
            for (int j = 0; j < categoryContainer.length(); j++) {
                JSONObject category = categoryContainer.getJSONObject(j);
                String categoryType = category.getString("ENTITLEMENT_CATEGORY_TYPE");
                JSONObject domainInfo = getFormattedDomainInfo(category);

                JSONArray violatedEntitlements = category.getJSONArray("VIOLATED_ENTITLEMENTS");
                switch (conditionType) {
                    case BASE -> populateEntitlements(categoryType, domainInfo, violatedEntitlements, baseEntitlements);
                    case COMPARISON ->
                            populateEntitlements(categoryType, domainInfo, violatedEntitlements, comparisonEntitlements);
                    default -> {
                    }
                }
            }
        }

        return new JSONObject()
                .put("base_entitlements", baseEntitlements)
                .put("comparison_entitlements", comparisonEntitlements);
    }

    /**
     * Builds the directory object as application config id and name, with the application's id,
     * display name, service name and logo class nested under applicationService.
     */
    private JSONObject getFormattedDomainInfo(JSONObject categoryContainer) {
        JSONObject entitlementAppInfo = new JSONObject();
        entitlementAppInfo.put("id", categoryContainer.get("APP_ID"));
        entitlementAppInfo.put("name", categoryContainer.get("APP_DISPLAY_NAME"));
        entitlementAppInfo.put("serviceName", categoryContainer.get("APP_NAME"));
        entitlementAppInfo.put("logo", categoryContainer.get("APP_LOGO_CLASS"));

        JSONObject entitlementDomainInfo = new JSONObject();
        entitlementDomainInfo.put("id", categoryContainer.get("APP_CONFIG_ID"));
        entitlementDomainInfo.put("applicationName", categoryContainer.get("APP_CONFIG_NAME"));
        entitlementDomainInfo.put("applicationService", entitlementAppInfo);
        return entitlementDomainInfo;
    }

    /**
     * Each entry references the same domainInfo object, so all entitlements from one category
     * share identical directory details.
     */
    private void populateEntitlements(String categoryType, JSONObject domainInfo, JSONArray violatedEntitlements, JSONArray entitlementContainer) {
        for (int i = 0; i < violatedEntitlements.length(); i++) {
            JSONObject entitlement = new JSONObject();
            JSONObject violatedEntitlement = violatedEntitlements.getJSONObject(i);
            entitlement.put("id", violatedEntitlement.get("ENTITLEMENT_ID"));
            entitlement.put("name", violatedEntitlement.get("ENTITLEMENT_NAME"));
            entitlement.put("type", categoryType);
            entitlement.put("directory", domainInfo);
            entitlementContainer.put(entitlement);
        }
    }

    /**
     * Each count is a separate search-engine query. The three status counts filter on
     * VIOLATION_STATUS alone, while the total uses the default SOD_POLICY_ID criterion.
     */
    public JSONObject getViolationSummary() {

        Criteria defaultFilterCriteria = new Criteria(new Column(null, "SOD_POLICY_ID"), null, 1);
        Long totalViolationCount = GRCUtils.getGRCProductImpl().getCountFromSearchEngine("sod_policy", "violated_entitlements", defaultFilterCriteria);

        Criteria openViolationCriteria = new Criteria(new Column(null, "VIOLATION_STATUS"), Integer.valueOf(SODConstants.ViolationType.OPEN.getValue()), 0);
        Long openViolationCount = GRCUtils.getGRCProductImpl().getCountFromSearchEngine("sod_policy", "violated_entitlements", openViolationCriteria);

        Criteria resolvedViolationCriteria = new Criteria(new Column(null, "VIOLATION_STATUS"), Integer.valueOf(SODConstants.ViolationType.RESOLVED.getValue()), 0);
        Long resolvedViolationCount = GRCUtils.getGRCProductImpl().getCountFromSearchEngine("sod_policy", "violated_entitlements", resolvedViolationCriteria);

        Criteria acceptedViolationCriteria = new Criteria(new Column(null, "VIOLATION_STATUS"), Integer.valueOf(SODConstants.ViolationType.ACCEPTED.getValue()), 0);
        Long acceptedViolationCount = GRCUtils.getGRCProductImpl().getCountFromSearchEngine("sod_policy", "violated_entitlements", acceptedViolationCriteria);

        JSONObject violationSummary = new JSONObject();
        violationSummary.put("total_violations", totalViolationCount);
        violationSummary.put("open_violations", openViolationCount);
        violationSummary.put("resolved_violations", resolvedViolationCount);
        violationSummary.put("accepted_violations", acceptedViolationCount);

        return violationSummary;
    }
}
