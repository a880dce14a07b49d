/*
 * Declares the contract for a database-specific SQL helper and includes no implementation. Most
 * methods return SQL text as a String, built from table names, column lists, criteria maps, a
 * JSONArray or a DBQuery. The copy, rename and backup methods return a boolean. Bulk copies
 * between tables and files take a field terminator, a line terminator and a null token; the
 * getters near the end expose values of the same three kinds, along with a file encoding and a
 * date formatter.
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
    public boolean copySelectToFile(String selectQuery, String filePath, String fieldTerminator, String lineTerminator, String nullToken);
    public boolean copyTableToFile(String tableName, List<String> columns, String filePath, String fieldTerminator, String lineTerminator, String nullToken);
    /**
     * Unlike copyTableToFile, this copies from a file into a table, and it also takes a countList
     * and a forUpdate flag.
     */
    public boolean copyFileToTable(String tableName, List<String> columns, String filePath, String fieldTerminator, String lineTerminator, String nullToken, List<String> countList, boolean forUpdate);
    public boolean backupTable();
    
    public boolean renameForeignkey(String tableName, String oldPrimarykeyName, String newPrimarykeyName);
    public boolean renameUniqueKey(String tableName, String oldUniquekeyName, String newUniquekeyName);
    public boolean renameIndexKey(String tableName, String oldUniquekeyName, String newUniquekeyName);
    public String getSelectSQL(String tableName, List<String> extraColumns, String criteriaQuery);
    public int countUnionQuery(String query);
    public String getUnionQuery(String firstQuery, String secondQuery, boolean allMode);
    public String setUnionRange(String query, int firstRowNumber, int LastRowNumber);
    
    public String getSelectSQL(Map<String, List<String>> columnMap, Map<String, List<String>> aliasColumnMap, Map<String, String> tableAliasMap, Criteria criteria, SortColumn orderby, GroupByClause groupby1);
    public String getSelectSQL(JSONArray selectJSONArray);
    
    public String insertIntoTable(String tableName, List<String> columnNames, String condition);
    public String insertIntoTable(String fromTableName, List<String> fromColumnnames , String destinationTableName, List<String> destinationColumnNames,String join, String groupBy);
    
    public String updateToTableFromTable(String fromTableName, List<DBTable.DBTableColumn> columns, String condition,String destinationTableName);
    
    /**
     * The caller passes the dialect choice as an explicit isPostgres argument, together with the
     * column name and the sort order text.
     */
    public String orderByColumn(String colName, String order, boolean isPostgres);
    
    /**
     * Because Exception is declared alongside QueryConstructionException, callers must handle the
     * broader Exception type.
     */
    public String getSelectQuery(DBQuery dbQuery) throws QueryConstructionException, Exception;
	public String getSelectQueryWithoutRange(DBQuery query) throws Exception;//Query builder without range
    
    public String getLineTerminator();
    public String getFieldTerminator();
    public String getNullToken();
    public String getFileEncoding();
    public String valuesToString(Object[] countValuePairs);

	public DateTimeFormatter getDBDateFormat();
}
