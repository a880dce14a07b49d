/*
 * Seeds one Office 365 report category with one subcategory, one report and a workflow mapping of
 * that report to subcategory 12, writing them straight to the store. It then asks CategoryHandler
 * for the category groups of 12 with the third argument true, and checks that no returned group
 * has the value 3.
 */
package com.adventnet.sym.adsm.common.server;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/** The report categories offered to pick from for an automation. */
class CategoryHandlerTest {

	/**
	 * Sets up the shared home once for the class, before the test gets its Persistence from
	 * CommonUtil.
	 */
	@BeforeAll
	static void home() {
		WebRequests.home();
	}

	@Test
	void skippingO365ReportsLeavesTheirGroupOut() throws Exception {
		Persistence store = CommonUtil.getPersistence();
		DataObject d = store.constructDataObject();
		Row category = new Row("ADSMReportCategory");
		category.set("REPORT_CATEGORY_ID", 14L);
		category.set("REPORT_CATEGORY_NAME", "Office 365 Reports");
		category.set("PRIORITY", 1);
		d.addRow(category);
		// The subcategory points at category 14 through PARENT_ID, and the report points at
		// subcategory 1401, so the rows form one chain from category to report.
		Row sub = new Row("ADSMSubCategory");
		sub.set("SUB_CATEGORY_ID", 1401L);
		sub.set("PARENT_ID", 14L);
		sub.set("SUB_CATEGORY_NAME", "Mailbox Reports");
		sub.set("PRIORITY", 1);
		d.addRow(sub);
		Row report = new Row("ADSMReports");
		report.set("REPORT_ID", 5001L);
		report.set("REPORT_NAME", "Inactive Mailboxes");
		report.set("SUB_CATEGORY_ID", 1401L);
		d.addRow(report);
		// Maps report 5001 to workflow subcategory 12, the same number passed as the first
		// argument below, so the report is in scope for that query.
		Row mapping = new Row("ADSMWorkFlowCategoryReports");
		mapping.set("REPORT_ID", 5001L);
		mapping.set("SUB_CATEGORY", 12);
		mapping.set("COMPONENT_ID", 1L);
		mapping.set("IS_DOMAIN_SPECIFIC_FIELD", Boolean.FALSE);
		d.addRow(mapping);
		store.add(d);

		JSONArray groups = CategoryHandler.getCategoriesJSON(12, null, true);
		for (int i = 0; i < groups.length(); i++) {
			// The whole array is passed as the failure message, so a failing run shows every group
			// that came back.
			assertNotEquals(3, groups.getJSONObject(i).getInt("value"), groups.toString());
		}
	}
}
