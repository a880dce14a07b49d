/*
 * Provides the base way of attaching field input data to criteria rows. It widens select queries
 * with the value option, value provider and saved multi-value tables, and builds value-option
 * lists from the fetched rows. It writes submitted values as ADSCriteriaMultiValue rows and reads
 * one back per criteria row. Writes and reads stay consistent only if the saved-component query
 * has been applied before getSavedComponentDetails runs.
 */
package com.calvodex.ads.fw.criteriabuilder.service.componentService;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.criteriabuilder.constants.Operator;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service for appending fields related data such as field metadata, input value components etc for the criteria
 */
public class CriteriaComponentServiceImpl implements CriteriaComponentService {

    @Override
    public SelectQuery addComponentQuery(SelectQuery selectQuery) {
        // Both joins start from ADSCriteriaFields on FIELD_ID, so the query must already contain
        // that table. Selecting every column of the joined tables puts option and provider rows
        // into the fetched DataObject, where setValueOptions later finds them.
        selectQuery.addJoin(
                new Join("ADSCriteriaFields", "ADSCriteriaFieldValueOptions", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
        selectQuery.addJoin(
                new Join("ADSCriteriaFields", "ADSCriteriaFieldValueProvider", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
        selectQuery.addSelectColumn(new Column("ADSCriteriaFieldValueOptions", "*"));
        selectQuery.addSelectColumn(new Column("ADSCriteriaFieldValueProvider", "*"));
        return selectQuery;
    }

    @Override
    public SelectQuery addSavedComponentQuery(SelectQuery selectQuery) {
        // Joins on CRITERIA_ROW_ID so that each criteria row's stored value row is fetched with it
        // and getSavedComponentDetails can look it up by critRow.
        selectQuery.addJoin(
                new Join("ADSCriteriaRows", "ADSCriteriaMultiValue", new String[]{"CRITERIA_ROW_ID"}, new String[]{"CRITERIA_ROW_ID"}, 1));
        selectQuery.addSelectColumn(new Column("ADSCriteriaMultiValue", "*"));
        return selectQuery;
    }

    @Override
    public void saveValues(JSONArray criteriaRowsList, List<Long> savedCriteriaRowIds, DataObject dataObject) throws Exception {
        // Entry i of criteriaRowsList is paired with savedCriteriaRowIds.get(i), so both lists
        // must be in the same order. Rows are only added to dataObject here and are not written by
        // this method.
        for(int i = 0 ; i < criteriaRowsList.length() ; i++) {
            JSONObject criteriaRowObj = criteriaRowsList.getJSONObject(i);
            // getInt throws when "condi" is missing.
            int operatorId = criteriaRowObj.getInt("condi");
            Operator operator = Operator.getOperator(operatorId) ;
            Row row = new Row("ADSCriteriaMultiValue");
            row.set("CRITERIA_ROW_ID",  savedCriteriaRowIds.get(i));
            if(Operator.DEFAULT_BETWEEN.equals(operator)) {
                // For a between operator both bounds share one VALUE, joined by a comma; for
                // example value1 10 and value2 20 are stored as "10,20".
                String value = criteriaRowObj.get("value1") + "," + criteriaRowObj.get("value2");
                row.set("VALUE", value);
            }
            else {
                // Every other operator stores the submitted value unchanged.
                row.set("VALUE", criteriaRowObj.get("value"));
            }
            dataObject.addRow(row);
        }
    }

    @Override
    public void deleteValues(List<Long> deletedCriteriaRowIds) {

    }

    @Override
    public JSONObject getComponentDetailForFieldOperatorRow(DataObject dataObject, Row fieldOperatorRow) {
        return new JSONObject();
    }

    @Override
    public JSONObject getComponentsMap(Map<Long, JSONObject> fieldsMap, JSONObject operatorSetsMap, JSONObject criteriaFieldValuesMap) {
        return new JSONObject();
    }

    @Override
    public JSONObject getSavedComponentDetails(DataObject dataObject, Row critRow, JSONObject componentDetails) throws Exception {
        Row componentRow = dataObject.getRow("ADSCriteriaMultiValue", critRow);
        // String.valueOf turns a null VALUE into the text "null".
        return (new JSONObject()).put("value", String.valueOf(componentRow.get("VALUE")));
    }

    @Override
    public void setComponentObjects(JSONArray criteriaRowsList) {

    }

    @Override
    public void setComponentValueObjects(JSONArray criteriaRowsList) {
        // Copies componentDetails.value onto each row's top-level "value"; getJSONObject and
        // getString throw if either key is absent.
        for(int itr=0;itr<criteriaRowsList.length();itr++)
        {
            JSONObject criteriaObj=criteriaRowsList.getJSONObject(itr);
            JSONObject componentDetails=criteriaObj.getJSONObject("componentDetails");
            Object value =componentDetails.getString("value");
            criteriaObj.put("value",value);
        }
    }

    @Override
    public void setValueFromComponentObjects(JSONArray criteriaRowsList) throws Exception {
        setComponentValueObjects(criteriaRowsList);
    }

    @Override
    public void setValueOptions(DataObject dataObject, Row fieldRow, JSONObject fieldObj) throws Exception {
        // SERVER_VALUE becomes "value" and CLIENT_VALUE becomes "title". With no option rows the
        // array is empty, so "valueOptions" is still set.
        Iterator<Row> optionRows = dataObject.getRows("ADSCriteriaFieldValueOptions", fieldRow);
        JSONArray valueOptions = new JSONArray();
        while(optionRows.hasNext()) {
            Row optionRow = optionRows.next();
            valueOptions.put(new JSONObject().put("value", optionRow.get("SERVER_VALUE")).put("title", optionRow.get("CLIENT_VALUE")));
        }
        fieldObj.put("valueOptions", valueOptions);
    }
}
