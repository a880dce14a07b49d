/*
 * Static wrappers that forward string and list cache operations to the cache storage
 * implementation registered in the ObjectFactory, fetching it through getCacheStorageImpl on every
 * call. Every other method catches any exception, logs it and returns a fallback value instead of
 * failing: null for put and the reads, 0 for a length, false for containsKey, and nothing for
 * putList and the removals. A null or zero result therefore cannot tell a missing key apart from a
 * cache failure.
 */
package com.calvodex.wsmfw.apf.acf.util.storage;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.acf.interfaces.storage.APFCacheStorageInterface;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFCacheStorageUtil {

    private static final Logger LOGGER = Logger.getLogger(APFCacheStorageUtil.class.getName());

    /**
     * To get an instance of APFCacheStorageInterface object
     *
     * @return APFCacheStorageInterface object
     * @throws Exception
     */
    public static APFCacheStorageInterface getCacheStorageImpl() throws Exception {
        // Exceptions from the lookup or the cast propagate from here, and the wrappers below catch
        // them.
        return (APFCacheStorageInterface) ObjectFactory.getInstance().getImpl("APF_CACHE_STORAGE_IMPL");
    }

    /**
     * To put a data in cache memory
     *
     * @param key  - Key
     * @param data - Data
     * @return value returned by the cache
     */
    public static String put(final String key, final String data) {
        try {
            final APFCacheStorageInterface cacheStorageImpl = getCacheStorageImpl();
            return cacheStorageImpl.put(key, data);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred putting data :: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * To get a data from cache memory
     *
     * @param key - Key
     * @return Available data from cache
     */
    public static String get(final String key) {
        try {
            final APFCacheStorageInterface cacheStorageImpl = getCacheStorageImpl();
            return cacheStorageImpl.get(key);
        } catch (Exception e) {
            // A failed get is logged only at FINE, so under the default logging level it stays out
            // of the logs, unlike every other failure here, which is SEVERE.
            LOGGER.log(Level.FINE, "Exception occurred getting data :: " + e.getMessage(), e);
            return null;
        }
    }

    public static void putList(final String key, final List<Object> data) {
        try {
            final APFCacheStorageInterface cacheStorageImpl = getCacheStorageImpl();
            // A failure is logged and swallowed, so the caller cannot learn that the list was not
            // stored.
            cacheStorageImpl.putList(key, data);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in putList :: " + e.getMessage(), e);
        }
    }

    public static List<Object> getList(final String key) {
        try {
            final APFCacheStorageInterface cacheStorageImpl = getCacheStorageImpl();
            return cacheStorageImpl.getList(key);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in getList :: " + e.getMessage(), e);
            return null;
        }
    }

    public static List<Object> getList(final String key, final long startRange, final long endRange) {
        try {
            final APFCacheStorageInterface cacheStorageImpl = getCacheStorageImpl();
            // The start and end values pass through unchanged, and the implementation decides what
            // they mean and whether they are inclusive.
            return cacheStorageImpl.getList(key, startRange, endRange);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in getList with range :: " + e.getMessage(), e);
            return null;
        }
    }

    public static long getListLength(final String key) {
        try {
            final APFCacheStorageInterface cacheStorageImpl = getCacheStorageImpl();
            return cacheStorageImpl.getListLength(key);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in getListLength :: " + e.getMessage(), e);
            // Zero is also what an empty list gives, so a failure looks the same as an empty list.
            return 0;
        }
    }

    /**
     * To remove a key from cache
     *
     * @param key - key
     */
    public static void remove(final String key) {
        try {
            final APFCacheStorageInterface cacheStorageImpl = getCacheStorageImpl();
            cacheStorageImpl.remove(key);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred removing Key :: " + e.getMessage(), e);
        }
    }

    public static void removeKeys(final String[] key) {
        try {
            final APFCacheStorageInterface cacheStorageImpl = getCacheStorageImpl();
            // The whole array goes to the implementation in one call, so a failure leaves no
            // record of which keys were removed.
            cacheStorageImpl.removeKeys(key);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred removing Keys :: " + e.getMessage(), e);
        }
    }

    public static boolean containsKey(final String key) {
        try {
            final APFCacheStorageInterface cacheStorageImpl = getCacheStorageImpl();
            return cacheStorageImpl.containsKey(key);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred removing Keys :: " + e.getMessage(), e);
        }
        // This line is reached only when the lookup throws, so false means either that the key is
        // absent or that the lookup failed.
        return false;
    }
}
