package com.adventnet.sym.adsm.common.webclient.delegation;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/** A report exported with no rows gives Jasper no row to read. */
class ReportJRDataSourceTest {

	@Test
	void emptyReportHasNoRow() throws Exception {
		// An empty row list must make next() return false at once, for both the plain and the
		// rewindable source.
		assertFalse(new ReportJRDataSource(new ArrayList(), new Hashtable()).next());
		assertFalse(new ReportJRRewindableDataSource(new ArrayList()).next());
	}
}
