/*
 * Resolves the Locale to use for a user, a request or the product, and assembles chains of
 * ADSResourceBundle objects for named property types. A user's choice lives in ADSUserVsLocale as
 * a USER_ID to LOCALE_ID row. Each LOCALE_ID resolves through an ADSLocaleDetails row holding
 * LANGUAGE, COUNTRY and DISPLAY_NAME. When neither applies, the product's default_locale property
 * or DEFAULT_LOCALE parameter decides. Bundle assembly reads i18n-config.xml under
 * server.home/conf, caches each type's parsed entries in a static JSON object, and wraps one
 * bundle per properties file found under server.home/resources. Nearly every method catches its
 * own exceptions, logs them and returns a fallback, usually en_US.
 */
package com.calvodex.ads.fw.i18n;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class I18NUtil {
    private static final String ADSUSERVSLOCALE = "ADSUserVsLocale";

    private static final String ADSLOCALEDETAILS = "ADSLocaleDetails";

    private static final String USER_ID = "USER_ID";

    private static final String LOCALE_ID = "LOCALE_ID";

    private static final String LANGUAGE = "LANGUAGE";

    private static final String COUNTRY = "COUNTRY";

    private static final String DISPLAY_NAME = "DISPLAY_NAME";

    /**
     * Cache from property type to the JSON built by parseConfigXML: numeric priority keys mapping
     * to base names, plus CUSTOMER_BASE_NAME, or a SUB_TYPES object. It is static and shared by
     * all callers, and entries are never removed. Edits to the config file after a type is cached
     * are therefore not seen for the life of the class.
     */
    public static JSONObject typeVsBaseName = new JSONObject();
    
    public static final String CONFIG_FILE = "i18n-config.xml";

    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Replaces the user's mapping: existing rows for userId are deleted and one new row is added
     * in the same DataObject, then written in a single update. After a successful call the user
     * has exactly one row. Failures are only logged, and the caller gets no signal.
     */
    public static void setUserLocale(Long userId, Long localeId) {
        try {
            Criteria c = new Criteria(Column.getColumn(ADSUSERVSLOCALE, USER_ID), userId, 0);
            DataObject dO = CommonUtil.getPersistence().get(ADSUSERVSLOCALE, c);
            dO.deleteRows(ADSUSERVSLOCALE, c);
            Row r = new Row(ADSUSERVSLOCALE);
            r.set(USER_ID, userId);
            r.set(LOCALE_ID, localeId);
            dO.addRow(r);
            CommonUtil.getPersistence().update(dO);
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }

    }

    /**
     * Returns LOCALE_ID from the first mapping row for userId, or null when the user has none or
     * the lookup fails. getDefaultLocale relies on that null to fall through to the product
     * default.
     */
    public static Long getLocaleId(Long userId) {
        Long localeId = null;
        try {
            Criteria c = new Criteria(Column.getColumn(ADSUSERVSLOCALE, USER_ID), userId, 0);
            DataObject dO = CommonUtil.getPersistence().get(ADSUSERVSLOCALE, c);
            if (!dO.isEmpty()) {
                Row r = dO.getFirstRow(ADSUSERVSLOCALE);
                localeId = (Long) r.get(LOCALE_ID);
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in getLocaleId:" + e.getMessage());
        }
        return localeId;
    }

    /**
     * Resolves the locale of the user in the current auth context. Example: a logged-in user with
     * no ADSUserVsLocale row gets null from getLocaleId, and getLocale(null) then returns the
     * product default. The same product default is returned when there is no credential or the
     * lookup throws.
     */
    public static Locale getDefaultLocale() {
        try {
            Credential cred = AuthUtil.getUserCredential();
            Long userId = cred != null ? cred.getUserId() : null;
            if (userId != null) {
                return getLocale(getLocaleId(userId));
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in getDefaultLocale:" + e.getMessage());
        }
        // The cast selects the Long overload; a bare null would be ambiguous between
        // getLocale(Long) and getLocale(String).
        return getLocale((Long) null);
    }

    /**
     * Maps a LOCALE_ID to a Locale. A found row gives Locale(language, country), or
     * Locale(language) when country is null. A LANGUAGE of "--" in any case stands for the JVM
     * default locale. An id with no row, or any exception, leaves en_US.
     */
    public static Locale getLocale(Long localeId) {
        Locale locale = new Locale("en", "US");
        try {
            if (localeId != null) {
                Criteria c = new Criteria(Column.getColumn(ADSLOCALEDETAILS, LOCALE_ID), localeId, 0);
                DataObject dO = CommonUtil.getPersistence().get(ADSLOCALEDETAILS, c);
                if (!dO.isEmpty()) {
                    Row r = dO.getFirstRow(ADSLOCALEDETAILS);
                    String language = (String) r.get(LANGUAGE);
                    String country = (String) r.get(COUNTRY);
                    if ("--".equalsIgnoreCase(language)) {
                        locale = Locale.getDefault();
                    } else {
                        locale = (country != null) ? (new Locale(language, country)) : (new Locale(language));
                    }
                }
            } else {
                // With no id, the product's default_locale property wins over the DEFAULT_LOCALE
                // parameter. Its string form, such as "fr_FR", is split by getLocale(String), and
                // the JVM default is used only when both are absent.
                Properties productDetails = CommonUtil.getProductDetails();
                String defaultLocale = null;
                if (productDetails.containsKey("product.default_locale")) {
                    defaultLocale = productDetails.getProperty("product.default_locale");
                } else {
                    defaultLocale = CommonUtil.getProductParamValue("DEFAULT_LOCALE");
                }
                locale = defaultLocale != null ? getLocale(defaultLocale) : Locale.getDefault();
            }
        } catch (Exception ex) {
            out.log(Level.INFO, " Exception in getLocale " + ex.getMessage());
        }
        return locale;
    }

    /**
     * Same resolution as getLocale(Long), except that a "--" LANGUAGE row yields browserLocale
     * instead of the JVM default. The result is therefore null if the caller passed null there.
     */
    public static Locale getLocale(Long localeId, Locale browserLocale) {
        Locale locale = new Locale("en", "US");
        try {

            if (localeId != null) {
                Criteria c = new Criteria(Column.getColumn(ADSLOCALEDETAILS, LOCALE_ID), localeId, 0);
                DataObject dO = CommonUtil.getPersistence().get(ADSLOCALEDETAILS, c);
                if (!dO.isEmpty()) {
                    Row r = dO.getFirstRow(ADSLOCALEDETAILS);
                    String language = (String) r.get(LANGUAGE);
                    String country = (String) r.get(COUNTRY);
                    if ("--".equalsIgnoreCase(language)) {
                        locale = browserLocale;
                    } else {
                        locale = (country != null) ? (new Locale(language, country)) : (new Locale(language));
                    }

                }
            } else {
                Properties productDetails = CommonUtil.getProductDetails();
                String defaultLocale = null;
                if (productDetails.containsKey("product.default_locale")) {
                    defaultLocale = productDetails.getProperty("product.default_locale");
                } else {
                    defaultLocale = CommonUtil.getProductParamValue("DEFAULT_LOCALE");
                }
                locale = (defaultLocale != null) ? (getLocale(defaultLocale)) : (Locale.getDefault());
            }
        } catch (Exception ex) {
            out.log(Level.INFO, " Exception in getLocale " + ex.getMessage());
        }
        return locale;
    }

    /**
     * Prefers a Locale stored under USER_LOCALE in the session's AAA_SYSTEM_SETTINGS JSON, then
     * falls back to the request's own locale.
     */
    public static Locale getLocale(HttpServletRequest request) throws Exception {
        Locale locale;
        try {
            locale = request.getLocale();
            // getSession() creates a session when the request has none, so this call can start
            // one.
            HttpSession session = request.getSession();
            JSONObject settings = (JSONObject) session.getAttribute("AAA_SYSTEM_SETTINGS");
            if (settings != null) {
                // The stored value must be a Locale object; anything else throws
                // ClassCastException, which the catch turns into getDefaultLocale.
                locale = settings.has("USER_LOCALE") ? (Locale) settings.get("USER_LOCALE") : request.getLocale();
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in getLocale(HttpRequest)" + e.getMessage());
            // After a failure the answer comes from the logged-in user's mapping or the product
            // default, not from the request.
            locale = getDefaultLocale();
        }
        return locale;
    }

    /**
     * Returns one JSON object per ADSLocaleDetails row, keyed by column name, with null columns
     * left out. An empty table or a failure gives an empty array.
     */
    public static JSONArray getLocaleSettings() throws Exception {
        JSONArray localeSettings = new JSONArray();
        try {
            DataObject dO = CommonUtil.getPersistence().get(ADSLOCALEDETAILS, (Criteria) null);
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
            out.log(Level.INFO, " ", e);
        }
        return localeSettings;
    }

    /**
     * Returns DISPLAY_NAME of the first ADSLocaleDetails row matching locale. It returns null when
     * no row matches or the lookup fails, which includes a null locale.
     */
    public static String getDisplayName(Locale locale) {
        String displayName = null;
        Locale localeDb = new Locale("en", "US");
        try {
            DataObject dO = CommonUtil.getPersistence().get(ADSLOCALEDETAILS, (Criteria) null);
            Iterator it = dO.getRows(ADSLOCALEDETAILS);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String dblanguage = (String) row.get(LANGUAGE);
                String dbcountry = (String) row.get(COUNTRY);
                // Locale.getCountry never returns null, so the language-only branch runs only when
                // the row's country is null. That branch compares only the caller's language
                // against that row.
                Locale target = locale;
                if (locale.getCountry() != null && dbcountry != null) {
                    localeDb = new Locale(dblanguage, dbcountry);
                } else {
                    localeDb = new Locale(dblanguage);
                    target = new Locale(locale.getLanguage());
                }
                // Example: caller fr_CA against a row (fr, null) compares fr with fr and matches.
                // Against a row (fr, FR) it compares fr_FR with fr_CA and moves on.
                if (localeDb.equals(target)) {
                    displayName = (String) row.get(DISPLAY_NAME);
                    break;
                }
            }

        } catch (Exception ex) {
            out.log(Level.INFO, " ", ex);
        }
        return displayName;
    }

    /**
     * Parses underscore-separated strings: "de" gives Locale("de") and "pt_BR" gives language and
     * country. Three or more parts add a variant from the third part, and any later parts are
     * ignored. Null or a failure returns en_US.
     */
    public static Locale getLocale(String localeString) {
        Locale locale = new Locale("en", "US");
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
            out.log(Level.INFO, "", e);
        }
        return locale;
    }

    /**
     * Product default only: the default_locale property first, then the DEFAULT_LOCALE parameter,
     * else en_US. Unlike getLocale(Long) with null, the last fallback is en_US rather than the JVM
     * default.
     */
    public static Locale getProductLocale() {
        Locale locale = new Locale("en", "US");
        try {
            Properties productDetails = CommonUtil.getProductDetails();
            if (productDetails.containsKey("product.default_locale")) {
                locale = getLocale(productDetails.getProperty("product.default_locale"));
            } else if (CommonUtil.getProductParamValue("DEFAULT_LOCALE") != null) {
                locale = getLocale(CommonUtil.getProductParamValue("DEFAULT_LOCALE"));
            }
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return locale;
    }

    /**
     * Reads only the default_locale product property and ignores the DEFAULT_LOCALE parameter. It
     * keeps the JVM default when the property is absent or reading fails.
     */
    public static Locale getLocalizedSystemLocale() {
        Locale locale = Locale.getDefault();
        try {
            Properties productDetails = CommonUtil.getProductDetails();
            if (productDetails.containsKey("product.default_locale")) {
                locale = getLocale(productDetails.getProperty("product.default_locale"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return locale;
    }

    /**
     * Checks for server.home/resources/<baseName>_<locale>.properties, after mapping the locale
     * through getSupportedLocale. Example: baseName "Msgs" with fr_CA, when the table lists only
     * (fr, null), tests Msgs_fr.properties, since Locale.toString of a language-only locale has no
     * trailing underscore.
     */
    public static boolean propFileExists(String baseName, Locale locale) {
        boolean fileExists = false;

        try {
            locale = getSupportedLocale(locale);
            fileExists = new File(System.getProperty("server.home") + File.separator + "resources" + File.separator
                    + baseName + "_" + locale + ".properties").exists();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return fileExists;
    }

    /**
     * True only when some row builds a Locale equal to the argument. Unlike propFileExists, no
     * nearest-match mapping is applied, so de_AT gives false when only de_DE is listed.
     */
    public static boolean isResourceBundleExist(Locale locale) {
        try {
            DataObject dO = CommonUtil.getPersistence().get("ADSLOCALEDETAILS", (Criteria) null);
            Iterator it = dO.getRows("ADSLOCALEDETAILS");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                String language = (String) r.get(LANGUAGE);
                String country = (String) r.get(COUNTRY);
                // language being null throws here, and the catch then returns false for every
                // locale. A "--" entry is never a match.
                if (!(language.equals("--") || "--".equals(country))) {
                    Locale localeTemp = (country != null) ? new Locale(language, country) : new Locale(language);
                    if (locale.equals(localeTemp))
                        return true;
                }

            }
            return false;
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);

            return false;
        }
    }

    /**
     * Narrows a locale to one listed in ADSLocaleDetails. Rows with the same language are fetched,
     * and the one with the same country is preferred, else the first such row. Example: de_AT with
     * only (de, DE) listed gives de_DE. A language with no rows gives getProductLocale, and a
     * failure returns the argument unchanged.
     */
    public static Locale getSupportedLocale(Locale locale) {
        try {

            DataObject dO = CommonUtil.getPersistence().get(
                    ADSLOCALEDETAILS,
                    new Criteria(Column.getColumn(ADSLOCALEDETAILS, LANGUAGE), locale.getLanguage(),
                            0, false));
            if (!dO.isEmpty()) {
                Row r = null;
                // A locale without a country skips the country match and takes the first row for
                // its language.
                if (!"".equals(locale.getCountry())) {
                    r = dO.getRow(
                            ADSLOCALEDETAILS,
                            new Criteria(Column.getColumn(ADSLOCALEDETAILS, COUNTRY), locale.getCountry(),
                                    0, false));
                }
                if (r == null) {
                    r = dO.getFirstRow(ADSLOCALEDETAILS);
                }
                String language = (String) r.get(LANGUAGE);
                String country = (String) r.get(COUNTRY);
                // An empty COUNTRY is treated like null and gives a language-only Locale.
                if ((country != null) && (!country.equals(""))) {
                    locale = new Locale(language, country);
                } else {
                    locale = new Locale(language);
                }
            } else {
                locale = getProductLocale();
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return locale;
    }

    /**
     * Builds the bundle chain for propType, starting from rb, which may be null. The locale
     * argument wins, then rb's locale, then getDefaultLocale. A type configured with subtypes
     * loads each subtype in turn, feeding each result into the next; otherwise the type's own
     * entries are loaded. On failure the chain built so far is returned.
     */
    public static ADSResourceBundle getCustomBundle(ADSResourceBundle rb, String propType, Locale locale) {
        try {
            locale = (locale != null) ? (locale) : (rb != null ? (rb.getLocale()) : (getDefaultLocale()));
            JSONObject typeProperties = parseConfigXML(propType);
            if (typeProperties.has("SUB_TYPES")) {
                typeProperties = typeProperties.getJSONObject("SUB_TYPES");
                Iterator iter = typeProperties.keys();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    JSONObject subProperties = typeProperties.getJSONObject(key);
                    // Objects from parseConfigXML can be the cached ones themselves, so TYPE is
                    // also written into typeVsBaseName and stays there. loadCustomBundle needs it
                    // to look up the customer base name.
                    subProperties.put("TYPE", key);
                    rb = loadCustomBundle(rb, subProperties, locale);
                }
            } else {
                typeProperties.put("TYPE", propType);
                rb = loadCustomBundle(rb, typeProperties, locale);
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception while generating custom bundle:", e);
        }
        return rb;
    }

    /**
     * Wraps rb in a new ADSResourceBundle for each base name whose properties file exists for
     * locale, else for en_US, passing the chain so far as the last constructor argument. A base
     * name with neither file is skipped. The customer-extended base name is applied last, so its
     * bundle ends up outermost.
     */
    public static ADSResourceBundle loadCustomBundle(ADSResourceBundle rb, JSONObject typeProperties, Locale locale) {
        try {
            // length() counts every key, TYPE and CUSTOMER_BASE_NAME included, so j starts above
            // the priorities and has() skips the misses. Example: keys "1", "2" and TYPE give j =
            // 3, 2, 1, loading priority 2 and then priority 1. A priority above the key count is
            // never reached.
            for (int j = typeProperties.length(); j >= 1; j--) {
                if (typeProperties.has(String.valueOf(j))) {
                    String baseName = typeProperties.getString(String.valueOf(j));
                    if (propFileExists(baseName, locale)) {
                        rb = new ADSResourceBundle(baseName, locale, getDefaultLocale(), rb);
                    } else if (propFileExists(baseName, Locale.US)) {
                        rb = new ADSResourceBundle(baseName, Locale.US, getDefaultLocale(), rb);
                    }
                }
            }
            String propType = typeProperties.getString("TYPE");
            // The default argument is evaluated before optString runs, so getCustomerExtendedBN,
            // and through it parseConfigXML, is called even when CUSTOMER_BASE_NAME is present.
            String customerExtBN = typeProperties.optString("CUSTOMER_BASE_NAME", getCustomerExtendedBN(propType));
            if (propFileExists(customerExtBN, locale)) {
                rb = new ADSResourceBundle(customerExtBN, locale, getDefaultLocale(), rb);
            } else if (propFileExists(customerExtBN, Locale.US)) {
                rb = new ADSResourceBundle(customerExtBN, Locale.US, getDefaultLocale(), rb);
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception while loading custombundle: ", e);
        }
        return rb;
    }

    /**
     * True when parseConfigXML returns any entry for the type, a SUB_TYPES entry included. An
     * absent file, a missing type or a parse failure all give false.
     */
    public static boolean hasCustomBundle(String propType) {
        try {
            JSONObject json = parseConfigXML(propType);
            if (json.length() == 0) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception while checking custom bundle availability: ", e);
            return false;
        }
    }

    /**
     * Returns the type's CUSTOMER_BASE_NAME through optString, which gives its own default instead
     * of null when the key is missing. Null comes back only if the lookup throws.
     */
    public static String getCustomerExtendedBN(String type) {
        String baseName = null;
        try {
            JSONObject json = parseConfigXML(type);
            baseName = json.optString("CUSTOMER_BASE_NAME");
        } catch (Exception e) {
            out.log(Level.INFO, "Exception while getting customer properties baseName: ", e);
        }
        return baseName;
    }

    /**
     * Reads the entry for propType from i18n-config.xml, consulting typeVsBaseName first. Only the
     * first resourcebundle element is searched. Every properties element under it whose type
     * attribute equals propType contributes, so repeated entries merge and a later basename with
     * the same priority replaces an earlier one.
     */
    public static JSONObject parseConfigXML(String propType) {
        String xmlFilePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + CONFIG_FILE;
        JSONObject typeProperties = new JSONObject();
        try {
            // Only non-empty results are cached, so a type missing from the file makes each call
            // read the file again.
            if (typeVsBaseName.has(propType)) {
                return typeVsBaseName.getJSONObject(propType);
            }
            File fXmlFile = new File(xmlFilePath);
            if (!fXmlFile.exists()) {
                out.log(Level.FINE, "File i18n-config.xml does not exist");
                return typeProperties;
            }
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities while reading the config file
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(fXmlFile);
            doc.getDocumentElement().normalize();
            NodeList translationTag = doc.getElementsByTagName("resourcebundle");
            if (translationTag.getLength() <= 0) {
                out.log(Level.INFO, "resourcebundle not configured in i18n-config.xml");
                return typeProperties;
            }
            // getElementsByTagName searches all descendants, so properties elements nested at any
            // depth are matched too.
            Node translationNode = translationTag.item(0);
            NodeList nList = ((Element) translationNode).getElementsByTagName("properties");
            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);

                // A properties element without a type attribute throws here. The catch logs it,
                // and the partly built object is returned without being cached.
                if (nNode.getAttributes().getNamedItem("type").getNodeValue().equals(propType)) {
                    NodeList subNodes = ((Element) nNode).getElementsByTagName("subtype");
                    // Each subtype's text names another type, which a recursive call parses and
                    // caches on its own. The parent result returns before the cache step, so it is
                    // rebuilt on every call.
                    if (subNodes.getLength() > 0) {
                        JSONObject subProperties = new JSONObject();
                        for (int j = 0; j < subNodes.getLength(); j++) {
                            String type = subNodes.item(j).getTextContent();
                            subProperties.put(type, parseConfigXML(type));
                        }
                        typeProperties.put("SUB_TYPES", subProperties);
                        return typeProperties;
                    }
                    NodeList baseNodes = ((Element) nNode).getElementsByTagName("basename");
                    for (int i = 0; i < baseNodes.getLength(); i++) {
                        Node baseNode = baseNodes.item(i);
                        String baseName = baseNode.getAttributes().getNamedItem("path").getNodeValue();
                        // Priority strings become keys exactly as written, so loadCustomBundle
                        // finds only values from 1 up to the object's key count. A basename
                        // missing path or priority throws and ends the parse.
                        String priority = baseNode.getAttributes().getNamedItem("priority").getNodeValue();
                        typeProperties.put(priority, baseName);
                    }
                    NodeList custNode = ((Element) nNode).getElementsByTagName("customer-extended");
                    if (custNode.getLength() > 0) {
                        String customerExtendedBN = custNode.item(0).getTextContent();
                        typeProperties.put("CUSTOMER_BASE_NAME", customerExtendedBN);
                    }
                }
            }
            // An empty object is not stored, leaving a later call free to retry once the file or
            // type is added.
            if (typeProperties.length() != 0) {
                typeVsBaseName.put(propType, typeProperties);
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception while parsing i18n-config.xml for type:" + propType, e);
        }
        return typeProperties;
    }
}
