/*
 * Defines the scope values and the pre/post-processing component type that CacheHandler passes to
 * its adapter.
 */
package com.calvodex.ads.fw.common.cache;

public class CacheMetaData {
    public interface CacheComponent {
        Object preProcessData(Object data);

        Object postProcessData(Object data);
    }

    public enum CacheScope {
        APP_ACCOUNT,
        USER_ACCOUNT,
        GLOBAL
    }
}
