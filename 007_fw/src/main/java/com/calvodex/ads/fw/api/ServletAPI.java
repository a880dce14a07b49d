/*
 * Dispatches GET and POST requests to handler classes found by reflection, using a JSON map from
 * request path to handler descriptions that init loads once into static fields. processRequest
 * normalizes the path, getMappingInfo picks an entry (directly, or among several by a request
 * parameter), and createInstance resolves the class's getInstance result and the named method and
 * stores both in that entry. The handler is then invoked with the request and response; if it
 * returns a value and a forward helper was loaded, the helper maps it to a URL the request is
 * forwarded to. init must run before any request, since both static fields are filled there.
 */
package com.calvodex.ads.fw.api;

import com.calvodex.ads.fw.servlet.ServletForwardInterface;
import com.calvodex.ads.fw.util.ADSObjectBuilder;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServletAPI extends HttpServlet{
	private static final Logger CLIENT_LOGGER = Logger.getLogger("ClientLogger");
	/**
	 * Maps a normalized path to either one entry object or an array of entries told apart by
	 * MTCALL_NAME and MTCALL_VALUE; being static, it is shared by every servlet instance.
	 */
	protected static JSONObject apiMapping = new JSONObject();
	private static ServletForwardInterface servletForwardImplClass = null;
	
	@Override
	public void init() {
		try
		{
			apiMapping = RestAPIUtil.getServletAPIClass();
			// If only this call throws, the map is already loaded but the forward helper stays
			// null, so handler results are never forwarded.
			servletForwardImplClass = ADSObjectBuilder.getInstance().getServletForwardImpl();
		}
		catch(Exception e)
		{			
			CLIENT_LOGGER.log(Level.SEVERE, "Exception while initialing ServletAPI map",e);
		}
	}
	
	@Override
	protected void doPut(HttpServletRequest request , HttpServletResponse response){
		
	}
	
	@Override
	protected void doDelete(HttpServletRequest request , HttpServletResponse response){
		
	}
	
	@Override
	protected void doGet( HttpServletRequest request, HttpServletResponse response ) {
		processRequest(request,response);
	}
	
	@Override
	protected void doPost( HttpServletRequest request, HttpServletResponse response ) {
		processRequest(request,response);
	}
	
	protected static  JSONObject createInstance(JSONObject mappingInfo){
		try{
			String className = mappingInfo.getString("SERVLET_CLASS_NAME");
			String methodName = mappingInfo.getString("MTCALL_VALUE");
			
			Class<?> caller = Class.forName( className );
			Class<?>[] argTypes = new Class[]{};
			// getInstance is looked up with no parameters and invoked as a static method, for
			// which the object argument passed to invoke is ignored.
			Method getInstanceMethod = caller.getMethod( "getInstance", argTypes );
			Object obj = getInstanceMethod.invoke( caller );
			
			// The handler signature depends on isJSONAPIServlet: a single JSONObject parameter,
			// otherwise the request and response pair; optBoolean yields false when the flag is
			// absent.
			if(mappingInfo.optBoolean("isJSONAPIServlet"))
			{
				argTypes = new Class[]{JSONObject.class};				
			}
			else
			{
				argTypes = new Class[]{HttpServletRequest.class,HttpServletResponse.class};
			}
			Method executionMethod = caller.getMethod( methodName, argTypes);
			
			// Storing the instance and Method in the entry lets processRequest skip this
			// reflection whenever an entry already has CLASS_INSTANCE; on failure nothing is
			// stored and the entry is returned as it came.
			mappingInfo.put("CLASS_INSTANCE",obj);
			mappingInfo.put("METHOD_INSTANCE",executionMethod);
			
		}catch(Exception e){
			CLIENT_LOGGER.log(Level.INFO, "Exception while creating instance for the requested URL "+e);
		}
		return mappingInfo;
	}
	
	private void processRequest( HttpServletRequest request, HttpServletResponse response ) {
		try {
			request.setCharacterEncoding("UTF-8");
			// An includedURL request attribute, when set, is routed instead of the request URI.
			String urlPath = (request.getAttribute("includedURL") != null)?((String)request.getAttribute("includedURL")):request.getRequestURI();
			
			String contextPath = (request.getContextPath() != null)?request.getContextPath():"";
			// Example: URI /app//api/list with context path /app becomes //api/list, then
			// /api/list once double slashes are collapsed.
			urlPath = urlPath.replaceFirst(contextPath,"");
			urlPath = urlPath.replaceAll("//", "/");
			JSONObject mappingInfo = getMappingInfo(urlPath,request);
			
			if(mappingInfo.length() != 0){
				
				mappingInfo = (!mappingInfo.has("CLASS_INSTANCE"))? createInstance(mappingInfo):mappingInfo;
				Object obj = mappingInfo.get("CLASS_INSTANCE");
				Method executionMethod = (Method) mappingInfo.get("METHOD_INSTANCE");
				
				CLIENT_LOGGER.log(Level.FINE, "Accessing URL: {0}, Class: {1}, Method : {2}", new String[]{urlPath,obj.getClass().getName(),executionMethod.getName()});
								
				Object forward = executionMethod.invoke( obj, request, response );				
				// Forwarding needs a non-null return value, a loaded forward helper and an
				// uncommitted response; the value is cast to String, so any other type throws and
				// is logged by the catch below.
				if(forward != null && servletForwardImplClass != null && !response.isCommitted())
				{
					String forwardString = (String)forward;
					String forwardUrl = servletForwardImplClass.getforwardURL(urlPath,forwardString);					
					if(forwardUrl != null)
					{
						getServletContext().getRequestDispatcher(forwardUrl).forward(request,response);				
					}
				}
			}else{
				CLIENT_LOGGER.log(Level.INFO,"ServletAPI unavailable for "+urlPath);
			}
		}catch(Exception ex){
			CLIENT_LOGGER.log(Level.SEVERE,  "Exception while executing ServletAPI ",ex.getMessage());
		}
	}
	
	private JSONObject getMappingInfo(String  urlPath , HttpServletRequest request) throws JSONException
	{
		JSONObject mappingInfos = new JSONObject();
		
		// JSONObject.get throws for a path with no entry, so an unknown path ends in the SEVERE
		// log rather than the unavailable message.
		if(apiMapping.get(urlPath) instanceof JSONObject){
			return apiMapping.getJSONObject(urlPath);
		}
		
		JSONArray mappingArray = apiMapping.getJSONArray(urlPath);
		for(int i=0;i<mappingArray.length();i++){
			mappingInfos = mappingArray.getJSONObject(i);
			// First pass: an entry wins when the request parameter named by its MTCALL_NAME equals
			// its MTCALL_VALUE, e.g. action=save picks the entry with MTCALL_NAME action and
			// MTCALL_VALUE save.
			if (mappingInfos.has("MTCALL_NAME")) {
				String mTCallValue = request.getParameter(mappingInfos.getString("MTCALL_NAME"));
				if (mTCallValue != null && mTCallValue.equals(mappingInfos.getString("MTCALL_VALUE"))) {
					return  mappingInfos;
				}
			}
		} 
		
		// No mapping matched the request parameter; fall back to the "unspecified" entry
		for(int i=0;i<mappingArray.length();i++){
			mappingInfos = mappingArray.getJSONObject(i);
			if( mappingInfos.has("MTCALL_NAME")){
				String mTCallValue = "unspecified";
				if(mTCallValue.equals(mappingInfos.getString("MTCALL_VALUE"))){
					return mappingInfos;
				}
			}
		}
		
		
		// An empty object tells processRequest that nothing matched.
		return new JSONObject();
		
	}

}
