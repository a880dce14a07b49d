package com.adventnet.sym.adsm.adviewer.webclient;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/** Filling the object security report from its rows. */
class ObjectSecurityJRDataSourceTest {

	@Test
	void emptyRowListHasNoRecord() throws Exception {
		// With no rows, the first next() already reports the end instead of failing.
		ObjectSecurityJRDataSource source = new ObjectSecurityJRDataSource(new ArrayList(), new Hashtable<>(), "OBJECT_GUID", new Hashtable(), false, 1);
		assertFalse(source.next());
	}
}
