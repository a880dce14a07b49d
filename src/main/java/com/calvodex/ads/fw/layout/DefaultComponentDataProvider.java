/*
 * Provider that always reports data as available and returns a new empty model, ignoring the
 * request and parameters.
 */
package com.calvodex.ads.fw.layout;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DefaultComponentDataProvider implements ComponentDataProvider {

	public boolean isDataAvailable() {
		return true;
	}

	public JSONObject getDataModel(HttpServletRequest request,JSONObject pageInfo) {
		return new JSONObject();
	}

}
