/*
 * Builds and runs report exports: it works out which columns a report exports and in what order,
 * turns them into a query, and streams the query's rows to the exporter. getExportColumns merges a
 * user's saved column layout with the report's default columns and stores the header list, the
 * select columns and the sort in the report's JSON details. export then builds the exporter's
 * column list, prepares the query through getExportQuery and registers this object as the data
 * provider, so the exporter calls back onStart, which pages through the query and passes each
 * customized row on. The query, report id and user id are kept in fields between those calls, so
 * an instance holds the state of the export it last prepared.
 */
package com.calvodex.o365.server.reports.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.query.db.DBQueryBuilder;
import com.calvodex.o365.server.reports.ReportInterceptor;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.rules.Operator;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

public class ReportsExportHandler implements ExportInterface.DataProvider
{
    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Built by export and read by onStart, so it has to be set before the exporter calls back.
     */
    private ReportQuery exportQuery;
    private ADSResourceBundle rb= null;
    private String reportName;
    /**
     * Set by getExportQuery and passed, with userId, to the data customizer in onStart.
     */
    private Long reportId;
    private Long userId;
    /**
     * When true, getExportQuery reads report name, object type and base table from the passed
     * properties instead of the stored report row, and fetches the base query in schedule mode.
     */
    private boolean isSchedule = false;
    /**
     * Name of a class whose static getCustomizedData is called reflectively for every exported
     * cell; it is read once when the class loads, and if the lookup throws it stays null and that
     * step is skipped.
     */
    private static String extendedDataCustomizerClassname = null;
    
