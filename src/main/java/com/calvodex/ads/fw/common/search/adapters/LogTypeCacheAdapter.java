/*
 * Declares persistence access for log-type data. Reads come in writable and plain forms from a
 * SelectQuery, and updates take either a DataObject, which returns one, or an UpdateQuery. Deletes
 * use a Criteria, and field details convert between a DataObject and a JSONObject.
 */
package com.calvodex.ads.fw.common.search.adapters;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;

import org.json.JSONObject;

public interface LogTypeCacheAdapter {

    DataObject getWritableDataObject(SelectQuery sq) throws Exception;

    DataObject getDataObject(SelectQuery sq) throws Exception;

    DataObject update(DataObject dataObj) throws Exception;

    void update(UpdateQuery uq) throws Exception;

    void delete(Criteria criteria) throws Exception;

    JSONObject getLogTypeFieldDetails(DataObject dataObject) throws Exception;
    void setLogTypeFieldDetails(JSONObject logTypeFieldDetails) throws Exception;

}
