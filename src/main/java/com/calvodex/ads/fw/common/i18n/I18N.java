/*
 * Hands out localized bundles for server, client-script and system messages, caching each by base
 * name and locale, or by property type and locale. The application instance comes from
 * getInstance, which reads its base names from product parameters; a separate system instance
 * takes its base name from a JVM property. When I18NUtil reports a custom bundle for a type,
 * lookups go through getBundle(Locale, String), which builds the bundle through I18NUtil, and
 * getJSONBundle turns such a bundle into a key-to-value JSON object. clearCache empties the
 * application instance's caches and the JDK bundle cache, so bundles are rebuilt on next use.
 */
package com.calvodex.ads.fw.common.i18n;

import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Caches bundles by "baseName_locale" or "propType_locale". The HashMap caches are guarded by
 * the instance lock, while the per-type caches use ConcurrentHashMap.
 */
public class I18N {
    /**
     * Volatile so that the unlocked first read in getInstance sees a fully configured instance.
     */
    private static volatile I18N i18n = null;
    /**
     * Read and written only while the class lock is held in getSystemInstance, so it does not need
     * to be volatile.
     */
    private static I18N systemI18n = null;

    /**
     * Keyed baseName + "_" + locale, for example "Messages_fr_CA"; a null base name gives
     * "null_fr_CA".
     */
    private HashMap<String, ADSResourceBundle> localeVsRb;
    /**
     * JSON copies of script bundles, keyed like localeVsRb; when a custom client bundle is in use,
     * the values are the same objects held in typejsonVsRb.
     */
    private HashMap<String, JSONObject> localeVsJSONObj;
    private HashMap<String, ADSResourceBundle> systemLocaleVsRb;
    /**
     * Keyed propType + "_" + locale, for example "SERVER_fr_CA".
     */
    private ConcurrentHashMap<String, ADSResourceBundle> typelocaleVsRb = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, JSONObject> typejsonVsRb = new ConcurrentHashMap<>();
    private String defaultBaseName = null;
    private String defaultJSBaseName = null;
    private String defaultSystemBaseName = null;
    private static final String RESOURCE_BUNDLE_NAME = "RESOURCE_BUNDLE_NAME";
    private static final String JS_RESOURCE_BUNDLE_NAME = "JS_RESOURCE_BUNDLE_NAME";
    public static final String PROP_TYPE_SERVER = "SERVER";
    public static final String PROP_TYPE_CLIENT = "CLIENT";
    private static final String PROP_TYPE_SYSTEM = "SYSTEM";

    private static final Logger LOGGER = Logger.getLogger(I18N.class.getName());

    {
        localeVsRb = new HashMap<String, ADSResourceBundle>();
        localeVsJSONObj = new HashMap<String, JSONObject>();
        systemLocaleVsRb = new HashMap<String, ADSResourceBundle>();
    }

    /**
     * Dynamic bundle handlers declared in i18n-config.xml, keyed "propType_module": module, handler
     * class and dynamic-handler-priority.
     */
    private final java.util.Map<String, org.json.JSONObject> handlerDetails = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * A second call with the same key replaces the earlier details.
     */
    public void setHandlerDetails(String key, org.json.JSONObject details) {
        handlerDetails.put(key, details);
    }

    /**
     * Double-checked lazy init. The field is volatile, and i18n is published only after the base
     * names are set, so no thread sees an instance before its default names are set.
     */
    public static I18N getInstance() throws Exception {
        if (i18n == null) {
            synchronized (I18N.class) {
                if (i18n == null) {
                    I18N instance = new I18N();
                    // If reading the product parameters throws, i18n stays null and the next call
                    // tries again.
                    JSONObject params = CommonUtil.getProductParamValue(CommonUtil.getProductId());
                    if (params.has(RESOURCE_BUNDLE_NAME)) {
                        instance.setDefaultBaseName(params.optString(RESOURCE_BUNDLE_NAME, null));
                    }
                    if (params.has(JS_RESOURCE_BUNDLE_NAME)) {
                        instance.setDefaultJSBaseName(params.optString(JS_RESOURCE_BUNDLE_NAME, null));
                    }
                    i18n = instance;
                }
            }
        }
        return i18n;
    }

    public static I18N getSystemInstance() throws Exception {
        // Unlike getInstance, it has no unlocked fast path; if the system property is unset, the
        // base name stays null.
        synchronized (I18N.class) {
            if (systemI18n == null) {
                systemI18n = new I18N();
                systemI18n.setDefaultSystemBaseName(System.getProperty("java.i18n.resource.system_baseName"));
            }
        }
        return systemI18n;

    }

