/*
 * Exposes static REST entry points for just-in-time access workflows: entitlements and access
 * templates the caller may request, counts of them, submitting a request, listing the caller's own
 * access, and workflow rule and task execution details. Each method creates an anonymous
 * GRCRequestHandler with the same resource and action keys plus a per-method message, overrides
 * execute with the real work, and returns whatever handle() yields. Entitlement and
 * access-template variants share code paths and differ only in the type string, "entitlement" or
 * "access_template", passed to the JIT helpers. The class keeps no state of its own, so calls are
 * independent of one another.
 */
package com.calvodex.ads.fw.grc.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.api.rest.ADSRestConstants;
import com.calvodex.ads.fw.common.api.rest.annotation.Filter;
import com.calvodex.ads.fw.common.api.rest.annotation.Pagination;
import com.calvodex.ads.fw.common.api.rest.annotation.PathParam;
import com.calvodex.ads.fw.common.api.rest.annotation.QueryParam;
import com.calvodex.ads.fw.common.api.rest.annotation.RequestBody;
import com.calvodex.ads.fw.common.api.rest.annotation.Sort;
import com.calvodex.ads.fw.common.api.rest.response.APIResponse;
import com.calvodex.ads.fw.common.api.rest.response.APIResponseBuilder;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.table.bean.ADSPagination;
import com.calvodex.ads.fw.common.table.bean.ADSSortObjectList;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.grc.handlers.JITPolicyHandler;
import com.calvodex.ads.fw.grc.handlers.JITPolicyRequestorHandler;
import com.calvodex.ads.fw.grc.util.GRCUtils;
import com.calvodex.ads.fw.grc.util.JITPolicyUtils;
import com.calvodex.ads.fw.grc.util.SODPolicyUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static endpoint methods; every one passes "JITPolicy" and
 * "JIT_POLICY_WORKFLOW_ACTIONS" to GRCRequestHandler, so a change to those keys must be made in
 * all of them.
 */
public class JITWorkflowAPI {
    /**
     * Pages through entitlements the caller is eligible to request, using offset pagination
     * together with the sort and filter the framework parses from the request.
     */
    public static APIResponse getEligibleJITEntitlements(@Pagination(ADSPagination.PaginationType.OFFSET) ADSPagination pagination,
                                                         @Sort ADSSortObjectList adsSortObjectList,
                                                         @Filter(resourceName = "entitlement") Criteria filterCriteria,
                                                         @QueryParam("fields") String[] selectColumns) {
        return new GRCRequestHandler("JITPolicy", "JIT_POLICY_WORKFLOW_ACTIONS", "Exception in getEligibleJITEntitlements") {
            @Override
            protected APIResponse execute() throws Exception {
                // The base query already carries sort and filter; pagination is applied afterwards
                // to this same query object, so the page bounds limit the rows that
                // getJITPoliciesEligible reads.
                SelectQuery selectQuery = JITPolicyRequestorHandler.getJITPoliciesEligibleBaseQuery("entitlement", adsSortObjectList, filterCriteria);
                JITPolicyHandler.setRangeAndPagination(selectQuery, pagination);
                // The pagination object is passed again so the table response carries the page
                // details alongside the rows.
                return APIResponseBuilder.getTableResponse(JITPolicyRequestorHandler.getJITPoliciesEligible("entitlement", selectQuery), pagination);
            }
        }.handle();
    }

    /**
     * Mirrors getEligibleJITEntitlements step for step, with "access_template" as both the filter
     * resource and the type given to the query builder.
     */
    public static APIResponse getEligibleJITAccessTemplates(@Pagination(ADSPagination.PaginationType.OFFSET) ADSPagination pagination,
                                                            @Sort ADSSortObjectList adsSortObjectList,
                                                            @Filter(resourceName = "access_template") Criteria filterCriteria,
                                                            @QueryParam("fields") String[] selectColumns) {
        return new GRCRequestHandler("JITPolicy", "JIT_POLICY_WORKFLOW_ACTIONS", "Exception in getEligibleJITAccessTemplates") {
            @Override
            protected APIResponse execute() throws Exception {
                // Sort and filter are set on the query here, before range and pagination are
                // applied to it on the next line.
                SelectQuery selectQuery =JITPolicyRequestorHandler.getJITPoliciesEligibleBaseQuery("access_template", adsSortObjectList, filterCriteria);
                JITPolicyHandler.setRangeAndPagination(selectQuery, pagination);
                return APIResponseBuilder.getTableResponse(JITPolicyRequestorHandler.getJITPoliciesEligible("access_template", selectQuery), pagination);
            }
        }.handle();
    }

