/*
 * Exposes log-forwarding configuration actions as request/response handlers behind a single shared
 * instance. getInstance creates that instance lazily with double-checked locking. Each action
 * turns the request into JSON where it needs input, passes it to the matching static
 * LogForwardConfigHandler method, and writes the returned JSON as the response text. Every action
 * returns null, so its only output is what it writes to the response. Any exception is logged at
 * SEVERE and not passed on to the caller.
 */
package com.calvodex.ads.fw.logforward;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class LogForwardConfigAPI
{
    private static final Logger LOGGER = Logger.getLogger(LogForwardConfigAPI.class.getName());
    
    /**
     * Volatile, so a thread that sees a non-null value on the unlocked first check in getInstance
     * also sees a fully built object.
     */
    private static volatile LogForwardConfigAPI instance = null;

	// Private constructor suppresses  
	// default public constructor 
	private LogForwardConfigAPI() {}

	/**
	 * The outer check skips the lock once the instance exists; only the first callers compete for
	 * the class lock.
	 */
	public static LogForwardConfigAPI getInstance() 
	{
		if (instance == null)
		{
			// To make thread safe 
			synchronized (LogForwardConfigAPI.class) 
			{ 
				// check again as multiple threads 
				// can reach above step 
				if (instance == null) 
				{
					instance = new LogForwardConfigAPI();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Request parameters are turned into a JSON object by JSONUtil, and the handler's status
	 * object is serialized into the response body.
	 */
	public String saveConfig( HttpServletRequest request , HttpServletResponse response )
	{
		try
		{
			JSONObject status = new JSONObject();
			JSONObject requestObj = JSONUtil.convertRequestToJSON(request);
			status = LogForwardConfigHandler.saveConfig(requestObj);
			CommonUtil.setResponseText(response, status.toString());
		}
		catch(Exception e)
		{
			// A failure in conversion, in the handler or in writing is only logged; the caller
			// gets the same null as on success, so the client sees an error only as a missing or
			// partial response body.
			LOGGER.log(Level.SEVERE, "Exception while saving configuraiton", e);
		}
		return null;
	}
   
	public String saveProductConfig(HttpServletRequest request, HttpServletResponse response)
	{
        try
        {
	        JSONObject result = new JSONObject();
	                
	        JSONObject requestObj = JSONUtil
	                .convertRequestToJSON(request);
	        result = LogForwardConfigHandler.saveProductConfig(requestObj);
	        CommonUtil.setResponseText(response,result.toString());
        }
        catch(Exception e)
        {
            LOGGER.log( Level.SEVERE , "Exception while saving product config: " , e );
        }
        return null;
	}

	/**
	 * Reads nothing from the request; the handler call takes no arguments and returns the enabled
	 * configurations of all products.
	 */
	public String getAllProductEnabledConfig(HttpServletRequest request, HttpServletResponse response)
	{
        try
        {
            JSONObject result = new JSONObject();
            result = LogForwardConfigHandler.getAllProductEnabledConfig();
            CommonUtil.setResponseText(response ,result.toString());
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while getting enabled configs: " , e);;
        }
        return null;
	}
	
	/**
	 * Uses the request JSON to select the configuration the handler returns, and writes that
	 * result as the response text.
	 */
	public String fetchConfig (HttpServletRequest request,HttpServletResponse response)
	{
	     try
	      {
	     	 JSONObject result = new JSONObject();
	     	 JSONObject requestObj = JSONUtil.convertRequestToJSON(request);
		     	 result = LogForwardConfigHandler.fetchConfig(requestObj);
		     	 CommonUtil.setResponseText(response,result.toString());
	      	}
	     	catch(Exception e)
	     	{
	          LOGGER.log( Level.SEVERE , "Exception while fetching config: " , e );
	        }     
	    	return null;
	}

	public String fetchProductConfig(HttpServletRequest request,HttpServletResponse response)
	{
        try
        {
            JSONObject result = new JSONObject();
            JSONObject requestObj = JSONUtil.convertRequestToJSON(request);
            result = LogForwardConfigHandler.fetchProductConfig(requestObj);
            CommonUtil.setResponseText(response,result.toString());
        }
        catch(Exception e)
        {
            LOGGER.log( Level.SEVERE , "Exception while fetching product config: " , e );
        }     
		return null;
	}
	
	/**
	 * The handler reads the request JSON and decides whether to enable or disable log forwarding;
	 * this method only relays its result.
	 */
	public String doEnableDisable(HttpServletRequest request,HttpServletResponse response)
	{
		try
		{
			JSONObject result = new JSONObject();
			JSONObject requestObj = JSONUtil.convertRequestToJSON(request);
			result = LogForwardConfigHandler.doEnableDisable(requestObj);
			CommonUtil.setResponseText(response,result.toString());
		}
		catch( Exception e )
		{
			LOGGER.log( Level.SEVERE , "Exception occurred while enabling or disabling LF: " , e );
		}
		
		return null;
	}

	/**
	 * The product-level counterpart of doEnableDisable, with the same request-to-response flow.
	 */
	public String doProductEnableDisable(HttpServletRequest request, HttpServletResponse response)
	{
        try
        {
            JSONObject result = new JSONObject();
            JSONObject requestObj = JSONUtil.convertRequestToJSON(request);
            result = LogForwardConfigHandler.doProductEnableDisable(requestObj);
            CommonUtil.setResponseText(response,result.toString());
        }
        catch( Exception e )
        {
            // The log message is the same as in doEnableDisable, so the stack trace is the way to
            // tell which action failed.
            LOGGER.log( Level.SEVERE , "Exception occurred while enabling or disabling LF: " , e );
        }   
	    return null;
	}

	/**
	 * Ignores the request, like getAllProductEnabledConfig, and writes the handler's JSON verdict
	 * on showing SIEM.
	 */
	public String canShowSIEM(HttpServletRequest request, HttpServletResponse response)
	{
        try
        {
            JSONObject result = new JSONObject();
            result = LogForwardConfigHandler.canShowSIEM();
            CommonUtil.setResponseText(response, result.toString());
        }
        catch( Exception e )
        {
            LOGGER.log( Level.SEVERE , "Exception occurred while checking show SIEM: " , e );
        }
	    return null;
	}
}
