package com.calvodex.ads.fw.common.db.datasource;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.model.table.CVTableModel;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.constants.SearchCondition;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DBDataSource is a helper for querying data source for datas based on the
 * criteria provided.
 * 
 * 
 */
public class DBDataSource {

	/**
	 * Largest number of rows one call fetches; a larger limit is cut down to this.
	 */
	private static final int MAX_LIMIT = 8000;

	private static final Logger LOGGER = Logger.getLogger(DBDataSource.class
			.getName());

	/**
	 * Method to get list of rows from DataBase Tables
	 * 
	 * @param selectQuery
	 *            - Pass the SelectQuery Object
	 * @param offset
	 *            - Start of the range
	 * @param limit
	 *            - Limit for the search
	 * @return Returns the rows
	 * 
	 * @throws Exception 
	 * 
	 * */
	public static LinkedList<HashMap<Column, Object>> getRows(SelectQuery selectQuery, int offset, int limit) throws Exception {
		LinkedList<HashMap<Column, Object>> table = new LinkedList<>();
		// A limit of 0 returns an empty list before the query is checked, so a null query is not
		// reported in that case.
		if (limit == 0) {
			return table;
		}

		if (selectQuery == null) {
			throw BaseStatusCode.getBaseStatusCode(7427);
		}

		// The limit is capped at 8000 rows per call; a negative limit is passed through to Range
		// unchanged.
		if (limit > MAX_LIMIT) {
			limit = MAX_LIMIT;
		}
		// The range is set on the caller's query object, which is modified in place.
		selectQuery.setRange(new Range(offset, limit));

		LOGGER.log(Level.FINE, "Table view query : "
				+ RelationalAPI.getInstance().getSelectSQL(selectQuery));
		loadRequestResult(selectQuery, table);

		return table;
	}

	/**
	 * Search result using the CONTAINS_IGNORE_CASE condition.
	 * 
	 * @throws Exception
	 */
	public static KeyBasedSearchResult getKeyBasedSearchResult(
			Column searchColumn, String condnString, SelectQuery selectQuery,
			Column conditionColumn, Locale locale, int offset, int limit) throws Exception {
		return getKeyBasedSearchResult(searchColumn, condnString, selectQuery,
				conditionColumn, locale, offset, limit,
				SearchCondition.CONTAINS_IGNORE_CASE);
	}

	/**
	 * Method used to return the search result for facilities like autocompletedd
	 * and filter update objects.
	 * 
	 * @throws Exception 
	 * */
	public static KeyBasedSearchResult getKeyBasedSearchResult(
			Column searchColumn, String condnString, SelectQuery selectQuery,
			Column conditionColumn, Locale locale, int offset, int limit,
			SearchCondition searchCondition) throws Exception {
		if (limit == 0) {
			return KeyBasedSearchResult.getEmptyResultSet();
		}

		if (selectQuery == null) {
			throw BaseStatusCode.getBaseStatusCode(7427);
		}

		if (limit > MAX_LIMIT) {
			limit = MAX_LIMIT;
		}

		// Adds a sort on the search column when none is given, so paging follows a fixed order.
		// This also changes the caller's query.
		if(selectQuery.getSortColumns().isEmpty()) {
			selectQuery.addSortColumn(new SortColumn(searchColumn, true));
		}
		
		// Search runs on a clone because its select columns and criteria are rewritten; the
		// original is then narrowed to the matching keys.
		SelectQuery modifiedQuery = (SelectQuery) selectQuery.clone();
		KeyBasedSearchResult initialSearchResult = getKeyBasedSearchList(
				modifiedQuery, searchColumn, condnString, conditionColumn,
				locale, offset, limit,searchCondition);

		if (initialSearchResult.isEmpty()) {
			return KeyBasedSearchResult.getEmptyResultSet();
		}

		// Restricts the full query to the keys found in the first pass. Paging was already applied
		// there, so this query starts at row 0.
		Criteria derivedCriteria = new Criteria(searchColumn,
				initialSearchResult.getSearchedList().toArray(),
				8);

		selectQuery.setRange(new Range(0, limit));
		setCombinedCriteria(selectQuery, derivedCriteria);

		LOGGER.log(Level.FINE, "Table view query : "
				+ RelationalAPI.getInstance().getSelectSQL(selectQuery));
		LinkedList<HashMap<Column, Object>> table = new LinkedList<>();
		loadRequestResult(selectQuery, table);
		initialSearchResult.setResultList(table);

		return initialSearchResult;
	}

