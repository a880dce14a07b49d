/*
 * Binds the generic formatter to database Column objects, named in output JSON as alias_column.
 * Transform ids are shared across calls through the cache entry COLUMN_TRANSFORMER_CACHE, which
 * maps transformerKey plus table alias plus column name to an id. checkAndAddtransformerCache
 * writes that entry during column collection and getTransformer reads it while rows are
 * transformed. Dependent columns come from the Column-typed arguments of each transformer.
 */
package com.calvodex.ads.fw.common.table.datasource;

import com.adventnet.ds.query.Column;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.converter.DataConverter;
import com.calvodex.ads.fw.common.table.converter.RowDataTransformer;
import com.calvodex.ads.fw.common.table.handler.ClientTableDBHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientDBDataFormatter extends ClientAbstractFormatter<Column> {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ClientDBDataFormatter instence = null;
    private static final Logger LOGGER = Logger.getLogger(ClientDBDataFormatter.class.getName());

    public static ClientDBDataFormatter getInstance() {
        if (instence == null) {
            instence = new ClientDBDataFormatter();
        }
        return instence;
    }

    @Override
    protected boolean checkAndAddtransformerCache(String transformerKey, Column data, Long transformerID) {
        // Writes hold the class lock; the map is copied before adding, so a map already handed out
        // by the cache is not changed in place, and the copy is stored back.
        synchronized (ClientDBDataFormatter.class) {
            HashMap<String, Long> cacheMap = (HashMap<String, Long>) CacheHandler.get("COLUMN_TRANSFORMER_CACHE");
            if (cacheMap == null) {
                cacheMap = new HashMap<String, Long>();
            }
            // Keys are plain concatenation: key "k1", alias "T" and column "ID" give "k1TID".
            String cacheKey = transformerKey + data.getTableAlias() + data.getColumnName();
            // The first id registered for a key wins; later ids for the same key are ignored.
            if (!cacheMap.containsKey(cacheKey)) {
                cacheMap = new HashMap<String, Long>(cacheMap);
                cacheMap.put(cacheKey, transformerID);
                CacheHandler.put("COLUMN_TRANSFORMER_CACHE", cacheMap);
            }
        }
        // Returns true every time, so the caller runs fillDependentColumns whenever a transform id
        // is present.
        return true;
    }

    @Override
    protected Column getNewColumn(JSONObject singleObject) throws JSONException {
        return getAdvancedColumnConf(singleObject);
    }

    @Override
    protected boolean isValidColumn(JSONObject singleObject) throws JSONException {
        // Both table and column name must be present and non-empty.
        if (!singleObject.isNull("COLUMN_TABLENAME") && !singleObject.optString("COLUMN_TABLENAME").isEmpty() && !singleObject.isNull("COLUMNNAME") && !singleObject.optString("COLUMNNAME").isEmpty()) {
            return true;
        }
        return false;
    }

    @Override
    protected void fillDependentColumns(Long transformID, ArrayList<Column> columnList) throws BaseStatusCode {
        DataConverter<Column, Object> transformer = RowDataTransformer.getTransformer(transformID);
        Object[] columns = transformer.getArguments();
        if (columns != null) {
            for (Object col : columns) {
                // Arguments that are not Column instances are skipped; the instanceof test also
                // excludes null.
                if (col != null && col instanceof Column) {
                    Column depdntCol = (Column) col;
                    if (!columnList.contains(depdntCol)) {
                        columnList.add(depdntCol);
                    }
                }
            }
        }
    }

    @Override
    protected DataConverter<Column, Object> getTransformer(Column data, String uniqueID) {
        HashMap<String, Long> cacheMap = (HashMap<String, Long>) CacheHandler.get("COLUMN_TRANSFORMER_CACHE");
        Long transformer = null;
        if (cacheMap != null) {
            // This key must be built exactly as in checkAndAddtransformerCache, or no transformer
            // is found.
            transformer = cacheMap.get(uniqueID + data.getTableAlias() + data.getColumnName());
        }
        if (transformer != null) {
            try {
                return RowDataTransformer.getTransformer(transformer);
            } catch (BaseStatusCode e) {
                LOGGER.fine("Exception in convertion method collection : " + e.getMessage());
                // A failed lookup yields null, so transform writes the raw value for this column.
                return null;
            }
        }
        return null;
    }

    @Override
    protected String getCustomResultKeyName(Column key) {
        // A column without a table alias is replaced by its getColumn() result before the name is
        // built; alias "T" and column "ID" give "T_ID".
        if (key.getTableAlias() == null) {
            key = key.getColumn();
        }
        return key.getTableAlias() + "_" + key.getColumnName();
    }

    @Override
    protected boolean verifySkipListAndAllowedList(Column column, ArrayList<Column> skipList, ArrayList<Column> allowdList) {
        // && binds tighter than ||, so a column is rejected if the skip list holds it, or if an
        // allowed list exists and lacks it; null lists impose no rule.
        if (skipList != null && skipList.contains(column) || allowdList != null && !allowdList.contains(column)) {
            return false;
        }
        return true;
    }

    private Column getAdvancedColumnConf(JSONObject columnProp) {
        try {
            return ClientTableDBHandler.getColumnObj(columnProp);
        } catch (Exception e) {
            // Any failure is logged as SEVERE and null is returned instead of an exception.
            LOGGER.log(Level.SEVERE, "Error while getting advanced conf :: ", e);
        }
        return null;
    }
}
