/*
 * Rewrites HTTP exchanges passing through a Membrane reverse proxy so that one backend, set by
 * setTarget, appears to live at the proxy's own scheme, host and port. On the way in,
 * handleRequest logs access, stamps proxy headers, merges path-prefixed cookies, tracks a client
 * id, and retargets the first destination, encoded host references, Referer and Destination
 * headers onto the backend. On the way out, handleResponse renames path-scoped cookies, rewrites
 * backend URLs in text bodies and meta refresh tags, and maps Location headers back to the proxy.
 * Client ids and their IPs live in ReverseProxyHandler's shared map, and the outbound TLS context
 * is one static field. setTarget must run before any exchange, because all rewriting reads the
 * fields it parses.
 */
package com.calvodex.ads.fw.reverseproxy;

import static com.predic8.membrane.core.interceptor.Outcome.CONTINUE;
import static com.predic8.membrane.core.interceptor.Outcome.RETURN;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.onpremise.util.ProxyUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ConnectionUtil;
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

import java.io.ByteArrayOutputStream;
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
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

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

public class ReverseProxyInterceptor extends AbstractInterceptor {
    protected static Logger logger = Logger.getLogger("ADSLogger");
    protected static Logger reverseProxyAccessLogger = Logger.getLogger("ReverseProxyAccessLog");
    /**
     * Shared by every instance; created on first construction by initSSLContext and attached to
     * each https-bound exchange as the SSL_CONTEXT property.
     */
    protected static StaticSSLContext sslContext = null;
    private String target;
    private String targetHost;
    private int targetPort;
    private String targetProtocol;
    /**
     * Keys are URL strings to find in response bodies; each value map must hold PROTOCOL and PORT,
     * which are combined with the client's original host to form the replacement.
     */
    private HashMap<String, HashMap<String, String>> urlMap = null;

    public void setURLMap(HashMap<String, HashMap<String, String>> value) {
        urlMap = value;
    }

    /**
     * Parses the URL once so request and response rewriting can use its parts; a malformed value
     * is only logged, so target is stored while host, port and protocol keep their previous values
     * (null and 0 on a fresh instance).
     */
    public void setTarget(String value) {
        target = value;

        try {
            URL targetURL = new URL(target);
            targetHost = targetURL.getHost();
            // An https URL with no explicit port yields 443, an http one 80, so later default-port
            // checks work either way.
            targetPort = (targetURL.getPort() == -1) ? targetURL.getDefaultPort() : targetURL.getPort();
            targetProtocol = targetURL.getProtocol();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in ReverseProxyInterceptor:setTarget()");
        }
    }

    public ReverseProxyInterceptor() {
        this.name = "Reverse Proxy";
        initSSLContext();
    }

