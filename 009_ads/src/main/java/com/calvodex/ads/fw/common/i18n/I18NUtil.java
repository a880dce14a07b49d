/*
 * Maps each user to a locale row in the database and turns stored locale rows, product adapter
 * defaults, locale strings or requests into Locale objects. Lookups fall back to en_US, the
 * adapter's default or the JVM default instead of throwing. The methods catch their own exceptions
 * and log them through the ADSLogger logger. The file also builds layered ADSResourceBundle chains
 * from i18n-config.xml under server.home/conf, keeping each parsed type entry in the shared static
 * typeVsBaseName object. getCustomBundle reads that entry through parseConfigXML, and
 * loadCustomBundle stacks one bundle per base name onto the bundle passed in.
 */
package com.calvodex.ads.fw.common.i18n;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.product.ProductAdapter;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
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
 * This class 'I18NUtil' provides frequently used locale methods.
 */

public class I18NUtil {

    /**
     * Table and column names shared by the user-locale and locale-detail queries below.
     */
    private static final String ADSUSERVSLOCALE = "ADSUserVsLocale";
    private static final String ADSLOCALEDETAILS = "ADSLocaleDetails";
    private static final String USER_ID = "USER_ID";
    private static final String LOCALE_ID = "LOCALE_ID";
    private static final String LANGUAGE = "LANGUAGE";
    private static final String COUNTRY = "COUNTRY";
    private static final String DISPLAY_NAME = "DISPLAY_NAME";
    /**
     * Cache of parsed config entries, keyed by property type and filled only by parseConfigXML
     * with non-empty results. Callers get the stored object itself, so keys they add stay in the
     * cache.
     */
    public static JSONObject typeVsBaseName = new JSONObject();
    /**
     * Resolved by parseConfigXML as server.home/conf/i18n-config.xml.
     */
    public static final String CONFIG_FILE = "i18n-config.xml";
    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Sets the corresponding locale of the user in the database
     *
     * @param userId The user ID of the specified user
     * @param localeId The locale Id of the user's preferred locale
     */
    public static void setUserLocale(Long userId , Long localeId)
    {
        // Replaces the user's mapping in one update. Existing rows for userId are loaded, marked
        // deleted and joined by a single new row, so the user is left with at most one locale row.
        try
        {
            Criteria c = new Criteria(Column.getColumn(ADSUSERVSLOCALE , USER_ID) , userId , 0);
            DataObject dO = DBHandler.getPersistenceObject().get(ADSUSERVSLOCALE, c);
            dO.deleteRows(ADSUSERVSLOCALE,c);
            Row r = new Row(ADSUSERVSLOCALE);
            r.set(USER_ID, userId);
            r.set(LOCALE_ID, localeId);
            dO.addRow(r);
            DBHandler.getPersistenceObject().update(dO);
        }
        catch ( Exception e )
        {
            // A failure is only logged, so the caller cannot tell that the locale was not saved.
            out.log(Level.INFO," ",e);
        }
    }

    /**
     * Returns the locale id of the particular user from the database
     *
     * @param userId The primary key of the particular user
     * @return Long localeId the user preferred locale Id
     */
    public static Long getLocaleId(Long userId)
    {
        // Stays null when the user has no row or the query fails.
        Long localeId = null;
        try
        {
            Criteria c = new Criteria(Column.getColumn(ADSUSERVSLOCALE, USER_ID), userId, 0);
            DataObject dO = DBHandler.getPersistenceObject().get(ADSUSERVSLOCALE, c);
            if(!dO.isEmpty())
            {
                // Only the first row is read, which fits the single row that setUserLocale leaves.
                Row r = dO.getFirstRow(ADSUSERVSLOCALE);
                localeId = (Long)r.get(LOCALE_ID);
            }
        }
        catch(Exception e)
        {
            out.log(Level.INFO,"Exception in getLocaleId:"+e.getMessage());
        }
        return localeId;
    }

