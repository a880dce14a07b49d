package com.calvodex.o365.server.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.redis.RedisManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Microsoft 365 server started on a copy of the shipped product home, its tables in a schema of this
 * class's own: the shipped data holds the build of conf/product.conf, so it runs past its version check,
 * its mail queue poll counts its table by SQL, and its bundled Redis (redis/bin/omp-redis-server.exe with
 * redis/conf/redis.conf) answers until the service stops. Needs PostgreSQL and redis-server (.ci/run).
 */
class O365ServiceStartTest {

	/** Held here: the log manager keeps loggers only weakly, and with it the handler added below. */
	private static final Logger LOG = Logger.getLogger("O365Logger");

	@TempDir
	Path dir;

	@Test
	void startsPastItsVersionCheckAndItsMailQueuePollReadsItsTable() throws Exception {
		Path home = com.adventnet.sym.adsm.common.webclient.WebRequests.shippedHome(dir.resolve("product"));
		System.setProperty("server.home", home.toString());
		System.setProperty("product.home", home.toString());
		// A schema of the class's own, cleaned on opening.
		System.setProperty("db.schema", "o365_service_start_test");
		System.setProperty("db.schema.clean", "true");
		// Persistence must be open before the service starts.
		PersistenceInitializer.initializeDB(home.resolve("conf").toString());
		List<String> log = Collections.synchronizedList(new ArrayList<>());
		// Collects the raw messages, unformatted, so the wait below matches the "{0}" pattern
		// text.
		LOG.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				log.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});

		O365Service service = new O365Service();
		try {
			service.start();
			// Logged once Redis answers and its pool is made (5 s after the start at the earliest, long after the
			// poll's first count); from then on nothing starts it again.
			for (long end = System.currentTimeMillis() + 60_000; !log.contains("redis server started:{0}") && System.currentTimeMillis() < end;) {
				Thread.sleep(200);
			}
			assertTrue(RedisManager.isProcessAlive());
			assertTrue(RedisManager.pingServer());
			DataObject mail = new WritableDataObject();
			Row row = new Row("O365MailQueue");
			row.set("SUBJECT", "Disk space low");
			mail.addRow(row);
			// The row is added through persistence and counted by SQL.
			CommonUtil.getPersistenceLite().add(mail);
			assertEquals(1L, DBUtil.getCount("O365MailQueue", null));
		} finally {
			// In the finally block, so the service and its Redis are stopped even when an
			// assertion fails.
			service.stop();
		}
		// Stopping the service ends the Redis process.
		assertFalse(RedisManager.isProcessAlive());
		assertTrue(log.contains("Going to update non completed jobs in DB."), String.join("\n", log));
		// The count query logged no failure.
		assertFalse(log.contains("DBUtil - unable to count query rows"), String.join("\n", log));
	}
}