    @Override
    public Outcome handleRequest(Exchange exc) throws Exception {
        // Logging runs first, even for exchanges that have no request.
        doAccessLogging(exc);
        if (exc.getRequest() == null) {
            return CONTINUE;
        }
        String requestURI = exc.getRequest().getUri();
        String hostName=exc.getRequest().getHeader().getHost();
        if(requestURI.startsWith("@") || hostName.contains("@")) {
            logger.log(Level.INFO, "Request URI starts with '@', Request blocked to avoid SSRF attack");
            exc.block(exc.getRequest());
        }
        // With security.restrict_access_by_ip enabled, a Host header whose part before the first
        // ':' is a valid IP per ConnectionUtil gets a localized 403 and the chain stops.
        if( (Boolean.parseBoolean(ObjectFactory.getServiceProperty("security.restrict_access_by_ip", "false"))) && (ConnectionUtil.isValidIP(hostName.split(":")[0]))) {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            exc.setResponse(Response.forbidden(rb.getString("ads.common.error.access_denied")).build());
            return RETURN;
        }
        // These headers tell the backend the request came through the proxy, the address the
        // client used, whether it arrived directly, and the configured tag set.
        exc.getRequest().getHeader().setValue("ReverseProxy", "true");
        (exc.getRequest().getHeader()).setValue("ReverseProxyURL", getProtocol(exc) + "://" + exc.getOriginalHostHeaderHost() + ":" + exc.getHandler().getLocalPort());
        (exc.getRequest().getHeader()).setValue("isReverseProxyDirect", isForwarded(exc));
        (exc.getRequest().getHeader()).setValue("reverseProxyTagSet", ReverseProxyHandler.getReverseProxyTagSet().toString());
        // Reads destination index 0 before it is retargeted below, so it sees the list as it
        // arrived here.
        handleRequestCookie(exc);
        setClientRemoteIP(exc);
        int localPort = exc.getHandler().getLocalPort();
        String refererScheme = getProtocol(exc);
        exc.getRequest().getHeader().setValue("ReverseProxyScheme", refererScheme);
        // Default ports are left out the way browsers write Host, e.g. local port 8080 gives
        // "host:8080" but 443 gives just "host".
        String refererHost = (localPort != 80 && localPort != 443) ? (exc.getOriginalHostHeaderHost() + ":" + localPort) : exc.getOriginalHostHeaderHost();
        String fullRefererHost = refererScheme + "://" + refererHost;

        String targetString = this.target + requestURI;
        exc.getDestinations().set(0, targetString);
        String referer = exc.getRequest().getHeader().getFirstValue("Referer");

        // URL-encoded forms detect the proxy's address carried as a query value, so it can be
        // swapped for the backend's before forwarding.
        String encodedHost = URLEncoder.encode(refererHost, "utf-8");
        String fullEncodedHost = URLEncoder.encode(fullRefererHost, "utf-8");
        String replaceString = this.targetHost;
        String fullReplaceString = this.targetProtocol + "://" + this.targetHost;

        // Same default-port rule as refererHost, so each proxy string has a backend counterpart of
        // matching shape.
        if (targetPort != 80 && targetPort != 443) {
            replaceString = replaceString + ":" + this.targetPort;
            fullReplaceString = fullReplaceString + ":" + this.targetPort;
        }

        if (requestURI.contains(encodedHost)) {

            // The scheme-qualified form is replaced before the bare host so the scheme is swapped
            // along with it; (?i) makes the match ignore case.
            String replacedRequestURI = requestURI.replaceAll("(?i)" + fullEncodedHost, URLEncoder.encode(fullReplaceString, "utf-8"));
            replacedRequestURI = replacedRequestURI.replaceAll("(?i)" + encodedHost, URLEncoder.encode(replaceString, "utf-8"));
            // Only the URI part of the destination is swapped, keeping the backend base.
            targetString = targetString.replace(requestURI, replacedRequestURI);
            exc.getDestinations().set(0, targetString);

        }
        if (referer != null) {
            // A Referer from the proxy origin is rewritten to the backend origin; other Referers
            // pass unchanged.
            referer = referer.replace(fullRefererHost, fullReplaceString);
            exc.getRequest().getHeader().setValue("Referer",referer);
        }

        // Outbound https connections use the shared context; plain http clears the property.
        if (this.targetProtocol.toLowerCase().equals("https")) {
            exc.setProperty("SSL_CONTEXT", sslContext);
        } else {
            exc.setProperty("SSL_CONTEXT", null);
        }
        // A Destination header is rewritten only when it is an absolute URL on this proxy's own
        // scheme, Host header and effective port; then Relocator moves it onto the backend's
        // protocol, host and port.
        String destination = exc.getRequest().getHeader().getFirstValue("Destination");
        if (destination == null) {
            return CONTINUE;
        }
        if (!destination.contains("://")) {
            return CONTINUE;
        }
        if (!isSameSchemeHostAndPort(getProtocol(exc) + "://" + exc.getRequest().getHeader().getHost(), destination)) {
            return CONTINUE;
        }
        if (exc.getDestinations().isEmpty()) {
            exc.getRequest().getHeader().setValue("Destination", new URL(destination).getFile());
            return CONTINUE;
        }
        exc.getRequest().getHeader().setValue("Destination", Relocator.getNewLocation(destination, this.targetProtocol, this.targetHost, this.targetPort, ""));
        return CONTINUE;
    }

