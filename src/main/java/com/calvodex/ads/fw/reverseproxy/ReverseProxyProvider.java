/*
 * Starts, updates and stops Membrane HTTP routers that act as reverse proxies in front of product
 * consoles, each keyed by a configuration id. start picks one of two modes: port-based mode puts
 * one product behind one listening port through ReverseProxyInterceptor, and context-based mode
 * puts several products behind one port, routed by URL context through ContextBasedInterceptor.
 * Both modes build a ServiceProxy, attach interceptors, start a router and record it in static
 * maps. An HTTPS proxy on 443 also gets a port-80 redirect router. The stop, query and update
 * methods act only on routers recorded in those maps.
 */
package com.calvodex.ads.fw.reverseproxy;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.clustering.reverseproxy.membrane.ClientIpManager;
import com.calvodex.ads.fw.clustering.reverseproxy.membrane.ContextBasedInterceptor;
import com.calvodex.ads.fw.clustering.reverseproxy.membrane.HttpsRedirectInterceptor;
import com.calvodex.ads.fw.clustering.reverseproxy.membrane.ReverseProxyInterceptor;
import com.calvodex.ads.fw.clustering.reverseproxy.membrane.WebSocketProxyInterceptor;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.onpremise.util.ProxyUtil;
import com.calvodex.ads.fw.ssl.SSLInterface;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.IntegrationUtil;
import com.calvodex.ads.fw.util.ProductAccessHostHandler;
import com.calvodex.ads.fw.util.XMLHandler;
import com.predic8.membrane.core.HttpRouter;
import com.predic8.membrane.core.RuleManager;
import com.predic8.membrane.core.config.Path;
import com.predic8.membrane.core.config.security.KeyStore;
import com.predic8.membrane.core.config.security.SSLParser;
import com.predic8.membrane.core.interceptor.Interceptor;
import com.predic8.membrane.core.rules.AbstractServiceProxy;
import com.predic8.membrane.core.rules.ServiceProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLServerSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation for Reverse Proxy using Membrane API
 */
public class ReverseProxyProvider implements ReverseProxyConstants {

    /**
     * Shared by every method here for INFO-level failure messages; most catch blocks log only the
     * exception message, not the stack trace.
     */
    private static Logger out = Logger.getLogger("ADSLogger");
    /**
     * Config id to the main proxy router; filled only after a router has started, and read by
     * stop, isRunning and the context update methods.
     */
    private static HashMap<String, HttpRouter> configRouterMap = new HashMap<>();
    /**
     * Config id to the port-80 router that httpsRedirect starts; kept apart so stop and
     * stopAllRouters can shut it down too.
     */
    private static HashMap<String, HttpRouter> redirectRouterMap = new HashMap<>();
    /**
     * Product URL, for both the target host and each access host, to the proxy's own PROTOCOL and
     * PORT; shared by all port-based configs.
     */
    private static HashMap<String, HashMap<String, String>> urlMap = new HashMap<>();
    /**
     * Config id to the target URL of a port-based proxy, used by stop to find its urlMap key.
     */
    private static HashMap<String, String> configidVSURL = new HashMap<>();
    /**
     * Config id to the access-host URL to context map of a context-based proxy, kept so
     * updateProductContext can rebuild it.
     */
    private static HashMap<String, HashMap<String, String>> configIdVsUrlContext = new HashMap<>();

