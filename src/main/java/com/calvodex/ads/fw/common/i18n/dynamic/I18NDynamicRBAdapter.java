/*
 * Declares the contract for a pluggable source of locale-specific resource bundles: listing bundle
 * paths, loading a bundle over a fallback, and invalidating loaded ones.
 */
package com.calvodex.ads.fw.common.i18n.dynamic;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import java.util.ArrayList;
import java.util.Locale;

public abstract class I18NDynamicRBAdapter
{

    public abstract ArrayList<String> getResourceBundlePaths (Locale locale) throws Exception;

    public abstract ADSResourceBundle getBundle (Locale locale, ADSResourceBundle defaultRB) throws Exception;

    public abstract void invalidateLoadedRB () throws Exception;
}
