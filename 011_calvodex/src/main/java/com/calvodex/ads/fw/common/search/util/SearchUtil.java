/*
 * Builds the JSON that the log search screen and API read: log types, criteria-builder fields,
 * custom components, tags, saved searches and per-user search preferences. getLogtypesDataObject
 * loads log types joined to their fields. getPredefinedLogTypeData turns the predefined part into
 * a snapshot kept in predefinedLogTypeData. getLogtypesAndFields copies that snapshot and adds
 * custom log types (cached as text under CUSTOM_LOGTYPES) and non-predefined fields.
 * setPredefinedLogTypeData swaps the snapshot and drops that cache, so custom log types are
 * rebuilt on the next read. Preferences are stored as ADSSearchPreferences rows, one per user and
 * KEYS constant.
 */
package com.calvodex.ads.fw.common.search.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.antlr.searchquery.SearchQueryEngine;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.criteria.CriteriaUtil;
import com.calvodex.ads.fw.common.customcomponent.CustomComponentsHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.Field;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.reports.adapter.ReportsAdapter;
import com.calvodex.ads.fw.common.reports.util.ReportsFactory;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.search.SearchDataFactory;
import com.calvodex.ads.fw.common.search.adapters.LogSearchInitialDataAdapter;
import com.calvodex.ads.fw.common.search.adapters.SearchCustomizationAdapter;
import com.calvodex.ads.fw.common.search.constants.SearchTableConstants.ADSSEARCHPREFERENCES.KEYS;
import com.calvodex.ads.fw.common.search.handlers.SaveSearchHandler;
import com.calvodex.ads.fw.common.search.handlers.TagHandler;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchUtil {

    private static final Logger LOGGER = Logger.getLogger(SearchUtil.class.getName());

    /**
     * Maps each render target to a component name. It is loaded on the first
     * getCustomComponentDetails call and kept for the class's lifetime; nothing in this class
     * resets it.
     */
    private static Map customComponentDetails;
    /**
     * Holds the keys ALL_LOGTYPES, OPTIONS, CRITERIA_FIELDS, ALL_FIELD_NAMES and FIELD_VS_TYPE. It
     * is assigned in one step once fully built, and volatile makes that single write visible to
     * other threads.
     */
    private static volatile JSONObject predefinedLogTypeData;

    /**
     * Matches one character that is whitespace or a listed symbol. Inside the class, $-/, :-? and
     * {-~ are ranges, so symbols such as % and , match although they are not written out.
     */
    public static final Pattern LOCATE_SPL_CHAR = Pattern.compile("[\\s@#*()&=+}|><\\\\$-/:-?{-~!\"^_`]");

    /**
     * Only the target-to-name map is cached. DATA is fetched from the initial-data adapter on
     * every call, so component data stays current while names do not. PARAMS is always an empty
     * string.
     */
    private static JSONObject getCustomComponentDetails() throws Exception {
        if (customComponentDetails == null) {
            customComponentDetails = (new CustomComponentsHandler()).getCustomComponents("SEARCH");
        }
        LogSearchInitialDataAdapter dataAdapter = SearchDataFactory.getSearchInitialDataImpl();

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

    /**
     * Fetches the log types joined with their fields, field types, run-time
     * types, value providers and value options, sorted by log type priority
     * and field id.
     */
    public static DataObject getLogtypesDataObject() throws Exception {
        Criteria logtypeJoinCriteria = new Criteria(Column.getColumn("ADSLogTypeVsFields", "MAP_ID"),
                Column.getColumn("ADSLogTypeFieldValueOptions", "MAP_ID"), QueryConstants.EQUAL);

        SelectQuery logTypeFieldsQuery = new SelectQueryImpl(new Table("ADSLogTypes"));
        logTypeFieldsQuery.addJoin(new Join("ADSLogTypes", "ADSLogTypeVsFields", new String[]{"LOGTYPE_ID"}, new String[]{"LOGTYPE_ID"}, Join.LEFT_JOIN));
        logTypeFieldsQuery.addJoin(new Join("ADSLogTypeVsFields", "ADSFields", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, Join.LEFT_JOIN));
        logTypeFieldsQuery.addJoin(new Join("ADSFields", "ADSFieldTypes", new String[]{"FIELD_TYPE_ID"}, new String[]{"FIELD_TYPE_ID"}, Join.LEFT_JOIN));
        logTypeFieldsQuery.addJoin(new Join("ADSFields", "ADSFieldRunTimeTypes", new String[]{"RUN_TIME_TYPE_ID"}, new String[]{"RUN_TIME_TYPE_ID"}, Join.LEFT_JOIN));
        logTypeFieldsQuery.addJoin(new Join("ADSFields", "ADSFieldsVsValueProviders", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, Join.LEFT_JOIN));

        // Value options hang off ADSLogTypeVsFields, so each option belongs to one log type and
        // field pair and not to the field alone.
        logTypeFieldsQuery.addJoin(new Join("ADSLogTypeVsFields", "ADSLogTypeFieldValueOptions", logtypeJoinCriteria, Join.LEFT_JOIN));

        logTypeFieldsQuery.addSelectColumn(Column.getColumn("ADSLogTypeVsFields", "*"));
        logTypeFieldsQuery.addSelectColumn(Column.getColumn("ADSLogTypes", "*"));
        logTypeFieldsQuery.addSelectColumn(Column.getColumn("ADSFields", "*"));
        logTypeFieldsQuery.addSelectColumn(Column.getColumn("ADSFieldTypes", "*"));
        logTypeFieldsQuery.addSelectColumn(Column.getColumn("ADSFieldRunTimeTypes", "*"));
        logTypeFieldsQuery.addSelectColumn(Column.getColumn("ADSLogTypeFieldValueOptions", "*"));
        logTypeFieldsQuery.addSelectColumn(Column.getColumn("ADSFieldsVsValueProviders", "*"));

        // Rows come back ordered by log type PRIORITY ascending, then FIELD_ID ascending.
        // Iteration order in the builders below follows this order.
        List<SortColumn> sortColumns = new ArrayList<SortColumn>();
        sortColumns.add(new SortColumn("ADSLogTypes", "PRIORITY", true));
        sortColumns.add(new SortColumn("ADSFields", "FIELD_ID", true));
        logTypeFieldsQuery.addSortColumns(sortColumns);
        
        // The query runs through the log type cache adapter from SearchDataFactory and not
        // directly through the persistence layer.
        return SearchDataFactory.getLogTypeCacheImpl().getDataObject(logTypeFieldsQuery);
    }

    /**
     * Merges the predefined snapshot with the current custom log types and custom fields. The
     * result holds ALL_LOGTYPES, CRITERIA_FIELDS (a single group holding every option),
     * CUSTOM_USER_FIELDS, ALL_FIELD_NAMES, FIELD_VS_TYPE and two config strings.
     */
    public static JSONObject getLogtypesAndFields() throws Exception {

        LOGGER.log(Level.INFO, "Getting log type and fields");
        JSONObject logTypeData = new JSONObject();
        DataObject logTypeDO = getLogtypesDataObject();
        ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle();

        // The snapshot is built lazily from the DataObject just fetched. Later calls reuse it
        // until setPredefinedLogTypeData replaces it.
        if (predefinedLogTypeData == null) {
            getPredefinedLogTypeData(logTypeDO);
        }

        // Re-parsing the text gives a separate array, so appending custom log types does not grow
        // the snapshot's own list.
        JSONArray allLogTypes = new JSONArray(predefinedLogTypeData.get("ALL_LOGTYPES").toString());
        logTypeData.put("ALL_LOGTYPES", JSONUtil.concatJSONArray(allLogTypes, getCustomLogTypes(logTypeDO, adsResourceBundle)));
        // Translation runs after the custom types are appended, so custom log type names are also
        // passed through the bundle. A name with no bundle key keeps its raw name.
        translateLogTypeNames(logTypeData.getJSONArray("ALL_LOGTYPES"));
                         
        // Selects rows whose IS_PREDEFINED is not TRUE, meaning the custom fields. Predefined
        // fields come from the snapshot's OPTIONS instead.
        Iterator<?> fieldsIterator = logTypeDO.getRows("ADSFields", new Criteria(Column.getColumn("ADSFields", "IS_PREDEFINED"), Boolean.TRUE, QueryConstants.NOT_EQUAL));
        // CRITERIA_FIELDS, ALL_FIELD_NAMES and FIELD_VS_TYPE are copied by re-parsing their text,
        // so the additions below stay out of the snapshot.
        JSONObject criteriaFields = new JSONObject(predefinedLogTypeData.getJSONObject("CRITERIA_FIELDS").toString());
        JSONArray customUserFields = new JSONArray();
        JSONArray fieldNames = new JSONArray(predefinedLogTypeData.get("ALL_FIELD_NAMES").toString());
        JSONObject fieldVsType = new JSONObject(predefinedLogTypeData.getJSONObject("FIELD_VS_TYPE").toString());

        JSONObject group = new JSONObject();
        group.put("value", "");
        group.put("title", "");

        JSONArray options = predefinedLogTypeData.getJSONArray("OPTIONS");
        JSONArray modifiedOptions = new JSONArray();

        for (int i = 0; i < options.length(); i++) { // for each predfined field present in options
            JSONObject field = options.getJSONObject(i);
            try {
                // The field's value is used as the bundle key. With no matching key, the title is
                // the raw value, so a field "X" without a key is titled "X".
                field.put("title", adsResourceBundle.getString(field.getString("value")));
            } catch (MissingResourceException ex) {
                field.put("title", field.getString("value"));
            }
            modifiedOptions.put(field);
        }

        while (fieldsIterator.hasNext()) {
            Row fieldRow = (Row) fieldsIterator.next();
            // getRow with the field row returns the row joined to that field inside the same
            // DataObject.
            Row adsFieldTypesRow = logTypeDO.getRow("ADSFieldTypes", fieldRow);
            Row adsFieldRunTimeTypesRow = logTypeDO.getRow("ADSFieldRunTimeTypes", fieldRow);
            Long fieldId = (Long) fieldRow.get("FIELD_ID");
            Field fieldDetails = new Field(fieldRow, adsFieldTypesRow, adsFieldRunTimeTypesRow);
            // Collects this field's MAP_IDs across every log type it belongs to. Options from all
            // of those log types end up merged into one list.
            Criteria mapCrit = new Criteria(Column.getColumn("ADSLogTypeVsFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL);
            Iterator<?> mapIdIterator = logTypeDO.getRows("ADSLogTypeVsFields", mapCrit);
            ArrayList<Long> MAP_IDS = new ArrayList<Long>();

            while (mapIdIterator.hasNext()) {
                Row mapRow = (Row) mapIdIterator.next();
                MAP_IDS.add((Long) mapRow.get("MAP_ID"));
            }

            // An empty ID list is skipped, so no IN criteria is ever built with zero values.
            if (!MAP_IDS.isEmpty()) {
                Criteria valueCrit = new Criteria(Column.getColumn("ADSLogTypeFieldValueOptions", "MAP_ID"), MAP_IDS.toArray(), QueryConstants.IN);
                Iterator<?> optionsIterator = logTypeDO.getRows("ADSLogTypeFieldValueOptions", valueCrit);
                // setOptions is only called when at least one option row exists.
                if (optionsIterator.hasNext()) {
                    fieldDetails.setOptions(optionsIterator);
                }
            }

            JSONObject criteriaField = new JSONObject();
            // Excluded fields are left out entirely: they get no entry in the field names,
            // options, FIELD_VS_TYPE or CUSTOM_USER_FIELDS.
            if (!SearchDataFactory.CRITERIABUILDER_EXCLUDED_FIELDS.contains(fieldDetails.getName())) {
                fieldNames.put(fieldDetails.getName());

                criteriaField.put("id", fieldDetails.getName());
                criteriaField.put("value", fieldDetails.getName());
                String title;
                // A predefined field's display name is treated as a bundle key, falling back to
                // the internal name. A custom field's display name is shown as stored and is also
                // listed in CUSTOM_USER_FIELDS.
                if (fieldDetails.isPredefinedField()) {
                    try {
                        title = adsResourceBundle.getString(fieldDetails.getDisplayName());
                    } catch (MissingResourceException ex) {
                        title = fieldDetails.getName();
                    }
                } else {
                    title = fieldDetails.getDisplayName();
                    customUserFields.put(fieldDetails.getDisplayName());
                }

                criteriaField.put("title", title);

                criteriaField.put("type", fieldDetails.getEsTypeClientID());
                
                criteriaField.put("runTimeType", fieldDetails.getRunTimeTypeClientID());
                criteriaField.put("runTimeDataType", fieldDetails.getRunTimeType());

                criteriaField.put("valueOptions", fieldDetails.getOptions());
                fieldVsType.put(fieldDetails.getName(), fieldDetails.getEsTypeClientID());
                // Custom fields are appended after the predefined options, so the single group
                // lists predefined fields first.
                modifiedOptions.put(criteriaField);
            }
        }

        group.put("options", modifiedOptions);
        criteriaFields.put("groups", new JSONArray().put(group));

        logTypeData.put("CRITERIA_FIELDS", criteriaFields);
        logTypeData.put("CUSTOM_USER_FIELDS", customUserFields);
        // Both config properties default to an empty string when unset.
        logTypeData.put("FIELDS_WITH_RESERVED_CHARACTERS", SearchDataFactory.getSearchConfigProperty("ads.search.fields.withReservedCharacters", ""));
        logTypeData.put("FIELD_SELECTION_DEFAULT_FIELDS", SearchDataFactory.getSearchConfigProperty("ads.search.fields.fieldSelection.defaultFields", ""));
        logTypeData.put("ALL_FIELD_NAMES", fieldNames);
        logTypeData.put("FIELD_VS_TYPE", fieldVsType);
        return logTypeData;
    }

    /**
     * @return The non-excluded predefined fields exposed through the API.
     */
    public static JSONArray getFieldsForExposedAPI() throws Exception {
        // Builds the snapshot on first use if getLogtypesAndFields has not built it yet.
        if (predefinedLogTypeData == null) {
            getPredefinedLogTypeData(getLogtypesDataObject());
        }
        JSONArray options = predefinedLogTypeData.getJSONArray("OPTIONS");
        ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle();
        JSONArray modifiedFields = new JSONArray();
        JSONObject field;
        JSONObject modifiedField;
        ReportsAdapter reportsAdapter = ReportsFactory.getInstance().getReportsAdapter();

        for (int i = 0; i < options.length(); i++) { // for each predfined field present in options
            field = options.getJSONObject(i);
            // optBoolean gives false when the key is missing, so only entries flagged isExcluded
            // true (excluded or not a view field) are skipped.
            if (!field.optBoolean("isExcluded")) {
                modifiedField = new JSONObject();
                try {
                    // The snapshot's title starts as the field name, but getLogtypesAndFields
                    // rewrites it in place to a localized string. Which key is looked up here
                    // depends on whether that method ran first.
                    modifiedField.put("display_name", adsResourceBundle.getString(field.getString("title")));
                } catch (MissingResourceException ex) {
                    modifiedField.put("display_name", field.getString("title"));
                }
                modifiedField.put("field_name", field.getString("value"));
                modifiedField.put("data_type", field.getString("fieldType"));
                // is_metric_field is added only when a reports adapter exists. Otherwise the key
                // is absent rather than false.
                if (reportsAdapter != null) {
                    modifiedField.put("is_metric_field", reportsAdapter.isMetricAggregatableField(field.getString("runTimeDataType"), field.getString("title")));
                }
                // type must be an int and runTimeType a long. getInt and getLong throw a
                // JSONException if the stored value can't be read as a number.
                modifiedField.put("type", field.getInt("type"));
                modifiedField.put("run_time_type", field.getLong("runTimeType"));
                // When valueOptions is not an array, the default is null, and org.json's put with
                // a null value removes the key, so field_options is simply missing.
                modifiedField.put("field_options", field.optJSONArray("valueOptions", null));
                modifiedFields.put(modifiedField);
            }
        }
        return modifiedFields;
    }

    /**
     * Rewrites DISPLAY_NAME in place by using the current value as a bundle key. A missing key
     * leaves the entry unchanged.
     */
    private static void translateLogTypeNames(JSONArray logTypes) throws Exception {
        ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle();
        for (Object logTypeObj : logTypes) {
            JSONObject logType = (JSONObject) logTypeObj;
            try {
                logType.put("DISPLAY_NAME", adsResourceBundle.getString(logType.getString("DISPLAY_NAME")));
            } catch (MissingResourceException ex) {
            }
        }
    }

    /**
     * To get predefined log type and fields details
     *
     */
    private static void getPredefinedLogTypeData(DataObject logTypeDO) throws Exception {
        SearchCustomizationAdapter searchCustomizationAdapter = SearchDataFactory.getSearchProductCustomizationImpl(true);
        JSONObject predefinedLogTypeData = new JSONObject();
        ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle();
        predefinedLogTypeData.put("ALL_LOGTYPES", getLogTypes(logTypeDO, adsResourceBundle, true));
        Iterator<?> fieldsIterator;
        JSONObject criteriaFields = new JSONObject();
        JSONArray fieldNames = new JSONArray();
        JSONArray options = new JSONArray();
        // Starts true, so without an adapter every field counts as a view field. With an adapter
        // it is reassigned for each field.
        boolean isViewField = true;

        JSONObject fieldVsRunTimeType = new JSONObject();
        JSONObject fieldVsType = new JSONObject();

        DataObject fieldsDO = logTypeDO;
        // With SEARCH_SHOW_ALL_FIELDS, fields come from a query over ADSFields alone, so
        // predefined fields mapped to no log type are included too. Type rows are then read from
        // fieldsDO, while mappings and options still come from logTypeDO.
        if (SearchDataFactory.getFeatureAdapter().isEnabled("SEARCH_SHOW_ALL_FIELDS")) {
            SelectQuery fieldsQuery = new SelectQueryImpl(Table.getTable("ADSFields"));

            fieldsQuery.addJoin(new Join("ADSFields", "ADSFieldTypes", new String[]{"FIELD_TYPE_ID"}, new String[]{"FIELD_TYPE_ID"}, Join.LEFT_JOIN));
            fieldsQuery.addJoin(new Join("ADSFields", "ADSFieldRunTimeTypes", new String[]{"RUN_TIME_TYPE_ID"}, new String[]{"RUN_TIME_TYPE_ID"}, Join.LEFT_JOIN));
            fieldsQuery.addJoin(new Join("ADSFields", "ADSFieldsVsValueProviders", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, Join.LEFT_JOIN));

            fieldsQuery.addSelectColumn(Column.getColumn("ADSFields", "*"));
            fieldsQuery.addSelectColumn(Column.getColumn("ADSFieldTypes", "*"));
            fieldsQuery.addSelectColumn(Column.getColumn("ADSFieldRunTimeTypes", "*"));
            fieldsQuery.addSelectColumn(Column.getColumn("ADSFieldsVsValueProviders", "*"));

            fieldsQuery.addSortColumn(new SortColumn("ADSFields", "FIELD_ID", true));
            fieldsDO = SearchDataFactory.getLogTypeCacheImpl().getDataObject(fieldsQuery);
            fieldsIterator = fieldsDO.getRows("ADSFields", new Criteria(Column.getColumn("ADSFields", "IS_PREDEFINED"), Boolean.TRUE, QueryConstants.EQUAL));
        } else {
            fieldsIterator = logTypeDO.getRows("ADSFields", new Criteria(Column.getColumn("ADSFields", "IS_PREDEFINED"), Boolean.TRUE, QueryConstants.EQUAL));
        }

        while (fieldsIterator.hasNext()) {
            Row fieldRow = (Row) fieldsIterator.next();
            Row adsFieldTypesRow = fieldsDO.getRow("ADSFieldTypes", fieldRow);
            Row adsFieldRunTimeTypesRow = fieldsDO.getRow("ADSFieldRunTimeTypes", fieldRow);
            Long fieldId = (Long) fieldRow.get("FIELD_ID");
            Field fieldDetails = new Field(fieldRow, adsFieldTypesRow, adsFieldRunTimeTypesRow);
            // Values from a custom class take precedence. Only when that list is empty are the
            // per-log-type value options gathered as in getLogtypesAndFields.
            JSONArray fieldOptions = LogtypeFieldUtil.getCustomClassFieldValues(fieldId, logTypeDO);

            if (fieldOptions.length() == 0) {
                Criteria mapCrit = new Criteria(Column.getColumn("ADSLogTypeVsFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL);
                Iterator<?> mapIdIterator = logTypeDO.getRows("ADSLogTypeVsFields", mapCrit);
                ArrayList<Long> MAP_IDS = new ArrayList<Long>();

                while (mapIdIterator.hasNext()) {
                    Row mapRow = (Row) mapIdIterator.next();
                    MAP_IDS.add((Long) mapRow.get("MAP_ID"));
                }

                if (!MAP_IDS.isEmpty()) {
                    Criteria valueCrit = new Criteria(Column.getColumn("ADSLogTypeFieldValueOptions", "MAP_ID"), MAP_IDS.toArray(), QueryConstants.IN);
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
                isViewField = searchCustomizationAdapter.isViewField(fieldDetails.getName());
            }

            criteriaField.put("id", fieldDetails.getName());
            criteriaField.put("value", fieldDetails.getName());
            // The title is the internal name here. Localization happens later, when
            // getLogtypesAndFields reads OPTIONS.
            criteriaField.put("title", fieldDetails.getName());
            criteriaField.put("fieldType", fieldDetails.getEsType());
            criteriaField.put("type", fieldDetails.getEsTypeClientID());
            criteriaField.put("runTimeType", fieldDetails.getRunTimeTypeClientID());
            criteriaField.put("runTimeDataType", fieldDetails.getRunTimeType());
            criteriaField.put("valueOptions", fieldDetails.getOptions());
            // A field is excluded when it is on the criteria-builder exclusion list or the adapter
            // says it is not a view field. Excluded fields still go into options and
            // FIELD_VS_TYPE, flagged isExcluded, but not into ALL_FIELD_NAMES.
            if (!SearchDataFactory.CRITERIABUILDER_EXCLUDED_FIELDS.contains(fieldDetails.getName()) && isViewField) {
                criteriaField.put("isExcluded", false);
                fieldNames.put(fieldDetails.getName());
            } else {
                criteriaField.put("isExcluded", true);
            }
            fieldVsRunTimeType.put(fieldDetails.getName(), fieldDetails.getRunTimeTypeClientID());
            fieldVsType.put(fieldDetails.getName(), fieldDetails.getEsTypeClientID());
            options.put(criteriaField);
        }

        // criteriaFields starts empty, so only these post-processing steps fill it. The first step
        // receives fieldVsType, the second fieldVsRunTimeType; the second map is not stored in the
        // snapshot.
        if (searchCustomizationAdapter != null) {
            searchCustomizationAdapter.postProcessPredefinedFields(options, criteriaFields, fieldVsType);
        }
        SearchDataFactory.getSearchProductCustomizationImpl(false).postProcessPredefinedFields(options, criteriaFields, fieldVsRunTimeType);
        predefinedLogTypeData.put("OPTIONS", options);
        predefinedLogTypeData.put("CRITERIA_FIELDS", criteriaFields);
        predefinedLogTypeData.put("ALL_FIELD_NAMES", fieldNames);
        predefinedLogTypeData.put("FIELD_VS_TYPE", fieldVsType);
        SearchUtil.predefinedLogTypeData = predefinedLogTypeData;
    }

    /**
     * To get custom log type details, cached as a JSON string
     */
    private static JSONArray getCustomLogTypes(DataObject logTypeDO, ADSResourceBundle adsResourceBundle) throws Exception {
        // The cache holds the list as text, and each hit parses a new array, so callers can change
        // the result without touching the cached value. setPredefinedLogTypeData removes this
        // entry.
        Object customLogTypesObj = CacheHandler.get("CUSTOM_LOGTYPES");
        if(customLogTypesObj == null) {
            JSONArray customLogTypes = getLogTypes(logTypeDO, adsResourceBundle, false);
            CacheHandler.put("CUSTOM_LOGTYPES", customLogTypes.toString());
            return customLogTypes;
        }
        return new JSONArray((String) customLogTypesObj);
    }
    
    /**
     * To get log types from the database
     */
    private static JSONArray getLogTypes(DataObject logTypeDO, ADSResourceBundle adsResourceBundle, boolean isPredefined) throws Exception {
        // Returns log types whose IS_PREDEFINED matches the flag, or those matching the adapter's
        // criteria when an adapter exists. Each entry has ID, IS_ENABLED, DISPLAY_NAME and
        // LOGTYPE_ID.
        JSONArray logTypes = new JSONArray();
        // The adapter is fetched from ObjectFactory directly with the same key name, and null is
        // handled below.
        SearchCustomizationAdapter searchCustomizationAdapter = (SearchCustomizationAdapter) ObjectFactory.getInstance().getImpl("SEARCH_PRODUCT_CUSTOMIZATION_IMPL", true);
        Criteria criteria = null;
        if (searchCustomizationAdapter != null) {
            // With an adapter, the adapter's criteria replaces the plain IS_PREDEFINED filter
            // completely.
            criteria = searchCustomizationAdapter.getFilteredLogFormatCriteria(isPredefined);
        } else {
            criteria = new Criteria(Column.getColumn("ADSLogTypes", "IS_PREDEFINED"), isPredefined, QueryConstants.EQUAL);
        }
        Iterator<?> logtypesIterator = logTypeDO.getRows("ADSLogTypes", criteria);
        boolean showLogtype = true;

        while (logtypesIterator.hasNext()) { // for each log type
            Row logTypeRow = (Row) logtypesIterator.next();
            JSONObject logtype = new JSONObject();
            if (searchCustomizationAdapter != null) {
                // Custom log types are always shown. A predefined log type is shown only if the
                // adapter approves its SERVER_VALUE. Without an adapter, showLogtype stays true
                // for every row.
                showLogtype = !((Boolean) logTypeRow.get("IS_PREDEFINED")) || searchCustomizationAdapter.showLogtype((String) logTypeRow.get("SERVER_VALUE"));
            }
            if (showLogtype) {
                logtype.put("ID", logTypeRow.get("SERVER_VALUE"));
                // IS_ENABLED is always false in this list, and DISPLAY_NAME is the raw NAME until
                // translateLogTypeNames runs.
                logtype.put("IS_ENABLED", false);
                logtype.put("DISPLAY_NAME", (String) logTypeRow.get("NAME"));
                logtype.put("LOGTYPE_ID", logTypeRow.get("LOGTYPE_ID"));
                logTypes.put(logtype);
            }
        }
        return logTypes;
    }

    /**
     * The adapter customises initialData before the log type, tag and saved-search keys are added.
     * A key of the same name set by the adapter is overwritten by those later puts.
     */
    public static JSONObject getInitialData() throws Exception {
        JSONObject initialData = new JSONObject();
        initialData.put("CUSTOM_COMPONENTS", getCustomComponentDetails());
        LogSearchInitialDataAdapter dataAdapter = SearchDataFactory.getSearchInitialDataImpl();
        dataAdapter.customiseInitialData(initialData);
        SearchCustomizationAdapter searchCustomizationAdapter = SearchDataFactory.getSearchProductCustomizationImpl(true);
        if (searchCustomizationAdapter != null) {
            // ROWS_PER_PAGE is present only when a product customization adapter exists.
            initialData.put("ROWS_PER_PAGE", searchCustomizationAdapter.getRowsPerPage());
        }
        initialData.put("LOGTYPES_AND_FIELD_DETAILS", getLogtypesAndFields());
        // ALL_TAGS and SAVED_SEARCHES are added only when their feature flags are on, so clients
        // must allow them to be missing.
        if (isTagEnabled()) {
            TagHandler tagHandler = new TagHandler();
            initialData.put("ALL_TAGS", tagHandler.getTagNamesArray());
        }
        if (isSsEnabled()) {
            SaveSearchHandler saveSearchHandler = new SaveSearchHandler();
            initialData.put("SAVED_SEARCHES", saveSearchHandler.getAllSavedSearch());
        }
        initialData.put("SEARCH_HISTORY_LIMIT", SearchDataFactory.MAX_NUM_SEARCH_HISTORY);
        return initialData;
    }

    /**
     * Each of these checks reads a named feature flag from the feature adapter at call time.
     * Nothing is cached here.
     */
    public static boolean isUsingAlternativeDataSource() throws Exception {
        return SearchDataFactory.getFeatureAdapter().isEnabled("SEARCH_ALTERNATE_DATA_SOURCE");
    }

    public static boolean isTagEnabled() throws Exception {
        return SearchDataFactory.getFeatureAdapter().isEnabled("SEARCH_TAGS_ENABLED");
    }

    public static boolean isFsEnabled() throws Exception {
        return SearchDataFactory.getFeatureAdapter().isEnabled("SEARCH_FS_ENABLED");
    }

    public static boolean isSsEnabled() throws Exception {
        return SearchDataFactory.getFeatureAdapter().isEnabled("SEARCH_SS_ENABLED");
    }

    // The API can't be used for queries longer than 10000 characters, and outside the US data center
    // no in(...) list may hold more than 20 values
    public static boolean couldSearchApiUsed(String query) {
        if (query.length() > 10000) {
            return false;
        }
        if (!"US".equalsIgnoreCase(CommonUtil.getDataCenter())) {
            // The pattern matches "in", any one character, then a parenthesised list up to the
            // first ")". "host in (a,b)" matches, but "in(a)" does not, because a character is
            // required between "in" and "(".
            Matcher m = Pattern.compile("in.\\((.*?)\\)").matcher(query);
            String matchedQuery;
            int hostCount;
            while (m.find()) {
                matchedQuery = m.group();
                // For "in ()" the ")" directly follows "(", so the list is skipped. "in ( )" is
                // not skipped and counts as one value.
                if ((matchedQuery.indexOf("(") + 1) == matchedQuery.indexOf(")")) { // skip empty in () lists
                    continue;
                }
                // Values are counted by splitting on commas. "a,b,c" gives 3, and 21 values give
                // 21, which fails the check. Java's split drops trailing empty strings, so "a,b,"
                // counts as 2.
                hostCount = matchedQuery.substring(matchedQuery.indexOf("(") + 1, matchedQuery.indexOf(")")).split(",").length;
                if (hostCount > 20) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The object given here is used directly and must hold ALL_LOGTYPES, OPTIONS, CRITERIA_FIELDS,
     * ALL_FIELD_NAMES and FIELD_VS_TYPE, or getLogtypesAndFields throws a JSONException. Clearing
     * CUSTOM_LOGTYPES makes the next read rebuild custom log types from the database.
     */
    public static void setPredefinedLogTypeData(JSONObject predefinedLogTypeData) {
        SearchUtil.predefinedLogTypeData = predefinedLogTypeData;
        CacheHandler.removeCache("CUSTOM_LOGTYPES");
    }

    /**
     * Expects ADSLogTypes, ADSLogTypeVsFields and ADSFields rows in the DataObject. Returns
     * FIELD_SELECTION_LOG_TYPES, a list of shown log types, and AVAILABLE_FIELDS, a map from log
     * type id to that type's field list.
     */
    public static JSONObject getFormattedLogTypeVsFields(DataObject logTypeFieldDO) throws Exception {
        JSONObject formattedFieldDetails = new JSONObject();
        JSONArray formattedLogTypes = new JSONArray();
        JSONObject formattedAvailableFields = new JSONObject();
        JSONArray availableFieldsList;
        JSONObject logtypeObject;
        JSONObject fieldObject;
        Row logtype;
        String logtypeName;
        String logtypeServerValue;
        Long logTypeId;
        Iterator<?> logTypeFieldsIterator;
        Row logTypeFieldRow;
        Row adsFieldRow;
        Long fieldId;
        String fieldName, displayName;
        String localizedDisplayName;
        boolean isPreDefined;
        boolean showLogtype;
        SearchCustomizationAdapter searchCustomizationAdapter = SearchDataFactory.getSearchProductCustomizationImpl(true);
        Iterator<?> logtypeIterator = logTypeFieldDO.getRows("ADSLogTypes");
        while (logtypeIterator.hasNext()) {
            availableFieldsList = new JSONArray();
            logtype = (Row) logtypeIterator.next();
            logtypeServerValue = (String) logtype.get("SERVER_VALUE");
            // Reset for every row so a hidden log type does not affect the next one. Without an
            // adapter, every log type is shown.
            showLogtype = true;
            if (searchCustomizationAdapter != null) {
                showLogtype = (!((Boolean) logtype.get("IS_PREDEFINED")) || searchCustomizationAdapter.showLogtype((String) logtype.get("SERVER_VALUE")));
            }
            if (showLogtype) {
                logTypeId = (Long) logtype.get("LOGTYPE_ID");
                logtypeName = (String) logtype.get("NAME");
                try {
                    // The log type NAME is used as a bundle key. A missing key keeps the raw name.
                    logtypeName = I18N.getInstance().getBundle().getString(logtypeName);
                } catch (MissingResourceException ex) {
                }
                logtypeObject = new JSONObject();
                logtypeObject.put("id", logtypeServerValue);
                logtypeObject.put("logtype_id", logTypeId);
                logtypeObject.put("title", logtypeName);
                formattedLogTypes.put(logtypeObject);
                logTypeFieldsIterator = logTypeFieldDO.getRows("ADSLogTypeVsFields", new Criteria(Column.getColumn("ADSLogTypeVsFields", "LOGTYPE_ID"), logTypeId, QueryConstants.EQUAL));
                while (logTypeFieldsIterator.hasNext()) {
                    logTypeFieldRow = (Row) logTypeFieldsIterator.next();
                    fieldId = (Long) logTypeFieldRow.get("FIELD_ID");
                    adsFieldRow = logTypeFieldDO.getRow("ADSFields", logTypeFieldRow);
                    fieldName = (String) adsFieldRow.get("NAME");
                    displayName = (String) adsFieldRow.get("DISPLAY_NAME");
                    isPreDefined = (Boolean) adsFieldRow.get("IS_PREDEFINED");
                    // This uses the field-selection exclusion list, not the criteria-builder one
                    // used elsewhere in this class, so the two field sets can differ.
                    if (!SearchDataFactory.FIELD_SELECTION_EXCLUDED_FIELDS.contains(fieldName)) {
                        fieldObject = new JSONObject();
                        fieldObject.put("id", fieldId);
                        fieldObject.put("NAME", fieldName);
                        // A predefined field with no bundle key falls back to its internal NAME,
                        // not its DISPLAY_NAME. Custom fields show DISPLAY_NAME as stored.
                        if (isPreDefined) {
                            try {
                                localizedDisplayName = I18N.getInstance().getBundle().getString(displayName);
                            } catch (MissingResourceException e) {
                                localizedDisplayName = fieldName;
                            }
                        } else {
                            localizedDisplayName = displayName;
                        }
                        fieldObject.put("title", localizedDisplayName);
                        availableFieldsList.put(fieldObject);
                    }
                }
                // Keys are the log type id as text, so id 12 becomes "12". Hidden log types get no
                // entry at all.
                formattedAvailableFields.put(String.valueOf(logTypeId), availableFieldsList);
            }
        }
        formattedFieldDetails.put("FIELD_SELECTION_LOG_TYPES", formattedLogTypes);
        formattedFieldDetails.put("AVAILABLE_FIELDS", formattedAvailableFields);
        return formattedFieldDetails;
    }
    
    /**
     * For each KEYS constant present in the request, updates or inserts this user's row. Keys
     * missing from the request leave their stored rows untouched.
     */
    public static void saveSearchPreferences(JSONObject request) throws Exception {
        Long userId = UserHandler.getUserId();
        Criteria crit = new Criteria(Column.getColumn("ADSSearchPreferences", "USER_ID"), userId, QueryConstants.EQUAL);
        DataObject dobj = DBHandler.getPersistenceObject().get("ADSSearchPreferences", crit);
        KEYS[] keys = KEYS.values();
        for (KEYS key : keys) {
            String param = key.toString();
            if (request.has(param)) {
                Row row;
                boolean isNew = false;
                // Looks up the existing row in the already loaded DataObject, so all lookups for
                // this user come from one database read.
                row = dobj.getRow("ADSSearchPreferences", new Criteria(Column.getColumn("ADSSearchPreferences", "KEY"), param, QueryConstants.EQUAL));
                if (row == null) {
                    row = new Row("ADSSearchPreferences");
                    row.set("USER_ID", userId);
                    row.set("KEY", param);
                    isNew = true;
                }
                // VALUE receives whatever JSON type the request holds.
                // getADSSearchPreferenceValues later reads it back through toString.
                row.set("VALUE", request.get(param));
                if (isNew) {
                    dobj.addRow(row);
                } else {
                    dobj.updateRow(row);
                }
            }
        }
        // One update call writes both the added and the changed rows.
        DBHandler.getPersistenceObject().update(dobj);
    }
    
    /**
     * If the user has any stored row, each key takes its stored value and missing keys fall back
     * to the config default. A user with no rows gets the full default set.
     */
    public static JSONObject getADSSearchPreferenceValues() throws Exception {
        
        JSONObject searchPreferences = new JSONObject();
        Long userId = UserHandler.getUserId();
        Criteria criteria = new Criteria(Column.getColumn("ADSSearchPreferences", "USER_ID"), userId, QueryConstants.EQUAL);
        DataObject dataObject = DBHandler.getPersistenceObject().get("ADSSearchPreferences", criteria);
        
        if (!dataObject.isEmpty()){
            KEYS[] keys = KEYS.values();
            for (KEYS key : keys) {
                Row adsSearchPreferenceRow = dataObject.getRow("ADSSearchPreferences", new Criteria(Column.getColumn("ADSSearchPreferences", "KEY"), key.name(), QueryConstants.EQUAL));
                if (adsSearchPreferenceRow != null){
                    searchPreferences.put(key.toString(), adsSearchPreferenceRow.get("VALUE").toString());
                } else {
                    searchPreferences.put(key.toString(), SearchDataFactory.getSearchConfigProperty(key.getPreferenceName()));
                }
            }
        } else {
            searchPreferences = getDefaultSearchPreferences();
        }
        
        return searchPreferences;
    }
    
    /**
     * Every KEYS constant is filled from the config property named by its preference name.
     */
    public static JSONObject getDefaultSearchPreferences(){
        JSONObject defaultSearchPreferences = new JSONObject();
        KEYS[] keys = KEYS.values();
        for (KEYS key : keys) {
            defaultSearchPreferences.put(key.toString(), SearchDataFactory.getSearchConfigProperty(key.getPreferenceName()));
        }
        return defaultSearchPreferences;
    }
    
    /**
     * Copies a saved search's preferences into the current user's preferences and returns them.
     * With no saved rows, the defaults are written instead.
     */
    public static JSONObject updateADSSearchPreferences(String sid) throws Exception {
        JSONObject adsSavedSearchPreferences = new JSONObject();
        Criteria criteria = new Criteria(Column.getColumn("ADSSavedSearchPreferences", "SAVEDSEARCH_ID"), sid, QueryConstants.EQUAL);
        DataObject dataObject = DBHandler.getPersistenceObject().get("ADSSavedSearchPreferences", criteria);
        
        if (!dataObject.isEmpty()){
            KEYS[] keys = KEYS.values();
            for (KEYS key : keys) {
                // Once any row exists for the saved search, a row is expected for every KEYS
                // value, because getRow's result is dereferenced directly.
                String adsSearchPreference = dataObject.getRow("ADSSavedSearchPreferences", new Criteria(Column.getColumn("ADSSavedSearchPreferences", "KEY"), key.name(), QueryConstants.EQUAL)).get("VALUE").toString();
                adsSavedSearchPreferences.put(key.toString(), adsSearchPreference);
            }
        } else {
            adsSavedSearchPreferences = getDefaultSearchPreferences();
        }

        // The returned object holds every key, so saveSearchPreferences writes all of the user's
        // preference rows.
        saveSearchPreferences(adsSavedSearchPreferences);

        return adsSavedSearchPreferences;
    }


    // This function is used to add extra '\' to escape '\' in the string since '\' is treated as special character in 'replace' method
    // eg input: C Users\\Admin -> output: C Users\\\\Admin
    public static String quoteReplacement(String s) {
        // With no backslash, the same string is returned without building a new one. Otherwise the
        // output is longer by one character per backslash.
        if ((s.indexOf('\\') == -1)) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
    
    /**
     * Throws the status for code 7426 when the current user is a guest. Otherwise it returns
     * normally.
     */
    public static void restrictGuest() throws Exception {
        if (UserHandler.isGuest(UserHandler.getUserId())) {
            throw BaseStatusCode.getBaseStatusCode(7426);
        }
    }
    
    /**
     * Parses each tag's TAG_CRITERIA as JSON and adds its field names to one set. A field used by
     * several tags appears once.
     */
    public static Set<String> getFieldsUsedInTag() throws Exception {
        Set<String> tagFields = new HashSet<String>();
        SelectQuery selectQuery = new SelectQueryImpl(new Table("ADSTagDetails"));
        selectQuery.addSelectColumn(Column.getColumn("ADSTagDetails", "TAGID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSTagDetails", "TAG_CRITERIA"));
        DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(selectQuery);
        Iterator<?> iterator = dataObject.getRows("ADSTagDetails");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            CriteriaUtil.extractFieldsFromCriteria(tagFields, new JSONObject((String) row.get("TAG_CRITERIA")));
        }
        return tagFields;
    }
    
    /**
     * Collects field names from every saved search. Advanced criteria are stored as JSON, and
     * basic ones are query text translated into advanced form first.
     */
    public static Set<String> getFieldsUsedInSavedSearch() throws Exception {
        Set<String> ssFieldsSet = new HashSet<String>();
        SelectQuery selectQuery = new SelectQueryImpl(new Table("ADSSavedSearches"));
        selectQuery.addSelectColumn(Column.getColumn("ADSSavedSearches", "SAVEDSEARCH_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSSavedSearches", "CRITERIA_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("ADSSavedSearches", "CRITERIA"));
        DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(selectQuery);
        Iterator<?> iterator = dataObject.getRows("ADSSavedSearches");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            String criteriaStr = (String) row.get("CRITERIA");
            Object criteriaType = row.get("CRITERIA_TYPE");
            // Empty criteria are skipped. Any CRITERIA_TYPE other than "advanced" or "basic"
            // leaves criteriaJson null, so that row adds nothing.
            if (!StringUtil.isNullOrEmpty(criteriaStr)) {
                JSONObject criteriaJson = null;
                if (criteriaType.equals("advanced")) {
                    criteriaJson = new JSONObject(criteriaStr);
                } else if (criteriaType.equals("basic")) {
                    criteriaJson = SearchQueryEngine.translateToAdvancedCriteria(criteriaStr);
                }
                if (criteriaJson != null) {
                    CriteriaUtil.extractFieldsFromCriteria(ssFieldsSet, criteriaJson);
                }
            }
        }
        return ssFieldsSet;
    }
}
