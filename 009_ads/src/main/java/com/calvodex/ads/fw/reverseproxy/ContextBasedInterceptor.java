/*
 * Routes each proxied request to a backend product chosen by its leading path context, then
 * rewrites the response so backend addresses point back at the proxy. handleRequest tags the
 * request with headers and picks a context from the URI, or from the Referer when the Referer asks
 * to ignore routing. It then redirects by Referer, falls back to the root product, or rejects the
 * request, and rewrites the URI, destination, Referer and Destination header. handleResponse reads
 * the ProductContext header that handleRequest stored on the request and uses it to rewrite
 * 302/303 Location values and body text. The three maps are shared state filled by the setters and
 * must be set before traffic arrives.
 */
package com.calvodex.ads.fw.reverseproxy;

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
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

public class ContextBasedInterceptor extends ReverseProxyInterceptor {

  private static final String HOST = "HOST";
  private static final String PORT = "PORT";
  private static final String SCHEME = "SCHEME";
  private static final String ACCESSURL = "ACCESSURL";
  private static final String HOST_PORT = "HOST_PORT";
  /**
   * Context (such as "/crm", or "/" for the root product) mapped to the backend base URL; it also
   * carries an "" alias of "/" added by setContextVSProduct.
   */
  private Map<String, String> contextVSProduct;
  /**
   * Backend URL mapped to a context; used only when rewriting backend addresses in responses.
   */
  private Map<String, String> urlVSContext;
  /**
   * Context mapped to the backend's own path prefix; the root product is keyed by "/" here, not
   * "".
   */
  private Map<String, String> contextVSProductContext;
  /**
   * Non-root contexts in the map's key order; the first match wins during routing.
   */
  private ArrayList<String> contexts = new ArrayList<>();
  private Boolean hasEmptyContext = false;

  public void setContextVSProduct(Map<String, String> productMap) {
    String emptyContextURL = null;
    this.contextVSProduct = productMap;
    this.contexts.clear();
    this.hasEmptyContext = false;
    for (String key : productMap.keySet()) {
      if (key.equals("/")) {
        this.hasEmptyContext = true;
        emptyContextURL = productMap.get(key);
      }
      else {
        this.contexts.add(key);
      }
    }
    if (this.hasEmptyContext) {
      productMap.put("", emptyContextURL);
    }
  }

  public void setContextVsProductContext(Map<String, String> contextVSProductContext) {
    this.contextVSProductContext = contextVSProductContext;
  }

  public void removeContext(String context) {
    this.contextVSProduct.remove(context);
    this.contexts.remove(context);
    this.contextVSProductContext.remove(context);
  }

  /**
   * Changes only the URL; a new key is not added to contexts, so URI matching ignores it until
   * setContextVSProduct runs again.
   */
  public void updateContext(String context, String url) {
    this.contextVSProduct.put(context, url);
  }

  public void setURLVSContext(Map<String, String> urlContextMap) {
    this.urlVSContext = urlContextMap;
  }

  public ContextBasedInterceptor() {
    this.name = "ContextBasedInterceptor";
    initSSLContext();
  }

