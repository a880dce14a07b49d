/*
 * Routes reverse-proxy traffic to backend products by the first path segment, called the context,
 * and rewrites the replies so backend addresses point back at the proxy. The setters fill three
 * maps: context to backend base URL, context to backend path prefix, and backend URL to context.
 * setContextVSProduct also builds the ordered contexts list that request matching walks, so it
 * must run before traffic arrives. handleRequest picks a context from the URI or the Referer,
 * strips it and sets the destination, then stores the match in a ProductContext request header.
 * handleResponse and replaceBody read that header back to rewrite Location headers and bodies.
 */
package com.calvodex.ads.fw.clustering.reverseproxy.membrane;

import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ConnectionUtil;
import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.Message;
import com.predic8.membrane.core.http.Response;
import com.predic8.membrane.core.interceptor.Outcome;
import com.predic8.membrane.core.ws.relocator.Relocator;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

public class ContextBasedInterceptor extends ReverseProxyInterceptor
{
	protected static final String HOST = "HOST";
	protected static final String PORT = "PORT";
	protected static final String SCHEME = "SCHEME";
	protected static final String ACCESSURL = "ACCESSURL";
	/**
	 * Host plus the port, with the port kept only when it is not the default.
	 */
	private static final String HOST_PORT = "HOST_PORT";
	/**
	 * Context to backend base URL. setContextVSProduct adds the key "" as an alias of "/", so the
	 * empty context can be looked up directly.
	 */
	protected Map<String,String> contextVSProduct;
	/**
	 * Backend URL to context, read only by getReplacedString as extra addresses to map back to the
	 * proxy.
	 */
	private Map<String,String> urlVSContext;
	/**
	 * Context to the path prefix on the backend. Lookups for the empty context use the key "/".
	 */
	protected Map<String,String> contextVSProductContext;
	/**
	 * Contexts in the order request matching tries them, where the first match wins. "/" is never
	 * in this list.
	 */
	protected ArrayList<String> contexts = new ArrayList<String>();
	/**
	 * True when "/" is configured. Requests that match no context then go to the empty context
	 * instead of getting a 400.
	 */
	protected Boolean hasEmptyContext = false;
	
	/**
	 * Keeps the caller's map and writes into it. For example, {"/crm": backend A, "/": backend B}
	 * gives contexts ["/crm"], hasEmptyContext true, and the map gains "" → B. The list order
	 * follows keySet iteration.
	 */
	public void setContextVSProduct(Map<String,String> contextVSProduct)
	{
		String emptyContextURL = null;
	
		this.contextVSProduct = contextVSProduct;
		contexts.clear();
		hasEmptyContext = false;
		for(String entry : contextVSProduct.keySet())
		{
			if( entry.equals("/")){
			   hasEmptyContext=true;
			   emptyContextURL = contextVSProduct.get(entry);
			   continue;
			}
			contexts.add(entry);
		}
		if(hasEmptyContext){
			contextVSProduct.put("",emptyContextURL);
		}
	}
	
	public void setContextVsProductContext(Map<String,String> contextVsProductContext)
	{
		this.contextVSProductContext = contextVsProductContext;
	}
	
	/**
	 * Drops the context from both maps, the match list and every urlVSContext entry that points to
	 * it. Removing "/" leaves the "" alias and hasEmptyContext as they were.
	 */
	public void removeContext(String context)
	{
		contextVSProduct.remove(context);
		contexts.remove(context);
		contextVSProductContext.remove(context);
		if(urlVSContext != null)
		{
			Iterator<Map.Entry<String, String>> itr = urlVSContext.entrySet().iterator();
			while(itr.hasNext())
			{
				Map.Entry<String,String> entry = itr.next();
				if(entry.getValue().equals(context))
				{
					itr.remove();
				}
			}
		}
	}
	
	/**
	 * Only changes the backend URL. A context added here is used by getReplacedString, but
	 * handleRequest will not match it, because the contexts list is not touched.
	 */
	public void updateContext(String context, String url)
	{
		contextVSProduct.put(context, url);
	}
	
	public void setURLVSContext(Map<String,String> urlVSContext)
	{
		this.urlVSContext = urlVSContext;
	}
	
	/**
	 * initSSLContext prepares sslContext, which is attached to exchanges whose target is https.
	 */
	public ContextBasedInterceptor()
	{
		name = "ContextBasedInterceptor";
		initSSLContext();
	}

