package com.calvodex.ads.fw.grc.api;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.common.api.rest.ADSRestConstants;
import com.calvodex.ads.fw.common.api.rest.annotation.Filter;
import com.calvodex.ads.fw.common.api.rest.annotation.Pagination;
import com.calvodex.ads.fw.common.api.rest.annotation.PathParam;
import com.calvodex.ads.fw.common.api.rest.annotation.QueryParam;
import com.calvodex.ads.fw.common.api.rest.annotation.RequestBody;
import com.calvodex.ads.fw.common.api.rest.annotation.Sort;
import com.calvodex.ads.fw.common.api.rest.response.APIResponse;
import com.calvodex.ads.fw.common.api.rest.response.APIResponseBuilder;
import com.calvodex.ads.fw.common.api.rest.response.APIResponseSuccess;
import com.calvodex.ads.fw.common.table.bean.ADSPagination;
import com.calvodex.ads.fw.common.table.bean.ADSSortObjectList;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.grc.adapters.JITPolicyAdapter;
import com.calvodex.ads.fw.grc.handlers.JITPolicyHandler;
import com.calvodex.ads.fw.grc.handlers.JITPolicyValidationHandler;
import com.calvodex.ads.fw.grc.models.JITPolicyDetails;
import com.calvodex.ads.fw.grc.util.GRCUtils;
import com.calvodex.ads.fw.grc.util.JITPolicyUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JITPolicyAPI class provides RESTful endpoints for managing JIT Access Policies and their associations.
 * It includes endpoints for getting, creating, updating, enabling, disabling, and deleting JIT Access Policies.
 * It also includes endpoints for managing associations between JIT Access Policies and other resources.
 *
 * @see JITPolicyValidationHandler
 * @see GRCRequestHandler
 *
 */
public class JITPolicyAPI {
    
    /**
     * Retrieves a list of JIT Access Policies based on the provided pagination, sorting, filtering, and column selection criteria.
     *
     * @param pagination     Pagination details for the JIT Access Policy data.
     * @param adsSortObjectList List of sorting criteria for the JIT Access Policy data.
     * @param filterCriteria Filtering criteria for selecting JIT Access Policy data.
     * @param selectColumns  Array of column names to be selected in the response.
     * @return               APIResponse containing the retrieved JIT Access Policy data in JSON format.
     */
    public static APIResponse getJITPolicies(@Pagination(ADSPagination.PaginationType.OFFSET) ADSPagination pagination,
                                             @Sort ADSSortObjectList adsSortObjectList,
                                             @Filter(resourceName = "jitpolicy") Criteria filterCriteria,
                                             @QueryParam("fields") String[] selectColumns) {
        // Read operations use the same all-actions JIT permission as writes, so this handler has
        // no read-only role.
        return new GRCRequestHandler("JITPolicy", "JIT_POLICY_ALL_ACTIONS", "Exception in getJITPolicies") {
            @Override
            protected APIResponse execute() throws Exception {
                // Columns are validated before the query is built, so an unknown field is rejected
                // before any database access.
                String[] cols = JITPolicyValidationHandler.validateJITColumns(selectColumns);
                // The last argument, false, is passed to the base-query builder; its meaning
                // depends on JITPolicyHandler.
                SelectQuery selectQuery = JITPolicyHandler.getAllJITPoliciesBaseQuery(adsSortObjectList, filterCriteria, false);
                // Range and pagination must be applied to the query before it runs, and the same
                // pagination object is then passed to the table response.
                JITPolicyHandler.setRangeAndPagination(selectQuery, pagination);
                return APIResponseBuilder.getTableResponse(JITPolicyHandler.getAllJITPolicies(selectQuery, cols), pagination);
            }
        }.handle();
    }
    
