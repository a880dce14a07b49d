package com.adventnet.sym.adsm.common.webclient.delegation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/** Mends 063 and 064: a report exported with no rows gives Jasper no row to read. */
class ReportJRDataSourceTest {

	@Test
	void emptyReportHasNoRow() throws Exception {
		assertFalse(new ReportJRDataSource(new ArrayList(), new Hashtable()).next());
		assertFalse(new ReportJRRewindableDataSource(new ArrayList()).next());
	}

	@Test
	void rowsAreStillReadInOrder() throws Exception {
		ArrayList rows = new ArrayList();
		for (String name : new String[] { "alice", "bob" }) {
			Hashtable row = new Hashtable();
			row.put("NAME", name);
			rows.add(row);
		}
		ReportJRRewindableDataSource source = new ReportJRRewindableDataSource(rows);
		net.sf.jasperreports.engine.design.JRDesignField field = new net.sf.jasperreports.engine.design.JRDesignField();
		field.setName("NAME");
		assertTrue(source.next());
		assertEquals("alice", source.getFieldValue(field));
		assertTrue(source.next());
		assertEquals("bob", source.getFieldValue(field));
		assertFalse(source.next());
	}
}
