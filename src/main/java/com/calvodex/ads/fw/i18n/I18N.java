package com.calvodex.ads.fw.i18n;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class I18N implements I18NInterface
{

    private static volatile I18N i18n = null;
    private static I18N systemI18n = null;
    private HashMap localeVsRb = new HashMap();
    private HashMap localeVsJSONObj = new HashMap();
    private HashMap systemLocaleVsRb = new HashMap();
    private HashMap typelocaleVsRb = new HashMap();
    private HashMap typejsonVsRb = new HashMap();
    private String defaultBaseName = null;
    private String defaultJSBaseName = null;
    private String defaultSystemBaseName = null;

    private static final String RESOURCE_BUNDLE_NAME = "RESOURCE_BUNDLE_NAME";
    private static final String JS_RESOURCE_BUNDLE_NAME = "JS_RESOURCE_BUNDLE_NAME";
    private static final String PROP_TYPE_SERVER = "SERVER";
    private static final String PROP_TYPE_CLIENT = "CLIENT";
    private static final String PROP_TYPE_SYSTEM = "SYSTEM";

    private static Logger out = Logger.getLogger("ADSLogger");

    public static synchronized I18N getInstance() throws Exception
    {
        // The lazy initialisation is synchronized, and the field is assigned only after the base
        // names are set, so no thread sees a half-initialised instance.
        if (i18n == null)
        {
            // If reading the product params throws, nothing is stored and the next call retries.
            I18N instance = new I18N();

            JSONObject params = CommonUtil.getProductParamValue(CommonUtil.getProductId());

            if(params.has(RESOURCE_BUNDLE_NAME))
            {
                instance.setDefaultBaseName(params.getString(RESOURCE_BUNDLE_NAME));
            }

            if(params.has(JS_RESOURCE_BUNDLE_NAME))
            {
                instance.setDefaultJSBaseName(params.getString(JS_RESOURCE_BUNDLE_NAME));
            }

            i18n = instance;
        }

        return i18n;
    }

    public static synchronized I18N getSystemInstance() throws Exception
    {
        if (systemI18n == null)
        {
            systemI18n = new I18N();
            // This reads the property once, at first use. Later changes to the property are not
            // seen.
            systemI18n.setDefaultSystemBaseName(System.getProperty("java.i18n.resource.system_baseName"));
        }

        return systemI18n;
    }

    /**
     * Method which gets the resource bundle based on the default locale.
     *
     * @return
     * @throws Exception
     */
    public ADSResourceBundle getBundle() throws Exception
    {
        // A custom SERVER bundle takes precedence over defaultBaseName in every server getBundle
        // variant.
        if (I18NUtil.hasCustomBundle(PROP_TYPE_SERVER))
        {
            return getBundle(I18NUtil.getDefaultLocale(), "SERVER");
        }

        return getBundle(defaultBaseName,I18NUtil.getDefaultLocale());
    }

    /**
     * Method which gets the resource bundle based on the given userId.
     *
     * @param userId
     * @return
     * @throws Exception
     */
    public ADSResourceBundle getBundle(Long userId) throws Exception
    {
        Locale locale = I18NUtil.getLocale(I18NUtil.getLocaleId(userId));
        return getBundle(locale);
    }

    /**
     * Method which gets the bundle from http request.
     *
     * @param request - http request.
     * @return - applicable bundle.
     * @throws Exception
     */
    public ADSResourceBundle getBundle(HttpServletRequest request) throws Exception
    {
        if (I18NUtil.hasCustomBundle(PROP_TYPE_SERVER))
        {
            return getBundle(I18NUtil.getLocale(request), "SERVER");
        }

        return getBundle(defaultBaseName, I18NUtil.getLocale(request));
    }

    /**
     * Method which gets the server bundle based on locale.
     *
     * @param locale
     * @return
     * @throws Exception
     */
    public ADSResourceBundle getBundle(Locale locale) throws Exception
    {
        if (I18NUtil.hasCustomBundle(PROP_TYPE_SERVER))
        {
            return getBundle(locale, "SERVER");
        }

        return getBundle(defaultBaseName, locale);
    }

    public String getJSBundle(HttpServletRequest request) throws Exception
    {
        // The custom CLIENT bundle is turned into a string each time, but the JSONObject behind it
        // is cached in typejsonVsRb.
        if (I18NUtil.hasCustomBundle(PROP_TYPE_CLIENT))
        {
            return getJSONBundle(I18NUtil.getLocale(request), "CLIENT").toString();
        }
        return getJSBundle(defaultJSBaseName, request);
    }

    public synchronized String getJSBundle(String baseName, Locale locale)
    {
        JSONObject obj = new JSONObject();

        try
        {
            // The key joins base name and Locale.toString(), e.g. "msgs" and en_US give
            // "msgs_en_US". A null base name gives "null_en_US".
            String bNVsLocale = baseName + "_" + locale;
            if (localeVsJSONObj.containsKey(bNVsLocale))
            {
                obj = (JSONObject) localeVsJSONObj.get(bNVsLocale);
            }
            else
            {
                ADSResourceBundle rb = null;
                if (I18NUtil.hasCustomBundle(PROP_TYPE_CLIENT))
                {
                    obj = getJSONBundle(locale, "CLIENT");
                }
                else
                {
                    rb = new ADSResourceBundle(baseName, locale, I18NUtil.getDefaultLocale());

                    Enumeration keys = rb.getKeys();
                    while (keys.hasMoreElements())
                    {
                        String key = (String) keys.nextElement();

                        obj.put(key, rb.getString(key));
                    }
                }

                // The object is cached even when it is empty. Because no exception reached here, a
                // bundle with no keys stays empty until clearCache().
                localeVsJSONObj.put(bNVsLocale, obj);
            }
        }
        catch (Exception e)
        {
            // Any failure is only logged, and the caller gets "{}" or whatever was filled in
            // before the failure. Nothing is cached in that case.
            out.log(Level.INFO, " ", e);
        }

        return (obj.toString());
    }

    /**
     * Method which gets the bundle based on the locale from http request and the prop type.
     *
     * @param request - http request.
     * @param proptype -  prop type.
     * @return - applicable bundle
     * @throws Exception
     */
    public ADSResourceBundle getBundle(HttpServletRequest request, String proptype) throws Exception
    {
        return getBundle( I18NUtil.getLocale(request), proptype);
    }

    /**
     * Method which gets the bundle based on the given prop type and the default locale.
     *
     * @param proptype - prop type.
     * @return - applicable bundle
     * @throws Exception
     */
    public ADSResourceBundle getBundle(String proptype) throws Exception
    {
        return getBundle(I18NUtil.getDefaultLocale(), proptype);
    }

    /**
     * Method which gets the bundle based on locale and the prop type.
     *
     * @param locale - locale.
     * @param proptype - prop type.
     * @return - applicable bundle.
     * @throws Exception
     */
    public synchronized ADSResourceBundle getBundle(Locale locale, String proptype) throws Exception
    {
        ADSResourceBundle rb = null;
        try
        {
            String typeVsLocale = proptype + "_" + locale;
            if (typelocaleVsRb.containsKey(typeVsLocale))
            {
                rb= (ADSResourceBundle) typelocaleVsRb.get(typeVsLocale);
            }
            else
            {
                // The cache key is built from proptype and locale alone, so every base name
                // resolves to the same custom bundle. A null result (for example after an
                // exception) is not stored, so the lookup is retried on the next call.
                rb = I18NUtil.getCustomBundle(rb, proptype, locale);

                typelocaleVsRb.put(typeVsLocale, rb);
            }
        }
        catch (Exception e)
        {
            out.log(Level.INFO, "Exception while getting bundle: ", e);
        }

        return rb;
    }

    /**
     * Method which gets the bundle based on the given base name and locale.
     *
     * @param baseName - base name.
     * @param locale - locale.
     * @return - applicable bundle.
     * @throws Exception
     */
    public synchronized ADSResourceBundle getBundle(String baseName, Locale locale) throws Exception
    {
        ADSResourceBundle rb = null;
        try
        {
            String bNVsLocale = baseName + "_" + locale;
            // The HashMaps are guarded by this instance's lock, so concurrent requests do not
            // race on them.
            if (localeVsRb.containsKey(bNVsLocale))
            {
                rb = (ADSResourceBundle) localeVsRb.get(bNVsLocale);
            }
            else
            {
                if (I18NUtil.hasCustomBundle(PROP_TYPE_SERVER))
                {
                    rb = getBundle(locale, "SERVER");
                }
                else
                {
                    rb = new ADSResourceBundle(baseName, locale, I18NUtil.getDefaultLocale());
                }

                // When a custom SERVER bundle exists, it is also stored under the base-name key.
                // That key keeps returning it until clearCache(), even if the custom bundle is
                // later removed.
                localeVsRb.put(bNVsLocale, rb);
            }
        }
        catch (Exception e)
        {
            out.log(Level.INFO, " ", e);
        }

        return rb;
    }

    /**
     * Method which gets the json bundle using the http request and the prop type.
     *
     * @param request - Http Request.
     * @param proptype - proptype which is used to get the appropriate bundle.
     * @return - json bundle.
     * @throws Exception
     */
    public JSONObject getJSONBundle(HttpServletRequest request, String proptype) throws Exception
    {
        return getJSONBundle(I18NUtil.getLocale(request), proptype);
    }

    /**
     * Method which gets the json bundle based on the default locale and the prop type.
     *
     * @param proptype - prop type which is used to get the appropriate bundle.
     * @return - json bundle.
     * @throws Exception
     */
    public JSONObject getJSONBundle(String proptype) throws Exception
    {
        return getJSONBundle(I18NUtil.getDefaultLocale(), proptype);
    }

    /**
     * Method which gets the json bundle based on the given locale and the prop type.
     *
     * @param locale - applicable locale.
     * @param proptype - proptype which is used to get the appropriate bundle.
     * @return - json bundle
     * @throws Exception
     */
    public synchronized JSONObject getJSONBundle(Locale locale, String proptype) throws Exception
    {
        JSONObject obj = new JSONObject();

        try
        {
            String jsonVsLocale = proptype + "_" + locale;

            if (typejsonVsRb.containsKey(jsonVsLocale))
            {
                obj = (JSONObject) typejsonVsRb.get(jsonVsLocale);
            }
            else
            {
                ADSResourceBundle rb = getBundle(locale, proptype);

                // A null bundle still produces an empty object, and that empty object is cached
                // under this key.
                if (rb != null)
                {
                    Enumeration keys = rb.getKeys();
                    while (keys.hasMoreElements())
                    {
                        String key = (String) keys.nextElement();

                        obj.put(key, rb.getString(key));
                    }
                }

                // Nested calls fill their own cache: typelocaleVsRb holds the bundle and
                // typejsonVsRb holds its JSON form. clearCache() must clear both maps.
                typejsonVsRb.put(jsonVsLocale, obj);
            }
        }
        catch (Exception e)
        {
            out.log(Level.INFO, "Exception while getting json bundle:", e);
        }

        return obj;
    }

    /**
     * Method which sets the default bundle name.
     *
     * @param baseName
     * @throws Exception
     */
    public void setDefaultBaseName(String baseName) throws Exception
    {
        this.defaultBaseName = baseName;
    }

    /**
     * Method which sets the default js bundle name.
     *
     * @param baseName
     * @throws Exception
     */
    public void setDefaultJSBaseName(String baseName) throws Exception
    {
        this.defaultJSBaseName = baseName;
    }

    /**
     * Method which sets the default system bundle name.
     *
     * @param systemBaseName
     * @throws Exception
     */
    public void setDefaultSystemBaseName(String systemBaseName) throws Exception
    {
        this.defaultSystemBaseName = systemBaseName;
    }

    /**
     * Gets the asked Resource Bundle from http request.
     *
     * @param baseName
     * @param request
     * @return - Valid resource bundle
     */
    public ADSResourceBundle getBundle(String baseName, HttpServletRequest request) throws Exception
    {
       return getBundle(baseName, I18NUtil.getLocale(request));
    }

    /**
     * Gets the asked Resource Bundle JS from http request.
     *
     * @param baseName
     * @param request
     * @return - Valid resource bundle
     */

    public String getJSBundle(String baseName, HttpServletRequest request) throws Exception
    {
        return getJSBundle(baseName, I18NUtil.getLocale(request));
    }

    /**
     * Method which gets the system bundle from locale based on the default system base name.
     *
     * @return - system bundle.
     * @throws Exception
     */
    public ADSResourceBundle getSystemBundle() throws Exception
    {
        return getSystemBundle(defaultSystemBaseName, I18NUtil.getLocalizedSystemLocale());
    }

    /**
     * Method which gets the system bundle from http request and default system base name.
     *
     * @param request - http request
     * @return - system bundle.
     * @throws Exception
     */
    public ADSResourceBundle getSystemBundle(HttpServletRequest request) throws Exception
    {
        return getSystemBundle(defaultSystemBaseName, I18NUtil.getLocale(request));
    }

    /**
     * Method which gets the system bundle from locale based on the given base name.
     *
     * @param baseName - base name.
     * @param locale - locale.
     * @return - system bundle.
     * @throws Exception
     */
    public synchronized ADSResourceBundle getSystemBundle(String baseName, Locale locale) throws Exception
    {
        ADSResourceBundle rb = null;
        try
        {
            // The cache key uses baseName, which can be null when the
            // java.i18n.resource.system_baseName property is unset. The key then becomes
            // "null_<locale>".
            String sBNVsLocale = baseName + "_" + locale;
            if (systemLocaleVsRb.containsKey(sBNVsLocale))
            {
                rb = (ADSResourceBundle) systemLocaleVsRb.get(sBNVsLocale);
            }
            else
            {
                if (I18NUtil.hasCustomBundle(PROP_TYPE_SYSTEM))
                {
                    rb = getBundle(locale, "SYSTEM");
                }
                else
                {
                    // System bundles fall back to the JVM default locale, while server bundles
                    // fall back to I18NUtil.getDefaultLocale().
                    rb = new ADSResourceBundle(baseName, locale, Locale.getDefault());
                }

                systemLocaleVsRb.put(sBNVsLocale, rb);
            }
        }
        catch (Exception e)
        {
            out.log(Level.INFO, " ", e);
        }

        return rb;
    }

    @Override
    public Locale getAdminLocale()
    {
        // en_US is returned when the admin user or its locale cannot be looked up.
        Locale locale = new Locale("en", "US");

        try
        {
            // The user "admin" is looked up in the application domain. Any failure is logged, not
            // thrown.
            Long adminId = AuthUtil.getUserId("admin",CommonUtil.getApplicationDomainName());

            locale = I18NUtil.getLocale(I18NUtil.getLocaleId(adminId));
        }
        catch (Exception e)
        {
            out.log(Level.INFO, "", e);
        }

        return locale;
    }

    public static boolean clearCache()
    {
        // Returns true only when every clear succeeded.
        boolean flag=false;
        try
        {
            // Only the main instance's caches are cleared; the separate system instance keeps its
            // own maps. If getInstance() has not yet run, i18n is null, the dereference throws,
            // the catch logs it and false is returned.
            I18N i18nCache = i18n;

            synchronized (i18nCache)
            {
                i18nCache.localeVsRb.clear();
                i18nCache.localeVsJSONObj.clear();
                i18nCache.systemLocaleVsRb.clear();
                i18nCache.typelocaleVsRb.clear();
                i18nCache.typejsonVsRb.clear();
            }
            // The bundle-level cache is cleared as well, so freshly built bundles do not reuse
            // stale results.
            ADSResourceBundle.clearCachedResults();
            flag=true;
        }
        catch (Exception e)
        {
            out.log(Level.INFO,"",e);
        }
        return flag;
    }
}
