/*
 * Keeps the product's HTTP security response headers and the URL lists used in framing headers.
 * init merges default headers from the ADSSecurityResponseHeaders table with a properties file
 * under server.dir/conf, keeping file order. setResponseHeader then writes them onto each
 * response, replacing the {ALLOWED_URLS} placeholder. Admin updates are validated, rewrite that
 * file and the security-safeheaders.xml copy, and reload through init. Allowed framing URLs are
 * built from product or reverse-proxy host details and cached per product in static maps.
 */
package com.calvodex.ads.fw.security;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ConnectionUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecurityManager {
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Null until init loads a config file or seeds from the XML. setResponseHeader and
     * getResponseHeaders rely on it being set.
     */
    private static LinkedHashMap<String, String> configuredResponseHeaders;
    /**
     * Settings given to init. They supply the config file path and CUSTOM_ALLOW_FROM_FRAME_URLS,
     * and are reused when addResponseHeader re-runs init.
     */
    private static JSONObject filterParams = new JSONObject();
    /**
     * Headers flagged IS_DEFAULT_HEADER in the database, mapped to their default values. Loaded
     * once, on the first init.
     */
    public static HashMap<String, String> defaultHeaders = null;
    /**
     * Cache of product name to allowed framing URL string. Used only when no reverse-proxy tag is
     * given, and emptied by resetAllowedDomainValues.
     */
    private static HashMap<String, String> productVsURLs = new HashMap<>();
    /**
     * Cache keyed by product name plus "_" plus reverse-proxy tag. resetAllowedDomainValues does
     * not clear it.
     */
    private static HashMap<String, String> reverseProxyProductVsURLs = new HashMap<>();
    /**
     * Token stored in the config file in place of the concrete URL list. replacePlaceholder swaps
     * it back per request.
     */
    private static final String ALLOWED_URL_PLACEHOLDER = "{ALLOWED_URLS}";

    public static void init(JSONObject filterParamsObj){
        try{
            // Defaults must be loaded before getOrderedResponseHeaders, which copies them first.
            if (defaultHeaders == null) {
                getDefaultResponseHeaders();
            }
            filterParams = filterParamsObj;
            // The config file is accepted only if it lies inside this conf folder. This also holds
            // when RESPONSE_HEADERS_CONFIG_FILE_PATH points elsewhere.
            String confFolder = System.getProperty("server.dir") + File.separator + "conf" + File.separator;
            ArrayList<String> whitelistedPathList = new ArrayList<String>();
            whitelistedPathList.add(confFolder);
            String headersFilePath = filterParams.optString("RESPONSE_HEADERS_CONFIG_FILE_PATH", confFolder + "security_params.conf");
            File propFile = new File(headersFilePath);
            if(SecurityFileUtil.isFilePathMatched(propFile,whitelistedPathList)){
                if (propFile.exists()) {
                    configuredResponseHeaders = getOrderedResponseHeaders(new FileInputStream(propFile));
                } else {
                    // Creates an empty file so that later addResponseHeader calls find it. For now
                    // the headers come from the secure-headers entries in
                    // security-safeheaders.xml.
                    propFile.createNewFile();
                    XMLHandler xmlHandler = new XMLHandler("security-safeheaders.xml");
                    configuredResponseHeaders = new LinkedHashMap<String, String>(xmlHandler.getSafeResponseHeaders("secure-headers", "name", "value"));
                }
            }
            else {
                logger.log(Level.INFO, "The file " + propFile.getName() + " is not located within the conf folder.");
            }
        }
        catch(Exception e){
            // On any failure, configuredResponseHeaders keeps its previous value, which may still
            // be null.
            logger.log(Level.INFO, "Error while initilaizing response headers.");
        }
    }

    private static void getDefaultResponseHeaders(){

        HashMap<String,String> responseHeaders = new HashMap<String,String>();

        try{

            Iterator itr = DBUtil.getRows("ADSSecurityResponseHeaders", (Criteria) null);

            while(itr!=null && itr.hasNext()){
                Row row = (Row) itr.next();

                // Only rows with IS_DEFAULT_HEADER true are kept. A database error leaves the map
                // empty, so defaultHeaders is still non-null afterwards.
                if((Boolean)row.get("IS_DEFAULT_HEADER")){
                    responseHeaders.put((String)row.get("HEADER_NAME"), (String)row.get("DEFAULT_VALUE"));
                }
            }

        }

        catch(Exception e){
            logger.log(Level.INFO, "Exception while fetching default response headers from DB "+e.getMessage());
        }

        defaultHeaders = responseHeaders;
    }
    
    /**
     * Defaults are inserted first. A key repeated in the file replaces the value but keeps its
     * earlier position, because LinkedHashMap keeps insertion order on re-put. New keys follow in
     * file order.
     */
    private static LinkedHashMap<String, String> getOrderedResponseHeaders(InputStream iStream) throws IOException {
        final LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        map.putAll(defaultHeaders);

        // Properties.load calls put for every parsed entry, so this anonymous subclass sends each
        // one into the ordered map instead of its own hash table.
        new Properties() {
            @Override
            public synchronized Object put(Object key,
            Object value) {
                return map.put((String)key,(String)value);
            }
        }.load(iStream);
        return map;
    }

    
    /**
     * For every configured header, the {ALLOWED_URLS} token is replaced with allowedUrls before
     * the header is set. A null allowedUrls leaves the token in place.
     */
    public static void setResponseHeader(HttpServletResponse response, String allowedUrls) {
        Iterator<Map.Entry<String, String>> itr = configuredResponseHeaders.entrySet().iterator();
        while (itr.hasNext()) {
           Map.Entry<String, String> entry = itr.next();
           String headerValue = replacePlaceholder(entry.getValue(),allowedUrls);
           response.setHeader(entry.getKey(), headerValue);
       }
    }

    public static Map<String, String> getResponseHeaders() {
        return configuredResponseHeaders;
    }

    /**
     * Replaces the whole config file with exactly the given headers, so headers left out of the
     * array are dropped. The file must already exist inside the conf folder, otherwise
     * FileNotFoundException is thrown or false is returned. On success the headers are reloaded
     * and mirrored into the XML.
     */
    public static boolean addResponseHeader(JSONArray responseHeaders, String allowedUrls) throws IOException
    {
        String confFolder = System.getProperty("server.dir") + File.separator + "conf" + File.separator;
        ArrayList<String> whitelistedPathList = new ArrayList<String>();
        whitelistedPathList.add(confFolder);
        String fileName = filterParams.optString("RESPONSE_HEADERS_CONFIG_FILE_PATH", confFolder + "security_params.conf");
        File propFile = new File(fileName);
        if(SecurityFileUtil.isFilePathMatched(propFile,whitelistedPathList)){
            if (!propFile.exists())
            {
                throw new FileNotFoundException("[" + fileName + "] :: File Not Found");
            }
            else
            {
                StringBuffer buffer = new StringBuffer();
                BufferedWriter bw = null;
                try
                {
                    for (int i = 0; i < responseHeaders.length(); i++)
                    {
                        JSONObject headerObj = (JSONObject) responseHeaders.get(i);
                        String key = (String) headerObj.get("key");
                        String value = (String) headerObj.get("value");
                        // An empty value falls back to the database default when one exists for
                        // that header.
                        if (StrUtil.isEmpty(value) && defaultHeaders.containsKey(key))
                        {
                            value = defaultHeaders.get(key);
                        }
                        if (IFrameOptionsHeaders.isValidIFrameOptionsHeader(key,allowedUrls) )
                        {
                            value = value.replace(allowedUrls, ALLOWED_URL_PLACEHOLDER);
                        }
                        buffer.append(key + "=" + value + "\n");
                    }
                    // The file is opened only after every entry has been built, so an entry that
                    // throws returns false and leaves the old file untouched.
                    bw = new BufferedWriter(new FileWriter(propFile));
                    bw.write(buffer.toString());
                }
                catch (Exception ex)
                {
                    logger.log(Level.INFO, "Error while adding response headers to config file.");
                    return false;
                }

                finally
                {
                    if (bw != null) { bw.close(); }
                }
                
                // Re-runs init to reload configuredResponseHeaders from the file just written. The
                // lock is on the class object.
                synchronized (SecurityManager.class)
                {
                    init(filterParams);
                }
                // init falls back to this XML when the conf file is missing, so each secure header
                // listed there is rewritten from the reloaded map, or from its default, and saved.
                XMLHandler xmlHandler = new XMLHandler("security-safeheaders.xml");
                HashMap<String, String> securedHeaders = xmlHandler.getSafeResponseHeaders("secure-headers", "name", "value");
                for (String header : securedHeaders.keySet()) {
                    if (!StrUtil.isEmpty(header) && configuredResponseHeaders.get(header) != securedHeaders.get(header)) {
                        xmlHandler.setSafeResponseHeaders("secure-headers", "name", header, "value", configuredResponseHeaders.get(header));
                    } else if (defaultHeaders.containsKey(header)) {
                        xmlHandler.setSafeResponseHeaders("secure-headers", "name", header, "value", defaultHeaders.get(header));
                    }
                }
                xmlHandler.writeToFile();
                return true;
            }
        }
        else{
            logger.log(Level.INFO, "The file " + propFile.getName() + " is not located within the conf folder.");
            return false;
        }
    }

    /**
     * Returns false at the first entry that fails, logging a localized reason. A missing "key"
     * field also makes JSONObject.get throw, which also gives false.
     */
    public static boolean validateResponseHeaders(JSONArray responseHeaders)
    {
        // Header names may contain only letters, digits, hyphen and underscore. "X-Frame-Options"
        // passes, while "X Frame" or an empty name fails.
        String headerNamePattern = "^[a-zA-Z0-9\\-\\_]+";
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            for (int i =0; i<responseHeaders.length(); i++)
            {
               JSONObject headerObj = (JSONObject) responseHeaders.get(i);
               String headerKey = (String) headerObj.get("key");
               if (headerKey == null || headerKey.isEmpty())
                {
                    throw new Exception(rb.getString("ads.admin.product_settings.response_headers.empty"));
                }
                else if(headerKey.length() > 250)
                {
                    throw new Exception(rb.getString("ads.admin.product_settings.response_headers.header_name.length_restriction"));
                }
                else if(!(Pattern.matches(headerNamePattern,headerKey)))
                {
                    throw new Exception(rb.getString("ads.admin.product_settings.response_headers.special_chars"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while validating response headers "+ e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Writes only when every header is valid. A failure in validation or in writing is logged, and
     * the method returns false.
     */
    public static Boolean updateResponseHeaders(JSONArray responseHeaders, String allowedUrls)
    {
        boolean bool = false;
        try
        {
            if (validateResponseHeaders(responseHeaders))
            {
                bool = addResponseHeader(responseHeaders, allowedUrls);
            }
        }
            catch (Exception e)
            {
                logger.log(Level.INFO, "Exception while updating response headers "+ e.getMessage());
            }
            return bool;
        }

    /**
     * A null or empty product gives null. Without a reverse-proxy tag, a cached product entry is
     * returned. With a tag, the work goes to getReverseProxyUrlString. Any error is logged and
     * gives null.
     */
    public static String getAllowedDomainsUrlString(String productName, String reverseProxyTag,
            Boolean reverseProxyResetTag, HttpSession session) {
        try {
            if(productName == null || productName.isEmpty()) {
                return null;
            } else if (productVsURLs.containsKey(productName) && reverseProxyTag == null) {
                return productVsURLs.get(productName);
            } else if (reverseProxyTag != null) {
                return getReverseProxyUrlString(productName, reverseProxyTag, reverseProxyResetTag, session);
            }
            JSONObject product = JumpToHandler.getProductSettings(productName);
            // Product settings are wrapped in an outer object, and only the first key's value is
            // used as the server details.
            product = product.getJSONObject(product.keys().next());
            String urlString = getClickJackingAllowedURLs(product);
            productVsURLs.put(productName, urlString);
            return urlString;
        } catch (Exception e) {
            logger.log(Level.INFO, ""+ e.getMessage());
        }
        return null;
    }

    /**
     * Returns "" when the details cannot be fetched, because the initial value is kept on any
     * exception.
     */
    private static String getReverseProxyUrlString(String accessProductName, String reverseProxyTag,
            Boolean reverseProxyResetTag, HttpSession session) {
        String reverseProxyURLString = "";
        try {
            String reverseProxyProductTag = accessProductName + "_" + reverseProxyTag;
            // The cache is used only when the reset tag is explicitly false. A null or true tag
            // always refetches and overwrites the cached entry.
            if (reverseProxyResetTag != null && !reverseProxyResetTag && reverseProxyProductVsURLs.containsKey(reverseProxyProductTag)) {
                return reverseProxyProductVsURLs.get(reverseProxyProductTag);
            }
            JSONObject reverseProxyDetails = null;
            String originProductName = CommonUtil.getProductName();
            // The parent product resolves the proxy details itself and records the tag. Any other
            // product asks its parent through the GET_REVERSE_PROXY_DETAILS REST call and then
            // clears the reset flag from the session.
            if (CommonUtil.isParentProduct()) {
                reverseProxyDetails = ReverseProxyHandler.getReverseProxyURLDetails(reverseProxyTag, accessProductName);
                ReverseProxyHandler.setReverseProxyTag(accessProductName, originProductName, reverseProxyTag);
            } else {
                Properties params = new Properties();
                JSONObject paramsObj = new JSONObject();
                paramsObj.put("REVERSE_PROXY_TAG", reverseProxyTag);
                paramsObj.put("ACCESS_PRODUCT_NAME", accessProductName);
                paramsObj.put("ORIGIN_PRODUCT_NAME", originProductName);
                params.put("params", paramsObj);
                RestAPI api = new RestAPI();
                api.execute(CommonUtil.getParentProductId(), "GET_REVERSE_PROXY_DETAILS", params);
                reverseProxyDetails = new JSONObject(api.getResponseText());
                session.removeAttribute("REVERSE_PROXY_RESET_TAG");
            }
            reverseProxyURLString = getClickJackingAllowedURLs(reverseProxyDetails);
            reverseProxyProductVsURLs.put(reverseProxyProductTag, reverseProxyURLString);
        } catch (Exception e) {
            logger.log(Level.INFO, ""+ e.getMessage());
        }
        return reverseProxyURLString;
    }

    /**
     * Returns "" unless HOST, PROTOCOL and PORT are all present. The result lists one URL per
     * resolved host name (or the raw HOST when none resolve), then the custom URLs, then the
     * local-host URLs. Every entry is followed by a space, so the string ends with one.
     */
    private static String getClickJackingAllowedURLs(JSONObject serverDetails) {
        StringBuilder URLs = new StringBuilder();
        String urlString = "";
        if (serverDetails.has("HOST") && serverDetails.has("PROTOCOL") && serverDetails.has("PORT")) {
            HashSet<String> hostNameSet = ConnectionUtil.getAllHostName(serverDetails.getString("HOST"));
            if (hostNameSet.isEmpty()) {
                URLs.append(CommonUtil.constructURL(serverDetails.getString("PROTOCOL"), serverDetails.getString("HOST"), serverDetails.getInt("PORT")).toString());
                URLs.append(" ");
            } else {
                Iterator<String> hostIterator = hostNameSet.iterator();
                while (hostIterator.hasNext()) {
                    URLs.append(CommonUtil.constructURL(serverDetails.getString("PROTOCOL"), hostIterator.next(), serverDetails.getInt("PORT")).toString());
                    URLs.append(" ");
                }
            }
            //Other URLs are kept space separated in the CUSTOM_ALLOW_FROM_FRAME_URLS parameter, except localhost and 127.0.0.1
            String customAllowFromFrameUrls = filterParams.optString("CUSTOM_ALLOW_FROM_FRAME_URLS", null);
            if (customAllowFromFrameUrls != null) {
                URLs.append(customAllowFromFrameUrls);
                URLs.append(" ");
            }
            ArrayList<String> localhostURLList = ConnectionUtil.getLocalHostURLList(serverDetails.getString("PROTOCOL"),serverDetails.getInt("PORT"));
            Iterator localhostURLIterator = localhostURLList.iterator();
            while (localhostURLIterator.hasNext()) {
                URLs.append(localhostURLIterator.next());
                URLs.append(" ");
            }
            urlString = URLs.toString();
            // "HTTPS" is lowercased before "HTTP", since the reverse order would turn "HTTPS" into
            // "httpS". Both replacements apply anywhere in the string, custom URLs included.
            urlString = urlString.replaceAll("HTTPS", "https");
            urlString = urlString.replaceAll("HTTP", "http");
        }
        return urlString;
    }

    /**
     * Clears only the per-product cache, so reverse-proxy entries stay until a reset tag forces a
     * refetch.
     */
    public static void resetAllowedDomainValues() {
        productVsURLs.clear();
    }
    
    public static String replacePlaceholder(String headerValue, String allowedUrls) {
        if(allowedUrls!=null) {
           return headerValue.replace(ALLOWED_URL_PLACEHOLDER, allowedUrls);
        }
        return headerValue;
    }

    /**
     * The two headers whose allowed-URL lists are stored in the config file as the placeholder.
     */
    public enum IFrameOptionsHeaders {
        CSP("Content-Security-Policy"),
        XFO("X-FRAME-OPTIONS");

        private String header;

        private IFrameOptionsHeaders(String header) {
            this.header = header;
        }

        public String getHeaderValue() {
            return header;
        }

        /**
         * Header names are matched exactly, case included, so "x-frame-options" does not match. A
         * null or empty allowedUrls always gives false.
         */
        public static boolean isValidIFrameOptionsHeader(String headerName, String allowedUrls) {
            for (IFrameOptionsHeaders header : values())
            {
                if (header.getHeaderValue().equals(headerName) && (allowedUrls != null && !StrUtil.isEmpty(allowedUrls)))
                {
                    return true;
                }
            }        
        return false;
        }
    }
}
