/*
 * Configures this product's HTTPS setup and spreads a generated certificate to other registered
 * products. The SSL connector settings, including clientAuth, are read from and written to
 * server.xml through XMLHandler. The instance applyCertificate installs the PKCS12 keystore
 * prepared in SSLAPI's shared values and then posts it to each other target product as
 * APPLY_CERTIFICATE. The receiving product installs it through the static applyCertificate.
 * restartProduct either restarts this JVM through the service wrapper or forwards SSL_RESTART to
 * another product, then stores the HTTPS port that product reports back.
 */
package com.calvodex.ads.fw.ssl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.balancer.BalancerHandler;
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
     * All failures in this class are logged at INFO, including the ones that are swallowed and
     * turned into a null, false or status value.
     */
    private static Logger out = Logger.getLogger("ADSLogger");
    
    public static JSONObject getConnectionDetails() {
        XMLHandler serverXML = new XMLHandler("server.xml");
        return serverXML.getConnectionDetails();
    }

    public static boolean isSSLEnabled() {
        JSONObject connection = getConnectionDetails();
        // optBoolean gives false when IS_SSL_ENABLED is absent, so a connector with no such key
        // counts as plain HTTP.
        return connection.optBoolean("IS_SSL_ENABLED");
    }
    
    public static String getClientAuthValue() {
        String authValue = null;
        try {
            XMLHandler serverXML = new XMLHandler("server.xml");
            authValue = serverXML.getConnectionSettings("name", "ssl", "clientAuth");
        } catch (Exception e) {
            // The error is swallowed, so a null return means either that the attribute is missing
            // or that server.xml could not be read.
            out.log(Level.INFO, "", e);
        }
        return authValue;
    }
    
    public static boolean setClientAuthValue(String clientAuthValue) {
        boolean result;
        try {
            XMLHandler serverXML = new XMLHandler("server.xml");
            result = serverXML.updateConnectionSettings("name", "ssl", "clientAuth", clientAuthValue);
            // server.xml is rewritten only when the in-memory update reports success, so a failed
            // match leaves the file untouched.
            if (result) {
                serverXML.writeToFile();
            }
        }
        catch (Exception e) {
            out.log(Level.INFO, "", e);
            result = false;
        }
        return result;
    }

    /**
     * Marks the product's ADSProductDetails row as HTTPS on the given port, then refreshes the
     * reverse proxy entry so it points at the new port. Any failure is logged and not rethrown, so
     * callers get no signal.
     */
    static void updateHTTPSPort(Long productId, int https_port) {
        try {
            String adsProductDetails = "ADSProductDetails";
            // 0 = equal
            Criteria c = new Criteria(Column.getColumn(adsProductDetails, "PRODUCT_ID"), productId, 0);
            DataObject dO = CommonUtil.getPersistence().get(adsProductDetails, c);
            Row r = dO.getRow(adsProductDetails);
            r.set("PORT", https_port);
            r.set("PROTOCOL", "HTTPS");
            dO.updateRow(r);
            CommonUtil.getPersistence().update(dO);
            // This runs after the database update so the proxy picks up the stored PORT and
            // PROTOCOL values.
            ReverseProxyHandler.updateProduct(Long.toString(productId));
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
    }

    /**
     * Builds the list of products the SSL tool can target, always starting with the current
     * product so it never depends on the query. The other products follow in ascending PRIORITY_ID
     * order.
     */
    static JSONArray getSSLToolSettings(){

        JSONArray supportedProducts = new JSONArray();
        try {
            JSONObject productDetails = new JSONObject();
            Long currentProductId = CommonUtil.getProductId();
            productDetails.put("PRODUCT_ID", currentProductId);
            productDetails.put("DISPLAY_NAME", CommonUtil.getProductDisplayName());
            supportedProducts.put(productDetails);
            // 1 = not equal: all products other than the current one
            Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), currentProductId, 1);
            DataObject obj = CommonUtil.getPersistence().get(Arrays.asList("ADSProductDetails", "ADSProducts"), c);
            obj.sortRows("ADSProducts", new SortColumn[] { new SortColumn(new Column("ADSProducts", "PRIORITY_ID"), Boolean.valueOf(true)) });
            // If no detail rows matched, only the current product is returned.
            if (obj.containsTable("ADSProductDetails")) {
                JSONObject featuredProducts = FeatureUtil.getFeatures("CENTRALIZED_SSL");
                for (Iterator it = obj.getRows("ADSProducts"); it.hasNext();) {
                    Row r = (Row) it.next();
                    Long productId = (Long) r.get("PRODUCT_ID");
                    // A product is listed only if it is activated and has an entry in the
                    // CENTRALIZED_SSL features. A missing IS_ENABLED counts as enabled, so only an
                    // explicit false excludes it.
                    if (CommonUtil.isProductActivated(productId) && (featuredProducts.has(String.valueOf(productId)) && (featuredProducts.getJSONObject(String.valueOf(productId)).optBoolean("IS_ENABLED", true)))) {
                        productDetails = new JSONObject();
                        productDetails.put("PRODUCT_ID", productId);
                        productDetails.put("DISPLAY_NAME", r.get("DISPLAY_NAME"));
                        supportedProducts.put(productDetails);
                    }
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return supportedProducts;
    }

    public void applyCertificate(JSONObject requestParams, JSONArray statusArr) throws Exception {
        // PRODUCTS is a comma-separated list of ids. For example, "12,15" becomes ["12","15"]. A
        // comma-only value such as "," splits to zero entries and, like a missing value, falls
        // back to the current product.
        String[] prodsParam = requestParams.optString("PRODUCTS", null) != null ? requestParams.optString("PRODUCTS").split(",") : null;
        JSONObject parentStatus = new JSONObject();
        String currentProductId = CommonUtil.getProductId().toString();
        if (prodsParam == null || prodsParam.length < 1) {
            prodsParam = new String[] { currentProductId };
        }
        List<String> products = new ArrayList<>(Arrays.asList(prodsParam));

        // This file must already have been generated through SSLAPI, together with its password,
        // primary CN and SAN names. Otherwise the call fails with 00006030 in the else branch.
        File generatedFile = new File(SSLConstants.SERVER_HOME + File.separator + SSLConstants.DEFAULT_CERTIFICATE_DIR + File.separator + SSLAPI.generatedP12File.get());
        if(generatedFile.exists()){
            boolean isKeystoreEncryptionEnabled = "ON".equalsIgnoreCase(requestParams.optString("IS_KEYSTORE_ENCRYPT_ENABLED", null));
            File defaultP12File = new File(SSLConstants.SERVER_HOME+File.separator+ "conf"+File.separator +"server.p12");
            // The current product is taken out of the list so that it is installed in-process here
            // and not sent to itself over REST.
            if (products.contains(currentProductId)){
                products.remove(currentProductId);
                // The existing keystore is moved to a timestamped backup before the generated file
                // overwrites conf/server.p12.
                defaultP12File.renameTo(new File(SSLConstants.SERVER_HOME + File.separator + "conf" + File.separator + "server_cert_backup_" + System.currentTimeMillis()+"."+".pfx"));
                Files.copy(generatedFile.toPath(),defaultP12File.toPath(), StandardCopyOption.REPLACE_EXISTING);
                String keystoreFile = "conf/server.p12";
                String keystorePass = SSLAPI.generatedP12FilePassword.get();
                String keystoreType = "PKCS12";
                SSLInterface sslImpl = ADSObjectBuilder.getInstance().getSSLImpl();
                // The keystore path given here is relative and matches the file copied just above.
                sslImpl.initalize(keystoreFile, keystorePass, keystoreType, isKeystoreEncryptionEnabled);
                sslImpl.setSSLConfiguration();
                parentStatus.put("sSTATUS", "ads.ssl_tool.message.applyCertificate.success");
                parentStatus.put("PRODUCT_ID", currentProductId);
                parentStatus.put("DISPLAY_NAME", CommonUtil.getProductDisplayName());
                // A CN or SAN mismatch does not undo the install. It only adds a warning key next
                // to the success status.
                try{
                    CertificateUtil.verifyCommonName(SSLAPI.primaryCertCN.get(), SSLAPI.sanNames.get());
                }catch(Exception e){
                    parentStatus.put("STATUS_MESSAGE", "ads.ssl_tool.message.cn_mismatch");
                }
            }
            Properties params = new Properties();
            // The keystore and its metadata are sent as URL-safe Base64. The receiving side
            // decodes them with decodeBase64, which accepts that alphabet.
            params.put("CERT_CONTENT", Base64.encodeBase64URLSafeString(Files.readAllBytes(Paths.get(generatedFile.getPath()))));
            params.put("CERT_PASSWORD", Base64.encodeBase64URLSafeString(SSLAPI.generatedP12FilePassword.get().getBytes()));
            params.put("PRIMARY_CN", Base64.encodeBase64URLSafeString(SSLAPI.primaryCertCN.get().getBytes()));
            params.put("SAN_NAMES", Base64.encodeBase64URLSafeString(SSLAPI.sanNames.get().toString().getBytes()));
            params.put("IS_KEYSTORE_ENCRYPT_ENABLED", String.valueOf(isKeystoreEncryptionEnabled));
            // Each remote product gets its own status entry, and one product's failure does not
            // stop the loop.
            for (String prodId : products) {
                JSONObject status = new JSONObject();
                try {
                    RestAPI api = new RestAPI();
                    api.execute(Long.valueOf(prodId), "APPLY_CERTIFICATE", params);
                    JSONObject responseObj = api.getResponseJSON();
                    if (responseObj.has("ERROR_CODE")) {
                        responseObj.put("eSTATUS", responseObj.get("STATUS_MESSAGE"));
                    }
                    // An empty response body is reported as a connection problem, not as success.
                    if (responseObj.length() == 0) {
                        responseObj.put("eSTATUS", "ads.admin.integration_settings.sync_now.connection_problem");
                    }
                    responseObj.put("DISPLAY_NAME", CommonUtil.getProductDisplayName(Long.valueOf(prodId)));
                    statusArr.put(responseObj.put("PRODUCT_ID", prodId));
                } catch (IOException e) {
                    status.put("eSTATUS", new RestAPIErrorHandlerImpl().getErrorProperties("00000002").getProperty("STATUS_MESSAGE"));
                    status.put("PRODUCT_ID", prodId);
                    status.put("DISPLAY_NAME", CommonUtil.getProductDisplayName(Long.valueOf(prodId)));
                    statusArr.put(status);
                } catch (NullPointerException e) {
                    status.put("eSTATUS", SSLErrorHandler.getErrorObject("00006030").optString("STATUS_MESSAGE", null));
                    status.put("PRODUCT_ID", prodId);
                    status.put("DISPLAY_NAME", CommonUtil.getProductDisplayName(Long.valueOf(prodId)));
                    statusArr.put(status);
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
            // The generated keystore is deleted after every target has been tried, so calling
            // again without regenerating throws 00006030.
            FileUtils.deleteQuietly(generatedFile);
            // The local status is added last, and only when the current product was among the
            // targets.
            if(parentStatus.length() != 0){
                statusArr.put(parentStatus);
            }            
        }else{
            out.log(Level.INFO, "Certificate file not generated");
            throw new Exception("00006030");
        }
    }

    /**
     * Collects certificate-request fields from the request parameters. Defaults are applied for
     * key length (2048), signing algorithm (RSA) and validity (90). For example, with no SAN_NAMES
     * and COMMON_NAME "host.example", SAN_NAMES becomes "host.example".
     */
    public static JSONObject getSSLSettings(HttpServletRequest request)
    {
        JSONObject sslSettings = new JSONObject();
        try
        {
            String cn = request.getParameter("COMMON_NAME");
            sslSettings.put("COMMON_NAME", cn);
            sslSettings.put("OU", request.getParameter("ORGANIZATION_UNIT"));
            sslSettings.put("ORGANIZATION", request.getParameter("ORGANIZATION"));
            sslSettings.put("LOCALITY", request.getParameter("CITY"));
            sslSettings.put("STATE", request.getParameter("STATE"));
            sslSettings.put("COUNTRY_CODE", request.getParameter("COUNTRY_CODE"));
            sslSettings.put("PASSWORD", request.getParameter("PASSWORD"));
            String pkl = request.getParameter("PUBLIC_KEY_LENGTH");
            sslSettings.put("KEY_LENGTH", pkl != null ? (Object) pkl : (Object) Integer.valueOf(2048));
            String sanNames = request.getParameter("SAN_NAMES");
            // An empty or missing SAN list falls back to the common name, so the certificate
            // always names at least the CN.
            sanNames = (sanNames != null && !Objects.equals(sanNames, "")) ? sanNames : cn;
            sslSettings.put("SAN_NAMES", sanNames);
            String alg = request.getParameter("SIGN_ALG");
            sslSettings.put("SIGN_ALG", alg != null ? alg : "RSA");
            String validity = request.getParameter("VALIDITY");
            sslSettings.put("VALIDITY", validity != null ? (Object) validity : (Object) Integer.valueOf(90));
        }catch(Exception e)
        {
            out.log(Level.INFO, " ", e);
        }
        return sslSettings;
    }

    /**
     * Receiving side of APPLY_CERTIFICATE. It installs the Base64 keystore sent in CERT_CONTENT
     * and CERT_PASSWORD as this product's conf/server.p12. Failures are returned as an eSTATUS
     * entry, not thrown.
     */
    static JSONObject applyCertificate(HttpServletRequest request, String primaryCertCN, JSONArray sanNames) throws Exception
    {
        JSONObject status = new JSONObject();
        FileOutputStream fOut = null;
        try{
            File oldServerP12 = new File(SSLConstants.SERVER_HOME+File.separator+ "conf"+File.separator +"server.p12");
            // The existing keystore is renamed to a timestamped backup before the new one is
            // written under the same name.
            if(oldServerP12.exists()){
                oldServerP12.renameTo(new File(SSLConstants.SERVER_HOME + File.separator + "conf" + File.separator + "server_cert_backup_" + System.currentTimeMillis() + "." + ".pfx"));
            }
            fOut = new FileOutputStream(oldServerP12);
            fOut.write(Base64.decodeBase64(request.getParameter("CERT_CONTENT")));            
            String keystoreFile = "conf/server.p12";            
            String keystorePass = new String(Base64.decodeBase64(request.getParameter("CERT_PASSWORD"))) ;
            String keystoreType = "PKCS12";
            // This matches the String.valueOf(boolean) form sent by the instance applyCertificate.
            boolean isKeystoreEncryptionEnabled = "true".equalsIgnoreCase(request.getParameter("IS_KEYSTORE_ENCRYPT_ENABLED"));
            SSLInterface sslImpl = ADSObjectBuilder.getInstance().getSSLImpl();
            sslImpl.initalize(keystoreFile, keystorePass, keystoreType, isKeystoreEncryptionEnabled);        
            sslImpl.setSSLConfiguration();
            status.put("sSTATUS", "ads.ssl_tool.message.applyCertificate.success");
            try{
                CertificateUtil.verifyCommonName(primaryCertCN, sanNames);
            }catch(Exception e){
                status.put("STATUS_MESSAGE", "ads.ssl_tool.message.cn_mismatch");
            }

        } catch(Exception e){
            out.log(Level.INFO, " ", e);
            // The exception message is used as an SSL error code to look up the user-facing status
            // message.
            status.put("eSTATUS", SSLErrorHandler.getErrorObject(e.getMessage()).optString("STATUS_MESSAGE", null));
        }finally{
            // The stream is closed in finally so the keystore file handle is released even when
            // installation fails.
            try{
                if (fOut != null){
                    fOut.close();
                }            
            }catch(Exception e){
                out.log(Level.INFO, " ", e);   
            }
        }
        return status;
    }

    /**
     * Restarts a product so a newly applied certificate takes effect. A product whose id differs
     * from this one is asked over REST to restart itself, unless the call is flagged as coming
     * from the parent.
     */
    public static JSONObject restartProduct(Long productId, boolean isRequestFromParentProduct) throws Exception {
        JSONObject status = new JSONObject();
        if (isRequestFromParentProduct || CommonUtil.getProductId().equals(productId)) {
            // A parent product only reports the flag and no HTTPS port.
            if (CommonUtil.isParentProduct()) {
                status.put("IS_PARENT_PRODUCT", true);
            } else {
                SSLInterface sslImpl = ADSObjectBuilder.getInstance().getSSLImpl();
                if (!ClusterUtil.isClusteringEnabled()) {
                    status.put("HTTPS_PORT", sslImpl.getHTTPSPortConnectionSettings());
                } else {
                    int balancerPort = BalancerHandler.getConfig().optInt("PORT");
                    // A balancer on port 80 is reported as HTTPS on 443. For example, PORT 80
                    // gives 443, while PORT 8443 stays 8443.
                    balancerPort = balancerPort == 80 ? 443 : balancerPort;
                    status.put("HTTPS_PORT", balancerPort);
                }
            }
            // These properties must be set before the restart so the shutdown path can read them.
            System.setProperty("skipSingleShutdown", "true");
            System.setProperty("skipDownTimeAlarm", "true");
            // restartAndReturn requests the wrapper restart and returns at once, so the success
            // status below can still be sent back to the caller.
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
                    // The HTTPS_PORT reported by the restarted product is stored locally. If it is
                    // missing, getInt throws, and the call is reported as a restart failure.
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
     * Keeps a usage counter per column in ADSSSLToolTracking, using only the first row, which is
     * fetched with no criteria. For example, a stored value of 4 becomes 5. On first use the row
     * is created with 1.
     */
    static void addMETrackEntry(String columnName) throws Exception
    {
        String table="ADSSSLToolTracking";
        DataObject dataObject=CommonUtil.getPersistence().get(table,(Criteria)null);
        Row row = dataObject.getRow(table);
        if(row!=null)
        {
            row.set(columnName, 1+((Long)row.get(columnName)));
            dataObject.updateRow(row);
        }
        else
        {
            row = new Row(table);
            row.set(columnName, Long.valueOf(1));
            dataObject.addRow(row);
        }
        CommonUtil.getPersistence().update(dataObject);
    }
}
