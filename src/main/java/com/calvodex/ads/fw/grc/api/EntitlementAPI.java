/*
 * Serves the REST endpoints for the entitlement catalog. They start a sync and read its status and
 * results, read catalog meta, list and count entitlements filtered by JIT and SOD policy
 * association, read and update one or several entitlements, and list the JIT policies linked to an
 * entitlement. Methods that need an id check it before any handler exists and return a BAD_REQUEST
 * or INVALID_ENTITLEMENT error at once. Otherwise each builds an anonymous GRCRequestHandler with
 * a permission check and a failure message, and returns handle(). execute() calls the
 * EntitlementHandler singleton or GRCUtils' product implementation and wraps the result with
 * APIResponseBuilder.
 */
package com.calvodex.ads.fw.grc.api;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.api.rest.ADSRestConstants;
import com.calvodex.ads.fw.common.api.rest.annotation.Filter;
import com.calvodex.ads.fw.common.api.rest.annotation.Pagination;
import com.calvodex.ads.fw.common.api.rest.annotation.PathParam;
import com.calvodex.ads.fw.common.api.rest.annotation.QueryParam;
import com.calvodex.ads.fw.common.api.rest.annotation.RequestBody;
import com.calvodex.ads.fw.common.api.rest.annotation.Sort;
import com.calvodex.ads.fw.common.api.rest.response.APIResponse;
import com.calvodex.ads.fw.common.api.rest.response.APIResponseBuilder;
import com.calvodex.ads.fw.common.exception.ADSError;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.table.bean.ADSPagination;
import com.calvodex.ads.fw.common.table.bean.ADSSortObjectList;
import com.calvodex.ads.fw.grc.constants.GRCDelegationConstants;
import com.calvodex.ads.fw.grc.constants.JITConstants;
import com.calvodex.ads.fw.grc.constants.SODConstants;
import com.calvodex.ads.fw.grc.exception.GRCError;
import com.calvodex.ads.fw.grc.handlers.EntitlementHandler;
import com.calvodex.ads.fw.grc.models.EntitlementQuery;
import com.calvodex.ads.fw.grc.util.EntitlementUtils;
import com.calvodex.ads.fw.grc.util.GRCUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntitlementAPI {

    /**
     * Starts an entitlement sync through the product implementation and returns the object it
     * gives back as the resource; the status and results endpoints take a sync job id as their
     * path parameter.
     */
    public static APIResponse syncEntitlements(){
        GRCRequestHandler handler = new GRCRequestHandler("Entitlements", "MANAGE_ENTITLEMENT_CATALOG", "Unable to initiate sync for entitlements") {
            @Override
            protected APIResponse execute() {
                return APIResponseBuilder.getResourceResponse(GRCUtils.getGRCProductImpl().triggerEntitlementSync());
            }
        };
        return handler.handle();
    }

    public static APIResponse getEntitlementSyncStatus(@PathParam("sync") Long syncJobId){
        // The null check runs before the handler is built, so a missing sync id gets BAD_REQUEST
        // without reaching the MANAGE_ENTITLEMENT_CATALOG check.
        if(syncJobId == null){
            return APIResponseBuilder.getErrorResponse(new ADSException(ADSError.BAD_REQUEST, "Sync Job Id cannot be null"));
        }
        GRCRequestHandler handler = new GRCRequestHandler("Entitlements", "MANAGE_ENTITLEMENT_CATALOG", "Unable to get sync status for the syncJobId") {
            @Override
            protected APIResponse execute() {
                return APIResponseBuilder.getResourceResponse(GRCUtils.getGRCProductImpl().getEntitlementSyncStatus(syncJobId));
            }
        };
        return handler.handle();
    }

    public static APIResponse getEntitlementSyncResults(@PathParam("sync") Long syncJobId){
    	// Same early null check as the status endpoint, answered before any permission check.
    	if(syncJobId == null){
            return APIResponseBuilder.getErrorResponse(new ADSException(ADSError.BAD_REQUEST, "Sync Job Id cannot be null"));
        }
    	GRCRequestHandler handler = new GRCRequestHandler("Entitlements", "MANAGE_ENTITLEMENT_CATALOG", "Unable to get sync results for the syncJobId") {
            @Override
            protected APIResponse execute() {
                // Sync results come from EntitlementHandler, while sync status comes from the
                // product implementation.
                return APIResponseBuilder.getResourceResponse(EntitlementHandler.getInstance().getEntitlementSyncResults(syncJobId));
            }
        };
        return handler.handle();
    	
    }

    public static APIResponse getEntitlementMeta(){
        GRCRequestHandler handler = new GRCRequestHandler("Entitlements", "MANAGE_ENTITLEMENT_CATALOG", "Unable to fetch entitlement meta") {
            @Override
            protected APIResponse execute() {
                return APIResponseBuilder.getResourceResponse(EntitlementHandler.getInstance().getEntitlementMeta());
            }
        };
        return handler.handle();
    }

    /**
     * Lists entitlements by combining directory ids, the two association filters, columns, filter
     * criteria, paging and sort into one EntitlementQuery.
     */
    public static APIResponse getEntitlements(@QueryParam("directory_ids") Long[] directoryIds ,@QueryParam("jit_policy_association") String jitPolicyAssociation,@QueryParam("sod_policy_association") String sodPolicyAssociation, @QueryParam("fields") String[] selectColumns, @Filter(resourceName = "entitlement") Criteria criteria,
                                             @Pagination(ADSPagination.PaginationType.OFFSET) ADSPagination pagination, @Sort ADSSortObjectList adsSortObjectList){
        GRCRequestHandler handler = new GRCRequestHandler("Entitlements", "MANAGE_ENTITLEMENT_CATALOG", "Unable to fetch entitlements") {
            @Override
            protected APIResponse execute() {
            	// The association strings are turned into enum statuses inside execute(), not
            	// before the handler is built, so how the parse helpers treat null or unknown text
            	// only matters once the handler runs execute().
            	JITConstants.JITPolicyAssociationStatus jitPolicyAssociationStatus = EntitlementUtils.parseJITPolicyAssociationStatus(jitPolicyAssociation);
            	SODConstants.SODPolicyAssociationStatus sodPolicyAssociationStatus = EntitlementUtils.parseSODPolicyAssociationStatus(sodPolicyAssociation);
            	// EntitlementQuery takes its arguments in this order: directories, JIT status, SOD
            	// status, columns, criteria, pagination, sort.
            	EntitlementQuery entitlementQuery = new EntitlementQuery(directoryIds, jitPolicyAssociationStatus, sodPolicyAssociationStatus, selectColumns, criteria, pagination, adsSortObjectList);
                JSONArray entitlements = EntitlementHandler.getInstance().getEntitlements(entitlementQuery);
                return APIResponseBuilder.getTableResponse(entitlements, pagination);
            }
        };
        return handler.handle();
    }

    public static APIResponse getEntitlementCount(@QueryParam("directory_ids") Long[] directoryIds, @QueryParam("jit_policy_association") String jitPolicyAssociation, @QueryParam("sod_policy_association") String sodPolicyAssociation, @Filter(resourceName = "entitlement") Criteria criteria){
        GRCRequestHandler handler = new GRCRequestHandler("Entitlements", "MANAGE_ENTITLEMENT_CATALOG", "Unable to fetch entitlements count") {
            @Override
            protected APIResponse execute() {
            	JITConstants.JITPolicyAssociationStatus jitPolicyAssociationStatus = EntitlementUtils.parseJITPolicyAssociationStatus(jitPolicyAssociation);
            	SODConstants.SODPolicyAssociationStatus sodPolicyAssociationStatus = EntitlementUtils.parseSODPolicyAssociationStatus(sodPolicyAssociation);
            	// The count reuses EntitlementQuery with null columns, pagination and sort, since
            	// only the directory, association and filter inputs are needed to count.
            	EntitlementQuery entitlementQuery = new EntitlementQuery(directoryIds, jitPolicyAssociationStatus, sodPolicyAssociationStatus, null, criteria, null, null);
                return APIResponseBuilder.getResourceResponse(EntitlementHandler.getInstance().getEntitlementCount(entitlementQuery));
            }
        };
        return handler.handle();
    }

    public static APIResponse getEntitlementDetails(@PathParam("entitlements") Long entitlementId){
    	// A null id is rejected here, before the handler exists and before the permission check
    	// runs.
    	if(entitlementId == null){
            return APIResponseBuilder.getErrorResponse(new ADSException(ADSError.BAD_REQUEST, "Entitlement Id cannot be null"));
        }
    	GRCRequestHandler handler = new GRCRequestHandler("Entitlements", "MANAGE_ENTITLEMENT_CATALOG", "Unable to fetch entitlement details") {
            @Override
            protected APIResponse execute() {
            	return APIResponseBuilder.getResourceResponse(EntitlementHandler.getInstance().getEntitlementDetails(entitlementId));
            }
        };
        return handler.handle(); 	
    }

    /**
     * Updates one entitlement's owners and description under CONFIGURE_ENTITLEMENT_PROPERTIES and
     * returns the handler's result as a resource.
     */
    public static APIResponse updateEntitlement(@PathParam("entitlements") Long entitlementId, @RequestBody(contentType = ADSRestConstants.ContentType.JSON) JSONObject requestData){
    	if(entitlementId == null){
            return APIResponseBuilder.getErrorResponse(new ADSException(ADSError.BAD_REQUEST, "Entitlement Id cannot be null"));
        }
    	GRCRequestHandler handler = new GRCRequestHandler("Entitlements", "CONFIGURE_ENTITLEMENT_PROPERTIES", "Unable to update entitlement") {
            @Override
            protected APIResponse execute() {
            	JSONArray ownerIds = requestData.optJSONArray("owner_ids");
            	// The null default keeps a missing description as null, separate from an empty
            	// string sent by the client. A missing owner_ids likewise becomes null through
            	// optJSONArray.
            	String description = requestData.optString("description", null);
                return APIResponseBuilder.getResourceResponse(EntitlementHandler.getInstance().updateEntitlement(entitlementId, ownerIds, description));
            }
        };
        return handler.handle(); 
    }




    /**
     * Bulk update sets only owners: description is not read from the body, and the response is
     * empty once updateEntitlements returns.
     */
    public static APIResponse updateEntitlements(@QueryParam("ids") Long[] entitlementIds, @RequestBody(contentType = ADSRestConstants.ContentType.JSON) JSONObject requestData){
        // Unlike the single update, this endpoint checks for an empty id array, rejecting both
        // null and zero-length input with INVALID_ENTITLEMENT before the handler.
        if(entitlementIds == null || entitlementIds.length == 0){
            return APIResponseBuilder.getErrorResponse(new ADSException(GRCError.INVALID_ENTITLEMENT, GRCError.INVALID_ENTITLEMENT.getDetailMessage()));
        }
        GRCRequestHandler handler = new GRCRequestHandler("Entitlements", "CONFIGURE_ENTITLEMENT_PROPERTIES", "Unable to update entitlements") {
            @Override
            protected APIResponse execute() {
                JSONArray ownerIds = requestData.optJSONArray("owner_ids");
                EntitlementHandler.getInstance().updateEntitlements(entitlementIds, ownerIds);
                return APIResponseBuilder.getEmptyResponse();
            }
        };
        return handler.handle();
    }

    /**
     * Lists the JIT policies tied to one entitlement, with columns, filter, paging and sort passed
     * through to EntitlementHandler.
     */
    public static APIResponse getAssociatedJitPolicies(@QueryParam("fields") String[] selectColumns, @PathParam("entitlements") Long entitlementId,
                                                       @Filter(resourceName = "jitpolicy") Criteria filterCriteria, @Pagination(ADSPagination.PaginationType.OFFSET) ADSPagination pagination,
                                                       @Sort ADSSortObjectList adsSortObjectList) {
        if(entitlementId == null){
            return APIResponseBuilder.getErrorResponse(new ADSException(ADSError.BAD_REQUEST, "Entitlement Id cannot be null"));
        }
        // Uses the same two-step authorization as the access-template JIT listing. The entitlement
        // JIT workflow map is always checked, and delegation for this entitlement id is checked
        // only when the JIT_POLICY_WORKFLOW_ACTIONS check returns true.
        GRCRequestHandler handler = new GRCRequestHandler(() -> {
            GRCUtils.handleUserAuthorization(GRCDelegationConstants.getEntitlementJITWFMap());
            if(GRCUtils.handleUserAuthorizationCheck("JITPolicy", "JIT_POLICY_WORKFLOW_ACTIONS")){
                GRCUtils.getGRCDelegationImpl().checkUserDelegation("entitlement", entitlementId);
            }
        }, "Unable to fetch associated JIT policies") {
            @Override
            protected APIResponse execute() throws Exception {
                JSONArray jitPolicies = EntitlementHandler.getInstance().getAssociatedJitPolicies(selectColumns, entitlementId, filterCriteria, pagination, adsSortObjectList);
                return APIResponseBuilder.getTableResponse(jitPolicies, pagination);
            }
        };
        return handler.handle();
    }
}
