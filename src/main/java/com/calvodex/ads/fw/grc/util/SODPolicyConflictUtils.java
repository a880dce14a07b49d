/*
 * Builds and validates the three conflict sections of an SoD policy's JSON: conflict definition,
 * conflict check and conflict resolution. Each get method reads one method enum from
 * SODPolicyDetails and writes its lowercase name under "method". It then adds data for that
 * method, read from Persistence tables or from the SODPolicyAdapter that SODPolicyUtils returns,
 * and puts the finished object into the caller's sodPolicyJSON under its own key. The validate
 * methods check an incoming request JSON instead and reject bad input by throwing ADSException
 * with ADSError.INVALID_PARAM and a message key. All methods are static and share no state.
 */
package com.calvodex.ads.fw.grc.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.exception.ADSError;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.grc.adapters.GRCProductAdapter;
import com.calvodex.ads.fw.grc.adapters.SODPolicyAdapter;
import com.calvodex.ads.fw.grc.constants.SODConstants;
import com.calvodex.ads.fw.grc.constants.SODConstants.ConflictCheckMethod;
import com.calvodex.ads.fw.grc.constants.SODConstants.ConflictConditionType;
import com.calvodex.ads.fw.grc.constants.SODConstants.ConflictConfig;
import com.calvodex.ads.fw.grc.constants.SODConstants.ConflictResolutionConfig;
import com.calvodex.ads.fw.grc.models.SODPolicyDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless helpers; every public method either fills one key of a caller-owned JSONObject or
 * throws on an invalid request section.
 */
public class SODPolicyConflictUtils {

	private static final Logger LOGGER = Logger.getLogger(SODPolicyConflictUtils.class.getName());

