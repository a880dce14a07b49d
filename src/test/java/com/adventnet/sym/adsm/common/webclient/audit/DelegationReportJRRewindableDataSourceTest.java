package com.adventnet.sym.adsm.common.webclient.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

import net.sf.jasperreports.engine.design.JRDesignField;

/** The delegation audit export's rows: an empty report has no row, a filled one each row once. */
class DelegationReportJRRewindableDataSourceTest {

	@Test
	void emptyRowListHasNoRow() throws Exception {
		DelegationReportJRRewindableDataSource source = new DelegationReportJRRewindableDataSource(new ArrayList(), "pdf");
		assertFalse(source.next());
	}

	@Test
	void eachRowIsReadOnceThenTheEnd() throws Exception {
		ArrayList rows = new ArrayList();
		for (String name : new String[] {"ann", "bob"}) {
			Hashtable row = new Hashtable();
			row.put("Technician", name);
			rows.add(row);
		}
		DelegationReportJRRewindableDataSource source = new DelegationReportJRRewindableDataSource(rows, "pdf");
		JRDesignField field = new JRDesignField();
		field.setName("Technician");
		assertTrue(source.next());
		assertEquals("ann", source.getFieldValue(field));
		assertTrue(source.next());
		assertEquals("bob", source.getFieldValue(field));
		assertFalse(source.next());
	}
}
