package com.calvodex.ads.fw.ids.selfservice.passwordpolicy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.ids.selfservice.passwordpolicy.utils.PasswordPolicyUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a password policy as JSON: its ADSPasswordPolicy row (meta data) and its rules grouped by
 * rule category.
 */
public class PasswordPolicyController {

	/**
	 * The columns of an ADSPasswordPolicy row, each under its column name.
	 */
	public static JSONObject getPasswordPolicyMetaData(Row policyRow) {
		JSONObject metaData = new JSONObject();
		// Every column is copied, so a column added to ADSPasswordPolicy shows up here with no
		// change. A null value leaves its key out, because JSONObject.put removes a key given
		// null.
		for (String column : policyRow.getColumns()) {
			metaData.put(column, policyRow.get(column));
		}
		return metaData;
	}

	/**
	 * Stamps the policy as modified now by the current user (and as created, for a new policy),
	 * renames it when policyName is given, and returns its meta data.
	 */
	public static JSONObject updatePasswordPolicyMetaData(Long policyId, boolean isNewPolicy, String policyName) throws DataAccessException {
		DataObject dObj = CommonUtil.getPersistence().get("ADSPasswordPolicy", PasswordPolicyUtil.getPasswordPolicyCriteria(policyId));
		Row policyRow = dObj.getRow("ADSPasswordPolicy");
		Long userId = CommonUtil.getUserID();
		// One timestamp serves both stamps, so a new policy's creation and modification times are
		// equal.
		long now = System.currentTimeMillis();
		if (isNewPolicy) {
			policyRow.set("CREATED_BY_USER_ID", userId);
			policyRow.set("CREATION_TIME_IN_MILLIS", now);
		}
		policyRow.set("MODIFIED_BY_USER_ID", userId);
		policyRow.set("MODIFIED_TIME_IN_MILLIS", now);
		// A null name keeps the current name; an empty string would set an empty name.
		if (policyName != null) {
			policyRow.set("POLICY_NAME", policyName);
		}
		dObj.updateRow(policyRow);
		// Both steps are needed: updateRow only marks the row in dObj, and the persistence update
		// writes it.
		CommonUtil.getPersistence().update(dObj);
		return getPasswordPolicyMetaData(policyRow);
	}

	/**
	 * The rules of the policy, with the values it sets.
	 */
	public static JSONObject getPasswordPolicy(Long policyId) throws DataAccessException {
		DataObject dObj = CommonUtil.getPersistence().get(PasswordPolicyUtil.getPasswordPolicyQuery(policyId, true));
		return getPasswordPolicy(true, policyId, dObj);
	}

	/**
	 * Lists the rules held in dObj under RULES, grouped by RULE_CATEGORY_NAME, each with its
	 * RULE_ID, RULE_NAME, RULE_INPUT_TYPE and its allowed values (OPTIONS, when dObj holds
	 * ADSPasswordPolicyRuleVsValues rows). For a policy (isPolicy) each rule also gets IS_ENABLED,
	 * and VALUE and IS_MANDATORY from the policy's ADSPasswordPolicyVsRule row.
	 */
	public static JSONObject getPasswordPolicy(boolean isPolicy, long policyId, DataObject dObj) throws DataAccessException {
		JSONObject rules = new JSONObject();
		Iterator<?> ruleRows = dObj.getRows("ADSPasswordPolicyRules");
		while (ruleRows.hasNext()) {
			Row ruleRow = (Row) ruleRows.next();
			Object ruleId = ruleRow.get("RULE_ID");
			// A rule with no category mapping gets a null categoryId, so its name is null too and
			// it lands under the empty key.
			Object categoryId = dObj.getValue("ADSPasswordPolicyRuleVsCategory", "RULE_CATEGORY_ID",
					new Criteria(Column.getColumn("ADSPasswordPolicyRuleVsCategory", "RULE_ID"), ruleId, QueryConstants.EQUAL));
			String categoryName = (String) dObj.getValue("ADSPasswordPolicyRulesCategory", "RULE_CATEGORY_NAME",
					new Criteria(Column.getColumn("ADSPasswordPolicyRulesCategory", "RULE_CATEGORY_ID"), categoryId, QueryConstants.EQUAL));

			JSONObject rule = new JSONObject();
			rule.put("RULE_ID", String.valueOf(ruleId));
			rule.put("RULE_NAME", ruleRow.get("RULE_NAME"));
			rule.put("RULE_INPUT_TYPE", ruleRow.get("RULE_INPUT_TYPE"));

			JSONArray options = new JSONArray();
			Iterator<?> valueRows = dObj.getRows("ADSPasswordPolicyRuleVsValues",
					new Criteria(Column.getColumn("ADSPasswordPolicyRuleVsValues", "RULE_ID"), ruleId, QueryConstants.EQUAL));
			while (valueRows.hasNext()) {
				Row valueRow = (Row) valueRows.next();
				options.put(new JSONObject().put("RULE_VALUE", valueRow.get("RULE_VALUE"))
						.put("RULE_VALUE_DISPLAY_TEXT", valueRow.get("RULE_VALUE_DISPLAY_TEXT")));
			}
			// A rule with no value rows has no OPTIONS key at all, not an empty array.
			if (options.length() > 0) {
				rule.put("OPTIONS", options);
			}

			if (isPolicy) {
				// Matching POLICY_ID as well keeps another policy's mapping, if dObj holds one,
				// from enabling this rule.
				Criteria mappingCrit = new Criteria(Column.getColumn("ADSPasswordPolicyVsRule", "RULE_ID"), ruleId, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("ADSPasswordPolicyVsRule", "POLICY_ID"), policyId, QueryConstants.EQUAL));
				Row mappingRow = dObj.getRow("ADSPasswordPolicyVsRule", mappingCrit);
				// A rule is enabled only by having a mapping row; there is no separate flag.
				rule.put("IS_ENABLED", mappingRow != null);
				// A disabled rule carries no VALUE or IS_MANDATORY keys.
				if (mappingRow != null) {
					rule.put("VALUE", mappingRow.get("VALUE"));
					rule.put("IS_MANDATORY", mappingRow.get("IS_MANDATORY"));
				}
			}

			// A null category would make JSONObject.put throw, so uncategorised rules go under "".
			String category = categoryName != null ? categoryName : "";
			if (!rules.has(category)) {
				rules.put(category, new JSONArray());
			}
			rules.getJSONArray(category).put(rule);
		}
		JSONObject policy = new JSONObject().put("RULES", rules);
		// POLICY_ID is added only for a policy; with isPolicy false the JSON lists plain rule
		// definitions.
		if (isPolicy) {
			policy.put("POLICY_ID", String.valueOf(policyId));
		}
		return policy;
	}
}
