package com.calvodex.wsmfw.apf.cache;

/**
 * Enum holding available cache components
 */
public enum APFCacheComponent {
    HYPERMEM,
    REDIS
}
