package com.adventnet.sym.adsm.common.webclient.reports;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import net.sf.jasperreports.engine.JRDataSource;

import org.junit.jupiter.api.Test;

/** A summary column with no rows gives an empty nested source instead of failing the report. */
class SummaryReportJRDataSourceTest {

	@Test
	void emptyColumnHasNoRow() throws Exception {
		ArrayList columns = new ArrayList();
		columns.add(new ArrayList());
		// One column, holding an empty row list.
		SummaryReportJRDataSource source = new SummaryReportJRDataSource(columns, 1, false);
		// The outer source has a row for its single column. The nested source for that empty
		// column must then report no row.
		assertTrue(source.next());
		JRDataSource column = (JRDataSource) source.getFieldValue(null);
		assertFalse(column.next());
	}
}
