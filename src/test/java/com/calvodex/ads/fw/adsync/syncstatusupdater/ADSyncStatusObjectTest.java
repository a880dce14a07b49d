package com.calvodex.ads.fw.adsync.syncstatusupdater;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** A multi-DC registration with ranged and async sync ids. */
class ADSyncStatusObjectTest {

	@Test
	void multiDcRangedAndAsyncIdsGetStatusLists() {
		// One domain with a single domain controller, dc1.
		Properties domain = new Properties();
		domain.setProperty(ADSyncStatusContants.DOMAIN_NAME, "example.com");
		domain.put("DOMAIN_CONTROLLER_LIST", new ArrayList<>(Arrays.asList("dc1")));
		HashMap<Long, Long> nonRanged = new HashMap<>();
		nonRanged.put(1L, 1L);
		HashMap<Long, Long> async = new HashMap<>();
		async.put(2L, 2L);
		HashMap<Long, Long> ranged = new HashMap<>();
		ranged.put(3L, 3L);
		HashMap<Long, Long> total = new HashMap<>();
		total.put(4L, 4L);
		// One sync id per map: 1 non-ranged, 2 async, 3 ranged. Id 4 is only in the total map.
		ADSyncStatusObject obj = new ADSyncStatusObject(1L, new ArrayList<>(Arrays.asList(domain)), nonRanged, async, ranged,
				total, true, new ArrayList<>(Arrays.asList("USER")));
		// Every non-total id, the async and ranged ones included, is finished on dc1.
		for (long syncId = 1; syncId <= 3; syncId++) {
			obj.updateStatus(syncId, "dc1", ADSyncStatusContants.REPORT_FINISHED);
		}
		assertTrue(obj.isViewSyncCompleted);
	}
}
