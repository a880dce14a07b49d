/*
 * Provides static helpers for a larger app framework: copying JSON into persistence Rows, date and
 * list utilities, XML parsing, and building select options from model objects. Most of the code
 * resolves country and language reference data through lazily filled global cache hashes. Country
 * maps are built from the ADSCountries rows, and language and value maps from XML templates under
 * server.home. Each single-value lookup reads one hash field and rebuilds the whole map only when
 * the cache key is absent. Each set method writes the map to the cache before returning it, so the
 * next lookup is served from the cache.
 */
package com.calvodex.wsmfw.apf.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.cache.CacheMetaData.CacheScope;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.jobs.JobsManager;
import com.calvodex.wsmfw.apf.common.interfaces.ModelInterface;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class APFCommonUtil
{
    private static final Logger LOGGER = Logger.getLogger(APFCommonUtil.class.getName());

    /**
     * Names of the global cache entries that the lookups below share; each setter writes under one
     * of these and the matching getters read the same key.
     */
    public static class CacheKeys
    {
        public static final String ADS_COUNTRIES_CODE_VS_COUNTRY_MAP = "ADS_COUNTRIES_CODE_VS_COUNTRY_MAP";
        public static final String LANGUAGE_CODE_VS_LANGUAGE_MAP = "LANGUAGE_CODE_VS_LANGUAGE_MAP";
        public static final String APP_ID_VS_APP_CONFIG_IDS = "APP_ID_VS_APP_CONFIG_IDS";
        public static final String APP_CONFIG_ID_VS_APP_CONFIG_NAME = "APP_CONFIG_ID_VS_APP_CONFIG_NAME";
        public static final String APP_CONFIG_ID_VS_APF_APP_CONFIG = "APP_CONFIG_ID_VS_APF_APP_CONFIG";
        /**
         * The stored key string differs from the constant's name, so any code that reads this
         * cache entry by literal string must use the value, not the name.
         */
        public static final String ADS_COUNTRY_NAME_VS_COUNTRY_ALPHA_2_CODE_MAP = "ADS_COUNTRY_NAME_VS_COUNTRY_CODE_MAP";
        public static final String ADS_COUNTRY_NUMERIC_CODE_VS_COUNTRY_ALPHA_2_CODE_MAP = "ADS_COUNTRY_NUMERIC_CODE_VS_COUNTRY_ALPHA_2_CODE_MAP";     
        public static final String ADS_COUNTRY_ALPHA3_VS_COUNTRY_ALPHA2_MAP = "ADS_COUNTRY_ALPHA3_VS_COUNTRY_ALPHA2_MAP";
        
    }
    /**
     * JSON field names used inside cached country and language detail objects, plus shared numeric
     * settings.
     */
    public static class Constants
	{   
        /**
         * The multiplication is done on a long after the cast, giving 180.
         */
        public static final Long THREE_MINUTE_TIMEOUT = (long) 3 * 60;
    	public static final String COUNTRY_NAME = "countryName";
        public static final String COUNTRY_CODE = "countryCode";
        public static final String DIALING_CODE = "dialingCode";
        public static final String NUMERIC_CODE = "numericCode";
        public static final String COUNTRY_THREE_DIGIT_CODE = "countryThreeDigitCode";
        public static final String LANGUAGE_NAME = "languageName";
        public static final String LANGUAGE_CODE = "languageCode";
        public static final String LANGUAGE_DISPLAY_NAME = "languageDisplayName";
        public static final Integer DELETE_BATCH_SIZE = 5000;
    }

    /**
     * Looks up the first row of tableName in an in-memory DataObject whose critCol matches critVal
     * and returns its fetchCol value. A DataAccessException is rethrown unchecked, so callers need
     * no throws clause.
     */
    public static Object getColumnValue(DataObject dataObj, String tableName, String critCol, String fetchCol, Object critVal) {
        Object colValue = null;
        try {
            // The 0 comparator is taken to be an equality match on critCol. If no row matches, row
            // is null and null is returned as the column value.
            Criteria criteria = new Criteria(Column.getColumn(tableName, critCol), critVal, 0);
            Row row = dataObj.getRow(tableName, criteria);
            colValue = (row != null) ? row.get(fetchCol) : null;
        }  catch (DataAccessException e) {
            throw new RuntimeException("Exception occured while fetching column value from the DataObject", e);
        }

        return colValue;
    }

    /**
     * Copies every JSON key onto the given row unchanged, so JSON keys must already match the
     * row's column names. The passed row is changed in place and also returned for chaining.
     */
    public static Row updateRowsFromJSON(Row row, JSONObject jsonObject) throws Exception {
        Iterator keysItr = jsonObject.keys();

        while (keysItr.hasNext()) {
            String keyStr = String.valueOf(keysItr.next());
            row.set(keyStr, jsonObject.get(keyStr));
        }
        return row;
    }

    

    /**
     * Collects the names of String-typed fields declared directly on tableClass; getDeclaredFields
     * skips inherited fields, and the type is compared by its full type name. For a class with
     * fields TABLE, NAME (both String) and COUNT (int), the result is ["NAME"].
     */
    public static ArrayList<String> getColumnsFromTableClass(Class tableClass)
    {
        ArrayList<String> columns = new ArrayList<>();
        Field[] fields = tableClass.getDeclaredFields();

        for(Field field : fields) {
            String fieldName = field.getName();
            if(field.getType().getTypeName().equalsIgnoreCase("java.lang.String") && fieldName != "TABLE") {
                columns.add(fieldName);
            }
        }

        return columns;
    }

    /**
     * Builds a new Row for tableName. Unlike updateRowsFromJSON, each key is uppercased before
     * being set, so {"name": "x"} sets column NAME.
     */
    public static Row convertJSONToRow(String tableName, JSONObject tableData) throws Exception {
        Row row = new Row(tableName);
        Iterator keysItr = tableData.keys();

        while(keysItr.hasNext()) {
            String key = (String)keysItr.next();
            Object value = tableData.get(key);
            row.set(key.toUpperCase(), value);
        }

        return row;
    }


    /**
     * Resolves fileName inside the sync settings defaults folder under the server.home system
     * property, giving server.home/conf/adsf/common/appfw/sync/settings/defaults/fileName with the
     * platform separator.
     */
    public static String getFilePath(String fileName) throws Exception
    {
        String currentDir = System.getProperty("server.home");
        String filePath = currentDir.concat(File.separator+"conf"+File.separator+"adsf"+File.separator+"common"+File.separator+"appfw"+File.separator+"sync"+File.separator+"settings"+File.separator+"defaults"+File.separator);

        return filePath.concat(fileName);
    }

    public static Boolean checkFileExists(String filePath)
    {
        File file = new File(filePath);

        return file.exists();
    }

    /**
     * Returns null when the format is empty or the millis value is null. SimpleDateFormat.format
     * accepts a Number and treats it as epoch milliseconds in the JVM default time zone.
     */
    public static String convertMillisToDateTime(Long dateTimeMillis, String dateTimeFormat)
    {
        if(!dateTimeFormat.isEmpty() && dateTimeMillis != null) {
            // A new formatter is made on each call because SimpleDateFormat holds mutable state
            // and is not thread-safe.
            SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat);
            return sdf.format(dateTimeMillis);
        }

        return null;
    }

    /**
     * Builds a map keyed by each column name that the Row reports, holding that column's current
     * value.
     */
    public static Map<String, Object> rowToMap(Row row) {
        Map<String, Object> map = new HashMap<>();

        for(Object columnObject : row.getColumns()) {
            String columnName = String.valueOf(columnObject);
            map.put(columnName, row.get(columnName));
        }

        return map;
    }

    /**
     * Returns the elements found in exactly one of the lists. For list1 [1,2,3] and list2 [2,4],
     * the union is [1,2,3,2,4]; the shared element is [2]; and removeAll drops every copy of 2,
     * leaving [1,3,4]. Equality is by equals, and neither input list is modified.
     */
    public static <T> List<T> getUncommonElements(List<T> list1, List<T> list2)
    {
        List<T> uncommonElements = new ArrayList<>(list1);
        uncommonElements.addAll(list2);

        List<T> commonElements = list1.stream().filter(list2::contains).collect(Collectors.toList());
        uncommonElements.removeAll(commonElements);

        return uncommonElements;
    }

    /**
     * Asks JobsManager for custom jobs whose EVENT_ID matches eventId and takes the UNIQUE_ID of
     * the first one. An empty result throws instead of returning null.
     */
    public static Long getJobUniqueId(Long eventId) throws Exception
    {
        JSONArray jobs = JobsManager.getCustomJobDetails("Universal Directory", "EVENT_ID", eventId);

        if(!jobs.isEmpty()) {
            JSONObject jobDetails = jobs.getJSONObject(0);
            return jobDetails.getLong("UNIQUE_ID");
        }

        throw new Exception("Job Unique Id Not Found");
    }

    /**
     * Returns null both when the code is unknown and when the stored details have no countryName
     * field.
     */
    public static String getCountryName(String alphaTwoCode)
    {
        JSONObject countryDetails = getCountryDetails(alphaTwoCode);
        return (countryDetails != null) ? countryDetails.optString(Constants.COUNTRY_NAME,null) : null;
    }

    /**
     * The code is uppercased before the lookup because the cache is keyed by column C as stored. A
     * missing field triggers a rebuild from the database only when the whole cache key is absent.
     * An unknown code in a filled cache therefore returns null without hitting the database.
     */
    public static JSONObject getCountryDetails(String alphaTwoCode)
    {
        alphaTwoCode = alphaTwoCode.toUpperCase();
        String countryDetailsStr = CacheHandler.getHash(CacheScope.GLOBAL, CacheKeys.ADS_COUNTRIES_CODE_VS_COUNTRY_MAP, alphaTwoCode);

        if(countryDetailsStr == null && !CacheHandler.containsKey(CacheScope.GLOBAL, CacheKeys.ADS_COUNTRIES_CODE_VS_COUNTRY_MAP)) {
            countryDetailsStr = setCountryAlpha2CodeVsCountryMapToCache().get(alphaTwoCode);
        }

        return (countryDetailsStr != null) ? new JSONObject(countryDetailsStr) : null;
    }

    /**
     * A cached but empty map is treated like a missing one and rebuilt from the database.
     */
    public static Map<String, String> getCountryAlpha2CodeVsCountryMap()
    {
        Map<String, String> countryMap= CacheHandler.getHash(CacheScope.GLOBAL, CacheKeys.ADS_COUNTRIES_CODE_VS_COUNTRY_MAP);

        if(countryMap != null && !countryMap.isEmpty()) {
            return countryMap;
        }

        return setCountryAlpha2CodeVsCountryMapToCache();
    }

    /**
     * Reads all ADSCountries rows and stores, for each value of column C, a JSON string holding
     * the name from CO, C itself, DIALING_CODE, the COUNTRY_CODE column as numericCode, and
     * ALPHA_3. A later row with the same C replaces the earlier one.
     */
    private static Map<String, String> setCountryAlpha2CodeVsCountryMapToCache()
    {
        Map<String, String> countryMap = new HashMap<>();
        Iterator<?> countryDetailsIterator = DBUtil.getRows("ADSCountries", null);

        if(countryDetailsIterator == null) {
            throw new ADSException("Error while getting country details from database." );
        }

        while(countryDetailsIterator.hasNext()) {
            Row countryDetailsRow = (Row) countryDetailsIterator.next();
            String alphaTwoCode = countryDetailsRow.getString("C");

            JSONObject countryDetails = new JSONObject();
            countryDetails.put(Constants.COUNTRY_NAME, countryDetailsRow.getString("CO"));
            countryDetails.put(Constants.COUNTRY_CODE, countryDetailsRow.getString("C"));
            countryDetails.put(Constants.DIALING_CODE, countryDetailsRow.getString("DIALING_CODE"));
            countryDetails.put(Constants.NUMERIC_CODE, countryDetailsRow.getString("COUNTRY_CODE"));
            countryDetails.put(Constants.COUNTRY_THREE_DIGIT_CODE, countryDetailsRow.getString("ALPHA_3"));

            countryMap.put(alphaTwoCode, countryDetails.toString());
        }

        // An empty table is treated as an error, so an empty map is never cached.
        if(countryMap.isEmpty()) {
            throw new ADSException("Error while setting country details to cache." );
        }

        // The map is cached before it is returned, so concurrent callers may each rebuild and
        // write it; the last write wins.
        CacheHandler.putHash(CacheScope.GLOBAL, CacheKeys.ADS_COUNTRIES_CODE_VS_COUNTRY_MAP, countryMap, null);

        return countryMap;
    }


     /**
      * Returns the languageName field of the cached details, or null when the code is unknown or
      * has no such field.
      */
     public static String getLanguageName(String languageCode)
    {
        JSONObject languageDetails = getLanguageDetails(languageCode);
        return (languageDetails != null) ? languageDetails.optString(Constants.LANGUAGE_NAME,null) : null;
    }

    /**
     * Normalizes the code first so that differently cased input hits the same cache field. The
     * fallback rebuild runs only when the whole cache key is missing.
     */
    public static JSONObject getLanguageDetails(String languageCode)
    {
        languageCode = normalizeLanguageCode(languageCode);
        String languageDetailsStr = CacheHandler.getHash(CacheScope.GLOBAL, CacheKeys.LANGUAGE_CODE_VS_LANGUAGE_MAP, languageCode);

        if(languageDetailsStr == null && !CacheHandler.containsKey(CacheScope.GLOBAL, CacheKeys.LANGUAGE_CODE_VS_LANGUAGE_MAP)) {
            languageDetailsStr = setLanguageCodesVsLanguageMapToCache().get(languageCode);
        }

        return (languageDetailsStr != null) ? new JSONObject(languageDetailsStr) : null;
    }

    public static Map<String, String> getLanguageCodesVsLanguageMap()
    {
        Map<String,String> languageMap = CacheHandler.getHash(CacheScope.GLOBAL, CacheKeys.LANGUAGE_CODE_VS_LANGUAGE_MAP);

        if(languageMap != null && !languageMap.isEmpty())
        {
            return languageMap;
        }

        return setLanguageCodesVsLanguageMapToCache();
    }

    /**
     * Unlike the private country setters, this is public, so callers can force a reload of the
     * language map from the XML file.
     */
    public static HashMap<String, String> setLanguageCodesVsLanguageMapToCache()
    {
        HashMap<String,String> languageMap = loadLanguageMapFromXML();

        if(languageMap.isEmpty()) {
            throw new ADSException("Error while setting language details to cache." );
        }

        CacheHandler.putHash(CacheScope.GLOBAL, CacheKeys.LANGUAGE_CODE_VS_LANGUAGE_MAP, languageMap, null);

        return languageMap;
    }

    /**
     * Lowercases a plain code and splits a hyphenated one at the first hyphen only, lowercasing
     * the left part and uppercasing the rest. "EN-us" becomes "en-US"; "zh-hant-tw" becomes
     * "zh-HANT-TW". Null passes through as null.
     */
    public static String normalizeLanguageCode(String languageCode)
    {
        if(languageCode == null) {
            return null;
        }

        if(languageCode.contains("-")) {
            String[] arr = languageCode.split("-",2);
            return arr[0].toLowerCase() + "-" +arr[1].toUpperCase();
        }

        return languageCode.toLowerCase();
    }

    /**
     * Reads APFLanguageList.xml from the templates folder under server.home and maps each
     * APFLanguageCodeVsName element's LANGUAGE_CODE to a JSON string with its name, code and
     * DISPLAY_NAME. Codes are stored exactly as written in the file, so only codes already in
     * normalizeLanguageCode's form can be found.
     */
    private static HashMap<String,String> loadLanguageMapFromXML()
    {
        HashMap<String,String> languageCodeVsNameMap = new HashMap<>();

        String currentDir = System.getProperty("server.home");
        String filePath = currentDir.concat(File.separator+"conf"+File.separator+"adsf"+File.separator
                +"common"+File.separator+"appfw"+File.separator+"templates"+File.separator);

        filePath = filePath.concat("APFLanguageList.xml");

        Document document = getParsedDocument(filePath);

        NodeList nodeList = document.getElementsByTagName("APFLanguageCodeVsName");

        for(int i=0; i<nodeList.getLength(); i++)
        {
            Node node = nodeList.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE) {

                Element element = (Element) node;

                String languageCode = element.getAttribute("LANGUAGE_CODE");
                String languageName = element.getAttribute("LANGUAGE_NAME");
                String languageDisplayName = element.getAttribute("DISPLAY_NAME");

                JSONObject languageDetails = new JSONObject();
                languageDetails.put(Constants.LANGUAGE_NAME, languageName);
                languageDetails.put(Constants.LANGUAGE_CODE, languageCode);
                languageDetails.put(Constants.LANGUAGE_DISPLAY_NAME, languageDisplayName);

                languageCodeVsNameMap.put(languageCode, languageDetails.toString());
            }
        }

        // A file with no matching elements throws here, so setLanguageCodesVsLanguageMapToCache's
        // own empty check is reached only in this same case.
        if(languageCodeVsNameMap.isEmpty()) {
            throw new ADSException("Error while getting language code vs name from xml");
        }

        return languageCodeVsNameMap;
    }

    /**
     * Parses the file at filePath into a DOM. Any failure, such as a missing file or malformed
     * XML, is rethrown as an ADSException with a fixed message and without the cause.
     */
    public static Document getParsedDocument(String filePath)
    {
        try {
            File file = new File(filePath);
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Entity references are left unexpanded in the resulting tree rather than replaced by
            // their text.
            documentBuilderFactory.setExpandEntityReferences(false);
            Document document = documentBuilderFactory.newDocumentBuilder().parse(file);

            // normalize merges adjacent text nodes and removes empty ones, so attribute and text
            // reads see one node per text run.
            document.getDocumentElement().normalize();

            return document;
        } catch (Exception e) {
            throw new ADSException("Error while parsing the document.");
        }
    }
     /**
      * Both the cache keys and the input are lowercased, making the name match case-insensitive;
      * "France" and "FRANCE" both look up "france". Names must otherwise match the CO column
      * exactly.
      */
     public static String getCountryAlpha2CodeFromCountryName(String countryName)
    {
        countryName = countryName.toLowerCase();
        String countryAlpha2Code = CacheHandler.getHash(CacheScope.GLOBAL, CacheKeys.ADS_COUNTRY_NAME_VS_COUNTRY_ALPHA_2_CODE_MAP, countryName);

        if(countryAlpha2Code == null && !CacheHandler.containsKey(CacheScope.GLOBAL, CacheKeys.ADS_COUNTRY_NAME_VS_COUNTRY_ALPHA_2_CODE_MAP)) {

            countryAlpha2Code = setCountryNameVsCountryAlpha2CodeMap().get(countryName);
        }

        return countryAlpha2Code;
    }

    /**
     * Chains two caches: name to code, then code to details. Either may trigger its own database
     * rebuild.
     */
    public static JSONObject getCountryDetailsFromCountryName(String countryName)
    {
        String alphaTwoCode = getCountryAlpha2CodeFromCountryName(countryName);
        return (alphaTwoCode != null) ? getCountryDetails(alphaTwoCode) : null;
    }

    public static Map<String, String> getCountryNameVsCountryAlpha2CodeMap()
    {
        Map<String, String> countryNameVsTwoDigitAlphaCodeMap = CacheHandler.getHash(CacheScope.GLOBAL, CacheKeys.ADS_COUNTRY_NAME_VS_COUNTRY_ALPHA_2_CODE_MAP);

        if(countryNameVsTwoDigitAlphaCodeMap != null && !countryNameVsTwoDigitAlphaCodeMap.isEmpty()) {
            return countryNameVsTwoDigitAlphaCodeMap;
        }

        return setCountryNameVsCountryAlpha2CodeMap();
    }

    /**
     * Builds lowercased CO to C from every ADSCountries row. Two names that differ only by case
     * collapse into one entry.
     */
    private static Map<String, String> setCountryNameVsCountryAlpha2CodeMap()
    {
        Map<String, String> countryNameVsTwoDigitAlphaCodeMap = new HashMap<>();
        Iterator<?> countryDetailsIterator = DBUtil.getRows("ADSCountries", null);

        if(countryDetailsIterator == null) {
            throw new ADSException("Error while getting countryName vs alphaTwoCode from database." );
        }

        while(countryDetailsIterator.hasNext()) {
            Row countryDetailsRow = (Row) countryDetailsIterator.next();
            String countryName = countryDetailsRow.getString("CO").toLowerCase();
            String alphaTwoCode = countryDetailsRow.getString("C");

            countryNameVsTwoDigitAlphaCodeMap.put(countryName, alphaTwoCode);
        }

        if(countryNameVsTwoDigitAlphaCodeMap.isEmpty()) {
            throw new ADSException("Error while setting countryName vs alphaTwoCode to cache." );
        }

        CacheHandler.putHash(CacheScope.GLOBAL, CacheKeys.ADS_COUNTRY_NAME_VS_COUNTRY_ALPHA_2_CODE_MAP, countryNameVsTwoDigitAlphaCodeMap, null);

        return countryNameVsTwoDigitAlphaCodeMap;
    }

     /**
      * The numeric code is used exactly as given, with no trimming or case change, so it must
      * match the COUNTRY_CODE column's text as stored.
      */
     public static String getCountryAlpha2CodeFromCountryNumericCode(String countryNumericCode)
    {
        String countryAlpha2Code = CacheHandler.getHash(CacheScope.GLOBAL, CacheKeys.ADS_COUNTRY_NUMERIC_CODE_VS_COUNTRY_ALPHA_2_CODE_MAP, countryNumericCode);

        if(countryAlpha2Code == null && !CacheHandler.containsKey(CacheScope.GLOBAL, CacheKeys.ADS_COUNTRY_NUMERIC_CODE_VS_COUNTRY_ALPHA_2_CODE_MAP)) {

            countryAlpha2Code = setCountryNumericCodeVsCountryAlpha2CodeMap().get(countryNumericCode);
        }

        return countryAlpha2Code;
    }

    public static JSONObject getCountryDetailsFromCountryNumericCode(String countryNumericCode)
    {
        String alphaTwoCode = getCountryAlpha2CodeFromCountryNumericCode(countryNumericCode);
        return (alphaTwoCode != null) ? getCountryDetails(alphaTwoCode) : null;
    }

    public static Map<String,String> getCountryNumericCodeVsCountryAlpha2CodeMap()
    {
        Map<String,String> countryNumericCodeVsAlpha2CodeMap = CacheHandler.getHash(CacheScope.GLOBAL, CacheKeys.ADS_COUNTRY_NUMERIC_CODE_VS_COUNTRY_ALPHA_2_CODE_MAP);

        if(countryNumericCodeVsAlpha2CodeMap != null && !countryNumericCodeVsAlpha2CodeMap.isEmpty()) {
            return countryNumericCodeVsAlpha2CodeMap;
        }

        return setCountryNumericCodeVsCountryAlpha2CodeMap();
    }

    /**
     * Maps each row's COUNTRY_CODE column to its C column; rows sharing a numeric code keep the
     * last one read.
     */
    private static Map<String,String> setCountryNumericCodeVsCountryAlpha2CodeMap()
    {
        Map<String,String> countryNumericCodeVsAlpha2CodeMap = new HashMap<>();
        Iterator<?> countryDetailsIterator = DBUtil.getRows("ADSCountries", null);

        if(countryDetailsIterator == null) {
            throw new ADSException("Error while getting countryNumericCode vs alphaTwoCode from database." );
        }

        while(countryDetailsIterator.hasNext()) {
            Row countryDetailsRow = (Row) countryDetailsIterator.next();
            String countryNumericCode = countryDetailsRow.getString("COUNTRY_CODE");
            String alphaTwoCode = countryDetailsRow.getString("C");

            countryNumericCodeVsAlpha2CodeMap.put(countryNumericCode, alphaTwoCode);
        }

        if(countryNumericCodeVsAlpha2CodeMap.isEmpty()) {
            throw new ADSException("Error while setting countryNumericCode vs alphaTwoCode to cache." );
        }

        CacheHandler.putHash(CacheScope.GLOBAL, CacheKeys.ADS_COUNTRY_NUMERIC_CODE_VS_COUNTRY_ALPHA_2_CODE_MAP, countryNumericCodeVsAlpha2CodeMap, null);

        return countryNumericCodeVsAlpha2CodeMap;
    }

    /**
     * The alpha-3 code is not uppercased, so the lookup matches only the exact form stored in the
     * ALPHA_3 column.
     */
    public static String getCountryAlpha2CodeFromCountryAlpha3Code(String alpha3Code)
    {
        String countryAlpha2Code = CacheHandler.getHash(CacheScope.GLOBAL, CacheKeys.ADS_COUNTRY_ALPHA3_VS_COUNTRY_ALPHA2_MAP, alpha3Code);

        if(countryAlpha2Code == null && !CacheHandler.containsKey(CacheScope.GLOBAL, CacheKeys.ADS_COUNTRY_ALPHA3_VS_COUNTRY_ALPHA2_MAP)) {

            countryAlpha2Code = setCountryAlpha3CodeVsCountryAlpha2CodeMap().get(alpha3Code);
        }

        return countryAlpha2Code;
    }

    public static JSONObject getCountryDetailsFromCountryAlpha3Code(String alpha3Code)
    {
        String alphaTwoCode = getCountryAlpha2CodeFromCountryAlpha3Code(alpha3Code);
        return (alphaTwoCode != null) ? getCountryDetails(alphaTwoCode) : null;
    }

    public static Map<String,String> getCountryAlpha3CodeVsCountryAlpha2CodeMap()
    {
        Map<String,String> countryAlpha3CodeVsAlpha2CodeMap = CacheHandler.getHash(CacheScope.GLOBAL, CacheKeys.ADS_COUNTRY_ALPHA3_VS_COUNTRY_ALPHA2_MAP);

        if(countryAlpha3CodeVsAlpha2CodeMap != null && !countryAlpha3CodeVsAlpha2CodeMap.isEmpty()) {
            return countryAlpha3CodeVsAlpha2CodeMap;
        }

        return setCountryAlpha3CodeVsCountryAlpha2CodeMap();
    }

    /**
     * Same build-then-cache pattern as the other country maps, keyed by ALPHA_3.
     */
    private static Map<String,String> setCountryAlpha3CodeVsCountryAlpha2CodeMap()
    {
        Map<String,String> countryAlpha3CodeVsAlpha2CodeMap = new HashMap<>();
        Iterator<?> countryDetailsIterator = DBUtil.getRows("ADSCountries", null);

        if(countryDetailsIterator == null) {
            throw new ADSException("Error while getting countryNumericCode vs alphaTwoCode from database." );
        }

        while(countryDetailsIterator.hasNext()) {
            Row countryDetailsRow = (Row) countryDetailsIterator.next();
            String countryAlphaThreeCode = countryDetailsRow.getString("ALPHA_3");
            String alphaTwoCode = countryDetailsRow.getString("C");

            countryAlpha3CodeVsAlpha2CodeMap.put(countryAlphaThreeCode, alphaTwoCode);
        }

        if(countryAlpha3CodeVsAlpha2CodeMap.isEmpty()) {
            throw new ADSException("Error while setting countryNumericCode vs alphaTwoCode to cache." );
        }

        CacheHandler.putHash(CacheScope.GLOBAL, CacheKeys.ADS_COUNTRY_ALPHA3_VS_COUNTRY_ALPHA2_MAP, countryAlpha3CodeVsAlpha2CodeMap, null);

        return countryAlpha3CodeVsAlpha2CodeMap;
    }
    /**
     * Reads a whole cached map by name through CacheHandler.get. When the map is absent or empty,
     * it loads it from the named XML template file and caches it.
     */
    public static Map<String,String> getMapFromCache(String cacheName, String fileName)
    {   
        Map<String,String> cacheValueMap= (HashMap<String, String>) CacheHandler.get(cacheName, false, false, true);

        if(cacheValueMap != null && !cacheValueMap.isEmpty()) {
            return cacheValueMap;
        }

        return setValueMapToCache(cacheName, fileName);
    }
    /**
     * The map is cached even when empty, after logging at SEVERE.
     */
    public static HashMap<String,String> setValueMapToCache(String cacheName, String fileName)
    {
        HashMap<String,String> cacheValueMap = loadValueMapFromXML(fileName);

        if(cacheValueMap.isEmpty()) {
            LOGGER.log(Level.SEVERE, "Error while setting ValueMap details to cache for the file: " + fileName);
        }
        CacheHandler.put(cacheName, cacheValueMap, null, false, false, true);

        return cacheValueMap;
    }
    /**
     * Maps each matching element's SERVER_VALUE to its DISPLAY_NAME from the named file in the
     * templates folder. Every failure, including an empty result, is rethrown as a
     * RuntimeException whose message names the file.
     */
    private static HashMap<String,String> loadValueMapFromXML(String fileName)
    {
        HashMap<String,String> valueVsNameMap = new HashMap<>();

        try {           
            String currentDir = System.getProperty("server.home");
            String filePath = currentDir.concat(File.separator+"conf"+File.separator+"adsf"+File.separator
                    +"common"+File.separator+"appfw"+File.separator+"templates"+File.separator);

            filePath = filePath.concat(fileName);

            Document document = null;
        
            document = getParsedDocument(filePath);
            String tagName = "";

            // The element tag is chosen by file name. Any other file name leaves the tag empty, no
            // elements match, and the empty-map check below throws.
            switch(fileName) {
                case "APFLocaleList.xml" : tagName = "APFLocaleCodeVsName";
                    break;
                case "APFLanguageLocaleList.xml" : tagName = "APFLanguageLocaleCodeVsName";
                    break;
                case "APFTimeZoneList.xml" : tagName = "APFTimeZoneCodeVsName";
                    break;
                default:
                    break;
            }
            NodeList nodeList = document.getElementsByTagName(tagName);

            for(int i=0; i<nodeList.getLength(); i++) {
                Node node = nodeList.item(i);

                if (node.getNodeType() == Node.ELEMENT_NODE) {

                    Element element = (Element) node;

                    String localeValue = element.getAttribute("SERVER_VALUE");
                    String displayName = element.getAttribute("DISPLAY_NAME");

                    valueVsNameMap.put(localeValue, displayName);
                }
            }

            if(valueVsNameMap.isEmpty()) {
                throw new Exception("Error while getting Map from xml: "+fileName);
            }
        }
        catch (Exception e) {
            throw new RuntimeException("Error while Parsing file: "+fileName+" :: "+e.getMessage(),e);
        }
        return valueVsNameMap;
    }
     /**
      * Tests the char against a fixed list built on every call.
      */
     public static boolean isCharVowel(char character)
    {   //65,69,73,79,85,97,101,105,111,117 is the list of ascii values for vowels
        List<Integer> vowelsAsciiValues = Arrays.asList(65,69,73,79,85,97,101,105,111,117);
        // The cast to int makes the char box to Integer; boxed as Character, it would never equal
        // the list's Integer entries.
        return vowelsAsciiValues.contains((int) character);
    }
    /**
     * Turns each ModelInterface item into an option object by reading its JSON. The first key
     * fills text, the second value and the third icon, so at most three keys can be passed. Items
     * of other types are skipped silently. For keys ("name", "id"), a model with name "A" and id 5
     * gives {"text":"A","value":5}.
     */
    public static List<JSONObject> getAsAPFSelectOptions(List<?> modelList, String... keys) throws Exception {
        String[] optionKeys = {"text", "value", "icon"};
        List<JSONObject> selectOptions = new ArrayList<>();
        modelList.forEach(model -> {
            if (!(model instanceof ModelInterface)) return;
            JSONObject option = new JSONObject();
            JSONObject modelJSON = ((ModelInterface) model).toJSON();
            for (byte i = 0; i < keys.length; i++) {
                String key = keys[i];
                // opt returns null for a missing key, and org.json's put with a null value leaves
                // that option field out.
                option.put(optionKeys[i], modelJSON.opt(key));
            }
            selectOptions.add(option);
        });
        return selectOptions;
    }
}
