/*
 * Builds SQL text to copy a temp table into a target table, and formats values for tab-separated
 * load files. getUpdateQuery and getMDCUpdateQuery first check the given key columns against the
 * temp table's primary-key metadata. They then join the target to the temp table on those columns
 * and render an UpdateQuery through the relational API of the DB adapter from ObjectFactory.
 * getInsertQuery renders a select from the temp table, joined to the target, behind an INSERT
 * column list. getEscapedString, getDBNullValue and getFieldDelimiter together fix the file
 * format: tab-separated fields, each wrapped in double quotes and backslash-escaped, with \N for
 * SQL NULL.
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

/**
 * Default implementation of query generator. This clas should be used if there
 * is no specific vneder specific override available.
 * 
 */
public class SQLGenerator implements QueryGenerator {

	private static final Logger LOGGER = Logger.getLogger(SQLGenerator.class.getName());
	/**
	 * Quote written on both sides of every value that getEscapedString returns; it is public,
	 * static and not final, so changing it affects every instance.
	 */
	public static String escape_string = "\"";
	/**
	 * Field separator returned by getFieldDelimiter; it matches the tab in chars, so a tab inside
	 * a value is escaped rather than read as a field break.
	 */
	private String delimiter = "\t";
	/**
	 * Characters escaped by getEscapedString, in this order: backslash, the field delimiter, then
	 * the double quote.
	 */
	public static String[] chars = { "\\", "\t", "\"" };

	/**
	 * getEscapedString writes its own hyphen literal for null values rather than reading this
	 * constant.
	 */
	public static final String INVALID_CHAR = "-";

	@Override
	public String loadDataQuery(String tableName, String columnOrder, String filePath, String fieldTerminator,
			String lineTerminator, String encloseChar, String escapeChar) throws SQLException {
		return null;
	}

	@Override
	public String loadDataQuery(String tableName, String columnOrder, String filePath, String fieldTerminator,
			String lineTerminator, String encloseChar, String escapeChar, String charset) throws SQLException {
		// Generators without a charset clause load the file as the seven-argument form does.
		return loadDataQuery(tableName, columnOrder, filePath, fieldTerminator, lineTerminator, encloseChar, escapeChar);
	}

