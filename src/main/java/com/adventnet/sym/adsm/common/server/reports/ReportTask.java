/*
 * Declares the operations a report task object offers, which fall into setup (two init overloads
 * and setters for locale, resource bundle, generation id, scheduler flag and filter config),
 * running (executeTask, start, stop) and reading results (getRows, getCountSQ, getResultCount,
 * export and error lookups). The interface holds no state, so values such as the generation id
 * live in implementing classes, reached here through getter and setter pairs. Several methods come
 * as overloads where the longer form adds a ReportFilterConfig or extra column and input tables.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.AutoRequestInterface;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public interface ReportTask
{
	/**
	 * One of two init overloads: this one takes a single persistence Row, while the other takes an
	 * automation request, login id, report id and result table name.
	 */
	public void init(Row row);	
	
	public void executeTask(ArrayList columns, Hashtable allColumns, ReportFilterConfig rpcfg);
		
	/**
	 * Same as the three-argument form plus a column index table and a table of report inputs.
	 */
	public void executeTask(ArrayList columns, Hashtable allColumns, Hashtable columnIndex, Hashtable reportInputs, ReportFilterConfig rpcfg);
		
	public Integer getResultCount(); 

	public Long getGenerationId();

	public void setGenerationId(Long generationId);

	public void shutDownQueue();
	
	public String getTableKey();

	/**
	 * Method to set the on-click action link.
	 * @param onClickAction   String which specifies the on click url action to set on the report.
	 */
	public void setOnClickText(String onClickAction);

	/**
	 * Method to set the resource bundle of the reports component.
	 * @param rb  AdventNetResourceBundle containing the resource data.
	 */
	public void setRb(AdventNetResourceBundle rb);

	/**
	 * Method to set the locale of the reports component.
	 * @param locale  Locale specifying the locale used by the report.
	 */
	public void setLocale(Locale locale);

	/**
	 * Method to get the locale of the reports component.
	 * @return Locale.
	 */
	public Locale getLocale();

	/**
	 * Takes a ReportTask argument besides the receiver, so the export can be run against a task
	 * other than the one it is called on.
	 */
	public void exportReport(int option,Long reportId,Long generationId,ReportTask rj,boolean userHasAddScopeInGroup,Long loginID,String userName, Integer agentReportExportIndex, ReportFilterConfig rpcfg, String reportName, ArrayList sortColumn);

	public ArrayList getTrusteesList();

	public String getErrorMessageKeys();

	public void start(AdvReportsListener  rl,Long reportId, DataObject userColumnsDO,StatusUpdater su,Long loginID);

	public void stop(HttpServletRequest request);

	public Criteria getScheduledReportFilterCriteria(Criteria c, ReportFilterConfig rpcfg, ArrayList archiveDetailsList);

	/**
	 * Both GUID methods take their input rows as lists of Hashtable, one Hashtable per row.
	 */
	public ArrayList getGUIDListFromCsv(ArrayList<Hashtable> updateCsvTmpRows, ArrayList<Hashtable> colValueCsvTmpRows, boolean isUpdateUser, String guidColumns, String updateCriteria, ScheduledRequest parent, Hashtable columns);
	public ArrayList getGUIDListFromModifyUserCsv(ArrayList<Hashtable> colValueCsvTmpRows,ArrayList<Hashtable> defaultValueCsvTmpRows,ArrayList<String> guidList, Hashtable columns);

	public void init(AutoRequestInterface autoRequest, Long loginID,Integer reportID,String resultTableName);

	public String getResultTableName();
	
	public ArrayList getRows(ArrayList viewColumnIds, Properties selectedtype, boolean isXchg, int xchgtype, int userListType, Hashtable reportInputs, Criteria sortCriteria, Criteria searchCriteria, ArrayList columnGrouping);
	
	/**
	 * Same parameters as the overload above plus a ReportFilterConfig passed for this call alone.
	 */
	public ArrayList getRows(ArrayList viewColumnIds, Properties selectedtype, boolean isXchg, int xchgtype, int userListType, Hashtable reportInputs, Criteria sortCriteria, Criteria searchCriteria, ArrayList columnGrouping, ReportFilterConfig myReportFilterConfig);

	public SelectQuery getCountSQ(Criteria cri, ArrayList reports);

	/**
	 * Same as the overload above plus a ReportFilterConfig.
	 */
	public SelectQuery getCountSQ(Criteria cri, ArrayList reports, ReportFilterConfig myReportFilterConfig);

	/**
	 * Returns nothing, so any result reaches the caller only through the passed lists or the
	 * task's own state.
	 */
	public void getCustomizedSingleValues(ArrayList columnIds, ArrayList tableDataList, Long generationId, AdventNetResourceBundle rb);

	public Long getExportAuditID();
	
	public void setIsDashboardRefresh(Boolean isdashboardrefresh);
	
	public HashMap<String, HashMap<String, String>> getDashboardErrors();

	/**
	 * Also void; what it computes is kept in the implementing task.
	 */
	public void fillReportInputs(Long reportID, ArrayList viewCols);

	public void setDelegatedDomainOUMap(Hashtable domainOUMap);

    public void setIsScheduler(Boolean isScheduler);

    /**
     * Boxed Boolean, so an implementation may return null when the flag was never set.
     */
    public Boolean getIsScheduler();

	public void setReportFilterConfig(ReportFilterConfig myReportFilterConfig);

	public void includeMandatoryAttributes(ArrayList viewColumnIds);

	/**
	 * Takes a Criteria and returns one, letting callers build on the search criteria they already
	 * hold for the given generation.
	 */
	public Criteria getMultiDCReportFilterCriteria(Criteria searchCriteria, Long generationId);
	public void setDomainStatusUpdate(Boolean domainStatusUpdate);
	public String getFilterString(String table, String filterName, String columnName);

}
