/*
 * Serves the high availability settings requests through one lazily created shared instance. Each
 * handler reads request parameters, calls HAHandler or HAClusterHandler, writes a plain text or
 * JSON response and returns null; only unspecified returns a view name and fills request
 * attributes instead. getMasterSettings is the common step: it supplies the host, port and
 * protocol of the product's server, which the handlers copy into the settings they pass on.
 * Handlers that act on the cluster first register admin credentials through
 * HAClusterHandler.setHACredential. Most handlers log and swallow failures, while save rethrows
 * them.
 */
package com.calvodex.ads.fw.ha;

import com.calvodex.ads.fw.license.LicenseHandler;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request handler for the high availability configuration.
 */
public class HAAPI {

    private java.util.logging.Logger logger = java.util.logging.Logger
            .getLogger("ADSLogger");
	/**
	 * Volatile so that a thread passing the unlocked null check in getInstance sees a fully
	 * constructed object, not one still being built.
	 */
	private volatile static HAAPI instance = null;

	/**
	 * Double-checked locking: the outer check skips the lock once the instance exists, and the
	 * inner one stops two threads that both saw null from each creating an instance.
	 */
	public static HAAPI getInstance() {
	    if (instance == null) {
			synchronized (HAAPI.class) {
		        if (instance == null) {
		            instance = new HAAPI();
		        }
			}
		}
		return instance;
	}

    private HAAPI() {
	}
	
    /**
     * Fills three request attributes for the haconfig view; if any step throws, the attributes
     * already set stay and the view is still returned. HA_PRODUCT falls back to the running
     * product's name.
     */
    public String unspecified(HttpServletRequest request, HttpServletResponse response) {
        try {
			String productName = request.getParameter("HA_PRODUCT");
			if (productName == null) {
				productName = CommonUtil.getProductName();
			}
            JSONObject haSettings = HAHandler.getSettings(productName);
            request.setAttribute("HA_SETTINGS", haSettings);
            request.setAttribute("HA_PRODUCTS", HAHandler.getIntegratedProducts());
			request.setAttribute("HA_MASTER_SETTINGS", getMasterSettings(request, productName));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in HAAction.unspecified() -> " + e);
        }
        return "haconfig";
    }

    /**
     * Reads PRODUCT_NAME rather than HA_PRODUCT and answers with the bare text success or failed,
     * depending on whether the server URL built for it can be reached.
     */
    public String testConnection(HttpServletRequest request, HttpServletResponse response) {
        String productName = request.getParameter("PRODUCT_NAME");
        String server = request.getParameter("SERVER");

        String serverStatus = JumpToHandler.testConnection(HAHandler.getServerURL(productName, server)) ? "success"
            : "failed";
        CommonUtil.setResponseText(response, serverStatus);
        return null;
    }

    /**
     * Restarts using the stored settings of HA_PRODUCT, with no fallback to the running product.
     * The stored USERNAME and PASSWORD are registered as credentials, RESTART_MASTER is set, and
     * the current master port, protocol and context path are laid over the stored values.
     */
    public String restart(HttpServletRequest request, HttpServletResponse response) {
        try {
			String productName = request.getParameter("HA_PRODUCT");
			JSONObject settings = HAHandler.getSettings(productName);
            String userName = settings.optString("USERNAME");
            String password = settings.optString("PASSWORD");
			HAClusterHandler.setHACredential(userName, password, productName);
            settings.put("RESTART_MASTER", true);
			JSONObject masterSettings = getMasterSettings(request, productName);
			settings.put("MASTER_SERVER_PORT", (Integer) masterSettings.get("PORT"));
			settings.put("MASTER_SERVER_PROTOCOL", (String) masterSettings.get("PROTOCOL"));
			settings.put("SERVER_CONTEXT_PATH", HAHandler.getContextPathValue(request));
            HAClusterHandler.restartServer(settings);
            CommonUtil.setResponseText(response, "success");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in HAAction.restart() -> " + e);
            CommonUtil.setResponseText(response, "error");
        }
        return null;
    }

