package com.adventnet.sym.adsm.common.webclient.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

class ADMPExternalHCMInputDataSourceTest {

	/**
	 * When the endpoints cannot be read while the stored records are being refreshed, the refresh
	 * reports failure and the records stored from the last read stay in the table.
	 */
	@Test
	void aFailedReadKeepsTheStoredRecords() throws Exception {
		WebRequests.home();
		Persistence store = CommonUtil.getPersistence();
		// The local table is per schedule, so 9101 here must equal the scheduleId set below.
		String table = ADMPExternalHCMInputDataSource.getLocalTableName(9101L);
		DataObject d = store.constructDataObject();
		Row stored = new Row(table);
		stored.set("EMPLOYEE_ID", "E1");
		d.addRow(stored);
		store.add(d);

		// The fields the refresh reads are set directly after construction.
		ADMPExternalHCMInputDataSource source = new ADMPExternalHCMInputDataSource(-1, null, null);
		source.scheduleId = 9101L;
		source.syncType = "all";
		// an endpoint whose configuration is not stored: reading it fails
		source.matchingAttribArr = new JSONArray().put(new JSONObject().put("webhookId", 9201L).put("paramId", 9301L)
				.put("webhookType", 0).put("matchingAttrName", "employeeID"));

		// False means the refresh failed. The count that follows shows the row stored from the
		// last read was not cleared.
		assertFalse(source.addCurrentRecordsToDB());
		assertEquals(1, store.get(table, (Criteria) null).size(table));
	}
}