	/**
	 * Puts "conflict_definition" into sodPolicyJSON. ACCESS_TEMPLATE lists this policy's access
	 * template ids split by condition type. CRITERIA turns the base and comparison condition ids
	 * into criteria JSON through the adapter. Any other method leaves an object holding only
	 * "method".
	 */
	public static void getSODConflictDefinitionDetails(SODPolicyDetails sodPolicyDetails, JSONObject sodPolicyJSON,
			Persistence persistence) throws Exception {

		JSONObject conflictConfig = new JSONObject();
		// The enum name is lowercased, e.g. ACCESS_TEMPLATE becomes "access_template", the same
		// form the validators uppercase back before calling valueOf.
		conflictConfig.put("method",
				sodPolicyDetails.getConflictDefnMethod().name().toLowerCase());

		if (sodPolicyDetails.getConflictDefnMethod().equals(ConflictConfig.ACCESS_TEMPLATE)) {

			SelectQuery sodPolicyAccessTemplateQuery = new SelectQueryImpl(
					Table.getTable("SoDPolicyVsAccessTemplates"));
			sodPolicyAccessTemplateQuery
					.addSelectColumn(Column.getColumn("SoDPolicyVsAccessTemplates", "SOD_POLICY_ID"));
			sodPolicyAccessTemplateQuery
					.addSelectColumn(Column.getColumn("SoDPolicyVsAccessTemplates", "UNIQUE_ID"));
			sodPolicyAccessTemplateQuery
					.addSelectColumn(Column.getColumn("SoDPolicyVsAccessTemplates", "ACCESS_TEMPLATE_ID"));
			sodPolicyAccessTemplateQuery.addSelectColumn(
					Column.getColumn("SoDPolicyVsAccessTemplates", "CONFLICT_CONDITION_TYPE"));
			// Filtering on SOD_POLICY_ID limits the mapping table to this policy's rows.
			sodPolicyAccessTemplateQuery.setCriteria(new Criteria(
					Column.getColumn("SoDPolicyVsAccessTemplates", "SOD_POLICY_ID"),
					sodPolicyDetails.getSodPolicyId(), QueryConstants.EQUAL));

			DataObject sodPolicyAccessTemplateDO = persistence.get(sodPolicyAccessTemplateQuery);
			Iterator<Row> sodPolicyAccessTemplateIterator = sodPolicyAccessTemplateDO
					.getRows("SoDPolicyVsAccessTemplates");
			ArrayList<String> baseAccessTemplateArray = new ArrayList<>();
			ArrayList<String> comparisonAccessTemplateArray = new ArrayList<>();
			while (sodPolicyAccessTemplateIterator.hasNext()) {
				Row accessTemplateRow = sodPolicyAccessTemplateIterator.next();

				// The stored integer column is mapped back to its enum so the branch below
				// compares enum constants rather than raw numbers.
				ConflictConditionType conflictConditionType = ConflictConditionType
						.forValue(accessTemplateRow.getInt("CONFLICT_CONDITION_TYPE"));

				// Every type other than BASE lands in the comparison list. For example, rows (11,
				// BASE), (12, COMPARISON), (13, BASE) give base ["11","13"] and comparison ["12"];
				// ids are stored as strings via String.valueOf.
				if (conflictConditionType.equals(ConflictConditionType.BASE)) {
					baseAccessTemplateArray.add(String.valueOf(accessTemplateRow.get("ACCESS_TEMPLATE_ID")));
				}

				else {
					comparisonAccessTemplateArray.add(String.valueOf(accessTemplateRow.get("ACCESS_TEMPLATE_ID")));
				}

			}
			// org.json wraps the ArrayList as a JSONArray, so an empty list is written as []
			// rather than omitted.
			conflictConfig.put("base_access_template_ids", baseAccessTemplateArray);
			conflictConfig.put("comparison_access_template_ids", comparisonAccessTemplateArray);
		}

		else if (sodPolicyDetails.getConflictDefnMethod().equals(ConflictConfig.CRITERIA)) {

			// Keyed by the condition type's integer value, so it holds at most one condition id
			// per type; if two rows share a type, the row read later overwrites the earlier.
			HashMap<Integer, Long> criteriaIdsMap = new HashMap<>();
			SODPolicyAdapter sodPolicyAdapter = SODPolicyUtils.getSODPolicyAdapter();
			SelectQuery sodPolicyCriteriaQuery = new SelectQueryImpl(
					Table.getTable("SoDPolicyVsConditions"));
			sodPolicyCriteriaQuery
					.addSelectColumn(Column.getColumn("SoDPolicyVsConditions", "SOD_POLICY_ID"));
			sodPolicyCriteriaQuery
					.addSelectColumn(Column.getColumn("SoDPolicyVsConditions", "UNIQUE_ID"));
			sodPolicyCriteriaQuery.addSelectColumn(
					Column.getColumn("SoDPolicyVsConditions", "CONFLICT_CONDITION_TYPE"));
			sodPolicyCriteriaQuery
					.addSelectColumn(Column.getColumn("SoDPolicyVsConditions", "CONDITION_ID"));
			sodPolicyCriteriaQuery.setCriteria(new Criteria(
					Column.getColumn("SoDPolicyVsConditions", "SOD_POLICY_ID"),
					sodPolicyDetails.getSodPolicyId(), QueryConstants.EQUAL));

			DataObject sodPolicyCriteriaDO = persistence.get(sodPolicyCriteriaQuery);
			Iterator<Row> sodPolicyCriteriaIterator = sodPolicyCriteriaDO.getRows("SoDPolicyVsConditions");
			while (sodPolicyCriteriaIterator.hasNext()) {
				Row criteriaRow = sodPolicyCriteriaIterator.next();
				criteriaIdsMap.put(criteriaRow.getInt("CONFLICT_CONDITION_TYPE"),
						criteriaRow.getLong("CONDITION_ID"));
			}
			// The lookup uses BASE's integer value, the same key written above; if no BASE row was
			// read, HashMap.get returns null and that null is what getCriteriaJSON receives.
			conflictConfig.put("base_criteria", sodPolicyAdapter.getCriteriaJSON(criteriaIdsMap
					.get(SODConstants.ConflictConditionType.BASE.getValue())));
			conflictConfig.put("comparison_criteria",
					sodPolicyAdapter.getCriteriaJSON(criteriaIdsMap
							.get(SODConstants.ConflictConditionType.COMPARISON.getValue())));
		}

		sodPolicyJSON.put("conflict_definition", conflictConfig);
	}

