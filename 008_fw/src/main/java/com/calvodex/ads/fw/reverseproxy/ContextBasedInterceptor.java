/*
 * Routes requests that reach one reverse-proxy listener to several backend products by a leading
 * context path, then rewrites responses so that product URLs point back at the proxy.
 * setContextVSProduct, setContextVsProductContext and setURLVSContext must run before any traffic,
 * because handleRequest reads contexts and both context maps, and getReplacedString also reads
 * urlVSContext. handleRequest picks a context from the URI or from the Referer, strips it, writes
 * the backend URL into destination 0 and records the context in a ProductContext request header.
 * handleResponse reads that header back to prefix redirects. Through replaceBody and
 * getReplacedString, it also swaps backend hosts in bodies for the proxy's own address.
 */
package com.calvodex.ads.fw.reverseproxy;

import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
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
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Relies on inherited helpers for logging, scheme detection, cookies, client IP, parameter
 * parsing, meta-refresh rewriting and the sslContext.
 */
public class ContextBasedInterceptor extends ReverseProxyInterceptor {

    /**
     * Keys of the map that getURLDetails returns.
     */
    protected static final String HOST = "HOST";
    protected static final String PORT = "PORT";
    protected static final String SCHEME = "SCHEME";
    protected static final String ACCESSURL = "ACCESSURL";
    private static final String HOST_PORT = "HOST_PORT";
    /**
     * Maps each context to the product's base URL. When a root product exists, it is held under
     * both "/" and "".
     */
    protected Map<String, String> contextVSProduct;
    /**
     * Maps extra absolute URLs to a context. It is read only when rewriting response text, never
     * for routing.
     */
    private Map<String, String> urlVSContext;
    /**
     * Maps each context to the path prefix the product expects. The root product is held only
     * under "/", so callers look up "" as "/".
     */
    protected Map<String,String> contextVSProductContext;
    /**
     * Routing candidates in the key order of the map given to setContextVSProduct, always without
     * "/".
     */
    protected ArrayList<String> contexts = new ArrayList<String>();
    protected Boolean  hasEmptyContext=false;

    /**
     * Keeps the given map itself and adds to it, so the caller's map also gains the "" entry. List
     * order decides ties: with contexts /app and /app/sub, a URI /app/sub/x goes to whichever
     * comes first.
     */
    public void setContextVSProduct(Map<String, String> productMap ) {
        String emptyContextURL = null;
        contextVSProduct = productMap;
        contexts.clear();
        hasEmptyContext=false;
        for(String key : productMap.keySet()){
            
            if(key.equals("/")){
                hasEmptyContext=true;
                emptyContextURL = productMap.get(key);
                continue;
            }
            contexts.add(key);
        }
        if(hasEmptyContext){
            // Added after the loop so that the key set is not changed while it is being iterated.
            productMap.put("", emptyContextURL);
        }
            
    }
    
    public void setContextVsProductContext(Map<String, String> contextVSProductContext) {
        this.contextVSProductContext =  contextVSProductContext;
    }

    /**
     * Needs both context maps to be set first, since both are dereferenced.
     */
    public void removeContext(String context) {
        contextVSProduct.remove(context);
        contexts.remove(context);
        contextVSProductContext.remove(context);
    }
    
    /**
     * Only the product URL changes. contexts is untouched, so a key that is not already there is
     * rewritten in response text but never matched for routing.
     */
    public void updateContext(String context, String url) {
        contextVSProduct.put(context,url);
    }
    /**
     * Must be set before any response is processed, because getReplacedString iterates it without
     * a null check.
     */
    public void setURLVSContext(Map<String, String> urlContextMap) {
        this.urlVSContext = urlContextMap;
        
        
    }

    /**
     * initSSLContext prepares the sslContext that handleRequest attaches to exchanges whose target
     * is https.
     */
    public ContextBasedInterceptor() {
        this.name = "ContextBasedInterceptor";
        initSSLContext();
    }