    /**
     * Method for Reverse Proxy start
     */
    public static JSONObject start(JSONObject config) throws Exception {

        // Exceptions from the start methods are caught below and reported as an ERROR status with
        // a message key, so callers learn of failure from the result, not from a throw.
        JSONObject result = new JSONObject();
        try {
            // A missing CONFIG_ID gives a null key, which HashMap accepts, so all such configs
            // share one slot in the maps.
            String configId = config.optString("CONFIG_ID", null);
            // IS_CONTEXT_BASED is required; getBoolean throws when it is absent, which ends as the
            // ERROR result.
            Boolean isContextBased = config.getBoolean("IS_CONTEXT_BASED");
            // A router already started for this id is shut down first, so a restart does not leave
            // the old one running; its map entry is replaced when the new router starts.
            if (configRouterMap.containsKey(configId)) {
                HttpRouter router = configRouterMap.get(configId);
                if (router.isRunning()) {
                    router.shutdown();
                }
            }
            if (isContextBased) {
                startContextBasedReverseProxy(config);
            } else {
                startPortBasedReverseProxy(config);
            }
            result.put("STATUS", "SUCCESS");
            result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.start_server_success");
        } catch (Exception e) {
            result.put("STATUS", "ERROR");
            result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.start_server_error");
        }
        return result;
    }

    public static JSONObject getConnectionDetails() throws Exception {

        // Built at each call from service properties, product parameters, server.xml and the i18n
        // bundle, and handed to interceptors once when a proxy starts, so later changes reach an
        // interceptor only on the next start.
        JSONObject connectionDetails = new JSONObject();
        connectionDetails.put("restrictAccessByIp", Boolean.parseBoolean(ObjectFactory.getServiceProperty("security.restrict_access_by_ip", "false")));
        connectionDetails.put("areIntegratedProductsUsingHttps", IntegrationUtil.areIntegratedProductsUsingHttps(true));
        connectionDetails.put("areIntegratedRPProductsConfiguredHttps", ReverseProxyHandler.areIntegratedProductsConfiguredHttps(false));
        // Kept as the property string, default "true", unlike restrictAccessByIp above, which is
        // parsed to a boolean.
        connectionDetails.put("trustAllCertificates", ObjectFactory.getServiceProperty("fw.reverse_proxy_trustall_certs", "true"));
        connectionDetails.put("all_hosts", getAllHosts());
        connectionDetails.put("customRemoteIpHeader", ProxyUtil.getCustomRemoteIpHeader());
        XMLHandler serverXML = new XMLHandler("server.xml");
        // HTTP counts as disabled when the server.xml connector named WebServer has no port
        // attribute.
        boolean isHttpDisbaled = (serverXML.getConnectionSettings("name", "WebServer", "port") == null);
        connectionDetails.put("isHttpDisabled", isHttpDisbaled);
        connectionDetails.put("isSecureCookieEnabled", CommonUtil.isSecureCookieEnabled());
        // An empty string when the SHARED_COOKIES product parameter is not set.
        String sharedCookies = CommonUtil.getProductParamValue("SHARED_COOKIES", "");
        connectionDetails.put("sharedCookies", sharedCookies);
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        connectionDetails.put("accessDeniedMessage", rb.getString("ads.common.error.access_denied"));
        connectionDetails.put("setReverseProxyTagSetHeader", true);
        connectionDetails.put("track_client_ip_via_api", false);
        return connectionDetails;
    }

    protected static JSONObject getAllHosts() {
        // Maps each product id, as a string key, to that product's access hosts, e.g. product 3
        // becomes the key "3".
        JSONObject allHosts = new JSONObject();
        Iterator<?> rows = DBUtil.getRows("ADSProducts", null);
        while (rows.hasNext()) {
            Row r = (Row) rows.next();
            Long id = (Long) r.get("PRODUCT_ID");
            allHosts.put(id + "", ProductAccessHostHandler.getAllHosts(id));
        }
        return allHosts;
    }

