/*
 * Singleton that serves the Elasticsearch cluster admin requests arriving as servlet calls. Most
 * handlers set a JSON content type, parse the "req" request parameter as a JSON object, pass it to
 * ESClusterDetails, ESClusterActions, ESRepositoryMigration or ClusterHandler, and print the
 * result to the response writer. The instance holds no per-request state, so one object can serve
 * concurrent requests. Every handler catches any exception and logs it to LogWriter.elasticsearch
 * without writing a body, so a failed call returns an empty response.
 */
package com.calvodex.rmp.es.cluster;

import com.calvodex.ads.fw.onpremise.elasticsearch.cluster.ClusterHandler;
import com.calvodex.rmp.admin.ESRepositoryMigration;
import com.calvodex.rmp.common.LogWriter;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ESClusterClient
{
	private static Logger out = Logger.getLogger("es");

	/**
	 * Volatile is needed for the double-checked locking in getInstance, so another thread never
	 * sees a reference before construction finishes.
	 */
	private static volatile ESClusterClient instance = null;
	
	/**
	 * Private so getInstance is the only way to obtain an object.
	 */
	private ESClusterClient()
	{
		
	}
	
	/**
	 * The first null check skips locking once the instance exists; only the first callers contend
	 * for the class lock.
	 */
	public static ESClusterClient getInstance()
	{
		if(instance == null)
		{
			synchronized (ESClusterClient.class) 
			{
				// Rechecked under the lock because another thread may have created the instance
				// between the outer check and acquiring the lock.
				if (instance == null) 
				{
					instance = new ESClusterClient();
		        }
			}			
		}
		return instance;
	}
	
	public void getConfiguredNodes(HttpServletRequest request, HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			// The parameter is URL-decoded as UTF-8 before JSON parsing; a missing "req" makes
			// decode throw, which ends in the catch below with no output.
			JSONObject reqDetails = new JSONObject(java.net.URLDecoder.decode(request.getParameter("req"), "utf-8"));
			
			JSONArray nodes = null;
			// A request naming a NODE_NAME takes the two-argument lookup with true; any other
			// request takes the no-argument lookup.
			if(reqDetails.has("NODE_NAME"))
			{
				nodes = ESClusterDetails.getConfiguredNodes(reqDetails, true);
			}
			else
			{
				nodes = ESClusterDetails.getConfiguredNodes();
			}
			
			// Notifications are reset after the node lookup and before the reply, so a failure
			// here also suppresses the node list.
			ESClusterHealthCheck.setNotifications();
			
			resp.getWriter().print(nodes.toString());
		}
		catch (Exception ex)
		{
			// Nothing is written to the response here, so the client receives an empty body.
			LogWriter.elasticsearch.severe("Exception in getting Node details : "+LogWriter.getStackTrace(ex));
		}
	}
	
	public void refreshConfiguredNodes(HttpServletRequest request, HttpServletResponse resp)
	{
		try
		{
			// The returned node list is discarded; "Success" is printed only when neither this
			// call nor setNotifications throws.
			ESClusterDetails.getConfiguredNodes();
			ESClusterHealthCheck.setNotifications();
			
			resp.getWriter().print("Success");
		}
		catch (Exception ex)
		{
			LogWriter.elasticsearch.severe("Exception in getting Node details : "+LogWriter.getStackTrace(ex));
		}
	}
	
	public void getMigrationDetails(HttpServletRequest request, HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject reqDetails = new JSONObject(java.net.URLDecoder.decode(request.getParameter("req"), "utf-8"));
			
			JSONObject migrationTableDetails = ESRepositoryMigration.getDataMoveHistory(reqDetails);		
			resp.getWriter().print(migrationTableDetails);
		}
		catch (Exception ex)
		{
			LogWriter.elasticsearch.severe("Exception in getting migration details : " + LogWriter.getStackTrace(ex));
		}
	}
	
	public void getESRepositories(HttpServletRequest request, HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject reqDetails = new JSONObject(java.net.URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// getBoolean throws when includeDeleted is absent, so that key is required, while
			// getLiveStats is optional and defaults to false.
			boolean includeDeleted = reqDetails.getBoolean("includeDeleted");
			JSONObject nodes = ESClusterDetails.getESRepositories(includeDeleted, reqDetails.has("getLiveStats") ? reqDetails.getBoolean("getLiveStats") : false);
			resp.getWriter().print(nodes.toString());
		}
		catch (Exception ex)
		{
			LogWriter.elasticsearch.severe("Exception in getting getESRepositories : "+LogWriter.getStackTrace(ex));
		}
	}
	
	public void getESDataPaths(HttpServletRequest request, HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject reqDetails = new JSONObject(java.net.URLDecoder.decode(request.getParameter("req"), "utf-8"));
			boolean includeDeleted = reqDetails.getBoolean("includeDeleted");
			
			// Makes the same repository lookup as getESRepositories, so both handlers return the
			// same JSON for the same request.
			JSONObject nodes = ESClusterDetails.getESRepositories(includeDeleted, reqDetails.has("getLiveStats") ? reqDetails.getBoolean("getLiveStats") : false);
			
			resp.getWriter().print(nodes.toString());
		}
		catch (Exception ex)
		{
			LogWriter.elasticsearch.severe("Exception in getting getESRepositories : "+LogWriter.getStackTrace(ex));
		}
	}
	
	public void configureNode(HttpServletRequest request, HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			// Unlike most handlers, the parameter is parsed without URL decoding, so it must
			// arrive as plain JSON text.
			JSONObject nodeDetails = new JSONObject(request.getParameter("req"));
			
			// Whatever JSON ClusterHandler returns is sent back unchanged.
			JSONObject status = ClusterHandler.validateRequest(nodeDetails);

			resp.getWriter().print(status.toString());
		}
		catch (Exception ex)
		{
			LogWriter.elasticsearch.severe("Exception in configure Node : "+LogWriter.getStackTrace(ex));
		}
	}
	
	public void refreshNode(HttpServletRequest request, HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject nodeDetails = new JSONObject(request.getParameter("req"));
			
			// Passes true with the node details; the resulting JSON is written back as-is.
			JSONObject response = ESClusterDetails.updateRepositoryUsage(nodeDetails, true);
			
			resp.getWriter().print(response.toString());
		}
		catch (Exception ex)
		{
			LogWriter.elasticsearch.severe("Exception in configure Node : "+LogWriter.getStackTrace(ex));
		}
	}
	
	public void getClusterSettings(HttpServletRequest request, HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			
			JSONObject settings = ESClusterDetails.getClusterSettings();
			resp.getWriter().print(settings.toString());
		}
		catch (Exception ex)
		{
			LogWriter.elasticsearch.severe("Exception in getClusterSettings : " + LogWriter.getStackTrace(ex));
		}
	}
	
	public void updateNotificationSettings(HttpServletRequest request, HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(java.net.URLDecoder.decode(request.getParameter("req"),"utf-8"));
			// The action's result is wrapped under "status", for example {"status": value}.
			JSONObject status = new JSONObject().put("status", ESClusterActions.updateNotificationSettings(params));
			
			resp.getWriter().print(status.toString());
		}
		catch (Exception ex)
		{
			LogWriter.elasticsearch.severe("Exception in updateNotificationSettings : "+LogWriter.getStackTrace(ex));
		}
	}
	
	public void getRunningNodesCount(HttpServletRequest request, HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject runningNodes = ESClusterDetails.getRunningNodesCount();
			resp.getWriter().print(runningNodes.toString());
		}
		catch (Exception ex)
		{
			LogWriter.elasticsearch.severe("Exception in getRunningNodesCount : "+LogWriter.getStackTrace(ex));
		}
	}
	
	public void getRunningMigrationsCount(HttpServletRequest request, HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			// moduleId must be present and an integer, or getInt throws and nothing is returned.
			JSONObject req = new JSONObject(java.net.URLDecoder.decode(request.getParameter("req"), "utf-8"));

			// Only the length of the running-migrations array is reported, for example three
			// running entries give {"count":3}.
			JSONObject runningMigrationsCount = new JSONObject().put("count", ESRepositoryMigration.getRunningMigrations(req.getInt("moduleId")).length());
			resp.getWriter().print(runningMigrationsCount.toString());
		}
		catch (Exception ex)
		{
			LogWriter.elasticsearch.severe("Exception in getRunningMigrationsCount : "+LogWriter.getStackTrace(ex));
		}
	}
}
