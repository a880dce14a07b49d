package com.calvodex.ads.fw.globalsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.webclient.WebRequests;
import com.calvodex.ads.fw.common.util.CommonUtil;

/** Opening a subtab itself is recorded apart from a report of that subtab the user opened before. */
class GlobalSearchHandlerTest {

	@Test
	void subtabAccessDoesNotCountAsReportAccess() throws Exception {
		WebRequests.home();
		// This is a report access in the same subtab, one day old (86400000 ms), with REPORT_ID 5.
		Row report = new Row("ADSSearchHistory");
		report.set("USER_ID", 1L);
		report.set("MENU_NAME", "Reports");
		report.set("TAB_NAME", "User Reports");
		report.set("SUBTAB_NAME", "Logon Reports");
		report.set("REPORT_ID", "5");
		report.set("SEARCH_COUNT", 1L);
		report.set("SEARCH_COUNT_PER_DAY", 1.0);
		report.set("SEARCH_FREQUENCY", 90.0);
		report.set("LAST_ACCESSED_TIME", new Timestamp(System.currentTimeMillis() - 86400000L));
		DataObject dob = new WritableDataObject();
		dob.addRow(report);
		CommonUtil.getPersistence().add(dob);

		// The subtab access carries no REPORT_ID, so it must add a row of its own instead of
		// updating the report row.
		new GlobalSearchHandler().updateFavoritesSearch(new JSONObject().put("MENU_NAME", "Reports").put("TAB_NAME", "User Reports")
				.put("SUBTAB_NAME", "Logon Reports").put("ACCESSED_TIME_MILLIS", System.currentTimeMillis()), 1L);

		// Two rows are expected: the report row and the new subtab row. A count of 1 would mean
		// the report row was reused.
		assertEquals(2, CommonUtil.getPersistence().get("ADSSearchHistory", (com.adventnet.ds.query.Criteria) null).size("ADSSearchHistory"));
	}
}
