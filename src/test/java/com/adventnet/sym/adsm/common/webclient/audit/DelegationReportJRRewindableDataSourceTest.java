package com.adventnet.sym.adsm.common.webclient.audit;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** The delegation audit export's rows: an empty report has no row. */
class DelegationReportJRRewindableDataSourceTest {

	@Test
	void emptyRowListHasNoRow() throws Exception {
		DelegationReportJRRewindableDataSource source = new DelegationReportJRRewindableDataSource(new ArrayList(), "pdf");
		// With no rows, the first next() call must return false so the export has no rows.
		assertFalse(source.next());
	}
}
