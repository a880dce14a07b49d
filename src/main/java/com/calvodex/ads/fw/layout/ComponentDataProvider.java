/*
 * Per-component data loader; LayoutAction calls getDataModel first, then checks isDataAvailable.
 */
package com.calvodex.ads.fw.layout;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public interface ComponentDataProvider {
	boolean isDataAvailable();
	JSONObject getDataModel(HttpServletRequest request,JSONObject pageInfo);
}
