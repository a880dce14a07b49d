/*
 * Static helpers that each wrap one AjaxMessageObject in an AjaxResponse and return its text. If
 * anything throws, they log a warning and return null instead. Error and success payloads are
 * Hashtables, so they serialize as JSON objects whose objType is overridden to "error" or
 * "success". Other helpers write strings to servlet responses and turn lists of Hashtables into
 * JSON arrays.
 */
package com.adventnet.sym.adsm.common.webclient.util.ajax;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AjaxUtil {

	private static final Logger LOGGER = Logger.getLogger(AjaxUtil.class.getName());
	
	
	public static String getResponse(String module, Object obj) {
		try{
			AjaxResponse ajr = new AjaxResponse();
			ajr.add(new AjaxMessageObject(module, obj));
			return ajr.toString();
		}catch(Exception e){
			LOGGER.warning("Exception in getResponse = " + e.getMessage());
			return null;
		}		
	}
	
	/**
	 * Here the type is the last argument, while it is the second argument of the AjaxMessageObject
	 * constructor this calls.
	 */
	public static String getResponse(String module, Object obj, String type) {
		try{
			AjaxResponse ajr = new AjaxResponse();
			ajr.add(new AjaxMessageObject(module, type, obj));
			return ajr.toString();
		}catch(Exception e){
			LOGGER.warning("Exception in getResponse for type = " + e.getMessage());
			return null;
		}		
	}
	
	public static String getErrorResponse(String module, String errorMsg, Exception exp) {
		try{
			Hashtable error = new Hashtable();
			// Hashtable rejects null values, so a null errorMsg throws here and the method returns
			// null.
			error.put("errorMessage", errorMsg);
			// exp must be non-null. A null exp throws inside the try, and the method returns null.
			if (exp.getMessage() != null) {
				error.put("exception", exp.getMessage());
			}
			AjaxResponse ajr = new AjaxResponse();
			ajr.add(new AjaxMessageObject(module, "error", error));
			return ajr.toString();
		}catch(Exception e){
			LOGGER.warning("Exception in getErrorResponse of string = " + e.getMessage());
			return null;
		}
		
	}
	
	/**
	 * Same as the String variant, but errorMsg can be any value that the JSONObject map
	 * constructor can wrap, such as a nested collection.
	 */
	public static String getErrorResponse(String module, Object errorMsg, Exception exp) {
		try{
			Hashtable error = new Hashtable();
			error.put("errorMessage", errorMsg);
			if (exp.getMessage() != null) {
				error.put("exception", exp.getMessage());
			}
			AjaxResponse ajr = new AjaxResponse();
			ajr.add(new AjaxMessageObject(module, "error", error));
			return ajr.toString();
		}catch(Exception e){
			LOGGER.warning("Exception in getErrorResponse of Object = " + e.getMessage());
			return null;
		}
		
	}
	
	public static String getSuccessResponse(String module, String message) {
		try{
			Hashtable msg = new Hashtable();
			// A null message makes Hashtable.put throw, so the method returns null.
			msg.put("message", message);
			AjaxResponse ajr = new AjaxResponse();
			ajr.add(new AjaxMessageObject(module, "success", msg));
			return ajr.toString();
		}catch(Exception e){
			LOGGER.warning("Exception in getSuccessResponse = " + e.getMessage());
			return null;
		}
	}
	
	public static boolean writeResponse(HttpServletResponse response, String str)
	{
		try {
			// Any failure while getting or printing to the output stream is reported as false.
			response.getOutputStream().print(str);
		} catch (Exception exp) {
			return false;
		}
		return true;
	}
	
	public static boolean writeJsonResponse(HttpServletResponse response, String str)
	{
		try {
			// The content type is set before the body is written, because headers can no longer
			// change once the response has been committed.
			response.setContentType("application/json");
			writeResponse(response, str);
		} catch (Exception exp) {
			return false;
		}
		return true;
	}
	
	/**
	 * Copies each Hashtable key by key into a new JSONObject. Keys must be Strings. Any exception
	 * ends the loop silently, and the array is returned with the objects built so far.
	 */
	public static JSONArray getJsonArrayFromList(ArrayList<Hashtable> hashTableOfList){
		JSONArray jsonArray = new JSONArray();
		try{
			for(Hashtable hash:hashTableOfList){
				Enumeration enumeration = hash.keys();
				
				JSONObject jsonObject = new JSONObject();
				while (enumeration.hasMoreElements()) {
					String key = (String) enumeration.nextElement();
					jsonObject.put(key, hash.get(key));
				}
				
				jsonArray.put(jsonObject);	
			} 
		}catch(Exception e){
			
		}
		return jsonArray;
	}
}
