/*
 * Defines how a field service extends the field select query with joins and columns, then fills a
 * field's JSON object from the rows that query returns.
 */
package com.calvodex.ads.fw.criteriabuilder.service.fieldservice;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.json.JSONObject;

public interface CriteriaFieldService {

    public SelectQuery addFieldEntriesQuery(SelectQuery query);


    public void setFieldValues(DataObject dataObject, Row fieldRow, JSONObject fieldObj, Integer fieldTypeId, boolean shouldRetrieveApplyValues) throws Exception;

}
