/*
 * Rewrites traffic through a Membrane reverse proxy so that one backend base URL appears under the
 * host and port the client used. On the way in, handleRequest logs the call, rejects IP-literal
 * hosts when asked to, and tags the request headers. It then builds the destination from target
 * plus the request URI and swaps the proxy host for the backend host in encoded query values, the
 * Referer and a same-origin Destination header. On the way out, handleResponse rewrites Set-Cookie
 * paths, backend URLs in text bodies and the Location header back to the proxy host. setTarget
 * must run before setConnectionDetails for the URL map to be built, and most settings are static,
 * so configuring one instance changes them for every instance.
 */
package com.calvodex.ads.fw.clustering.reverseproxy.membrane;

import static com.predic8.membrane.core.interceptor.Outcome.CONTINUE;
import static com.predic8.membrane.core.interceptor.Outcome.RETURN;

import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ConnectionUtil;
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
import java.util.ArrayList;
import java.util.Arrays;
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
import org.apache.commons.lang3.StringUtils;
import org.htmlparser.Parser;
import org.htmlparser.util.NodeList;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReverseProxyInterceptor extends AbstractInterceptor {
	
	protected static Logger logger = Logger.getLogger("ADSLogger");
	protected static Logger reverseProxyAccessLogger = Logger.getLogger("ReverseProxyAccessLog");
	/**
	 * Shared by all instances: built lazily by initSSLContext, reset when trustAllCertificates
	 * changes, and attached to exchanges with HTTPS targets as the SSL_CONTEXT property.
	 */
	protected static StaticSSLContext sslContext = null;

	private String target;
	private String targetHost;
	private int targetPort;
	private String targetProtocol;

	// urlMap structure: {targetURL -> {PROTOCOL=..., PORT=...}}, used to rewrite these URLs in responses
	private HashMap<String, HashMap<String, String>> urlMap = null; // No I18N
	/**
	 * Key into the all_hosts object when setConnectionDetails builds the URL map.
	 */
	private String productId;
	protected static boolean areIntegratedProductsUsingHttps = false; //No I18N
	protected static boolean areIntegratedRPProductsConfiguredHttps = false; //No I18N
	protected static boolean restrictAccessByIp = false; // No I18N
	protected static String customRemoteIpHeader = null; // No I18N
	/**
	 * Cookie names from the comma-separated sharedCookies setting, split without trimming. Only
	 * these names can gain the secure flag in handleResponseCookie.
	 */
	protected ArrayList<String> sharedCookies;

	//Secure attribute to Cookie based on user option.
	protected static boolean isSecureCookieEnabled = false;
	// whether HTTP traffic from reverse proxy port is disabled
	protected static boolean isHttpDisabled = false;

	protected static String trustAllCertificates = "true"; // No I18N
	protected static String accessDeniedMessage = "Access is Denied."; // No I18N

	protected static boolean setReverseProxyTagSetHeader = false; // No I18N
	public static boolean isContextBasedInterceptorEnabled = false; // No I18N

	public void setURLMap(HashMap<String, HashMap<String, String>> urlMap)
	{
		this.urlMap = urlMap;
	}

	/**
	 * Parses the target once to cache its host, port and protocol. On a malformed URL only an INFO
	 * line is logged: target is still replaced, but the cached parts keep their earlier values
	 * (null and 0 on the first call).
	 */
	public void setTarget(String target)
	{
		this.target = target;
		URL targetURL;
		try
		{
			targetURL = new URL(target);
			this.targetHost = targetURL.getHost();
			this.targetPort = targetURL.getPort() == -1 ? targetURL.getDefaultPort() : targetURL.getPort();
			this.targetProtocol = targetURL.getProtocol();
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Exception in ReverseProxyInterceptor:setTarget()"); //No I18N
		}
	}

	/**
	 * Only ensures the shared SSL context exists; the target and URL map arrive later through the
	 * setters.
	 */
	public ReverseProxyInterceptor()
	{
		name = "Reverse Proxy"; //No I18N
		initSSLContext();
	}

	/**
	 * Settings are read before initSSLContext, so a trustAllCertificates value in obj decides the
	 * first context. targetHost is still null at this point, so no URL map is built.
	 */
	public ReverseProxyInterceptor(JSONObject obj) {
		name = "Reverse Proxy"; //No I18N
		setConnectionDetails(obj);
		initSSLContext();
	}

	/**
	 * Applies only the keys present in obj; absent keys leave both the instance fields and the
	 * shared static flags unchanged.
	 */
	public void setConnectionDetails(JSONObject obj) {
		if(obj.has("productId")){
			this.productId = obj.getString("productId");	// No I18N
		}
		if(obj.has("areIntegratedProductsUsingHttps")){
			areIntegratedProductsUsingHttps = obj.getBoolean("areIntegratedProductsUsingHttps");	// No I18N
		}
		if(obj.has("sharedCookies")){
			String sharedCookies = obj.getString("sharedCookies");	// No I18N
			String [] cookieArray = sharedCookies.split(",");
			this.sharedCookies = new ArrayList<>(Arrays.asList(cookieArray));
		}

		if(obj.has("restrictAccessByIp")) {
			restrictAccessByIp = obj.getBoolean("restrictAccessByIp");
		}

		if(obj.has("customRemoteIpHeader")) {
			customRemoteIpHeader = obj.getString("customRemoteIpHeader");
		}
		// The context is rebuilt only when the value actually changes, and because it is static
		// the new context serves every instance.
		if(obj.has("trustAllCertificates") && !obj.getString("trustAllCertificates").equals(trustAllCertificates)) {
			trustAllCertificates = obj.getString("trustAllCertificates");
			sslContext = null;
			initSSLContext();
		}
		if(targetHost!=null) {
			String targetURL = targetProtocol + "://" + targetHost + ":" + targetPort;
			HashMap<String, String> configDetails = new HashMap<>();
			configDetails.put("PROTOCOL", targetProtocol);
			configDetails.put("PORT", targetPort+"");

			HashMap<String, HashMap<String, String>> urlMap = new HashMap<>();
			urlMap.put(targetURL, configDetails);

			JSONObject allHosts = obj.getJSONObject("all_hosts");
			JSONArray hostDetails = allHosts.getJSONArray(this.productId);
			ArrayList<String> accessHosts = new ArrayList<>();
			for(int k=0;k<hostDetails.length();k++){
				accessHosts.add(hostDetails.getString(k));
			}
			for(String accessHost : accessHosts){
				String url = targetProtocol + "://" + accessHost + ":" + targetPort;
				urlMap.put(url, configDetails);
			}
			this.urlMap = urlMap;
		}

		if (obj.has("isSecureCookieEnabled")) { // NO I18N
			// With a default of true, a value that cannot be read as a boolean turns secure
			// cookies on.
			isSecureCookieEnabled = obj.optBoolean("isSecureCookieEnabled", true); //No I18N
		}
		if (obj.has("areIntegratedProductsUsingHttps")) { // No I18N
			areIntegratedProductsUsingHttps = obj.getBoolean("areIntegratedProductsUsingHttps"); // No I18N
		}
		if (obj.has("isHttpDisabled")) { // No I18N
			isHttpDisabled = obj.optBoolean("isHttpDisabled", false); // No I18N
		}

		if (obj.has("accessDeniedMessage")) {
			accessDeniedMessage = obj.getString("accessDeniedMessage");
		}
		if(obj.has("setReverseProxyTagSetHeader")){
			setReverseProxyTagSetHeader = obj.getBoolean("setReverseProxyTagSetHeader");
		}
	}
	
	/**
	 * Runs before the call reaches the backend. Every return is CONTINUE except the IP-literal
	 * rejection, which answers the client directly.
	 */
	@Override
	public Outcome handleRequest(Exchange exc) throws Exception
	{

		doAccessLogging(exc);

		if(exc.getRequest()==null) return CONTINUE;
		String requestURI = exc.getRequest().getUri(); // No I18N
		String hostName = exc.getRequest().getHeader().getHost();
		if (requestURI.startsWith("@") || hostName.contains("@")) { // No I18N
			logger.log(Level.INFO, "Request URI starts with '@', Request blocked to avoid SSRF attack"); // No I18N
			exc.block(exc.getRequest());
		}

		// When restrictAccessByIp is set, a Host whose part before ':' passes
		// ConnectionUtil.isValidIP gets a 403 carrying accessDeniedMessage and is not forwarded.
		if(ConnectionUtil.isValidIP(hostName.split(":")[0]) && restrictAccessByIp) { // No I18N
			exc.setResponse(Response.forbidden(accessDeniedMessage).build());
			return RETURN;
		}

		exc.getRequest().getHeader().setValue("ReverseProxy", "true");
		exc.getRequest().getHeader().setValue("ReverseProxyURL",getProtocol(exc) + "://" + exc.getOriginalHostHeaderHost() + ":" + exc.getHandler().getLocalPort());
		exc.getRequest().getHeader().setValue("isReverseProxyDirect", isForwarded(exc));	// No I18N

		if(setReverseProxyTagSetHeader){
			exc.getRequest().getHeader().setValue("reverseProxyTagSet", ReverseProxyHandler.getReverseProxyTagSet().toString());
		}

		ClientIpManager.getInstance().setClientRemoteIP(exc);
		// Runs before destination 0 is replaced below, so context-prefixed cookies are matched
		// against the destination that was set before this interceptor.
		handleRequestCookie(exc);
		int localPort = exc.getHandler().getLocalPort();

		String refererScheme = getProtocol(exc);
		exc.getRequest().getHeader().setValue("ReverseProxyScheme", refererScheme);
		// Default ports are dropped so the value matches what browsers send: local port 443 gives
		// portal, while 8443 gives portal:8443.
		String refererHost = localPort != 80 && localPort != 443 ? exc.getOriginalHostHeaderHost() + ":" + localPort : exc.getOriginalHostHeaderHost();
		String fullRefererHost = refererScheme + "://" + refererHost; // No I18N

		String targetString = target + requestURI;
		exc.getDestinations().set(0, targetString);

		String referer = exc.getRequest().getHeader().getFirstValue("Referer"); //No I18N

		String encodedHost = URLEncoder.encode(refererHost, "utf-8"); // No I18N
		String fullEncodedHost = URLEncoder.encode(fullRefererHost, "utf-8"); //No I18N
		String replaceString = targetHost;
		String fullReplaceString = targetProtocol + "://" + targetHost;

		if(targetPort!=80 && targetPort!=443 ) {
			replaceString = replaceString + ":" + targetPort;
			fullReplaceString = fullReplaceString + ":" + targetPort;
		}
		// Replaces the proxy host when it appears URL-encoded in the URI, such as inside a
		// return-URL parameter, with the backend host. The full scheme form is replaced first so
		// that the bare-host pass does not split it. For example, https%3A%2F%2Fportal%3A8443
		// becomes http%3A%2F%2Fbackend%3A8080.
		if (requestURI.contains(encodedHost)) {
			String replacedRequestURI = requestURI.replaceAll("(?i)" + fullEncodedHost, URLEncoder.encode(fullReplaceString, "utf-8")); // No I18N
			replacedRequestURI = replacedRequestURI.replaceAll("(?i)" + encodedHost, URLEncoder.encode(replaceString, "utf-8")); // No I18N
			targetString = targetString.replace(requestURI, replacedRequestURI); // No I18N
			exc.getDestinations().set(0, targetString);
		}

		if (referer != null) {
			referer = referer.replace(fullRefererHost, fullReplaceString);
			exc.getRequest().getHeader().setValue("Referer", referer); //No I18N
		}
		// HTTPS targets get the shared context, and setting null for HTTP clears any value already
		// on the exchange.
		if (targetProtocol.toLowerCase().equals("https"))
		{
			exc.setProperty("SSL_CONTEXT", sslContext);
		}
		else
		{
			exc.setProperty("SSL_CONTEXT", null);
		}
	
		// A Destination header is rewritten only when it is absolute and names this proxy's
		// scheme, host and port; relative or foreign values pass through unchanged.
		String destination = exc.getRequest().getHeader().getFirstValue("Destination");
		if (destination == null)
		{
			return CONTINUE;
		}

		if (!destination.contains("://"))
		{
			return CONTINUE;
		}

		if (!isSameSchemeHostAndPort(getProtocol(exc) + "://" + exc.getRequest().getHeader().getHost(), destination))
		{
			return CONTINUE;
		}

		if(exc.getDestinations().isEmpty()){
			// URL.getFile keeps only the path and query of the header value.
			exc.getRequest().getHeader().setValue("Destination",(new URL(destination)).getFile());
			return CONTINUE;
		}

		// Relocator keeps the path but points the header at the backend protocol, host and port.
		exc.getRequest().getHeader().setValue("Destination",  Relocator.getNewLocation(destination, targetProtocol, targetHost, targetPort, ""));
		return CONTINUE;
	}

	/**
	 * Writes one INFO line per request with the path only (URI.getPath drops the query), HTTP
	 * version, method, remote address, IP, Host and User-Agent. Any failure, such as a URI that
	 * java.net.URI rejects, logs only its message and never stops the request.
	 */
	protected void doAccessLogging(Exchange exc) {

		try {
			if(exc==null || exc.getRequest()==null){
				reverseProxyAccessLogger.log(Level.INFO, "",exc);
			}else{
			Request request = exc.getRequest();
			StringBuilder logInfo = new StringBuilder();
			logInfo.append(new URI(request.getUri()).getPath())
					.append(" HTTP/").append(request.getVersion())
					.append(" ").append(request.getMethod())
					.append(" Remote Addr ").append(exc.getRemoteAddr())
					.append(" Remote IP : ").append(exc.getRemoteAddrIp())
					.append(" Host Header : ").append(exc.getOriginalHostHeader())
					.append(" User Agent :").append(request.getHeader().getUserAgent());

			reverseProxyAccessLogger.log(Level.INFO, logInfo.toString());
			}
		}catch (Exception e){
			reverseProxyAccessLogger.log(Level.INFO, "Error in logging"+e.getMessage());
		}
	}

	@Override
	public void handleAbort(Exchange exchange) {
		// A 502 from the backend call is replaced by Response.serverUnavailable with an empty body
		// before the parent's abort handling runs.
		if(exchange.getResponse().getStatusCode() == 502) {
			Response response = Response.serverUnavailable("").build();
			response.setBodyContent(new String("").getBytes()); // No I18N
			exchange.setResponse(response);
		}
		super.handleAbort(exchange);
	}

	/**
	 * Cookies and body are rewritten first, then Location. For 302 and 303, Location is mapped
	 * back to the proxy host unless it carries isDirectAccessURL=true, in which case the marker is
	 * stripped and the backend URL is kept.
	 */
	public Outcome handleResponse(Exchange exc) throws Exception
	{
		if(exc.getResponse()==null) return CONTINUE;

		handleResponseCookie(exc);
		replaceBody(exc);

		String location = exc.getResponse().getHeader().getFirstValue("Location");
		if (location == null)
		{
			return CONTINUE;
		}
		
		int responseCode = exc.getResponse().getStatusCode();
		if (responseCode == 302 || responseCode == 303)
		{
			String redirectLocation = exc.getResponse().getHeader().getFirstValue("Location");
			String unEscapedRedirectLocation = StringEscapeUtils.unescapeHtml4(redirectLocation);
			// The parameter is read from the HTML-unescaped URL, so &amp;isDirectAccessURL=true is
			// still recognised.
			boolean isDirectAccessURL = getParamValue(unEscapedRedirectLocation,"isDirectAccessURL").equals("true"); // No I18N
			
			if(!isDirectAccessURL)
			{
				location = getReplacedString(redirectLocation, exc);
			}
			else
			{
				redirectLocation = unEscapedRedirectLocation;
				// The three patterns cover the marker as a later parameter, as the first of
				// several, and as the only one; for example, /a?isDirectAccessURL=true&b=1 becomes
				// /a?b=1.
				redirectLocation = redirectLocation.replaceAll("&isDirectAccessURL=true", ""); // No I18N
				redirectLocation = redirectLocation.replaceAll("\\?isDirectAccessURL=true&", "?"); // No I18N
				redirectLocation = redirectLocation.replaceAll("\\?isDirectAccessURL=true", "");
				
				location = redirectLocation;
			}

			exc.getResponse().getHeader().setValue("Location", location);
		}

		if (!location.contains("://"))
		{
			return CONTINUE;
		}

		if (!isSameSchemeHostAndPort(location, exc.getDestinations().get(0)))
		{
			return CONTINUE;
		}
		
		if (exc.getOriginalHostHeaderHost() == null)
		{ 	// Without an original host header, fall back to a relative location
			exc.getResponse().getHeader().setValue("Location",(new URL(location)).getFile());
			return CONTINUE;
		}
		
		exc.getResponse().getHeader().setValue("Location",  Relocator.getNewLocation(location, getProtocol(exc), exc.getOriginalHostHeaderHost(), getPort(exc), ""));
		
		return CONTINUE;
	}

	protected boolean isSameSchemeHostAndPort(String firstLocation, String secondLocation) throws MalformedURLException {

		try {
			if (!secondLocation.startsWith("/") && !firstLocation.startsWith("/")) {
				URL firstUrl = new URL(firstLocation);
				URL secondUrl = new URL(secondLocation);
				// Compare scheme (protocol)
				if ((firstUrl.getProtocol() != null && !firstUrl.getProtocol().equals(secondUrl.getProtocol()))) {
					return false;
				}

				// Compare host
				if (firstUrl.getHost() != null && !firstUrl.getHost().equals(secondUrl.getHost())) {
					return false;
				}

				// Compare port
				int firstPort = firstUrl.getPort() == -1 ? firstUrl.getDefaultPort() : firstUrl.getPort();
				int secondPort = secondUrl.getPort() == -1 ? secondUrl.getDefaultPort() : secondUrl.getPort();

				if (firstPort != secondPort) {
					return false;
				}
				return true;
			}
		}catch (MalformedURLException e){
			logger.log(Level.INFO,"",e);
		}
		return false;
	}

	protected int getPort(Exchange exc) {
		// Uses the local listener port, not any port in the Host header.
		return exc.getHandler().getLocalPort();
	}

	/**
	 * The scheme is https only when the rule is a service proxy with an inbound SSL context;
	 * request headers play no part.
	 */
	protected String getProtocol(Exchange exc){
		Rule rule = exc.getRule();
		return rule != null && rule instanceof AbstractServiceProxy && ((AbstractServiceProxy)rule).getSslInboundContext() != null ? "https" : "http";
	}

	/**
	 * Skips images, attachments, inline content, and paths containing a dot unless they also
	 * contain .do, so /app/page.do is rewritten but /app/style.css is not. The body is re-encoded
	 * in the response charset only if a rewrite changed it.
	 */
	private void replaceBody(Exchange exc) throws IOException, Exception
	{
		if(exc.getResponse().isImage()) {
			return;
		}
		String contentDisposition = exc.getResponse().getHeader().getFirstValue("content-disposition");
		contentDisposition = contentDisposition!=null ? contentDisposition.toLowerCase() : "";
		if(contentDisposition.contains("attachment") || contentDisposition.contains("inline")){
			return;
		}
		String requestURI = exc.getRequestURI();
		// The query is removed before the extension test, so /x?f=a.b is still rewritten.
		String requestPath = requestURI.split("\\?")[0];
		if(requestPath.contains(".") && !requestPath.contains(".do")){
			return;
		}
		Message res = exc.getResponse();
		String responseString = res.getBodyAsStringDecoded();
		String oldResponseString = responseString;
		responseString = getReplacedString(responseString, exc);

		responseString = replaceMetaRefresh(responseString);

		if(!oldResponseString.equals(responseString))
		res.setBodyContent(responseString.getBytes(res.getCharset()));
	}

	private String getReplacedString(String sourceString, Exchange exc) {
		String replaceString = exc.getOriginalHostHeaderHost() + ":" + exc.getHandler().getLocalPort();
		String fullReplaceString = getProtocol(exc) + "://" + replaceString;
		sourceString = sourceString.replaceAll("(?i)" + target, fullReplaceString); //No I18N
		sourceString = sourceString.replaceAll("(?i)" + targetHost + ":" + targetPort, replaceString); // No I18N
		// Backslashes are doubled because replaceAll treats a backslash as an escape in both
		// pattern and replacement, so the escaped forms from CommonUtil.encodeJavaScript are
		// matched and written literally.
		String encodedFullReplaceString = CommonUtil.encodeJavaScript(fullReplaceString).replace("\\", "\\\\");
		sourceString = sourceString.replaceAll("(?i)" + CommonUtil.encodeJavaScript(target).replace("\\", "\\\\"), encodedFullReplaceString); //No I18N

		if(targetPort==443 || targetPort==80) {
			sourceString = sourceString.replaceAll("://" + targetHost + "/", "://" + replaceString + "/"); //No I18N
		}
		if(urlMap!=null)
		{
			Iterator<String> urlMapIterator = urlMap.keySet().iterator();
			while (urlMapIterator.hasNext())
			{
				String urlMapKey = urlMapIterator.next();
				HashMap urlMapValue = urlMap.get(urlMapKey);
				replaceString = urlMapValue.get("PROTOCOL") + "://" + exc.getOriginalHostHeaderHost() + ":" + urlMapValue.get("PORT"); // No I18N
				sourceString = sourceString.replaceAll("(?i)" + urlMapKey, replaceString.toLowerCase());
				String encodedReplaceString = CommonUtil.encodeJavaScript(replaceString).toLowerCase().replace("\\", "\\\\");
				String encodedSearchString = CommonUtil.encodeJavaScript(urlMapKey).replace("\\", "\\\\");
				sourceString = sourceString.replaceAll("(?i)" + encodedSearchString, encodedReplaceString); // No I18N
			}
		}
		return sourceString;
	}

	/**
	 * Splits everything after the first ? on & and =, decoding values as UTF-8. A later duplicate
	 * name overwrites an earlier one, a name without = maps to empty, and an absent name yields
	 * empty, never null.
	 */
	protected String getParamValue(String url,String paramName) throws UnsupportedEncodingException
	{
		int i = url.indexOf("?");
		Map<String, String> paramsMap = new HashMap<String, String>();
		if(i > -1)
		{
			String searchURL = url.substring(url.indexOf("?") + 1);
			String params[] = searchURL.split("&");
			for(String param : params)
			{
				String temp[] = param.split("=");
				paramsMap.put(temp[0], temp.length > 1 ? URLDecoder.decode(temp[1], "UTF-8") : "");
			}
		}
		return paramsMap.get(paramName) == null ? "" : paramsMap.get(paramName);
	}

  /**
   * Parses the text only when it mentions an HTTP-EQUIV Refresh attribute. The last refresh META
   * tag found is replaced by a script that sets window.location.href to whatever follows the first
   * = in CONTENT, so 0;URL=/home gives /home. A parse error or a CONTENT value without = is logged
   * and the data is returned unchanged.
   */
  protected String replaceMetaRefresh(String data) {
    try {
      Pattern regexPattern = Pattern.compile("HTTP-EQUIV=\"Refresh\"|HTTP-EQUIV=Refresh", Pattern.CASE_INSENSITIVE);
      Matcher matcher = regexPattern.matcher(data);

      if (matcher.find()) {

        Parser parser = new Parser(data);

        NodeList nodeList = parser.parse(new org.htmlparser.filters.TagNameFilter("META"));

        String actualText = null;
        String toBeReplacedText = null;

        org.htmlparser.util.SimpleNodeIterator iterator = nodeList.elements();
        while (iterator.hasMoreNodes()) {
          org.htmlparser.Tag tag = (org.htmlparser.Tag) iterator.nextNode();
					String httpEquiv = tag.getAttribute("HTTP-EQUIV");
          if ("refresh".equalsIgnoreCase(httpEquiv)) {

            actualText = tag.toHtml();
            // Get the value of the CONTENT attribute
            String content = tag.getAttribute("CONTENT"); // No I18N
            String url = content.split("=", 2)[1];
            // The URL is escaped for a JavaScript string literal, so quotes in it stay inside the
            // assigned string.
            toBeReplacedText = "<script> window.location.href=\"" + StringEscapeUtils.escapeEcmaScript(url) + "\"; </script>"; // No I18N
          }
        }
        if (actualText != null) {
          data = data.replace(actualText, toBeReplacedText);
        }
      }
    }catch(Exception e){
      logger.log(Level.INFO,"Exception in ReverseProxyInterceptor.replaceMetaRefresh()"+e.getMessage()); // No I18N
    }
    return data;

  }
	/**
	 * A Set-Cookie with a non-root Path is rescoped to path=/ and its name is prefixed with the
	 * path minus its leading slash plus __. For example, SID=1; Path=/app becomes
	 * app__SID=1;path=/, which handleRequestCookie reverses on later requests.
	 */
	protected void handleResponseCookie(Exchange exc) throws Exception{
		List<HeaderField> cookieHeaders = exc.getResponse().getHeader().getValues(new HeaderName("Set-Cookie"));
		ClientIpManager.getInstance().setClientUUIDCookie(exc);
		if(!cookieHeaders.isEmpty()){
			for(HeaderField cookie: cookieHeaders){
				String finalCookie= cookie.getValue();
				String[] cookieValues=cookie.getValue().split(";");
				for(int i=0;i<cookieValues.length;i++){
					String cookieValue=cookieValues[i];
					String lowerCaseValue = cookieValue.toLowerCase().trim();
					if(lowerCaseValue.startsWith("path") && !lowerCaseValue.equals("path=/")) {
						String []pathValue=cookieValue.split("=");
						String contextString = pathValue[1].substring(1);
						finalCookie = finalCookie.replace(cookieValue, "path=/");
						finalCookie = finalCookie.replace(cookieValues[0], contextString + "__" + cookieValues[0]); // No I18N
					}
				}
				// Appends secure only when the text contains no 'secure' in any case (values
				// included), all five flag and protocol conditions hold, and the name taken from
				// the original first attribute is in sharedCookies.
				boolean isSecure = StringUtils.containsIgnoreCase(finalCookie, "secure");
				boolean isHttps = getProtocol(exc).equalsIgnoreCase("HTTPS"); // No I18N
				if(!isSecure && isSecureCookieEnabled && isHttps && areIntegratedProductsUsingHttps && areIntegratedRPProductsConfiguredHttps && isSharedCookie(cookieValues[0].split("=")[0])) {
					finalCookie = finalCookie + "; secure; "; // No I18N
				}
				cookie.setValue(finalCookie);
			}
		}
	}

	private boolean isSharedCookie(String cookie) {
		return sharedCookies!=null && sharedCookies.contains(cookie);
	}

	/**
	 * Reverses the prefixing: ctx__name is kept as name only when destination 0 contains /ctx.
	 * Prefixed entries override plain ones of the same name, and among plain duplicates the first
	 * wins. For example, app__SID=1; SID=2 sent to /app/x yields SID=1. The header is rebuilt as
	 * name=value; pairs in HashMap order.
	 */
	protected void handleRequestCookie(Exchange exc)
	{
		String cookieString = exc.getRequest().getHeader().getFirstValue("Cookie");
		String targetString = exc.getDestinations().get(0);
		if (cookieString == null)
		{
			return ;
		}
		String []cookies=cookieString.split(";");
		String finalCookieString = "";
		HashMap<String, String> cookieMap = new HashMap<String, String>();
		for(int i=0;i<cookies.length;i++)
		{
			String keyValue[] = cookies[i].trim().split("=", 2);

			String value = keyValue.length > 1 ? keyValue[1] : "";
			if(keyValue[0].indexOf("__") > 0)
			{
				String []pathValue=keyValue[0].split("__");
				if(targetString.contains("/"+pathValue[0]))
				{
					cookieMap.put(pathValue[1],value);
				}
			}
			else if(!cookieMap.containsKey(keyValue[0]))
			{
				cookieMap.put(keyValue[0], value);
			}
		}
		for(String key : cookieMap.keySet())
		{
			finalCookieString = finalCookieString + key + "=" + cookieMap.get(key)+";";
		}

		exc.getRequest().getHeader().setValue("Cookie", finalCookieString);

	}
	/**
	 * Builds the context only while it is null. A null or parseBoolean-true setting uses the
	 * accept-all SSLContext; any other value builds StaticSSLContext from a default SSLParser.
	 */
	protected static void initSSLContext() {
		if (sslContext == null) {
			if (trustAllCertificates != null && !Boolean.parseBoolean(trustAllCertificates)) {
				sslContext = new StaticSSLContext(new SSLParser(), null, null);
			} else {
				SSLContext sc = trustAllCertificates();
				sslContext = new StaticSSLContext(new SSLParser(), sc);
			}
		}
	}

	/**
	 * On any failure the stack trace is printed and null is returned, which initSSLContext passes
	 * on to StaticSSLContext.
	 */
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

	/**
	 * Returns one X509ExtendedTrustManager whose six check methods all have empty bodies and whose
	 * accepted issuers are null, so no certificate chain is rejected.
	 */
	protected static TrustManager[] getADSTrustManager()
	{
		TrustManager trustAllCerts[] = new TrustManager[]
		{
				new X509ExtendedTrustManager()
				{
					public java.security.cert.X509Certificate[] getAcceptedIssuers()
					{
						return null;
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
					{
					}

					public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
					{
					}

					@Override
					public void checkServerTrusted(
							X509Certificate[] x509Certificates, String s,
							SSLEngine sslEngine) throws CertificateException {

					}

					@Override
					public void checkServerTrusted(
							X509Certificate[] x509Certificates, String s,
							Socket socket) throws CertificateException {

					}

					@Override
					public void checkClientTrusted(
							X509Certificate[] x509Certificates, String s,
							SSLEngine sslEngine) throws CertificateException {
					}

					@Override
					public void checkClientTrusted(
							X509Certificate[] x509Certificates, String s,
							Socket socket) throws CertificateException {
					}
				}
		};
		return trustAllCerts;
	}

	/**
	 * Reads X-Forwarded-For, or the customRemoteIpHeader when that is configured and the first is
	 * absent. The result is "true" when no such header is present or its value equals the socket
	 * IP ignoring case; otherwise, and on any exception, it is "false", so a list such as "a, b"
	 * counts as forwarded.
	 */
	public String isForwarded(Exchange exc){
		String val = "false";
		try {
			String headerVal = exc.getRequest().getHeader().getXForwardedFor();
			if (headerVal == null && customRemoteIpHeader != null) {
				headerVal = exc.getRequest().getHeader().getFirstValue(customRemoteIpHeader);
			}
			if (headerVal == null || headerVal.equalsIgnoreCase(exc.getRemoteAddrIp())) {
				val = "true";
			}
		}catch (Exception e){
			logger.log(Level.INFO,"");
		}
		return val;
	}
}
