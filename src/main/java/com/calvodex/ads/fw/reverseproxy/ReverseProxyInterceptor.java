/*
 * Rewrites HTTP exchanges passing through a Membrane proxy so that a client talking to this
 * proxy's host and port reaches one configured target URL, and the target's answers point back at
 * the proxy. handleRequest rebuilds the destination from the target plus the request URI, swaps
 * proxy-host text in the URI, Referer and Destination headers for the target host, adds
 * ReverseProxy* marker headers and picks the outbound SSL context. handleResponse does the reverse
 * on Set-Cookie, the body text and Location. setTarget must run before any exchange, since both
 * directions read the parsed targetHost, targetPort and targetProtocol. Cookies with a non-root
 * path are renamed with a path prefix on the way out and filtered by that prefix on the way back
 * in.
 */
package com.calvodex.ads.fw.reverseproxy;

import com.calvodex.ads.fw.onpremise.util.ProxyUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.predic8.membrane.core.config.security.SSLParser;
import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.HeaderField;
import com.predic8.membrane.core.http.HeaderName;
import com.predic8.membrane.core.http.Message;
import com.predic8.membrane.core.http.Response;
import com.predic8.membrane.core.interceptor.AbstractInterceptor;
import com.predic8.membrane.core.interceptor.Outcome;
import com.predic8.membrane.core.rules.AbstractServiceProxy;
import com.predic8.membrane.core.rules.Rule;
import com.predic8.membrane.core.transport.ssl.StaticSSLContext;
import com.predic8.membrane.core.ws.relocator.Relocator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.commons.lang3.StringEscapeUtils;
import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.SimpleNodeIterator;

public class ReverseProxyInterceptor extends AbstractInterceptor {

    protected static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Shared by every instance; initSSLContext builds it once, and handleRequest attaches it to
     * exchanges whose target protocol is https.
     */
    protected static StaticSSLContext sslContext = null;
    private String target;
    private String targetHost;
    private int targetPort;
    private String targetProtocol;
    /**
     * Each key is searched case-insensitively as a regex in response text; its value map supplies
     * "PROTOCOL" and "PORT" for a replacement pointing at the proxy's original host. When null,
     * getReplacedString skips this step.
     */
    private HashMap<String, HashMap<String,String>> urlMap = null;

    public void setURLMap(HashMap<String, HashMap<String,String>> urlMap){
        this.urlMap = urlMap;
    }

    public void setTarget(String target) {
	 this.target = target;
         try{
		URL targetURL = new URL(target);
		this.targetHost = targetURL.getHost(); 
		this.targetPort = (targetURL.getPort() == -1) ? targetURL.getDefaultPort() : targetURL.getPort(); 
                this.targetProtocol = targetURL.getProtocol();
            }catch(Exception e){
                    logger.log(Level.INFO,"Exception in ReverseProxyInterceptor:setTarget()");
		}
	}

    /**
     * Public Constructor
     */
    public ReverseProxyInterceptor() {
        name = "Reverse Proxy";
        // initSSLContext is static and builds the shared context only while it is still null, so
        // only the first construction creates it.
        initSSLContext();
    }

