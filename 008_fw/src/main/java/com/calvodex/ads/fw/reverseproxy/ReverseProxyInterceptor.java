/*
 * Rewrites traffic passing through a Membrane reverse proxy so that a backend at a fixed target
 * URL appears to live at the proxy's own host and port. On the way in, handleRequest logs the
 * request and tags it with proxy headers. It also reshapes cookies, assigns a client id and points
 * the exchange's first destination at target plus the request URI. It then rewrites the proxy host
 * inside the URI, Referer and Destination headers into the target's. On the way out,
 * handleResponse rewrites Set-Cookie paths and turns target addresses in text bodies and redirect
 * Location headers back into the proxy's address. setTarget must run before traffic arrives,
 * because both directions read the four target fields.
 */
package com.calvodex.ads.fw.reverseproxy;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.onpremise.util.ProxyUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.IntegrationUtil;
import com.predic8.membrane.core.config.security.SSLParser;
import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.HeaderField;
import com.predic8.membrane.core.http.HeaderName;
import com.predic8.membrane.core.http.Message;
import com.predic8.membrane.core.http.Request;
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
import java.net.URI;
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
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.SimpleNodeIterator;

public class ReverseProxyInterceptor extends AbstractInterceptor{
	/**
	 * Both loggers are static and shared by all instances; the second one receives one line per
	 * request from doAccessLogging.
	 */
	protected static Logger logger = Logger.getLogger("ADSLogger");
	protected static Logger reverseProxyAccessLogger = Logger.getLogger("ReverseProxyAccessLog");

	/**
	 * Built lazily by initSSLContext from the constructor, so the first instance created decides
	 * its contents for every later one; handleRequest attaches it to exchanges whose target uses
	 * https.
	 */
	protected static StaticSSLContext sslContext = null;
	
	/** The target. */
	private String target; 
	/** The target host. */
	private String targetHost; 
	/** The target port. */
	private int targetPort; 
	/** The target protocol. */
	private String targetProtocol;
	/** The url map. */
	private HashMap<String, HashMap<String, String>> urlMap = null;
	
	/**
	 * Each key is a string matched case-insensitively as a regex in getReplacedString, and each
	 * value map supplies "PROTOCOL" and "PORT" entries used to build the proxy address that
	 * replaces it; a null map skips that step.
	 */
	public void setURLMap(HashMap<String, HashMap<String, String>> urlMap){
		this.urlMap = urlMap;
	}
	
	/**
	 * Sets the target.
	 *
	 * @param target the new target
	 */
	public void setTarget(String target) {
		this.target = target;

		try{
			URL targetURL = new URL(target);	//No I18N
			
			targetHost = targetURL.getHost();
			targetPort = (targetURL.getPort() == -1) ? targetURL.getDefaultPort() : targetURL.getPort();
			targetProtocol = targetURL.getProtocol();
		} catch(Exception e){
			// On a malformed target the derived fields keep their earlier values (null and 0 on
			// the first call) and only an info line is logged.
			logger.log(Level.INFO,"Exception in ReverseProxyInterceptor:setTarget()"); //no i18N
		}
		
	}

	/**
	 * Instantiates a new reverse proxy interceptor.
	 */
	public ReverseProxyInterceptor() {
		name="Reverse Proxy";
		// initSSLContext builds the shared context only while it is still null, so later instances
		// reuse it.
		initSSLContext();
	}
	
