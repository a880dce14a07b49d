package com.calvodex.ads.fw.grc.export.dataprovider;

import com.calvodex.ads.fw.common.table.bean.ADSPagination;
import com.calvodex.ads.fw.common.table.bean.ADSSortObjectList;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.grc.adapters.JITPolicyAdapter;
import com.calvodex.ads.fw.grc.util.EntitlementUtils;
import com.calvodex.ads.fw.grc.util.ExportUtils;
import com.calvodex.ads.fw.grc.util.GRCUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Export data provider for entitlement or access template assignments.
 */
public class AssignmentSummaryDataProvider implements ExportDataProvider {
    /**
     * One cache is shared by active and past exports because both use the same column definitions;
     * only the preference table name differs.
     */
    private static volatile ExportUtils.ColumnCache columnCache;

    private final String accessType;
    private final Long accessId;
    private final String state;

    /**
     * Creates a new AssignmentSummaryDataProvider.
     *
     * @param accessType the access type (entitlement or access_template)
     * @param accessId the entitlement or access template ID
     * @param state the state of assignments (active or past)
     */
    public AssignmentSummaryDataProvider(String accessType, Long accessId, String state) {
        this.accessType = accessType;
        this.accessId = accessId;
        this.state = state;
    }

    /**
     * The table name is used only to look up the user's saved column preference, so "active" and
     * "past" exports can show different columns.
     */
    @Override
    public ArrayList<HashMap<String, Object>> getColumns() {
        // Determine table name based on state: active vs past
        String tableName = "active".equals(state) ? "active-assignments-table" : "past-assignments-table";

        // Without a logged-in user, use the default column set
        if (UserHandler.getUserId() == null) {
            // A copy is returned so callers cannot alter the shared cached definitions.
            return getColumnCache().copyColumns();
        }

        // With a logged-in user, the column set may be narrowed or reordered by the saved
        // preference for that table.
        return ExportUtils.getColumnsWithPreference(getColumnCache(), tableName);
    }

    /**
     * Loads every matching assignment rather than one page, so large exports build the whole list
     * in memory.
     */
    @Override
    public ArrayList<HashMap<String, Object>> getDataList() throws Exception {
        JITPolicyAdapter jitPolicyAdapter = GRCUtils.getJITPolicyAdapter();
        // An empty sort list leaves ordering to the adapter's default.
        ADSSortObjectList sortObjectList = new ADSSortObjectList();

        // Fetch only the columns needed for export
        String[] selectColumns = getSelectColumns();

        // Fetch all assignments in batches
        JSONArray assignmentData = ExportUtils.fetchAllInBatches(pagination ->
            jitPolicyAdapter.getAssignmentSummary(accessType, accessId, state, sortObjectList, null, pagination, selectColumns)
        );

        // The adapter returns nested JSON, and this step flattens it into keys that match the
        // column field paths.
        return transformToDataList(assignmentData);
    }

    @Override
    public String getFileName() {
        // For example, accessType "entitlement" with id 42 gives
        // "entitlementAssignmentSummary_42".
        return accessType + "AssignmentSummary_" + accessId;
    }

    @Override
    public String getReportName() {
        // Any accessType other than "entitlement" is treated as an access template.
        if ("entitlement".equals(accessType)) {
            return GRCUtils.translateI18N("ads.grc.assignment.entitlement");
        } else {
        return GRCUtils.translateI18N("ads.grc.assignment.access_template");
    }
    }

    @Override
    public String getDescription() {
        // This triggers a name lookup on each call, either an entitlement lookup or an
        // access-template adapter lookup.
        String accessName = getAccessName();
        // Any state other than "active" uses the past-assignments description.
        return ("active".equals(state)) ?
                   GRCUtils.translateI18N("ads.grc.assignment.active", accessName) :
                   GRCUtils.translateI18N("ads.grc.assignment.past", accessName);
    }

    /**
     * Retrieves the entitlement or access template name.
     *
     * @return the access name
     */
    private String getAccessName() {
        if ("entitlement".equals(accessType)) {
            return EntitlementUtils.getEntitlementName(accessId);
        } else {
            return GRCUtils.getAccessTemplateAdapter().getAccessTemplateName(accessId);
        }
    }

    /**
     * Returns select columns for the assignment query.
     *
     * @return array of column names
     */
    private String[] getSelectColumns() {
        // Select only columns needed for export
        return new String[]{
            "user",
            "assignment_time",
            "expiry_time",
            "justification"
        };
    }

    /**
     * Transforms JSON array to data list.
     *
     * @param assignmentData JSON array of assignment data
     * @return list of data maps
     */
    private ArrayList<HashMap<String, Object>> transformToDataList(JSONArray assignmentData) {
        ArrayList<HashMap<String, Object>> dataList = new ArrayList<>();
        // The format and time zone are read once per export, not once per row.
        String userFormat = PersonalizeUtil.getDateTimeFormat();
        String userTimeZone = PersonalizeUtil.getTimeZone();

        for (int i = 0; i < assignmentData.length(); i++) {
            JSONObject row = assignmentData.getJSONObject(i);
            HashMap<String, Object> rowData = new HashMap<>();

            // Extract user object information
            JSONObject userObj = row.optJSONObject("user");
            // A missing user object or missing field becomes "-" so the cell is never empty.
            String userName = (userObj != null) ? userObj.optString("displayName", "-") : "-";
            String userEmail = (userObj != null) ? userObj.optString("email", "-") : "-";

            // These dotted keys must match the field paths in buildColumns, or the column renders
            // empty.
            rowData.put("user.displayName", userName);
            rowData.put("user.email", userEmail);

            // Format timestamps
            rowData.put("assignment_time", GRCUtils.formatISODateTime(
                row.optString("assignment_time", ""), userFormat, userTimeZone));

            rowData.put("expiry_time", GRCUtils.formatISODateTime(
                row.optString("expiry_time", ""), userFormat, userTimeZone));

            rowData.put("justification", row.optString("justification", "-"));

            dataList.add(rowData);
        }

        return dataList;
    }

    /**
     * Gets the column cache for both active and past assignments.
     * Uses lazy initialization with double-checked locking.
     *
     * @return the cached columns
     */
    private static ExportUtils.ColumnCache getColumnCache() {
        ExportUtils.ColumnCache cache = columnCache;
        if (cache == null) {
            synchronized (AssignmentSummaryDataProvider.class) {
                cache = columnCache;
                if (cache == null) {
                    // The volatile field together with the second check under the lock ensures the
                    // columns are built only once, even across threads.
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
     *
     * @return the column definitions
     */
    private static ArrayList<HashMap<String, Object>> buildColumns() {
        // The order of entries here sets the default column order in the export.
        ArrayList<HashMap<String, Object>> columns = new ArrayList<>();

        columns.add(ExportUtils.createColumnDef("ads.grc.assignments.user.displayName", "user.displayName"));
        columns.add(ExportUtils.createColumnDef("ads.grc.violations.export_column.email", "user.email"));
        columns.add(ExportUtils.createColumnDef("ads.grc.assignment.assigned_time", "assignment_time"));
        columns.add(ExportUtils.createColumnDef("ads.grc.assignment.expiry_time", "expiry_time"));
        columns.add(ExportUtils.createColumnDef("ads.grc.assignment.justification", "justification"));

        return columns;
    }

}