  @Override
  public Outcome handleRequest(Exchange exc) throws Exception {

    /** Out Going Request **/

    try {
      if (exc.getRequest() == null) {
        return Outcome.CONTINUE;
      }
      exc.getRequest().getHeader().setValue("ReverseProxy", "true");
      exc.getRequest().getHeader()
          .setValue("ReverseProxyURL",
              getProtocol(exc) + "://" + exc.getOriginalHostHeaderHost() + ":" + exc.getHandler().getLocalPort());
      exc.getRequest().getHeader().setValue("isContextBaseReverseProxyRequest", "true");
      exc.getRequest().getHeader().setValue("reverseProxyTagSet", ReverseProxyHandler.getReverseProxyTagSet().toString());
      exc.getRequest().getHeader().setValue("isReverseProxyDirect", isForwarded(exc));
      String referer = exc.getRequest().getHeader().getFirstValue("Referer");
      
      String targetString = exc.getDestinations().get(0);
      HashMap<String,String> targetURLDetails = getURLDetails(targetString);
      
      int localPort = exc.getHandler().getLocalPort();
      String refererScheme = getProtocol(exc);
      exc.getRequest().getHeader().setValue("ReverseProxyScheme", refererScheme);
      // Default ports are left out, so on 8443 this gives "host:8443" and on 443 just "host";
      // fullRefererHost prefixes the scheme.
      String refererHost = (localPort==80 || localPort==443) ? exc.getOriginalHostHeaderHost() : exc.getOriginalHostHeaderHost()+":"+localPort;
      String fullRefererHost = refererScheme + "://"+refererHost;
      String requestURI = exc.getRequest().getUri();
      for (String context : this.contexts) {
        // Strips a context that follows a STATE_ID segment, e.g. "/STATE_ID/12/crm/page" with
        // "/crm" becomes "/STATE_ID/12/page"; doubled slashes are then collapsed.
        if (requestURI.matches("([/]+STATE_ID/[0-9]+" + Pattern.quote(context) + "/.*)")) {
          requestURI = requestURI.replaceFirst(Pattern.quote(context), "");
          requestURI = requestURI.replace("//", "/");
        }
      }
      boolean isContextMatchExists = false;
      String matchingContext = "";
      // Normal routing matches the URI prefix: "/crm", "/crm/x" and "/crm?a=1" match "/crm", but
      // "/crmx" does not.
      if (referer == null || !referer.contains("ignoreRouting=true")) {
        for (String context : this.contexts) {
          if (requestURI.startsWith(context+"/") || requestURI.startsWith(context+"?") || requestURI.equals(context)) {
            isContextMatchExists = true;
            matchingContext = context;
            break;
          }
        }
      }else if( referer != null ){
        for (String context : this.contexts) {
          String refererWithContext = fullRefererHost + context;
          if (referer != null && (referer.equals(refererWithContext) || referer.startsWith(refererWithContext + "/")
              || referer.startsWith(refererWithContext + "?"))) {
            isContextMatchExists = true;
            matchingContext = context;
            break;
          }
        }
      }
      if (!isContextMatchExists && !(requestURI.contains("ignoreReferer") || requestURI.contains("ADS_SECURITY_TOKEN"))) {
        for (String context : this.contexts) {
          String refererWithContext = fullRefererHost + context;
          if (!isContextMatchExists && referer != null && (referer.equals(refererWithContext)
              || referer.startsWith(refererWithContext + "/") || referer.startsWith(refererWithContext + "?"))) {
            exc.setResponse(Response.redirect(context+requestURI, false).build());
            return Outcome.RETURN;
          }
        }
      }
      // Without any match, the root product takes the request if "/" was configured; otherwise the
      // answer is 400.
      if (!isContextMatchExists) {
        if (!this.hasEmptyContext) {
          exc.setResponse(Response.badRequest().build());
          return Outcome.RETURN;
        }else {
          matchingContext = "";
        }
      }
      requestURI = requestURI.replaceFirst(matchingContext, "");
      // Restores the leading slash after stripping, e.g. "/crm?x=1" becomes "?x=1" and then
      // "/?x=1".
      if( !requestURI.startsWith("/") )
        requestURI = "/" + requestURI;
      // handleResponse reads this header back from the request to know which context to put on
      // Locations and body text.
      exc.getRequest().getHeader().setValue("ProductContext", matchingContext);
      exc.getRequest().setUri(requestURI);
      exc.setOriginalRequestUri(requestURI);
      String productTarget =this.contextVSProduct.get(matchingContext).toLowerCase();
      String targetContext =this.contextVSProductContext.get(matchingContext.equals("") ? "/" : matchingContext);
      if(targetContext != null && !requestURI.startsWith(targetContext))
        targetString = productTarget + targetContext + requestURI;
      else
        targetString = productTarget + requestURI;      
      targetURLDetails = getURLDetails(targetString);
      exc.getDestinations().set(0, targetString);
      
      // URL-encoded proxy addresses, e.g. "p%3A8443%2F", are used to find proxy URLs embedded in
      // query values such as return URLs.
      String encodedHost = URLEncoder.encode(refererHost+"/","utf-8");
      String fullEncodedHost = URLEncoder.encode(fullRefererHost,"utf-8");
      
      String replaceString = targetURLDetails.get(HOST);
      String fullReplaceString = targetURLDetails.get(ACCESSURL);
      
      boolean ignoreReplaceHost = getParamValue(requestURI, "ignoreReplaceHost").equals("true");
      // Unless ignoreReplaceHost=true, embedded proxy addresses are turned into backend addresses
      // and the context is removed from them. The full origin is replaced before the bare host so
      // the scheme part is not left over.
      if(requestURI.contains(encodedHost) && !ignoreReplaceHost) {
        String replacedRequestURI = requestURI.replaceAll("(?i)"+fullEncodedHost, URLEncoder.encode(fullReplaceString,"utf-8"));
        replacedRequestURI = replacedRequestURI.replaceAll("(?i)"+encodedHost, URLEncoder.encode(replaceString+"/","utf-8"));
        replacedRequestURI = replacedRequestURI.replace(URLEncoder.encode(matchingContext+"/","utf-8"), URLEncoder.encode("/","utf-8"));
        replacedRequestURI = replacedRequestURI.replace(matchingContext+"/", "/");
        replacedRequestURI = replacedRequestURI.replace(URLEncoder.encode(matchingContext+"?","utf-8"), URLEncoder.encode("?","utf-8"));
        replacedRequestURI = replacedRequestURI.replace(matchingContext+"?", "?");
        targetString = targetString.replace(requestURI, replacedRequestURI);
        exc.getDestinations().set(0, targetString);
      }
      // Only https targets get the SSL context from the parent; others have it cleared so a value
      // from earlier does not remain.
      if(targetString.toLowerCase().startsWith("https")){  //If protocol is https set sslcontext
        exc.setProperty("SSL_CONTEXT", sslContext);
      }else{
        exc.setProperty("SSL_CONTEXT", null);
      }
      // The Referer is mapped from the proxy origin to the backend origin without the context, so
      // the backend sees its own URLs.
      if(referer != null) {
        referer = referer.replace(fullRefererHost, fullReplaceString);
        referer = referer.replace(refererHost, replaceString);
        referer = referer.replace(matchingContext+"/", "/");
        referer = referer.replace(matchingContext+"?", "?");
        exc.getRequest().getHeader().setValue("Referer", referer);
      }
      handleRequestCookie(exc);
      String destination = exc.getRequest().getHeader().getFirstValue("Destination");
      if (destination == null) {
        return Outcome.CONTINUE;
      }
      if (!destination.contains("://")) {
        return Outcome.CONTINUE;
      }
      // The Destination header is rewritten only when it is absolute and names this proxy's own
      // scheme, host and port.
      if (!isSameSchemeHostAndPort(getProtocol(exc) + "://" + exc.getRequest().getHeader().getHost(), destination)) {
        return Outcome.CONTINUE;
      }
      if (exc.getDestinations().isEmpty()) {
        exc.getRequest().getHeader().setValue("Destination", new URL(destination).getFile());
        return Outcome.CONTINUE;
      }
      // PORT is "-1" when the target URL has no explicit port.
      exc.getRequest().getHeader().setValue("Destination",
          Relocator.getNewLocation(destination, targetURLDetails.get(SCHEME),targetURLDetails.get(HOST),
              Integer.parseInt(targetURLDetails.get(PORT))));

    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
    return Outcome.CONTINUE;
  }

  @Override
  public Outcome handleResponse(Exchange exc) throws Exception {
    /** Incoming Response **/
    if (exc.getResponse() == null) {
      return Outcome.CONTINUE;
    }
    String requestURI = exc.getRequest().getUri();
    // Root page responses are marked not cacheable.
    if( requestURI.isEmpty() || requestURI.equals("/")){
      exc.getResponse().getHeader().setValue("Pragma", "no-cache");
      exc.getResponse().getHeader().setValue("Expires", "0");
      exc.getResponse().getHeader().setValue("Cache-Control", "no-store");
    }

    int responseCode = exc.getResponse().getStatusCode();
    if (responseCode == 302 || responseCode == 303) {
      String redirectLocation = exc.getResponse().getHeader().getFirstValue("Location");
      String unEscapedRedirectLocation = StringEscapeUtils.unescapeHtml4(redirectLocation);
      // Locations marked isDirectAccessURL=true skip host rewriting; they are only unescaped and
      // the marker parameter is removed.
      boolean isDirectAccessURL = getParamValue(unEscapedRedirectLocation, "isDirectAccessURL").equals("true");
      if (!isDirectAccessURL) {
        String productContext = exc.getRequest().getHeader().getFirstValue("ProductContext");
        redirectLocation = getReplacedString(redirectLocation, exc);
        String targetcontext = this.contextVSProductContext.get(productContext.equalsIgnoreCase("") ? "/" : productContext);
        // A relative Location that starts with the backend's own prefix has that prefix removed,
        // because the product context replaces it below.
        if(targetcontext != null && redirectLocation.startsWith(targetcontext)){
          redirectLocation = redirectLocation.replaceFirst(targetcontext, "");
        }
        String contextPath = getContextPath(exc.getDestinations().get(0));// upto context if there is no context then it return empty
        if(targetcontext != null && targetcontext.equalsIgnoreCase(contextPath)){
          contextPath = "";
        }

        if (redirectLocation.toLowerCase().startsWith("http")) {// setting the default behaviour.
          exc.getResponse().getHeader().setValue("Location", redirectLocation);
        }else{
          // A relative Location without a leading slash resolves against the backend directory, so
          // that directory is added to the context.
          if (!redirectLocation.startsWith("/") && !redirectLocation.contains(contextPath) && !productContext.equalsIgnoreCase(contextPath)) {// if there is no '/' in the Location then context is added.
            productContext += contextPath; // if context availble in Destination url then add it
          }
          // Adds the context and ignoreReferer=true, e.g. "/login" under "/crm" becomes
          // "/crm/login?ignoreReferer=true". The marker stops handleRequest from redirecting the
          // follow-up request by Referer.
          if (productContext != null && (!redirectLocation.contains(productContext) || productContext.equals(""))) {  /* Also handles empty context*/
            if (redirectLocation.startsWith("/")) {
              redirectLocation = productContext + redirectLocation;
            }
            else {
              redirectLocation = productContext + "/" + redirectLocation;
            }
            
            if(!redirectLocation.contains("ignoreReferer")) {
              redirectLocation += (redirectLocation.contains("?")? "&" : "?")+"ignoreReferer=true";
            }
          }
        }
       }else{
         redirectLocation = unEscapedRedirectLocation;
         redirectLocation = redirectLocation.replaceAll("&isDirectAccessURL=true",""); 
         redirectLocation = redirectLocation.replaceAll("\\?isDirectAccessURL=true&","?"); 
         redirectLocation = redirectLocation.replaceAll("\\?isDirectAccessURL=true",""); 
         if(!redirectLocation.contains("ignoreReferer")) {
           redirectLocation += (redirectLocation.contains("?")? "&" : "?")+"ignoreReferer=true";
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
    // An absolute Location that still names the backend origin is cut down to its path only when
    // the request had no original host.
    if (!isSameSchemeHostAndPort(location, exc.getDestinations().get(0))) {
      return Outcome.CONTINUE;
    }
    if (exc.getOriginalHostHeaderHost() == null) {
      exc.getResponse().getHeader().setValue("Location", new URL(location).getFile());
      return Outcome.CONTINUE;
    }

    return Outcome.CONTINUE;

  }

  private void replaceBody(Exchange exc) throws IOException, Exception {
    // Images, attachments and inline content are passed through unchanged.
    if (exc.getResponse().isImage()) {
      return;
    }
    String contentDisposition = exc.getResponse().getHeader().getFirstValue("content-disposition");
    contentDisposition = contentDisposition != null? contentDisposition.toLowerCase() : ""; 
    if(contentDisposition.contains("attachment") || contentDisposition.contains("inline")){
      return;
    }
    Message res = exc.getResponse();
    String responseString = res.getBodyAsStringDecoded();
    String oldResponseString = responseString;
    String context = exc.getRequest().getHeader().getFirstValue("ProductContext");

    // Replaces the third argument of the first initializeMainView(window call with the quoted
    // context. The scan counts commas; startIndex is set just after the second comma, and the loop
    // stops one past the third. For "initializeMainView(window,a,'x',b)" with "/crm", this yields
    // "initializeMainView(window,a,\"/crm\",b)". The body must contain at least three commas after
    // the match, or charAt runs past the end.
    if (responseString.contains("initializeMainView(window")) {
      int commaCount = 0;
      int subStringlen = 0, startIndex = 0;
      int pattenMatchIndex = responseString.indexOf("initializeMainView(window");
      for (int i = pattenMatchIndex; commaCount < 3; i++, subStringlen++) {
        if (responseString.charAt(i) == ',') {
          commaCount++;
          if (commaCount == 2) {
            startIndex = subStringlen + 1;
          }
        }
      }
      responseString = responseString.substring(0, pattenMatchIndex + startIndex) + "\"" + context + "\""
          + responseString.substring(pattenMatchIndex + subStringlen - 1, responseString.length());
      res.setBodyContent(responseString.getBytes(res.getCharset()));
    }

    String requestURI = exc.getRequestURI();
    String requestPath = requestURI.split("\\?")[0];
    // Paths with a dot other than ".do" are treated as static files and skip host rewriting; the
    // initializeMainView change above was already written.
    if (requestPath.contains(".") && !requestPath.contains(".do")) {
      return;
    }

    responseString = getReplacedString(responseString, exc);

    responseString = replaceMetaRefresh(responseString);

    // The body is written again only if the text changed, which avoids encoding it a second time.
    if (!oldResponseString.equals(responseString)) {
      res.setBodyContent(responseString.getBytes(res.getCharset()));
    }
  }
  
  private String getReplacedString(String sourceString, Exchange exc){
    String replaceString = exc.getOriginalHostHeaderHost()+":"+exc.getHandler().getLocalPort();
    String fullReplaceString = getProtocol(exc) + "://"+replaceString;
    for (String productContext : this.contextVSProduct.keySet()) {
      String fullHost = this.contextVSProduct.get(productContext);
      String targetContext = this.contextVSProductContext.get(productContext);
      String[] hostSplit = fullHost.split("://");
      String hostScheme = hostSplit[0];
      String host = hostSplit[1];
      sourceString = sourceString.replaceAll("(?i)"+fullHost+targetContext, fullReplaceString + productContext);
      sourceString = sourceString.replaceAll("(?i)"+host+targetContext, replaceString + productContext);
      sourceString = sourceString.replaceAll("(?i)"+fullHost, fullReplaceString + productContext);
      sourceString = sourceString.replaceAll("(?i)"+host, replaceString + productContext);
      // Replacing host with default ports
      if(host.endsWith(":443") || host.endsWith(":80") ){
        String hostPart = host.split(":")[0];
        sourceString = sourceString.replaceAll(hostScheme + "://"+hostPart+targetContext+"/", fullReplaceString + "/");
        sourceString = sourceString.replaceAll(hostScheme + "://"+hostPart+"/", fullReplaceString + "/");
      }
      //Replacing encodeJavaScript strings
      String encodedFullReplaceString = CommonUtil.encodeJavaScript(fullReplaceString+productContext).replace("\\", "\\\\");
      sourceString = sourceString.replaceAll("(?i)"+CommonUtil.encodeJavaScript(fullHost+targetContext).replace("\\", "\\\\"), encodedFullReplaceString);
      sourceString = sourceString.replaceAll("(?i)"+CommonUtil.encodeJavaScript(fullHost).replace("\\", "\\\\"), encodedFullReplaceString);
    }
    // Same host rewriting for the extra URL-to-context map, without the JavaScript-escaped forms.
    for (String fullHost : this.urlVSContext.keySet()) {
      String productContext = this.urlVSContext.get(fullHost);
      String targetContext = this.contextVSProductContext.get(productContext);
      String[] hostSplit = fullHost.split("://");
      String hostScheme = hostSplit[0];
      String host = hostSplit[1];
      sourceString = sourceString.replaceAll("(?i)"+fullHost+targetContext, fullReplaceString + productContext);
      sourceString = sourceString.replaceAll("(?i)"+host+targetContext, replaceString + productContext);
      sourceString = sourceString.replaceAll("(?i)"+fullHost, fullReplaceString + productContext);
      sourceString = sourceString.replaceAll("(?i)"+host, replaceString + productContext);
      if(host.endsWith(":443") || host.endsWith(":80") ){
        String hostPart = host.split(":")[0];
        sourceString = sourceString.replaceAll(hostScheme + "://"+hostPart+targetContext+"/", fullReplaceString + "/");
        sourceString = sourceString.replaceAll(hostScheme + "://"+hostPart+"/", fullReplaceString + "/");
      }
    }
    return sourceString;
  }

  private String getContextPath(String urlString) {
    String result = "";
    try{
      String path = new URL(urlString).getPath();
      int contextIndex = path.indexOf("/", 1);
      if(contextIndex > 0){
        result = path.substring(0,contextIndex);
      }
    }catch(Exception e){
      e.printStackTrace();
    } 
    return result; 
  }
  
  private HashMap<String,String> getURLDetails(String urlString){
    HashMap<String,String> result = new HashMap<>();
    try {
      URL url = new URL(urlString);
      result.put(HOST, url.getHost().toLowerCase());
      result.put(PORT, url.getPort()+"");
      result.put(SCHEME, url.getProtocol());
      String accessURL = result.get(SCHEME)+"://"+result.get(HOST);
      String hostPort = result.get(HOST);
      if(url.getPort() != -1 && url.getPort() != url.getDefaultPort()){
        accessURL += ":"+result.get(PORT);
        hostPort += ":"+result.get(PORT);
      }
      result.put(ACCESSURL, accessURL);
      result.put(HOST_PORT, hostPort);
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    return result;
  }
  
}
