/*
 * Holds one select query as SQL text, together with the pieces a DBQueryBuilder needs to render
 * it: select, group-by and sort columns, joins, criteria and range. setQuery with a SelectQuery
 * clones it and records its tables, sort columns, range and grouping on this object. It then
 * strips range, sort and group-by from the clone and renders the rest as the base SQL.
 * getSelectSQL and getCountSQL can first union in meta tables for the min/max time window, each a
 * copy of the base SQL with the table name swapped, and then hand this object to the builder.
 * toSelectQuery rebuilds a SelectQuery from the stored pieces.
 */
package com.calvodex.o365.server.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBQuery {

    /**
     * Working SQL that union steps grow. baseQuery keeps the single-table SQL, so each union pass
     * can start again from it.
     */
    protected String query = null;
    protected ArrayList<Column> columns = new ArrayList();
    protected ArrayList<Column> groupByColumns = new ArrayList();
    protected boolean isGroupBy = false;
    protected boolean isUnionQuery = false;
    protected String baseTable = null;
    protected String baseTablePK = null;
    /**
     * Package-private and built up through setCriteria, so successive criteria are ANDed rather
     * than replaced.
     */
    Criteria criteria = null;
    private Range range = null;
    private DBQueryBuilder dbQueryBuilder = null;
    private boolean isDistinct = false;
    private List<SortColumn> sortColumn = new ArrayList();
    private List<SortColumn> groupSortColumn = new ArrayList();

    private List<Join> joins = new ArrayList();
    private List<Table> tables = new ArrayList();

    private String baseQuery;
    private Long minTime = null;
    private Long maxTime = null;

    /**
     * Set by setColumns when a select column is "*" or names baseTablePK. While it is false and
     * the query is not distinct, setQuery adds the primary key column to the rendered SQL.
     */
    private boolean isPkpresent = false;
    private boolean metaTableUpdated = false;
    public Boolean skipDefaultSort = false;
    
    /**
     * The builder is fixed here, so the SQL dialect of every rendering and union is chosen once
     * per object.
     */
    public DBQuery() {
        dbQueryBuilder = DBUtil.getQueryBuilder();
    }

    /**
     * Goes through setQuery with false. baseTable is still null at this point, so it is taken from
     * the first table of the given query.
     */
    public DBQuery(SelectQuery selectQuery) throws Exception {
        this();
        setQuery(selectQuery, false);
    }

    public void setQuery(Object selectQuery, boolean isUnionQuery) throws Exception {

        if (selectQuery instanceof String) {
            query = (String) selectQuery;
        } else if (selectQuery instanceof SelectQuery) {
            // Works on a clone, so the caller's query object keeps its own range, sort and
            // group-by clause when they are cleared below.
            SelectQuery clone = (SelectQuery) ((SelectQuery) selectQuery).clone();
            tables = clone.getTableList();
            // A table preset with setBaseTable wins. Otherwise the first table is used, and an
            // empty table list makes get(0) throw.
            if (baseTable == null) {
                Table table = tables.get(0);
                baseTable = table.getTableName();
            }
            // Must run after baseTable is known. It caches the key name that setColumns uses just
            // below to set isPkpresent.
            getPKColumn();
            if (clone.getSortColumns().size() > 0) {
                addSortColumns(clone.getSortColumns());
            }

            if (clone.getRange() != null) {
                setRange(clone.getRange());
            }

            // The GROUP BY clause is removed from the clone, so the base SQL is ungrouped. Its
            // columns are kept here so that toSelectQuery(true) can put them back.
            if (clone.getGroupByClause() != null) {
                GroupByClause groupByClause = clone.getGroupByClause();
                ArrayList<Column> columns = (ArrayList) groupByClause.getGroupByColumns();
                this.setGroupByColumns(columns);
                clone.setGroupByClause(null);
                isGroupBy = true;
            } else if (isGroupBy) {
                this.setGroupByColumns((ArrayList) clone.getSelectColumns());
            }
            if (clone.getSelectColumns().size() > 0) {
                this.setColumns((ArrayList) clone.getSelectColumns());
            }

            // Reads distinct from the caller's query. Adding the key column to a DISTINCT select
            // would change which rows count as duplicates.
            if (!isPkpresent && !((SelectQuery) selectQuery).isDistinct()) {
                clone.addSelectColumn(Column.getColumn(baseTable, baseTablePK));
            }

            if (clone.getJoins().size() > 0) {
                this.joins.addAll(clone.getJoins());
            }
            // The range and sort columns were saved on this object above, so the base SQL is
            // rendered without ORDER BY or a row limit.
            clone.setRange(null);

            for (SortColumn sortColumn : (ArrayList<SortColumn>) (ArrayList) clone.getSortColumns()) {
                clone.removeSortColumn(sortColumn);
            }

            // Both fields are reset, so any unions made before on this object are dropped.
            this.baseQuery = RelationalAPI.getInstance().getSelectSQL(clone);
            query = baseQuery;
        }

    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Unlike the two-argument call from the constructor, this overload passes true.
     */
    public void setQuery(Object selectQuery) throws Exception {
        setQuery(selectQuery, true);
    }

    /**
     * For each table, all meta tables in the min/max time window are unioned onto the base query.
     * Only the first meta table found passes newQuery=true, which resets the working query to
     * the base query, so the unions of all tables are kept together.
     */
    public void updateMetaTables() throws Exception {
        // That reset means repeated calls, which happen on every getSelectSQL(true) or
        // getCountSQL(true), rebuild the unions instead of stacking another copy. When no meta
        // tables are found, query is left as it was.
        boolean newQuery = true;
        for (Table table : this.tables) {

            ArrayList<String> metaTables = DBMetaDataHandler.getInstance().getMetaTableNames(table.getTableName(), this.minTime, this.maxTime);
            if (metaTables != null) {
                for (String metaTable : metaTables) {
                    DBBaseQueryBuilder.logger.log(Level.FINE, "Adding metatable:{0}", metaTable);
                    unionMetaTable(table.getTableName(), metaTable, false, newQuery);
                    newQuery = false;
                    metaTableUpdated = true;
                }
            }
        }
    }

    public String getCountSQL() throws Exception {
        return this.getCountSQL(true);
    }

    /**
     * The range is not applied, so the count covers every matching row. A null query, meaning
     * setQuery was never called, throws.
     */
    public String getCountSQL(boolean isUnionQuery) throws Exception {
        if (isUnionQuery) {
            updateMetaTables();
        }

        if (query == null) {
            throw new Exception("Base query not found");
        }
        return dbQueryBuilder.getSelectQueryWithoutRange(this);
    }

    public String getSelectSQL() throws Exception {
        return this.getSelectSQL(true);
    }

    /**
     * The false branch falls back to baseQuery, which drops any unions built before, and clears
     * the union flag before rendering.
     */
    public String getSelectSQL(boolean isUnionQuery) throws Exception {

        if (isUnionQuery) {
            updateMetaTables();
        } else {
            if (baseQuery != null) {
                query = baseQuery;
            }
            this.isUnionQuery = false;
        }

        if (query == null) {
            throw new Exception("Base query not found");
        }
        // This local shadows the field. Only the rendered text is returned, and the field keeps
        // the unrendered SQL.
        String query = dbQueryBuilder.getSelectQuery(this);
        DBBaseQueryBuilder.logger.log(Level.FINEST, "Query:{0}", query);
        return query;
    }

    public Range getRange() {
        return range;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    /**
     * Appends any SQL to the working query. baseQuery is untouched, so a later getSelectSQL(false)
     * or a meta-table reset drops this union.
     */
    public void union(String sql, boolean unionAll) {

        isUnionQuery = true;
        query = dbQueryBuilder.getUnionQuery(query, sql, unionAll);

    }

    @Override
    public String toString() {
        // Returns Object's identity string, not the SQL.
        return super.toString();
    }

    /**
     * Despite the name it appends. The list overload below replaces the whole list instead.
     */
    public void setSortColumn(SortColumn sortColumn) {
        this.sortColumn.add(sortColumn);
    }

    public List<SortColumn> getSortColumns() {
        return sortColumn;
    }

    public void addSortColumns(List<SortColumn> sortColumns) {
        this.sortColumn.addAll(sortColumns);
    }

    public ArrayList<Column> getColumns() {
        return columns;
    }

    /**
     * Copies into a new list. A "*" column is left out and only sets isPkpresent, so a list
     * holding only "*" ends up empty and toSelectQuery then selects "*". The flag is never cleared
     * here.
     */
    public void setColumns(ArrayList<Column> columns) {
        this.columns = new ArrayList<>();
        for (Object o : columns) {
            Column column = (Column) o;
            if ((column.getColumnName() == null || !column.getColumnName().equalsIgnoreCase("*")) || column.getColumnName() == null) {
                this.columns.add(column);
            } else {
                isPkpresent = true;
            }

            if (!isPkpresent && column.getColumnName() != null && column.getColumnName().equalsIgnoreCase(this.baseTablePK)) {
                isPkpresent = true;
            }
        }
    }

    public void addGroupSortColumns(List<SortColumn> columns) {
        groupSortColumn.addAll(columns);
    }

    public void addGroupSortColumn(SortColumn column) {
        groupSortColumn.add(column);
    }

    public List<SortColumn> getGroupSortColumn() {
        return groupSortColumn;
    }

    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    public void countColumn() {
        // Appends COUNT(*) under the alias COUNT_COLUMN to the existing select columns.
        Column countColumn = Column.getColumn(null, "*").count();
        countColumn.setColumnAlias("COUNT_COLUMN");
        columns.add(countColumn);
    }

    public boolean isGroupBy() {
        return isGroupBy;
    }

    public void setGroupBy(boolean groupBy) {
        this.isGroupBy = groupBy;
    }

    public String getBaseTable() {
        return baseTable;
    }

    public void setBaseTable(String baseTable) {
        this.baseTable = baseTable;
    }

    /**
     * The meta-table query is built by replacing the table name, as a whole word, throughout the
     * base SQL.
     */
    public void unionMetaTable(String table, String metaTable, boolean unionAll, boolean newQuery) throws Exception {
        // Checks run in this order. A null baseQuery with a query set means the SQL came in as a
        // String, and that text becomes the base.
        if (baseTable == null) {
            throw new Exception("Base Table is null");
        } else if (query == null) {
            throw new Exception("Base Query Not set");
        } else if (baseQuery == null) {
            baseQuery = query;
        }
        if (newQuery) {
            query = baseQuery;
        }

        isUnionQuery = true;
        // Whole-word replacement: with table Mail and meta table Mail_1, "Mail.ID" becomes
        // "Mail_1.ID" but "MailBox" is left alone. quoteReplacement makes any $ or \ in the meta
        // name literal.
        String secQuery = baseQuery.replaceAll("\\b" + Pattern.quote(table) + "\\b", Matcher.quoteReplacement(metaTable));

        List<String> metaColumnNames = MetaDataUtil.getTableDefinitionByName(metaTable).getColumnNames();
        List<String> columnNames = MetaDataUtil.getTableDefinitionByName(table).getColumnNames();
        // Each column the base table has and the meta table lacks is replaced by null, so both
        // sides of the union keep the same column count. The MsSQL builder's quoted form
        // "meta"."col" is matched literally, and other dialects are matched by a meta.col regex.
        for (int i = 0; i < columnNames.size(); i++) {
            String columnName = columnNames.get(i);
            if (!metaColumnNames.contains(columnName)) {
                if (dbQueryBuilder instanceof MsSQLQueryBuilder) {
                    secQuery = secQuery.replace("\"" + metaTable + "\".\"" + columnName + "\"", "null");
                } else {
                    secQuery = secQuery.replaceAll(metaTable + "\\." + columnName + "\\b", "null");
                }
            }
        }
        // Appended to the current working query, which after the first meta table of a pass
        // already holds earlier unions.
        query = dbQueryBuilder.getUnionQuery(query, secQuery, unionAll);

    }

    public SelectQuery toSelectQueryNoGroupUnion() {
        return this.toSelectQuery(false);
    }

    public SelectQuery toSelectQuery() {
        return this.toSelectQuery(true);
    }

    /**
     * With group false the GROUP BY clause is left out, as toSelectQueryNoGroupUnion requests.
     */
    public SelectQuery toSelectQuery(boolean group) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(this.baseTable));
        // An empty column list, for example after setColumns removed "*", renders as SELECT *.
        if (columns.size() > 0) {
            for (Column column : columns) {
                sq.addSelectColumn(column);
            }
        } else {
            sq.addSelectColumn(Column.getColumn(null, "*"));
        }

        for (Join join : this.joins) {
            sq.addJoin(join);
        }
        if (group && this.isGroupBy) {
            GroupByClause gr = new GroupByClause(groupByColumns);
            sq.setGroupByClause(gr);
        }
        // Group sort columns are added before this.sortColumn, so they come first in the sort
        // order.
        if (groupSortColumn.size() > 0) {
            sq.addSortColumns(groupSortColumn);

            // A group sort column whose alias matches no select column's alias is also selected,
            // so the sort refers to a column in the result.
            for (SortColumn groupSort : groupSortColumn) {
                boolean present = false;
                for (Column column : this.columns) {
                    if (column.getColumnAlias().equalsIgnoreCase(groupSort.getColumnAlias())) {
                        present = true;
                        break;
                    }
                }
                if (!present) {
                    sq.addSelectColumn(groupSort.getColumn());
                }
            }
        }
        sq.addSortColumns(this.sortColumn);
        // Criteria may be null here when setCriteria was never called.
        sq.setCriteria(criteria);

        if (range != null) {
            sq.setRange(range);
        }
        sq.setDistinct(isDistinct);
        return sq;
    }

    public int getCount() throws Exception {
        // The count SQL includes meta-table unions, and the builder counts over the whole union.
        return dbQueryBuilder.countUnionQuery(getCountSQL());
    }

    public int getCount(boolean isUnionQuery) throws Exception {
        return dbQueryBuilder.countUnionQuery(getCountSQL(isUnionQuery));
    }

    public void join(Join join) {
        this.joins.add(join);
    }

    public boolean isDistinct() {
        return isDistinct;
    }

    public void setDistinct(boolean distinct) {
        this.isDistinct = distinct;
    }

    public List<Table> getTables() {
        return tables;
    }

    public void setTables(List<Table> tables) {
        this.tables = tables;
    }

    public String getPKColumn() {
        // Only the first primary key column is used, so for a composite key the other columns are
        // ignored. The value is cached after the first lookup.
        if (this.baseTablePK == null) {
            Row row = new Row(baseTable);
            Object o = row.getPKColumns().get(0);
            this.baseTablePK = (String) o;
        }
        return this.baseTablePK;
    }

    public boolean isUnionQuery() {
        return isUnionQuery;
    }

    public void setUnionQuery(boolean unionQuery) {
        this.isUnionQuery = unionQuery;
    }

    public Long getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(Long maxTime) {
        this.maxTime = maxTime;
    }

    public Long getMinTime() {
        return minTime;
    }

    public void setMinTime(Long minTime) {
        this.minTime = minTime;
    }

    public void setMinMaxTime(Long minTime, Long maxTime) {
        this.minTime = minTime;
        this.maxTime = maxTime;
    }

    public ArrayList<Column> getGroupByColumns() {
        return groupByColumns;
    }

    public void setGroupByColumns(ArrayList<Column> groupByColumns) {
        // Copies, so later changes to the caller's list do not reach this object.
        this.groupByColumns = new ArrayList<>();
        this.groupByColumns.addAll(groupByColumns);
    }

    public void setBaseTablePK(String pk) {
        this.baseTablePK = pk;
    }

    public List<SortColumn> getSortColumn() {
        return sortColumn;
    }

    public void setSortColumn(List<SortColumn> sortColumn) {
        // Keeps the caller's list itself, so later changes to it on either side are shared.
        this.sortColumn = sortColumn;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    //If multiple criteria set then "and" will be automatically add
    public void setCriteria(Criteria criteria) {
        if (this.criteria != null) {
            this.criteria = this.criteria.and(criteria);
        } else {
            this.criteria = criteria;
        }
    }

    public List<Join> getJoins() {
        return joins;
    }

    public void setJoins(List<Join> joins) {
        this.joins = joins;
    }
    public boolean  isPkpresent(){
        return this.isPkpresent;        
    }

}
