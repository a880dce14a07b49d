/*
 * Builds the JSON a log search screen loads: log types, searchable fields with their types and
 * value options, custom UI components, tags and saved searches. getLogtypesAndFields runs one
 * joined query through the log type cache adapter and builds the predefined log types and fields
 * once into the shared predefinedLogTypeData snapshot. Each later call copies that snapshot and
 * appends the custom log types (held in CacheHandler) and the remaining fields.
 * setPredefinedLogTypeData replaces the snapshot and drops the cached custom log types, so both
 * are rebuilt together. Feature flags are read once from service properties when the class loads.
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
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.customcomponent.CustomComponentsHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.Field;
import com.calvodex.ads.fw.common.logtypefields.FieldValueProvider;
import com.calvodex.ads.fw.common.search.adapters.LogSearchInitialDataAdapter;
import com.calvodex.ads.fw.common.search.adapters.LogTypeCacheAdapter;
import com.calvodex.ads.fw.common.search.adapters.SearchCustomizationAdapter;
import com.calvodex.ads.fw.common.search.handlers.SaveSearchHandler;
import com.calvodex.ads.fw.common.search.handlers.TagHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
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

public class SearchUtil{

    private static final Logger LOGGER = Logger.getLogger(SearchUtil.class.getName());
    /**
     * Maps each render target key to a component name. It is loaded on the first call and reused
     * after that, but each component's DATA is still fetched on every call.
     */
    private static Map customComponentDetails = null;
    /**
     * Holds ALL_LOGTYPES, OPTIONS, CRITERIA_FIELDS, ALL_FIELD_NAMES and FIELD_VS_TYPE. It is
     * volatile so a snapshot assigned by one thread is visible to the others.
     */
    private static volatile JSONObject predefinedLogTypeData;

    /**
     * These flags are evaluated once at class initialization, so later changes to the service
     * properties have no effect on them. Boolean.valueOf also ignores case, so "TRUE" enables the
     * three flags below as well.
     */
    private static final boolean ALTERNATIVE_DATA_SOURCE = "true".equalsIgnoreCase(ObjectFactory.getServiceProperty("ads.search.alternate.datasource", "false"));
    private static final boolean FS_ENABLED = Boolean.valueOf(ObjectFactory.getServiceProperty("ads.search.fieldselection.isenabled", "true"));
    private static final boolean SS_ENABLED = Boolean.valueOf(ObjectFactory.getServiceProperty("ads.search.savesearch.enabled", "false"));
    private static final boolean TAG_ENABLED = Boolean.valueOf(ObjectFactory.getServiceProperty("ads.search.tags.enabled", "false"));

    public static final Pattern LOCATE_SPL_CHAR = Pattern.compile("[\\s@#*()&=+}|><\\\\$-/:-?{-~!\"^_`]");

    /**
     * The property is split on commas without trimming, so "a, b" yields " b", which does not
     * match a field named "b".
     */
    public static final List<String> CRITERIABUILDER_EXCLUDED_FIELDS  = Arrays.asList(ObjectFactory.getServiceProperty("ads.search.criteriabuilder.excluded.fields", "").split(","));

    public static final List<String> FIELD_SELECTION_EXCLUDED_FIELDS  = Arrays.asList(ObjectFactory.getServiceProperty("ads.search.field.selection.excluded.fields", "").split(","));

    /**
     * Reads the same property key as CRITERIABUILDER_EXCLUDED_FIELDS, so both lists hold the same
     * entries.
     */
    public static final List<String> EXCLUDED_FIELDS = Arrays.asList(ObjectFactory.getServiceProperty("ads.search.criteriabuilder.excluded.fields", "").split(","));

    /**
     * Lookup key for the product customization adapter in ObjectFactory; getLogTypes passes this
     * constant to ObjectFactory directly.
     */
    public static final String SEARCH_PRODUCT_CUSTOMIZATION_IMPL = "SEARCH_PRODUCT_CUSTOMIZATION_IMPL";

    /**
     * Returns one entry per render target key, each shaped {NAME, DATA, PARAMS}. NAME comes from
     * the cached map, DATA from the initial-data adapter for that key, and PARAMS is always an
     * empty string.
     */
    private static JSONObject getCustomComponentDetails() throws Exception
    {

        if(customComponentDetails == null)
        {
            customComponentDetails = new CustomComponentsHandler().getCustomComponents("SEARCH");
        }

        LogSearchInitialDataAdapter dataAdapter = (LogSearchInitialDataAdapter) ObjectFactory.getInstance().getImpl("SEARCH_INITIAL_DATA_IMPL");
        JSONObject componentsdetails = new JSONObject();
        for(Object renderTo:customComponentDetails.keySet()){
            JSONObject componentDetail = new JSONObject();
            String componentName = (String)customComponentDetails.get(renderTo);
            componentDetail.put("NAME",componentName);
            componentDetail.put("DATA",dataAdapter.getCustomComponentData((String)renderTo));
            componentDetail.put("PARAMS","");
            componentsdetails.put((String)renderTo,componentDetail);
        }
        return componentsdetails;
    }

    /**
     * Merges the shared predefined snapshot with data computed on each call. The result has
     * ALL_LOGTYPES, CRITERIA_FIELDS, CUSTOM_USER_FIELDS, the two raw property strings,
     * ALL_FIELD_NAMES and FIELD_VS_TYPE. Most snapshot parts are copied through a toString round
     * trip, so appending to them here leaves the snapshot unchanged.
     */
    public static JSONObject getLogtypesAndFields() throws Exception {
        LOGGER.log(Level.INFO, "Getting log type and fields");

        JSONObject logTypeData = new JSONObject();
        Criteria logtypeJoinCriteria = new Criteria(Column.getColumn("ADSLogTypeVsFields", "MAP_ID"), Column.getColumn("ADSLogTypeFieldValueOptions", "MAP_ID"), 0);

        SelectQuery logTypeFieldsQuery = new SelectQueryImpl(new Table("ADSLogTypes"));
        logTypeFieldsQuery.addJoin(new Join("ADSLogTypes", "ADSLogTypeVsFields", new String[]{"LOGTYPE_ID"}, new String[]{"LOGTYPE_ID"}, 1));
        logTypeFieldsQuery.addJoin(new Join("ADSLogTypeVsFields", "ADSFields", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
        logTypeFieldsQuery.addJoin(new Join("ADSFields", "ADSFieldTypes", new String[]{"FIELD_TYPE_ID"}, new String[]{"FIELD_TYPE_ID"}, 1));
        logTypeFieldsQuery.addJoin(new Join("ADSFields", "ADSFieldRunTimeTypes", new String[]{"RUN_TIME_TYPE_ID"}, new String[]{"RUN_TIME_TYPE_ID"}, 1));
        logTypeFieldsQuery.addJoin(new Join("ADSFields", "ADSFieldsVsValueProviders", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
        logTypeFieldsQuery.addJoin(new Join("ADSLogTypeVsFields", "ADSLogTypeFieldValueOptions", logtypeJoinCriteria, 1));
        logTypeFieldsQuery.addSelectColumn(Column.getColumn("ADSLogTypeVsFields", "*"));
        logTypeFieldsQuery.addSelectColumn(Column.getColumn("ADSLogTypes", "*"));
        logTypeFieldsQuery.addSelectColumn(Column.getColumn("ADSFields", "*"));
        logTypeFieldsQuery.addSelectColumn(Column.getColumn("ADSFieldTypes", "*"));
        logTypeFieldsQuery.addSelectColumn(Column.getColumn("ADSFieldRunTimeTypes", "*"));
        logTypeFieldsQuery.addSelectColumn(Column.getColumn("ADSLogTypeFieldValueOptions", "*"));
        logTypeFieldsQuery.addSelectColumn(Column.getColumn("ADSFieldsVsValueProviders", "*"));

        List<SortColumn> sortColumns = new ArrayList<SortColumn>();
        // Sorts by log type PRIORITY and then by FIELD_ID, so the rows read from the DataObject
        // below are requested in that order.
        sortColumns.add(new SortColumn("ADSLogTypes", "PRIORITY", true));
        sortColumns.add(new SortColumn("ADSFields", "FIELD_ID", true));
        logTypeFieldsQuery.addSortColumns(sortColumns);

        DataObject logTypeDO = ((LogTypeCacheAdapter) ObjectFactory.getInstance().getImpl("LOGTYPE_CACHE_IMPL")).getDataObject(logTypeFieldsQuery);
        // The snapshot is built on the first call, and again after setPredefinedLogTypeData has
        // set it to null.
        if (predefinedLogTypeData == null) {
            getPredefinedLogTypeData(logTypeDO);
        }
        JSONArray allLogTypes = new JSONArray(predefinedLogTypeData.get("ALL_LOGTYPES").toString());
        // Predefined log types come first in the array and custom log types follow.
        logTypeData.put("ALL_LOGTYPES", JSONUtil.concatJSONArray(allLogTypes, getCustomLogTypes(logTypeDO)));
        // Translates names in place on the merged copy, so the DISPLAY_NAME values stored in the
        // snapshot stay untranslated.
        translateLogTypeNames(logTypeData.getJSONArray("ALL_LOGTYPES"));

        Iterator<?> fieldsIterator = logTypeDO.getRows("ADSFields", new Criteria(Column.getColumn("ADSFields", "IS_PREDEFINED"), Boolean.valueOf(true), 1));

        JSONObject criteriaFields = new JSONObject(predefinedLogTypeData.getJSONObject("CRITERIA_FIELDS").toString());
        JSONArray customUserFields = new JSONArray();
        JSONArray fieldNames = new JSONArray(predefinedLogTypeData.get("ALL_FIELD_NAMES").toString());
        JSONObject fieldVsType = new JSONObject(predefinedLogTypeData.getJSONObject("FIELD_VS_TYPE").toString());
        JSONObject group = new JSONObject();
        group.put("value", "");
        group.put("title", "");
        // OPTIONS is not copied, so the titles set below are written into the snapshot's own
        // objects. Each call recomputes them from the current bundle.
        JSONArray options = predefinedLogTypeData.getJSONArray("OPTIONS");
        JSONArray modifiedOptions = new JSONArray();
        for (int i = 0; i < options.length(); i++) {
            JSONObject field = options.getJSONObject(i);
            try {
                // The title is the bundle text keyed by the option's value. When the bundle has no
                // such key, the raw value is used.
                field.put("title", I18N.getInstance().getBundle().getString(field.getString("value")));
            } catch (MissingResourceException e) {
                field.put("title", field.getString("value"));
            }
            modifiedOptions.put(field);
        }

        while (fieldsIterator.hasNext()) {
            Row fieldRow = (Row) fieldsIterator.next();
            Row adsFieldTypesRow = logTypeDO.getRow("ADSFieldTypes", fieldRow);
            Row adsFieldRunTimeTypesRow = logTypeDO.getRow("ADSFieldRunTimeTypes", fieldRow);
            Long fieldId = (Long) fieldRow.get("FIELD_ID");
            Field fieldDetails = new Field(fieldRow, adsFieldTypesRow, adsFieldRunTimeTypesRow);

            // Collects every MAP_ID that links this field to a log type, so value options from all
            // of its log types are gathered into one iterator.
            Criteria mapCrit = new Criteria(Column.getColumn("ADSLogTypeVsFields", "FIELD_ID"), fieldId, 0);
            Iterator<?> mapIdIterator = logTypeDO.getRows("ADSLogTypeVsFields", mapCrit);
            ArrayList<Long> mapIDs = new ArrayList<Long>();
            while (mapIdIterator.hasNext()) {
                Row mapRow = (Row) mapIdIterator.next();
                mapIDs.add((Long) mapRow.get("MAP_ID"));
            }

            if (!mapIDs.isEmpty()) {
                // The IN-style criterion is only built when at least one mapping exists, so an
                // empty array is never passed to it.
                Criteria valueCrit = new Criteria(Column.getColumn("ADSLogTypeFieldValueOptions", "MAP_ID"), mapIDs.toArray(), 8);
                Iterator<?> optionsIterator = logTypeDO.getRows("ADSLogTypeFieldValueOptions", valueCrit);
                // setOptions is called only when an option row exists; otherwise the field keeps
                // whatever getOptions returns by default.
                if (optionsIterator.hasNext()) {
                    fieldDetails.setOptions(optionsIterator);
                }
            }
            JSONObject criteriaField = new JSONObject();
            // Fields excluded from the criteria builder are left out entirely here: they are
            // absent from names, types and options. The predefined pass instead keeps excluded
            // fields and marks them with isExcluded true.
            if (!CRITERIABUILDER_EXCLUDED_FIELDS.contains(fieldDetails.getName())) {
                fieldNames.put(fieldDetails.getName());
                criteriaField.put("id", fieldDetails.getName());
                criteriaField.put("value", fieldDetails.getName());

                try {
                    criteriaField.put("title", I18N.getInstance().getBundle().getString(fieldDetails.getName()));
                } catch (MissingResourceException e) {
                    criteriaField.put("title", fieldDetails.getName());
                }
                criteriaField.put("type", fieldDetails.getEsTypeClientID());
                criteriaField.put("runTimeType", fieldDetails.getRunTimeTypeClientID());
                criteriaField.put("valueOptions", fieldDetails.getOptions());
                fieldVsType.put(fieldDetails.getName(), fieldDetails.getEsTypeClientID());
                // Fields that are not predefined are also listed separately under
                // CUSTOM_USER_FIELDS.
                if (!fieldDetails.isPredefinedField()) {
                    customUserFields.put(fieldDetails.getName());
                }
                modifiedOptions.put(criteriaField);
            }
        }
        group.put("options", modifiedOptions);
        // Any "groups" already present in the copied criteria fields is replaced by a single group
        // that holds every option.
        criteriaFields.put("groups", new JSONArray().put(group));
        logTypeData.put("CRITERIA_FIELDS", criteriaFields);
        logTypeData.put("CUSTOM_USER_FIELDS", customUserFields);
        // Both property values are passed through as raw strings, not split into lists.
        logTypeData.put("FIELDS_WITH_RESERVED_CHARACTERS", ObjectFactory.getServiceProperty("ads.search.fields.withReservedCharacters", ""));
        logTypeData.put("FIELD_SELECTION_DEFAULT_FIELDS", ObjectFactory.getServiceProperty("ads.search.fields.fieldSelection.defaultFields", ""));
        logTypeData.put("ALL_FIELD_NAMES", fieldNames);
        logTypeData.put("FIELD_VS_TYPE", fieldVsType);
        return logTypeData;
    }

    /**
     * A log type whose DISPLAY_NAME has no bundle entry keeps its untranslated name.
     */
    private static void translateLogTypeNames(JSONArray logTypes) throws Exception {
        // Reads the bundle once and applies it to every entry in the loop below.
        ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle();
        for (Object logTypeObj : logTypes) {
            JSONObject logType = (JSONObject) logTypeObj;
            try {
                // The entry is changed in place, so the caller's array holds the translated names
                // afterwards.
                logType.put("DISPLAY_NAME", adsResourceBundle.getString(logType.getString("DISPLAY_NAME")));
            } catch (MissingResourceException e) {
                // keep the untranslated name
            }
        }
    }

    /**
     * Fills predefinedLogTypeData rather than returning a value. The snapshot is assigned only
     * after every part has been built, so no reader sees a half-filled object through the field.
     */
    private static void getPredefinedLogTypeData(DataObject logTypeDO) throws Exception {
        SearchCustomizationAdapter searchCustomizationAdapter = getSearchCustomizationAdapter(true);
        JSONObject predefinedData = new JSONObject();
        predefinedData.put("ALL_LOGTYPES", getLogTypes(logTypeDO, true));
        JSONObject criteriaFields = new JSONObject();
        JSONArray fieldNames = new JSONArray();
        JSONArray options = new JSONArray();
        JSONObject fieldVsType = new JSONObject();
        DataObject fieldsDO = logTypeDO;
        Iterator<?> fieldsIterator;
        // With showAllFields set to "true", fields come from a separate query that starts from
        // ADSFields. Its rows therefore do not depend on the log type join used by the caller.
        if ("true".equals(ObjectFactory.getServiceProperty("ads.search.fields.showAllFields", "false"))) {
            SelectQuery fieldsQuery = new SelectQueryImpl(Table.getTable("ADSFields"));
            fieldsQuery.addJoin(new Join("ADSFields", "ADSFieldTypes", new String[]{"FIELD_TYPE_ID"}, new String[]{"FIELD_TYPE_ID"}, 1));
            fieldsQuery.addJoin(new Join("ADSFields", "ADSFieldRunTimeTypes", new String[]{"RUN_TIME_TYPE_ID"}, new String[]{"RUN_TIME_TYPE_ID"}, 1));
            fieldsQuery.addJoin(new Join("ADSFields", "ADSFieldsVsValueProviders", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
            fieldsQuery.addSelectColumn(Column.getColumn("ADSFields", "*"));
            fieldsQuery.addSelectColumn(Column.getColumn("ADSFieldTypes", "*"));
            fieldsQuery.addSelectColumn(Column.getColumn("ADSFieldRunTimeTypes", "*"));
            fieldsQuery.addSelectColumn(Column.getColumn("ADSFieldsVsValueProviders", "*"));
            fieldsQuery.addSortColumn(new SortColumn("ADSFields", "FIELD_ID", true));
            fieldsDO = ((LogTypeCacheAdapter) ObjectFactory.getInstance().getImpl("LOGTYPE_CACHE_IMPL")).getDataObject(fieldsQuery);
            // Only the field, type and run-time-type rows come from fieldsDO. Value providers and
            // value options are still read from logTypeDO below.
            fieldsIterator = fieldsDO.getRows("ADSFields", new Criteria(Column.getColumn("ADSFields", "IS_PREDEFINED"), Boolean.valueOf(true), 0));
        } else {
            fieldsIterator = logTypeDO.getRows("ADSFields", new Criteria(Column.getColumn("ADSFields", "IS_PREDEFINED"), Boolean.valueOf(true), 0));
        }
        while (fieldsIterator.hasNext()) {
            Row fieldRow = (Row) fieldsIterator.next();
            Row adsFieldTypesRow = fieldsDO.getRow("ADSFieldTypes", fieldRow);
            Row adsFieldRunTimeTypesRow = fieldsDO.getRow("ADSFieldRunTimeTypes", fieldRow);
            Long fieldId = (Long) fieldRow.get("FIELD_ID");
            Field fieldDetails = new Field(fieldRow, adsFieldTypesRow, adsFieldRunTimeTypesRow);
            // A field is treated as viewable unless a customization adapter says otherwise.
            boolean isViewField = true;

            // A configured value provider class takes precedence. Stored value options are used
            // only when the provider yields an empty array.
            JSONArray fieldOptions = getCustomClassFieldValues(fieldId, logTypeDO);
            if (fieldOptions.length() == 0) {
                Criteria mapCrit = new Criteria(Column.getColumn("ADSLogTypeVsFields", "FIELD_ID"), fieldId, 0);
                Iterator<?> mapIdIterator = logTypeDO.getRows("ADSLogTypeVsFields", mapCrit);
                ArrayList<Long> mapIDs = new ArrayList<Long>();
                while (mapIdIterator.hasNext()) {
                    Row mapRow = (Row) mapIdIterator.next();
                    mapIDs.add((Long) mapRow.get("MAP_ID"));
                }

                if (!mapIDs.isEmpty()) {
                    Criteria valueCrit = new Criteria(Column.getColumn("ADSLogTypeFieldValueOptions", "MAP_ID"), mapIDs.toArray(), 8);
                    Iterator<?> optionsIterator = logTypeDO.getRows("ADSLogTypeFieldValueOptions", valueCrit);
                    if (optionsIterator.hasNext()) {
                        fieldDetails.setOptions(optionsIterator);
                    }
                }
            } else {
                fieldDetails.setOptions(fieldOptions);
            }
            JSONObject criteriaField = new JSONObject();
            if (searchCustomizationAdapter != null) {
                // The customization adapter can hide a field from the criteria builder by name.
                isViewField = searchCustomizationAdapter.isViewField(fieldDetails.getName());
            }
            criteriaField.put("id", fieldDetails.getName());
            criteriaField.put("value", fieldDetails.getName());
            try {
                criteriaField.put("title", I18N.getInstance().getBundle().getString(fieldDetails.getName()));
            } catch (MissingResourceException e) {
                criteriaField.put("title", fieldDetails.getName());
            }
            criteriaField.put("type", fieldDetails.getEsTypeClientID());
            criteriaField.put("runTimeType", fieldDetails.getRunTimeTypeClientID());
            criteriaField.put("valueOptions", fieldDetails.getOptions());
            // A hidden or excluded field still appears in OPTIONS and FIELD_VS_TYPE, marked with
            // isExcluded true. Only fields that are neither hidden nor excluded are added to
            // ALL_FIELD_NAMES.
            if (CRITERIABUILDER_EXCLUDED_FIELDS.contains(fieldDetails.getName()) || !isViewField) {
                criteriaField.put("isExcluded", true);
            } else {
                criteriaField.put("isExcluded", false);
                fieldNames.put(fieldDetails.getName());
            }
            fieldVsType.put(fieldDetails.getName(), fieldDetails.getEsTypeClientID());
            options.put(criteriaField);
        }
        if (searchCustomizationAdapter != null) {
            // The adapter may edit the options, the still-empty criteria object and the type map
            // before they are stored in the snapshot.
            searchCustomizationAdapter.postProcessPredefinedFields(options, criteriaFields, fieldVsType);
        }
        predefinedData.put("OPTIONS", options);
        predefinedData.put("CRITERIA_FIELDS", criteriaFields);
        predefinedData.put("ALL_FIELD_NAMES", fieldNames);
        predefinedData.put("FIELD_VS_TYPE", fieldVsType);
        predefinedLogTypeData = predefinedData;
    }

    /**
     * The cache holds the array as a JSON string. On a hit it is parsed into a new array each
     * time, so callers can modify the result. The entry stays until setPredefinedLogTypeData
     * removes it.
     */
    private static JSONArray getCustomLogTypes(DataObject logTypeDO) throws Exception {
        Object customLogTypesObj = CacheHandler.get("CUSTOM_LOGTYPES");
        if (customLogTypesObj == null) {
            JSONArray customLogTypes = SearchUtil.getLogTypes(logTypeDO, false);
            CacheHandler.put("CUSTOM_LOGTYPES", customLogTypes.toString());
            return customLogTypes;
        }
        return new JSONArray((String) customLogTypesObj);
    }

    private static JSONArray getLogTypes(DataObject logTypeDO, boolean isPredefined) throws Exception {
        JSONArray logTypes = new JSONArray();
        // Passes true for needNewInstance. A null result means there is no product customization,
        // and every matching log type is then shown.
        SearchCustomizationAdapter searchCustomizationAdapter = (SearchCustomizationAdapter) ObjectFactory.getInstance().getImpl(SEARCH_PRODUCT_CUSTOMIZATION_IMPL, true);
        Iterator<?> logtypesIterator = logTypeDO.getRows("ADSLogTypes", new Criteria(Column.getColumn("ADSLogTypes", "IS_PREDEFINED"), Boolean.valueOf(isPredefined), 0));
        // Declared outside the loop. When there is no adapter it stays true for every row.
        boolean showLogtype = true;
        while (logtypesIterator.hasNext()) {
            Row logTypeRow = (Row) logtypesIterator.next();
            JSONObject logtype = new JSONObject();
            if (searchCustomizationAdapter != null) {
                // Custom log types are always shown because the short circuit skips the adapter
                // for them. Predefined ones are shown only when showLogtype accepts their
                // SERVER_VALUE. For example, a row with IS_PREDEFINED false gives true without
                // calling the adapter.
                showLogtype = !(Boolean) logTypeRow.get("IS_PREDEFINED") || searchCustomizationAdapter.showLogtype((String) logTypeRow.get("SERVER_VALUE"));
            }
            if (showLogtype) {
                logtype.put("ID", logTypeRow.get("SERVER_VALUE"));
                // Every log type is returned disabled. DISPLAY_NAME holds the raw NAME, which
                // getLogtypesAndFields translates later.
                logtype.put("IS_ENABLED", false);
                logtype.put("DISPLAY_NAME", (String) logTypeRow.get("NAME"));
                logtype.put("LOGTYPE_ID", logTypeRow.get("LOGTYPE_ID"));
                logTypes.put(logtype);
            }
        }
        return logTypes;
    }

    public static JSONObject getInitialData() throws Exception {
        JSONObject initialData = new JSONObject();
        initialData.put("CUSTOM_COMPONENTS",getCustomComponentDetails());
        LogSearchInitialDataAdapter dataAdapter = (LogSearchInitialDataAdapter) ObjectFactory.getInstance().getImpl("SEARCH_INITIAL_DATA_IMPL");
        // The adapter sees the object after CUSTOM_COMPONENTS is added. A ROWS_PER_PAGE it sets is
        // overwritten whenever a customization adapter exists.
        dataAdapter.customiseInitialData(initialData);
        String rowsPerPage = "10";
        SearchCustomizationAdapter searchCustomizationAdapter = getSearchCustomizationAdapter(true);
        if(searchCustomizationAdapter != null){
            initialData.put("ROWS_PER_PAGE",searchCustomizationAdapter.getRowsPerPage());
        }
        return initialData;
    }

    /**
     * ALL_TAGS and SAVED_SEARCH_LIST are added only when their flags are on; otherwise those keys
     * are absent.
     */
    public static JSONObject getLogtypesFieldsSSAndTags() throws Exception {
        LOGGER.log(Level.INFO, "Getting log type, fields, tags and saved search");

        JSONObject initialData = new JSONObject();
        initialData.put("LOGTYPES_AND_FIELD_DETAILS",SearchUtil.getLogtypesAndFields());
        if(isTagEnabled()){
            TagHandler tagHandler = new TagHandler();
            initialData.put("ALL_TAGS",tagHandler.getTagNamesArray());

        }
        if(isSsEnabled()){
            SaveSearchHandler saveSearchHandler = new SaveSearchHandler();
            initialData.put("SAVED_SEARCH_LIST",saveSearchHandler.getAllSavedSearch());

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
     * Returns false for a query longer than 10000 characters. Outside the US data center it also
     * returns false when any "in (...)" list holds more than 20 comma-separated values.
     */
    public static boolean couldSearchApiUsed(String query){
        if(query.length()>10000)
        return false;

        // outside the US data center, an "in (...)" list may hold at most 20 values
        if(!"US".equalsIgnoreCase(CommonUtil.getDataCenter())){
            // Matches "in", any single character, "(" and then the shortest text up to the first
            // ")". For example, "host in (a,b,c)" yields the match "in (a,b,c)".
            Pattern p = Pattern.compile("in.\\((.*?)\\)");
            Matcher m = p.matcher(query);
            while (m.find()) {
                String matchedQuery = m.group();
                if(matchedQuery.indexOf("(")+1 != matchedQuery.indexOf(")")){
                    // Counts the comma-separated pieces between the parentheses. For "in (a,b,c)",
                    // the text "a,b,c" splits into 3, and a list of 21 values would return false.
                    int hostCount = matchedQuery.substring(matchedQuery.indexOf("(")+1,matchedQuery.indexOf(")")).split(",").length;
                    if(hostCount>20)
                    return false;
                }
            }
        }
        return true;
    }

    public static void setPredefinedLogTypeData(JSONObject predefinedLogTypeData) {
        // Clears the cached custom log types so the next getLogtypesAndFields rebuilds them along
        // with the new snapshot. Passing null makes that call rebuild the predefined data from the
        // database as well.
        SearchUtil.predefinedLogTypeData = predefinedLogTypeData;
        CacheHandler.removeCache("CUSTOM_LOGTYPES");
    }

    /**
     * Builds the field-selection lists. FIELD_SELECTION_LOG_TYPES is an array of {id, logtype_id,
     * title}. AVAILABLE_FIELDS maps each LOGTYPE_ID, as a string, to an array of {id, NAME,
     * title}. Log types are shown or hidden by the same rule as getLogTypes.
     */
    public static JSONObject getFormattedLogTypeVsFields(DataObject logTypeFieldDO) throws Exception {
        JSONObject formattedFieldDetails = new JSONObject();
        JSONArray formattedLogTypes = new JSONArray();
        JSONObject formattedAvailableFields = new JSONObject();
        SearchCustomizationAdapter searchCustomizationAdapter = getSearchCustomizationAdapter(true);
        Iterator<?> logtypeIterator = logTypeFieldDO.getRows("ADSLogTypes");
        while(logtypeIterator.hasNext()){
            JSONArray availableFieldsList = new JSONArray();
            Row logtype = (Row) logtypeIterator.next();
            String logtypeServerValue = (String) logtype.get("SERVER_VALUE");
            boolean showLogtype = true;
            if (searchCustomizationAdapter != null) {
                showLogtype = !(Boolean) logtype.get("IS_PREDEFINED") || searchCustomizationAdapter.showLogtype((String) logtype.get("SERVER_VALUE"));
            }
            if (showLogtype) {
                Long logTypeId = (Long) logtype.get("LOGTYPE_ID");
                String logtypeName = (String) logtype.get("NAME");
                try {
                    // The title uses the bundle text for the log type NAME and falls back to the
                    // raw name.
                    logtypeName = I18N.getInstance().getBundle().getString(logtypeName);
                } catch (MissingResourceException e) {
                    // keep the untranslated name
                }
                JSONObject logtypeObject = new JSONObject();
                logtypeObject.put("id", logtypeServerValue);
                logtypeObject.put("logtype_id", logTypeId);
                logtypeObject.put("title", logtypeName);
                formattedLogTypes.put(logtypeObject);

                Iterator<?> logTypeFieldsIterator = logTypeFieldDO.getRows("ADSLogTypeVsFields", new Criteria(Column
                        .getColumn("ADSLogTypeVsFields", "LOGTYPE_ID"), logTypeId, 0));
                while(logTypeFieldsIterator.hasNext()){
                    Row logTypeFieldRow = (Row) logTypeFieldsIterator.next();
                    Long fieldId = (Long) logTypeFieldRow.get("FIELD_ID");
                    String fieldName = (String) logTypeFieldDO.getRow("ADSFields",
                                    new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldId, 0))
                            .get("NAME");
                    // Fields in the field-selection exclusion list are skipped. NAME keeps the raw
                    // field name while title receives the translated text.
                    if(!FIELD_SELECTION_EXCLUDED_FIELDS.contains(fieldName)){
                        JSONObject fieldObject = new JSONObject();
                        fieldObject.put("id", fieldId);
                        fieldObject.put("NAME",fieldName);
                        try {
                            fieldName = I18N.getInstance().getBundle().getString(fieldName);
                        } catch (MissingResourceException e) {
                            // keep the untranslated name
                        }
                        fieldObject.put("title", fieldName);
                        availableFieldsList.put(fieldObject);
                    }
                }
                // For example, LOGTYPE_ID 5 is stored under the key "5". A shown log type with no
                // fields gets an empty array, and a hidden log type gets no key at all.
                formattedAvailableFields.put(String.valueOf(logTypeId), availableFieldsList);
            }
        }
        formattedFieldDetails.put("FIELD_SELECTION_LOG_TYPES", formattedLogTypes);
        formattedFieldDetails.put("AVAILABLE_FIELDS", formattedAvailableFields);
        return formattedFieldDetails;
    }

    /**
     * Loads the provider class named for the field, creates it reflectively with its no-argument
     * constructor and asks it for the field's values. Only the first provider row is used.
     */
    public static JSONArray getCustomClassFieldValues(Long fieldId, DataObject customClassDO) throws Exception {
        JSONObject fieldValues = new JSONObject();
        JSONArray fieldValuesArr = new JSONArray();
        Criteria customClassCriteria = new Criteria(Column.getColumn("ADSFieldsVsValueProviders", "FIELD_ID"), fieldId, 0);
        Iterator<?> optionsIterator = customClassDO.getRows("ADSFieldsVsValueProviders",
                                                            customClassCriteria);

        if (optionsIterator.hasNext()) {
            Row r = (Row) optionsIterator.next();
            String className = (String) r.get("VALUE_PROVIDER_CLASS");
            FieldValueProvider valueProviderClass = (FieldValueProvider) Class.forName(className).newInstance();
            fieldValues = valueProviderClass.getValueList(fieldId);
        }

        // Returns the array stored under the first key of the provider's result; that value must
        // be a JSONArray. An empty array comes back when the field has no provider or the provider
        // returns an empty object.
        Iterator fieldValuesKey = fieldValues.keys();
        if(fieldValuesKey.hasNext()) {
            String key = (String)fieldValuesKey.next();
            fieldValuesArr = (JSONArray) fieldValues.get(key);
        }
        return fieldValuesArr;
    }

    /**
     * needNewInstance is passed straight to ObjectFactory. The result can be null, and every
     * caller in this class checks for that.
     */
    public static SearchCustomizationAdapter getSearchCustomizationAdapter(boolean needNewInstance) throws Exception{
        return (SearchCustomizationAdapter) ObjectFactory.getInstance().getImpl("SEARCH_PRODUCT_CUSTOMIZATION_IMPL", needNewInstance);
    }

}