    /**
     * Order matters: the access log is written, unsafe URIs are rejected, the context is chosen
     * and stripped, the target URL is built, then embedded proxy addresses, the Referer, cookies
     * and Destination are rewritten.
     */
    @Override
    public Outcome handleRequest(Exchange exc) throws Exception {
        try {
            String requestURI;

            // Logged before any check, so blocked and rejected requests are logged as well.
            doAccessLogging(exc);
                        
            if (exc.getRequest() == null)
            {
                return Outcome.CONTINUE;
            }
            
            requestURI = exc.getRequest().getUri();
            String hostName = exc.getRequest().getHeader().getHost();
            // The target URL is built by string concatenation, so a URI starting with @ would turn
            // the product address into user info and send the request to another host. Such
            // requests get 400 before any header is touched.
            if(requestURI.startsWith("@") || hostName.contains("@")){
                logger.log(Level.INFO, "Request URI starts with '@', Request blocked to avoid SSRF attack");
                exc.setResponse(Response.badRequest().build());
                return Outcome.RETURN;
            }
            exc.getRequest().getHeader().setValue("ReverseProxy", "true");
            // An existing value from an earlier hop is kept. Otherwise it always carries the port,
            // even 80 or 443.
            if (StringUtil.isNullOrEmpty(exc.getRequest().getHeader().getFirstValue("ReverseProxyURL"))) {
                exc.getRequest().getHeader().setValue("ReverseProxyURL", getProtocol(exc) + "://" + exc.getOriginalHostHeaderHost() + ":" + exc.getHandler().getLocalPort());
            }
            exc.getRequest().getHeader().setValue("isContextBaseReverseProxyRequest", "true");
            exc.getRequest().getHeader().setValue("reverseProxyTagSet", ReverseProxyHandler.getReverseProxyTagSet().toString());
            exc.getRequest().getHeader().setValue("isReverseProxyDirect", isForwarded(exc));
            String referer = exc.getRequest().getHeader().getFirstValue("Referer");
            String targetString = exc.getDestinations().get(0);
            HashMap<String, String> targetURLDetails = getURLDetails(targetString);
            int localPort = exc.getHandler().getLocalPort();
            String refererScheme = getProtocol(exc);
            exc.getRequest().getHeader().setValue("ReverseProxyScheme", refererScheme);
            // The Referer is compared against this origin, so the port is included only when it is
            // not 80 or 443. For example, host ex.com on 8443 gives ex.com:8443, and on 443 gives
            // just ex.com.
            String refererHost = (localPort == 80 || localPort == 443) ? exc.getOriginalHostHeaderHost() : exc.getOriginalHostHeaderHost() + ":" + localPort;
            String fullRefererHost = refererScheme + "://" + refererHost;

            // The loop keeps going after a rewrite, so the shortened URI is also tested against
            // the remaining contexts.
            for (String context : contexts) {
                // Runs before context matching so a STATE_ID path is reduced to a plain product
                // path. The context must follow the STATE_ID number as a whole string.
                if (requestURI.matches("([/]+STATE_ID/[0-9]+" + Pattern.quote(context) + "/.*)")) {
                    // Removes the first occurrence of the context, then folds the doubled slash
                    // left behind.
                    requestURI = requestURI.replaceFirst(Pattern.quote(context), "");
                    // This folds every doubled slash in the URI, including any inside the query,
                    // not only the one next to the removed context.
                    requestURI = requestURI.replace("//", "/");
                }
            }
            boolean isContextMatchExists = false;
            String matchingContext = "";
            // Normally the URI decides the context. A match needs a / or ? after the context, or
            // the whole URI, so /app matches /app/x and /app?a=1 but not /apple. The first listed
            // context wins.
            if (referer == null || !referer.contains("ignoreRouting=true")) {
                for (String context : contexts) {
                    if (requestURI.startsWith(context + "/") || requestURI.startsWith(context + "?") || requestURI.equals(context)) {
                        isContextMatchExists = true;
                        matchingContext = context;
                    break;
                }
            }
            } else if (referer != null) {
                for (String context : contexts) {
                    String refererWithContext = fullRefererHost + context;
                    if (referer != null && (referer.equals(refererWithContext) || referer.startsWith(refererWithContext + "/") || referer.startsWith(refererWithContext + "?"))) {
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
                        if (isContextMatchExists == false && referer != null && (referer.equals(refererWithContext) || referer.startsWith(refererWithContext + "/") || referer.startsWith(refererWithContext + "?"))) {
                            exc.setResponse(Response.redirect(context + requestURI, false).build());
                            return Outcome.RETURN;
                        }
                    }
                }
                // Unmatched requests go to the root product when "/" was configured, else they get
                // 400.
                if(hasEmptyContext == true){
                    matchingContext="";
                }
                else{
                    exc.setResponse(Response.badRequest().build());
                    return Outcome.RETURN;
                }
            }
                
            // matchingContext acts as a regular expression here, and "" removes nothing. /app/x
            // becomes /x, /app becomes empty and then gains a slash, and /app?a=1 becomes /?a=1.
            requestURI = requestURI.replaceFirst(matchingContext, "");
            if (!requestURI.startsWith("/")) {
                requestURI = "/" + requestURI;
            }
            // handleResponse and replaceBody read this header to learn which context the request
            // came through.
            exc.getRequest().getHeader().setValue("ProductContext", matchingContext);
            exc.getRequest().setUri(requestURI);
                exc.setOriginalRequestUri(requestURI);

            // Uses the key matched above. For the root product the key is "", which
            // setContextVSProduct added alongside "/". The context-to-target-context map keeps the
            // root product under "/", so "" is looked up as "/", as in handleResponse.
            String productTarget = contextVSProduct.get(matchingContext).toLowerCase();
            String targetContext = contextVSProductContext.get((matchingContext.equals("") ? "/" : matchingContext));
            if ((targetContext == null || requestURI.startsWith(targetContext))) {
                targetString = productTarget + requestURI;
            } else {
                targetString = productTarget + targetContext + requestURI;
            }
            targetURLDetails = getURLDetails(targetString);                        
            exc.getDestinations().set(0, targetString);            
            // The proxy address in the form it takes inside a query value. For example,
            // ex.com:8443/ becomes ex.com%3A8443%2F and the origin becomes
            // https%3A%2F%2Fex.com%3A8443.
            String encodedHost = URLEncoder.encode(refererHost + "/", "utf-8");
            String fullEncodedHost = URLEncoder.encode(fullRefererHost, "utf-8");
            String replaceString = targetURLDetails.get(HOST);
            String fullReplaceString = targetURLDetails.get(ACCESSURL);
            
            String ignoreHost= getParamValue(requestURI, "ignoreReplaceHost");
            boolean ignoreReplaceHost = ignoreHost.equals("true");
            // Embedded proxy URLs, such as a return-URL parameter, are turned into the product's
            // own address unless ignoreReplaceHost=true is given. The full origin is replaced
            // first, case-insensitively, so the scheme changes with the host. The context is then
            // cut out in both encoded and plain form.
            if (requestURI.contains(encodedHost) && !ignoreReplaceHost) {
                String replacedRequestURI = requestURI.replaceAll("(?i)" + fullEncodedHost, URLEncoder.encode(fullReplaceString, "utf-8"));
                replacedRequestURI = replacedRequestURI.replaceAll("(?i)" + encodedHost, URLEncoder.encode(replaceString + "/", "utf-8"));
                replacedRequestURI = replacedRequestURI.replace(URLEncoder.encode(matchingContext + "/", "utf-8"), URLEncoder.encode("/", "utf-8"));
                replacedRequestURI = replacedRequestURI.replace(matchingContext + "/", "/");
                replacedRequestURI = replacedRequestURI.replace(URLEncoder.encode(matchingContext + "?", "utf-8"), URLEncoder.encode("?", "utf-8"));
                replacedRequestURI = replacedRequestURI.replace(matchingContext + "?", "?");

                // The rewritten URI is spliced into the target by plain text replacement of the
                // stripped URI.
                targetString = targetString.replace(requestURI, replacedRequestURI);
                    exc.getDestinations().set(0, targetString);
      
            }

            // Chosen from the final target's scheme and set to null for http targets.
            if (targetString.toLowerCase().startsWith("https")) {
                exc.setProperty("SSL_CONTEXT", sslContext);
            } else {
                exc.setProperty("SSL_CONTEXT", null);
            }
            if (referer != null) {
                referer = referer.replace(fullRefererHost, fullReplaceString);
                referer = referer.replace(refererHost, replaceString);
                referer = referer.replace(matchingContext + "/", "/");
                referer = referer.replace(matchingContext + "?", "?");
                exc.getRequest().getHeader().setValue("Referer", referer);
            }
            handleRequestCookie(exc);
            setClientRemoteIP(exc);
            // The Destination header is rewritten only when it is an absolute URL on the proxy's
            // own scheme, Host header and port. Anything else passes through unchanged.
            String destination = exc.getRequest().getHeader().getFirstValue("Destination");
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
            // PORT is -1 when the target URL has no explicit port.
            exc.getRequest().getHeader().setValue("Destination", Relocator.getNewLocation(destination, targetURLDetails.get(SCHEME), targetURLDetails.get(HOST), Integer.parseInt(targetURLDetails.get(PORT))));
        } catch (Exception e) {
            // The stack trace is printed and the exception rethrown, so the failure still reaches
            // the caller.
            e.printStackTrace();
            throw e;
        }
        return Outcome.CONTINUE;
    }
    
