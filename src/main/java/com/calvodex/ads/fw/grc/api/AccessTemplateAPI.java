/*
 * Serves the REST endpoints for access templates. They list, count and read templates, change
 * their category and owners, copy and delete them, and list the JIT policies, SOD policies and
 * entitlements linked to one template. Each method builds an anonymous GRCRequestHandler and
 * overrides execute(). The constructor gets a permission to check, either as a module and action
 * pair, an action map from GRCDelegationConstants, or a lambda, and also a failure message.
 * execute() gets the adapter from GRCUtils and wraps the adapter's result with APIResponseBuilder.
 * Each method returns whatever handle() produces, and the bulk endpoints answer with status 207
 * when the adapter returns a non-empty array.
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
import com.calvodex.ads.fw.common.api.rest.response.APIResponseSuccess;
import com.calvodex.ads.fw.common.exception.ADSError;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.table.bean.ADSPagination;
import com.calvodex.ads.fw.common.table.bean.ADSSortObjectList;
import com.calvodex.ads.fw.grc.adapters.AccessTemplateAdapter;
import com.calvodex.ads.fw.grc.constants.GRCDelegationConstants;
import com.calvodex.ads.fw.grc.exception.GRCError;
import com.calvodex.ads.fw.grc.util.GRCUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields, so the endpoints share no state, and each call builds its own handler instance.
 */
public class AccessTemplateAPI {

    /**
     * Lists access templates using the chosen columns, filter, offset pagination and sort,
     * optionally narrowed to a category group and to directory ids. Permission comes from the SOD
     * action map, the same map used by getAccessTemplatesCount and getAccessTemplateSODPolicies.
     */
    public static APIResponse getAccessTemplates(@QueryParam("fields") String[] selectColumns,
                                                 @QueryParam("category_group_id") Long categoryGroupId,
                                                 @QueryParam("directory_ids") Long[] directoryIds, @Filter(resourceName = "access_template") Criteria criteria,
                                                 @Pagination(ADSPagination.PaginationType.OFFSET) ADSPagination pagination, @Sort ADSSortObjectList adsSortObjectList) {

        GRCRequestHandler ADSRequestHandler = new GRCRequestHandler(
                GRCDelegationConstants.getAccessTemplateSODActionMap(), "Unable to fetch access templates") {
            @Override
            protected APIResponse execute() throws Exception {
                AccessTemplateAdapter accessTemplateAdapter = GRCUtils.getAccessTemplateAdapter();

                // The adapter takes the arguments in a different order than this method:
                // categoryGroupId and directoryIds come last, after the sort list.
                JSONArray accessTemplates = accessTemplateAdapter.getAccessTemplates(selectColumns, criteria, pagination, adsSortObjectList,categoryGroupId, directoryIds);
                // The same pagination object given to the adapter is passed to the table response,
                // so the rows and the paging data travel together.
                return APIResponseBuilder.getTableResponse(accessTemplates, pagination);
            }
        };
        return ADSRequestHandler.handle();
    }

    /**
     * Moves one template into the category group given by category_group_id in the JSON body,
     * under the ACCESS_TEMPLATE_ACTION permission of the AccessTemplates module.
     */
    public static APIResponse changeAccessTemplateCategory(@PathParam("access-templates") Long accessTemplateId, @RequestBody(contentType = ADSRestConstants.ContentType.JSON) JSONObject requestData) {
        GRCRequestHandler grcRequestHandler = new GRCRequestHandler("AccessTemplates", "ACCESS_TEMPLATE_ACTION", "Unable to change access template category") {

            @Override
            protected APIResponse execute() throws Exception {
                AccessTemplateAdapter accessTemplateAdapter = GRCUtils.getAccessTemplateAdapter();
                // getInt throws a JSONException when category_group_id is missing or not numeric,
                // so such a body fails before the adapter runs, and execute() passes that
                // exception out through its throws clause.
                Integer templateGroupCategoryId = requestData.getInt("category_group_id");
                boolean isSuccess = accessTemplateAdapter.changeAccessTemplateCategory(accessTemplateId, templateGroupCategoryId);
                // When the adapter returns false, the method sends a BAD_REQUEST error with a
                // message key instead of throwing, so this case is reported as a normal error
                // response.
                if(!isSuccess) {
                    return APIResponseBuilder.getErrorResponse(new ADSException(ADSError.BAD_REQUEST, "admp.mgmt.fc_layout_common.error_updating_category"));
                }
                return APIResponseBuilder.getEmptyResponse();
            }
        };
        return grcRequestHandler.handle();
    }