    /**
     * Method for start context based reverse proxy For supporting multiple product consoles
     */
    private static void startContextBasedReverseProxy(JSONObject config) throws Exception {
        try {
            // ClientIpManager is set to context-based mode before the standalone check, so it is
            // initialised even when this method then returns without starting a router.
            JSONObject clientIPManagerDetail = new JSONObject();
            clientIPManagerDetail.put("context_based_proxy_enabled", true);
            ClientIpManager.getInstance().init(clientIPManagerDetail);
            if (ReverseProxyHandler.isStandAloneReverseProxyEnabled()) {
                return;
            }
            String configId = config.optString("CONFIG_ID", null);
            // Only the first entry sets the proxy's default target in getServiceProxy; the loop
            // below registers every enabled product.
            JSONArray productConfigArray = config.getJSONArray("PRODUCT_CONFIG");
            ServiceProxy serviceProxy = getServiceProxy(config);
            ContextBasedInterceptor interceptor = new ContextBasedInterceptor();
            interceptor.setConnectionDetails(getConnectionDetails());
            WebSocketProxyInterceptor socketInterceptor = new WebSocketProxyInterceptor();
            // Context to product URL, context to product context, and access-host URL to context;
            // all keys use the "/" + CONTEXT form.
            HashMap<String, String> contextProductMap = new HashMap<>();
            HashMap<String, String> contextVsProductContext = new HashMap<>();
            HashMap<String, String> urlVsContext = new HashMap<>();
            for (int i = 0; i < productConfigArray.length(); i++) {
                JSONObject productConfig = productConfigArray.getJSONObject(i);
                String productName = productConfig.optString("PRODUCT_NAME");
                // Tags are removed for every listed product, whether or not it is enabled.
                ReverseProxyHandler.removeReverseProxyTags(productName, "ContextBase");
                if (productConfig.has("IS_ENABLED") && productConfig.getBoolean("IS_ENABLED")) {
                    String path = productConfig.optString("PROTOCOL").toLowerCase() + "://" + productConfig.optString("HOST", null) + ":" + productConfig.getInt("PORT"); //Product URL
                    // CONTEXT "adm" gives the key "/adm".
                    String context = "/" + productConfig.optString("CONTEXT", null);
                    contextProductMap.put(context, path); //Used for context based redirect
                    String productContext = productConfig.optString("PRODUCT_CONTEXT", null);
                    // A missing or empty PRODUCT_CONTEXT maps to "", otherwise it gets a leading
                    // slash, e.g. "console" becomes "/console".
                    contextVsProductContext.put(context, StringUtil.isNullOrEmpty(productContext) ? "" : "/" + productContext);
                    ArrayList<String> accessHosts = ProductAccessHostHandler.getAllHosts(CommonUtil.getProductId(productName));
                    // Each access host gets its own URL with the product's protocol and port, all
                    // mapped to the same context; a later product with an identical URL overwrites
                    // the earlier entry.
                    for (String accessHost : accessHosts) {
                        path = productConfig.optString("PROTOCOL").toLowerCase() + "://" + accessHost + ":" + productConfig.getInt("PORT");
                        //Map each access host with context
                        urlVsContext.put(path, context);
                    }
                }
            }
            // Static flags, so they apply to every instance of these interceptors once any
            // context-based proxy has started.
            ContextBasedInterceptor.isContextBasedInterceptorEnabled = true;
            interceptor.setContextVSProduct(contextProductMap);
            interceptor.setContextVsProductContext(contextVsProductContext);
            socketInterceptor.setContext(contextProductMap);
            WebSocketProxyInterceptor.isWebSocketProxyInterceptorEnabled = true;
            interceptor.setURLVSContext(urlVsContext);
            // Kept per config id so updateProductContext starts from this map instead of an empty
            // one.
            configIdVsUrlContext.put(configId, urlVsContext);
            // The WebSocket interceptor is placed ahead of the context interceptor in the chain.
            serviceProxy.getInterceptors().add(socketInterceptor);
            serviceProxy.getInterceptors().add(interceptor);
            HttpRouter router = new HttpRouter();
            // Exactly one rule is added, and removeProductContext and updateProductContext read it
            // as rule 0.
            router.getRuleManager().addProxy(serviceProxy, RuleManager.RuleDefinitionSource.MANUAL);
            router.setHotDeploy(false);
            router.start();
            configRouterMap.put(configId, router);
            // Only an HTTPS proxy on exactly port 443 gets the redirect, and only after the main
            // router has started, because httpsRedirect rewrites PROTOCOL and PORT in this same
            // config object.
            if (config.optString("PROTOCOL").equalsIgnoreCase("HTTPS") && config.getInt("PORT") == 443) {
                httpsRedirect(config);
            }
            //This will reset flag during reverse proxy config for integrated products
            ReverseProxyHandler.resetIntegratedProductsConfigured();
            IntegrationUtil.resetProductsDetailsCache();
        } catch (Exception e) {
            // Logged and rethrown so start turns it into an ERROR result.
            out.log(Level.INFO, "Exception in ReverseProxyProvider:startSingleReverseProxy()" + e.getMessage());
            throw e;
        }
    }