    /**
     * Return the default locale for the current context.
     *
     * @return The locale of the user associated with the current request, otherwise
     *         the product default locale.
     */
    public static Locale getDefaultLocale()
    {
        //need to check for user preference only if the current request is associated with a user.
        try
        {
            // The user preference is consulted only when a user id is available. Otherwise, or if
            // that lookup throws, the product default below is used.
            Long userId = UserHandler.getUserId();
            if( userId != null )
            {
                return UserHandler.getUserAdapter().getLocale(userId);
            }
        }
        catch(Exception e)
        {
            out.log(Level.INFO,"Exception in getDefaultLocale:",e);
        }

        // The cast picks the getLocale(Long) overload, since a bare null would be ambiguous among
        // the Long, String and HttpServletRequest overloads. A null id takes that method's
        // product-adapter branch.
        return getLocale((Long)null);
    }

    /**
     * Returns the corresponding locale from the DB using the specified localeId.
     *
     * @param localeId The locale Id of the preferred locale
     * @return Locale object which of the specified id
     */
    public static Locale getLocale(Long localeId)
    {
        // en_US is returned when the id has no row or the lookup throws.
        Locale locale = new Locale("en","US");
        try
        {
            if(localeId != null)
            {
                Criteria c = new Criteria(Column.getColumn(ADSLOCALEDETAILS , LOCALE_ID) , localeId , 0);
                DataObject dO = DBHandler.getPersistenceObject().get(ADSLOCALEDETAILS , c);
                if(dO.isEmpty()==false)
                {
                    Row r = dO.getFirstRow(ADSLOCALEDETAILS);
                    String language = (String)r.get(LANGUAGE);
                    String country = (String)r.get(COUNTRY);
                    // A language of "--" (any case) marks the entry that follows the JVM default
                    // locale.
                    if("--".equalsIgnoreCase(language))
                    {
                        locale=Locale.getDefault();
                    }
                    else if(country != null)
                    {
                        // For example, a row with language "fr" and country "CA" gives fr_CA, and
                        // a null country gives plain "fr" below.
                        locale = new Locale(language,country);
                    }
                    else
                    {
                        locale = new Locale(language);
                    }
                }
            }
            else
            {
                // With no id, the adapter's default (asked with true) wins, and the JVM default is
                // used when there is no adapter or it returns null.
                ProductAdapter adapter= (ProductAdapter)ObjectFactory.getInstance().getImpl("PRODUCT_ADAPTER");
                Locale defaultLocale = null;
                if(adapter != null)
                {
                    defaultLocale = adapter.getDefaultLocale(true);
                }
                locale = defaultLocale != null ? defaultLocale : Locale.getDefault();
            }
        }
        catch ( Exception ex )
        {
            out.log(Level.INFO," Exception in getLocale "+ex.getMessage());
        }
        return locale;
    }

    /**
     * Same lookup as getLocale(Long), except that a "--" row yields the browserLocale argument as
     * given, even if it is null.
     */
    public static Locale getLocale(Long localeId,Locale browserLocale)
    {
        Locale locale = new Locale("en","US");
        try
        {
            if(localeId != null)
            {
                Criteria c = new Criteria(Column.getColumn(ADSLOCALEDETAILS , LOCALE_ID) , localeId , 0);
                DataObject dO = DBHandler.getPersistenceObject().get(ADSLOCALEDETAILS , c);
                if(dO.isEmpty() == false)
                {
                    Row r = dO.getFirstRow(ADSLOCALEDETAILS);
                    String language = (String)r.get(LANGUAGE);
                    String country = (String)r.get(COUNTRY);
                    if("--".equalsIgnoreCase(language))
                    {
                        locale = browserLocale;
                    }
                    else if(country != null)
                    {
                        locale = new Locale(language,country);
                    }
                    else
                    {
                        locale = new Locale(language);
                    }
                }
            }
            else
            {
                ProductAdapter adapter= (ProductAdapter)ObjectFactory.getInstance().getImpl("PRODUCT_ADAPTER");
                Locale defaultLocale = null;
                if(adapter != null)
                {
                    defaultLocale = adapter.getDefaultLocale(true);
                }
                locale = defaultLocale != null ? defaultLocale : Locale.getDefault();
            }
        }
        catch ( Exception ex )
        {
           out.log(Level.INFO," Exception in getLocale "+ex.getMessage());
        }
        return locale;
    }