    /**
     * Credentials are registered and master settings fetched before the try block, so failures
     * there leave the method without being logged.
     */
    public String save(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject settings = null;
		String productName = request.getParameter("HA_PRODUCT");
		if (productName == null) {
			productName = CommonUtil.getProductName();
		}
		HAClusterHandler.setHACredential(request.getParameter("SLAVE_ADMIN_NAME"), request.getParameter("SLAVE_ADMIN_PASSWORD"), productName);
		JSONObject masterSettings = getMasterSettings(request, productName);
        try {

            String status = request.getParameter("STATUS");

            // Only a STATUS of true, in any case, builds new settings from the form, and the slave
            // admin name and password are copied into the master admin fields too; any other
            // value, including none, reuses the stored settings.
            if ("true".equalsIgnoreCase(status)) {
                settings = new JSONObject();
                settings.put("MASTER_SERVER_NAME", (String) masterSettings.get("HOST"));
                settings.put("SLAVE_SERVER_NAME", request.getParameter("SLAVE_SERVER_NAME"));
                settings.put("SLAVE_ADMIN_NAME", request.getParameter("SLAVE_ADMIN_NAME"));
                settings.put("SLAVE_ADMIN_PASSWORD", request.getParameter("SLAVE_ADMIN_PASSWORD"));
                settings.put("MASTER_ADMIN_NAME", request.getParameter("SLAVE_ADMIN_NAME"));
                settings.put("MASTER_ADMIN_PASSWORD", request.getParameter("SLAVE_ADMIN_PASSWORD"));
                settings.put("PUBLIC_IP", request.getParameter("PUBLIC_IP"));
				if (request.getParameter("VIRTUAL_HOST_NAME") != null) {
					settings.put("VIRTUAL_HOST_NAME", request.getParameter("VIRTUAL_HOST_NAME"));
				}
            } else {
                settings = HAHandler.getSettings(productName);
            }
			// Slave port and protocol are set to the master's values, so both ends are recorded
			// with the same ones.
			settings.put("MASTER_SERVER_PORT", (Integer) masterSettings.get("PORT"));
			settings.put("MASTER_SERVER_PROTOCOL", (String) masterSettings.get("PROTOCOL"));
			settings.put("SLAVE_SERVER_PORT", (Integer) masterSettings.get("PORT"));
			settings.put("SLAVE_SERVER_PROTOCOL", (String) masterSettings.get("PROTOCOL"));
			settings.put("SERVER_CONTEXT_PATH", HAHandler.getContextPathValue(request));
            // When STATUS is absent, putting null removes the key under org.json rules instead of
            // storing a null.
            settings.put("STATUS", status);
			settings.put("HA_PRODUCT", productName);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in HAAction.save() -> " + e);
            throw e;
        }
        // This runs only when the try block completed, so settings is fully filled.
        JSONObject statusMsg = HAHandler.saveSettings(settings);
        response.setContentType("text/plain");
        response.getWriter().write(statusMsg.toString());
        return null;
    }

