/*
 * Reads and writes notification profiles, their template and webhook mappings and their rule
 * criteria, mostly through the persistence layer from CommonUtil. The two management-list
 * getProfileList variants page and sort MgmtNotificationProfile rows, count every match with
 * getCount, and then fill per-profile JSON maps through setAssociatedTemplates and
 * setAssociatedRules. The create, update, enable and delete methods turn the outcome into
 * NotificationConstants status codes. fillResult and the list-based getProfileList load enabled
 * profiles, build a NotificationProfile with its MgmtRuleGroup for each, and keep only those whose
 * rule conditions match. Most methods catch every exception, print it and return whatever they had
 * built so far.
 */
package com.adventnet.sym.adsm.common.server.admin.notification;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.orchestration.Webhook;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleGroup;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationProfileHandler {

	/**
	 * Counts MgmtNotificationProfile rows that match crit with a COUNT(*) query; a null crit is
	 * set on the query as it stands. On any exception the count stays 0, and the data set and
	 * connection are closed in finally on both paths.
	 */
	public static int getCount(Criteria crit) {
		int count = 0;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			SelectQuery sq = new SelectQueryImpl(
					Table.getTable("MgmtNotificationProfile"));
			Column col = Column.getColumn(null, "*").count();
			sq.addSelectColumn(col);
			sq.setCriteria(crit);
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq, connection);
			// The count query returns one row, so the loop leaves its single value in count.
			while (dataSet.next()) {
				count = (Integer) dataSet.getValue(1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return count;

	}

	/**
	 * Removes the rule linked to the profile before deleting the profile row itself; the resource
	 * bundle argument is not used.
	 */
	public static Integer deleteProfile(Long profileId, AdventNetResourceBundle rb) {
		Integer statusCode = 0;
		try {
			// Runs first and throws on failure, so a failed rule delete skips the profile delete
			// and lands in the catch.
			deleteAssociatedRules(profileId);
			Criteria crit = new Criteria(Column.getColumn("MgmtNotificationProfile", "NOTIFICATION_PROFILE_ID"),
					profileId, 0);
			CommonUtil.getPersistence().delete(crit);
			statusCode = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusCode;
	}

	/**
	 * Builds the edit-form JSON for one profile: profile name, description and rule group from the
	 * database, the mapped template ids, and a selectedTemplateNames object with the names from
	 * NotificationTemplateHandler. Returns an empty JSONObject when no row has this id or when any
	 * step throws.
	 */
	public static JSONObject getProfileDetails(Long profileId, AdventNetResourceBundle rb) {
		JSONObject profileDetails = new JSONObject();
		try {
			Criteria criteria = new Criteria(Column.getColumn("MgmtNotificationProfile", "NOTIFICATION_PROFILE_ID"),
					profileId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("MgmtNotificationProfile", criteria);
			if (!dataObj.isEmpty()) {
				Row row = dataObj.getFirstRow("MgmtNotificationProfile");
				NotificationProfile profile = new NotificationProfile(profileId,
						row.get("NOTIFICATION_PROFILE_NAME").toString(), row.get("DESCRIPTION").toString(),
						new MgmtRuleGroup(profileId, rb,
								"NotificationProfileVsCriteria",
								"NOTIFICATION_PROFILE_ID"),null);
				ArrayList<Long> templateList = getAssociatedTemplateIds(profileId);
				// The same id list is turned into an array twice, once for the profile and once
				// for the name lookup.
				profile.setTemplateIds(templateList.toArray(new Long[templateList.size()]));
				Hashtable selectedTemplateHash = NotificationTemplateHandler.getTemplateName(templateList.toArray(new Long[templateList.size()]), rb,"MANAGEMENT");
				profileDetails = profile.serializeToJsonObject();
				profileDetails.put("selectedTemplateNames", FcJSONUtility.mapToJSONObject(selectedTemplateHash));
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return profileDetails;
	}

	/**
	 * Returns the MGMT_NOTIFICATION_TEMPLATE_ID of every NotificationProfileVsTemplate row for the
	 * profile, in the order the DataObject gives them; the list is empty when there are none or on
	 * error.
	 */
	public static ArrayList<Long> getAssociatedTemplateIds(Long profileId) {
		ArrayList<Long> associatedTemplates = new ArrayList<Long>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("NotificationProfileVsTemplate", "NOTIFICATION_PROFILE_ID"),
					profileId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("NotificationProfileVsTemplate", criteria);
			if (!dataObj.isEmpty()) {
				Iterator ite = dataObj.getRows("NotificationProfileVsTemplate");
				while (ite.hasNext()) {
					Row row = (Row) ite.next();
					associatedTemplates.add((Long) row.get("MGMT_NOTIFICATION_TEMPLATE_ID"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return associatedTemplates;
	}

	/**
	 * Servlet-request form of the profile list. It reads optional paging, sorting and search
	 * options from the "params" JSON, runs a paged query, and stores the rows and the template and
	 * rule maps as request attributes for the view. It also returns the row array.
	 */
	public static JSONArray getProfileList(HttpServletRequest request, ArrayList viewColumnList,
			AdventNetResourceBundle rb) {
		JSONArray profileList = new JSONArray();
		JSONObject profileVsTemplate = new JSONObject();
		JSONObject associatedTemplates = new JSONObject();
		JSONObject showTemplatesDiv = new JSONObject();
		JSONObject profileVsCriteira  = new JSONObject();
		JSONObject associatedCriteria= new JSONObject();
		JSONObject showCriteriaDiv = new JSONObject();
		JSONObject jsonObj = new JSONObject();
		try {
			if (request.getParameter("params") != null) {
				jsonObj = new JSONObject(request.getParameter("params"));
			}
			// startIndex defaults to 1 and the page size to the range saved for this login, so a
			// request without pageNavigation shows the first page at the saved size.
			Integer startIndex = 1;
			Integer range = NavigateRangeUtil.getDefaultRange("NotificationProfile",
					(Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"));
			if (jsonObj.has("pageNavigation")) {
				JSONObject pageNavigate = (JSONObject) jsonObj.get("pageNavigation");
				startIndex = (Integer) pageNavigate.get("startIndex");
				Integer newRange = (Integer) pageNavigate.get("range");
				// A page size different from the saved one is stored for the login, so later
				// requests without pageNavigation use it. For example, a saved 25 and a requested
				// 50 store 50.
				if (!newRange.equals(range)) {
					NavigateRangeUtil.setDefaultRange("NotificationProfile", newRange,
							(Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"));
					range = newRange;
				}
			}
			SelectQuery query = new SelectQueryImpl(
					Table.getTable("MgmtNotificationProfile"));
			// With no sort options, rows sort by profile name in ascending order. Otherwise
			// sortColumn is used as a column name of MgmtNotificationProfile.
			Boolean ascending = jsonObj.has("isAscending") ? (Boolean) jsonObj.get("isAscending") : true;
			String sortColumn = jsonObj.has("sortColumn") ? (String) jsonObj.get("sortColumn") : "NOTIFICATION_PROFILE_NAME";
			query.addSortColumn(new SortColumn(Column.getColumn("MgmtNotificationProfile", sortColumn),
					ascending));
			query.addSelectColumn(Column.getColumn("MgmtNotificationProfile", "NOTIFICATION_PROFILE_ID"));
			query.addSelectColumn(Column.getColumn("MgmtNotificationProfile", "NOTIFICATION_PROFILE_NAME"));
			query.addSelectColumn(Column.getColumn("MgmtNotificationProfile", "IS_ENABLED"));	
			Criteria crit = null;
			if (jsonObj.has("searchString")) {
				crit = getSearchCriteria(jsonObj, viewColumnList, rb);
			}
			query.setCriteria(crit);
			// The count uses the same criteria before the range is applied, so it is the total
			// number of matches across all pages and not just this page.
			int count = getCount(crit);
			query.setRange(new Range(startIndex, range));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			ArrayList<Long> profileIds = new ArrayList<Long>();
			// Only ids from the current page are passed on, so the template and rule lookups cover
			// only the profiles shown.
			if (!dataObj.isEmpty()) {
				Iterator rows = dataObj.getRows("MgmtNotificationProfile");
				while (rows.hasNext()) {
					JSONObject json = new JSONObject();
					Row row = (Row) rows.next();
					Long profileId = (Long) row.get("NOTIFICATION_PROFILE_ID");
					json.put("NOTIFICATION_PROFILE_ID", profileId);
					json.put("NOTIFICATION_PROFILE_NAME", row.get("NOTIFICATION_PROFILE_NAME"));
					json.put("IS_ENABLED", row.get("IS_ENABLED"));					
					profileList.put(json);
					profileIds.add(profileId);
				}
				// Both helpers fill the empty JSON objects created above in place, keyed by the
				// profile id as a string.
				setAssociatedTemplates(profileIds, profileVsTemplate, associatedTemplates, showTemplatesDiv, rb);
				setAssociatedRules(profileIds,profileVsCriteira,associatedCriteria,showCriteriaDiv,rb);
			}
			// Attributes are set even when the page is empty, in which case the maps stay empty.
			// An exception before this point leaves all of them unset.
			request.setAttribute("profileList", profileList);
			request.setAttribute("profileVsTemplate", profileVsTemplate);
			request.setAttribute("associatedTemplates", associatedTemplates);
			request.setAttribute("showTemplatesDiv", showTemplatesDiv);
			request.setAttribute("profileVsCriteria", profileVsCriteira);
			request.setAttribute("associatedCriteria", associatedCriteria);
			request.setAttribute("showCriteriaDiv", showCriteriaDiv);			
			request.setAttribute("count", count);
			request.setAttribute("columnList", viewColumnList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return profileList;
	}

	/**
	 * Fills three caller-owned maps keyed by profile id string. profileVsCriteria gets an array of
	 * rule-field objects, associatedCriteria gets a one-line summary, and showCriteriaDiv gets
	 * true when that summary was cut. The query joins each profile's criteria mapping to its rule
	 * fields, their inputs and any multiple inputs, sorted by PROCESSING_ORDER.
	 */
	public static void setAssociatedRules(ArrayList<Long> profileIds, JSONObject profileVsCriteria,JSONObject associatedCriteria, JSONObject showCriteriaDiv, AdventNetResourceBundle rb) {
		try {
			SelectQuery query = new SelectQueryImpl(
					Table.getTable("NotificationProfileVsCriteria"));
			Criteria crit = new Criteria(Column.getColumn("NotificationProfileVsCriteria", "NOTIFICATION_PROFILE_ID"),
					profileIds.toArray(new Long[profileIds.size()]), 8);
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join("NotificationProfileVsCriteria",
					"FcFieldsInRuleDetails", new String[] { "RULE_ID" },
					new String[] { "RULE_ID" }, 1));
			query.addJoin(new Join("FcFieldsInRuleDetails",
					"FcFieldsInRuleInputDetails",
					new String[] { "RULE_FIELD_ID" },
					new String[] { "RULE_FIELD_ID" }, 1));
			query.addJoin(new Join("FcFieldsInRuleInputDetails",
					"FcFieldsInRuleMultipleInputs",
					new String[] { "RULE_FIELD_SINGLE_INPUT_ID" },
					new String[] { "RULE_FIELD_SINGLE_INPUT_ID" }, 1));
			query.addSortColumn(new SortColumn(Column.getColumn("FcFieldsInRuleDetails", "PROCESSING_ORDER"), true));
			query.setCriteria(crit);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if (!dataObj.isEmpty()) {
				Iterator rows = dataObj.getRows("NotificationProfileVsCriteria");
				// Caches shared across all profiles in this call, so each field id and
				// match-criteria id triggers at most one database lookup.
				Hashtable<Long,String> fieldIdVsFieldName = new Hashtable<Long, String>();
				Hashtable<Integer,String> matchCritIdVsName = new Hashtable<Integer, String>();
				while (rows.hasNext()) {
					JSONArray associatedCrit = new JSONArray();
					// The summary string is reset for each mapping row, so associatedCriteria ends
					// up holding the text built for the last mapping row processed for that
					// profile.
					String profileVsCritStr = "";
					Row row = (Row) rows.next();
					Long profileId = (Long) row.get("NOTIFICATION_PROFILE_ID");
					Long ruleId = (Long) row.get("RULE_ID");
					Iterator ruleRows = dataObj.getRows("FcFieldsInRuleDetails",
							new Criteria(Column.getColumn("FcFieldsInRuleDetails", "RULE_ID"), ruleId, 0));
					while (ruleRows.hasNext()) {
						Row ruleDetailsRow = (Row) ruleRows.next();
						Long ruleFieldId = (Long)ruleDetailsRow.get("RULE_FIELD_ID");
						Long fieldId = (Long) ruleDetailsRow.get("FIELD_ID");
						if(fieldIdVsFieldName.get(fieldId) == null){
							fieldIdVsFieldName.put(fieldId, getFieldName(fieldId));
						}
						// The stored field and match names are resource keys that are translated
						// through rb before use. When a lookup finds nothing the key is the empty
						// string.
						String fieldName = rb.getString(fieldIdVsFieldName.get(fieldId));
						Integer matchCritId = (Integer) ruleDetailsRow.get("MATCH_CRITERIA_ID");
						if(matchCritIdVsName.get(matchCritId) == null){
							matchCritIdVsName.put(matchCritId, getMatchCritName((Integer)ruleDetailsRow.get("MATCH_CRITERIA_ID")));
						}
						String matchCriteria = rb.getString(matchCritIdVsName.get(matchCritId));
						
						if (profileVsCriteria.isNull(profileId.toString())) {
							profileVsCriteria.put(profileId.toString(), new JSONArray());
						}
						associatedCrit = profileVsCriteria.getJSONArray(profileId.toString());
						JSONObject ruleCrit = new JSONObject();
						ruleCrit.put("PROCESSING_ORDER", ruleDetailsRow.get("PROCESSING_ORDER").toString());
						ruleCrit.put("PROCESSING_LEVEL", ruleDetailsRow.get("PROCESSING_LEVEL").toString());
						// The first entry in a profile's array has no preceding field to join
						// with, so its PROCESS_MATCH_CRITERIA is left blank. Later entries carry
						// the stored joiner.
						if(associatedCrit.length() == 0){
							ruleCrit.put("PROCESS_MATCH_CRITERIA", "");
						}
						else{
							ruleCrit.put("PROCESS_MATCH_CRITERIA", ruleDetailsRow.get("PROCESS_MATCH_CRITERIA").toString());
						}
						ruleCrit.put("FIELD_NAME", fieldName);
						ruleCrit.put("MATCH_CRITERIA", matchCriteria);
						String actions = getActionDetails(profileId, ruleFieldId, dataObj, rb);
						ruleCrit.put("ACTIONS", actions);
						// Parts are joined with " + ", for example "Name contains Create User +
						// Domain equals Reset". Each part is the field name, the match name and
						// the action text.
						if(!profileVsCritStr.equals("")) {
							profileVsCritStr += " + " ;
						}
						profileVsCritStr += fieldName +" "+matchCriteria+" "+actions;
						// A summary longer than 100 characters is cut to its first 99 characters,
						// for example 130 down to 99, and the profile is marked so the view can
						// offer the full list. Later parts are appended to the cut text and may be
						// cut again.
						if(profileVsCritStr.length() > 100){
							profileVsCritStr = profileVsCritStr.substring(0, 99);
							showCriteriaDiv.put(profileId.toString(), true);
						}
						associatedCriteria.put(profileId.toString(),profileVsCritStr);
						associatedCrit.put(ruleCrit);
					}

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns the input of one rule field into display text by reading from the DataObject already
	 * fetched by setAssociatedRules, with no new query. A multi-value input yields its translated
	 * CLIENT_VALUE entries joined by ", ". A single-value input yields the translated VALUE. It
	 * returns an empty string when there is no input row or on error.
	 */
	private static String getActionDetails(Long profileId, Long ruleFieldId,
			DataObject dataObj, AdventNetResourceBundle rb) {
		String actionDetails = "";
		try {
			// Read once per call, and read even when no input row exists.
			boolean isZMONITEnabled = Boolean.parseBoolean(ADSMPersUtil
					.getSyMParameter("ZMONIT_ENABLED"));
			Criteria crit = new Criteria(
					Column.getColumn(
							"FcFieldsInRuleInputDetails",
							"RULE_FIELD_ID"), ruleFieldId,
					0);
			Row row = dataObj
					.getRow("FcFieldsInRuleInputDetails",
							crit);
			if (row != null) {
				if ((Boolean) row
						.get("IS_MULTIPLE_VALUE")) {
					Iterator rows = dataObj
							.getRows("FcFieldsInRuleMultipleInputs",
									new Criteria(
											Column.getColumn(
													"FcFieldsInRuleMultipleInputs",
													"RULE_FIELD_SINGLE_INPUT_ID"),
											(Long) row.get("RULE_FIELD_SINGLE_INPUT_ID"),
											0));
					while (rows.hasNext()) {
						Row r1 = (Row) rows.next();
						if (!actionDetails.equals("")) {
							actionDetails = actionDetails + ", ";
						}
						String cValue = (String) r1
								.get("CLIENT_VALUE");
						// When the ZMONIT_ENABLED parameter is "true", the fixed product phrase
						// inside a value is replaced with the localized display name and the rest
						// is kept untranslated. Any other value is translated as a whole key,
						// except "DomainName", which is skipped.
						if (isZMONITEnabled
								&& cValue.contains("ADManager Plus Authentication")) {
							actionDetails += cValue
									.replace(
											"ADManager Plus Authentication",
											rb.getString("admp.common.zmonit_admp_disp_name"));
						} else if (!cValue.equalsIgnoreCase("DomainName")){
							actionDetails += rb.getString(cValue);
						}
					}
				} else {
					actionDetails = rb.getString(((String) row
							.get("VALUE")));
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Strips the trailing ", " separator left when the last value was skipped
		if (actionDetails.trim().endsWith(","))
			actionDetails = actionDetails.substring(0,(actionDetails.length()-2));
		return actionDetails;
	}

	/**
	 * Looks up the MATCH_CRITERIA_NAME for an id in ADMPMgmtRulesMatchCriterias and returns ""
	 * when there is no row or the lookup fails. Callers pass the result to rb.getString as a key.
	 */
	private static String getMatchCritName(Integer matchCritId) {
		String matchCriteriaName="";
		try{
			Criteria crit = new Criteria(Column.getColumn("ADMPMgmtRulesMatchCriterias", "MATCH_CRITERIA_ID"), matchCritId,0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADMPMgmtRulesMatchCriterias",crit);
			if(!dataObj.isEmpty()){
				Row row = dataObj.getFirstRow("ADMPMgmtRulesMatchCriterias");
				matchCriteriaName = (String) row.get("MATCH_CRITERIA_NAME");
			}
		} catch(Exception e){
			e.printStackTrace();
		}

		return matchCriteriaName;
	}

	/**
	 * Looks up FIELD_NAME in NotificationConditionFields for the id and returns "" when there is
	 * no row or on error. setAssociatedRules caches the result for each field id.
	 */
	private static String getFieldName(Long fieldId) {
		String fieldName="";
		try{
		Criteria crit = new Criteria(Column.getColumn("NotificationConditionFields", "FIELD_ID"), fieldId,0);
		DataObject dataObj = CommonUtil.getPersistence().get("NotificationConditionFields",crit);
		if(!dataObj.isEmpty()){
			Row row = dataObj.getFirstRow("NotificationConditionFields");
			fieldName = (String) row.get("FIELD_NAME");
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return fieldName;
	}

	/**
	 * Fills three caller-owned maps keyed by profile id string. profileVsTemplate gets an array of
	 * shortened template names, asscoiatedTemplates gets a comma-joined summary, and
	 * showTemplatesDiv gets true when that summary was cut. Template names come from the joined
	 * MgmtNotifyTemplates rows and are translated through rb.
	 */
	public static void setAssociatedTemplates(ArrayList<Long> profileIds, JSONObject profileVsTemplate,
			JSONObject asscoiatedTemplates, JSONObject showTemplatesDiv, AdventNetResourceBundle rb) {
		try {
			SelectQuery query = new SelectQueryImpl(
					Table.getTable("NotificationProfileVsTemplate"));
			Criteria crit = new Criteria(Column.getColumn("NotificationProfileVsTemplate", "NOTIFICATION_PROFILE_ID"),
					profileIds.toArray(new Long[profileIds.size()]), 8);
			Join join = new Join("NotificationProfileVsTemplate",
					"MgmtNotifyTemplates",
					new String[] { "MGMT_NOTIFICATION_TEMPLATE_ID" },
					new String[] { "MGMT_NOTIFICATION_TEMPLATE_ID" }, 1);
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(join);
			query.setCriteria(crit);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if (!dataObj.isEmpty()) {
				Iterator rows = dataObj.getRows("NotificationProfileVsTemplate");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					Long profileId = (Long) row.get("NOTIFICATION_PROFILE_ID");
					Long templateId = (Long) row.get("MGMT_NOTIFICATION_TEMPLATE_ID");
					Criteria templateCri = new Criteria(Column.getColumn("MgmtNotifyTemplates","MGMT_NOTIFICATION_TEMPLATE_ID"),templateId,0);
					// Reads from the joined rows already in the DataObject; if no template row
					// matches the id, row1 is null and the exception ends the whole pass in the
					// catch.
					Row row1 = dataObj.getRow("MgmtNotifyTemplates",templateCri);
					String templateName = rb.getString((String) row1.get("MGMT_NOTIFY_TEMPLATE_NAME"));
					if (profileVsTemplate.isNull(profileId.toString())) {
						profileVsTemplate.put(profileId.toString(), new JSONArray());
					}
					JSONArray templateNames = (JSONArray) profileVsTemplate.get(profileId.toString());
					// Names longer than 50 characters keep their first 49 characters plus "...". A
					// 60-character name becomes 52 characters, while a 50-character name is kept
					// whole.
					templateNames.put(templateName.length() > 50 ? templateName.substring(0, 49) + "..." : templateName);
					if (asscoiatedTemplates.isNull(profileId.toString())) {
						asscoiatedTemplates.put(profileId.toString(), "");
					}
					String templates = (String) asscoiatedTemplates.get(profileId.toString());
					if (!templates.equals("")) {
						templates += ", ";
					}
					templates += templateName;
					// The joined summary is cut to its first 99 characters once it passes 100, and
					// the profile is flagged for the view. Later names are appended after the cut
					// text.
					if (templates.length() > 100) {
						templates = templates.substring(0, 99);
						showTemplatesDiv.put(profileId.toString(), true);
					}
					asscoiatedTemplates.put(profileId.toString(), templates);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds criteria for the search box of the request-based list. For each view column, the
	 * translated COLUMN_NAME is the key into the searchString object and also the column of
	 * MgmtNotificationProfile. Every non-empty value is wrapped in "*" on both sides, and the
	 * conditions are ANDed. Returns null when nothing was entered or on error, which leaves the
	 * list unfiltered.
	 */
	private static Criteria getSearchCriteria(JSONObject params, ArrayList attributeList, AdventNetResourceBundle rb) {
		Criteria crit = null;
		try {
			JSONObject searchString = (JSONObject) params.get("searchString");
			if (searchString != null) {
				for (int i = 0; i < attributeList.size(); i++) {
					HashMap attributeProp = (HashMap) attributeList.get(i);
					String columnName = rb.getString((String) attributeProp.get("COLUMN_NAME"));
					String val = null;
					if (searchString.has(columnName)) {
						val = searchString.get(columnName).toString();
					}
					if (val != null && !val.equalsIgnoreCase("")) {
						String defaultVal = val;
						val = "*" + val + "*";
						if (crit == null) {
							crit = new Criteria(
									Column.getColumn("MgmtNotificationProfile", columnName), val,
									2);
						} else {
							crit = crit.and(new Criteria(
									Column.getColumn("MgmtNotificationProfile", columnName), val,
									2));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return crit;
	}

	/**
	 * Sets IS_ENABLED on the profile and returns the matching success constant. A missing profile
	 * or any exception falls through to the failure constant for the requested state.
	 */
	public static int enableDisableProfile(Long profileId, Boolean isEnabled) {
		try {
			Criteria crit = new Criteria(Column.getColumn("MgmtNotificationProfile", "NOTIFICATION_PROFILE_ID"),
					profileId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("MgmtNotificationProfile", crit);
			if (!dataObj.isEmpty()) {
				Row row = dataObj.getFirstRow("MgmtNotificationProfile");
				row.set("IS_ENABLED", isEnabled);
				dataObj.updateRow(row);
				CommonUtil.getPersistence().update(dataObj);
				if (isEnabled) {
					return NotificationConstants.ENABLE_PROFILE_SUCCESS;
				} else {
					return NotificationConstants.DISABLE_PROFILE_SUCCESS;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (isEnabled) {
			return NotificationConstants.ENABLE_PROFILE_FAILURE;
		} else {
			return NotificationConstants.DISABLE_PROFILE_FAILURE;
		}
	}

	/**
	 * Saves a profile from the form JSON. For "Update" it removes the profile's template and rule
	 * mappings first and then calls profile.updateRow. Otherwise it adds a row and treats a
	 * returned id of 0 as failure. Returns 0 when an exception is thrown, for example when the
	 * JSON has no "action" key, because getString throws before the branch.
	 */
	public static Integer addProfileDetails(JSONObject json, Long loginId, AdventNetResourceBundle rb) {
		Long profileId = 0L;
		Integer statusCode = 0;
		try {
			String action = json.getString("action");
			NotificationProfile profile = new NotificationProfile(json);
			if (json.has("action") && "Update".equals(action)) {
				// profileId must be present as a string here, because the cast to String fails for
				// a numeric JSON value.
				profileId = Long.valueOf((String) json.get("profileId"));
				// Both deletes run before updateRow. If either throws, the update is skipped and
				// the status stays 0.
				deleteAssociatedTemplates(profileId);
				deleteAssociatedRules(profileId);
				statusCode = profile.updateRow(loginId);
			} else {
				profileId = profile.addRow(loginId);
				if (profileId.equals(0L)) {
					statusCode = NotificationConstants.CREATE_TEMPLATE_FAILURE;
				} else {
					statusCode = NotificationConstants.CREATE_TEMPLATE_SUCCESS;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusCode;
	}

	/**
	 * Reads the RULE_ID from the first criteria-mapping row of the profile and deletes the
	 * ADMPMgmtRules rows with that id. With no mapping, ruleId stays 0 and the delete targets id
	 * 0. Exceptions are passed to the caller.
	 */
	private static void deleteAssociatedRules(Long profileId) throws Exception {
		Criteria crit = new Criteria(
				Column.getColumn("NotificationProfileVsCriteria", "NOTIFICATION_PROFILE_ID"), profileId,
				0);
		DataObject dataObj = CommonUtil.getPersistence().get("NotificationProfileVsCriteria", crit);
		Long ruleId = 0L;
		if (!dataObj.isEmpty()) {
			Row r = dataObj.getFirstRow("NotificationProfileVsCriteria");
			ruleId = (Long) r.get("RULE_ID");
		}
		crit = new Criteria(Column.getColumn("ADMPMgmtRules", "RULE_ID"), ruleId, 0);
		CommonUtil.getPersistence().delete(crit);
	}

	/**
	 * Deletes every template mapping of the profile and passes any exception to the caller.
	 */
	public static void deleteAssociatedTemplates(Long profileId) throws Exception {
		Criteria crit = new Criteria(
				Column.getColumn("NotificationProfileVsTemplate", "NOTIFICATION_PROFILE_ID"),
				profileId, 0);
		CommonUtil.getPersistence().delete(crit);
	}

	/**
	 * Finds a profile id by exact name and returns the first row's id, or 0 when no profile has
	 * that name or on error.
	 */
	public static Long getProfileId(String profileName) {
		Long profileId = 0L;
		try {
			Criteria crit = new Criteria(
					Column.getColumn("MgmtNotificationProfile", "NOTIFICATION_PROFILE_NAME"), profileName,
					0);
			DataObject dataObj = CommonUtil.getPersistence().get("MgmtNotificationProfile", crit);
			if (!dataObj.isEmpty()) {
				Row row = dataObj.getFirstRow("MgmtNotificationProfile");
				profileId = (Long) row.get("NOTIFICATION_PROFILE_ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return profileId;
	}
	
	/**
	 * Collects the notification templates of every enabled profile whose rules match the given
	 * actions, login, domain and objects. Action type 1 selects templates in fillResult.
	 */
	public static ArrayList<NotificationTemplate> getTemplatesList(List<String> actionIdList, Long loginId,
			String domainName, AdventNetResourceBundle rb, ArrayList objectOUList,JSONObject parentChildActions,List objectList) {
		ArrayList<NotificationTemplate> templateList = new ArrayList<NotificationTemplate>();
		fillResult(actionIdList,loginId,domainName,rb,objectOUList,templateList,Long.valueOf(1L),parentChildActions,objectList);
		return templateList;
	}
	
	/**
	 * Same matching as getTemplatesList for a single action id, but it collects webhooks (type 2)
	 * and passes no parent-child actions or object list.
	 */
	public static ArrayList<Webhook> getWebhookList(Long actionId, Long loginId,
			String domainName, AdventNetResourceBundle rb, ArrayList objectOUList) {
		ArrayList<Webhook> webhookList = new ArrayList<Webhook>();
		List<String> actionIdList = new ArrayList<String>();
		actionIdList.add(actionId.toString());
		fillResult(actionIdList,loginId,domainName,rb,objectOUList,null,webhookList,Long.valueOf(2L));
		return webhookList;
	}
	
	/**
	 * Forwards with null parentChildActions and null objectList. Its own List parameter is not
	 * passed on.
	 */
	public static void fillResult(List<String> actionIdList, Long loginId,
			String domainName, AdventNetResourceBundle rb, ArrayList objectOUList,List objectList, ArrayList resultList,Long action_type){
		fillResult(actionIdList, loginId, domainName, rb, objectOUList, resultList, action_type,null,null);
	}
	
	/**
	 * Loads enabled profiles joined to their criteria mappings and tests each profile's
	 * MgmtRuleGroup against the event through isRuleConditionsSatisfied. Matching profiles add
	 * their templates (type 1) or webhooks (type 2) to resultList. Any other type adds nothing.
	 * The loop runs over mapping rows, so the test runs once for each mapping row of a profile.
	 */
	public static void fillResult(List<String> actionIdList, Long loginId,String domainName, AdventNetResourceBundle rb, ArrayList objectOUList,ArrayList resultList,Long action_type,JSONObject parentChildACtions,List objectList){
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("MgmtNotificationProfile"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join("MgmtNotificationProfile","NotificationProfileVsCriteria",
					new String[]{"NOTIFICATION_PROFILE_ID"},new String[]{"NOTIFICATION_PROFILE_ID"},2));
			query.setCriteria(new Criteria(Column.getColumn("MgmtNotificationProfile", "IS_ENABLED"), true, 0));		
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty()){
				Iterator ite = dataObj.getRows("NotificationProfileVsCriteria");
				while(ite.hasNext()){
					Row row = (Row)ite.next();
					Long profileId = (Long)row.get("NOTIFICATION_PROFILE_ID");
					Criteria profileCri = new Criteria(Column.getColumn("MgmtNotificationProfile", "NOTIFICATION_PROFILE_ID"), profileId, 0);
					Row profileRow = dataObj.getRow("MgmtNotificationProfile",profileCri);
					String name = (String)profileRow.get("NOTIFICATION_PROFILE_NAME");
					String description = (String)profileRow.get("DESCRIPTION");
					Long ruleId = (Long)row.get("RULE_ID");					
					MgmtRuleGroup mgmtRuleGroup = new MgmtRuleGroup(profileId,rb,"NotificationProfileVsCriteria","NOTIFICATION_PROFILE_ID");
					NotificationProfile profile = new NotificationProfile(profileId, name, description, mgmtRuleGroup,null);
					boolean canApplyRule = profile.isRuleConditionsSatisfied(actionIdList, loginId, domainName,objectOUList,parentChildACtions,objectList);
					if(canApplyRule){
						if(action_type.longValue() == 1L){
						ArrayList notifyTemplates = getAssociatedTemplates(profileId,rb);               
						resultList.addAll(notifyTemplates);
						}
						else if(action_type.longValue() == 2L){
							resultList.addAll(getAssociatedWebhooks(profileId, rb));
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static ArrayList<NotificationTemplate> getAssociatedTemplates(Long profileId,AdventNetResourceBundle rb){
		ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<NotificationTemplate>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("NotificationProfileVsTemplate", "NOTIFICATION_PROFILE_ID"),
					profileId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("NotificationProfileVsTemplate", criteria);
			if (!dataObj.isEmpty()) {
				Iterator ite = dataObj.getRows("NotificationProfileVsTemplate");
				while (ite.hasNext()) {
					Row row = (Row) ite.next();
					Long templateId =(Long)  row.get("MGMT_NOTIFICATION_TEMPLATE_ID"); 					
					NotificationTemplate notificationTemplate = new NotificationTemplate(templateId,NotificationTemplateHandler.getTemplateDetails(templateId,rb));
					associatedTemplates.add(notificationTemplate);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return associatedTemplates;
	}
	
	public static ArrayList<Webhook> getAssociatedWebhooks(Long profileId,AdventNetResourceBundle rb){
		ArrayList<Webhook> associatedWebhooks = new ArrayList<Webhook>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("NotificationProfileVsWebhooks", "NOTIFICATION_PROFILE_ID"),
					profileId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("NotificationProfileVsWebhooks", criteria);
			if (!dataObj.isEmpty()) {
				Iterator ite = dataObj.getRows("NotificationProfileVsWebhooks");
				while (ite.hasNext()) {
					Row row = (Row) ite.next();
					Long webhookId = (Long) row.get("WEBHOOK_ID"); 										
					Webhook webhook = new Webhook(webhookId);
					associatedWebhooks.add(webhook);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return associatedWebhooks;
	}
	
	/**
	 * Returns fileDir plus the scheduler name with every space removed, for example "Daily Report"
	 * becomes fileDir/DailyReport. The directory is created when missing. When it exists, every
	 * entry listed in it is deleted, so a scheduler starts from an empty folder; File.delete does
	 * not remove a directory that still has content.
	 */
	public static String createNotificationDirectory(String schedulerName,
			String fileDir) {
		String filePath = null;
		schedulerName = schedulerName.replaceAll(" ", ""); // Removing space in
															// schedulerName
		filePath = fileDir + File.separator + schedulerName;
		File file = new File(filePath);
		if (!file.exists()) {
			file.mkdirs();
		} else {
			File[] fList = file.listFiles();
			int index = 0;
			for (index = 0; index < fList.length; index++) {
				fList[index].delete();
			}
		}
		return filePath;
	}
	
	
	/**
	 * JSON form of the management profile list, used for the grid. It pages with startIndex and
	 * range from reqParams, saves the range when isNavigate is true, always filters by profile
	 * name, and returns resultList plus the total count. Each row carries ASSOCIATED_TEMPLATES and
	 * ASSOCIATED_RULES objects with values, valueStr and isMoreExists.
	 */
	public static JSONObject getProfileList(JSONObject reqParams, ArrayList viewColumnList, Long loginId, AdventNetResourceBundle rb) {
		JSONObject responseObj = new JSONObject();
		JSONArray profileList = new JSONArray();
		JSONObject jsonObj = new JSONObject();
		JSONObject profileVsTemplate = new JSONObject();
		JSONObject associatedTemplates = new JSONObject();
		JSONObject showTemplatesDiv = new JSONObject();
		JSONObject profileVsCriteira  = new JSONObject();
		JSONObject associatedCriteria= new JSONObject();
		JSONObject showCriteriaDiv = new JSONObject();
		try {
			// getInt and the Boolean cast throw when these keys are missing, and the catch then
			// returns an empty responseObj.
			Integer startIndex = reqParams.getInt("startIndex");
			Integer range = reqParams.getInt("range");
			boolean isNavigate = (Boolean) reqParams.get("isNavigate");
			if (isNavigate) {
				NavigateRangeUtil.setDefaultRange("NotificationProfile", reqParams.getInt("range"), loginId);
			}
			SelectQuery query = new SelectQueryImpl(
					Table.getTable("MgmtNotificationProfile"));
			Boolean ascending = reqParams.has("sortingOrder") ? (Boolean) reqParams.get("sortingOrder") : true;
			String sortColumn = reqParams.has("sortCol") ? (String) reqParams.get("sortCol") : "NOTIFICATION_PROFILE_NAME";
			query.addSortColumn(new SortColumn(Column.getColumn("MgmtNotificationProfile", sortColumn),
					ascending));
			query.addSelectColumn(Column.getColumn("MgmtNotificationProfile", "NOTIFICATION_PROFILE_ID"));
			query.addSelectColumn(Column.getColumn("MgmtNotificationProfile", "NOTIFICATION_PROFILE_NAME"));
			query.addSelectColumn(Column.getColumn("MgmtNotificationProfile", "IS_ENABLED"));	
			// An empty search becomes "*" and any other text becomes "*text*", so the name filter
			// is always applied. The string then goes through DBUtil.escapeDBWildChars before the
			// criteria is built.
			String searchText = (String) reqParams.get("searchText");
			if(!searchText.equals("")){
				searchText = "*" + searchText + "*";
			} else {
				searchText = "*";
			}
			searchText = DBUtil.escapeDBWildChars(searchText);
			Criteria crit = new Criteria(Column.getColumn(
					"MgmtNotificationProfile", "NOTIFICATION_PROFILE_NAME"),
					searchText, 2);
			query.setCriteria(crit);
			int count = getCount(crit);
			query.setRange(new Range(startIndex, range));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			ArrayList<Long> profileIds = new ArrayList<Long>();
			if (!dataObj.isEmpty()) {
				Iterator rows = dataObj.getRows("MgmtNotificationProfile");
				while (rows.hasNext()) {
					JSONObject json = new JSONObject();
					Row row = (Row) rows.next();
					Long profileId = (Long) row.get("NOTIFICATION_PROFILE_ID");
					json.put("uniqueId", profileId);
					// Unlike the request-based list, the profile name shown here is passed through
					// rb.getString.
					json.put("NOTIFICATION_PROFILE_NAME", rb.getString((String) row.get("NOTIFICATION_PROFILE_NAME")));
					json.put("IS_ENABLED", row.get("IS_ENABLED"));					
					// Placeholders keep the row shape fixed. The loop below replaces them once the
					// maps are filled.
					json.put("ASSOCIATED_TEMPLATES", "");
					json.put("ASSOCIATED_RULES", "");
					profileList.put(json);
					profileIds.add(profileId);
				}
				setAssociatedTemplates(profileIds, profileVsTemplate, associatedTemplates, showTemplatesDiv, rb);
				setAssociatedRules(profileIds,profileVsCriteira,associatedCriteria,showCriteriaDiv,rb);
				
			}
			// Merges the per-profile maps into each row. A profile with no templates or rules gets
			// an empty values array, an empty valueStr and isMoreExists false.
			for (int i =0;i<profileList.length();i++) {
				JSONObject profile = profileList.getJSONObject(i);
				Long profileId = (Long) profile.get("uniqueId");
				String profileIdStr = profileId.toString();
				JSONObject valueProp = new JSONObject();
				valueProp.put("values", profileVsTemplate.has(profileIdStr) ? profileVsTemplate.getJSONArray(profileIdStr) : new JSONArray());
				valueProp.put("valueStr", associatedTemplates.optString(profileIdStr, ""));
				valueProp.put("isMoreExists", false);
				if(showTemplatesDiv.has(profileIdStr)){
					valueProp.put("isMoreExists", true);
				}
				profile.put("ASSOCIATED_TEMPLATES",valueProp);
				valueProp = new JSONObject();
				valueProp.put("values", profileVsCriteira.has(profileIdStr) ? profileVsCriteira.getJSONArray(profileIdStr) : new JSONArray());
				valueProp.put("valueStr", associatedCriteria.optString(profileIdStr, ""));
				valueProp.put("isMoreExists", false);
				if(showCriteriaDiv.has(profileIdStr)){
					valueProp.put("isMoreExists", true);
				}
				profile.put("ASSOCIATED_RULES",valueProp);
			}		
			responseObj.put("resultList",profileList);
			responseObj.put("count",count);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return responseObj;
	}
	
	/**
	 * Returns the enabled profiles whose rules match the event, each with notificationTemplates
	 * set to its mapped templates. Like fillResult it walks criteria-mapping rows, so the list
	 * gets one entry for each matching mapping row.
	 */
	public static ArrayList<NotificationProfile> getProfileList(List<String> actionIdList, Long loginId,
			String domainName, AdventNetResourceBundle rb, ArrayList objectOUList,JSONObject parentChildActions,List objectList) {
		ArrayList<NotificationProfile> resultList = new ArrayList<NotificationProfile>();
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("MgmtNotificationProfile"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join("MgmtNotificationProfile","NotificationProfileVsCriteria",
					new String[]{"NOTIFICATION_PROFILE_ID"},new String[]{"NOTIFICATION_PROFILE_ID"},2));
			query.setCriteria(new Criteria(Column.getColumn("MgmtNotificationProfile", "IS_ENABLED"), true, 0));		
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty()){
				Iterator ite = dataObj.getRows("NotificationProfileVsCriteria");
				while(ite.hasNext()){
					Row row = (Row)ite.next();
					Long profileId = (Long)row.get("NOTIFICATION_PROFILE_ID");
					Criteria profileCri = new Criteria(Column.getColumn("MgmtNotificationProfile", "NOTIFICATION_PROFILE_ID"), profileId, 0);
					Row profileRow = dataObj.getRow("MgmtNotificationProfile",profileCri);
					String name = (String)profileRow.get("NOTIFICATION_PROFILE_NAME");
					String description = (String)profileRow.get("DESCRIPTION");
					Long ruleId = (Long)row.get("RULE_ID");					
					MgmtRuleGroup mgmtRuleGroup = new MgmtRuleGroup(profileId,rb,"NotificationProfileVsCriteria","NOTIFICATION_PROFILE_ID");
					NotificationProfile profile = new NotificationProfile(profileId, name, description, mgmtRuleGroup,null);
					boolean canApplyRule = profile.isRuleConditionsSatisfied(actionIdList, loginId, domainName,objectOUList,parentChildActions,objectList);
					ArrayList notifyTemplates = new ArrayList();
					if(canApplyRule){                
						notifyTemplates = getAssociatedTemplates(profileId,rb);               
						profile.notificationTemplates = notifyTemplates;
						resultList.add(profile);
					}
					
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return resultList;
	}
	
	/**
	 * Returns true as soon as one enabled profile reports an object-name criterion through
	 * isHaveObjectNameCriteria, and stops checking the rest. It returns false when no enabled
	 * profile has one, when none exist, or on error.
	 */
	public static boolean isAnyProfileHasObjectNameCriteria(AdventNetResourceBundle rb) {
		boolean hasObjNameCri = false;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("MgmtNotificationProfile"));
			query.addSelectColumn(Column.getColumn("MgmtNotificationProfile", "NOTIFICATION_PROFILE_ID"));
			query.addSelectColumn(Column.getColumn("MgmtNotificationProfile", "NOTIFICATION_PROFILE_NAME"));
			query.addSelectColumn(Column.getColumn("MgmtNotificationProfile", "DESCRIPTION"));
			query.setCriteria(new Criteria(Column.getColumn("MgmtNotificationProfile", "IS_ENABLED"), true, 0));		
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty()){
				Iterator iter = dataObj.getRows("MgmtNotificationProfile");
				while(iter.hasNext()){
					Row row1 = (Row)iter.next();
					Long profileId = (Long)row1.get("NOTIFICATION_PROFILE_ID");
					String profileName = (String)row1.get("NOTIFICATION_PROFILE_NAME");
					String description = (String)row1.get("DESCRIPTION");
					MgmtRuleGroup mgmtRuleGroup = new MgmtRuleGroup(profileId,rb,"NotificationProfileVsCriteria","NOTIFICATION_PROFILE_ID");
					NotificationProfile profile = new NotificationProfile(profileId, profileName, description, mgmtRuleGroup,null);
					hasObjNameCri = profile.isHaveObjectNameCriteria();
					if(hasObjNameCri){
						break;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return hasObjNameCri;
	}
}