    /**
     * Counts eligible entitlements that match the filter; an empty sort list is enough because
     * ordering does not change a count.
     */
    public static APIResponse getEligibleJITEntitlementsCount(@Filter(resourceName = "entitlement") Criteria filterCriteria) {
        return new GRCRequestHandler("JITPolicy", "JIT_POLICY_WORKFLOW_ACTIONS", "Exception in getEligibleJITEntitlementsCount") {
            @Override
            protected APIResponse execute() throws Exception {
                // No range is set on this query, so the count covers every matching row rather
                // than a single page.
                return JITPolicyUtils.buildCountResponse(DBUtil.getUnmodifiedQueryCount(JITPolicyRequestorHandler.getJITPoliciesEligibleBaseQuery("entitlement", new ADSSortObjectList(), filterCriteria)));
            }
        }.handle();
    }

    /**
     * Same counting path as the entitlement count, using the "access_template" type for both the
     * filter and the base query.
     */
    public static APIResponse getEligibleJITAccessTemplatesCount(@Filter(resourceName = "access_template") Criteria filterCriteria) {
        return new GRCRequestHandler("JITPolicy", "JIT_POLICY_WORKFLOW_ACTIONS", "Exception in getEligibleJITAccessTemplatesCount") {
            @Override
            protected APIResponse execute() throws Exception {
                return JITPolicyUtils.buildCountResponse(DBUtil.getUnmodifiedQueryCount(JITPolicyRequestorHandler.getJITPoliciesEligibleBaseQuery("access_template", new ADSSortObjectList(), filterCriteria)));
            }
        }.handle();
    }

    /**
     * Groups eligible entitlements by application service; the filter resource is
     * "application_service", while the underlying query is built for the "entitlement" type.
     */
    public static APIResponse getAppServicesEntitlementCount(@Filter(resourceName = "application_service") Criteria filterCriteria, @Pagination(ADSPagination.PaginationType.OFFSET) ADSPagination pagination, @Sort ADSSortObjectList adsSortObjectList) {
        return new GRCRequestHandler("JITPolicy", "JIT_POLICY_WORKFLOW_ACTIONS", "Exception in getAppServicesEntitlementCount") {
            @Override
            protected APIResponse execute() throws Exception {
                // The query is built with an empty sort list rather than the adsSortObjectList
                // received by this method.
                SelectQuery selectQuery =JITPolicyRequestorHandler.getJITPoliciesEligibleBaseQuery("entitlement", new ADSSortObjectList(), filterCriteria);
                // The total is counted on the query before getEligibleAppServicesEntitlementCount
                // runs it, so the figure reflects every entitlement row matching the filter.
                int totalObjectCount = DBUtil.getUnmodifiedQueryCount(selectQuery);
                // setTotalObjects takes a long, so the int count is widened; for example, 37
                // matching rows become 37L, which the table response then reports.
                pagination.setTotalObjects((long) totalObjectCount);
                return APIResponseBuilder.getTableResponse(JITPolicyHandler.getEligibleAppServicesEntitlementCount(selectQuery), pagination);
            }
        }.handle();
    }

    /**
     * The entitlement id comes from the "entitlements" path segment, and the JSON body is handed
     * over unchanged to the shared request routine.
     */
    public static APIResponse requestJITEntitlement(@PathParam("entitlements") Long entitlementId,
                                                    @RequestBody(contentType = ADSRestConstants.ContentType.JSON) JSONObject requestData
    ){
        return new GRCRequestHandler("JITPolicy", "JIT_POLICY_WORKFLOW_ACTIONS", "Exception in requestJITEntitlement") {
            @Override
            protected APIResponse execute() throws Exception {
                // requestJITAccess builds the whole response itself, so this endpoint adds no
                // wrapping of its own.
                return JITPolicyUtils.requestJITAccess("entitlement", entitlementId, requestData);
            }
        }.handle();
    }

    /**
     * Same flow as requestJITEntitlement, except the id comes from the "access-templates" path
     * segment and the type is "access_template".
     */
    public static APIResponse requestJITAccessTemplate(@PathParam("access-templates") Long accessTemplateId,
                                                       @RequestBody(contentType = ADSRestConstants.ContentType.JSON) JSONObject requestData
    ) {
        return new GRCRequestHandler("JITPolicy", "JIT_POLICY_WORKFLOW_ACTIONS", "Exception in requestJITAccessTemplate") {
            @Override
            protected APIResponse execute() throws Exception {
                return JITPolicyUtils.requestJITAccess("access_template", accessTemplateId, requestData);
            }
        }.handle();
    }


