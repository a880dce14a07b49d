package com.calvodex.o365.server.db;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.common.CommonConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Database helpers of the Microsoft 365 server: criteria building, counts, rows as JSON, raw SQL
 * and the temporary and archive tables.
 */
public class DBUtil {

	private static final Logger logger = CommonConstants.logger;

	private static final String TEMP_TABLE_SUFFIX = "_TMP_";
	private static final AtomicLong TEMP_TABLE_COUNTER = new AtomicLong(System.currentTimeMillis() % 100000);
	private static final Set<String> TEMP_TABLES = ConcurrentHashMap.newKeySet();

	private static volatile DBQueryBuilder queryBuilder = null;

	// ---------------------------------------------------------------- criteria

	/** All non-null criteria joined with AND; null when there are none. */
	public static Criteria andCriteria(Criteria... criteriaList) {
		Criteria result = null;
		for (Criteria criteria : criteriaList) {
			if (criteria != null) {
				result = (result == null) ? criteria : result.and(criteria);
			}
		}
		return result;
	}

	/** All non-null criteria joined with OR; null when there are none. */
	public static Criteria orCriteria(Criteria... criteriaList) {
		Criteria result = null;
		for (Criteria criteria : criteriaList) {
			if (criteria != null) {
				result = (result == null) ? criteria : result.or(criteria);
			}
		}
		return result;
	}

	/** The same criteria with every column read from the given table. */
	public static Criteria alterTableInCriteria(Criteria criteria, String tableName) {
		if (criteria == null) {
			return null;
		}
		Criteria altered;
		if (criteria.getLeftCriteria() != null && criteria.getRightCriteria() != null) {
			Criteria left = alterTableInCriteria(criteria.getLeftCriteria(), tableName);
			Criteria right = alterTableInCriteria(criteria.getRightCriteria(), tableName);
			altered = "OR".equalsIgnoreCase(criteria.getOperator()) ? left.or(right) : left.and(right);
		} else {
			Column column = criteria.getColumn();
			Column newColumn = Column.getColumn(tableName, column.getColumnName());
			altered = new Criteria(newColumn, criteria.getValue(), criteria.getComparator(), criteria.isCaseSensitive());
		}
		return criteria.isNegate() ? altered.negate() : altered;
	}

	/** The columns a criteria compares, each once, in the order they appear. */
	public static List<Column> getColumns(Criteria criteria) {
		Set<Column> columns = new LinkedHashSet<>();
		collectColumns(criteria, columns);
		return new ArrayList<>(columns);
	}

	private static void collectColumns(Criteria criteria, Set<Column> columns) {
		if (criteria == null) {
			return;
		}
		if (criteria.getLeftCriteria() != null || criteria.getRightCriteria() != null) {
			collectColumns(criteria.getLeftCriteria(), columns);
			collectColumns(criteria.getRightCriteria(), columns);
		} else if (criteria.getColumn() != null) {
			columns.add(criteria.getColumn());
			if (criteria.getValue() instanceof Column) {
				columns.add((Column) criteria.getValue());
			}
		}
	}

	public static List<Column> getSelectColumnList(String tableName, String[] columnNames) {
		List<Column> columns = new ArrayList<>();
		for (String columnName : columnNames) {
			columns.add(Column.getColumn(tableName, columnName));
		}
		return columns;
	}

	/** True when the column's table and column are defined in the database schema. */
	public static boolean isValidDBColumn(Column column) {
		try {
			String tableName = column.getTableAlias();
			TableDefinition tableDefinition = (tableName == null) ? null : MetaDataUtil.getTableDefinitionByName(tableName);
			return tableDefinition != null && tableDefinition.getColumnDefinitionByName(column.getColumnName()) != null;
		} catch (Exception e) {
			logger.log(Level.FINE, "DBUtil - unable to check column " + column, e);
			return false;
		}
	}

	/** The first primary key column of the table; null when the table is not defined. */
	public static String getPrimaryKeyColumnName(String tableName) {
		try {
			TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
			if (tableDefinition == null || tableDefinition.getPrimaryKey() == null) {
				return null;
			}
			List<String> pkColumns = tableDefinition.getPrimaryKey().getColumnList();
			return pkColumns.isEmpty() ? null : pkColumns.get(0);
		} catch (Exception e) {
			logger.log(Level.INFO, "DBUtil - unable to read the primary key of " + tableName, e);
			return null;
		}
	}

