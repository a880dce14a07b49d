/*
 * Declares hooks for saved searches: adjusting the select query that loads them, altering a data
 * object from a saved-search JSON and row, and returning extra JSON parameters for one
 * saved-search id.
 */
package com.calvodex.ads.fw.common.search.adapters;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.json.JSONException;
import org.json.JSONObject;

public interface SaveSearchAdapter
{
	void modifySavedSearchQuery(SelectQuery SQ);
	void modifySaveSearchDO(JSONObject savedSearch, Row row, DataObject dataObject) throws DataAccessException,JSONException;
	public JSONObject getCustomParams(DataObject dataObject, long savedSearchId) throws Exception;
}