	/* (non-Javadoc)
	 * @see com.predic8.membrane.core.interceptor.AbstractInterceptor#handleRequest(com.predic8.membrane.core.exchange.Exchange)
	 */
	public Outcome handleRequest(Exchange exc) throws Exception {
		doAccessLogging(exc);
		if(exc.getRequest()==null) {
			return Outcome.CONTINUE;
		}
		String requestURI = exc.getRequest().getUri();
		String hostName = exc.getRequest().getHeader().getHost();
		if(requestURI.startsWith("@") || hostName.contains("@")) {
			logger.log(Level.INFO,"Request URI starts with '@', Request blocked to avoid SSRF attack");
			exc.block(exc.getRequest());
		}
		// These headers tell the backend that the request came through the proxy and which public
		// scheme, original host and local port it was addressed to.
		exc.getRequest().getHeader().setValue("ReverseProxy","true");
		exc.getRequest().getHeader().setValue("ReverseProxyURL",getProtocol(exc)+"://"+exc.getOriginalHostHeaderHost()+":"+exc.getHandler().getLocalPort());
		exc.getRequest().getHeader().setValue("isReverseProxyDirect",isForwarded(exc));
		exc.getRequest().getHeader().setValue("reverseProxyTagSet",ReverseProxyHandler.getReverseProxyTagSet().toString());
		// handleRequestCookie reads exc.getDestinations().get(0), so it runs here, before that
		// destination is replaced with targetString below.
		handleRequestCookie(exc);
		setClientRemoteIP(exc);
		int localPort = exc.getHandler().getLocalPort();
		
		String refererScheme = getProtocol(exc);
		exc.getRequest().getHeader().setValue("ReverseProxyScheme",refererScheme);
		// Default ports are dropped so the value matches how a browser writes the host: Host "gw"
		// on port 443 gives "gw", on port 8443 gives "gw:8443".
		String refererHost  = (localPort == 80 || localPort == 443)  ? exc.getOriginalHostHeaderHost() : exc.getOriginalHostHeaderHost()+":"+localPort;
		String fullRefererHost = refererScheme+"://"+refererHost;
		String targetString = target+requestURI;
		
		exc.getDestinations().set(0, targetString);
		String referer = exc.getRequest().getHeader().getFirstValue("Referer");
		
		String encodedHost = URLEncoder.encode(refererHost,"utf-8");
		String fullEncodedHost = URLEncoder.encode(fullRefererHost,"utf-8");
		
		String replaceString = targetHost;
		String fullReplaceString = targetProtocol+"://"+targetHost;
		if(targetPort != 80 && targetPort != 443) {
			replaceString += ":"+targetPort;
			fullReplaceString += ":"+targetPort;
		}
		
		// The full form is replaced before the bare host. Every full occurrence contains the bare
		// one, so doing the bare host first would leave the proxy's encoded scheme in front of the
		// target host.
		if(requestURI.contains(encodedHost)) {
			String replacedRequestURI = requestURI.replaceAll("(?i)"+fullEncodedHost,URLEncoder.encode(fullReplaceString,"utf-8"));
			replacedRequestURI = replacedRequestURI.replaceAll("(?i)"+encodedHost,URLEncoder.encode(replaceString,"utf-8"));
			// Only the URI part of targetString is swapped, so the target prefix stays as it is.
			targetString = targetString.replace(requestURI, replacedRequestURI);
			exc.getDestinations().set(0, targetString);
		}
		
		if(referer != null) {
			referer = referer.replace(fullRefererHost,fullReplaceString);
			exc.getRequest().getHeader().setValue("Referer",referer);
		}
		
		// The property is cleared for plain http targets, so the shared context is only attached
		// when the target uses https.
		if(targetProtocol.toLowerCase().equals("https")) { //NO i18N
			exc.setProperty("SSL_CONTEXT", sslContext);
		}
		else {
			exc.setProperty("SSL_CONTEXT",null);
		}
		// A Destination header is rewritten only when it is absolute and names this proxy's own
		// scheme, host and port; Relocator.getNewLocation then moves it to the target's protocol,
		// host and port.
		String destination = exc.getRequest().getHeader().getFirstValue("Destination"); 
		if(destination == null) { 
			return Outcome.CONTINUE; 
		} 
		if(!destination.contains("://")) { 
			return Outcome.CONTINUE; 
		} 
		
		if(!isSameSchemeHostAndPort(getProtocol(exc)+"://"+exc.getRequest().getHeader().getHost(), destination)) { //No I18N
			return Outcome.CONTINUE; 
		}
		
		
		if(exc.getDestinations().isEmpty())
		{
			exc.getRequest().getHeader().setValue("Destination",new URL(destination).getFile());
			return Outcome.CONTINUE;
		}
		
		exc.getRequest().getHeader().setValue("Destination",Relocator.getNewLocation(destination, targetProtocol, targetHost, targetPort)); 

		return Outcome.CONTINUE;
		
	}
	

