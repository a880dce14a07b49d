/*
 * Lazily creates, and then shares, one ThreatStore and one DataStore whose classes ObjectFactory
 * resolves from the keys THREAT_STORE_IMPL_CLASS and THREAT_DATA_STORE_IMPL_CLASS. Each getter
 * reads the volatile Optional first, then a failure flag, and only then locks on the class and
 * checks both again, so concurrent first callers create at most one instance. A failed creation is
 * logged and remembered: from then on the getter returns an empty Optional without trying again,
 * so callers must handle absence.
 */
package com.calvodex.ads.fw.common.threat.data;

import com.calvodex.ads.fw.common.threat.util.Optional;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StoreFacade
{
    /**
     * Returns the shared ThreatStore or an empty Optional; if the configured object is not a
     * ThreatStore, the cast throws inside the try and counts as a failed creation.
     */
    public static Optional<ThreatStore<String, Long, Long>> getThreatStore()
    {
        if (StoreFacade.threatStore.isPresent())
        {
            return StoreFacade.threatStore;
        }
        if (StoreFacade.THREAT_STORE_CREATION_FAILED.get())
        {
            return StoreFacade.threatStore;
        }
        synchronized (StoreFacade.class)
        {
            // Second check under the lock, because another thread may have created the store or
            // failed while this one waited.
            if (!StoreFacade.threatStore.isPresent())
            {
                if (!StoreFacade.THREAT_STORE_CREATION_FAILED.get())
                {
                    try
                    {
                        StoreFacade.threatStore = Optional.of((ThreatStore<String, Long, Long>) ObjectFactory.getInstance().getImpl("THREAT_STORE_IMPL_CLASS"));
                    }
                    catch (Exception e)
                    {
                        // The flag is set before logging, so later callers leave through the fast
                        // path without locking.
                        StoreFacade.THREAT_STORE_CREATION_FAILED.set(true);
                        StoreFacade.LOGGER.log(Level.SEVERE, "Failed to create ThreatStore", e);
                    }
                }
            }
        }
        return StoreFacade.threatStore;
    }
    
    public static Optional<DataStore> getDataStore()
    {
        if (StoreFacade.dataStore.isPresent())
        {
            return StoreFacade.dataStore;
        }
        if (StoreFacade.DATA_STORE_CREATION_FAILED.get())
        {
            return StoreFacade.dataStore;
        }
        synchronized (StoreFacade.class)
        {
            if (!StoreFacade.dataStore.isPresent())
            {
                if (!StoreFacade.DATA_STORE_CREATION_FAILED.get())
                {
                    try
                    {
                        StoreFacade.dataStore = Optional.of((DataStore) ObjectFactory.getInstance().getImpl("THREAT_DATA_STORE_IMPL_CLASS"));
                    }
                    catch (Exception e)
                    {
                        StoreFacade.DATA_STORE_CREATION_FAILED.set(true);
                        StoreFacade.LOGGER.log(Level.SEVERE, "Failed to create DataStore", e);
                    }
                }
            }
        }
        return StoreFacade.dataStore;
    }
    
    private static final AtomicBoolean THREAT_STORE_CREATION_FAILED;
    private static volatile Optional<ThreatStore<String, Long, Long>> threatStore;
    private static final AtomicBoolean DATA_STORE_CREATION_FAILED;
    private static volatile Optional<DataStore> dataStore;
    private static final Logger LOGGER = Logger.getLogger(StoreFacade.class.getName());
    
    /**
     * Both stores start as empty Optionals and both failure flags start false.
     */
    static
    {
        THREAT_STORE_CREATION_FAILED = new AtomicBoolean(false);
        StoreFacade.threatStore = Optional.empty();
        DATA_STORE_CREATION_FAILED = new AtomicBoolean(false);
        StoreFacade.dataStore = Optional.empty();
    }
}