    /**
     * Retrieves details of a specific JIT Access Policy based on the provided JIT policy ID.
     *
     * @param jitPolicyId Unique identifier of the JIT Access Policy to retrieve details for.
     * @return            APIResponse containing detailed information about the JIT Access Policy in JSON format.
     */
    public static APIResponse getJITPolicyDetails(@PathParam("jit-policies") Long jitPolicyId) {
        return new GRCRequestHandler("JITPolicy", "JIT_POLICY_ALL_ACTIONS", "Exception in getJITPolicyDetails") {
            @Override
            protected APIResponse execute() throws Exception {
                // Existence is checked first, so an unknown id gives a validation error instead of
                // an empty or partial JSON object.
                JITPolicyValidationHandler.validateJITPolicyExists(jitPolicyId);
                JSONObject responseJSON = new JSONObject();
                Persistence persistence = CommonUtil.getPersistence();
                JITPolicyDetails jitPolicyDetails = new JITPolicyDetails(jitPolicyId);
                // responseJSON is filled in place; the null argument and false flag are passed
                // through to constructJITData unchanged.
                JITPolicyHandler.constructJITData(jitPolicyDetails, null, responseJSON, persistence, false);
                return APIResponseBuilder.getResourceResponse(responseJSON);
            }
        }.handle();
    }
    
    /**
     * Creates a new JIT Access Policy based on the provided request data.
     *
     * @param requestData JSON request body containing data for the new JIT Access Policy.
     * @return            APIResponse indicating the successful creation of the JIT Access Policy.
     */
    public static APIResponse createJITPolicy(@RequestBody(contentType = ADSRestConstants.ContentType.JSON) JSONObject requestData) {
        return new GRCRequestHandler("JITPolicy", "JIT_POLICY_ALL_ACTIONS", "Exception in createJITPolicies") {
            @Override
            protected APIResponse execute() throws Exception {
                // Only create, duplicate and update check the license; read, enable, disable and
                // delete run without this call.
                GRCUtils.isModuleLicensed("JITPolicy");
                JSONObject responseJSON = new JSONObject();
                // The request is validated before the adapter runs, so a rejected body causes no
                // pre-create side effects.
                JITPolicyValidationHandler.preCreateChecks(requestData);
                JITPolicyAdapter jitPolicyAdapter = GRCUtils.getJITPolicyAdapter();
                // The pre-create and post-create hooks share responseJSON. Data written by the pre
                // step is available to the post step and is returned to the client.
                jitPolicyAdapter.preCreateJITPolicy(requestData, responseJSON);
                jitPolicyAdapter.postCreateJITPolicy(requestData,responseJSON);
                return APIResponseBuilder.getResourceCreationResponse(responseJSON);
            }
        }.handle();
    }
    
    /**
     * Duplicates an existing JIT Access Policy based on the provided JIT policy ID and the name for the duplicated policy.
     *
     * @param jitPolicyId Unique identifier of the JIT Access Policy to be duplicated.
     * @param name Name for the duplicated JIT Access Policy.
     * @return APIResponse indicating the successful duplication of the JIT Access Policy.
     */
    public static APIResponse duplicateJITPolicy(@PathParam("jit-policies") Long jitPolicyId,
                                                 @QueryParam("name") String name) {
        return new GRCRequestHandler("JITPolicy", "JIT_POLICY_ALL_ACTIONS", "Exception in duplicateJITPolicy") {
            @Override
            protected APIResponse execute() throws Exception {
                // Duplicating counts as creating a policy, so it has the same license check as
                // createJITPolicy.
                GRCUtils.isModuleLicensed("JITPolicy");
                JITPolicyValidationHandler.validateJITPolicyExists(jitPolicyId);
                JSONObject responseJSON = new JSONObject();
                JSONObject jitData = new JSONObject();
                Persistence persistence = CommonUtil.getPersistence();
                JITPolicyDetails jitPolicyDetails = new JITPolicyDetails(jitPolicyId);
                // The source policy is read into jitData, and constructJITClone then rewrites it
                // using the given name, so the body is in the create format.
                JITPolicyHandler.constructJITData(jitPolicyDetails, null, jitData, persistence, false);
                JITPolicyHandler.constructJITClone(jitData, name);
                JITPolicyAdapter jitPolicyAdapter = GRCUtils.getJITPolicyAdapter();
                // Unlike createJITPolicy, preCreateChecks is not called, so the cloned data
                // reaches the adapter without the create-body validation.
                jitPolicyAdapter.preCreateJITPolicy(jitData, responseJSON);
                jitPolicyAdapter.postCreateJITPolicy(jitData,responseJSON);
                return APIResponseBuilder.getResourceCreationResponse(responseJSON);
            }
        }.handle();
    }
    