    /**
     * A custom server bundle, when I18NUtil reports one, takes precedence over defaultBaseName;
     * both paths use I18NUtil's default locale.
     */
    public ADSResourceBundle getBundle() throws Exception {
        if (I18NUtil.hasCustomBundle(PROP_TYPE_SERVER)) {
            return getBundle(I18NUtil.getDefaultLocale(), PROP_TYPE_SERVER);
        } else {
            return this.getBundle(defaultBaseName, I18NUtil.getDefaultLocale());
        }
    }

    public ADSResourceBundle getBundle(Long userId) throws Exception {
        // Gets the locale for this id from the user adapter, then makes the same custom-or-default
        // choice as getBundle(Locale).
        Locale locale = UserHandler.getUserAdapter().getLocale(userId);
        return this.getBundle(locale);
    }

    public ADSResourceBundle getBundle(HttpServletRequest request) throws Exception {

        if (I18NUtil.hasCustomBundle(PROP_TYPE_SERVER)) {
            return getBundle(I18NUtil.getLocale(request), PROP_TYPE_SERVER);
        } else {
            return this.getBundle(defaultBaseName, I18NUtil.getLocale(request));
        }
    }

    public ADSResourceBundle getBundle(Locale locale) throws Exception {
        if (I18NUtil.hasCustomBundle(PROP_TYPE_SERVER)) {
            return getBundle(locale, PROP_TYPE_SERVER);
        } else {
            return this.getBundle(defaultBaseName, locale);
        }
    }

    public String getJSBundle(HttpServletRequest request) throws Exception {
        // The custom-client path skips the baseName cache and builds the string from the cached
        // JSON object on every call.
        if (I18NUtil.hasCustomBundle(PROP_TYPE_CLIENT)) {
            return getJSONBundle(I18NUtil.getLocale(request), PROP_TYPE_CLIENT).toString();
        }
        return this.getJSBundle(defaultJSBaseName, request);
    }

