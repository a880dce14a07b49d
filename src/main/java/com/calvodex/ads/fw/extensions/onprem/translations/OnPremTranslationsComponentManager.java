/*
 * On-premises translations adapter whose cache-invalidation hooks both do nothing, so invalidation
 * requests routed here leave every cache untouched.
 */
package com.calvodex.ads.fw.extensions.onprem.translations;

import com.calvodex.ads.fw.extensions.common.component.translations.TranslationsComponentAdapter;

public class OnPremTranslationsComponentManager extends TranslationsComponentAdapter {
    @Override
    public void invalidateUserInstalledExtensionCache() throws Exception {
        return;
    }

    @Override
    public void invalidateExtensionCache(boolean isPrivatePublish) throws Exception {
    }
}
