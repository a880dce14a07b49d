package com.adventnet.sym.adsm.common.server.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

/** Filling the onclick script of a result view row from the row's values. */
class RVUtilTest {

	@Test
	void placeholderIsReplacedByRowValue() {
		HashMap row = new HashMap();
		row.put("GUID", "1a2b-3c4d");
		row.put("NAME", "O'Brien");

		// The filled script is stored back in the row under ONCLICK_SCRIPT; the method's return
		// value is not used.
		RVUtil.fillOnClickText("openObject('{GUID}','{NAME}')", row);

		// The apostrophe becomes \' so the single-quoted script argument stays closed.
		assertEquals("openObject('1a2b-3c4d','O\\'Brien')", row.get("ONCLICK_SCRIPT"));
	}
}
