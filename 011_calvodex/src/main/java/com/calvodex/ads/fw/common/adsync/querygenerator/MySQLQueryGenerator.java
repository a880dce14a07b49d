/*
 * Builds a MySQL LOAD DATA LOCAL INFILE statement from a file path, a table name and optional
 * format clauses, and executes such a statement over a connection from DBHandler. The
 * seven-argument loadDataQuery delegates with a null charset, so both forms share one builder.
 * Null markers, escaping and the tab delimiter come from SQLGenerator unchanged.
 */
package com.calvodex.ads.fw.common.adsync.querygenerator;

import com.calvodex.ads.fw.common.db.DBHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * MySQLQueryGenerator builds and runs load data queries based on MySQL
 * 
 */
public class MySQLQueryGenerator extends SQLGenerator {

	private static final Logger LOGGER = Logger.getLogger(MySQLQueryGenerator.class.getName());

	/**
	 * Returns load data query
	 * @param targetTableName
	 * @param columnOrder
	 * @param filePath
	 * @param fieldTerminator
	 * @param lineTerminator
	 * @param encloseChar
	 * @param escapeChar
	 * @return
	 * @see com.calvodex.ads.fw.common.adsync.querygenerator.SQLGenerator#loadDataQuery(java.lang.String,
	 *      java.lang.String, java.lang.String, java.lang.String, java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	@Override
	public String loadDataQuery(String targetTableName, String columnOrder, String filePath, String fieldTerminator, String lineTerminator, String encloseChar, String escapeChar) throws SQLException {
		// A null charset makes the builder leave out the CHARACTER SET clause.
		return loadDataQuery(targetTableName, columnOrder, filePath, fieldTerminator, lineTerminator, encloseChar, escapeChar, null);
	}

		/**
	 * 
	 * @see com.calvodex.ads.fw.common.adsync.querygenerator.SQLGenerator#loadDataQuery(java.lang.String,
	 *      java.lang.String, java.lang.String, java.lang.String, java.lang.String,
	 *      java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public String loadDataQuery(String targetTableName, String columnOrder, String filePath, String fieldTerminator, String lineTerminator, String encloseChar, String escapeChar, String charset) throws SQLException {
		// if any column data is empty , MYSQL will insert default vaule like 0 for number and empty
		// stringfor staring.
		LOGGER.log(Level.INFO, "Entering query construction for file dump");
		
		// Clauses are appended in the order CHARACTER SET, fields terminated by, escaped by,
		// ENCLOSED BY, lines terminated by. A null argument leaves its clause out, and each value
		// is placed between single quotes exactly as given.
		StringBuilder loadDataBuffer = new StringBuilder();
		loadDataBuffer.append("load data local infile ") ;
		loadDataBuffer.append("'");
		
		loadDataBuffer.append(filePath);
		loadDataBuffer.append("'");
		loadDataBuffer.append(" into table ");
		loadDataBuffer.append(targetTableName);
		if (charset != null) {
			loadDataBuffer.append(" CHARACTER SET ").append(charset).append(" ");
		}

		if (fieldTerminator != null) {
			loadDataBuffer.append(" fields terminated by ");
			loadDataBuffer.append("'");
			loadDataBuffer.append(fieldTerminator);
			loadDataBuffer.append("'");
		}

		if (escapeChar != null) {
			loadDataBuffer.append(" escaped by ");
			loadDataBuffer.append("'");
			loadDataBuffer.append(escapeChar);
			loadDataBuffer.append("'");
		}
		if (encloseChar != null) {
			loadDataBuffer.append(" ENCLOSED BY ");
			loadDataBuffer.append("'");
			loadDataBuffer.append(encloseChar);
			loadDataBuffer.append("'");
		}
		if (lineTerminator != null) {
			loadDataBuffer.append(" lines terminated by ");
			loadDataBuffer.append("'");
			loadDataBuffer.append(lineTerminator);
			loadDataBuffer.append("'");
		}
		// Each comma-separated name is qualified with the table, so table T with columns "a,b"
		// yields (T.a,T.b); an empty columnOrder makes the first nextToken throw
		// NoSuchElementException.
		if (columnOrder != null) {
			loadDataBuffer.append(" (");

			StringTokenizer columns = new StringTokenizer(columnOrder, ",");
			loadDataBuffer.append(targetTableName).append(".").append(columns.nextToken());
			while (columns.hasMoreTokens()) {
				loadDataBuffer.append(",").append(targetTableName).append(".").append(
						columns.nextToken());
			}

			loadDataBuffer.append(")");
		}

		return loadDataBuffer.toString();
	}
	
	/**
	 * Executes the given load data query.
	 * 
	 * @throws Exception
	 */
	@Override
	public void dumpDatainTable(String sql, String filePath) throws Exception {
		// The connection and statement are closed by try-with-resources even when execute fails;
		// any failure is logged and rethrown as a new Exception that names only filePath and does
		// not carry the original cause.
		try {
			try (Connection connection = DBHandler.getRelationalAPI().getConnection()) {
				try (Statement statement = connection.createStatement()) {
					statement.execute(sql);
				}
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception occured with e : ", ex);
			throw new Exception("file dump failed for " + filePath);
		}
	}

}