    /**
     * Lists the caller's own entitlement access; every query input, including the raw scope and
     * state strings, is forwarded to getMyAccessImpl, which does the querying.
     */
    public static APIResponse getMyAccessEntitlements(@Pagination(ADSPagination.PaginationType.OFFSET) ADSPagination pagination,
                                                       @Sort ADSSortObjectList adsSortObjectList,
                                                       @Filter(resourceName = "my_access") Criteria filterCriteria,
                                                       @QueryParam("fields") String[] selectColumns,
                                                       @QueryParam("scope") String scope,
                                                       @QueryParam("state") String state
    ) {
        return new GRCRequestHandler("JITPolicy", "JIT_POLICY_WORKFLOW_ACTIONS", "Exception in getMyAccessEntitlements") {
            @Override
            protected APIResponse execute() throws Exception {
                return JITPolicyUtils.getMyAccessImpl("entitlement", pagination, adsSortObjectList, filterCriteria, selectColumns, scope, state);
            }
        }.handle();
    }
    /**
     * Access-template version of getMyAccessEntitlements, sharing the "my_access" filter resource
     * and the same getMyAccessImpl call.
     */
    public static APIResponse getMyAccessAccessTemplates(@Pagination(ADSPagination.PaginationType.OFFSET) ADSPagination pagination,
                                                         @Sort ADSSortObjectList adsSortObjectList,
                                                         @Filter(resourceName = "my_access") Criteria filterCriteria,
                                                         @QueryParam("fields") String[] selectColumns,
                                                         @QueryParam("scope") String scope,
                                                         @QueryParam("state") String state
    ) {
        return new GRCRequestHandler("JITPolicy", "JIT_POLICY_WORKFLOW_ACTIONS", "Exception in getMyAccessAccessTemplates") {
            @Override
            protected APIResponse execute() throws Exception {
                return JITPolicyUtils.getMyAccessImpl("access_template", pagination, adsSortObjectList, filterCriteria, selectColumns, scope, state);
            }
        }.handle();
    }

    /**
     * object_id arrives as text and object_type is passed through as given; only the id is
     * converted before the adapter is called.
     */
    public static APIResponse getWorkflowRule(@PathParam("rules") Long ruleId,
                                              @QueryParam("object_id") String accessId,
                                              @QueryParam("object_type") String accessType) {
        return new GRCRequestHandler("JITPolicy", "JIT_POLICY_WORKFLOW_ACTIONS", "Exception in getWorkflowRule") {
            @Override
            protected APIResponse execute() throws Exception {
                // The id is checked and converted before the adapter lookup, so an unparseable
                // value throws here and getWorkflowRuleDetails is never reached.
                Long accessIdLong = JITPolicyUtils.validateAndParseLong(accessId);
                return APIResponseBuilder.getResourceResponse(GRCUtils.getJITPolicyAdapter().getWorkflowRuleDetails(ruleId,accessType,accessIdLong));
            }
        }.handle();
    }

    /**
     * Returns paged per-user execution details for one workflow task; requestId, taskId and
     * objectId come from the "requests", "tasks" and "objects" path segments.
     */
    public static APIResponse getWorkflowAccessTemplateUserExecutionDetails(@PathParam("requests")Long requestId,
                                                                            @PathParam("tasks")Long taskId,
                                                                            @PathParam("objects")String objectId,
                                                                            @Filter(resourceName = "workflow_details") Criteria filterCriteria,
                                                                            @Pagination(ADSPagination.PaginationType.OFFSET)ADSPagination pagination,
                                                                            @Sort ADSSortObjectList adsSortObjectList,
                                                                            @QueryParam("status") String status) {
        return new GRCRequestHandler("JITPolicy", "JIT_POLICY_WORKFLOW_ACTIONS", "Exception in getWorkflowUserDetails"){
            @Override
            protected APIResponse execute() throws Exception {
                // Tasks with stored access-certification results are served by the SOD adapter
                Criteria criteria = new Criteria(new Column("ReqMonitorTaskACCResults", "REQ_MONITOR_TASK_ID"), taskId, QueryConstants.EQUAL);
                // The lookup only checks whether any ReqMonitorTaskACCResults row exists for this
                // task id; the rows themselves are not read.
                DataObject taskDO=CommonUtil.getPersistence().get("ReqMonitorTaskACCResults", criteria);
                JSONArray res;
                // Example: if task 42 has no matching rows the JIT adapter handles it, but one row
                // or more sends the same arguments to the SOD adapter.
                if(taskDO.isEmpty())
                {
                    res = GRCUtils.getJITPolicyAdapter().getWorkflowAccessTemplateUserExecutionDetails(requestId,  taskId,  objectId, status,adsSortObjectList,  filterCriteria, pagination);
                }
                else
                {
                    res = SODPolicyUtils.getSODPolicyAdapter().getWorkflowAccessTemplateUserExecutionDetails(requestId,  taskId,  objectId,status,adsSortObjectList,  filterCriteria, pagination);
                }
                // Both adapters return a JSONArray and take the same arguments, so the response is
                // built identically whichever branch ran.
                return APIResponseBuilder.getTableResponse(res, pagination);
            }
        }.handle();
    }

}