    /**
     * Updates an existing JIT Access Policy based on the provided JIT policy ID and request data.
     *
     * @param jitPolicyId Unique identifier of the JIT Access Policy to be updated.
     * @param requestData JSON request body containing data for updating the JIT Access Policy.
     * @return            APIResponse indicating the successful update of the JIT Access Policy.
     */
    public static APIResponse updateJITPolicy(@PathParam("jit-policies") Long jitPolicyId,
                                              @RequestBody(contentType = ADSRestConstants.ContentType.JSON) JSONObject requestData) {
        return new GRCRequestHandler("JITPolicy", "JIT_POLICY_ALL_ACTIONS", "Exception in updateJITPolicy") {
            @Override
            protected APIResponse execute() throws Exception {
                GRCUtils.isModuleLicensed("JITPolicy");
                JITPolicyValidationHandler.validateJITPolicyExists(jitPolicyId);
                // A policy that is currently assigned cannot be updated. The same check guards
                // disabling and deleting, but not enabling.
                JITPolicyValidationHandler.validatePolicyNotAssigned(jitPolicyId);
                // Update checks run after the existence and assignment checks, so they can assume
                // the policy exists and is unassigned.
                JITPolicyValidationHandler.preUpdateChecks(jitPolicyId, requestData);
                JSONObject responseJSON = new JSONObject();
                JITPolicyAdapter jitPolicyAdapter = GRCUtils.getJITPolicyAdapter();
                // Pre-update and post-update share responseJSON, which is returned as the resource
                // body.
                jitPolicyAdapter.preUpdateJITPolicy(jitPolicyId, requestData, responseJSON);
                jitPolicyAdapter.postUpdateJITPolicy(jitPolicyId, requestData, responseJSON);
                return APIResponseBuilder.getResourceResponse(responseJSON);
            }
        }.handle();
    }
    
    /**
     * Enables an existing JIT Access Policy based on the provided JIT policy ID.
     *
     * @param jitPolicyId Unique identifier of the JIT Access Policy to be enabled.
     * @return            An empty APIResponse indicating the successful enabling of the JIT Access Policy.
     */
    public static APIResponse enableJITPolicy(@PathParam("jit-policies") Long jitPolicyId) {
        return new GRCRequestHandler("JITPolicy", "JIT_POLICY_ALL_ACTIONS", "Exception in enableJITPolicy") {
            @Override
            protected APIResponse execute() throws Exception {
                JITPolicyValidationHandler.validateJITPolicyExists(jitPolicyId);
                // Enabling has no assignment check, because turning a policy on cannot break
                // existing assignments.
                JITPolicyHandler.modifyJITPolicyStatus(jitPolicyId, true);
                return APIResponseBuilder.getEmptyResponse();
            }
        }.handle();
    }