    /**
     * Gives every id in the ids query parameter the same category group. Unlike the
     * single-template method, it checks no result from the adapter and answers empty once the call
     * returns.
     */
    public static APIResponse bulkChangeAccessTemplateCategory(@QueryParam("ids") Long[] accessTemplateIds, @RequestBody(contentType = ADSRestConstants.ContentType.JSON) JSONObject requestData) {
        GRCRequestHandler grcRequestHandler = new GRCRequestHandler("AccessTemplates", "ACCESS_TEMPLATE_ACTION", "Unable to change access templates category") {

            @Override
            protected APIResponse execute() throws Exception {
                // A null or empty id array is rejected with INVALID_ACCESS_TEMPLATE before the
                // adapter is fetched, so the request body is not read in that case.
                if (accessTemplateIds == null || accessTemplateIds.length == 0) {
                    return APIResponseBuilder.getErrorResponse(new ADSException(GRCError.INVALID_ACCESS_TEMPLATE, GRCError.INVALID_ACCESS_TEMPLATE.getDetailMessage()));
                }

                AccessTemplateAdapter accessTemplateAdapter = GRCUtils.getAccessTemplateAdapter();
                // category_group_id is read with getInt, so a missing or non-numeric value throws
                // here, just as in the single-template method.
                accessTemplateAdapter.bulkChangeAccessTemplateCategory(accessTemplateIds, requestData.getInt("category_group_id"));
                return APIResponseBuilder.getEmptyResponse();
            }
        };
        return grcRequestHandler.handle();
    }

    /**
     * Lists the JIT policies associated with one access template, with columns, filter, paging and
     * sort passed through to the adapter.
     */
    public static APIResponse getAccessTemplateJITPolicies(@PathParam("access-templates") Long accessTemplateId, @QueryParam("fields") String[] selectColumns, @Filter(resourceName = "jitpolicy") Criteria criteria,
    @Pagination(ADSPagination.PaginationType.OFFSET) ADSPagination pagination, @Sort ADSSortObjectList adsSortObjectList) {
        // Authorization runs in two steps. First the user is checked against the access-template
        // JIT workflow map. Only when the check for the JITPolicy module's
        // JIT_POLICY_WORKFLOW_ACTIONS returns true is the user's delegation also checked for this
        // access template id.
        GRCRequestHandler grcRequestHandler = new GRCRequestHandler(() -> {
            GRCUtils.handleUserAuthorization(GRCDelegationConstants.getAccessTemplateJITWFMap());
            if(GRCUtils.handleUserAuthorizationCheck("JITPolicy", "JIT_POLICY_WORKFLOW_ACTIONS")){
                GRCUtils.getGRCDelegationImpl().checkUserDelegation("access_template", accessTemplateId);
            }
        }, "Unable to fetch access templates") {
            @Override
            protected APIResponse execute() throws Exception {
                AccessTemplateAdapter accessTemplateAdapter = GRCUtils.getAccessTemplateAdapter();
                JSONArray accessTemplates = accessTemplateAdapter.getAccessTemplateJITPolicies(selectColumns, criteria, pagination, adsSortObjectList, accessTemplateId);
                return APIResponseBuilder.getTableResponse(accessTemplates, pagination);
            }
        };
        return grcRequestHandler.handle();
    }

    public static APIResponse getAccessTemplateSODPolicies(@PathParam("access-templates") Long accessTemplateId, @QueryParam("fields") String[] selectColumns, @Filter(resourceName = "sodpolicy") Criteria criteria,
                                                           @Pagination(ADSPagination.PaginationType.OFFSET) ADSPagination pagination, @Sort ADSSortObjectList adsSortObjectList) {
        // The failure message is built when the handler is created and includes the id: id 42
        // gives "Unable to fetch SOD policies for access template: 42", and a null id prints as
        // null.
        GRCRequestHandler grcRequestHandler = new GRCRequestHandler(GRCDelegationConstants.getAccessTemplateSODActionMap(), "Unable to fetch SOD policies for access template: " + accessTemplateId) {
            @Override
            protected APIResponse execute() throws Exception {
                AccessTemplateAdapter accessTemplateAdapter = GRCUtils.getAccessTemplateAdapter();
                JSONArray sodPolicies = accessTemplateAdapter.getAccessTemplateSODPolicies(selectColumns, criteria, pagination, adsSortObjectList, accessTemplateId);
                return APIResponseBuilder.getTableResponse(sodPolicies, pagination);
            }
        };
        return grcRequestHandler.handle();
    }