    /**
     * Builds the service proxy targeting the first configured product
     */
    private static ServiceProxy getServiceProxy(JSONObject config) throws Exception {
        // An empty PRODUCT_CONFIG throws in getJSONObject(0); the exception is logged and
        // rethrown.
        try {
            JSONArray productConfigArray = config.getJSONArray("PRODUCT_CONFIG");
            String targetHost = productConfigArray.getJSONObject(0).optString("HOST", null);
            int targetPort = productConfigArray.getJSONObject(0).getInt("PORT");
            return getServiceProxy(config, targetHost, targetPort);
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in ReverseProxyProvider:getServiceProxy(config)" + e.getMessage());
            throw e;
        }
    }

    /**
     * Builds a proxy listening on the config's PORT for any method and path, forwarding to
     * targetHost:targetPort; for HTTPS it attaches an inbound SSL parser whose keystore comes from
     * one of three sources.
     */
    public static ServiceProxy getServiceProxy(JSONObject config, String targetHost, int targetPort) throws Exception {
        try {
            ServiceProxy serviceProxy = new ServiceProxy();
            serviceProxy.setPort(config.getInt("PORT")); //RP Port
            serviceProxy.setMethod("*");
            serviceProxy.setPath(new Path(true, ".*")); // .*(regex for all) is added to redirect all path
            AbstractServiceProxy.Target target = new AbstractServiceProxy.Target(targetHost, targetPort);
            serviceProxy.setTarget(target);
            SSLInterface sslImpl = ADSObjectBuilder.getInstance().getSSLImpl();
            // Any other PROTOCOL, including a missing one, leaves the proxy on plain HTTP.
            if (config.optString("PROTOCOL").equalsIgnoreCase("https")) {
                SSLParser parser = new SSLParser();
                parser.setKeyStore(new KeyStore());
                // Keystore order: an explicit KEYSTORE_PATH from the config, else the server's SSL
                // settings when SSL is enabled, else the default keystore under conf.
                if (config.has("KEYSTORE_PATH")) {
                    // KEYSTORE_PATH is appended to server.home with no separator added, so it has
                    // to begin with one, e.g. "/conf/my.keystore".
                    parser.getKeyStore().setLocation(System.getProperty("server.home") + config.optString("KEYSTORE_PATH", null));
                    parser.getKeyStore().setKeyPassword(config.optString("KEYSTORE_PASSWORD", null));
                } else if (sslImpl.isSSLEnabled()) {
                    // Only this branch sets the keystore type and copies protocols and ciphers
                    // from the server.xml SSL connector.
                    parser.getKeyStore().setLocation(System.getProperty("server.home") + File.separator + sslImpl.getKeystoreFile());
                    parser.getKeyStore().setKeyPassword(sslImpl.getKeystorePass());
                    parser.getKeyStore().setType(sslImpl.getKeystoreType());
                    setSSLConnectorDetails(parser);
                } else {
                    parser.getKeyStore().setLocation(System.getProperty("server.home") + "/conf/server.keystore"); //default keystore path
                    parser.getKeyStore().setKeyPassword("adventnet");
                }
                serviceProxy.setSslInboundParser(parser);
            }
            return serviceProxy;
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in ReverseProxyProvider:getServiceProxy()" + e.getMessage());
            throw e;
        }
    }