    /**
     * Returns the corresponding locale from the DB using the http request.
     *
     * @param request - The HttpRequest object of the current request
     * @return locale - The locale setting of the particular user
     * @throws Exception
     */
    public static Locale getLocale(HttpServletRequest request) throws Exception
    {
        Locale locale;
        try
        {
            // If the user handler throws, the result falls back to getDefaultLocale, so this catch
            // keeps the declared exception from being raised.
            locale = UserHandler.getLocale(request);
        }
        catch ( Exception e )
        {
            out.log(Level.INFO,"Exception in getLocale(HttpRequest)"+e.getMessage());
            locale = getDefaultLocale();
        }
        return locale;
    }

    /**
     * Returns the Locale settings for this server as JSONArray from DB.
     *
     * @return Locale settings for this server as JSONArray from DB.
     * @throws Exception
     */
    public static JSONArray getLocaleSettings() throws Exception
    {
        JSONArray localeSettings = new JSONArray();
        try
        {
            // A null criteria loads every locale row.
            DataObject dO = DBHandler.getPersistenceObject().get(ADSLOCALEDETAILS,(Criteria)null);
            if ( !dO.isEmpty() )
            {
                Iterator it = dO.getRows(ADSLOCALEDETAILS);
                while ( it.hasNext() )
                {
                    JSONObject labelList = new JSONObject();
                    Row row = (Row) it.next();
                    List<String> columns = row.getColumns();
                    // Columns holding null are left out, so the JSON objects can have different
                    // keys from row to row. The array is empty when the table is empty or the
                    // query fails.
                    for ( String col : columns )
                    {
                        if (row.get(col) != null)
                        {
                            labelList.put(col, row.get(col));
                        }
                    }
                    localeSettings.put(labelList);
                }
            }
        }
        catch (Exception e)
        {
            out.log(Level.INFO," ",e);
        }
        return localeSettings;
    }

    /**
     * Returns the Display name configured for the specified locale details from the DB
     * @param locale - The locale details to be configured
     * @return the display name of the specified locale
     */
    public static String getDisplayName(Locale locale)
    {
        // This holds the current row's locale and is rebuilt for each row. The first matching
        // row's display name is returned.
        Locale localeDb = new Locale("en","US");
        try
        {
            DataObject dO = DBHandler.getPersistenceObject().get(ADSLOCALEDETAILS,(Criteria)null);
            Iterator it = dO.getRows(ADSLOCALEDETAILS);
            while(it.hasNext())
            {
                Row row=(Row)it.next();
                final String dblanguage = (String)row.get(LANGUAGE);
                final String dbcountry = (String)row.get(COUNTRY);
                // getCountry() never returns null, so this branch is taken whenever the row has a
                // country. A row without one compares on language only.
                Locale target = locale;
                if ( (locale.getCountry() != null) && (dbcountry != null) )
                {
                    localeDb = new Locale(dblanguage , dbcountry);
                }
                else
                {
                    localeDb = new Locale(dblanguage);
                    target = new Locale(locale.getLanguage());
                }
                // Example: for fr_FR, a row ("fr", null) compares fr with fr and matches, while a
                // row ("fr", "CA") compares fr_CA with fr_FR and does not.
                if(localeDb.equals(target))
                {
                    return (String)row.get(DISPLAY_NAME);
                }
            }
        }
        catch ( Exception ex )
        {
           out.log(Level.INFO," ",ex);
        }
        // Null when no row matches or the query fails.
        return null;
    }

    /**
     * To create the locale as per the locale string
     * @param localeString - The string representation of the locale
     * @return Locale object
     */
    public static Locale getLocale(String localeString)
    {
        Locale locale = new Locale("en","US");
        try
        {
            if (localeString != null)
            {
                // The string is split on underscores. "en" gives a language-only locale, "en_GB"
                // gives language and country, and "ja_JP_JP" gives a variant too. Parts after the
                // third are ignored.
                String[] localeParams = localeString.split("_");
                if (localeParams.length == 1)
                {
                    locale = new Locale(localeString);
                }
                else if (localeParams.length == 2)
                {
                    locale = new Locale(localeParams[0], localeParams[1]);
                }
                else
                {
                    locale = new Locale(localeParams[0], localeParams[1],localeParams[2]);
                }
            }
        }
        catch (Exception e)
        {
            out.log(Level.INFO,"",e);
        }
        return locale;
    }