    /**
     * Handles the request before it is forwarded to the target.
     */
    @Override
    public Outcome handleRequest(Exchange exc) throws Exception {
        if (exc.getRequest() == null) {
             return Outcome.CONTINUE;
        }
        // These headers tell the target that it is being reached through this proxy, give the
        // public base URL, whether the client looks direct (see isForwarded), and the tag set from
        // ReverseProxyHandler.
        exc.getRequest().getHeader().setValue("ReverseProxy",String.valueOf(true));
        exc.getRequest().getHeader().setValue("ReverseProxyURL",getProtocol(exc)+"://"+exc.getOriginalHostHeaderHost()+":"+exc.getHandler().getLocalPort());
        exc.getRequest().getHeader().setValue("isReverseProxyDirect",isForwarded(exc));
        exc.getRequest().getHeader().setValue("reverseProxyTagSet",ReverseProxyHandler.getReverseProxyTagSet().toString());
        // Runs before destination 0 is overwritten below, so prefixed cookies are filtered against
        // the destination Membrane first chose rather than the rebuilt one.
        handleRequestCookie(exc);
        int localPort = exc.getHandler().getLocalPort();
        String refererScheme = getProtocol(exc);
        exc.getRequest().getHeader().setValue("ReverseProxyScheme", refererScheme);        
        // Default ports are left out to match how a browser writes the host: "localhost" on port
        // 80, but "localhost:8565" on port 8565.
        String refererHost = ((localPort==80 || localPort==443) ? exc.getOriginalHostHeaderHost() : exc.getOriginalHostHeaderHost()+":"+localPort);
        String fullRefererHost = refererScheme+"://"+refererHost;
        String requestURI = exc.getRequest().getUri(); // /apphome/support.do
        String targetString = target+requestURI;

        exc.getDestinations().set(0, targetString);

        String referer = exc.getRequest().getHeader().getFirstValue("Referer"); // http://localhost:8565/apphome/index.do
        String encodedHost = URLEncoder.encode( refererHost , "utf-8");
        String fullEncodedHost = URLEncoder.encode( fullRefererHost , "utf-8");
        String replaceString = targetHost;
        String fullReplaceString = targetProtocol+"://"+targetHost;
        if((targetPort!=80) && (targetPort!=443)){
              replaceString = replaceString+":"+targetPort;
              fullReplaceString = fullReplaceString+":"+targetPort;
        }
        // Handles a URI that carries the proxy host URL-encoded, such as a return-URL parameter.
        // The scheme-qualified form is replaced first, so the shorter host-only pattern does not
        // also rewrite the host inside it.
        if(requestURI.contains(encodedHost)){ 
                // Replace the URL-encoded proxy host inside the request URI with the target host
                String replacedRequestURI = requestURI.replaceAll("(?i)"+fullEncodedHost,URLEncoder.encode( fullReplaceString , "utf-8"));
                replacedRequestURI = replacedRequestURI.replaceAll("(?i)"+encodedHost,URLEncoder.encode( replaceString , "utf-8"));
                targetString = targetString.replace(requestURI, replacedRequestURI);
                exc.getDestinations().set(0, targetString);
        }

        if(referer!=null){
               referer = referer.replace(fullRefererHost,fullReplaceString);
               exc.getRequest().getHeader().setValue("Referer", referer);
        }

        if(targetProtocol.toLowerCase().equals("https")){
                 exc.setProperty("SSL_CONTEXT", sslContext);
        }else{
                exc.setProperty("SSL_CONTEXT", null);
        }

    // Only an absolute Destination header naming the same scheme, host and port as the request's
    // Host header is moved onto the target via Relocator.
    String destination = exc.getRequest().getHeader().getFirstValue("Destination"); // http://localhost/ticket
    if (destination == null) {
        return Outcome.CONTINUE;
    }
    if (!destination.contains("://")) {
        return Outcome.CONTINUE;
    }
    if (!isSameSchemeHostAndPort(getProtocol(exc) + "://" + exc.getRequest().getHeader().getHost(), destination)) {
        return Outcome.CONTINUE;
    }
    if (exc.getDestinations().isEmpty()) {
        exc.getRequest().getHeader().setValue("Destination", new URL(destination).getFile());
        return Outcome.CONTINUE;
    }
	exc.getRequest().getHeader().setValue("Destination", Relocator.getNewLocation(
                     destination,
                     targetProtocol,
                     targetHost,targetPort, ""));
        return Outcome.CONTINUE;
    }
    
    @Override
	public void handleAbort(Exchange exchange) {
		// A 502 left by an aborted call becomes Membrane's server-unavailable response with an
		// empty body; other status codes pass through unchanged.
		if (exchange.getResponse().getStatusCode() == 502) {
			Response response = Response.serverUnavailable("").build();
			response.setBodyContent(new String("").getBytes());
			exchange.setResponse(response);
		}
		super.handleAbort(exchange);
	}

