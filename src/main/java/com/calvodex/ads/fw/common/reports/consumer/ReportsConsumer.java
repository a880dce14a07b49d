/*
 * Reads report definitions from the FwReports table through the persistence layer and returns them
 * either as DataObjects or as JSON maps from one column's value to another's. An optional adapter
 * is fetched once when the class loads. It can change the criteria query before it runs and
 * rewrite each report's criteria before that criteria is stored. When the adapter is null, the raw
 * CRITERIA values are returned. The unique-key and id lookups each start from ReportsUtil's
 * reports query and add an IN filter. Both then share one path that selects the columns, runs the
 * query and converts the rows.
 */
package com.calvodex.ads.fw.common.reports.consumer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.reports.ReportSourceTypes;
import com.calvodex.ads.fw.common.reports.adapter.ReportsConsumerAdapter;
import com.calvodex.ads.fw.common.reports.util.ReportsFactory;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ReportsConsumer {
	
	private static final Logger LOGGER = Logger.getLogger(ReportsConsumer.class.getName());
	
	/**
	 * Assigned exactly once in the static block, and null when the factory call threw. Every use
	 * below checks for null before calling it.
	 */
	private static final ReportsConsumerAdapter REPORTS_CONSUMER_ADAPTER;
	
	static {
	    ReportsConsumerAdapter reportsConsumerAdapter = null;
	    // Any exception from the factory is logged at INFO and swallowed, so loading this class
	    // never fails because of the adapter.
	    try {
	        reportsConsumerAdapter = ReportsFactory.getInstance().getReportsConsumerAdapter();
        } catch (Exception e) {
            LOGGER.log(Level.INFO,"Exception while getting reports consumer adapter : ", e);
        } finally {
            // Assigning inside finally gives the final field a value on both paths: the adapter,
            // or null after an exception.
            REPORTS_CONSUMER_ADAPTER = reportsConsumerAdapter;
        }
	}
	
	/**
	 * Returns the criteria of the given reports, keyed by report unique key.
	 */
	public static JSONObject getReportCriteriaFromReportUK(String...reportsUniqueKeys) throws Exception{
	    SelectQuery selectQuery = ReportsUtil.getReportsTableSelectQuery(false);
        // A null or empty array is rejected with UnsupportedOperationException instead of reading
        // every report, and nothing is sent to the database.
        if(reportsUniqueKeys!=null && reportsUniqueKeys.length>0){
            selectQuery.setCriteria(new Criteria(Column.getColumn("FwReports", "UNIQUE_KEY"), reportsUniqueKeys, QueryConstants.IN));
            // Result keys are the UNIQUE_KEY values, so keys "a" and "b" give {"a": critA, "b":
            // critB}.
            return getReportCriteriaJSON(selectQuery, "UNIQUE_KEY");
        }
        throw new UnsupportedOperationException("Need to pass at least one report unique_key");
    }

    /*
     * Returns the criteria of the given reports, keyed by report id.
     */
    public static JSONObject getReportCriteriaFromReportID(Long...reportIDs) throws Exception{
        SelectQuery selectQuery = ReportsUtil.getReportsTableSelectQuery(false);
        if(reportIDs!=null && reportIDs.length>0){
            selectQuery.setCriteria(new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportIDs, QueryConstants.IN));
            // Keys are REPORT_ID values turned into strings, so id 42 appears under "42".
            return getReportCriteriaJSON(selectQuery, "REPORT_ID");
        }
        throw new UnsupportedOperationException("Need to pass at least one report id");
	}
    
    /**
     * Adds the report, group and category columns to the filtered query and lets the adapter
     * change it. It then runs the query and hands the resulting DataObject to
     * getReportCriteriaJSONFromDO, which builds the map under keyColumn.
     */
    private static JSONObject getReportCriteriaJSON(SelectQuery selectQuery,String keyColumn) throws Exception {
        selectQuery.addSelectColumn(Column.getColumn("FwReports", "REPORT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReports", "UNIQUE_KEY"));
        selectQuery.addSelectColumn(Column.getColumn("FwReports", "CRITERIA"));
        selectQuery.addSelectColumn(Column.getColumn("FwReports", "REPORT_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("FwReports", "CRITERIA_LEVEL"));
        selectQuery.addSelectColumn(Column.getColumn("FwReports","GROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "GROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "CATEGORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_ID"));
        // The adapter sees the query before it executes, so any columns or joins it adds are
        // present in the DataObject later passed to modifyReportCriteria.
        if(REPORTS_CONSUMER_ADAPTER!=null){
            REPORTS_CONSUMER_ADAPTER.modifyReportsQueryToGetCriteria(selectQuery);
        }
        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        return getReportCriteriaJSONFromDO(dataObject,keyColumn);
    }
    
    /**
     * Maps String.valueOf(row[keyColumn]) to the row's criteria for each FwReports row. Duplicate
     * keys keep the last row, and a null key becomes "null". A null criteria leaves no entry,
     * because org.json's put removes the key when the value is null.
     */
    public static JSONObject getReportCriteriaJSONFromDO(DataObject dataObject,String keyColumn) throws Exception {
        Iterator<?> reportsTableRows;
        reportsTableRows = dataObject.getRows("FwReports");
        JSONObject reportCriteriaJSON = new JSONObject();
        while (reportsTableRows.hasNext()){
            Row reportsRow = (Row) reportsTableRows.next();
            Object criteria = reportsRow.get("CRITERIA");
            if(REPORTS_CONSUMER_ADAPTER!=null){
                // The whole DataObject is passed along so the adapter can read other rows related
                // to the current report.
                criteria = REPORTS_CONSUMER_ADAPTER.modifyReportCriteria(dataObject,reportsRow,criteria);
            }
            reportCriteriaJSON.put(String.valueOf(reportsRow.get(keyColumn)),criteria);
        }
        
        return reportCriteriaJSON;
    }
    
    
    
    /****
     * Gives Dataobject FwReportsTables rows for the given report unique keys.
     */
    public static DataObject getReportsDOFromReportUK(Join[] joins,List<Column> columnList,String... reportUniqueKeys) throws Exception{
        
        // Starts from the base reports query, adds the caller's joins and extra columns, then
        // always adds the fixed report, group and category columns before filtering on the given
        // unique keys.
        SelectQuery selectQuery = ReportsUtil.getReportsTableSelectQuery(false);
        if (joins != null) {
            for (Join join : joins) {
                selectQuery.addJoin(join);
            }
        }
        
        if (columnList != null && !columnList.isEmpty()) {
            selectQuery.addSelectColumns(columnList);
        }
        
        Column uniquekeyColumn = Column.getColumn("FwReports", "UNIQUE_KEY");
        selectQuery.addSelectColumn(Column.getColumn("FwReports", "REPORT_ID"));
        selectQuery.addSelectColumn(uniquekeyColumn);
        selectQuery.addSelectColumn(Column.getColumn("FwReports", "CRITERIA"));
        selectQuery.addSelectColumn(Column.getColumn("FwReports", "REPORT_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("FwReports","GROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "GROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "CATEGORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_ID"));
        
        
        // This check comes after the query is built but before any database access, so a null or
        // empty key array throws without querying.
        if(reportUniqueKeys==null || reportUniqueKeys.length==0) {
            throw new UnsupportedOperationException("Need to pass at least one report unique_key");
        }
        
        selectQuery.setCriteria(new Criteria(uniquekeyColumn, reportUniqueKeys, QueryConstants.IN));
        
        // The DataObject holds rows for each table whose columns were selected, including tables
        // reached through the caller's joins.
        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        return dataObject;
        
        
    }
    
    /**
     * Returns {String.valueOf(criteriaColumn): requiredColumn} for FwReports rows. For example,
     * ("UNIQUE_KEY", "REPORT_NAME", "a") gives {"a": nameOfA}. The column names are used exactly
     * as passed.
     */
    public static JSONObject getCriteriaColumnVsReqColumnFromReportsTable(String criteriaColumnName, String requiredColumnName, Object... criteriaColumnValues) throws DataAccessException, IllegalArgumentException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReports"));
        selectQuery.addSelectColumn(Column.getColumn("FwReports", "REPORT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReports", criteriaColumnName));
        selectQuery.addSelectColumn(Column.getColumn("FwReports", requiredColumnName));

        // With no values, no filter is set and every FwReports row is read.
        if(criteriaColumnValues!=null && criteriaColumnValues.length>0){
            Criteria criteriaCol = new Criteria(Column.getColumn("FwReports", criteriaColumnName), criteriaColumnValues, QueryConstants.IN);
            selectQuery.setCriteria(criteriaCol);
        }

        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        JSONObject resultPair = new JSONObject();

        Iterator<?> reportsTableRows = dataObject.getRows("FwReports");
        while (reportsTableRows.hasNext()) {
            Row reportsRow = (Row) reportsTableRows.next();
            // When two rows share a criteria-column value, the later row's value replaces the
            // earlier one.
            resultPair.put(String.valueOf(reportsRow.get(criteriaColumnName)), reportsRow.get(requiredColumnName));
        }

        return resultPair;
    }
    
    /**
     * Reads FwReportsVsADSFields rows whose REPORT_ID is in reportIds. It selects the caller's
     * columns when a non-empty list is given, otherwise the default set from ReportsUtil.
     * reportIds goes straight into the IN criteria without a length check.
     */
    public static DataObject getMappedFieldsDOForReportIds(Long[] reportIds,List<Column> selectColumnList) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsVsADSFields"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("FwReportsVsADSFields", "REPORT_ID"), reportIds,QueryConstants.IN));
        
        if(selectColumnList!=null && !selectColumnList.isEmpty()){
            selectQuery.addSelectColumns(selectColumnList);
        }
        else{
            ReportsUtil.selectReportsVsFieldsColumns(selectQuery);
        }
        
        return DBHandler.getPersistenceObject().get(selectQuery);
    }
    
    /**
     * Collects the unique keys of reports whose SOURCE equals the extension source value, ANDed
     * with the caller's criteria.
     */
    public static Set<String> getExtensionReportsUniqueKeys(Criteria additionalCriteria) throws DataAccessException{
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReports"));
        selectQuery.addSelectColumn(Column.getColumn("FwReports", "REPORT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReports", "UNIQUE_KEY"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("FwReports", "SOURCE"), ReportSourceTypes.EXTENSION.getValue(), QueryConstants.EQUAL).and(additionalCriteria));
        DataObject reportsDO = DBHandler.getPersistenceObject().get(selectQuery);

        // A HashSet drops duplicate keys and does not keep row order.
        Set<String> customReportUniqueKeys = new HashSet<String>();
        Iterator<?> reportRows = reportsDO.getRows("FwReports");
        while (reportRows.hasNext()) {
            Row reportRow = (Row) reportRows.next();
            customReportUniqueKeys.add((String) reportRow.get("UNIQUE_KEY"));
        }
        return customReportUniqueKeys;
    }
}
