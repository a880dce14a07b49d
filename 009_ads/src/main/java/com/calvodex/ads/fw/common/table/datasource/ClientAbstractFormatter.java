/*
 * Turns a table's JSON column definition into typed column lists, then turns result rows into JSON
 * objects, leaving the column type T and its lookups to subclass hooks. Collection runs
 * getAllColumns, getColumnListMap and collectColumnBasedOnCriteria, which asks the hooks to
 * validate, build, filter and register each column's transform id. Output runs getTransformedData
 * and transform, which look up one converter per column under the same transformerKey. In the
 * database subclass a column gets its converter at output time only if collection under that key
 * registered it first.
 */
package com.calvodex.ads.fw.common.table.datasource;

import static com.calvodex.ads.fw.common.table.converter.ConversionConstants.CLIENT_LOCALE;
import static com.calvodex.ads.fw.common.table.converter.ConversionConstants.CLIENT_TIMEZONE;
import static com.calvodex.ads.fw.common.table.converter.ConversionConstants.DATE_FORMAT;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.converter.DataConverter;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ClientAbstractFormatter<T> {

    private static final Logger LOGGER = Logger.getLogger(ClientAbstractFormatter.class.getName());

    /**
     * Returns only the "original_columns" list; pseudo columns are dropped.
     */
    public ArrayList<T> getColumnList(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
        return (ArrayList<T>) getAllColumns(tableIdentifier).get("original_columns");
    }

    public Map<String, ArrayList<T>> getAllColumns(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
        // The null allowed list goes to the subclass filter; in ClientDBDataFormatter null means
        // no restriction.
        return getAllColumns(tableIdentifier, null);
    }

    public ArrayList<T> getColumnList(TableUniqueIdentifier tableIdentifier, ArrayList<T> allowedList) throws BaseStatusCode {
        return (ArrayList<T>) getAllColumns(tableIdentifier, allowedList).get("original_columns");
    }

    public Map<String, ArrayList<T>> getAllColumns(TableUniqueIdentifier tableIdentifier, ArrayList<T> allowedList) throws BaseStatusCode {
        // No skip list is passed from here, so only the allowed list can filter columns on this
        // path.
        return getColumnListMap(tableIdentifier, null, allowedList);
    }

    private Map<String, ArrayList<T>> getColumnListMap(TableUniqueIdentifier tableIdentifier, ArrayList<T> skipList, ArrayList<T> allowedList) throws BaseStatusCode {
        JSONArray structure = ClientTableStructureHandler.getColumnDefinition(tableIdentifier);
        return collectColumnBasedOnCriteria(tableIdentifier.getTransformerKey(), structure, skipList, allowedList);
    }

    /**
     * Builds a map with two keys: "original_columns" for real columns, deduplicated by
     * handleInsert, and "pseudo_columns" for IS_PSEUDO columns, added without a duplicate check.
     */
    protected Map<String, ArrayList<T>> collectColumnBasedOnCriteria(String transformerKey, JSONArray columnDefinition, ArrayList<T> skipList, ArrayList<T> allowdList) throws BaseStatusCode {
        Map<String, ArrayList<T>> columnDetailsMap = new HashMap<String, ArrayList<T>>();
        ArrayList<T> orgColumnList = new ArrayList<T>();
        ArrayList<T> psedoColumns = new ArrayList<T>();
        for (int index = 0; index < columnDefinition.length(); index++) {
            final JSONObject singleObject;
            try {
                singleObject = columnDefinition.getJSONObject(index);
                // A missing or null IS_PSEUDO counts as false; getBoolean is reached only when a
                // value is present.
                boolean isPseudoColumn = !singleObject.isNull("IS_PSEUDO") && singleObject.getBoolean("IS_PSEUDO");
                if (isValidColumn(singleObject)) {
                    T column = getNewColumn(singleObject);
                    if (verifySkipListAndAllowedList(column, skipList, allowdList)) {
                        Long transformID = (singleObject.isNull("TRANSFORM_ID") ? null : singleObject.getLong("TRANSFORM_ID"));
                        // When a column has a transform id and the hook accepts it, the
                        // transformer's argument columns go into the real list before the column
                        // itself, even for pseudo columns. For column A whose transformer needs B,
                        // the list becomes B, A, and a later B is skipped by handleInsert.
                        if (transformID != null && checkAndAddtransformerCache(transformerKey, column, transformID)) {
                            fillDependentColumns(transformID,orgColumnList);
                        }
                        if (isPseudoColumn) {
                            psedoColumns.add(column);
                        } else {
                            handleInsert(orgColumnList, column);
                        }
                    }
                }
            } catch (JSONException e1) {
                // A malformed entry is printed and skipped; the loop goes on with the next index.
                e1.printStackTrace();
            }
        }
        columnDetailsMap.put("original_columns", orgColumnList);
        columnDetailsMap.put("pseudo_columns", psedoColumns);
        return columnDetailsMap;
    }

    /**
     * Rows are converted in list order, so the JSON array keeps the table's row order.
     */
    public JSONArray getTransformedData(LinkedList<HashMap<T, Object>> table, Locale clientLocale, TimeZone clientTimeZone, String dateFormat, String transformerKey) throws JSONException {
        JSONArray resultJsonArray = new JSONArray();
        for (HashMap<T, Object> singleRowHashMap : table) {
            JSONObject rowJsonObject = transform(clientLocale, clientTimeZone, singleRowHashMap, dateFormat, transformerKey);
            resultJsonArray.put(rowJsonObject);
        }
        return resultJsonArray;
    }

    /**
     * Each dummy column is written into every row with a null value, replacing any existing value
     * for that key; the caller's row maps are changed in place.
     */
    public JSONArray getTransformedDataWithDummyValue(LinkedList<HashMap<T, Object>> table, List<T> dummy, Locale clientLocale, TimeZone clientTimeZone, String dateFormat, String transformerKey) throws JSONException {
        JSONArray resultJsonArray = new JSONArray();
        HashMap<T, Object> dummymap = new HashMap<T, Object>();
        for (T column : dummy) {
            dummymap.put(column, null);
        }
        for (HashMap<T, Object> singleRowHashMap : table) {
            singleRowHashMap.putAll(dummymap);
            JSONObject rowJsonObject = transform(clientLocale, clientTimeZone, singleRowHashMap, dateFormat, transformerKey);
            resultJsonArray.put(rowJsonObject);
        }
        return resultJsonArray;
    }

    private JSONObject transform(Locale clientLocale, TimeZone clientTimeZone, HashMap<T, Object> rowHashMap, String dateFormat, String transformerKey) throws JSONException {
        JSONObject rowJsonObject = new JSONObject();
        // A fresh argument map per row carries the time zone, locale and date format; converters
        // also receive the whole row so they can read other columns.
        Map<Object, Object> additionalArgs = new HashMap<Object, Object>();
        additionalArgs.put(CLIENT_TIMEZONE, clientTimeZone);
        additionalArgs.put(CLIENT_LOCALE, clientLocale);
        additionalArgs.put(DATE_FORMAT, dateFormat);
        for (T key : rowHashMap.keySet()) {
            String jsonKey = getCustomResultKeyName(key);
            DataConverter<T, Object> convertr = getTransformer(key,transformerKey);
            if (convertr != null) {
                try {
                    // The JSON key comes from the subclass, not from T itself, so output naming is
                    // decided there.
                    rowJsonObject.put(jsonKey, convertr.transform(rowHashMap.get(key), rowHashMap, additionalArgs));
                } catch (Exception exp) {
                    // Any converter failure falls back to the raw value and is logged only at FINE
                    // level.
                    rowJsonObject.put(jsonKey, rowHashMap.get(key));
                    LOGGER.fine("Exception in data conversion : "+exp.getMessage());
                }
            }else{
                // org.json's put removes the key when the value is null, so null cells are absent
                // from the row object.
                rowJsonObject.put(jsonKey, rowHashMap.get(key));
            }
        }
        return rowJsonObject;
    }

    protected abstract DataConverter<T,Object> getTransformer(T column, String transformerKey);

    protected abstract String getCustomResultKeyName(T key);

    protected abstract boolean verifySkipListAndAllowedList(T column, ArrayList<T> skipList, ArrayList<T> allowdList);

    protected abstract boolean checkAndAddtransformerCache(String transformerKey, T column, Long transformID);

    protected abstract T getNewColumn(JSONObject columnProp) throws JSONException;

    protected abstract boolean isValidColumn(JSONObject columnProp) throws JSONException;

    protected abstract void fillDependentColumns(Long transformID, ArrayList<T> columnList) throws BaseStatusCode;

    /**
     * Keeps the first equal column only, so list order follows first appearance.
     */
    protected void handleInsert(ArrayList<T> orgColumnList, T column) {
        if (!orgColumnList.contains(column)) {
            orgColumnList.add(column);
        }
    }
}
