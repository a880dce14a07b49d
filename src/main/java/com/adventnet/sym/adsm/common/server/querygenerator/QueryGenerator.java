package com.adventnet.sym.adsm.common.server.querygenerator;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Generator for query generation
 */
public interface QueryGenerator {
    /**
     * Gets the load data query.
     */
    String loadDataQuery(String targetTableName, String columnOrder, String filePath, String fieldTerminator,
                         String lineTerminator, String encloseChar, String escapeChar);

    /**
     * Gets the add index query.
     */
    String getAddIndexQuery(String tableName, String indexName, String columnNames, int length);

    /**
     * Renames a table and its indexes to match the new name.
     */
    void alterTable(String oldName, String newName);
    
    /**
     * Returns the table referenced by the named foreign key constraint, or null when none is
     * found.
     */
    String getForeignRefTable(String constraintName);

    String getUpdateQuery(String targetTableName, String sourceTableName, List<String> columnNames, String joinReferenceColumn,String criteriaField, List<String> keyColumns);

    String getInsertQuery(String targetTableName, String sourceTableName, List<String> updateColumns, String joinReferenceColumn);

    String getMDCUpdateQuery(String targetTableName, String sourceTableName, List<String> updateColumns, String joinReferenceColumn);

    String getInsertQueryForResultTable(String targetTableName, String sourceTableName, String updateColumns, String joinReferenceColumn);
    
    /**
     * Gives the column a database-generated default value taken from a sequence.
     */
    void alterColumnToAutoIncrement(String tableName, String columnName);
    
    /**
     * Deletes rows of the table whose column value is older than diffTime, identified by idColumn.
     */
    void cleanUpObjectGenerationDetails(String tableName, String idColumn, Long diffTime, String columnName);

    String getFieldDelimiter();

    String getFileEncoding();

    String getDBNullValue();

    String getUniqueId();

    String getUnionQuery(int startRow, int noOfrow, String queries, boolean projectBased, ArrayList queery);

    String getUnionQuery(int startRow, int noOfrow, String queries, boolean projectBased, ArrayList queery, boolean pageable);

    String getEscapedString(Object value);

    void getEscapedString(Object value, StringBuilder builder);

    String getDBSpecificColumnName(String column);

    /**
     * To monitor the data in the tables.
     * @param tableName - Name of the table
     */
    void dumpData(String tableName);

    /**
     *
     * @param targetTableName - joining table name
     * @param sourceTableName - joined table name
     * @param commonColumnName - on which column temp and meta data tables should be joined
     * @param joinColumns - update columns to be added to temp table after join
     * @param groupByColumn - group by column to avoid duplicate
     * @param criteriaField - to filter update data
     * @return updateQuery
     */
    String updateTempTable(String targetTableName, String sourceTableName, List<String> commonColumnName, List<String> joinColumns, String groupByColumn,String criteriaField);
    
    /**
	 * Gets the insert query
	 * 
	 * @param updateJoin - compares target and source table join column
	 * @param criteriaField - to compare target and source table criteria field
	 */
	String insertIntoBaseTable(String targetTableName, String sourceTableName, String updateJoin, String criteriaField);
	
	/**
	 * Gets delete query for base table
	 */
	String deleteFromBaseTable(String targetTableName, String sourceTableName, String criteriaField, String joinReferenceColumn);
	
	/**
	 * Returns the statement that renames the constraint tied to a renamed column.
	 */
	String getRenameConstraintQuery(String tableName, String oldColumnName, String newColumnName);

	/**
	 * Deletes the rows of the table belonging to the given sid.
	 */
	void deleteFromSIDTable(String tableName, int sid);

	/**
	 * Returns a statement that keeps one row per groupByColumn value and removes the others.
	 */
	String deleteDuplicateRowsOfGuid(String tableName, String groupByColumn, String onColumn);
	
	/**
	 * Writes the whole table to a file under backupDir.
	 */
	void backupTable(String table, String backupDir) throws Exception;
	
	/**
	 * Loads the table from a file written by backupTable using the given connection.
	 */
	void restoreTable(String table, String fileName, Connection con);
}