    /**
     * Depends on the ProductContext header and destination 0 that handleRequest set on the same
     * exchange.
     */
    @Override
    public Outcome handleResponse(Exchange exc) throws Exception {
        if (exc.getResponse() == null) {
            return Outcome.CONTINUE;
        }
        String requestURI = exc.getRequest().getUri();
        // The URI here is the stripped one, so requests for /app and /app/ both count as the root
        // page and are marked not cacheable.
        if (requestURI.isEmpty() || requestURI.equals("/")) {
        exc.getResponse().getHeader().setValue("Pragma", "no-cache");//No I18N 
        exc.getResponse().getHeader().setValue("Expires", "0");//No I18N 
        exc.getResponse().getHeader().setValue("Cache-Control", "no-store"); //No I18N           
            
        }
        int responseCode = exc.getResponse().getStatusCode();        
        boolean isDirectAccessURL;
        // The Location is HTML-unescaped only to read the isDirectAccessURL flag. Unless that flag
        // is set, the escaped form is what gets rewritten.
        if (responseCode == 302 || responseCode == 303) {
            String redirectLocation = exc.getResponse().getHeader().getFirstValue("Location");
            String unEscapedRedirectLocation = StringEscapeUtils.unescapeHtml4(redirectLocation);
            isDirectAccessURL = getParamValue(unEscapedRedirectLocation, "isDirectAccessURL").equals("true");
            if (!isDirectAccessURL) {
                String productContext = exc.getRequest().getHeader().getFirstValue("ProductContext");
                // Product hosts in the Location become the proxy origin plus the context, so
                // absolute redirects stay absolute and point at the proxy.
                redirectLocation = getReplacedString(redirectLocation, exc);
                String targetcontext = contextVSProductContext.get((productContext.equalsIgnoreCase("") ? "/" : productContext));
                // A path redirect that still carries the product's target context, such as
                // /Events/login, loses it here. replaceFirst treats targetcontext as a regular
                // expression.
                if (targetcontext != null && redirectLocation.startsWith(targetcontext)) {
                    redirectLocation = redirectLocation.replaceFirst(targetcontext, "");
                }
                String contextPath = getContextPath(exc.getDestinations().get(0));
                // Skip adding context if target context and current context same ex: /Events/ layer
                if (contextPath.equalsIgnoreCase(targetcontext)) {
                    contextPath = "";
                }
                if (redirectLocation.toLowerCase().startsWith("http")) {
                    exc.getResponse().getHeader().setValue("Location", redirectLocation);
                } else {
                    // A relative redirect without a leading slash resolves against the backend
                    // path, so the context path is added to the proxy context. When contextPath is
                    // empty, contains is always true and nothing is added.
                    if (!redirectLocation.startsWith("/") && !redirectLocation.contains(contextPath) && !productContext.equalsIgnoreCase(contextPath)) {
                        productContext = productContext + contextPath;
                    }
                    // Context /app with Location /login gives /app/login?ignoreReferer=true. For
                    // the root context "", the prefix changes nothing, but the marker is still
                    // added.
                    if (productContext != null && (!redirectLocation.contains(productContext) || productContext.equals(""))) {
                        if (redirectLocation.startsWith("/")) {
                            redirectLocation = productContext + redirectLocation;
                        } else {
                            redirectLocation = productContext + "/" + redirectLocation;
                        }
                        if (!(redirectLocation.contains("ignoreReferer"))) {
                            redirectLocation = redirectLocation + (redirectLocation.contains("?") ? "&" : "?") + "ignoreReferer=true";
                        }
                    }
                }
            } else {
                // Direct-access redirects skip host rewriting and only drop the flag.
                // /x?isDirectAccessURL=true&a=1 and /x?a=1&isDirectAccessURL=true both become
                // /x?a=1, and /x?isDirectAccessURL=true becomes /x.
                redirectLocation = unEscapedRedirectLocation;
                redirectLocation = redirectLocation.replaceAll("&isDirectAccessURL=true", "");
                redirectLocation = redirectLocation.replaceAll("\\?isDirectAccessURL=true&", "?");
                redirectLocation = redirectLocation.replaceAll("\\?isDirectAccessURL=true", "");
                if (!(redirectLocation.contains("ignoreReferer"))) {
                    redirectLocation = redirectLocation + (redirectLocation.contains("?") ? "&" : "?") + "ignoreReferer=true";
                }
            }

            exc.getResponse().getHeader().setValue("Location", redirectLocation);
        }

        // Cookies and the body are handled after the Location is final.
        handleResponseCookie(exc);
        replaceBody(exc);
        // An absolute Location that points at the backend is cut to its path only when the
        // exchange has no original Host header host. Otherwise it stays as set above.
        String location = exc.getResponse().getHeader().getFirstValue("Location");
        if (location == null) {
            return Outcome.CONTINUE;
        }
        if (!location.contains("://")) {
            return Outcome.CONTINUE;
        }
        if (!isSameSchemeHostAndPort(location, exc.getDestinations().get(0))) {
            return Outcome.CONTINUE;
        }
        if (exc.getOriginalHostHeaderHost() == null) {
            exc.getResponse().getHeader().setValue("Location", new URL(location).getFile());
            return Outcome.CONTINUE;
        }
        return Outcome.CONTINUE;
        
    } 
    /**
     * Only textual bodies are rewritten. Images, and bodies whose content-disposition mentions
     * attachment or inline, are left as they are.
     */
    private void replaceBody(Exchange exc) throws IOException, Exception {
        if(exc.getResponse().isImage()){
            return;
        }
        String contentDisposition = exc.getResponse().getHeader().getFirstValue("content-disposition");
        contentDisposition = contentDisposition != null ? contentDisposition.toLowerCase() : "";
        if (!(contentDisposition.contains("attachment") || contentDisposition.contains("inline"))) {
            String responseString;
            Message res = exc.getResponse();
            responseString = res.getBodyAsStringDecoded();
            String oldResponseString = responseString;
            String context = exc.getRequest().getHeader().getFirstValue("ProductContext");
            // Patches the first initializeMainView(window call: the argument between the second
            // and third comma becomes the quoted context. For example,
            // initializeMainView(window,x,"/old",y) with context /app becomes
            // initializeMainView(window,x,"/app",y). Commas inside strings are counted too.
            if (responseString.contains("initializeMainView(window")) {
                int commaCount = 0;
                int subStringlen = 0;
                int pattenMatchIndex = responseString.indexOf("initializeMainView(window");
                int startIndex = 0;
                int i = pattenMatchIndex;
                while (commaCount < 3) {
                    if (responseString.charAt(i) == ',') {
                        commaCount++;
                        if (commaCount == 2) {
                            startIndex = subStringlen + 1;
            }
        }
                    subStringlen++;
                    i++;
            }
                // startIndex is the offset just past the second comma and subStringlen the offset
                // just past the third, so subtracting one keeps the third comma.
                responseString = responseString.substring(0, pattenMatchIndex + startIndex) + "\"" + context + "\"" + responseString.substring(pattenMatchIndex + subStringlen - 1, responseString.length());
                // Written at once, so the patch survives even when the static-file check below
                // returns early.
                res.setBodyContent(responseString.getBytes(res.getCharset()));
        }
            String requestURI = exc.getRequestURI();
            String requestPath = requestURI.split("\\?")[0];
            // Only the part before ? is checked. /js/app.js skips host rewriting, while /login.do
            // and /home are rewritten.
            if (requestPath.contains(".") && !requestPath.contains(".do")) {  // No I18N
                return;
            }
            responseString = getReplacedString(responseString, exc);
            responseString = replaceMetaRefresh(responseString);
            // Compared with the decoded original, so the initializeMainView patch alone also
            // triggers this. Content-Encoding is dropped for gzip because the new content is plain
            // decoded text.
            if (!oldResponseString.equals(responseString)) {
                if (res.isGzip()) {
                    res.getHeader().removeFields("Content-Encoding");
                }
                res.setBodyContent(responseString.getBytes(res.getCharset()));
            }
        }
    }

