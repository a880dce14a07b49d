/*
 * Configures SSL for the server and for the other products it manages. It reads and writes the
 * "ssl" connector settings in server.xml and builds the product list shown by the SSL tool. It
 * installs a generated keystore locally and pushes it to the other selected products over RestAPI
 * ("APPLY_CERTIFICATE"). A receiving product installs that keystore through the static
 * applyCertificate overload. After that, restartProduct restarts the local service wrapper, or
 * asks a remote product to restart and stores the HTTPS port it reports. The instance
 * applyCertificate reads the generated keystore name, password, CN and SAN values from SSLAPI, so
 * those must be set before it runs.
 */
package com.calvodex.ads.fw.ssl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;
import com.calvodex.ads.fw.common.adapter.ClusterAdapter;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.XMLHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.tanukisoftware.wrapper.WrapperManager;

public class SSLHandler {
    /**
     * Shared logger; most failures here are logged at INFO and swallowed, so callers get a default
     * or partial result instead of an exception.
     */
    private static Logger out = Logger.getLogger("ADSLogger");
    /**
     * Resolved once at class load from the CERTIFICATE_DIR product parameter, falling back to
     * "certificates"; it is the folder under SSLConstants.SERVER_HOME where the generated keystore
     * is looked up.
     */
    public static final String DEFAULT_CERTIFICATE_DIR = CommonUtil.getProductParamValue("CERTIFICATE_DIR", "certificates");


    /**
     * Parses server.xml again on every call, so the result reflects the file as it is now rather
     * than a cached copy.
     */
    public static JSONObject getConnectionDetails() {
        XMLHandler serverXML = new XMLHandler("server.xml");
        return serverXML.getConnectionDetails();
    }

    /**
     * A missing IS_SSL_ENABLED key reads as false because optBoolean defaults to false.
     */
    public static boolean isSSLEnabled() {
        JSONObject connection = getConnectionDetails();
        return connection.optBoolean("IS_SSL_ENABLED");
    }

