/*
 * Declares the database-specific operations the db layer relies on: bulk copies between tables and
 * files, renames of keys and indexes, generation of SQL text for selects, inserts, updates, unions
 * and ordering, and the file format settings used for bulk copies. DBQuery gets an implementation
 * from DBUtil and calls getUnionQuery, countUnionQuery, getSelectQuery and
 * getSelectQueryWithoutRange. It also checks for MsSQLQueryBuilder to match quoted column names
 * when it swaps columns.
 */
package com.calvodex.o365.server.db;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SortColumn;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public interface DBQueryBuilder 
{

    public boolean copySelectToFile(String selectQuery, String filename, String fieldTerminator, String lineTerminator, String encoding);
    public boolean copyTableToFile(String tablename,List<String> selectColumns,String filename, String fieldTerminator, String lineTerminator, String encoding);
    public boolean copyFileToTable(String tablename, List<String> selectColumns, String filename, String fieldTerminator, String lineTerminator, String encoding, List<String> toColumns, boolean isHeader);
    public boolean backupTable();
    
    public boolean renameForeignkey(String table, String oldName, String newName);
    public boolean renameUniqueKey(String table, String oldName, String newName);
    public boolean renameIndexKey(String table, String oldName, String newName);
    
    public String getSelectSQL(String tableName, List<String> columns, String criteria);
    /**
     * DBQuery passes the SQL from getSelectQueryWithoutRange, which may already be a union of meta
     * tables.
     */
    public int countUnionQuery(String query);
    /**
     * DBQuery passes its current working SQL first and the new branch second. updateMetaTables
     * always passes false for unitAll.
     */
    public String getUnionQuery(String query, String join, boolean unitAll);
    public String setUnionRange(String query,int start, int end);
    public String getSelectSQL(Map<String, List<String>> columns, Map<String, List<String>> tables, Map<String, String> joinMap, Criteria criteria, SortColumn sortColumn, GroupByClause groupBy);
    public String getSelectSQL(JSONArray joinMap);    
    public String insertIntoTable(String table1, List<String> table1ColumnNames,String selectSQL);
    public String insertIntoTable(String table1, List<String> table1ColumnNames,String selectSQL,List<String> aliases,String criteria,String orderBy);
    public String insertIntoTableGroupBy(String table1, List<String> table1ColumnNames, String selectSQL, List<String> aliases, String criteria, String groupByColumns);
    public String updateToTableFromTable(String table1, List<DBTable.DBTableColumn> table1Columns, String table2,String joincondition);
    public String orderByColumn(String selectQuery,String orderByColumn,boolean ascending);
    public String getLineTerminator();
    public String getFieldTerminator();
    public String getNullToken();
    public String getFileEncoding();
    public String valuesToString(Object[] values);
    public DateTimeFormatter getDBDateFormat();
    
    /**
     * Receives the whole DBQuery with its range, sort columns and working SQL. DBQuery ensures
     * that SQL is not null before calling.
     */
    public String getSelectQuery(DBQuery dbQuery) throws QueryConstructionException, Exception;
    public String getSelectQueryWithoutRange(DBQuery dbQuery) throws Exception;
}
