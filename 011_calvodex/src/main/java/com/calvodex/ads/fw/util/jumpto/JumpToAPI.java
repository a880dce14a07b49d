/*
 * Request handlers for the product-integration (JumpTo) screens, reached through a lazily created
 * singleton. Each public handler reads its request parameters, collects product settings,
 * connection or certificate state through JumpToHandler and related helpers, writes a JSON string
 * to the response and returns null. Most handlers catch their own exceptions.
 * checkServerAvailability and getServerStatus write their response after the catch, so a failure
 * still sends whatever JSON was built. getIntegratedProducts, pullConnectionResult and
 * getIntegratedProductsStatus write inside the try, so a failure there sends nothing.
 * isProductHost decides whether the certificate check in getServerStatus applies to a given URL.
 */
package com.calvodex.ads.fw.util.jumpto;

import com.calvodex.ads.fw.appspane.AppsPaneAPI;
import com.calvodex.ads.fw.appspane.AppsPaneProvider;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.ssl.HostVerifier;
import com.calvodex.ads.fw.ssl.TrustStoreUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.ProductAccessHostHandler;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contains modifier methods for ADS product integration
 */
public class JumpToAPI
{
    private Logger logger = Logger.getLogger("ADSLogger");
    
    /**
     * volatile makes a thread that sees a non-null reference also see the fully constructed
     * object, which the unlocked first check in getInstance relies on.
     */
    private static volatile JumpToAPI instance = null;

    private JumpToAPI() 
    {
    }
    
    /**
     * Returns the lazily created singleton, using double-checked locking.
     * @return  instance containing JumpToAPI object
     */
    public static JumpToAPI getInstance()
    {
    	if(instance == null)
    	{
    		synchronized(JumpToAPI.class)
    		{	
    			// Checked again under the lock, so two threads that both saw null do not create
    			// two instances.
    			if(instance == null)
    			{
    				instance = new JumpToAPI();
    			}
    		}
    	}
    	return instance;
    }
    
    /**
	 * Used to check server availability on integration page
	 *
	 * @param request
	 * @param response
	 * @return
	 */
    public String checkServerAvailability(HttpServletRequest request, HttpServletResponse response) 
	{
		// Maps a key for each product to that product's settings object; those objects are changed
		// in place below.
		JSONObject connectionSettings = JumpToHandler.getProductSettingsWPC(request);
		JSONArray integratedProducts = new JSONArray();
        String arrowClass = null;
        String toolTipMsg = null;
		try
		{
			ADSResourceBundle i18n = I18N.getInstance().getBundle(request);
			for (Iterator itr = connectionSettings.keys(); itr.hasNext();) 
			{
				String key = (String) itr.next();
				JSONObject settings = connectionSettings.getJSONObject(key);
				// Only the presence of IS_INTEGRATED is tested, not its value.
				if (settings.has("IS_INTEGRATED")) 
				{
					try 
					{
						// The server counts as up if the test returns, and as down if it throws;
						// either way the product stays in the list.
						JumpToHandler.testConnection(settings, false);
						arrowClass = "adsServerUp";
						toolTipMsg = i18n.getString("ads.admin.integration_settings.server_up");
					} 
					catch (Exception e) 
					{
						arrowClass = "adsServerDown";
						toolTipMsg = i18n.getString("ads.admin.integration_settings.server_down");

					}
					// DISPLAY_NAME holds a resource key, which is replaced here by its localized
					// text.
					settings.put("DISPLAY_NAME",i18n.getString(settings.optString("DISPLAY_NAME", null)));
					settings.put("SERVER_STATUS", arrowClass);
					settings.put("TOOL_TIP", toolTipMsg);
					// LINK copies URL; in org.json a put with a null value removes the key, so a
					// missing URL or TARGET leaves no entry.
					settings.put("LINK", settings.optString("URL", null));
					settings.put("TARGET", settings.optString("TARGET", null));
					integratedProducts.put(settings);
				}
			}
		
		}
		catch(Exception e)
		{
			// Products gathered before the failure are still sent, because the response is written
			// after this catch.
			logger.log(Level.FINE, " ", e);
		}
		CommonUtil.setResponseText(response, integratedProducts.toString());
		return null;
	}
    