	/**
	 * Returns the same data as unspecified, but taken from HAHandler.getHASettings and sent as one
	 * JSON text with the context path added.
	 */
	public String getHADetails(HttpServletRequest request, HttpServletResponse response) {
        try {
			String productName = request.getParameter("HA_PRODUCT");
			if (productName == null) {
				productName = CommonUtil.getProductName();
			}
			JSONObject HADetails = new JSONObject();
			HADetails.put("HA_SETTINGS", HAHandler.getHASettings(productName));
			HADetails.put("HA_PRODUCTS", HAHandler.getIntegratedProducts());
			HADetails.put("HA_MASTER_SETTINGS", getMasterSettings(request, productName));
			HADetails.put("SERVER_CONTEXT_PATH", HAHandler.getContextPathValue(request));
			CommonUtil.setResponseText(response, HADetails.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in HAAction.getHADetails() -> " + e);
        }
        return null;
    }

	/**
	 * Builds a JSON object keyed by product ID, covering the running parent application followed
	 * by each integrated product. A product whose feature check fails is left out, and a later
	 * product with the same ID replaces an earlier one.
	 */
	public String getHASettings(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject haSettings = new JSONObject();

			JSONArray products = JSONUtil.concatJSONArray(new JSONArray().put(getMasterSettings(request, CommonUtil.getParentAppName())), HAHandler.getIntegratedProducts());
			JSONObject featuredProducts = FeatureUtil.getFeatures("HIGH_AVAILABILITY");
			for (int i = 0; i < products.length(); i++) {
				JSONObject product = products.getJSONObject(i);
				String productName = product.optString("PRODUCT_NAME",null);
				String productID = product.optString("PRODUCT_ID",null);       
		        // A missing or non-numeric PRODUCT_ID throws here, which ends the loop and leaves
		        // the response unwritten.
		        long productId = Long.parseLong(productID);     
				JSONObject licenseConfig = new JSONObject();
				licenseConfig = LicenseHandler.getModuleLicenseDetails(productId, "HIGH_AVAILABILITY");

				// A license lookup that reports the no_response message is treated as licensed.
				if(licenseConfig.optString("LIC_WAR_MSG").equalsIgnoreCase("ads.restapi.error.no_response")){
					licenseConfig.put("IS_LICENSED", true);
				}
				product.put("LICENSE_DETAILS",licenseConfig);

				// A product is included when the HIGH_AVAILABILITY feature map lists its ID with
				// IS_ENABLED not false, or when HA is already enabled for it. Otherwise it is
				// skipped if the map lists it or if its name differs from the one fixed name
				// compared below; that named product, when unlisted, is still included. Example:
				// ID 7 absent from the map, HA off, another name: skipped.
				if((featuredProducts.has(productID) && featuredProducts.getJSONObject(productID).optBoolean("IS_ENABLED", true)) || HAHandler.isHAEnabled(productName)) {
					product.put("IS_FEATURE_ENABLED", "true");
				}
				else if (featuredProducts.has(productID) || !productName.equals("CalvoDex ADManager Plus")) {
					continue;
				}
				else {
					product.put("IS_FEATURE_ENABLED", "true");
				}
				JSONObject hadetails = HAHandler.getHASettings(productName);
				product.put("HA_SETTINGS", hadetails);
				product.put("HA_MASTER_SETTINGS", getMasterSettings(request, productName));
				product.put("SERVER_CONTEXT_PATH", HAHandler.getContextPathValue(request));
				haSettings.put(productID, product);
			}	
			CommonUtil.setResponseText(response, haSettings.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in HAAction.getHASettings() -> " + e);
        }
        return null;
    }
	
	/**
     * 
     * Used to restart server.
     */

    public String restartServer(HttpServletRequest request, HttpServletResponse response) throws JSONException  {
        JSONObject status = new JSONObject();
        try {
			String productName = request.getParameter("HA_PRODUCT");
			JSONObject settings = HAHandler.getSettings(productName);
            String userName = settings.optString("USERNAME");
            String password = settings.optString("PASSWORD");
			HAClusterHandler.setHACredential(userName, password, productName);
            settings.put("RESTART_MASTER", true);
			JSONObject masterSettings = getMasterSettings(request, productName);
			settings.put("MASTER_SERVER_PORT", (Integer) masterSettings.get("PORT"));
			settings.put("MASTER_SERVER_PROTOCOL", (String) masterSettings.get("PROTOCOL"));
			settings.put("SERVER_CONTEXT_PATH", HAHandler.getContextPathValue(request));
			HAClusterHandler.restartServer(settings);
            status.put("status","success");
            CommonUtil.setResponseText(response, status.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in HAAction.restart() -> " + e);
            status.put("status","error");
            CommonUtil.setResponseText(response, status.toString());
        }
        return null;
    }
	
	/**
     * 
     * Used to install service
     */

    public String installService(HttpServletRequest request, HttpServletResponse response) {
        // On any failure only a log line is written, so the caller gets an empty response. The
        // credential product comes from the settings, where getSettings has already applied the
        // fallback.
        try {
            // getSettings rethrows its errors, so settings is complete here.
            JSONObject settings = getSettings(request);
			HAClusterHandler.setHACredential(request.getParameter("SLAVE_ADMIN_NAME"), request.getParameter("SLAVE_ADMIN_PASSWORD"), settings.optString("HA_PRODUCT",null));
            CommonUtil.setResponseText(response, HAHandler.installService(settings).toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in HAAction.installService() - > " + e.getMessage());
		}
        return null;

    }


	 /**
     * 
     * Used to update service credentials
     */

    public String updateServiceCredentials(HttpServletRequest request, HttpServletResponse response) {
        // Same steps as installService, ending in HAHandler.updateServiceCredentials.
        try {
            JSONObject settings = getSettings(request);
			HAClusterHandler.setHACredential(request.getParameter("SLAVE_ADMIN_NAME"), request.getParameter("SLAVE_ADMIN_PASSWORD"), settings.optString("HA_PRODUCT",null));
            CommonUtil.setResponseText(response, HAHandler.updateServiceCredentials(settings).toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in HAAction.installService() - > " + e.getMessage());
		}
        return null;
    }

	public String updateCredentials(HttpServletRequest request, HttpServletResponse response) {
        try {
            // CREDENTIALS must hold JSON text; a missing or malformed value makes the JSONObject
            // constructor throw, which is logged at INFO and leaves the response empty.
            String credentails = request.getParameter("CREDENTIALS");
        
            CommonUtil.setResponseText(response, HAHandler.updateCredentials(new JSONObject(credentails)).toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in HAAction.updateCredentials() - > " + e.getMessage());
		}
        return null;
    }
	
    public String updateHAProductDetails(HttpServletRequest request, HttpServletResponse response) {
        // The status starts as error and is written after the try block, so the caller always gets
        // a reply, even when ACTION is missing and the dispatch throws.
        JSONObject status = new JSONObject();
        try {
            String haProduct = request.getParameter("HA_PRODUCT");
            String method = request.getParameter("ACTION");
			// CLUSTER_SETTINGS arrives Base64 encoded and is decoded before parsing; without that
			// parameter the value stays null.
			JSONObject clusterSettings = request.getParameter("CLUSTER_SETTINGS") != null ? new JSONObject(HAClusterUtil.decodeBase64Param(request.getParameter("CLUSTER_SETTINGS"))) : null;
			
			status.put("STATUS", "error");
			if (method.equalsIgnoreCase("update")) {
                HAHandler.updateHASettings(clusterSettings);
				status.put("STATUS", "success");
			} else if (method.equalsIgnoreCase("remove")) {
                HAHandler.removeHASettings(clusterSettings.optString("HA_PRODUCT",null));
				status.put("STATUS", "success");
			} else if (method.equalsIgnoreCase("notifyParentProduct")) {
				status.put("CLUSTER_SETTINGS", HAClusterUtil.encodeBase64Param(HAHandler.getSettings(haProduct).toString()));
				status.put("STATUS", "success");
			} else if (method.equalsIgnoreCase("exists") && (HAHandler.isHAEnabled())) {
				status.put("STATUS", "success");
			}
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in Notify Parent Product() - > " + e.getMessage());
		}
        CommonUtil.setResponseText(response, status.toString());
        return null;
    }
	
	public JSONObject getMasterSettings(HttpServletRequest request, String productName) throws Exception {
		JSONObject productDetails = JumpToHandler.getProductSettings(productName, request, false, false, false);
		// The loop leaves key at the last key returned, so it expects the settings to hold one
		// product; with none, key stays null and the lookup below throws.
		Iterator it = productDetails.keys();
		String key = null;
		while (it.hasNext()) {
			key = (String) it.next();
		}
		JSONObject masterSettings = productDetails.getJSONObject(key);
		// For the running product the live request wins: a request made over https on port 8443
		// gives PROTOCOL https and PORT 8443, with HOST taken from the request's server name.
		if (productName.equalsIgnoreCase(CommonUtil.getProductName())) {
			masterSettings.put("PROTOCOL", request.getScheme());
			masterSettings.put("HOST", request.getServerName());
			masterSettings.put("PORT", request.getServerPort());
		}
		// Replace "localhost" or the loopback address with the machine name
		String masterHost = (String) masterSettings.get("HOST");
		// Both comparisons ignore case, so LOCALHOST is replaced as well, by the local machine's
		// host name.
		if (masterHost.equalsIgnoreCase("localhost") || masterHost.equalsIgnoreCase(InetAddress.getLoopbackAddress().getHostAddress())) {
			masterHost = InetAddress.getLocalHost().getHostName();
		}
		masterSettings.put("HOST", masterHost);
		return masterSettings;
	}

    /**
     * Collects the service settings from the request. On error it logs and throws.
     */
    private JSONObject getSettings(HttpServletRequest request) {
        // Wraps any failure in a RuntimeException, so it still passes through the callers' catch
        // blocks for Exception. Slave port and protocol copy the master's values, and USER_NAME
        // and DOMAIN_NAME come from the ACCOUNT_NAME and DOMAIN parameters.
        JSONObject settings = new JSONObject();
        try {
            String productName = request.getParameter("HA_PRODUCT");
            if (productName == null) {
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
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in HAAction.getsettings() - > " + e.getMessage());
            throw new RuntimeException(e);
        }
        return settings;
    }
	
	/**
	 * Sets the HOST of one product's stored settings from the request's PRODUCT_NAME and HOST and
	 * saves them, answering SUCCESS, or ERROR on any failure.
	 */
	public String updateHostNameInChildProducts(HttpServletRequest request, HttpServletResponse response) {
		String res = "ERROR";
		try {
			JSONObject req = com.calvodex.ads.fw.common.util.JSONUtil.convertRequestToJSON(request);
			String productName = req.optString("PRODUCT_NAME", null);
			CommonUtil.getProductId(productName);
			JSONObject prodDetails = JumpToHandler.getProductSettings(productName);
			// Each keys() call starts a new iterator, so both lines pick the same first key;
			// setting HOST changes only the nested object, not the top-level keys.
			prodDetails.getJSONObject(String.valueOf((Object) prodDetails.keys().next())).put("HOST", req.optString("HOST", null));
			JumpToHandler.updateSettings(prodDetails.getJSONObject(String.valueOf((Object) prodDetails.keys().next())));
			res = "SUCCESS";
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		CommonUtil.setResponseJSON(response, res);
		return null;
	}
	
}