    /**
     * Handles the response returned from the target.
     */
    @Override
    public Outcome handleResponse(Exchange exc) throws Exception {

        if(exc.getResponse() == null){
             return Outcome.CONTINUE;
        }
	
	// Order matters: cookies, then the body, then Location. The 302/303 branch may rewrite
	// Location before the generic relocation below.
	handleResponseCookie(exc);
    // Modify body
	replaceBody(exc);
	 
	// Modify location
	String location = exc.getResponse().getHeader().getFirstValue("Location"); // http://localhost/apphome/logout.do
    if (location == null) {
        return Outcome.CONTINUE;
    }
	int responseCode = exc.getResponse().getStatusCode();
	// isDirectAccessURL is read from the HTML-unescaped location. Without it, target text is
	// swapped for the proxy's via getReplacedString. With it, the parameter is stripped:
	// "/a.do?isDirectAccessURL=true&x=1" becomes "/a.do?x=1", "/a.do?x=1&isDirectAccessURL=true"
	// becomes "/a.do?x=1", and "/a.do?isDirectAccessURL=true" becomes "/a.do".
	if(responseCode==302||responseCode==303){ // Set location for redirect
	        String redirectLocation = exc.getResponse().getHeader().getFirstValue("Location"); // http://localhost/a1.do
	        String unEscapedRedirectLocation = StringEscapeUtils.unescapeHtml4(redirectLocation);
        	boolean isDirectAccessURL = getParamValue(unEscapedRedirectLocation,"isDirectAccessURL").equals("true");
        	if(!isDirectAccessURL){
        	        location = getReplacedString(redirectLocation,exc);
         	}else{
                      // Remove the isDirectAccessURL parameter from the location.
                      redirectLocation = unEscapedRedirectLocation;
                      redirectLocation = redirectLocation.replaceAll("&isDirectAccessURL=true","");
                      redirectLocation = redirectLocation.replaceAll("\\?isDirectAccessURL=true&","?");
                      redirectLocation = redirectLocation.replaceAll("\\?isDirectAccessURL=true","");
                      location = redirectLocation;
        	}
             exc.getResponse().getHeader().setValue("Location", location);
        } 
       
    // For any status, an absolute Location still naming the destination's scheme, host and port is
    // moved to this proxy's scheme, original host and local port.
    if (!location.contains("://")) {
        return Outcome.CONTINUE;
    }
    if (!isSameSchemeHostAndPort(location, exc.getDestinations().get(0))) {
        return Outcome.CONTINUE;
    }
    // With no original Host to point at, only the path and query of the location are kept.
    if (exc.getOriginalHostHeaderHost() == null) {
        exc.getResponse().getHeader().setValue("Location", new URL(location).getFile());
        return Outcome.CONTINUE;
    }
    exc.getResponse().getHeader().setValue("Location", Relocator.getNewLocation(
                location,
                getProtocol(exc),
                exc.getOriginalHostHeaderHost(),
                getPort(exc), ""));
        return Outcome.CONTINUE;
	}

	/**
	 * Returns true if both URLs have the same scheme and the same host:port.
	 * A missing port is taken as the protocol's default port; relative paths never match.
	 */
    protected boolean isSameSchemeHostAndPort(String location2, String location) throws MalformedURLException {
        try {
            if (location.startsWith("/") || location2.startsWith("/")) {
                    return false;
            }

            URL loc2 = new URL(location2);
            URL loc1 = new URL(location);

            if (loc2.getProtocol() != null && !loc2.getProtocol().equals(loc1.getProtocol())) {
                    return false;
            }

            if (loc2.getHost() != null && !loc2.getHost().equals(loc1.getHost())) {
                    return false;
            }

            int loc2Port = (loc2.getPort() == -1) ? loc2.getDefaultPort() : loc2.getPort();
            int loc1Port = (loc1.getPort() == -1) ? loc1.getDefaultPort() : loc1.getPort();

            if (loc2Port == loc1Port) {
                return true;
            }

            return false;
        } catch (MalformedURLException e) {
	    logger.log(Level.INFO, "",e);
            return false;
        }
    }