    /**
     * Disables an existing JIT Access Policy based on the provided JIT policy ID.
     *
     * @param jitPolicyId Unique identifier of the JIT Access Policy to be disabled.
     * @return            An empty APIResponse indicating the successful disabling of the JIT Access Policy.
     */
    public static APIResponse disableJITPolicy(@PathParam("jit-policies") Long jitPolicyId) {
        return new GRCRequestHandler("JITPolicy", "JIT_POLICY_ALL_ACTIONS", "Exception in disableJITPolicy") {
            @Override
            protected APIResponse execute() throws Exception {
                JITPolicyValidationHandler.validateJITPolicyExists(jitPolicyId);
                // Disabling is refused while the policy is assigned, which keeps active
                // assignments from pointing at a disabled policy.
                JITPolicyValidationHandler.validatePolicyNotAssigned(jitPolicyId);
                JITPolicyHandler.modifyJITPolicyStatus(jitPolicyId, false);
                return APIResponseBuilder.getEmptyResponse();
            }
        }.handle();
    }

    /**
     * Enables multiple JIT Access Policies in bulk based on the provided array of JIT policy IDs.
     *
     * @param jitPolicyIds An array of Long values representing the IDs of JIT Access Policies to be enabled.
     * @return APIResponse indicating the success or failure of the bulk enabling operation.
     */
    public static APIResponse enableJITPolicies(@QueryParam("ids") Long[] jitPolicyIds) {
        return new GRCRequestHandler("JITPolicy", "JIT_POLICY_ALL_ACTIONS", "Exception in enableJITPolicies") {
            @Override
            protected APIResponse execute() throws Exception {
                // The input is validated as a whole before any policy changes. Per-id failures are
                // then reported in the results instead of failing the request.
                JITPolicyValidationHandler.validateBulkInput(jitPolicyIds);
                JSONArray results = JITPolicyHandler.bulkEnable(jitPolicyIds);
                // A non-null results array is returned as 207 Multi-Status with per-item outcomes;
                // null means there was nothing to report and gives an empty response.
                return results != null ? new APIResponseSuccess(207, results) : APIResponseBuilder.getEmptyResponse();
            }
        }.handle();
    }

    /**
     * Disables multiple JIT Access Policies in bulk based on the provided array of JIT policy IDs.
     *
     * @param jitPolicyIds An array of Long values representing the IDs of JIT Access Policies to be disabled.
     * @return APIResponse indicating the success or failure of the bulk disabling operation.
     */
    public static APIResponse disableJITPolicies(@QueryParam("ids") Long[] jitPolicyIds) {
        return new GRCRequestHandler("JITPolicy", "JIT_POLICY_ALL_ACTIONS", "Exception in disableJITPolicies") {
            @Override
            protected APIResponse execute() throws Exception {
                // Same bulk rule as enable: validate the array, then report per-id results as 207
                // Multi-Status.
                JITPolicyValidationHandler.validateBulkInput(jitPolicyIds);
                JSONArray results = JITPolicyHandler.bulkDisable(jitPolicyIds);
                return results != null ? new APIResponseSuccess(207, results) : APIResponseBuilder.getEmptyResponse();
            }
        }.handle();
    }
    
    /**
     * Deletes an existing JIT Access Policy based on the provided JIT policy ID.
     *
     * @param jitPolicyId Unique identifier of the JIT Access Policy to be deleted.
     * @return            An empty APIResponse indicating the successful deletion of the JIT Access Policy.
     */
    
    public static APIResponse deleteJITPolicy(@PathParam("jit-policies") Long jitPolicyId) {
        return new GRCRequestHandler("JITPolicy", "JIT_POLICY_ALL_ACTIONS", "Exception in deleteJITPolicy") {
            @Override
            protected APIResponse execute() throws Exception {
                JITPolicyValidationHandler.validateJITPolicyExists(jitPolicyId);
                // An assigned policy cannot be deleted, so no assignment is left referring to a
                // removed policy.
                JITPolicyValidationHandler.validatePolicyNotAssigned(jitPolicyId);
                JITPolicyAdapter jitPolicyAdapter = GRCUtils.getJITPolicyAdapter();
                // The adapter hooks wrap the delete. If the pre hook throws, nothing is deleted;
                // the post hook runs only after the handler delete succeeds.
                jitPolicyAdapter.preDeleteJITPolicy(jitPolicyId);
                JITPolicyHandler.deleteJITPolicy(jitPolicyId);
                jitPolicyAdapter.postDeleteJITPolicy(jitPolicyId);
                return APIResponseBuilder.getEmptyResponse();
            }
        }.handle();
    }

