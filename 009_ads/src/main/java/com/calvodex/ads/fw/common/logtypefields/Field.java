/*
 * Holds one field definition: its name, predefined flag, storage type, run-time type, numeric id
 * and an optional JSON array of value options. A Field is built either from an ADSFields
 * persistence Row or from explicit values. In the second case the id stays null until setFieldId
 * is called, which addCustomField does after storing the row. setOptions turns option rows into
 * value and title pairs.
 */
package com.calvodex.ads.fw.common.logtypefields;

import com.adventnet.persistence.Row;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Field {
    private Long fieldId;
    private String name, esType, runTimeType;
    private boolean isPredefined;
    /**
     * Stays null unless setOptions runs, so callers of getOptions must allow for null.
     */
    private JSONArray options = null;

    public Field(Row row) {
        this.name = (String) row.get("NAME");
        // The cast unboxes the column value, so a null IS_PREDEFINED throws NullPointerException
        // here.
        this.isPredefined = (boolean) row.get("IS_PREDEFINED");
        this.esType = (String) row.get("FIELD_TYPE");
        this.runTimeType = (String) row.get("RUN_TIME_TYPE");
        this.fieldId = (Long) row.get("FIELD_ID");
    }

    public Field(String name, boolean isPredefined, String esType, String runTimeType) {
        this.name = name;
        this.isPredefined = isPredefined;
        this.esType = esType;
        this.runTimeType = runTimeType;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    /**
     * Options are de-duplicated by VIEW_VALUE: the first row with a title wins, and later rows
     * with that title are skipped even if their INDEX_VALUE differs. Null rows are skipped too.
     * For example, titles A, B, A give two entries, A and B.
     */
    public void setOptions(Iterator<?> optionsIterator) throws JSONException{
        JSONArray options = new JSONArray();
        HashSet<String> set = new HashSet();
        while(optionsIterator.hasNext()) {
            JSONObject jsonObject = new JSONObject();
            Row option = (Row) optionsIterator.next();
            if(option!=null && set.add((String)option.get("VIEW_VALUE"))) {
                jsonObject.put("value", option.get("INDEX_VALUE"));
                jsonObject.put("title", option.get("VIEW_VALUE"));
                options.put(jsonObject);
            }
        }
        // Replaces any earlier options rather than appending to them.
        this.options = options;
    }

    public JSONArray getOptions() {
        return options;
    }

    public boolean isPredefinedField() {
        return isPredefined;
    }
    
    public Long getFieldId() {
        return fieldId;
    }

    public String getEsType() {
        return esType;
    }

    public String getName() {
        return name;
    }

    public String getRunTimeType() {
        return runTimeType;
    }
}
