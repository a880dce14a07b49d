/*
 * Wraps a java.util.ResourceBundle chosen for a locale, preferring any bundle in that locale's
 * language, and answers lookups from it, then from an optional parent bundle, returning the
 * trimmed key when neither has it. A static map built once from the JVM's available locales groups
 * locales by language. getResourceBundle walks that group until a loaded bundle's language
 * matches, and otherwise loads the default locale. Lookups go through handleGetObject, or through
 * the two-argument variant that also fills {0}, {1} placeholders. getKeys merges the parent's keys
 * with this bundle's own.
 */
package com.calvodex.ads.fw.common.i18n;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADSResourceBundle extends ResourceBundle {
    private ResourceBundle rb;
    /**
     * Maps a language code to a Locale, or to a JSONArray of Locales once accumulate sees a second
     * locale of that language; it is only read after the static block.
     */
    private static JSONObject languageLocaleMap;
    private static final Logger LOGGER = Logger.getLogger(ADSResourceBundle.class.getName());

    static {
        try {
            languageLocaleMap = new JSONObject();
            for (Locale locale : Locale.getAvailableLocales()) {
                languageLocaleMap.accumulate(locale.getLanguage(), locale);
            }
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSONException while executing the static block of ADSResourceBundle", e);
        }
    }

    /**
     * Wraps another bundle as the delegate without setting a parent, so lookups that miss there
     * return the key.
     */
    public ADSResourceBundle(ADSResourceBundle rb) {
        this.rb = rb;
    }

    /*  Loads the bundle for the given locale, falling back to the default locale
        when no bundle in the locale's language is found.
     */
    public ADSResourceBundle(String baseName, Locale locale, Locale defaultLocale) {
        getResourceBundle(baseName, locale, defaultLocale);
    }

    /**
     * The parent is set before loading so that missing keys can fall through to it; any exception
     * is logged rather than thrown.
     */
    public ADSResourceBundle(String baseName, Locale locale, Locale defaultLocale, ResourceBundle parentRb) {
        try {
            setParent(parentRb);
            getResourceBundle(baseName, locale, defaultLocale);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while initializing ADSResourceBundle constructor", e);
        }
    }

    public ADSResourceBundle(String baseName, Locale locale, ClassLoader classLoader, Locale defaultLocale, ResourceBundle parentRb) {
        try {
            setParent(parentRb);
            getResourceBundle(baseName, locale, defaultLocale, classLoader);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while initializing ADSResourceBundle constructor", e);
        }
    }

    public void getResourceBundle(String baseName, Locale locale, Locale defaultLocale) {
        getResourceBundle(baseName, locale, defaultLocale, this.getClass().getClassLoader());
    }

    public void getResourceBundle(String baseName, Locale locale, Locale defaultLocale, ClassLoader classLoader) {
        try {
            LOGGER.log(Level.INFO, "ADSResourceBundle getResourceBundle called with params ({0},{1},{2})", new Object[]{baseName, locale, defaultLocale});
            // A language with only one available locale is stored as a bare Locale, so
            // optJSONArray returns null and that locale is wrapped in a one-element array below.
            JSONArray localeArray = languageLocaleMap.optJSONArray(locale.getLanguage());
            if (localeArray == null) {
                localeArray = new JSONArray();
                if (languageLocaleMap.has(locale.getLanguage())) {
                    localeArray.put(languageLocaleMap.get(locale.getLanguage()));
                }
            }
            Locale langaugeLocale = locale;
            int i = 0;
            // Try locales of the same language until a bundle in that language is found
            do {
                // Example: for fr_CA with only a base file and a de file, getBundle returns the
                // base bundle or the JVM-default-locale bundle, whose language is not fr, so the
                // next French locale in the array is tried.
                rb = tryGetBundle(baseName, langaugeLocale, classLoader);
                if (rb.getLocale().getLanguage().equals(langaugeLocale.getLanguage())) {
                    break;
                }
                // get(i) also works for a language mapped to a single locale, because that locale
                // was wrapped in an array above.
                langaugeLocale = (Locale) localeArray.get(i);
                i++;
            } while (i < localeArray.length());

            // True only when the loop went through the array without a language match; the default
            // locale's bundle then replaces the last mismatched one.
            if (i == localeArray.length()) {
                rb = tryGetBundle(baseName, defaultLocale, classLoader);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting resource bundle. ", e);
        }
    }

    /**
     * When getBundle throws, for example MissingResourceException for a base name with no file at
     * all, the US locale is tried; a failure there propagates to getResourceBundle's catch.
     */
    private ResourceBundle tryGetBundle(String baseName, Locale locale, ClassLoader classLoader) {
        try {
            return getBundle(baseName, locale, classLoader);
        } catch (Exception e) {
            return getBundle(baseName, Locale.US, classLoader);
        }
    }


    @Override
    public Enumeration getKeys() {
        // With a parent, the parent's keys come first and this bundle's keys follow in one list,
        // so a key present in both is listed twice.
        Enumeration keys;
        if (parent != null) {
            ArrayList<String> parentKeys = Collections.list(parent.getKeys());
            parentKeys.addAll(Collections.list(rb.getKeys()));
            keys = Collections.enumeration(parentKeys);
        } else {
            keys = rb.getKeys();
        }
        return keys;
    }

    /**
     * Never returns null: it checks its own bundle, then the parent, and otherwise returns the key
     * with surrounding spaces removed, so a missing " title " shows as "title". Because a value is
     * always returned, ResourceBundle.getObject never reaches its own parent lookup.
     */
    @Override
    public Object handleGetObject(String key) {
        if (rb == null) {
            return key.trim();
        }
        try {
            String value = rb.getString(key);
            return value;
        } catch (MissingResourceException e) {
            if (parent == null) {
                return key.trim();
            }
            try {
                String value = parent.getString(key);
                return value;
            } catch (MissingResourceException ex) {
                return key.trim();
            }
        }
    }

    @Override
    public Locale getLocale() {
        return rb.getLocale();
    }

    /**
     * Fills placeholders by plain text replacement, not MessageFormat: "Saved {0} of {1}" with
     * ["3","5"] becomes "Saved 3 of 5". An empty value in its own bundle returns the key without
     * trying the parent; only a missing key falls through to the parent.
     */
    public String handleGetObject(String key, String value[]) {
        try {
            if (rb == null || rb.getString(key) == null || "".equals(rb.getString(key))) {
                return key.trim();
            }
            String keyValue = rb.getString(key);
            for (int i = 0; i < value.length; i++) {
                keyValue = keyValue.replace("{" + i + "}", value[i]);
            }
            return keyValue;
        } catch (MissingResourceException e) {
            if (parent == null) {
                return key.trim();
            }
            try {
                String keyValue = parent.getString(key);
                for (int i = 0; i < value.length; i++) {
                    keyValue = keyValue.replace("{" + i + "}", value[i]);
                }
                return keyValue;
            } catch (MissingResourceException ex) {
                return key.trim();
            }
        }
    }

    /**
     * Check the property key is available in the parent property file or not
     *
     * @param key key to be found
     * @return true or false
     */
    public Boolean isParentContainsKey(String key) {
        if (this.parent != null) {
            try {
                // containsKey also searches the parent's own parent chain.
                return this.parent.containsKey(key);
            } catch (Exception exp) {
                LOGGER.log(Level.SEVERE, "Exception occurred while checking key availability in property file.", exp);
            }
        }
        return false;
    }

    /**
     * Returns null when there is no parent or when the parent's getString throws; the failure is
     * logged.
     */
    public String getParentValue(String key) {
        if (this.parent != null) {
            try {
                String pValue = this.parent.getString(key);
                return pValue;
            } catch (Exception exp) {
                LOGGER.log(Level.SEVERE, "Exception occurred while getting parent value", exp);
            }
        }
        return null;
    }

    /**
     * ResourceBundle.clearCache drops the bundles loaded through this class's class loader, so
     * later getBundle calls read the files again.
     */
    public static void clearCachedResults() {
        ResourceBundle.clearCache();
    }

}
