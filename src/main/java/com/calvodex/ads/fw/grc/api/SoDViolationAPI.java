/*
 * Exposes read-only REST endpoints for SoD violations, passing each call to the ViolationHandler
 * instance from getInstance(). Both endpoints wrap their work in an anonymous GRCRequestHandler
 * with the same module pair and message as the policy endpoints, and return the result of
 * handle().
 */
package com.calvodex.ads.fw.grc.api;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.api.rest.annotation.Filter;
import com.calvodex.ads.fw.common.api.rest.annotation.Pagination;
import com.calvodex.ads.fw.common.api.rest.annotation.QueryParam;
import com.calvodex.ads.fw.common.api.rest.annotation.Sort;
import com.calvodex.ads.fw.common.api.rest.response.APIResponse;
import com.calvodex.ads.fw.common.api.rest.response.APIResponseBuilder;
import com.calvodex.ads.fw.common.table.bean.ADSPagination;
import com.calvodex.ads.fw.common.table.bean.ADSSortObjectList;
import com.calvodex.ads.fw.grc.handlers.ViolationHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoDViolationAPI {

	/**
	 * Filtering uses the "violation" filter resource, and the same pagination object is given to
	 * the query and to getTableResponse.
	 */
	public static APIResponse getViolations(@QueryParam(value = "fields") String[] selectColumns,
			@Filter(resourceName = "violation") Criteria criteria,
			@Pagination(ADSPagination.PaginationType.OFFSET) ADSPagination pagination, @Sort ADSSortObjectList adsSortObjectList) {
		return new GRCRequestHandler("SODPolicy", "SOD_POLICY_ALL_ACTIONS",
				"Unable to fetch violations") {

			@Override
			protected APIResponse execute() throws Exception {
				JSONArray accessList = ViolationHandler.getInstance().getViolationList(selectColumns, criteria,
						pagination, adsSortObjectList);
				return APIResponseBuilder.getTableResponse(accessList, pagination);
			}

		}.handle();
	}
	
	/**
	 * Takes no parameters; the summary object from the handler is returned as a single resource.
	 */
	public static APIResponse getViolationSummary() {
		return new GRCRequestHandler("SODPolicy", "SOD_POLICY_ALL_ACTIONS",
				"Unable to fetch violations") {

			@Override
			protected APIResponse execute() throws Exception {
				JSONObject accessList = ViolationHandler.getInstance().getViolationSummary();
				return APIResponseBuilder.getResourceResponse(accessList);
			}

		}.handle();
	}
}