	@Override
	public Outcome handleRequest(Exchange exc) throws Exception 
	{
		// Client IP is recorded even when this interceptor is disabled.
		if(ClientIpManager.getInstance().isContextOrPortBasedProxyEnabled()){
			ClientIpManager.getInstance().setClientRemoteIP(exc);
		}
		if(!isContextBasedInterceptorEnabled){
			return Outcome.CONTINUE;
		}
		
		try
		{
			doAccessLogging(exc);
			if(exc.getRequest() == null)
			{
				return Outcome.CONTINUE;
			}
			
			String requestURI = exc.getRequest().getUri();
			String hostName =exc.getRequest().getHeader().getHost();;
			if(requestURI.startsWith("@") || hostName.contains("@")){
				logger.log(Level.INFO, "Request URI starts with '@', Request blocked to avoid SSRF attack");
				exc.block(exc.getRequest());
			}

			// A Host header that is a literal IP (port removed) is refused with 403 when
			// restrictAccessByIp is set.
			if(ConnectionUtil.isValidIP(hostName.split(":")[0]) && restrictAccessByIp){
				exc.setResponse(Response.forbidden(accessDeniedMessage).build());
				return Outcome.RETURN;
			}
	
			exc.getRequest().getHeader().setValue("ReverseProxy", "true");
			if(StringUtil.isNullOrEmpty(exc.getRequest().getHeader().getFirstValue("ReverseProxyURL"))){
				exc.getRequest().getHeader().setValue("ReverseProxyURL",getProtocol(exc)+"://"+exc.getOriginalHostHeaderHost()+":"+exc.getHandler().getLocalPort());
			}	
			exc.getRequest().getHeader().setValue("isContextBaseReverseProxyRequest","true");
			if(setReverseProxyTagSetHeader){
				exc.getRequest().getHeader().setValue("reverseProxyTagSet",ReverseProxyHandler.getReverseProxyTagSet().toString());
			}
			exc.getRequest().getHeader().setValue("isReverseProxyDirect",isForwarded(exc));
			
			String referer = exc.getRequest().getHeader().getFirstValue("Referer");
			// The configured target. It is replaced below once the context is known.
			String targetString = exc.getDestinations().get(0);
			HashMap<String, String> targetURLDetails = getURLDetails(targetString);
			int localPort = exc.getHandler().getLocalPort();
			String refererScheme = getProtocol(exc);
			exc.getRequest().getHeader().setValue("ReverseProxyScheme",refererScheme);
			String refererHost = localPort!=80 && localPort!=443 ? exc.getOriginalHostHeaderHost()+":"+localPort : exc.getOriginalHostHeaderHost();
			String fullRefererHost = refererScheme+"://"+refererHost;
			
			for(String context: contexts)
			{
				// Handles state-prefixed paths: "/STATE_ID/12/crm/x" with context "/crm" becomes
				// "/STATE_ID/12/x". Doubled slashes left by extra leading slashes are then
				// collapsed.
				if(requestURI.matches("([/]+STATE_ID/[0-9]+"+Pattern.quote(context)+"/.*)"))
				{
					requestURI = requestURI.replaceFirst(Pattern.quote(context), "");
					requestURI = requestURI.replace("//", "/");
				}
			}
			
			boolean isContextMatchExists = false;
			String matchingContext = "";
			// With ignoreRouting=true in the Referer, the context comes from the Referer's path
			// and the URI is left as it is.
			if(referer != null && referer.contains("ignoreRouting=true")) {
				if(referer != null)
				{
					for(String context : contexts)
					{
						String refererWithContext = fullRefererHost+context;
						if(referer!=null && (referer.equals(refererWithContext) || referer.startsWith(refererWithContext+"/") || referer.startsWith(refererWithContext+"?")))
						{
							isContextMatchExists = true;
							matchingContext = context;
							break;
						}
					}
				}
			}
			else
			{
				// The match needs the context alone or followed by "/" or "?". "/crm?a=1" matches
				// "/crm", but "/crmx" does not.
				for(String context : contexts)
				{
					if(requestURI.startsWith(context+"/") || requestURI.startsWith(context+"?") || requestURI.equals(context))
					{
						isContextMatchExists = true;
						matchingContext = context;
						break;
					}
				}
			}
			if (!isContextMatchExists) {
				if (!requestURI.contains("ignoreReferer") && !requestURI.contains("ADS_SECURITY_TOKEN")) {
					for (String context : contexts) {
						String refererWithContext = fullRefererHost + context;
						if (referer == null) {
							break;
						}
						if (!isContextMatchExists && (referer.equals(refererWithContext) || referer.startsWith(refererWithContext + "/") || referer.startsWith(refererWithContext + "?"))) {
							exc.setResponse(Response.redirect(context + requestURI, false).build());
							return Outcome.RETURN;
						}
					}
				}
				if(!hasEmptyContext){
					exc.setResponse(Response.badRequest().build());
					return Outcome.RETURN;
				} else {
					matchingContext = "";
				}
			}
			// Removes the context and keeps a leading slash, so "/crm" becomes "/".
			requestURI = requestURI.replaceFirst(matchingContext, "");
			if(!requestURI.startsWith("/"))
				requestURI = "/"+requestURI;
			// handleResponse and replaceBody read this header to know which context served the
			// request.
			exc.getRequest().getHeader().setValue("ProductContext",matchingContext);
			exc.getRequest().setUri(requestURI);
			exc.setOriginalRequestUri(requestURI);
			String productTarget = contextVSProduct.get(matchingContext).toLowerCase();
			String targetContext = contextVSProductContext.get(matchingContext.equals("")?"/":matchingContext);
			if(targetContext != null && !requestURI.startsWith(targetContext))		
			{
				targetString = productTarget+ targetContext + requestURI;
			}
			else
			{
				targetString = productTarget + requestURI;
			}
			targetURLDetails = getURLDetails(targetString);
			exc.getDestinations().set(0, targetString);
			// Proxy host in URL-encoded form, e.g. "h:8443/" becomes "h%3A8443%2F". It is found
			// only when a query parameter carries a proxy URL.
			String encodedHost = URLEncoder.encode(refererHost+"/","utf-8");
			String fullEncodedHost = URLEncoder.encode(fullRefererHost,"utf-8");
			String replaceString = targetURLDetails.get(HOST);
			String fullReplaceString = targetURLDetails.get(ACCESSURL);
			boolean ignoreReplaceHost = getParamValue(requestURI,"ignoreReplaceHost").equals("true");
			//Replace the encoded proxy host in the request URI with the target host
			if(requestURI.contains(encodedHost) && !ignoreReplaceHost)
			{
				String replacedRequestURI = requestURI.replaceAll("(?i)"+fullEncodedHost,URLEncoder.encode(fullReplaceString,"utf-8")) ;	
				replacedRequestURI = replacedRequestURI.replaceAll("(?i)"+encodedHost, URLEncoder.encode(replaceString+"/","utf-8"));
				replacedRequestURI = replacedRequestURI.replace(URLEncoder.encode(matchingContext+"/","utf-8"), URLEncoder.encode("/", "utf-8"));
				replacedRequestURI = replacedRequestURI.replace(matchingContext+"/", "/");
				replacedRequestURI = replacedRequestURI.replace(URLEncoder.encode(matchingContext+"?","utf-8"), URLEncoder.encode("?", "utf-8"));
				replacedRequestURI = replacedRequestURI.replace(matchingContext+"?", "?");
				targetString = targetString.replace(requestURI,replacedRequestURI);
				exc.getDestinations().set(0, targetString);
			}

			// Https targets get the interceptor's SSL context. Other targets get null explicitly,
			// so the exchange carries none.
			if(targetString.toLowerCase().startsWith("https")){
				exc.setProperty("SSL_CONTEXT",sslContext);
			} else {
				exc.setProperty("SSL_CONTEXT", null);
			}
		
			// Rewrites the Referer so the backend sees its own origin and paths without the proxy
			// context.
			if(referer != null)
			{
				referer = referer.replace(fullRefererHost, fullReplaceString);
				referer = referer.replace(refererHost, replaceString);
				referer = referer.replace(matchingContext+"/", "/");
				referer = referer.replace(matchingContext+"?","?");
				exc.getRequest().getHeader().setValue("Referer", referer);
			}
			handleRequestCookie(exc);
			
			// Destination header, as used by WebDAV COPY and MOVE. When it names the proxy's own
			// scheme, host and port, Relocator points it at the target. A target URL without an
			// explicit port yields a PORT of -1.
			String destination = exc.getRequest().getHeader().getFirstValue("Destination");
			if (destination == null) {
				return Outcome.CONTINUE;
			}
			if (!destination.contains("://")) {
				return Outcome.CONTINUE;
			}
			if (isSameSchemeHostAndPort(getProtocol(exc) + "://"+ exc.getRequest().getHeader().getHost(), destination)) {
				if (exc.getDestinations().isEmpty()) {
					exc.getRequest().getHeader().setValue("Destination", new URL(destination).getFile());
					return Outcome.CONTINUE;
				}
				exc.getRequest().getHeader().setValue("Destination",
						Relocator.getNewLocation(destination, targetURLDetails.get("SCHEME"), targetURLDetails.get("HOST"), Integer.parseInt(targetURLDetails.get("PORT")), ""));
				return Outcome.CONTINUE;
			}
		}
		catch(Exception e)
		{
			// Printed here and then rethrown, so the caller still sees the failure.
			e.printStackTrace();
			throw e;
		}
		return Outcome.CONTINUE;
	}