    /**
     * Deletes existing JIT Access Policies based on the provided array of JIT Policy IDs.
     *
     * @param jitPolicyIds An array of JIT Access Policy IDs as Long values to be deleted.
     * @return An APIResponse containing the deletion result details in a JSON format.
     */
    public static APIResponse deleteJITPolicies(@QueryParam("ids") Long[] jitPolicyIds) {
        return new GRCRequestHandler("JITPolicy", "JIT_POLICY_ALL_ACTIONS", "Exception in deleteJITPolicies") {
            @Override
            protected APIResponse execute() throws Exception {
                JITPolicyValidationHandler.validateBulkInput(jitPolicyIds);
                // A null result gives an empty response; otherwise the per-id outcomes are
                // returned with status 207.
                JSONArray results = JITPolicyHandler.bulkDelete(jitPolicyIds);
                return results != null ? new APIResponseSuccess(207, results) : APIResponseBuilder.getEmptyResponse();
            }
        }.handle();
    }
    
    /**
     * Retrieves the count of JIT Access Policies based on the provided filter criteria.
     *
     * @param filterCriteria Filter criteria for JIT Access Policies.
     *                       description This parameter specifies the criteria to filter JIT Access Policies.
     *
     * @return An APIResponse containing the count of JIT Access Policies.
     */
    public static APIResponse getJITPoliciesCount(@Filter(resourceName = "jitpolicy") Criteria filterCriteria) {
        return new GRCRequestHandler("JITPolicy", "JIT_POLICY_ALL_ACTIONS", "Exception in getJITPoliciesCount") {
            @Override
            protected APIResponse execute() throws Exception {
                // The count is narrowed to int with intValue(), so values above Integer.MAX_VALUE
                // would wrap.
                return JITPolicyUtils.buildCountResponse(JITPolicyHandler.getJITPoliciesCount(filterCriteria).intValue());
            }
        }.handle();
    }
    
    /**
     * Retrieves the entitlements associated with the specified JIT Access Policy.
     *
     * @param jitPolicyId     The ID of the JIT Access Policy for which entitlements are to be retrieved.
     *                        description This parameter specifies the ID of the JIT Access Policy.
     *
     * @param pagination      Pagination information for the result set.
     *                        description This parameter specifies the pagination settings for the result set.
     *
     * @param adsSortObjectList Sorting information for the result set.
     *                           description This parameter specifies the sorting settings for the result set.
     *
     * @param filterCriteria  Filter criteria for entitlements.
     *                        description This parameter specifies the criteria to filter entitlements.
     *
     * @param selectColumns   Columns to be selected in the result set.
     *                        description This parameter specifies the columns to be included in the result set.
     *
     * @return                An APIResponse containing the entitlements associated with the specified JIT Access Policy.
     *                        This method validates the provided columns, constructs the query, and retrieves the entitlements.
     */
    public static APIResponse getAssociatedJITEntitlements(@PathParam("jit-policies") Long jitPolicyId,
                                                           @Pagination(ADSPagination.PaginationType.OFFSET) ADSPagination pagination,
                                                           @Sort ADSSortObjectList adsSortObjectList,
                                                           @Filter(resourceName = "entitlement") Criteria filterCriteria,
                                                           @QueryParam("fields") String[] selectColumns) {
        return new GRCRequestHandler("JITPolicy", "JIT_POLICY_ALL_ACTIONS", "Exception in getAssociatedJITEntitlements") {
            @Override
            protected APIResponse execute() throws Exception {
                // "entitlement" selects which column set is allowed; the access template endpoint
                // passes "access_template".
                String[] cols = JITPolicyValidationHandler.validateJITAssociationColumns(selectColumns, "entitlement");
                // The policy id is not checked for existence here, so an unknown id returns an
                // empty table rather than an error.
                SelectQuery selectQuery = JITPolicyHandler.getJITPolicyAssociatedEntitlementsBaseQuery(jitPolicyId, adsSortObjectList, filterCriteria);
                JITPolicyHandler.setRangeAndPagination(selectQuery, pagination);
                return APIResponseBuilder.getTableResponse(JITPolicyHandler.getJITPolicyAssociatedEntitlements(selectQuery, cols), pagination);
            }
        }.handle();
    }

