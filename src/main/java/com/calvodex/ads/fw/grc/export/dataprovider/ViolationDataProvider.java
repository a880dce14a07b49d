/*
 * Supplies SOD violation records to the export pipeline as flat rows keyed by the same field paths
 * that the column definitions use. getDataList pulls every violation matching the constructor's
 * criteria in batches through ExportUtils.fetchAllInBatches and ViolationHandler. It then flattens
 * the nested user, policy and entitlement objects into display strings, using "-" where a value is
 * absent. Column definitions are built at most once and shared by all instances through a static
 * cache. getColumns returns the default set when no user is logged in, and otherwise applies that
 * user's preferences for the violation report table.
 */
package com.calvodex.ads.fw.grc.export.dataprovider;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.table.bean.ADSPagination;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.grc.constants.SODConstants;
import com.calvodex.ads.fw.grc.handlers.ViolationHandler;
import com.calvodex.ads.fw.grc.util.ExportUtils;
import com.calvodex.ads.fw.grc.util.GRCUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Export implementation for violation records.
 * Provides violation data as flat rows for tabular export.
 */
public class ViolationDataProvider implements ExportDataProvider {

    /**
     * Table key used to look up the logged-in user's saved column preferences.
     */
    private static final String TABLE_NAME = "violation-report-table";
    /**
     * Volatile so that the double-checked locking in getColumnCache publishes a fully built cache
     * to other threads.
     */
    private static volatile ExportUtils.ColumnCache columnCache;
    /**
     * Passed unchanged to every batch query, so all batches share the same filter.
     */
    private final Criteria filterCriteria;

    public ViolationDataProvider(Criteria filterCriteria) {
        this.filterCriteria = filterCriteria;
    }

    /**
     * Returns column definitions for export with user-specific visibility.
     *
     * @return list of column definitions
     */
    @Override
    public ArrayList<HashMap<String, Object>> getColumns() {
        // With no user there are no preferences to apply, so the cache's default column set is
        // returned.
        if (UserHandler.getUserId() == null) {
            return getColumnCache().copyColumns();
        }

        return ExportUtils.getColumnsWithPreference(getColumnCache(), TABLE_NAME);
    }

    /**
     * Gets the column cache.
     * Uses lazy initialization with double-checked locking.
     *
     * @return the cached columns
     */
    private static ExportUtils.ColumnCache getColumnCache() {
        // Reads the volatile field once into a local, so the fast path returns the same instance
        // it checked.
        ExportUtils.ColumnCache cache = columnCache;
        if (cache == null) {
            synchronized (ViolationDataProvider.class) {
                // Checks again under the lock because another thread may have built the cache
                // after the first check; without this, buildColumns could run twice.
                cache = columnCache;
                if (cache == null) {
                    columnCache = cache = new ExportUtils.ColumnCache(
                        buildColumns()
                    );
                }
            }
        }
        return cache;
    }

    /**
     * Builds the column definitions for export.
     * This method contains pure business logic and has no dependencies on GRCUtils or UserHandler.
     *
     * @return the column definitions
     */
    private static ArrayList<HashMap<String, Object>> buildColumns() {
        ArrayList<HashMap<String, Object>> columns = new ArrayList<>();

        // The second argument of each column is the key that transformToDataList writes into each
        // row map, so the two must stay in sync.
        columns.add(ExportUtils.createColumnDef("ads.grc.violations.export_column.name", "user.displayName"));
        columns.add(ExportUtils.createColumnDef("ads.grc.violations.export_column.email", "user.email"));
        columns.add(ExportUtils.createColumnDef("ads.grc.violations.export_column.sod_policy_name", "sod_policy.name"));
        columns.add(ExportUtils.createColumnDef("ads.grc.violations.export_column.found_at", "reported_time"));
        columns.add(ExportUtils.createColumnDef("ads.grc.violations.export_column.request_id", "request_id"));
        columns.add(ExportUtils.createColumnDef("ads.grc.violations.export_column.status", "status"));
        columns.add(ExportUtils.createColumnDef("ads.grc.violations.export_column.base_conflict_access", "base_entitlements"));
        columns.add(ExportUtils.createColumnDef("ads.grc.violations.export_column.comparison_conflict_access", "comparison_entitlements"));

        return columns;
    }

    /**
     * Only the PDF settings differ from the interface default: pageColumnWidth is 800 instead of
     * 535, and pageWidth 842 is added to fit eight columns. The xlsx and html settings match the
     * default. The type arrives lowercased from buildInputParams, and any other type adds nothing.
     */
    @Override
    public void populateInputParmsForType(String type, Map<String, Object> inputParams) {
        if ("pdf".equals(type)) {
            inputParams.put("pageColumnWidth", 800);
            inputParams.put("pageWidth", 842);
            inputParams.put("exportEnableDescription", false);
        } else if ("xlsx".equals(type)) {
            inputParams.put("SHEET_NAME", getReportName());
            inputParams.put("pageColumnWidth", 800);
            inputParams.put("exportEnableDescription", false);
        } else if ("html".equals(type)) {
            inputParams.put("pageColumnWidth", 800);
        }
    }