    /**
	 * Fetches the server status CSS classes and message for a particular product
	 *
	 * @param request
	 * @param response
	 * @return
	 */
	public String getServerStatus(HttpServletRequest request, HttpServletResponse response) 
	{
		JSONObject productStatus = new JSONObject();
		try
		{
			ADSResourceBundle i18n = I18N.getInstance().getBundle(request);
			// A missing PRODUCT_NAME throws here, and the catch below then sends an empty JSON
			// object.
			if(!(request.getParameter("PRODUCT_NAME").equalsIgnoreCase(CommonUtil.getProductName())))/*NO I18N*/
			{
				String productName = request.getParameter("PRODUCT_NAME"); /*no i18n*/
				Long productID = CommonUtil.getProductId(productName);
				// If the product is not running, it gets the danger classes and the "unable to
				// service" message.
				if(!JumpToHandler.isProductRunning(productID))
				{
					productStatus.put("SERVER_STATUS","status-alert mini-status-alert status-alert-danger"); /*no i18n*/
					productStatus.put("SERVER_STATUS_ICON","fw-common-icon fw-icn-status-alert-danger"); /*no i18n*/
					productStatus.put("SERVER_STATUS_MSG",i18n.getString("ads.home.layout.container.server_unable_to_service")); /*no i18n*/
				}
				else
				{
					// If it is running, the warning classes are set first; a message is added only
					// when one of the certificate checks below finds a problem.
					productStatus.put("SERVER_STATUS","status-alert mini-status-alert status-alert-warning"); /*no i18n*/
					productStatus.put("SERVER_STATUS_ICON","fw-common-icon fw-icn-status-alert-warning"); /*no i18n*/
					new URL(request.getRequestURL().toString());
					URL child = new URL(request.getParameter("URL")); /*no i18n*/
					String childHost = child.getHost();
					String childProtocol = child.getProtocol();
					// Certificates are checked only for an HTTPS URL whose host is one of the
					// product's known access hosts.
					if(childProtocol.equalsIgnoreCase("HTTPS") && isProductHost(productID, childHost))/*no i18n*/
					{
						JSONObject certDetails = TrustStoreUtil.getCertificateDetails(child.toString());
						ArrayList<String> certHostNames = JumpToHandler.getCertificateHostNames(certDetails);
						// On a name mismatch, the data lists the product hosts the certificate
						// does not cover; for example, hosts [a, b, c] with certificate names [a]
						// give ["b","c"].
						if(!HostVerifier.isValidCertHostName(childHost, certHostNames))
						{
							ArrayList<String> productHosts = ProductAccessHostHandler.getAllHosts(productID);
							productHosts.removeAll(certHostNames);
							// The second format argument is the literal text {data}, so that
							// placeholder remains in the message alongside SERVER_STATUS_DATA.
							productStatus.put("SERVER_STATUS_MSG",/*no i18n*/MessageFormat.format(i18n.getString("ads.admin.integration_settings.message.mismatch_certificate_name"),childHost,"{data}"));/*no i18n*/
							productStatus.put("SERVER_STATUS_DATA",new JSONArray(productHosts).toString()); /*no i18n*/
						}
						else if(certDetails.has("EXCEPTION")) /*no i18n*/
						{
							String tagName = CommonUtil.getProductTagName(CommonUtil.getProductId(request.getParameter("PRODUCT_NAME")));
							productStatus.put("SERVER_STATUS_MSG", MessageFormat.format(i18n.getString(certDetails.optString("EXCEPTION", null)), child.toString(),tagName));/*no i18n*/
						}
					}
				}
			}
			else
			{
				// For this product itself, the warning appears only if LOCAL_HOST_STATUS parses as
				// true (case-insensitive); an absent parameter parses as false.
				String localHostStatus = request.getParameter("LOCAL_HOST_STATUS"); /*no i18n*/
				if(Boolean.parseBoolean(localHostStatus))
				{
					productStatus.put("SERVER_STATUS","status-alert mini-status-alert status-alert-warning"); /*no i18n*/
					productStatus.put("SERVER_STATUS_ICON","fw-common-icon fw-icn-status-alert-warning"); /*no i18n*/
					productStatus.put("SERVER_STATUS_MSG",i18n.getString("ads.home.layout.container.localhost_status")); /*no i18n*/	
				}
			}
		}
		catch(Exception e) 
		{
			logger.log(Level.INFO, "Exception in getServerStatus :" + e.getMessage());
		}
		CommonUtil.setResponseText(response, productStatus.toString());
		return null;
	}
	/**
	 * Writes the available product details to the response, grouped for JumpTo when promotional products exist.
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	public String getIntegratedProducts(HttpServletRequest request, HttpServletResponse response)
	{
		JSONArray integratedProductsArray = null;
		JSONObject integratedProducts = new JSONObject();
		ADSResourceBundle rb = null;
		try
		{
			// IS_JUMPTO must equal "true" exactly; other casings take the non-JumpTo branches.
			String isJumptToReq = request.getParameter("IS_JUMPTO");
			// Connection fields are stripped from whatever is sent back.
			List<String> excludeData = new ArrayList<>(Arrays.asList("PORT", "PROTOCOL", "HOST", "SEQUENCE_ID" ));
			// The grouped JumpTo layout is used only when promotional products exist and IS_JUMPTO
			// is "true"; otherwise a flat sorted array is sent.
			if(JumpToHandler.getPromotionalProducts().length() > 0 && isJumptToReq!=null && isJumptToReq.equals("true"))
			{
				integratedProducts = JumpToHandler.getJumpToProducts(request);
				AppsPaneProvider appsPaneImpl = ADSObjectBuilder.getInstance().getAppsPaneProvider();
				appsPaneImpl.updateProductUrlsIfModified(request, integratedProducts);
				// float bottom pane
				JSONArray bottomPaneProducts = appsPaneImpl.getBottomPaneProducts(request);
				// Promotions are filled into the bottom pane only when some are configured and the
				// provider's list is null or empty.
				if(JumpToHandler.getJumpToBottomPanePromotions().length() > 0 && JSONUtil.isNullOrEmpty(bottomPaneProducts))
				{
					JumpToHandler.setJumpToBottomPanePromotions(bottomPaneProducts, request);
				}
				integratedProducts.put("JUMPTO_BOTTOM_PANE_PRODUCTS", bottomPaneProducts);
				integratedProducts.put("IS_PARENT_PRODUCT",CommonUtil.isParentProduct());
				integratedProducts.put("HIDE_JUMPTO_ALL_PRODUCTS_LINK",CommonUtil
				.getProductParamValue("HIDE_JUMPTO_ALL_PRODUCTS_LINK", "0"));
				JSONUtil.removeExcludeData(integratedProducts, excludeData);
				CommonUtil.setResponseText(response,integratedProducts.toString());
			}
			else
			{
				// The request-aware settings are used for JumpTo requests, and the other settings
				// source otherwise.
				integratedProductsArray = isJumptToReq != null && isJumptToReq.equals("true") ? JSONUtil.sortJSONArray(
				JumpToHandler.getProductSettingsWPC(request)): JSONUtil.sortJSONArray(JumpToHandler.getProductSettingsWOPC());
				JSONUtil.removeExcludeData(integratedProductsArray, excludeData);
				CommonUtil.setResponseText(response, integratedProductsArray.toString());
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * This method is used to pull the results of connection.
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	public String pullConnectionResult(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject retObj = new JSONObject();
		try
		{
			// Every request parameter is copied into the client state; mTCall is dropped before
			// the comparison.
			JSONObject clientStatus = JSONUtil.convertRequestToJSON(request);
			clientStatus.remove("mTCall");
			retObj.put("STATUS_CHANGED", false);
			// Full data is sent only when a change is detected; it is copied through a string, so
			// adding STATUS_CHANGED leaves the handler's object untouched.
			if (JumpToHandler.hasStatusChanged(clientStatus))
			{
				retObj = new JSONObject(JumpToHandler.getTestConnectionData().toString());
				retObj.put("STATUS_CHANGED", true);
			}
			CommonUtil.setResponseText(response,retObj.toString());
		}
		catch(Exception e)
		{
			// Only the exception message is logged, and no response is written.
			logger.log(Level.FINE, " ", e.getMessage());
		}
		return null;
	}
	
	/**
	 * Writes the integrated products along with their status information to the response.
	 */
	public String getIntegratedProductsStatus(HttpServletRequest request, HttpServletResponse response) 
	{
		JSONArray integratedProductsArray = null;
		String productDetails = null;
		JSONObject integratedProducts = new JSONObject();
		try 
		{
			// If PRODUCT_DETAILS is given, it is parsed as the product array, and no settings
			// lookup is done.
			productDetails = request.getParameter("PRODUCT_DETAILS"); /*no i18n*/
			String isJumptToReq = request.getParameter("IS_JUMPTO"); /*no i18n*/
			String isParentProductNeeded = request.getParameter("IS_PARENT_PRODUCT_NEEDED");  /*no i18n*/
			// Defaults to "false" so the string comparison below always has a value.
			isParentProductNeeded = isParentProductNeeded != null ? isParentProductNeeded : String.valueOf(false);
			boolean hasJumpToCategory = JumpToHandler.getPromotionalProducts().length() > 0 ? true : false;
			List<String> excludeData = new ArrayList<>(Arrays.asList("PORT", "PROTOCOL", "HOST", "SEQUENCE_ID" )); /*no i18n*/
			if (productDetails != null) 
			{
				integratedProductsArray = new JSONArray(productDetails);
			}
			else if((isJumptToReq != null && isJumptToReq.equals("true")) //getting integrated products under JumpTo
					|| isParentProductNeeded.equals(String.valueOf(true))) //getting integrated products for parent product in child license(sub-product) cases
			{ 
				integratedProductsArray = JSONUtil.sortJSONArray(JumpToHandler.getProductSettingsWPC(request));
			}
			else {
				integratedProductsArray = JSONUtil.sortJSONArray(JumpToHandler.getProductSettingsWOP());
			}
		
			// The return value is not kept; the array passed in is what gets written below.
			JumpToHandler.getIntegratedProductsStatus(integratedProductsArray);
			if (hasJumpToCategory && isJumptToReq != null && isJumptToReq.equals("true")) 
			{ 
				integratedProducts = JumpToHandler.getJumpToProducts(request,integratedProductsArray);
				JSONUtil.removeExcludeData(integratedProducts, excludeData);
				// Unlike the other handlers, this one sends an explicit application/json content
				// type.
				CommonUtil.setResponseText(response,"application/json", integratedProducts.toString());
			} 
			else 
			{
				JSONUtil.removeExcludeData(integratedProductsArray, excludeData);
				CommonUtil.setResponseText(response,"application/json", integratedProductsArray.toString());
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	 
	public String securityTokenValidator(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			// Parsing and the response are left entirely to the apps-pane API.
			AppsPaneAPI.getInstance().securityTokenValidator(request, response);
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns true when the host equals any non-null entry case-insensitively, and false for a
	 * null host list or null host.
	 */
	private boolean isProductHost(Long productID, String host) throws Exception
	{
		ArrayList<String> productHosts = ProductAccessHostHandler.getAllHosts(productID);
		if (productHosts == null || host == null)
		{
			return false;
		}
		for (String productHost : productHosts)
		{
			if (productHost != null && productHost.equalsIgnoreCase(host))
			{
				return true;
			}
		}
		return false;
	}
}
