package com.calvodex.ads.fw.criteriabuilder.service.componentService;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service for appending fields related data such as field metadata, input value components etc for the criteria
 */
public interface CriteriaComponentService
{
    /**
     * This function add select queries and joins regarding fields related tables
     * @param selectQuery
     */
    SelectQuery addComponentQuery(SelectQuery selectQuery) ;

    /**
     * This function add select queries and joins regarding input values related tables
     * @param selectQuery
     */
    SelectQuery addSavedComponentQuery(SelectQuery selectQuery) ;

    /**
     * Builds a JSON map of input components for the given fields, operator sets and field value
     * maps.
     */
    JSONObject getComponentsMap(Map<Long, JSONObject> fieldsMap, JSONObject operatorSetsMap, JSONObject criteriaFieldValuesMap) throws Exception;

    void setComponentObjects(JSONArray criteriaRowsList) throws Exception;

    /**
     * Returns the component details of one field-operator row, such as its value type and
     * component name.
     */
    JSONObject getComponentDetailForFieldOperatorRow(DataObject dataObject, Row fieldOperatorRow) throws Exception ;

    /**
     * Reads the saved value of one criteria row back out of the data object, shaped by the given
     * component details.
     */
    JSONObject getSavedComponentDetails(DataObject dataObject, Row critRow, JSONObject componentDetails) throws Exception;

    void setComponentValueObjects(JSONArray criteriaRowsList) throws Exception;

    void setValueOptions(DataObject dataObject, Row fieldRow, JSONObject fieldObj) throws Exception;

    void setValueFromComponentObjects(JSONArray criteriaRowsList) throws Exception;

    /**
     * The n-th entry of savedCriteriaRowIds is the row id of the n-th criteria row, so both lists
     * must have the same order and length.
     */
    public void saveValues(JSONArray criteriaRowsList, List<Long> savedCriteriaRowIds, DataObject dataObject) throws Exception ;

    void deleteValues(List<Long> deletedCriteriaRowIds) throws Exception ;

}