    protected int getPort(Exchange exc){
        // The listening port of the handler, not any port the client wrote in its Host header.
        int port = exc.getHandler().getLocalPort();
	return port;
    }

    protected String getProtocol(Exchange exc){
            // "https" only when the rule is a service proxy with an inbound SSL context; every
            // other case is "http".
            Rule r = exc.getRule();
            String protocol = ((r != null && (r instanceof AbstractServiceProxy) &&
                        ((AbstractServiceProxy)r).getSslInboundContext() != null )? "https" : "http") ;
            return protocol;
    }

    private void replaceBody( Exchange exc ) throws IOException , Exception {

        // Images, attachment or inline downloads and dotted paths other than ".do" are skipped.
        // For example "/js/app.js" is left alone, while "/apphome/index.do" and "/apphome/" are
        // rewritten.
        if(exc.getResponse().isImage()){
                return;
        }

        String contentDisposition = exc.getResponse().getHeader().getFirstValue("content-disposition");
        if(contentDisposition==null){
               contentDisposition = "";
        }
        contentDisposition = contentDisposition.toLowerCase();
        if(contentDisposition.contains("attachment") || contentDisposition.contains("inline")){
              return;
        }

        String requestURI = exc.getRequestURI();
        String requestPath = requestURI.split("\\?")[0];
        if(requestPath.contains(".") && !requestPath.contains(".do")){
               return;
        }

        Message res = exc.getResponse();
        String responseString = res.getBodyAsStringDecoded();
	String oldResponseString = responseString;
        responseString = getReplacedString(responseString,exc);
        responseString = replaceMetaRefresh(responseString);
	// The body is re-encoded with the response charset only when a replacement changed it.
	if(!oldResponseString.equals(responseString)){
             res.setBodyContent(responseString.getBytes(res.getCharset()));
        }
    }

    private String getReplacedString(String sourceString,Exchange exc){
         String replaceString = exc.getOriginalHostHeaderHost()+":"+exc.getHandler().getLocalPort();
         String fullReplaceString = getProtocol(exc)+"://"+replaceString;
         sourceString = sourceString.replaceAll("(?i)"+target,fullReplaceString);
         sourceString = sourceString.replaceAll("(?i)"+targetHost+":"+targetPort,replaceString);
         // JavaScript-escaped forms are also replaced. Backslashes are doubled so that replaceAll
         // reads them literally in both the pattern and the replacement.
         String encodedFullReplaceString = CommonUtil.encodeJavaScript(fullReplaceString).replace("\\", "\\\\");
         sourceString = sourceString.replaceAll("(?i)"+CommonUtil.encodeJavaScript(target).replace("\\", "\\\\"),encodedFullReplaceString);
         // On default ports the target is often written without a port, so "://app/" is caught
         // here as well.
         if(targetPort==443 || targetPort==80){
               sourceString = sourceString.replaceAll("://"+targetHost+"/","://"+replaceString+"/");
         }
         if(urlMap!=null){
                Iterator<String> urlMapIterator = urlMap.keySet().iterator();
                while(urlMapIterator.hasNext()){
                    String urlMapKey = urlMapIterator.next();
                    HashMap urlMapValue = urlMap.get(urlMapKey);
                    // Each mapped origin is pointed at the proxy's original host with the mapped
                    // protocol and port, lowercased, in both plain and JavaScript-escaped form.
                    replaceString = urlMapValue.get("PROTOCOL")+"://"+exc.getOriginalHostHeaderHost()+":"+urlMapValue.get("PORT");
                    sourceString = sourceString.replaceAll("(?i)"+urlMapKey,replaceString.toLowerCase());
                    String encodedReplaceString = CommonUtil.encodeJavaScript(replaceString).toLowerCase().replace("\\", "\\\\");
                    String encodedSearchString = CommonUtil.encodeJavaScript(urlMapKey).replace("\\", "\\\\");
                    sourceString = sourceString.replaceAll("(?i)"+encodedSearchString,encodedReplaceString);
                }
         }
         return sourceString;
    }

