package com.calvodex.ads.fw.sas.cache.component;

import com.calvodex.ads.fw.common.cache.CacheMetaData;

/**
 * The stores of the cloud edition's cache: HYPERMEM (in-memory store) and REDIS. Values are kept
 * as they are given in both.
 */
public enum SaSCacheComponent implements CacheMetaData.CacheComponent {
    HYPERMEM,
    REDIS;

    /**
     * Neither store needs conversion; the same object goes in and comes out.
     */
    @Override
    public Object preProcessData(Object data) {
        return data;
    }

    @Override
    public Object postProcessData(Object data) {
        return data;
    }
}
