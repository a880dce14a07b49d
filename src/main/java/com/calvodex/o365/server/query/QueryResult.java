package com.calvodex.o365.server.query;

import com.calvodex.o365.server.db.DBTable;

import java.util.Map;

/**
 * The result of a report query, read row by row, from the database (DBQueryResult) or from
 * Elasticsearch (ESQueryResult), and the data operations that go with it.
 */
public interface QueryResult {

	/** Runs the query; the rows are then read with next() and the getters. */
	QueryResult executeQuery(ReportQuery reportQuery);

	/** Runs the query and returns its first row. */
	DBTable.DBTableRow executeAndFetchRow(ReportQuery reportQuery);

	/** Runs the query's aggregation and returns its result as one row. */
	DBTable.DBTableRow executeAndFetchAggregationRow(ReportQuery reportQuery);

	/** Deletes what the query selects, in its base table and the given referencing tables. */
	void deleteData(ReportQuery reportQuery, String... referenceTables) throws Exception;

	/** Applies the update script to what the query selects; returns the number of rows changed. */
	Long updateData(ReportQuery reportQuery, String updateScript);

	/** Number of rows the query selects. */
	long getResultSize(ReportQuery reportQuery) throws Exception;

	/** Moves to the next row; false when there is none. */
	boolean next();

	/**
	 * Value of a column of the current row, by the name or alias it was selected under; null when
	 * the column is empty.
	 */
	Object getValue(String columnName);

	Boolean getAsBoolean(String columnName);

	String getAsString(String columnName);

	Object getAsDate(String columnName);

	Long getAsLong(String columnName);

	/** A numeric value as a Double; null when the column is empty. */
	default Double getAsDouble(String columnName) {
		Object value = getValue(columnName);
		if (value == null) {
			return null;
		}
		// Numbers convert directly; any other value is parsed from its text, so "2.5" gives 2.5
		// and non-numeric text such as "abc" throws NumberFormatException.
		return (value instanceof Number) ? Double.valueOf(((Number) value).doubleValue()) : Double.valueOf(value.toString());
	}

	/** A decimal value rounded down to a Long. */
	Long getDoubleAsLong(String columnName);

	/** The current row, column to value. */
	Map<String, Object> getAsMap();

	/** The aggregation result, name to value. */
	Map<String, Object> getAggrResultAsMap();

	/** Releases what the result holds (database connection, search context). */
	void closeConnection();
}
