package com.calvodex.o365.server.cache;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.o365.server.cache.CacheUtil.CacheType;
import com.calvodex.o365.server.cache.objects.AbstractCacheObject;

import java.sql.Connection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Factory class for building CacheSpace.
 */
public class CacheFactory {

    private static Logger logger = Logger.getLogger("O365Logger");

    private String name;                        /** name of the cache */
    private String keyField;                    /** which field of database is to be used as key */
    private SelectQuery query = null;           /** query whose result will be used to build CacheSpace */
    private Builder builder = null;             /** builder that will construct cache objects */
    private boolean hardBuild = false;          /** flag used to check if existing CacheSpace is to be modified or removed */
    private CacheType cacheType,                /** retains underlying cache type : whether it is indexed disk cache or not  */
                      cacheTypeDetail;          /** retains the cache type details (like for what cache it is being used) */
    private CacheSpace.CacheConfiguration cacheConfiguration; /** holds cache configuration for new or existing caches */

    /** Initializes cache factory. */
    public CacheFactory(String cacheName) {
        this.name = cacheName;
    }

    /** Creates different cache space instance according to the cachetype. */
    public static CacheSpace makeNewCacheSpace(String name, CacheType type,
                                               CacheSpace.CacheConfiguration cacheConfiguration) throws Exception {
        // A null configuration falls back to the defaults: 100 entries in heap and 1024 MB.
        if (cacheConfiguration == null) {
            cacheConfiguration = CacheSpace.getDefaultCacheConfiguration();
        }
        switch (type) {
            case INDEXED_DISK_CACHESPACE:
                return new IndexedDiskCache(name, cacheConfiguration);
            // Only the indexed disk cache is supported; any other type yields null, and build()
            // then fails at setVersion.
            default:
                return null;
        }
    }

    /** Accepts the query whose result builds the cache. */
    protected CacheFactory query(SelectQuery query) {
        this.query = query;
        return this;
    }

    /** Accepts the builder for building cache objects. */
    protected CacheFactory objectBuilder(Builder builder) {
        this.builder = builder;
        return this;
    }

    /** Sets the underlying cache space type for the current factory. */
    protected CacheFactory cacheType(CacheType cacheType) {
        this.cacheType = cacheType;
        return this;
    }

    /** Sets cache type details. */
    protected CacheFactory cacheTypeDetail(CacheType cacheTypeDetail){
        this.cacheTypeDetail = cacheTypeDetail;
        return this;
    }

    /** Sets whether the cache should be rebuilt.*/
    protected CacheFactory setHardBuild(boolean hardBuild) {
        this.hardBuild = hardBuild;
        return this;
    }

    /** Sets the key field. */
    protected CacheFactory setKeyField(String keyField) {
        this.keyField = keyField;
        return this;
    }

    /** Returns the key field. */
    protected String getKeyField() {
        return keyField;
    }

    /**
     * Sets cache configuration
     * */
    protected CacheFactory withCacheConfiguration(CacheSpace.CacheConfiguration cacheConfiguration) {
        this.cacheConfiguration = cacheConfiguration;
        return this;
    }

    /**
     * Returns the built cache space, reusing or rebuilding an existing one. */
    protected CacheSpace build() throws Exception{
        CacheSpace cacheSpace = null;
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        try (Connection connection = relationalAPI.getConnection();
             DataSet ds = relationalAPI.executeQuery(query, connection)) {

            /** building new cache if CacheSpace does not exist, else plugging it to old one */
            if (CacheUtil.isCacheSpacePresent(name)) {
                if (hardBuild) {
                    // Destroy before remaking, so the new space does not register under a name
                    // still in use.
                    CacheUtil.destroyCacheSpace(name);
                    cacheSpace = makeNewCacheSpace(name, cacheType, cacheConfiguration);
                } else {
                    cacheSpace = (CacheSpace) CacheUtil.getCacheProvider(cacheTypeDetail, name);
                }
            } else {
                cacheSpace = makeNewCacheSpace(name, cacheType, cacheConfiguration);
            }

            // cacheConfiguration must be set before build(), because it is dereferenced here even
            // though makeNewCacheSpace tolerates null.
            cacheSpace.setVersion(cacheConfiguration.getVersion());
            /** state of the cache space while its objects are being cached */
            cacheSpace.setState(2);

            // The space is published while still in state 2, so readers can see it before filling
            // ends.
            CacheUtil.setCacheSpaceMap(name, cacheSpace);

            long cachingStartedAt = System.currentTimeMillis();
            int cachedObjectCount = 0;

            //iterating over each record
            if (cacheTypeDetail.equals(CacheType.RECIPIENTS_CACHE) || cacheTypeDetail.equals(CacheType.USER_CACHE)) {
                while (ds.next()) {
                    cachedObjectCount++;

                    /** for existing object, modifying it else creating new object */
                    AbstractCacheObject abstractCacheObject = ((IndexedDiskCache) cacheSpace).get(ds.getAsString(getKeyField()));
                    // An existing object is updated in place, so reruns without a hard build do
                    // not create duplicates.
                    if (abstractCacheObject != null) {
                        builder.modifyObject(ds, abstractCacheObject, cacheSpace);
                    } else {
                        builder.makeObject(ds, cacheSpace);
                    }
                }
            }
            long cachingEndedAt = System.currentTimeMillis();
            /** state of the cache space once caching is done */
            cacheSpace.setState(1);
            // The elapsed time is in milliseconds.
            logger.log(Level.INFO,cachedObjectCount + " "+ ( cacheTypeDetail.equals(CacheType.USER_CACHE)? "User": cacheTypeDetail.equals(CacheType.RECIPIENTS_CACHE)? "Recipient": cacheTypeDetail.toString()) +" object(s) cached in " + (cachingEndedAt - cachingStartedAt));
            return cacheSpace;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while building cache", e);
            throw new Exception("CACHE_BUILD_FAILED");
        }
    }

    /**
     * The builder class used to build cache objects during {@link #build} method call.
     * Override this class to implement your own builder.
     */
    public static abstract class Builder {
        /**
         * Left for subclasses to use; build() itself never reads these lists.
         */
        List<String> fields;
        List<String> indexedFields;

        /** Builds objects using db query. */
        protected abstract AbstractCacheObject makeObject(DataSet row, Cache cache) throws Exception;

        /** Modifies old objects using db query. */
        protected abstract void modifyObject(DataSet resultSet, AbstractCacheObject cacheObject, Cache cache) throws Exception;

        Builder(List<String> fields, List<String> indexedFields) {
            this.fields = fields;
            this.indexedFields = indexedFields;
        }
    }
}