    static
    {
    	try
		{
    		extendedDataCustomizerClassname = ProductHandler.getIntegrationParam("EXTENDED_REPORT_DATA_CUSTOMIZER", null);
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO, ex.getMessage(), ex);
		}
    }
    
    /**
     * Has to be set before export runs, since getExportQuery reads it.
     */
    public void setSchedule(boolean isSchedule) {
		this.isSchedule = isSchedule;
	}
    
    /**
     * Resolves the user's default resource bundle from USER_ID and delegates; a missing USER_ID or
     * any failure is logged and leaves reportDetails without export columns.
     */
    public static void getExportColumns(JSONObject reportDetails)
    {
        try
        {
            getExportColumns(reportDetails,HDTAuthHandler.getDefaultADSResourceBundle(reportDetails.getLong("USER_ID")));
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "ExportColumns Error", e);
        }
    }

    /**
     * Fills reportDetails with EXPORT_COLUMNS (one Properties per header, in output order),
     * SELECT_COLUMNS (columns for the query) and SORT_COLUMN (a SortColumn). Order comes first
     * from the user's saved custom rows for this report, then from any remaining visible default
     * columns. If the report has no non-hidden default columns, both lists are stored empty and no
     * sort is set; on failure the error is logged and keys added so far stay in place.
     */
    public static void getExportColumns(JSONObject reportDetails, ADSResourceBundle rb)
    {
    	try
    	{
	        ArrayList<Properties> columnList = new ArrayList<>();
	        ArrayList<Column> selectColumns = new ArrayList<>();
	        Long reportId = reportDetails.getLong("REPORT_ID");
	        Long userId = reportDetails.getLong("USER_ID");

	        // Custom column details stored in db
	        Criteria critCus = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, QueryConstants.EQUAL);
	        critCus = critCus.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, QueryConstants.EQUAL));
	        SortColumn customSort = new SortColumn(Column.getColumn("O365ReportCustomColumns", "COLUMN_INDEX"), true);
	        // Custom rows hold the user's layout: order by COLUMN_INDEX, a visibility flag and an
	        // optional sort direction per column.
	        DataObject customColumns = CommonUtil.getPersistence().get("O365ReportCustomColumns",critCus);
	        customColumns.sortRows("O365ReportCustomColumns", new SortColumn[] { customSort });

	        // Default column details
	        SelectQuery defaultSelctQuery = new SelectQueryImpl(Table.getTable("O365ReportColumnDetails"));
	        // Each report column is joined to its attribute row on ATTRIB_ID; the attribute row
	        // supplies the machine header name.
	        defaultSelctQuery.addJoin(new Join("O365ReportColumnDetails", "O365AttributeDetails", new String[] { "ATTRIB_ID" }, new String[] { "ATTRIB_ID" }, 2));
	        defaultSelctQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "*"));
	        defaultSelctQuery.addSelectColumn(Column.getColumn("O365AttributeDetails", "*"));

	        Criteria critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
	        // Hidden columns are dropped here, so they can neither be exported nor chosen as sort
	        // column below.
	        critC = critC.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), Boolean.valueOf(false), QueryConstants.EQUAL));

	        defaultSelctQuery.setCriteria(critC);

	        DataObject defaultColumns = CommonUtil.getPersistence().get(defaultSelctQuery);
	        SortColumn defaultSort = new SortColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_INDEX"), true);
	        defaultColumns.sortRows("O365ReportColumnDetails", new SortColumn[] { defaultSort });

	        if (!defaultColumns.isEmpty())
	        {
	            // Ids of every custom row, visible or not; the second pass excludes them, so a
	            // column the user switched off is not brought back as a default.
	            ArrayList<Long> columnIds = new ArrayList<>();
	            if (!customColumns.isEmpty())
	            {
					// Tracks attribute names already used as headers in this pass, so a repeated
					// attribute falls back to its display name.
					HashMap<String, Boolean> duplicateHeaderCheckMap = new HashMap<>();
	                Iterator iterator = customColumns.getRows("O365ReportCustomColumns");
	                while (iterator.hasNext())
	                {
	                    Row customRow = (Row)iterator.next();

	                    Long columnId = (Long)customRow.get("COLUMN_ID");
	                    columnIds.add(columnId);
	                    if (((Boolean)customRow.get("IS_VISIBLE")).booleanValue())
	                    {
	                        Criteria c = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnId, QueryConstants.EQUAL);
	                        Properties prop = new Properties();
	                        Row defaultRow = defaultColumns.getRow("O365ReportColumnDetails", c);
	                        // A custom row whose column is hidden or no longer among the report's
	                        // columns is skipped, though its id is still excluded from the second
	                        // pass.
	                        if (defaultRow == null) {
	                            continue;
	                        }
	                        Row attribRow = defaultColumns.getRow("O365AttributeDetails", c);

	                        String columnName = (String)defaultRow.get("RESULT_COLUMN_NAME");
	                        // The alias has the form table/column, e.g. table A and column B give
	                        // "A/B"; it becomes the select column's alias and is stored as
	                        // COLUMN_ALIAS.
	                        String columnAlias = defaultRow.get("RESULT_TABLE_NAME") + "/" + columnName;
	                        Long columnDataType = (Long)defaultRow.get("COLUMN_DATA_TYPE");

	                        prop.put("COLUMN_ID", columnId.intValue());
	                        // The display name is localized through the bundle, while the raw key
	                        // is kept separately as COLUMN_DISPLAY_NAME_KEY.
	                        prop.put("COLUMN_DISPLAY_NAME", rb.getString((String)defaultRow.get("COLUMN_DISPLAY_NAME")));
	                        prop.put("TABLE_NAME", defaultRow.get("RESULT_TABLE_NAME"));
	                        prop.put("COLUMN_NAME", columnName);
							prop.put("COLUMN_DISPLAY_NAME_KEY",defaultRow.get("COLUMN_DISPLAY_NAME"));
	                        prop.put("COLUMN_ALIAS", columnAlias);
	                        prop.put("COLUMN_TYPE", columnDataType.toString());
							if (defaultRow.get("EXTENDED_PROPERTIES") != null) {
								prop.put("EXTENDED_PROPERTIES", defaultRow.get("EXTENDED_PROPERTIES"));
							}

	                        // The header name prefers ATTRIB_NAME and falls back to
	                        // MS_GRAPH_ATTRIB_NAME.
	                        Object attribName = attribRow.get("ATTRIB_NAME") != null ? attribRow.get("ATTRIB_NAME") : attribRow.get("MS_GRAPH_ATTRIB_NAME");

	                        // The DAYS_SINCE_* columns and any attribute already used take the
	                        // localized display name; otherwise the attribute name is used and
	                        // recorded. For example, if two visible columns share attribute X, the
	                        // first header is X and the second is its display name.
	                        if ((columnName.equalsIgnoreCase("DAYS_SINCE_LAST_DIR_SYNC")) || (columnName.equalsIgnoreCase("DAYS_SINCE_DISCONNECTED")) || (columnName.equalsIgnoreCase("DAYS_SINCE_CREATED")) || (columnName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON")) || (columnName.equalsIgnoreCase("DAYS_SINCE_PASSWORD_CHANGE")) || (columnName.equalsIgnoreCase("DAYS_SINCE_DELETED")) || (columnName.equalsIgnoreCase("DAYS_SINCE_MODIFIED")) || (columnName.equalsIgnoreCase("DAYS_SINCE_LAST_RECEIVED_TIME")) || (duplicateHeaderCheckMap.containsKey(attribName.toString())))
	                        {
	                            prop.put("O365_COLUMN_NAME", prop.get("COLUMN_DISPLAY_NAME"));
	                        }
	                        else
	                        {
	                        	duplicateHeaderCheckMap.put(attribName.toString(),Boolean.TRUE);
	                            prop.put("O365_COLUMN_NAME", attribName);
	                        }

	                        // The first visible custom row with a sort direction sets the sort
	                        // unless the caller already passed SORT_COLUMN; after that has() is
	                        // true, so later rows cannot override it.
	                        if (!reportDetails.has("SORT_COLUMN") && customRow.get("SORT_ASC") != null) {
	                            reportDetails.put("IS_ASCENDING", customRow.get("SORT_ASC"));
	                            reportDetails.put("SORT_COLUMN", columnId);
	                        }
	                        columnList.add(prop);

	                        Column selectColumn = Column.getColumn((String)defaultRow.get("RESULT_TABLE_NAME"), columnName,columnAlias);

	                        // Data types from 2300 up to but not including 2400 are wrapped in the
	                        // MAX_NVARCHAR function, keeping the same alias so the result column
	                        // is still found under it.
	                        if (((columnDataType.longValue() >= 2300L ? 1 : 0) & (columnDataType.longValue() < 2400L ? 1 : 0)) != 0)
	                        {
	                            Function maxColumn = Column.createFunction("MAX_NVARCHAR", new Object[] { selectColumn });
	                            maxColumn.setType(12);
	                            maxColumn.setColumnAlias(columnAlias);
	                            selectColumn = maxColumn;
	                        }
	                        // The same column may back more than one header, so it is selected
	                        // only once.
	                        if (!selectColumns.contains(selectColumn)) {
	                            selectColumns.add(selectColumn);
	                        }
	                    }
	                }
	            }
				// A fresh map, so names used in the first pass do not force display names here.
				HashMap<String, Boolean> duplicateHeaderCheckMap = new HashMap<>();
	            // Defaults not already decided by a custom row and flagged IS_VISIBLE are appended
	            // after the custom columns, in default COLUMN_INDEX order.
	            critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnIds.toArray(), QueryConstants.NOT_IN);
	            critC = critC.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_VISIBLE"), Boolean.valueOf(true), QueryConstants.EQUAL));
	            Iterator iterator = defaultColumns.getRows("O365ReportColumnDetails", critC);
	            while (iterator.hasNext())
	            {
	                Row defaultRow = (Row)iterator.next();
	                Long columnId = (Long)defaultRow.get("COLUMN_ID");
	                Row attribRow = defaultColumns.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnId, QueryConstants.EQUAL));

	                Properties prop = new Properties();

	                String columnName = (String)defaultRow.get("RESULT_COLUMN_NAME");
	                String columnAlias = defaultRow.get("RESULT_TABLE_NAME") + "/" + columnName;
	                Long columnDataType = (Long)defaultRow.get("COLUMN_DATA_TYPE");

	                prop.put("COLUMN_ID", columnId.intValue());
					prop.put("COLUMN_DISPLAY_NAME_KEY",defaultRow.get("COLUMN_DISPLAY_NAME"));
	                prop.put("COLUMN_DISPLAY_NAME", rb.getString((String)defaultRow.get("COLUMN_DISPLAY_NAME")));
	                prop.put("TABLE_NAME", defaultRow.get("RESULT_TABLE_NAME"));
	                prop.put("COLUMN_NAME", columnName);
	                prop.put("COLUMN_ALIAS", columnAlias);
	                prop.put("COLUMN_TYPE", columnDataType.toString());
					if (defaultRow.get("EXTENDED_PROPERTIES") != null) {
						prop.put("EXTENDED_PROPERTIES", defaultRow.get("EXTENDED_PROPERTIES"));
					}

	                Object attribName = attribRow.get("ATTRIB_NAME") != null ? attribRow.get("ATTRIB_NAME") : attribRow.get("MS_GRAPH_ATTRIB_NAME");

	                if ((columnName.equalsIgnoreCase("DAYS_SINCE_LAST_DIR_SYNC")) || (columnName.equalsIgnoreCase("DAYS_SINCE_DISCONNECTED")) || (columnName.equalsIgnoreCase("DAYS_SINCE_CREATED")) || (columnName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON")) || (columnName.equalsIgnoreCase("DAYS_SINCE_PASSWORD_CHANGE")) || (columnName.equalsIgnoreCase("DAYS_SINCE_DELETED")) || (columnName.equalsIgnoreCase("DAYS_SINCE_MODIFIED")) || (columnName.equalsIgnoreCase("DAYS_SINCE_LAST_RECEIVED_TIME")) || (duplicateHeaderCheckMap.containsKey(attribName.toString())))
	                {
	                    prop.put("O365_COLUMN_NAME", prop.get("COLUMN_DISPLAY_NAME"));
	                }
	                else
	                {
	                	duplicateHeaderCheckMap.put(attribName.toString(),Boolean.TRUE);
	                    prop.put("O365_COLUMN_NAME", attribName);
	                }

	                columnList.add(prop);

	                Column selectColumn = Column.getColumn((String)defaultRow.get("RESULT_TABLE_NAME"), columnName,columnAlias);
	                if (((columnDataType.longValue() >= 2300L ? 1 : 0) & (columnDataType.longValue() < 2400L ? 1 : 0)) != 0)
	                {
	                    Function maxColumn = Column.createFunction("MAX_NVARCHAR", new Object[] { selectColumn });
	                    maxColumn.setType(12);
	                    maxColumn.setColumnAlias(columnAlias);
	                    selectColumn = maxColumn;
	                }
	                if (!selectColumns.contains(selectColumn)) {
	                    selectColumns.add(selectColumn);
	                }
	            }

	            // optBoolean gives false when IS_ASCENDING is absent, so a default sort runs
	            // descending unless a custom row or the caller set it.
	            boolean isSortAsc = reportDetails.optBoolean("IS_ASCENDING");
	            Criteria sortC;
	            if (reportDetails.has("SORT_COLUMN"))
	            {
	                // SORT_COLUMN here is still a column id, given by the caller or by the first
	                // pass; it is read as a string so both Long and String values parse.
	                Long sortColId = Long.parseLong(reportDetails.optString("SORT_COLUMN", null));
	                sortC = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), sortColId, QueryConstants.EQUAL);
	            }
	            else
	            {
	                // Without an explicit sort the report's default sort column is used, and if
	                // that is missing or hidden, a mandatory column.
	                sortC = new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_DEFAULT_SORT"), Boolean.valueOf(true), QueryConstants.EQUAL);
	            }

	            Row sortR = defaultColumns.getRow("O365ReportColumnDetails", sortC);
	            sortR = sortR != null ? sortR : defaultColumns.getRow("O365ReportColumnDetails", new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_MANDATORY"), Boolean.valueOf(true), QueryConstants.EQUAL));
	            if (sortR != null)
	            {
	                String sortColName = (String)sortR.get("RESULT_COLUMN_NAME");
	                String sortTable = (String)sortR.get("RESULT_TABLE_NAME");
	                // Only when no sort was chosen explicitly, columns with data type 4000 or
	                // above are sorted descending regardless of IS_ASCENDING.
	                if ((!reportDetails.has("SORT_COLUMN")) && ((Long)sortR.get("COLUMN_DATA_TYPE")).longValue() >= 4000L) {
	                    isSortAsc = false;
	                }
	                Column sortCol = Column.getColumn(sortTable, sortColName,sortTable+"/"+sortColName);
	                SortColumn sortColumn = new SortColumn(sortCol, isSortAsc);
	                // SORT_COLUMN is replaced by a SortColumn, which getExportQuery casts back, so
	                // this method has to run before getExportQuery.
	                reportDetails.put("SORT_COLUMN", sortColumn);
	                // The sort column is selected too when it is not among the exported columns,
	                // so the query can order by it.
	                if (!selectColumns.contains(sortCol)) {
	                    selectColumns.add(sortCol);
	                }
	            }
	        }
    		reportDetails.put("EXPORT_COLUMNS", (Object) columnList);
	        reportDetails.put("SELECT_COLUMNS", (Object) selectColumns);
    	}
    	catch(Exception ex)
    	{
    		logger.log(Level.SEVERE, "ExportColumns Error", ex);
    	}
    }

    /**
     * Exports to a file rather than a response; with no request no session reaches query
     * customization, and export writes through the no-argument export call.
     */
    public void exportAsFile(JSONObject reportDetails, ReportExporter.ExportConfig exportConfig) throws Exception {
        export(reportDetails, null, null, exportConfig);
    }

    /**
     * Columns are computed only when the details lack EXPORT_COLUMNS, otherwise reused. The query
     * must be in the field before exportConfig.export runs, because the exporter calls back
     * onStart, which reads it.
     */
    public void export(JSONObject reportDetails, HttpServletRequest request, HttpServletResponse response, ReportExporter.ExportConfig exportConfig) throws Exception {
        if (!reportDetails.has("EXPORT_COLUMNS")) {
            getExportColumns(reportDetails);
        }
        // This handler supplies the rows for the export
        exportConfig.dataProvider = this;

        List<ReportExporter.ExportColumn> exportColumnList = new ArrayList<>();
        ArrayList<Properties> exportColumns = (ArrayList<Properties>) reportDetails.get("EXPORT_COLUMNS");
        for (int i = 0; i < exportColumns.size(); i++) {
            Properties exportCol = exportColumns.get(i);
            // append bytes for file size
            String columnDisplayName = exportCol.getProperty("COLUMN_DISPLAY_NAME");
            Long columnDataType = Long.valueOf(exportCol.get("COLUMN_TYPE").toString());
            // Type 1001 columns get the suffix only for the CSV, XLS, XLSX and CSVDE formats.
            if (columnDataType == 1001 &&
                    (exportConfig.exportType == ReportExporter.ExportConstants.ExportType.CSV
                            || exportConfig.exportType == ReportExporter.ExportConstants.ExportType.XLS
                            || exportConfig.exportType == ReportExporter.ExportConstants.ExportType.XLSX
                            || exportConfig.exportType == ReportExporter.ExportConstants.ExportType.CSVDE)) {
                columnDisplayName += " (in Bytes)";
            }
            // The position i becomes the column index, matching the list order that onStart uses
            // when filling each row.
            ReportExporter.ExportColumn exportColumn = new ReportExporter.ExportColumn(exportCol.getProperty("COLUMN_NAME"), columnDisplayName, i, exportCol.getProperty("COLUMN_ALIAS"),
					exportCol.getProperty("O365_COLUMN_NAME"));
            exportColumn.columnDisplayNameKey = exportCol.getProperty("COLUMN_DISPLAY_NAME_KEY");
            exportColumn.tableName = exportCol.getProperty("TABLE_NAME");
			exportColumn.columnDataType = Integer.parseInt(exportCol.getProperty("COLUMN_TYPE"));
			exportColumn.extendedProperties = exportCol.getProperty("EXTENDED_PROPERTIES");
            exportColumnList.add(exportColumn);
        }
        exportQuery = getExportQuery(request, reportDetails);
        exportConfig.setExportColumns(exportColumnList);
        logger.log(Level.FINE, "Report exportDetails {0}", exportConfig);
        if (response != null) {
            exportConfig.export(response);
        }
        else {
            exportConfig.export();
        }
    }

    /**
     * Builds the report's base query, ANDs in the report criteria, lets the report's interceptor
     * modify it, then adds the export's select columns and sort; it also stores reportId and
     * userId for onStart. Any exception is logged, not thrown, so the caller gets the query as far
     * as it was built, or null if the failure came before the base query was taken.
     */
    public ReportQuery getExportQuery(HttpServletRequest request, JSONObject properties) {
        ReportQuery query = null;
        try {
            reportId = properties.getLong("REPORT_ID");
            Long accountId = properties.getLong("O365_ACCOUNT_ID");
            userId = properties.getLong("USER_ID");
            DataObject reportDetails = ReportHandler.getReportDetails(reportId);
            Row reportRow = reportDetails.getFirstRow("O365Reports");
            String reportType;
            String baseTable;
            // Scheduled exports take name, object type and base table from the passed properties,
            // where absent keys give null; interactive exports read them from the report row and
            // copy IS_SAVED_REPORT into the properties.
            if (isSchedule) {
				reportName = properties.optString("REPORT_NAME", null);
                reportType = properties.optString("OBJECT_TYPE", null);
                baseTable = properties.optString("BASE_TABLE_NAME", null);
			} else {
                reportName = (String) reportRow.get("REPORT_NAME");
				reportType = (String) reportRow.get("OBJECT_TYPE");
				baseTable = (String) reportRow.get("BASE_TABLE_NAME");
				properties.put("IS_SAVED_REPORT", reportRow.get("IS_SAVED_REPORT"));
            }
            Boolean isSavedReport = (Boolean) reportRow.get("IS_SAVED_REPORT");
            Long reportGenId = null;
            int reportGenVersion = -1;
            // A generation row is looked up only when the properties carry an OBJECT_TYPE that is
            // not in fetchAllReports; otherwise the base query gets a null generation id and
            // version -1.
            if (properties.get("OBJECT_TYPE") != null && !ReportsActionHandler.fetchAllReports.contains(properties.getString("OBJECT_TYPE")))
            {
                Row reportGenRow = ReportsActionHandler.getReportGenRow(reportId, userId, accountId, false, null, false);
                if(reportGenRow != null){
                    reportGenId = (Long) reportGenRow.get("REPORT_GENERATION_ID");
                    if(reportGenRow.get("REPORT_GENERATION_VERSION") != null){
                        reportGenVersion = (Integer) reportGenRow.get("REPORT_GENERATION_VERSION");
                    }else{
                        reportGenVersion = -1;
                    }

                }
            }
				logger.info("Report Name : "+ reportName +" Export gen id  : "+ reportGenId);
            ReportInterceptor.Executor executor = new ReportInterceptor.Executor(reportId, reportType);
            JSONObject inputParams = new JSONObject();
            inputParams.put("REPORT_NAME", reportName);
            inputParams.put("QUERY_TYPE", "REPORT_EXPORT_QUERY");
            inputParams.put("BASE_TABLE_NAME", baseTable);
            inputParams.put("REPORT_ID", reportId);
            if (request != null) {
                inputParams.put("SESSION", request.getSession());
            }
            if (properties.has("DB_FILTER_ARRAY")) {
                inputParams.put("DB_FILTER_ARRAY", properties.get("DB_FILTER_ARRAY"));
            }
            ReportHandler.GenerationType generationType = ReportHandler.GenerationType.getGenerationType(((Integer)reportRow.get("GENERATION_TYPE")));
            // Managed criteria apply only if both the report and the account allow them; saved
            // reports are checked under their parent report name.
            Pair<ReportQuery, Boolean> baseQuery = ReportsActionHandler.getReportBaseQuery(reportId, accountId, reportGenId, reportGenVersion, ReportsActionHandler.isManagedCriteriaApplicableForReport(isSavedReport ? (String)reportRow.get("PARENT_REPORT_NAME") : reportName,"REPORTS") && ReportsActionHandler.isManagedCriteriaApplicable(accountId), isSchedule, generationType);
            query = baseQuery.getLeft();
			// The report's own criteria are ANDed onto whatever criteria the base query already
			// has.
			Criteria queryCriteria = DBUtil.andCriteria(query.getCriteria(), ReportsActionHandler.getReportCriteria(reportId, properties, null));
			query.setCriteria(queryCriteria);
			// The interceptor receives the export's select columns in its input parameters; they
			// are added to the query only after it has run.
			inputParams.put("SELECT_COLUMNS",properties.get("SELECT_COLUMNS"));
			executor.modifyQuery(accountId,userId, reportType, inputParams, query);
            query.addSelectColumns((ArrayList<Column>) properties.get("SELECT_COLUMNS"));

            // SORT_COLUMN must be the SortColumn left by getExportColumns; it is turned into a
            // DBColumn keeping table alias, name, alias and direction.
            if (properties.has("SORT_COLUMN")) {
                SortColumn sortColumn = (SortColumn) properties.get("SORT_COLUMN");
                DBColumn dbCol = new DBColumn(sortColumn.getTableAlias(), sortColumn.getColumnName(), sortColumn.getColumnAlias());
                dbCol.setSortAsc(sortColumn.isAscending());
                query.addSortColumn(dbCol);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "ExportQuery Error", e);
        }
        return query;
    }

    @Override
    public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception {
        ReportExporter reportExporter = exportConfig.getReportExporter();
        List<ReportExporter.ExportColumn> exportColumns = exportConfig.exportColumns;

        // The customizer treats the report as an ES report only when ES is enabled for the product
        // and the report itself qualifies.
        Boolean isESReport = ProductHandler.isESEnabled && ReportsActionHandler.isESReport(this.reportId);

        DataHandler.ExportDataCustomizer dataCustomizer = new DataHandler.ExportDataCustomizer(this.reportId, this.userId, isESReport);
		dataCustomizer.exportConfig = exportConfig;
		String dateFormatSummary = exportConfig.getSdf().toPattern();
		SimpleDateFormat userSummaryDateFormat = new SimpleDateFormat(dateFormatSummary.substring(0, dateFormatSummary.toLowerCase().indexOf('h')-1));
		userSummaryDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        // total stays 0 for DB queries, which run once.
        int total = 0, batch = 1000, exported = 0;
        boolean isDBQuery = exportQuery.getQueryBuilder() instanceof DBQueryBuilder;
        if (!isDBQuery) {
            total = exportQuery.getResultSize();
        }
        // Non-DB queries are paged in batches of 1000 until the reported result size is reached or a
        // page returns no rows. A DB query runs once and leaves through the break below.
        while (total > exported || isDBQuery) {
            if (!isDBQuery) {
                // The range start is 1-based: with total 2500, pages start at 1, 1001 and 2001,
                // and the loop ends once exported reaches 2500.
                exportQuery.setRange(exported + 1, batch);
                exportQuery.setPageOperation(Operator.NEXT);
            }
            logger.fine("Export query : " + exportQuery.getQueryAsString());
            // Marks the count before this page; a page adding no rows ends the loop even if total
            // was not reached, so a result size larger than the real data cannot keep it running.
            int pageStart = exported;
            QueryResult result = exportQuery.execute();
            while (result.next()) {
                Object[] values = new Object[exportColumns.size()];
                int i = 0;
                for (; i < exportColumns.size(); i++) {
                    ReportExporter.ExportColumn exportColumn = exportColumns.get(i);

					String extendedPropertiesString = exportColumn.extendedProperties;
					// Extended properties come as a JSON string per column; when absent an empty
					// object is used.
					JSONObject extendedProperties = extendedPropertiesString != null ? new JSONObject(extendedPropertiesString) : new JSONObject();

					// Date types from DATETIME to INFINITE_DATE_RANGE, except GMT_DATE, are read
					// with getAsDate and all others as raw values; both then go through the data
					// customizer with the column's type.
					values[i] = dataCustomizer.getCustomizedData((exportColumn.columnDataType != ColumnDataType.GMT_DATE.getColumnDataType() && exportColumn.columnDataType >= ColumnDataType.DATETIME.getColumnDataType() && exportColumn.columnDataType <= ColumnDataType.INFINITE_DATE_RANGE.getColumnDataType()) ? result.getAsDate(exportColumn.getSelectColumnName()) : result.getValue(exportColumn.getSelectColumnName()), ColumnDataType.getColumnDataType(exportColumn.columnDataType),extendedProperties);
					// When an extended customizer class is configured, its static
					// getCustomizedData receives the customized value, the raw value and the
					// column details, and its return replaces the cell.
					if (StringUtils.isNotBlank(extendedDataCustomizerClassname)) {
						Class<?> extendedDataCustomizerClass = Class.forName(extendedDataCustomizerClassname);
						Class<?>[] argTypes = { Object.class, Object.class, String.class, String.class, String.class,String.class,ColumnDataType.class,JSONObject.class,ADSResourceBundle.class };
						Method extendedDataCustomizerMethod = extendedDataCustomizerClass.getMethod("getCustomizedData",argTypes);
						if(extendedDataCustomizerMethod != null) {
							values[i] = extendedDataCustomizerMethod.invoke(null,values[i],result.getValue(exportColumn.getSelectColumnName()),exportColumn.tableName,exportColumn.columnName,exportColumn.getSelectColumnName(),exportColumn.columnDisplayNameKey,ColumnDataType.getColumnDataType(exportColumn.columnDataType),extendedProperties,exportConfig.getResourceBundle());
						}
					}
                }
                // Each row is handed to the exporter as soon as it is built, so no page is held
                // beyond the current result.
                reportExporter.onNext(values);
                exported++;
            }
            if (isDBQuery || exported == pageStart) {
                // For DB query, it will be already filtered for given range. loop need to be break.
                break;
            }
        }
        // Reached only when the loop finishes; an exception from a page propagates out of onStart
        // without calling onComplete.
        reportExporter.onComplete();
    }

    @Override
    public void onException(Exception e) {
        // Errors during the export are only logged here.
        logger.log(Level.SEVERE, "ReportExportHandler on exception", e);
    }

}