    /**
     * Retrieves the access templates associated with the specified JIT Access Policy.
     *
     * @param jitPolicyId       The ID of the JIT Access Policy for which access templates are to be retrieved.
     *                          description This parameter specifies the ID of the JIT Access Policy.
     *
     * @param pagination        Pagination information for the result set.
     *                          description This parameter specifies the pagination settings for the result set.
     *
     * @param adsSortObjectList Sorting information for the result set.
     *                          description This parameter specifies the sorting settings for the result set.
     *
     * @param filterCriteria    Filter criteria for access templates.
     *                          description This parameter specifies the criteria to filter access templates.
     *
     * @param selectColumns     Columns to be selected in the result set.
     *                          description This parameter specifies the columns to be included in the result set.
     *
     * @return                  An APIResponse containing the access templates associated with the specified JIT Access Policy.
     *                          This method validates the provided columns, constructs the query, and retrieves the access templates.
     */
    public static APIResponse getAssociatedJITAccessTemplates(@PathParam("jit-policies") Long jitPolicyId,
                                                              @Pagination(ADSPagination.PaginationType.OFFSET) ADSPagination pagination,
                                                              @Sort ADSSortObjectList adsSortObjectList,
                                                              @Filter(resourceName = "access_template") Criteria filterCriteria,
                                                              @QueryParam("fields") String[] selectColumns) {
        return new GRCRequestHandler("JITPolicy", "JIT_POLICY_ALL_ACTIONS", "Exception in getAssociatedJITAccessTemplates") {
            @Override
            protected APIResponse execute() throws Exception {
                String[] cols = JITPolicyValidationHandler.validateJITAssociationColumns(selectColumns, "access_template");
                // The access template query comes from the product adapter rather than
                // JITPolicyHandler, so the product implementation defines both the query and the
                // row fetch.
                SelectQuery selectQuery = GRCUtils.getJITPolicyAdapter().getJITPolicyAssociatedAccessTemplatesBaseQuery(jitPolicyId, adsSortObjectList, filterCriteria);
                JITPolicyHandler.setRangeAndPagination(selectQuery, pagination);
                return APIResponseBuilder.getTableResponse(GRCUtils.getGRCProductImpl().getAccessTemplates(selectQuery, cols), pagination);
            }
        }.handle();
    }

    /**
     * Retrieves the assignment summary for a specified entitlement.
     *
     * @param entitlementId     The unique identifier of the entitlement for which assignment details are to
     *                          be retrieved.
     * @param pagination        Pagination information for the result set.
     *                          description This parameter specifies the pagination settings for the result set.
     * @param adsSortObjectList Sorting information for the result set.
     *                          description This parameter specifies the sorting settings for the result set.
     * @param filterCriteria    Filter criteria for the assignment summary.
     *                          description This parameter specifies the criteria to filter the assignment summary.
     * @param selectColumns     Columns to be selected in the result set.
     *                          description This parameter specifies the columns to be included in the result set.
     * @param state             State of the assignments.
     * @return An APIResponse containing the assignment summary details for the specified entitlement with the
     * given filter criteria, selected columns, pagination, and assignment state.
     */
    public static APIResponse getAssignmentSummaryEntitlements(@PathParam("entitlements") Long entitlementId,
                                                               @Pagination(ADSPagination.PaginationType.OFFSET) ADSPagination pagination,
                                                               @Sort ADSSortObjectList adsSortObjectList,
                                                               @Filter(resourceName = "association_summary") Criteria filterCriteria,
                                                               @QueryParam("fields") String[] selectColumns,
                                                               @QueryParam("state") String state) {
        // The assignment summary for an entitlement is gated by the entitlement catalog
        // permission, not by the JIT policy permission.
        return new GRCRequestHandler("Entitlements", "MANAGE_ENTITLEMENT_CATALOG", "Exception in getAssignmentSummaryEntitlements") {
            @Override
            protected APIResponse execute() throws Exception {
                return JITPolicyUtils.getAssignmentSummaryImpl("entitlement", entitlementId, state, adsSortObjectList, filterCriteria, pagination, selectColumns);
            }
        }.handle();
    }