	/**
	 * Puts "conflict_check" into sodPolicyJSON. SPECIFIC_USERS adds "user_ids" from the adapter,
	 * USER_REPORT adds "user_report" built from the policy id and schedule id, and any other
	 * method leaves only "method".
	 */
	public static void getSODConflictCheckConfigDetails(SODPolicyDetails sodPolicyDetails, JSONObject sodPolicyJSON,
			Persistence persistence) throws Exception {

		JSONObject conflictCheckConfig = new JSONObject();
		conflictCheckConfig.put("method",
				sodPolicyDetails.getConflictCheckMethod().name().toLowerCase());

		if (sodPolicyDetails.getConflictCheckMethod().equals(ConflictCheckMethod.SPECIFIC_USERS)) {
			SODPolicyAdapter sodPolicyAdapter = SODPolicyUtils.getSODPolicyAdapter();
			// The adapter receives sodPolicyJSON and persistence as well as the details, and
			// returns only the user id array placed here.
			JSONArray userIdsArray = sodPolicyAdapter.getSODConflictCheckConfigDetails(sodPolicyDetails, sodPolicyJSON,
					persistence);
			conflictCheckConfig.put("user_ids", userIdsArray);
		} else if (sodPolicyDetails.getConflictCheckMethod().equals(ConflictCheckMethod.USER_REPORT)) {
			// The report config is keyed by both the policy id and the schedule id.
			JSONObject userReportJSON = SODPolicyUtils.getSODPolicyAdapter()
					.getRFConfig(sodPolicyDetails.getSodPolicyId(), sodPolicyDetails.getScheduleId());
			conflictCheckConfig.put("user_report", userReportJSON);
		}
		sodPolicyJSON.put("conflict_check", conflictCheckConfig);
	}

	/**
	 * Puts "conflict_resolution" into sodPolicyJSON, adding either the orchestration template or
	 * the access certification details depending on the resolve method.
	 */
	public static void getSODPolicyResolutionDetails(SODPolicyDetails sodPolicyDetails, JSONObject sodPolicyJSON,
			Persistence persistence) throws Exception {

		JSONObject conflictResolutionConfig = new JSONObject();
		conflictResolutionConfig.put("method",
				sodPolicyDetails.getConflictResolveMethod().name().toLowerCase());

		// Fetched once before branching because both branches call it.
		SODPolicyAdapter sodPolicyAdapter = SODPolicyUtils.getSODPolicyAdapter();

		if (sodPolicyDetails.getConflictResolveMethod().equals(ConflictResolutionConfig.ORCHESTRATION)) {
			SelectQuery orchestrationTemplateQuery = new SelectQueryImpl(
					Table.getTable("SoDPolicyVsOrchestrationTemplate"));
			orchestrationTemplateQuery.addSelectColumn(
					Column.getColumn("SoDPolicyVsOrchestrationTemplate", "SOD_POLICY_ID"));
			orchestrationTemplateQuery
					.addSelectColumn(Column.getColumn("SoDPolicyVsOrchestrationTemplate", "UNIQUE_ID"));
			orchestrationTemplateQuery
					.addSelectColumn(Column.getColumn("SoDPolicyVsOrchestrationTemplate", "ORCH_TEMPLATE_ID"));
			orchestrationTemplateQuery.setCriteria(new Criteria(
					Column.getColumn("SoDPolicyVsOrchestrationTemplate", "SOD_POLICY_ID"),
					sodPolicyDetails.getSodPolicyId(), QueryConstants.EQUAL));

			DataObject orchestrationTemplateDO = persistence.get(orchestrationTemplateQuery);
			// Only the first mapped row is read, so one orchestration template per policy is
			// expected; with no row the method throws instead of writing a partial section.
			Row orchTemplateRow = orchestrationTemplateDO.getFirstRow("SoDPolicyVsOrchestrationTemplate");
			if (orchTemplateRow == null) {
				throw new ADSException(ADSError.INVALID_PARAM,
						"ads.grc.error.detail.orchestration_template_not_found");
			}
			Long orchestrationTemplateId = orchTemplateRow.getLong("ORCH_TEMPLATE_ID");
			// Output shape is {"id": <template id>, "name": <name from adapter>}, so callers get
			// the display name without a second lookup.
			conflictResolutionConfig.put("orchestration_template",
					new JSONObject().put("id", orchestrationTemplateId)
							.put("name", sodPolicyAdapter.getOrchestrationTemplateName(orchestrationTemplateId)));
		} else if (sodPolicyDetails.getConflictResolveMethod().equals(ConflictResolutionConfig.ACCESS_CERTIFICATE)) {
			// The certification id comes from a per-policy lookup in SODPolicyUtils, not from a
			// query in this class.
			Long accId = SODPolicyUtils.getAccIdForSODPolicy(sodPolicyDetails.getSodPolicyId());
			conflictResolutionConfig.put("access_certification",
					sodPolicyAdapter.getAccessCertificationJSON(accId));
		}

		sodPolicyJSON.put("conflict_resolution", conflictResolutionConfig);
	}

