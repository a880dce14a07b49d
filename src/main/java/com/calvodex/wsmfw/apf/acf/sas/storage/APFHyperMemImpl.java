/*
 * Stores and reads strings and lists in the shared cache. Every method forwards to CacheHandler
 * with the APP_ACCOUNT scope and the HYPERMEM component, so all keys and lists share that one
 * namespace. The two write paths, put and putList, pass the same fixed expiry of 60*60*12 = 43200.
 * get is the only method that catches exceptions; the others pass on whatever CacheHandler throws.
 * Apart from the logger there is no state here.
 */
package com.calvodex.wsmfw.apf.acf.sas.storage;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.cache.CacheMetaData;
import com.calvodex.ads.fw.sas.cache.component.SaSCacheComponent;
import com.calvodex.wsmfw.apf.acf.interfaces.storage.APFCacheStorageInterface;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFHyperMemImpl implements APFCacheStorageInterface {
    private static final Logger LOGGER = Logger.getLogger(APFHyperMemImpl.class.getName());
    @Override
    public  String put(String key, String value){
        // The (long) cast applies to the first 60, so the multiplication runs in long and yields
        // 43200L.
        return CacheHandler.put(CacheMetaData.CacheScope.APP_ACCOUNT,key, value,(long) 60 * 60 * 12, SaSCacheComponent.HYPERMEM).toString();
    }
    @Override
    public  String get(String key){
        // Stays null both on a cache miss and when the lookup throws, so callers cannot tell the
        // two apart from the return value alone.
        String data = null;
        try {
            Object cachedData = CacheHandler.get(CacheMetaData.CacheScope.APP_ACCOUNT,key, SaSCacheComponent.HYPERMEM);
            if (cachedData != null) {
                data = cachedData.toString();
            }else{
                // Logged at FINE only, so ordinary misses do not flood the log.
                LOGGER.log(Level.FINE, "Cache returned null for key: "+key);
            }
        }catch (Exception e){
            // The exception is logged and swallowed rather than rethrown, and the method still
            // returns null.
            LOGGER.log(Level.SEVERE, "Error While getting data from HyperMem :: "+e.getMessage(),e);
        }
        return data;
    }
    @Override
    public  void remove(String key){
        CacheHandler.removeCache(CacheMetaData.CacheScope.APP_ACCOUNT,key, SaSCacheComponent.HYPERMEM);
    }
    @Override
    public  void putList(String name, List<Object> data){
        // Appends to any list already stored under the name rather than replacing it.
        CacheHandler.appendToList(CacheMetaData.CacheScope.APP_ACCOUNT,name,data,(long) 60*60*12,false, SaSCacheComponent.HYPERMEM);
    }
    @Override
    public  List<Object> getList(String name){
        return CacheHandler.retrieveFromList(CacheMetaData.CacheScope.APP_ACCOUNT,name,false, SaSCacheComponent.HYPERMEM);
    }
    @Override
    public  List<Object> getList(String key,long startIndex, long endIndex){
        // The two bounds are passed through unchanged; this code does no range check.
        return CacheHandler.retrieveFromList(CacheMetaData.CacheScope.APP_ACCOUNT,key,startIndex,endIndex,false, SaSCacheComponent.HYPERMEM);
    }
    @Override
    public  long getListLength(String key) {
        return CacheHandler.getListLength(CacheMetaData.CacheScope.APP_ACCOUNT,key, SaSCacheComponent.HYPERMEM);
    }

    @Override
    public  void removeKeys(String[] keys){
        // Removes all the given keys in one call.
        CacheHandler.removeCache(CacheMetaData.CacheScope.APP_ACCOUNT,keys, SaSCacheComponent.HYPERMEM);
    }

    @Override
    public boolean containsKey(String key) {
        return CacheHandler.containsKey(CacheMetaData.CacheScope.APP_ACCOUNT,key, SaSCacheComponent.HYPERMEM);
    }

}
