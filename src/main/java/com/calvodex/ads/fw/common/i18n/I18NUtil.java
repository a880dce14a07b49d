/*
 * Resolves which locale to use for a user, a request or the product, and builds layered resource
 * bundles from a per-type configuration file. Locale lookups read the ADSUserVsLocale and
 * ADSLocaleDetails tables or ask the product adapter. The supported-locale rows are loaded once
 * into the shared supportedLocales object. Bundle building runs getCustomBundle, then
 * parseConfigXML (cached per type in typeVsBaseName), then loadCustomBundle, which probes files
 * through propFileExists and chains each new bundle onto the previous one. Nearly every method
 * logs its exceptions and returns a fallback, such as en_US, null, false or the key itself.
 */
package com.calvodex.ads.fw.common.i18n;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.product.ProductAdapter;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All members are static, and the only shared state is the two public static caches below, so
 * every caller in the process sees the same data.
 */
public class I18NUtil {

    /**
     * Table and column names used in the criteria and row accesses below. ADSUserVsLocale links a
     * USER_ID to a LOCALE_ID, and ADSLocaleDetails links a LOCALE_ID to LANGUAGE, COUNTRY and
     * DISPLAY_NAME.
     */
    public static final String ADSUSERVSLOCALE = "ADSUserVsLocale";
    public static final String ADSLOCALEDETAILS = "ADSLocaleDetails";
    public static final String USER_ID = "USER_ID";
    public static final String LOCALE_ID = "LOCALE_ID";
    public static final String LANGUAGE = "LANGUAGE";
    public static final String COUNTRY = "COUNTRY";
    public static final String DISPLAY_NAME = "DISPLAY_NAME";
    /**
     * Maps a property type to its parsed configuration JSON, filled by parseConfigXML through
     * putIfAbsent. Nothing in this class removes entries, so edits to the config file after a
     * type's first lookup are not picked up, and empty results for unknown types are cached as
     * well.
     */
    public static ConcurrentHashMap<String, JSONObject> typeVsBaseName = new ConcurrentHashMap();
    /**
     * In-memory copy of ADSLocaleDetails holding only LANGUAGE, COUNTRY and DISPLAY_NAME (no
     * LOCALE_ID). It is filled once by initializeSupportedLocales and also serves as that method's
     * lock.
     */
    public static DataObject supportedLocales = (DataObject) new WritableDataObject();
    public static final String CONFIG_FILE = "i18n-config.xml";
    private static final Logger LOGGER = Logger.getLogger(I18NUtil.class.getName());

    /**
     * Replaces the user's mapping instead of adding a second one: fetch the user's rows, mark them
     * deleted, add one new row, then persist deletions and insert with a single update. Failures
     * are only logged, so the caller cannot tell whether the change was saved.
     */
    public static void setUserLocale(Long userId, Long localeId) {
        try {
            Criteria c = new Criteria(Column.getColumn(ADSUSERVSLOCALE, USER_ID), userId, QueryConstants.EQUAL);
            DataObject dO = DBHandler.getPersistenceObject().get(ADSUSERVSLOCALE, c);
            // Deleting from the fetched DataObject, rather than through a separate query, is what
            // lets the one update call below carry both the removal and the new row.
            dO.deleteRows(ADSUSERVSLOCALE, c);
            Row r = new Row(ADSUSERVSLOCALE);
            r.set(USER_ID, userId);
            r.set(LOCALE_ID, localeId);
            dO.addRow(r);
            DBHandler.getPersistenceObject().update(dO);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while setting user locale ", e);
        }
    }