    /**
     * Reads the clientAuth attribute of the connector whose name attribute is "ssl"; any exception
     * is logged and null is returned.
     */
    public static String getClientAuthValue() {
        String authValue = null;
        try {
            XMLHandler serverXML = new XMLHandler("server.xml");
            authValue= serverXML.getConnectionSettings("name", "ssl", "clientAuth");
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return authValue;
    }

    /**
     * The parsed file is written back only when the update reports success, so a failed update
     * leaves server.xml untouched; exceptions yield false.
     */
    public static boolean setClientAuthValue(String clientAuthValue) {
        boolean result;
        try {
            XMLHandler serverXML = new XMLHandler("server.xml");
            result = serverXML.updateConnectionSettings("name","ssl", "clientAuth",clientAuthValue );
            if (result) {
                serverXML.writeToFile();
            }
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
            result = false;
        }
        return result;
    }

    /**
     * Records the HTTPS port and protocol on the product's ADSProductDetails row, persists it,
     * then calls ReverseProxyHandler so the proxy entry follows the new port. Exceptions are only
     * logged, so restartProduct still reports success when this step fails.
     */
    static void updateHTTPSPort (Long productId, int https_port) {
        try {
            String adsProductDetails = "ADSProductDetails";
            Criteria c = new Criteria(Column.getColumn(adsProductDetails, "PRODUCT_ID"), productId, 0);
            DataObject dO = CommonUtil.getPersistence().get(adsProductDetails, c);
            Row r = dO.getRow(adsProductDetails);
            r.set("PORT", https_port);
            r.set("PROTOCOL", "HTTPS");
            dO.updateRow(r);
            CommonUtil.getPersistence().update(dO);
            ReverseProxyHandler.updateProduct(Long.toString(productId));
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
    }

    /**
     * Without a request, the proxy-server check inside the overload is skipped and isProxyServer
     * stays false.
     */
    static JSONArray getSSLToolSettings() {
        return getSSLToolSettings(null);
    }

    /**
     * Returns the current product first, then the other activated products in PRIORITY_ID order
     * that have a CENTRALIZED_SSL entry. An exception partway through is logged and the entries
     * built so far are returned.
     */
    static JSONArray getSSLToolSettings(HttpServletRequest request) {
        JSONArray supportedProducts = new JSONArray();

        try {
            JSONObject productDetails = new JSONObject();
            Long currentProductId = CommonUtil.getProductId();
            // True only when the current server's PROTOCOL is exactly "HTTP"; it gates both the
            // SAML and the reverse-proxy warnings.
            boolean isHttpConnection = CommonUtil.getServerDetails().optString("PROTOCOL").equals("HTTP");
            productDetails.put("PRODUCT_ID", currentProductId);
            productDetails.put("DISPLAY_NAME", CommonUtil.getProductDisplayName());

            // Get SAML status
            if (SAMLIDPAuthHandler.canDisableSaml() && isHttpConnection) {
                // The key is added only when true, so consumers must treat its absence as false.
                productDetails.put("SHOW_SAML_WARNING", true);
            }

            ClusterAdapter clusterAdapter = ADSObjectBuilder.getClusterAdapter();
            // Get reverse proxy status
            boolean isAccessGatewayReverseProxyEnabled = clusterAdapter != null && clusterAdapter.isReverseProxyEnabled();
            // Example: proxy configured, server on HTTP, no cluster adapter gives true; if the
            // adapter reports its own reverse proxy enabled, the warning is false.
            productDetails.put("SHOW_REVERSE_PROXY_WARNING", ReverseProxyHandler.isReverseProxyConfigured() && isHttpConnection && !isAccessGatewayReverseProxyEnabled);

            // Failover/Primary
            if (FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP")) {
                boolean isPrimaryNode;
                productDetails.put("IS_CLUSTERING_ENABLED", true);
                boolean isSSLEnabled = isSSLEnabled();
                productDetails.put("IS_SSL_ENABLED", isSSLEnabled);
                productDetails.put("IS_REVERSE_PROXY", isAccessGatewayReverseProxyEnabled);
                isPrimaryNode = clusterAdapter.isPrimaryNode();

                boolean isProxyServer = false;
                // Without a request, isProxyServer stays false, so only the SSL state and node
                // role decide hideSSL.
                if (request != null) {
                    isProxyServer = clusterAdapter.isProxyServer(request);
                }
                // Example: on a proxy server SSL is hidden; on a secondary node with SSL off it is
                // hidden; on a secondary node with SSL already on it is shown.
                boolean hideSSL = (isProxyServer || (!isSSLEnabled && !isPrimaryNode));
                productDetails.put("HIDE_SSL", hideSSL);
            } else {
                productDetails.put("IS_REVERSE_PROXY", isAccessGatewayReverseProxyEnabled);
                productDetails.put("IS_CLUSTERING_ENABLED", false);
            }

            // Each other product's FIPS flag is compared against this value below to decide
            // whether that product can be selected.
            boolean currentProductFipsMode = CommonUtil.isFIPSModeEnabled();
            supportedProducts.put(productDetails);

            // Other products
            Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), currentProductId, 1);
            // Loads both tables for products matching the PRODUCT_ID criteria built against the
            // current product id.
            DataObject obj = CommonUtil.getPersistence().get(Arrays.asList("ADSProductDetails", "ADSProducts"), c);
            obj.sortRows("ADSProducts", new SortColumn[]{new SortColumn(new Column("ADSProducts", "PRIORITY_ID"), true)});
            // With no ADSProductDetails rows, the array holds only the current product.
            if (obj.containsTable("ADSProductDetails")) {
                JSONObject centralizedSSLEnabledProduct = FeatureUtil.getFeatures("CENTRALIZED_SSL");
                JSONObject fipsEnabledProducts = FeatureUtil.getFeatures("FIPS");
                Iterator it = obj.getRows("ADSProducts");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    Long productId = (Long) r.get("PRODUCT_ID");
                    // Products that are not activated are left out of the list entirely.
                    if (!CommonUtil.isProductActivated(productId)) {
                        continue;
                    }
                    // Selectable when the product has a CENTRALIZED_SSL entry whose IS_ENABLED is
                    // not false; a missing IS_ENABLED counts as true.
                    if (centralizedSSLEnabledProduct.has(String.valueOf(productId)) && centralizedSSLEnabledProduct.getJSONObject(String.valueOf(productId)).optBoolean("IS_ENABLED", true)) {
                        productDetails = new JSONObject();
                        productDetails.put("PRODUCT_ID", productId);
                        productDetails.put("DISPLAY_NAME", r.get("DISPLAY_NAME"));
                        productDetails.put("SHOW_REVERSE_PROXY_WARNING", ReverseProxyHandler.isReverseProxyConfigured(String.valueOf(productId)) && CommonUtil.getADSProductDetails(CommonUtil.getProductName(productId)).optString("PROTOCOL").equals("HTTP") && !isAccessGatewayReverseProxyEnabled);
                        // A missing FIPS entry or IS_ENABLED flag counts as false.
                        boolean isFipsEnabled = fipsEnabledProducts.has(String.valueOf(productId)) && fipsEnabledProducts.getJSONObject(String.valueOf(productId)).optBoolean("IS_ENABLED", false);
                        // Example: current product in FIPS mode and the other product not gives
                        // DISABLE_OPTION true with a description naming the current product;
                        // matching modes leave it selectable.
                        if (currentProductFipsMode == isFipsEnabled) {
                            productDetails.put("DISABLE_OPTION", false);
                        } else {
                            ADSResourceBundle rb = I18N.getInstance().getBundle();
                            productDetails.put("DISABLE_OPTION", true);
                            productDetails.put("DESCRIPTION", MessageFormat.format(rb.getString("ads_admin_ssl_tool_restrict_component_selection"), CommonUtil.getProductDisplayName()));
                        }
                        supportedProducts.put(productDetails);
                    } else if (centralizedSSLEnabledProduct.has(String.valueOf(productId)) && FeatureUtil.isFeatureEnabled(productId, "FAILOVER_LB_RP")) {
                        productDetails = new JSONObject();
                        productDetails.put("PRODUCT_ID", productId);
                        productDetails.put("DISPLAY_NAME", r.get("DISPLAY_NAME"));
                        productDetails.put("DISABLE_OPTION", true);
                        productDetails.put("DESCRIPTION", "ads.admin.ssl_tool.lb_enabled_warning");
                        supportedProducts.put(productDetails);
                    }
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return supportedProducts;
    }


    /**
     * Appends one status object per target product to statusArr, with the current product's entry
     * last. If the generated keystore file is absent, nothing is applied and Exception("00006030")
     * is thrown.
     */
    public void applyCertificate(JSONObject requestParams, JSONArray statusArr) throws Exception {
        // PRODUCTS is a comma-separated id list such as "1,2"; when the key is absent the current
        // product becomes the only target.
        String[] prodsParam = (requestParams.optString("PRODUCTS", null) != null) ? requestParams.optString("PRODUCTS").split(",") : null;
        JSONObject parentStatus = new JSONObject();
        String currentProductId = CommonUtil.getProductId().toString();
        boolean isHttpConnection = CommonUtil.getServerDetails().optString("PROTOCOL").equals("HTTP");

        if (prodsParam == null || prodsParam.length < 1) {
            prodsParam = new String[]{currentProductId};
        }

        // A mutable copy is needed because the current product is removed below before the remote
        // loop.
        List<String> products = new ArrayList<String>(Arrays.asList(prodsParam));
        File generatedFile = new File(SSLConstants.SERVER_HOME + File.separator + DEFAULT_CERTIFICATE_DIR + File.separator + SSLAPI.generatedP12File.get());

        if (generatedFile.exists()) {
            JSONObject status;
            boolean isKeystoreEncryptionEnabled = requestParams.optBoolean("IS_KEYSTORE_ENCRYPT_ENABLED", false);
            File defaultP12File = new File(SSLConstants.SERVER_HOME + File.separator + "conf" + File.separator + SSLConstants.DEFAULT_STORE_FILE);
            // Removing the current id keeps the local product out of the REST loop; it is
            // configured directly instead.
            if (products.contains(currentProductId)) {
                products.remove(currentProductId);
                // The existing keystore is kept under a timestamped backup name before the
                // generated one is copied over its path.
                defaultP12File.renameTo(new File(SSLConstants.SERVER_HOME + File.separator + "conf" + File.separator + "server_cert_backup_" + System.currentTimeMillis() + SSLConstants.DEFAULT_STORE_FILE_EXT));
                Files.copy(generatedFile.toPath(), defaultP12File.toPath(), StandardCopyOption.REPLACE_EXISTING);
                String keystoreFile = "conf/" + SSLConstants.DEFAULT_STORE_FILE;
                String keystorePass = SSLAPI.generatedP12FilePassword.get();
                String keystoreType = SSLConstants.DEFAULT_KEYSTORE_TYPE;
                SSLInterface sslImpl = ADSObjectBuilder.getInstance().getSSLImpl();
                // Captured before reconfiguration so the cluster adapter is told whether SSL was
                // already on before this certificate.
                boolean isSSLEnabledAlready = sslImpl.isSSLEnabled();
                sslImpl.initalize(keystoreFile, keystorePass, keystoreType, isKeystoreEncryptionEnabled);
                sslImpl.setSSLConfiguration();
                // On an HTTP server where SAML can be disabled, DISABLE_SAML_CONFIG is set to
                // "true" for the current product.
                if (isHttpConnection && SAMLIDPAuthHandler.canDisableSaml()) {
                    CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "DISABLE_SAML_CONFIG", "true");
                }
                parentStatus.put("sSTATUS", "ads.ssl_tool.message.applyCertificate.success");
                parentStatus.put("PRODUCT_ID", currentProductId);
                parentStatus.put("DISPLAY_NAME", CommonUtil.getProductDisplayName());
                // A CN mismatch does not fail the apply; it only adds STATUS_MESSAGE next to the
                // success status.
                try {
                    CertificateUtil.verifyCommonName(SSLAPI.primaryCertCN.get(), SSLAPI.sanNames.get());
                } catch (Exception e) {
                    parentStatus.put("STATUS_MESSAGE", "ads.ssl_tool.message.cn_mismatch");
                }

                // Failover/Primary
                if (FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP")
                        || ADSObjectBuilder.getClusterAdapter() != null
                        && ADSObjectBuilder.getClusterAdapter().isReverseProxyEnabled()) {
                    JSONObject postUpdateData = new JSONObject();
                    postUpdateData.put("IS_SSL_ENABLED_ALREADY", isSSLEnabledAlready);
                    postUpdateData.put("HTTPS_PORT", SSLHandler.getConnectionDetails().optString("HTTPS_PORT"));
                    ADSObjectBuilder.getClusterAdapter().postSSLUpdate(postUpdateData);
                } 
				// Access URL
                else if (!CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(), "PERSIST_ACCESS_URL")) {
                    CommonUtil.deleteProductAccessURL();
                }
            }
            // Values are sent URL-safe Base64 encoded; commons-codec decodeBase64 on the receiving
            // side accepts this alphabet as well.
            Properties params = new Properties();
            params.put("CERT_CONTENT", Base64.encodeBase64URLSafeString(Files.readAllBytes(Paths.get(generatedFile.getPath()))));
            params.put("CERT_PASSWORD", Base64.encodeBase64URLSafeString(SSLAPI.generatedP12FilePassword.get().getBytes()));
            params.put("PRIMARY_CN", Base64.encodeBase64URLSafeString(SSLAPI.primaryCertCN.get().getBytes()));
            // SAN_NAMES carries the string form of the SSLAPI SAN value.
            params.put("SAN_NAMES", Base64.encodeBase64URLSafeString(SSLAPI.sanNames.get().toString().getBytes()));
            params.put("IS_KEYSTORE_ENCRYPT_ENABLED", String.valueOf(isKeystoreEncryptionEnabled));
            Iterator<String> iterator = products.iterator();
            while (iterator.hasNext()) {
                String prodId = iterator.next();
                status = new JSONObject();
                try {
                    RestAPI api = new RestAPI();
                    // One REST call per remaining product; each failure is caught per product, so
                    // one failing product does not stop the others.
                    api.execute(Long.valueOf(prodId), "APPLY_CERTIFICATE", params);
                    JSONObject responseObj = api.getResponseJSON();
                    // Copying STATUS_MESSAGE into eSTATUS makes the caller treat the remote error
                    // as a failure.
                    if (responseObj.has("ERROR_CODE")) {
                        responseObj.put("eSTATUS", responseObj.get("STATUS_MESSAGE"));
                    }
                    // An empty response is reported as a connection problem naming the parent
                    // application.
                    if (responseObj.length() == 0) {
                        ADSResourceBundle resourceBundle = I18N.getInstance().getBundle();
                        responseObj.put("eSTATUS", MessageFormat.format(resourceBundle.getString("ads.admin.integration_settings.sync_now.connection_problem"), new String[]{CommonUtil.getParentAppDisplayName()}));
                    }
                    responseObj.put("DISPLAY_NAME", CommonUtil.getProductDisplayName(Long.valueOf(prodId)));
                    statusArr.put(responseObj.put("PRODUCT_ID", prodId));
                } catch (IOException e) {
                    status.put("eSTATUS", new RestAPIErrorHandlerImpl().getErrorProperties("00000002").getProperty("STATUS_MESSAGE"));
                    statusArr.put(status.put("PRODUCT_ID", prodId).put("DISPLAY_NAME", CommonUtil.getProductDisplayName(Long.valueOf(prodId))));
                } catch (NullPointerException e) {
                    status.put("eSTATUS", SSLErrorHandler.getErrorObject("00006030").optString("STATUS_MESSAGE", null));
                    statusArr.put(status.put("PRODUCT_ID", prodId).put("DISPLAY_NAME", CommonUtil.getProductDisplayName(Long.valueOf(prodId))));
                } catch (Exception e) {
                    status = new JSONObject();
                    if (e.getMessage().contains("Connection refused")) {
                        status.put("eSTATUS", new RestAPIErrorHandlerImpl().getErrorProperties("00000002").getProperty("STATUS_MESSAGE"));
                    } else {
                        status.put("eSTATUS", SSLErrorHandler.getErrorObject("00006030").optString("STATUS_MESSAGE", null));
                    }
                    status.put("PRODUCT_ID", prodId);
                    status.put("DISPLAY_NAME", CommonUtil.getProductDisplayName(Long.valueOf(prodId)));
                    statusArr.put(status);
                }
            }
            // Reached after every target has been tried, including failed ones, so a later call
            // throws until a new keystore is generated.
            FileUtils.deleteQuietly(generatedFile);
            // parentStatus is filled only when the current product was a target, so it is appended
            // only in that case.
            if (parentStatus.length() != 0) {
                statusArr.put(parentStatus);
            }
            return;
        }
        out.log(Level.INFO, "Certificate file not generated");
        throw new Exception("00006030");
    }

