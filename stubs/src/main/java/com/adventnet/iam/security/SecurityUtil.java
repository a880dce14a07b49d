// Stand-in for the host framework's request security layer: XML parsers safe from external
// entities, URI normalising, the CSRF cookie and parameter names, and the request the current
// thread serves (set by the security filter).
package com.adventnet.iam.security;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class SecurityUtil {

    private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A namespace-aware, non-validating parser that refuses DOCTYPEs and external entities. */
    public static DocumentBuilder getDocumentBuilder() {
        return createDocumentBuilder(true, false, null);
    }

    /** As createDocumentBuilder. */
    public static DocumentBuilder getDocumentBuilder(boolean namespaceAware, boolean validating, Properties features) {
        return createDocumentBuilder(namespaceAware, validating, features);
    }

    /**
     * A parser that refuses DOCTYPEs and external entities, with any further parser features
     * (feature name to "true"/"false").
     */
    public static DocumentBuilder createDocumentBuilder(boolean namespaceAware, boolean validating,
            Properties features) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        factory.setValidating(validating);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        try {
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            if (features != null) {
                for (String name : features.stringPropertyNames()) {
                    try {
                        factory.setFeature(name, Boolean.parseBoolean(features.getProperty(name)));
                    } catch (ParserConfigurationException e) {
                        // A feature this parser does not know is left at its default.
                    }
                }
            }
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException("XML parser cannot be made safe", e);
        }
    }

    /** The path with "." and ".." resolved, repeated slashes joined and path parameters (";...") dropped. */
    public static String getNormalizedURI(String uri) {
        if (uri == null) {
            return null;
        }
        String path = uri.replaceAll(";[^/?]*", "").replaceAll("/{2,}", "/");
        try {
            return new URI(null, null, path, null).normalize().getPath();
        } catch (URISyntaxException e) {
            return path;
        }
    }

    public static String getCSRFParamName(HttpServletRequest request) {
        return SecurityFilterProperties.getInstance(request).getSecurityProperties()
                .getProperty("csrf.param.name", "adscsrf");
    }

    public static String getCSRFCookieName(HttpServletRequest request) {
        return SecurityFilterProperties.getInstance(request).getSecurityProperties()
                .getProperty("csrf.cookie.name", "adscsrf");
    }

    /**
     * Gives the session a CSRF token (kept as a session attribute under the parameter name) and
     * sends it in the CSRF cookie, which the pages send back as the CSRF parameter.
     */
    public static void setCSRFCookie(HttpServletRequest request, HttpServletResponse response) {
        String paramName = getCSRFParamName(request);
        String token = (String) request.getSession().getAttribute(paramName);
        if (token == null) {
            byte[] bytes = new byte[32];
            RANDOM.nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            request.getSession().setAttribute(paramName, token);
        }
        Cookie cookie = new Cookie(getCSRFCookieName(request), token);
        String context = request.getContextPath();
        cookie.setPath(context == null || context.isEmpty() ? "/" : context);
        cookie.setSecure(request.isSecure());
        response.addCookie(cookie);
    }

    /** The request the current thread serves; null outside a request. */
    public static HttpServletRequest getCurrentRequest() {
        return CURRENT_REQUEST.get();
    }

}
