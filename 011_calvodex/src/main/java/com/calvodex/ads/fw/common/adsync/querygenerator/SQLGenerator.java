/*
 * Base query generator that builds SQL to merge a temp table into a target table, plus
 * tab-separated file formatting for bulk loads. getUpdateQuery and getMDCUpdateQuery check the
 * given key columns against the temp table's primary-key metadata, join the two tables on them and
 * build an UpdateQuery. The SQL text for that UpdateQuery comes from the relational API of
 * ObjectFactory's DB adapter. getInsertQuery builds an INSERT ... SELECT from the temp table
 * joined to the target. Here loadDataQuery returns empty text and dumpDatainTable does nothing;
 * the subclasses in this package override those or the file format methods.
 */
package com.calvodex.ads.fw.common.adsync.querygenerator;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SQLGenerator implements QueryGenerator {

	private static final Logger LOGGER = Logger.getLogger(SQLGenerator.class.getName());

	/**
	 * escape the string by using this.
	 */
	public static String escape_string = "\"";

	/**
	 * Tab separator returned by getFieldDelimiter; getEscapedString puts a backslash before tabs
	 * inside string values so they are not read as separators.
	 */
	private String delimiter = "\t";

	/**
	 * chars which need to escape
	 */
	public static String[] chars = new String[]{"\\", "\t", "\""};

	/**
	 * used if any value is null for escaping. Note :make sure that invalid char is not present in
	 * data which we are getting.
	 */
	public static final String INVALID_CHAR = "-";

	
	/** generate load data query
	 * @param tableName
	 * @param columnOrder
	 * @param filePath
	 * @param fieldTerminator
	 * @param lineTerminator
	 * @param encloseChar
	 * @param escapeChar
	 * @return
	 * @throws SQLException
	 * @see com.calvodex.ads.fw.common.adsync.querygenerator.QueryGenerator#loadDataQuery(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String) */
	@Override
	public String loadDataQuery(String tableName, String columnOrder, String filePath, String fieldTerminator, String lineTerminator, String encloseChar, String escapeChar) throws SQLException {
		// Returns empty text, so a runnable load statement only comes from a subclass override.
		return "";
	}

	/** generate load data query
	 * @param tableName 
	 * @param columnOrder
	 * @param filePath 
	 * @param fieldTerminator 
	 * @param lineTerminator 
	 * @param encloseChar 
	 * @param escapeChar 
	 * @param charset
	 * @return 
	 */
	@Override
	public String loadDataQuery(String tableName, String columnOrder, String filePath, String fieldTerminator, String lineTerminator, String encloseChar, String escapeChar, String charset) throws SQLException {
		return "";
	}

	@Override
	public String getUpdateQuery(String targetTableName, String tempTableName, List<String> columns, List<String> primaryColumns, List<String> otherjoinColumns, Criteria criteria) throws Exception {
		try {
			// A null or empty list stops at once; this RuntimeException is caught by the outer
			// handler and becomes the generic "update query generation is stopped" Exception.
			if (primaryColumns == null || primaryColumns.isEmpty()) {
				throw new RuntimeException("primary column cannot be empty");
			}
			// Works on a copy so the caller's list stays as given.
			List<String> primaryColumnsCopy = new ArrayList<String>(primaryColumns);
			// Key columns and column types are both read from the temp table's definition, and the
			// same column names are then used on the target table.
			TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tempTableName);
			try {
				PrimaryKeyDefinition primaryKeyDefinition = tableDef.getPrimaryKey();
				List<String> primaryColumnsFromMetaData = primaryKeyDefinition.getColumnList();
				// retainAll keeps only given names that are in the temp table's primary key.
				// Example: [ID, NAME] with key [ID] leaves [ID], while [NAME] leaves nothing and
				// fails. Any exception in this block, including one from a missing key definition,
				// becomes "given column is not pk".
				primaryColumnsCopy.retainAll(primaryColumnsFromMetaData);
				if (primaryColumnsCopy.isEmpty()) {
					throw new RuntimeException("primary columns didnt match ,Given PkColumn : "
							+ primaryColumns + " Actual pkColumn "
							+ primaryKeyDefinition.getColumnList().toString());
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occured ", e);
				throw new RuntimeException("given column is not pk");
			}

			UpdateQuery updateQuery = new UpdateQueryImpl(targetTableName);
			if (otherjoinColumns == null) {
				otherjoinColumns = new ArrayList<String>();
			}
			// Removing the extra join columns before adding them keeps each name once: key [ID]
			// with others [DOMAIN, ID] becomes [DOMAIN, ID]. The same list is used for both sides
			// of the join, with join type 2.
			primaryColumnsCopy.removeAll(otherjoinColumns);
			primaryColumnsCopy.addAll(otherjoinColumns);
			// Both sides use the filtered copy plus other join columns.
			Join join = new Join(targetTableName, tempTableName, primaryColumnsCopy
					.toArray(new String[0]), primaryColumnsCopy.toArray(new String[0]), 2);
			updateQuery.addJoin(join);
			// Join columns are not updated. Every other listed column becomes CASE WHEN the temp
			// column meets a condition THEN temp ELSE target. BIGINT and INTEGER columns other
			// than GROUPTYPE test against -1, and all others test against null, both with
			// comparator 1.
			for (String column : columns) {
				if (!primaryColumnsCopy.contains(column)) {
					ColumnDefinition colDef = tableDef.getColumnDefinitionByName(column);
					String dataType = colDef.getDataType();
					String columnName = colDef.getColumnName();
					Column tempTableColumn = Column.getColumn(tempTableName, columnName);
					tempTableColumn.setDataType(colDef.getDataType());
					
					Column targetTableColumn = Column.getColumn(targetTableName, columnName);
					targetTableColumn.setDataType(colDef.getDataType());
					CaseExpression caseExpression = new CaseExpression(columnName);
					if (("BIGINT".equalsIgnoreCase(dataType) || "INTEGER".equalsIgnoreCase(dataType)) && !"GROUPTYPE".equalsIgnoreCase(columnName)) {
						caseExpression.addWhen(new Criteria(tempTableColumn, -1, 1), tempTableColumn);
					} else {
						caseExpression.addWhen(new Criteria(tempTableColumn, null, 1), tempTableColumn);
					}
					caseExpression.elseVal(targetTableColumn);
					updateQuery.setUpdateColumn(columnName, caseExpression);
				}
			}
			if (criteria != null) {
				updateQuery.setCriteria(criteria);
			}
			return ObjectFactory.getInstance().getDBAdapter().getRelationalApi().getUpdateSQL(
					updateQuery);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting update sql query : ", e);
			throw new Exception("update query generation is stopped");
		}

	}

	/**
	 * @param targetTableName
	 * @param tempTableName
	 * @param columns -
	 *            columns which need to insert
	 * @param primaryColumn
	 * @return insert query
	 */
	@Override
	public String getInsertQuery(String targetTableName, String tempTableName, List<String> columns, String primaryColumn, Criteria otherCriteria) throws Exception {
		// The output is INSERT INTO target(c1,c2 ) followed by the generated SELECT of temp.c1,
		// temp.c2, so both lists share the column order. The temp table is joined to the target on
		// primaryColumn with join type 1 and filtered on target.primaryColumn against null with
		// comparator 0. That filter is combined with otherCriteria when one is given.
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("INSERT INTO ").append(targetTableName).append("(");
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tempTableName));
		Join join = new Join(tempTableName, targetTableName, new String[]{primaryColumn},
				new String[]{primaryColumn}, 1);
		selectQuery.addJoin(join);
		Criteria criteria = new Criteria(Column.getColumn(targetTableName, primaryColumn), null,
				0);
		if (otherCriteria != null) {
			criteria = criteria.and(otherCriteria);
		}
		selectQuery.setCriteria(criteria);

		for (int i = 0; i < columns.size(); i++) {
			if (i != 0) {
				stringBuilder.append(",");
			}
			stringBuilder.append(columns.get(i));
			selectQuery.addSelectColumn(Column.getColumn(tempTableName, columns.get(i)));
		}
		stringBuilder.append(" )");
		String selectSql = ObjectFactory.getInstance().getDBAdapter().getRelationalApi()
				.getSelectSQL(selectQuery);
		stringBuilder.append(" ").append(selectSql);
		return stringBuilder.toString();
	}

	
	/**
	 * Based on impacted database it will return response
	 * 
	 * @return DBNULL value
	 */
	@Override
	public String getDBNullValue() {
		// \N is the marker MySQL's LOAD DATA reads as NULL; MSSQLQueryGenerator overrides this
		// with empty text.
		return "\\N";
	}

	/**
	 * @param value
	 * @return escaped value 
	 */
	@Override
	public String getEscapedString(Object value) {
		// Only String values are escaped: each backslash is doubled and each tab or double quote
		// gets a backslash before it, then the value is wrapped in double quotes. Example: a\b"c
		// becomes "a\\b\"c". A null becomes "-" in quotes, and any other object becomes its quoted
		// toString.
		if (value != null) {
			if (value instanceof String) {
				for (String s : chars) {
					if (value.toString().contains(s)) {
						if (s.equalsIgnoreCase("\\")) {
							// The pattern \\\\ is a regex for one backslash, and the replacement
							// \\\\\\\\ yields two, since replaceAll treats backslash as special in
							// both.
							value = value.toString().replaceAll("\\\\", "\\\\\\\\");
						} else {
							// Backslash is the first entry of chars, so escapes added for
							// tab and quote are not doubled again; changing the array
							// order would alter output.
							value = value.toString().replaceAll(s, "\\\\" + s);
						}
					}
				}
			}
		} else {
			value = INVALID_CHAR;
		}
		String quotedString = escape_string + value + escape_string;
		return quotedString;
	}

	@Override
	public String getMDCUpdateQuery(String targetTableName, String tempTableName, List<String> columns, String primaryColumn, Criteria criteria) throws Exception {
		// Works like getUpdateQuery but with one key column and no extra join columns. Here the
		// table definition is looked up before the null check, and the inner key-check failure is
		// rethrown without being logged.
		try {
			TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tempTableName);
			if (primaryColumn == null) {
				throw new RuntimeException("primary column cannot be empty");
			}
			ArrayList<String> primaryColumns = new ArrayList<String>();
			primaryColumns.add(primaryColumn);
			try {
				PrimaryKeyDefinition primaryKeyDefinition = tableDef.getPrimaryKey();
				List<String> primaryColumnsFromMetaData = primaryKeyDefinition.getColumnList();
				primaryColumns.retainAll(primaryColumnsFromMetaData);
				if (primaryColumns.isEmpty()) {
					throw new RuntimeException("primary columns didnt match ,Given PkColumn : "
							+ primaryColumns + " Actual pkColumn "
							+ primaryKeyDefinition.getColumnList().toString());
				}
			} catch (Exception e) {
				throw new RuntimeException("given column is not pk");
			}

			UpdateQuery updateQuery = new UpdateQueryImpl(targetTableName);
			if (criteria != null) {
				updateQuery.setCriteria(criteria);
			}
			Join join = new Join(targetTableName, tempTableName, primaryColumns
					.toArray(new String[0]), primaryColumns.toArray(new String[0]), 2);
			updateQuery.addJoin(join);
			// Non-key columns are set straight from the temp table, except logonCount,
			// BAD_PASSWORD_COUNT, lastLogon, lastLogonTimestamp and badPasswordTime. Those become
			// CASE WHEN target compared with temp by comparator 7 THEN temp ELSE target, so the
			// comparison decides which side is kept.
			for (String column : columns) {
				if (!primaryColumns.contains(column)) {
					ColumnDefinition colDef = tableDef.getColumnDefinitionByName(column);
					String columnName = colDef.getColumnName();
					Column targetTableColumn = Column.getColumn(targetTableName, columnName);
					targetTableColumn.setDataType(colDef.getDataType());
					Column tempTableColumn = Column.getColumn(tempTableName, columnName);
					tempTableColumn.setDataType(colDef.getDataType());
					if ("logonCount".equalsIgnoreCase(columnName) || "BAD_PASSWORD_COUNT".equalsIgnoreCase(columnName)
							|| "lastLogon".equalsIgnoreCase(columnName) || "lastLogonTimestamp".equalsIgnoreCase(columnName)
							|| "badPasswordTime".equalsIgnoreCase(columnName)) {
						CaseExpression caseExpression = new CaseExpression(columnName);
						caseExpression.addWhen(new Criteria(targetTableColumn, tempTableColumn, 7), tempTableColumn);
						caseExpression.elseVal(targetTableColumn);
						updateQuery.setUpdateColumn(columnName, caseExpression);
					} else {
						updateQuery.setUpdateColumn(columnName, tempTableColumn);
					}
				}
			}
			return ObjectFactory.getInstance().getDBAdapter().getRelationalApi().getUpdateSQL(
					updateQuery);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
			throw new Exception("update query generation is stopped");
		}

	}

	/** dumping data into table
	 * @param sql
	 * @param filePath 
	 * @throws Exception 
	 */
	@Override
	public void dumpDatainTable(String sql, String filePath) throws Exception {
	}

	/**
	 * Field delimiter
	 * @return
	 * @see com.calvodex.ads.fw.common.adsync.querygenerator.QueryGenerator#getFieldDelimiter()
	 */
	@Override
	public String getFieldDelimiter() {
		return delimiter;
	}

	/**
	 * @return
	 * @see com.calvodex.ads.fw.common.adsync.querygenerator.QueryGenerator#getFileEncoding()
	 */
	@Override
	public String getFileEncoding() {
		// Uses the JVM's default file.encoding, while MSSQLQueryGenerator fixes UTF-16LE.
		return System.getProperty("file.encoding");
	}

}
