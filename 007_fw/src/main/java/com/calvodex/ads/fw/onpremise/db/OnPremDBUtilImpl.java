/*
 * Answers row-count requests by passing the query straight to DBUtil's result-count helper.
 */
package com.calvodex.ads.fw.onpremise.db;

import com.adventnet.ds.query.SelectQuery;
import com.calvodex.ads.fw.common.util.DBUtilBase;
import com.calvodex.ads.fw.db.util.DBUtil;

public class OnPremDBUtilImpl implements DBUtilBase {

	@Override
	public long getTotalCount(SelectQuery passedQuery) {
		return DBUtil.getQueryResultCount(passedQuery);
	}

}
