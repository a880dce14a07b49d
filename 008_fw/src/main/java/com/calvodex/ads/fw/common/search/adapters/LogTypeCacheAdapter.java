/*
 * Declares the persistence operations behind a log-type cache: reading a DataObject for a
 * SelectQuery, updating through either a DataObject or an UpdateQuery, deleting rows that match a
 * Criteria, and converting between a DataObject and JSON field details.
 */
package com.calvodex.ads.fw.common.search.adapters;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;

import org.json.JSONObject;

public interface LogTypeCacheAdapter {
	public DataObject getDataObject(SelectQuery query)throws Exception;
	public void update(DataObject dataObject)throws Exception;
	public void update(UpdateQuery updateQuery)throws Exception;
	public void delete(Criteria criteria)throws Exception;
	public JSONObject getLogTypeFieldDetails(DataObject dataObject)throws Exception;
	public void setLogTypeFieldDetails(JSONObject logTypeFieldDetails)throws Exception;
}
