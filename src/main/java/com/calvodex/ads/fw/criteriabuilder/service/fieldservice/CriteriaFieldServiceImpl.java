/*
 * Supplies field data from the ADSCriteriaFieldCustomDetails table. It joins that table onto the
 * ADSCriteriaFields query, and later copies display values from the matching row into the field's
 * JSON object, plus apply-time values when asked. A decorator that writes first and then delegates
 * here has its keys overwritten by any non-null values found here.
 */
package com.calvodex.ads.fw.criteriabuilder.service.fieldservice;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.json.JSONObject;

public class CriteriaFieldServiceImpl implements CriteriaFieldService{

    @Override
    public SelectQuery addFieldEntriesQuery(SelectQuery query) {
        query.addJoin(new Join("ADSCriteriaFields", "ADSCriteriaFieldCustomDetails",
                new String[]{ "FIELD_ID" }, new String[]{ "FIELD_ID" }, 1));
        query.addSelectColumn(new Column("ADSCriteriaFieldCustomDetails", "*"));
        return query;
    }

    @Override
    public void setFieldValues(DataObject dataObject, Row fieldRow, JSONObject fieldObj, Integer fieldTypeId, boolean shouldRetrieveApplyValues) throws Exception {
        // The passed fieldRow is replaced by its joined custom-details row. When there is none,
        // nothing is written and fieldObj keeps whatever earlier code put there.
        fieldRow = dataObject.getRow("ADSCriteriaFieldCustomDetails", fieldRow);
        if (fieldRow != null) {
            if(fieldRow.get("DISPLAY_NAME") != null) {
                fieldObj.put("title", fieldRow.get("DISPLAY_NAME"));
            }
            if(fieldRow.get("FIELD_NAME") != null) {
                fieldObj.put("fieldName", fieldRow.get("FIELD_NAME"));
            }
            if(shouldRetrieveApplyValues) {
                if(fieldRow.get("COLUMN_NAME") != null) {
                    fieldObj.put("columnName", fieldRow.get("COLUMN_NAME"));
                }
                if(fieldRow.get("TABLE_NAME") != null) {
                    fieldObj.put("tableName", fieldRow.get("TABLE_NAME"));
                }
                // Unlike the other keys, this one is put without a null check; org.json removes
                // the key when the value is null.
                fieldObj.put("dataProcessorClassName", fieldRow.get("DATA_PROCESSOR_CLASS_NAME"));
            }
        }
    }
}