	// ---------------------------------------------------------------- rows

	public static JSONObject rowToJson(Row row) {
		return rowToJson(row, new JSONObject());
	}

	/** Copies every column of the row into json (null values as JSONObject.NULL). */
	public static JSONObject rowToJson(Row row, JSONObject json) {
		for (String column : row.getColumns()) {
			Object value = row.get(column);
			json.put(column, value == null ? JSONObject.NULL : value);
		}
		return json;
	}

	public static JSONObject rowToJsonExceptColumn(Row row, JSONObject json, Collection<String> excludedColumns) {
		for (String column : row.getColumns()) {
			if (!excludedColumns.contains(column)) {
				Object value = row.get(column);
				json.put(column, value == null ? JSONObject.NULL : value);
			}
		}
		return json;
	}

	/** Copies the row's columns into json under "tableAlias/COLUMN"; null values are left out. */
	public static JSONObject rowToJsonUsingAlias(Row row, JSONObject json) {
		for (String column : row.getColumns()) {
			Object value = row.get(column);
			if (value != null) {
				json.put(row.getTableName() + "/" + column, value);
			}
		}
		return json;
	}

	/** The values of one column over the matching rows, nulls left out; empty when the read fails. */
	public static <T> List<T> getColumnValuesAsArray(String tableName, String columnName, Criteria criteria) {
		try {
			return getColumnValuesAsArray(tableName, columnName, CommonUtil.getPersistenceLite().get(tableName, criteria));
		} catch (Exception e) {
			logger.log(Level.INFO, "DBUtil - unable to read " + tableName + "." + columnName, e);
			return new ArrayList<>();
		}
	}

	/** The values of one column over the table's rows in the data object, nulls left out. */
	@SuppressWarnings("unchecked")
	public static <T> List<T> getColumnValuesAsArray(String tableName, String columnName, DataObject dataObject) {
		List<T> values = new ArrayList<>();
		try {
			if (dataObject == null || dataObject.isEmpty()) {
				return values;
			}
			Iterator<Row> rows = dataObject.getRows(tableName);
			while (rows.hasNext()) {
				Object value = rows.next().get(columnName);
				if (value != null) {
					values.add((T) value);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "DBUtil - unable to read " + tableName + "." + columnName, e);
		}
		return values;
	}

	/** Every row of the table; null when the read fails. */
	public static DataObject getAllRowsAsDo(String tableName) {
		try {
			return CommonUtil.getPersistenceLite().get(tableName, (Criteria) null);
		} catch (Exception e) {
			logger.log(Level.INFO, "DBUtil - unable to read " + tableName, e);
			return null;
		}
	}

	public static void deleteRows(Criteria criteria) {
		try {
			CommonUtil.getPersistenceLite().delete(criteria);
		} catch (Exception e) {
			logger.log(Level.INFO, "DBUtil - unable to delete rows for " + criteria, e);
		}
	}

	// ---------------------------------------------------------------- counts

	/** Number of rows of the table that match the criteria (all rows when it is null). */
	public static Long getCount(String tableName, Criteria criteria) {
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		if (criteria != null) {
			query.setCriteria(criteria);
		}
		return (long) getUnmodifiedQueryCount(query);
	}

	/** The first number a counting SQL returns; 0 when it fails. */
	public static int getCount(String countSQL) {
		try {
			return (int) querySingleNumber(countSQL);
		} catch (Exception e) {
			logger.log(Level.INFO, "DBUtil - unable to count with " + countSQL, e);
			return 0;
		}
	}

	/** Number of rows the query selects, counted around its SQL, with the query left as it is; 0 when it fails. */
	public static int getUnmodifiedQueryCount(SelectQuery query) {
		try {
			String sql = RelationalAPI.getInstance().getSelectSQL(query);
			return (int) querySingleNumber("SELECT COUNT(*) FROM (" + sql + ") COUNT_TABLE");
		} catch (Exception e) {
			logger.log(Level.INFO, "DBUtil - unable to count query rows", e);
			return 0;
		}
	}

	/** Number of rows the query returns when run, its range included; 0 when it fails. */
	public static int getQueryResultCount(SelectQuery query) {
		Connection connection = null;
		DataSet dataSet = null;
		int count = 0;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
			while (dataSet.next()) {
				count++;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "DBUtil - unable to run query", e);
		} finally {
			safeClose(connection, dataSet);
		}
		return count;
	}

