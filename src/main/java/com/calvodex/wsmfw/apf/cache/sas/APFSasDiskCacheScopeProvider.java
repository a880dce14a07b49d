/*
 * Resolves a disk-cache scope to a String from the current thread's context. GLOBAL gives the
 * empty string, USER_ACCOUNT gives the current zuid, and any other scope gives the current zaaid,
 * all read from ADSSaSThreadLocal.
 */
package com.calvodex.wsmfw.apf.cache.sas;

import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.cache.APFDiskCacheScopProvider;
import com.calvodex.wsmfw.apf.cache.APFDiskCacheScope;

public class APFSasDiskCacheScopeProvider implements APFDiskCacheScopProvider {
    @Override
    public String getScope(APFDiskCacheScope scope) {
        // Both ids come from ADSSaSThreadLocal, so the result depends on the calling thread.
        return scope.equals(APFDiskCacheScope.GLOBAL) ? "" : scope.equals(APFDiskCacheScope.USER_ACCOUNT) ?
                ADSSaSThreadLocal.getCurrentZuid().toString() :
                ADSSaSThreadLocal.getCurrentZaaid();
    }
}
