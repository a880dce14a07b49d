/*
 * Contract for components that report whether data is available and build a JSON model for each
 * request.
 */
package com.calvodex.ads.fw.common.layout;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public interface ComponentDataProvider {
	boolean isDataAvailable();
	JSONObject getDataModel(HttpServletRequest request,JSONObject containerComponent );
}