	@Override
	public Outcome handleResponse(Exchange exc) throws Exception 
	{
		// When disabled, the only work is the client UUID cookie, and only when tracking is via
		// API.
		if(!isContextBasedInterceptorEnabled){
			if(ClientIpManager.getInstance().trackClientIPViaAPI()){
				ClientIpManager.getInstance().setClientUUIDCookie(exc);
			}
			return Outcome.CONTINUE;
		}
		if(exc.getResponse() == null)
		{
			return Outcome.CONTINUE;
		}
		String requestURI = exc.getRequest().getUri();
		// The URI here is the one stripped in handleRequest, so context roots such as "/crm" also
		// get no-cache headers.
		if (requestURI.isEmpty()||requestURI.equals("/")) {
			exc.getResponse().getHeader().setValue("Pragma", "no-cache");
			exc.getResponse().getHeader().setValue("Expires", "0");
			exc.getResponse().getHeader().setValue("Cache-Control", "no-store");
		}
		
		int responseCode = exc.getResponse().getStatusCode();
		if(responseCode == 302 || responseCode == 303)
		{
			String redirectLocation = exc.getResponse().getHeader().getFirstValue("Location");
			String unEscapedRedirectLocation = StringEscapeUtils.unescapeHtml4(redirectLocation);
			// The marker is looked for in the HTML-unescaped Location.
			boolean isDirectAccessURL = getParamValue(unEscapedRedirectLocation, "isDirectAccessURL").equals("true");
			if(!isDirectAccessURL)
			{
				String productContext =exc.getRequest().getHeader().getFirstValue("ProductContext");
				// Backend addresses in the Location become proxy addresses through
				// getReplacedString.
				redirectLocation = getReplacedString(redirectLocation,exc);
				String targetcontext = contextVSProductContext.get((productContext.equalsIgnoreCase(""))?"/":productContext);
				if(targetcontext != null && redirectLocation.startsWith(targetcontext))
				{
					redirectLocation = redirectLocation.replaceFirst(targetcontext, "");
				}
				// First path segment of the backend destination. It is blanked when it equals the
				// backend prefix, so the prefix is not added twice.
				String contextPath = getContextPath(exc.getDestinations().get(0));
				if(contextPath.equalsIgnoreCase(targetcontext))
					contextPath = "";
				
				if(redirectLocation.toLowerCase().startsWith("http"))
				{
					exc.getResponse().getHeader().setValue("Location", redirectLocation);
				}
				else
				{	
					// A relative Location without a leading slash gets the backend segment added
					// to the context. For example, context "/crm", segment "/svc" and "page.do"
					// give "/crm/svc/page.do?ignoreReferer=true".
					if(!redirectLocation.startsWith("/") && !redirectLocation.contains(contextPath) && !productContext.equalsIgnoreCase(contextPath))
					{
						productContext = productContext+contextPath;
					}
					if(productContext != null && (!redirectLocation.contains(productContext) || productContext.equals("")))
					{
						if(redirectLocation.startsWith("/"))
							redirectLocation = productContext+redirectLocation;
						else
							redirectLocation = productContext+"/"+redirectLocation;
						// ignoreReferer makes handleRequest skip its Referer-based redirect on the
						// follow-up request.
						if(!redirectLocation.contains("ignoreReferer"))
							redirectLocation = redirectLocation+(redirectLocation.contains("?")?"&":"?")+"ignoreReferer=true";
					}
				}
			}
			else
			{
				// Direct-access locations are used unescaped and lose the marker in any of three
				// positions. For example, "/a?isDirectAccessURL=true&b=1" becomes
				// "/a?b=1&ignoreReferer=true".
				redirectLocation = unEscapedRedirectLocation;
				redirectLocation = redirectLocation.replaceAll("&isDirectAccessURL=true","");
				redirectLocation = redirectLocation.replaceAll("\\?isDirectAccessURL=true&","?");
				redirectLocation = redirectLocation.replaceAll("\\?isDirectAccessURL=true","");
				if(!redirectLocation.contains("ignoreReferer"))
				{
					redirectLocation = redirectLocation+(redirectLocation.contains("?")?"&":"?")+"ignoreReferer=true";
				}
			}
			
			exc.getResponse().getHeader().setValue("Location", redirectLocation);
		}
		handleResponseCookie(exc);
		
		replaceBody(exc);
		
		String location = exc.getResponse().getHeader().getFirstValue("Location");
		if (location == null) {
			return Outcome.CONTINUE;
		}
		if (!location.contains("://")) {
			return Outcome.CONTINUE;
		}
		// An absolute Location on the backend's own origin is cut to path and query only when the
		// request had no original Host header.
		if (isSameSchemeHostAndPort(location, exc.getDestinations().get(0))) {
			if (exc.getOriginalHostHeaderHost() == null) {
				exc.getResponse().getHeader().setValue("Location",
						new URL(location).getFile());
				return Outcome.CONTINUE;
			}
		}
	
		return Outcome.CONTINUE;
	}