    /**
     * Copies the form fields into the keys used by generation, renaming some, for example CITY to
     * LOCALITY. Missing values default to key length 2048, SIGN_ALG "RSA" and validity 90, and
     * SAN_NAMES falls back to the common name when missing or empty. Supplied values stay strings
     * while the defaults are Integers.
     */
    public static JSONObject getSSLSettings(HttpServletRequest request) {
        JSONObject sslSettings = new JSONObject();
        try {
            String cn = request.getParameter("COMMON_NAME");
            sslSettings.put("COMMON_NAME", cn);
            sslSettings.put("OU", request.getParameter("ORGANIZATION_UNIT"));
            sslSettings.put("ORGANIZATION", request.getParameter("ORGANIZATION"));
            sslSettings.put("LOCALITY", request.getParameter("CITY"));
            sslSettings.put("STATE", request.getParameter("STATE"));
            sslSettings.put("COUNTRY_CODE", request.getParameter("COUNTRY_CODE"));
            sslSettings.put("PASSWORD", request.getParameter("PASSWORD"));

            String pkl = request.getParameter("PUBLIC_KEY_LENGTH");
            sslSettings.put("KEY_LENGTH", (pkl != null) ? (Object) pkl : Integer.valueOf(2048));

            // SAN settings
            String sanNames = request.getParameter("SAN_NAMES");
            sslSettings.put("SAN_NAMES", (sanNames != null && !Objects.equals(sanNames, "")) ? sanNames : cn);

            // Signature Algorithm
            String alg = request.getParameter("SIGN_ALG");
            sslSettings.put("SIGN_ALG", (alg != null) ? alg : "RSA");

            // Certificate Validity
            String validity = request.getParameter("VALIDITY");
            sslSettings.put("VALIDITY", (validity != null) ? (Object) validity : Integer.valueOf(90));

        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return sslSettings;
    }

    /**
     * Receiving side of APPLY_CERTIFICATE: decodes CERT_CONTENT into the default keystore path,
     * then initializes SSL with the decoded password. Errors are logged and turned into an eSTATUS
     * looked up by the exception message, and the status is returned rather than thrown.
     */
    static JSONObject applyCertificate(HttpServletRequest request, String primaryCertCN, JSONArray sanNames) throws Exception {
        JSONObject status = new JSONObject();
        FileOutputStream fOut = null;
        try {
            File oldServerP12 = new File(SSLConstants.SERVER_HOME + File.separator + "conf" + File.separator + SSLConstants.DEFAULT_STORE_FILE);
            if (oldServerP12.exists()) {
                oldServerP12.renameTo(new File(SSLConstants.SERVER_HOME + File.separator + "conf" + File.separator + "server_cert_backup_" + System.currentTimeMillis() + SSLConstants.DEFAULT_STORE_FILE_EXT));
            }
            // The File object still names the original path after the rename, so the new keystore
            // is created where the old one was.
            fOut = new FileOutputStream(oldServerP12);
            fOut.write(Base64.decodeBase64(request.getParameter("CERT_CONTENT")));

            String keystoreFile = "conf/" + SSLConstants.DEFAULT_STORE_FILE;
            String keystorePass = new String(Base64.decodeBase64(request.getParameter("CERT_PASSWORD")));
            String keystoreType = SSLConstants.DEFAULT_KEYSTORE_TYPE;
            // Only a case-insensitive "true" enables encryption; a missing parameter gives false.
            boolean isKeystoreEncryptionEnabled = "true".equalsIgnoreCase(request.getParameter("IS_KEYSTORE_ENCRYPT_ENABLED"));
            SSLInterface sslImpl = ADSObjectBuilder.getInstance().getSSLImpl();
            sslImpl.initalize(keystoreFile, keystorePass, keystoreType, isKeystoreEncryptionEnabled);
            sslImpl.setSSLConfiguration();
            status.put("sSTATUS", "ads.ssl_tool.message.applyCertificate.success");
            try {
                CertificateUtil.verifyCommonName(primaryCertCN, sanNames);
            } catch (Exception e) {
                status.put("STATUS_MESSAGE", "ads.ssl_tool.message.cn_mismatch");
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
            status.put("eSTATUS", SSLErrorHandler.getErrorObject(e.getMessage()).optString("STATUS_MESSAGE", null));
        } finally {
            try {
                if (fOut != null) {
                    fOut.close();
                }
            } catch (Exception e) {
                out.log(Level.INFO, " ", e);
            }
        }
        return status;
    }

    /**
     * Restarts locally when the parent asked or productId is the current product. Otherwise it
     * sends SSL_RESTART to that product with FROM_PARENT_PRODUCT set, which routes the call into
     * the local branch over there.
     */
    public static JSONObject restartProduct(Long productId, boolean isRequestFromParentProduct) throws Exception {
        JSONObject status = new JSONObject();
        if (isRequestFromParentProduct || CommonUtil.getProductId().equals(productId)) {
            // Parent Product
            if (CommonUtil.isParentProduct() && !isRequestFromParentProduct) {
                status.put("IS_PARENT_PRODUCT", true);
            } else {
                SSLInterface sslImpl = ADSObjectBuilder.getInstance().getSSLImpl();
                if (!FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP")) {
                    status.put("HTTPS_PORT", sslImpl.getHTTPSPortConnectionSettings());
                } else {
                    JSONObject balancer = CommonUtil.getAccessUrlAsJSON();
                    int balancerPort = balancer.optInt("PORT");
                    // Balancer port 80 becomes 443, other ports are kept; for example 8443 stays
                    // 8443, and a missing PORT reads as 0 and stays 0.
                    balancerPort = balancerPort==80?443:balancerPort;
                    status.put("HTTPS_PORT", balancerPort);
                }
            }
            System.setProperty("skipSingleShutdown", "true");
            System.setProperty("skipDownTimeAlarm", "true");
            // restartAndReturn returns immediately, so the status below is still built and sent
            // back before the JVM restarts; the properties are set first.
            WrapperManager.restartAndReturn();
            status.put("sSTATUS", "ads.ssl_tool.message.applyCertificate.success");
        } else {
            Properties params = new Properties();
            params.put("PRODUCT_ID", productId);
            params.put("FROM_PARENT_PRODUCT", true);
            try {
                RestAPI api = new RestAPI();
                api.execute(productId, "SSL_RESTART", params);
                JSONObject responseObj = api.getResponseJSON();
                if (responseObj.has("ERROR_CODE")) {
                    status.put("eSTATUS", "ads.ssl_tool.message.restart.failure");
                } else {
                    // getInt throws when HTTPS_PORT is missing, which is caught and reported as a
                    // restart failure.
                    updateHTTPSPort(productId, responseObj.getInt("HTTPS_PORT"));
                    status.put("sSTATUS", "ads.ssl_tool.message.applyCertificate.success");
                }
            } catch (Exception e) {
                out.log(Level.INFO, " ", e);
                status.put("eSTATUS", "ads.ssl_tool.message.restart.failure");
            }
        }
        return status;
    }

    /**
     * Increments the given counter column on the first ADSSSLToolTracking row, or creates a row
     * with that column at 1 when the table is empty; persistence exceptions propagate to the
     * caller.
     */
    static void addMETrackEntry(String columnName) throws Exception {
        String table = "ADSSSLToolTracking";
        DataObject dataObject = CommonUtil.getPersistence().get(table, (Criteria)null);
        Row row = dataObject.getRow(table);
        if (row != null) {
            row.set(columnName, (Long)row.get(columnName) + 1L);
            dataObject.updateRow(row);
        } else {
            row = new Row(table);
            row.set(columnName, 1L);
            dataObject.addRow(row);
        }
        CommonUtil.getPersistence().update(dataObject);
    }
}
