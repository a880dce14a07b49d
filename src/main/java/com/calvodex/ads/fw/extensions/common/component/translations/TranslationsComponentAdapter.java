/*
 * Abstract hooks, resolved by the translations manager, that clear translation caches after
 * installs or published reviews.
 */
package com.calvodex.ads.fw.extensions.common.component.translations;

public abstract class TranslationsComponentAdapter {
    public abstract void invalidateUserInstalledExtensionCache() throws Exception;

    public abstract void invalidateExtensionCache(boolean isMarketPlacePublish) throws Exception;
}
