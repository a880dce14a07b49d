package com.calvodex.ads.fw.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;

/**
 * The shipped secret keys (conf/data/ADSSecretKeys.xml) on a first start: the database sync log keeps its
 * index and events encrypted with DBSYNC_ENCRYPT_DECRYPT and reads them back. Needs PostgreSQL on
 * localhost (.ci/run); the tables go to a schema of this class's own.
 */
class SecretKeysTest {

	/**
	 * The test's own folder for the sync log, in place of the shipped one.
	 */
	@TempDir
	static Path log;

	@BeforeAll
	static void open() throws Exception {
		com.adventnet.sym.adsm.common.webclient.WebRequests.openStore(Path.of("product").toAbsolutePath(), "secret_keys_test");
	}

	@AfterAll
	static void close() throws Exception {
		PersistenceInitializer.stopDB();
	}

	@Test
	void theSyncLogIndexAndEventsAreWrittenEncryptedAndReadBack() throws Exception {
		// Fails unless the schema is fresh, so the keys and the sync row are the shipped ones.
		assertTrue(PersistenceInitializer.isColdStart());
		// the shipped log folder is relative to the server's bin/; this one is the test's own
		DataObject sync = DataAccess.get("ADSDBSynchronization", (Criteria) null);
		Row row = sync.getFirstRow("ADSDBSynchronization");
		row.set("LOG_FILE_PATH", log.toString());
		sync.updateRow(row);
		DataAccess.update(sync);

		// Runs after the update, so it uses the test's folder.
		DBSyncLogHandler.initializeFilePath();
		String index = Files.readAllLines(log.resolve("logIndex.dat")).get(0);
		// The first line of the index file is encrypted and decrypts to "0". The raw line is shown
		// on a failure.
		assertEquals("0", CipherUtil.decrypt(index, "DBSYNC_ENCRYPT_DECRYPT"), index);
		assertTrue(DBSyncLogHandler.addEvent(new JSONObject().put("ROWS", "[]")));
		// The event added above is the first one after index 0.
		assertEquals("[]", DBSyncLogHandler.getAllEventsAfter("0").getJSONObject(0).getString("ROWS"));
	}
}
