/*
 * Builds the JSON payloads that a log search screen starts from, and exposes the search feature
 * switches. getLogtypesAndFields runs one joined query through the log-type cache adapter and
 * turns its rows into a log-type list plus field metadata for the criteria builder.
 * getLogtypesFieldsSSAndTags wraps that result and adds tags and saved searches when their
 * switches are on. getInitialData collects the custom search components, whose name map is cached
 * in a static field after the first call, and hands the result to the initial-data adapter. The
 * switches are read from service properties once, at class initialization, and couldSearchApiUsed
 * screens a query string by its length and by the size of its in-lists.
 */
package com.calvodex.ads.fw.common.search.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.customcomponent.CustomComponentsHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.Field;
import com.calvodex.ads.fw.common.search.adapters.LogSearchInitialDataAdapter;
import com.calvodex.ads.fw.common.search.adapters.LogTypeCacheAdapter;
import com.calvodex.ads.fw.common.search.handlers.SaveSearchHandler;
import com.calvodex.ads.fw.common.search.handlers.TagHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchUtil {

    private static final Logger LOGGER = Logger.getLogger(SearchUtil.class.getName());
    /**
     * Maps each render target to a component name for the SEARCH scope. It is null until
     * getCustomComponentDetails first loads it, and is then kept for the life of the class.
     */
    private static Map customComponentDetails;
    /**
     * Each switch is fixed when the class initializes, so a property changed later is not seen
     * until the class is loaded again. This one turns on only for the text true, in any case, and
     * defaults to off.
     */
    private static final boolean ALTERNATIVE_DATA_SOURCE = "true".equalsIgnoreCase(ObjectFactory.getServiceProperty("ads.search.alternate.datasource", "false"));
    /**
     * Boolean.valueOf is also case-insensitive for true, and any other text reads as false. An
     * absent property uses its default, which is on for field selection and off for saved searches
     * and tags.
     */
    private static final boolean FS_ENABLED = Boolean.valueOf(ObjectFactory.getServiceProperty("ads.search.fieldselection.isenabled", "true"));
    private static final boolean SS_ENABLED = Boolean.valueOf(ObjectFactory.getServiceProperty("ads.search.savesearch.enabled", "false"));
    private static final boolean TAG_ENABLED = Boolean.valueOf(ObjectFactory.getServiceProperty("ads.search.tags.enabled", "false"));
    /**
     * A single-character class covering whitespace and many ASCII punctuation marks, including the
     * ranges $ through /, : through ? and { through ~.
     */
    public static final Pattern LOCATE_SPL_CHAR = Pattern.compile("[\\s@#*()&=+}|><\\\\$-/:-?{-~!\"^_`]");

    /**
     * Returns one entry per render target, holding NAME (the component name), DATA fetched from
     * the initial-data adapter for that target, and PARAMS as an empty string. Only the name map
     * is cached; DATA is fetched again on every call.
     */
    private static JSONObject getCustomComponentDetails() throws Exception {
        if (customComponentDetails == null) {
            customComponentDetails = new CustomComponentsHandler().getCustomComponents("SEARCH");
        }
        LogSearchInitialDataAdapter dataAdapter = (LogSearchInitialDataAdapter) ObjectFactory.getInstance().getImpl("SEARCH_INITIAL_DATA_IMPL");
        JSONObject componentsdetails = new JSONObject();
        for (Object renderTo : customComponentDetails.keySet()) {
            JSONObject componentDetail = new JSONObject();
            String componentName = (String) customComponentDetails.get(renderTo);
            componentDetail.put("NAME", componentName);
            componentDetail.put("DATA", dataAdapter.getCustomComponentData((String) renderTo));
            componentDetail.put("PARAMS", "");
            componentsdetails.put((String) renderTo, componentDetail);
        }
        return componentsdetails;
    }

    public static JSONObject getLogtypesAndFields() throws Exception {
        LOGGER.log(Level.INFO, "Getting log type and fields");
        JSONObject initialData = new JSONObject();
        // Join condition that ties each field mapping to its value options by MAP_ID. It is used
        // for the last join below because it pairs two columns instead of naming shared ones.
        Criteria logtypeJoinCriteria = new Criteria(Column.getColumn("ADSLogTypeVsFields", "MAP_ID"), Column.getColumn("ADSLogTypeFieldValueOptions", "MAP_ID"), 0);
        SelectQuery logTypeFieldsQuery = new SelectQueryImpl(new Table("ADSLogTypes"));
        logTypeFieldsQuery.addJoin(new Join("ADSLogTypes", "ADSLogTypeVsFields", new String[]{"LOGTYPE_ID"}, new String[]{"LOGTYPE_ID"}, 1));
        logTypeFieldsQuery.addJoin(new Join("ADSLogTypeVsFields", "ADSFields", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
        logTypeFieldsQuery.addJoin(new Join("ADSLogTypeVsFields", "ADSLogTypeFieldValueOptions", logtypeJoinCriteria, 1));
        logTypeFieldsQuery.addSelectColumn(Column.getColumn("ADSLogTypeVsFields", "*"));
        logTypeFieldsQuery.addSelectColumn(Column.getColumn("ADSLogTypes", "*"));
        logTypeFieldsQuery.addSelectColumn(Column.getColumn("ADSFields", "*"));
        logTypeFieldsQuery.addSelectColumn(Column.getColumn("ADSLogTypeFieldValueOptions", "*"));
        logTypeFieldsQuery.addSortColumn(new SortColumn("ADSLogTypes", "PRIORITY", true));
        // The cache adapter returns all joined rows as one DataObject, and the code below reads
        // each table's rows out of it separately.
        DataObject logTypeDO = ((LogTypeCacheAdapter) ObjectFactory.getInstance().getImpl("LOGTYPE_CACHE_IMPL")).getDataObject(logTypeFieldsQuery);
        JSONArray clientLogtypeFormat = new JSONArray();
        // Each log type is sent with its SERVER_VALUE as ID, NAME as DISPLAY_NAME and IS_ENABLED
        // false, in the order the rows come back, which the query sorts by PRIORITY.
        Iterator<?> logtypesIterator = logTypeDO.getRows("ADSLogTypes");
        while (logtypesIterator.hasNext()) {
            Row logTypeRow = (Row) logtypesIterator.next();
            JSONObject logtype = new JSONObject();
            logtype.put("ID", logTypeRow.get("SERVER_VALUE"));
            logtype.put("IS_ENABLED", false);
            logtype.put("DISPLAY_NAME", logTypeRow.get("NAME"));
            logtype.put("LOGTYPE_ID", logTypeRow.get("LOGTYPE_ID"));
            clientLogtypeFormat.put(logtype);
        }
        initialData.put("ALL_LOGTYPES", clientLogtypeFormat);
        Iterator<?> fieldsIterator = logTypeDO.getRows("ADSFields");
        JSONObject criteriaFields = new JSONObject();
        JSONArray customUserFields = new JSONArray();
        JSONArray fieldNames = new JSONArray();
        JSONObject group = new JSONObject();
        group.put("value", "");
        group.put("title", "");
        JSONArray options = new JSONArray();
        // With the default empty property, split yields a single empty string, so no named field
        // is excluded. An entry matches only if it equals the field name exactly, spaces included.
        List<String> excludedFields = Arrays.asList(ObjectFactory.getServiceProperty("ads.search.criteriabuilder.excluded.fields", "").split(","));
        while (fieldsIterator.hasNext()) {
            Row fieldRow = (Row) fieldsIterator.next();
            Long fieldId = (Long) fieldRow.get("FIELD_ID");
            Field fieldDetails = new Field(fieldRow);
            // Gathers the MAP_ID of every log-type mapping that uses this field. The option rows
            // for all of those mappings are then passed to the Field together, so a field shared
            // by two log types receives the option rows of both.
            Criteria mapCrit = new Criteria(Column.getColumn("ADSLogTypeVsFields", "FIELD_ID"), fieldId, 0);
            Iterator<?> mapIdIterator = logTypeDO.getRows("ADSLogTypeVsFields", mapCrit);
            ArrayList<Long> mapIDs = new ArrayList<>();
            while (mapIdIterator.hasNext()) {
                Row mapRow = (Row) mapIdIterator.next();
                mapIDs.add((Long) mapRow.get("MAP_ID"));
            }
            // A field with no mapping rows skips the options lookup, and setOptions is called only
            // when at least one option row exists; otherwise getOptions returns whatever the Field
            // was built with.
            if (!mapIDs.isEmpty()) {
                Criteria valueCrit = new Criteria(Column.getColumn("ADSLogTypeFieldValueOptions", "MAP_ID"), mapIDs.toArray(), 8);
                Iterator<?> optionsIterator = logTypeDO.getRows("ADSLogTypeFieldValueOptions", valueCrit);
                if (optionsIterator.hasNext()) {
                    fieldDetails.setOptions(optionsIterator);
                }
            }
            JSONObject criteriaField = new JSONObject();
            // An excluded field is left out of every output list, including ALL_FIELD_NAMES and
            // CUSTOM_USER_FIELDS.
            if (!excludedFields.contains(fieldDetails.getName())) {
                fieldNames.put(fieldDetails.getName());
                criteriaField.put("id", fieldDetails.getName());
                criteriaField.put("value", fieldDetails.getName());
                // The title is the localized text keyed by the field name. When the bundle has no
                // such key, the raw field name is shown instead.
                try {
                    criteriaField.put("title", I18N.getInstance().getBundle().getString(fieldDetails.getName()));
                } catch (MissingResourceException mre) {
                    criteriaField.put("title", fieldDetails.getName());
                }
                // Both type strings are turned into the 101, 102 or 103 codes of
                // getIntegerTypeValue.
                criteriaField.put("type", getIntegerTypeValue(fieldDetails.getEsType()));
                criteriaField.put("runTimeType", getIntegerTypeValue(fieldDetails.getRunTimeType()));
                criteriaField.put("valueOptions", fieldDetails.getOptions());
                if (!fieldDetails.isPredefinedField()) {
                    customUserFields.put(fieldDetails.getName());
                }
                options.put(criteriaField);
            }
        }
        // All criteria fields go into a single group whose value and title are empty.
        group.put("options", options);
        criteriaFields.put("groups", new JSONArray().put(group));
        initialData.put("CRITERIA_FIELDS", criteriaFields);
        initialData.put("CUSTOM_USER_FIELDS", customUserFields);
        initialData.put("ALL_FIELD_NAMES", fieldNames);
        return initialData;
    }

    /**
     * Starts with CUSTOM_COMPONENTS, then passes the object to the adapter's customiseInitialData;
     * the same object is returned.
     */
    public static JSONObject getInitialData() throws Exception {
        JSONObject initialData = new JSONObject();
        initialData.put("CUSTOM_COMPONENTS", getCustomComponentDetails());
        LogSearchInitialDataAdapter dataAdapter = (LogSearchInitialDataAdapter) ObjectFactory.getInstance().getImpl("SEARCH_INITIAL_DATA_IMPL");
        dataAdapter.customiseInitialData(initialData);
        return initialData;
    }

    /**
     * LOGTYPES_AND_FIELD_DETAILS is always present. ALL_TAGS and SAVED_SEARCH_LIST appear only
     * when their switches are on, so clients must treat them as optional.
     */
    public static JSONObject getLogtypesFieldsSSAndTags() throws Exception {
        LOGGER.log(Level.INFO, "Getting log type, fields, tags and saved search");
        JSONObject initialData = new JSONObject();
        initialData.put("LOGTYPES_AND_FIELD_DETAILS", getLogtypesAndFields());
        if (isTagEnabled()) {
            TagHandler tagHandler = new TagHandler();
            initialData.put("ALL_TAGS", tagHandler.getTagNamesArray());
        }
        if (isSsEnabled()) {
            SaveSearchHandler saveSearchHandler = new SaveSearchHandler();
            initialData.put("SAVED_SEARCH_LIST", saveSearchHandler.getAllSavedSearch());
        }
        return initialData;
    }

    public static boolean isUsingAlternativeDataSource() {
        return ALTERNATIVE_DATA_SOURCE;
    }

    public static boolean isTagEnabled() {
        return TAG_ENABLED;
    }

    public static boolean isFsEnabled() {
        return FS_ENABLED;
    }

    public static boolean isSsEnabled() {
        return SS_ENABLED;
    }

    /**
     * Maps a field type name to a client code: Integer gives 101, Select gives 103, and any other
     * name gives 102. Matching is case-sensitive, so integer gives 102. A null type throws
     * NullPointerException, because switching on a String dereferences it.
     */
    public static int getIntegerTypeValue(String type) {
        int value;
        switch (type) {
            case "Integer" :
                value = 101;
                break;
            case "Select" :
                value = 103;
                break;
            default :
                value = 102;
                break;
        }
        return value;
    }
    /**
     * Returns false for a query longer than 10000 characters. Outside the US data center it also
     * returns false when any in-list holds more than 20 values; in the US data center only the
     * length rule applies. Example: host in (a,b,c) matches "in (", counts a, b and c as 3, and
     * passes.
     */
    public static boolean couldSearchApiUsed(String query){
        if (query.length()>10000) {
            return false;
        }
        if (!"US".equalsIgnoreCase(CommonUtil.getDataCenter())) {
            // Matches "in", any one character, then a parenthesized list up to the first closing
            // parenthesis. The match is not tied to a word boundary, so text such as join (x) is
            // also counted.
            Pattern expPattern = Pattern.compile("in.\\((.*?)\\)");
            Matcher m = expPattern.matcher(query);
            while (m.find()) {
                String matchedQuery = m.group();
                // Skip empty "()" lists; otherwise count the comma-separated values
                if (matchedQuery.indexOf(")")-1 != matchedQuery.indexOf("(")) { 
                    // Counts the values by splitting the text between the parentheses on commas.
                    // String.split drops trailing empty strings, so (a,b,) counts as 2.
                    int hostCount = matchedQuery.substring(matchedQuery.indexOf("(")+1, matchedQuery.indexOf(")")).split(",").length;
                    if (hostCount>20) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