	@SuppressWarnings("deprecation")
	private void replaceBody(Exchange exc) throws IOException, Exception {
		// Images, attachments and inline content keep their bytes.
		if(exc.getResponse().isImage())
		{
			return;
		}	

		String contentDisposition = exc.getResponse().getHeader().getFirstValue("content-disposition");
		contentDisposition = contentDisposition != null? contentDisposition.toLowerCase():"";
		if(contentDisposition.contains("attachment") || contentDisposition.contains("inline"))
		{
			return;
		}
	
		Message res = exc.getResponse();
		String responseString = res.getBodyAsStringDecoded();
		
		String oldResponseString = responseString;
		String context =  exc.getRequest().getHeader().getFirstValue("ProductContext");
		//Replace the third argument of initializeMainView with the quoted product context
		if(responseString.contains("initializeMainView(window"))
		{
			int i=0;
			int substart=0;
			int sublen=0;
			int commacnt =0;
				
			int patternPos;
			patternPos = responseString.indexOf("initializeMainView(window");
			i = patternPos;
			while(commacnt<3)
			{
				if(responseString.charAt(i) == ','){
					commacnt++;
					if(commacnt == 2)
						substart=sublen+1;
				}
				sublen++;
				i++;
			}
			responseString = responseString.substring(0, patternPos + substart)+"\""+context+"\""+responseString.substring(patternPos+sublen -1, responseString.length());
			res.setBodyContent(responseString.getBytes(res.getCharset()));
		}
		
		String requestURI = exc.getRequestURI();
		String requestPath = requestURI.split("\\?")[0];
		// Static-looking paths such as "/js/app.js" skip URL rewriting, but ".do" pages are still
		// rewritten.
		if(requestPath.contains(".") && !requestPath.contains(".do"))
			return;
		
		responseString = getReplacedString(responseString,exc);
		responseString = replaceMetaRefresh(responseString);
		
		// Writes the body only when rewriting changed it.
		if(!oldResponseString.equals(responseString)){
			res.setBodyContent(responseString.getBytes(res.getCharset()));
		}
	}
	