    /**
     * Unlike getLocale((Long)null), which falls back to the JVM default, this falls back to en_US
     * when the adapter is missing or returns null.
     */
    public static Locale getProductLocale(){
        Locale locale = new Locale("en","US");
        try{
            ProductAdapter adapter= (ProductAdapter)ObjectFactory.getInstance().getImpl("PRODUCT_ADAPTER");
            if(adapter != null)
            {
                Locale tempLocale = adapter.getDefaultLocale(true);
                if(tempLocale != null){
                    locale = tempLocale;
                }
            }
        }
        catch (Exception e){
            out.log(Level.INFO,"",e);
        }
        return locale;
    }

    /**
     * This method returns the corresponding localized system locale as reported by the product adapter.
     * Falls back to 'Locale.getDefault()' when the adapter provides none.
     *
     * @return the locale which represents the corresponding localized system locale
     *
     */
    public static Locale getLocalizedSystemLocale()
    {
        // Starts from the JVM default and asks the adapter with false rather than the true used
        // elsewhere. Errors go to standard error, not to the logger.
        Locale locale = Locale.getDefault();
        try
        {
            ProductAdapter adapter= (ProductAdapter)ObjectFactory.getInstance().getImpl("PRODUCT_ADAPTER");
            if(adapter != null)
            {
                Locale tempLocale = adapter.getDefaultLocale(false);
                if(tempLocale!=null)
                {
                    locale = tempLocale;
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return locale;
    }

    /**
     * To check availability of properties file in resources directory.
     * @param baseName - The base name of the properties file
     * @param locale - The locale configured for the properties file
     * @return  true if the particular file exits in folder or not
     */
    public static boolean propFileExists(String baseName, Locale locale)
    {
        boolean fileExists = false;
        try
        {
            // The locale is first mapped to a stored supported locale, so the file name uses the
            // language and country kept in the database.
            locale = getSupportedLocale(locale);
         // Locale.toString forms the suffix. For example, base name "Msg" with de_DE checks
         // server.home/resources/Msg_de_DE.properties, and with "de" it checks Msg_de.properties.
         fileExists = new File((System.getProperty("server.home")+File.separator+"resources"+File.separator+baseName+"_"+locale+".properties")).exists();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return fileExists;
    }

    /**
     * To check availability of locale language/country in DB
     * @param locale - The locale configured for the properties file
     * @return  true - The resource bundle exists in the database
     *          false - The resource bundle corresponding to the specified locale does not exist in the DB
     */
    public static boolean isResourceBundleExist(Locale locale)
    {
        try
        {
            DataObject dO = DBHandler.getPersistenceObject().get("ADSLOCALEDETAILS",(Criteria)null);
            Iterator it = dO.getRows("ADSLOCALEDETAILS");
            while(it.hasNext())
            {
                Row r = (Row)it.next();
                String language  =  (String)r.get(LANGUAGE);
                String country  =  (String)r.get(COUNTRY);
                // A "--" in either column marks the browser-default entry, and such rows never
                // match. A null language throws and ends the search with false.
                if(language.equals("--") || "--".equals(country))
                {
                    continue;
                }
                // A null country becomes "", so a caller's language-only locale such as "fr"
                // matches a row ("fr", null), while fr_FR does not.
                Locale localeTemp = new Locale(language,country == null ? "" : country);
                if(locale.equals(localeTemp))
                {
                    return true;
                }
            }
        }
        catch(Exception e)
        {
            out.log(Level.INFO," ",e);
        }
        return false;
    }

    /**
     * Maps a requested locale to a stored one. Rows with the same language are found first, then
     * the country is used to pick among them.
     */
    public static Locale getSupportedLocale(Locale locale)
    {
        try
        {
            DataObject dO = DBHandler.getPersistenceObject().get(ADSLOCALEDETAILS,new Criteria(Column.getColumn(ADSLOCALEDETAILS,LANGUAGE),locale.getLanguage(),0,false));
            Row r = null;
            if(!dO.isEmpty())
            {
                // Only a locale with a country tries to pick the row with that country. If there
                // is no country or no such row, the first row for the language is used. Example:
                // fr_BE with rows (fr, FR) and (fr, CA) falls to the first of these rows.
                if(!"".equals(locale.getCountry()))
                {
                    r = dO.getRow(ADSLOCALEDETAILS,new Criteria(Column.getColumn(ADSLOCALEDETAILS,COUNTRY),locale.getCountry(),0,false));
                }
                if(r==null)
                {
                    r = dO.getFirstRow(ADSLOCALEDETAILS);
                }
                String language  =  (String)r.get(LANGUAGE);
                String country  =  (String)r.get(COUNTRY);
                // A null or empty stored country yields a language-only locale.
                if(country!=null && !country.equals(""))
                {
                    locale = new Locale(language,country);
                }
                else
                {
                    locale = new Locale(language);
                }
            }
            else
            {
                // When no row has the requested language, the product locale is used.
                locale = getProductLocale();
            }
        }
        catch(Exception e)
        {
            // On error the locale passed in is returned unchanged. A null argument ends here too,
            // through getLanguage, and null is returned.
            out.log(Level.INFO," ",e);
        }
        return locale;
    }

    /**
     * Layers the custom bundles configured for the given type (and its sub types) on top of the given bundle.
     * @return the resulting resource bundle
     */
    public static ADSResourceBundle getCustomBundle(ADSResourceBundle rb, String propType, Locale locale)
    {
        try
        {
            // The locale comes from the argument, then from the bundle's own locale, then from
            // getDefaultLocale.
            locale = locale != null ? locale : rb != null ? rb.getLocale() : getDefaultLocale();
            JSONObject typeProperties = parseConfigXML(propType);
            // For a type with sub types, each sub type's entry is layered in the order keys()
            // yields, each one wrapping the bundle built so far.
            if(typeProperties.has("SUB_TYPES")){
                typeProperties = typeProperties.getJSONObject("SUB_TYPES");
                Iterator iter = typeProperties.keys();
                while(iter.hasNext()){
                    String key = (String)iter.next();
                    JSONObject subProperties = typeProperties.getJSONObject(key);
                    // This put, like the one for a plain type below, changes the object from
                    // parseConfigXML. A sub type's object can be its cached entry, and a plain
                    // type's object can be the cached entry in typeVsBaseName.
                    subProperties.put("TYPE", key);
                    rb = loadCustomBundle(rb, subProperties, locale);
                }
            }
            else{
                typeProperties.put("TYPE", propType);
                rb = loadCustomBundle(rb, typeProperties, locale);
            }
        }
        catch (Exception e)
        {
            out.log(Level.INFO,"Exception while generating custom bundle:",e);
        }
        return rb;
    }
    
    public static ADSResourceBundle loadCustomBundle(ADSResourceBundle rb, JSONObject typeProperties, Locale locale){
        try{
            // Counts down over string keys "n" to "1". length() also counts the TYPE and
            // CUSTOMER_BASE_NAME keys, and has() skips numbers that are not present. Example:
            // {"1":"a","2":"b","TYPE":"x"} tries 3 (absent), then b, then a, so the bundle for
            // priority 1 is made last and wraps the others.
            for(int j=typeProperties.length(); j>=1; j--)
            {
                if(typeProperties.has(String.valueOf(j))){
                    String baseName = typeProperties.optString(String.valueOf(j), null);
                    // The requested locale is tried first, then en_US. A base name with neither
                    // file is skipped.
                    if(propFileExists(baseName, locale))
                    {
                        rb = new ADSResourceBundle(baseName, locale, getDefaultLocale(), rb);
                    }
                    else if(propFileExists(baseName, Locale.US))
                    {
                        rb = new ADSResourceBundle(baseName, Locale.US, getDefaultLocale(), rb);
                    }
                }
            }
            String propType = typeProperties.optString("TYPE", null);
            // The customer base name comes from the entry itself, or else from a fresh lookup by
            // the type recorded in TYPE.
            String customerExtBN = typeProperties.optString("CUSTOMER_BASE_NAME", getCustomerExtendedBN(propType));
            // The customer bundle is tried only in the requested locale. Being built last, it
            // wraps every bundle added above.
            if(propFileExists(customerExtBN, locale))
            {
                rb = new ADSResourceBundle(customerExtBN,locale, getDefaultLocale(), rb); 
            }
        }
        catch(Exception e){
            out.log(Level.INFO,"Exception while loading custombundle: ",e);
        }
        return rb;
    }

    public static boolean hasCustomBundle(String propType)
    {
        try
        {
            // True only when the config gives any key for the type. A missing file, an unknown
            // type or an error gives false.
            JSONObject json = parseConfigXML(propType);
            if(json.length()==0)
            {
                return false;
            }
            return true;
        }
        catch(Exception e)
        {
            out.log(Level.INFO,"Exception while checking custom bundle availability: ",e);
        }
        return false;
    }
    public static String getCustomerExtendedBN(String type)
    {
        String baseName = null;
        try
        {
            JSONObject json = parseConfigXML(type);
            // optString without a default returns an empty string, not null, when the type has no
            // customer-extended entry.
            baseName = json.optString("CUSTOMER_BASE_NAME");
        }
        catch(Exception e)
        {
            out.log(Level.INFO,"Exception while getting customer properties baseName: ",e);
        }
        return baseName;
    }


    public static JSONObject parseConfigXML(String propType)
    {
        String xmlFilePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + CONFIG_FILE;
        JSONObject typeProperties =new JSONObject();
        try
        {
            // On a cache hit the stored object itself is returned, not a copy.
            if(typeVsBaseName.has(propType))
            {
                return typeVsBaseName.getJSONObject(propType);
            }
            File fXmlFile = new File(xmlFilePath);
            // A missing file yields an empty object, and nothing is cached, so the file is checked
            // again on the next call.
            if(!fXmlFile.exists()){
                out.log(Level.FINE,"File "+CONFIG_FILE+" does not exist");
                return typeProperties;
            }
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // The parser is set not to load external general or parameter entities and not to
            // expand entity references.
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(fXmlFile);

            // Normalizing merges adjacent text nodes, so getTextContent below reads each value
            // whole.
            doc.getDocumentElement().normalize();

            NodeList translationTag = doc.getElementsByTagName("resourcebundle");
            if(translationTag.getLength()<=0){
                out.log(Level.INFO,"resourcebundle not configured in "+CONFIG_FILE);
                return typeProperties;
            }
            // Only the first resourcebundle element is read.
            Node translationNode = translationTag.item(0);
            NodeList nList = ((Element)translationNode).getElementsByTagName("properties");
            for (int temp = 0; temp < nList.getLength(); temp++)
            {
                Node nNode = nList.item(temp);
                // Every properties element whose type attribute equals propType is processed.
                // Later matches add to the same object, and a repeated priority overwrites the
                // earlier base name.
                if(nNode.getAttributes().getNamedItem("type").getNodeValue().equals(propType)){
                    NodeList subNodes = ((Element)nNode).getElementsByTagName("subtype");
                    // For sub types, each subtype text is resolved by a recursive call that may
                    // cache its own entry. The method then returns before the caching step, so the
                    // parent entry is parsed again on each call.
                    if(subNodes.getLength() > 0){
                        JSONObject subProperties = new JSONObject();
                        for(int j=0; j<subNodes.getLength(); j++)
                        {
                            String type = subNodes.item(j).getTextContent();
                            subProperties.put(type, parseConfigXML(type));
                        }
                        typeProperties.put("SUB_TYPES", subProperties);
                        return typeProperties;
                    }
                    NodeList baseNodes = ((Element)nNode).getElementsByTagName("basename");
                    for(int i=0; i<baseNodes.getLength(); i++)
                    {
                        Node baseNode = baseNodes.item(i);
                        String baseName = baseNode.getAttributes().getNamedItem("path").getNodeValue();
                        String priority = baseNode.getAttributes().getNamedItem("priority").getNodeValue();
                        // The priority attribute becomes the key and the path becomes the value.
                        // For example, a basename with path "x" and priority "2" stores "2":"x",
                        // which loadCustomBundle later reads as key "2".
                        typeProperties.put(priority, baseName);
                    }
                    NodeList custNode = ((Element)nNode).getElementsByTagName("customer-extended");
                    // Only the first customer-extended element is used.
                    if(custNode.getLength() > 0){
                        String customerExtendedBN = custNode.item(0).getTextContent();
                        typeProperties.put("CUSTOMER_BASE_NAME", customerExtendedBN);
                    }
                }
            }
            // Only non-empty results are cached, so a type missing from the file is parsed again
            // on each call.
            if(typeProperties.length()!=0)
            {
                typeVsBaseName.put(propType,typeProperties);
            }
        }
        catch ( Exception ex )
        {
            // After an exception the keys collected so far are returned, and they are not cached.
            out.log(Level.INFO,"Exception while parsing "+CONFIG_FILE+" for type:"+propType,ex);
        }
        return typeProperties;
    }
}
