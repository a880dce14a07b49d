/*
 * Prepares the apps pane page and serves its small AJAX calls through one lazily created shared
 * instance whose methods each take the servlet request and response. unspecified sets
 * page-building request attributes and returns the forward name: top and bottom pane products, the
 * current product's default URL, silent-load settings, jump-to products, logo path and WebAuthn
 * origins. It reads the session attributes completeURL, redirectURL and homeURL that
 * AppsPaneFilter.doAction stores before redirecting to the home page. The other methods write text
 * or JSON straight to the response and return null, which means no forward.
 */
package com.calvodex.ads.fw.appspane;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.onpremise.util.ProxyUtil;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ConnectionUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.ProductAccessHostHandler;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppsPaneAPI
{
	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * The field is volatile so the double-checked locking in getInstance never hands another
	 * thread a reference to a half-built instance.
	 */
	private static volatile AppsPaneAPI instance = null;
	
	public static AppsPaneAPI getInstance()
	{
		if (instance == null)
	    {
	    	synchronized (AppsPaneAPI.class)
	    	{
				// The second check inside the lock stops two threads that both saw null from each
				// creating an instance.
				if (instance == null)
				{
					instance = new AppsPaneAPI();
				}
			}
		}
	    return instance;
	}
	
	/**
	 * Returns "homePage" normally; with RELOAD=true it returns "appsPane" when single console is
	 * enabled, otherwise null. Any exception is printed and the forward chosen so far is returned,
	 * with only the attributes set up to that point.
	 */
	public String unspecified(HttpServletRequest request, HttpServletResponse response)
	{
		String forward = "homePage";
		String redirect = null;
		
		try
		{
			HttpSession session = request.getSession();
			Boolean isSingleConsoleEnabled = AppsPaneHandler.isSingleConsoleEnabled();
				
			redirect = (String)request.getAttribute("redirect_url");
			String completeURL = (String)session.getAttribute("completeURL");
			String redirectURL = (String)session.getAttribute("redirectURL");
			String homeURL = (String)session.getAttribute("homeURL");
			// Drops one leading slash, so "/AppsHome.do" becomes "AppsHome.do".
			homeURL = (homeURL.startsWith("/")) ? homeURL.substring(1): homeURL;
			
			AppsPaneProvider appsPaneImpl = ADSObjectBuilder.getInstance().getAppsPaneProvider();
			JSONArray topPaneProducts = appsPaneImpl.getTopPaneProducts(request);
		    JSONArray bottomPaneProducts = appsPaneImpl.getBottomPaneProducts(request);
			
			// A reload skips the per-product URL rewriting, so DEFAULT_PRODUCT_URL,
			// DEFAULT_REDIRECT_URL and HOME_URL are not set on that path.
			if(request.getParameter("RELOAD") !=null && request.getParameter("RELOAD").equals("true")){
				
				if(isSingleConsoleEnabled){
					request.setAttribute("AppsPaneReload", "true");
					forward = "appsPane";
				}else{
					forward = null;
				}
				
			}
			else{
				for (int i = 0; i < topPaneProducts.length(); i++)
	    	    {
		    		JSONObject settings = topPaneProducts.getJSONObject(i);
	    	    	
		    		String productName = settings.optString("PRODUCT_NAME",null);
		    		String urlString = settings.optString("URL",null);
		    		
		    	    // Only the entry for the running product is rewritten, to point at this
		    	    // server's base URL plus the redirect path, and is flagged as integrated.
		    	    if (productName.equals(CommonUtil.getProductName()))
		    	    {
		    	    	
		    	    	urlString = ProxyUtil.getRequestURL(request).toString();
		    	    	if(request.getContextPath() != null && ReverseProxyHandler.isRequestFromContextBaseReverseProxy(request)) {
		    	    
		    	    		String noContextURI = request.getRequestURI().replaceFirst(request.getContextPath(), "");
		    	    		urlString = urlString.replace(noContextURI, "");
		    	    	}
		    	    	else {
		    	    		urlString = urlString.replace(request.getRequestURI(), "");
		    	    	}
		    	    	
		    			urlString = urlString + redirect;
		    	    	
		        	    settings.put("URL", urlString);
		        	    settings.put("IS_INTEGRATED", true);
		        	    
		        	    
		    	    	// A completeURL saved in the session by the filter wins over the rewritten
		    	    	// URL, and an empty or missing redirectURL falls back to completeURL.
		    	    	if(completeURL == null){
		    	    		completeURL = urlString;
		    	    	}
		    	    	
		    	    	if(redirectURL == null || redirectURL.isEmpty())
		    	    	{
		    	    		redirectURL = completeURL;
		    	    	}
		    	    	
		    	    	request.setAttribute("DEFAULT_PRODUCT_URL", completeURL);
		    	    	request.setAttribute("DEFAULT_REDIRECT_URL", redirectURL);
		    	    	request.setAttribute("HOME_URL", homeURL);
		    	    }
		    	    // Checked for every top pane product, so if several carry PARENT_APP_URL the
		    	    // last one in the array sets the attribute.
		    	    if(settings.has("PARENT_APP_URL"))
		    	    {
		    	    	request.setAttribute("PARENT_APP_URL", settings.getString("PARENT_APP_URL"));
		    	    }
	    	    }
			}
			request.setAttribute("DEFAULT_PRODUCT_NAME",CommonUtil.getProductName());
			
			String parentAppName = AppsPaneHandler.getParentApp();
			request.setAttribute("PARENT_APP", parentAppName);
			request.setAttribute("PARENT_TAG_NAME", CommonUtil.getProductTagName(CommonUtil.getProductId(parentAppName)));
			
			JSONObject silentLoadParams = new JSONObject();
			Properties serviceProperties =ObjectFactory.getServiceProperties();
			// Without the silent-load property the page gets "false" and the priority list is not
			// read at all; the priority list is only passed on when silent load is configured.
			String loadChildFrames = serviceProperties.getProperty("ads.appspane.silent_load_apps", null);
			if(loadChildFrames == null){
				silentLoadParams.put("SILENT_LOAD_APPS", "false");
			}
			else{
				String priorityLoadApps = serviceProperties.getProperty("ads.appspane.priority_load_child_products", null);
				if(priorityLoadApps != null){
					silentLoadParams.put("PRIORITY_LOAD_APPS", priorityLoadApps);
				}
				silentLoadParams.put("SILENT_LOAD_APPS", loadChildFrames);
			}
			
			
			String hardwareConcurrency = serviceProperties.getProperty("ads.appspane.hardwareconcurrency_limit", null);
			if(hardwareConcurrency == null) {
				// A missing concurrency limit is sent as "0".
				silentLoadParams.put("HARDWARECONCURRENCY_LIMIT", "0");
			}
			else {
				silentLoadParams.put("HARDWARECONCURRENCY_LIMIT", hardwareConcurrency);
			}
			silentLoadParams.put("loadInIE", serviceProperties.getProperty("ads.appspane.silent_load_ie", "true"));
			request.setAttribute("silentLoadParams", silentLoadParams);
				
			request.setAttribute("TOP_PANE_PRODUCTS", topPaneProducts);
			request.setAttribute("BOTTOM_PANE_PRODUCTS", bottomPaneProducts);
			
			/*----- JumpTo panel -----*/
			/*
			 * To include the Promotions in JumpTo pane which are not in product settings
			 */
			JSONArray jumpToBottomPaneProducts = new JSONArray();
			JSONUtil.concatJSONArray(jumpToBottomPaneProducts, bottomPaneProducts);
			// Promotions go into the jump-to bottom list only when promotions exist and the bottom
			// pane list is empty or null; BOTTOM_PANE_PRODUCTS itself was already set above.
			if (JumpToHandler.getJumpToBottomPanePromotions().length() > 0 && JSONUtil.isNullOrEmpty(bottomPaneProducts))
			{
				JumpToHandler.setJumpToBottomPanePromotions(jumpToBottomPaneProducts, request);
			}
			// Reordering is offered once a saved apps pane priority exists.
			request.setAttribute("IS_APPSPANE_REORDER_ENABLED", !AppsPaneProvider.getAppsPanePriority().isEmpty());
			boolean isAppspaneJumpToEnabled = JumpToHandler.getPromotionalProducts().length() > 0;
			request.setAttribute("IS_APPSPANE_JUMPTO_ENABLED", isAppspaneJumpToEnabled);
			if (isAppspaneJumpToEnabled)
			{
				JSONArray integProducts = JumpToHandler.getProductSettingsWPC(request);
				integProducts = JSONUtil.sortJSONArray(integProducts);
				JSONObject integProductsObject = JumpToHandler.categorizeJumpToProducts(integProducts);
				JSONArray customProducts = integProductsObject.getJSONArray("CUSTOM_PRODUCTS");
				JSONObject primaryProducts = integProductsObject.getJSONObject("PRIMARY_PRODUCTS");
				JSONObject integratedProducts = JumpToHandler.setJumpToCategory(primaryProducts, request);
				// Custom products are listed only when this product is the parent product;
				// otherwise an empty array is sent.
				integratedProducts.put("CUSTOM_PRODUCTS", CommonUtil.isParentProduct() ? customProducts : new JSONArray());
				integratedProducts.put("JUMPTO_BOTTOM_PANE_PRODUCTS", jumpToBottomPaneProducts);
				request.setAttribute("JUMPTO_PRODUCTS", integratedProducts);
			}
			/*----- JumpTo panel -----*/
			String logoPath= (String)session.getServletContext().getAttribute("logoPath");
			// An empty string is used so the page always receives a LOGO_PATH value.
			if(logoPath != null) {
				request.setAttribute("LOGO_PATH", logoPath);
			}
			else {
				request.setAttribute("LOGO_PATH", "");
			}
	
			request.setAttribute("WEBAUTHN_API_ALLOWED_ORIGINS", JumpToHandler.getWebAuthnAPIAllowedProductOrigins(request));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}				
		
		return forward;
	}
	
	/**
	 * Writes the URL-encoded token, or the null value when the handler returns null or throws;
	 * exceptions are logged at INFO and the response is still written.
	 */
	public String getSecurityToken(HttpServletRequest request, HttpServletResponse response)
	{
		String securityToken = null;
		try {
			securityToken = AppsPaneHandler.getSecurityToken(request);
			if(securityToken != null)
			{
				securityToken = URLEncoder.encode(securityToken);
			}
		} catch (Exception e) {
			out.log(Level.INFO, "",e);
		}
		CommonUtil.setResponseText(response, securityToken);
		return null;
	}
	/**
	 * Admins only: registers the host the browser used as a trusted access host for the product
	 * that owns this access, and for each product row selected below whose host matches. Replies
	 * with a localized sSTATUS or eSTATUS message.
	 */
	public String addTrustedHost(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(request.getLocale());
		JSONObject responseJSON = new JSONObject();
		try
		{
			if(UserHandler.isAdmin())
			{
				String requestHost = URI.create(ProxyUtil.getRequestURL(request).toString()).getHost();
				String productHost = CommonUtil.getProductHostName();
				boolean isRequestFromReverseProxy = ReverseProxyHandler.isRequestFromReverseProxy(request);
				Long accessProductId;
				String parentHost = null;
				// A child product reached through a reverse proxy credits the access to the
				// parent; if the parent runs on this same host, this product gets the host too.
				if(isRequestFromReverseProxy && !CommonUtil.isParentProduct())
				{
					JSONObject parentAppDetails = CommonUtil.getADSProductDetails(CommonUtil.getParentAppName());
					parentHost = parentAppDetails.getString("HOST");
					if (CommonUtil.isSameHost(parentHost))
					{
						ProductAccessHostHandler.addHost(CommonUtil.getProductId(), requestHost, null, true);
					}
					accessProductId = CommonUtil.getParentProductId();
				}
				else
				{
					accessProductId = CommonUtil.getProductId();
				}	
				
				ProductAccessHostHandler.addHost(accessProductId, requestHost, null, true);
				// Loads the ADSProductDetails rows selected by a criterion on PRODUCT_ID and
				// accessProductId.
				DataObject dataObject = CommonUtil.getPersistence().get("ADSProductDetails", new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), accessProductId, 1));
				if(!dataObject.isEmpty())
				{
					Iterator<Row> iterator = dataObject.getRows("ADSProductDetails");
					while(iterator.hasNext())
					{
						Row adsProductDetailsRow = iterator.next();
						Long productId = (Long)adsProductDetailsRow.get("PRODUCT_ID");
						String hostName = (String)adsProductDetailsRow.get("HOST");
						// Since && binds tighter than ||, a row matches either when the request is
						// direct and its host resolves like this product's host, or when a proxied
						// child request sees a row host resolving like the parent's host.
						if (!isRequestFromReverseProxy && ConnectionUtil.hasSameHostAddress(productHost, hostName) || 
								isRequestFromReverseProxy && !CommonUtil.isParentProduct() && ConnectionUtil.hasSameHostAddress(parentHost, hostName))
						{
							ProductAccessHostHandler.addHost(productId, requestHost, null, true);
						}				
					}
				}
				responseJSON.put("sSTATUS", resourceBundle.getString("ads.statuscode.displaytext.success"));
			}
			else
			{
				responseJSON.put("eSTATUS", resourceBundle.getString("ads.statuscode.displaytext.accessdenied"));
			}
		}
		catch (Exception e)
		{
			responseJSON.put("eSTATUS", resourceBundle.getString("ads.statuscode.displaytext.undefined"));
			out.log(Level.SEVERE, "Exception occured while adding trusted Host", e);
		}
		CommonUtil.setResponseJSON(response, responseJSON);
		return null;
	}
	
