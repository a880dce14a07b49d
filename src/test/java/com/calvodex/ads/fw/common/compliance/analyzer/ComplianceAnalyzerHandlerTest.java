package com.calvodex.ads.fw.common.compliance.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ComplianceAnalyzerHandlerTest {

	/**
	 * The arguments alternate between column name and value. An odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Row row(String table, Object... columnsAndValues) {
		Row row = new Row(table);
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		return row;
	}

	@Test
	void reportActListsItsReportGroups() throws Exception {
		// A report act with one report group holding one report, as getComplianceAnalyzerDataObject
		// loads it with the report data joined.
		DataObject policy = new WritableDataObject();
		// Act 7 belongs to policy 3. Its group row links it to component 70, and the name, group
		// and report rows all carry that same id.
		Row act = row("CompliancePolicyAct", "ACT_ID", 7L, "POLICY_ID", 3L);
		policy.addRow(act);
		policy.addRow(row("CompliancePolicyActToGroup", "ACT_ID", 7L, "COMPONENT_ID", 70L));
		policy.addRow(row("ADSModuleVsComponent", "COMPONENT_ID", 70L, "COMPONENT_NAME", "Password reports"));
		policy.addRow(row("ComplianceReportGroup", "COMPONENT_ID", 70L));
		policy.addRow(row("ComplianceReportDetails", "COMPONENT_ID", 70L, "REPORT_ID", 700L, "REPORT_NAME", "Users with password never expires"));
		// setReportActData fills this object in place by adding ACT_DATA.
		JSONObject actDetails = new JSONObject().put("ACT_ID", 7L);

		ComplianceAnalyzerHandler.setReportActData(actDetails, new ADSResourceBundle("none", Locale.ENGLISH, Locale.ENGLISH), policy, act);

		JSONArray groups = actDetails.getJSONObject("ACT_DATA").getJSONArray("REPORT_DATA");
		// Four rows carry component 70, yet they make up only one report group.
		assertEquals(1, groups.length());
		assertEquals(700L, groups.getJSONObject(0).getJSONArray("REPORT_LIST").getJSONObject(0).getLong("REPORT_ID"));
	}
}
