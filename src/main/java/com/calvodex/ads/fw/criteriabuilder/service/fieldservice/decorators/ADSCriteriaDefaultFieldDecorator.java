/*
 * Adds the ADSCriteriaFieldDetails table on top of a wrapped field service. Query building runs
 * the wrapped service first, then appends its own join and columns. Value filling runs its own
 * mapping first for default-type fields and then delegates, so the wrapped service can overwrite
 * title, fieldName, tableName and columnName with its own non-null values.
 */
package com.calvodex.ads.fw.criteriabuilder.service.fieldservice.decorators;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.criteriabuilder.service.fieldservice.CriteriaFieldService;

import org.json.JSONObject;

public class ADSCriteriaDefaultFieldDecorator extends CriteriaFieldDecorator {

    private static final int DEFAULT_FIELD_TYPE_ID = 1;

    public ADSCriteriaDefaultFieldDecorator(CriteriaFieldService criteriaFieldService) {
        super(criteriaFieldService);
    }

    @Override
    public void setFieldValues(DataObject dataObject, Row fieldRow, JSONObject fieldObj, Integer fieldTypeId, boolean shouldRetrieveApplyValues) throws Exception {
        // fieldTypeId is unboxed by the switch, so null throws NullPointerException; any id other
        // than 1 skips straight to delegation.
        switch(fieldTypeId) {
            case DEFAULT_FIELD_TYPE_ID:
                Row mappingRow = dataObject.getRow("ADSCriteriaFieldDetails", fieldRow);
                if(mappingRow != null) {
                    // These values are put without null checks, so a null column value removes the
                    // key from fieldObj.
                    fieldObj.put("title", mappingRow.get("DISPLAY_NAME"));
                    fieldObj.put("fieldName", mappingRow.get("FIELD_NAME"));
                    if(shouldRetrieveApplyValues) {
                        fieldObj.put("tableName", mappingRow.get("TABLE_NAME"));
                        fieldObj.put("columnName", mappingRow.get("COLUMN_NAME"));
                    }
                }
                break;
        }
        criteriaFieldService.setFieldValues(dataObject, fieldRow, fieldObj, fieldTypeId, shouldRetrieveApplyValues);
    }

    @Override
    public SelectQuery addFieldEntriesQuery(SelectQuery query) {
        // The wrapped service's joins are added before this one's, so the returned query carries
        // both joins onto ADSCriteriaFields.
        query = criteriaFieldService.addFieldEntriesQuery(query);
        query.addJoin(new Join("ADSCriteriaFields", "ADSCriteriaFieldDetails",
                new String[]{ "FIELD_ID" }, new String[]{ "FIELD_ID" }, 1));
        query.addSelectColumn(new Column("ADSCriteriaFieldDetails", "*"));
        return query;
    }
}
