/*
 * Turns servlet requests into JSON objects, builds JSON:API-style resource, error and pagination
 * objects, and writes them back with the JSON:API media type. getURLPath and getFormattedAPIURL
 * turn a request URI into the keys used by JSONAPIServlet's mapping, with numeric or text ids
 * replaced by "{id}". getFormattedAPIURL reads that mapping through JSONAPIServlet.getApiMapping,
 * so it may trigger the mapping's lazy build.
 */
package com.calvodex.ads.fw.api;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONAPIUtil extends JSONAPIConstants
{
    private static Logger logger = Logger.getLogger(JSONAPIUtil.class.getName());
    
    /**
     * For GET, the query parameters become string values. For any other method, the whole body
     * must be one JSON object: an empty body gives an empty object, and malformed text or a
     * top-level array throws.
     */
    public static JSONObject getRequest(HttpServletRequest request) throws Exception
    {
    	if (request.getMethod().toUpperCase().equals("GET"))
    	{
    		JSONObject req = new JSONObject();
        	
        	try 
        	{
        		Enumeration<String> parameterNames = request.getParameterNames();
        		
        		while(parameterNames.hasMoreElements())
        		{
        			String parameterName = parameterNames.nextElement();
        			// getParameter keeps only the first value of a repeated parameter.
        			req.put(parameterName, request.getParameter(parameterName));
        		}
        	}
        	catch (Exception e)
        	{
        		logger.log(Level.SEVERE," ",e);
        	}

        	return req;
    	}

    	StringBuffer jb = new StringBuffer();
        String line = null;
        
        try 
        {
            BufferedReader reader = request.getReader();
            
            // readLine drops line terminators, so body lines are joined with nothing between them.
            // A read failure is logged, and whatever was read before it is still parsed.
            while ((line = reader.readLine()) != null)
            {
                jb.append(line);
            }
        } 
        catch (Exception e) 
        { 
        	logger.log(Level.SEVERE, e.getMessage(), e); 
        }
        
        if(jb.length()>0)
        {
        	return new JSONObject(jb.toString());
        }
        else
        {
        	return new JSONObject();
        }
    }

    public static JSONObject getResourceObject(String type, String id , JSONObject attributes)
            throws Exception
        {
            return getResourceObject(type, id, attributes, null);
        }

    public static JSONObject getResourceObject(String type, String id , JSONObject attributes, JSONObject relationships)
    throws Exception
    {
    	JSONObject data = new JSONObject();

    	// org.json does not store a null value, so absent parts leave no key. For example,
    	// getResourceObject(null, "42") gives {"id":"42"}, which is the form JSONAPIServlet puts
    	// under "data".
    	data.put("type", type);
    	data.put("id", id);
    	data.put("attributes", attributes);
    	data.put("relationships", relationships);
    	
        return data;
    }

    public static JSONObject getResourceObject(JSONObject data) throws Exception
    {
    	JSONObject resObj = new JSONObject();
    	resObj.put("data", data);
    	
        return resObj;
    }
    
    public static JSONObject getResourceObject(JSONArray data) throws Exception
    {
    	JSONObject resObj = new JSONObject();
    	resObj.put("data", data);
    	
        return resObj;
    }
    
    public static JSONObject getResourceObject(JSONArray data, JSONObject meta) throws Exception
    {
    	JSONObject resObj = new JSONObject();
    	resObj.put("data", data);
    	resObj.put("meta", meta);
    	
        return resObj;
    }
    
    public static JSONObject getResourceIdentifierObject(String type, String id) throws Exception
    {
    	return getResourceObject(type, id, null, null);
    }

    public static JSONObject getResourceObject(String type, String id) throws Exception
    {
    	return getResourceObject(type, id, null, null);
    }
  
    public static JSONObject getErrorObject(String errMsg) throws Exception
    {
    	JSONObject errObj = new JSONObject();
    	errObj.put("detail", errMsg);
    	// The pointer refers to the whole resource, unlike the attribute form below. This overload
    	// throws JSONException, while getBaseErrorObject builds the same object but logs the
    	// exception instead.
    	errObj.put("source", new JSONObject().put("pointer", DATA_PATH));
    	
    	return errObj;
    }

    public static JSONObject getErrorObject(String attr, String errMsg)
    {
    	JSONObject errObj = new JSONObject();
    	try
    	{
    		errObj.put("detail", errMsg);
        	// attr is appended directly to the attributes path, so it must already be in pointer
        	// form.
        	errObj.put("source", new JSONObject().put("pointer", DATA_ATTRIBUTES_PATH + attr));
    	}
    	catch(Exception e)
    	{
    		logger.log(Level.INFO, e.getMessage(), e);
    	}
    	
    	return errObj;
    }

    public static JSONObject getErrorObject(JSONArray errorArray) throws Exception
    {
    	JSONObject resObj = new JSONObject();
    	resObj.put("errors", errorArray);
    	
        return resObj;
    }
    
    public static JSONObject getBaseErrorObject(String errMsg)
    {
    	JSONObject errObj = new JSONObject();
    	try
    	{
    		errObj.put("detail", errMsg);
        	errObj.put("source", new JSONObject().put("pointer", DATA_PATH));
    	}
    	catch (JSONException e)
    	{
    		logger.log(Level.INFO, e.getMessage(), e);
    	}
    	
    	return errObj;
    }

    public static JSONObject getPaginationMeta(JSONObject meta, Integer page_number, Integer page_size, Integer totalCount)
    {
    	try
    	{
    		// page_number counts from 1, and null arguments fail with an unboxing
    		// NullPointerException, which is not caught. Example: page 2, size 10, total 25 gives
    		// NEXT 3, PREV 1, LAST 3.0, START_INDEX 11, END_INDEX 20. On page 3 the test 30>=25
    		// holds, so NEXT is left out and END_INDEX is 25.
    		Boolean atLastPage = (page_number*page_size)>=totalCount;
    		
    		meta.put("FIRST", 1);
    		meta.put("NEXT", atLastPage ? null : page_number+1);
    		meta.put("PREV", page_number>1 ? page_number-1: null);
    		// An empty result still reports one page. START_INDEX on page 1 is then 0.
    		meta.put("LAST", totalCount==0 ? 1.0 : Math.ceil(totalCount/(double)page_size)); 
    		meta.put("TOTAL", totalCount);
    		meta.put("START_INDEX", ((page_number-1) * page_size) + (totalCount==0? 0 : 1));
    		meta.put("END_INDEX", (page_number*page_size)>totalCount? totalCount : page_number*page_size);
    	}
    	catch(JSONException e)
    	{
    		logger.log(Level.SEVERE, " ", e);
    	}
    	
    	return meta;
    }
    
    public static JSONObject getPaginationMeta(JSONObject meta, Integer page_number, Integer page_size, Long totalCount)
    {
    	try
    	{
    		// Same rules as the Integer overload, with TOTAL stored as a Long.
    		Boolean atLastPage = (page_number*page_size)>=totalCount;
    		
    		meta.put("FIRST", 1);
    		meta.put("NEXT", atLastPage ? null : page_number+1);
    		meta.put("PREV", page_number>1 ? page_number-1: null);
    		meta.put("LAST", totalCount==0L ? 1.0 : Math.ceil(totalCount/(double)page_size)); 
    		meta.put("TOTAL", totalCount);
    		meta.put("START_INDEX", ((page_number-1) * page_size) + (totalCount==0? 0 : 1));
    		meta.put("END_INDEX", (page_number*page_size)>totalCount? totalCount : page_number*page_size);
    	}
    	catch(JSONException e)
    	{
    		logger.log(Level.SEVERE, " ", e);
    	}
    	
    	return meta;
    }
    
    public static void setResponseJSON(HttpServletResponse response, JSONObject resp) 
    {
    	try 
    	{
        	// Closing the writer commits the response, so nothing can be added afterward.
        	response.setContentType("application/vnd.api+json");
        	response.setCharacterEncoding("UTF-8");
    		PrintWriter out = response.getWriter();
            out.println(resp.toString());
            out.close();
    	}
    	catch(Exception e)
    	{
    		logger.log(Level.SEVERE, " ", e);
    	}
    }
    
    public static String getFormattedAPIURL(HttpServletRequest request)
    {
    	String urlPath = getURLPath(request);
    	// Must match the templating in JSONAPIServlet.processRequest, or the keys will differ. For
    	// example, "/users/42" becomes "/users/{id}" and "/users/42/reset" becomes
    	// "/users/{id}/reset".
    	if(urlPath.matches(".+\\d+$"))
    	{
    		urlPath = urlPath.replaceFirst("\\d+$", "{id}");
    	}
    	else if(urlPath.matches(".+\\/\\d+\\/.+"))
    	{
    		urlPath = urlPath.replaceFirst("\\/\\d+\\/", "/{id}/");
    	}
    	
    	// A path that is already a mapping key is kept. Otherwise the last segment is treated as a
    	// text id, so an unmapped "/domains/a.com" becomes "/domains/{id}".
    	if(! JSONAPIServlet.getApiMapping().has(urlPath) && urlPath.matches(".+\\/[\\w.]+"))
    	{
    		urlPath = urlPath.replaceFirst("(.+\\/)([\\w.]+)", "$1{id}");
    	}
    	
    	return urlPath;
    }
    
    public static String getURLPath(HttpServletRequest request) 
    {
    	String urlPath = request.getRequestURI();
        String contextPath = (request.getContextPath()!=null? request.getContextPath(): "");
        // replaceFirst reads the context path as a regular expression and removes its first match
        // wherever it occurs, not only at the start. An empty context path leaves the URI
        // unchanged.
        urlPath = urlPath.replaceFirst(contextPath, "");
        
        return urlPath;
    }
}