	/**
	 * Access logging for reverse proxy.
	 *
	 * @param exc the exc
	 */
	protected void doAccessLogging(Exchange exc){
		
		// The logged line holds path, HTTP version, method, remote address, remote IP, original
		// Host header and user agent. Any exception, including one from parsing the URI, is
		// caught, so logging problems do not reach the request.
		try{
			if(exc == null || exc.getRequest() == null) {
				reverseProxyAccessLogger.log(Level.INFO, "", exc);
				return;
			}
			Request request = exc.getRequest();
		
			StringBuilder logInfo = new StringBuilder().append(new URI(request.getUri()).getPath())
					.append(" HTTP/").append(request.getVersion()).append(" ") 
					.append(request.getMethod()).append(" Remote Addr ")
					.append(exc.getRemoteAddr()).append(" Remote IP : ")
					.append(exc.getRemoteAddrIp()).append(" Host Header : ")
					.append(exc.getOriginalHostHeader()).append(" User Agent :")
					.append(request.getHeader().getUserAgent());
		
			reverseProxyAccessLogger.log(Level.INFO, logInfo.toString());
		} catch(Exception e){
			reverseProxyAccessLogger.log(Level.INFO, "Error in logging"+e.getMessage());
		}
	}
	
	@Override
	public void handleAbort(Exchange exchange) {
		
		// An upstream 502 is swapped for the response built by Response.serverUnavailable with an
		// empty body, before the parent's abort handling runs.
		if(exchange.getResponse().getStatusCode() == 502) {
			Response response = Response.serverUnavailable("").build();
			response.setBodyContent((new String("")).getBytes());
			exchange.setResponse(response);
		}
		super.handleAbort(exchange);
	}
	
	/* (non-Javadoc)
	 * @see com.predic8.membrane.core.interceptor.AbstractInterceptor#handleResponse(com.predic8.membrane.core.exchange.Exchange)
	 */
	public Outcome handleResponse(Exchange exc) throws Exception{
		if(exc.getResponse()==null) {
			return Outcome.CONTINUE;
		}
		// Cookies and body are rewritten before the Location header is examined, so responses
		// without a Location still get both.
		handleResponseCookie(exc);
		replaceBody(exc);

		String location = exc.getResponse().getHeader().getFirstValue("Location"); 
		if(location == null) { 
			return Outcome.CONTINUE; 
		} 
		
		int responseCode = exc.getResponse().getStatusCode();
		// For 302 and 303 the redirect is either mapped back to the proxy or, when it carries
		// isDirectAccessURL=true, left on its real host with only that marker removed. The
		// parameter is read after HTML-unescaping so that "&amp;" separators split correctly.
		if(responseCode==302 || responseCode==303) {
			String redirectLocation = exc.getResponse().getHeader().getFirstValue("Location");
			String unEscapedRedirectLocation=StringEscapeUtils.unescapeHtml4(redirectLocation);
			boolean isDirectAccessURL = getParamValue(unEscapedRedirectLocation,"isDirectAccessURL").equals("true");
			if(!isDirectAccessURL) {
					location=getReplacedString(redirectLocation,exc);
			}
			else {
				redirectLocation=unEscapedRedirectLocation;
				// Order matters: "?isDirectAccessURL=true&" must go before the bare
				// "?isDirectAccessURL=true" form, otherwise "?isDirectAccessURL=true&a=1" would
				// become "&a=1" instead of "?a=1".
				redirectLocation=redirectLocation.replaceAll("&isDirectAccessURL=true","");
				redirectLocation=redirectLocation.replaceAll("\\?isDirectAccessURL=true&","?");
				redirectLocation=redirectLocation.replaceAll("\\?isDirectAccessURL=true","");
				location=redirectLocation;
			}
			exc.getResponse().getHeader().setValue("Location", location);	
		}
		
		
		// Only absolute locations that still point at the upstream destination go on. A 302 or 303
		// already rewritten above no longer matches and stops at the next check, so the Relocator
		// step mainly serves other redirect codes.
		if(!location.contains("://")) { 
			return Outcome.CONTINUE; 
		} 
		
		if(!isSameSchemeHostAndPort(location,(String)exc.getDestinations().get(0))) { 
			return Outcome.CONTINUE; 
		} 
		
		if(exc.getOriginalHostHeaderHost()==null) { 
			// Without an original Host only the path and query of the location are kept, which the
			// browser resolves against the proxy.
			exc.getResponse().getHeader().setValue("Location",new URL(location).getFile()); 
			return Outcome.CONTINUE; 
		}
		
		exc.getResponse().getHeader().setValue("Location",Relocator.getNewLocation(location, getProtocol(exc), exc.getOriginalHostHeaderHost(), getPort(exc)));

		return Outcome.CONTINUE;
	}
	