    protected String getParamValue(String url,String paramName) throws UnsupportedEncodingException{

         // Splits everything after the first '?' on '&' and then on '=', URL-decoding each value.
         // A later duplicate overwrites an earlier one. A missing parameter or one without a value
         // yields "", so "a.do?x=1&isDirectAccessURL=true" gives "true" for isDirectAccessURL.
         int i = url.indexOf("?");
         Map<String,String> paramsMap = new HashMap<String,String>();
         if (i > -1) {
                String searchURL = url.substring(url.indexOf("?") + 1) ;
                String[] params = searchURL.split("&");
                for (String param : params) {
                          String[] temp = param.split("=");
                          paramsMap.put(temp[0], (temp.length > 1) ? URLDecoder.decode(temp[1], "UTF-8"):"");
                }
         }
         return paramsMap.get(paramName)==null ? "":paramsMap.get(paramName);
    }

	protected String replaceMetaRefresh(String data) {
		try {
			// The regex pre-check avoids parsing HTML when no refresh meta tag is present.
			Pattern regexPattern = Pattern.compile("HTTP-EQUIV=\"Refresh\"|HTTP-EQUIV=Refresh", Pattern.CASE_INSENSITIVE);
			Matcher matcher = regexPattern.matcher(data);
			if (matcher.find()) {
				Parser parser = new Parser(data);
				NodeList nodeList = parser.parse(new TagNameFilter("META"));
				String actualText = null;
				String toBeReplacedText = null;
				for (SimpleNodeIterator iterator = nodeList.elements(); iterator.hasMoreNodes();) {
					Tag tag = (Tag) iterator.nextNode();
					String httpEquiv = tag.getAttribute("HTTP-EQUIV");
					if ("refresh".equalsIgnoreCase(httpEquiv)) {
						actualText = tag.toHtml();
						String content = tag.getAttribute("CONTENT");
						// Takes everything after the first '=', so CONTENT
						// "0;URL=/apphome/index.do" gives "/apphome/index.do". Only the last
						// refresh tag found is replaced, because each match overwrites actualText.
						String url = content.split("=", 2)[1];
						toBeReplacedText = "<script> window.location.href=\"" + StringEscapeUtils.escapeEcmaScript(url) + "\"; </script>";
					}

				}
				if (actualText != null) {
                      			data = data.replace(actualText, toBeReplacedText);
                		}
			}
		} catch (Exception e) {
				// Any failure, such as CONTENT without '=', is logged and the data is returned
				// unchanged, since it is only replaced after the loop ends.
				logger.log(Level.INFO, "Exception in ReverseProxyInterceptor.replaceMetaRefresh()"+e.getMessage());
		}
		return data;
	}

	protected void handleResponseCookie(Exchange exc) {
		List <HeaderField> cookieHeaders = exc.getResponse().getHeader().getValues(new HeaderName("Set-Cookie"));
		for(HeaderField cookie : cookieHeaders) {
			String finalCookie = cookie.getValue();
		    // A non-root Path attribute becomes "path=/", and the cookie's first segment gets the
		    // path's leading segment as a prefix. For example "JSESSIONID=abc; Path=/apphome"
		    // becomes "apphome__JSESSIONID=abc; path=/".
		    String cookieValues[] = cookie.getValue().split(";");
		    for(int i = 0 ;i < cookieValues.length; i++) {
				String cookieValue = cookieValues[i];
				String lowerCaseValue = cookieValue.toLowerCase().trim();
				if(lowerCaseValue.startsWith("path")) {
					if(!lowerCaseValue.equals("path=/")) {
						String pathValue[] = cookieValue.split("=");
						String contextString = pathValue[1].substring(1);
						finalCookie = finalCookie.replace(cookieValue, "path=/");
						finalCookie = finalCookie.replace(cookieValues[0], contextString+"__"+cookieValues[0]);
					}
				}
			}
			cookie.setValue(finalCookie);
		}
	}

