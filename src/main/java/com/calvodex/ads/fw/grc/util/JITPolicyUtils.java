package com.calvodex.ads.fw.grc.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.rest.response.APIResponse;
import com.calvodex.ads.fw.common.api.rest.response.APIResponseBuilder;
import com.calvodex.ads.fw.common.api.rest.response.APIResponseSuccess;
import com.calvodex.ads.fw.common.exception.ADSError;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.table.bean.ADSPagination;
import com.calvodex.ads.fw.common.table.bean.ADSSortObjectList;
import com.calvodex.ads.fw.grc.handlers.JITPolicyHandler;
import com.calvodex.ads.fw.grc.handlers.JITPolicyValidationHandler;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility class for JIT Policy operations.
 * Provides utility methods for JIT Policy management, validation, and adapter interactions.
 */
public class JITPolicyUtils {

    /**
     * Extracts and formats JIT policy details from the result data.
     * 
     * @param associatedJitPolicies List of policy rows from database result
     * @param dataObject DataObject containing JIT policy details
     * @return JSONArray containing formatted JIT policy information
     * @throws Exception if there's an error processing the data
     */
    public static JSONArray getFormattedJITPolicies(List<Row> associatedJitPolicies, DataObject dataObject) throws Exception {
        // The result is in the order of associatedJitPolicies, minus entries with no matching
        // policy row.
        JSONArray jitPolicies = new JSONArray();
        
        for (Row associatedJitRow : associatedJitPolicies) {
            JSONObject jitPolicyJSON = new JSONObject();
            // Each associated row is used as the lookup key into JITPolicyDetails held by the same
            // DataObject. The DataObject must already contain those detail rows.
            Row jitPolicyRow = dataObject.getRow("JITPolicyDetails", associatedJitRow);
            
            // Associations whose policy details are absent are dropped silently instead of failing
            // the whole list.
            if (jitPolicyRow == null) {
                continue;
            }
            
            // The id is sent as a string, so large long values stay exact for clients that parse
            // numbers as doubles.
            jitPolicyJSON.put("id", String.valueOf(jitPolicyRow.getLong("UNIQUE_ID")));
            jitPolicyJSON.put("name", jitPolicyRow.getString("POLICY_NAME"));
            jitPolicyJSON.put("description", jitPolicyRow.getString("DESCRIPTION"));
            
            jitPolicies.put(jitPolicyJSON);
        }
        
        return jitPolicies;
    }
    
    /**
     * Validates and parses a string to Long.
     * 
     * @param value String representation of the number
     * @return Long value of the string
     * @throws ADSException if value is null/empty or invalid format
     */
    public static Long validateAndParseLong(String value) throws ADSException {
        // Null, empty and whitespace-only input are all rejected with the same INVALID_PARAM error
        // as malformed numbers.
        if (value == null || value.trim().isEmpty()) {
            throw new ADSException(ADSError.INVALID_PARAM, ADSError.INVALID_PARAM.getTitle());
        }
        
        try {
            // Surrounding spaces are ignored, so " 42 " parses to 42. "4 2", "abc" and
            // "9223372036854775808" (one past Long.MAX_VALUE) raise NumberFormatException.
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new ADSException(ADSError.INVALID_PARAM, ADSError.INVALID_PARAM.getTitle());
        }
    }
    
    /**
     * Builds a count response with total count.
     * 
     * @param count Total count of items
     * @return APIResponse with count data
     * @throws Exception if building the response fails
     */
    public static APIResponse buildCountResponse(long count) throws Exception {
        JSONObject responseJSON = new JSONObject();
        // The count is returned under "total_count" only, with no page data.
        responseJSON.put("total_count", count);
        return APIResponseBuilder.getResourceResponse(responseJSON);
    }
    
    /**
     * Processes JIT access request using the adapter.
     * Formats request data and delegates to JIT Policy Adapter.
     * 
     * @param type Request type
     * @param resourceId ID of the resource for JIT access
     * @param requestData JSON containing access request details
     * @return APIResponse with request creation result
     * @throws Exception if module not licensed or adapter operation fails
     */
    public static APIResponse requestJITAccess(String type, Long resourceId, JSONObject requestData) throws Exception {
        // The license check runs before any request data is built or sent to the adapter. An
        // unlicensed module stops here.
        GRCUtils.isModuleLicensed("JITPolicy");
        JSONObject responseJSON = new JSONObject();
        // Request data is reshaped for the adapter using type and resourceId, so the adapter never
        // receives the raw client payload.
        JSONObject accessRequestData = JITPolicyHandler.constructAccessRequestData(requestData, type, resourceId);
        GRCUtils.getJITPolicyAdapter().createJITAccessRequest(accessRequestData, responseJSON);
        return APIResponseBuilder.getResourceCreationResponse(responseJSON);
    }
    
