/*
 * Gives the empty string as the disk-cache scope for every APFDiskCacheScope value.
 */
package com.calvodex.wsmfw.apf.cache.onpremise;

import com.calvodex.wsmfw.apf.cache.APFDiskCacheScopProvider;
import com.calvodex.wsmfw.apf.cache.APFDiskCacheScope;

public class APFOnPremDiskCacheScopeProvider implements APFDiskCacheScopProvider {
    @Override
    public String getScope(APFDiskCacheScope scope) {
        return "";
    }
}