    /**
     * Deletes several templates under the ACCESS_TEMPLATE_DELETE_ACTION permission and returns
     * per-template outcomes only when the adapter reports some.
     */
    public static APIResponse bulkDeleteAccessTemplates(@QueryParam("ids") Long[] accessTemplateIds) {
        GRCRequestHandler grcRequestHandler = new GRCRequestHandler("AccessTemplates", "ACCESS_TEMPLATE_DELETE_ACTION", "Unable to bulk delete access templates") {
            @Override
            protected APIResponse execute() throws Exception {
                // A null or empty id array is rejected before any adapter call, using the same
                // error as the other bulk endpoints.
                if (accessTemplateIds == null || accessTemplateIds.length == 0) {
                    return APIResponseBuilder.getErrorResponse(new ADSException(GRCError.INVALID_ACCESS_TEMPLATE,GRCError.INVALID_ACCESS_TEMPLATE.getDetailMessage()));
                }
                AccessTemplateAdapter accessTemplateAdapter = GRCUtils.getAccessTemplateAdapter();
                JSONArray responseArray = accessTemplateAdapter.bulkDeleteAccessTemplates(accessTemplateIds);
                // An empty array from the adapter means there is nothing to report, so the plain
                // empty response is sent.
                if(responseArray.isEmpty()){
                    return APIResponseBuilder.getEmptyResponse();
                }
                // 207 Multi-Status: some templates could not be deleted
                return new APIResponseSuccess(207, responseArray);
            }
        };
        return grcRequestHandler.handle();
    }

    /**
     * Deletes a single template. The adapter's return value is not checked, so any failure has to
     * come out of deleteAccessTemplate as an exception for the handler.
     */
    public static APIResponse deleteAccessTemplate(@PathParam("access-templates") Long accessTemplateId) {
        GRCRequestHandler grcRequestHandler = new GRCRequestHandler("AccessTemplates", "ACCESS_TEMPLATE_DELETE_ACTION", "Unable to delete access template: " + accessTemplateId) {
            @Override
            protected APIResponse execute() throws Exception {
                AccessTemplateAdapter accessTemplateAdapter = GRCUtils.getAccessTemplateAdapter();
                accessTemplateAdapter.deleteAccessTemplate(accessTemplateId);
                return APIResponseBuilder.getEmptyResponse();
            }
        };
        return grcRequestHandler.handle();
    }
    
    /**
     * Sets the owners listed in owner_ids on several templates under the
     * ACCESS_TEMPLATE_UPDATE_ACTION permission.
     */
    public static APIResponse bulkUpdateOwner(@QueryParam("ids") Long[] accessTemplateIds, @RequestBody(contentType = ADSRestConstants.ContentType.JSON) JSONObject requestData) {
    	GRCRequestHandler grcRequestHandler = new GRCRequestHandler("AccessTemplates", "ACCESS_TEMPLATE_UPDATE_ACTION", "Unable to bulk update owner for access templates") {
    		@Override
    		protected APIResponse execute() throws Exception {  			
    			if (accessTemplateIds == null || accessTemplateIds.length == 0) {
                    return APIResponseBuilder.getErrorResponse(new ADSException(GRCError.INVALID_ACCESS_TEMPLATE, GRCError.INVALID_ACCESS_TEMPLATE.getDetailMessage()));
                }
    			else {
        			// optJSONArray returns null when owner_ids is absent or is not an array, and
        			// that null is passed to the adapter unchanged.
        			JSONArray ownerIds = requestData.optJSONArray("owner_ids");
        			AccessTemplateAdapter accessTemplateAdapter = GRCUtils.getAccessTemplateAdapter();
        			JSONArray responseArray = accessTemplateAdapter.bulkUpdateOwner(accessTemplateIds, ownerIds);
        			// A non-empty result is sent with status 207. An empty one falls through to
        			// the empty response after the if/else, the same end the error-free path
        			// reaches.
        			if (!responseArray.isEmpty()) {
        				return new APIResponseSuccess(207, responseArray);
        			}
    			}
    			return APIResponseBuilder.getEmptyResponse();
    		}
    	};
    	return grcRequestHandler.handle();
    }

    public static APIResponse updateOwner(@PathParam("access-templates") Long accessTemplateId, @RequestBody(contentType = ADSRestConstants.ContentType.JSON) JSONObject requestData) {
    	GRCRequestHandler grcRequestHandler = new GRCRequestHandler("AccessTemplates", "ACCESS_TEMPLATE_UPDATE_ACTION", "Unable to update owner for AccessTemplate::" + accessTemplateId) {
    		@Override
    		protected APIResponse execute() throws Exception {
    			// As in the bulk variant, a missing or non-array owner_ids reaches the adapter as
    			// null rather than being rejected here.
    			JSONArray ownerIds = requestData.optJSONArray("owner_ids");
    			AccessTemplateAdapter accessTemplateAdapter = GRCUtils.getAccessTemplateAdapter();
    			accessTemplateAdapter.updateOwner(accessTemplateId, ownerIds);
    			return APIResponseBuilder.getEmptyResponse();
    		}
    	};
    	return grcRequestHandler.handle();
    }