    /**
     * Method for start Port based reverse proxy For supporting single product console only
     */
    private static void startPortBasedReverseProxy(JSONObject config) throws Exception {
        // Standalone mode returns before anything is recorded, so stop and isRunning find nothing
        // for this id.
        if (ReverseProxyHandler.isStandAloneReverseProxyEnabled()) {
            return;
        }
        try {
            String configId = config.optString("CONFIG_ID", null);
            // Only the first product is proxied in this mode.
            JSONObject productConfig = config.getJSONArray("PRODUCT_CONFIG").getJSONObject(0);
            String targetProtocol = productConfig.optString("PROTOCOL").toLowerCase();
            String targetHost = productConfig.optString("HOST", null);
            int targetPort = productConfig.getInt("PORT");
            String productName = productConfig.optString("PRODUCT_NAME");
            ReverseProxyHandler.removeReverseProxyTags(productName, "PortBase");
            String targetURL = targetProtocol + "://" + targetHost + ":" + targetPort;
            HashMap<String, String> configDetails = new HashMap<>();
            configDetails.put("PROTOCOL", config.optString("PROTOCOL", null));
            // toString accepts PORT given either as a number or as a string.
            configDetails.put("PORT", config.get("PORT").toString());
            // urlMap is class-wide, so entries from all port-based configs accumulate, and an
            // identical URL from a later config overwrites the earlier entry.
            urlMap.put(targetURL, configDetails);
            ArrayList<String> accessHosts = ProductAccessHostHandler.getAllHosts(CommonUtil.getProductId(productName));
            for (String accessHost : accessHosts) {
                String url = targetProtocol + "://" + accessHost + ":" + targetPort;
                urlMap.put(url, configDetails);
            }
            // Only the target URL is recorded for the id; stop removes just this key from urlMap.
            configidVSURL.put(configId, targetURL);
            ServiceProxy serviceProxy = getServiceProxy(config);
            ReverseProxyInterceptor interceptor = new ReverseProxyInterceptor(); //Start Reverse Proxy
            interceptor.setConnectionDetails(getConnectionDetails());
            WebSocketProxyInterceptor socketInterceptor = new WebSocketProxyInterceptor();// start web socket proxy(transparent)
            interceptor.setTarget(targetURL);
            // The interceptor is handed the class-wide urlMap, holding every port-based config's
            // entries.
            interceptor.setURLMap(urlMap);
            // Here the proxy interceptor comes before the WebSocket one, the reverse of the
            // context-based order.
            serviceProxy.getInterceptors().add(interceptor);
            serviceProxy.getInterceptors().add(socketInterceptor);
            HttpRouter router = new HttpRouter();
            router.getRuleManager().addProxy(serviceProxy, RuleManager.RuleDefinitionSource.MANUAL);
            router.setHotDeploy(false);
            router.start();
            configRouterMap.put(configId, router);
            // As in context-based mode, this follows the main router start because httpsRedirect
            // rewrites PROTOCOL and PORT in config.
            if (config.optString("PROTOCOL").equalsIgnoreCase("HTTPS") && config.getInt("PORT") == 443) {
                httpsRedirect(config); //Start HTTPS Redirect(80 vs 443)
            }
            //This will reset flag during reverse proxy config for integrated products
            ReverseProxyHandler.resetIntegratedProductsConfigured();
            IntegrationUtil.resetProductsDetailsCache();
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in ReverseProxyProvider:startReverseProxy()" + e.getMessage());
            throw e;
        }
    }