    /**
     * Writes one line per request: path, HTTP version, method, remote address and IP, original
     * Host header and user agent; a null exchange or request logs an empty message, and any
     * failure (e.g. a URI java.net.URI rejects) is logged instead of thrown, so logging never
     * stops the request.
     */
    protected void doAccessLogging(Exchange exc) {
        try {
            if(exc == null || exc.getRequest() == null) {
                reverseProxyAccessLogger.log(Level.INFO, "", exc);
                return;
            }
            Request request=exc.getRequest();
            StringBuilder logInfo = new StringBuilder();
            // getPath drops the query string, so parameter values never reach the access log.
            logInfo.append(new URI(request.getUri()).getPath()).append(" ").append("HTTP/").append(request.getVersion()).append(" ")
                    .append(request.getMethod()).append(" ").append("Remote Addr").append(" ").append(exc.getRemoteAddr()).append(" ").append("Remote IP").append(" : ").append(exc.getRemoteAddrIp())
                    .append(" ").append("Host Header").append(" : ").append(exc.getOriginalHostHeader()).append(" ").append("User Agent").append(" :").append(request.getHeader().getUserAgent());
            reverseProxyAccessLogger.log(Level.INFO, logInfo.toString());
        }catch (Exception e){
            reverseProxyAccessLogger.log(Level.INFO, "Error in logging"+e.getMessage());
        }
    }

    /**
     * A 502 from the backend is replaced by an empty-bodied service-unavailable response before
     * the default abort handling runs.
     */
    @Override
    public void handleAbort(Exchange exchange) {
        if(exchange.getResponse().getStatusCode()==502){
            Response response = Response.serverUnavailable("").build();
            response.setBodyContent(new String("").getBytes());
            exchange.setResponse(response);
        }
        super.handleAbort(exchange);
    }

