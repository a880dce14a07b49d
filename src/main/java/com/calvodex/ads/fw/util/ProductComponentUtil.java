/*
 * Answers questions about a product's components stored in the ADSProductComponents table: whether
 * it has child components, how many child products it has, and a component's name. The first two
 * answers are cached per product id until clearChildComponentsCache runs. isValidProduct keeps a
 * separate set of products found not to be integrated. isChildProdCompRunning and isProductRunning
 * query the product itself, through a REST call or a connection test, rather than the table.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class ProductComponentUtil {

    private static final Logger LOGGER = Logger.getLogger(ProductComponentUtil.class.getName());
    /**
     * Per-product cache for hasChildComponents. False results are cached too, but a lookup that
     * fails is not cached.
     */
    private static final ADSCache<Long, Boolean> PRODUCT_COMP_CACHE = new ADSCache<>();
    private static final ADSCache<Long, Long> CHILD_PROD_COUNT_CACHE = new ADSCache<>();
    /**
     * Only products found not integrated are remembered; valid ones are checked again on every
     * call.
     */
    private static final HashSet<Long> INVALID_PROD_CACHE = new HashSet<>();

    /**
     * Table and column names for ADSProductComponents used in the queries below.
     */
    public static final class ADSPRODUCTCOMPONENTS {

        public static final String TABLE = "ADSProductComponents";
        public static final String NAME = "NAME";
        public static final String PRODUCT_ID = "PRODUCT_ID";
        public static final String TYPE = "TYPE";
        public static final String CHILD_COMPONENT_ID = "CHILD_COMPONENT_ID";
    }

    public static boolean hasChildComponents(Long productId) {
        Boolean retVal;
        try {
            retVal = PRODUCT_COMP_CACHE.get(productId);
            if(retVal == null){
                retVal = false;
                Criteria cri = new Criteria(Column.getColumn(ADSPRODUCTCOMPONENTS.TABLE,ADSPRODUCTCOMPONENTS.PRODUCT_ID), productId, QueryConstants.EQUAL);
                DataObject dao = CommonUtil.getPersistenceLite().get(ADSPRODUCTCOMPONENTS.TABLE,cri);
                if(!dao.isEmpty()) {
                    // True when the product has more than one component row, or exactly one whose
                    // TYPE is not 1. Example: a single row of TYPE 1 gives false, while a single
                    // row of TYPE 3 or any two rows give true.
                    retVal = dao.size(ADSPRODUCTCOMPONENTS.TABLE) > 1 || (int) dao.getFirstValue(ADSPRODUCTCOMPONENTS.TABLE,ADSPRODUCTCOMPONENTS.TYPE) != 1;
                }
                PRODUCT_COMP_CACHE.put(productId,retVal);
            }
        } catch (DataAccessException e) {
            // Errors give false without caching, so the next call queries again.
            retVal = false;
            LOGGER.log(Level.SEVERE, "Exception while checking for hasChildComponents : " + e.getMessage());
        }
        return retVal;
    }

    public static long getChildProductsCount(Long productId){
        Long retVal=0L;
        try {
            retVal = CHILD_PROD_COUNT_CACHE.get(productId);
            if(retVal==null){
                retVal = 0L;
                Criteria cri = new Criteria(Column.getColumn(ADSPRODUCTCOMPONENTS.TABLE,ADSPRODUCTCOMPONENTS.PRODUCT_ID), productId, QueryConstants.EQUAL);
                // Only rows of TYPE 3 count as child products; the result is the number of such
                // rows, and 0 when there are none.
                cri = cri.and(new Criteria(Column.getColumn(ADSPRODUCTCOMPONENTS.TABLE,ADSPRODUCTCOMPONENTS.TYPE), Integer.valueOf(3), QueryConstants.EQUAL));
                DataObject dao = CommonUtil.getPersistenceLite().get(ADSPRODUCTCOMPONENTS.TABLE,cri);
                if(!dao.isEmpty()){
                    retVal = Long.valueOf(dao.size(ADSPRODUCTCOMPONENTS.TABLE));
                }
                CHILD_PROD_COUNT_CACHE.put(productId,retVal);
            }
        } catch (DataAccessException e) {
            // As in hasChildComponents, a failed lookup returns 0 and is not cached.
            retVal=0L;
            LOGGER.log(Level.SEVERE, "Exception while checking for isDistributed : " + e.getMessage());
        }
        return retVal;
    }

    /**
     * Empties all three caches, so the next calls re-read the table and re-check product settings.
     */
    public static void clearChildComponentsCache(){
        LOGGER.log(Level.INFO,"Clearing product child component cache");
        PRODUCT_COMP_CACHE.clear();
        CHILD_PROD_COUNT_CACHE.clear();
        INVALID_PROD_CACHE.clear();
    }

    public static boolean isChildProdCompRunning(Long productId, JSONObject requestJson, long selectedComp){
        boolean isChildProdCompRunning = false;
        // A selectedComp of -1 skips the remote call and reports not running.
        if(selectedComp != -1){
            try {
                RestAPI restAPI = new RestAPI();
                Properties params = new Properties();
                // The request JSON is URL-encoded before it is sent as a parameter.
                params.put("request", URLEncoder.encode(requestJson.toString()));
                params.put("selectedProdComp", selectedComp);
                restAPI.execute(productId,"GET_CHILD_PROD_COMP_DETAILS",params);
                JSONObject response = restAPI.getResponseJSON();
                // A missing flag yields false, as does any exception below.
                isChildProdCompRunning = response.optBoolean("IS_CHILD_PROD_COMP_RUNNING",false);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,"Exception Checking child product running status : "+e.getMessage());
                e.printStackTrace();
            }
        }
        return isChildProdCompRunning;
    }

    public static String getProdCompName(Long origCompId) {
        String name = null;
        try {
            // Looks up by CHILD_COMPONENT_ID, not by PRODUCT_ID. Returns the first matching row's
            // NAME, or null when there is no match or the lookup fails.
            Criteria cri = new Criteria(Column.getColumn(ADSPRODUCTCOMPONENTS.TABLE,ADSPRODUCTCOMPONENTS.CHILD_COMPONENT_ID), origCompId, QueryConstants.EQUAL );
            DataObject dao = CommonUtil.getPersistenceLite().get(ADSPRODUCTCOMPONENTS.TABLE,cri);
            if(!dao.isEmpty()){
                Row row = dao.getFirstRow(ADSPRODUCTCOMPONENTS.TABLE);
                name = (String) row.get(ADSPRODUCTCOMPONENTS.NAME);
            }
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception in getProdCompName", e.getMessage());
        }
        return name;
    }

    public static boolean isValidProduct(Long productId) {
        try {
            if(INVALID_PROD_CACHE.contains(productId)) {
                return false;
            }

            JSONObject productSettings = JumpToHandler.getProductSettings(CommonUtil.getProductName(productId.toString()));
            // The settings are keyed by product, and the value under the first key is taken as
            // this product's settings. An empty object makes keys().next() throw, which ends in
            // the catch below.
            productSettings = productSettings.optJSONObject(String.valueOf(productSettings.keys().next()));
            if(IntegrationUtil.isIntegratedProduct(productSettings)) {
                return true;
            }

            // Cached so later calls return false without fetching settings again.
            INVALID_PROD_CACHE.add(productId);
            return false;
        } catch (Exception e){
            // the product is treated as valid when its settings can't be fetched
            LOGGER.warning("Exception checking isComponentValid for Product : " + productId + ". Exception : " +e.getMessage());
            return true;
        }
    }

    public static boolean isProductRunning(Long productId) { // checks whether the product's URL is reachable
        return JumpToHandler.testConnection(CommonUtil.getProductURL(productId));
    }
}