    /**
     * Retrieves the assignment summary for a specified access template.
     *
     * @param accessTemplateId  The unique identifier of the access template for which assignment details are to
     *                          be retrieved.
     * @param pagination        Pagination information for the result set.
     *                          description This parameter specifies the pagination settings for the result set.
     * @param adsSortObjectList Sorting information for the result set.
     *                          description This parameter specifies the sorting settings for the result set.
     * @param filterCriteria    Filter criteria for the assignment summary.
     *                          description This parameter specifies the criteria to filter the assignment summary.
     * @param selectColumns     Columns to be selected in the result set.
     *                          description This parameter specifies the columns to be included in the result set.
     * @param state             State of the assignments.
     * @return An APIResponse containing the assignment summary details for the specified access template with the
     * given filter criteria, selected columns, pagination, and assignment state.
     */
    public static APIResponse getAssignmentSummaryAccessTemplates(@PathParam("access-templates") Long accessTemplateId,
                                                                  @Pagination(ADSPagination.PaginationType.OFFSET) ADSPagination pagination,
                                                                  @Sort ADSSortObjectList adsSortObjectList,
                                                                  @Filter(resourceName = "association_summary") Criteria filterCriteria,
                                                                  @QueryParam("fields") String[] selectColumns,
                                                                  @QueryParam("state") String state) {
        // The access template summary is gated by the access template permission; the shared
        // implementation differs only in the kind string.
        return new GRCRequestHandler("AccessTemplates", "ACCESS_TEMPLATE_ACTION", "Exception in getAssignmentSummaryAccessTemplates") {
            @Override
            protected APIResponse execute() throws Exception {
                return JITPolicyUtils.getAssignmentSummaryImpl("access_template", accessTemplateId, state, adsSortObjectList, filterCriteria, pagination, selectColumns);
            }
        }.handle();
    }

    /**
     * Retrieves the history of assignment summaries for a specified entitlement and user.
     *
     * @param entitlementId The unique identifier of the entitlement for which historical assignment details
     *                      are to be retrieved.
     * @param userId        The identifier of the user for whom the historical assignment details are to be
     *                      retrieved.
     * @param filterCriteria Filter criteria for the assignment summary history.
     *                       description This parameter specifies the criteria to filter the assignment history.
     * @param pagination     Pagination information for the result set.
     *                       description This parameter specifies the pagination settings for the result set.
     * @return An APIResponse containing the historical assignment details for the specified entitlement and user
     * with the given filter criteria and pagination settings.
     */
    public static APIResponse getAssignmentSummaryHistoryEntitlements(@PathParam("entitlements") Long entitlementId,
                                                                      @PathParam("users") String userId,
                                                                      @Filter(resourceName = "association_summary_history") Criteria filterCriteria,
                                                                      @Pagination(ADSPagination.PaginationType.OFFSET) ADSPagination pagination) {
        // History uses the same permission as the entitlement summary; userId is a String path
        // segment and is passed through unparsed.
        return new GRCRequestHandler("Entitlements", "MANAGE_ENTITLEMENT_CATALOG", "Exception in getAssignmentSummaryHistoryEntitlements") {
            @Override
            protected APIResponse execute() throws Exception {
                return JITPolicyUtils.getAssignmentSummaryHistoryImpl("entitlement", entitlementId, userId, filterCriteria, pagination);
            }
        }.handle();
    }

