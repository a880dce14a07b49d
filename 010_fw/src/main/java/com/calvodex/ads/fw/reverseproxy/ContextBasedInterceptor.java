/*
 * Routes proxied HTTP exchanges by a leading path context and rewrites traffic in both directions.
 * handleRequest picks a context from the request URI, or from the Referer when it carries
 * ignoreRouting=true. It strips that context and points the destination at the product URL mapped
 * to it, plus that product's own context path. handleResponse maps 302/303 Location headers and
 * text bodies back, so product hosts become this proxy's host, port and context. The setters must
 * fill contextVSProduct, contextVSProductContext and urlVSContext before traffic arrives; both
 * handlers read these maps and the contexts list, and removeContext keeps them in step.
 */
package com.calvodex.ads.fw.reverseproxy;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ConnectionUtil;
import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.Message;
import com.predic8.membrane.core.http.Response;
import com.predic8.membrane.core.interceptor.Outcome;
import com.predic8.membrane.core.ws.relocator.Relocator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.StringEscapeUtils;

public class ContextBasedInterceptor extends ReverseProxyInterceptor
{
	protected Map<String,String> contextVSProduct;
	/**
	 * Non-root contexts in the key order of the map given to setContextVSProduct; routing takes
	 * the first one that fits, so this order decides between overlapping contexts.
	 */
	protected ArrayList<String> contexts = new ArrayList<>();
	/**
	 * True when a "/" key exists; unmatched requests then go to the root product instead of
	 * getting a 400.
	 */
	protected Boolean hasEmptyContext = false;	
	/**
	 * Extra product URLs (keys must contain "://") mapped to a context; used only when rewriting
	 * responses.
	 */
	private Map<String, String> urlVSContext;
	protected static final String HOST = "HOST";
	protected static final String PORT = "PORT";
	protected static final String SCHEME = "SCHEME";
	protected static final String ACCESSURL = "ACCESSURL";
	private static final String HOST_PORT = "HOST_PORT";
	/**
	 * Context (root stored as "/") to the path prefix the product itself serves under; it is
	 * appended when forwarding and stripped from redirects.
	 */
	protected Map<String,String> contextVSProductContext;
	public void setContextVSProduct(Map<String,String> productMap) 
	{
		String refVal = null;
		this.contextVSProduct = productMap;
		contexts.clear();
		hasEmptyContext = false;
		
		for(String key : productMap.keySet())
		{
			if(key.equals("/"))
			{  hasEmptyContext = true; refVal = productMap.get(key); }
			else
			{ contexts.add(key); }
		}
		
		if(hasEmptyContext)
		{ productMap.put("",refVal); }
	}
	
	public void setContextVsProductContext(Map<String, String> contextVsProductPath)
	{ this.contextVSProductContext = contextVsProductPath; }
	
	/**
	 * Drops the context from all three structures and every urlVSContext entry whose value equals
	 * it; removing "/" leaves the "" mirror and hasEmptyContext as they are.
	 */
	public void removeContext(String context)
	{
		contextVSProduct.remove(context);
		contexts.remove(context);
		contextVSProductContext.remove(context);
		if(urlVSContext != null) {
			Iterator<Map.Entry<String, String>> i= urlVSContext.entrySet().iterator();
			while(i.hasNext())
			{
		    	Map.Entry<String, String> entry = i.next();
		    	if(entry.getValue().equals(context))
		    	{ i.remove(); }
		    }
		}
	}
	
	/**
	 * Only changes the product URL; a key not already present is not added to contexts, so
	 * requests are never routed to it by prefix.
	 */
	public void updateContext(String context, String productUrl)
	{ contextVSProduct.put(context, productUrl); }
	
	public void setURLVSContext(Map<String, String> urlVSContext)
	{ this.urlVSContext = urlVSContext; }
	    
	/**
	 * Also prepares the SSL context that handleRequest attaches to https destinations.
	 */
	public ContextBasedInterceptor() 
	{
		name = "ContextBasedInterceptor";
		initSSLContext();
	}
	
