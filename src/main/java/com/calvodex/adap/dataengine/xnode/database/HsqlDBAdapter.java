/*
 * Opens a file-backed HSQLDB database through one data source built from environment settings.
 * Connections are opened on demand, with a few retries when the database file lock cannot be
 * acquired. Plain and compacting shutdowns are each sent as SQL commands on a fresh connection,
 * which the try-with-resources blocks close.
 */
package com.calvodex.adap.dataengine.xnode.database;

import com.calvodex.adap.dataengine.xnode.bootstrap.Environment;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hsqldb.jdbc.JDBCDataSource;

public class HsqlDBAdapter implements DBAdapter {

	private static final String FILE_URL_PREFIX = "jdbc:hsqldb:file:";

	/**
	 * The URL is the file prefix, the database directory and the database name joined by
	 * separators with a trailing separator. It then adds options that turn off write delay, turn
	 * off shutdown when the last connection closes, and set the cached row count to 100.
	 */
	private String confDBUrl = FILE_URL_PREFIX + Environment.XNODE_DB_DIR.value()
			+ File.separator + Environment.XNODE_DB_STORE_DBNAME.value() + File.separator
			+ ";" + "hsqldb.write_delay=false;" + "shutdown=false;" + "cache_rows="
			+ 100 + "";
	private JDBCDataSource dataSource = new JDBCDataSource();

	private static final Logger LOGGER = LogManager.getLogger("XNode");

	public HsqlDBAdapter() {
		dataSource.setDatabase(confDBUrl);
	}

	@Override
	public boolean initialize() throws SQLException {
		return true;
	}

	@Override
	public boolean shutdown() throws SQLException {
		try (Connection con = dataSource.getConnection();) {
			try (Statement statement = con.createStatement();) {
				statement.execute("SHUTDOWN");
			}
		}
		return true;
	}

	@Override
	public boolean shutdownCompact() throws SQLException {
		try (Connection con = dataSource.getConnection();) {
			try (Statement statement = con.createStatement();) {
				statement.execute("SHUTDOWN COMPACT");
			}
		}
		return true;
	}

	@Override
	public Connection getConnection() throws SQLException {
		Connection connection = null;
		// Allows at most three attempts. Each lock failure lowers the count from 3 to 2, 1 and
		// then 0, and at 0 the exception is thrown. Any other SQLException is thrown at once.
		int retryLockErrCount = 3;
		boolean retry = false;
		// retry only while the failure is a database lock conflict
		do {
			try {
				connection = dataSource.getConnection();
			} catch (SQLException e) {
				LOGGER.info("EXCEPTION while connecting to database! Retrying " + retryLockErrCount + " more times!");
				e.printStackTrace();
				retryLockErrCount--;
				retry = e.getMessage().contains("Database lock acquisition failure") && retryLockErrCount > 0;
				if (!retry) {
					throw e;
				}
			}
		} while (retry);
		return connection;
	}

}
