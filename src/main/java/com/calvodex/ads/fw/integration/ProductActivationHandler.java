/*
 * Activates and starts integrated products recorded in the ADSProductInfos table. startProduct
 * marks a locally hosted, integrated product activated and launches it. It then polls the
 * product's URL until it answers, and pushes this server's connection and parent-app parameters to
 * it through integrateProduct and getIntegrationParams. Afterwards it synchronizes the database
 * and switches the client_params.conf launch flags back on. getProductActivationDetail and
 * updateProductActivationDetails read and write each product's IS_ACTIVATED flag as JSON keyed by
 * product name. CommonUtil.resetProductInfos runs after integration and after bulk updates.
 */
package com.calvodex.ads.fw.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.startup.actions.SingleStartUp;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductActivationHandler implements IntegrationConstants {

    private static Logger logger = Logger.getLogger("ProductActivation");

    /**
     * Remote or non-integrated products return false with no work done. status turns true once the
     * URL answers, and is reset to false only if the conf update throws. The launch goes ahead
     * whatever activateProduct returns.
     */
    public static boolean startProduct(String productName) {
        boolean status = false;

        if (!JumpToHandler.isRemotelyHostedProduct(productName) && CommonUtil.isProductIntegrated(productName)) {
            try {
                ProductActivationHandler.activateProduct(productName);

                String productGUID = CommonUtil.getProductInfoDetails(CommonUtil.getProductId(productName), "GUID");
                JSONObject productDetails = new JSONObject();
                productDetails.put("TAG_NAME", CommonUtil.getProductTagName(CommonUtil.getProductId(productName)));
                productDetails.put("SHOW_SPLASHSCREEN", "false");
                productDetails.put("GUID", productGUID);

                // The launcher takes a JSON array, here holding one entry with tag name, GUID and
                // the splash screen turned off.
                SingleStartUp.startIntegratedProducts(new JSONArray().put(productDetails).toString());
                String url = CommonUtil.getProductURL(productName);
                // Polls up to 60 times with 6 second sleeps, about six minutes in all. If the
                // product never answers, integration is skipped, but the database sync and the
                // conf update still run.
                for (int count = 0; count < 60; count++) {
                    if (JumpToHandler.testConnection(url)) {
                        status = true;
                        logger.log(Level.INFO, "Started Product " + productName + ", " + url + "  integrate or update prduct called");
                        // The integration result is only logged; it does not change the returned
                        // status.
                        boolean integrationStatus = integrateProduct(productName);
                        CommonUtil.resetProductInfos();
                        logger.log(Level.INFO, "Product Integration status : " + integrationStatus);
                        break;

                    } else {
                        try {
                            Thread.sleep(6000);
                        } catch (Exception e) {
                            logger.log(Level.INFO, e.getMessage());
                        }
                    }
                }
                new DBSynchronizer().synchronize(true);
                // The path is built from the server.home system property, so a missing property
                // yields a path starting with "null".
                String confFileName = System.getProperty("server.home") + File.separator + "conf" + File.separator + "client_params.conf";
                try {
                    Properties props = StartupUtil.getProperties(confFileName);
                    props.setProperty("LAUNCH_BROWSER_CLIENT", "true");
                    props.setProperty("LAUNCH_TRAY_ICON", "true");
                    props.setProperty("LAUNCH_SPLASH_SCREEN", "true");
                    StartupUtil.storeProperties(props, confFileName);
                } catch(Exception e) {
                    status = false;
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return status;
    }

    /**
     * Each row gives one object with IS_ACTIVATED and PRODUCT_NAME. An empty table gives an empty
     * array. On an error, the objects collected so far are returned.
     */
    public static JSONArray getProductActivationDetail() {
        JSONArray productActivationDetail = new JSONArray();
        try {
            Row row = null;
            DataObject dataObj = CommonUtil.getCachedPersistence().get("ADSProductInfos", (Criteria) null);
            if (!dataObj.isEmpty()) {
                row = dataObj.getRow("ADSProductInfos");
                Iterator rowsIterator = dataObj.getRows("ADSProductInfos");
                while (rowsIterator.hasNext()) {
                    JSONObject productActivationObj = new JSONObject();
                    row = (Row) rowsIterator.next();
                    productActivationObj.put("IS_ACTIVATED", (Boolean) row.get("IS_ACTIVATED"));
                    productActivationObj.put("PRODUCT_NAME", CommonUtil.getProductName((Long) row.get("PRODUCT_ID")));
                    productActivationDetail.put(productActivationObj);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getProductActivationDetail", e);
        }
        return productActivationDetail;
    }

    /**
     * Each element needs PRODUCT_NAME and IS_ACTIVATED, and names with no matching row are
     * skipped. An exception stops the loop: updates already persisted stay, and resetProductInfos
     * is skipped.
     */
    public static void updateProductActivationDetails(JSONArray productActivationDetails) {
        try {
            for (int i = 0; i < productActivationDetails.length(); i++) {
                JSONObject productActivationDetail = productActivationDetails.getJSONObject(i);
                Long productId = CommonUtil.getProductId(productActivationDetail.getString("PRODUCT_NAME"));
                Criteria criteria = new Criteria(Column.getColumn("ADSProductInfos", "PRODUCT_ID"), productId, 0);
                DataObject dataobject = CommonUtil.getPersistence().get("ADSProductInfos", criteria);
                if (!dataobject.isEmpty()) {
                    Row row = dataobject.getFirstRow("ADSProductInfos");
                    // The IS_ACTIVATED value is stored exactly as it came in the JSON, boolean or
                    // string.
                    row.set("IS_ACTIVATED", productActivationDetail.get("IS_ACTIVATED"));
                    dataobject.updateRow(row);
                    CommonUtil.getPersistence().update(dataobject);
                }
            }
            CommonUtil.resetProductInfos();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in updateProductActivationDetails", e);
        }
    }

    /**
     * Returns false if any error occurs, including a missing row; the error is printed.
     */
    public static boolean activateProduct(String productName) {
        try {
            Row row;
            Criteria criteria = new Criteria(Column.getColumn("ADSProductInfos", "PRODUCT_ID"), CommonUtil.getProductId(productName), 0);
            DataObject dataobject = CommonUtil.getPersistence().get("ADSProductInfos", criteria);
            row = dataobject.getRow("ADSProductInfos");
            // Here the flag is set from the string "true", not from a boolean.
            row.set("IS_ACTIVATED", "true");
            dataobject.updateRow(row);
            CommonUtil.getPersistence().update(dataobject);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Any exception from building the parameters or syncing is turned into a false result, logged
     * only at info level.
     */
    private static boolean integrateProduct(String productName) {
        boolean status = true;
        try {
            Properties integrationParams = getIntegrationParams();
            JSONObject productdetails = CommonUtil.getADSProductDetails(productName);
            IntegrationHandler.syncProductSettings(integrationParams, productdetails);

        } catch (Exception e) {
            status = false;
            logger.info("Exception occurred while integrating product from ProductIntegrationThread");
        }
        return status;
    }

    /**
     * Describes this server to the product being integrated. Protocol and port come from the
     * server.xml connection settings, the host from the local host name, and the parent app's
     * name, sequence number and locale from this product.
     */
    private static Properties getIntegrationParams() throws DataAccessException, JSONException, UnsupportedEncodingException, UnknownHostException {
        XMLHandler serverXml = new XMLHandler("server.xml");
        JSONObject serverSettings = serverXml.getConnectionSettings();
        String localHost = InetAddress.getLocalHost().getHostName();
        String integrationUrl = CommonUtil.getProductParamValue("PARENT_JUMPTO_URL");
        String productActivationUrl = CommonUtil.getProductParamValue("PARENT_ACTIVATION_URL");
        // Only a case-insensitive "TRUE" in SSL selects https; a missing or other value means
        // http.
        String protocol = "TRUE".equalsIgnoreCase(serverSettings.optString("SSL", null)) ? "https" : "http";
        // The port follows the same flag: for example, SSL "true" with HTTPS "8443" gives port
        // 8443. A missing port value makes parseInt throw, which integrateProduct turns into
        // false.
        int portNumber = Integer.parseInt("TRUE".equalsIgnoreCase(serverSettings.optString("SSL", null)) ? serverSettings.optString("HTTPS", null) : serverSettings.optString("HTTP", null));
        JSONObject productParams = CommonUtil.getADSProductDetails(CommonUtil.getProductName());
        java.util.Properties params = new Properties();
        params.put("INTEGRATED_PRODUCT_NAME", CommonUtil.getProductName());
        params.put("UPDATE_TYPE", "update");
        params.put("PROTOCOL", protocol);
        params.put("HOST", localHost);
        params.put("PORT", portNumber);
        params.put("PARENT_APP", CommonUtil.getProductName());
        // PARENT_APP_SEQNO and SEQUENCE_ID both carry the current sequence number.
        params.put("PARENT_APP_SEQNO", ProductUniqueSeqGenerator.getCurrentSeqNumber());
        params.put("SEQUENCE_ID", ProductUniqueSeqGenerator.getCurrentSeqNumber());
        params.put("PARENT_APP_LOCALE", I18NUtil.getProductLocale());
        // The parent URLs are URL-encoded as UTF-8, so ":" and "/" become %3A and %2F. Null URLs
        // are left out of the parameters.
        if (integrationUrl != null) {
            params.put("PARENT_JUMPTO_URL", URLEncoder.encode(integrationUrl, "UTF-8"));
        }
        if (productActivationUrl != null) {
            params.put("PARENT_ACTIVATION_URL", URLEncoder.encode(productActivationUrl, "UTF-8"));
        }
        // CONTEXT falls back to an empty string, so the key is always present.
        if (productParams.has("CONTEXT")) {
            params.put("CONTEXT", productParams.get("CONTEXT"));
        } else {
            params.put("CONTEXT", "");
        }
        return params;
    }
}
