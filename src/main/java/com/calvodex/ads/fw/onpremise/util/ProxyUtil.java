/*
 * Rebuilds the URL a client used, and finds the client's address, when requests arrive through a
 * proxy, load balancer or reverse proxy. getRequestURL acts only after getForwardedHeaderValue
 * finds a forwarding header. It then lets later sources override scheme, host and port: the
 * product proxy URL, then the balancer config, then the ReverseProxyURL header. getReqURL makes
 * the port of that result explicit, and getClientIpAddress reuses the same header chain.
 */
package com.calvodex.ads.fw.onpremise.util;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.balancer.BalancerHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ProxyUtil {
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	public static StringBuffer getRequestURL(HttpServletRequest request) {
		String xForwardedFor = getForwardedHeaderValue(request);
		StringBuffer serverURL = new StringBuffer();
		String reqURI = request.getRequestURI()!=null ? request.getRequestURI() : "";
		
		try {
			if(xForwardedFor!=null) {
				String proxyProtocol = null, proxyHost= null, proxyPort = null;
				boolean isLBDirect = "true".equalsIgnoreCase(request.getHeader("LB_DIRECT"));
		        boolean isRPDirect = "true".equalsIgnoreCase(request.getHeader("isReverseProxyDirect"));
		        boolean requestFromLoadBalancer = request.getHeader("balancer")!=null;
		        boolean requestFromReverseProxy = CommonUtil.isRequestFromReverseProxy(request);
				logger.log(Level.INFO,"Request is considered forwarded : "+xForwardedFor + " isLBDirect:" + isLBDirect +" isRPDirect:" + isRPDirect);
				URL url = ADSObjectBuilder.getInstance().getProductDataProviderImpl().getProxyURL();
				if(url!=null) {
					proxyProtocol = url.getProtocol();
					proxyHost = url.getHost();
					// A proxy URL without an explicit port uses the protocol's default port.
					proxyPort = String.valueOf(url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
				}
				// Balancer values win only for a balancer request marked LB_DIRECT while
				// clustering is on. A missing key gives null, which leads to the fallback below.
				if(requestFromLoadBalancer && isLBDirect && ClusterUtil.isClusteringEnabled()) {
		        	proxyProtocol = BalancerHandler.getConfig().optString("PROTOCOL", null);
		        	proxyHost = BalancerHandler.getConfig().optString("IP", null);
		        	proxyPort = BalancerHandler.getConfig().optString("PORT", null);
		        }
				
		        if(requestFromReverseProxy && isRPDirect) {
					String rpURL = request.getHeader("ReverseProxyURL");
					String rpProductContext = request.getHeader("ProductContext");
					// LB_DIRECT blocks this branch. A malformed ReverseProxyURL throws here and
					// ends in the servlet URL through the catch below.
					if(requestFromReverseProxy && rpURL!=null && !isLBDirect) {
						URL rp = new URL(rpURL);
						proxyProtocol = rp.getProtocol();
						proxyHost = rp.getHost();
						proxyPort = String.valueOf(rp.getPort() != -1 ? rp.getPort() : rp.getDefaultPort());
						// Context /app, URI /app/login and ProductContext /prod give /prod/login.
						if(rpProductContext!=null) {
							String ctx = request.getContextPath();
					        String path = reqURI.replaceFirst(ctx, "");
					        reqURI = rpProductContext + path;
						}
					}	
				}
				if(!StrUtil.isEmpty(proxyProtocol) && !StrUtil.isEmpty(proxyHost) && !StrUtil.isEmpty(proxyPort)) {
					serverURL.append(proxyProtocol).append("://").append(proxyHost).append(":").append(proxyPort).append(reqURI);
				}
			}
			if(StrUtil.isEmpty(serverURL.toString())) {
				serverURL = request.getRequestURL();
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO,"",e);
			serverURL = request.getRequestURL();
		}
		logger.log(Level.INFO,"ProxyUtil.getRequestURL returning : ",serverURL.toString());
		return serverURL;
	}

	/**
	 * Moves to the next header while the value is empty or "unknown", and checks the header named
	 * by adsf.remoteIpHeader right after X-Forwarded-For. Returns null when none is set, and can
	 * still return "unknown" if the last header holds it.
	 */
	private static String getForwardedHeaderValue(HttpServletRequest request) {
		String value = null;
		try {
			value = request.getHeader("X-Forwarded-For");
			String remoteIPHeader = getCustomRemoteIpHeader();
			if (remoteIPHeader != null && (StrUtil.isEmpty(value) || "unknown".equalsIgnoreCase(value))) {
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
		} catch (Exception e) {
			logger.log(Level.INFO,"",e);
		}
		return value;
	}
	
	/**
	 * Null when the property is unset, which skips that header in the chain.
	 */
	public static String getCustomRemoteIpHeader() {
		String clientI_PHeader = System.getProperty("adsf.remoteIpHeader");
		return clientI_PHeader;
	}
	
	/**
	 * The fallback servlet URL may omit the port, so https gets 443 and any other protocol gets
	 * 80. Returns null if the URL cannot be built.
	 */
	public static URL getReqURL(HttpServletRequest req) {
		URL url = null;
		try {
			url = new URL(getRequestURL(req).toString());
			if (url.getPort() == -1) {
				String protocol = url.getProtocol();
				int port = protocol.equalsIgnoreCase("https") ? 443 : 80;
				url = new URL(url.getProtocol(), url.getHost(), port, url.getFile());
			}
		} catch (Exception exc) {
			logger.log(Level.INFO,"",exc);
		}
		return url;
	}
	
	public static String getClientIpAddress(HttpServletRequest request) {
		String clientIp = getForwardedHeaderValue(request);
		// A forwarded address is taken only from a peer listed in TRUSTED_IPS of product_detail.conf;
		// any other client gets its own address.
		String trustedIps = StartupUtil.getProperties(System.getProperty("server.home") + File.separator + "conf" + File.separator + "product_detail.conf").getProperty("TRUSTED_IPS", "");
		// The file is read on each call, and TRUSTED_IPS is split on commas without trimming, so
		// an entry with a space beside a comma never matches the peer address.
		if (clientIp == null || clientIp.length() == 0 || "unknown".equalsIgnoreCase(clientIp) || !Arrays.asList(trustedIps.split(",")).contains(request.getRemoteAddr())) {
			clientIp = request.getRemoteAddr();
		}
		// Only the first entry of a comma list is returned, trimmed, so "a, b" gives "a".
		return new StringTokenizer(clientIp, ",").nextToken().trim();
	}	
}
