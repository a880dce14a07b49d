/*
 * Builds the JSON data behind an apps pane: the top-pane list of integrated or primary products
 * for the current user, a bottom-pane list with one optional fixed entry, and calls that store or
 * read a product priority order. getTopPaneProducts collects reverse-proxy settings, either
 * locally on the parent product or through a REST call to the parent. It then adjusts each
 * delegated product's host and protocol flags against the request host and orders the result by
 * the priority list. Along the way it sets several request attributes and stores renamed product
 * URLs in the session, which updateProductUrlsIfModified later applies to a related-products list.
 * For that reason getTopPaneProducts must run first in the same session.
 */
package com.calvodex.ads.fw.appspane;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.onpremise.util.ProxyUtil;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.ads.fw.ssl.HostVerifier;
import com.calvodex.ads.fw.ssl.TrustStoreUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ProductAccessHostHandler;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields; every call works only from the request, its session and static helpers.
 */
public class AppsPaneProvider {

    /**
     * Returns the Top Pane Products which needs to be listed in the apps Pane.
     */
    public JSONArray getTopPaneProducts(HttpServletRequest request) {
        Logger logger = Logger.getLogger("ADSLogger");
        JSONArray topPaneProducts = new JSONArray();
        try {
            URI requestURI = URI.create(ProxyUtil.getRequestURL(request).toString());
            String requestHost = requestURI.getHost();
            // Only a host already known for this product gets its usage time refreshed; an unknown
            // request host is not registered here.
            boolean isRequestHostAvailable = ProductAccessHostHandler.containsHost(CommonUtil.getProductId(), requestHost);
            boolean isLocalOrLoopbackAddress = ProductAccessHostHandler.isLocalHostOrLoopBackAddress(requestHost);
            if (isRequestHostAvailable) {
                ProductAccessHostHandler.updateHostUsageTime(CommonUtil.getProductId(), requestHost, null);
            }
            // Candidate access hosts for this product; each cross-origin integrated product
            // narrows the list further, and what remains feeds VALID_HOSTS.
            ArrayList<String> appsPaneProductHostNames  = ProductAccessHostHandler.getAllHosts(CommonUtil.getProductId());
            // Starts from the request protocol, but is overwritten when the current product itself
            // turns up as integrated in the loop. Products processed before that are compared
            // against the request-protocol value.
            boolean isAppsPaneProductHttps = requestURI.toURL().getProtocol().equalsIgnoreCase("HTTPS");
            // Both flags start true and are ANDed per child product, so with no integrated child
            // both stay true. Example: children https and http make both false.
            boolean isAllChildProductsInHttps = true;//Assumption
            boolean isAllChildProductsInHttp = true;//Assumption
            boolean isProductsIntegrated = false;
            String oldParentHost = null;
            String newParentHost = null;
            // Keyed by product key; each value is a product JSON that the loop below changes in
            // place.
            JSONObject productDetails = JumpToHandler.getProductSettingsWPC(request,false);
            boolean isRequestFromContextBaseReverseProxy = ReverseProxyHandler.isRequestFromContextBaseReverseProxy(request);
            Iterator<String> it = productDetails.keys();
            // When this comes back empty, it is filled with the product keys during the loop. If
            // it is null, isEmpty throws and the outer catch returns an empty array.
            ArrayList<Long> list = getAppsPanePriority();
            boolean isPriorityListEmpty = list.isEmpty();
            HashMap<String,String> productIdVsKeyMap = new HashMap<String,String>(); // Key = ProductId and Value = product key
            JSONObject appsPaneProductsDetails = new JSONObject();
            JSONObject modifiedProductUrls = new JSONObject();
            JSONObject contextBaseReverseProxyDetails = null;
            if (CommonUtil.isParentProduct()) {
                contextBaseReverseProxyDetails = ReverseProxyHandler.getContextBasedConfig(false).getJSONObject("CONFIG");
                request.setAttribute("IS_RP_DETAILS_SUPPORTED","true");
            } else {
                try{
                    Properties params = new Properties();
                    JSONObject paramsObj = new JSONObject();
                    params.put("params", paramsObj);
                    RestAPI api = new RestAPI();
                    // Asks the parent product for its reverse-proxy details; the reply only counts
                    // as supported when it carries CONTEXT_BASED_CONFIG.
                    api.execute(CommonUtil.getParentProductId(), "GET_REVERSE_PROXY_DETAILS", params);
                    contextBaseReverseProxyDetails=new JSONObject(api.getResponseText());
                    if(contextBaseReverseProxyDetails.has("CONTEXT_BASED_CONFIG")){
                        request.setAttribute("IS_RP_DETAILS_SUPPORTED","true");
                        contextBaseReverseProxyDetails=contextBaseReverseProxyDetails.optJSONObject("CONTEXT_BASED_CONFIG");
                    }else{
                        request.setAttribute("IS_RP_DETAILS_SUPPORTED",false);
                        contextBaseReverseProxyDetails = null;
                    }
                }catch(Exception e){
                    // After a failure, contextBaseReverseProxyDetails keeps whatever was assigned
                    // before the exception.
                    logger.log(Level.SEVERE, "Exception While Fetching RP Details From Parent Product", e);
                    request.setAttribute("IS_RP_DETAILS_SUPPORTED",false);
                }
            }
            JSONObject productVsCBStatus = new JSONObject();
            // The per-product status map is filled only for an enabled config with PRODUCT_CONFIG;
            // otherwise every product reads false below.
            if (contextBaseReverseProxyDetails != null && contextBaseReverseProxyDetails.optBoolean("IS_ENABLED") && contextBaseReverseProxyDetails.has("PRODUCT_CONFIG")) {
                JSONArray productConfigs = contextBaseReverseProxyDetails.getJSONArray("PRODUCT_CONFIG");
                for (int i = 0; i < productConfigs.length(); i++) {
                    JSONObject productConfig = productConfigs.getJSONObject(i);
                    String productName = productConfig.getString("PRODUCT_NAME");
                    // For the running product, its reverse-proxy URL is recorded in lowercase. The
                    // host is the request host on the parent, and the configured HOST elsewhere.
                    if (CommonUtil.isSameProduct(productName)) {
                        JSONObject urlProps = new JSONObject();
                        urlProps.put("HOST", CommonUtil.isParentProduct() ? requestHost : contextBaseReverseProxyDetails.optString("HOST"));
                        urlProps.put("PROTOCOL", contextBaseReverseProxyDetails.optString("PROTOCOL"));
                        urlProps.put("PORT", contextBaseReverseProxyDetails.optString("PORT"));
                        urlProps.put("CONTEXT", productConfig.optString("CONTEXT"));
                        request.setAttribute("APPS_PANE_PRODUCT_RP_URL", CommonUtil.constructURL(urlProps).toString().toLowerCase());
                    }
                    productVsCBStatus.put(productName, productConfig.optBoolean("IS_ENABLED"));
                }
            }
            
            Long userId = UserHandler.getUserId();

            while(it.hasNext()) {
                String key = it.next();
                JSONObject product = (JSONObject) productDetails.getJSONObject(key);
                String productId = product.optString("PRODUCT_ID");
                // A missing or non-numeric PRODUCT_ID throws here, and the outer catch then ends
                // the whole method.
                Long productID = Long.valueOf(productId);
                // Products not delegated to the current user are neither stored nor listed.
                if(!TechnicianUtil.isProductDelegated(userId,Long.parseLong(productId))) {
                    continue;
                }
                String productName = product.optString("PRODUCT_NAME");
                boolean isContextBaseReverseProxyEnabled = productVsCBStatus.optBoolean(product.optString("PRODUCT_NAME"));
                product.put("IS_HOST_AVAILABLE",isRequestHostAvailable);
                product.put("IS_CONTEXT_BASE_REVERSE_PROXY_ENABLED",isContextBaseReverseProxyEnabled);
                // Context-based reverse-proxy products reached through such a proxy skip host
                // rewriting and the protocol comparison entirely.
                if(isContextBaseReverseProxyEnabled && isRequestFromContextBaseReverseProxy) {
                    // no host processing done on app's pane for Product with Context Base Reverse Proxy
                } else if (product.optBoolean("IS_INTEGRATED", false)) {
                    String protocol = product.optString("PROTOCOL", null);
                    String host = product.optString("HOST", null);
                    boolean isRemotelyHosted = !CommonUtil.isSameHost(host);
                    product.put("IS_REMOTELY_HOSTED",isRemotelyHosted);
                    int port = product.optInt("PORT");
                    String context = product.optString("CONTEXT", null);
                    // The product counts as cross-origin when its host is neither the request host
                    // nor in the same top-level domain as HostVerifier judges it.
                    boolean isHostCrossOrigin = !HostVerifier.isSameHostOrTopLevelDomain(host, requestHost);
                    boolean isHttps = protocol.equalsIgnoreCase("HTTPS");
                    ArrayList<String> certHostNames = null;
                    isProductsIntegrated = true;
                    // Certificate host names are fetched only on the parent, for a running HTTPS
                    // product. A failed fetch leaves an empty list rather than null, so the
                    // certificate check in the host loop still runs instead of being skipped.
                    if (isHttps && CommonUtil.isParentProduct() && JumpToHandler.isProductRunning(productID)) {
                        try {
                            JSONObject certDetails = TrustStoreUtil.getCertificateDetails(CommonUtil.constructURL(protocol, host, port, context).toString());
                            certHostNames = JumpToHandler.getCertificateHostNames(certDetails);
                        } catch(Exception e) {
                            certHostNames = new ArrayList<>();
                        }
                    }
                    
                    ArrayList<String> productHosts = ProductAccessHostHandler.getAllHosts(productID);

                    // The current product's own protocol sets the pane protocol; every other
                    // integrated product feeds the all-HTTPS and all-HTTP flags.
                    if (CommonUtil.isSameProduct(productID)) {
                        isAppsPaneProductHttps = isHttps;
                    } else {
                        isAllChildProductsInHttps = isAllChildProductsInHttps && isHttps;
                        isAllChildProductsInHttp = isAllChildProductsInHttp && !isHttps;
                    }

                    // A locally hosted product also becomes reachable by the request host, unless
                    // the request came through a reverse proxy. This applies when the host is a
                    // loopback or local address or an already known host.
                    if (!isRemotelyHosted && (!ReverseProxyHandler.isRequestFromReverseProxy(request) && (isLocalOrLoopbackAddress || isRequestHostAvailable))) {
                        productHosts.add(requestHost);
                    }

                    if (isHostCrossOrigin) {
                        boolean isHostChanged = false;
                        ArrayList<String> validAppsPaneProductHostNames = new ArrayList<String>();
                        for (String hostname : productHosts) {
                            // Without HTTPS or certificate names, every host name passes the
                            // certificate test.
                            boolean isHostNameInCertificate = isHttps && certHostNames != null ? HostVerifier.isValidCertHostName(hostname, certHostNames) : true;
                            // Only the first product host in the request's domain replaces HOST
                            // and rebuilds URL. The new URL is saved by product name for the
                            // session, and for the parent product the old and new hosts are kept
                            // to rewrite other URLs later.
                            if (isHostChanged == false && HostVerifier.isSameHostOrTopLevelDomain(hostname, requestHost)) {
                                if(productId.equals(CommonUtil.getParentProductId().toString())){
                                    oldParentHost = product.optString("HOST");
                                    newParentHost = hostname;
                                }
                                product.put("HOST", hostname);
                                String modifiedProductUrl = JumpToHandler.getProductJumpToURL(product, request);
                                product.put("URL", modifiedProductUrl);
                                modifiedProductUrls.put(productName, modifiedProductUrl);
                                isHostChanged = true;
                            }
                            for (String appsPaneProductHost : appsPaneProductHostNames) {
                                // Keeps pane hosts that share a domain with this product host and,
                                // for HTTPS, pass the certificate test; duplicates are harmless
                                // because only membership matters below.
                                if (HostVerifier.isSameHostOrTopLevelDomain(appsPaneProductHost, hostname) && (!isHttps || (isHttps && isHostNameInCertificate))) {
                                    validAppsPaneProductHostNames.add(appsPaneProductHost);
                                }
                            }
                        }
                        // Across products this yields an intersection. Example: pane hosts [h1,
                        // h2] with valid [h1] become [h1], and a product with no hosts empties the
                        // list.
                        appsPaneProductHostNames.retainAll(validAppsPaneProductHostNames);

                        if (!isHostChanged) {
                            // No product host matched the request's domain, so the product keeps
                            // its original URL and is flagged.
                            product.put("CROSS_ORIGIN_ERROR", true);
                        }
                    }

                    // Flags a protocol mismatch between the pane product and this product in
                    // either direction.
                    if (isAppsPaneProductHttps && !isHttps) {
                       product.put("ACCESS_PRODUCT_NOT_HTTPS", true);
                    } else if (!isAppsPaneProductHttps && isHttps) {
                        product.put("APPSPANE_PRODUCT_NOT_HTTPS", true);
                    }
                }
                /**
                 * If no priority list exists, the default priority order is taken as the order of the product keys.
                 * In that case products are stored by their key, otherwise by their product ID.
                 */
				if (isPriorityListEmpty) {
					/**
					 * TODO: Need to check the order of products coming from ProductURL.json. If
					 * they cannot be taken sequentially, we need to hard code the priority for
					 * each product.
					 */
					list.add(Long.parseLong(key)); //No I18N
					// Maps the ID back to its key, because products are stored by key when no
					// priority exists.
					productIdVsKeyMap.put(productId, key);
					appsPaneProductsDetails.put(key, product);
				} else {
					// Stored by product ID so the priority IDs can look it up directly.
					appsPaneProductsDetails.put(productId, product);
				}
			}
			/**
			 * Storing the modified URLs in the session, so that they can be applied to the
			 * related products list later.
			 */
			request.getSession().setAttribute("APPS_PANE_MODIFIED_URLS", modifiedProductUrls);
			JSONObject appsPaneProductDetails;
			String parentProductURL;
			JSONObject parentProductDetails;
			// Products were stored by key when the priority list was empty, so the product ID must
			// be mapped back to that key here; a missing parent entry leaves the parent URL empty.
			if (isPriorityListEmpty) {
				// get throws when the current product was not stored, for example when it is not
				// delegated, and that ends the method through the outer catch.
				appsPaneProductDetails = (JSONObject) appsPaneProductsDetails
						.get(productIdVsKeyMap.get(CommonUtil.getProductId().toString()));
				parentProductDetails = appsPaneProductsDetails.optJSONObject(productIdVsKeyMap.get(CommonUtil.getParentProductId().toString()));
			} else {
				appsPaneProductDetails = (JSONObject) appsPaneProductsDetails.get(CommonUtil.getProductId().toString());
				parentProductDetails = appsPaneProductsDetails.optJSONObject(CommonUtil.getParentProductId().toString());
			}
			// An absent parent entry gives an empty parent URL.
			parentProductURL = parentProductDetails != null ? parentProductDetails.optString("URL") : "";
            // Base64 of the parent's URL, or of this product's own access URL when it is the
            // parent.
            request.setAttribute("REVERSEPROXY_REDIRECTION_URL",Base64.encodeBase64String((CommonUtil.isParentProduct() ? CommonUtil.getProductAccessUrl(true) : CommonUtil.getProductURL(CommonUtil.getParentProductId())).getBytes()));
            // VALID_HOSTS is only set when the request did not come through a context-based proxy,
            // at least one product is integrated, and protocols are consistent. Candidates must
            // also remain with the request host not among them. Example: pane and children all
            // HTTPS, candidates [h1], request host h2 gives one URL with h1.
            if (isRequestFromContextBaseReverseProxy || !isProductsIntegrated
                    || !((!isAppsPaneProductHttps && isAllChildProductsInHttp) || (isAppsPaneProductHttps && isAllChildProductsInHttps))
                    || appsPaneProductHostNames.size() <= 0 || appsPaneProductHostNames.contains(requestHost)) {
                // Host validation is not run in this case.
            } else {
                request.setAttribute("VALID_HOSTS", getFormattedUrls(appsPaneProductHostNames, appsPaneProductDetails.getString("URL"), appsPaneProductDetails.getString("HOST")));
            }
            
			if (isPriorityListEmpty) {// Sorting for updation in DB.
				// Only the keys gathered during iteration are sorted ascending; a stored priority
				// list is used in its given order.
				Collections.sort(list);
			}

			Iterator<Long> it2 = list.iterator();

			while (it2.hasNext()) {
				Long key = it2.next();
				// Skips priority IDs whose product was not stored, such as undelegated products.
				if (!appsPaneProductsDetails.has(key.toString())) {// The productId may not match between
																	// the priority and productURL JSONs
					continue;
				}
				JSONObject updatedDetails = appsPaneProductsDetails.getJSONObject(key.toString());
				boolean isIntegrated = updatedDetails.optBoolean("IS_INTEGRATED", false);
				boolean isPrimaryProduct = updatedDetails.optBoolean("IS_PRIMARY_PRODUCT", false);
				boolean isEnabled = updatedDetails.optBoolean("IS_ENABLED", false);
                boolean isActivated = CommonUtil.isProductActivated(updatedDetails.getLong("PRODUCT_ID"));
                updatedDetails.put("IS_ACTIVATED", isActivated);

                /* Parent App URL is used to navigate to Appsmanager page. */
                if (CommonUtil.getParentAppName().equalsIgnoreCase(updatedDetails.getString("PRODUCT_NAME"))) {
                    updatedDetails.put("PARENT_APP_URL",parentProductURL);
                }
				/*
				 * If the product is not integrated or not activated and the parent host was
				 * changed, the URL is modified with the changed hostname.
				 */
				if ((!isIntegrated || (!isActivated)) && (newParentHost != null)) {
					String url = updatedDetails.optString("URL");
					url = url.replace(oldParentHost, newParentHost);
					updatedDetails.put("URL", url);
                }
                

				// Addding Products To the list which should be appearing in the TopPane.
				if (isIntegrated || isPrimaryProduct) {
					topPaneProducts.put(updatedDetails);
				}
			}
		} catch (Exception e) {
			// Any exception returns whatever products were added so far.
			e.printStackTrace();
		}
        return topPaneProducts;
    }

