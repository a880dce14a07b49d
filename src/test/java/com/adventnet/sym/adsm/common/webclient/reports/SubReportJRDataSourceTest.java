package com.adventnet.sym.adsm.common.webclient.reports;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** A report whose rows are empty ends at once instead of failing on a row that is not there. */
class SubReportJRDataSourceTest {

	@Test
	void emptyDataHasNoRow() throws Exception {
		// Empty rows must make the first next() return false instead of reading a missing row.
		assertFalse(new SubReportJRDataSource(new ArrayList(), false, null).next());
	}
}
