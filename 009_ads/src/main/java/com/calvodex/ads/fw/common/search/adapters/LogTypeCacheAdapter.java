/*
 * Declares the persistence operations a cache layer must expose: reading a DataObject by select
 * query, updating from either a DataObject or an UpdateQuery, and deleting rows that match a
 * Criteria.
 */
package com.calvodex.ads.fw.common.search.adapters;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;

public interface LogTypeCacheAdapter {

	DataObject getDataObject(SelectQuery SQ) throws Exception;

	void update(DataObject dataObject) throws Exception;

	void update(UpdateQuery uQuery) throws Exception;

	void delete(Criteria cri) throws Exception;

}
