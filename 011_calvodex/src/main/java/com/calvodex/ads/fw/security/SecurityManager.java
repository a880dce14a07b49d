/*
 * Builds HTTP response headers and the lists of origin URLs those headers may allow to frame
 * pages. init merges default headers from the ADSSecurityResponseHeaders table with key=value
 * pairs from a properties file in the server conf folder into an ordered map. If that file is
 * missing, the headers come from security-safeheaders.xml instead. setResponseHeader writes the
 * map to each response, putting the caller's allowed URLs in place of {ALLOWED_URLS}.
 * updateResponseHeaders validates and rewrites the file, re-runs init and copies the values into
 * the XML. Allowed-URL strings are built per product from host, protocol and port details, and are
 * cached in static maps and strings until resetAllowedDomainValues clears them.
 */
package com.calvodex.ads.fw.security;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ConnectionUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.ProductAccessHostHandler;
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
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecurityManager {
 private static Logger logger = Logger.getLogger("ADSLogger");

 /**
  * Header name to value map, in order, that setResponseHeader and getResponseHeaders read. It is
  * only filled when init runs with RESPONSE_HEADERS enabled, so init must come first.
  */
 private static LinkedHashMap<String, String> configuredResponseHeaders;
 /**
  * Configuration handed to init. It supplies the headers file path and
  * CUSTOM_ALLOW_FROM_FRAME_URLS.
  */
 private static JSONObject filterParams = new JSONObject();
 public static HashMap<String, String> defaultHeaders = null;
 private static HashMap<String, String> productVsURLs =new HashMap<>();
 /**
  * Keyed by product name, "_" and the reverse proxy tag, for example "A_PortBase".
  */
 private static HashMap<String, String> reverseProxyProductVsURLs =new HashMap<>();
 /**
  * These three strings are joined by getAllIntegratedProductsUrlString. An empty
  * allIntegratedProductsUrls means the list has not been built yet.
  */
 private static String allIntegratedProductsUrls = "";
 private static String portBasedRPUrls = "";
 private static String contextBasedRPUrls = "";
 private static List<String> integratedProductsList = new ArrayList<>();
 /**
  * Token stored in the config file in place of the literal allowed URLs and replaced again when
  * headers are set.
  */
 private static final String ALLOWED_URL_PLACEHOLDER = "{ALLOWED_URLS}";

 /**
  * Default headers are read from the database only on the first call and are reused afterwards.
  * Any exception is only logged and leaves configuredResponseHeaders unchanged.
  */
 public static void init(JSONObject filterParamsObj) {
  try {
   SecurityManager.filterParams = filterParamsObj;
   if (FeatureUtil.isFeatureEnabled("RESPONSE_HEADERS")) {
    if(defaultHeaders==null){
     SecurityManager.getDefaultResponseHeaders();
    }
    String confFolder = System.getProperty("server.dir") + File.separator + "conf" + File.separator;
    ArrayList<String> whitelistedPathList = new ArrayList<String>();
    whitelistedPathList.add(confFolder);
    // Only a path inside the conf folder is accepted. The default is conf/security_params.conf.
    String headersFilePath = SecurityManager.filterParams.optString("RESPONSE_HEADERS_CONFIG_FILE_PATH", confFolder + "security_params.conf");
    File propFile = new File(headersFilePath);
    if (SecurityFileUtil.isFilePathMatched(propFile, whitelistedPathList)) {
     if (propFile.exists()) {
      // Defaults go into the map first, so a file entry with the same name overrides the default
      // value.
      configuredResponseHeaders = getOrderedResponseHeaders(new FileInputStream(propFile));
     } else {
      // An empty file is created so that later addResponseHeader calls find it. This time the
      // headers come from the XML rather than from the defaults.
      propFile.createNewFile();
      XMLHandler xmlHandler = new XMLHandler("security-safeheaders.xml");
      configuredResponseHeaders = new LinkedHashMap<>(xmlHandler.getSafeResponseHeaders("secure-headers", "name", "value"));
     }
    } else {
     logger.log(Level.INFO, "The file " + propFile.getName() + " is not located within the conf folder.");
    }
   }
  } catch (Exception e) {
   logger.log(Level.INFO, "Error while initilaizing response headers.");
  }
 }

 /**
  * Collects HEADER_NAME to DEFAULT_VALUE for rows whose IS_DEFAULT_HEADER is true. On a database
  * error the partly filled map, possibly empty, is still assigned, so init does not query again.
  */
 private static void getDefaultResponseHeaders(){
  HashMap<String, String> responseHeaders =new HashMap<>();
  try{
   Iterator itr = DBUtil.getRows("ADSSecurityResponseHeaders", (Criteria) null);
   while(itr != null && itr.hasNext()){
    Row row = (Row) itr.next();
    if((Boolean)row.get("IS_DEFAULT_HEADER")){
     responseHeaders.put((String)row.get("HEADER_NAME"),(String) row.get("DEFAULT_VALUE"));
    }
   }
  }catch (Exception e){
   logger.log(Level.INFO, "Exception while fetching default response headers from DB "+e.getMessage());
  }
  defaultHeaders = responseHeaders;
 }

 /**
  * Loads through a Properties subclass whose put writes into the LinkedHashMap, so new keys keep
  * the file's order. A key already present from the defaults keeps its earlier position but takes
  * the file's value.
  */
 private static LinkedHashMap<String, String> getOrderedResponseHeaders(InputStream iStream) throws IOException {
  final LinkedHashMap<String, String> map = new LinkedHashMap<>();
  map.putAll(defaultHeaders);
  new java.util.Properties() {
   @Override
   public synchronized Object put(Object key, Object value) {
    return map.put((String) key, (String) value);
   }
  }.load(iStream);
  return map;
 }
 /**
  * setHeader replaces any earlier value under the same name. A null allowedUrls leaves the
  * placeholder in the value.
  */
 public static void setResponseHeader(HttpServletResponse response, String allowedUrls) {
  for (Map.Entry<String, String> entry : configuredResponseHeaders.entrySet()) {
      String headerValue = replacePlaceholder(entry.getValue(), allowedUrls);
      response.setHeader(entry.getKey(), headerValue);
  }
 }

 /**
  * Returns the live map, not a copy, so a caller that changes it changes later responses.
  */
 public static Map<String,String> getResponseHeaders(){
  return configuredResponseHeaders;
 }
 /**
  * Rewrites the whole file from the array, so header names missing from the array leave the file,
  * although database defaults come back through init. Returns false when the path is outside conf
  * or writing fails, and throws FileNotFoundException when the file is absent.
  */
 public static boolean addResponseHeader(JSONArray responseHeaders, String allowedUrls) throws IOException {
  String confFolder = System.getProperty("server.dir") + File.separator + "conf" + File.separator;
  ArrayList<String> whitelistedPathList = new ArrayList<String>();
  whitelistedPathList.add(confFolder);
  String fileName = SecurityManager.filterParams.optString("RESPONSE_HEADERS_CONFIG_FILE_PATH", confFolder + "security_params.conf");
  File propFile = new File(fileName);
  if (SecurityFileUtil.isFilePathMatched(propFile, whitelistedPathList)) {
   if(propFile.exists()){
    StringBuffer buffer = new StringBuffer();
    BufferedWriter bw = null;
    try{
     for(int i=0;i<responseHeaders.length();i++){
      JSONObject headerObj = (JSONObject)responseHeaders.get(i);
      String key = (String)headerObj.get("key");
      String value = (String)headerObj.get("value");
      // An empty value falls back to the database default for that header name, if there is one.
      if(StrUtil.isEmpty(value) && (defaultHeaders.containsKey(key))){
       value=defaultHeaders.get(key);
      }
      if(IFrameOptionsHeaders.isValidIFrameOptionsHeader(key ,allowedUrls)){
       value=value.replace(allowedUrls,ALLOWED_URL_PLACEHOLDER);
      }
      buffer.append(key + "=" + value + "\n");
     }
     bw = new BufferedWriter(new FileWriter(propFile));
     bw.write(buffer.toString());
    }
    catch(Exception ex){
     logger.log(Level.INFO, "Error while adding response headers to config file.");
     return false;
    }
    finally{
     if(bw != null){
      bw.close();
     }
    }

    // Reloads the map so the new file contents apply to the next response.
    synchronized(SecurityManager.class) {
     init(filterParams);
    }

    // Each header named in security-safeheaders.xml is set either to the newly loaded value or, in
    // the else branch, to its database default, and then the XML is saved.
    XMLHandler xmlHandler = new XMLHandler("security-safeheaders.xml");
    HashMap<String, String> securedHeaders =xmlHandler.getSafeResponseHeaders("secure-headers", "name", "value");
    for (String header:securedHeaders.keySet()){
     if(!StrUtil.isEmpty(header) && configuredResponseHeaders.get(header) != securedHeaders.get(header)){
      xmlHandler.setSafeResponseHeaders("secure-headers", "name", header, "value", configuredResponseHeaders.get(header));
     }else if(defaultHeaders.containsKey(header)){
      xmlHandler.setSafeResponseHeaders("secure-headers", "name", header, "value", defaultHeaders.get(header));
     }
    }
    xmlHandler.writeToFile();
    return true;
   }else{
    throw new FileNotFoundException("["+fileName+"] :: File Not Found");
   }
  } else {
   logger.log(Level.INFO, "The file " + propFile.getName() + " is not located within the conf folder.");
   return false;
  }
 }

 /**
  * Checks header names only, never values. A name must be non-empty, at most 250 characters, and
  * made wholly of letters, digits, '-' or '_', so "X-Test" passes and "X Test" fails. The first
  * failure, or a missing "key", logs the message and returns false.
  */
 public static boolean validateResponseHeaders(JSONArray responseHeaders){
  String headerNamePattern ="^[a-zA-Z0-9\\-\\_]+";
  try{
   ADSResourceBundle rb = I18N.getInstance().getBundle();
   for(int i=0;i<responseHeaders.length();i++){
    JSONObject headerObj = (JSONObject)responseHeaders.get(i);
    String headerKey = (String)headerObj.get("key");
    if(headerKey == null || headerKey.isEmpty()){
     throw new Exception(rb.getString("ads.admin.product_settings.response_headers.empty"));
    } else if(headerKey.length()>250){
     throw new Exception(rb.getString("ads.admin.product_settings.response_headers.header_name.length_restriction"));
    } else if(!Pattern.matches(headerNamePattern,headerKey)){
     throw new Exception(rb.getString("ads.admin.product_settings.response_headers.special_chars"));
    }
   }
  }catch(Exception e){
   logger.log(Level.INFO, "Error while validating response headers "+e.getMessage());
   return false;
  }
  return true;
 }
 /**
  * False when validation fails or when addResponseHeader returns false or throws, including when
  * the file is missing.
  */
 public static Boolean updateResponseHeaders(JSONArray responseHeaders, String allowedUrls){
  boolean bool = false;
  try{
   if(validateResponseHeaders(responseHeaders)){
    bool = addResponseHeader(responseHeaders, allowedUrls);
   }
  }catch(Exception e){
   logger.log(Level.INFO, "Exception while updating response headers " + e.getMessage());
  }
  return bool;
 }

 /**
  * The cache is used only when no reverse proxy tag is given; any non-null tag always goes to
  * getReverseProxyUrlString. Otherwise the first entry of the product settings gives the server
  * details. Returns null for an empty name or on an exception.
  */
 public static String getAllowedDomainsUrlString(String productName, String reverseProxyTag, Boolean reverseProxyResetTag, HttpSession session) {
  try {
   if (productName == null || productName.isEmpty()) {
    return null;
   }else if(productVsURLs.containsKey(productName) && reverseProxyTag==null) {
    return productVsURLs.get(productName);
   }else if(reverseProxyTag != null) {
    return getReverseProxyUrlString(productName, reverseProxyTag, reverseProxyResetTag, session);
   }

   JSONObject product = JumpToHandler.getProductSettings(productName);
   product = product.getJSONObject((String) product.keys().next());
   String urlString=getClickJackingAllowedURLs(product, productName);
   productVsURLs.put(productName,urlString);
   return urlString;
  }
  catch (Exception e) { logger.log(Level.INFO, "" + e.getMessage()); }
  return null;
 }

 /**
  * Builds the combined list once, and rebuilds it for a reverse-proxy request whose
  * reverseProxyTagSet header lacks an expected tag. The three cached strings are returned even
  * after an exception.
  */
 public static String getAllIntegratedProductsUrlString(String productName, HttpServletRequest request){
  try{
   initializeIntegratedProductsList(productName);
   HttpSession session = request.getSession();
   boolean reverseProxyRequest = ReverseProxyHandler.isRequestFromReverseProxy(request);
   // Any request that is not context-based is tagged PortBase.
   String reverseProxyTag = (ReverseProxyHandler.isRequestFromContextBaseReverseProxy(request)) ? "ContextBase" : "PortBase";
   String reverseProxyTagSet = request.getHeader("reverseProxyTagSet");
   boolean resetReverseProxy = (reverseProxyRequest) && shouldResetReverseProxyDetails(productName, reverseProxyTagSet, reverseProxyTag);
   if(allIntegratedProductsUrls.isEmpty() || resetReverseProxy){
    constructIntegratedProductUrls(reverseProxyTag, resetReverseProxy, session, productName);
   }
  } catch (Exception e) {
   logger.log(Level.INFO, "Exception occurred in SecurityManager.getAllIntegratedProductsUrlString: " + e.getMessage());
  }
  return allIntegratedProductsUrls + portBasedRPUrls + contextBasedRPUrls;
 }

 /**
  * Fills the list once from ADSProductDetails, skipping the current product case-insensitively. A
  * non-empty list is kept until resetAllowedDomainValues clears it.
  */
 private static void initializeIntegratedProductsList(String productName){
  if (!integratedProductsList.isEmpty()){
   return;
  }

  try{
   DataObject productDetailsData = CommonUtil.getPersistence().get("ADSProductDetails", (Criteria) null);
   Iterator<?> itr = productDetailsData.getRows("ADSProductDetails");
   while (itr.hasNext()){
    Row row = (Row) itr.next();
    Long prodId = (Long) row.get("PRODUCT_ID");
    String prodName = com.calvodex.ads.fw.common.util.CommonUtil.getProductName(prodId);
    if (!productName.equalsIgnoreCase(prodName)){
     integratedProductsList.add(prodName);
    }
   }
  } catch (Exception e) {
   logger.log(Level.INFO, "Exception occurred while initializing integrated products list: " + e.getMessage());
  }
 }

 /**
  * Direct URLs come from the per-product cache. On reset, each integrated product's reverse-proxy
  * URLs are fetched in parallel on 10 threads and joined in list order.
  */
 private static void constructIntegratedProductUrls(String reverseProxyTag, boolean reverseProxyResetTag, HttpSession session, String productName) {
  StringBuilder domainURLsBuilder = new StringBuilder();
  StringBuilder reverseProxyURLsBuilder = new StringBuilder();

  for(String prodName : integratedProductsList){
    String domainUrl = getAllowedDomainsUrlString(prodName, null, false, null);
    domainURLsBuilder.append(domainUrl);
  }

  if(reverseProxyResetTag){
   ExecutorService executor = Executors.newFixedThreadPool(10);
   List<CompletableFuture<String>> futures = new ArrayList<>();

   for(String prodName : integratedProductsList){
    CompletableFuture<String> future = CompletableFuture.supplyAsync(() -> getReverseProxyUrlString(prodName, reverseProxyTag, true, session), executor);
    futures.add(future);
   }

   // Waits for every task. getReverseProxyUrlString catches its own exceptions, so a failed
   // product adds "".
   CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

   for(CompletableFuture<String> f : futures){
    reverseProxyURLsBuilder.append(f.join());
   }
   executor.shutdown();
  }

  allIntegratedProductsUrls = domainURLsBuilder.toString();
  // PortBase stores the joined results. ContextBase instead stores the current product's URL
  // string, fetched with reset.
  if(reverseProxyResetTag) {
   if(reverseProxyTag.equalsIgnoreCase("PortBase")){
    portBasedRPUrls = reverseProxyURLsBuilder.toString();
   } else {
    contextBasedRPUrls = getReverseProxyUrlString(productName, "ContextBase", true, session);
   }
  }
 }

 /**
  * Header text such as "[A_B_PortBase, A_C_PortBase]" loses its brackets and is split on commas. A
  * reset is needed when any integrated product lacks its productName_product_tag entry; for
  * example, with products B and C, "[A_B_PortBase]" lacks A_C_PortBase and gives true. A null
  * header gives false.
  */
 private static boolean shouldResetReverseProxyDetails(String productName, String reverseProxyTagSet, String reverseProxyTag){
  boolean reset = false;
  if(reverseProxyTagSet != null) {
    String[] reverseProxyTagArray = reverseProxyTagSet.replace("]","").replace("[","").split(",\\s*");
    for(String integratedProduct : integratedProductsList) {
     String pattern = productName + "_" + integratedProduct + "_" + reverseProxyTag;
     boolean found = false;
     for(String tag : reverseProxyTagArray) {
      if(pattern.equals(tag.trim())){
       found = true;
       break;
      }
     }
     if(!found){
      reset = true;
      break;
     }
    }
  }
  return reset;
 }

 /**
  * The cache answers only when the reset flag is explicitly false; null or true fetches again. A
  * parent product reads the details locally and records the tag. Otherwise the parent is asked
  * through RestAPI and the session attribute is removed, so session must not be null there.
  * Returns "" on error.
  */
 private static String getReverseProxyUrlString(String accessProductName, String reverseProxyTag, Boolean reverseProxyResetTag, HttpSession session) {
  String reverseProxyURLString = "";
  try {
   String reverseProxyProductTag = accessProductName + "_" + reverseProxyTag;
   if(reverseProxyResetTag != null && !reverseProxyResetTag && reverseProxyProductVsURLs.containsKey(reverseProxyProductTag)){
    return reverseProxyProductVsURLs.get(reverseProxyProductTag);
   }else {
    JSONObject reverseProxyDetails = null;
    String originProductName = CommonUtil.getProductName();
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
    reverseProxyURLString = getClickJackingAllowedURLs(reverseProxyDetails, accessProductName);
    reverseProxyProductVsURLs.put(reverseProxyProductTag, reverseProxyURLString);
   }
  }
  catch (Exception e) {  logger.log(Level.INFO, "" + e.getMessage()); }
  return reverseProxyURLString;
 }


 private static String getClickJackingAllowedURLs(JSONObject serverDetails, String appsPaneProductName) {
  StringBuilder URLs = new StringBuilder();
  String urlString = "";
  if (serverDetails.has("HOST") && serverDetails.has("PROTOCOL") && serverDetails.has("PORT")) {
   HashSet<String> hostNameSet = ConnectionUtil.getAllHostName(serverDetails.getString("HOST"));
   hostNameSet.addAll(ProductAccessHostHandler.getAllHosts(CommonUtil.getProductId(appsPaneProductName)));
   if (hostNameSet.isEmpty()) {
    URLs.append(CommonUtil.constructURL(serverDetails.getString("PROTOCOL"), serverDetails.getString("HOST"),
            serverDetails.getInt("PORT")).toString()) ;
    URLs.append(" ");
   }
   else {
    Iterator<String> hostIterator = hostNameSet.iterator();
    while (hostIterator.hasNext()) {
     URLs.append(CommonUtil.constructURL(serverDetails.getString("PROTOCOL"), hostIterator.next(),
             serverDetails.getInt("PORT")).toString()) ;
     URLs.append(" ");
    }
   }

   // Appended unchanged for every product.
   String customAllowFromFrameUrls = filterParams.optString("CUSTOM_ALLOW_FROM_FRAME_URLS", null);
   if (customAllowFromFrameUrls != null) {
    URLs.append(customAllowFromFrameUrls);
    URLs.append(" ");
   }

   ArrayList<String> localhostURLList = ConnectionUtil.getLocalHostURLList(serverDetails.getString("PROTOCOL"), serverDetails.getInt("PORT"));
   Iterator localhostURLIterator = localhostURLList.iterator();
   while (localhostURLIterator.hasNext()) {
    URLs.append(localhostURLIterator.next());
    URLs.append(" ");
   }
   urlString = URLs.toString();
   // HTTPS is lowered first; lowering HTTP first would turn "HTTPS" into "httpS".
   urlString = urlString.replaceAll("HTTPS", "https");
   urlString = urlString.replaceAll("HTTP", "http");
  }

  return urlString;
 }

 /**
  * The integrated products list is cleared too, so the next call reloads it from the database.
  */
 public static void resetAllowedDomainValues() {
  productVsURLs.clear();
  reverseProxyProductVsURLs.clear();
  allIntegratedProductsUrls = "";
  portBasedRPUrls = "";
  contextBasedRPUrls = "";
  integratedProductsList.clear();
 }

 public static String replacePlaceholder(String headerValue, String allowedUrls){
  if (allowedUrls != null) {
   return headerValue.replace(ALLOWED_URL_PLACEHOLDER, allowedUrls);
  }
  return headerValue;
 }

 /**
  * The two headers whose values carry the allowed URLs.
  */
 public enum IFrameOptionsHeaders {
  CSP("Content-Security-Policy"),
  XFO("X-FRAME-OPTIONS");

  private String header;

  IFrameOptionsHeaders(String header) {
   this.header = header;
  }

  public String getHeaderValue() {
   return this.header;
  }

  /**
   * The name must match exactly, case included, so "x-frame-options" does not match. Returns false
   * when allowedUrls is null or empty.
   */
  public static boolean isValidIFrameOptionsHeader(String headerName, String allowedUrls){
   boolean valid = false;
   for(IFrameOptionsHeaders header : values()) {
    if(header.getHeaderValue().equals(headerName) && allowedUrls != null && !StrUtil.isEmpty(allowedUrls)) {
     valid = true;
     break;
    }
   }
   return valid;
  }
 }
}
