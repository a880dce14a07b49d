/*
 * Stores and restores criteria values according to the component type in each row's
 * componentDetails. Single values and the items of a multi-select go to ADSCriteriaMultiValue.
 * Dates are kept there as epoch milliseconds. Ranges, date ranges and selections are split into
 * keyed rows of ADSCriteriaObjectValue. For dynamicInput the work passes to a ValueProvider class
 * loaded through WhitelistedReflectionHandler. saveValues and getSavedComponentDetails must keep
 * the same mapping from type to layout, and addSavedComponentQuery must have fetched both value
 * tables before reading.
 */
package com.calvodex.ads.fw.criteriabuilder.service.componentService;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.criteriabuilder.modal.ValueProvider;
import com.calvodex.ads.fw.criteriabuilder.util.DateTimeUtil;

import java.lang.reflect.Method;
import java.time.Instant;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service for appending fields related data such as field metadata, input value components etc for the criteria
 * regarding Elegant component setup
 */
public class ElegantComponentService extends CriteriaComponentServiceImpl {

    @Override
    public SelectQuery addComponentQuery(SelectQuery selectQuery) {
        selectQuery.addJoin(
                new Join("ADSCriteriaFields", "ADSCriteriaFieldValueOptions", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
        selectQuery.addJoin(
                new Join("ADSCriteriaFields", "ADSCriteriaFieldValueProvider", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
        selectQuery.addSelectColumn(new Column("ADSCriteriaFieldValueOptions", "*"));
        selectQuery.addSelectColumn(new Column("ADSCriteriaFieldValueProvider", "*"));
        return selectQuery;
    }

    /**
     * Static options take priority: when any option rows exist, the provider row is ignored. When
     * there are neither, fieldObj gets no "meta".
     */
    @Override
    public void setValueOptions(DataObject dataObject, Row fieldRow, JSONObject fieldObj) throws Exception {
        Iterator<Row> optionRows = dataObject.getRows("ADSCriteriaFieldValueOptions", fieldRow);
        Row valueProviderRow = dataObject.getRow("ADSCriteriaFieldValueProvider", fieldRow);
        if(optionRows.hasNext()) {
            JSONArray options = new JSONArray();
            while (optionRows.hasNext()) {
                Row optionRow = optionRows.next();
                // CLIENT_VALUE is treated as a message key and resolved with no arguments. The
                // cast fails if the column holds a non-String.
                options.put(new JSONObject().put("value", optionRow.get("SERVER_VALUE")).put("label", I18NUtil.getMessage((String) optionRow.get("CLIENT_VALUE"), new String[]{})));
            }
            fieldObj.put("meta", new JSONObject().put("options", options));
        }
        else if(valueProviderRow != null) {
            String valueProviderClassName = (String) valueProviderRow.get("VALUE_PROVIDER_CLASS");
            WhitelistedReflectionHandler reflectionHandler = new WhitelistedReflectionHandler();
            // The class is resolved by the handler with the ValueProvider name passed as the third
            // argument. The instance comes from the handler's getConstructor after that lookup.
            Class classHandler = reflectionHandler.forName(valueProviderClassName, (String) null, ValueProvider.class.getName());
            ValueProvider instance = (ValueProvider) reflectionHandler.getConstructor().newInstance();
            // The provider receives a copy parsed from fieldObj.toString(), so changes it makes to
            // its argument do not reach fieldObj.
            Method method = classHandler.getMethod("getFieldMeta", JSONObject.class);
            method.setAccessible(true);
            Object meta = method.invoke(instance, new JSONObject(fieldObj.toString()));
            fieldObj.put("meta", meta);
            // Records the class name next to meta. saveValues and getSavedComponentDetails read a
            // "valueProviderClass" key from componentDetails.
            fieldObj.put("valueProviderClass", valueProviderClassName);
        }
    }

    @Override
    public JSONObject getComponentDetailForFieldOperatorRow(DataObject dataObject, Row fieldOperatorRow) {
        // Component details come only from the field-operator row's VALUE_TYPE_ID and
        // COMPONENT_NAME columns.
        return new JSONObject().put("valueTypeId", fieldOperatorRow.get("VALUE_TYPE_ID")).put("componentName", fieldOperatorRow.get("COMPONENT_NAME"));
    }

    @Override
    public void saveValues(JSONArray criteriaRowsList, List<Long> savedCriteriaRowIds, DataObject dataObject) throws Exception {
        // As in the parent class, entry itr is paired with the id at the same index in
        // savedCriteriaRowIds.
        for(int itr = 0 ; itr < criteriaRowsList.length() ; itr++) {
            JSONObject criteriaRowObj = criteriaRowsList.getJSONObject(itr);
            Long rowId = savedCriteriaRowIds.get(itr);
            Object value = criteriaRowObj.get("value");
            JSONObject componentDetails = criteriaRowObj.getJSONObject("componentDetails");
            // substituteType overrides component_type. The getString default is evaluated first,
            // so component_type must exist even when substituteType is set.
            String type = componentDetails.optString("substituteType", componentDetails.getString("component_type"));
            String valueProviderClassName = componentDetails.optString("valueProviderClass");
            // blockedInput stores no row, and reading it back yields no value.
            if("blockedInput".equals(type)) {
                continue;
            }
            // A multi-select value is JSON array text, and each element becomes its own row; for
            // example ["a","b"] gives two rows with the same CRITERIA_ROW_ID. Missing settings
            // count as single-select.
            if("selectInput".equals(type) && componentDetails.optJSONObject("settings", new JSONObject()).optBoolean("isMultiple", false)) {
                JSONArray valueArr = new JSONArray(value.toString());
                for(int i = 0 ; i < valueArr.length() ; i++) {
                    Row row = new Row("ADSCriteriaMultiValue");
                    row.set("CRITERIA_ROW_ID",  rowId);
                    row.set("VALUE", valueArr.get(i));
                    dataObject.addRow(row);
                }
            }
            else if("dateInput".equals(type) || "dateTimeInput".equals(type)) {
                Row row = new Row("ADSCriteriaMultiValue");
                row.set("CRITERIA_ROW_ID",  rowId);
                // The date text is parsed by DateTimeUtil.getInstant and stored as epoch
                // milliseconds.
                row.set("VALUE", DateTimeUtil.getInstant(value.toString()).toEpochMilli());
                dataObject.addRow(row);
            }
            else if("dateRangeInput".equals(type)) {
                JSONObject valueObj = new JSONObject(value.toString());
                // The two bounds of period become separate object rows keyed endDate and
                // startDate.
                addObjectRow(dataObject, rowId, "endDate", DateTimeUtil.getInstant(valueObj.getJSONObject("period").getString("endDate")).toEpochMilli());
                addObjectRow(dataObject, rowId, "startDate", DateTimeUtil.getInstant(valueObj.getJSONObject("period").getString("startDate")).toEpochMilli());
            }
            else if("rangeInput".equals(type)) {
                JSONObject valueObj = new JSONObject(value.toString());
                // get throws if "from" or "to" is absent from the range object.
                addObjectRow(dataObject, rowId, "from", valueObj.get("from"));
                addObjectRow(dataObject, rowId, "to", valueObj.get("to"));
            }
            else if("legoInput".equals(type)) {
                JSONObject valueObj = new JSONObject(value.toString());
                JSONArray selection = valueObj.getJSONArray("selection");
                for(int i = 0 ; i < selection.length() ; i++) {
                    // Each selected string becomes its own row under the shared key "selection".
                    addObjectRow(dataObject, rowId, "selection",
                            selection.getString(i));
                }
            }
            else if("dynamicInput".equals(type)) {
                // optString returns an empty string for a missing key, so an absent provider is
                // rejected before any reflection.
                if(valueProviderClassName.isEmpty()){
                    throw new Exception("Value Provider should not be empty");
                }
                WhitelistedReflectionHandler reflectionHandler = new WhitelistedReflectionHandler();
                Class classHandler = reflectionHandler.forName(valueProviderClassName, (String) null, ValueProvider.class.getName());
                ValueProvider instance = (ValueProvider) reflectionHandler.getConstructor().newInstance();
                // The provider's save receives the same dataObject, the raw value and the criteria
                // row id.
                Method method = classHandler.getMethod("save", DataObject.class, Object.class, Long.class);
                method.setAccessible(true);
                method.invoke(instance, dataObject, value, rowId);
            }
            else {
                // Any other type stores the raw value in a single row.
                Row row = new Row("ADSCriteriaMultiValue");
                row.set("CRITERIA_ROW_ID", rowId);
                row.set("VALUE", value);
                dataObject.addRow(row);
            }
        }
    }

    /**
     * Writes one keyed value row. VALUE is left unset when value is null.
     */
    private static void addObjectRow(DataObject dataObject, Long rowId, String key, Object value) throws DataAccessException {
        Row row = new Row("ADSCriteriaObjectValue");
        row.set("CRITERIA_ROW_ID",  rowId);
        row.set("KEY",  key);
        if(value != null) {
            row.set("VALUE", value);
        }
        dataObject.addRow(row);
    }

    @Override
    public SelectQuery addSavedComponentQuery(SelectQuery selectQuery) {
        // Both value tables are joined because the reading path depends on the type: some types
        // use multi-value rows and others use keyed object rows.
        selectQuery.addJoin(
                new Join("ADSCriteriaRows", "ADSCriteriaMultiValue", new String[]{"CRITERIA_ROW_ID"}, new String[]{"CRITERIA_ROW_ID"}, 1));
        selectQuery.addJoin(
                new Join("ADSCriteriaRows", "ADSCriteriaObjectValue", new String[]{"CRITERIA_ROW_ID"}, new String[]{"CRITERIA_ROW_ID"}, 1));
        selectQuery.addSelectColumn(new Column("ADSCriteriaMultiValue", "*"));
        selectQuery.addSelectColumn(new Column("ADSCriteriaObjectValue", "*"));
        return selectQuery;
    }

    @Override
    public JSONObject getSavedComponentDetails(DataObject dataObject, Row critRow, JSONObject componentDetails) throws Exception {
        JSONObject result = new JSONObject();
        Object value;
        // Resolves the type exactly as saveValues does, so each value is read from the layout it
        // was written to.
        String type = componentDetails.optString("substituteType", componentDetails.getString("component_type"));
        String valueProviderClassName = componentDetails.optString("valueProviderClass");
        // Base condition on this criteria row; each keyed lookup below adds a KEY condition to it
        // with and().
        Criteria crit = new Criteria(new Column("ADSCriteriaObjectValue", "CRITERIA_ROW_ID"), critRow.get("CRITERIA_ROW_ID"), 0);
        if("blockedInput".equals(type)) {
            value = null;
        }
        else if("selectInput".equals(type) && componentDetails.optJSONObject("settings", new JSONObject()).optBoolean("isMultiple", false)) {
            JSONArray valueArr = new JSONArray();
            Iterator<Row> multiLineRows = dataObject.getRows("ADSCriteriaMultiValue", critRow);
            while(multiLineRows.hasNext()) {
                // Items come back as strings through String.valueOf, whatever type was stored.
                valueArr.put(String.valueOf(multiLineRows.next().get("VALUE")));
            }
            value = valueArr;
        }
        else if("dateInput".equals(type) || "dateTimeInput".equals(type)) {
            Row valueRow = dataObject.getRow("ADSCriteriaMultiValue", critRow);
            value = getDateTimeISOString(valueRow.get("VALUE"));
        }
        else if("dateRangeInput".equals(type)) {
            JSONObject valueObj = new JSONObject();
            // Restores both stored epoch values as date-time strings in the same period shape that
            // saveValues accepted.
            Object startDate = dataObject.getRow("ADSCriteriaObjectValue", crit.and(new Criteria(new Column("ADSCriteriaObjectValue", "KEY"), "startDate", 0))).get("VALUE");
            Object endDate = dataObject.getRow("ADSCriteriaObjectValue", crit.and(new Criteria(new Column("ADSCriteriaObjectValue", "KEY"), "endDate", 0))).get("VALUE");
            value = (valueObj.put("period", new JSONObject().put("startDate", getDateTimeISOString(startDate)).put("endDate", getDateTimeISOString(endDate))));
        }
        else if("rangeInput".equals(type)) {
            JSONObject valueObj = new JSONObject();
            Object from = dataObject.getRow("ADSCriteriaObjectValue", crit.and(new Criteria(new Column("ADSCriteriaObjectValue", "KEY"), "from", 0))).get("VALUE");
            Object to = dataObject.getRow("ADSCriteriaObjectValue", crit.and(new Criteria(new Column("ADSCriteriaObjectValue", "KEY"), "to", 0))).get("VALUE");
            // from and to are returned as stored, with no conversion.
            value = valueObj.put("from", from).put("to", to);
        }
        else if("legoInput".equals(type)) {
            JSONArray selection = new JSONArray();
            // The rows sharing the key "selection" are gathered back into one array.
            Iterator<Row> rows = dataObject.getRows("ADSCriteriaObjectValue", crit.and(new Criteria(new Column("ADSCriteriaObjectValue", "KEY"), "selection", 0)));
            while(rows.hasNext()) {
                selection.put(rows.next().get("VALUE"));
            }
            value = new JSONObject().put("selection", selection);
        }
        else if("dynamicInput".equals(type)) {
            if(valueProviderClassName.isEmpty()){
                throw new Exception("Value Provider should not be empty");
            }
            WhitelistedReflectionHandler reflectionHandler = new WhitelistedReflectionHandler();
            Class classHandler = reflectionHandler.forName(valueProviderClassName, (String) null, ValueProvider.class.getName());
            ValueProvider instance = (ValueProvider) reflectionHandler.getConstructor().newInstance();
            // Whatever getSaved(DataObject, Row) returns is used as the value directly.
            Method method = classHandler.getMethod("getSaved", DataObject.class, Row.class);
            method.setAccessible(true);
            value = method.invoke(instance, dataObject, critRow);
        }
        else {
            // Any other type reads the single stored row for this criteria row.
            Row valueRow = dataObject.getRow("ADSCriteriaMultiValue", critRow);
            value = valueRow.get("VALUE");
        }
        // org.json's put drops the key for a null value, so for blockedInput the result is an
        // empty object.
        return result.put("value", value);
    }

    /**
     * A null input gives null and an empty String gives "". A Long, or a String of digits, is read
     * as epoch milliseconds; for example "1500" becomes Instant.ofEpochMilli(1500) and is then
     * formatted by DateTimeUtil.getDateTime.
     */
    private String getDateTimeISOString(Object dbValue) throws Exception {
        if(dbValue == null) {
            return null;
        }
        Instant instant;
        if(dbValue instanceof Long) {
            instant = Instant.ofEpochMilli((Long) dbValue);
        }
        else if(dbValue instanceof String) {
            if(((String) dbValue).isEmpty()) {
                return "";
            }
            // parseLong throws NumberFormatException for non-numeric text.
            instant = Instant.ofEpochMilli(Long.parseLong((String) dbValue));
        }
        else {
            // Any other stored type is rejected with its class name in the message.
            throw new Exception("Invalid data type for datetime field: " + dbValue.getClass().getName());
        }
        return DateTimeUtil.getDateTime(instant);
    }

    @Override
    public void deleteValues(List<Long> deletedCriteriaRowIds) {

    }

    @Override
    public void setComponentObjects(JSONArray criteriaRowsList) {

    }

    @Override
    public void setComponentValueObjects(JSONArray criteriaRowsList) {

    }

    @Override
    public JSONObject getComponentsMap(Map<Long, JSONObject> fieldsMap, JSONObject operatorSetsMap, JSONObject criteriaFieldValuesMap) {
        return new JSONObject();
    }
}