    /**
     * Every product URL and every urlVSContext URL becomes the proxy origin plus its context. The
     * proxy address here always includes the port, unlike refererHost in handleRequest.
     */
    protected String getReplacedString(String sourceString, Exchange exc) {
        String replaceString;
        int localPort;

        localPort = exc.getHandler().getLocalPort();
        replaceString = (exc.getOriginalHostHeaderHost() + ":" + localPort);
        String fullReplaceString = getProtocol(exc) + "://" + replaceString;
        String host, targetContext, encodedFullReplaceString;
        String[] hostSplit;
        // A root product appears under both "/" and "", and both entries are processed.
        for (String productContext : contextVSProduct.keySet()) {
            String fullHost = contextVSProduct.get(productContext);
            targetContext = contextVSProductContext.get(productContext);
            hostSplit = fullHost.split("://");
            String hostScheme = hostSplit[0];
            host = hostSplit[1];
             
            sourceString = sourceString.replaceAll("(?i)" + fullHost + targetContext, fullReplaceString + productContext);
            sourceString = sourceString.replaceAll("(?i)" + host + targetContext, replaceString + productContext);
            sourceString = sourceString.replaceAll("(?i)" + fullHost, fullReplaceString + productContext); // No I18N
            sourceString = sourceString.replaceAll("(?i)" + host, replaceString + productContext);  // No I18N
            
            // Pages may write a default-port product URL without its port. That form is also
            // replaced, case-sensitively and without the context.
            if (host.endsWith(":443") || host.endsWith(":80")) {
                String _host = host.split(":")[0];
                sourceString = sourceString.replaceAll(hostScheme + "://" + _host + targetContext + "/", fullReplaceString + "/");
                sourceString = sourceString.replaceAll(hostScheme + "://" + _host + "/", fullReplaceString + "/");
            }
            // Backslashes are doubled so the JavaScript-escaped text is matched literally as a
            // pattern and written literally as a replacement.
            encodedFullReplaceString = CommonUtil.encodeJavaScript((fullReplaceString + productContext)).replace("\\", "\\\\");
            sourceString = sourceString.replaceAll("(?i)" + CommonUtil.encodeJavaScript((fullHost + targetContext)).replace("\\", "\\\\"), encodedFullReplaceString); // No I18N
            sourceString = sourceString.replaceAll("(?i)" + CommonUtil.encodeJavaScript(fullHost).replace("\\", "\\\\"), encodedFullReplaceString); // No I18N
            
        }

        // Extra URLs get the same plain and default-port rewriting, without the JavaScript-encoded
        // form.
        for (String fullHost : urlVSContext.keySet()) {
            String productContext = urlVSContext.get(fullHost);
            targetContext = contextVSProductContext.get(productContext);
            hostSplit = fullHost.split("://");
            String hostScheme = hostSplit[0];
            host = hostSplit[1];
            
            sourceString = sourceString.replaceAll("(?i)" + fullHost + targetContext, fullReplaceString + productContext);
            sourceString = sourceString.replaceAll("(?i)" + host + targetContext, replaceString + productContext);
            sourceString = sourceString.replaceAll("(?i)" + fullHost, fullReplaceString + productContext); // No i18N
            sourceString = sourceString.replaceAll("(?i)" + host, replaceString + productContext); // No i18N
            if (host.endsWith(":443") || host.endsWith(":80")) {
                String _host = host.split(":")[0];
                sourceString = sourceString.replaceAll(hostScheme + "://" + _host + targetContext + "/", fullReplaceString + "/");// No I18N
                sourceString = sourceString.replaceAll(hostScheme + "://" + _host + "/", fullReplaceString + "/");  // No I18N
            }
        }

        return sourceString;
    }

    private String getContextPath(String urlString) {
        String result = "";
        try {
            URL url = new URL(urlString);
            String path = url.getPath();
            int contextIndex = path.indexOf("/", 1);
            if (contextIndex > 0) {
                result = path.substring(0, contextIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * On a malformed URL the map stays empty and callers get null values. The port is -1 when it
     * is absent, and ACCESSURL then carries no port.
     */
    protected HashMap<String , String> getURLDetails(String urlString) {
        HashMap<String, String> result = new HashMap<>();
        try {
            URL url = new URL(urlString);
            result.put(HOST, url.getHost().toLowerCase());
            result.put(PORT, "" + url.getPort());
            result.put(SCHEME, url.getProtocol());
            String accessURL = result.get(SCHEME) + "://" + result.get(HOST);
            String hostPort = result.get(HOST);
            if(url.getPort() != -1 && url.getPort() != url.getDefaultPort()) {
                accessURL = accessURL +":"+ result.get(PORT);
                hostPort = hostPort+":"+result.get(PORT);
            }
            result.put(ACCESSURL, accessURL);
            result.put(HOST_PORT, hostPort);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
