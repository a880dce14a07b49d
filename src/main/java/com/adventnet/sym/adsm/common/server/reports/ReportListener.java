package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportInterface;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * RiskReportInterface and AdvancedReportsInterface is implemented as delegation
 * in ReportListener interface.
 *  
 */
public interface ReportListener extends AdvancedReportsInterface, RiskReportInterface {

	/**
	 * The method called when the generate operation is initiated from UI.
	 * @param reportId Id of the report operation to be performed.
	 * @param statusUpdater Status Updater object for the report from which the status will be updated
	 * @param generationId Generation id of the report 
	 */
	public void start(Integer reportId, StatusUpdater statusUpdater, Long generationId);

	/**
	 * The method is called when a search operation happens in any of the advanced reports.
	 * @param reportId Id of the report for which the search is initiated
	 * @param statusUpdater Status Updater object for the report from which the status will be updated
	 * @param request Request sent from UI.
	 */
	public void start(Integer reportId, StatusUpdater statusUpdater, HttpServletRequest request);

	/**
	 * The method is called from the Report Framework when adding a new Generation Id.
	 * @param generationId Generation Id of the report for which it needs to be initialised
	 * @param reportId Id of the report to be initialized.
	 */
	public void init(Integer reportId, Long generationId);

	/**
	 * The method is called to perform a certain task for the given table.
	 * @param tableName Name of the table
	 * @param identifiers Map containing the necessary identifiers for doing the task.
	 */
	public void executeTask(String tableName, Hashtable identifiers);

	/**
	 * Method to provide the utility of bypassing the regular workflow steps of the Report.
	 * @param guids Guids for which the processing needs to be done. 
	 * @param tableRowMap Details of the guids to be inserted in the Reports table
	 * @param relationalTableRowMap Details of the guids to be inserted in the Relational Tables of the Report
	 * @param stringRowMap Details of the guids which holds String for Bulk Insertion
	 * @param generationIdRowStringMap Details of the guids which holds String for Bulk Insertion
	 */
	public void executeTask(ArrayList guids,Hashtable tableRowMap,Hashtable relationalTableRowMap,Hashtable stringRowMap, Hashtable generationIdRowStringMap);

	/**
	 * The method implements the delegation in ReportListener for the RiskReportInterface
	 * @param domainOUMap DomainVsOuMap Map which holds the Domains and its Delegation OUs
	 * @see RiskReportInterface
	 * @see ReportListener
	 */
	@Override
    public void setDelegatedDomainOUMap(Hashtable domainOUMap);

	/**
	 * Get the generation id of the listener
	 * @return The generation id of this listener
	 */
	@Override
    public Long getGenerationId();

	/**
	 * The method is called for performing AD Objects Search in Advanced Reports
	 * @param reportId Report Id for which the search is requested
	 * @param statusUpdater StatusUpdater for which the status needs to be updated
	 * @param request Request sent from UI
	 * @param previousFilter JSON of Previous Filters set in the Report
	 */
	public void searchADObjects(Integer reportId, StatusUpdater statusUpdater, HttpServletRequest request, JSONObject previousFilter);

	/**
	 * Get rows for populating the UI table data, with the given filters, sorting and pagination info, from the table for the given Report.
	 * @param reportId Report Id for which the data needs to be fetched
	 * @param columns Columns for which the data needs to be fetched
	 * @param properties Properties for which the api hits are sent
	 * @param isNavigate Sets the filter type is a normal filter or any other custom(eg: Exclude domain filter, report result filters)
	 * @param indexFrom Starting Index for Pagination
	 * @param range Range of Pagination
	 * @param sortClasses Hashtable containing Sorting column names
	 * @param criteriaString Criteria String of the Report
	 * @param resultSetCriteria Result set criteria of the report
	 * @param selectedCols Selected columns
	 * @param listingType Listing type
	 * @param sortingColVsTableNameMap HashMap containing the Sorting column echo name and column index
	 * @return Rows containing the data for the report.
	 */
	public ArrayList getRows(Integer reportId, ArrayList columns, Properties properties, boolean isNavigate, int indexFrom, int range, Hashtable sortClasses, Criteria criteriaString, Criteria resultSetCriteria, ArrayList selectedCols, String listingType, HashMap sortingColVsTableNameMap);

	/**
	 * Get the SelectQuery to be used for the count operation of the report
	 * @param criteria Criteria String of the Report
	 * @param logicalReportName Name of the report
	 * @param printingColumnName Column Name for Printing
	 * @param alreadyAddedTables Already added tables
	 * @param data Customised page data to be added
	 * @param reportDataCriteria Report data criteria for the report
	 */	
	public SelectQuery getCountSQ(Criteria criteria, String logicalReportName, String printingColumnName, ArrayList alreadyAddedTables, String data, HashMap reportDataCriteria);

	/**
	 * Get singular customised values Map for the w2s
	 * @param columns Columns for which the Singular Customised values has to be fetched.
	 * @param values Values for which the Singular Customised values has to be fetched. 
	 * @param userId User Id
	 * @param bundle bundle object of the AdventNet ResourceBundle
	 */	
	public void getCustomizedSingleValues(ArrayList columns, ArrayList values, Long userId, AdventNetResourceBundle bundle);


	/**
	 * To get the ongoing Multi Validation ADSync object for the purpose of live updating the progress.
	 * 
	 */
	public ADSyncStatusObject getMultiSyncObject();

	/**
	 * Setter to mark when the Dashboard is being refreshed.
	 * @param isDashboardRefresh Value to be set.
	 */
	 public void setIsDashboardRefresh(Boolean isDashboardRefresh);

	/**
	 * To get the Dashboard Error Information in the case of errors in the main thread.
	 * 
	 */
	public HashMap<String, HashMap<String, String>> getDashboardErrors();

	/**
	 * Get the SyncRegId assigned for ongoing Multi Validation tasks
	 */
	public Long getMultiSyncRegID();

}
