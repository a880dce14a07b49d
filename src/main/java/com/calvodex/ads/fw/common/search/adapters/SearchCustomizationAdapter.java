/*
 * Declares the points where a product adjusts search. It covers export size, page and top-N
 * limits, response and predefined-field formatting, and per-field and per-log-type visibility
 * checks. It also sends share and delete notifications and translates criteria into alert form.
 * Only the log-format criteria has a body, and an implementation may override it.
 */
package com.calvodex.ads.fw.common.search.adapters;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

import org.json.JSONArray;
import org.json.JSONObject;

public interface SearchCustomizationAdapter {

    long getNumOFEntriesToBeExported() throws Exception;

    String getRowsPerPage() throws Exception;

    /**
     * The boxed Long return type lets an implementation return null, unlike the primitive long
     * used for the export count.
     */
    Long getTopNRowsRange() throws Exception;

    void formatSearchResponse(JSONArray columnNames, JSONObject responseJson) throws Exception;

    boolean isViewField(String fieldName) throws Exception;

    boolean showLogtype(String logtype) throws Exception;

    void postProcessPredefinedFields(JSONArray requestedFields, JSONObject indexNameVsDisplayName, JSONObject logTypeFields) throws Exception;

    void sendShareSearchNotification(JSONArray users, JSONArray roles, JSONArray userGroups, JSONArray groups, String searchName, long sharedBy, boolean sendMail) throws Exception;

    void sendDeleteSearchNotification(JSONArray users, JSONArray roles, long userId, String searchName, long searchId) throws Exception;

    JSONObject translateToAlertCriteria(String criteria) throws Exception;

    // Criteria matching log types by their IS_PREDEFINED flag (0 = equal comparator)
    default Criteria getFilteredLogFormatCriteria(boolean isPredefined) throws Exception {
        return new Criteria(Column.getColumn("ADSLogTypes", "IS_PREDEFINED"), isPredefined, 0);
    }
}