	protected String getReplacedString(String sourceString,Exchange exc)
	{
		
		String replaceString = exc.getOriginalHostHeaderHost()+":"+exc.getHandler().getLocalPort();
		String fullReplaceString = getProtocol(exc)+"://"+replaceString;
		for(String productContext:contextVSProduct.keySet())
		{
			String fullHost = contextVSProduct.get(productContext);
			String targetContext = contextVSProductContext.get(productContext);
			String[] hostSplit = fullHost.split("://");
			String hostScheme = hostSplit[0];
			String host = hostSplit[1];
			sourceString = sourceString.replaceAll("(?i)"+fullHost+targetContext, fullReplaceString+productContext);
			sourceString = sourceString.replaceAll("(?i)"+host+targetContext, replaceString+productContext);
			sourceString = sourceString.replaceAll("(?i)"+fullHost, fullReplaceString+productContext);
			sourceString = sourceString.replaceAll("(?i)"+host, replaceString+productContext);
			// Backend URLs written with a default port often appear without it in pages. Those
			// port-less forms map to the proxy root followed by "/", without the context.
			if(host.endsWith(":443") || host.endsWith(":80"))
			{
				String hostPart = host.split(":")[0];
				sourceString = sourceString.replaceAll(hostScheme + "://" + hostPart + targetContext + "/", fullReplaceString + "/");
				sourceString = sourceString.replaceAll(hostScheme + "://" + hostPart + "/", fullReplaceString + "/");
			}
			
			// Repeats the mapping for the form produced by CommonUtil.encodeJavaScript. Each
			// backslash is doubled so that it stays a literal backslash in both the pattern and
			// the replacement.
			String encodedFullReplaceString = CommonUtil.encodeJavaScript(fullReplaceString+productContext);
			encodedFullReplaceString = encodedFullReplaceString.replace("\\", "\\\\");
			sourceString = sourceString.replaceAll("(?i)"+CommonUtil.encodeJavaScript(fullHost+targetContext).replace("\\", "\\\\"), encodedFullReplaceString);
			sourceString = sourceString.replaceAll("(?i)"+CommonUtil.encodeJavaScript(fullHost).replace("\\", "\\\\"), encodedFullReplaceString);
			if(host.endsWith(":443") || host.endsWith(":80"))
			{
				String hostPart = host.split(":")[0];
				sourceString = sourceString.replaceAll(CommonUtil.encodeJavaScript(hostScheme + "://" + hostPart + targetContext).replace("\\", "\\\\"), encodedFullReplaceString);
				sourceString = sourceString.replaceAll(CommonUtil.encodeJavaScript(hostScheme + "://" + hostPart).replace("\\", "\\\\"), encodedFullReplaceString);
			}
		}
		// Extra backend URLs map to their context here, in the plain forms only.
		for(String fullHost : urlVSContext.keySet())
		{
			String productContext = urlVSContext.get(fullHost);
			String targetContext = contextVSProductContext.get(productContext);
			String[] hostSplit = fullHost.split("://");
			String hostScheme = hostSplit[0];
			String host = hostSplit[1];
			sourceString = sourceString.replaceAll("(?i)"+fullHost+targetContext,fullReplaceString+productContext);
			sourceString = sourceString.replaceAll("(?i)"+host+targetContext, replaceString+productContext);
			sourceString = sourceString.replaceAll("(?i)"+fullHost, fullReplaceString+productContext);
			sourceString = sourceString.replaceAll("(?i)"+host, replaceString+productContext);
			if(host.endsWith(":443") || host.endsWith(":80"))
			{
				String hostPart = host.split(":")[0];
				sourceString = sourceString.replaceAll(hostScheme + "://" + hostPart + targetContext + "/", fullReplaceString + "/");
				sourceString = sourceString.replaceAll(hostScheme + "://" + hostPart + "/", fullReplaceString + "/");
			}
			
		}
		return sourceString;
	}

	private String getContextPath(String urlString)
	{
		String result = "";
		try
		{
			
			URL url = new URL(urlString);
			String path = url.getPath();
			int contextIndex = path.indexOf("/", 1);
			if(contextIndex >0 )
			{
				String context = path.substring(0,contextIndex);
				result = context;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
			
	protected HashMap<String,String> getURLDetails(String urlString){
		HashMap<String,String> result = new HashMap<String,String>();
		try
		{
			URL url = new URL(urlString);
			result.put(HOST,url.getHost().toLowerCase());
			result.put(PORT, ""+url.getPort());
			result.put(SCHEME, url.getProtocol());
			String accessURL = result.get(SCHEME)+"://"+result.get(HOST);
			String hostPort = result.get(HOST);
			if(url.getPort() != -1 && url.getPort() != url.getDefaultPort())
			{
				accessURL = accessURL+":"+result.get(PORT);
				hostPort = hostPort+":"+result.get(PORT);
			}
			result.put(ACCESSURL, accessURL);
			result.put(HOST_PORT, hostPort);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
}