	protected boolean isSameSchemeHostAndPort(String requestLocation, String destination) throws MalformedURLException {
		try {
			
			if(destination.startsWith("/") || requestLocation.startsWith("/")) {
				return false;
			}
			
			URL requestURL = new URL(requestLocation);
			URL locationURL = new URL(destination);
			
			if(requestURL.getProtocol() != null && !requestURL.getProtocol().equals(locationURL.getProtocol()))
				return false;

			if(requestURL.getHost() !=null && !requestURL.getHost().equals(locationURL.getHost()))
				return false;

			int requestPort = requestURL.getPort() == -1 ? requestURL.getDefaultPort() : requestURL.getPort();
			int locationPort = locationURL.getPort() == -1 ? locationURL.getDefaultPort() : locationURL.getPort();
			if (requestPort == locationPort) {
				return true;
			}
			
		} catch (MalformedURLException e) {
			logger.log(Level.INFO, "", e);	
		}
		
		return false;
	}

	protected int getPort(Exchange exc) {
		// This is the port the client connected to, not the port written in its Host header.
		return exc.getHandler().getLocalPort();
	}

	protected String getProtocol(Exchange exc) {
		Rule rule = exc.getRule();
		// The scheme comes from whether the rule has an inbound SSL context; a missing rule or any
		// other rule type is reported as http.
		if(rule!=null && rule instanceof AbstractServiceProxy) {
			return (((AbstractServiceProxy) rule).getSslInboundContext() != null) ? "https" : "http";
		}
		return "http";
	}	

	
	/**
	 * Replace body.
	 *
	 * @param exc the exc
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void replaceBody(Exchange exc) throws IOException, Exception  {
		// Images, downloads and bodies with an inline disposition are passed through untouched.
		if(exc.getResponse().isImage()){
			return;
		} 
		
		String contentDisposition = exc.getResponse().getHeader().getFirstValue("content-disposition"); //No I18N
		contentDisposition = contentDisposition != null ?  contentDisposition.toLowerCase() : "";
		
		if(contentDisposition.contains("attachment") || contentDisposition.contains("inline")){ //No I18N
			return;
		}
		
		String requestURI = exc.getRequestURI();
		
		// The query is stripped so that dots in parameters do not count: "/app/list.do?x=a.b" is
		// rewritten, while "/app/main.js" is not.
		String requestPath = requestURI.split("\\?")[0];
		
		// Only rewrite extension-less paths and .do actions, no other resources.
		if(requestPath.contains(".") && !requestPath.contains(".do")) {  //No I18N
			return;
		}
		Message res = exc.getResponse();
		String responseString = res.getBodyAsStringDecoded();
		String oldResponseString = responseString;
		
		responseString = getReplacedString(responseString, exc);
		
		responseString = replaceMetaRefresh(responseString);
		
		// The body is re-encoded in the response charset only when a rewrite changed it, so
		// unchanged bodies keep their original bytes.
		if(!oldResponseString.equals(responseString)) {
			res.setBodyContent(responseString.getBytes(res.getCharset()));
		}
		return;
		
	}

	/**
	 * Gets the replaced string.
	 *
	 * @param sourceString the source string
	 * @param exc the exc
	 * @return the replaced string
	 */
	private String getReplacedString(String sourceString,Exchange exc){
		
		String replaceString = exc.getOriginalHostHeaderHost()+":"+exc.getHandler().getLocalPort();
		String fullReplaceString = getProtocol(exc)+"://"+replaceString;
		
		
		sourceString = sourceString.replaceAll("(?i)"+target, fullReplaceString);
		sourceString = sourceString.replaceAll("(?i)"+targetHost+":"+targetPort, replaceString);
		
		String encodedFullReplaceString = CommonUtil.encodeJavaScript(fullReplaceString);
		encodedFullReplaceString = encodedFullReplaceString.replace("\\","\\\\");
		// This also replaces the target as CommonUtil.encodeJavaScript writes it. Backslashes are
		// doubled so they match and insert as literal characters in both the regex and the
		// replacement.
		sourceString = sourceString.replaceAll("(?i)"+CommonUtil.encodeJavaScript(target).replace("\\","\\\\"), encodedFullReplaceString);
		
		
		if(targetPort == 443 || targetPort == 80){
			// With a default target port the "host:port" form rarely appears, so "://host/" is
			// mapped under any scheme; this step is case-sensitive.
			sourceString = sourceString.replaceAll("://"+targetHost+"/", "://"+replaceString+"/");
		}
		
		if(urlMap == null) {
			return sourceString;
		}
		
		Iterator<String> urlMapIterator = urlMap.keySet().iterator();
		HashMap urlMapValue;
		String urlMapKey;
		
		while(urlMapIterator.hasNext()){
			
			urlMapKey = urlMapIterator.next();
			
			urlMapValue = urlMap.get(urlMapKey);

			replaceString = urlMapValue.get("PROTOCOL")+"://"+exc.getOriginalHostHeaderHost()+":"+urlMapValue.get("PORT");//No i18N
			sourceString = sourceString.replaceAll("(?i)"+urlMapKey,replaceString.toLowerCase());
			
			String encodedReplaceString = CommonUtil.encodeJavaScript(replaceString);
			encodedReplaceString = encodedReplaceString.toLowerCase();
			encodedReplaceString = encodedReplaceString.replace("\\","\\\\");
			
			String encodedSearchString = CommonUtil.encodeJavaScript(urlMapKey);
			encodedSearchString = encodedSearchString.replace("\\","\\\\");
			
			sourceString = sourceString.replaceAll("(?i)"+encodedSearchString, encodedReplaceString);
			
		}
		
		
		return sourceString;

	}
	
	
	/**
	 * Gets the param value.
	 *
	 * @param url the url
	 * @param paramName the param name
	 * @return the param value
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	protected String getParamValue(String url, String paramName) throws UnsupportedEncodingException {
		// Everything after the first '?' is split on '&' and '=', and values are URL-decoded but
		// names are not. A later duplicate overwrites an earlier one, and a missing name gives "",
		// so "...?a=1&isDirectAccessURL=true" returns "true" for "isDirectAccessURL".
		int i = url.indexOf("?");
		Map<String, String> paramsMap = new HashMap<String, String>();
		if (i > -1) {
			String searchURL = url.substring(url.indexOf("?") + 1);
			String[] params = searchURL.split("&");
			for (String param : params) {
				String[] temp = param.split("=");
				paramsMap.put(temp[0], temp.length > 1 ? URLDecoder.decode(temp[1], "UTF-8") : ""); // No I18N
			}
		}

		return paramsMap.get(paramName) == null ? "" : paramsMap.get(paramName);
	}
	
	
	/**
	 * Replace meta refresh.
	 *
	 * @param data the data
	 * @return the string
	 */
	protected String replaceMetaRefresh(String data) {
		try {
			String actualText = null;
			String toBeReplacedText = null;
			// The quick regex check spares bodies without a refresh tag from a full HTML parse.
			Pattern regexPattern = Pattern.compile("HTTP-EQUIV=\"Refresh\"|HTTP-EQUIV=Refresh", Pattern.CASE_INSENSITIVE);
			Matcher matcher = regexPattern.matcher(data);
			if (matcher.find()) {
					Parser parser = new Parser(data);
					NodeList nodeList = parser.parse(new TagNameFilter("META")); //No i18N
					
					SimpleNodeIterator iterator = nodeList.elements();
					while (iterator.hasMoreNodes()) {
						Tag tag = (Tag) iterator.nextNode();
						String httpEquiv = tag.getAttribute("HTTP-EQUIV"); //No i18N
						// actualText is overwritten for each refresh tag, so only the last one
						// found is replaced. Its CONTENT is split at the first '=', so
						// "5;URL=/next" yields "/next" and the delay is dropped.
						if ("refresh".equalsIgnoreCase(httpEquiv)) { //No i18N
							actualText = tag.toHtml();
							String content = tag.getAttribute("CONTENT"); //No i18N
							String url = content.split("=", 2)[1];
							toBeReplacedText = "<script> window.location.href=\"" + StringEscapeUtils.escapeEcmaScript(url) + "\"; </script>";	//No i18N
		
						}
					}
					// A tag whose CONTENT lacks '=' throws above and leaves the body as it was.
					// The replacement also depends on tag.toHtml() matching the source text
					// exactly.
					if (actualText != null) {
					data = data.replace(actualText, toBeReplacedText);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception in ReverseProxyInterceptor.replaceMetaRefresh()" + e.getMessage());
		}
		return data;
	}
	
	protected void setClientRemoteIP(Exchange exc) {
		String clientUUIDCookie=exc.getRequest().getHeader().getFirstCookie("CLIENT_UNIQUE_ID");
		String clientUUIDHeader=exc.getRequest().getHeader().getFirstValue("CLIENT_UNIQUE_ID");
		// A CLIENT_UNIQUE_ID header takes precedence over the cookie of the same name.
		String clientUUID = clientUUIDHeader!=null ? clientUUIDHeader : clientUUIDCookie;
		// When integrated with a parent product, an id not yet in the local map is looked up
		// through ReverseProxyHandler.getRPClientIP and cached if found.
		if(clientUUID!=null && CommonUtil.isParentProductIntegrated() && !ReverseProxyHandler.rpClientIPMap.containsKey(clientUUID)) {
			String rpClientIp = ReverseProxyHandler.getRPClientIP(clientUUID);
			if(!StringUtil.isNullOrEmpty(rpClientIp)){
				ReverseProxyHandler.setRPClientIP(clientUUID, rpClientIp);
				return;
			}
		}
		
		if(clientUUIDCookie != null && ReverseProxyHandler.rpClientIPMap.containsKey(clientUUIDCookie)) {
			return ;
		}
		// Otherwise a fresh id is set as a request header and mapped to the socket's remote IP.
		clientUUIDCookie = UUID.randomUUID().toString();
		exc.getRequest().getHeader().setValue("CLIENT_UNIQUE_ID", clientUUIDCookie);
		ReverseProxyHandler.setRPClientIP(clientUUIDCookie, exc.getRemoteAddrIp());
	}
	
	protected void handleResponseCookie(Exchange exc) {
		List<HeaderField> cookieHeaders = exc.getResponse().getHeader().getValues(new HeaderName("Set-Cookie"));
		String clientUUID=exc.getRequest().getHeader().getFirstCookie("CLIENT_UNIQUE_ID");
		// A client without a known id cookie gets a new one with Path=/, SameSite=Strict and
		// HttpOnly, plus Secure when the proxy side is https, and the id is mapped to its remote
		// IP.
		if(clientUUID != null && ReverseProxyHandler.rpClientIPMap.containsKey(clientUUID)) {
			// client already exists
		} else {
			clientUUID = UUID.randomUUID().toString();
			HeaderField headerField = null;
			if(getProtocol(exc).equalsIgnoreCase("HTTPS")) {
				headerField = new HeaderField(new HeaderName("Set-Cookie"), "CLIENT_UNIQUE_ID=" + clientUUID+"; Path=/; SameSite=Strict; Secure; HttpOnly");
			} else {
				headerField = new HeaderField(new HeaderName("Set-Cookie"), "CLIENT_UNIQUE_ID=" + clientUUID+"; Path=/; SameSite=Strict; HttpOnly");
			}
			exc.getResponse().getHeader().add(headerField);
			ReverseProxyHandler.setRPClientIP(clientUUID, exc.getRemoteAddrIp());
		}
		
		if(cookieHeaders.isEmpty()) {
			return;
		}
		
		boolean isIntegratedRPProductsConfiguredHttps = ReverseProxyHandler.areIntegratedProductsConfiguredHttps();
		boolean isIntegratedProductsUsingHttps = IntegrationUtil.areIntegratedProductsUsingHttps(true);
		
		for(HeaderField cookie: cookieHeaders) {
			String finalCookie = cookie.getValue();
			String cookieValues[] = cookie.getValue().split(";");
			for(int i=0;i<cookieValues.length;i++) {
				String cookieValue = cookieValues[i];
				String lowerCaseValue = cookieValue.toLowerCase().trim();
				// Cookies scoped to a sub-path are moved to "/" and their name is prefixed with
				// that path minus its leading slash. "JSESSIONID=abc; Path=/app; HttpOnly" becomes
				// "app__JSESSIONID=abc;path=/; HttpOnly", which handleRequestCookie reverses.
				if(!lowerCaseValue.startsWith("path") || lowerCaseValue.equals("path=/")) {
					continue;
				}
				String pathValue[] = cookieValue.split("=");
				String contextString = pathValue[1].substring(1);
				finalCookie = finalCookie.replace(cookieValue, "path=/");
				finalCookie = finalCookie.replace(cookieValues[0], contextString+"__"+cookieValues[0]);
			}
			boolean isSecure = StringUtils.containsIgnoreCase(finalCookie,"secure");
			boolean isHttps = getProtocol(exc).equalsIgnoreCase("HTTPS");
			boolean isSharedCookie = CommonUtil.isSharedCookie(cookieValues[0].split("=")[0]);
			boolean isSecureCookieEnable = CommonUtil.isSecureCookieEnabled();
			// "; secure; " is added only to shared cookies lacking it, and only when secure
			// cookies are enabled and the proxy, the integrated products and the integrated
			// reverse-proxy products all use https.
			if(!isSecure && isSecureCookieEnable && isHttps && isIntegratedProductsUsingHttps && isIntegratedRPProductsConfiguredHttps && isSharedCookie) {
				finalCookie += "; secure; ";
			}
			cookie.setValue(finalCookie);
		}
		
		return;
	}
	
	protected void handleRequestCookie(Exchange exc) {
		String cookieString = exc.getRequest().getHeader().getFirstValue("Cookie");
		// This is the destination before handleRequest replaces it with the target URL.
		String targetString = (String)exc.getDestinations().get(0);
		if (cookieString == null) {
			return;
		}
		
		String cookies[] = cookieString.split(";");
		String finalCookieString = "";
		HashMap<String, String> cookieMap = new HashMap<String, String>();
		for(int i=0;i<cookies.length;i++) {
			String [] keyValue = cookies[i].trim().split("=",2);
			String value = keyValue.length>1 ? keyValue[1] : "";
			// A name like "app__JSESSIONID" is kept as "JSESSIONID" only if the destination
			// contains "/app"; otherwise it is dropped. Because plain names are skipped once
			// present and prefixed ones use put, the prefixed value wins whatever the order. A
			// name starting with "__" counts as plain.
			if(keyValue[0].indexOf("__") > 0) {
				String pathValue[] = keyValue[0].split("__");
				if(targetString.contains("/"+pathValue[0])) {
					cookieMap.put(pathValue[1],value);
				}
				continue;
			}
			if(cookieMap.containsKey(keyValue[0])) {
				continue;
			}
			cookieMap.put(keyValue[0],value);
			
		}
		
		for(String key: cookieMap.keySet()) {
			// The header is rebuilt in HashMap order, each pair followed by ";", e.g.
			// "JSESSIONID=abc;theme=dark;".
			finalCookieString += key+"=" + cookieMap.get(key) +";";
		}
		
		exc.getRequest().getHeader().setValue("Cookie",finalCookieString);
		
	}
	
	protected static void initSSLContext() {
		 // The service property defaults to "true". Only a value that parses as false selects the
		 // StaticSSLContext built with null extra arguments; any other value uses the context from
		 // trustAllCertificates.
		 if(sslContext == null) {
			 String trustAllCertificates = ObjectFactory.getServiceProperty("fw.reverse_proxy_trustall_certs","true");
			 if(trustAllCertificates != null && !Boolean.parseBoolean(trustAllCertificates)) {
				 sslContext = new StaticSSLContext(new SSLParser(), null, null);
			 }
			 else {
				 SSLContext sc = trustAllCertificates(); 
				 sslContext = new StaticSSLContext(new SSLParser(), sc);
			 }
         }
	}
	
	protected static SSLContext trustAllCertificates() {
			SSLContext sc = null;
			try {
				sc = SSLContext.getInstance("TLS");
				sc.init(null, getADSTrustManager(), new SecureRandom());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return sc;
	}
	
	protected static TrustManager[] getADSTrustManager() {
		TrustManager[] trustAllCerts = new TrustManager[] { new X509ExtendedTrustManager() {
			
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
			
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					// Do nothing
				}
			
				public void checkClientTrusted( X509Certificate[] chain, String authType ) throws CertificateException {}
			
				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)throws CertificateException {
				}
			
				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
				}
			
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
					
				}
			
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
					
				}
			} };
		return trustAllCerts;		
	}
	
	 public String isForwarded(Exchange exc)
	    {
		    // Returns "true" when neither X-Forwarded-For nor the custom remote-IP header from
		    // ProxyUtil is present, or when it equals the socket's remote IP as a whole string. It
		    // returns "false" for a different forwarding address, including a list like "a, b",
		    // and when an exception occurs.
		    String val = "false";
		    
		    try {
		    	String headerVal = exc.getRequest().getHeader().getXForwardedFor();
		    	if(headerVal == null) {
		    		headerVal =  exc.getRequest().getHeader().getFirstValue(ProxyUtil.getCustomRemoteIpHeader());
		    	}
		    	if(headerVal == null || headerVal.equalsIgnoreCase(exc.getRemoteAddrIp())) {
			            val = "true";
			    }
	
		    }catch(Exception e) {	
		    	logger.log(Level.INFO,""); //No I18N
		    }
		    
		    return val;
	    }

}