	// Handling the client request from a browser
		@Override
    	public Outcome handleRequest(Exchange exc) throws Exception 
    	{
			try 
			{
				// Access logging runs before any check, so blocked requests are logged too.
				doAccessLogging(exc);
				if (exc.getRequest() == null)
                    return Outcome.CONTINUE;
			   String requestURI = exc.getRequest().getUri();
	           String hostName = exc.getRequest().getHeader().getHost();
	           // A URI starting with "@" or a Host header containing "@" is answered with 400 and
	           // the exchange is blocked.
	           if (requestURI.startsWith("@") || hostName.contains("@")) {
	                logger.log(Level.INFO,
	                        "Request URI starts with '@', Request blocked to avoid SSRF attack");
	                exc.block(exc.getRequest());
	                exc.setResponse(Response.badRequest().build());
	                return Outcome.RETURN;
	            }
	           
	            // When security.restrict_access_by_ip is "true" and the Host (port stripped) is an
	            // IP address, the reply is a localized 403, so clients must use a host name.
	            if(Boolean.parseBoolean(ObjectFactory.getServiceProperty("security.restrict_access_by_ip", "false")) && ConnectionUtil.isValidIP(hostName.split(":")[0])) {
					ADSResourceBundle rb = I18N.getInstance().getBundle();
					exc.setResponse(Response.forbidden(rb.getString("ads.common.error.access_denied")).build());
	                return Outcome.RETURN;
				}
	            exc.getRequest().getHeader().setValue("ReverseProxy", "true");
	            if(StringUtil.isNullOrEmpty(exc.getRequest().getHeader().getFirstValue("ReverseProxyURL"))) 
	            {
					exc.getRequest().getHeader().setValue("ReverseProxyURL", getProtocol(exc)+"://"+exc.getOriginalHostHeaderHost()+":"+exc.getHandler().getLocalPort());
				}
	            exc.getRequest().getHeader().setValue("isContextBaseReverseProxyRequest", "true");
	            exc.getRequest().getHeader().setValue("reverseProxyTagSet", ReverseProxyHandler.getReverseProxyTagSet().toString());
	            exc.getRequest().getHeader().setValue("isReverseProxyDirect", isForwarded(exc));
	            
	            String referer = exc.getRequest().getHeader().getFirstValue("Referer");
	            String targetString = exc.getDestinations().get(0);
	            HashMap<String,String> targetURLDetails = getURLDetails(targetString);
	            int localPort = exc.getHandler().getLocalPort();
	            String refererScheme = getProtocol(exc);
	            exc.getRequest().getHeader().setValue("ReverseProxyScheme", refererScheme );
	            // Port omitted only for 80 and 443: local port 8443 gives "proxyhost:8443", port
	            // 443 gives "proxyhost". Used to recognise referers that point at this proxy.
	            String refererHost = (localPort != 80 && localPort != 443)? exc.getOriginalHostHeaderHost()+":"+localPort : exc.getOriginalHostHeaderHost();
				String fullRefererHost = refererScheme + "://" + refererHost;
				// Strip context names repeated inside a STATE_ID path
				for(String ctx : contexts) {
				    // Example: "/STATE_ID/12/crm/page" with context "/crm" becomes
				    // "/STATE_ID/12/page".
				    if(requestURI.matches("([/]+STATE_ID/[0-9]+"+Pattern.quote(ctx)+"/.*)")) {
				    	requestURI = requestURI.replaceFirst(Pattern.quote(ctx),"");
				    	requestURI = requestURI.replace("//", "/");
				    }
	            }
				boolean isContextMatchExists = false;
				String matchingContext = "";
				/* 
				  Find the matching context from the referer when routing is ignored, otherwise from the request URI
				*/
				if(referer != null && referer.contains("ignoreRouting=true"))
				{
					if(referer != null) {
						for (String context : contexts)
						{
							String refererWithContext = fullRefererHost + context;
							if(referer != null && (referer.equals(refererWithContext) || referer.startsWith(refererWithContext + "/") || referer.startsWith(refererWithContext + "?") ))
							{
								isContextMatchExists = true;
								matchingContext = context;
								break;
							}
						}
					}
				} else {
					// Boundary check: "/crm", "/crm/a" and "/crm?x=1" match "/crm", "/crmadmin"
					// does not; the first match in list order wins.
					for (String context : contexts)
					{  
				    	if(requestURI.startsWith(context + "/") || requestURI.startsWith(context + "?") || requestURI.equals(context))
				    	{				    		
				    		isContextMatchExists = true;
				    		matchingContext = context;
				    		break;
				    	} 
					}
				}
				
				/* 
				 No context matched: redirect to the context the referer points to, otherwise fall back to the empty context
				*/
					
				if(!isContextMatchExists)
				{
					// URIs carrying ignoreReferer or ADS_SECURITY_TOKEN skip the referer redirect
					// and go straight to the root fallback.
					if(requestURI.contains("ignoreReferer") || requestURI.contains("ADS_SECURITY_TOKEN") ) {
						
					} else {
						// If the referer lies under a context, the browser is redirected to the
						// same URI with that context in front, e.g. "/img/a.png" from a /crm page
						// goes to "/crm/img/a.png", which then matches by prefix.
						for (String context : contexts)
						{
							String refererWithContext = fullRefererHost + context;
							
							if(isContextMatchExists==false && referer != null && (referer.equals(refererWithContext) || referer.startsWith(refererWithContext + "/") || referer.startsWith(refererWithContext + "?") ))
							{
								exc.setResponse(Response.redirect(context + requestURI, false).build());
								return Outcome.RETURN;
							}
						}
					}
					
					if(hasEmptyContext) {
						matchingContext = "";
					} else {	
						exc.setResponse(Response.badRequest().build());
					    return Outcome.RETURN;
					}
				}
				
				// replaceFirst takes the context as a regular expression; the empty root context
				// leaves the URI unchanged. "/crm/page?x" becomes "/page?x", and "/crm" becomes ""
				// and then "/".
				requestURI = requestURI.replaceFirst(matchingContext, "");
				if(!requestURI.startsWith("/"))
					requestURI = "/" + requestURI;
				exc.getRequest().getHeader().setValue("ProductContext",matchingContext);	
				// Both the URI and the original URI get the stripped path, so later stages and
				// handleResponse see the product path.
				exc.getRequest().setUri(requestURI);
				// To set original request URI after changing the request URI
				exc.setOriginalRequestUri(requestURI);
				// Root lookups use "" thanks to the mirror entry; the whole base URL is
				// lowercased.
				String productTarget = contextVSProduct.get(matchingContext).toLowerCase();

				String targetContext = contextVSProductContext.get(( matchingContext.equals("") ? "/" : matchingContext ));
				if(targetContext != null && !requestURI.startsWith(targetContext))
				{
					targetString = productTarget + targetContext + requestURI;
				} else {
					targetString = productTarget + requestURI;
				}
				
				targetURLDetails = getURLDetails(targetString);
				exc.getDestinations().set(0, targetString);
				// If the URI carries this proxy's host URL-encoded, e.g. "proxyhost%3A8443%2F"
				// inside a parameter, and ignoreReplaceHost is not "true", the encoded proxy URL
				// and host are swapped for the product's and context segments are removed in
				// encoded and plain form.
				String encodedHost = URLEncoder.encode(refererHost+"/", "utf-8");
				String fullEncodedHost = URLEncoder.encode(fullRefererHost, "utf-8");
				String replaceString = targetURLDetails.get(HOST);
				String fullReplaceString = targetURLDetails.get(ACCESSURL);
				boolean ignoreReplaceHost =  getParamValue(requestURI, "ignoreReplaceHost").equals("true");
				if(requestURI.contains(encodedHost) && !ignoreReplaceHost)
				{
					// The full encoded URL is replaced before the bare host so the scheme and host
					// are swapped as one unit.
					requestURI = requestURI.replaceAll("(?i)"+fullEncodedHost, URLEncoder.encode(fullReplaceString, "utf-8"));
					requestURI = requestURI.replaceAll("(?i)"+encodedHost, URLEncoder.encode(replaceString+"/", "utf-8"));
					requestURI = requestURI.replace(URLEncoder.encode(matchingContext+"/", "utf-8"), URLEncoder.encode("/", "utf-8"));
					requestURI = requestURI.replace(matchingContext + "/","/");
					requestURI = requestURI.replace(URLEncoder.encode(matchingContext+"?", "utf-8"), URLEncoder.encode("?", "utf-8"));
					requestURI = requestURI.replace(matchingContext + "?","?");
					// The destination is rebuilt by replacing the request URI set above with the
					// rewritten one; the request URI itself keeps the unrewritten form.
					targetString = targetString.replace(exc.getRequest().getUri(), requestURI);
					exc.getDestinations().set(0, targetString);
				}
				
				// The SSL context is attached only for https destinations and set to null
				// otherwise.
				if (targetString.toLowerCase().startsWith("https"))
				    exc.setProperty("SSL_CONTEXT", sslContext);
				else 
			    	exc.setProperty("SSL_CONTEXT", null);

				// The Referer is mapped to the product's access URL with the context removed, so
				// the product sees referers on its own host.
				if(referer != null)
				{
					referer = referer.replace(fullRefererHost, fullReplaceString);
					referer = referer.replace(refererHost, replaceString);
					referer = referer.replace(matchingContext+"/","/");
					referer = referer.replace(matchingContext+"?","?");
					exc.getRequest().getHeader().setValue("Referer", referer);
				}
				handleRequestCookie(exc);
				setClientRemoteIP(exc);
				
				// The Destination header is changed only when it is absolute and names this
				// proxy's scheme, host and port; otherwise it passes through.
				String destination = exc.getRequest().getHeader().getFirstValue("Destination");

				if(destination == null)
					return Outcome.CONTINUE;

				if(!destination.contains("://"))
					return Outcome.CONTINUE;

				if(! isSameSchemeHostAndPort(getProtocol(exc) + "://" + exc.getRequest().getHeader().getHost(), destination))
					return Outcome.CONTINUE;
				if(exc.getDestinations().isEmpty()) {
					exc.getRequest().getHeader().setValue("Destination",new URL(destination).getFile());
					return Outcome.CONTINUE;
				}
				// PORT is "-1" when the target URL has no explicit port; parseInt accepts it.
				exc.getRequest().getHeader().setValue("Destination",Relocator.getNewLocation(destination,
                        targetURLDetails.get(SCHEME),
                        targetURLDetails.get(HOST),
                        Integer.parseInt(targetURLDetails.get(PORT)),
                        ""));
					
			}
			catch (Exception e) {
				// The trace is printed and the exception still propagates to the caller.
				e.printStackTrace();
				throw e;
			}
			
			return Outcome.CONTINUE;
    	}
		