/**
 * Writes whatever status the handler returns, or "failed" if it throws; a missing
 * ADS_SECURITY_TOKEN parameter is passed to the handler as null.
 */
public String securityTokenValidator(HttpServletRequest request, HttpServletResponse response)
{
	String status = "failed";
	try {
		String securityToken = request.getParameter("ADS_SECURITY_TOKEN");
		status = AppsPaneHandler.validateSecurityToken(securityToken);
	} catch (Exception e) {
		out.log(Level.INFO, "",e);
	}
	CommonUtil.setResponseText(response, status);
	return null;
}


/**
 * PRODUCTS is a comma-separated list whose order becomes the priority, e.g. "A,B,C" gives [A, B,
 * C]. If anything throws, only the message is logged at FINE and no response text is written.
 */
public String updateAppsPanePriority(HttpServletRequest request, HttpServletResponse response) {
	try {
		String products = request.getParameter("PRODUCTS");
		// Wrapping in ArrayList gives the provider a resizable list rather than the fixed-size
		// view from Arrays.asList.
		ArrayList<String> productList = new ArrayList<String>(Arrays.asList(products.split(",")));		
		AppsPaneProvider appsPaneImpl = ADSObjectBuilder.getInstance().getAppsPaneProvider();
		String status =appsPaneImpl.updateAppsPanePriority(productList);
		CommonUtil.setResponseText(response, status);
	}
	catch (Exception e) {
		out.log(Level.FINE, " ", e.getMessage());
	}
	return null;
}