    /**
     * Method For redirection http port(80) to https port(443)
     */
    public static void httpsRedirect(JSONObject config) {
        try {
            HttpsRedirectInterceptor httpsRedirectInterceptor = new HttpsRedirectInterceptor();
            XMLHandler serverXML = new XMLHandler("server.xml");
            boolean isHttpDisabled = (serverXML.getConnectionSettings("name", "WebServer", "port") == null);
            // A static flag, so the value read here applies to every HttpsRedirectInterceptor.
            HttpsRedirectInterceptor.isHttpDisabled = isHttpDisabled;
            // This overwrites the caller's config object; through getServiceProxy the redirect
            // proxy listens on plain HTTP port 80 and targets the first product's host and port.
            config.put("PROTOCOL", "HTTP");
            config.put("PORT", 80);
            ServiceProxy serviceProxy = getServiceProxy(config);
            serviceProxy.getInterceptors().add(httpsRedirectInterceptor);
            HttpRouter router = new HttpRouter();
            router.getRuleManager().addProxy(serviceProxy, RuleManager.RuleDefinitionSource.MANUAL);
            router.setHotDeploy(false);
            router.start();
            String configId = config.optString("CONFIG_ID", null);
            // Stored under the same id as the main router so stop shuts both down.
            redirectRouterMap.put(configId, router);
        } catch (Exception e) {
            // Failures are logged only; the main proxy started before this call keeps running.
            out.log(Level.INFO, "Exception in ReverseProxyProvider:httpsRedirect()" + e.getMessage());
        }
    }

    /**
     * Method for shutdown reverse proxy
     */
    public static boolean stop(String configId) {
        // Returns true also when no router exists for the id, and false only when a shutdown or
        // map step throws.
        try {
            if (configRouterMap.containsKey(configId)) {
                HttpRouter router = configRouterMap.get(configId);
                router.shutdown();
                configRouterMap.remove(configId);
                // For a context-based config there is no entry, so url is null and nothing is
                // removed; for port-based configs only the target URL key goes, not the
                // access-host keys.
                String url = configidVSURL.get(configId);
                urlMap.remove(url);
            }
            if (redirectRouterMap.containsKey(configId)) {
                HttpRouter router = redirectRouterMap.get(configId);
                router.shutdown();
                redirectRouterMap.remove(configId);
            }
            return true;
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in ReverseProxyProvider.stop()" + e.getMessage());
            return false;
        }
    }

    /**
     * Method for check whether reverse proxy is running or not
     */
    public static boolean isRunning(String configId) {
        // Reports on the main router only; the redirect router is not checked.
        if (configRouterMap.containsKey(configId)) {
            return configRouterMap.get(configId).isRunning();
        }
        return false;
    }