    /**
     * Revokes JIT access using the adapter.
     * Delegates to JIT Policy Adapter for revocation operation.
     * 
     * @param type Revocation type
     * @param resourceId ID of the resource for JIT access
     * @param assignmentIds Array of assignment IDs to revoke
     * @return APIResponse with revocation result (multi-status when the adapter reports entries)
     * @throws Exception if adapter operation fails
     */
    public static APIResponse revokeAccess(String type, Long resourceId, String[] assignmentIds) throws Exception {
        // The adapter reports per-assignment outcomes. Null or empty means nothing to report.
        JSONArray arr = GRCUtils.getJITPolicyAdapter().revokeAccess(type, resourceId, assignmentIds);
        // With no entries the caller gets an empty response instead of a 207 with an empty body.
        if (arr == null || arr.isEmpty()) {
            return APIResponseBuilder.getEmptyResponse();
        }
        // 207 Multi-Status carries the adapter's per-assignment results as the body.
        return new APIResponseSuccess(207, arr);
    }
    
    /**
     * Gets user's JIT access assignments using the adapter.
     * Handles scope-based filtering and column validation.
     * 
     * @param type Access type
     * @param pagination Pagination configuration
     * @param adsSortObjectList Sorting configuration
     * @param filterCriteria Filter criteria
     * @param selectColumns Array of column names to include
     * @param scope Access scope
     * @param state Assignment state
     * @return APIResponse with user's access assignments
     * @throws Exception if adapter operation fails
     */
    public static APIResponse getMyAccessImpl(String type, ADSPagination pagination, ADSSortObjectList  adsSortObjectList, Criteria filterCriteria, String[] selectColumns, String scope, String state) throws Exception {
        // Only the validated column list reaches the adapter. The requested columns are checked
        // against both scope and type.
        String[] cols = JITPolicyValidationHandler.validateMyAccessColumns(selectColumns, scope, type);
        // The same pagination object is passed to the adapter query and to the response builder,
        // so the returned page matches the page that was requested.
        return APIResponseBuilder.getTableResponse(GRCUtils.getJITPolicyAdapter().getMyAccess(scope, type, state, adsSortObjectList, filterCriteria, pagination, cols), pagination);
    }
    
    /**
     * Gets assignment summary history using the adapter.
     * Handles historical data retrieval with pagination and filtering.
     * 
     * @param type Summary type
     * @param resourceId ID of the resource
     * @param userId ID of the user
     * @param filterCriteria Filter criteria
     * @param pagination Pagination configuration
     * @return APIResponse with assignment summary history
     * @throws Exception if adapter operation fails
     */
    public static APIResponse getAssignmentSummaryHistoryImpl(String type, Long resourceId, String userId, Criteria filterCriteria, ADSPagination pagination) throws Exception {
        // No column validation is applied here. The adapter receives the filter and pagination
        // unchanged.
        return APIResponseBuilder.getTableResponse(GRCUtils.getJITPolicyAdapter().getAssignmentSummaryHistory(type, resourceId, userId, filterCriteria, pagination), pagination);
    }
    
    /**
     * Gets assignment summary using the adapter.
     * Handles current assignment data retrieval with validation and pagination.
     * 
     * @param type Summary type
     * @param resourceId ID of the resource
     * @param state Assignment state
     * @param adsSortObjectList Sort configuration
     * @param filterCriteria Filter criteria
     * @param pagination Pagination configuration
     * @param selectColumns Array of column names to include
     * @return APIResponse with assignment summary data
     * @throws Exception if adapter operation fails
     */
    public static APIResponse getAssignmentSummaryImpl(String type, Long resourceId, String state, ADSSortObjectList  adsSortObjectList, Criteria filterCriteria, ADSPagination pagination, String[] selectColumns) throws Exception {
        // Columns are validated by type alone, since this summary has no scope.
        String[] cols = JITPolicyValidationHandler.validateAssignmentSummaryColumns(selectColumns, type);
        // As with getMyAccessImpl, the validated columns replace the caller's selection before the
        // adapter call.
        return APIResponseBuilder.getTableResponse(GRCUtils.getJITPolicyAdapter().getAssignmentSummary(type, resourceId, state, adsSortObjectList, filterCriteria, pagination, cols), pagination);
    }

}
