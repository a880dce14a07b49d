/*
 * Serves rows for a report that runs no directory search of its own. Both the attribute check and
 * the per-container action are empty. Both row-fetch variants pass the paging, sorting and
 * criteria arguments, together with the inherited domainName, reportId and baseTableName fields,
 * to O365ReportResultUtil.getO365ReportExportRows.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.webclient.reports.o365.O365ReportResultUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

public class O365RiskReportListener extends AbstractListener {

	@Override
	protected void checkAttributeList(ArrayList attributeList) {
		
	}

	@Override
	protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList,
			NativeListener listener) throws Exception {
		
	}

	@Override
	public ArrayList getRows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex,
			int numOfObjects, Hashtable multipleValuesSids, Criteria searchCriteria, Criteria filterCriteria,
			Criteria rvcFilterCriteria, ArrayList tableNames, ArrayList filterTables, String domain, HashMap reportMap,
			String tableName) {
		// The utility gets the inherited domainName field, not the domain argument, so the domain
		// comes from whatever the listener was last set to.
		return O365ReportResultUtil.getO365ReportExportRows(domainName, reportId, baseTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, searchCriteria, filterCriteria, rvcFilterCriteria,tableNames, filterTables, tableName);
	}
	
	@Override
	public ArrayList getRows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex,
			int numOfObjects, Hashtable multipleValuesSids, Criteria searchCriteria, Criteria filterCriteria,
			ArrayList filterTables, String searchString) {	
		// This variant has no result-view filter criteria, so that argument is passed as null, and
		// the inherited tableNames field takes the place of a table list argument.
		return O365ReportResultUtil.getO365ReportExportRows(domainName, reportId, baseTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, searchCriteria, filterCriteria, null, tableNames, filterTables, searchString);
	}

}