		// Handling the response from the target server
	@Override
	public Outcome handleResponse(Exchange exc) throws Exception 
	{
		if (exc.getResponse() == null)
            return Outcome.CONTINUE;
		// This is the stripped URI, so a request for "/crm" counts as the root here and gets the
		// no-cache headers.
		String requestURI = exc.getRequest().getUri();
		if(requestURI.isEmpty() || requestURI.equals("/")) {
			exc.getResponse().getHeader().setValue("Pragma", "no-cache");
			exc.getResponse().getHeader().setValue("Expires", "0");
			exc.getResponse().getHeader().setValue("Cache-Control", "no-store");
		}
		int responseCode = exc.getResponse().getStatusCode(); 
		// Only 302 and 303 Locations are rewritten here; the checks after body rewriting apply to
		// every status.
		if (responseCode == 302 || responseCode == 303) 
		{	
			String redirectLocation = exc.getResponse().getHeader().getFirstValue("Location");
			// The flag is read from the HTML-unescaped value, so "&amp;isDirectAccessURL=true"
			// counts too.
			String unEscapedRedirectLocation = StringEscapeUtils.unescapeHtml4(redirectLocation);
			boolean isDirectAccessURL = getParamValue(unEscapedRedirectLocation, "isDirectAccessURL").equals("true");
			if(! isDirectAccessURL) {
				String productContext = exc.getRequest().getHeader().getFirstValue("ProductContext");
				// Product hosts are mapped to the proxy first; then the product's target context
				// is cut from path-only locations, e.g. target "/app" turns "/app/login" into
				// "/login".
				redirectLocation = getReplacedString(redirectLocation, exc);
				String targetcontext = contextVSProductContext.get(( productContext.equalsIgnoreCase("") ? "/" : productContext ));
				if(targetcontext != null && redirectLocation.startsWith(targetcontext))
				{
					redirectLocation = redirectLocation.replaceFirst(targetcontext, "");
				}
				String contextPath = getContextPath(exc.getDestinations().get(0));
				if(targetcontext != null && targetcontext.equalsIgnoreCase(contextPath)) {
					contextPath = "";
				}
				if(redirectLocation.toLowerCase().startsWith("http")) 
				{
					exc.getResponse().getHeader().setValue("Location", redirectLocation); 
				} else {
					// A relative location without a leading slash gets the destination's first
					// segment added to the product context, e.g. "/crm" and "/x" make the prefix
					// "/crm/x".
					if(!redirectLocation.startsWith("/") && !redirectLocation.contains(contextPath) && !productContext.equalsIgnoreCase(contextPath)) {
						productContext =  productContext + contextPath;
					}
					// No prefix is added when a non-empty product context is already in the
					// location. Otherwise "/login" under "/crm" becomes
					// "/crm/login?ignoreReferer=true", and the marker keeps the next request from
					// the referer redirect.
					if(productContext == null || redirectLocation.contains(productContext) && !productContext.equals(""))
					{ 
					} else 
					{
						if(redirectLocation.startsWith("/"))
							redirectLocation = productContext+redirectLocation;
						else
							redirectLocation = productContext+"/"+redirectLocation;
						if(!redirectLocation.contains("ignoreReferer"))
							redirectLocation = redirectLocation + (redirectLocation.contains("?") ? "&" : "?" ) + "ignoreReferer=true";
					}
				}
				
			} else {
				// Direct-access redirects only lose the flag: "/a?isDirectAccessURL=true&b=1"
				// becomes "/a?b=1&ignoreReferer=true".
				redirectLocation = unEscapedRedirectLocation;
				redirectLocation = redirectLocation.replaceAll("&isDirectAccessURL=true","");
				redirectLocation = redirectLocation.replaceAll("\\?isDirectAccessURL=true&","?");
				redirectLocation = redirectLocation.replaceAll("\\?isDirectAccessURL=true","");
				if(!redirectLocation.contains("ignoreReferer"))
					redirectLocation = redirectLocation + (redirectLocation.contains("?") ? "&" : "?" ) + "ignoreReferer=true";
			}
			exc.getResponse().getHeader().setValue("Location", redirectLocation); 
		}
		handleResponseCookie(exc);
		replaceBody(exc);
		// An absolute Location on the destination's scheme, host and port is reduced to path and
		// query only when no original Host header was recorded.
		String location = exc.getResponse().getHeader().getFirstValue("Location");
		if(location == null)
			return Outcome.CONTINUE;
		if(!location.contains("://"))
			return Outcome.CONTINUE;
		if(!isSameSchemeHostAndPort(location, exc.getDestinations().get(0)))
			return Outcome.CONTINUE;
		if(exc.getOriginalHostHeaderHost() == null) {
			exc.getResponse().getHeader().setValue("Location", new URL(location).getFile());
			return Outcome.CONTINUE;
		}
		
		return Outcome.CONTINUE;
	}

