/*
 * Prepares the apps pane page and serves its small helper requests. unspecified reads the homeURL,
 * completeURL and redirectURL values that AppsPaneFilter stores in the session. It also rewrites
 * the current product's entry among the top pane products to point back at this server. It then
 * loads the pane lists, silent-load settings, jump-to products and logo path into request
 * attributes before returning a view name. The other three methods answer in plain text through
 * CommonUtil.setResponseText: a URL-encoded security token, the result of validating one, and the
 * status of saving a new pane order.
 */
package com.calvodex.ads.fw.appspane;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.onpremise.util.ProxyUtil;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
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
     * Lazily created shared instance; volatile for the double-checked locking in getInstance.
     */
    private static volatile AppsPaneAPI instance = null; 

    public static AppsPaneAPI getInstance() {
        if (instance == null) {
            synchronized (AppsPaneAPI.class) {
                if (instance == null) {
                    instance = new AppsPaneAPI();
                }
            }
        }
        return instance;
    }
	
    public String unspecified(HttpServletRequest request, 
 		   HttpServletResponse response) {
         
         // View name returned to the caller: homePage by default, appsPane or null on a reload.
         String forward = "homePage";
         String redirect = null;
         try {
             HttpSession session  = request.getSession();	
             Boolean isSingleConsoleEnabled = AppsPaneHandler.isSingleConsoleEnabled();
             // Request attribute appended below to this product's rebuilt base URL.
             redirect = (String) request.getAttribute("redirect_url");
             String completeURL = (String) session.getAttribute("completeURL");
             String redirectURL = (String) session.getAttribute("redirectURL");
             String homeURL = (String) session.getAttribute("homeURL");
             // homeURL is stored by AppsPaneFilter from its APPSPANE_HOMEPAGE_URL setting; a
             // leading slash is dropped, so "/apps/home.do" becomes "apps/home.do". If the
             // attribute is missing this throws, and the catch returns homePage with no attributes
             // set.
             homeURL = homeURL.startsWith("/")?homeURL.substring(1):homeURL;
             AppsPaneProvider appsPaneImpl = ADSObjectBuilder.getInstance().getAppsPaneProvider();
             JSONArray topPaneProducts = appsPaneImpl.getTopPaneProducts(request);
             JSONArray bottomPaneProducts =appsPaneImpl.getBottomPaneProducts(request);
             // RELOAD=true skips the URL rewriting: with single console on it renders the appsPane
             // view flagged for reload, otherwise it returns null.
             if(request.getParameter("RELOAD") != null && request.getParameter("RELOAD").equals("true")){
            	 if(isSingleConsoleEnabled){
            		 request.setAttribute("AppsPaneReload", "true");
            		 forward = "appsPane";
            	 }else{
            		 forward = null;
            	 }
             }else{
            	 for(int i = 0; i <topPaneProducts.length(); i++){
        				JSONObject settings = topPaneProducts.getJSONObject(i);
        				String productName = settings.optString("PRODUCT_NAME",null);
        				String urlString = settings.optString("URL", null);
        				// Only this product's own entry is rewritten, to the base of the current
        				// request URL plus redirect, and marked as integrated.
        				if(productName.equals(CommonUtil.getProductName())){ //Updating the URL for ADS
        		    		 urlString = ProxyUtil.getRequestURL(request).toString();
        		    		 if(request.getContextPath() != null && ReverseProxyHandler.isRequestFromContextBaseReverseProxy(request)) {
        		    			 String noContextURI = request.getRequestURI().replaceFirst(request.getContextPath(), "");
                            	 urlString = urlString.replace(noContextURI,"");
                             } else {
                            	 urlString = urlString.replace(request.getRequestURI(),"");
                             }
        		    		 urlString = urlString+redirect;
        		    		 settings.put("URL",urlString);
        		    		 settings.put("IS_INTEGRATED", true);
        		    		 // completeURL comes from the filter's first-load redirect; without it
        		    		 // the rebuilt URL is used, and redirectURL in turn falls back to
        		    		 // completeURL when null or empty.
        		    		 if(completeURL == null){
        		    			 completeURL = urlString;
        		     		 }
        		    		 redirectURL = (redirectURL == null || redirectURL.isEmpty())?completeURL:redirectURL;
        		    		 request.setAttribute("DEFAULT_PRODUCT_URL", completeURL);
        		    		 request.setAttribute("DEFAULT_REDIRECT_URL", redirectURL);
        					 request.setAttribute("HOME_URL",homeURL);
        				}
        				// Set for every product that has PARENT_APP_URL, so a later product
        				// overwrites an earlier one.
        				if(settings.has("PARENT_APP_URL")){
        					request.setAttribute("PARENT_APP_URL", settings.getString("PARENT_APP_URL"));
        				}
     			}
             }
         request.setAttribute("DEFAULT_PRODUCT_NAME", CommonUtil.getProductName());
    	 String parentAppName=AppsPaneHandler.getParentApp();
    	 request.setAttribute("PARENT_APP",parentAppName);
    	 request.setAttribute("PARENT_TAG_NAME",CommonUtil.getProductTagName(CommonUtil.getProductId(parentAppName)));
         JSONObject silentLoadParams=new JSONObject();
         Properties serviceProperties=ObjectFactory.getServiceProperties();
         // Silent loading is sent as "false" unless the service property is set; the priority list
         // is only added when silent loading is configured.
         String loadChildFrames = serviceProperties.getProperty("ads.appspane.silent_load_apps",null);
         if(loadChildFrames==null){
        	 silentLoadParams.put("SILENT_LOAD_APPS","false");
         }else{
        	 String priorityLoadApps = serviceProperties.getProperty("ads.appspane.priority_load_child_products",null);
        	 if(priorityLoadApps!=null){
                    silentLoadParams.put("PRIORITY_LOAD_APPS",priorityLoadApps); 
        	 }
        	 silentLoadParams.put("SILENT_LOAD_APPS",loadChildFrames);
         }
	     // A missing limit is sent as "0"; loadInIE below defaults to "true".
	     String hardwareConcurrency = serviceProperties.getProperty("ads.appspane.hardwareconcurrency_limit",null);
	     if(hardwareConcurrency==null){
	    	 silentLoadParams.put("HARDWARECONCURRENCY_LIMIT","0");
	     }else{
	    	 silentLoadParams.put("HARDWARECONCURRENCY_LIMIT",hardwareConcurrency);
	     }
	     silentLoadParams.put("loadInIE",serviceProperties.getProperty("ads.appspane.silent_load_ie","true"));
				request.setAttribute("silentLoadParams", silentLoadParams); 
             request.setAttribute("TOP_PANE_PRODUCTS", topPaneProducts);
             request.setAttribute("BOTTOM_PANE_PRODUCTS", bottomPaneProducts);
             JSONArray jumpToBottomPaneProducts = new JSONArray();
             // A separate array is built here, and only this one is handed to the promotion step,
             // leaving the BOTTOM_PANE_PRODUCTS array out of it.
             JSONUtil.concatJSONArray(jumpToBottomPaneProducts, bottomPaneProducts);
				// Promotions are filled in only when some exist and the bottom pane itself has no
				// products.
				if(JumpToHandler.getJumpToBottomPanePromotions().length() > 0
						&& JSONUtil.isNullOrEmpty(bottomPaneProducts)) {
					JumpToHandler.setJumpToBottomPanePromotions(jumpToBottomPaneProducts, request);
				}
             // Reordering is offered whenever a saved pane priority exists.
             request.setAttribute("IS_APPSPANE_REORDER_ENABLED", !AppsPaneProvider.getAppsPanePriority().isEmpty());
             //AppsPane JumpTo
             boolean isAppspaneJumpToEnabled = JumpToHandler.getPromotionalProducts().length() > 0;
				request.setAttribute("IS_APPSPANE_JUMPTO_ENABLED", isAppspaneJumpToEnabled);

				// Jump-to data is built only when promotional products exist: the sorted product
				// settings are split into custom and primary products, and custom products are
				// kept only on the parent product.
				if (isAppspaneJumpToEnabled) {
					JSONArray integProducts = JumpToHandler.getProductSettingsWPC(request);
					integProducts = JSONUtil.sortJSONArray(integProducts);

					JSONObject integProductsObject = JumpToHandler.categorizeJumpToProducts(integProducts);
					JSONArray customProducts = integProductsObject.getJSONArray("CUSTOM_PRODUCTS");
					JSONObject primaryProducts = integProductsObject.getJSONObject("PRIMARY_PRODUCTS");
					JSONObject integratedProducts = JumpToHandler.setJumpToCategory(primaryProducts, request);
					integratedProducts.put("CUSTOM_PRODUCTS", CommonUtil.isParentProduct() ? customProducts : new JSONArray());
					integratedProducts.put("JUMPTO_BOTTOM_PANE_PRODUCTS", jumpToBottomPaneProducts);
					request.setAttribute("JUMPTO_PRODUCTS", integratedProducts);
				}
             // LOGO_PATH is always set, as an empty string when the servlet context has no
             // logoPath.
             String logoPath = (String)session.getServletContext().getAttribute("logoPath");
             if(logoPath!=null){
                 request.setAttribute("LOGO_PATH", logoPath);
             }
             else{
             	 request.setAttribute("LOGO_PATH", "");
             }
         }catch(Exception e){
        	 // A failure still returns the current forward value, with whatever attributes were
        	 // set before it.
        	 e.printStackTrace();
         }
         
         return forward;
     }
 
 
	public String getSecurityToken(HttpServletRequest request,HttpServletResponse response){
		String securityToken = null;
		try{
			securityToken=AppsPaneHandler.getSecurityToken( request );
			if(securityToken != null){
				// The one-argument URLEncoder.encode uses the platform default charset; a null
				// token skips encoding and is passed on as null.
				securityToken=URLEncoder.encode(securityToken);
			}
		}catch(Exception e){
			out.log(Level.INFO, "", e);
		}
		CommonUtil.setResponseText( response , securityToken );
		return null;
	}

	public String securityTokenValidator(HttpServletRequest request,HttpServletResponse response ){
		// Stays "failed" if reading or validating the token throws.
		String status="failed";
		try{
			String securityToken = request.getParameter( "ADS_SECURITY_TOKEN" );
			status=AppsPaneHandler.validateSecurityToken( securityToken );
		}catch(Exception e){
			out.log(Level.INFO, "", e);
		}
		CommonUtil.setResponseText( response , status );
		return null;
	}
	
	public String updateAppsPanePriority(HttpServletRequest request,HttpServletResponse response){
		try{
			String products= request.getParameter("PRODUCTS");
			// PRODUCTS is split on commas, keeping the given order; a missing parameter throws,
			// and nothing is written.
			ArrayList<String> productList= new ArrayList<>(Arrays.asList(products.split(",")));
			AppsPaneProvider appsPaneImpl = ADSObjectBuilder.getInstance().getAppsPaneProvider();
			String status = appsPaneImpl.updateAppsPanePriority(productList);
			CommonUtil.setResponseText( response , status );
		}
		catch(Exception e){
			out.log(Level.FINE," ",e.getMessage());
		}
			return null;
		}
}
