/*
 * Sends admin requests to a node as JSON messages over XNodeTcpClient. Each call opens a new
 * connection and closes it in a finally block, so the connection is released even when the call
 * throws. Every request carries an action field that names the admin operation. checkForError
 * checks the reply, throws on a non-zero error code, and the inner response object is what gets
 * returned. verifyNodeState builds on fetchNodeState, and shutdownNode only logs the reply it
 * receives.
 */
package com.calvodex.dataengine.controller.connector.netcalls;

import com.calvodex.dataengine.controller.connector.client.transport.XNodeTcpClient;
import com.calvodex.dataengine.controller.engine.node.XNode;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * 
 * Represent ALL network calls related to (DE) node administration
 *
 */
public class XNodeTcpAdminNetCalls implements AdminNetCalls {
	
	private XNode xnode;
	private boolean isLiveConnection;
	private XNodeTcpClient xnodeLiveClient;
	
	private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");
	
	public XNodeTcpAdminNetCalls(XNode xnode) {
		this.xnode = xnode;
		this.isLiveConnection = false;
		
		if(isLiveConnection) {
			xnodeLiveClient = new XNodeTcpClient(xnode);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.calvodex.dataengine.controller.connector.netcalls.AdminNetCalls#fetchNodeState()
	 */
	@Override
	public String fetchNodeState() throws Exception{
		
		XNodeTcpClient client = null;
		// Stays empty when the reply has no de_health field, so callers get an empty string rather
		// than null.
		String healthStatus = "";
		
		try {
			client = new XNodeTcpClient(xnode);
			client.connect();
			
			JSONObject jReq = new JSONObject();
			jReq.put("action", "admin:/health");
			// Besides the action, the request sets de_health to true, and the node's health is
			// read back from the reply under that same key.
			jReq.put("de_health", true);
			
			LOGGER.info("XNode REQUEST : " + jReq);
			
			JSONObject jResp = client.sendMessage(jReq);
			
			LOGGER.info("XNode RESPONSE : " + jResp);
			
			checkForError(jResp);
			
			// checkForError has already read the response object the same way, so this read cannot
			// fail on a missing key or a value that is not an object.
			jResp = jResp.getJSONObject("response");
			
			if(jResp.has("de_health")) {
				healthStatus = jResp.getString("de_health");
			}
		} finally {
			if(client != null) {
				client.disConnect();
			}
		}
		
		return healthStatus;
	}

	/* (non-Javadoc)
	 * @see com.calvodex.dataengine.controller.connector.netcalls.AdminNetCalls#verifyNodeState(java.lang.String)
	 */
	@Override
	public boolean verifyNodeState(String expectedStatus) throws Exception{
		boolean statusMatch = false;
		
		LOGGER.info("Checking XNode state, expected state : " + expectedStatus);
		
		String aStatus = fetchNodeState();
		
		// A reply without de_health gives an empty string, which matches only an expected value of
		// the empty string. A null expectedStatus throws.
		statusMatch = expectedStatus.equals(aStatus);
		
		return statusMatch;
	}
	
	/* (non-Javadoc)
	 * @see com.calvodex.dataengine.controller.connector.netcalls.AdminNetCalls#fetchNodeInfo()
	 */
	@Override
	public JSONObject fetchNodeInfo() throws Exception{
		
		XNodeTcpClient client = null;
		JSONObject jResp = new JSONObject();
		
		try {
			client = new XNodeTcpClient(xnode);
			client.connect();
			
			JSONObject jReq = new JSONObject();
			jReq.put("action", "admin:/xnode_info");
			
			LOGGER.info("XNode REQUEST : " + jReq);
			jResp = client.sendMessage(jReq);
			LOGGER.info("XNode RESPONSE : " + jResp);
			
			checkForError(jResp);
			
			// Only the inner response object is returned, not the envelope that carried it.
			jResp = jResp.getJSONObject("response");
		} finally {
			if(client != null){
				client.disConnect();
			}
		}
		
		return jResp;
	}
	
	/* (non-Javadoc)
	 * @see com.calvodex.dataengine.controller.connector.netcalls.AdminNetCalls#updateSecuritySettings(org.json.JSONObject)
	 */
	@Override
	public JSONObject updateSecuritySettings(JSONObject conf) throws Exception {
		
		XNodeTcpClient client = null;
		JSONObject jResp = new JSONObject();
		
		try {
			client = new XNodeTcpClient(xnode);
			client.connect();
			
			// The action is written into the caller's own conf object, so that object still holds
			// the action key after the call returns.
			conf.put("action", "admin:/update_security_settings");
			
			jResp = client.sendMessage(conf);
			LOGGER.info("XNode RESPONSE : " + jResp);
			
			checkForError(jResp);
			
			jResp = jResp.getJSONObject("response");
		} finally {
			if(client != null){
				client.disConnect();
			}
		}
		
		return jResp;
	}
	
	/* (non-Javadoc)
	 * @see com.calvodex.dataengine.controller.connector.netcalls.AdminNetCalls#shutdownNode()
	 */
	@Override
	public void shutdownNode() throws Exception {
		XNodeTcpClient client = null;
		JSONObject jResp = new JSONObject();
		
		try {
			client = new XNodeTcpClient(xnode);
			client.connect();
			
			JSONObject jReq = new JSONObject();
			jReq.put("action", "admin:/shutdown");
			
			LOGGER.info("XNode REQUEST : " + jReq);
			// The reply is only logged here. checkForError is not called, so an error code in the
			// reply does not raise an exception.
			jResp = client.sendMessage(jReq);
			LOGGER.info("XNode RESPONSE : " + jResp);
			
		} finally {
			if(client != null){
				client.disConnect();
			}
		}
	}
	
	/**
	 * Checks errors in request
	 * 
	 * @param jResp - JSONObject request response
	 * @return true if the response carries no error code, false if the error code is 0
	 * @throws Exception - if errors found in response
	 */
	private boolean checkForError(JSONObject jResp) throws Exception{
		
		boolean errStatus = true;
		int errorCode = 0;
		
		// This check lets callers safely read the response object once this method has returned.
		if(jResp == null || !jResp.has("response")){
			throw new Exception("EXCEPTION while processing request on XNode null/no response received!!");
		}
		
		if(jResp.has("response")){
			jResp = jResp.getJSONObject("response");
			
			
			if(jResp.has("error_code")){
				errorCode = jResp.getInt("error_code");
				
				// A non-zero code throws and uses error_msg as the message when one is present;
				// for example, {"response":{"error_code":3}} throws with "Error Code : 3". A code
				// of 0 returns false, and a reply with no error_code at all returns true without
				// throwing.
				if(errorCode!=0){
					
					if(jResp.has("error_msg")){
						throw new Exception("EXCEPTION while processing request on XNode, Msg : " + jResp.getString("error_msg"));
					}else{
						throw new Exception("EXCEPTION while processing request on XNode, Error Code : " + errorCode);
					}
					
				}else{
					errStatus = false;
				}
			}
		}
		
		return errStatus;
	}

}