	/**
	 * Validates the request's "conflict_resolution" section. getJSONObject and getString throw
	 * JSONException when the section or its "method" key is missing. The method is uppercased so
	 * that "orchestration" maps to ORCHESTRATION; valueOf throws IllegalArgumentException for a
	 * name that is not an enum constant.
	 */
	public static void validateConflictResolveMethod(JSONObject requestParams) {
		String conflictResolveMethod = requestParams.getJSONObject("conflict_resolution")
				.getString("method").toUpperCase();
		JSONObject conflictResolutionConfig = requestParams
				.getJSONObject("conflict_resolution");
		if (!ConflictResolutionConfig.valueOf(conflictResolveMethod).name().equalsIgnoreCase(conflictResolveMethod)) {
			throw new ADSException(ADSError.INVALID_PARAM, "ads.grc.error.detail.invalid_conflict_resolve_method");
		}
		else {
			if (ConflictResolutionConfig.valueOf(conflictResolveMethod).equals(ConflictResolutionConfig.ORCHESTRATION)) {
				// opt returns null for an absent key, which is caught just below. Both a number
				// and a numeric string pass, because the value goes through toString and then
				// parseLong, so 42 and "42" both become 42L; a non-numeric string makes parseLong
				// throw NumberFormatException.
				Object orchestrationTemplateId = conflictResolutionConfig
						.opt("orchestration_template_id");
				if (Objects.isNull(orchestrationTemplateId)) {
					throw new ADSException(ADSError.INVALID_PARAM,
							"ads.grc.error.detail.orchestration_template_id_empty");
				}
				if (!SODPolicyUtils.getSODPolicyAdapter()
						.isValidOrchestrationTemplateId(Long.parseLong(orchestrationTemplateId.toString()))) {
					throw new ADSException(ADSError.INVALID_PARAM,
							"ads.grc.error.detail.invalid_orchestration_template_id");
				}
			} else if (ConflictResolutionConfig.valueOf(conflictResolveMethod)
					.equals(ConflictResolutionConfig.ACCESS_CERTIFICATE)) {
				// optJSONObject yields null when the key is absent or not an object, and
				// validateAccessCertificationConfig rejects that null as an empty configuration.
				validateAccessCertificationConfig(
						conflictResolutionConfig.optJSONObject("access_certification"),
						SODPolicyUtils.getSODPolicyAdapter());
			}
		}
	}

