package com.calvodex.o365.server.query;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.o365.server.db.DBColumn;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds and runs the query of a report or profile from its details: its tables, columns and
 * criteria, and turns the result into JSON.
 */
public interface ReportQueryBuilder {

	/** Number of rows of the last query run. */
	int getCount();

	/** Runs the report for the details and returns its rows and columns. */
	JSONObject getData(JSONObject details) throws Exception;

	/** The stored definition of the report (its tables, columns and criteria rows). */
	DataObject getReportDetails(JSONObject details) throws Exception;

	/** Tables the report reads, from its definition. */
	JSONArray getTables(JSONObject details, DataObject dO) throws Exception;

	/** Columns the report selects, from its definition. */
	List<DBColumn> getColumns(JSONObject details, DataObject dO) throws Exception;

	/** Sorts the report's columns into selected, hidden, event date and key columns. */
	void processColumns(JSONObject details) throws Exception;

	/** Criteria of the report, from its definition and the request. */
	Criteria getCriteria(JSONObject details, DataObject dO);

	/** The query of the report for the details. */
	ReportQuery getQuery(JSONObject details) throws Exception;

	/** The rows of a result as JSON. */
	JSONArray resultToJSONArray(JSONObject details, QueryResult result, ReportQuery reportQuery) throws Exception;

	/** The current row of a result as JSON, keyed by column. */
	JSONObject resultToJSONObject(QueryResult result, List<DBColumn> columns);
}
