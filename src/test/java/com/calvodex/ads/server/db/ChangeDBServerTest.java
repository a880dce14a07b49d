package com.calvodex.ads.server.db;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

/**
 * The connection the database change tool opens to create a PostgreSQL database.
 */
class ChangeDBServerTest {

	@Test
	void thePostgresUrlForCreatingADatabaseIsOneTheDriverTakes() throws Exception {
		// DriverManager.getDriver throws SQLException when no registered driver accepts the URL. A
		// bad URL fails here, not at the assertion.
		String url = ChangeDBServer.getConnectionURL("postgres", "localhost", "5432", false, "", null);
		assertNotNull(DriverManager.getDriver(url));
	}
}
