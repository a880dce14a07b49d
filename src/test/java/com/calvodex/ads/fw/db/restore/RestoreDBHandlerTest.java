package com.calvodex.ads.fw.db.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.db.backup.BackUpRestoreHandler;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A backup made by the product's backup (BackUpRestoreHandler.backupDB, which the backup task and the
 * backup screen run) restored by the restore command (RestoreDBHandler, the server stopped) into the
 * lasting store: a database of this class's own on the PostgreSQL of conf/database_params.conf, as the
 * backup dumps and the restore replaces a whole database.
 */
class RestoreDBHandlerTest {

	@TempDir
	Path home;

	/**
	 * Gives a copy of the shipped home whose database is a fresh restore_db_handler_test and whose
	 * shutdown port is free.
	 */
	private Path productHome() throws Exception {
		Path shipped = com.adventnet.sym.adsm.common.webclient.WebRequests.shippedHome(home).resolve("conf");
		Properties db = new Properties();
		try (java.io.Reader in = Files.newBufferedReader(shipped.resolve("database_params.conf"))) {
			db.load(in);
		}
		try (Connection c = DriverManager.getConnection(db.getProperty("url"), db.getProperty("username"), db.getProperty("password"));
				Statement st = c.createStatement()) {
			// Dropped and created anew so every run restores into an empty database.
			st.execute("DROP DATABASE IF EXISTS restore_db_handler_test");
			st.execute("CREATE DATABASE restore_db_handler_test");
		}
		Path params = home.resolve("conf/database_params.conf");
		Files.writeString(params, Files.readString(params).replace(db.getProperty("url"), db.getProperty("url").replaceFirst("/[^/]*$", "/restore_db_handler_test")));
		try (ServerSocket free = new ServerSocket(0)) {
			Path serverXml = home.resolve("conf/server.xml");
			// The copy takes a port that was free instead of 8005, so it does not collide with
			// another server on this machine.
			Files.writeString(serverXml, Files.readString(serverXml).replace("port=\"8005\"", "port=\"" + free.getLocalPort() + "\""));
		}
		// Points the in-process persistence at the copy; the restore process gets the same through
		// its -D flags.
		System.setProperty("server.home", home.toString());
		System.setProperty("product.home", home.toString());
		return Files.createDirectories(home.resolve("bin"));
	}

	private static void sessionExpiry(int minutes) throws Exception {
		UpdateQuery update = new UpdateQueryImpl("ADSProductSettings");
		update.setUpdateColumn("SESSION_EXPIRY_TIME", minutes);
		DataAccess.update(update);
	}

	private static Object storedSessionExpiry() throws Exception {
		return DataAccess.get("ADSProductSettings", (Criteria) null).getFirstRow("ADSProductSettings").get("SESSION_EXPIRY_TIME");
	}

	@Test
	void restoredBackupIsWhatTheNextStartSees() throws Exception {
		Path bin = productHome();
		PersistenceInitializer.initializeDB(null);
		// 45 is saved before the backup and 10 after it, so reading 45 after the restore shows the
		// backup replaced the later change.
		sessionExpiry(45);
		Path backups = Files.createDirectories(home.resolve("backup"));
		assertEquals(1, BackUpRestoreHandler.backupDB(backups.toString(), null));
		sessionExpiry(10);
		// The restore runs with the server stopped, so persistence is closed first.
		PersistenceInitializer.stopDB();
		File[] zip = backups.toFile().listFiles();
		assertEquals(1, zip.length);

		Process restore = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dproduct.home=" + home, "-Dserver.home=" + home,
				"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				RestoreDBHandler.class.getName(), zip[0].getPath(), "0")
				.directory(bin.toFile()).redirectErrorStream(true).redirectOutput(home.resolve("restore.log").toFile()).start();
		// destroyForcibly kills a restore still running after 120 seconds and does nothing to one
		// that has ended.
		boolean ended = restore.waitFor(120, TimeUnit.SECONDS);
		restore.destroyForcibly();
		assertTrue(ended);
		// On failure the restore log is shown.
		assertTrue(Files.readString(home.resolve("restore.log")).contains("Database restored."), Files.readString(home.resolve("restore.log")));

		PersistenceInitializer.initializeDB(null);
		try {
			assertEquals(45, ((Number) storedSessionExpiry()).intValue());
		} finally {
			PersistenceInitializer.stopDB();
		}
	}
}