    /**
     * Cookies are adjusted first, then the body, then the Location header.
     */
    @Override
    public Outcome handleResponse(Exchange exc) throws Exception {
        if (exc.getResponse() == null) {
            return CONTINUE;
        }
        handleResponseCookie(exc);
        replaceBody(exc);
        String location = exc.getResponse().getHeader().getFirstValue("Location");
        if (location == null) {
            return CONTINUE;
        }
        int responseCode=exc.getResponse().getStatusCode();
        // For 302 and 303 the Location is HTML-unescaped only to read isDirectAccessURL;
        // getParamValue returns "" when it is absent, so any value but "true" routes the raw
        // Location through getReplacedString, while "true" strips the flag and sends the URL
        // otherwise untouched.
        if(responseCode==302 || responseCode==303) {
            String redirectLocation = exc.getResponse().getHeader().getFirstValue("Location");
            String unEscapedRedirectLocation = StringEscapeUtils.unescapeHtml4(redirectLocation);
            boolean isDirectAccessURL= this.getParamValue(unEscapedRedirectLocation,"isDirectAccessURL").equals("true");
            if (!isDirectAccessURL) {
                location = getReplacedString(redirectLocation, exc);
            } else {
                redirectLocation = unEscapedRedirectLocation;
                // The '&' form goes first so a flag in the middle or at the end leaves with its
                // separator; e.g. "/a?isDirectAccessURL=true&b=1" becomes "/a?b=1" and
                // "/a?x=1&isDirectAccessURL=true" becomes "/a?x=1".
                redirectLocation = redirectLocation.replaceAll("&isDirectAccessURL=true", "");
                redirectLocation = redirectLocation.replaceAll("\\?isDirectAccessURL=true&", "?");
                redirectLocation = redirectLocation.replaceAll("\\?isDirectAccessURL=true", "");
                location = redirectLocation;
            }
            (exc.getResponse().getHeader()).setValue("Location", location);
        }
        // Relative locations need no relocation.
        if (!location.contains("://")) {
            return CONTINUE;
        }
        // Only locations on the backend destination's scheme, host and effective port are
        // relocated to the proxy's protocol, original host and local port; without an original
        // Host header they shrink to path plus query.
        if (!isSameSchemeHostAndPort(location, (String) exc.getDestinations().get(0))) {
            return CONTINUE;
        }
        if (exc.getOriginalHostHeaderHost() == null) {
            (exc.getResponse().getHeader()).setValue("Location", new URL(location).getFile());
            return CONTINUE;
        }
        (exc.getResponse().getHeader()).setValue("Location", Relocator.getNewLocation(location, getProtocol(exc), exc.getOriginalHostHeaderHost(), getPort(exc), ""));
        return CONTINUE;
    }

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
            logger.log(Level.INFO, "", e);
            return false;
        }
    }

    protected int getPort(Exchange exc) {
        return exc.getHandler().getLocalPort();
    }

    /**
     * https exactly when the rule is an AbstractServiceProxy with an inbound SSL context; no rule
     * or any other rule gives http.
     */
    protected String getProtocol(Exchange exc) {
        Rule r = exc.getRule();
        return ((r != null && ((Object) r) instanceof AbstractServiceProxy && ((AbstractServiceProxy)((Object) r)).getSslInboundContext() != null)) ? "https" : "http";
    }

    /**
     * Skips images, content-disposition values mentioning attachment or inline, and request paths
     * (query dropped) containing a dot but not ".do", e.g. "/js/app.js" is skipped while
     * "/login.do" and "/home" are rewritten; gzip bodies are inflated here, and new bytes are set
     * only when rewriting changed the text.
     */
    private void replaceBody(Exchange exc) throws IOException, Exception {
        Message res = exc.getResponse();
        if (res.isImage())
            return;
        String contentDisposition = res.getHeader().getFirstValue("content-disposition");
        contentDisposition = (contentDisposition != null) ? contentDisposition.toLowerCase() : "";
        if (contentDisposition.contains("attachment") || contentDisposition.contains("inline"))
            return;
        String responseString;
        String requestURI=exc.getRequestURI();
        String requestPath=requestURI.split("\\?")[0];
        if (requestPath.contains(".") && !requestPath.contains(".do")) {
            return;
        }
        if (res.isGzip()) {
            // Content length clamped to 2048..16384, e.g. 500 gives 2048, 100000 gives 16384, and
            // an unknown length of -1 gives 2048.
            int bufferSize = (int) Math.min(16384L, Math.max(res.getHeader().getContentLength(), 2048L));
            try (GZIPInputStream gis = new GZIPInputStream(res.getBodyAsStream())) {
                try (ByteArrayOutputStream baos = new ByteArrayOutputStream(bufferSize)) {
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
        responseString = getReplacedString(responseString, exc);
        responseString = replaceMetaRefresh(responseString);
        // Comparing first leaves an unchanged body byte-for-byte as received.
        if (!oldResponseString.equals(responseString)) {
            res.setBodyContent(responseString.getBytes(res.getCharset()));
        }
    }

    private String getReplacedString(String sourceString, Exchange exc) {
        String replaceString = exc.getOriginalHostHeaderHost() + ":" + exc.getHandler().getLocalPort();
        String fullReplaceString = getProtocol(exc) + "://" + replaceString;
        sourceString = StringUtil.replaceString(sourceString, this.target, fullReplaceString);
        sourceString = StringUtil.replaceString(sourceString, this.targetHost + ":" + this.targetPort, replaceString);

        // A second pass matches the target as CommonUtil.encodeJavaScript renders it, with every
        // backslash then doubled on both sides.
        String encodedFullReplaceString = CommonUtil.encodeJavaScript(fullReplaceString).replace("\\", "\\\\");
        String encodedTarget = CommonUtil.encodeJavaScript(this.target).replace("\\", "\\\\");
        sourceString = StringUtil.replaceString(sourceString, encodedTarget, encodedFullReplaceString);
        // With a default target port, URLs written without a port are caught by matching
        // "://host/".
        if (this.targetPort == 443 || this.targetPort == 80) {
            sourceString = StringUtil.replaceString(sourceString, "://" + this.targetHost + "/", "://" + replaceString + "/");
        }
        if (this.urlMap != null) {
            for(Map.Entry<String, HashMap<String, String>> entry : this.urlMap.entrySet()) {
                String urlMapKey = entry.getKey();
                HashMap<String, String> urlMapValue = entry.getValue();
                // The replacement is lower-cased before use, in both plain and encoded passes.
                String mapReplaceString = urlMapValue.get("PROTOCOL") + "://" + exc.getOriginalHostHeaderHost() + ":" + urlMapValue.get("PORT");
                sourceString = StringUtil.replaceString(sourceString, urlMapKey, mapReplaceString.toLowerCase());

                String encodedReplaceString = CommonUtil.encodeJavaScript(mapReplaceString).toLowerCase().replace("\\", "\\\\");
                String encodedSearchString = CommonUtil.encodeJavaScript(urlMapKey).replace("\\", "\\\\");
                sourceString = StringUtil.replaceString(sourceString, encodedSearchString, encodedReplaceString);
            }
        }
        return sourceString;
    }

    /**
     * Splits everything after the first '?' on '&' and '=', URL-decoding values; a later duplicate
     * overwrites an earlier one, and a missing parameter or absent query gives "", e.g.
     * "x?a=1&b=%20" gives " " for b.
     */
    protected String getParamValue(String url, String paramName) throws UnsupportedEncodingException {
        int i=url.indexOf("?");
        Map<String, String> paramsMap=new HashMap<>();
        if(i>-1) {
            String searchURL = url.substring(url.indexOf("?") + 1);
            String params[] = searchURL.split("&");
            for (String param : params) {
                String temp[] = param.split("=");
                paramsMap.put(temp[0], temp.length>1 ? URLDecoder.decode(temp[1], "UTF-8") : "");
            }
        }
        return paramsMap.get(paramName)==null?"":paramsMap.get(paramName);
    }

    protected String replaceMetaRefresh(String data) {
        try {
            // Flag 2 is Pattern.CASE_INSENSITIVE; this cheap check avoids HTML parsing for bodies
            // with no refresh tag.
            Pattern regexPattern = Pattern.compile("HTTP-EQUIV=\"Refresh\"|HTTP-EQUIV=Refresh", 2);
            Matcher matcher = regexPattern.matcher(data);
            if (matcher.find()) {
                Parser parser = new Parser(data);
                NodeList nodeList = parser.parse(new TagNameFilter("META"));
                String actualText = null;
                String toBeReplacedText = null;
                SimpleNodeIterator iterator = nodeList.elements();
                while (iterator.hasMoreNodes()) {
                    Tag tag = (Tag)iterator.nextNode();
                    String httpEquiv = tag.getAttribute("HTTP-EQUIV");
                    if ("refresh".equalsIgnoreCase(httpEquiv)) {
                        actualText = tag.toHtml();
                        String content = tag.getAttribute("CONTENT");
                        // Takes the text after the first '=', e.g. CONTENT "5;URL=/next" gives
                        // "/next"; a CONTENT without '=' throws and is caught below, leaving data
                        // unchanged.
                        String url = content.split("=", 2)[1];
                        toBeReplacedText = "<script> window.location.href=\"" + StringEscapeUtils.escapeEcmaScript(url) + "\"; </script>";
                    }
                }
                // Only the last refresh tag found is swapped, and only where its toHtml text
                // occurs verbatim in data.
                if (actualText != null)
                    data = data.replace(actualText, toBeReplacedText);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in ReverseProxyInterceptor.replaceMetaRefresh()" + e.getMessage());
        }
        return data;
    }

    /**
     * A CLIENT_UNIQUE_ID header beats the cookie; when integrated with the parent product, an id
     * unknown here is looked up through ReverseProxyHandler and, if found, stored and used.
     */
    protected void setClientRemoteIP(Exchange exc) {
        String clientUUIDCookie = exc.getRequest().getHeader().getFirstCookie("CLIENT_UNIQUE_ID");
        String clientUUIDHeader=exc.getRequest().getHeader().getFirstValue("CLIENT_UNIQUE_ID");
        String clientUUID=clientUUIDHeader!=null?clientUUIDHeader:clientUUIDCookie;
        if (clientUUID != null && CommonUtil.isParentProductIntegrated()) {
            if (!ReverseProxyHandler.rpClientIPMap.containsKey(clientUUID)) {
                String rpClientIp = ReverseProxyHandler.getRPClientIP(clientUUID);
                if (!StringUtil.isNullOrEmpty(rpClientIp)) {
                    ReverseProxyHandler.setRPClientIP(clientUUID, rpClientIp);
                    return;
                }
            }
        }
        // A cookie id already in the map needs nothing more.
        if (clientUUIDCookie != null && ReverseProxyHandler.rpClientIPMap.containsKey(clientUUIDCookie))
            return;
        // Otherwise a fresh id goes into the request header only, mapped to the socket IP; the
        // matching cookie is issued by handleResponseCookie.
        clientUUIDCookie = UUID.randomUUID().toString();
        exc.getRequest().getHeader().setValue("CLIENT_UNIQUE_ID", clientUUIDCookie);
        ReverseProxyHandler.setRPClientIP(clientUUIDCookie, exc.getRemoteAddrIp());
    }

    /**
     * A missing or unknown id cookie triggers a new HttpOnly, SameSite=Strict CLIENT_UNIQUE_ID
     * cookie, marked Secure only over https, mapped to the client's socket IP.
     */
    protected void handleResponseCookie(Exchange exc) {
        HeaderField headerField;
        List<HeaderField> cookieHeaders = exc.getResponse().getHeader().getValues(new HeaderName("Set-Cookie"));
        String clientUUID = exc.getRequest().getHeader().getFirstCookie("CLIENT_UNIQUE_ID");
        if (clientUUID == null || !ReverseProxyHandler.rpClientIPMap.containsKey(clientUUID)) {
            clientUUID = UUID.randomUUID().toString();
            headerField = null;
            if (getProtocol(exc).equalsIgnoreCase("HTTPS")) {
                headerField = new HeaderField(new HeaderName("Set-Cookie"), "CLIENT_UNIQUE_ID=" + clientUUID + "; Path=/; SameSite=Strict; Secure; HttpOnly");
            } else {
                headerField = new HeaderField(new HeaderName("Set-Cookie"), "CLIENT_UNIQUE_ID=" + clientUUID + "; Path=/; SameSite=Strict; HttpOnly");
            }
            exc.getResponse().getHeader().add(headerField);
            ReverseProxyHandler.setRPClientIP(clientUUID, exc.getRemoteAddrIp());
        }
        if (!cookieHeaders.isEmpty()) {
            boolean isSecure, isHttps, isSharedCookie, isSecureCookieEnable;
            boolean isIntegratedRPProductsConfiguredHttps = ReverseProxyHandler.areIntegratedProductsConfiguredHttps();
            boolean isIntegratedProductsUsingHttps = IntegrationUtil.areIntegratedProductsUsingHttps(true);
            for (HeaderField cookie : cookieHeaders) {
                String finalCookie = cookie.getValue();
                String[] cookieValues = cookie.getValue().split(";");
                // A Path other than "/" is widened to "/" and the cookie renamed with the path
                // minus its leading slash, e.g. "JSESSIONID=abc; Path=/app" becomes
                // "app__JSESSIONID=abc;path=/"; handleRequestCookie reverses this.
                for (int i = 0; i < cookieValues.length; i++) {
                    String cookieValue = cookieValues[i];
                    String lowerCaseValue = cookieValue.toLowerCase().trim();
                    if (lowerCaseValue.startsWith("path") && !lowerCaseValue.equals("path=/")) {
                        String[] pathValue = cookieValue.split("=");
                        String contextString = pathValue[1].substring(1);
                        finalCookie = finalCookie.replace(cookieValue, "path=/");
                        finalCookie = finalCookie.replace(cookieValues[0], contextString + "__" + cookieValues[0]);
                    }
                }
                isSecure = StringUtils.containsIgnoreCase(finalCookie, "secure");
                isHttps = getProtocol(exc).equalsIgnoreCase("HTTPS");
                isSharedCookie = CommonUtil.isSharedCookie(cookieValues[0].split("=")[0]);
                isSecureCookieEnable = CommonUtil.isSecureCookieEnabled();
                // secure is appended only when the value lacks "secure" anywhere
                // (case-insensitive), secure cookies are enabled, the client uses https, both
                // integration checks report https, and CommonUtil treats the name as shared.
                if (!isSecure && isSecureCookieEnable && isHttps && isIntegratedProductsUsingHttps && isIntegratedRPProductsConfiguredHttps && isSharedCookie) {
                    finalCookie = finalCookie + "; secure; ";
                }
                cookie.setValue(finalCookie);
            }
        }
    }

    /**
     * Reverses response-side renaming: "app__a=2" is sent as "a=2" only when the destination
     * contains "/app", overriding a plain "a"; plain cookies keep their first value, names
     * starting with "__" count as plain, and the header is rebuilt as "k=v;" pairs in HashMap
     * order.
     */
    protected void handleRequestCookie(Exchange exc) {
        String cookieString = exc.getRequest().getHeader().getFirstValue("Cookie");
        String targetString = (String)exc.getDestinations().get(0);
        if (cookieString == null) {
            return;
        }
        String[] cookies = cookieString.split(";");
        String finalCookieString = "";
        HashMap<String, String> cookieMap = new HashMap<>();
        for (int i = 0; i < cookies.length; i++) {
            String[] keyValue = cookies[i].trim().split("=", 2);
            String value = keyValue.length > 1 ? keyValue[1] : "";
            if (keyValue[0].indexOf("__") <= 0) {
                if (!cookieMap.containsKey(keyValue[0])) {
                    cookieMap.put(keyValue[0], value);
                }
            } else {
                String[] pathValue = keyValue[0].split("__");
                if (targetString.contains("/" + pathValue[0]))
                    cookieMap.put(pathValue[1], value);
            }
        }
        for (String key : cookieMap.keySet())
            finalCookieString = finalCookieString + key + "=" + cookieMap.get(key) + ";";
        exc.getRequest().getHeader().setValue("Cookie", finalCookieString);
    }

    /**
     * The null check means the property is read only once per class load; true or absent selects
     * the context from trustAllCertificates, anything else a StaticSSLContext built without one.
     */
    protected static void initSSLContext() {
        if (sslContext == null) {
            String trustAllCertificates = ObjectFactory.getServiceProperty("fw.reverse_proxy_trustall_certs", "true");
            if (trustAllCertificates == null || Boolean.parseBoolean(trustAllCertificates)) {
                SSLContext sc = trustAllCertificates();
                sslContext = new StaticSSLContext(new SSLParser(), sc);
            } else {
                sslContext = new StaticSSLContext(new SSLParser(), null, null);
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

            public void checkServerTrusted(X509Certificate[] env, String string) throws CertificateException {}

            public void checkClientTrusted(X509Certificate[] env, String string) throws CertificateException {}

            public void checkServerTrusted(X509Certificate[] env, String string, SSLEngine sslEngine) throws CertificateException {}

            public void checkServerTrusted(X509Certificate[] env, String string, Socket socket) throws CertificateException {}

            public void checkClientTrusted(X509Certificate[] env, String string, SSLEngine sslEngine) throws CertificateException {}

            public void checkClientTrusted(X509Certificate[] env, String string, Socket socket) throws CertificateException {}
        } };
        return trustAllCerts;
    }
    
    /**
     * Returns "true" when neither X-Forwarded-For nor the custom remote-IP header is present, or
     * when it equals the socket IP ignoring case; a header listing two hops never matches, and any
     * exception yields "false".
     */
    public String isForwarded(Exchange exc){
        
     String val = "false";
        try {
          String headerVal = exc.getRequest().getHeader().getXForwardedFor();
         if(headerVal==null){
            headerVal = exc.getRequest().getHeader().getFirstValue(ProxyUtil.getCustomRemoteIpHeader());
         }
         if(headerVal==null || headerVal.equalsIgnoreCase(exc.getRemoteAddrIp())){
             val =  "true";
         }
        }
        catch(Exception e){
           logger.log(Level.INFO,"");
        }
      return val;
    }

}
