package com.calvodex.ads.fw.common.product;

import java.util.Locale;

/**
 * Product-specific hooks for locale, demo mode and message translation. Implementations are
 * supplied elsewhere, so callers rely only on these signatures.
 */
public interface ProductAdapter {
    /**
     * Returns the default Locale
     *
     * @return default Locale
     * @throws Exception any exception
     */
    public Locale getDefaultLocale(boolean asLocale) throws Exception;

    /**
     * Returns server mode
     *
     * @return true if demo mode else false
     */

    public boolean isDemo();


    /**
     * Returns translated Message based on keys and regional bundle
     * @param key key to be translated
     * @param bundle bundle for translation
     * @param locale locale corresponding to the bundle
     * @return translated value
     * @throws Exception
     */
    public String getTranslatedText(String key,String bundle,Locale locale) throws Exception;



}
