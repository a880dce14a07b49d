/*
 * Holds one process-wide adapter, chosen when the class loads from the configured adapter name,
 * and routes service lifecycle calls to it. After stop or fail is called, a shared volatile flag
 * makes every later connection request log an error and return null without touching the adapter.
 */
package com.calvodex.adap.dataengine.xnode.database;

import com.calvodex.adap.dataengine.xnode.bootstrap.Environment;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DBManager {
	private static DBAdapter dbAdapter;
	private static volatile boolean isShuttingDown = false;

	private static final Logger LOGGER = LogManager.getLogger("XNode");

	static {
		try {
			// The name hsqldb is accepted in any letter case. Any other value, or a failure while
			// reading it, fails class initialisation, so no method here can run.
			if (Environment.XNODE_DB_STORE_DBADAPTER.value().equalsIgnoreCase("hsqldb")) {
				dbAdapter = new HsqlDBAdapter();
			} else {
				throw new Exception("DB Adapter '" + Environment.XNODE_DB_STORE_DBADAPTER.value() + "'not supported!");
			}
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static boolean start() throws SQLException {
		return dbAdapter.initialize();
	}

	public static boolean stop() throws SQLException {
		isShuttingDown = true;
		return dbAdapter.shutdown();
	}

	/**
	 * Does no work on the adapter; shutdown happens only through stop or fail.
	 */
	public static boolean close() throws SQLException {
		return true;
	}

	public static boolean fail() throws SQLException {
		isShuttingDown = true;
		return dbAdapter.shutdown();
	}

	public static void writeCompact() throws SQLException {
		// Compaction runs only for the HSQLDB adapter; for any other adapter this call does
		// nothing.
		if (dbAdapter instanceof HsqlDBAdapter) {
			dbAdapter.shutdownCompact();
		}
	}

	public static Connection getStoreConnection() throws SQLException {
		if (isShuttingDown) {
			LOGGER.error("EXCEPTION :: Requesting store connection after DB shutdown request!");
			return null;
		}
		return dbAdapter.getConnection();
	}
}
