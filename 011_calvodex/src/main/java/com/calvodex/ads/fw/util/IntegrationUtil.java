/*
 * Keeps this product's stored record of integrated sibling products in step with what those
 * products report. Stored details live in ADSProductDetails, ADSProductParams and
 * ADSProductDiscovery, and remote checks go through RestAPI, where only a reply of "false" reads
 * as not integrated. restoreProductIntegration asks the parent product whether integration still
 * holds and calls removeIntegrationDetails when it does not. discoverLocalProducts and
 * notifyLocalHostIntegration find locally installed products through the registry and their
 * conf/product_detail.conf. The https check caches its answer in a static field until
 * resetProductsDetailsCache clears it, and failures are logged and turned into default results
 * rather than thrown.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.fw.version.VersionManager;
import com.calvodex.ads.startup.util.RegistryUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class IntegrationUtil {

    private static Logger out = Logger.getLogger("ADSLogger");
    /**
     * Cached result of areIntegratedProductsUsingHttps. Null means it has not been computed yet or
     * was cleared by resetProductsDetailsCache, and it is read only when the caller asks for the
     * cached value.
     */
    private static Boolean isIntegratedProductsUsingHttps = null;

    /**
     * Drops the stored integration with the parent product when the parent no longer recognises
     * this product. The remote check runs only when the parent's stored settings carry
     * IS_INTEGRATED true, so a missing or false flag leaves everything as it is.
     */
    public static void restoreProductIntegration() {
        String productName = CommonUtil.getProductName();
        String parentAppName = CommonUtil.getParentAppName();
        if ((parentAppName == null) || (productName.equalsIgnoreCase(parentAppName))) {
            // Not Intergrated to any other Product
            return;
        } else {
            boolean isProductRemoved = false;
            try {
                JSONObject parentDetails = getProductDetails(parentAppName);
                if (parentDetails.has("IS_INTEGRATED") && parentDetails.getBoolean("IS_INTEGRATED")) {
                    //Checking for product integration removal
                    isProductRemoved = !isProductIntegrated(parentAppName);
                }
                if (isProductRemoved) {
                    //Removing product integration details
                    removeIntegrationDetails(parentAppName);
                }
            } catch (Exception e) {
                // Any failure, including one in the remote call, leaves the stored integration
                // untouched.
                out.log(Level.INFO, "Exception in restoreProductIntegration :" + e.getMessage());
            }
        }
    }

    /**
     * Contacts each product listed in the comma-separated AUTO_INTEGRATION_NOTIFY_PRODUCTS
     * parameter and installed on this host. It posts this product's sequence number and
     * URL-encoded name to that product's CheckProductIntegration servlet, and the outcome is only
     * logged, not stored.
     */
    public static void notifyLocalHostIntegration() {
        String productToBeNotified = CommonUtil.getProductParamValue("AUTO_INTEGRATION_NOTIFY_PRODUCTS", "");
        // With the default empty value the split yields one empty entry, so the loop still runs
        // once with an empty tag name.
        String[] products = productToBeNotified.split(",");
        for (int i = 0; i < products.length; i++) {
            // Each product has its own try, so one that is missing or unreachable does not stop
            // the rest.
            try {
                String guid = (String) DBUtil.getColumnValue("ADSProductInfos", "GUID", new Criteria(Column.getColumn("ADSProductInfos", "PRODUCT_ID"), CommonUtil.getProductIdByTagName(products[i]), QueryConstants.EQUAL));
                String installLocation = RegistryUtil.getInstalledLocation(guid);
                if (installLocation != null) {
                    // Starts true, so a product whose conf file has no PORT is still logged as
                    // integrated without being contacted.
                    boolean isProductIntegrated = true;
                    String productDetailFile = installLocation.trim() + File.separator + "conf" + File.separator + "product_detail.conf";
                    String port = StartupUtil.getProductDetails("PORT", productDetailFile);
                    if (port != null) {
                        Properties properties = new Properties();
                        properties.setProperty("PRODUCT_SEQ_ID", CommonUtil.getProductParamValue("PRODUCT_SEQ_NO"));
                        properties.setProperty("PRODUCT_NAME", URLEncoder.encode(CommonUtil.getProductName()));
                        properties.setProperty("method", "post");
                        StringBuilder url = new StringBuilder();
                        url.append(StartupUtil.getProductDetails("PROTOCOL", productDetailFile));
                        url.append("://");
                        // The target is addressed by this machine's host name because the notified
                        // product is installed locally. Protocol and port come from that product's
                        // own product_detail.conf.
                        url.append(InetAddress.getLocalHost().getHostName());
                        url.append(":");
                        url.append(port);
                        url.append("/servlet/CheckProductIntegration");
                        RestAPI api = new RestAPI();
                        api.execute(url, properties);
                        // Only a reply of "false", in any letter case, counts as not integrated;
                        // any other text counts as integrated.
                        isProductIntegrated = !api.getResponseText().equalsIgnoreCase("false");
                    }
                    if (isProductIntegrated) {
                        out.log(Level.INFO, "isProductIntegrated " + isProductIntegrated);
                    }
                }
            } catch (Exception e) {
                out.log(Level.INFO, "Exception in notifyLocalHostIntegration :" + e.getMessage());
            }
        }
    }

    /**
     * Removes integration with the given parent in order: its ADSProductDetails rows, the
     * PARENT_APP and PARENT_APP_SEQNO parameters, then the product access hosts. The steps share
     * one try, so if one delete throws, the later ones are skipped and the removal stays partial.
     */
    public static void removeIntegrationDetails(String parentAppName) {
        try {
            Criteria cri = new Criteria(Column.getColumn("ADSProductDetails", "INTEGRATED_PRODUCT_NAME"), parentAppName, QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(cri);
            cri = new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), "PARENT_APP", QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(cri);
            cri = new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), "PARENT_APP_SEQNO", QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(cri);
            ProductAccessHostHandler.deleteProductHosts(null);

        } catch (Exception e) {
            out.log(Level.INFO, "Exception in removeIntegrationDetails :" + e.getMessage());
        }
    }

    /**
     * Returns the inner settings object from JumpToHandler.getProductSettings. The loop walks all
     * keys but keeps only the last, so with one entry such as {"x": {...}} the value under "x" is
     * returned, and with several keys the one the iterator yields last wins. Any failure,
     * including settings with no keys, yields an empty JSONObject.
     */
    public static JSONObject getProductDetails(String productName) {
        JSONObject productDetails = new JSONObject();
        try {
            JSONObject details = JumpToHandler.getProductSettings(productName);
            Iterator it = details.keys();
            String key = null;
            while (it.hasNext()) {
                key = (String) it.next();
            }
            productDetails = details.getJSONObject(key);
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in getProductDetails :" + e.getMessage());
        }
        return productDetails;
    }

    /**
     * Asks the named product, through RestAPI's CHECK_PRODUCT_INTEGRATION action, whether it still
     * holds this product's sequence number. The result starts as true, so both an exception and
     * any reply other than "false" report the product as integrated.
     */
    public static boolean isProductIntegrated(String productName) {
        boolean isProductIntegrated = true;
        try {
            Properties properties = new Properties();
            String productSeqId = CommonUtil.getProductParamValue("PRODUCT_SEQ_NO");
            properties.setProperty("PRODUCT_SEQ_ID", productSeqId);
            RestAPI api = new RestAPI();
            api.execute(CommonUtil.getProductId(productName), "CHECK_PRODUCT_INTEGRATION", properties);
            isProductIntegrated = !api.getResponseText().equalsIgnoreCase("false");
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in isProductIntegrated :" + e.getMessage());
        }
        return isProductIntegrated;
    }

    /**
     * True only when the stored settings for the product hold a SEQUENCE_ID equal to the given
     * one, ignoring case. For example, stored "12" with argument "12" gives true, while no stored
     * SEQUENCE_ID gives false.
     */
    public static boolean isIntegratedProduct(String productName, String sequenceId) {
        boolean isProductIntegrated = false;
        JSONObject integrationSettings = getProductDetails(productName);
        if (integrationSettings.has("SEQUENCE_ID")) {
            String productSequenceId = integrationSettings.optString("SEQUENCE_ID", null);
            if (sequenceId.equalsIgnoreCase(productSequenceId)) {
                isProductIntegrated = true;
            }
        }
        return isProductIntegrated;
    }

    /**
     * Decides whether the product described by productSettings is the installation this product is
     * integrated with, by comparing its reported PRODUCT_SEQ_NO with the stored SEQUENCE_ID. It
     * returns true when nothing is stored, when the version details lack PRODUCT_NAME, when the
     * numbers match, and on any exception. It returns false only when the version details name a
     * product whose sequence number differs.
     */
    public static boolean isIntegratedProduct(JSONObject productSettings) {
        try {
            Long productId = productSettings.getLong("PRODUCT_ID");
            String productName = CommonUtil.getProductName(productId.toString());
            String url = CommonUtil.constructURL(productSettings).toString();
            JSONObject integrationSettings = getProductDetails(productName);
            if (!integrationSettings.has("SEQUENCE_ID")) {
                return true;
            }
            // Version details supplied with the settings are used as given; otherwise they are
            // fetched from the product's URL with the USERNAME and PASSWORD from the settings.
            JSONObject versionDetails = productSettings.optJSONObject("VERSION_DETAILS");
            if (versionDetails == null) {
                try {
                    Properties props = new java.util.Properties();
                    props.put("USERNAME", productSettings.optString("USERNAME"));
                    props.put("PASSWORD", productSettings.optString("PASSWORD"));
                    versionDetails = VersionManager.getProductVersion(productId, new StringBuilder(url), props);
                } catch (Exception e) {
                    out.log(Level.INFO, "Unable to get productSequence number :" + productName);
                }
            }
            String productSequenceId = versionDetails.optString("PRODUCT_SEQ_NO", null);
            String sequenceId = integrationSettings.optString("SEQUENCE_ID", null);
            if (!versionDetails.has("PRODUCT_NAME") || sequenceId.equalsIgnoreCase(productSequenceId)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in isIntegratedProduct:" + e.getMessage());
        }
        return true;
    }

    /**
     * True when ADSProductDetails has at least one row matching the settings' PRODUCT_ID, HOST,
     * PORT and PROTOCOL together. A missing PRODUCT_ID or PORT makes getLong or getInt throw,
     * which is logged and returns false. A missing HOST is compared as null and a missing PROTOCOL
     * as an empty string.
     */
    public static boolean validateProductSettings(JSONObject productSettings) {
        boolean status = false;
        try {
            Criteria c = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productSettings.getLong("PRODUCT_ID"), QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("ADSProductDetails", "HOST"), productSettings.optString("HOST", null), QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("ADSProductDetails", "PORT"), productSettings.getInt("PORT"), QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("ADSProductDetails", "PROTOCOL"), productSettings.optString("PROTOCOL"), QueryConstants.EQUAL));
            if (CommonUtil.getPersistence().get("ADSProductDetails", c).isEmpty()) {
                status = false;
            } else {
                status = true;
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e.getMessage());
        }
        return status;
    }

    /**
     * Builds a map from product tag name to base URL for every ADSProductDetails row, since the
     * null criteria fetches all rows. When two rows share a tag name, the later row's URL is kept,
     * and a failure partway through returns the entries already added.
     */
    public static JSONObject getIntergatedProductsURL() {
        String table = "ADSProductDetails";
        String url = null;
        JSONObject urlObj = new JSONObject();
        try {
            DataObject dO = CommonUtil.getPersistence().get(table, (Criteria) null);
            for (Iterator it = dO.getRows(table); it.hasNext();) {
                Row productRow = (Row) it.next();
                String protocol = (String) productRow.get("PROTOCOL");
                String host = (String) productRow.get("HOST");
                // Unboxing needs PORT to be stored; a null PORT throws and ends the loop.
                int port = (Integer) productRow.get("PORT");
                String tagName = CommonUtil.getProductTagName((Long) productRow.get("PRODUCT_ID"));
                url = CommonUtil.constructURL(protocol, host, port).toString();
                urlObj.put(tagName, url);
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in getIntergatedProductsURL : ", e.getMessage());
        }
        return urlObj;
    }

    public static void resetProductsDetailsCache() {
        isIntegratedProductsUsingHttps = null;
    }

    /**
     * Always queries the database; call the boolean overload with true to accept the cached
     * answer.
     */
    public static boolean areIntegratedProductsUsingHttps() {
        return areIntegratedProductsUsingHttps(false);
    }

    /**
     * Reports false when any ADSProductDetails row with IS_INTEGRATED true still uses protocol
     * "http", otherwise true, and stores the answer in the static cache. A query failure returns
     * false without caching it.
     */
    public static boolean areIntegratedProductsUsingHttps(boolean checkFromCache) {
        if (checkFromCache && isIntegratedProductsUsingHttps != null) {
            return isIntegratedProductsUsingHttps;
        }
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSProductDetails", "PROTOCOL"), "http", QueryConstants.EQUAL, false);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSProductDetails", "IS_INTEGRATED"), true, QueryConstants.EQUAL));
            Iterator iterator = DBUtil.getRows("ADSProductDetails", criteria);
            // A non-null iterator from DBUtil.getRows is taken to mean at least one such row
            // exists.
            if (iterator != null) {
                // an integrated product is still configured with plain http
                isIntegratedProductsUsingHttps = false;
                return isIntegratedProductsUsingHttps;
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Error in areIntegratedProductsUsingHttps "+e.getMessage());
            return false;
        }
        isIntegratedProductsUsingHttps = true;
        return isIntegratedProductsUsingHttps;
    }

    /**
     * Fills in discovery details for products marked unavailable. For each one that is not already
     * integrated and is not this product, it reads PORT and PROTOCOL from the installed
     * conf/product_detail.conf and marks the product available. Products with no registry install
     * location keep IS_AVAILABLE false and are tried again on the next call.
     */
    public static void discoverLocalProducts() {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSProductDiscovery", "IS_AVAILABLE"), false, QueryConstants.EQUAL);
            Iterator rows = DBUtil.getRows("ADSProductDiscovery", criteria);
            while (rows != null && rows.hasNext()) {
                Row row = (Row) rows.next();
                Long productId = (Long) row.get("PRODUCT_ID");
                // Each product has its own try, so a failing product is logged by name and the
                // rest are still processed.
                try {
                    if (!CommonUtil.isProductIntegrated(productId) && !CommonUtil.isSameProduct(productId)) {
                        String productGuid = (String) DBUtil.getColumnValue("ADSProductInfos", "GUID", new Criteria(Column.getColumn("ADSProductInfos", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
                        String installLocation = RegistryUtil.getInstalledLocation(productGuid);
                        if (installLocation != null) {
                            String confLocation = installLocation.trim() + File.separator + "conf" + File.separator + "product_detail.conf";
                            HashMap<String, String> columnDetails = new HashMap<>();
                            columnDetails.put("PORT", StartupUtil.getProductDetails("PORT", confLocation));
                            columnDetails.put("PROTOCOL", StartupUtil.getProductDetails("PROTOCOL", confLocation));
                            columnDetails.put("IS_AVAILABLE", "true");
                            DBUtil.updateColumns("ADSProductDiscovery", new Criteria(Column.getColumn("ADSProductDiscovery", "PRODUCT_ID"), productId, QueryConstants.EQUAL), columnDetails);
                        }
                    }
                } catch (Exception e) {
                    out.log(java.util.logging.Level.SEVERE, "Problem in updating discovery details for " + CommonUtil.getProductName(productId));
                }
            }
        } catch (Exception e) {
            out.log(java.util.logging.Level.SEVERE, "Exception in discoverLocalProducts() ", e);
        }
    }
}
