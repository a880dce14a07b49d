package com.calvodex.wsmfw.apf.cache;

/**
 * Enum listing the scopes for the disk cache
 */
public enum APFDiskCacheScope {
    GLOBAL,
    APP_ACCOUNT,
    USER_ACCOUNT
}
