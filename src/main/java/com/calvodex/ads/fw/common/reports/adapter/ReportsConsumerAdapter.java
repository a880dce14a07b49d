/*
 * Declares two hooks for changing how a report's criteria are loaded: one edits the select query
 * in place, the other returns the criteria to use for a report row.
 */
package com.calvodex.ads.fw.common.reports.adapter;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public interface ReportsConsumerAdapter {

	void modifyReportsQueryToGetCriteria(SelectQuery selectQuery);
	public Object modifyReportCriteria(DataObject reportsDO, Row reportsRow,
			Object criteria) throws Exception;
	
}