	/**
	 * Requires a non-empty access certification object holding a certifier_id, a rule_id, or both.
	 * Each id that is present must be non-blank after trimming, parse as a long, and be accepted
	 * by the adapter; the checks run in that order and the first failure throws.
	 */
	private static void validateAccessCertificationConfig(JSONObject accJSON, SODPolicyAdapter sodPolicyAdapter) {
		if (Objects.isNull(accJSON) || accJSON.isEmpty()) {
			throw new ADSException(ADSError.INVALID_PARAM, "ads.grc.error.detail.access_certification_empty");
		}

		Object certifierIdObj = accJSON.opt("certifier_id");
		Object ruleIdObj = accJSON.opt("rule_id");
		// Trimming makes whitespace-only values count as empty, e.g. "  " becomes "" and fails
		// with certifier_id_empty rather than reaching parseLong.
		String certifierIdStr = certifierIdObj == null ? null : certifierIdObj.toString().trim();
		String ruleIdStr = ruleIdObj == null ? null : ruleIdObj.toString().trim();

		// A key that is present but blank gets its own message, distinct from both keys being
		// absent.
		if (certifierIdObj != null && certifierIdStr.isEmpty()) {
			throw new ADSException(ADSError.INVALID_PARAM, "ads.grc.error.detail.certifier_id_empty");
		}
		if (ruleIdObj != null && ruleIdStr.isEmpty()) {
			throw new ADSException(ADSError.INVALID_PARAM, "ads.grc.error.detail.rule_id_empty");
		}

		// At least one of certifier or rule must be given
		boolean hasCertifierId = certifierIdStr != null;
		boolean hasRuleId = ruleIdStr != null;
		if (!hasCertifierId && !hasRuleId) {
			throw new ADSException(ADSError.INVALID_PARAM, "ads.grc.error.detail.access_certification_empty");
		}

		// The trimmed string is parsed, so " 17 " is checked as 17; a non-numeric value throws
		// NumberFormatException before the adapter is called.
		if (hasCertifierId && !sodPolicyAdapter.isValidCertifierId(Long.parseLong(certifierIdStr))) {
			throw new ADSException(ADSError.INVALID_PARAM, "ads.grc.error.detail.invalid_certifier_id");
		}

		// Runs only after the certifier id has passed, so a bad certifier is reported before a bad
		// rule.
		if (hasRuleId && !sodPolicyAdapter.isValidRuleId(Long.parseLong(ruleIdStr))) {
			throw new ADSException(ADSError.INVALID_PARAM, "ads.grc.error.detail.invalid_rule_id");
		}
	}

