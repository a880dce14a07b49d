package com.calvodex.o365.server.query;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.calvodex.o365.server.db.DBColumn;

import java.util.List;

/**
 * Turns a ReportQuery into the query of one store: a SelectQuery for the database
 * (DBQueryBuilder) or a search request for Elasticsearch (ESQueryBuilder).
 */
public interface QueryBuilder {

	/** The store's query for the report query. */
	Object getQuery(ReportQuery reportQuery);

	/** The store's query as text, for logs. */
	String getQueryAsString(ReportQuery reportQuery);

	/** The store's query that counts what the report query selects. */
	Object getCountQuery(ReportQuery reportQuery);

	void setBaseTable(String table);

	void addJoin(List<Join> joins);

	void addSelectColumns(List<DBColumn> columns);

	void setCriteria(Criteria criteria);

	void setGroupByColumns(List<DBColumn> columns);

	void addSortColumns(List<DBColumn> columns);

	/**
	 * The page wanted, as ReportQuery.setRange records it: first row and number of rows.
	 */
	void setRange(int startIndex, int sizePerPage);
}
