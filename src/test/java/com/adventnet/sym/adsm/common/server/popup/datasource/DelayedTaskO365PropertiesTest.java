package com.adventnet.sym.adsm.common.server.popup.datasource;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/** The inputs of a delayed Microsoft 365 task, read for its details popup. */
class DelayedTaskO365PropertiesTest {

	@BeforeAll
	static void home() {
		WebRequests.home();
	}

	@Test
	void taskWithOnlySingleValuedInputsKeepsThem() throws Exception {
		// The rows go into the same store that the popup data source reads.
		Persistence store = CommonUtil.getPersistence();
		DataObject d = store.constructDataObject();
		Row task = new Row("DelayedTasks");
		task.set("DELAYED_TASK_ID", 7701L);
		task.set("OBJECT_NAME", "ann");
		task.set("DOMAIN_NAME", "corp.local");
		d.addRow(task);
		Row input = new Row("DelayedTaskInputDetails");
		input.set("TASK_INPUT_ID", 7702L);
		// The shared ID 7701 ties the input row to its task.
		input.set("DELAYED_TASK_ID", 7701L);
		input.set("ATTRIB_NAME", "Department");
		input.set("VALUE", "Sales");
		// Only a single-valued input, the case this test covers.
		input.set("IS_MULTIPLE_VALUE", Boolean.FALSE);
		d.addRow(input);
		store.add(d);

		DataObject found = DelayedTaskDetailsDataSource.getO365PropertiesDO(true, 7701L);
		assertNotNull(found);
		// The value comes back from the input row as stored.
		assertEquals("Sales", found.getFirstRow("DelayedTaskInputDetails").get("VALUE"));
	}
}