	private void replaceBody(Exchange exc) throws IOException, Exception
    {
        Message res = exc.getResponse();
        // Images and responses with an attachment or inline Content-Disposition are passed through
        // unchanged.
        if (res.isImage())
            return;
        
        String contentDisposition = res.getHeader().getFirstValue(
                "content-disposition");
        contentDisposition = contentDisposition != null ? contentDisposition
                .toLowerCase() : "";
        if (contentDisposition.contains("attachment")
                || contentDisposition.contains("inline"))
            return;
        
		String responseString;
        if (res.isGzip()) {
			// The buffer is the Content-Length clamped to 2048..16384, e.g. 500 gives 2048 and
			// 100000 gives 16384.
			int bufferSize = (int) Math.min(16384, Math.max(
					res.getHeader().getContentLength(), 2048));
			try (GZIPInputStream gis = new GZIPInputStream(
					res.getBodyAsStream())) {
				try (ByteArrayOutputStream baos = new ByteArrayOutputStream(
						bufferSize)) {
					byte[] buffer = new byte[bufferSize];
					int len;
					while ((len = gis.read(buffer, 0, buffer.length)) != -1) {
						baos.write(buffer, 0, len);
					}
					responseString = baos.toString(res.getCharset());
				}
			}
		} else {
            responseString = res.getBodyAsStringDecoded();
        }
        
		String oldResponseString = responseString;
		String context = exc.getRequest().getHeader().getFirstValue("ProductContext");
		// The text between the second and third commas after the marker is replaced by the quoted
		// context. For example, initializeMainView(window,x,'/old',y) becomes
		// initializeMainView(window,x,"/crm",y). The body is written at once so that this survives
		// the early return for dotted paths below.
		if(responseString.contains("initializeMainView(window"))
		{
			int commaCount =0;
			int subStringlen =0;
			int pattenMatchIndex = responseString.indexOf("initializeMainView(window");
			int startIndex = 0;
			for(int i=pattenMatchIndex;commaCount<3;i++)
			{
				if(responseString.charAt(i)==',')
				{
					commaCount++;
					if(commaCount == 2)
					{ startIndex = subStringlen+1;}
				}
				subStringlen++;
			}
			responseString = responseString.substring(0,pattenMatchIndex+startIndex) + "\"" + context+"\"" + responseString.substring(pattenMatchIndex+subStringlen-1, responseString.length());
			res.setBodyContent(responseString.getBytes(res.getCharset()));
		}
		
		String requestURI = exc.getRequestURI();
		// Paths with a dot other than ".do" skip host rewriting, e.g. "/js/app.js?v=1" returns
		// here while "/list.do" continues.
		String requestPath = requestURI.split("\\?")[0];
	    if (requestPath.contains(".") && !requestPath.contains(".do"))
	    	return;
		
		responseString = getReplacedString(responseString, exc);
		responseString = replaceMetaRefresh(responseString);
		
		// The body is rewritten only if it changed; it is now plain text, so a gzip
		// Content-Encoding is removed.
		if (!oldResponseString.equals(responseString))
		{
			if (res.isGzip())
				res.getHeader().removeFields("Content-Encoding");
			res.setBodyContent(responseString.getBytes(res.getCharset()));
		}
    }
	
