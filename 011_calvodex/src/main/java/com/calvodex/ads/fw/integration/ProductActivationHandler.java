/*
 * Activates, starts and integrates products by updating ADSProductInfos rows and calling startup
 * utilities. The main path is startProduct: it marks the product activated, launches it, and polls
 * its URL until it answers. It then integrates the product with this one through integrateProduct
 * and getIntegrationParams and runs a database synchronization. getProductActivationDetail and
 * updateProductActivationDetails read and write the same PRODUCT_NAME and IS_ACTIVATED pairs, so
 * the output of one can feed the other. On their success paths, writes to ADSProductInfos are
 * followed by CommonUtil.resetProductInfos, so later cached reads see them.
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

/**
 * This class has common methods to activate, start and integrate products.
 *
 */

public class ProductActivationHandler implements IntegrationConstants {
    private static Logger logger = Logger.getLogger("ProductActivation");
    /**
     * Returns false at once for remotely hosted or non-integrated products. It also returns false
     * if the product never answered, if integration failed, or if client_params.conf could not be
     * written.
     */
    public static boolean startProduct(String productName) {
        
        boolean status=false;
        if(!JumpToHandler.isRemotelyHostedProduct(productName) && CommonUtil.isProductIntegrated(productName)) {
            try {
                activateProduct(productName);
                String productGUID = CommonUtil.getProductInfoDetails(CommonUtil.getProductId(productName),"GUID");
                JSONObject productDetails = new JSONObject();
                productDetails.put("TAG_NAME", CommonUtil.getProductTagName(CommonUtil.getProductId(productName)));
                productDetails.put("SHOW_SPLASHSCREEN", "false");
                productDetails.put("GUID", productGUID);
                // The startup call receives a one-element JSON array string holding the tag name,
                // the GUID and a disabled splash screen.
                SingleStartUp.startIntegratedProducts(new JSONArray().put(productDetails).toString());
                String url = CommonUtil.getProductURL(productName);
                // With 60 failed checks and a 6000 ms sleep after each, the loop gives up after
                // about 360 seconds with status still false.
                int count=0;
                // Wait up to 60 attempts, 6 seconds apart, for the product to respond
                while (count < 60) {
                    if (!JumpToHandler.testConnection(url)) {
                        try {
                            // An interrupted sleep is only logged and still counts as an attempt,
                            // so polling continues.
                            Thread.sleep(6000);
                        } catch (Exception e) {
                            logger.log(Level.INFO, e.getMessage());
                        }
                        count++;
                        continue;
                    }else{
                        logger.log(Level.INFO,
                                "Started Product " + productName + ", " + url + "  integrate or update product called");
                        status= integrateProduct(productName);
                        // The cache is reset right after integration so later product lookups
                        // reflect the new settings.
                        CommonUtil.resetProductInfos();
                        logger.log(Level.INFO, "Product Integration status : " + status);
                        break;
                    }
                }
                // The database synchronization runs only after a successful integration.
                if (status) {
                    new DBSynchronizer().synchronize(true);
                }
                // The launch flags are written whether or not the product came up. The path is
                // server.home/conf/client_params.conf.
                String confFileName = System.getProperty("server.home")+ File.separator + "conf" + File.separator + "client_params.conf";
                try {
                    Properties props = StartupUtil.getProperties(confFileName);
                    props.setProperty("LAUNCH_BROWSER_CLIENT", "true");
                    props.setProperty("LAUNCH_TRAY_ICON", "true");
                    props.setProperty("LAUNCH_SPLASH_SCREEN", "true");
                    StartupUtil.storeProperties(props, confFileName);
                } catch (Exception e) {
                    // A failure to write the file reports false even if integration succeeded.
                    status=false;
                    e.printStackTrace();
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
        return status;
    
    }
    /**
     * Reads every ADSProductInfos row from the cached persistence (null criteria) and emits one
     * IS_ACTIVATED and PRODUCT_NAME object per row. An empty table gives "[]". An exception is
     * logged, and the objects collected so far are returned.
     */
    public static JSONArray getProductActivationDetail(){
         JSONArray productActivationDetail = new JSONArray();
        try {
            DataObject dataObj= CommonUtil.getCachedPersistence().get("ADSProductInfos",(Criteria)null);
            Row row= null;
            if(!dataObj.isEmpty()){
                row = dataObj.getRow("ADSProductInfos");
                Iterator rowsIterator = dataObj.getRows("ADSProductInfos");
                while(rowsIterator.hasNext()){
                    JSONObject productActivationObj = new JSONObject();
                    row=(Row) rowsIterator.next();
                    productActivationObj.put("IS_ACTIVATED",(Boolean)row.get("IS_ACTIVATED"));
                    productActivationObj.put("PRODUCT_NAME",CommonUtil.getProductName((Long)row.get("PRODUCT_ID")));
                    productActivationDetail.put(productActivationObj);
                }
            }
        }catch(Exception e){
            logger.log(Level.INFO, "Exception in getProductActivationDetail", e);
        }
        return productActivationDetail;
    }
    /**
     * Each entry needs PRODUCT_NAME and IS_ACTIVATED. Entries whose product has no row are
     * skipped. An exception stops the loop: earlier entries stay saved, later ones are not
     * applied, and resetProductInfos is skipped.
     */
    public static void updateProductActivationDetails(JSONArray productActivationDetails){
        try {
            for(int i=0;i<productActivationDetails.length();i++){
                JSONObject productActivationDetail = productActivationDetails.getJSONObject(i);
                Long productId = CommonUtil.getProductId(productActivationDetail.getString("PRODUCT_NAME"));
                Criteria criteria = new Criteria(Column.getColumn("ADSProductInfos", "PRODUCT_ID"),productId,0);
                // Reads through getPersistence rather than the cached persistence used by
                // getProductActivationDetail.
                DataObject dataobject = CommonUtil.getPersistence().get("ADSProductInfos",criteria);
                if(!dataobject.isEmpty()){
                    // Only the first matching row is updated.
                    Row row = dataobject.getFirstRow("ADSProductInfos");
                    row.set("IS_ACTIVATED",productActivationDetail.get("IS_ACTIVATED"));
                    dataobject.updateRow(row);
                    CommonUtil.getPersistence().update(dataobject);
                }
            }
            CommonUtil.resetProductInfos();
        }catch(Exception e){
            logger.log(Level.INFO, "Exception in updateProductActivationDetails", e);
        }
    }
    /**
     * Sets IS_ACTIVATED and records the product.build_type of this installation in
     * ACTIVATED_BY_BUNDLE. Any exception is printed and gives false.
     */
    public static boolean activateProduct(String productName){
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSProductInfos", "PRODUCT_ID"),CommonUtil.getProductId(productName),0);
            DataObject dataobject = CommonUtil.getPersistence().get("ADSProductInfos",criteria);
            // Assumes a row exists; with none, the error is printed and the method returns
            // false.
            Row row = dataobject.getRow("ADSProductInfos");
            row.set("IS_ACTIVATED","true");
            row.set("ACTIVATED_BY_BUNDLE",CommonUtil.getProductDetails().getProperty("product.build_type"));
            dataobject.updateRow(row);
            CommonUtil.getPersistence().update(dataobject);
            CommonUtil.resetProductInfos();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Returns what IntegrationHandler.syncProductSettings reports. Any exception gives false and
     * is logged without its details.
     */
    private static boolean integrateProduct(String productName){
        boolean status=true;
        try {
                Properties integrationParams=getIntegrationParams();
                JSONObject productdetails = CommonUtil.getADSProductDetails(productName);
                status= IntegrationHandler.syncProductSettings(integrationParams, productdetails);
        } catch (Exception e) {
            status=false;
            logger.info("Exception occurred while integrating product from ProductIntegrationThread");
        }
        return status;
    }
    /**
     * Builds the parameters that describe this product to the one being integrated. For example,
     * SSL "true" with HTTPS "8443" gives https and 8443, while a missing SSL uses http and the
     * HTTP port.
     */
    private static Properties getIntegrationParams() throws DataAccessException, JSONException, UnsupportedEncodingException, UnknownHostException{
        XMLHandler serverXml=new XMLHandler("server.xml");
        JSONObject serverSettings=serverXml.getConnectionSettings();
        String localHost= InetAddress.getLocalHost().getHostName();
        String integrationUrl = CommonUtil.getProductParamValue("PARENT_JUMPTO_URL");
        String productActivationUrl = CommonUtil.getProductParamValue("PARENT_ACTIVATION_URL");
        String protocol = "TRUE".equalsIgnoreCase(serverSettings.optString("SSL", null))? "https" : "http"  ;
        // A missing port value makes parseInt(null) throw NumberFormatException. That runtime
        // exception is not among the declared ones, and integrateProduct turns it into false.
        int portNumber = Integer.parseInt("TRUE".equalsIgnoreCase(serverSettings.optString("SSL", null))? serverSettings.optString("HTTPS", null) : serverSettings.optString("HTTP", null));
        JSONObject productParams = CommonUtil.getADSProductDetails(CommonUtil.getProductName());
        Properties params = new Properties();
        params.put("INTEGRATED_PRODUCT_NAME", CommonUtil.getProductName());
        params.put("UPDATE_TYPE", "update");
        params.put("PROTOCOL", protocol);
        params.put("HOST", localHost);
        params.put("PORT", portNumber);
        params.put("USERNAME", "admin");
        params.put("PASSWORD", "admin");
        params.put("PARENT_APP", CommonUtil.getProductName());
        params.put("PARENT_APP_SEQNO", ProductUniqueSeqGenerator.getCurrentSeqNumber());
        // Both entries come from separate calls to getCurrentSeqNumber.
        params.put("SEQUENCE_ID", ProductUniqueSeqGenerator.getCurrentSeqNumber());
        params.put("PARENT_APP_LOCALE", I18NUtil.getProductLocale());
        // Properties is a Hashtable and throws NullPointerException on null values, so the
        // optional URLs are added only when present. Each is URL-encoded as UTF-8, for example ":"
        // becomes "%3A" and "/" becomes "%2F".
        if(integrationUrl != null) {  params.put("PARENT_JUMPTO_URL",URLEncoder.encode(integrationUrl,"UTF-8")); };
        if(productActivationUrl != null) { params.put("PARENT_ACTIVATION_URL",URLEncoder.encode(productActivationUrl,"UTF-8")); };
        // CONTEXT falls back to an empty string when the product details have none.
        if(productParams.has("CONTEXT"))    { params.put("CONTEXT", productParams.get("CONTEXT")); } else { params.put("CONTEXT","");};
        return params;
    }
}
