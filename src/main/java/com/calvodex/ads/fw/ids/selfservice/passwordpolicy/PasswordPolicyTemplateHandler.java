/*
 * Serves password policy templates: a paged, sorted and searchable list, bulk deletion with
 * dictionary cleanup, reset of the standard default policy from a JSON template file, the HIBP
 * on/off switch, and per-locale rule display texts. All state lives in the persistence tables, the
 * IS_HIBP_ENABLED product parameter and the template file; the class itself holds none. The
 * display-text customised flag links the display-text methods: editCustomDisplayText sets it,
 * resetToDefaultPolicyTemplate clears it, and getDisplayText reads it to choose between stored
 * texts and localized defaults. Adapters resolved through ObjectFactory supply delegation
 * criteria, allowed actions and the dictionary file directory.
 */
package com.calvodex.ads.fw.ids.selfservice.passwordpolicy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.adapter.PasswordPolicyAdapter;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIException;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIPayload;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIResource;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.file.FileAdapter;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.ids.selfservice.passwordpolicy.dictionary.PasswordPolicyDictAdapter;
import com.calvodex.ads.fw.ids.selfservice.passwordpolicy.dictionary.PasswordPolicyDictHandler;
import com.calvodex.ads.fw.ids.selfservice.passwordpolicy.utils.PasswordPolicyUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static methods; every call reads and writes the persistence layer directly,
 * so callers need no setup or call order.
 */
public class PasswordPolicyTemplateHandler {
	private static final Logger LOGGER = Logger.getLogger(PasswordPolicyTemplateHandler.class.getName());

	/**
	 * Get all password policy template details along with meta data
	 */
	public static JSONAPIPayload getAllPasswordPolicyTemplates(int pageSize, int pageNumber, JSONObject search)
			throws Exception {
		List<JSONAPIResource> templateResourcesData = new ArrayList<>();
		JSONObject meta = new JSONObject();

		// Criteria are layered in order: the optional name search first, then the adapter's
		// delegation restriction is ANDed onto it.
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSPasswordPolicy"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		// The client's sort key goes through getSortDetails, so only mapped column names ever
		// reach the SortColumn.
		JSONObject sortDetails = getSortDetails(search);
		query.addSortColumn(new SortColumn(
				new Column("ADSPasswordPolicy", sortDetails.getString("SORT_BY")),
				sortDetails.getBoolean("IS_ASCENDING")));

		// The name filter applies only when the search object carries POLICY_NAME; the value 12 is
		// handed to the util as given.
		if (search != null && search.has("POLICY_NAME")) {
			query.setCriteria(PasswordPolicyUtil
					.getPolicyNameCriteria(search.getString("POLICY_NAME"), 12));
		}
		// The same adapter instance supplies the delegation criteria here and the ALLOWED_ACTIONS
		// for the response meta at the end.
		PasswordPolicyAdapter impl = (PasswordPolicyAdapter) ObjectFactory.getInstance().getImpl("PPE_IMPL_CLASS");
		Criteria delegatedTemplates = impl.getDelegatedPolicyTemplateIds();
		Criteria existingCriteria = query.getCriteria();
		// A null from the adapter leaves the query unrestricted; otherwise it is ANDed with any
		// name criteria so both limits apply.
		if (delegatedTemplates != null) {
			query.setCriteria(existingCriteria != null ? existingCriteria.and(delegatedTemplates) : delegatedTemplates);
		}
		// The count is taken before the range is set, so TOTAL covers every matching row, not just
		// one page. With pageSize zero or less no range is set, all rows come back, and meta stays
		// empty so TOTAL becomes 0.
		if (pageSize > 0) {
			Integer totalCount = (int) DBUtilHandler.getTotalCount(query);
			JSONAPIUtil.getPaginationMeta(meta, pageNumber, pageSize, totalCount);
			Range range = DBUtil.constructRange(pageNumber, pageSize);
			query.setRange(range);
		}

		DataObject dObj = CommonUtil.getPersistenceLite().get(query);

		Iterator<Row> itr = dObj.getRows("ADSPasswordPolicy");
		while (itr.hasNext()) {
			// Each row becomes controller metadata wrapped as a password-policy-configuration
			// resource whose id is POLICY_ID as a string.
			JSONObject policy = PasswordPolicyController.getPasswordPolicyMetaData(itr.next());

			JSONAPIResource templateResource = new JSONAPIResource(Long.toString(policy.getLong("POLICY_ID")),
					"password-policy-configuration", policy);
			templateResourcesData.add(templateResource);
		}

		// Only TOTAL is carried from the pagination meta into the response meta, next to the
		// adapter's ALLOWED_ACTIONS.
		JSONObject metaObj = new JSONObject().put("TOTAL", meta.optInt("TOTAL", 0));
		JSONObject allowedActions = impl.getAllowedActions();
		metaObj.put("ALLOWED_ACTIONS", allowedActions);
		return new JSONAPIPayload.Builder().setData(templateResourcesData).setMeta(metaObj).build();
	}

