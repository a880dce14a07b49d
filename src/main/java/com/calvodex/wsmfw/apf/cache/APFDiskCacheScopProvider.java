/*
 * Binds the ScopeProvider contract to APFDiskCacheScope values.
 */
package com.calvodex.wsmfw.apf.cache;

import com.calvodex.wsm.cache.core.scope.ScopeProvider;

public interface APFDiskCacheScopProvider extends ScopeProvider<APFDiskCacheScope> {
}
