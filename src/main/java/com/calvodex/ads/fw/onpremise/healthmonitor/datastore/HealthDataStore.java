package com.calvodex.ads.fw.onpremise.healthmonitor.datastore;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.onpremise.healthmonitor.adapter.HealthDataProvider;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class HealthDataStore {

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    private static volatile HealthDataStore instance = null;

    /**
     * Keyed by product id; each value is that product's entry from the provider's response, read
     * by its id as a string key.
     */
    private Map<Long, JSONObject> productHealthDataMap;

    //Private constructor to make the singleton instance
    private HealthDataStore() {}
    
    public static HealthDataStore getInstance() {
        if(instance == null) {
            synchronized(HealthDataStore.class) {
                if(instance == null) {
                    instance = new HealthDataStore();
                    // The map is set inside the lock, before getInstance can hand the instance out
                    // through the fast path.
                    instance.productHealthDataMap = Collections.synchronizedMap(new HashMap<Long, JSONObject>());
                }
            }
        }
        return instance;
    }

    private void updateProductHealthData(Long productId, JSONObject healthData) {
        this.productHealthDataMap.put(productId, healthData);
    }

    /**
     * Returns the Health Data of the given productID if it contains that product else it will take the data 
     * and store it before returning the data to the user
     * 
     * If useCache = false then the health data for the given product/ all product (if productId = null)
     * is fetched again before constructing the JSONArray to return to user
     * else 
     * the health data present in the cache is used
     */
    public JSONArray getProductHealthData(Long productId, boolean... useCache) {
        JSONArray result = new JSONArray();
        try {
            // Refetches when a requested product is not cached, or when the caller passes useCache
            // false. With productId null and no flag, the cache is returned as is, even if empty.
            if((productId != null && !this.productHealthDataMap.containsKey(productId)) || (useCache.length > 0 && !useCache[0])) {
                repopulateProductHealthData(productId);
            }
            if(productId == null) {
                // Iterating a synchronizedMap's keySet is not locked by the map, so the loop holds
                // the map's lock while it reads the entries.
                synchronized(this.productHealthDataMap) {
                    for(Long pid : this.productHealthDataMap.keySet()) {
                        result.put(this.productHealthDataMap.get(pid));
                    }
                }
            }
            else {
                result.put(this.productHealthDataMap.get(productId));
            }
        }
        catch(Exception exception) {
            LOGGER.log(Level.SEVERE, "HealthDataStore.getProductHealthData() failed. " + exception);
        }
        // Never throws; on failure the caller gets whatever was collected, possibly an empty
        // array.
        return result;
    }

    private void clearProductHealthCache() {
        this.productHealthDataMap.clear();
    }

    public void repopulateProductHealthData(Long integratedProductId) {
        try {
            List<Long> productList;
            // A null id or an id that is no longer integrated wipes the whole cache and reloads
            // every integrated product, so removed products drop out.
            if(integratedProductId == null || !CommonUtil.isProductIntegrated(integratedProductId)) {
                clearProductHealthCache();
                productList = CommonUtil.getIntegratedProductDetailsID(CommonUtil.getProductName());
            }
            else {
                this.productHealthDataMap.remove(integratedProductId);
                productList = new ArrayList<>();
                productList.add(integratedProductId);
            }

            HealthDataProvider healthDataProvider = (HealthDataProvider) ObjectFactory.getInstance().getImpl("HEALTH_MONITOR_DATA_PROVIDER");
            JSONObject integratedProductsHealth = healthDataProvider.fetchHealthData(productList);

            for(int i=0; i<productList.size(); i++) {
                // getJSONObject throws if the provider omitted a product, which stops the loop;
                // products after it stay uncached until the next refresh.
                updateProductHealthData(productList.get(i), integratedProductsHealth.getJSONObject(String.valueOf(productList.get(i))));
            }
        }
        catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "HealthDataStore.repopulateProductHealthData() failed for productID-" + integratedProductId + " " + exception);
        }
    }

}
