/*
 * Calls ChangeDBServer against PostgreSQL on localhost port 5432. The URL it builds must be one a
 * registered JDBC driver accepts, and createDB must create a database whose name contains a
 * hyphen. The second test reads the user name and password from product/conf/database_params.conf.
 * It uses its own connection to drop that database before and after createDB.
 */
package com.calvodex.ads.server.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The connection the database change tool opens to create a PostgreSQL database, and the database it
 * creates there (PostgreSQL of conf/database_params.conf).
 */
class ChangeDBServerTest {

	@Test
	void thePostgresUrlForCreatingADatabaseIsOneTheDriverTakes() throws Exception {
		String url = ChangeDBServer.getConnectionURL("postgres", "localhost", "5432", false, "", null);
		// DriverManager.getDriver throws SQLException when no registered driver accepts the URL,
		// so reaching this assert already shows a match.
		assertNotNull(DriverManager.getDriver(url));
	}

	@Test
	void aDatabaseNameWithAHyphenIsCreatedUnderThatName() throws Exception {
		Properties db = new Properties();
		try (Reader in = new FileReader("product/conf/database_params.conf")) {
			db.load(in);
		}
		String user = db.getProperty("username"), pword = db.getProperty("password");
		String url = ChangeDBServer.getConnectionURL("postgres", "localhost", "5432", false, "", null);
		try (Connection conn = DriverManager.getConnection(url, user, pword)) {
			// Dropping first means a database left from a previous run cannot make createDB fail;
			// the double quotes keep the hyphen inside the name.
			conn.createStatement().executeUpdate("DROP DATABASE IF EXISTS \"change-db-test\"");
			// createDB reports success with this exact text, not a boolean.
			assertEquals("Successfully Executed !!!", ChangeDBServer.createDB("postgres", "localhost", "5432", "change-db-test", false, "", user, pword, null));
			conn.createStatement().executeUpdate("DROP DATABASE \"change-db-test\"");
		}
	}
}
