/*
 * Turns a ReportQuery into a database query held in the single DBQuery field. getQuery drives the
 * build: constructQuery creates a fresh DBQuery and adds select columns, criteria and joins.
 * Distinct and time bounds are then set and the SelectQuery is produced. Group-by, aggregate
 * columns, paging range and sorting are applied afterwards. The public setters all dereference
 * dbQuery, which stays null until setBaseTable has run. getQueryAsString and getCountQuery call
 * getQuery first and then read that same field.
 */
package com.calvodex.o365.server.query.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBQuery;
import com.calvodex.o365.server.query.QueryBuilder;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.rules.Operator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBQueryBuilder implements QueryBuilder {
    /**
     * The query under construction. Each setBaseTable call replaces it, and a failed getQuery sets
     * it to null, so it always reflects the most recent build.
     */
    private DBQuery dbQuery;
    private static Logger logger = Logger.getLogger("O365Logger");

    public DBQueryBuilder() {
    }

    public Object getQuery(ReportQuery reportQuery) {
        SelectQuery sq = null;
        try {
            // Must run first, because it creates the DBQuery that every later step in this method
            // uses; any state left from a previous build is discarded.
            this.constructQuery(reportQuery);
            this.dbQuery.setDistinct(reportQuery.getDistinct());
            this.dbQuery.setMinMaxTime(reportQuery.getMinTime(), reportQuery.getMaxTime());
            sq = this.dbQuery.toSelectQuery();
            // The SelectQuery is stored back into dbQuery, and the group-by, aggregation, range
            // and sort steps below are then applied to dbQuery.
            this.dbQuery.setQuery(sq);
            if (reportQuery.isGroupBy) {
                this.setGroupByColumns(reportQuery.getGroupByColumns());
            }

            this.addAggregationColumns(reportQuery.getSelectColumns());
            // The page values are passed straight through, e.g. startIndex 21 and recordsPerPage
            // 10 give Range(21, 10).
            this.setRange(reportQuery.startIndex, reportQuery.recordsPerPage);
            this.addSortColumns(reportQuery.getSortColumns());
        } catch (Exception e) {
            // Any failure, including one in the steps after the SelectQuery was built, discards
            // both the result and dbQuery, so callers receive null.
            logger.log(Level.SEVERE, "Error while constructing DB query : ", e);
            sq = null;
            this.dbQuery = null;
        }

        return sq;
    }

    public String getQueryAsString(ReportQuery reportQuery) {
        try {
            // The SQL text is read from dbQuery after getQuery; a failed build yields null.
            if (this.getQuery(reportQuery) == null) {
                return null;
            }
            return this.dbQuery.getSelectSQL();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while constructing query as string: ", e);
            return null;
        }
    }

    /**
     * Returns the DBQuery itself rather than the SelectQuery, so the caller can ask it for a
     * count; null when the build failed.
     */
    public Object getCountQuery(ReportQuery reportQuery) {
        this.getQuery(reportQuery);
        return this.dbQuery;
    }

    public void setBaseTable(String table) {
        this.dbQuery = new DBQuery();
        this.dbQuery.setBaseTable(table);
    }

    public void addJoin(List<Join> joins) {
        Iterator iterator = joins.iterator();

        while(iterator.hasNext()) {
            Join join = (Join)iterator.next();
            this.dbQuery.join(join);
        }

    }

    public void addSelectColumns(List<DBColumn> columns) {
        Iterator iterator = columns.iterator();

        while(iterator.hasNext()) {
            DBColumn column = (DBColumn)iterator.next();
            // Columns with id -1 are not selected
            if (column.getColumnId() != null && column.getColumnId() == -1L) {
                continue;
            }

            this.dbQuery.addSelectColumn(column.getOriginalColumn());
        }

    }

    public void setCriteria(Criteria criteria) {
        this.dbQuery.setCriteria(criteria);
    }

    public void setGroupByColumns(List<DBColumn> columns) {
        // The DBColumns are copied as plain Columns into a new list, and the group-by flag is
        // switched on alongside them.
        ArrayList<Column> groupByColumns = new ArrayList<>();
        groupByColumns.addAll(columns);
        this.dbQuery.setGroupByColumns(groupByColumns);
        this.dbQuery.setGroupBy(true);
    }

    public void addSortColumns(List<DBColumn> columns) {
        ArrayList<SortColumn> columnList = new ArrayList<>();
        Iterator iterator = columns.iterator();

        while(iterator.hasNext()) {
            DBColumn column = (DBColumn)iterator.next();
            // Columns are sorted in list order, each ascending or descending according to its own
            // isSortAsc flag.
            columnList.add(new SortColumn(column, column.isSortAsc()));
        }

        this.dbQuery.addSortColumns(columnList);
    }

    public void setRange(int startIndex, int sizePerPage) {
        this.dbQuery.setRange(new Range(startIndex, sizePerPage));
    }

    private void constructQuery(ReportQuery reportQuery) {
        this.setBaseTable(reportQuery.getBaseTable());
        if (reportQuery.isGroupBy) {
            this.adGroupBySelectColumns(reportQuery.getSelectColumns());
        } else {
            this.addSelectColumns(reportQuery.getSelectColumns());
        }

        this.setCriteria(reportQuery.getCriteria());
        this.addJoin(reportQuery.getJoins());
        // The default-sort choice is carried over unchanged from the report query.
        this.dbQuery.skipDefaultSort = reportQuery.skipDefaultSort;
    }

    private void adGroupBySelectColumns(List<DBColumn> columns) {
        Iterator iterator = columns.iterator();

        while(iterator.hasNext()) {
            DBColumn column = (DBColumn)iterator.next();
            // A null data type counts as a non-date column.
            if (column.getColumnDataType() != null && column.getColumnDataType().isDateColumn()) {
                // Date columns are grouped by their date part only
                Function selCol = Column.createFunction("CAST",
                        new Object[]{column, new Function.ReservedParameter("DATE")});
                selCol.setType(91);
                // The cast keeps the original column's alias, so the result column can still be
                // looked up by the same name.
                selCol.setColumnAlias(column.getColumnAlias());
                this.dbQuery.addSelectColumn(selCol);
            } else {
                // Unlike date columns, which are added whatever their id, a non-date column with
                // id -1 is left out here.
                if (column.getColumnId() == null || column.getColumnId() != -1L) {
                    this.dbQuery.addSelectColumn(column);
                }
            }
        }
    }

    /**
     * Adds aggregate columns on top of those added in constructQuery. A column whose operator is
     * null, or is not one of MAX, AVG, COUNT, MIN or SUM, adds nothing; a column with MAX, for
     * example, adds column.maximum().
     */
    private void addAggregationColumns(List<DBColumn> columns) {
        Iterator iterator = columns.iterator();

        while(iterator.hasNext()) {
            DBColumn column = (DBColumn)iterator.next();
            Operator agg = column.getAggFunction();
            if (agg != null) {
                if (agg.equals(Operator.MAX)) {
                    this.dbQuery.addSelectColumn(column.maximum());
                } else if (agg.equals(Operator.AVG)) {
                    this.dbQuery.addSelectColumn(column.average());
                } else if (agg.equals(Operator.COUNT)) {
                    this.dbQuery.addSelectColumn(column.count());
                } else if (agg.equals(Operator.MIN)) {
                    this.dbQuery.addSelectColumn(column.minimum());
                } else if (agg.equals(Operator.SUM)) {
                    this.dbQuery.addSelectColumn(column.summation());
                }
            }
        }

    }
}
