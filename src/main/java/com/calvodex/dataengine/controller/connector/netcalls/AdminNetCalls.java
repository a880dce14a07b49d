package com.calvodex.dataengine.controller.connector.netcalls;

import org.json.JSONObject;

/**
 * Represent ALL network calls related to Server/DB Admin (task/cluster management,
 * node health & stats, index/index-types metadata modifications, etc...)
 */
public interface AdminNetCalls {

	/**
	 * Fetch node status
	 * 
	 * @return String node status
	 * @throws Exception
	 */
	public String fetchNodeState()throws Exception;

	/**
	 * Verify node status with the given status
	 * 
	 * @param expectedStatus
	 * @return Status of Verification
	 * @throws Exception
	 */
	public boolean verifyNodeState(String expectedStatus)throws Exception;
	
	/**
	 * Fetch node info (status & config)
	 * 
	 * @return JSONObject node info
	 * @throws Exception
	 */
	public JSONObject fetchNodeInfo() throws Exception;

	/**
	 * Update the node's security settings
	 * 
	 * @param conf - configuration json
	 * @return result json
	 * @throws Exception 
	 */
	public JSONObject updateSecuritySettings(JSONObject conf) throws Exception;
	
	/**
	 * Shutdown DE node directly
	 * 
	 * @throws Exception
	 */
	public void shutdownNode()throws Exception;
}
