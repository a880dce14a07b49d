package com.adventnet.sym.adsm.common.webclient.reports;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** A report with no rows gives Jasper no row to read. */
class ObjectJRDataSourceTest {

	@Test
	void emptyReportHasNoRow() throws Exception {
		// An empty list must make the first next() return false instead of failing.
		assertFalse(new ObjectJRDataSource(new ArrayList()).next());
	}
}
