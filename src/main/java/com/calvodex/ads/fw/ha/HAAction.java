/*
 * Serves the high-availability configuration screens and calls as a Struts DispatchAction, where
 * each public method is one dispatch target. Most handlers take the product from the HA_PRODUCT
 * parameter, falling back to the running product's name. They merge request values with the host,
 * port and protocol that getMasterSettings resolves, and pass the result to HAHandler or
 * HAClusterHandler. Where a handler changes cluster state, HAClusterHandler.setHACredential is
 * called before the handler call that uses those settings. Results go back either as request
 * attributes for the "haconfig" view or as text written straight to the response.
 */
package com.calvodex.ads.fw.ha;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class HAAction extends DispatchAction {
	
	/**
	 * Logger.getLogger returns the same instance for the same name, so these entries share one log
	 * with any other code asking for this name.
	 */
	private Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Runs when no dispatch method is named and fills three request attributes for the "haconfig"
	 * page. On any failure it only logs and still forwards, so the page must cope with attributes
	 * that are absent.
	 */
	public ActionForward unspecified(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		try {
			String productName = request.getParameter("HA_PRODUCT");
			// Only a missing parameter falls back; an empty string is kept as the product name.
			if(productName == null) {
				productName = CommonUtil.getProductName();
			}
			
			JSONObject haSettings = HAHandler.getHASettings(productName);
			
			request.setAttribute("HA_SETTINGS", haSettings);
			request.setAttribute("HA_PRODUCTS", HAHandler.getIntegratedProducts());
			request.setAttribute("HA_MASTER_SETTINGS", getMasterSettings(request, productName));
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in HAAction.unspecified() -> "+e);
		}
		return mapping.findForward("haconfig");
	}
	
	/**
	 * Restarts the node using the stored settings of the product. The stored USERNAME and
	 * PASSWORD, or empty strings if absent, become the cluster credential. Unlike unspecified
	 * there is no fallback, so the raw HA_PRODUCT value is used. The plain-text reply is "success"
	 * or "error".
	 */
	public ActionForward restart(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		try {
			String productName = request.getParameter("HA_PRODUCT");
			JSONObject settings = HAHandler.getSettings(productName);
			String userName = settings.optString("USERNAME");
			String password = settings.optString("PASSWORD");
			String adminName = userName;
			String adminPwd = password;
			HAClusterHandler.setHACredential(adminName, adminPwd, productName);
			settings.put("RESTART_MASTER", true);
			JSONObject masterSettings = getMasterSettings(request, productName);
			// get returns Object, so these casts throw if the stored PORT is not an Integer or
			// PROTOCOL is not a String. The throw lands in the catch and produces "error".
			settings.put("MASTER_SERVER_PORT", (Integer) masterSettings.get("PORT"));
			settings.put("MASTER_SERVER_PROTOCOL", (String) masterSettings.get("PROTOCOL"));
			settings.put("SERVER_CONTEXT_PATH", HAHandler.getContextPathValue(request));
			
			HAClusterHandler.restartServer(settings);
			CommonUtil.setResponseText(response, "success");
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in HAAction.restart() -> "+e);
			CommonUtil.setResponseText(response, "error");
		}
		return mapping.findForward("null");
	}
	
	/**
	 * Saves HA settings and writes HAHandler's status JSON as plain text. setHACredential and
	 * getMasterSettings run outside the try, so their exceptions propagate without being logged
	 * here.
	 */
	public ActionForward save(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		String productName = request.getParameter("HA_PRODUCT");
		if(productName == null) {
			productName = CommonUtil.getProductName();
		}
		
		String adminName = request.getParameter("SLAVE_ADMIN_NAME");
		String adminPwd = request.getParameter("SLAVE_ADMIN_PASSWORD");
		
		HAClusterHandler.setHACredential(adminName, adminPwd, productName);
		
		JSONObject settings = null;
		JSONObject masterSettings = getMasterSettings(request, productName);
		try {
			String status = request.getParameter("STATUS");
			// Putting the literal first makes a missing STATUS take the else branch instead of
			// throwing.
			if("true".equalsIgnoreCase(status)) {
				settings = new JSONObject();
				settings.put("MASTER_SERVER_NAME", (String) masterSettings.get("HOST"));
				settings.put("SLAVE_SERVER_NAME", request.getParameter("SLAVE_SERVER_NAME"));
				settings.put("SLAVE_ADMIN_NAME", request.getParameter("SLAVE_ADMIN_NAME"));
				settings.put("SLAVE_ADMIN_PASSWORD", request.getParameter("SLAVE_ADMIN_PASSWORD"));
				// The master admin fields reuse the slave admin parameters, so one credential pair
				// is stored for both nodes.
				settings.put("MASTER_ADMIN_NAME", request.getParameter("SLAVE_ADMIN_NAME"));
				settings.put("MASTER_ADMIN_PASSWORD", request.getParameter("SLAVE_ADMIN_PASSWORD"));
				settings.put("PUBLIC_IP", request.getParameter("PUBLIC_IP"));
				
				// The key is added only when the parameter is present, so a missing virtual host
				// leaves no key instead of a null.
				if(request.getParameter("VIRTUAL_HOST_NAME") != null) {
					settings.put("VIRTUAL_HOST_NAME", request.getParameter("VIRTUAL_HOST_NAME"));
				}
			}
			else {
				settings = HAHandler.getSettings(productName);
			}
			settings.put("MASTER_SERVER_PORT", (Integer) masterSettings.get("PORT"));
			settings.put("MASTER_SERVER_PROTOCOL", (String) masterSettings.get("PROTOCOL"));
			// The slave port and protocol are copied from the master, so both nodes are stored
			// with the same port and scheme.
			settings.put("SLAVE_SERVER_PORT", (Integer) masterSettings.get("PORT"));
			settings.put("SLAVE_SERVER_PROTOCOL", (String) masterSettings.get("PROTOCOL"));
			settings.put("SERVER_CONTEXT_PATH", HAHandler.getContextPathValue(request));
			// In org.json, put with a null value removes the key. A missing STATUS therefore
			// deletes any STATUS loaded from the stored settings.
			settings.put("STATUS", status);
			settings.put("HA_PRODUCT", productName);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in HAAction.save() -> "+e);
			// Rethrown after logging, so saveSettings is never reached with partly built settings
			// and the failure reaches the dispatcher.
			throw e;
		}
		JSONObject statusMsg = HAHandler.saveSettings(settings);
		response.setContentType("text/plain");
		response.getWriter().write(statusMsg.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * Resolves host, port and protocol for a product. It takes the entry under the last key that
	 * JumpToHandler returns and edits that object in place. If there are no keys, key stays null
	 * and the getJSONObject call throws.
	 */
	private JSONObject getMasterSettings(HttpServletRequest request, String productName) throws Exception {
		JSONObject productDetails = JumpToHandler.getProductSettings(productName, request, false, false, false);
		Iterator it = productDetails.keys();
		String key = null;
		// the settings of the last listed entry are used
		while ( it.hasNext() ) {
            key = (String)it.next();
		}
		JSONObject masterSettings = productDetails.getJSONObject(key);
		
		if(productName.equalsIgnoreCase(CommonUtil.getProductName())) {
			masterSettings.put("PROTOCOL", request.getScheme());
			masterSettings.put("HOST", request.getServerName());
			masterSettings.put("PORT", request.getServerPort());
		}
		
		String masterHost = (String) masterSettings.get("HOST");
		if(masterHost.equalsIgnoreCase("localhost") || masterHost.equalsIgnoreCase("127.0.0.1")) {
			masterHost = InetAddress.getLocalHost().getHostName();
		}
		masterSettings.put("HOST", masterHost);
		
		return masterSettings;
	}
	
	/**
	 * Returns the same three items that unspecified puts on the request, plus the context path, as
	 * one JSON text body. Returning null tells Struts the response is already handled; on failure
	 * the body stays empty.
	 */
	public ActionForward getHADetails(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		try {
			String productName = request.getParameter("HA_PRODUCT");
			if(productName == null) {
				productName = CommonUtil.getProductName();
			}
			
			JSONObject HADetails = new JSONObject();
			HADetails.put("HA_SETTINGS", HAHandler.getHASettings(productName));	
			HADetails.put("HA_PRODUCTS", HAHandler.getIntegratedProducts());	
			HADetails.put("HA_MASTER_SETTINGS", getMasterSettings(request, productName));	
			HADetails.put("SERVER_CONTEXT_PATH", HAHandler.getContextPathValue(request));
			
			CommonUtil.setResponseText(response, HADetails.toString());
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in HAAction.getHADetails() -> "+e);
		}
		return null;
	}
	
	/**
	 * Builds a JSON object keyed by PRODUCT_ID covering the parent application and every
	 * integrated product. A later product with the same ID overwrites an earlier one.
	 */
	public ActionForward getHASettings(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		try {
			JSONObject haSettings = new JSONObject();
			JSONArray products = new JSONArray();
			// The parent's master settings become the first entry, so they must carry PRODUCT_NAME
			// and PRODUCT_ID. Otherwise getString throws and nothing is written.
			products.put(getMasterSettings(request, CommonUtil.getParentAppName()));
			products = JSONUtil.concatJSONArray(products, HAHandler.getIntegratedProducts());
			JSONObject featuredProducts = FeatureUtil.getFeatures("HIGH_AVAILABILITY");
			for(int i=0; i<products.length(); i++) {
				JSONObject product = products.getJSONObject(i);
				String productName = product.getString("PRODUCT_NAME");
				String productID = product.getString("PRODUCT_ID");
				
				// A product with no HIGH_AVAILABILITY entry, or one with IS_ENABLED false, is
				// skipped unless it is one of the two named products. A missing IS_ENABLED counts
				// as true.
				if(!featuredProducts.has(productID) || !featuredProducts.getJSONObject(productID).optBoolean("IS_ENABLED", true)) {
					if(productName.equals("CalvoDex ADManager Plus") || productName.equals("CalvoDex Office365 Manager Plus")) {
						product.put("IS_FEATURE_ENABLED", "true");
					} else {
						continue;
					}
				}
				
				// Only feature-enabled products get HA_SERVER_STATUS. A named product kept by the
				// branch above is listed with IS_FEATURE_ENABLED "true" but with no node status.
				if(featuredProducts.has(productID) && featuredProducts.getJSONObject(productID).optBoolean("IS_ENABLED", true)) {
					product.put("IS_FEATURE_ENABLED", "true");
					product.put("HA_SERVER_STATUS", HAHandler.getFOSNodeStatus(product));
				}
				
				product.put("HA_SETTINGS", HAHandler.getHASettings(productName));	
				product.put("HA_MASTER_SETTINGS", getMasterSettings(request, productName));	
				product.put("SERVER_CONTEXT_PATH", HAHandler.getContextPathValue(request));
				haSettings.put(productID, product);
			}			
			
			CommonUtil.setResponseText(response, haSettings.toString());
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in HAAction.getHASettings() -> "+e);
		}
		return null;
	}
	
	/**
	 * Does the same as restart but replies with a JSON object, either {"status":"success"} or
	 * {"status":"error"}, instead of bare text.
	 */
	public ActionForward restartServer(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		try {
			String productName = request.getParameter("HA_PRODUCT");
			JSONObject settings = HAHandler.getSettings(productName);
			String userName = settings.optString("USERNAME");
			String password = settings.optString("PASSWORD");
			String adminName = userName;
			String adminPwd = password;
			HAClusterHandler.setHACredential(adminName, adminPwd, productName);
			settings.put("RESTART_MASTER", true);
			JSONObject masterSettings = getMasterSettings(request, productName);
			settings.put("MASTER_SERVER_PORT", (Integer) masterSettings.get("PORT"));
			settings.put("MASTER_SERVER_PROTOCOL", (String) masterSettings.get("PROTOCOL"));
			settings.put("SERVER_CONTEXT_PATH", HAHandler.getContextPathValue(request));
			HAClusterHandler.restartServer(settings);
			status.put("status", "success");
			CommonUtil.setResponseText(response, status.toString());
		}
		catch (Exception e) {
			// The message names restart(), so log searches for this handler must use that name.
			logger.log(Level.SEVERE,"Exception in HAAction.restart() -> "+e);
			status.put("status", "error");
			CommonUtil.setResponseText(response, status.toString());
		}
		return mapping.findForward("null");
	}
	
	/**
	 * Builds service settings from request parameters: ACCOUNT_NAME becomes USER_NAME and DOMAIN
	 * becomes DOMAIN_NAME. The slave port and protocol are copied from the master. Any failure is
	 * logged and rethrown unchecked, so callers see it in their own catch.
	 */
	@SuppressWarnings("static-access")
	private JSONObject getSettings(HttpServletRequest request) {
		JSONObject settings = new JSONObject();
		try {
			String productName = request.getParameter("HA_PRODUCT");
			if(productName == null) {
				productName = CommonUtil.getProductName();
			}
			
			JSONObject masterSettings = getMasterSettings(request, productName);
			settings.put("HA_PRODUCT", productName);
			settings.put("MASTER_SERVER_NAME", (String) masterSettings.get("HOST"));
			settings.put("SLAVE_SERVER_NAME", request.getParameter("SLAVE_SERVER_NAME"));
			settings.put("MASTER_SERVER_PORT", (Integer) masterSettings.get("PORT"));
			settings.put("MASTER_SERVER_PROTOCOL", (String) masterSettings.get("PROTOCOL"));
			settings.put("SLAVE_SERVER_PORT", (Integer) masterSettings.get("PORT"));
			settings.put("SLAVE_SERVER_PROTOCOL", (String) masterSettings.get("PROTOCOL"));
			settings.put("USER_NAME", request.getParameter("ACCOUNT_NAME"));
			settings.put("DOMAIN_NAME", request.getParameter("DOMAIN"));
			settings.put("PASSWORD", request.getParameter("PASSWORD"));
			settings.put("SERVER_TYPE", request.getParameter("SERVER_TYPE"));
			settings.put("SERVER_CONTEXT_PATH", HAHandler.getContextPathValue(request));
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in HAAction.getsettings() - > "+e.getMessage());
			throw new RuntimeException(e);
		}
		return settings;
	}
	
	/**
	 * The credential comes from the SLAVE_ADMIN_* parameters, and the product comes from the
	 * defaulted HA_PRODUCT inside settings. A failure is only logged and no body is written.
	 */
	public ActionForward installService (ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			JSONObject settings = getSettings(request);
			HAClusterHandler.setHACredential(request.getParameter("SLAVE_ADMIN_NAME"), request.getParameter("SLAVE_ADMIN_PASSWORD"), settings.getString("HA_PRODUCT"));
			CommonUtil.setResponseText(response, HAHandler.installService(settings).toString());
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in HAAction.installService() - > "+e.getMessage());
		}
		return mapping.findForward(null);
	}
	
	/**
	 * Follows the same steps as installService but asks HAHandler to update the service
	 * credentials. Failures are logged under the installService name.
	 */
	public ActionForward updateServiceCredentials (ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			JSONObject settings = getSettings(request);
			HAClusterHandler.setHACredential(request.getParameter("SLAVE_ADMIN_NAME"), request.getParameter("SLAVE_ADMIN_PASSWORD"), settings.getString("HA_PRODUCT"));
			CommonUtil.setResponseText(response, HAHandler.updateServiceCredentials(settings).toString());
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in HAAction.installService() - > "+e.getMessage());
		}
		return mapping.findForward(null);
	}
	
	/**
	 * CREDENTIALS must be JSON text. A missing or malformed value throws inside the JSONObject
	 * constructor and is logged at INFO with no response body.
	 */
	public ActionForward updateCredentials (ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String credentails = request.getParameter("CREDENTIALS");
			CommonUtil.setResponseText(response, HAHandler.updateCredentials(new JSONObject(credentails)).toString());
		}
		catch (Exception e) {
			logger.log(Level.INFO,"Exception in HAAction.updateCredentials() - > "+e.getMessage());
		}
		return mapping.findForward(null);
	}
	
	/**
	 * ACTION chooses among update, remove, notifyParentProduct and exists. CLUSTER_SETTINGS
	 * arrives Base64-encoded. The reply is written after the try, so a JSON status is always sent,
	 * even after an exception.
	 */
	public ActionForward updateHAProductDetails(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		try {
			String haProduct = request.getParameter("HA_PRODUCT");
			String method = request.getParameter("ACTION");
			JSONObject clusterSettings = request.getParameter("CLUSTER_SETTINGS") != null ? new JSONObject(HAClusterUtil.decodeBase64Param(request.getParameter("CLUSTER_SETTINGS"))) : null;
			// STATUS starts as "error" and becomes "success" only when a branch finishes. An
			// unknown ACTION or any exception therefore leaves "error".
			status.put("STATUS","error");
			// A missing ACTION throws here, and the catch still leads to an "error" reply.
			if(method.equalsIgnoreCase("update")) {
				HAHandler.updateHASettings(clusterSettings);
				status.put("STATUS","success");
			} else if(method.equalsIgnoreCase("remove")) {
				// Without CLUSTER_SETTINGS, clusterSettings is null, this line throws, and the
				// reply stays "error".
				HAHandler.removeHASettings(clusterSettings.getString("HA_PRODUCT"));
				status.put("STATUS","success");
			} else if(method.equalsIgnoreCase("notifyParentProduct")) {
				// The stored settings go back Base64-encoded, matching how CLUSTER_SETTINGS is
				// received.
				status.put("CLUSTER_SETTINGS",HAClusterUtil.encodeBase64Param(HAHandler.getSettings(haProduct).toString()));
				status.put("STATUS","success");
			} else if(method.equalsIgnoreCase("exists")) {
				// For "exists", success depends only on whether HA is enabled on this server.
				if(HAHandler.isHAEnabled()) {
					status.put("STATUS","success");
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO,"Exception in Notify Parent Product() - > "+e.getMessage());
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
}