	private static long querySingleNumber(String sql) throws Exception {
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.createStatement();
			resultSet = statement.executeQuery(sql);
			return resultSet.next() ? resultSet.getLong(1) : 0L;
		} finally {
			safeClose(resultSet, null, statement, null, connection);
		}
	}

	/** The next free value of a numeric column: one above the largest stored value. */
	public static synchronized Long getNextSequenceValue(Column column) throws Exception {
		return querySingleNumber("SELECT COALESCE(MAX(" + column.getColumnName() + "), 0) + 1 FROM " + column.getTableAlias());
	}

	// ---------------------------------------------------------------- raw SQL

	/** Value returned by executeQuery(sql, true) and executeUpdateQuery when the statement fails. */
	private static final int FAILED = -99;

	/** Runs one SQL statement; failures are thrown. */
	public static void executeQuery(String sql) throws Exception {
		Connection connection = null;
		Statement statement = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.createStatement();
			statement.execute(sql);
		} finally {
			safeClose(null, null, statement, null, connection);
		}
	}

	/**
	 * Runs one SQL statement and returns the number of rows it changed (0 for a statement that
	 * returns rows), or -99 when it fails.
	 */
	public static Integer executeQuery(String sql, Boolean returnCount) {
		Connection connection = null;
		Statement statement = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.createStatement();
			boolean hasResultSet = statement.execute(sql);
			return (hasResultSet || !Boolean.TRUE.equals(returnCount)) ? 0 : statement.getUpdateCount();
		} catch (Exception e) {
			logger.log(Level.INFO, "DBUtil - unable to execute " + sql, e);
			return FAILED;
		} finally {
			safeClose(null, null, statement, null, connection);
		}
	}

	/** Runs an update statement and returns the number of rows it changed, or -99 when it fails. */
	public static Integer executeUpdateQuery(String sql) {
		return executeQuery(sql, Boolean.TRUE);
	}

	/** The database the server runs on, as named in the persistence configuration: postgres, mysql or mssql. */
	public static String getDBServer() {
		return PersistenceInitializer.getConfigurationValue("DBName");
	}

	public static DBQueryBuilder getQueryBuilder() {
		DBQueryBuilder builder = queryBuilder;
		if (builder == null) {
			synchronized (DBUtil.class) {
				if (queryBuilder == null) {
					queryBuilder = "mysql".equalsIgnoreCase(getDBServer()) ? new MySQLQueryBuilder() : "mssql".equalsIgnoreCase(getDBServer()) ? new MsSQLQueryBuilder() : new PostgresQueryBuilder();
				}
				builder = queryBuilder;
			}
		}
		return builder;
	}

	/** A message for the user in place of a raw database error. */
	public static String getCustomDBErrorMessage(String errorMessage) {
		if (errorMessage == null || errorMessage.trim().isEmpty()) {
			return "Unable to update the database.";
		}
		String lower = errorMessage.toLowerCase(Locale.ENGLISH);
		if (lower.contains("no space left") || lower.contains("disk full") || lower.contains("could not extend file")) {
			return "Not enough disk space to update the database.";
		}
		if (lower.contains("connection") && (lower.contains("refused") || lower.contains("closed") || lower.contains("reset"))) {
			return "Unable to connect to the database.";
		}
		if (lower.contains("deadlock")) {
			return "The database was busy. The update will be retried.";
		}
		return "Unable to update the database: " + errorMessage.trim().split("\\R", 2)[0];
	}

	// ---------------------------------------------------------------- tables

	/** True when the schema defines the table but the database does not hold it. */
	public static boolean isMickeyTableMissing(String tableName) throws Exception {
		if (MetaDataUtil.getTableDefinitionByName(tableName) == null) {
			return false;
		}
		Connection connection = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
			return !dbAdapter.isTablePresentInDB(connection, null, tableName);
		} finally {
			safeClose(null, null, null, null, connection);
		}
	}

	public static void createTableIfMissing(String tableName) throws Exception {
		if (isMickeyTableMissing(tableName)) {
			RelationalAPI.getInstance().createTable(MetaDataUtil.getTableDefinitionByName(tableName), null);
			logger.log(Level.INFO, "DBUtil - created missing table " + tableName);
		}
	}

	public static boolean renameTable(String oldName, String newName) {
		String sql = "mysql".equalsIgnoreCase(getDBServer())
				? "RENAME TABLE " + oldName + " TO " + newName
				: "ALTER TABLE " + oldName + " RENAME TO " + newName;
		return executeQuery(sql, Boolean.FALSE) != FAILED;
	}

	// ---------------------------------------------------------------- archive tables (PostgreSQL DDL)

	/**
	 * A copy of the table's definition. With a new name, the copy, its columns, keys, indexes and
	 * generated-value generators are named after the new table; with a null name the copy keeps
	 * every name of the original.
	 */
	public static TableDefinition cloneTableDefiniton(String tableName, String newTableName, TableDefinition tableDefinition) {
		TableDefinition clone = (TableDefinition) tableDefinition.clone();
		if (newTableName == null) {
			return clone;
		}
		clone.setTableName(newTableName);
		for (ColumnDefinition column : clone.getColumnList()) {
			column.setTableName(newTableName);
			if (column.getUniqueValueGeneration() != null) {
				UniqueValueGeneration generation = new UniqueValueGeneration();
				generation.setGeneratorName(newTableName + "." + column.getColumnName());
				column.setUniqueValueGeneration(generation);
			}
		}
		PrimaryKeyDefinition primaryKey = tableDefinition.getPrimaryKey();
		if (primaryKey != null) {
			PrimaryKeyDefinition newPrimaryKey = new PrimaryKeyDefinition();
			newPrimaryKey.setName(getKeyName(tableName, newTableName, primaryKey.getName()));
			newPrimaryKey.setTableName(newTableName);
			for (String columnName : primaryKey.getColumnList()) {
				newPrimaryKey.addColumnName(columnName);
			}
			clone.setPrimaryKey(newPrimaryKey);
		}
		clone.getUniqueKeys().clear();
		for (UniqueKeyDefinition uniqueKey : tableDefinition.getUniqueKeys()) {
			UniqueKeyDefinition newUniqueKey = new UniqueKeyDefinition();
			newUniqueKey.setName(getKeyName(tableName, newTableName, uniqueKey.getName()));
			for (String columnName : uniqueKey.getColumns()) {
				newUniqueKey.addColumn(columnName);
			}
			clone.addUniqueKey(newUniqueKey);
		}
		clone.getIndexes().clear();
		for (IndexDefinition index : tableDefinition.getIndexes()) {
			IndexDefinition newIndex = new IndexDefinition();
			newIndex.setName(getKeyName(tableName, newTableName, index.getName()));
			for (String columnName : index.getColumns()) {
				newIndex.addColumn(columnName);
			}
			clone.addIndex(newIndex);
		}
		clone.getForeignKeyList().clear();
		for (ForeignKeyDefinition foreignKey : tableDefinition.getForeignKeyList()) {
			ForeignKeyDefinition newForeignKey = (ForeignKeyDefinition) foreignKey.clone();
			newForeignKey.setName(getKeyName(tableName, newTableName, foreignKey.getName()));
			newForeignKey.setSlaveTableName(newTableName);
			if (tableName.equalsIgnoreCase(foreignKey.getMasterTableName())) {
				newForeignKey.setMasterTableName(newTableName);
			}
			clone.addForeignKey(newForeignKey);
		}
		return clone;
	}

	/** Drops the named foreign keys of the table; true when every drop succeeded. */
	public static boolean dropForeignKeys(String tableName, List<ForeignKeyDefinition> foreignKeys) {
		boolean dropped = true;
		if (foreignKeys != null) {
			for (ForeignKeyDefinition foreignKey : foreignKeys) {
				dropped &= executeQuery("ALTER TABLE " + tableName + " DROP CONSTRAINT IF EXISTS " + foreignKey.getName(), Boolean.FALSE) != FAILED;
			}
		}
		return dropped;
	}

	/**
	 * Adds the foreign keys to the renamed (archive) table, each named after that table. A key
	 * that pointed at the original table itself points at the renamed table.
	 */
	public static boolean addForeignKeys(String tableName, List<ForeignKeyDefinition> foreignKeys) {
		boolean added = true;
		if (foreignKeys != null) {
			String originalTable = getOriginalTableName(tableName);
			for (ForeignKeyDefinition foreignKey : foreignKeys) {
				String masterTable = foreignKey.getMasterTableName();
				if (masterTable == null || masterTable.equalsIgnoreCase(originalTable)) {
					masterTable = tableName;
				}
				String onDelete;
				switch (foreignKey.getConstraints()) {
					case ForeignKeyDefinition.ON_DELETE_CASCADE:
						onDelete = " ON DELETE CASCADE";
						break;
					case ForeignKeyDefinition.ON_DELETE_SET_NULL:
						onDelete = " ON DELETE SET NULL";
						break;
					default:
						onDelete = " ON DELETE RESTRICT";
				}
				String sql = "ALTER TABLE " + tableName + " ADD CONSTRAINT " + getKeyName(originalTable, tableName, foreignKey.getName())
						+ " FOREIGN KEY (" + String.join(", ", foreignKey.getFkColumns()) + ") REFERENCES " + masterTable
						+ " (" + String.join(", ", foreignKey.getFkRefColumns()) + ")" + onDelete;
				added &= executeQuery(sql, Boolean.FALSE) != FAILED;
			}
		}
		return added;
	}

	/** Drops the named unique keys of the table; true when every drop succeeded. */
	public static boolean dropUniqueKeys(String tableName, List<UniqueKeyDefinition> uniqueKeys) {
		boolean dropped = true;
		if (uniqueKeys != null) {
			for (UniqueKeyDefinition uniqueKey : uniqueKeys) {
				dropped &= executeQuery("ALTER TABLE " + tableName + " DROP CONSTRAINT IF EXISTS " + uniqueKey.getName(), Boolean.FALSE) != FAILED;
			}
		}
		return dropped;
	}

	/** Adds the unique keys to the renamed (archive) table, each named after that table. */
	public static boolean addUniqueKeys(String tableName, List<UniqueKeyDefinition> uniqueKeys) {
		boolean added = true;
		if (uniqueKeys != null) {
			String originalTable = getOriginalTableName(tableName);
			for (UniqueKeyDefinition uniqueKey : uniqueKeys) {
				added &= executeQuery("ALTER TABLE " + tableName + " ADD CONSTRAINT " + getKeyName(originalTable, tableName, uniqueKey.getName())
						+ " UNIQUE (" + String.join(", ", uniqueKey.getColumns()) + ")", Boolean.FALSE) != FAILED;
			}
		}
		return added;
	}

	/** Drops the named indexes (of the table); true when every drop succeeded. */
	public static boolean dropIndexes(String tableName, List<IndexDefinition> indexes) {
		boolean dropped = true;
		if (indexes != null) {
			for (IndexDefinition index : indexes) {
				dropped &= executeQuery("DROP INDEX IF EXISTS " + index.getName(), Boolean.FALSE) != FAILED;
			}
		}
		return dropped;
	}

	/** Adds the indexes to the renamed (archive) table, each named after that table. */
	public static boolean addIndexes(String tableName, List<IndexDefinition> indexes) {
		boolean added = true;
		if (indexes != null) {
			String originalTable = getOriginalTableName(tableName);
			for (IndexDefinition index : indexes) {
				added &= executeQuery("CREATE INDEX " + getKeyName(originalTable, tableName, index.getName()) + " ON " + tableName
						+ " (" + String.join(", ", index.getColumns()) + ")", Boolean.FALSE) != FAILED;
			}
		}
		return added;
	}

	/**
	 * Gives the renamed (archive) table's generated columns generators of its own
	 * ("table.COLUMN" in SeqGenState), starting after the last value the original generator
	 * handed out, so archived and new rows never share a value.
	 */
	public static boolean renameUVHGenerators(String tableName, List<ColumnDefinition> columns) {
		if (columns == null) {
			return true;
		}
		String originalTable = getOriginalTableName(tableName);
		String sql = "INSERT INTO SeqGenState (SEQNAME, CURRENTBATCHEND) SELECT ?, CURRENTBATCHEND FROM SeqGenState WHERE SEQNAME = ?"
				+ " AND NOT EXISTS (SELECT 1 FROM SeqGenState WHERE SEQNAME = ?)";
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.prepareStatement(sql);
			for (ColumnDefinition column : columns) {
				if (column.getUniqueValueGeneration() == null) {
					continue;
				}
				String oldName = column.getUniqueValueGeneration().getGeneratorName();
				if (oldName == null) {
					oldName = originalTable + "." + column.getColumnName();
				}
				String newName = tableName + "." + column.getColumnName();
				statement.setString(1, newName);
				statement.setString(2, oldName);
				statement.setString(3, newName);
				statement.executeUpdate();
			}
			return true;
		} catch (Exception e) {
			logger.log(Level.INFO, "DBUtil - unable to rename the generators of " + tableName, e);
			return false;
		} finally {
			safeClose(null, null, statement, null, connection);
		}
	}

	/** Renames the table's primary key constraint from oldName to newName. */
	public static boolean modifyPKName(String tableName, PrimaryKeyDefinition primaryKey, String oldName, String newName) {
		if (primaryKey == null || oldName == null || oldName.equalsIgnoreCase(newName)) {
			return primaryKey != null;
		}
		return executeQuery("ALTER TABLE " + tableName + " RENAME CONSTRAINT " + oldName + " TO " + newName, Boolean.FALSE) != FAILED;
	}

	/**
	 * Checks that every constraint and index of the table carries the table's own name, as the
	 * archive steps leave them; names left from another table are logged. False when the table is
	 * not given or a name is left over.
	 */
	public static boolean validateTableKeys(String tableName) throws Exception {
		if (tableName == null) {
			return false;
		}
		String sql = "SELECT conname FROM pg_constraint WHERE conrelid = to_regclass(?) UNION SELECT indexname FROM pg_indexes WHERE lower(tablename) = lower(?)";
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		boolean valid = true;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.prepareStatement(sql);
			statement.setString(1, tableName.toLowerCase(Locale.ENGLISH));
			statement.setString(2, tableName);
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				String keyName = resultSet.getString(1);
				if (keyName != null && !keyName.toLowerCase(Locale.ENGLISH).startsWith(tableName.toLowerCase(Locale.ENGLISH))) {
					logger.log(Level.WARNING, "DBUtil - key " + keyName + " of table " + tableName + " is not named after the table");
					valid = false;
				}
			}
		} finally {
			safeClose(resultSet, null, statement, null, connection);
		}
		return valid;
	}

	/** The table an archive table (table_instance) was made from. */
	private static String getOriginalTableName(String archiveTableName) {
		int index = archiveTableName.lastIndexOf('_');
		return index > 0 ? archiveTableName.substring(0, index) : archiveTableName;
	}

	/** The key's name for the new table: the original table's name in it is swapped for the new one. */
	private static String getKeyName(String tableName, String newTableName, String keyName) {
		if (keyName == null) {
			return null;
		}
		if (tableName != null && keyName.toLowerCase(Locale.ENGLISH).startsWith(tableName.toLowerCase(Locale.ENGLISH))) {
			return newTableName + keyName.substring(tableName.length());
		}
		return newTableName + "_" + keyName;
	}

	/** An empty table with the columns of the given table, dropped by dropTable or deleteTempTables. */
	public static String createTempTable(String tableName) throws Exception {
		String tempTable = tableName + TEMP_TABLE_SUFFIX + TEMP_TABLE_COUNTER.incrementAndGet();
		executeQuery("CREATE TABLE " + tempTable + " AS SELECT * FROM " + tableName + " WHERE 1 = 0");
		TEMP_TABLES.add(tempTable);
		return tempTable;
	}

	public static void dropTable(String tableName) {
		if (executeQuery("DROP TABLE IF EXISTS " + tableName, Boolean.FALSE) != FAILED) {
			TEMP_TABLES.remove(tableName);
		}
	}

	public static void deleteTempTables() {
		for (String tempTable : new ArrayList<>(TEMP_TABLES)) {
			dropTable(tempTable);
		}
	}

	// ---------------------------------------------------------------- closing

	public static void safeClose(DataSet dataSet) {
		safeClose(null, dataSet, null, null, null);
	}

	public static void safeClose(Connection connection, DataSet dataSet) {
		safeClose(null, dataSet, null, null, connection);
	}

	/** Closes whatever is not null, in reverse order of opening; failures are only logged. */
	public static void safeClose(ResultSet resultSet, DataSet dataSet, Statement statement, Statement preparedStatement, Connection connection) {
		AutoCloseable[] closeables = {resultSet, statement, preparedStatement, connection};
		if (dataSet != null) {
			try {
				dataSet.close();
			} catch (Exception e) {
				logger.log(Level.FINE, "DBUtil - unable to close data set", e);
			}
		}
		for (AutoCloseable closeable : closeables) {
			if (closeable != null) {
				try {
					closeable.close();
				} catch (Exception e) {
					logger.log(Level.FINE, "DBUtil - unable to close " + closeable, e);
				}
			}
		}
	}
}
