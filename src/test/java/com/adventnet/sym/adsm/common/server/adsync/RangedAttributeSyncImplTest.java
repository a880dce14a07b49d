/*
 * Loads four group-member links and two delete-info rows into the store, runs
 * processMarkedAsDeletedRows on those two tables, then reads back every link left. The delete info
 * names exact pairs, so only 10-100 and 20-200 should go, while 10-200 and 20-100 stay.
 */
package com.adventnet.sym.adsm.common.server.adsync;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/** Member links removed at the end of a sync. */
class RangedAttributeSyncImplTest {

	@BeforeAll
	static void home() {
		WebRequests.home();
	}

	/**
	 * Builds a row for either table, since both use the same front-link and back-link column
	 * names.
	 */
	private static Row link(String table, Long front, Long back) {
		Row r = new Row(table);
		r.set("FRONTLINK_OBJECT_ID", front);
		r.set("BACKLINK_OBJECT_ID", back);
		return r;
	}

	@Test
	void eachGroupLosesOnlyTheMemberRemovedFromIt() throws Exception {
		Persistence store = CommonUtil.getPersistence();
		DataObject d = store.constructDataObject();
		// group 10 had members 100 and 200, group 20 had members 100 and 200
		d.addRow(link("ADSMGroupMemberLinks", 10L, 100L));
		d.addRow(link("ADSMGroupMemberLinks", 10L, 200L));
		d.addRow(link("ADSMGroupMemberLinks", 20L, 100L));
		d.addRow(link("ADSMGroupMemberLinks", 20L, 200L));
		// the sync removed 100 from group 10 and 200 from group 20
		d.addRow(link("ADSMLinkedAttributesDeleteInfo_1", 10L, 100L));
		d.addRow(link("ADSMLinkedAttributesDeleteInfo_1", 20L, 200L));
		store.add(d);

		// Both front ids (10, 20) and both back ids (100, 200) appear in the delete info, so
		// matching on one column alone would remove all four links; only matching the pair leaves
		// two.
		new RangedAttributeSyncImpl().processMarkedAsDeletedRows("ADSMLinkedAttributesDeleteInfo_1", "ADSMGroupMemberLinks", "FRONTLINK_OBJECT_ID", "BACKLINK_OBJECT_ID");

		SelectQueryImpl q = new SelectQueryImpl(Table.getTable("ADSMGroupMemberLinks"));
		q.addSelectColumn(Column.getColumn("ADSMGroupMemberLinks", "*"));
		List<String> left = new ArrayList<>();
		for (Iterator<?> it = store.get(q).getRows("ADSMGroupMemberLinks"); it.hasNext();) {
			Row r = (Row) it.next();
			left.add(r.get("FRONTLINK_OBJECT_ID") + "-" + r.get("BACKLINK_OBJECT_ID"));
		}
		// List equality is ordered, so this also relies on the order in which the store returns
		// the rows.
		assertEquals(List.of("10-200", "20-100"), left);
	}
}