	protected String getReplacedString(String responeseString, Exchange exc)
    {
		// The proxy host always carries the port here, e.g. "proxyhost:443".
		String replaceString = exc.getOriginalHostHeaderHost()+":"+exc.getHandler().getLocalPort();
		String fullReplaceString = getProtocol(exc) + "://" + replaceString;
        
		// Case-insensitive keys: forms differing only in case collapse and the later put wins.
		Map<String, String> replacementMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        List<String> searchPatterns = new ArrayList<>();

        for(String productContext : contextVSProduct.keySet())
        {
			String fullHost = contextVSProduct.get(productContext);
			String targetContext = contextVSProductContext.get(productContext);
			String[] hostSplit = fullHost.split("://");
			String hostScheme = hostSplit[0];
			String host = hostSplit[1];
			String fullHostWithContext = fullHost + targetContext;
			String hostWithContext = host + targetContext;
			// Computed before "/" is normalised, so the root's script-escaped replacement keeps a
			// trailing "/".
			String encodedFullReplaceString = CommonUtil.encodeJavaScript(fullReplaceString + productContext).replace("\\", "\\\\");
			productContext = productContext.equals("/") ? "" : productContext;
			replacementMap.put(fullHostWithContext, fullReplaceString + productContext);
			replacementMap.put(hostWithContext, replaceString + productContext);
			replacementMap.put(fullHost, fullReplaceString + productContext);
			replacementMap.put(host, replaceString + productContext);
			if (host.endsWith(":443") || host.endsWith(":80"))
			{
				String hostPart = host.split(":")[0];
				String schemeHostPartWithContext = hostScheme + "://" + hostPart + targetContext + "/";
				String schemeHostPart = hostScheme + "://" + hostPart + "/";
				replacementMap.put(schemeHostPartWithContext, fullReplaceString + "/");
				replacementMap.put(schemeHostPart, fullReplaceString + "/");
			}
			// Script-escaped forms with backslashes doubled match URLs embedded in script strings.
			String encodedFullHostWithContext = CommonUtil.encodeJavaScript(fullHostWithContext).replace("\\", "\\\\");
			String encodedFullHost = CommonUtil.encodeJavaScript(fullHost).replace("\\", "\\\\");
			replacementMap.put(encodedFullHostWithContext, encodedFullReplaceString);
			replacementMap.put(encodedFullHost, encodedFullReplaceString);
			if (host.endsWith(":443") || host.endsWith(":80"))
			{
				String hostPart = host.split(":")[0];
				String encodedSchemeHostPartWithContext = CommonUtil.encodeJavaScript(hostScheme + "://" + hostPart + targetContext).replace("\\", "\\\\");
				String encodedSchemeHostPart = CommonUtil.encodeJavaScript(hostScheme + "://" + hostPart).replace("\\", "\\\\");
				replacementMap.put(encodedSchemeHostPartWithContext, encodedFullReplaceString);
				replacementMap.put(encodedSchemeHostPart, encodedFullReplaceString);
			}
        }
        // Extra product URLs get the same plain forms as above but no script-escaped ones.
        for(String fullHost : urlVSContext.keySet())
        {
			String productContext = urlVSContext.get(fullHost);
			String targetContext = contextVSProductContext.get(productContext);
			String[] hostSplit = fullHost.split("://");
			String hostScheme = hostSplit[0];
			String host = hostSplit[1];
			productContext = productContext.equals("/") ? "" : productContext;
			replacementMap.put(fullHost + targetContext, fullReplaceString + productContext);
			replacementMap.put(host + targetContext, replaceString + productContext);
			replacementMap.put(fullHost, fullReplaceString + productContext);
			replacementMap.put(host, replaceString + productContext);
			if (host.endsWith(":443") || host.endsWith(":80"))
			{
				String hostPart = host.split(":")[0];
				String schemeHostPartWithContext = hostScheme + "://" + hostPart + targetContext + "/";
				String schemeHostPart = hostScheme + "://" + hostPart + "/";
				replacementMap.put(schemeHostPartWithContext, fullReplaceString + "/");
				replacementMap.put(schemeHostPart, fullReplaceString + "/");
			}
        }
        searchPatterns.addAll(replacementMap.keySet());
        // Sort to prefer longest matches first if regex has alternation
        searchPatterns.sort((a, b) -> Integer.compare(b.length(), a.length()));
        // Build the regex pattern with all the search patterns
        StringBuilder patternBuilder = new StringBuilder();
        patternBuilder.append("(?i)"); // Case insensitive
        patternBuilder.append("(");
        boolean first = true;
        for (String search : searchPatterns) {
            if (!first)
                patternBuilder.append("|");
            patternBuilder.append(Pattern.quote(search));
            first = false;
        }
        patternBuilder.append(")");
        
        // One left-to-right pass, so replaced text is never scanned again; the buffer starts at
        // 1.25 times the input length, at least 16.
        if (!replacementMap.isEmpty())
        {
  			Pattern pattern = Pattern.compile(patternBuilder.toString());
	        Matcher matcher = pattern.matcher(responeseString);
	        StringBuffer result = new StringBuffer(Math.max(responeseString.length() + (responeseString.length() >> 2), 16));
	        
	        // Pre-quote all replacement strings once for efficiency
	        Map<String, String> preQuotedReplacements = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	        for (Map.Entry<String, String> entry : replacementMap.entrySet())
		        preQuotedReplacements.put(entry.getKey(), Matcher.quoteReplacement(entry.getValue()));
        
	        while (matcher.find()) {
		        String matched = matcher.group(1);
		        // The match is looked up case-insensitively; quoteReplacement makes "$" and "\" in
		        // values literal, and a match with no entry is kept as found.
		        String preQuotedReplacement = preQuotedReplacements.get(matched);
		        if (preQuotedReplacement != null) {
			        matcher.appendReplacement(result, preQuotedReplacement);
		        } else {
			        matcher.appendReplacement(result, Matcher.quoteReplacement(matched));
		        }
	        }
		    matcher.appendTail(result);
		    responeseString = result.toString();
        }
       
        return responeseString;
    }
	
	private String getContextPath(String urlString)
	{
		String result = "";
	    try
	    {
		    String path = new URL(urlString).getPath();
		    int contextIndex = path.indexOf("/", 1);
		    if(contextIndex > 0)
		    { result = path.substring(0, contextIndex); }
	    }
	    catch(Exception e)
	    { e.printStackTrace(); }
	    return result;
	}
	
	protected HashMap<String, String> getURLDetails(String urlString)
	{
		HashMap<String,String> result = new HashMap<>();
		try
		{
			URL url = new URL(urlString);
			result.put(HOST, url.getHost().toLowerCase());
			result.put(PORT, url.getPort()+"");
			result.put(SCHEME, url.getProtocol());
			String accessURL = result.get(SCHEME)+"://"+result.get(HOST);
			String hostPort = result.get(HOST);
			if(url.getPort() != -1 && url.getPort() != url.getDefaultPort())
			{
				accessURL = accessURL+":"+result.get(PORT);
				hostPort = hostPort +":"+result.get(PORT);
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