	/**
	 * Validates the request's "conflict_definition" section. For ACCESS_TEMPLATE it checks
	 * uniqueness and validity of the template ids; for CRITERIA it checks that both criteria keys
	 * exist. DataAccessException comes from the template lookups.
	 */
	public static void validateConflictDefinitionMethod(JSONObject requestParams) throws DataAccessException {
		String conflictDefinitionMethod = requestParams.getJSONObject("conflict_definition")
				.getString("method").toUpperCase();
		if (!ConflictConfig.valueOf(conflictDefinitionMethod).name().equalsIgnoreCase(conflictDefinitionMethod)) {
			throw new ADSException(ADSError.INVALID_PARAM, "ads.grc.error.detail.invalid_conflict_defn_method");
		} else if (ConflictConfig.valueOf(conflictDefinitionMethod).equals(ConflictConfig.ACCESS_TEMPLATE)) {
			// Without "additional_directory_ids" an empty array is used, so the list then holds
			// only directory_id; e.g. additional [5,6] and directory_id 3 give [5,6,3].
			JSONArray additionalAppConfigIds = requestParams.has("additional_directory_ids")
					? requestParams.getJSONArray("additional_directory_ids")
					: new JSONArray();
			List<Object> appConfigIds = JSONUtil.convertJSONArrayToList(additionalAppConfigIds);
			appConfigIds.add(requestParams.getLong("directory_id"));
			JSONArray baseAccessTemplateIds = requestParams.getJSONObject("conflict_definition")
					.getJSONArray("base_access_template_ids");
			JSONArray comparisonAccessTemplateIds = requestParams
					.getJSONObject("conflict_definition")
					.getJSONArray("comparison_access_template_ids");
			// An access template may appear only once across base and comparison conditions
			Set<Long> seenAccessTemplateIds = new HashSet<>();
			// The shared set catches repeats within one list and across both lists. For example,
			// base [1,1] fails in this loop, while base [1,2] with comparison [2,4] fails in the
			// next loop at 2.
			for (int i = 0; i < baseAccessTemplateIds.length(); i++) {
				if (!seenAccessTemplateIds.add(baseAccessTemplateIds.getLong(i))) {
					throw new ADSException(ADSError.INVALID_PARAM,
							"ads.grc.error.detail.duplicate_access_template_in_conflict_condition");
				}
			}
			for (int i = 0; i < comparisonAccessTemplateIds.length(); i++) {
				if (!seenAccessTemplateIds.add(comparisonAccessTemplateIds.getLong(i))) {
					throw new ADSException(ADSError.INVALID_PARAM,
							"ads.grc.error.detail.duplicate_access_template_in_conflict_condition");
				}
			}
			// Both lists are checked against the same full directory list, using a persistence
			// handle from CommonUtil because none is passed in.
			GRCProductAdapter grcProductAdapter = GRCUtils.getGRCProductImpl();
			Persistence persistence = CommonUtil.getPersistence();
			grcProductAdapter.validateAccessTemplates(appConfigIds,
					JSONUtil.convertJSONArrayToList(baseAccessTemplateIds), persistence);
			grcProductAdapter.validateAccessTemplates(appConfigIds,
					JSONUtil.convertJSONArrayToList(comparisonAccessTemplateIds), persistence);
		} else if (ConflictConfig.valueOf(conflictDefinitionMethod).equals(ConflictConfig.CRITERIA)) {
			// Only the presence of each key is checked here, not the criteria content; base is
			// checked first, so a request missing both reports base_criteria_empty.
			if (!requestParams.getJSONObject("conflict_definition")
					.has("base_criteria")) {
				throw new ADSException(ADSError.INVALID_PARAM, "ads.grc.error.detail.base_criteria_empty");
			} else if (!requestParams.getJSONObject("conflict_definition")
					.has("comparison_criteria")) {
				throw new ADSException(ADSError.INVALID_PARAM, "ads.grc.error.detail.comparison_criteria_empty");
			}
		}
	}

	/**
	 * Validates the request's "conflict_check" section; only SPECIFIC_USERS needs extra checks,
	 * where "user_ids" must exist as an array and each id must pass the product adapter's
	 * validation.
	 */
	public static void validateConflictCheckMethod(JSONObject requestParams) throws DataAccessException {
		String conflictCheckMethod = requestParams.getJSONObject("conflict_check")
				.getString("method").toUpperCase();
		if (!ConflictCheckMethod.valueOf(conflictCheckMethod).name().equalsIgnoreCase(conflictCheckMethod)) {
			throw new ADSException(ADSError.INVALID_PARAM, "ads.grc.error.detail.invalid_conflict_check_method");
		} else if (ConflictCheckMethod.valueOf(conflictCheckMethod).equals(ConflictCheckMethod.SPECIFIC_USERS)) {
			JSONArray userIds = requestParams.getJSONObject("conflict_check")
					.getJSONArray("user_ids");
			// getJSONArray above throws JSONException when "user_ids" is missing or not an array,
			// so validation only runs on a real array.
			GRCUtils.getGRCProductImpl().validateUserIds(JSONUtil.convertJSONArrayToList(userIds),
					CommonUtil.getPersistence());
		}
	}

}