    /**
     * Retrieves the history of assignment summaries for a specified access template and user.
     *
     * @param accessTemplateId The unique identifier of the access template for which historical assignment
     *                         details are to be retrieved.
     * @param userId           The identifier of the user for whom the historical assignment details are to be
     *                         retrieved.
     * @param filterCriteria   Filter criteria for the assignment summary history.
     *                         description This parameter specifies the criteria to filter the assignment history.
     * @param pagination       Pagination information for the result set.
     *                         description This parameter specifies the pagination settings for the result set.
     * @return An APIResponse containing the historical assignment details for the specified access template and user
     * with the given filter criteria and pagination settings.
     */
    public static APIResponse getAssignmentSummaryHistoryAccessTemplates(@PathParam("access-templates") Long accessTemplateId,
                                                                         @PathParam("users") String userId,
                                                                         @Filter(resourceName = "association_summary_history") Criteria filterCriteria,
                                                                         @Pagination(ADSPagination.PaginationType.OFFSET) ADSPagination pagination) {
        return new GRCRequestHandler("AccessTemplates", "ACCESS_TEMPLATE_ACTION", "Exception in getAssignmentSummaryHistoryAccessTemplates") {
            @Override
            protected APIResponse execute() throws Exception {
                return JITPolicyUtils.getAssignmentSummaryHistoryImpl("access_template", accessTemplateId, userId, filterCriteria, pagination);
            }
        }.handle();
    }

    /**
     * Revokes specified assignments of an entitlement for a user.
     *
     * @param entitlementId The unique identifier of the entitlement from which the assignments are to be revoked.
     * @param assignmentIds An array of assignment identifiers representing the assignments to be revoked.
     * @return APIResponse containing the revocation status and details.
     */
    public static APIResponse revokeEntitlements(@PathParam("entitlements") Long entitlementId, @QueryParam("ids") String[] assignmentIds) {
        // Revoking needs both workflow and revoke rights. The runner checks them in order, and the
        // first failure stops the request.
        return new GRCRequestHandler(() -> {
            GRCUtils.handleUserAuthorization("JITPolicy", "JIT_POLICY_WORKFLOW_ACTIONS");
            GRCUtils.handleUserAuthorization("JITPolicy", "JIT_POLICY_REVOKE_ASSIGNMENT");
        } , "Exception in revokeEntitlements") {
            @Override
            protected APIResponse execute() throws Exception {
                // assignmentIds are strings, unlike the Long ids used by bulk policy operations,
                // and are passed unparsed to revokeAccess.
                return JITPolicyUtils.revokeAccess("entitlement", entitlementId, assignmentIds);
            }
        }.handle();
    }

    /**
     * Revokes specified assignments of an access template for a user.
     *
     * @param accessTemplateId The unique identifier of the access template from which the assignments are to be revoked.
     * @param assignmentIds    An array of assignment identifiers representing the assignments to be revoked.
     * @return APIResponse containing the revocation status and details.
     */
    public static APIResponse revokeAccessTemplates(@PathParam("access-templates") Long accessTemplateId, @QueryParam("ids") String[] assignmentIds) {
        // Same two-step permission check as revokeEntitlements: workflow rights first, then revoke
        // rights.
        return new GRCRequestHandler(() -> {
            GRCUtils.handleUserAuthorization("JITPolicy", "JIT_POLICY_WORKFLOW_ACTIONS");
            GRCUtils.handleUserAuthorization("JITPolicy", "JIT_POLICY_REVOKE_ASSIGNMENT");
        }, "Exception in revokeAccessTemplates") {
            @Override
            protected APIResponse execute() throws Exception {
                return JITPolicyUtils.revokeAccess("access_template", accessTemplateId, assignmentIds);
            }
        }.handle();
    }
}