    /**
     * Lists the entitlements associated with one template, either as a filtered, paged table or
     * grouped, depending on group_by.
     */
    public static APIResponse listEntitlementsAssociatedWithAccessTemplate(@QueryParam("fields") String[] selectColumns, @QueryParam("group_by") Boolean groupBy,
                                                                    @QueryParam("directory_ids") Long[] directoryIds, @Filter(resourceName = "entitlement") Criteria criteria, @Pagination(ADSPagination.PaginationType.OFFSET) ADSPagination pagination, @Sort ADSSortObjectList adsSortObjectList, @PathParam("access-templates") Long accessTemplateId) {
    	
       // Authorization uses only the JIT workflow action map, without the delegation check that
       // getAccessTemplateJITPolicies adds.
       GRCRequestHandler ADSRequestHandler = new GRCRequestHandler(GRCDelegationConstants.getAccessTemplateJITWFMap(), "Unable to fetch entitlements associated with access template") {
          @Override
          protected APIResponse execute() throws Exception {
              AccessTemplateAdapter accessTemplateAdapter = GRCUtils.getAccessTemplateAdapter();
              JSONArray entitlements;
              // group_by must be explicitly true to group; null and false both take the flat path.
              // The grouped call receives only the template id and directory ids, so fields,
              // filter, sort and pagination are not given to it.
              if (groupBy != null && groupBy) {
                 entitlements = accessTemplateAdapter.listEntitlementsAssociatedWithAccessTemplateGroupBy(accessTemplateId, directoryIds);
                 // The grouped call does not get the pagination, so its total is set here from the
                 // row count: 12 grouped rows set totalObjects to 12 before the table response is
                 // built.
                 pagination.setTotalObjects((long) entitlements.length());
              } else {
                 entitlements = accessTemplateAdapter.listEntitlementsAssociatedWithAccessTemplate(selectColumns, criteria, pagination, adsSortObjectList, accessTemplateId, directoryIds);
              }
              return APIResponseBuilder.getTableResponse(entitlements, pagination);
          }
       };
       return ADSRequestHandler.handle();

    }

    /**
     * Counts the templates that match the filter and returns the adapter's JSON object as a single
     * resource, under the SOD action map permission.
     */
    public static APIResponse getAccessTemplatesCount(@Filter(resourceName = "access_template") Criteria criteria) {

        GRCRequestHandler ADSRequestHandler = new GRCRequestHandler(
                GRCDelegationConstants.getAccessTemplateSODActionMap(), "Unable to fetch access templates count") {
            @Override
            protected APIResponse execute() throws Exception {
                AccessTemplateAdapter accessTemplateAdapter = GRCUtils.getAccessTemplateAdapter();
                JSONObject countJSON = accessTemplateAdapter.getAccessTemplatesCount(criteria);
                return APIResponseBuilder.getResourceResponse(countJSON);
            }
        };
        return ADSRequestHandler.handle();
    }

    /**
     * Reads one template's details under ACCESS_TEMPLATE_ACTION, and the id is embedded in the
     * failure message.
     */
    public static APIResponse getAccessTemplateDetails(@PathParam("access-templates") Long accessTemplateId) {
        GRCRequestHandler ADSRequestHandler = new GRCRequestHandler("AccessTemplates", "ACCESS_TEMPLATE_ACTION", "Unable to fetch access template, id:" + accessTemplateId) {
            @Override
            protected APIResponse execute() throws Exception {
                AccessTemplateAdapter accessTemplateAdapter = GRCUtils.getAccessTemplateAdapter();
                JSONObject detailsJSON = accessTemplateAdapter.getAccessTemplateDetails(accessTemplateId);
                return APIResponseBuilder.getResourceResponse(detailsJSON);
            }
        };
        return ADSRequestHandler.handle();
    }

    /**
     * Copies a template under the update permission, giving the copy the name from the request
     * body.
     */
    public static APIResponse copyAccessTemplate(@PathParam("access-templates") Long accessTemplateId,
                                                 @RequestBody(contentType = ADSRestConstants.ContentType.JSON) JSONObject requestData) {
    	GRCRequestHandler grcRequestHandler = new GRCRequestHandler("AccessTemplates", "ACCESS_TEMPLATE_UPDATE_ACTION", "Unable to copy AccessTemplate::" + accessTemplateId) {
    		@Override
    		protected APIResponse execute() throws Exception {
    			// optString without a default does not return null for a missing key, so a missing
    			// name reaches the adapter as a blank string instead of being rejected here.
    			String name = requestData.optString("name");
    			AccessTemplateAdapter accessTemplateAdapter = GRCUtils.getAccessTemplateAdapter();
    			JSONObject result = accessTemplateAdapter.accessTemplateCopy(accessTemplateId, name);
    			return APIResponseBuilder.getResourceResponse(result);
    		}
    	};
    	return grcRequestHandler.handle();
    }
}