	/**
	 * Renders an UPDATE of the target from the temp table joined on the key columns, writing each
	 * non-key column through a CASE that takes the temp value when a per-type test on the temp
	 * column holds and otherwise keeps the target value. Any failure, including a key mismatch, is
	 * logged and rethrown as a plain Exception with a fixed message, so the cause appears only in
	 * the log.
	 */
	@Override
	public String getUpdateQuery(String targetTableName, String tempTableName, List<String> columns,
			List<String> primaryColumns, List<String> otherjoinColumns, Criteria criteria) throws Exception {
		try {
			// A null or empty key list fails at once; the outer catch turns this into the generic
			// Exception.
			if ((primaryColumns == null) || (primaryColumns.isEmpty())) {
				throw new RuntimeException("primary column cannot be empty");
			}
			/*
			 * Check that the given columns belong to the primary key
			 */
			List<String> primaryColumnsCopy = new ArrayList<>(primaryColumns);
			// This is the temp table's definition, so both the key check and the column data types
			// below come from the temp table, not the target.
			TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tempTableName);
			try {
				PrimaryKeyDefinition primaryKeyDefinition = tableDef.getPrimaryKey();
				List<String> primaryColumnsFromMetaData = primaryKeyDefinition.getColumnList();
				// retainAll keeps only the given names that are in the temp table's primary key,
				// in the caller's order; e.g. given [ID, NAME] with key [ID], the copy becomes
				// [ID]. Names outside the key are dropped silently as long as one remains.
				primaryColumnsCopy.retainAll(primaryColumnsFromMetaData);
				if (primaryColumnsCopy.isEmpty()) {
					throw new RuntimeException("primary columns didnt match ,Given PkColumn : " + primaryColumns
							+ " Actual pkColumn " + primaryKeyDefinition.getColumnList().toString());
				}
			} catch (Exception e) {
				// This catch also takes the mismatch exception thrown just above and any failure
				// reading the definition, so every problem here surfaces as the same "given column
				// is not pk" message.
				LOGGER.log(java.util.logging.Level.SEVERE, "Exception occured " + e);
				throw new RuntimeException("given column is not pk");
			}
			UpdateQuery updateQuery = new UpdateQueryImpl(targetTableName);
			if (otherjoinColumns == null) {
				otherjoinColumns = new ArrayList<>();
			}
			// removeAll first drops any key column that is also listed as a join column, so addAll
			// does not repeat it; e.g. copy [ID] with [DOMAIN_ID] gives [ID, DOMAIN_ID], and with
			// [ID, DOMAIN_ID] it also gives [ID, DOMAIN_ID].
			primaryColumnsCopy.removeAll(otherjoinColumns);
			primaryColumnsCopy.addAll(otherjoinColumns);
			// Both sides use the filtered copy plus the extra join columns, so the two lists
			// match in length and order.
			Join join = new Join(targetTableName, tempTableName, primaryColumnsCopy.toArray(new String[0]),
					primaryColumnsCopy.toArray(new String[0]), 2);
			updateQuery.addJoin(join);

			// Join columns are never updated; every other column must exist in the temp table's
			// definition, because its data type is read from there and set on both the temp and
			// target Column objects.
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
					// Integer columns other than GROUPTYPE test the temp value against -1;
					// GROUPTYPE and all non-integer types test it against null. The kind of
					// comparison is the Criteria comparator code passed as the third argument.
					if (("BIGINT".equalsIgnoreCase(dataType)) || ("INTEGER".equalsIgnoreCase(dataType))) {
						if ("GROUPTYPE".equalsIgnoreCase(columnName)) {
							caseExpression.addWhen(new Criteria(tempTableColumn, null, 1),
									tempTableColumn);
						} else {
							caseExpression.addWhen(new Criteria(tempTableColumn, -1, 5),
									tempTableColumn);
						}
					} else {
						caseExpression.addWhen(new Criteria(tempTableColumn, null, 1),
								tempTableColumn);
					}
					// When the WHEN test fails, the column is set to its own current value in the
					// target, which leaves it unchanged.
					caseExpression.elseVal(targetTableColumn);
					updateQuery.setUpdateColumn(columnName, caseExpression);
				}
			}

			// The caller's criteria is added after the join and the assignments; null adds no
			// extra filter.
			if (criteria != null) {
				updateQuery.setCriteria(criteria);
			}
			// The SQL text comes from the DB adapter's relational API, so the dialect follows the
			// configured adapter.
			return ObjectFactory.getInstance().getDBAdapter().getRelationalApi().getUpdateSQL(updateQuery);
		} catch (Exception e) {
			LOGGER.log(java.util.logging.Level.SEVERE, "Exception occured with e : ", e);
			throw new Exception("update query generation is stopped");
		}

	}

	/**
	 * Produces "INSERT INTO target(c1,c2 ) <select>". The select reads the same columns from the
	 * temp table, joins it to the target on primaryColumn, and filters with a null test on the
	 * target's primaryColumn, plus otherCriteria when given. Column names go in unquoted and in
	 * list order, so the two lists line up; an empty list yields "INSERT INTO target( )".
	 */
	@Override
	public String getInsertQuery(String targetTableName, String tempTableName, List<String> columns, String primaryColumn, Criteria otherCriteria) throws Exception {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("INSERT INTO ").append(targetTableName).append("(");
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tempTableName));
		Join join = new Join(tempTableName, targetTableName, new String[] { primaryColumn }, new String[] { primaryColumn }, 1);
		selectQuery.addJoin(join);
		Criteria criteria = new Criteria(Column.getColumn(targetTableName, primaryColumn), null, 0);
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
		String selectSql = ObjectFactory.getInstance().getDBAdapter().getRelationalApi().getSelectSQL(selectQuery);
		stringBuilder.append(" ").append(selectSql);

		return stringBuilder.toString();
	}

	/**
	 * Two characters, a backslash and N, that stand for SQL NULL in load files; this differs from
	 * the quoted hyphen that getEscapedString writes for a null value.
	 */
	@Override
	public String getDBNullValue() {
		return "\\N";
	}

	/**
	 * Strings are escaped in the order of chars, and then every value is wrapped in escape_string.
	 * For example, the four characters a"b\ become "a\"b\\". Non-String values such as numbers are
	 * wrapped without escaping, and null becomes a hyphen in quotes.
	 */
	@Override
	public String getEscapedString(Object value) {
		String quotedString = null;
		if (value != null) {
			if (value instanceof String) {
				for (String s : chars) {
					if (value.toString().contains(s)) {
						// Backslashes are doubled first; doing this after the other two characters
						// would also double the backslashes just added before a tab or quote.
						if (s.equalsIgnoreCase("\\")) {
							value = value.toString().replaceAll("\\\\", "\\\\\\\\");
						} else {
							// replaceAll reads the replacement \\\\ as one literal backslash, so
							// each tab or quote gains a single backslash before it.
							value = value.toString().replaceAll(s, "\\\\" + s);
						}
					}
				}

			}
		} else {
			value = "-";
		}

		quotedString = escape_string + value + escape_string;

		return quotedString;
	}

	@Override
	public void dumpDatainTable(String sql, String filePath) throws Exception {

	}

	/**
	 * Works like getUpdateQuery but with a single key column and no extra join columns. Each
	 * non-key column is set straight from the temp table, except the five logon and bad-password
	 * counts and times. Those use a CASE that compares the target value with the temp value and
	 * keeps the target value when that comparison fails.
	 */
	@Override
	public String getMDCUpdateQuery(String targetTableName, String tempTableName, List<String> columns, String primaryColumn, Criteria criteria) throws Exception {
		try {
			TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tempTableName);
			if (primaryColumn == null) {
				throw new RuntimeException("primary column cannot be empty");
			}
			ArrayList<String> primaryColumns = new ArrayList<>();
			primaryColumns.add(primaryColumn);

			try {
				PrimaryKeyDefinition primaryKeyDefinition = tableDef.getPrimaryKey();
				List<String> primaryColumnsFromMetaData = primaryKeyDefinition.getColumnList();
				// With one name, retainAll leaves either that name or nothing; the empty case and
				// any other failure in this block are rethrown as "given column is not pk" without
				// being logged here, unlike in getUpdateQuery.
				primaryColumns.retainAll(primaryColumnsFromMetaData);
				if (primaryColumns.isEmpty()) {
					throw new RuntimeException("primary columns didnt match ,Given PkColumn : " + primaryColumns
							+ " Actual pkColumn " + primaryKeyDefinition.getColumnList().toString());
				}
			} catch (Exception e) {
				throw new RuntimeException("given column is not pk");
			}
			UpdateQuery updateQuery = new UpdateQueryImpl(targetTableName);
			if (criteria != null) {
				updateQuery.setCriteria(criteria);
			}
			Join join = new Join(targetTableName, tempTableName, primaryColumns.toArray(new String[0]),
					primaryColumns.toArray(new String[0]), 2);
			updateQuery.addJoin(join);
			for (String column : columns) {
				if (!primaryColumns.contains(column)) {
					ColumnDefinition colDef = tableDef.getColumnDefinitionByName(column);

					String columnName = colDef.getColumnName();
					Column targetTableColumn = Column.getColumn(targetTableName, columnName);
					targetTableColumn.setDataType(colDef.getDataType());

					Column tempTableColumn = Column.getColumn(tempTableName, columnName);
					tempTableColumn.setDataType(colDef.getDataType());
					if (("LOGON_COUNT".equalsIgnoreCase(columnName))
							|| ("BAD_PASSWORD_COUNT".equalsIgnoreCase(columnName))
							|| ("LAST_LOGON_TIME".equalsIgnoreCase(columnName))
							|| ("LAST_LOGON_TIMESTAMP".equalsIgnoreCase(columnName))
							|| ("BAD_PASSWORD_TIME".equalsIgnoreCase(columnName))) {
						CaseExpression caseExpression = new CaseExpression(columnName);
						caseExpression.addWhen(new Criteria(targetTableColumn, tempTableColumn, 7),
								tempTableColumn);
						caseExpression.elseVal(targetTableColumn);
						updateQuery.setUpdateColumn(columnName, caseExpression);

					} else {
						updateQuery.setUpdateColumn(columnName, tempTableColumn);
					}
				}
			}

			return ObjectFactory.getInstance().getDBAdapter().getRelationalApi().getUpdateSQL(updateQuery);
		} catch (Exception e) {
			LOGGER.log(java.util.logging.Level.SEVERE, "Exception occured with e : ", e);
			throw new Exception("update query generation is stopped");
		}
	}

	@Override
	public String getFieldDelimiter() {
		return delimiter;
	}

	/**
	 * Returns the JVM's file.encoding system property, so load files follow the platform default
	 * and not a fixed charset.
	 */
	@Override
	public String getFileEncoding() {
		return System.getProperty("file.encoding");

	}

}
