/*
 * Keeps the ADSFeatures rows of every product in a static in-memory cache and reads two related
 * tables directly. The cache maps product id strings to objects keyed by feature name, and each of
 * those holds that row's non-null columns. It is filled on the first lookup and set back to null
 * by setFeatureDetails and resetProductFeatures, so the next lookup reloads it. Audit values in
 * ADSProductFeatureAudit and flags with parameters in ADSProductFeatureConfig skip the cache and
 * query persistence on every call. Most methods catch and log every exception and then return an
 * empty object, false or nothing.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterWideChangeHandler;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class FeatureUtil {

    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Cache shaped as {productId: {featureName: {column: value}}}, shared by every caller. Null
     * means it was never loaded or has been invalidated.
     */
    private static JSONObject productFeatures = null;

    private static final String ADSFEATUREAUDITTABLE = "ADSProductFeatureAudit";

    private static final String PRODUCTFEATURETABLE = "ADSProductFeatureConfig";

    /**
     * Resolves to the Long overload with the current product's id, so it returns only that
     * product's feature map and not the whole cache.
     */
    public static JSONObject getFeatures() {
        return getFeatures(CommonUtil.getProductId());
    }


    /**
     * Builds the full product-to-features map from the database. When isDataSet is true an
     * existing cache is returned instead. The result is never stored here, so callers assign it to
     * productFeatures themselves.
     */
    private static JSONObject getFeatures(boolean isDataSet) {
        JSONObject featureDetailsById = new JSONObject();
        JSONObject featureDetailsByName = new JSONObject();
        try {
            if (isDataSet) {
                if (productFeatures != null) {
                    return productFeatures;
                }
            }
            String tableName = "ADSFeatures";
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(null, "*"));
            // The ascending sort on PRODUCT_ID lets the loop below group rows. One product's rows
            // must be contiguous, because a group is closed as soon as the id changes.
            SortColumn sortCol = new SortColumn(Column.getColumn(tableName, "PRODUCT_ID"), true);
            query.addSortColumn(sortCol);
            DataObject dO = CommonUtil.getPersistence().get(query);
            if (!dO.isEmpty()) {
                Long compareId = 0L;
                Iterator it = dO.getRows(tableName);
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    Long productId = (Long) row.get("PRODUCT_ID");
                    compareId = compareId != 0L ? compareId : productId;
                    // Trace with rows (1,A), (1,B), (2,A): the third row differs from 1, so {A,B}
                    // is stored under "1" and a new map starts for 2. The last group is stored
                    // after the loop.
                    if (!productId.equals(compareId)) {
                        featureDetailsById.put(String.valueOf(compareId), featureDetailsByName);
                        featureDetailsByName = new JSONObject();
                        compareId = productId;
                    }
                    List<String> cols = row.getColumns();
                    JSONObject featureDetails = new JSONObject();
                    for (String col: cols) {
                        // Null columns are left out, so callers must test has() instead of
                        // expecting a null entry.
                        if (row.get(col) != null) {
                            featureDetails.put(col, row.get(col));
                        }
                    }
                    // A repeated feature name within one product overwrites the details of the
                    // earlier row.
                    featureDetailsByName.put((String) row.get("FEATURE_NAME"), featureDetails);
                }
                featureDetailsById.put(String.valueOf(compareId), featureDetailsByName);
            }
        } catch (Exception e) {
            // On failure the partly built map is returned, and getFeatures(Long) still caches it.
            out.log(Level.INFO, " ", e);
        }
        return featureDetailsById;
    }

    /**
     * Returns one product's feature map and loads the cache on first use. An unknown product makes
     * getJSONObject throw, which is caught, so the caller gets an empty object. The map returned
     * is the one stored in the cache, so changing it changes the cache.
     */
    public static JSONObject getFeatures(Long productId) {
        JSONObject featureDetails = new JSONObject();
        try {
            if (productFeatures != null) {
                return productFeatures.getJSONObject(String.valueOf(productId));
            }
            // The cache is set even when the load came back empty, and it stays that way until a
            // reset.
            productFeatures = getFeatures(false);
            featureDetails = productFeatures.getJSONObject(String.valueOf(productId));
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return featureDetails;
    }

    /**
     * Finds one feature across all products, keyed by product id string. For example it gives
     * {"1": {...}, "2": {...}} when only products 1 and 2 define it.
     */
    public static JSONObject getFeatures(String featureName) {
        JSONObject featureDetails = new JSONObject();
        try {
            productFeatures = productFeatures != null ? productFeatures : getFeatures(false);
            Iterator keys = productFeatures.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                if (productFeatures.get(key) instanceof JSONObject && productFeatures.getJSONObject(key).has(featureName)) {
                    featureDetails.put(key, productFeatures.getJSONObject(key).getJSONObject(featureName));
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return featureDetails;
    }

    public static JSONObject getFeatureDetails(String featureName) {
        return getFeatureDetails(CommonUtil.getProductId(), featureName);
    }

    /**
     * Returns an empty object when the product or feature is unknown or loading failed. Otherwise
     * it returns the cached column map of that feature.
     */
    public static JSONObject getFeatureDetails(Long productId, String featureName) {
        JSONObject details = new JSONObject();
        try {
            JSONObject featureDetails = FeatureUtil.getFeatures(productId);
            if (featureDetails.has(featureName)) {
                details = featureDetails.getJSONObject(featureName);
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return details;
    }

    public static JSONObject getDBSyncModuleDetails(String moduleName) {
        return getDBSyncModuleDetails(CommonUtil.getProductId(), moduleName);
    }

    /**
     * Queries ADSFeatures directly, not through the cache. The criteria match DB_SYNC_MODULE_NAME
     * only, and only the first matching row's non-null columns are returned.
     */
    public static JSONObject getDBSyncModuleDetails(Long productId, String moduleName) {
        JSONObject details = new JSONObject();
        try {
            String tableName = "ADSFeatures";
            Criteria c = new Criteria(Column.getColumn(tableName, "DB_SYNC_MODULE_NAME"), moduleName, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get(tableName, c);
            if (!dO.isEmpty()) {
                Row row = dO.getFirstRow(tableName);
                List<String> cols = row.getColumns();
                for (String col: cols) {
                    if (row.get(col) != null) {
                        details.put(col, row.get(col));
                    }
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return details;
    }

    public static void enableFeature(String featureName) {
        setFeatureDetails(CommonUtil.getProductId(), featureName, true, null, null);
    }

    public static void disableFeature(String featureName) {
        setFeatureDetails(CommonUtil.getProductId(), featureName, false, null, null);
    }

    public static void enableDBSync(String featureName) {
        setFeatureDetails(CommonUtil.getProductId(), featureName, null, null, true);
    }

    public static void disableDBSync(String featureName) {
        setFeatureDetails(CommonUtil.getProductId(), featureName, null, null, false);
    }


    /**
     * Inserts or updates one ADSFeatures row for a product and feature name. A null argument
     * leaves that column as it is on an existing row, and unset on a new row. The write, the
     * cluster reset and the cache reset happen only when a value differs or the row is new. flag
     * is passed unchanged to CommonUtil.getPersistence for both the read and the write.
     */
    public static void setFeatureDetails(Long productId, String featureName, Boolean isEnabled, String dbSyncModuleName, Boolean isDBSyncEnabled, boolean...flag ) {
        String tableName = "ADSFeatures";
        try {
            Criteria cri = new Criteria(Column.getColumn(tableName, "PRODUCT_ID"), productId, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn(tableName, "FEATURE_NAME"), featureName, QueryConstants.EQUAL));
            DataObject dObj = CommonUtil.getPersistence(flag).get(tableName, cri);
            boolean isChanged = false;
            if (!dObj.isEmpty()) {
                Row r = dObj.getFirstRow(tableName);
                if (isEnabled != null && ((Boolean) r.get("IS_ENABLED")) != isEnabled) {
                    isChanged = true;
                    r.set("IS_ENABLED", isEnabled);
                }
                // Module names are compared ignoring case, so a change in case alone is not
                // written.
                if (dbSyncModuleName != null && !dbSyncModuleName.equalsIgnoreCase((String)r.get("DB_SYNC_MODULE_NAME"))) {
                    isChanged = true;
                    r.set("DB_SYNC_MODULE_NAME", dbSyncModuleName);
                }
                if (isDBSyncEnabled != null && ((Boolean) r.get("IS_DB_SYNC_ENABLED")) != isDBSyncEnabled) {
                    isChanged = true;
                    r.set("IS_DB_SYNC_ENABLED", isDBSyncEnabled);
                }
                // The row is marked as updated even when nothing differs, but it reaches the
                // database only when isChanged is set.
                dObj.updateRow(r);
            } else {
                isChanged = true;
                Row r = new Row(tableName);
                r.set("PRODUCT_ID", productId);
                r.set("FEATURE_NAME", featureName);
                if (isEnabled != null) {
                    r.set("IS_ENABLED", isEnabled);
                }
                if (dbSyncModuleName != null) {
                    r.set("DB_SYNC_MODULE_NAME", dbSyncModuleName);
                }
                if (isDBSyncEnabled != null) {
                    r.set("IS_DB_SYNC_ENABLED", isDBSyncEnabled);
                }
                dObj.addRow(r);
            }

            if (isChanged) {
                // In an active cluster the other nodes are told to drop their cached features. The
                // local cache is cleared after the write, so the next read loads the new values.
                if (ClusterUtil.isClusteringEnabledAndActive()) {
                    ClusterWideChangeHandler.resetProductFeatures();
                }
                CommonUtil.getPersistence(flag).update(dObj);
                productFeatures = null;
            }
        }
        catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
    }
    
    public static void addFeatureAudit(String featureName, JSONObject auditValue) {
        addFeatureAudit(CommonUtil.getProductId(), featureName, auditValue);
    }
    
    /**
     * Keeps one audit value per product and feature and replaces any earlier one. The JSONObject
     * is set on the row as it is, and getFeatureAudit later reads it back as a string. Failures
     * log only the exception message.
     */
    public static void addFeatureAudit(Long productId,String featureName, JSONObject auditValue) {
        try {
            Criteria cri = new Criteria(Column.getColumn(ADSFEATUREAUDITTABLE, "PRODUCT_ID"), productId, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn(ADSFEATUREAUDITTABLE, "FEATURE_NAME"), featureName, QueryConstants.EQUAL, false));
            DataObject dO = CommonUtil.getPersistence().get(ADSFEATUREAUDITTABLE, cri);
            // getRow gives null when no row matches, and that decides between insert and update.
            Row r = dO.getRow(ADSFEATUREAUDITTABLE);
            if (r == null) {
                r = new Row(ADSFEATUREAUDITTABLE);
                r.set("PRODUCT_ID", productId);
                r.set("FEATURE_NAME", featureName);
                r.set("AUDIT_VALUE", auditValue);
                dO.addRow(r);
            } else {
                r.set("AUDIT_VALUE", auditValue);
                dO.updateRow(r);
            }
            CommonUtil.getPersistence().update(dO);
        } catch(Exception e) {
            out.log(Level.INFO,"",e.getMessage());
        }
    }
    
    public static JSONObject getFeatureAudit(String featureName) {
        return getFeatureAudit(CommonUtil.getProductId(), featureName);
    }
    
    /**
     * Returns the stored audit parsed into a JSONObject, or an empty object when none exists. If
     * several rows match, the last one read is kept.
     */
    public static JSONObject getFeatureAudit(Long productId, String featureName) {
        JSONObject auditData = new JSONObject();
        try {
            Criteria cri = new Criteria(Column.getColumn(ADSFEATUREAUDITTABLE, "PRODUCT_ID"), productId, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn(ADSFEATUREAUDITTABLE, "FEATURE_NAME"), featureName, QueryConstants.EQUAL, false));
            DataObject dO = CommonUtil.getPersistence().get(ADSFEATUREAUDITTABLE, cri);
            Iterator it = dO.getRows(ADSFEATUREAUDITTABLE);
            while(it.hasNext()) {
                Row r = (Row)it.next();
                auditData = new JSONObject((String)r.get("AUDIT_VALUE"));
            }
        } catch(Exception e) {
            out.log(Level.INFO,"",e.getMessage());
        }
        return auditData;
    }
    
    
    /**
     * Collects one feature's audits across products, keyed by product tag name. The values are
     * JSON strings, not objects. If two products share a tag name, only the later one is kept.
     */
    public static JSONObject getAllFeatureAudit(String featureName) {
        JSONObject auditData = new JSONObject();
        try {
            Criteria cri = new Criteria(Column.getColumn(ADSFEATUREAUDITTABLE, "FEATURE_NAME"), featureName, QueryConstants.EQUAL, false);
            DataObject dO = CommonUtil.getPersistence().get(ADSFEATUREAUDITTABLE, cri);
            Iterator it = dO.getRows(ADSFEATUREAUDITTABLE);
            while(it.hasNext()) {
                Row r = (Row)it.next();
            	String productTagName = CommonUtil.getProductTagName((Long)r.get("PRODUCT_ID"));
                JSONObject audit = new JSONObject((String)r.get("AUDIT_VALUE"));
                auditData.put(productTagName, audit.toString());
            }
        } catch(Exception e) {
            out.log(Level.INFO,"",e.getMessage());
        }
        return auditData;
    }

    
    public static boolean getProductFeatureStatus(String featureName) {
        return getProductFeatureStatus(CommonUtil.getProductId(), featureName);

    }
    
    /**
     * Returns "" when no row exists or an error occurs, null when the row has no ADDITONAL_PARAMS,
     * and otherwise the stored string.
     */
    public static String getProductFeatureParams(Long productId, String featureName) {
    	 String params = "";
    	 try {
             Criteria c = new Criteria(Column.getColumn(PRODUCTFEATURETABLE, "FEATURE_NAME"), featureName, QueryConstants.EQUAL);
             c = c.and(new Criteria(Column.getColumn(PRODUCTFEATURETABLE, "PRODUCT_ID"), productId, QueryConstants.EQUAL));
             DataObject dataObject = CommonUtil.getPersistence().get(PRODUCTFEATURETABLE, c);
             if (!dataObject.isEmpty()) {
                 Row row = dataObject.getFirstRow(PRODUCTFEATURETABLE);
                 params = row.get("ADDITONAL_PARAMS") != null ? (String)row.get("ADDITONAL_PARAMS") : null;
             }
         } catch(Exception e) {
             out.log(Level.INFO, "Error in getting ProductFeatures : "+e.getMessage());
         }
         return params;	
    }
    /**
     * Reads ADSProductFeatureConfig, not the cached ADSFeatures data. It returns false when no row
     * exists or on any error. A null IS_ENABLED also gives false, because unboxing it throws and
     * the exception is caught.
     */
    public static boolean getProductFeatureStatus(Long productId,String featureName) {
        boolean isEnabled = Boolean.FALSE;
        try {
            Criteria c = new Criteria(Column.getColumn(PRODUCTFEATURETABLE, "FEATURE_NAME"), featureName, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn(PRODUCTFEATURETABLE, "PRODUCT_ID"), productId, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get(PRODUCTFEATURETABLE, c);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow(PRODUCTFEATURETABLE);
                isEnabled = (Boolean) row.get("IS_ENABLED");
            }
        } catch(Exception e) {
            out.log(Level.INFO, "Error in getting ProductFeatures : "+e.getMessage());
        }
        return isEnabled;
    }
    
    /**
     * Passes null params, which the upsert writes, so this overload clears any stored
     * ADDITONAL_PARAMS.
     */
    public static void setProductFeatureStatus(String featureName,boolean status) {
    	setProductFeatureStatus(featureName, status, null, CommonUtil.getProductId());
    }
    
    public static void setProductFeatureStatus(String featureName,boolean status, String params) {
    	setProductFeatureStatus(featureName, status, params,CommonUtil.getProductId());
    }
    
    /**
     * Inserts or updates the config row and always overwrites both IS_ENABLED and
     * ADDITONAL_PARAMS. productFeatures is left as it is, since that cache holds only ADSFeatures.
     * Failures are logged without the exception.
     */
    public static void setProductFeatureStatus(String featureName,boolean status, String params, Long productId) {
        try {
            Criteria crit = new Criteria(Column.getColumn(PRODUCTFEATURETABLE, "FEATURE_NAME"), featureName, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(PRODUCTFEATURETABLE, "PRODUCT_ID"), productId, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get(PRODUCTFEATURETABLE, crit);
            if(!dataObject.isEmpty()) {
                Row r = dataObject.getRow(PRODUCTFEATURETABLE);
                r.set("IS_ENABLED",status);
                r.set("ADDITONAL_PARAMS",params);
                dataObject.updateRow(r);
                CommonUtil.getPersistence().update(dataObject);
            } else {
                dataObject = CommonUtil.getPersistence().constructDataObject();
                Row row = new Row(PRODUCTFEATURETABLE);
                row.set("PRODUCT_ID",productId);
                row.set("FEATURE_NAME",featureName);
                row.set("IS_ENABLED",status);
                row.set("ADDITONAL_PARAMS",params);
                dataObject.addRow(row);
                CommonUtil.getPersistence().add(dataObject);
            }
        } catch(Exception e) {
            out.log(Level.INFO,"Error in Setting ProductFeature");
        }
    }
    
    /**
     * Clears only this node's cache, and the next lookup rebuilds it from the database.
     */
    public static void resetProductFeatures() {
        productFeatures = null;
    }

    /**
     * Returns false for an unknown feature, a missing IS_ENABLED (null columns are never cached)
     * or any error.
     */
    public static boolean isFeatureEnabled(Long productId, String featureName) {
        try {
            JSONObject featureDetail = FeatureUtil.getFeatureDetails(productId, featureName);
            if (!featureDetail.has("IS_ENABLED")) {
                return false;
            }
            return featureDetail.getBoolean("IS_ENABLED");
        } catch(Exception e) {
            out.log(Level.INFO, "", e);
            return false;
        }
    }
    
    public static boolean isFeatureEnabled(String featureName) {
        return isFeatureEnabled(CommonUtil.getProductId(), featureName);
    }
}
