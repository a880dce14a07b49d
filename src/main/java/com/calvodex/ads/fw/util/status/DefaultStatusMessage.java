/*
 * Returns the tag-to-message JSON unchanged; the handler uses this class when a module row names
 * no class.
 */
package com.calvodex.ads.fw.util.status;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DefaultStatusMessage implements StatusMessage {

	@Override
	public JSONObject getStatusMsg(HttpServletRequest request, JSONObject dataSource){
		return dataSource;
	}
}
