package com.calvodex.ads.fw.incident.imworkflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Row;

/** A new link, with no link id yet, still joins the blocks it was drawn between. */
class IMDLinkTest {

	@Test
	void newLinkWithoutIdKeepsItsBlocks() throws Exception {
		IMDLink link = new IMDLink();
		// sourceId 1 and destinationId 2 are keys into the map passed to addRow, which resolves
		// them to block ids 11 and 12.
		link.init(new JSONObject().put("sourceId", 1).put("destinationId", 2).put("templateId", 7));
		Row row = link.addRow(7L, new JSONObject().put("1", 11L).put("2", 12L));
		assertEquals(11L, row.get("SRC_BLOCK_ID"));
		assertEquals(12L, row.get("DEST_BLOCK_ID"));
	}
}
