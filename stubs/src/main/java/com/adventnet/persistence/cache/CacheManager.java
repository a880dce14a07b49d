// Stand-in for the host's persistence layer: holds the cache repository in use.
package com.adventnet.persistence.cache;

public final class CacheManager {

    private static CacheRepository repository = new CacheRepositoryImpl();

    private CacheManager() {
    }

    public static synchronized CacheRepository getCacheRepository() {
        return repository;
    }

    public static synchronized void setCacheRepository(CacheRepository cacheRepository) {
        repository = cacheRepository;
    }
}