    /**
     * For supporting multiple product consoles
     */
    public static void removeProductContext(String configId, String context) {
        // The context is passed without its leading slash, which is added below to match the keys
        // built at start.
        try {
            if (configRouterMap.containsKey(configId)) {
                HttpRouter router = configRouterMap.get(configId);
                // For a port-based router the loop finds no ContextBasedInterceptor and changes
                // nothing.
                ServiceProxy serviceProxy = (ServiceProxy) router.getRuleManager().getRules().get(0);
                List<Interceptor> interceptors = serviceProxy.getInterceptors();
                for (int i = 0; i < interceptors.size(); i++) {
                    if (interceptors.get(i) instanceof ContextBasedInterceptor) {
                        ContextBasedInterceptor interceptor = (ContextBasedInterceptor) interceptors.get(i);
                        interceptor.removeContext("/" + context); //Adds '/' to context value
                    }
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in ReverseProxyProvider.removeProductContext()", e);//No I18N
        }
    }

    /**
     * Points one context at a new product URL and replaces its access-host URL entries on a
     * running context-based router; unknown ids are ignored and errors are only logged.
     */
    public static void updateProductContext(String configId, String context, JSONObject productDetails) {
        try {
            if (configRouterMap.containsKey(configId)) {
                HttpRouter router = configRouterMap.get(configId);
                ServiceProxy serviceProxy = (ServiceProxy) router.getRuleManager().getRules().get(0);
                List<Interceptor> interceptors = serviceProxy.getInterceptors();
                for (int i = 0; i < interceptors.size(); i++) {
                    if (interceptors.get(i) instanceof ContextBasedInterceptor) {
                        ContextBasedInterceptor interceptor = (ContextBasedInterceptor) interceptors.get(i);
                        String productURL = productDetails.optString("PROTOCOL").toLowerCase() + "://" + productDetails.optString("HOST", null) + ":" + productDetails.getInt("PORT");
                        // updateContext and the urlVsContext entries below both use the context
                        // with a leading slash. The ContextBasedInterceptor is handed a copy of the
                        // existing map with this product's hosts replaced.
                        interceptor.updateContext("/" + context, productURL);//No I18N
                        ArrayList<String> accessHosts = ProductAccessHostHandler.getAllHosts(CommonUtil.getProductId(productDetails.optString("PRODUCT_NAME")));
                        HashMap<String, String> urlVsContext = new HashMap<>();
                        if (configIdVsUrlContext.containsKey(configId)) {
                            urlVsContext.putAll(configIdVsUrlContext.get(configId));
                        }
                        urlVsContext.values().removeIf(value -> value.equals("/" + context));//No I18N
                        for (String accessHost : accessHosts) {
                            String path = productDetails.optString("PROTOCOL").toLowerCase() + "://" + accessHost + ":" + productDetails.getInt("PORT");
                            urlVsContext.put(path, "/" + context);//No I18N
                        }
                        interceptor.setURLVSContext(urlVsContext);
                        // Saved so the next update for this id starts from this map.
                        configIdVsUrlContext.put(configId, urlVsContext);
                    }

                }

            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in ReverseProxyProvider.updateProductContext()", e);//No I18N
        }

    }

    /**
     * Copies sslProtocol, sslEnabledProtocols and ciphers from the server.xml connector named SSL;
     * any attribute absent there is left unset on the parser, and errors are logged without
     * failing proxy creation.
     */
    private static void setSSLConnectorDetails(SSLParser parser) {
        try {
            XMLHandler serverXML = new XMLHandler("server.xml");
            String protocol = serverXML.getConnectionSettings("name", "SSL", "sslProtocol");
            String enabledProtocols = serverXML.getConnectionSettings("name", "SSL", "sslEnabledProtocols");
            String connectorCiphers = serverXML.getConnectionSettings("name", "SSL", "ciphers");
            String allowedCiphers = null;
            if (connectorCiphers != null) {
                // Configured ciphers are kept in their order only if the default SSL server socket
                // factory supports them; "A,B,C" with B unsupported gives "A,C" and logs B.
                SSLServerSocketFactory ssf = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
                List<String> cipherList = Arrays.asList(ssf.getSupportedCipherSuites());
                for (String cipher : connectorCiphers.split(",")) {
                    if (cipherList.contains(cipher)) {
                        allowedCiphers = allowedCiphers == null ? cipher : allowedCiphers + "," + cipher;
                    } else {
                        out.log(Level.INFO, "ReverseProxyProvider unsupported Cipher : " + cipher);//NO I18N
                    }
                }
                // If none of the configured ciphers is supported, the parser's cipher setting is
                // left untouched.
                if (allowedCiphers != null) {
                    parser.setCiphers(allowedCiphers);
                }
            }
            if (protocol != null) {
                parser.setProtocol(protocol);
            }
            if (enabledProtocols != null) {
                parser.setProtocols(enabledProtocols);
            }

        } catch (Exception e) {
            out.log(Level.INFO, "Exception in ReverseProxyProvider.setSSLConnectorDetails()", e);
        }

    }

    /**
     * Stop all running routers
     */
    public static boolean stopAllRouters() {
        // An exception from any shutdown returns false and skips the remaining shutdowns and map
        // clearing.
        try {
            //Shutdown config routers
            for (Map.Entry<String, HttpRouter> entry : configRouterMap.entrySet()) {
                HttpRouter router = entry.getValue();
                if (router != null) {
                    router.shutdown();
                }
            }
            //clear all values
            configRouterMap.clear();
            urlMap.clear();
            configidVSURL.clear();
            //Shutdown redirected router
            for (Map.Entry<String, HttpRouter> entry : redirectRouterMap.entrySet()) {
                HttpRouter router = entry.getValue();
                if (router != null) {
                    router.shutdown();
                }
            }
            //clear redirected router
            redirectRouterMap.clear();
            return true;
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in ReverseProxyProvider.stopAllStopAllRouters() " + e.getMessage());
            return false;
        }
    }
}
