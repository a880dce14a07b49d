/*
 * Reads a JSON template's "mappings" object into the schema state held by DRSchema: the range
 * field, the default analyzer, an ordered map of index fields and an optional list of unique
 * fields. The constructor hands the name to the superclass before loadSchema runs, and the error
 * message for a template without "mappings" reads the name back through getSchemaName. Each of the
 * four Elastic getters here returns null.
 */
package com.calvodex.adap.dataengine.commons.datarepository;

import com.calvodex.adap.dataengine.commons.lucene.LuceneAnalyzer;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 X-NODE Template Structure:
 {
  "mappings": {
   "unique_fields": [],
   "range_field": "TIME_GENERATED",
   "default_analyzer": "KEYWORD_LOWERCASE",
   "field_list": [
   {
   "DEVICE_ADDRESS": {
    "type": "ip",
    "docs_val": false,
    "analyzer": "KEYWORD_LOWERCASE",
    "alias_name": null
   }
  },
  {
   "DEVICE_DOMAIN": {
    "type": "string",
    "docs_val": false,
    "analyzer": "KEYWORD_LOWERCASE",
    "alias_name": "henedomain"
   }
  }
  ]
 }
 }
 */

public class XNodeDRSchema extends DRSchema {

    private static final String MAPPINGS_KEY = "mappings";
    private static final String UNIQUE_FIELDS_KEY = "unique_fields";
    private static final String RANGE_FIELD_KEY = "range_field";
    private static final String FIELD_LIST_KEY = "field_list";
    private static final String DEFAULT_ANALYZER_KEY = "default_analyzer";
    private static final String FIELD_ALIAS_NAME_KEY = "alias_name";
    private static final String TYPE_KEY = "type";
    private static final String DOCS_VAL_KEY = "docs_val";
    private static final String FACET_KEY = "facet";
    private static final String ANALYZER_KEY = "analyzer";



    public XNodeDRSchema(String schemaName, JSONObject jsonObj) throws JSONException {
        super(schemaName);
        loadSchema(jsonObj);
    }

    @Override
    public void loadSchema(JSONObject jsonObj) throws JSONException {

        if(jsonObj.has(MAPPINGS_KEY)) {

            JSONObject mappingsObj = jsonObj.getJSONObject(MAPPINGS_KEY);
            JSONArray uniqueFieldArr = mappingsObj.optJSONArray(UNIQUE_FIELDS_KEY);
            // Missing keys fall back to "TIME_GENERATED" and "KEYWORD_LOWERCASE", so an empty
            // mappings object still gives a range field and an analyzer.
            setRangeField(mappingsObj.optString(RANGE_FIELD_KEY, "TIME_GENERATED"));
            setDefaultAnalyzer(LuceneAnalyzer.get(mappingsObj.optString(DEFAULT_ANALYZER_KEY, "KEYWORD_LOWERCASE")));
            // Unlike unique_fields, field_list is required: getJSONArray throws JSONException when
            // it is absent.
            JSONArray fieldArr = mappingsObj.getJSONArray(FIELD_LIST_KEY);
            int arrLen = fieldArr.length();
            LinkedHashMap<String, DRIndexField> indexFieldMap = new LinkedHashMap<>();
            for(int i = 0; i < arrLen; i++) {

                JSONObject fieldObj = fieldArr.optJSONObject(i);
                // Each element is expected to be a one-key object whose key is the field name, as
                // in the template above; only the first key returned is read.
                String fieldName = fieldObj.keys().next();

                JSONObject fieldDataObj = fieldObj.getJSONObject(fieldName);

                // The loop index becomes the field's position, so in the template above
                // DEVICE_ADDRESS gets 0 and DEVICE_DOMAIN gets 1; docs_val defaults to false and
                // the analyzer defaults to KEYWORD_LOWERCASE.
                DRIndexField indexField = new DRIndexField(fieldName, i, fieldDataObj.getString(TYPE_KEY), fieldDataObj.optBoolean(DOCS_VAL_KEY, false),
                        LuceneAnalyzer.get(fieldDataObj.optString(ANALYZER_KEY, "KEYWORD_LOWERCASE")));
                indexField.setFacetEnabled(fieldDataObj.optBoolean(FACET_KEY, false));
                indexField.setFieldAliasName(fieldDataObj.optString(FIELD_ALIAS_NAME_KEY, null));

                // The LinkedHashMap keeps field_list order; a repeated name replaces the earlier
                // field object but keeps the earlier slot in iteration order.
                indexFieldMap.put(fieldName, indexField);
            }

            setIndexFieldMap(indexFieldMap);

            // Unique fields are resolved only after the full map is built, by name lookup; a name
            // not present in field_list adds a null entry, and an absent or empty array leaves
            // unique fields unset.
            if(uniqueFieldArr != null && uniqueFieldArr.length() != 0) {

                ArrayList<DRIndexField> uniqueFields = new ArrayList<>();
                for(int i=0; i < uniqueFieldArr.length(); i++) {
                    uniqueFields.add(indexFieldMap.get(uniqueFieldArr.getString(i)));
                }
                setUniqueFields(uniqueFields);
            }

        } else {
            throw new JSONException(MAPPINGS_KEY + " key not found in " + getSchemaName() + " template!");
        }
    }

    @Override
    public JSONObject getElasticFieldMappingObj() {
        return null;
    }

    @Override
    public JSONObject getElasticIndexSettingsObj() {
        return null;
    }

    @Override
    public JSONObject getElasticAliasesObj() {
        return null;
    }

    @Override
    public String getElasticIndexAlias() {
        return null;
    }
}
