package com.calvodex.ads.fw.common.util;

import com.adventnet.ds.query.SelectQuery;

/**
 * Database helpers whose implementation differs per deployment (DBUTIL_IMPL_CLASS).
 */
public interface DBUtilBase {

	/**
	 * @return the number of rows the query selects
	 */
	public long getTotalCount(SelectQuery passedQuery);
}