/**
 * Admins only: runs the host sync and collects each failed product's localized message under its
 * name. Any failure gives eSTATUS with that map, otherwise sSTATUS with an empty map.
 */
public String syncProductHostDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
	ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(request.getLocale());
	JSONObject responseJSON = new JSONObject();
	try{
		if (UserHandler.isAdmin()) {
			JSONArray synchronizedProducts = ProductAccessHostHandler.syncProductHostDetails();
			JSONObject syncResponse = new JSONObject();
			for (int counter = 0;counter< synchronizedProducts.length();counter++) {
				JSONObject productDetails = synchronizedProducts.getJSONObject(counter);
				if (!productDetails.optBoolean("STATUS", false)) {
					// A missing STATUS counts as failure, and EXCEPTION holds a resource key; e.g.
					// {"PRODUCT_NAME":"X","STATUS":false} maps X to the text of
					// ads.common.text.failed.
					syncResponse.put(productDetails.getString ("PRODUCT_NAME"), resourceBundle.getString(productDetails.has("EXCEPTION") ? productDetails.getString("EXCEPTION"): "ads.common.text.failed"));
				}
			}
			responseJSON.put("response", syncResponse);
			if (!syncResponse.isEmpty()) {
				responseJSON.put("eSTATUS", resourceBundle.getString("ads.appspane.error_page.synchronization_failed"));
			} else {
				responseJSON.put("sSTATUS", resourceBundle.getString("ads.statuscode.displaytext.success"));
			}
		} else	{
			responseJSON.put("eSTATUS", resourceBundle.getString("ads.statuscode.displaytext.accessdenied"));
		}
	}catch (Exception e) {
		responseJSON.put("eSTATUS", resourceBundle.getString("ads.statuscode.displaytext.undefined"));
		out.log(Level.SEVERE, "Exception while syncing the products ", e.getMessage());
	}
	CommonUtil.setResponseJSON(response, responseJSON);
	return null;
}
}
