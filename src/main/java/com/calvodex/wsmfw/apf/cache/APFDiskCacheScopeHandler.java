/*
 * Answers disk-cache scope lookups by forwarding to a provider chosen once, at class load, by
 * product type: the SAS provider for SAS and the on-premise one otherwise.
 */
package com.calvodex.wsmfw.apf.cache;

import com.calvodex.wsmfw.apf.producthook.APFProductImplHandler;
import com.calvodex.wsmfw.apf.producthook.APFProductType;

public class APFDiskCacheScopeHandler implements APFDiskCacheScopProvider {

    private static final APFDiskCacheScopProvider DISK_CACHE_SCOP_PROVIDER = getInstance();

    @Override
    public String getScope(APFDiskCacheScope scope) {
        return DISK_CACHE_SCOP_PROVIDER.getScope(scope);
    }

    /**
     * Instantiates the provider by class name through its no-arg constructor. Any failure becomes
     * a RuntimeException, which in this static initialiser makes the class fail to load.
     */
    private static APFDiskCacheScopProvider getInstance() {
        try {
            APFProductType moduleType = APFProductImplHandler.getProductType();

            Class<?> clazz = (moduleType == APFProductType.SAS)
                    ? Class.forName("com.calvodex.wsmfw.apf.cache.sas.APFSasDiskCacheScopeProvider")
                    : Class.forName("com.calvodex.wsmfw.apf.cache.onpremise.APFOnPremDiskCacheScopeProvider");

            return (APFDiskCacheScopProvider) clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Failed to create instance object for APFDiskCacheScopProvider", e);
        }
    }
}
