package com.calvodex.ads.fw.common.legofw.data;

import com.calvodex.ads.fw.common.api.rest.annotation.Filter;
import com.calvodex.ads.fw.common.api.rest.annotation.Pagination;
import com.calvodex.ads.fw.common.api.rest.annotation.QueryParam;
import com.calvodex.ads.fw.common.api.rest.annotation.RequestPath;
import com.calvodex.ads.fw.common.api.rest.annotation.Sort;
import com.calvodex.ads.fw.common.api.rest.filter.objects.ADSRestFilter;
import com.calvodex.ads.fw.common.api.rest.response.APIResponse;
import com.calvodex.ads.fw.common.api.rest.response.APIResponseBuilder;
import com.calvodex.ads.fw.common.table.bean.ADSPagination;
import com.calvodex.ads.fw.common.table.bean.ADSSortObjectList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service class for handling data related operations for the Lego framework.
 * This class is used to fetch resources and their counts from the database.
 */
public class LegoDataService
{
    /**
     * Fetches the resource details based on the request path.
     *
     * @param requestPath         The path of the request.
     * @param pagination          The pagination details.
     * @param selectFields        The fields to be selected in the query.
     * @param sortObjectList      The sorting details.
     * @param filter              The filter details.
     * @param getTotalCountParam  The flag to indicate whether to fetch the total count.
     * @return An APIResponse object containing the response data.
     */
    public static APIResponse getResources(@RequestPath String requestPath, @Pagination ADSPagination pagination,
                                            @QueryParam("fields") String[] selectFields, @Sort ADSSortObjectList sortObjectList,
                                            @Filter ADSRestFilter filter, @QueryParam(LegoDataConstants.GET_TOTAL_COUNT) Boolean getTotalCountParam)
    {
        // Each call builds a fresh context from the path, so the handler sees only this request's
        // resource and parents.
        LegoAPIResourceContext context = new LegoAPIResourceContext(requestPath);
        LegoDefaultDataHandler handler = LegoDataUtil.getHandlerInstance(context);
        // A missing get_total_count parameter counts as true; only an explicit false skips the
        // count.
        JSONArray resources = handler.getResources(pagination, selectFields, sortObjectList, filter, getTotalCountParam == null || getTotalCountParam);
        return APIResponseBuilder.getTableResponse(resources, pagination);
    }

    /**
     * Fetches the count of resources based on the request path.
     *
     * @param requestPath The path of the request.
     * @param filter      The filter details.
     * @return An APIResponse object containing the total count of resources.
     */
    public static APIResponse getResourceCount(@RequestPath String requestPath, @Filter ADSRestFilter filter)
    {
        // Only a trailing "/total-count" is removed, so "/users/total-count" resolves as the
        // "/users" collection.
        requestPath = requestPath.replaceAll("\\/"+LegoDataConstants.TOTAL_COUNT+"$", "");
        LegoAPIResourceContext context = new LegoAPIResourceContext(requestPath);
        LegoDefaultDataHandler handler = LegoDataUtil.getHandlerInstance(context);
        int count = handler.getResourceCount(filter);
        return APIResponseBuilder.getTotalCountResponse(count);
    }

    /**
     * Fetches a single resource based on the request path.
     *
     * @param requestPath  The path of the request.
     * @param selectFields The fields to be selected in the query.
     * @return An APIResponse object containing the response data.
     */
    public static APIResponse getResource(@RequestPath String requestPath, @QueryParam("fields") String[] selectFields)
    {
        LegoAPIResourceContext context = new LegoAPIResourceContext(requestPath);
        LegoDefaultDataHandler handler = LegoDataUtil.getHandlerInstance(context);
        JSONObject resource = handler.getResource(selectFields);
        return APIResponseBuilder.getResourceResponse(resource);
    }
}
