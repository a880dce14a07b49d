/*
 * REST entry point that takes the lego path parameter, gets the matching configuration JSON from
 * LegoMetaHandler and wraps it in a resource response.
 */
package com.calvodex.ads.fw.common.legofw.meta;

import com.calvodex.ads.fw.common.api.rest.annotation.PathParam;
import com.calvodex.ads.fw.common.api.rest.response.APIResponse;
import com.calvodex.ads.fw.common.api.rest.response.APIResponseBuilder;

import org.json.JSONObject;

public class LegoMetaService {
	public static APIResponse getLegoConfiguration(@PathParam("lego") String legoName) {
		JSONObject legoConfiguration = LegoMetaHandler.getLegoConfiguration(legoName);
		return APIResponseBuilder.getResourceResponse(legoConfiguration);
	}
}
