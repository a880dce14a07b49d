/*
 * Turns a JSON index template into an Elasticsearch schema. The constructor calls loadSchema once;
 * it reads the required "mappings" object into an ordered map of index fields, a range field and
 * optional unique fields. It then keeps the "settings" and "aliases" objects and a generated
 * properties mapping, which the four getters return unchanged. Without "mappings" it throws; a
 * missing "settings" or "aliases" also throws, but only after the field map and unique fields are
 * already set.
 */
package com.calvodex.adap.dataengine.commons.datarepository;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElasticDRSchema extends DRSchema {
    private JSONObject fieldMappingObj = null;
    private JSONObject indexSettingsObj = null;
    private JSONObject aliasesObj = null;
    private String indexAlias = null;

    // mandatory mappings key
    private static final String MAPPINGS_KEY = "mappings";
    private static final String SETTINGS_KEY = "settings";
    private static final String ALIASES_KEY = "aliases";

    private static final String UNIQUE_FIELDS_KEY = "unique_fields";
    private static final String TIME_FIELD_KEY = "time_field";
    private static final String FIELD_LIST_KEY = "field_list";
    private static final String FIELD_ALIAS_NAME_KEY = "alias_name";
    private static final String TYPE_KEY = "type";
    private static final String DOCS_VAL_KEY = "docs_val";
    private static final String FACET_KEY = "facet";

    public ElasticDRSchema(String schemaName, JSONObject fileContentObj) throws Exception{
        super(schemaName);
        this.loadSchema(fileContentObj);
    }

    @Override
    public void loadSchema(JSONObject fileContentObj) throws JSONException {
        if(fileContentObj.has(MAPPINGS_KEY)){
            JSONObject mappingsObj = fileContentObj.getJSONObject(MAPPINGS_KEY);

            JSONArray uniqueFieldArr = mappingsObj.optJSONArray(UNIQUE_FIELDS_KEY);
            // With no "time_field", the range field falls back to "TIME_GENERATED".
            this.setRangeField(mappingsObj.optString(TIME_FIELD_KEY,"TIME_GENERATED"));

            // Each entry is a one-key object such as {"host":{"type":"keyword"}}. Its key becomes
            // the field name and its array position becomes the field's index, so the order of
            // field_list is kept by the LinkedHashMap. A repeated name replaces the earlier field
            // but keeps its place in the map.
            JSONArray propertiesArr = mappingsObj.getJSONArray(FIELD_LIST_KEY);
            int arrLen = propertiesArr.length();
            JSONObject defaultObj = new JSONObject();
            JSONObject propertiesObj = new JSONObject();
            LinkedHashMap<String,DRIndexField> indexFieldMap = new LinkedHashMap<>();
            for(int i=0; i<arrLen ;i++){
                JSONObject fieldObj = propertiesArr.optJSONObject(i);
                String fieldName = fieldObj.keys().next();
                JSONObject fieldDataObj = fieldObj.getJSONObject(fieldName);
                propertiesObj.put(fieldName,fieldDataObj);
                DRIndexField indexField = new DRIndexField(fieldName,i,fieldDataObj.getString(TYPE_KEY),fieldDataObj.optBoolean(DOCS_VAL_KEY,false));
                indexField.setFacetEnabled(false);
                indexField.setFieldAliasName(fieldDataObj.optString(FIELD_ALIAS_NAME_KEY,null));
                indexFieldMap.put(fieldName,indexField);
            }
            this.setIndexFieldMap(indexFieldMap);
            // Unique names are looked up in the field map, so a name missing from field_list adds
            // a null entry.
            if (uniqueFieldArr != null && uniqueFieldArr.length() != 0) {
                ArrayList<DRIndexField> uniqueFields = new ArrayList<>();
                for (int i = 0; i < uniqueFieldArr.length(); i++) {
                    uniqueFields.add(indexFieldMap.get(uniqueFieldArr.getString(i)));
                }
                this.setUniqueFields(uniqueFields);
            }

            // put returns defaultObj itself, giving {"DefaultInstance":{"properties":{...}}}.
            fieldMappingObj = defaultObj.put("DefaultInstance", new JSONObject().put("properties",propertiesObj));
            indexSettingsObj = fileContentObj.getJSONObject(SETTINGS_KEY);
            aliasesObj = fileContentObj.getJSONObject(ALIASES_KEY);
            // Only the first alias key is kept; an empty "aliases" object makes next() throw
            // NoSuchElementException.
            indexAlias = aliasesObj.keys().next().toString();
        }else{
            throw new JSONException(MAPPINGS_KEY + " key not found in " + this.getSchemaName() + " template!");
        }
    }

    @Override
    public JSONObject getElasticFieldMappingObj () {
        return this.fieldMappingObj;
    }

    @Override
    public JSONObject getElasticIndexSettingsObj () {
        return indexSettingsObj;
    }

    @Override
    public JSONObject getElasticAliasesObj () {
        return this.aliasesObj;
    }

    @Override
    public String getElasticIndexAlias () {
        return this.indexAlias;
    }
}