	@Deprecated
	private static KeyBasedSearchResult getKeyBasedSearchList(
			SelectQuery modifiedQuery, Column searchColumn, String condnString,
			Column conditionColumn, Locale locale, int offset, int limit,
			SearchCondition searchCondition) {

		ArrayList<Column> selectColumns = (ArrayList<Column>) modifiedQuery
				.getSelectColumns();
		for (Column column : selectColumns) {
			modifiedQuery.removeSelectColumn(column);
		}
		modifiedQuery.addSelectColumn(searchColumn);
		modifiedQuery.addSelectColumn(conditionColumn);

		// Excludes rows where the search column is null, so getValue(1).toString() cannot meet a
		// null key.
		Criteria notnullCriteria = new Criteria(searchColumn, null,
				1);
		setCombinedCriteria(modifiedQuery, notnullCriteria);

		List<String> resultString = new ArrayList<String>();
		Connection connection = null;
		DataSet dataset = null;
		long totalCount = 0;
		try {
			String derivedString = condnString.toLowerCase();

			RelationalAPI relInstence = RelationalAPI.getInstance();
			ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(
					locale);
			connection = relInstence.getConnection();

			dataset = relInstence.executeQuery(modifiedQuery, connection);
			// Matches are counted from 1; a match is added once counter has reached offset.
			// Example: offset 3 skips the first two matches.
			int counter = 1;
			while (dataset.next()) {

				String key = dataset.getValue(1).toString();
				Boolean condition = null;
				// If column 2 is not Boolean, condition stays null and unboxing it throws. The
				// catch below then fails the search.
				if (dataset.isBoolean(2)) {
					condition = (Boolean) dataset.getValue(2);
				}
				// When the flag is true the key is translated before matching; the untranslated
				// key is what gets stored.
				String value = condition.booleanValue() ? resourceBundle
						.getString(key) : key;

				if (searchCondition.applyCondition(value, derivedString)) {
					if (offset > counter) {

						counter++;

					} else {
						// "<=" lets up to limit + 1 keys be collected.
						if (resultString.size() <= limit) {
							resultString.add(key);
						}
					}
					// totalCount counts every match, including skipped ones, for use in paging
					// totals.
					totalCount++;
				}

			}

		} catch (Exception exp) {
			throw new RuntimeException(exp);
		} finally {

			closeResultSetOrDataSet(null, dataset);
			closeStmtAndConnection(null, connection);
		}
		return new KeyBasedSearchResult(resultString, totalCount);
	}

	private static void setCombinedCriteria(SelectQuery selectQuery,
			Criteria derivedCriteria) {
		/* Sets the criteria, or ANDs it with the query's existing criteria */
		Criteria existingCriteria = selectQuery.getCriteria();
		if (existingCriteria == null) {
			selectQuery.setCriteria(derivedCriteria);
		} else {
			selectQuery.setCriteria(existingCriteria.and(derivedCriteria));
		}
	}

	/**
	 * Method added to return Archive table view data for the associated select
	 * query
	 * */
	public static int loadArchiveRequestResult(String originalTable,
			SelectQuery selectQuery, LinkedList<HashMap<Column, Object>> table)
			throws Exception {

		DataSet dataSet = null;
		Connection connection = null;
		int totalRows = 0;

		try {
			RelationalAPI relapi = RelationalAPI.getInstance();
			connection = relapi.getConnection();
			// Runs the generated SQL directly rather than through the custom view manager, so
			// reads go by column alias.
			String query = relapi.getDBAdapter().getSQLGenerator()
					.getSQLForSelect(selectQuery);
			dataSet = relapi.executeQuery(query, connection);

			while (dataSet.next()) {
				/* table contains all rows */
				HashMap<Column, Object> singleRow = new HashMap<>(); // each row
																		// contains
																		// column
																		// names
																		// and
																		// associated
																		// values

				List<Column> columnList = selectQuery.getSelectColumns();

				for (int columnIndex = 0; columnIndex < columnList.size(); ++columnIndex) {
					Column column = columnList.get(columnIndex);
					// Each result column is renamed under originalTable, keeping its name and
					// alias, so callers see the original table's columns.
					Column modified = Column.getColumn(originalTable,
							column.getColumnName(),
							column.getColumnAlias());
					singleRow.put(modified,
							dataSet.getValue(column.getColumnAlias()));
				}
				totalRows++;

				table.add(singleRow);
			}
		}

		finally {
			closeResultSetOrDataSet(null, dataSet);
			closeStmtAndConnection(null, connection);
		}

		return totalRows;
	}

	/**
	 * Method to load the rows of a Custom SelectQuery object into the table
	 * 
	 * @param selectQuery
	 *            Custom SelectQuery Object
	 * @param table
	 *            List receiving the rows
	 * @return Number of rows
	 */

	public static int loadRequestResult(SelectQuery selectQuery,
			LinkedList<HashMap<Column, Object>> table) throws Exception {

		// Uses the CustomViewManager from ObjectFactory directly rather than through DBHandler.
		CustomViewRequest customViewRequest = new CustomViewRequest(selectQuery);
		CustomViewManager customViewManager = ObjectFactory.getInstance()
				.getDBAdapter().getCustomViewManager();
		ViewData viewData = customViewManager.getData(customViewRequest);
		CVTableModel model = (CVTableModel) viewData.getModel();
		int rowcount = model.getRowCount();
		for (int rowIndex = 0; rowIndex < rowcount; ++rowIndex) {
			/* table contains all rows */
			HashMap<Column, Object> singleRow = new HashMap<>(); // each row
																	// contains
																	// column
																	// names and
																	// associated
																	// values

			Column columnList[] = model.getColumns();
			for (int columnIndex = 0; columnIndex < columnList.length; ++columnIndex) {
				singleRow.put(columnList[columnIndex],
						model.getValueAt(rowIndex, columnIndex));
			}

			table.add(singleRow);
		}

		return rowcount;
	}

	/**
	 * Method handles closing of statement and connection objects
	 * */
	public static void closeStmtAndConnection(Statement stmt, Connection con) {

		// Each close is attempted separately, so a failure closing the statement still lets the
		// connection close.
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (Exception exp) {
			LOGGER.info("Exception while closing the statement");
		}
		try {
			if (con != null) {
				con.close();
			}
		} catch (Exception exp) {
			LOGGER.info("Exception while closing the connection");
		}
	}

	/**
	 * Method handles closing of resultset and dataset objects
	 * */
	public static void closeResultSetOrDataSet(ResultSet rs, DataSet ds) {

		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception exp) {
			LOGGER.info("Exception while closing Resultset");
		}
		try {
			if (ds != null) {
				ds.close();
			}
		} catch (Exception exp) {
			LOGGER.info("Exception while closing DataSet");
		}

	}
}
