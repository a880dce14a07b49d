/*
 * Serves database-sync events over HTTP. fetchEvents reads PRODUCT_NAME and LAST_EVENT_ID and can
 * first force DBSyncModulesContainer to publish its modules. It then resolves the product id, asks
 * the container's distributor for the events and prints the JSON array. synchronizeNow runs one
 * DBSynchronizer pass and prints the events it returns. Callers share one lazily built instance,
 * failures are logged rather than rethrown, and both methods return null.
 */
package com.calvodex.ads.fw.dbsync;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

public class DistributionAPI {
	private static Logger out = Logger.getLogger("ADSDBSyncLogger");
	/**
	 * volatile lets a thread that skips the lock in getInstance see a fully built instance under
	 * the double-checked locking.
	 */
	private static volatile DistributionAPI instance = null;
	
	private DistributionAPI() {
		
	}
	
	public static DistributionAPI getInstance() {
		if(instance == null){
			synchronized(DistributionAPI.class){
				if(instance == null)
					instance = new DistributionAPI();
			}
		}
		return instance;
	}
	
	public String fetchEvents(HttpServletRequest request,HttpServletResponse response)
	{
		try
		{
			String productName = request.getParameter("PRODUCT_NAME");
			String lastEventId = request.getParameter("LAST_EVENT_ID");
			String forcePublish = request.getParameter("FORCE_PUBLISH");
			// Only the value true, in any case, forces a publish; a null or any other value skips
			// it.
			if(forcePublish != null && forcePublish.equalsIgnoreCase("true")){
				DBSyncModulesContainer.forcePublishModules();
			}
			Long productId = CommonUtil.getProductId(productName);
			Distributor distributor = DBSyncModulesContainer.getDistributor();
			// With no distributor registered, the reply is an empty array, printed as [].
			JSONArray toBeDistributedEvents = distributor != null ? distributor.fetchEvents(productId, lastEventId) : new JSONArray();
			response.setContentType("text/html");
			PrintWriter out = response.getWriter();
			out.println(toBeDistributedEvents);
			out.flush();
		}
		catch(Exception e)
		{
			// The PrintWriter named out exists only inside the try block, so out here is the
			// static logger.
			out.log(Level.INFO," ", e);
		}
		return null;
	}
	
	public String synchronizeNow(HttpServletRequest request,HttpServletResponse response)
	{
		try 
		{
			DBSynchronizer synchronizer = new DBSynchronizer();
			JSONArray events = synchronizer.synchronize();
			response.setContentType("text/html");
			PrintWriter out = response.getWriter();
			out.println(events.toString());
			out.flush();
		} 
		catch (Exception e) 
		{
			try
			{
				response.setContentType("text/html");
				PrintWriter out = response.getWriter();
				// On failure the exception message becomes the response body instead of an event
				// array.
				out.println(e.getMessage());
				out.flush();
			}
			catch(Exception ex)
			{
				out.log(Level.INFO," ", e);
			}
			out.log(Level.INFO," ", e);
		}
		return null;
	}
}
