package com.calvodex.ads.fw.db.changedb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.webclient.WebRequests;
import com.calvodex.ads.fw.common.util.CommonUtil;

/**
 * The change of database without data migration (/RestAPI/ChangeDBAPI, operation configureDB, which
 * sends no IS_BUNDLED) makes a new PostgreSQL database and points the copied product home's
 * conf/database_params.conf at it, on persistence opened in a schema of this class's own. The test
 * drops that database before and after.
 */
class ChangeDBServletAPITest {

	@TempDir
	Path home;

	/**
	 * Read anew on each call, so after configureDB it shows the rewritten url.
	 */
	private Properties params() throws Exception {
		Properties db = new Properties();
		try (Reader in = Files.newBufferedReader(home.resolve("conf/database_params.conf"))) {
			db.load(in);
		}
		return db;
	}

	/**
	 * Connects with the product's own url and credentials, not to the database being dropped.
	 */
	private static void dropDatabase(Properties db) throws Exception {
		try (Connection c = DriverManager.getConnection(db.getProperty("url"), db.getProperty("username"), db.getProperty("password"));
				Statement st = c.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS change_db_api_test");
		}
	}

	@Test
	void configureDBPointsTheProductAtTheNewDatabase() throws Exception {
		WebRequests.shippedHome(home);
		// Read before the call, so the drop in finally uses the original url and credentials.
		Properties db = params();
		// Dropped first so a database left by an earlier run does not make the creation fail.
		dropDatabase(db);
		WebRequests.openStore(home, "change_db_api_test");
		try {
			WebRequests call = new WebRequests().signedIn(1L, "corp.local").param("operation", "configureDB").param("SERVER", "postgres")
					.param("HOST", "localhost").param("PORT", "5432").param("DOMAIN", "").param("USERNAME", db.getProperty("username")).param("PASSWORD", db.getProperty("password"))
					.param("PRODUCTS", new JSONArray().put(new JSONObject().put("ID", CommonUtil.getProductId()).put("NAME", "ADS").put("DB", "change_db_api_test").put("IS_ENABLED", true)).toString());
			ChangeDBServletAPI.getInstance().configureDB(call.request(), call.response());
			assertTrue(new JSONObject(call.text()).has("sSTATUS"), call.text());
			// The query string is cut off, so only host, port and database name are compared.
			assertEquals("jdbc:postgresql://localhost:5432/change_db_api_test", params().getProperty("url").replaceFirst("\\?.*", ""));
		} finally {
			// Persistence is stopped before the drop so its connections are closed.
			PersistenceInitializer.stopDB();
			dropDatabase(db);
		}
	}
}