	/*
		Delete custom password policies in bulk. If any of the policy id belongs to default policy, exception will be thrown.
		Delete dictionary files associated with each policy before deleting policies.
		Delete dictionary parameters associated with each policy before deleting policies.
	*/
	public static void deletePasswordPolicyInBulk(JSONArray policyIds) throws DataAccessException {
		// The converted array feeds all three criteria below, so the default check, the cleanup
		// and the delete see the same ids.
		Long[] policyIdArr = JSONUtil.toLongArray(policyIds);

		// Check if any of the policy id belongs to default policy
		Criteria defaultCheckCrit = new Criteria(
									Column.getColumn("ADSPasswordPolicy", "POLICY_ID"), policyIdArr, 8)
									.and(new Criteria(Column.getColumn("ADSPasswordPolicy", "IS_DEFAULT_POLICY"), true, 0));

		// The whole call is refused before anything is removed: with ids [5, 9] where 9 is a
		// default policy, the count is 1, the exception is thrown and policy 5 also stays.
		if(DBUtil.getCount("ADSPasswordPolicy", defaultCheckCrit) > 0L){
			throw new JSONAPIException("ads.config.pwd_policy_enforcer.default_policy_cannot_be_deleted");
		}

		// Delete dictionary files and parameters before deleting policies (only for non-default policies)
		try {
			// Cleanup is best effort; if the adapters cannot be resolved or the parameter delete
			// fails, the error is logged and the policy rows are still deleted below.
			PasswordPolicyDictAdapter ppeDictImpl = (PasswordPolicyDictAdapter)
					ObjectFactory.getInstance().getImpl("PPE_DICTIONARY_IMPL_CLASS");
			FileAdapter fileAdapter = ObjectFactory.getInstance().getFileAdapter();

			// Delete dictionary files for each policy
			for(long policyId : policyIdArr) {
				// A try per id lets one failed file deletion leave the other policies' files to be
				// deleted.
				try {
					fileAdapter.deleteCommonFilesWithPrefix(
							ppeDictImpl.getFileDirectoryPath(),
							PasswordPolicyDictHandler.getDictionaryFilePrefix(policyId)
					);
				} catch(Exception e) {
					LOGGER.log(Level.WARNING,
							"PasswordPolicyTemplateHandler :: deletePasswordPolicyInBulk : file cleanup error for policyId "
									+ policyId, e);
				}
			}

			// Bulk delete dictionary parameters for all policy IDs
			Criteria paramCrit = new Criteria(
					Column.getColumn("ADSPasswordPolicyParams", "POLICY_ID"),
					policyIdArr, 8
			);
			// One delete removes the parameter rows of every id; it shares the outer try, so an
			// adapter lookup failure skips this step too.
			CommonUtil.getPersistence().delete(paramCrit);

		} catch(Exception e) {
			LOGGER.log(Level.WARNING,
					"PasswordPolicyTemplateHandler :: deletePasswordPolicyInBulk : failed to initialize dict cleanup", e);
		}

		// The final delete adds IS_DEFAULT_POLICY false as its own condition, so default rows are
		// excluded here independently of the earlier check.
		Criteria criteria = new Criteria(Column.getColumn("ADSPasswordPolicy", "POLICY_ID"),
				policyIdArr, 8);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSPasswordPolicy", "IS_DEFAULT_POLICY"),
				false, 0));
		CommonUtil.getPersistence().delete(criteria);
	}

	/**
	 * The flag is read through PasswordPolicyUtil on each call and returned under IS_HIBP_ENABLED.
	 */
	public static JSONObject getHIBPSettings() {
		return new JSONObject()
				.put("IS_HIBP_ENABLED", PasswordPolicyUtil.isHIBPEnabled());
	}

	/**
	 * On disable, HIBP rule mappings are removed from every policy before the flag is written;
	 * that removal logs its own errors, so the flag is set even if it failed. Enabling only sets
	 * the flag and adds no rule mapping back.
	 */
	public static void integrateHIBP(boolean integrateHIBP) {
		if (!integrateHIBP) {
			removeCheckHIBPRuleFromTemplates();
		}
		CommonUtil.setProductParamValue("IS_HIBP_ENABLED", String.valueOf(integrateHIBP));
	}

	/**
	 * Resets password policy template to default and removes all the mappings
	 * that don't exist in default policy template.
	 */
	public static JSONObject resetToDefaultPolicyTemplate(Long policyId) throws Exception {
		String policyName = PasswordPolicyUtil.getPasswordPolicyName(policyId);
		// Only the standard default policy passes; any other policy id gets invalid_action.
		if (!policyName.equals("ads.config.pwd_policy_enforcer.default_standard_policy")) {
			throw new JSONAPIException("ads.config.pwd_policy_enforcer.invalid_action");
		}
		// The template JSON is keyed by rule name and is consumed while matching: each matched key
		// is removed, so after the loop only rules the policy lacked remain.
		JSONObject policyTemplate = PasswordPolicyTemplateHandler.getDefaultPolicyTemplate(policyId);
		// Rule names map to RULE_IDs, needed to create mapping rows for the leftover template
		// rules.
		HashMap<String, Long> ruleNameVsId = PasswordPolicyUtil.getRuleNameVsIDMap();
		DataObject rulesDObj = CommonUtil.getPersistence().get(PasswordPolicyUtil.getRulesVsPolicyRuleQuery(policyId));
		ArrayList<Long> deleteRowList = new ArrayList<>();
		ArrayList<Long> ruleMappingIds = new ArrayList<Long>();
		Iterator<Row> itr = rulesDObj.getRows("ADSPasswordPolicyVsRule");
		while (itr.hasNext()) {
			Row row = itr.next();
			// The rule name is read from the ADSPasswordPolicyRules rows carried in the same
			// DataObject, matched by this mapping's RULE_ID.
			String ruleName = (String) rulesDObj.getValue("ADSPasswordPolicyRules", "RULE_NAME",
					new Criteria(Column.getColumn("ADSPasswordPolicyRules", "RULE_ID"), row.get("RULE_ID"), 0));
			// For a rule in the template, VALUE and IS_MANDATORY are overwritten (IS_MANDATORY
			// defaults to "false") and the mapping id is kept so its custom display texts get
			// cleared. Example: policy rules A, B and template rules A, C give A updated, B
			// deleted, C added.
			if (policyTemplate.has(ruleName)) {
				JSONObject ruleObj = policyTemplate.optJSONObject(ruleName);
				row.set("VALUE", ruleObj.optString("VALUE"));
				row.set("IS_MANDATORY", ruleObj.optString("IS_MANDATORY", "false"));
				rulesDObj.updateRow(row);
				policyTemplate.remove(ruleName);
				ruleMappingIds.add((Long) row.get("RULE_MAPPING_ID"));
			} else {
				// A mapping whose rule is absent from the template is queued for deletion.
				deleteRowList.add((Long) row.get("RULE_MAPPING_ID"));
			}
		}
		rulesDObj.deleteRows("ADSPasswordPolicyVsRule", new Criteria(
				Column.getColumn("ADSPasswordPolicyVsRule", "RULE_MAPPING_ID"), deleteRowList.toArray(), 8));
		// Keys still left are template rules the policy had no mapping for; each becomes a new
		// mapping row.
		for (String ruleName : policyTemplate.keySet()) {
			Row row = new Row("ADSPasswordPolicyVsRule");
			JSONObject ruleObj = policyTemplate.optJSONObject(ruleName);
			row.set("POLICY_ID", policyId);
			row.set("RULE_ID", ruleNameVsId.get(ruleName));
			row.set("VALUE", ruleObj.optString("VALUE"));
			row.set("IS_MANDATORY", ruleObj.optString("IS_MANDATORY", "false"));
			rulesDObj.addRow(row);
		}
		// One update persists the changed, deleted and added rows together.
		CommonUtil.getPersistence().update(rulesDObj);
		// Custom texts are deleted only for the kept mappings, and the delete is skipped when none
		// were kept.
		if(!ruleMappingIds.isEmpty()) {
			resetToDefaultDisplayText(ruleMappingIds);
		}
		// Clearing the flag makes getDisplayText return the localized defaults for this policy.
		PasswordPolicyUtil.setDisplayTextCustomised(policyId, false);

		// Clean up dictionary files and parameters for this policy
		PasswordPolicyDictHandler.removeDictionaryParam(policyId);
		// Unlike the bulk delete, this dictionary cleanup is not wrapped, so a failure here
		// propagates after the rule changes are already saved.
		PasswordPolicyDictAdapter ppeDictImpl = (PasswordPolicyDictAdapter)
				ObjectFactory.getInstance().getImpl("PPE_DICTIONARY_IMPL_CLASS");
		ObjectFactory.getInstance().getFileAdapter().deleteCommonFilesWithPrefix(
				ppeDictImpl.getFileDirectoryPath(),
				PasswordPolicyDictHandler.getDictionaryFilePrefix(policyId)
		);

		// The response merges the refreshed metadata with the full policy read back from the
		// controller.
		JSONObject passwordPolicyMetaData = PasswordPolicyController.updatePasswordPolicyMetaData(policyId, false, null);
		return JSONUtil.mergeJSON(passwordPolicyMetaData, PasswordPolicyController.getPasswordPolicy(policyId), false);
	}

	/**
	 * Removes the custom display-text rows of the given mapping ids for every locale at once.
	 */
	public static void resetToDefaultDisplayText(ArrayList<Long> ruleMappingIds) throws DataAccessException {
		Criteria criteria = new Criteria(
				Column.getColumn("ADSPasswordPolicyRuleDisplayText", "RULE_MAPPING_ID"),
				ruleMappingIds, 8);
		CommonUtil.getPersistence().delete(criteria);
	}

	/**
	 * Fetches the default template based on policy id
	 */
	public static JSONObject getDefaultPolicyTemplate(Long policyId) throws Exception {
		// A null name raises not_default_policy_err_text; any other name is used as the key into
		// the template file.
		String policyName = PasswordPolicyUtil.getPasswordPolicyName(policyId);
		if(policyName == null) { // Policy is not default
			throw new JSONAPIException("ads.config.pwd_policy_enforcer.not_default_policy_err_text");
		}
		return getDefaultPolicyTemplate(policyName);
	}

	public static JSONObject getDefaultPolicyTemplate(String policyName) throws Exception {
		// optJSONObject gives null when the file holds no entry for the name, so such a policy
		// yields null rather than an exception.
		return getAllDefaultPolicyTemplates().optJSONObject(policyName);
	}

	public static JSONObject getAllDefaultPolicyTemplates() throws Exception {
		// The path is built from the server.home system property, and the file is read and parsed
		// again on every call, with no caching.
		String filePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "adsf"
				+ File.separator + "common" + File.separator + "ids" + File.separator + "selfservice" + File.separator
				+ "passwordpolicy" + File.separator + "PPEDefaultTemplates.json";
		return PasswordPolicyUtil.parseJSON(filePath);
	}

	public static JSONObject getStandardPasswordPolicyTemplate() throws Exception {
		// Built from the rule-category query with rule values instead of a stored policy row.
		DataObject dObj = CommonUtil.getPersistence().get(PasswordPolicyUtil.getRulesVsCategoryQueryWithRuleValues(true));
		return PasswordPolicyController.getPasswordPolicy(false, 0L, dObj);
	}

	/**
	 * Returns value/text pairs with the standard default policy first and the rest in DataObject
	 * order; a DataAccessException is logged and the array built so far is returned.
	 */
	public static JSONArray getPasswordPolicyTemplateList() {
		JSONArray templates = new JSONArray();
		try {
			SelectQuery pwdPolicyQuery = new SelectQueryImpl(Table.getTable("ADSPasswordPolicy"));
			pwdPolicyQuery.addSelectColumn(Column.getColumn("ADSPasswordPolicy", "POLICY_ID"));
			pwdPolicyQuery.addSelectColumn(Column.getColumn("ADSPasswordPolicy", "POLICY_NAME"));
			DataObject dObj = CommonUtil.getPersistence().get(pwdPolicyQuery);
			// An empty policy table gives an empty array.
			if (!dObj.isEmpty()) {
				Row stdPolicyRow = dObj.getRow("ADSPasswordPolicy",
						new Criteria(Column.getColumn("ADSPasswordPolicy", "POLICY_NAME"),
								"ads.config.pwd_policy_enforcer.default_standard_policy", 0));
				JSONObject obj = new JSONObject();
				obj.put("value", String.valueOf(stdPolicyRow.get("POLICY_ID")));
				obj.put("text", stdPolicyRow.getString("POLICY_NAME"));
				templates.put(obj);
				Iterator<Row> itr = dObj.getRows("ADSPasswordPolicy");
				while (itr.hasNext()) {
					Row row = itr.next();
					String policyName = row.getString("POLICY_NAME");
					// The standard policy is skipped here because it was already put first, so it
					// appears once.
					if (!policyName.equals("ads.config.pwd_policy_enforcer.default_standard_policy")) {
						obj = new JSONObject();
						obj.put("value", String.valueOf(row.get("POLICY_ID")));
						obj.put("text", policyName);
						templates.put(obj);
					}
				}
			}
		} catch (DataAccessException exception) {
			LOGGER.log(Level.SEVERE,
					"PasswordPolicyTemplateHandler :: getPasswordPolicyTemplateList : exception - ", exception);
		}
		return templates;
	}

	public static JSONObject getDisplayText(long policyId) throws Exception {
		// The customised flag picks the source: stored per-locale texts or localized defaults.
		if (PasswordPolicyUtil.isDisplayTextCustomised(policyId)) {
			return getCustomDisplayTexts(policyId);
		} else {
			return getDefaultDisplayTexts();
		}
	}

	public static JSONObject getDefaultDisplayTexts() throws Exception {
		// The response is keyed by LOCALE_ID string; each value holds DISPLAY_NAME, localized
		// through the bundle, and a PASSWORD_POLICY_RULES array of RULE_ID, DISPLAY_ORDER and
		// UI_TEXT.
		JSONObject response = new JSONObject();
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		JSONArray localeDetails = I18NUtil.getLocaleSettings();
		JSONObject ruleOrder = PasswordPolicyUtil.getRuleOrder();
		DataObject rulesDObj = CommonUtil.getPersistence().get(PasswordPolicyUtil.getRulesVsCategoryQuery(true));
		Iterator<Row> itr = rulesDObj.getRows("ADSPasswordPolicyRules");
		while (itr.hasNext()) {
			Row ruleRow = itr.next();
			long ruleId = ruleRow.getLong("RULE_ID");
			String ruleName = ruleRow.getString("RULE_NAME");
			if (!PasswordPolicyTemplateHandler.isRuleAllowedCustomText(ruleId, ruleName, rulesDObj)) {
				// Of the general rules, only the passphrase override rule has customizable display text.
				continue;
			}
			for (int index = 0; index < localeDetails.length(); index++) {
				JSONObject localeObj = localeDetails.optJSONObject(index);
				// The browser-default entry is skipped, so it never appears as a key in the
				// response.
				if (!localeObj.getString("DISPLAY_NAME")
						.equals("admin.persnalize_settings.browser_default")) {
					JSONObject ruleLangObj = new JSONObject();
					ruleLangObj.put("RULE_ID", String.valueOf(ruleId));
					// getInt throws if the rule order JSON lacks this rule name, failing the whole
					// call.
					ruleLangObj.put("DISPLAY_ORDER", ruleOrder.getInt(ruleName));
					// The key is built from the lowercased rule name: OVERRIDE_PHASSPHRASE_RULE
					// gives ads.config.pwd_policy_enforcer.validator_override_phassphrase_rule,
					// localized for this locale.
					ruleLangObj.put("UI_TEXT",
							PasswordPolicyUtil.getLocalizedString(Long.parseLong(localeObj.optString("LOCALE_ID")),
									"ads.config.pwd_policy_enforcer.validator_" + ruleName.toLowerCase()));
					// The first rule seen for a locale creates its entry; later rules are appended
					// to that entry's array.
					if (response.has(localeObj.optString("LOCALE_ID"))) {
						JSONObject langObj = response.optJSONObject(localeObj.optString("LOCALE_ID"));
						((JSONArray) langObj.get("PASSWORD_POLICY_RULES")).put(ruleLangObj);
					} else {
						JSONArray rulesArr = new JSONArray();
						rulesArr.put(ruleLangObj);
						response.put(localeObj.optString("LOCALE_ID"), new JSONObject().put("PASSWORD_POLICY_RULES", rulesArr)
								.put("DISPLAY_NAME", rb.getString((String) localeObj.get("DISPLAY_NAME"))));
					}
				}
			}
		}
		return response;
	}

	public static JSONObject getCustomDisplayTexts(long policyId) throws Exception {
		// Same response shape as getDefaultDisplayTexts, but for each rule and locale a stored
		// custom row wins over the default text and order.
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		JSONArray localeDetails = I18NUtil.getLocaleSettings();
		JSONObject response = new JSONObject();
		SelectQuery pwdPolicyQuery = PasswordPolicyUtil.getRulesVsCategoryQueryWithRuleValues(true);
		DataObject rulesDObj = CommonUtil.getPersistence().get(pwdPolicyQuery);
		DataObject displayTextDo = CommonUtil.getPersistence()
				.get(PasswordPolicyUtil.getPasswordPolicyQueryWithDisplayText(policyId));
		JSONObject ruleOrderObj = PasswordPolicyUtil.getRuleOrder();
		Iterator<Row> itr = rulesDObj.getRows("ADSPasswordPolicyRules");
		while (itr.hasNext()) {
			Row ruleRow = itr.next();
			long ruleId = ruleRow.getLong("RULE_ID");
			String ruleName = ruleRow.getString("RULE_NAME");
			if (!PasswordPolicyTemplateHandler.isRuleAllowedCustomText(ruleId, ruleName, rulesDObj)) {
				// Of the general rules, only the passphrase override rule has customizable display text.
				continue;
			}
			// This is the rule's mapping in this policy; when it is null, every locale for the
			// rule falls back to the defaults.
			Long ruleMappingId = (Long) displayTextDo.getValue("ADSPasswordPolicyVsRule", "RULE_MAPPING_ID",
					new Criteria(Column.getColumn("ADSPasswordPolicyVsRule", "RULE_ID"), ruleId, 0));
			for (int index = 0; index < localeDetails.length(); index++) {
				JSONObject localeObj = localeDetails.optJSONObject(index);
				String localeId = localeObj.optString("LOCALE_ID");
				// The browser-default entry is not a real locale, so it is skipped as in the default view.
				if (localeObj.getString("DISPLAY_NAME").equals("admin.persnalize_settings.browser_default")) {
					continue;
				}
				Row ruleDisplayTextRow = ruleMappingId == null ? null
						: displayTextDo.getRow("ADSPasswordPolicyRuleDisplayText", PasswordPolicyUtil
								.getCustomDisplayTextCriteria(ruleMappingId, localeId));
				JSONObject ruleLangObj = new JSONObject();
				ruleLangObj.put("RULE_ID", String.valueOf(ruleId));
				// A stored row supplies both UI_TEXT and DISPLAY_ORDER; without one, both come
				// from the localized default and the configured order.
				if (ruleDisplayTextRow != null) {
					ruleLangObj.put("UI_TEXT", ruleDisplayTextRow.get("UI_TEXT"));
					ruleLangObj.put("DISPLAY_ORDER", ruleDisplayTextRow.get("DISPLAY_ORDER"));
				} else {
					ruleLangObj.put("UI_TEXT",
							PasswordPolicyUtil.getLocalizedString(Long.parseLong(localeObj.optString("LOCALE_ID")),
									"ads.config.pwd_policy_enforcer.validator_" + ruleName.toLowerCase()));
					ruleLangObj.put("DISPLAY_ORDER", ruleOrderObj.getInt(ruleName));
				}
				if (response.has(localeId)) {
					JSONObject langObj = response.optJSONObject(localeId);
					((JSONArray) langObj.get("PASSWORD_POLICY_RULES")).put(ruleLangObj);
				} else {
					JSONArray rulesArr = new JSONArray();
					rulesArr.put(ruleLangObj);
					response.put(localeObj.optString("LOCALE_ID"), new JSONObject().put("PASSWORD_POLICY_RULES", rulesArr)
							.put("DISPLAY_NAME", rb.getString((String) localeObj.get("DISPLAY_NAME"))));
				}
			}
		}
		return response;
	}

	public static JSONObject editCustomDisplayText(long policyId, JSONArray rulesArr) throws Exception {
		// Each entry in rulesArr names a LOCALE_ID, RULE_ID, DISPLAY_ORDER and UI_TEXT; all of
		// them are staged in one DataObject and saved only after the loop.
		ArrayList<String> localeIds = (ArrayList<String>) PasswordPolicyUtil.getADSLocaleIds();
		SelectQuery query = PasswordPolicyUtil.getPasswordPolicyQueryWithDisplayText(policyId);
		DataObject rulesDObj = CommonUtil.getPersistence().get(query);
		for (int index = 0; index < rulesArr.length(); index++) {
			JSONObject rulesObj = rulesArr.getJSONObject(index);
			String localeId = rulesObj.getString("LOCALE_ID");
			// An unknown locale rejects the whole request, and since the save comes after the
			// loop, nothing from earlier entries is stored.
			if (!localeIds.contains(localeId)) {
				throw new JSONAPIException("ads.config.pwd_policy_enforcer.invalid_action");
			}
			// RULE_ID must arrive as a JSON string; a numeric value fails this cast.
			long ruleId = Long.parseLong((String) rulesObj.get("RULE_ID"));
			Row ruleRow = rulesDObj.getRow("ADSPasswordPolicyRules",
					new Criteria(Column.getColumn("ADSPasswordPolicyRules", "RULE_ID"), ruleId, 0));
			// A rule absent from this policy's DataObject is rejected.
			if (ruleRow == null) {
				throw new JSONAPIException("ads.config.pwd_policy_enforcer.invalid_action");
			}
			// General-category rules other than the override passphrase rule cannot take custom
			// text and reject the request.
			if (!PasswordPolicyTemplateHandler.isRuleAllowedCustomText(ruleId, (String) ruleRow.get("RULE_NAME"),
					rulesDObj)) {
				throw new JSONAPIException("ads.config.pwd_policy_enforcer.invalid_action");
			}
			Object ruleMappingId = rulesDObj.getValue("ADSPasswordPolicyVsRule", "RULE_MAPPING_ID",
					new Criteria(Column.getColumn("ADSPasswordPolicyVsRule", "RULE_ID"), ruleId, 0));
			Row displayTextRow;
			// A failing lookup is treated as no row, so a new display-text row is inserted
			// instead.
			try {
				displayTextRow = rulesDObj.getRow("ADSPasswordPolicyRuleDisplayText",
						PasswordPolicyUtil.getCustomDisplayTextCriteria(ruleMappingId, localeId));
			} catch (Exception exception) {
				displayTextRow = null;
			}
			// An existing row for this mapping and locale is updated in place; otherwise a new row
			// is added with the same fields.
			if (displayTextRow != null) {
				displayTextRow.set("DISPLAY_ORDER", rulesObj.get("DISPLAY_ORDER"));
				displayTextRow.set("UI_TEXT", rulesObj.get("UI_TEXT"));
				rulesDObj.updateRow(displayTextRow);
			} else {
				Row row = new Row("ADSPasswordPolicyRuleDisplayText");
				row.set("LOCALE_ID", localeId);
				row.set("RULE_MAPPING_ID", ruleMappingId);
				row.set("DISPLAY_ORDER", rulesObj.get("DISPLAY_ORDER"));
				row.set("UI_TEXT", rulesObj.get("UI_TEXT"));
				rulesDObj.addRow(row);
			}
		}
		// All edits are saved in one update, then the flag is set and the fresh custom view is
		// read back as the response.
		CommonUtil.getPersistence().update(rulesDObj);
		PasswordPolicyUtil.setDisplayTextCustomised(policyId, true);
		return getCustomDisplayTexts(policyId);
	}

	public static boolean isRuleAllowedCustomText(Long ruleId, String ruleName, DataObject rulesDObj)
			throws DataAccessException {
		// Both lookups read the given DataObject, so it must carry the rule-vs-category and
		// category tables. A rule outside GENERAL_CATEGORY returns true; a general rule returns
		// true only if it is OVERRIDE_PHASSPHRASE_RULE.
		Long categoryId = (Long) rulesDObj.getValue("ADSPasswordPolicyRuleVsCategory", "RULE_CATEGORY_ID",
				new Criteria(Column.getColumn("ADSPasswordPolicyRuleVsCategory", "RULE_ID"), ruleId, 0));
		String categoryName = (String) rulesDObj.getValue("ADSPasswordPolicyRulesCategory", "RULE_CATEGORY_NAME", new Criteria(
				Column.getColumn("ADSPasswordPolicyRulesCategory", "RULE_CATEGORY_ID"), categoryId, 0));
		return !categoryName.equals("GENERAL_CATEGORY") || ruleName.equals("OVERRIDE_PHASSPHRASE_RULE");
	}

	public static void removeCheckHIBPRuleFromTemplates() {
		try {
			// The HIBP_RULE id is looked up by name, then its mapping rows are deleted from every
			// policy at once; errors are logged and not rethrown.
			Criteria hibpCrit = new Criteria(new Column("ADSPasswordPolicyRules", "RULE_NAME"),
					"HIBP_RULE", 0, true);
			Long hibpRuleId = (Long) DBUtil.getColumnValue("ADSPasswordPolicyRules", "RULE_ID", hibpCrit);

			DeleteQuery deleteQuery = new DeleteQueryImpl("ADSPasswordPolicyVsRule");
			deleteQuery.setCriteria(new Criteria(Column.getColumn("ADSPasswordPolicyVsRule", "RULE_ID"), hibpRuleId, 0));
			CommonUtil.getPersistence().delete(deleteQuery);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"PasswordPolicyTemplateHandler :: removeCheckHIBPRuleFromTemplates : exception - ", e);
		}
	}

	public static JSONObject getSortDetails(JSONObject search) {
		// With search null, SORT_BY and IS_ASCENDING both fall back: POLICY_ID ascending. Example:
		// SORT_BY "CREATED_TIME" and IS_ASCENDING "false" give CREATION_TIME_IN_MILLIS,
		// descending.
		JSONObject sortDetails = new JSONObject();
		String sortColumn = (search != null) && (!(search.optString("SORT_BY").isEmpty()))
				? (search.optString("SORT_BY"))
				: "POLICY_ID";
		// An absent or empty IS_ASCENDING means ascending; a present value that is not a boolean
		// makes optBoolean return false, so it sorts descending.
		boolean sortOrder = ((search != null) && (!(search.optString("IS_ASCENDING").isEmpty()))
				? (search.optBoolean("IS_ASCENDING"))
				: true);
		// API sort names map to column names; any name outside this list falls back to POLICY_ID,
		// so no other column name reaches the query.
		switch (sortColumn) {
		case "POLICY_ID":
			sortDetails.put("SORT_BY", "POLICY_ID");
			break;
		case "POLICY_NAME":
			sortDetails.put("SORT_BY", "POLICY_NAME");
			break;
		case "CREATED_BY":
			sortDetails.put("SORT_BY", "CREATED_BY_USER_ID");
			break;
		case "CREATED_TIME":
			sortDetails.put("SORT_BY", "CREATION_TIME_IN_MILLIS");
			break;
		case "MODIFIED_BY":
			sortDetails.put("SORT_BY", "MODIFIED_BY_USER_ID");
			break;
		case "MODIFIED_TIME":
			sortDetails.put("SORT_BY", "MODIFIED_TIME_IN_MILLIS");
			break;
		default:
			sortDetails.put("SORT_BY", "POLICY_ID");
		}
		sortDetails.put("IS_ASCENDING", sortOrder);
		return sortDetails;
	}
}
