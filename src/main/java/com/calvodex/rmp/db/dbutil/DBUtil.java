package com.calvodex.rmp.db.dbutil;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.rmp.common.LogWriter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Database helpers of the backup and recovery modules: closing what a query opened, running a
 * query into a table model, and the per-domain / per-tenant and temporary copies of tables.
 */
public class DBUtil {

	/** A range that takes every row from the first (0 rows means "all the rest"). */
	public static final Range FULL_RANGE = new Range(0, 0);

	private static final String TEMP_SUFFIX = "_temp";

	// ---------------------------------------------------------------- closing

	public static void closeDataSet(DataSet dataSet) {
		if (dataSet != null) {
			try {
				dataSet.close();
			} catch (Exception e) {
				LogWriter.general.fine("DBUtil.closeDataSet " + e);
			}
		}
	}

	public static void closeDataSetAndConnection(DataSet dataSet, Connection connection) {
		closeDataSet(dataSet);
		close(connection);
	}

	public static void closeResultsetAndConnection(DataSet dataSet, Connection connection, Statement statement) {
		closeDataSet(dataSet);
		close(statement);
		close(connection);
	}

	public static void closeResultsetAndConnection(ResultSet resultSet, Connection connection, Statement statement) {
		close(resultSet);
		close(statement);
		close(connection);
	}

	private static void close(AutoCloseable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				LogWriter.general.fine("DBUtil.close " + e);
			}
		}
	}

	// ---------------------------------------------------------------- reading

	/** Runs the query through the table view manager and returns its rows as a table model. */
	public static CVTableModel getCVTableModel(SelectQuery query) throws Exception {
		CustomViewManager viewManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
		return (CVTableModel) viewManager.getData(new CustomViewRequest(query)).getModel();
	}

	/** Number of rows of the table held in the data object. */
	public static int getRowsCount(DataObject dataObject, String tableName) throws Exception {
		int count = 0;
		Iterator<?> rows = dataObject.getRows(tableName);
		while (rows.hasNext()) {
			rows.next();
			count++;
		}
		return count;
	}

	// ---------------------------------------------------------------- tables

	/** True when the database holds the table; false also when that cannot be checked (logged). */
	public static boolean isTableExists(String tableName) {
		Connection connection = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			return RelationalAPI.getInstance().getDBAdapter().isTablePresentInDB(connection, null, tableName);
		} catch (Exception e) {
			LogWriter.general.severe("DBUtil.isTableExists " + tableName + " : " + LogWriter.getStackTrace(e));
			return false;
		} finally {
			close(connection);
		}
	}

	/** The name of the temporary table that goes with the table. */
	public static String getTempTableName(String tableName) {
		return tableName + TEMP_SUFFIX;
	}

	/**
	 * Creates tableName + suffix with the whole definition of the table (columns, keys, indexes)
	 * and registers it, so it can be used like the table itself (one copy per domain or tenant).
	 */
	public static void createTableCopy(String tableName, String suffix) throws Exception {
		TableDefinition original = MetaDataUtil.getTableDefinitionByName(tableName);
		if (original == null) {
			throw new IllegalArgumentException("No table definition for " + tableName);
		}
		TableDefinition copy = (TableDefinition) original.clone();
		copy.setTableName(tableName + suffix);
		if (original.getPrimaryKey() != null) {
			// The clone shares the original's key definition, so the copy gets a key of its own.
			PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
			pk.setTableName(tableName + suffix);
			pk.setName(tableName + suffix + "_PK");
			for (String pkColumn : original.getPrimaryKey().getColumnList()) {
				pk.addColumnName(pkColumn);
			}
			copy.setPrimaryKey(pk);
		}
		DataAccess.createTable(original.getModuleName(), copy);
	}

	/**
	 * Creates tableName + suffix with only the given columns of the table. withPrimaryKey keeps
	 * the table's primary key (when all its columns are among them); register adds the new table to
	 * the schema, else it is a plain table for bulk loads that only SQL reaches.
	 */
	public static void createTable(String tableName, String suffix, List<String> columns, boolean withPrimaryKey, boolean register) throws Exception {
		TableDefinition original = MetaDataUtil.getTableDefinitionByName(tableName);
		if (original == null) {
			throw new IllegalArgumentException("No table definition for " + tableName);
		}
		TableDefinition table = new TableDefinition();
		table.setTableName(tableName + suffix);
		table.setModuleName(original.getModuleName());
		for (String column : columns) {
			ColumnDefinition columnDefinition = original.getColumnDefinitionByName(column);
			if (columnDefinition == null) {
				throw new IllegalArgumentException("No column " + column + " in " + tableName);
			}
			table.addColumnDefinition((ColumnDefinition) columnDefinition.clone());
		}
		PrimaryKeyDefinition originalPk = original.getPrimaryKey();
		if (withPrimaryKey && originalPk != null && columns.containsAll(originalPk.getColumnList())) {
			PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
			pk.setName(tableName + suffix + "_PK");
			pk.setTableName(tableName + suffix);
			for (String pkColumn : originalPk.getColumnList()) {
				pk.addColumnName(pkColumn);
			}
			table.setPrimaryKey(pk);
		}
		if (isTableExists(tableName + suffix)) {
			dropTable(tableName + suffix);
		}
		if (register) {
			DataAccess.createTable(original.getModuleName(), table);
		} else {
			execute(RelationalAPI.getInstance().getCreateTableSQL(table));
		}
	}

	/**
	 * Copies the given columns from the temporary table into the table, row by row on the table's
	 * primary key (which the temporary table must hold too).
	 */
	public static void updateDB(String tableName, String tempTableName, List<String> columns) throws Exception {
		TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
		List<String> pkColumns = (definition == null || definition.getPrimaryKey() == null) ? new ArrayList<String>() : definition.getPrimaryKey().getColumnList();
		if (pkColumns.isEmpty()) {
			throw new IllegalArgumentException("No primary key for " + tableName);
		}
		boolean mssql = "mssql".equalsIgnoreCase(RelationalAPI.getInstance().getDBAdapter().getDBType());
		StringBuilder sql = new StringBuilder("UPDATE ").append(mssql ? "T" : tableName).append(" SET ");
		for (int i = 0; i < columns.size(); i++) {
			if (i > 0) {
				sql.append(", ");
			}
			sql.append(columns.get(i)).append(" = S.").append(columns.get(i));
		}
		if (mssql) {
			sql.append(" FROM ").append(tableName).append(" T INNER JOIN ").append(tempTableName).append(" S ON ");
		} else {
			sql.append(" FROM ").append(tempTableName).append(" S WHERE ");
		}
		for (int i = 0; i < pkColumns.size(); i++) {
			if (i > 0) {
				sql.append(" AND ");
			}
			sql.append(mssql ? "T" : tableName).append('.').append(pkColumns.get(i)).append(" = S.").append(pkColumns.get(i));
		}
		execute(sql.toString());
	}

	public static void dropTable(String tableName) throws Exception {
		execute("DROP TABLE " + tableName);
	}

	/** Drops the temporary table when it is there. */
	public static void dropTempTable(String tempTableName) throws Exception {
		if (isTableExists(tempTableName)) {
			dropTable(tempTableName);
		}
	}

	private static void execute(String sql) throws Exception {
		Connection connection = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			RelationalAPI.getInstance().execute(connection, sql);
		} finally {
			close(connection);
		}
	}
}
