package com.calvodex.ads.fw.common.agent;

import org.json.JSONObject;

/**
 * Interface contains the Abstract method that needs to be implemented in the agent.
 */
public interface AgentAdapter {
	
	/**
	 * Sends a message to the domain.
	 *
	 * @param agentID the agent id
	 * @param msgType the msg type
	 * @param msgObj the msg obj
	 * @param timeout the timeout
	 * @return the JSON object
	 */
	JSONObject sendMessageToDomain(Long agentID, String msgType, Object msgObj, Integer timeout);
	
	/**
	 * Sets the msg data.
	 *
	 * @param agentID the agent id
	 * @param msgData the msg data
	 */
	void setMsgData(Long agentID, Object msgData);
	
	/**
	 * Gets the msg data.
	 *
	 * @param agentID the agent id
	 * @return the msg data
	 */
	Object getMsgData(Long agentID);
	
	/**
	 * Check agent running.
	 *
	 * @param agentID the agent id
	 * @return true, if successful
	 */
	boolean isAgentRunning(Long agentID);
	

}
