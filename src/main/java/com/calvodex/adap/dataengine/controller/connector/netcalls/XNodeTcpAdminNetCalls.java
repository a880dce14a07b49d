/*
 * Sends admin requests to an XNode over TCP as JSON messages carrying an action key, such as
 * admin:/health or admin:/shutdown. Each method opens its own XNodeTcpClient, connects, sends one
 * request, and disconnects in a finally block, so no connection is shared between calls. Except
 * for shutdown, replies are passed through checkForError. It throws unless the reply wraps a
 * response object whose error code is zero or absent, and callers then unwrap that response
 * object.
 */
package com.calvodex.adap.dataengine.controller.connector.netcalls;

import com.calvodex.adap.dataengine.controller.connector.client.transport.XNodeTcpClient;
import com.calvodex.adap.dataengine.controller.engine.node.XNode;

import java.util.logging.Logger;

import org.json.JSONObject;

public class XNodeTcpAdminNetCalls implements AdminNetCalls 
{

	private XNode xnode;
	private boolean isLiveConnection;
	private XNodeTcpClient xnodeLiveClient;
	
	private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");
	
	public XNodeTcpAdminNetCalls(XNode xnode) 
	{
		this.xnode = xnode;
		isLiveConnection = false;
		
		if(isLiveConnection)
		{
			xnodeLiveClient = new XNodeTcpClient(xnode);	
		}
	}
	
	@Override
	public String fetchNodeState() throws Exception 
	{
		XNodeTcpClient client = null;
		// Stays empty when the response lacks de_health, so verifyNodeState then compares the
		// expected state against an empty string.
		String healthStatus = "";
		

		try 
		{
			
			client = new XNodeTcpClient(xnode);
			
			client.connect();
			
			JSONObject jReq = new JSONObject();
			jReq.put("action", "admin:/health");
			jReq.put("de_health", true);
			
			
			LOGGER.info("XNode REQUEST : "+jReq);
			
			JSONObject jResp = client.sendMessage(jReq);
			
			LOGGER.info("XNode RESPONSE : "+jResp);
			
			// Must run before getJSONObject: it rejects a null reply, or one without a response
			// key, with a descriptive message.
			checkForError(jResp);
			jResp = jResp.getJSONObject("response");
			if(jResp.has("de_health"))
			{
				healthStatus = jResp.getString("de_health");
			}
			
		} 
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
	
			// Disconnect runs whether the request succeeded or threw, so the socket is released in
			// both cases.
			if( client!=null)
			{
				client.disConnect();
			}
			
		}
		
		return healthStatus;
		
		
	}

	@Override
	public boolean verifyNodeState(String eStatus) throws Exception
	{

		boolean statusMatch = false;
		
		LOGGER.info("Checking XNode state, expected state : " + eStatus);
		
		String aStatus = fetchNodeState();
		
		statusMatch = eStatus.equals(aStatus);
		
		return statusMatch;

		
	}
	
	@Override
	public JSONObject fetchNodeInfo() throws Exception
	{
		XNodeTcpClient client = null;
		JSONObject jResp = new JSONObject();

		try
		{
			
			client = new XNodeTcpClient(xnode);
			
			client.connect();
			
			
			JSONObject jReq = new JSONObject();
			jReq.put("action", "admin:/xnode_info");
			
			
			
			LOGGER.info("XNode REQUEST : "+jReq);
			
			jResp = client.sendMessage(jReq);
			
			LOGGER.info("XNode RESPONSE : "+jResp);
			
			checkForError(jResp);
			jResp = jResp.getJSONObject("response");
			

		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
	
			if( client!=null)
			{
				client.disConnect();
			}
			
		}
		
		return jResp;

	}
	

	@Override
	public JSONObject updateSecuritySettings(JSONObject conf) throws Exception
	{
	
		XNodeTcpClient client = null;
		JSONObject jResp = new JSONObject();

		try
		{
			
			client = new XNodeTcpClient(xnode);
			
			client.connect();
			
			// Writes the action key into the caller's conf object itself, so the caller sees that
			// key added after the call.
			conf.put("action", "admin:/update_security_settings");

			jResp = client.sendMessage(conf);
			
			LOGGER.info("XNode RESPONSE : "+jResp);
			
			checkForError(jResp);
			jResp = jResp.getJSONObject("response");
			

		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
	
			if( client!=null)
			{
				client.disConnect();
			}
			
		}
		
		return jResp;
		
	}

	@Override
	public void shutdownNode() throws Exception
	{

		XNodeTcpClient client = null;
		JSONObject jResp = new JSONObject();

		try
		{
			
			client = new XNodeTcpClient(xnode);
			
			client.connect();
			
			
			JSONObject jReq = new JSONObject();
			jReq.put("action", "admin:/shutdown");
			
			
			
			LOGGER.info("XNode REQUEST : "+jReq);
			
			// The shutdown reply is only logged; it is not passed to checkForError, so an error
			// code in it does not throw.
			jResp = client.sendMessage(jReq);
			
			LOGGER.info("XNode RESPONSE : "+jResp);
			
			

		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
	
			if( client!=null)
			{
				client.disConnect();
			}
			
		}
	
	}

	
	/**
	 * Returns false when the response holds error_code 0, and true when it has no error_code at
	 * all. A nonzero code throws, using error_msg when present; for example, a response of
	 * {"response":{"error_code":3}} with no error_msg throws with Error Code : 3.
	 */
	private boolean checkForError(JSONObject jResp) throws Exception
	{
		
		boolean errStatus = true;

		if(jResp!=null && jResp.has("response"))
		{
			if(jResp.has("response"))
			{
				
				jResp = jResp.getJSONObject("response");

				if(jResp.has("error_code"))
				{
					int errorCode = jResp.getInt("error_code");
					
					if(errorCode != 0)
					{
						if(jResp.has("error_msg"))
						{
							throw new Exception("EXCEPTION while processing request on XNode, Msg : "+ jResp.getString("error_msg"));
						}
						else
						{
							throw new Exception("EXCEPTION while processing request on XNode, Error Code : "+errorCode);
						}
					}
					else
					{
						errStatus = false;
					}
				}
				
			}
		}
		else
		{
			// Reached for a null reply and for a reply with no response key.
			throw new Exception("EXCEPTION while processing request on XNode null/no response received!!");
		}
		
		return errStatus;
	}
	
	

}
