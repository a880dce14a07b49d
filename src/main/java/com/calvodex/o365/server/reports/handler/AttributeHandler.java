/*
 * Reads report metadata from the column, table, attribute and per-user custom-column tables and
 * turns it into maps, lists and JSON for report building. The short overloads fill in default
 * flags and delegate to the full version. The getTableColumns variants and getColumnDetails can
 * take a preloaded DataObject; getTableColumns filters one in memory, getColumnDetails walks its
 * rows as given, and both query persistence only when it is null or empty. Every method catches
 * its own exceptions, logs them at INFO, and returns whatever it had built so far, which may be
 * empty.
 */
package com.calvodex.o365.server.reports.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttributeHandler 
{
    private static Logger logger = Logger.getLogger("O365Logger");
    
	/**
	 * Uses ATTRIB_NAME as the value column, so each result column maps to its attribute name.
	 */
	public static Hashtable getTableAttributes(Long reportId,String tableName)
	{
		return getTableAttributes(reportId, tableName, "ATTRIB_NAME");
	}

	/**
	 * Builds a map from RESULT_COLUMN_NAME to the value of columnName in O365AttributeDetails,
	 * falling back to ATTRIB_NAME when that value is null. For example, with columnName
	 * MS_GRAPH_ATTRIB_NAME, a row whose Graph name is null and whose ATTRIB_NAME is "x" maps its
	 * result column to "x". If two rows share a result column name, the later row overwrites the
	 * earlier one.
	 */
	public static Hashtable getTableAttributes(Long reportId,String tableName, String columnName)
	{
		Hashtable attributes = new Hashtable();
		DataSet dataSet = null;
		Connection connection = null;
		try
		{
			Table table = Table.getTable("O365ReportColumnDetails");
			SelectQuery query = new SelectQueryImpl(table);
			// Inner joins on both REPORT_ID and ATTRIB_ID, so a column row is kept only if the
			// report is linked to that attribute, and the attribute must also have a details row.
			Join join = new Join(Table.getTable("O365ReportColumnDetails"), Table.getTable("O365ReportVsAttributes"), new String[]{"REPORT_ID","ATTRIB_ID"},new String[]{"REPORT_ID","ATTRIB_ID"}, Join.INNER_JOIN);
			query.addJoin(join);
			query.addJoin(new Join(Table.getTable("O365ReportVsAttributes"), Table.getTable("O365AttributeDetails"), new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"));
			query.addSelectColumn(Column.getColumn("O365AttributeDetails", "ATTRIB_NAME"));
			query.addSelectColumn(Column.getColumn("O365AttributeDetails", "MS_GRAPH_ATTRIB_NAME"));
			Criteria crit = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableName, QueryConstants.EQUAL, false));
			// Keeps rows where either the chosen column or ATTRIB_NAME is non-null, so the
			// fallback below has a value to use; a Hashtable throws on a null value.
			Criteria attribCrit = new Criteria(Column.getColumn("O365AttributeDetails", columnName), null, QueryConstants.NOT_EQUAL);
			attribCrit = attribCrit.or(new Criteria(Column.getColumn("O365AttributeDetails","ATTRIB_NAME"),null,QueryConstants.NOT_EQUAL));
			crit = crit.and(attribCrit);
			query.setCriteria(crit);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while(dataSet.next()) 
			{
				String column = (String)dataSet.getValue("RESULT_COLUMN_NAME");
				String shellName = (String) (dataSet.getValue(columnName)!=null ? dataSet.getValue(columnName) : dataSet.getValue("ATTRIB_NAME"));
				attributes.put(column, shellName);
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		finally
		{
			// Runs in finally so the connection and data set are released even when the query or a
			// cast fails.
			DBUtil.safeClose(connection, dataSet);
		}
		// After a failure this holds only the rows read before it.
		return attributes;

	}

	/**
	 * Returns just the RESULT_TABLE_NAME values of the table rows picked by getReportTableUtil.
	 */
	public static List<String> getReportTables(Long reportId, Boolean isUI,Boolean includeGatheringTables) 
	{
		return DBUtil.getColumnValuesAsArray("O365ReportTableDetails", "RESULT_TABLE_NAME", getReportTableUtil(reportId, isUI, includeGatheringTables));
	}

	/**
	 * Both flags are unboxed, so they must be non-null. When isUI is true, UI-only tables are
	 * kept. When includeGatheringTables is false, gathering-only tables are dropped.
	 */
	private static Criteria getReportTableUtil(Long reportId, Boolean isUI,Boolean includeGatheringTables)
	{
		Criteria crit = new Criteria(Column.getColumn("O365ReportTableDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
		if(!isUI)
		{
			crit = crit.and(new Criteria(Column.getColumn("O365ReportTableDetails", "IS_UI_ONLY"), false, QueryConstants.EQUAL));
		}
		if(!includeGatheringTables)
		{
			crit = crit.and(new Criteria(Column.getColumn("O365ReportTableDetails", "IS_GATHERING_ONLY"), false, QueryConstants.EQUAL));
		}
		return crit;
	}

	/**
	 * Applies the same filter as getReportTables, and further keeps only tables whose
	 * JOIN_TABLE_NAME is O365ObjectReportResult.
	 */
	public static List<String> getReportTablesForManagement(Long reportId, Boolean isUI,Boolean includeGatheringTables)
	{
		return DBUtil.getColumnValuesAsArray("O365ReportTableDetails", "RESULT_TABLE_NAME",getReportTableUtil(reportId,isUI,includeGatheringTables).and(
				new Criteria(Column.getColumn("O365ReportTableDetails", "JOIN_TABLE_NAME"),"O365ObjectReportResult", QueryConstants.EQUAL)));
	}

	/**
	 * Includes gathering-only tables.
	 */
	public static JSONArray getTableDetails(Long reportId, Boolean isUI) 
	{
		return getTableDetails(reportId, isUI, true);
	}

	/**
	 * Uses the same filter as getReportTableUtil but returns each whole table row as a JSONObject
	 * keyed by column name.
	 */
	public static JSONArray getTableDetails(Long reportId, Boolean isUI,Boolean includeGatheringTables)
	{
		JSONArray tables = new JSONArray();
		Criteria crit = new Criteria(Column.getColumn("O365ReportTableDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
		if(!isUI)
		{
			crit = crit.and(new Criteria(Column.getColumn("O365ReportTableDetails", "IS_UI_ONLY"), false, QueryConstants.EQUAL));
		}
		if(!includeGatheringTables)
		{
			crit = crit.and(new Criteria(Column.getColumn("O365ReportTableDetails", "IS_GATHERING_ONLY"), false, QueryConstants.EQUAL));
		}
		try 
		{
            DataObject dObject = CommonUtil.getPersistence().get("O365ReportTableDetails", crit);
            Row row;
            // Sorts ascending by JOIN_ORDER before iterating, so the array order follows the join
            // order.
            dObject.sortRows("O365ReportTableDetails", new SortColumn[] {new SortColumn("O365ReportTableDetails", "JOIN_ORDER", true)});
			if (!dObject.isEmpty()) 
			{
				Iterator iterator = dObject.getRows("O365ReportTableDetails");
				while (iterator.hasNext()) 
				{
					JSONObject table = new JSONObject();
					row = (Row) iterator.next();
					List<String> columns = row.getColumns();
					for (String col:columns)
					{
						// Null columns are left out, so callers must treat a missing key as a null
						// value.
						if(row.get(col) != null) 
						{
							table.put(col, row.get(col));
						}
					}
					tables.put(table);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		} 
		return tables;
	}

	/**
	 * Returns the result columns of one table as JSON. In UI mode, only columns that are both not
	 * hidden and visible are kept. Otherwise a column is kept if its attribute is among those
	 * CommandHandler.getAttributes returns for the report, or if its type is a hash-id or
	 * generation-id column, whatever its attribute.
	 */
	public static JSONArray getTableColumns(String tableName, Long reportId, Boolean isUI,DataObject columnObject)
	{
		JSONArray columnContents = new JSONArray();
		Criteria crit = new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableName, QueryConstants.EQUAL,false); 
		crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));
		if(isUI) 
		{
			crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), false, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_VISIBLE"), true, QueryConstants.EQUAL));
		}
		else 
		{
			List<Long> attribList = CommandHandler.getAttributes(reportId, false);
			Long []attribs = attribList.toArray(new Long[attribList.size()]);
			Criteria c = new Criteria(Column.getColumn("O365ReportColumnDetails", "ATTRIB_ID"), attribs, QueryConstants.IN);
			// This OR keeps the hash-id and generation-id columns even when their attribute is not
			// in the report's list.
			c = c.or(new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_DATA_TYPE"), new Integer[]{ColumnDataType.HASH_ID.getColumnDataType(), ColumnDataType.GENERATION_ID.getColumnDataType()}, QueryConstants.IN));
			crit = crit.and(c);
		}
		try
		{
			Iterator iterator = null;
			// A non-empty preloaded columnObject is filtered in memory with the same criteria.
			// Otherwise the rows are fetched from persistence; reassigning the parameter does not
			// change the caller's object.
			if(columnObject != null && !columnObject.isEmpty()){
				iterator = columnObject.getRows("O365ReportColumnDetails", crit);
			}else{
				columnObject =  CommonUtil.getPersistence().get("O365ReportColumnDetails", crit);
				if (!columnObject.isEmpty()){
					iterator = columnObject.getRows("O365ReportColumnDetails");
				}
			}
			if (iterator!=null && iterator.hasNext()) 
			{
				while (iterator.hasNext())
				{
					Row r = (Row) iterator.next();
					String columnName = (String) r.get("RESULT_COLUMN_NAME");
					// COLUMN_DATA_TYPE is read as a Long, and IS_UNIQUE_ID_ATTRIB is copied as is,
					// null included.
					Long cdatatpe = (Long) r.get("COLUMN_DATA_TYPE");
					Boolean isUniqueIdAttrib = (Boolean) r.get("IS_UNIQUE_ID_ATTRIB");
					JSONObject columnContent = new JSONObject();
					columnContent.put("COLUMN_NAME", columnName);
					columnContent.put("COLUMN_TYPE", cdatatpe);
					columnContent.put("IS_UNIQUE_ID_ATTRIB", isUniqueIdAttrib);
					// EXTENDED_PROPERTIES holds JSON text. Only its COLUMN_PROPERTY entry is
					// copied, read as an int.
					if(r.get("EXTENDED_PROPERTIES") != null ){
						JSONObject extendedProperties = JSONUtil.parseToJSONObject((String) r.get("EXTENDED_PROPERTIES"));
						if(extendedProperties.has("COLUMN_PROPERTY")){
							columnContent.put("COLUMN_PROPERTY", extendedProperties.getInt("COLUMN_PROPERTY"));
						}
					}
					columnContents.put(columnContent);
				}
			}
		}catch(Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return columnContents;
	}
	
	/**
	 * Returns only column names. In non-UI mode the criteria differ from the JSON variant: a
	 * column that is not hidden must belong to one of the report's attributes, while a hidden
	 * column of the same report and table is kept whatever its attribute.
	 */
	public static ArrayList getTableColumns(Long reportId, String tableName, Boolean isUI, DataObject columnObject) {
		ArrayList columns = new ArrayList();
		Criteria crit = new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableName, QueryConstants.EQUAL,false); 
		crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));
		if(isUI) 
		{
			crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), false, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_VISIBLE"), true, QueryConstants.EQUAL));
		}
		else 
		{
			List<Long> attribList = CommandHandler.getAttributes(reportId, false);
			Long []attribs = attribList.toArray(new Long[attribList.size()]);
			crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "ATTRIB_ID"), attribs, QueryConstants.IN));
			crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), false, QueryConstants.EQUAL));
			Criteria crit1 = new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), true, QueryConstants.EQUAL);
			crit1 = crit1.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));
			crit1 = crit1.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableName, QueryConstants.EQUAL,false)); 
			// The OR wraps the whole criteria, which is why crit1 repeats the report and table
			// conditions. Without them, hidden columns of every report and table would match.
			crit = crit.or(crit1);
		}
		try{
			Iterator iterator = null;
			if(columnObject != null && !columnObject.isEmpty()){
				iterator = columnObject.getRows("O365ReportColumnDetails", crit);
			}else{
				columnObject =  CommonUtil.getPersistence().get("O365ReportColumnDetails", crit);
				if (!columnObject.isEmpty()){
					iterator = columnObject.getRows("O365ReportColumnDetails");
				}
			}
			if (iterator!=null && iterator.hasNext()) 
			{
				while (iterator.hasNext())
				{
					Row r = (Row) iterator.next();
					String columnName = (String) r.get("RESULT_COLUMN_NAME");
					columns.add(columnName);
				}
			}
		}catch(Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return columns;
	}
	
	/**
	 * Always queries persistence, since no preloaded rows are passed.
	 */
	public static ArrayList getTableColumns(Long reportId, String tableName, Boolean isUI) {
		return getTableColumns(reportId, tableName, isUI, null);
	}

	/**
	 * Adds column aliases and keeps only visible columns, with the user's custom overrides
	 * applied.
	 */
	public static JSONObject getColumnDetails(Long reportId, Long userId, DataObject defaultColumn){
		return getColumnDetails(reportId, userId, defaultColumn, true, true, null);
	}
	
	/**
	 * Always adds column aliases; the caller chooses visibility filtering.
	 */
	public static JSONObject getColumnDetails(Long reportId, Long userId, boolean onlyVisibleColumns, DataObject defaultColumn) {
		return getColumnDetails(reportId, userId, defaultColumn, true, onlyVisibleColumns, null);
	}
	
	/**
	 * Never filters by visibility, so no custom columns are loaded and every default row is
	 * included.
	 */
	public static JSONObject getColumnDetails(Long reportId, Long userId, DataObject columnDetails, boolean withColumnAlias){
		return getColumnDetails(reportId, userId, columnDetails, withColumnAlias, false, null);
	}

	public static JSONObject getColumnDetails(Long reportId, Long userId, DataObject defaultColumns, boolean withColumnAlias, boolean onlyVisibleColumns) {
		return getColumnDetails(reportId, userId, defaultColumns, withColumnAlias, onlyVisibleColumns, null);
	}

	/**
	 * Query to obtain all the attributes for a particular report Useful for
	 * query related things
	 * 
	 * @param reportId
	 * @param userId
	 * @param withColumnAlias
	 * @param onlyVisibleColumns
	 * @return members of the type JSONObject
	 */
	public static JSONObject getColumnDetails(Long reportId, Long userId, DataObject defaultColumns, boolean withColumnAlias, boolean onlyVisibleColumns, Object[] columnIds) {
		// customColumns stays null unless onlyVisibleColumns is true.
		DataObject customColumns = null;
		JSONArray columns = new JSONArray();
		ArrayList<Column> selectColumns= new ArrayList<Column>();
		JSONObject columnDetails = new JSONObject();
		try {
			// With no defaults given, columns are loaded either by explicit COLUMN_ID values,
			// which ignores the report and the hidden flag, or as every column of the report that
			// is not hidden.
			if (defaultColumns == null || defaultColumns.isEmpty()) {
				Criteria critC = null;
				if (columnIds != null) {
					critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnIds, QueryConstants.IN);
				} else {
					critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
					critC = critC.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), true, QueryConstants.NOT_EQUAL));
				}
				defaultColumns = CommonUtil.getPersistence().get("O365ReportColumnDetails", critC);
			}
			// Loads this user's per-report overrides, which can replace the visibility, index and
			// sort of a default column.
			if(onlyVisibleColumns) {
				Criteria critCus = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, QueryConstants.EQUAL);
				critCus = critCus.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, QueryConstants.EQUAL));
				customColumns =  CommonUtil.getPersistence().get("O365ReportCustomColumns", critCus);
			}
			if (!defaultColumns.isEmpty()) {
				Iterator iterator = defaultColumns.getRows("O365ReportColumnDetails");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					// indexRow becomes the user's custom row when one matches COLUMN_ID.
					// IS_VISIBLE, COLUMN_INDEX and SORT_ASC are read from it, and every other
					// field comes from the default row.
					Row indexRow = row;
					// The cast unboxes IS_HIDDEN, so a null value throws. That is caught, and the
					// result is returned without SELECT_COLUMNS or VISIBLE_COLUMNS.
					boolean isHidden=(boolean) row.get("IS_HIDDEN");
					Boolean isCustomColumns = false;
					if (customColumns != null && !customColumns.isEmpty()) {
						Criteria c = new Criteria(Column.getColumn("O365ReportCustomColumns", "COLUMN_ID"), row.get("COLUMN_ID"), QueryConstants.EQUAL);
						Row r = customColumns.getRow("O365ReportCustomColumns", c);
						if (r != null) {
							indexRow = r;
							isCustomColumns = true;
						}
					}
					// When onlyVisibleColumns is false, every row passes, whatever IS_VISIBLE
					// holds.
					if ((boolean) indexRow.get("IS_VISIBLE") || !onlyVisibleColumns) {
						JSONObject columnParams = new JSONObject();
						String columnName = (String) row.get("RESULT_COLUMN_NAME");
						String columnDispName = (String) row.get("COLUMN_DISPLAY_NAME");
						String tableName = (String) row.get("RESULT_TABLE_NAME");
						// The alias joins table and column with a slash; table T and column C give
						// "T/C". The same alias is used for the aliased select column.
						String columnAlias = tableName + "/" + columnName;
						Long columnDataType=(Long) row.get("COLUMN_DATA_TYPE");
						String extendedProp=(String) row.get("EXTENDED_PROPERTIES");
						columnParams.put("COLUMN_NAME", columnName);
						columnParams.put("COLUMN_ALIAS", columnAlias);
						columnParams.put("COLUMN_DATA_TYPE", columnDataType);
						columnParams.put("COLUMN_DISPLAY_NAME", columnDispName);
						columnParams.put("TABLE_NAME", tableName);
						columnParams.put("COLUMN_INDEX", (Long) indexRow.get("COLUMN_INDEX"));
						columnParams.put("EXTENDED_PROPERTIES", extendedProp);
						// CUSTOM_SORT is a single entry, so if several custom rows carry SORT_ASC,
						// the last one iterated wins.
						if (isCustomColumns && indexRow.get("SORT_ASC") != null) {
							JSONObject customSortColumn = new JSONObject();
							customSortColumn.put("COLUMN_ID", indexRow.get("COLUMN_ID"));
							customSortColumn.put("SORT_TYPE", (Boolean) indexRow.get("SORT_ASC"));
							columnDetails.put("CUSTOM_SORT", customSortColumn);
							columnParams.put("SORT_TYPE", (Boolean) indexRow.get("SORT_ASC"));
						}
						Column selectColumn = null;
						if (withColumnAlias) 
						{
							selectColumn = Column.getColumn(tableName, columnName, columnAlias);
						}
						else
						{
							selectColumn = Column.getColumn(tableName, columnName);
						}
						Long columnType = (Long) row.get("COLUMN_DATA_TYPE");
						// Type codes from 2300 up to but not including 2400 are wrapped in the
						// MAX_NVARCHAR function, typed VARCHAR and given the alias. A type of 2350
						// is wrapped; 2400 is not.
						if(columnType >= 2300 && columnType < 2400){
							Function column = Column.createFunction("MAX_NVARCHAR", new Object[]{selectColumn});
							column.setType(Types.VARCHAR);
							column.setColumnAlias(columnAlias);
							selectColumn = column;
						}
						// This relies on Column equality to avoid adding the same select column
						// twice.
						if(!selectColumns.contains(selectColumn))
						{
							selectColumns.add(selectColumn);
						}
						// A hidden column still goes into the select list but is left out of
						// VISIBLE_COLUMNS. This only matters for passed-in defaults or explicit
						// column IDs, since the report-wide load already drops hidden columns.
						if (isHidden && onlyVisibleColumns) {
							continue;
						}
						columns.put(columnParams);
					}
				}
			}
			// stored as the list object itself, not converted to a JSONArray
			columnDetails.put("SELECT_COLUMNS", (Object) selectColumns);
			// VISIBLE_COLUMNS holds the display metadata in the order the default rows were
			// iterated, not sorted by COLUMN_INDEX.
			columnDetails.put("VISIBLE_COLUMNS", columns);
		} catch (Exception ce) {
			logger.log(Level.INFO, ce.getMessage(), ce);
		}
		// After a failure, the returned object may lack some keys or hold only a partial
		// CUSTOM_SORT.
		return columnDetails;
	}
}
