package com.adventnet.sym.adsm.common.webclient.formats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/**
 * Saving naming format rules through CustomizeFormatRule.
 */
class CustomizeFormatRuleTest {

	/** Editing a rule whose new condition cannot be built (no priority) must leave the stored conditions in place. */
	@Test
	void aFailedEditKeepsTheRuleConditions() throws Exception {
		WebRequests.home();
		Persistence store = CommonUtil.getPersistence();
		DataObject d = store.constructDataObject();
		// Seeds format 7001 with one rule and exactly one stored condition; that count is checked
		// at the end.
		Row format = new Row("ADSMCustomFormats");
		format.set("FORMAT_ID", 7001L);
		format.set("FORMAT_TYPE", "ADVANCED");
		d.addRow(format);
		Row rule = new Row("ADSMFormatRules");
		rule.set("FORMAT_ID", 7001L);
		rule.set("RULE_NAME", "Rule A");
		rule.set("DEFAULT_FORMAT", 5L);
		d.addRow(rule);
		Row condition = new Row("ADSMFormatRuleConditions");
		condition.set("CONDITION_ID", 8001L);
		condition.set("FORMAT_ID", 7001L);
		condition.set("MATCHING_CRITERIA", "all");
		condition.set("PRIORITY", 1L);
		condition.set("RESULTANT_FORMAT", 5L);
		d.addRow(condition);
		store.add(d);

		// The edited condition carries no priority, so building it fails. The save must not have
		// removed the stored condition before that failure.
		JSONObject edited = new JSONObject().put("ruleId", "7001").put("ruleName", "Rule A").put("defaultFormatId", "5")
				.put("conditions", new JSONArray().put(new JSONObject().put("formatId", "5").put("matchingCriteria", "all").put("crits", new JSONArray())));
		// Signed in with the naming formats action, so the request gets as far as updating the
		// conditions.
		WebRequests w = new WebRequests().signedIn(1L, "corp.local", AdminConfigConstants.NAMING_FORMATS_ACTION_ID).param("rule", edited.toString());
		new CustomizeFormatRule().saveFormatRule(w.request(), w.response());

		DataObject left = store.get("ADSMFormatRuleConditions",
				new Criteria(Column.getColumn("ADSMFormatRuleConditions", "FORMAT_ID"), 7001L, QueryConstants.EQUAL));
		// Only the seeded condition remains: it was not deleted, and no partial new condition was
		// added.
		assertEquals(1, left.size("ADSMFormatRuleConditions"));
	}
}
