/*
 * Works out the URL a client actually used, and the client's address, when requests may pass
 * through a load balancer or reverse proxy. getRequestURL is the core: it treats a request as
 * forwarded when getForwardedHeaderValue finds a header or ReverseProxyHandler says so, builds
 * protocol, host and port from the configured proxy URL, the cluster adapter or request headers,
 * and otherwise falls back to the servlet container's own URL. getReqURL and getProxyAccessUrl
 * parse that result into URL objects. getClientIpAddress and isForwardedRequest read the same
 * forwarding headers, including an optional one named by the adsf.remoteIpHeader system property.
 */
package com.calvodex.ads.fw.onpremise.util;

import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.ssl.HostVerifier;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.net.URL;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ProxyUtil {
    
    private static Logger logger = Logger.getLogger("ADSLogger");
    
    public static StringBuffer getRequestURL(HttpServletRequest request){
		String xForwardedFor = getForwardedHeaderValue(request);
        StringBuffer serverURL = new StringBuffer();
		
		String reqURI = request.getRequestURI() != null ? request.getRequestURI() : "";
 		try {
			// Only forwarded requests are rewritten; any other request reaches the fallback below
			// with an empty buffer.
			if(xForwardedFor != null || ReverseProxyHandler.isRequestFromReverseProxy(request)) {
				String proxyProtocol = null;
				String proxyHost = null;
				String proxyPort = null;
                                
				boolean isLBDirect		= "true".equalsIgnoreCase(request.getHeader("LB_DIRECT"));
				boolean isRPDirect  	= "true".equalsIgnoreCase(request.getHeader("isReverseProxyDirect"));
				boolean requestFromLoadBalancer		= (request.getHeader("accessGateway") != null);
				boolean requestFromReverseProxy		= CommonUtil.isRequestFromReverseProxy(request);
				
				logger.log(Level.INFO, "Request is considered forwarded : "+xForwardedFor+" isLBDirect:"+isLBDirect+" isRPDirect:"+isRPDirect);
				// The configured proxy URL is the baseline; each block below may replace all three
				// parts, and the reverse-proxy block runs last, so it wins when both apply.
				URL url = ADSObjectBuilder.getInstance().getProductDataProviderImpl().getProxyURL();
				if(url != null){
					proxyProtocol = url.getProtocol();
					proxyHost = url.getHost();
					proxyPort = String.valueOf(url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
				}

				//Load balancer directly access
				if(requestFromLoadBalancer && isLBDirect && ADSObjectBuilder.getClusterAdapter() != null && (FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP") || ADSObjectBuilder.getClusterAdapter().isReverseProxyEnabled())) {
					// Reached only with the accessGateway header, LB_DIRECT true and a cluster
					// adapter that has FAILOVER_LB_RP configured or reverse proxy enabled. A
					// missing SERVER_NAME becomes an empty string, which the check before
					// appending rejects, while a missing PORT becomes "0".
					JSONObject balancer = ADSObjectBuilder.getClusterAdapter().getAccessURL(request);
					proxyHost = balancer.optString("SERVER_NAME");
					proxyPort = Integer.toString(balancer.optInt("PORT"));
					proxyProtocol = balancer.optString("PROTOCOL").toUpperCase();
				}
				//Reverse proxy direct access
				if(requestFromReverseProxy && isRPDirect) {
					String rpURL = request.getHeader("ReverseProxyURL");
					String rpProductContext = request.getHeader("ProductContext");
					if(requestFromReverseProxy && rpURL != null) {
						// Request comes directly or through load balancer also
						if((!isLBDirect) || (isLBDirect && requestFromLoadBalancer)) {
							// Applied when LB_DIRECT is not true, or when it is true and
							// accessGateway is also present. A malformed ReverseProxyURL header
							// throws here and is handled by the catch below.
							URL rp	= new URL(rpURL);
							proxyProtocol = rp.getProtocol();
							proxyHost     = rp.getHost();
							proxyPort     = String.valueOf(rp.getPort() != -1 ? rp.getPort() : rp.getDefaultPort());
							if(rpProductContext != null) {
								String ctx = request.getContextPath();
								// Swaps the servlet context for the ProductContext header; for
								// example, context /app, URI /app/x and ProductContext /p give
								// /p/x. With a root context of "" the URI is left unchanged before
								// the prefix is added.
								String path = reqURI.replaceFirst(ctx, "");
                                  reqURI = rpProductContext + path;
							}
						}
					}
				}

				// All three parts must be non-empty; otherwise the buffer stays empty and the
				// container URL is used.
				if(!StrUtil.isEmpty(proxyProtocol) && !StrUtil.isEmpty(proxyHost) && !StrUtil.isEmpty(proxyPort)){
					serverURL.append(proxyProtocol).append("://").append(proxyHost).append(":").append(proxyPort).append(reqURI);
				}
			}
			
			if (StrUtil.isEmpty(serverURL.toString())) {
				serverURL = request.getRequestURL();
			}
		} catch(Exception e) {
			logger.log(Level.INFO, "", e);
			// Any failure discards partial work and falls back to the container's URL, so the
			// method never returns null from this path.
			serverURL = request.getRequestURL();
		}
		logger.log(Level.INFO, "ProxyUtil.getRequestURL returning : ", serverURL.toString());
    	return serverURL;
    }

	/**
	 * Returns the first value that is non-empty and not "unknown", checking in fixed order:
	 * X-Forwarded-For, then the header named by adsf.remoteIpHeader, then the others down to
	 * REMOTE_ADDR. The result can be null, or still "unknown" or empty if REMOTE_ADDR holds that,
	 * and may be a comma-separated list.
	 */
	public static String getForwardedHeaderValue(HttpServletRequest request) {
		String value = null;
		try {
			value = request.getHeader("X-Forwarded-For");
            
            String remoteIPHeader = getCustomRemoteIpHeader();
            if(remoteIPHeader != null && (StrUtil.isEmpty(value) || "unknown".equalsIgnoreCase(value))) {
				value = request.getHeader(remoteIPHeader);
            }
            
			if (StrUtil.isEmpty(value) || "unknown".equalsIgnoreCase(value)) {
				value = request.getHeader("Proxy-Client-IP");
			}
			if (StrUtil.isEmpty(value) || "unknown".equalsIgnoreCase(value)) {
				value = request.getHeader("WL-Proxy-Client-IP");
			}
			if (StrUtil.isEmpty(value) || "unknown".equalsIgnoreCase(value)) {
				value = request.getHeader("HTTP_CLIENT_IP");
			}
			if (StrUtil.isEmpty(value) || "unknown".equalsIgnoreCase(value)) {
				value = request.getHeader("X_FORWARDED_FOR");
			}
			if (StrUtil.isEmpty(value) || "unknown".equalsIgnoreCase(value)) {
				value = request.getHeader("HTTP_X_FORWARDED_FOR");
			}
			if (StrUtil.isEmpty(value) || "unknown".equalsIgnoreCase(value)) {
				value = request.getHeader("HTTP_X_FORWARDED");
			}
			if (StrUtil.isEmpty(value) || "unknown".equalsIgnoreCase(value)) {
				value = request.getHeader("HTTP_X_CLUSTER_CLIENT_IP");
			}
			if (StrUtil.isEmpty(value) || "unknown".equalsIgnoreCase(value)) {
				value = request.getHeader("HTTP_FORWARDED_FOR");
			}
			if (StrUtil.isEmpty(value) || "unknown".equalsIgnoreCase(value)) {
				value = request.getHeader("HTTP_FORWARDED");
			}
			if (StrUtil.isEmpty(value) || "unknown".equalsIgnoreCase(value)) {
				value = request.getHeader("HTTP_VIA");
			}
			if (StrUtil.isEmpty(value) || "unknown".equalsIgnoreCase(value)) {
				value = request.getHeader("REMOTE_ADDR");
			}
		} catch(Exception ex) {
			logger.log(Level.INFO, "", ex);
		}
		return value;
	}
    
    /**
     * Null when the property is unset, which makes callers skip the custom header.
     */
    public static String getCustomRemoteIpHeader(){
        return System.getProperty("adsf.remoteIpHeader");
    }

    /**
     * Parses getRequestURL and fills a missing port with 443 for https, 80 otherwise; this matters
     * mainly for the container fallback, since proxy-built URLs already carry a port. Returns null
     * if parsing fails.
     */
    public static URL getReqURL(HttpServletRequest request) {
        URL url = null;
        try {
            url = new URL(getRequestURL(request).toString());
            if(url.getPort() == -1) {
                String protocol = url.getProtocol();
                int port = protocol.equalsIgnoreCase("https") ? 443 : 80;
                url = new URL(url.getProtocol(), url.getHost(), port, url.getFile());
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return url;
    }
    
	public static String getClientIpAddress(HttpServletRequest request) {
		String clientIp = getForwardedHeaderValue(request);
        // A forwarded address is taken only from a trusted peer; any other client gets its own address.
        if(clientIp==null || clientIp.length()==0 || "unknown".equalsIgnoreCase(clientIp) || !HostVerifier.isTrustedIpAddress(request.getRemoteAddr())) {
			clientIp = request.getRemoteAddr();
        }
        return new StringTokenizer(clientIp,",").nextToken().trim();
    }
    
    /**
     * Counts any listed header that is present at all, even when it is empty or "unknown", unlike
     * the value lookup in getForwardedHeaderValue.
     */
    public static boolean isForwardedRequest(HttpServletRequest request) {
        boolean isForwardedRequest = request.getHeader("X-Forwarded-For") != null ||
                request.getHeader("Proxy-Client-IP") != null ||
                request.getHeader("WL-Proxy-Client-IP") != null ||
                request.getHeader("HTTP_X_FORWARDED_FOR") != null ||
                request.getHeader("HTTP_X_FORWARDED") != null ||
                request.getHeader("HTTP_X_CLUSTER_CLIENT_IP") != null ||
                request.getHeader("HTTP_CLIENT_IP") != null ||
                request.getHeader("HTTP_FORWARDED_FOR") != null ||
                request.getHeader("HTTP_FORWARDED") != null ||
                request.getHeader("HTTP_VIA") != null ||
                request.getHeader("REMOTE_ADDR") != null;
        String remoteHostHeader = System.getProperty("adsf.remoteIpHeader");
        if(remoteHostHeader != null){
            isForwardedRequest = isForwardedRequest || request.getHeader(remoteHostHeader) != null;
        }
        return isForwardedRequest;
    }
     
    public static String getProxyAccessUrl(HttpServletRequest request){
        URL acsUrl = null;
        try{
            StringBuffer url = getRequestURL(request);
            URL urlObj = new URL(url.toString());
            String rpProductContext = request.getHeader("ProductContext");
            acsUrl = new URL(urlObj.getProtocol(), urlObj.getHost(), urlObj.getPort() != -1 ? urlObj.getPort() : urlObj.getDefaultPort(),rpProductContext != null ? rpProductContext : request.getContextPath());
        }catch(Exception e){
            logger.log(Level.INFO, "ProxyUtil.getRequestURL returning : ", e.getMessage());
        }
        return acsUrl != null ? acsUrl.toString() : "";
    }
}