    /**
     * Returns the LOCALE_ID of the first matching row, or null when the user has no mapping or the
     * query fails.
     */
    public static Long getLocaleId(Long userId) {
        Long localeId = null;
        try {
            Criteria c = new Criteria(Column.getColumn(ADSUSERVSLOCALE, USER_ID), userId, QueryConstants.EQUAL);
            DataObject dO = DBHandler.getPersistenceObject().get(ADSUSERVSLOCALE, c);
            if (!dO.isEmpty()) {
                Row r = dO.getFirstRow(ADSUSERVSLOCALE);
                localeId = (Long) r.get(LOCALE_ID);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getLocaleId: {0}", e.getMessage());
        }
        return localeId;
    }

    /**
     * Asks the user adapter for the current user's locale; a null it returns is passed through
     * unchanged. Only an exception falls back to the product default through getLocale(null).
     */
    public static Locale getDefaultLocale() {
        Locale locale = null;
        try {
            Long userId = UserHandler.getUserId();
            locale = UserHandler.getUserAdapter().getLocale(userId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getDefaultLocale:", e);
            // The cast selects the Long overload, since a bare null would be ambiguous between
            // getLocale(Long), getLocale(String) and getLocale(HttpServletRequest).
            locale = getLocale((Long) null);
        }
        return locale;
    }

    /**
     * With an id, the matching row decides: "de"/"DE" gives de_DE, "fr" with a null country gives
     * fr, and the marker "--" (any case) gives the JVM default. A null id uses the product
     * adapter's default with flag true, else the JVM default.
     */
    public static Locale getLocale(Long localeId) {
        String language;
        String country;
        Locale locale;
        // Returned as is when the id has no row or any step throws.
        locale = new Locale("en", "US");
        try {
            if (localeId != null) {
                Criteria c = new Criteria(Column.getColumn(ADSLOCALEDETAILS, LOCALE_ID), localeId, QueryConstants.EQUAL);
                DataObject dO = DBHandler.getPersistenceObject().get(ADSLOCALEDETAILS, c);
                if (!dO.isEmpty()) {
                    Row r = dO.getFirstRow(ADSLOCALEDETAILS);
                    language = (String) r.get(LANGUAGE);
                    country = (String) r.get(COUNTRY);
                    if ("--".equalsIgnoreCase(language)) {
                        locale = Locale.getDefault();
                    } else if (country != null) {
                        locale = new Locale(language, country);
                    } else {
                        locale = new Locale(language);
                    }
                }
            } else {
                // The adapter is looked up by the key "PRODUCT_ADAPTER" and may be absent, hence
                // the null check.
                ProductAdapter adapter = (ProductAdapter) ObjectFactory.getInstance().getImpl("PRODUCT_ADAPTER");
                Locale defaultLocale = null;
                if (adapter != null) {
                    defaultLocale = adapter.getDefaultLocale(true);
                }
                locale = defaultLocale != null ? defaultLocale : Locale.getDefault();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " Exception in getLocale {0}", ex.getMessage());
        }
        return locale;
    }

    /**
     * Same lookup as getLocale(Long), except that a "--" row returns the caller's browserLocale,
     * so the result is whatever was passed, including null.
     */
    public static Locale getLocale(Long localeId, Locale browserLocale) {
        String language;
        String country;
        Locale locale;
        locale = new Locale("en", "US");
        try {
            if (localeId != null) {
                Criteria c = new Criteria(Column.getColumn(ADSLOCALEDETAILS, LOCALE_ID), localeId, QueryConstants.EQUAL);
                DataObject dO = DBHandler.getPersistenceObject().get(ADSLOCALEDETAILS, c);
                if (!dO.isEmpty()) {
                    Row r = dO.getFirstRow(ADSLOCALEDETAILS);
                    language = (String) r.get(LANGUAGE);
                    country = (String) r.get(COUNTRY);
                    if ("--".equalsIgnoreCase(language)) {
                        locale = browserLocale;
                    } else if (country != null) {
                        locale = new Locale(language, country);
                    } else {
                        locale = new Locale(language);
                    }
                }
            } else {
                ProductAdapter adapter = (ProductAdapter) ObjectFactory.getInstance().getImpl("PRODUCT_ADAPTER");
                Locale defaultLocale = null;
                if (adapter != null) {
                    defaultLocale = adapter.getDefaultLocale(true);
                }
                locale = defaultLocale != null ? defaultLocale : Locale.getDefault();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " Exception in getLocale {0}", ex.getMessage());
        }
        return locale;
    }

    /**
     * Delegates to UserHandler; on an exception it falls to getDefaultLocale, which can itself
     * fall back to the product locale.
     */
    public static Locale getLocale(HttpServletRequest request) {
        Locale locale;
        try {
            locale = UserHandler.getLocale(request);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getLocale(HttpRequest) : {0}", e.getMessage());
            locale = getDefaultLocale();
        }
        return locale;
    }

    /**
     * Double-checked loading: the outer size check skips the lock once rows exist, and the inner
     * check stops a second waiting thread from appending the same rows again. If the table is
     * empty, the cache stays empty and every call queries DEFAULT_DATASPACE again.
     */
    public static void initializeSupportedLocales() throws DataAccessException {

        if (supportedLocales.size(ADSLOCALEDETAILS) <= 0) {
            synchronized (supportedLocales) {
                if (supportedLocales.size(ADSLOCALEDETAILS) <= 0) {
                    DataObject dataObject = DBHandler.getPersistence("DEFAULT_DATASPACE").get(ADSLOCALEDETAILS, (Criteria) null);
                    Iterator<Row> iterator = dataObject.getRows(ADSLOCALEDETAILS);
                    while (iterator.hasNext()) {
                        Row row = iterator.next();
                        // Fresh rows with only three columns are copied, so the cached rows carry
                        // no LOCALE_ID.
                        Row newRow = new Row(ADSLOCALEDETAILS);
                        newRow.set(LANGUAGE, row.get(LANGUAGE));
                        newRow.set(COUNTRY, row.get(COUNTRY));
                        newRow.set(DISPLAY_NAME, row.get(DISPLAY_NAME));
                        supportedLocales.addRow(newRow);
                    }
                    LOGGER.log(Level.INFO, "Initialized supported Locales {0}", supportedLocales);
                }
            }
        }
    }

    /**
     * Returns the shared cache object itself, so anything the caller changes on it is seen by
     * getDisplayName and getSupportedLocale.
     */
    public static DataObject getSupportedLocales() throws DataAccessException {
        initializeSupportedLocales();
        return supportedLocales;
    }

    /**
     * Builds one JSON object per ADSLocaleDetails row, keyed by column name. Null columns are left
     * out, so a row without a country has no COUNTRY key. On failure, whatever was collected so
     * far is returned.
     */
    public static JSONArray getLocaleSettings() throws Exception {
        JSONArray localeSettings = new JSONArray();
        try {
            DataObject dO = DBHandler.getPersistenceObject().get(ADSLOCALEDETAILS, (Criteria) null);
            if (!dO.isEmpty()) {
                Iterator it = dO.getRows(ADSLOCALEDETAILS);
                while (it.hasNext()) {
                    JSONObject labelList = new JSONObject();
                    Row row = (Row) it.next();
                    List<String> columns = row.getColumns();
                    for (String col : columns) {
                        if (row.get(col) != null) {
                            labelList.put(col, row.get(col));
                        }
                    }
                    localeSettings.put(labelList);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting user locale: ", e);
        }

        return localeSettings;
    }

    /**
     * Scans the cached rows in table order and returns the DISPLAY_NAME of the first match, or
     * null when nothing matches or the scan throws.
     */
    public static String getDisplayName(Locale locale) {
        Locale localeDb;
        localeDb = new Locale("en", "US");
        try {
            initializeSupportedLocales();
            Iterator it = supportedLocales.getRows(ADSLOCALEDETAILS);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String dblanguage = (String) row.get(LANGUAGE);
                String dbcountry = (String) row.get(COUNTRY);
                // Locale.getCountry never returns null, so the country-less branch is taken only
                // when the row has no country. That branch compares only the argument's language
                // against that row.
                Locale target = locale;
                if (locale.getCountry() != null && dbcountry != null) {
                    localeDb = new Locale(dblanguage, dbcountry);
                } else {
                    localeDb = new Locale(dblanguage);
                    target = new Locale(locale.getLanguage());
                }
                // Worked case for argument fr_CA: a row fr/FR builds fr_FR, which differs; a later
                // row fr/null compares fr with fr and matches. Because the first match wins, a
                // country-less row placed before fr/FR also answers for fr_FR.
                if (localeDb.equals(target)) {
                    return (String) row.get(DISPLAY_NAME);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting display name: ", ex);
        }
        return null;
    }

    /**
     * Splits on "_": one part is a language, two are language and country, three or more add the
     * third as variant and ignore the rest. For example "pt_BR" gives pt_BR and "ja_JP_JP" gives
     * variant JP. A null string keeps en_US.
     */
    public static Locale getLocale(String localeString) {
        Locale locale;
        locale = new Locale("en", "US");
        try {
            if (localeString != null) {
                String[] localeParams = localeString.split("_");
                if (localeParams.length == 1) {
                    locale = new Locale(localeString);
                } else if (localeParams.length == 2) {
                    locale = new Locale(localeParams[0], localeParams[1]);
                } else {
                    locale = new Locale(localeParams[0], localeParams[1], localeParams[2]);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting locale", e);
        }
        return locale;
    }

    /**
     * Unlike getLocale(null), the fallback here is en_US, not the JVM default, when the adapter is
     * missing or returns null.
     */
    public static Locale getProductLocale() {
        Locale locale = new Locale("en", "US");
        try {
            ProductAdapter adapter = (ProductAdapter) ObjectFactory.getInstance().getImpl("PRODUCT_ADAPTER");
            Locale tempLocale;
            if (adapter != null) {
                tempLocale = adapter.getDefaultLocale(true);
                if (tempLocale != null) {
                    locale = tempLocale;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting product locale", e);
        }
        return locale;
    }

    /**
     * This returns the locale based on localized status of system locale
     */
    public static Locale getLocalizedSystemLocale() {
        // Starts from the JVM default and passes false to the adapter, where getProductLocale
        // passes true and falls back to en_US.
        Locale locale = Locale.getDefault();
        try {
            ProductAdapter adapter = (ProductAdapter) ObjectFactory.getInstance().getImpl("PRODUCT_ADAPTER");
            if (adapter != null) {
                Locale tempLocale = adapter.getDefaultLocale(false);
                if (tempLocale != null) {
                    locale = tempLocale;
                }
            }
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception while getting localized System locale", exp);
        }
        return locale;
    }

    /**
     * The locale is first mapped to a supported one, so the file probed can differ from the
     * argument. For baseName "messages" and fr_CA, with only fr supported, it checks
     * server.home/resources/messages_fr.properties.
     */
    public static boolean propFileExists(String baseName, Locale locale) {
        boolean fileExists = false;
        try {
            locale = getSupportedLocale(locale);
            fileExists = new File(System.getProperty("server.home") + File.separator + "resources" + File.separator + baseName + "_" + locale + ".properties").exists();
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception during property file existence check: ", exp);
        }
        return fileExists;
    }

    /**
     * Queries the table on every call instead of using the cache, and needs an exact Locale match.
     * A table holding only fr does not count for fr_CA.
     */
    public static boolean isResourceBundleExist(Locale locale) {
        try {
            DataObject dO = DBHandler.getPersistenceObject().get(ADSLOCALEDETAILS.toUpperCase(), (Criteria) null);
            Iterator it = dO.getRows(ADSLOCALEDETAILS.toUpperCase());
            while (it.hasNext()) {
                Row r = (Row) it.next();
                String language = (String) r.get(LANGUAGE);
                String country = (String) r.get(COUNTRY);
                // Rows with a null language throw here, and the exception ends the scan with
                // false. Rows using the "--" marker are skipped.
                if (!language.equals("--") && !"--".equals(country)) {
                    Locale localeTemp = (country != null) ? new Locale(language, country) : new Locale(language);
                    // Equality covers language, country and variant, so any variant on the
                    // argument prevents a match.
                    if (locale.equals(localeTemp)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while checking resource bundle existence: ", e);
        }
        return false;
    }

    /**
     * Picks the closest supported locale. It first collects rows with the same language; if there
     * are none, it returns the product locale. If some match, it prefers the row that also matches
     * the country, else the first language row. With rows en/US and en/GB, en_GB gives en_GB and
     * en_AU gives the first en row. A null argument throws inside, and the catch returns null.
     */
    public static Locale getSupportedLocale(Locale locale) {

        try {
            initializeSupportedLocales();
            Criteria languageCriteria = new Criteria(Column.getColumn(ADSLOCALEDETAILS, LANGUAGE), locale.getLanguage(), QueryConstants.EQUAL, false);
            Iterator iterator = supportedLocales.getRows(ADSLOCALEDETAILS, new Criteria(Column.getColumn(ADSLOCALEDETAILS, LANGUAGE), locale.getLanguage(), QueryConstants.EQUAL, false));
            if (iterator.hasNext()) {
                Row r = null;
                // An empty country means the locale has none, so the country lookup is skipped.
                if (!"".equals(locale.getCountry())) {
                    r = supportedLocales.getRow(ADSLOCALEDETAILS, languageCriteria.and(new Criteria(Column.getColumn(ADSLOCALEDETAILS, COUNTRY), locale.getCountry(), QueryConstants.EQUAL, false)));
                }
                // No row matched both language and country, so the first row with the language is
                // used.
                if (r == null) {
                    r = (Row) iterator.next();
                }
                String language = (String) r.get(LANGUAGE);
                String country = (String) r.get(COUNTRY);
                // An empty-string country in a row is treated the same as a null one.
                if (country != null && !country.equals("")) {
                    locale = new Locale(language, country);
                } else {
                    locale = new Locale(language);
                }
                return locale;
            }
            return getProductLocale();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting supported locale: ", e);
        }
        return locale;
    }

    /**
     * The locale is chosen in order: the argument, then the existing bundle's locale, then
     * getDefaultLocale. A type with SUB_TYPES loads each subtype in the key order of the JSON
     * object, feeding each result into the next call; otherwise the type's own entry is loaded. On
     * failure the bundle built so far is returned.
     */
    public static ADSResourceBundle getCustomBundle(ADSResourceBundle rb, String propType, Locale locale) {
        try {
            locale = locale != null ? locale : rb != null ? rb.getLocale() : getDefaultLocale();
            /**
             * SUB_TYPES denotes child Type in case of multitype properties
             */
            JSONObject typeProperties = parseConfigXML(propType);
            if (typeProperties.has("SUB_TYPES")) {
                typeProperties = typeProperties.getJSONObject("SUB_TYPES");
                Iterator iter = typeProperties.keys();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    JSONObject subProperties = typeProperties.getJSONObject(key);
                    // This put writes into the JSON object held in typeVsBaseName, so the TYPE key
                    // stays in the cache for later calls.
                    subProperties.put("TYPE", key);
                    rb = loadCustomBundle(rb, subProperties, locale);
                }
            } else {
                typeProperties.put("TYPE", propType);
                rb = loadCustomBundle(rb, typeProperties, locale);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while generating custom bundle:", e);
        }
        return rb;
    }

    /**
     * Counts down from the object's key count to 1 and loads each numeric priority key present.
     * Higher numbers are built first, and priority 1 wraps them as the outermost layer. For keys
     * "1", "2" and TYPE, the count is 3: j=3 finds nothing, j=2 loads, and j=1 loads with the "2"
     * bundle as its last argument. Non-numeric keys only add iterations where has() is false.
     */
    public static ADSResourceBundle loadCustomBundle(ADSResourceBundle rb, JSONObject typeProperties, Locale locale) {

        try {
            for (int j = typeProperties.length(); j >= 1; j--) {
                if (typeProperties.has(String.valueOf(j))) {
                    String baseName = typeProperties.optString(String.valueOf(j), null);
                    // If the requested locale has no file, the en_US file of the same base name is
                    // tried; if neither exists, rb passes through unchanged for this priority.
                    if (I18NUtil.propFileExists(baseName, locale)) {
                        // Each layer gets a new URLClassLoader rooted at server.home/resources,
                        // together with getDefaultLocale and the previous bundle.
                        rb = new ADSResourceBundle(baseName, locale, new URLClassLoader(new URL[]{new File((System.getProperty("server.home") + File.separator + "resources")).toURI().toURL()}), getDefaultLocale(), rb);
                    } else if (I18NUtil.propFileExists(baseName, Locale.US)) {
                        rb = new ADSResourceBundle(baseName, Locale.US, new URLClassLoader(new URL[]{new File((System.getProperty("server.home") + File.separator + "resources")).toURI().toURL()}), getDefaultLocale(), rb);
                    }
                }
            }
            String propType = typeProperties.optString("TYPE", null);
            // Java evaluates the default argument before optString runs, so getCustomerExtendedBN
            // (and thus parseConfigXML) is called even when the key is present.
            String customerExtBN = typeProperties.optString("CUSTOMER_BASE_NAME", I18NUtil.getCustomerExtendedBN(propType));
            // The customer-extended bundle is layered last, on top of every priority bundle, and
            // has no en_US fallback.
            if (I18NUtil.propFileExists(customerExtBN, locale)) {
                rb = new ADSResourceBundle(customerExtBN, locale, getDefaultLocale(), rb);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while loading custombundle: ", e);
        }

        return rb;
    }

    /**
     * True when the parsed config for the type has at least one key. A missing file, an unknown
     * type or a parse error all yield an empty object and so false.
     */
    public static boolean hasCustomBundle(String propType) {
        try {
            JSONObject json = parseConfigXML(propType);
            if (json.length() == 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while checking custom bundle availability: ", e);
            return false;
        }
    }

    /**
     * Reads the type's customer-extended base name from the parsed config. It returns null only if
     * the lookup itself throws.
     */
    public static String getCustomerExtendedBN(String type) {
        String baseName = null;
        try {
            JSONObject json = parseConfigXML(type);
            baseName = json.optString("CUSTOMER_BASE_NAME");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting customer properties baseName: ", e);
        }
        return baseName;
    }

    /**
     * On a cache miss, the whole file is parsed and this type's entry is built. Each basename maps
     * its priority to its path, customer-extended becomes CUSTOMER_BASE_NAME, and subtypes go
     * under SUB_TYPES, each holding its own parsed object. For example, a properties element with
     * type "reports", a basename path "res/r" with priority "1" and customer-extended "cust_r"
     * gives {"1":"res/r","CUSTOMER_BASE_NAME":"cust_r"}.
     */
    public static JSONObject parseConfigXML(String propType) {

        String xmlFilePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + CONFIG_FILE;

        JSONObject cached = typeVsBaseName.get(propType);
        if (cached != null) {
            return cached;
        }
        Function<String, JSONObject> parser = (String t) -> {
            JSONObject typeProperties = new JSONObject();
            try {
                File fXmlFile = new File(xmlFilePath);
                if (!fXmlFile.exists()) {
                    I18NUtil.LOGGER.log(Level.FINE, "File i18n-config.xml does not exist");
                } else {
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    // Do not resolve external entities or DTDs
                    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    dbFactory.setExpandEntityReferences(false);
                    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                    Document doc = dBuilder.parse(fXmlFile);
                    doc.getDocumentElement().normalize();
                    // Only the first resourcebundle element is read; later ones are ignored.
                    NodeList translationTag = doc.getElementsByTagName("resourcebundle");
                    if (translationTag.getLength() > 0) {
                        Node translationNode = translationTag.item(0);

                        NodeList nList = ((Element) translationNode).getElementsByTagName("properties");
                        for (int temp = 0; temp < nList.getLength(); temp++) {
                            Node nNode = nList.item(temp);
                            // Every properties element must carry a type attribute. One without it
                            // throws, and the catch below returns only what was collected before
                            // it. Later elements with the same type add their keys to the same
                            // object.
                            if (nNode.getAttributes().getNamedItem("type").getNodeValue().equals(propType)) {
                                NodeList subNodes = ((Element) nNode).getElementsByTagName("subtype");
                                // A type with subtypes records only SUB_TYPES, and the break stops
                                // the scan, so basename, customer-extended and dynamic children of
                                // that element are ignored.
                                if (subNodes.getLength() > 0) {
                                    JSONObject subProperties = new JSONObject();
                                    for (int j = 0; j < subNodes.getLength(); j++) {
                                        String type = subNodes.item(j).getTextContent();
                                        // This recursive call runs before this type is
                                        // cached, and each subtype gets its own cache entry.
                                        subProperties.put(type, I18NUtil.parseConfigXML(type));
                                    }
                                    typeProperties.put("SUB_TYPES", subProperties);
                                    break;
                                }
                                NodeList baseNodes = ((Element) nNode).getElementsByTagName("basename");
                                for (int i = 0; i < baseNodes.getLength(); i++) {
                                    Node baseNode = baseNodes.item(i);
                                    String baseName = baseNode.getAttributes().getNamedItem("path").getNodeValue();
                                    String priority = baseNode.getAttributes().getNamedItem("priority").getNodeValue();
                                    // The priority text is the key, so two basenames with the same
                                    // priority leave only the last path, since JSONObject.put
                                    // replaces.
                                    typeProperties.put(priority, baseName);
                                }
                                NodeList custNode = ((Element) nNode).getElementsByTagName("customer-extended");
                                if (custNode.getLength() > 0) {
                                    // Only the first customer-extended element is used.
                                    String customerExtendedBN = custNode.item(0).getTextContent();
                                    typeProperties.put("CUSTOMER_BASE_NAME", customerExtendedBN);
                                }
                                NodeList dynamicNode = ((Element) nNode).getElementsByTagName("dynamic");
                                if (dynamicNode.getLength() > 0) {
                                    JSONObject baseTypeObj = new JSONObject();
                                    for (int i = 0; i < dynamicNode.getLength(); i++) {
                                        JSONObject dynamicModule = new JSONObject();
                                        Node baseNode = dynamicNode.item(i);
                                        String module = baseNode.getAttributes().getNamedItem("module").getNodeValue();
                                        String handler = baseNode.getAttributes().getNamedItem("handler").getNodeValue();
                                        String priority = baseNode.getAttributes().getNamedItem("dynamic-handler-priority").getNodeValue();
                                        dynamicModule.put("module", module).put("handler", handler).put("priority", priority);
                                        // Dynamic handlers are registered with I18N under
                                        // "<type>_<module>", for example "reports_audit", and are
                                        // not added to the result. Because this runs only on a
                                        // cache miss, they are registered once per type per
                                        // process.
                                        I18N.getInstance().setHandlerDetails(propType + "_" + module, dynamicModule);
                                    }
                                }
                            }

                        }
                    } else {
                        LOGGER.log(Level.INFO, "resourcebundle not configured in i18n-config.xml");
                    }

                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while parsing i18n-config.xml for type:" + propType, e);
            }
            return typeProperties;
        };
        JSONObject parsed = parser.apply(propType);
        // If two threads miss the cache together, both parse, but putIfAbsent keeps the first
        // result and both callers get that same instance.
        JSONObject existing = typeVsBaseName.putIfAbsent(propType, parsed);
        return existing != null ? existing : parsed;
    }

    /**
     * Uses the bundle from I18N; if obtaining or querying it throws, the key itself is returned as
     * the message.
     */
    public static String getMessage(String key, String... params) {
        String value;
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            value = rb.handleGetObject(key, params);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting I18N Message", e);
            value = key;
        }
        return value;
    }

    /**
     * MessageFormat replaces {0}, {1} and so on with args: "Found {0} users" with 3 gives "Found 3
     * users". A single quote in the text is MessageFormat's quote character, so a literal one must
     * be doubled. Any failure, such as a missing key or a bad pattern, returns the raw key.
     */
    public static String translateI18N(String i18nKey, Object... args) {
        if (Objects.isNull(i18nKey)) {
            return null;
        }
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            return MessageFormat.format(rb.getString(i18nKey), args);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while getting ADSResourceBundle", e);
            return i18nKey;
        }

    }

    /**
     * The result starts as the key, so a failed lookup, including one on a null bundle, returns
     * the key unchanged; key, params and result are logged at FINE.
     */
    public static String getMessage(ADSResourceBundle bundle, String key, String... params) {
        String result = key;
        LOGGER.log(Level.FINE, "Key: {0}, Params: {1}", new Object[]{key, params});
        try {
            result = bundle.handleGetObject(key, params);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception : I18n value not present for key " + key + ":  ", e);
        }
        LOGGER.log(Level.FINE, "Result: {0}", result);
        return result;
    }
}