    @Override
    public ArrayList<HashMap<String, Object>> getDataList() throws Exception {
        // The lambda is called once per batch with that batch's pagination, and fetchAllInBatches
        // returns the results as a single array.
        JSONArray violationList = ExportUtils.fetchAllInBatches(pagination ->
            ViolationHandler.getInstance().getViolationList(null, filterCriteria, pagination, null)
        );

        return transformToDataList(violationList);
    }

    /**
     * Transforms JSON array to flat data list for export.
     *
     * @param violationData JSON array of violation data
     * @return list of data maps
     */
    private ArrayList<HashMap<String, Object>> transformToDataList(JSONArray violationData) {
        ArrayList<HashMap<String, Object>> dataList = new ArrayList<>();
        for (int i = 0; i < violationData.length(); i++) {
            JSONObject violationEntry = violationData.getJSONObject(i);
            HashMap<String, Object> rowData = new HashMap<>();

            JSONObject userObj = violationEntry.optJSONObject("user");
            String userName = (userObj != null) ? userObj.optString("displayName", "-") : "-";
            String userEmail = (userObj != null) ? userObj.optString("email", "-") : "-";

            rowData.put("user.displayName", userName);
            rowData.put("user.email", userEmail);

            JSONObject sodPolicyObj = violationEntry.optJSONObject("sod_policy");
            String sodPolicyName = (sodPolicyObj != null) ? sodPolicyObj.optString("name", "-") : "-";
            rowData.put("sod_policy.name", sodPolicyName);

            // The has check matters because getLong throws JSONException on a missing key. The
            // value is read as a long and converted to the user's time zone.
            if (violationEntry.has("reported_time")) {
                rowData.put("reported_time", PersonalizeUtil.convertDateToTimeZone(violationEntry.getLong("reported_time")));
            } else {
                rowData.put("reported_time", "-");
            }

            rowData.put("request_id", violationEntry.optString("request_id", "-"));

            // A missing status becomes null; when forName returns null, the unknown-status key is
            // translated instead, so the cell is never blank.
            String status = violationEntry.optString("status", null);
            SODConstants.ViolationType violationType = SODConstants.ViolationType.forName(status);
            String displayName = violationType != null ? violationType.getDisplayName() : "ads.grc.violations.status.unknown";
            rowData.put("status", GRCUtils.translateI18N(displayName));

            JSONArray baseEntitlements = violationEntry.optJSONArray("base_entitlements");
            // A missing array is replaced by an empty one, so the formatter yields an empty string
            // instead of failing on null.
            rowData.put("base_entitlements", getFormattedEntitlements(baseEntitlements != null ? baseEntitlements : new JSONArray()));

            JSONArray comparisonEntitlements = violationEntry.optJSONArray("comparison_entitlements");
            rowData.put("comparison_entitlements", getFormattedEntitlements(comparisonEntitlements != null ? comparisonEntitlements : new JSONArray()));

            dataList.add(rowData);
        }

        return dataList;
    }

    /**
     * Formats entitlement list into a readable string.
     * Groups entitlements by category type and application.
     *
     * @param entitlementList JSON array of entitlements
     * @return formatted entitlement string
     */
    private String getFormattedEntitlements(final JSONArray entitlementList) {
        // Because this is a HashMap, the order of groups in the output string is not fixed.
        Map<String, ArrayList<String>> entitlementGroups = new HashMap<>();

        for (int i = 0; i < entitlementList.length(); i++) {
            JSONObject entitlement = entitlementList.getJSONObject(i);
            // getString and getJSONObject throw JSONException if type, directory, applicationName
            // or name is missing, which aborts the whole export.
            String categoryType = entitlement.getString("type");
            JSONObject domainInfo = entitlement.getJSONObject("directory");
            String appConfigName = domainInfo.getString("applicationName");
            // Example: type "Group" with application "HR" gives the group key "Groups: [HR]".
            String entitlementType = String.format("%ss: [%s]", categoryType, appConfigName);
            entitlementGroups.computeIfAbsent(entitlementType, k -> new ArrayList<>());
            entitlementGroups.get(entitlementType).add(entitlement.getString("name"));
        }

        StringBuilder stringBuilder = new StringBuilder();

        // Example: entitlements A and B in that group produce "Groups: [HR] - A, B;". Each group
        // ends with a semicolon, and no space separates groups.
        for (Map.Entry<String, ArrayList<String>> entry : entitlementGroups.entrySet()) {
            String entitlementType = entry.getKey();
            List<String> entitlements = entry.getValue();
            stringBuilder.append(entitlementType).append(" - ");
            stringBuilder.append(String.join(", ", entitlements));
            stringBuilder.append(";");
        }

        return stringBuilder.toString();
    }

    @Override
    public String getFileName() {
        // A fixed base name that is the same for every filter.
        return "SODViolationReport";
    }

    @Override
    public String getReportName() {
        return GRCUtils.translateI18N("ads.grc.violation.report");
    }

    @Override
    public String getDescription() {
        // Returns the same text as getReportName, so the default summary header shows it under
        // both the report-name and description labels.
        return GRCUtils.translateI18N("ads.grc.violation.report");
    }
}