    /**
     * The cache check and fill run under the instance lock, so each baseName_locale pair is built
     * once. Without a custom client bundle, the JSON holds every key of the bundle and its parent,
     * each resolved through handleGetObject. If an exception stops the build before the put,
     * nothing is cached and the next call rebuilds the entry.
     */
    public synchronized String getJSBundle(String baseName, Locale locale) {
        JSONObject obj = new JSONObject();
        try {
            String bNVsLocale = baseName + "_" + locale;
            if (localeVsJSONObj.containsKey(bNVsLocale)) {
                obj = localeVsJSONObj.get(bNVsLocale);
            } else {
                ADSResourceBundle rb = null;
                if (I18NUtil.hasCustomBundle(PROP_TYPE_CLIENT)) {
                    obj = this.getJSONBundle(locale, PROP_TYPE_CLIENT);
                } else {
                    // Unlike getSystemBundle, the fallback locale here is I18NUtil's default, not
                    // the JVM default.
                    rb = new ADSResourceBundle(baseName, locale, I18NUtil.getDefaultLocale());
                    Enumeration keys = rb.getKeys();
                    while (keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();
                        obj.put(key, rb.getString(key));
                    }
                }
                localeVsJSONObj.put(bNVsLocale, obj);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting JS Bundle ", e);
        }
        return obj.toString();
    }

    public ADSResourceBundle getBundle(HttpServletRequest request, String propType) throws Exception {
        return getBundle(I18NUtil.getLocale(request), propType);
    }

    public ADSResourceBundle getBundle(String propType) throws Exception {
        return getBundle(I18NUtil.getDefaultLocale(), propType);
    }

    public ADSResourceBundle getBundle(Locale locale, String proptype) throws Exception {
        ADSResourceBundle rb = null;
        try {
            String typeVsLocale = proptype + "_" + locale;

            // computeIfAbsent stores nothing when getCustomBundle returns null, so a missing
            // custom bundle is looked up again on every call; an unchecked exception from it is
            // logged below and null is returned.
            rb = typelocaleVsRb.computeIfAbsent(typeVsLocale, adsResourceBundle -> I18NUtil.getCustomBundle(null, proptype, locale));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting bundle: ", e);
        }
        return rb;

    }


    /**
     * Synchronized because localeVsRb is a plain HashMap. With a custom server bundle, baseName is
     * used only in the key and the bundle comes from the per-type cache, so both caches hold the
     * same object.
     */
    public synchronized ADSResourceBundle getBundle(String baseName, Locale locale) throws Exception {
        ADSResourceBundle rb = null;
        try {
            String bNVsLocale = baseName + "_" + locale;
            if (localeVsRb.containsKey(bNVsLocale)) {
                rb = localeVsRb.get(bNVsLocale);
            } else {

                if (I18NUtil.hasCustomBundle(PROP_TYPE_SERVER)) {
                    rb = getBundle(locale, PROP_TYPE_SERVER);
                } else {

                    rb = new ADSResourceBundle(baseName, locale, I18NUtil.getDefaultLocale());
                }
                localeVsRb.put(bNVsLocale, rb);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting Bundle ", e);
        }
        return rb;

    }

    public JSONObject getJSONBundle(HttpServletRequest request, String propType) throws Exception {
        return getJSONBundle(I18NUtil.getLocale(request), propType);
    }

    public JSONObject getJSONBundle(String propType) throws Exception {
        return getJSONBundle(I18NUtil.getDefaultLocale(), propType);
    }

    public JSONObject getJSONBundle(Locale locale, String proptype) throws Exception {
        JSONObject obj = null;
        try {
            String jsonVsLocale = proptype + "_" + locale;
            // The mapping function cannot throw checked exceptions, so a getBundle failure is
            // wrapped in RuntimeException. It leaves computeIfAbsent without storing anything, is
            // logged below, and null is returned. getBundle touches typelocaleVsRb, a different
            // map from this one. A null bundle yields an empty JSON object, which is cached like
            // any other.
            obj = typejsonVsRb.computeIfAbsent(jsonVsLocale, jsonBundle -> {
                JSONObject jsonObject = new JSONObject();
                ADSResourceBundle adsResourceBundle = null;
                try {
                    adsResourceBundle = I18N.this.getBundle(locale, proptype);
                } catch (Exception e1) {
                    throw new RuntimeException(e1);
                }
                if (adsResourceBundle != null) {
                    Enumeration keys = adsResourceBundle.getKeys();
                    while (keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();
                        jsonObject.put(key, adsResourceBundle.getString(key));
                    }
                }
                return jsonObject;
            });

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting json bundle:", e);
        }
        return obj;
    }

    public void setDefaultBaseName(String baseName) throws Exception {
        defaultBaseName = baseName;
    }

    public void setDefaultJSBaseName(String baseName) throws Exception {
        defaultJSBaseName = baseName;
    }

    public void setDefaultSystemBaseName(String systemBaseName) throws Exception {
        defaultSystemBaseName = systemBaseName;
    }

    public String getDefaultSystemBaseName() throws Exception {
        return defaultSystemBaseName;
    }

    public ADSResourceBundle getBundle(String baseName, HttpServletRequest request) throws Exception {
        return getBundle(baseName, I18NUtil.getLocale(request));
    }

    public String getJSBundle(String baseName, HttpServletRequest request) throws Exception {
        return getJSBundle(baseName, I18NUtil.getLocale(request));
    }

    public ADSResourceBundle getSystemBundle() throws Exception {
        return getSystemBundle(defaultSystemBaseName, I18NUtil.getLocalizedSystemLocale());
    }

    public ADSResourceBundle getSystemBundle(HttpServletRequest request) throws Exception {
        return getSystemBundle(defaultSystemBaseName, I18NUtil.getLocale(request));
    }

    /**
     * Follows the same caching pattern as getBundle(String, Locale) but uses systemLocaleVsRb, and
     * for a language with no bundle it falls back to the JVM default locale.
     */
    public synchronized ADSResourceBundle getSystemBundle(String baseName, Locale locale) throws Exception {
        ADSResourceBundle rb = null;
        try {
            String sBNVsLocale = baseName + "_" + locale;
            if (systemLocaleVsRb.containsKey(sBNVsLocale)) {
                rb = systemLocaleVsRb.get(sBNVsLocale);
            } else {

                if (I18NUtil.hasCustomBundle(PROP_TYPE_SYSTEM)) {
                    rb = getBundle(locale, PROP_TYPE_SYSTEM);
                } else {

                    rb = new ADSResourceBundle(baseName, locale, Locale.getDefault());
                }
                systemLocaleVsRb.put(sBNVsLocale, rb);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting System Bundle ", e);
        }
        return rb;

    }

    /**
     * Clears only the instance from getInstance; the system instance keeps its entries. Before
     * getInstance has run, i18n is null, so synchronizing on it throws NullPointerException and
     * the method returns false.
     */
    public static boolean clearCache() {
        try {
            I18N i18nCache = i18n;
            // The HashMaps are cleared under the same lock the synchronized getters hold, so no
            // getter sees a half-cleared map; the concurrent maps need no lock.
            synchronized (i18nCache) {
                i18nCache.localeVsRb.clear();
                i18nCache.localeVsJSONObj.clear();
                i18nCache.systemLocaleVsRb.clear();
            }
            i18nCache.typelocaleVsRb.clear();
            i18nCache.typejsonVsRb.clear();
            // Clearing the JDK bundle cache too makes newly built ADSResourceBundles read the
            // property files again instead of reusing loaded bundles.
            ADSResourceBundle.clearCachedResults();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while clearing cache", e);
            return false;
        }
        return true;
    }
}