	private JSONArray getFormattedUrls(ArrayList<String> hostList, String url, String host) {
		JSONArray array = new JSONArray();
		for (String hostName : hostList) {
			//if url or host is null, only the host name is added.
			array.put((url != null && host != null) ? url.replace(host, hostName) : hostName);
		}
		return array;
	}
    
    /**
     * Returns the Bottom Pane Products to be listed in the apps Pane.
     */
    public JSONArray getBottomPaneProducts(HttpServletRequest request) {
        JSONArray bottomPaneProducts = new JSONArray();
        try {
            // The product parameter defaults to false, so the single fixed entry appears only when
            // SHOW_FREETOOLS is explicitly true.
            if(Boolean.parseBoolean(CommonUtil.getProductParamValue("SHOW_FREETOOLS",String.valueOf(false)))) {
                ADSResourceBundle rb = I18N.getInstance().getBundle(request);
                //Adding Related Free Tools to Bottom Pane.
                JSONObject details = new JSONObject();
                details.put("CUSTOM_PRODUCT_ID", "1");
                details.put("PRODUCT_NAME", "CalvoDex Free Active Directory Tools");
                details.put("DISPLAY_NAME", rb.getString("ads.jumpto.promotion.relatedfreetools"));
                details.put("ICON_STYLE", "admpfreetools");
                details.put("ICON_DISPLAY_NAME", "AD Tools");
                details.put("IS_ENABLED", "true");
                details.put("URL", "/RestAPI/WC/Support?mTCall=openFreeTool");
                details.put("IS_CUSTOM_APP", "true");
                details.put("ON_CLICK_ACTION", "OPEN_URL");
                bottomPaneProducts.put(details);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return bottomPaneProducts;
    }

    public String updateAppsPanePriority(ArrayList productList) {
        // Any exception from the handler leaves "failed"; "success" is set only after the handler
        // returns.
        String status = "failed";
        try {
            AppsPaneHandler.updateAppsPanePriority(productList);
            status = "success";
        } catch(Exception e){
            e.printStackTrace();
        }
        return status; 
    }

    public String addAppspanePriority(Long productId) {
        // Same status convention as updateAppsPanePriority: "failed" unless the handler call
        // returns normally.
        String status = "failed";
        try {
            AppsPaneHandler.addAppspanePriority(productId);
            status = "success";
        } catch(Exception e){
            e.printStackTrace();
        }
        return status; 
    }

    /**
     * Return product priority ids. Returns null if data not fetched.
     */
    public static ArrayList getAppsPanePriority() {
        // Stays null when the handler throws, so callers must expect null as well as an empty
        // list.
        ArrayList<Long> list = null;
        try {
            list = AppsPaneHandler.getAppsPanePriority();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

	/**
	 * If an integrated product's host is modified to avoid CrossOrigin error, the
	 * modifiedProducts will have an entry of ProductName ==> ModifiedUrl which has
	 * the changed host. This url has to be set to the integrated products
	 * <I>relatedproducts</I> list.
	 * 
	 * @param request
	 */
	public void updateProductUrlsIfModified(HttpServletRequest request, JSONObject integratedProducts) {
		// Reads the map that getTopPaneProducts stored in this session; without a prior call there
		// are no renamed URLs to apply.
		JSONObject modifiedUrls = (JSONObject) request.getSession().getAttribute("APPS_PANE_MODIFIED_URLS");
		JSONArray relatedProducts = integratedProducts.optJSONArray("RELATED_PRODUCTS");
		if (!JSONUtil.isNullOrEmpty(relatedProducts) && !JSONUtil.isNullOrEmpty(modifiedUrls)) {
			for (int index = 0; index < relatedProducts.length(); index++) {
				JSONObject product = relatedProducts.getJSONObject(index);
				String productName = product.optString("PRODUCT_NAME");
				// Matches on the exact PRODUCT_NAME and changes integratedProducts in place, so
				// the caller sees the new URLs.
				if (modifiedUrls.has(productName)) {
					product.put("URL", modifiedUrls.get(productName));
				}
			}
		}
	}
}
