/*
 * Base for report query builders that hold a report's column model and derive from a request JSON
 * which columns are selected, sorted and group-sorted, plus its filter criteria and paging window.
 * Subclasses fill allColumns, columnIdMap and pkColumn. processColumns reads them to build
 * selectedColumns, sortColumns and groupSortColumns. getCriteria, getNavigationDetails and
 * updateResultColumns then use that state to shape the query and the response JSON.
 */
package com.calvodex.o365.server.db.reportQuery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Function;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.query.ReportQueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReportQueryBuildImpl implements ReportQueryBuilder
{
	private static Logger logger = Logger.getLogger("O365Logger");

	protected boolean isCustomSort = false;
	private boolean isCustomGroupSort = false;
	protected ReportQuery reportQuery;
	
	protected boolean isExport = false;
	protected boolean isGraph = false;
	protected boolean includeHiddenColumns = false;
	
	protected ArrayList<DBColumn> allColumns = null;
	protected ArrayList<DBColumn> sortColumns = null;
	protected ArrayList<DBColumn> groupSortColumns = null;
	protected ArrayList<DBColumn> groupByColumns = null;

	protected ArrayList<DBColumn> selectedColumns = null;

	protected HashMap<Long, DBColumn> columnIdMap = null;

	protected DBColumn pkColumn = null;
	protected DBColumn eventDateColumn = null;

	protected ADSResourceBundle rb = null;

	protected Long userId = null;

	protected ReportQueryBuildImpl(JSONObject details)
	{
		try
		{
			// A sort list counts as custom only when it is non-empty. An empty SORT_COLUMNS array
			// falls back to the columns' default sort flags.
			this.isCustomSort = details.has("SORT_COLUMNS") && details.getJSONArray("SORT_COLUMNS").length()>0;
			this.isCustomGroupSort = details.has("GROUP_SORT_COLUMNS") && details.getJSONArray("GROUP_SORT_COLUMNS").length()>0;
			// The resource bundle comes from the first available source: an explicit RBUNDLE, then
			// the bundle for USER_ID, then the global default.
			rb = details.has("RBUNDLE") ? (ADSResourceBundle) details.get("RBUNDLE"): details.has("USER_ID") ? HDTAuthHandler.getDefaultADSResourceBundle(details.getLong("USER_ID")): HDTAuthHandler.getDefaultADSResourceBundle();
			userId = details.has("USER_ID") ? details.getLong("USER_ID") : null;
		}
		catch(Exception e)
		{
			// A failure here is only logged, leaving the remaining fields at their defaults.
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	public void setExport(boolean value)
	{
		this.isExport = value;
	}

	public void setGraph(boolean value)
	{
		this.isGraph = value;
	}
	
	public void setIncludeHiddenColumns(boolean value)
	{
		this.includeHiddenColumns = value;
	}

	public ArrayList<DBColumn> getSelectedColumns()
	{
		// Returns a shallow copy, so callers can change the list but share the DBColumn objects.
		return new ArrayList<DBColumn>(selectedColumns);
	}

	public HashMap<Long, DBColumn> getColumnIdMap()
	{
		return new HashMap<Long, DBColumn>(columnIdMap);
	}

	public DBColumn getEventDateColumn()
	{
		return eventDateColumn;
	}

	public DBColumn getPkColumn()
	{
		return pkColumn;
	}

	public ArrayList<DBColumn> getAllColumns()
	{
		// Unlike the getters above, this returns the live list.
		return allColumns;
	}
	
	@Override
	public void processColumns(JSONObject details) throws JSONException
	{
		// All three lists are rebuilt on each call. allColumns must already be set, and
		// columnIdMap too when custom sorts are requested.
		groupSortColumns = new ArrayList<DBColumn>();
		sortColumns = new ArrayList<DBColumn>();
		selectedColumns = new ArrayList<DBColumn>();

		if (details.has("REQUIRED_COLUMNS"))
		{
			// With an explicit column list, every column is kept in selectedColumns, and the
			// unlisted ones are marked hidden. For required ["B","A"], B gets index 0, A gets
			// index 1, and an unlisted C gets index -1 and is hidden.
			List<String> requiredColumns = (List<String>) details.get("REQUIRED_COLUMNS");
			for (DBColumn column : allColumns)
			{
				if (!isCustomGroupSort && column.isGroupSortBy())
				{
					groupSortColumns.add(column);
				}
				if (!isCustomSort && column.isDefaultSort())
				{
					column.setSortBy(true);
					sortColumns.add(column);
				}

				boolean isIncluded = requiredColumns.contains(column.getColumnName());
				column.setSelected(isIncluded);
				column.setIndex((long) requiredColumns.indexOf(column.getColumnName()));
				column.setHidden(!isIncluded);
                selectedColumns.add(column);
			}
		}
		else
		{
			for (DBColumn column : allColumns)
			{
				if (!isCustomGroupSort && column.isGroupSortBy())
				{
					groupSortColumns.add(column);
				}
				
				if (!isCustomSort && column.isDefaultSort())
				{
					column.setSortBy(true);
					sortColumns.add(column);
				}
				
				// Otherwise a column is selected when it is visibly selected, when hidden columns
				// are requested, or when it is mandatory. It is then dropped unless ES is enabled
				// or the column passes the DB validity check.
				if ((column.isSelected() && !column.isHidden()) || this.includeHiddenColumns || column.isMandatory())
				{
					if(ProductHandler.isESEnabled || DBUtil.isValidDBColumn(column))
					{
						// Columns whose type code falls in [2300, 2400) are selected through a
						// MAX_NVARCHAR function typed NCHAR. The copy keeps the original alias, or
						// the column name when there is no alias.
						if(column.getColumnDataType() != null && column.getColumnDataType().getColumnDataType() >= 2300 && column.getColumnDataType().getColumnDataType() < 2400) {
							Function columnFun = Column.createFunction("MAX_NVARCHAR", Column.getColumn(column.getTableAlias(), column.getColumnName()));
							columnFun.setDataType("NCHAR");
							columnFun.setColumnAlias(column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumnName());
							
							DBColumn newColumn = new DBColumn(columnFun);
							newColumn.copyFrom(column);
							
		                    selectedColumns.add(newColumn);
						}
						else {
							selectedColumns.add(column);
						}
					}
				}
			}
		}

		// The primary key column is always appended if the rules above left it out.
		if (pkColumn != null && !selectedColumns.contains(pkColumn))
		{
			selectedColumns.add(pkColumn);
		}

		if(isCustomGroupSort) {
			// This local shadows the field, which is why the field is reached through this.
			JSONArray groupSortColumns = details.getJSONArray("GROUP_SORT_COLUMNS");
			for(int i = 0; i < groupSortColumns.length(); i++) {
				JSONObject obj = groupSortColumns.getJSONObject(i);
				Long col = obj.getLong("COLUMN_ID");
				DBColumn dbColumn = columnIdMap.get(col);
				dbColumn.setGroupSortBy(true);
				// Entries are appended in request order, looked up by COLUMN_ID. A missing ASC
				// flag reads as false.
				dbColumn.setGroupSortAsc(obj.optBoolean("GROUP_SORT_ASC"));
				this.groupSortColumns.add(dbColumn);
			}
		}
		if(isCustomSort)
		{
			JSONArray sortCols = details.getJSONArray("SORT_COLUMNS");
			for(int i = 0; i < sortCols.length(); i++)
			{
				JSONObject obj = sortCols.getJSONObject(i);
				Long col = obj.getLong("COLUMN_ID");
				DBColumn dbColumn = columnIdMap.get(col);
				dbColumn.setSortBy(true);
				dbColumn.setSortAsc(obj.optBoolean("SORT_ASC"));
				this.sortColumns.add(dbColumn);
			}
		}
	}
	
	@Override
	public Criteria getCriteria(JSONObject details, DataObject dO)
	{
		Criteria criteria = null;
		try
		{
			if (details.has("FILTER"))
			{
				// Filter and search are ANDed together. The result is null when neither is
				// present. If an exception occurs, whatever was combined before it is returned.
				criteria = DBUtil.andCriteria(criteria, QueryUtil.getFilterCriteria(details.getJSONArray("FILTER"), columnIdMap, userId));
			}

			if (details.has("SEARCH"))
			{
				criteria = DBUtil.andCriteria(criteria, QueryUtil.getSearchCriteria(details.getJSONObject("SEARCH"), columnIdMap, userId));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return criteria;
	}
	
	protected JSONObject getNavigationDetails(JSONObject details, ReportQuery reportQuery) throws Exception
	{
		// Changes the request's own NAVIGATION object in place and returns that same object.
		JSONObject navigation = details.getJSONObject("NAVIGATION");
		if(reportQuery.getCurrentPageKey() != null)
		{
			navigation.put("CURRENT_PAGE", reportQuery.getCurrentPageKey());
		}
		if(reportQuery.getNextPageKey() != null)
		{
			navigation.put("NEXT_PAGE", reportQuery.getNextPageKey());
		}

		int batchCount = details.getInt("BATCH_COUNT");
		// END is START + BATCH_COUNT - 1, with a floor of 0. START 1 with a batch of 25 gives END
		// 25. An empty batch gives END 0, which also zeroes START and TOTAL.
		int end = navigation.getInt("START") + batchCount < 0 ? 0 : Math.max(navigation.getInt("START") + batchCount - 1, 0);
		navigation.put("START", end == 0 ? 0 : navigation.getInt("START"));
		navigation.put("END", end);

		int totalCount = navigation.getInt("TOTAL");
		// An unknown total (-1) becomes END when the batch stops short of the page's last slot.
		// For example, START 51, batch 10, 25 per page and page 3 give END 60 < 75, so TOTAL
		// becomes 60.
		if (navigation.getInt("TOTAL") == -1 && end < (navigation.getInt("RECORDS_PER_PAGE") * navigation.getInt("PAGE")))
		{
			totalCount = end;
		}
		navigation.put("TOTAL", end == 0 ? 0 : totalCount);
		
		return navigation;
	}
	
	protected void updateResultColumns(JSONObject details, JSONObject result) throws Exception
	{
		JSONArray cols = new JSONArray();

		for (DBColumn column : allColumns)
		{
			// This hiding persists on the shared column objects beyond this response.
			if(!ProductHandler.isESEnabled && !DBUtil.isValidDBColumn(column))
			{
				column.setHidden(true);
			}
			cols.put(column.toJSON(rb));
		}

		result.put("COLUMNS", cols);
		// GROUP_SORT_COLUMNS is written only when there is at least one group-sort column.
		if(groupSortColumns != null && groupSortColumns.size() > 0) {
			JSONArray groupSorts = new JSONArray();
			for(DBColumn column : groupSortColumns) {
				groupSorts.put(column.toJSON(rb));
			}
			result.put("GROUP_SORT_COLUMNS", groupSorts);
		}
	}
}
