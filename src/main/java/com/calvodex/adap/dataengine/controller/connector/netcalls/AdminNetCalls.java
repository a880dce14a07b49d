/*
 * Declares admin operations for a node connector: read or check node state, fetch node info,
 * update security settings, and shut down.
 */
package com.calvodex.adap.dataengine.controller.connector.netcalls;

import org.json.JSONObject;

public interface AdminNetCalls {

	public String fetchNodeState() throws Exception;

	public boolean verifyNodeState(String eStatus) throws Exception;

	public JSONObject fetchNodeInfo() throws Exception;

	public JSONObject updateSecuritySettings(JSONObject conf) throws Exception;

	public void shutdownNode() throws Exception;

}