	protected void handleRequestCookie(Exchange exc){
        String cookieString = exc.getRequest().getHeader().getFirstValue("Cookie");
        String targetString = exc.getDestinations().get(0);
        if(cookieString == null) {
        	return ;
		}
        String cookies[] = cookieString.split(";");
        String finalCookieString = "";
		HashMap<String,String> cookieMap = new HashMap<>();
		for(int i = 0; i < cookies.length; i++) {
			String keyValue[] = cookies[i].trim().split("=", 2);
			String value = (keyValue.length > 1) ? keyValue[1]:"";
			// A name containing "__" after its first character is read as "prefix__name" and kept
			// under its plain name only when the destination contains "/prefix". An unprefixed
			// cookie never overwrites an existing entry, so "apphome__JSESSIONID=abc;
			// JSESSIONID=xyz" sent to ".../apphome/..." yields JSESSIONID=abc in either order.
			if(keyValue[0].indexOf("__") > 0) {
				String pathValue[] = keyValue[0].split("__");
				if(targetString.contains("/"+pathValue[0])){
					cookieMap.put(pathValue[1], value);
                }
			}
			else{
				if(!cookieMap.containsKey(keyValue[0])) {
					cookieMap.put(keyValue[0], value);
				}
			}
        }
		for(String key :cookieMap.keySet()) {
			// The rebuilt header follows HashMap iteration order, and each pair ends with ';'.
			finalCookieString = finalCookieString + key + "=" + cookieMap.get(key) + ";";
		}
		exc.getRequest().getHeader().setValue("Cookie", finalCookieString);
    }
	
protected static void initSSLContext() {
		String trustAllCertificates = ObjectFactory.getServiceProperty("fw.reverse_proxy_trustall_certs", "true");
		// When the property parses as false, the context is built from a default SSLParser.
		// Otherwise it wraps the SSLContext from trustAllCertificates.
		if (sslContext == null && trustAllCertificates != null && !Boolean.parseBoolean(trustAllCertificates)) {
			sslContext = new StaticSSLContext(new SSLParser(), null, null);
		}
		if (sslContext == null) {
			SSLContext sc = trustAllCertificates();
			sslContext = new StaticSSLContext(new SSLParser(), sc);
		}
	}

	protected static SSLContext trustAllCertificates() {
		SSLContext sc = null;
		try {
			 // The context is initialised with the trust managers below, no key managers and a
			 // fresh SecureRandom. A failure is printed and null is returned.
			 sc = SSLContext.getInstance("SSL");
			 sc.init(null, getADSTrustManager(), new SecureRandom());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sc;
	}
	protected static TrustManager[] getADSTrustManager() {
		// Every check method returns without throwing, so no certificate chain is rejected, and
		// getAcceptedIssuers returns null.
		TrustManager[] trustAllCerts = new TrustManager[] { new X509ExtendedTrustManager() {
			@Override
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return null;
			}
			@Override
			public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			}
			@Override
			public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			}
			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
					throws CertificateException {
			}
			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
					throws CertificateException {
			}
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
					throws CertificateException {
			}
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
					throws CertificateException {
			}

		} };
		return trustAllCerts;
	}

	public String isForwarded(Exchange exc) {
		String val = "false";
		try {
			String headerVal = exc.getRequest().getHeader().getXForwardedFor();
			if(headerVal == null){
				headerVal = exc.getRequest().getHeader().getFirstValue(ProxyUtil.getCustomRemoteIpHeader());
			}
			if(headerVal == null || headerVal.equalsIgnoreCase(exc.getRemoteAddrIp())){
				val = "true";
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "");
		}
		return val;
	}
}
