/*
 * Backs the apps pane with a lazily created singleton that builds the product lists for the pane
 * page, hands out a security token and checks one. unspecified gets the top and bottom product
 * arrays from the configured AppsPaneProvider and rewrites the running product's entry to point at
 * this server plus the request's redirect_url attribute. It also copies default URLs from session
 * attributes into the request for the page. The token methods write plain text into the response
 * and return null, so no forward follows.
 */
package com.calvodex.ads.fw.appspane;

import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppsPaneAPI {
	
	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * volatile so that the double-checked lock in getInstance hands other threads a fully built
	 * instance.
	 */
	private static volatile AppsPaneAPI instance = null;
	
	public static AppsPaneAPI getInstance(){
		// The unlocked first check keeps the common path free of locking; the second check inside
		// the lock stops two threads from each creating an instance.
		if(instance == null)
		{
			synchronized (AppsPaneAPI.class) 
			{
	            if(instance == null)
	            {
	            	instance = new AppsPaneAPI();
	            }
	        }
		}
		return instance;
	}
	
	public String unspecified(HttpServletRequest request,HttpServletResponse response){
		String forward = "homePage";
		String redirect = null;
		try{
			HttpSession session = request.getSession();
			Boolean isSingleConsoleEnabled = AppsPaneHandler.isSingleConsoleEnabled();
			redirect = (String)request.getAttribute("redirect_url");
			String completeURL = (String)session.getAttribute("completeURL");
			String redirectURL = (String)session.getAttribute("redirectURL");
			String homeURL = (String)session.getAttribute("homeURL");
			// Drops one leading slash, e.g. "/home" becomes "home".
			homeURL = homeURL.startsWith("/") ? homeURL.substring(1) : homeURL  ;
			AppsPaneProvider appsPaneImpl = ADSObjectBuilder.getInstance().getAppsPaneProvider();
			JSONArray topPaneProducts = appsPaneImpl.getTopPaneProducts(request);
			JSONArray bottomPaneProducts = appsPaneImpl.getBottomPaneProducts(request);
			// RELOAD=true skips URL rewriting; with single console on, it forwards to appsPane
			// with AppsPaneReload set, otherwise the forward is null and no page is shown.
			if(request.getParameter("RELOAD") != null && request.getParameter("RELOAD").equals("true")){
				if(isSingleConsoleEnabled){
					request.setAttribute("AppsPaneReload","true");
					forward = "appsPane";
				}
				else{
					forward = null;
				}
			}
			else
			{
				for (int i=0; i<topPaneProducts.length(); i++){
					JSONObject settings 	 = topPaneProducts.getJSONObject(i);   	   	   	 
					String productName 		 = settings.getString("PRODUCT_NAME");
					String urlString 	     = settings.getString("URL");
					if(productName.equals(CommonUtil.getProductName()))
					{
						urlString 		   = request.getRequestURL().toString(); 
						urlString	   	   = urlString.replace(request.getRequestURI(),""); 
						urlString 		   = urlString + redirect;
						settings.put("URL",urlString);
						settings.put("IS_INTEGRATED",true);
						/* For default url when login page open */
						completeURL = (completeURL != null) ? completeURL : urlString;
						/* For user redirect to last visited page of default product */
						redirectURL = (redirectURL != null && !redirectURL.isEmpty()) ? redirectURL : completeURL;
						// Resulting precedence for the redirect is a non-empty session
						// redirectURL, then the session completeURL, then the rebuilt URL.
						request.setAttribute("DEFAULT_PRODUCT_URL",completeURL);
						request.setAttribute("DEFAULT_REDIRECT_URL", redirectURL);
						request.setAttribute("DEFAULT_PRODUCT_NAME",productName);
						request.setAttribute("HOME_URL", homeURL);
						request.setAttribute("PARENT_APP", AppsPaneHandler.getParentApp());
					}
				}
			}
			// The arrays are stored even on RELOAD; the running product's entry has already been
			// modified in place.
			request.setAttribute("TOP_PANE_PRODUCTS", topPaneProducts);
			request.setAttribute("BOTTOM_PANE_PRODUCTS", bottomPaneProducts);
		}
		catch(Exception e){
			// Errors are printed, and the current forward, "homePage" unless a reload changed it,
			// is still returned.
			e.printStackTrace();
		}
		return forward;
	}
	
	public String getSecurityToken(HttpServletRequest request,HttpServletResponse response) {

    	String securityToken = null;
    	try
    	{
    		securityToken = AppsPaneHandler.getSecurityToken(request);
    		// The token is URL-encoded with the platform default charset before it is written.
    		securityToken = URLEncoder.encode(securityToken);
    	}
    	catch(Exception e)
    	{
    		out.log(Level.INFO,"",e);
    	}

        CommonUtil.setResponseText(response, securityToken);
        return null;
    }
	
	public String securityTokenValidator(HttpServletRequest request,HttpServletResponse response) {

        // The reply stays "failed" when reading the parameter or validating it throws; otherwise
        // it is whatever the handler returns.
        String status = "failed";
        try
        {
            String securityToken = request.getParameter("ADS_SECURITY_TOKEN");
            status = AppsPaneHandler.validateSecurityToken(securityToken);
        }
        catch(Exception e)
        {
            out.log(Level.INFO,"",e);
        }
        CommonUtil.setResponseText(response,status);
        return null;
    }

}
