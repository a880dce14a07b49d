/*
 * Serves the compliance-policy screens. manageCompliance reads ACTION and REQUIRED_DATA from the
 * request and dispatches to one of six paths: loading the catalogue for a new policy, creating,
 * loading one policy for editing, updating, deleting, or enabling and disabling it. A policy is
 * stored as an ADSLayout row joined to a CompliancePolicy row, with tab, container (report group)
 * and criteria rows under it, and all database access goes through CommonUtil.getPersistence. The
 * load and edit paths build UI JSON by merging the report-group catalogue from
 * getComplianceReportGroupQuery with per-product criteria from ComplianceUtils.getReportCriteria,
 * keyed by tab order and by criteria name. Failures reach callers as BaseStatusCode values.
 */
package com.calvodex.ads.fw.common.compliance;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.constants.ComplianceConstants;
import com.calvodex.ads.fw.common.compliance.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.compliance.util.ComplianceUtils;
import com.calvodex.ads.fw.common.compliance.util.ComplianceUtils.AuditActionType;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no state except the logger; every method is static and reads the database afresh, so calls
 * share nothing except what they persist.
 */
public class ComplianceManager {

	/**
	 * The logger is named after ComplianceConstants, so this class's messages follow that logger's
	 * name and level settings.
	 */
	private static final Logger LOGGER = Logger.getLogger(ComplianceConstants.class.getName());

	/**
	 * Entry point for every compliance action. On success it sets status 0 on the response
	 * builder, and for the load and edit actions it also sets their JSON. Errors are mapped by the
	 * catches at the end: a JSON error becomes 7427, a database error 7429, a BaseStatusCode is
	 * rethrown as it is, and anything else becomes 65535. Audit entries are written only after the
	 * change has succeeded.
	 */
	public static void manageCompliance(Long userId, JSONObject requestJSONObject, ResponseBuilder responseBuilder, Locale locale) throws BaseStatusCode {
		try {
			// Both keys must be present even for actions that ignore REQUIRED_DATA, such as
			// LOAD_ADD_COMPLIANCE.
			if (!requestJSONObject.has("ACTION") || !requestJSONObject.has("REQUIRED_DATA")) {
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
			String action = requestJSONObject.optString("ACTION", null);
			// getJSONObject throws JSONException when REQUIRED_DATA is not an object, and the
			// first catch turns that into 7427.
			JSONObject requiredData = requestJSONObject.getJSONObject("REQUIRED_DATA");
			JSONObject responseJSON = null;
			boolean status = false;

			// The switch has no default branch, so an unknown ACTION returns normally without
			// setting any status or response on the builder.
			switch (action) {
			case "LOAD_ADD_COMPLIANCE":
				// An empty result object is treated as a failure here, the same as null.
				responseJSON = loadReportDataForNewCompliance(locale);
				if (responseJSON != null && responseJSON.length() > 0) {
					responseBuilder.setResponse(responseJSON);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
				} else {
					throw BaseStatusCode.getBaseStatusCode(65535);
				}
				break;

			case "CREATE_COMPLIANCE":
				status = saveNewCompliance(userId, requiredData, locale);
				if (status) {
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					// The audit uses LAYOUT_NAME exactly as the client sent it; a missing name
					// throws JSONException after the policy is already saved.
					ComplianceUtils.auditComplianceChange(new ArrayList<>(Arrays.asList(requiredData.getString("LAYOUT_NAME"))),AuditActionType.ADDED,false);
				} else {
					throw BaseStatusCode.getBaseStatusCode(65535);
				}
				break;

			case "EDIT_COMPLIANCE":
				responseJSON = editCompliance(requiredData, locale);
				if (responseJSON != null && responseJSON.length() > 0) {
					responseBuilder.setResponse(responseJSON);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
				} else {
					throw BaseStatusCode.getBaseStatusCode(65535);
				}
				break;

			case "UPDATE_COMPLIANCE":
				status = updateCompliance(userId, requiredData, locale);
				if (status) {
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					ADSResourceBundle rb = I18N.getInstance().getBundle(locale);
					// For updates the name is passed through the resource bundle first, because
					// predefined policies keep a bundle key as their LAYOUT_NAME (see the
					// duplicate check in saveNewCompliance).
					ComplianceUtils.auditComplianceChange(new ArrayList<>(Arrays.asList(rb.getString(requiredData.getString("LAYOUT_NAME")))),AuditActionType.UPDATED,false);
				} else {
					throw BaseStatusCode.getBaseStatusCode(65535);
				}
				break;

			case "DELETE_COMPLIANCE":
				Long layoutId = requiredData.getLong("LAYOUT_ID");
				// The display name is read before the delete, because the layout row no longer
				// exists afterwards.
				String layoutName = ComplianceUtils.getComplianceName(layoutId, locale);
				status = deleteCompliance(layoutId, userId);
				if (status) {
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					ComplianceUtils.auditComplianceChange(new ArrayList<>(Arrays.asList(layoutName)),AuditActionType.DELETED,false);
				} else {
					// A false result means no deletable row matched, for example a predefined
					// policy or one owned by another non-admin user, and this case is reported as
					// 7433 rather than 65535.
					throw BaseStatusCode.getBaseStatusCode(7433);
				}
				break;

			case "ENABLE_OR_DISABLE":
				layoutId = requiredData.getLong("LAYOUT_ID");
				Boolean isEnabled = requiredData.getBoolean("IS_ENABLED");
				if(!isEnabled) {
					// at least one compliance policy must stay enabled
					Criteria criteria = new Criteria(Column.getColumn("CompliancePolicy","IS_ENABLED"),true,QueryConstants.EQUAL);
					// The count includes the policy being disabled when it is currently enabled.
					// With two enabled policies the count is 2 and the disable goes ahead; with
					// one, it is refused.
					Long count = DBUtilHandler.getTotalCount("CompliancePolicy", criteria);
					if(count <= 1l) {
						// The refusal is reported through the builder's status and custom message,
						// and the break leaves the switch without throwing, so no audit entry is
						// written.
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
						responseBuilder.setCustomStatusMsg("ads.compliance.manage.cannot_disable");
						break;
					}
				}
				if (enableOrDisableCompliance(layoutId, isEnabled)) {
					// The audit action is chosen from the requested flag: true gives ENABLED,
					// false gives DISABLED.
					ComplianceUtils.auditComplianceChange(new ArrayList<>(Arrays.asList(ComplianceUtils.getComplianceName(layoutId, locale))),isEnabled ? AuditActionType.ENABLED : AuditActionType.DISABLED,false);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
				} else {
					throw BaseStatusCode.getBaseStatusCode(65535);
				}
				break;


			}

		} catch (JSONException jse) {
			LOGGER.log(Level.INFO, "Exception while performing action in manageCompliance : ", jse);
			throw BaseStatusCode.getBaseStatusCode(7427);
		} catch (BaseStatusCode bse) {
			LOGGER.log(Level.INFO, "Exception while performing action in manageCompliance : ", bse);
			throw bse;
		} catch (DataAccessException dae) {
			LOGGER.log(Level.INFO, "Exception while performing action in manageCompliance : ", dae);
			throw BaseStatusCode.getBaseStatusCode(7429);
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "Exception while performing action in manageCompliance : ", ex);
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
	}

	/**
	 * Toggles a policy by updating both joined rows in one persistence update. It returns true
	 * whenever it returns at all; problems are thrown instead. A null or zero id, a null flag, or
	 * a layout without a CompliancePolicy row gives 7427.
	 */
	public static boolean enableOrDisableCompliance(Long layoutId,Boolean action) throws BaseStatusCode, DataAccessException {
		if (layoutId == null || layoutId == 0 || action == null) {
			throw BaseStatusCode.getBaseStatusCode(7427);
		}

		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
		selectQuery.addJoin(new Join("ADSLayout","CompliancePolicy",new String[]{"LAYOUT_ID"},new String[] {"LAYOUT_ID"},Join.INNER_JOIN));
		// The "*" column selects every column of both joined tables, so the rows fetched here are
		// full and can be updated and written back.
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));

		Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId,QueryConstants.EQUAL);
		selectQuery.setCriteria(criteria);
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		// The inner join yields no rows for a layout that has no policy row, so both table checks
		// fail together in that case.
		if (dataObject == null || !dataObject.containsTable("ADSLayout") || !dataObject.containsTable("CompliancePolicy")) {
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		Row layoutRow = dataObject.getRow("ADSLayout");
		// disabled layouts are marked with priority -1
		if(action) {
			 // Re-enabling derives the priority from the layout id, so layout 5 gets PRIORITY_ID
			 // 4. Any earlier priority is not restored.
			 layoutRow.set("PRIORITY_ID",(Long) layoutRow.get("LAYOUT_ID")-1l);
		} else {
			layoutRow.set("PRIORITY_ID",(long)-1);
		}
		Row compliancePolicyRow = dataObject.getRow("CompliancePolicy");
		compliancePolicyRow.set("IS_ENABLED", action);
		dataObject.updateRow(layoutRow);
		dataObject.updateRow(compliancePolicyRow);
		// The changed rows were marked with updateRow on the DataObject just above; this single
		// call writes both of them.
		CommonUtil.getPersistence().update(dataObject);
		return true;
	}

	/**
	 * Builds the JSON for the new-policy screen. Every catalogue tab-to-group row is first folded
	 * into tabsJson, keyed by tab ORDER. Then, for each running product and each criteria name it
	 * serves, the product's report criteria are fetched and merged into responseJSON under the
	 * criteria name. The result holds those criteria objects plus the ordered tab array under
	 * compData. Database and JSON errors become 7429.
	 */
	private static JSONObject loadReportDataForNewCompliance(Locale locale) throws BaseStatusCode {
		JSONObject responseJSON = new JSONObject();
		ArrayList<Long> runningProductList = ComplianceUtils.getRunningProductIdsOfAllReports();
		SelectQuery selectQuery = getComplianceReportGroupQuery();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (dataObject != null && dataObject.containsTable("ComplianceReportGroup")) {
				// Only enabled report groups reach this point, because the catalogue query filters
				// on ComplianceReportGroup IS_ENABLED.
				Iterator<Row> reportGroupVsTabRows = dataObject.getRows("ComplianceReportGroupVsTab");

				JSONArray tabsArray = null;
				JSONObject tabsJson = new JSONObject();
				while (reportGroupVsTabRows.hasNext()) {
					Row reportGroupVsTabRow = reportGroupVsTabRows.next();
					addSingleReportGroupRow(reportGroupVsTabRow,tabsJson,dataObject,runningProductList,locale);
				}
				// This list is shared across all products and criteria names, so an element id
				// seen under one criteria counts as already seen under every other.
				ArrayList<String> availableElementIdList = new ArrayList<String>();
				HashMap<Long,HashSet<String>> runningProductsMapWithCriteriaName = ComplianceUtils.getRunningProductIdsWithCriteriaName();
				for (Long productId : runningProductsMapWithCriteriaName.keySet()) {
					HashSet<String> criteriaNameSet = runningProductsMapWithCriteriaName.get(productId);
					// When the product has child components, later products do not merge their
					// elements into an existing criteria entry (see the check on hasChildProdComps
					// below).
					boolean hasChildProdComps = ComplianceHandler.hasChildComponents(productId);
					for (String criteriaName : criteriaNameSet) {
						JSONObject criteriaRequestJSON = new JSONObject();
						criteriaRequestJSON.put("CRITERIA_NAME", criteriaName);
						JSONObject reportCriteria = ComplianceUtils.getReportCriteria(productId,criteriaRequestJSON,true);
						// OVERWRITE_CRITERIA lets a product rename a tab's criteria. Tabs whose
						// CRITERIA_NAME matches ignoring case receive the product's CRITERIA_NAME,
						// SELECTOR_DISPLAY_NAME and SOURCE_SELECTION.
						if(reportCriteria.has("OVERWRITE_CRITERIA") && reportCriteria.optBoolean("OVERWRITE_CRITERIA", false)) {
							Iterator it = tabsJson.keys();
							while(it.hasNext()) {
								String order = String.valueOf(it.next());
								JSONObject tabJson = tabsJson.getJSONObject(order);
								if(tabJson.optString("CRITERIA_NAME","").equalsIgnoreCase(criteriaName)) {
									tabJson.put("CRITERIA_NAME", reportCriteria.get("CRITERIA_NAME"));
									tabJson.put("SELECTOR_DISPLAY_NAME", reportCriteria.get("SELECTOR_DISPLAY_NAME"));
									tabJson.put("SOURCE_SELECTION", reportCriteria.get("SOURCE_SELECTION"));
								}
								tabsJson.put(order, tabJson);
							}
						}

						if (reportCriteria != null && reportCriteria.has("CRITERIA_NAME")) {
							// The first product that yields a criteria name stores its whole
							// criteria object; later products with the same name only merge
							// elements into it.
							if (responseJSON != null && responseJSON.has(reportCriteria.optString("CRITERIA_NAME",null))) {
								JSONObject CriteriaJSON = responseJSON.getJSONObject(reportCriteria.optString("CRITERIA_NAME", null));
								if(reportCriteria.has("GROUP_DATA")) {
									try {
										JSONArray groupArray = reportCriteria.getJSONArray("GROUP_DATA");
										// Merging reads only the first group of both the new and
										// the stored criteria. Other groups from later products
										// are ignored.
										if(groupArray.length() > 0 && !hasChildProdComps) {
											JSONObject groupObject = groupArray.getJSONObject(0);
											JSONArray elementsArray = groupObject.getJSONArray("ELEMENTS");
											for (int j=0; j<elementsArray.length();j++) {
												JSONObject elementObject = elementsArray.getJSONObject(j);
												String elementId = elementObject.optString("ELEMENT_ID",null);
												// A known element contributes only its
												// ADDITIONAL_CRITERIA, copied onto the stored
												// element with the same id ignoring case. An unknown
												// element is appended to the stored first group and
												// recorded as seen.
												if(availableElementIdList.contains(elementId)) {
													if(elementObject.has("ADDITIONAL_CRITERIA")) {
														JSONArray existingGroupArray = CriteriaJSON.getJSONArray("GROUP_DATA");
														if(existingGroupArray.length() > 0) {
															JSONObject existingGroupObject = existingGroupArray.getJSONObject(0);
															JSONArray existingElementsArray = existingGroupObject.getJSONArray("ELEMENTS");
															for (int k=0; k<existingElementsArray.length();k++) {
																JSONObject existingElementObject = existingElementsArray.getJSONObject(k);
																String existingElementId = existingElementObject.optString("ELEMENT_ID",null);
																if(existingElementId.equalsIgnoreCase(elementId)) {
																	existingElementObject.put("ADDITIONAL_CRITERIA", elementObject.get("ADDITIONAL_CRITERIA"));
																}
															}
														}
													}
												} else {
													JSONArray existingGroupArray = CriteriaJSON.getJSONArray("GROUP_DATA");
													if(existingGroupArray.length() > 0) {
														JSONObject existingGroupObject = existingGroupArray.getJSONObject(0);
														JSONArray existingElementsArray = existingGroupObject.getJSONArray("ELEMENTS");
														existingElementsArray.put(elementObject);
													}
													availableElementIdList.add(elementId);
												}
											}
										}
									} catch(JSONException ex) {
										LOGGER.log(Level.INFO, "Exception in ComplianceManager : ", ex);
									}
								}
							} else {
								if(reportCriteria.has("GROUP_DATA")) {
									try {
										JSONArray groupArray = reportCriteria.getJSONArray("GROUP_DATA");
										for (int i=0; i<groupArray.length();i++) {
											JSONObject groupObject = groupArray.getJSONObject(i);
											JSONArray elementsArray = groupObject.getJSONArray("ELEMENTS");
											// The criteria is stored only once some group has
											// elements. With several such groups the same object
											// is put again under the same key, which has no
											// further effect.
											if(elementsArray.length() > 0) {
												responseJSON.put(reportCriteria.optString("CRITERIA_NAME"),reportCriteria);
											}
											for (int j=0; j<elementsArray.length();j++) {
												JSONObject elementObject = elementsArray.getJSONObject(j);
												if (elementObject.has("ELEMENT_ID")){
													String elementId = elementObject.optString("ELEMENT_ID",null);
													// Ids are recorded without duplicates, so a later
													// product's elements are treated as already present.
													if(!availableElementIdList.contains(elementId)){
														availableElementIdList.add(elementId);
													}
												}
											}
										}
									} catch(JSONException ex) {
										LOGGER.log(Level.INFO, "Exception while performing action in manageCompliance : ", ex);
									}
								}
							}
						}
					}
				}
				tabsArray = JSONUtil.getOrderedJSONArray(tabsJson);
				responseJSON.put("compData", tabsArray);
				// Tabs whose criteria produced no response entry lose REPORT_GROUP_LIST, and tabs
				// that have one lose deviceNotAvailable. Tabs without CRITERIA_NAME keep both
				// keys.
				for (int i=0; i<tabsArray.length();i++) {
					JSONObject tabJson = tabsArray.getJSONObject(i);
					if (tabJson.has("CRITERIA_NAME")) {
						String criteriaName = tabJson.optString("CRITERIA_NAME",null);
						if (!responseJSON.has(criteriaName)) {
							tabJson.remove("REPORT_GROUP_LIST");
						} else {
							tabJson.remove("deviceNotAvailable");
						}
					}
				}

			}
			return responseJSON;
		} catch (DataAccessException | JSONException e) {
			// Both database and JSON failures are reported as 7429.
			LOGGER.log(Level.INFO, "Exception while performing action in LoadReportData : ", e);
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
	}

	/**
	 * Creates a custom policy. It checks the new name against every existing policy and takes the
	 * next priority above the highest existing one. It then adds the layout, policy, tab and
	 * report-group rows to a fresh DataObject and writes them in one update. It returns false, and
	 * writes nothing, when no policy exists yet, because the layout group is copied from existing
	 * rows.
	 */
	public static boolean saveNewCompliance(Long userId, JSONObject requestJSON, Locale locale) throws BaseStatusCode {
		boolean status = false;
		if (requestJSON == null || !requestJSON.has("COMP_DATA")) {
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		try {
			JSONArray jsonArray = requestJSON.getJSONArray("COMP_DATA");
			ADSResourceBundle rb = I18N.getInstance().getBundle(locale);
			Long newPriorityId = 0l;
			Long layoutGroupId = null;
			String newLayoutName = requestJSON.optString("LAYOUT_NAME", null);
			SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
			selectQuery.addJoin(new Join("ADSLayout","CompliancePolicy",new String[]{"LAYOUT_ID"},new String[] {"LAYOUT_ID"},Join.INNER_JOIN));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject policyDataObject = CommonUtil.getPersistence().get(selectQuery);
			// Each policy row is matched to its layout row by LAYOUT_ID within the same joined
			// result, so a policy is never checked against another policy's layout.
			Iterator policyIterator = policyDataObject.getRows("CompliancePolicy");
			// reject duplicate names and find the highest priority among existing policies
			while(policyIterator.hasNext()) {
				Row policyRow = (Row) policyIterator.next();
				Long layoutID = (Long) policyRow.get("LAYOUT_ID");
				Row layoutRow = policyDataObject.getRow("ADSLayout",new Criteria(Column.getColumn("ADSLayout","LAYOUT_ID"),layoutID,QueryConstants.EQUAL));
				String layoutName = (String)layoutRow.get("LAYOUT_NAME");
				boolean ispredefined = (boolean)policyRow.get("IS_PREDEFINED");
				// Names are compared ignoring case. For predefined policies the comparison also
				// uses the bundle text of the stored key, so a custom policy cannot take a
				// predefined policy's shown name. A clash gives 2000.
				if((ispredefined && rb.getString(layoutName).equalsIgnoreCase(newLayoutName)) || layoutName.equalsIgnoreCase(newLayoutName)) {
					throw BaseStatusCode.getBaseStatusCode(2000);
				}
				Long priorityId = (Long) layoutRow.get("PRIORITY_ID");
				// newPriorityId starts at 0, so negative priorities of disabled policies never
				// win. With priorities 3, 7 and -1 the maximum is 7, and the new policy gets 8.
				if (newPriorityId < priorityId) {
					newPriorityId = priorityId;
				}
				// The group id of the last row read is used; the code takes no care to choose
				// among several groups.
				layoutGroupId = (Long) layoutRow.get("LAYOUT_GROUP_ID");
			}
			if (layoutGroupId != null) {
				newPriorityId += 1l;
				DataObject newDataObject = DataAccess.constructDataObject();
				// An absent or blank description is stored as "-".
				String description = requestJSON.optString("DESCRIPTION","-");
				if(description.trim().isEmpty()) {
					description = "-";
				}
				Row newLayoutRow = new Row("ADSLayout");
				newLayoutRow.set("LAYOUT_NAME", newLayoutName);
				newLayoutRow.set("LAYOUT_GROUP_ID", layoutGroupId);
				newLayoutRow.set("PRIORITY_ID", newPriorityId);
				newLayoutRow.set("USER_ID", userId);
				newDataObject.addRow(newLayoutRow);
				Row compliancePolicyRow = new Row("CompliancePolicy");
				// The LAYOUT_ID is read from the unsaved layout row and copied into the child
				// rows, so all rows added to this DataObject refer to the same layout when it is
				// written.
				compliancePolicyRow.set("LAYOUT_ID",newLayoutRow.get("LAYOUT_ID"));
				compliancePolicyRow.set("DESCRIPTION",description);
				compliancePolicyRow.set("IS_PREDEFINED",false);
				compliancePolicyRow.set("IS_ENABLED",true);
				newDataObject.addRow(compliancePolicyRow);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject tabJSON = jsonArray.getJSONObject(i);
					String criteriaName = tabJSON.optString("CRITERIA_NAME", null);
					// Each tab's criteria come from the request member named by the tab's
					// CRITERIA_NAME; a tab without a matching member throws JSONException, which
					// becomes 7427. Tabs get priorities 1, 2, 3 … in array order.
					tabJSON.put("TAB_CRITERIA", requestJSON.getJSONObject(criteriaName));
					addNewTabDataToDataObject(newLayoutRow, tabJSON, newDataObject, null,i+1);
				}
				CommonUtil.getPersistence().update(newDataObject);
				status = true;
			}
		} catch (BaseStatusCode baseStatusCode) {
			LOGGER.log(Level.INFO, "Exception while performing action in saveNewCompliance : ", baseStatusCode);
			throw baseStatusCode;
		} catch (JSONException | DataAccessException e) {
			LOGGER.log(Level.INFO, "Exception while performing action in saveNewCompliance : ", e);
			throw BaseStatusCode.getBaseStatusCode(7427);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while performing action in saveNewCompliance : ", e);
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		return status;
	}

	/**
	 * Applies an edited policy to its stored rows. Renaming, new tabs and groups, and removal of
	 * tabs and containers left out of the request happen only for custom policies; criteria rows
	 * change for both kinds. It returns false when the layout is not found, or when a non-admin
	 * does not own it, and the caller turns that into 65535.
	 */
	private static boolean updateCompliance(Long userId, JSONObject requestJSON, Locale locale) throws Exception {
		boolean status = false;
		if (requestJSON == null || !requestJSON.has("COMP_DATA")) {
			throw BaseStatusCode.getBaseStatusCode(7427);
		}

		Long layoutId = requestJSON.getLong("LAYOUT_ID");
		String newLayoutName = requestJSON.optString("LAYOUT_NAME", null);
		// The predefined flag is read from the database by layout id, not taken from the request.
		boolean isPredefinedCompliance = ComplianceUtils.isPredefinedCompliance(layoutId);
		JSONArray tabsArray = requestJSON.getJSONArray("COMP_DATA");
		ADSResourceBundle rb = I18N.getInstance().getBundle(locale);
		SelectQueryImpl policyselectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
		policyselectQuery.addJoin(new Join("ADSLayout","CompliancePolicy",new String[]{"LAYOUT_ID"},new String[] {"LAYOUT_ID"},Join.INNER_JOIN));
		policyselectQuery.addSelectColumn(Column.getColumn(null, "*"));
		DataObject policyDataObject = CommonUtil.getPersistence().get(policyselectQuery);
		Iterator policyIterator = policyDataObject.getRows("CompliancePolicy");
		while(policyIterator.hasNext()) {
			Row policyRow = (Row) policyIterator.next();
			Long layoutIDValue = (Long) policyRow.get("LAYOUT_ID");
			Row layoutRow = policyDataObject.getRow("ADSLayout",new Criteria(Column.getColumn("ADSLayout","LAYOUT_ID"),layoutIDValue,QueryConstants.EQUAL));
			String layoutName = (String)layoutRow.get("LAYOUT_NAME");
			boolean ispredefined = (boolean)policyRow.get("IS_PREDEFINED");
			// The policy being updated is skipped, so keeping its own name, in any letter case, is
			// not treated as a duplicate.
			if(!layoutIDValue.equals(layoutId) && ((ispredefined && rb.getString(layoutName).equalsIgnoreCase(newLayoutName)) || layoutName.equalsIgnoreCase(newLayoutName))) {
				throw BaseStatusCode.getBaseStatusCode(2000);
			}
		}

		SelectQueryImpl selectQuery = ComplianceUtils.getSelectQueryWithCriteriaTables();
		Criteria criteria = new Criteria(Column.getColumn("CompliancePolicy", "LAYOUT_ID"), layoutId,QueryConstants.EQUAL);
		// non-admins can update only their own policies, as for delete
		if (!UserHandler.isAdmin(userId)) {
			criteria = criteria.and(new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId,QueryConstants.EQUAL));
		}
		selectQuery.setCriteria(criteria);

		// The query from getSelectQueryWithCriteriaTables loads this layout together with its
		// related rows, so the getRow lookups below search only this policy's data.
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		ArrayList<String> overallReportGroupList = new ArrayList<>();
		ArrayList<Long> componentIdList = new ArrayList<>();
		Long priorityId = 0l;
		if (dataObject != null && dataObject.containsTable("ADSLayout")) {
			Row updateLayoutRow = dataObject.getRow("ADSLayout");
			if (!isPredefinedCompliance) {
				updateLayoutRow.set("LAYOUT_NAME", newLayoutName);
				dataObject.updateRow(updateLayoutRow);
				Row updateCompliancePolicyRow = dataObject.getRow("CompliancePolicy");
				String description = requestJSON.optString("DESCRIPTION","-");
				if(description.trim().isEmpty()) {
					description = "-";
				}
				updateCompliancePolicyRow.set("DESCRIPTION", description);
				dataObject.updateRow(updateCompliancePolicyRow);
			}
			// Collects the tab names in request order; after the loop, stored tabs whose names are
			// not in this array are deleted.
			String[] tabNamesArray = new String[tabsArray.length()];
			for (int i = 0; i < tabsArray.length(); i++) {
				JSONObject tabJSON = tabsArray.getJSONObject(i);

				String criteriaName = tabJSON.optString("CRITERIA_NAME", null);
				JSONObject tabCriteria = requestJSON.getJSONObject(criteriaName);
				tabJSON.put("TAB_CRITERIA", tabCriteria);

				String tabName = tabJSON.optString("TAB_NAME", null);
				tabNamesArray[i] = tabName;
				// The priority counter is reset for each tab, so new groups are numbered after the
				// highest priority within their own tab.
				priorityId= 0l;
				Row updateTabRow = dataObject.getRow("ADSLayoutTabs", new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_NAME"), tabName,QueryConstants.EQUAL));
				if (updateTabRow != null) {
					Long tabId = (Long) updateTabRow.get("TAB_ID");
					Row updateComplianceCategoryCriteriaRow = dataObject.getRow("ComplianceCategoryCriteria",new Criteria(Column.getColumn("ComplianceCategoryCriteria","TAB_ID"),tabId,QueryConstants.EQUAL));
					if (updateComplianceCategoryCriteriaRow != null) {
						// A stored category criteria row is replaced when the request has a
						// non-empty GROUP_DATA and deleted otherwise.
						if(tabCriteria.has("GROUP_DATA") && tabCriteria.getJSONArray("GROUP_DATA").length() >0) {
							updateComplianceCategoryCriteriaRow.set("REPORT_CRITERIA", tabCriteria);
							dataObject.updateRow(updateComplianceCategoryCriteriaRow);
						} else {
							dataObject.deleteRow(updateComplianceCategoryCriteriaRow);
						}
					} else {
						JSONArray groupArray = tabCriteria.optJSONArray("GROUP_DATA");
						if (groupArray != null && groupArray.length() > 0) {
							JSONArray selectedElements = tabCriteria.optJSONArray("SELECTED_ELEMENTS");
							// A new category criteria row is created only when both GROUP_DATA and
							// SELECTED_ELEMENTS are non-empty, which is stricter than the update
							// branch above.
							if(groupArray.length() > 0 && selectedElements != null && selectedElements.length() > 0) {
								Row newComplianceCategoryCriteriaRow = new Row("ComplianceCategoryCriteria");
								newComplianceCategoryCriteriaRow.set("TAB_ID", updateTabRow.get("TAB_ID"));
								newComplianceCategoryCriteriaRow.set("LAYOUT_ID", updateLayoutRow.get("LAYOUT_ID"));
								newComplianceCategoryCriteriaRow.set("REPORT_CRITERIA", tabCriteria);
								dataObject.addRow(newComplianceCategoryCriteriaRow);
							}
						}
					}
					JSONArray reportGroupList = tabJSON.getJSONArray("REPORT_GROUP_LIST");
					for (int j = 0; j < reportGroupList.length(); j++) {
						JSONObject reportGroup = reportGroupList.getJSONObject(j);
						String groupName = reportGroup.optString("GROUP_NAME", null);
						overallReportGroupList.add(groupName);
						JSONObject groupCriteria = reportGroup.optJSONObject("REPORT_CRITERIA");
						Criteria componentCriteria = new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_NAME"), groupName,QueryConstants.EQUAL);
						// A group counts as existing when its ADSModuleVsComponent row is in the
						// loaded object. Otherwise, and only for custom policies, it is added as a
						// new container in the else-if below.
						Row componentRow = dataObject.getRow("ADSModuleVsComponent", componentCriteria);
						if (componentRow != null) {
							componentIdList.add((Long) componentRow.get("COMPONENT_ID"));
							Criteria reportGroupCriteria = new Criteria(Column.getColumn("ComplianceReportGroupCriteria", "COMPONENT_ID"), componentRow.get("COMPONENT_ID"),QueryConstants.EQUAL);
							reportGroupCriteria = reportGroupCriteria.and(new Criteria(Column.getColumn("ComplianceReportGroupCriteria","LAYOUT_ID"),layoutId,QueryConstants.EQUAL));
							Row updateReportGroupCriteriaRow = dataObject.getRow("ComplianceReportGroupCriteria", reportGroupCriteria);
							// A non-empty REPORT_CRITERIA inserts or replaces the group's criteria
							// row, and an empty or missing one deletes it.
							if (groupCriteria != null && groupCriteria.length() != 0) {
								if (updateReportGroupCriteriaRow != null) {
									updateReportGroupCriteriaRow.set("REPORT_CRITERIA", groupCriteria);
									dataObject.updateRow(updateReportGroupCriteriaRow);
								} else {
									Row newReportGroupCriteriaRow = new Row("ComplianceReportGroupCriteria");
									newReportGroupCriteriaRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
									newReportGroupCriteriaRow.set("LAYOUT_ID", layoutId);
									newReportGroupCriteriaRow.set("REPORT_CRITERIA", groupCriteria.toString());
									dataObject.addRow(newReportGroupCriteriaRow);
								}
							} else if (updateReportGroupCriteriaRow != null) {
								dataObject.deleteRow(updateReportGroupCriteriaRow);
							}
						} else if(!isPredefinedCompliance){
							// new report groups are appended after the current highest priority of the tab
							Criteria groupPriorityCriteria = new Criteria(Column.getColumn("ADSTabVsContainer","TAB_ID"),tabId,QueryConstants.EQUAL);
							if (priorityId == 0l) {
								// The highest stored priority of the tab is fetched only for the
								// first new group. If it is 4, the new groups get 5, 6 and so on.
								priorityId = DBUtilHandler.getMaximumValue("ADSTabVsContainer","PRIORITY_ID",groupPriorityCriteria);
							}
							priorityId = priorityId + 1l;
							String priorityIdString = priorityId.toString(); 
							// The Long priority is converted to the int parameter by way of its
							// decimal string.
							addNewReportGroupToDataObject(updateLayoutRow, updateTabRow, reportGroup, dataObject, new Integer(priorityIdString));
						}
					}
				} else if(!isPredefinedCompliance) {
					// A tab name not stored for this layout is added as a whole new tab with
					// priority i+1. Its group names go into overallReportGroupList, so the cleanup
					// below keeps their containers.
					addNewTabDataToDataObject(updateLayoutRow, tabJSON, dataObject,overallReportGroupList,i+1);
				}
			}
			if(!isPredefinedCompliance) {
				// The deletes are only marked on the DataObject here; they are written by the
				// single update at the end of the method.
				dataObject.deleteRows("ADSLayoutTabs", new Criteria(Column.getColumn("ADSLayoutTabs","TAB_NAME"),tabNamesArray,QueryConstants.NOT_IN));
				if(overallReportGroupList.size() > 0) {
					dataObject.deleteRows("ADSLayoutContainers", new Criteria(Column.getColumn("ADSLayoutContainers","CONTAINER_NAME"),overallReportGroupList.toArray(),QueryConstants.NOT_IN));
				}
			}
			if(overallReportGroupList.size() > 0) {
				// Component ids are looked up by group name across the whole ADSModuleVsComponent
				// table, so groups added in this call are kept by the cleanup below as well.
				DataObject groupComponentDataObject = CommonUtil.getPersistence().get("ADSModuleVsComponent",
						new Criteria(Column.getColumn("ADSModuleVsComponent","COMPONENT_NAME"),overallReportGroupList.toArray(),QueryConstants.IN));
				Iterator<Row> groupComponentRows = groupComponentDataObject.getRows("ADSModuleVsComponent");
				while (groupComponentRows.hasNext()) {
					componentIdList.add((Long) groupComponentRows.next().get("COMPONENT_ID"));
				}
			}
			if(componentIdList != null && componentIdList.size() > 0) {
				// Group criteria rows whose component is in none of the submitted groups are
				// removed.
				dataObject.deleteRows("ComplianceReportGroupCriteria", new Criteria(Column.getColumn("ComplianceReportGroupCriteria","COMPONENT_ID"),componentIdList.toArray(),QueryConstants.NOT_IN));
			}
			CommonUtil.getPersistence().update(dataObject);
			status = true;
		}
		return status;
	}

	/**
	 * Builds the edit screen for one stored policy. It lists the layout's tabs with their selected
	 * groups, adds the catalogue's unselected groups and tabs for custom policies, and merges
	 * per-product criteria as the new-policy loader does. Finally it filters every criteria to the
	 * elements still offered and marks the saved selection. A null request gives 7427.
	 */
	private static JSONObject editCompliance(JSONObject requestJSON, Locale locale) throws Exception {
		JSONObject responseJSON = new JSONObject();
		if (requestJSON != null) {

			Long layoutId = requestJSON.getLong("LAYOUT_ID");
			boolean isPredefinedCompliance = ComplianceUtils.isPredefinedCompliance(layoutId);
			boolean selectAllElementsByDefault = false;

			SelectQueryImpl selectQuery = ComplianceUtils.getSelectQueryWithCriteriaTables();
			Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId,QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			ArrayList<Long> runningProductList = ComplianceUtils.getRunningProductIdsOfAllReports();
			DataObject selectedDataObject = CommonUtil.getPersistence().get(selectQuery);
			SelectQuery reportGroupVsTabNameQuery = getComplianceReportGroupQuery();
			DataObject reportGroupVsTabDataObject = CommonUtil.getPersistence().get(reportGroupVsTabNameQuery);
			ArrayList<String> selectedTabsList = new ArrayList<>();
			if (selectedDataObject != null && selectedDataObject.containsTable("ADSLayoutTabs")) {

				Row layoutRow = selectedDataObject.getRow("ADSLayout");
				ADSResourceBundle rb = null;
				String layoutName = (String) layoutRow.get("LAYOUT_NAME");
				try {
					// A bundle failure is only logged; rb then stays null.
					rb = I18N.getInstance().getBundle(locale);
				} catch (Exception ex) {
					LOGGER.log(Level.INFO, "Exception in getting resource bundle : ", ex);
				}
				responseJSON.put("LAYOUT_NAME", layoutName);
				responseJSON.put("IS_PREDEFINED", isPredefinedCompliance);
				Row compliancePolicyRow = selectedDataObject.getRow("CompliancePolicy");
				// The description of a predefined policy is the bundle text of the layout's
				// DESCRIPTION key; a custom policy shows its CompliancePolicy description as
				// stored.
				responseJSON.put("DESCRIPTION",isPredefinedCompliance ? rb.getString((String)layoutRow.get("DESCRIPTION")):(String)compliancePolicyRow.get("DESCRIPTION"));
				Iterator<Row> tabRows = selectedDataObject.getRows("ADSLayoutTabs");

				JSONArray tabsArray = null;
				JSONObject tabsJson = new JSONObject();
				while (tabRows.hasNext()) {

					JSONObject tabJSON = new JSONObject();
					Row tabRow = tabRows.next();
					String tabName = (String) tabRow.get("TAB_NAME");
					Long tabId = (Long) tabRow.get("TAB_ID");
					Long complianceTabId = 0l;
					tabJSON.put("TAB_NAME", tabName);
					tabJSON.put("TAB_ID", tabId.toString());
					// Tab display data comes from the catalogue tab with the same name. The tab is
					// placed in tabsJson under its ORDER, and the first tab with a given order
					// keeps that slot.
					Row complianceTabRow = reportGroupVsTabDataObject.getRow("ComplianceTabs",new Criteria(Column.getColumn("ComplianceTabs", "TAB_NAME"),tabName,QueryConstants.EQUAL));
					if(complianceTabRow != null) {
						tabJSON.put("SELECTOR_DISPLAY_NAME", (String) complianceTabRow.get("SELECTOR_DISPLAY_NAME"));
						tabJSON.put("SOURCE_SELECTION", (String) complianceTabRow.get("SOURCE_SELECTION"));
						Integer order = (Integer) complianceTabRow.get("ORDER"); 
						if(!tabsJson.has(order.toString())) {
							tabsJson.put(order.toString(), tabJSON);
						}
					}
					// A tab with no catalogue row is still counted as selected, so it is excluded
					// from the unselected catalogue tabs below, but it never reaches compData.
					selectedTabsList.add(tabName);

					Criteria tabVsContainerCriteria = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"),tabId,QueryConstants.EQUAL);
					boolean showReportGroupList;
					// When the only running product is this one, the group list is always shown
					// and only the device message is set; otherwise availability decides.
					if (runningProductList.size() == 1 && CommonUtil.isSameProduct(runningProductList.get(0))) {
						showReportGroupList = true;
						ComplianceUtils.setDeviceNotAvailableMessage(tabJSON);
					} else {
						showReportGroupList = getComponentAvailability(tabVsContainerCriteria, runningProductList, tabJSON,locale);
					}
					Iterator<Row> tabVsContainerRows = selectedDataObject.getRows("ADSTabVsContainer",tabVsContainerCriteria);
					JSONArray reportGroupList = new JSONArray();
					ArrayList<Long> selectedComponentIdList = new ArrayList<Long>();
					// Fills reportGroupList with this tab's stored groups and
					// selectedComponentIdList with their component ids, and may set CRITERIA_NAME,
					// subHead and deviceNotAvailable on tabJSON.
					addReportGroupsData(tabVsContainerRows, selectedDataObject, selectedComponentIdList, tabJSON, runningProductList, responseJSON, reportGroupList, layoutId, tabId,isPredefinedCompliance,rb);
					if (selectedComponentIdList.size() > 0 && showReportGroupList) {
						// When no criteria name was set yet, it is taken from the report group
						// linked to the first catalogue mapping of this tab.
						if (!tabJSON.has("CRITERIA_NAME") && complianceTabRow!= null) {
							complianceTabId = (Long) complianceTabRow.get("TAB_ID");
							Criteria complianceReportGroupVsTabCriteria = new Criteria(Column.getColumn("ComplianceReportGroupVsTab", "TAB_ID"),complianceTabId,QueryConstants.EQUAL);
							Row complianceReportGroupVsTabRow = reportGroupVsTabDataObject.getRow("ComplianceReportGroupVsTab",complianceReportGroupVsTabCriteria);
							Long componentId = (Long) complianceReportGroupVsTabRow.get("COMPONENT_ID");
							Criteria componentToReportGroupCriteria = new Criteria(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"), componentId,QueryConstants.EQUAL);
							Row reportGroupRow = reportGroupVsTabDataObject.getRow("ComplianceReportGroup", componentToReportGroupCriteria);
							tabJSON.put("CRITERIA_NAME", reportGroupRow.get("CRITERIA_NAME"));
						}
						// list the report groups of this tab that are not selected yet
						Criteria predefinedTabRowCriteria = new Criteria(Column.getColumn("ComplianceReportGroupVsTab", "COMPONENT_ID"), selectedComponentIdList.toArray(),QueryConstants.NOT_IN);
						predefinedTabRowCriteria = predefinedTabRowCriteria.and(new Criteria(Column.getColumn("ComplianceReportGroupVsTab", "TAB_ID"),complianceTabId,QueryConstants.EQUAL));
						Iterator<Row> complianceReportGroupVsTabRows = reportGroupVsTabDataObject.getRows("ComplianceReportGroupVsTab",predefinedTabRowCriteria);
						// The isPredefinedCompliance term stops the loop at once for predefined
						// policies, so they are offered no unselected groups.
						while(complianceReportGroupVsTabRows != null && complianceReportGroupVsTabRows.hasNext() && !isPredefinedCompliance) {

							Row complianceReportGroupVsTabRow = complianceReportGroupVsTabRows.next();
							Long componentId = (Long) complianceReportGroupVsTabRow.get("COMPONENT_ID");
							Criteria moduleComponentCriteria = new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"),componentId,QueryConstants.EQUAL);
							Row moduleComponentRow = reportGroupVsTabDataObject.getRow("ADSModuleVsComponent",moduleComponentCriteria);
							Criteria componentToReportGroupCriteria = new Criteria(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"), componentId,QueryConstants.EQUAL);
							Row reportGroupRow = reportGroupVsTabDataObject.getRow("ComplianceReportGroup", componentToReportGroupCriteria);
							if (reportGroupRow != null && moduleComponentRow != null) {

								JSONObject reportGroupJSON = new JSONObject();
								Long groupId = (Long) reportGroupRow.get("COMPONENT_ID");
								String subHeadName = rb.getString((String) reportGroupRow.get("SUB_HEAD_NAME"));
								String groupName = (String) moduleComponentRow.get("COMPONENT_NAME");

								JSONArray additionalCriteriaArray = new JSONArray();
								Criteria reportGroupToAdditionalCriteria = new Criteria(Column.getColumn("ComplianceReportGroupVsCriteriaComponent", "COMPONENT_ID"), componentId,QueryConstants.EQUAL);
								Iterator<Row> reportGroupToAdditionalCriteriaIterator = reportGroupVsTabDataObject.getRows("ComplianceReportGroupVsCriteriaComponent", reportGroupToAdditionalCriteria);
								while(reportGroupToAdditionalCriteriaIterator.hasNext()) {
									JSONObject additionalCriteriaObject = new JSONObject();
									Row reportGroupToAdditionalCriteriaRow = reportGroupToAdditionalCriteriaIterator.next();
									Long criteriaComponentId = (Long) reportGroupToAdditionalCriteriaRow.get("CRITERIA_COMPONENT_ID");
									String multiGroupName = (String)reportGroupToAdditionalCriteriaRow.get("CRITERIA_MULTI_GROUP_NAME");
									String parentCompName = (String)reportGroupToAdditionalCriteriaRow.get("PARENT_COMPONENT_NAME");
									if(parentCompName != null ) {
										reportGroupJSON.put("ADDITIONAL_CRITERIA_COMPONENT_NAME", parentCompName);
									}
									if(multiGroupName != null) {
										additionalCriteriaObject.put("CRITERIA_MULTI_GROUP_NAME", multiGroupName);
									}
									if(criteriaComponentId != null) {
										additionalCriteriaObject.put("CRITERIA_COMPONENT_ID",criteriaComponentId);
										Row criteriaComponentRow = reportGroupVsTabDataObject.getRow("ComplianceAdditionalCriteriaComponent",new Criteria(Column.getColumn("ComplianceAdditionalCriteriaComponent", "CRITERIA_COMPONENT_ID"), criteriaComponentId,QueryConstants.EQUAL));
										if(criteriaComponentRow != null) {
											String componentType = (String) criteriaComponentRow.get("CRITERIA_UI_COMPONENT_TYPE");
											String componentDataSource = (String) criteriaComponentRow.get("CRITERIA_DATA_SOURCE");
											String componentName = (String)criteriaComponentRow.get("CRITERIA_COMPONENT_NAME");
											additionalCriteriaObject.put("CRITERIA_UI_COMPONENT_TYPE", componentType);
											additionalCriteriaObject.put("CRITERIA_COMPONENT_NAME", componentName);
											additionalCriteriaObject.put("CRITERIA_DATA_SOURCE", componentDataSource);
											if(componentDataSource != null && componentDataSource.equalsIgnoreCase("DATABASE")) {
												JSONArray criteriaFields = JSONUtil.getTableDataAsJSON("ComplianceAdditionalCriteriaFields", new Criteria(Column.getColumn("ComplianceAdditionalCriteriaFields", "CRITERIA_COMPONENT_ID"), criteriaComponentId,QueryConstants.EQUAL));
												// DISPLAY_NAME values are bundle keys and are
												// replaced in place by their localised text; blank
												// names are left as they are.
												for(int i=0; i< criteriaFields.length(); i++) {
													JSONObject criteriaFieldRow = criteriaFields.getJSONObject(i);
													if(criteriaFieldRow.has("DISPLAY_NAME")) {
														String displayName = criteriaFieldRow.optString("DISPLAY_NAME",null);
														if(displayName != null && !displayName.trim().isEmpty()) {
															criteriaFieldRow.put("DISPLAY_NAME",rb.getString(displayName));
														}
													}
												}
												additionalCriteriaObject.put("CRITERIA_FIELDS", criteriaFields);
											}
										}
									}
									additionalCriteriaArray.put(additionalCriteriaObject);
								}
								reportGroupJSON.put("ADDITIONAL_CRITERIA",additionalCriteriaArray);
								// The first non-empty sub-head seen for the tab is kept.
								if(!tabJSON.has("subHead") && subHeadName != null && !subHeadName.isEmpty()) {
									tabJSON.put("subHead", subHeadName);
								}
								reportGroupJSON.put("GROUP_NAME", groupName);
								reportGroupJSON.put("GROUP_ID", groupId);
								reportGroupJSON.put("IS_SELECTED", false);
								reportGroupList.put(reportGroupJSON);
							}
						}
					}
					tabJSON.put("REPORT_GROUP_LIST", reportGroupList);
				}

				if(!isPredefinedCompliance) {
					// Catalogue tabs that this custom policy does not use are added below as
					// unselected tabs, through the same helper as the new-policy screen.
					Criteria nonSelectedTabsCriteria = new Criteria(Column.getColumn("ComplianceTabs","TAB_NAME"), selectedTabsList.toArray(),QueryConstants.NOT_IN);
					Iterator<Row> nonSelectedComplianceTabRows = reportGroupVsTabDataObject.getRows("ComplianceTabs",nonSelectedTabsCriteria);

					ArrayList<Long> nonSelectedTabIdsList = new ArrayList<>();
					while (nonSelectedComplianceTabRows.hasNext()) {
						Row nonSelectedTabRow = nonSelectedComplianceTabRows.next();
						Long tabId = (Long) nonSelectedTabRow.get("TAB_ID");
						nonSelectedTabIdsList.add(tabId);
					}

					if(nonSelectedTabIdsList.size() > 0) {
						Criteria nonSelectedReportGroupsCriteria = new Criteria(Column.getColumn("ComplianceReportGroupVsTab","TAB_ID"), nonSelectedTabIdsList.toArray(),QueryConstants.IN);
						Iterator<Row> nonSelectedReportGroupRows = reportGroupVsTabDataObject.getRows("ComplianceReportGroupVsTab",nonSelectedReportGroupsCriteria);

						while(nonSelectedReportGroupRows.hasNext()) {
							Row reportGroupRow = nonSelectedReportGroupRows.next();
							addSingleReportGroupRow(reportGroupRow,tabsJson,reportGroupVsTabDataObject,runningProductList,locale);
						}
					}
				}

				tabsArray = JSONUtil.getOrderedJSONArray(tabsJson);
				responseJSON.put("compData", tabsArray);
				HashMap<String,HashMap<String,JSONObject>> criteriaNameVsGroupElementsMap = new HashMap<String,HashMap<String,JSONObject>>();
				HashMap<String,HashSet<String>> criteriaNameVsGroupsMap = new HashMap<String,HashSet<String>>();
				HashSet<String> selectAllCriteriaNames = new HashSet<String>();
				// Parses each stored tab criteria to learn what was saved: the criteria names
				// marked SELECT_ALL_ELEMENTS, the group ids per criteria name, and each selected
				// element by id per criteria name. A row that fails to parse is logged and
				// skipped.
				Iterator<Row> categoryCriteriaIterator = selectedDataObject.getRows("ComplianceCategoryCriteria");
				while (categoryCriteriaIterator.hasNext()) {
					Row categoryCriteriaRow = categoryCriteriaIterator.next();
					String categoryCriteriaString = (String) categoryCriteriaRow.get("REPORT_CRITERIA");
					try {
						JSONObject categoryCriteriaJSON = new JSONObject(categoryCriteriaString);
						if(categoryCriteriaJSON.has("SELECT_ALL_ELEMENTS") && categoryCriteriaJSON.getBoolean("SELECT_ALL_ELEMENTS")) {
							selectAllCriteriaNames.add(categoryCriteriaJSON.optString("CRITERIA_NAME", null));
						}
						if(categoryCriteriaJSON.has("CRITERIA_NAME")){
							String criteriaName = categoryCriteriaJSON.optString("CRITERIA_NAME", null);
							HashMap<String,JSONObject> elementIdVsElementMap = null;
							if(criteriaNameVsGroupElementsMap.containsKey(criteriaName)) {
								elementIdVsElementMap = criteriaNameVsGroupElementsMap.get(criteriaName);
							} else {
								elementIdVsElementMap = new HashMap<String, JSONObject>();
								criteriaNameVsGroupElementsMap.put(criteriaName, elementIdVsElementMap);
							}
							JSONArray groupArrayFromTable =  categoryCriteriaJSON.optJSONArray("GROUP_DATA");
							JSONArray selectedElementsArray = new JSONArray();
							if(groupArrayFromTable != null && groupArrayFromTable.length() > 0) {
								for(int i=0; i < groupArrayFromTable.length();i++) {
									JSONObject elementJSON = groupArrayFromTable.getJSONObject(i);
									String groupId = elementJSON.optString("GROUP_ID", "");
									if(groupId != null ) {
										if(criteriaNameVsGroupsMap.containsKey(criteriaName)) {
											criteriaNameVsGroupsMap.get(criteriaName).add(groupId);
										} else {
											HashSet<String> groupIdSet = new HashSet<String>();
											groupIdSet.add(groupId);
											criteriaNameVsGroupsMap.put(criteriaName, groupIdSet);
										}
									}
									if(elementJSON.has("ELEMENTS")) {
										JSONArray elementsArray = elementJSON.getJSONArray("ELEMENTS");
										for(int k=0; k<elementsArray.length();k++) {
											JSONObject elementJSONObject  = elementsArray.getJSONObject(k);
											// The id is turned into a string with String.valueOf,
											// so numeric and text ids match the string sets used
											// below.
											String  elementId = String.valueOf(elementJSONObject.get("ELEMENT_ID"));
											selectedElementsArray.put(elementId);
											elementIdVsElementMap.put(elementId, elementJSONObject);
										}
									}
									categoryCriteriaJSON.put("SELECTED_ELEMENTS", selectedElementsArray);
								}
							}
						}
					} catch (JSONException jse) {
						LOGGER.log(Level.INFO, "Exception while performing action in edit Compliance : ", jse);
					}
				}

				ArrayList<String> availableElementIdList = new ArrayList<String>();
				HashMap<Long,HashSet<String>> runningProductsMapWithCriteriaName = ComplianceUtils.getRunningProductIdsWithCriteriaName();
				HashMap<String,HashSet<String>> criteriaNameVsAvailableElementsMap = new HashMap<String,HashSet<String>>();
				HashMap<String,HashSet<String>> criteriaNameVsAvailableGroupsMap = new HashMap<String,HashSet<String>>();
				for (Long productId : runningProductsMapWithCriteriaName.keySet()) {
					HashSet<String> criteriaNamesSet = runningProductsMapWithCriteriaName.get(productId);
					for (String criteriaName : criteriaNamesSet) {
						JSONObject criteriaRequestJSON = new JSONObject();
						criteriaRequestJSON.put("CRITERIA_NAME", criteriaName);
						JSONObject reportCriteria = ComplianceUtils.getReportCriteria(productId,criteriaRequestJSON,true);
						if(reportCriteria.has("OVERWRITE_CRITERIA") && reportCriteria.optBoolean("OVERWRITE_CRITERIA", false)) {
							Iterator it = tabsJson.keys();
							while(it.hasNext()) {
								String order = String.valueOf(it.next());
								JSONObject tabJson = tabsJson.getJSONObject(order);
								if(tabJson.optString("CRITERIA_NAME","").equalsIgnoreCase(criteriaName)) {
									tabJson.put("CRITERIA_NAME", reportCriteria.get("CRITERIA_NAME"));
									tabJson.put("SELECTOR_DISPLAY_NAME", reportCriteria.get("SELECTOR_DISPLAY_NAME"));
									tabJson.put("SOURCE_SELECTION", reportCriteria.get("SOURCE_SELECTION"));
								}
								tabsJson.put(order, tabJson);
							}
							// After an overwrite, the rest of this iteration uses the product's
							// criteria name for the map keys.
							criteriaName = String.valueOf(reportCriteria.get("CRITERIA_NAME"));
						}
						HashSet<String> overallAvailableElementSet = null;
						if(criteriaNameVsAvailableElementsMap.containsKey(criteriaName)) {
							overallAvailableElementSet = criteriaNameVsAvailableElementsMap.get(criteriaName);	
						} else if( reportCriteria.optBoolean("IS_PRODUCT_RUNNING", true)) { 
							overallAvailableElementSet = new HashSet<String>();
							criteriaNameVsAvailableElementsMap.put(criteriaName, overallAvailableElementSet);
						}
						if (reportCriteria != null && reportCriteria.has("CRITERIA_NAME")) {
							if (responseJSON != null && responseJSON.has(reportCriteria.optString("CRITERIA_NAME",null))) {
								// merge elements of this product into the criteria already collected
								JSONObject reportCriteriaFromTable = responseJSON.getJSONObject(reportCriteria.optString("CRITERIA_NAME", null));
								JSONArray groupArray = reportCriteria.optJSONArray("GROUP_DATA");
								if(groupArray != null && groupArray.length() >0) {
									for (int i=0; i<groupArray.length();i++) {
										JSONObject elementJSON = groupArray.getJSONObject(i);
										String groupId = elementJSON.optString("GROUP_ID","");
										// A stored group id that this product still offers is
										// recorded as available, and is later returned as
										// SELECTED_GROUPS.
										if(criteriaNameVsGroupsMap.containsKey(criteriaName) && criteriaNameVsGroupsMap.get(criteriaName).contains(groupId)) {
											if(criteriaNameVsAvailableGroupsMap.containsKey(criteriaName)){
												criteriaNameVsAvailableGroupsMap.get(criteriaName).add(groupId);
											} else {
												HashSet<String> selectedGroupSet = new HashSet<String>();
												selectedGroupSet.add(groupId);
												criteriaNameVsAvailableGroupsMap.put(criteriaName, selectedGroupSet);
											}
										}
										JSONArray elementsArray = new JSONArray();
										if (elementJSON.has("ELEMENTS")) {
											elementsArray = elementJSON.getJSONArray("ELEMENTS");
										}
										for (int k=0; k<elementsArray.length();k++) {
											JSONObject elementJSONObject = elementsArray.getJSONObject(k);
											if (elementJSONObject.has("ELEMENT_ID")) {
												String elementId = elementJSONObject.optString("ELEMENT_ID",null);
												overallAvailableElementSet.add(elementId);
												if(!availableElementIdList.contains(elementId)){
													JSONArray existingGroupArray = reportCriteriaFromTable.getJSONArray("GROUP_DATA");
													boolean elementInserted = false;
													for (int j=0; j<existingGroupArray.length();j++) {
														JSONObject existingGroupObject = existingGroupArray.getJSONObject(j);
														String existingGroupObjectId = existingGroupObject.optString("GROUP_ID","");
														// A product group matches a stored group with the
														// same GROUP_ID ignoring case. A group with an empty
														// id matches the first stored group.
														if((groupId != null && groupId.equalsIgnoreCase(existingGroupObjectId)) || groupId == null || "".equals(groupId)) {
															boolean elementExist = false;
															JSONArray existingElementsArray = existingGroupObject.getJSONArray("ELEMENTS");
															for (int l=0; l<existingElementsArray.length();l++) {
																JSONObject existingElementObject = existingElementsArray.getJSONObject(l);
																String existingElementId = existingElementObject.optString("ELEMENT_ID",null);
																if(existingElementId.equalsIgnoreCase(elementId)) {
																	elementExist = true;
																}
															}
															if(!elementExist) {
																existingElementsArray.put(elementJSONObject);
															}
															elementInserted = true;
															break;
														}
													}
													// When no stored group matches, a new group holding
													// just this element is appended, carrying the
													// GROUP_ID and GROUP_NAME when the product sent
													// them.
													if(!elementInserted) {
														JSONObject newGroupJSON = new JSONObject();
														if(elementJSON.has("GROUP_ID")) {
															newGroupJSON.put("GROUP_ID", groupId);
														}
														if(elementJSON.has("GROUP_NAME")) {
															newGroupJSON.put("GROUP_NAME", elementJSON.optString("GROUP_NAME",null));
														}
														JSONArray newElementsJsonArray = new JSONArray();
														newElementsJsonArray.put(elementJSONObject);
														newGroupJSON.put("ELEMENTS", newElementsJsonArray);
														existingGroupArray.put(newGroupJSON);
													}
													availableElementIdList.add(elementId);
												} else if(elementJSONObject.has("ADDITIONAL_CRITERIA")) {
													JSONArray existingGroupArray = reportCriteriaFromTable.getJSONArray("GROUP_DATA");
													for (int j=0; j<existingGroupArray.length();j++) {
														JSONObject existingGroupObject = existingGroupArray.getJSONObject(j);
														String existingGroupObjectId = existingGroupObject.optString("GROUP_ID","");
														if((groupId != null && groupId.equalsIgnoreCase(existingGroupObjectId)) || groupId == null || "".equals(groupId)) {
															JSONArray existingElementsArray = existingGroupObject.getJSONArray("ELEMENTS");
															for (int l=0; l<existingElementsArray.length();l++) {
																JSONObject existingElementObject = existingElementsArray.getJSONObject(l);
																String existingElementId = existingElementObject.optString("ELEMENT_ID",null);
																if(existingElementId.equalsIgnoreCase(elementId)) {
																	if(criteriaNameVsGroupElementsMap.containsKey(criteriaName)) {
																		HashMap<String,JSONObject> elementIdVsElementMap = criteriaNameVsGroupElementsMap.get(criteriaName);
																		if(elementIdVsElementMap.containsKey(elementId)) {
																			// When the saved criteria hold an element with this
																			// id, ADDITIONAL_CRITERIA is written onto that saved
																			// element object; otherwise it goes onto the element
																			// already in the response.
																			existingElementObject = elementIdVsElementMap.get(elementId);
																		}
																	}
																	existingElementObject.put("ADDITIONAL_CRITERIA", elementJSONObject.get("ADDITIONAL_CRITERIA"));
																	break;
																}
															}
														}
													}
												}
											}
										}
									}
								}
							} else {
								if(reportCriteria.has("GROUP_DATA")) {
									try {
										JSONArray groupArray = reportCriteria.getJSONArray("GROUP_DATA");
										for (int i=0; i<groupArray.length();i++) {
											JSONObject groupObject = groupArray.getJSONObject(i);
											String groupId = groupObject.optString("GROUP_ID", "");
											if(criteriaNameVsGroupsMap.containsKey(criteriaName) && criteriaNameVsGroupsMap.get(criteriaName).contains(groupId)) {
												if(criteriaNameVsAvailableGroupsMap.containsKey(criteriaName)){
													criteriaNameVsAvailableGroupsMap.get(criteriaName).add(groupId);
												} else {
													HashSet<String> selectedGroupSet = new HashSet<String>();
													selectedGroupSet.add(groupId);
													criteriaNameVsAvailableGroupsMap.put(criteriaName, selectedGroupSet);
												}
											}
											if(groupObject.has("ELEMENTS")) {
												JSONArray elementsArray = groupObject.getJSONArray("ELEMENTS");
												for (int j=0; j<elementsArray.length();j++) {
													JSONObject elementObject = elementsArray.getJSONObject(j);
													if (elementObject.has("ELEMENT_ID")){
														String elementId = String.valueOf(elementObject.get("ELEMENT_ID"));
														if(criteriaNameVsGroupElementsMap.containsKey(criteriaName)) {
															HashMap<String,JSONObject> elementIdVsElementMap = criteriaNameVsGroupElementsMap.get(criteriaName);
															if(elementIdVsElementMap.containsKey(elementId)) {
																JSONObject elementObjectFromDB = elementIdVsElementMap.get(elementId);
																// A stored element replaces the product's element at
																// the same index only when it carries
																// ADDITIONAL_CRITERIA, so saved choices for those
																// criteria appear in the form.
																if(elementObjectFromDB.has("ADDITIONAL_CRITERIA")) {
																	elementObject = elementObjectFromDB;
																}
																elementsArray.put(j, elementObject);
															} 
														}
														overallAvailableElementSet.add(elementId);
														if(!availableElementIdList.contains(elementId)){
															availableElementIdList.add(elementId);
														}
													}
												}
												// The criteria enter the response once a group has
												// elements, and later puts of the same object under
												// the same key change nothing.
												if(elementsArray.length() > 0) {
													responseJSON.put(reportCriteria.optString("CRITERIA_NAME"),reportCriteria);
												}
											}
										}
									} catch(JSONException ex) {
										LOGGER.log(Level.INFO, "Exception while performing action in edit compliance : ", ex);
									}
								}
							}
						}
					}
				}
				// keep only available elements and mark the stored selection
				for (Map.Entry<String, HashSet<String>> entry : criteriaNameVsAvailableElementsMap.entrySet()) {
					String criteriaName = entry.getKey();
					// For example, with saved ids {a, b} and available ids {a, c}, the group
					// ELEMENTS become [a, c] and SELECTED_ELEMENTS [a]; with SELECT_ALL_ELEMENTS
					// saved, SELECTED_ELEMENTS become [a, c].
					if (criteriaNameVsAvailableElementsMap.containsKey(criteriaName) && responseJSON.has(criteriaName)) {
						HashSet<String> overallElementSet = criteriaNameVsAvailableElementsMap.get(criteriaName);
						if(overallElementSet != null && overallElementSet.size() > 0) {
							JSONObject reportCriteria = responseJSON.getJSONObject(criteriaName);
							JSONArray groupArray  = reportCriteria.getJSONArray("GROUP_DATA");
							HashMap<String,JSONObject> selectedElementData = criteriaNameVsGroupElementsMap.get(criteriaName);
							Set<String> selectedElementSet = selectedElementData != null ? selectedElementData.keySet() : null;
							selectAllElementsByDefault = selectAllCriteriaNames.contains(criteriaName);
							JSONArray finalSelectedElements = new JSONArray(); 
							for(int i=0; i<groupArray.length();i++) {
								JSONObject groupObject = groupArray.getJSONObject(i);
								JSONArray elementsArray = groupObject.getJSONArray("ELEMENTS");
								JSONArray finalElementsArray = new JSONArray();
								for(int j=0; j<elementsArray.length();j++) {
									if(elementsArray.getJSONObject(j) != null) {
										JSONObject elementObject = elementsArray.getJSONObject(j);
										String elementId = String.valueOf(elementObject.get("ELEMENT_ID"));
										if(overallElementSet.contains(elementId)) {
											finalElementsArray.put(elementObject);
											if((selectedElementSet != null && selectedElementSet.contains(elementId )) || selectAllElementsByDefault) {
												finalSelectedElements.put(elementObject.get("ELEMENT_ID"));
											}
										}
									}
								}
								groupObject.put("ELEMENTS", finalElementsArray);
								// TOTAL_COUNT counts only the elements left after filtering.
								groupObject.put("TOTAL_COUNT",finalElementsArray.length());
							}
							if(criteriaNameVsAvailableGroupsMap.containsKey(criteriaName)){
								HashSet<String> groupIdsSet = criteriaNameVsAvailableGroupsMap.get(criteriaName);
								if(groupIdsSet.size() > 0) {
									JSONArray selectedGroupsArray = new JSONArray();
									for(String groupId : groupIdsSet) {
										selectedGroupsArray.put(groupId);
									}
									reportCriteria.put("SELECTED_GROUPS", selectedGroupsArray);
								}
							}
							reportCriteria.put("SELECTED_ELEMENTS", finalSelectedElements);
						} else {
							// A criteria with no available elements is removed from the response,
							// so the tab cleanup below also drops that tab's group list.
							responseJSON.remove(criteriaName);
						}
					}	
				}
				for (int i=0; i<tabsArray.length();i++) {
					JSONObject tabJson = tabsArray.getJSONObject(i);
					if (tabJson.has("CRITERIA_NAME")) {
						String criteriaName = tabJson.optString("CRITERIA_NAME",null);
						if (!responseJSON.has(criteriaName)) {
							tabJson.remove("REPORT_GROUP_LIST");
						} else {
							tabJson.remove("deviceNotAvailable");
						}
					} else {
						// Unlike the new-policy loader, tabs without any CRITERIA_NAME also lose
						// REPORT_GROUP_LIST here.
						tabJson.remove("REPORT_GROUP_LIST");
					}
				}

			}
			return responseJSON;
		} else {
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

	/**
	 * Deletes one custom policy by deleting its ADSLayout row, then removes schedules for its
	 * policy id. It returns false when the id does not match a custom policy the user may delete.
	 * A null or zero id, or a null or zero user, gives 7427.
	 */
	private static boolean deleteCompliance(Long layoutId, Long userId) throws BaseStatusCode, DataAccessException, Exception {
		boolean status = false;
		Long policyID = 0l;

		if (layoutId == null || layoutId == 0 || userId == null || userId == 0) {
			throw BaseStatusCode.getBaseStatusCode(7427);
		}

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		selectQuery.addJoin(new Join("ADSLayout","CompliancePolicy",new String[]{"LAYOUT_ID"},new String[] {"LAYOUT_ID"},Join.INNER_JOIN));
		// only custom policies can be deleted; non-admins only their own
		Criteria predefinedAndUserCriteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId,QueryConstants.EQUAL);
		predefinedAndUserCriteria = predefinedAndUserCriteria.and(new Criteria(Column.getColumn("CompliancePolicy", "IS_PREDEFINED"), false,QueryConstants.EQUAL)); 
		if (!UserHandler.isAdmin(userId)) {
			predefinedAndUserCriteria = predefinedAndUserCriteria.and(new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId,QueryConstants.EQUAL));
		}
		selectQuery.setCriteria(predefinedAndUserCriteria);

		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		if (dataObject != null && dataObject.containsTable("CompliancePolicy"))
		{
			Row compliancePolicyRow = dataObject.getRow("CompliancePolicy");
			if(compliancePolicyRow != null) {
				// policyID stays 0 when no policy row is found; in that case the layout is not
				// deleted either, because the inner join returns nothing.
				policyID = (Long) compliancePolicyRow.get("POLICY_ID");
			}
		}
		if (dataObject != null && dataObject.containsTable("ADSLayout")) {
			Row adsLayoutRow = dataObject.getRow("ADSLayout");
			if (adsLayoutRow != null) {
				CommonUtil.getPersistence().delete(adsLayoutRow);
				status = true;
				// Schedules are removed only after the database delete has returned.
				ComplianceHandler.deleteScheduleOnComplianceDelete(policyID);
			}
		}

		return status;
	}

	/**
	 * Adds one JSON entry to reportGroupList for each stored container of the tab. The entry is
	 * built from the component linked to the container, with its additional criteria, name and id,
	 * and is marked selected. An entry is added even when the lookups fail, and it then stays an
	 * empty object.
	 */
	private static void addReportGroupsData(Iterator<Row> tabVsContainerRows, DataObject dataObject, ArrayList<Long> selectedComponentIdList, JSONObject tabJSON, ArrayList<Long> runningProductList, JSONObject responseJSON,
			JSONArray reportGroupList, Long layoutId, Long tabId, boolean isPredefinedCompliance, ADSResourceBundle adsResourceBundle) throws DataAccessException, JSONException, BaseStatusCode {

		// Products already checked for source availability in this call; the list is local, so
		// every tab checks its products again.
		ArrayList<Long> checkProductIdList = new ArrayList<>();

		while (tabVsContainerRows.hasNext()) {
			JSONObject reportGroupJSON = new JSONObject();
			Row tabVsContainerRow = tabVsContainerRows.next();
			Long containerId = (Long) tabVsContainerRow.get("CONTAINER_ID");
			Criteria containerVsComponentCriteria = new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);

			Row containerVsComponentRow = dataObject.getRow("ADSContainerVsComponent", containerVsComponentCriteria);

			if (containerVsComponentRow != null) {
				Long componentId = (Long) containerVsComponentRow.get("COMPONENT_ID");
				if (selectedComponentIdList != null) {
					// Component ids are recorded before the group rows are checked, so a container
					// whose group rows are missing still counts as selected.
					selectedComponentIdList.add(componentId);
				}
				Criteria moduleComponentCriteria = new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
				Row moduleComponentRow = dataObject.getRow("ADSModuleVsComponent", moduleComponentCriteria);
				Criteria componentToReportGroupCriteria = new Criteria(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"), componentId,QueryConstants.EQUAL);
				Row reportGroupRow = dataObject.getRow("ComplianceReportGroup", componentToReportGroupCriteria);
				if (reportGroupRow != null && moduleComponentRow != null) {
					Long productId = (Long) reportGroupRow.get("PRODUCT_ID");
					// The sub-head key is translated through the bundle passed in, which is null
					// when editCompliance failed to load one.
					String subHeadName = adsResourceBundle.getString((String)reportGroupRow.get("SUB_HEAD_NAME"));
					String groupName = (String) moduleComponentRow.get("COMPONENT_NAME");

					JSONArray additionalCriteriaArray = new JSONArray();
					Criteria reportGroupToAdditionalCriteria = new Criteria(Column.getColumn("ComplianceReportGroupVsCriteriaComponent", "COMPONENT_ID"), componentId,QueryConstants.EQUAL);
					Iterator<Row> reportGroupToAdditionalCriteriaIterator = dataObject.getRows("ComplianceReportGroupVsCriteriaComponent", reportGroupToAdditionalCriteria);
					while(reportGroupToAdditionalCriteriaIterator.hasNext()) {
						JSONObject additionalCriteriaObject = new JSONObject();
						Row reportGroupToAdditionalCriteriaRow = reportGroupToAdditionalCriteriaIterator.next();
						Long criteriaComponentId = (Long) reportGroupToAdditionalCriteriaRow.get("CRITERIA_COMPONENT_ID");
						String multiGroupName = (String)reportGroupToAdditionalCriteriaRow.get("CRITERIA_MULTI_GROUP_NAME");
						String parentCompName = (String)reportGroupToAdditionalCriteriaRow.get("PARENT_COMPONENT_NAME");
						if(parentCompName != null ) {
							reportGroupJSON.put("ADDITIONAL_CRITERIA_COMPONENT_NAME", parentCompName);
						}
						if(multiGroupName != null) {
							additionalCriteriaObject.put("CRITERIA_MULTI_GROUP_NAME", multiGroupName);
						}
						if(criteriaComponentId != null) {
							additionalCriteriaObject.put("CRITERIA_COMPONENT_ID",criteriaComponentId);
							Row criteriaComponentRow = dataObject.getRow("ComplianceAdditionalCriteriaComponent",new Criteria(Column.getColumn("ComplianceAdditionalCriteriaComponent", "CRITERIA_COMPONENT_ID"), criteriaComponentId,QueryConstants.EQUAL));
							if(criteriaComponentRow != null) {
								String componentType = (String) criteriaComponentRow.get("CRITERIA_UI_COMPONENT_TYPE");
								String componentDataSource = (String) criteriaComponentRow.get("CRITERIA_DATA_SOURCE");
								String componentName = (String)criteriaComponentRow.get("CRITERIA_COMPONENT_NAME");
								additionalCriteriaObject.put("CRITERIA_UI_COMPONENT_TYPE", componentType);
								additionalCriteriaObject.put("CRITERIA_COMPONENT_NAME", componentName);
								additionalCriteriaObject.put("CRITERIA_DATA_SOURCE", componentDataSource);
								if(componentDataSource != null && componentDataSource.equalsIgnoreCase("DATABASE")) {
									JSONArray criteriaFields = JSONUtil.getTableDataAsJSON("ComplianceAdditionalCriteriaFields", new Criteria(Column.getColumn("ComplianceAdditionalCriteriaFields", "CRITERIA_COMPONENT_ID"), criteriaComponentId,QueryConstants.EQUAL));
									for(int i=0; i< criteriaFields.length(); i++) {
										JSONObject criteriaFieldRow = criteriaFields.getJSONObject(i);
										if(criteriaFieldRow.has("DISPLAY_NAME")) {
											String displayName = criteriaFieldRow.optString("DISPLAY_NAME",null);
											if(displayName != null && !displayName.trim().isEmpty()) {
												criteriaFieldRow.put("DISPLAY_NAME",adsResourceBundle.getString(displayName));
											}
										}
									}
									additionalCriteriaObject.put("CRITERIA_FIELDS", criteriaFields);
								}
							}
						}
						additionalCriteriaArray.put(additionalCriteriaObject);
					}
					reportGroupJSON.put("ADDITIONAL_CRITERIA",additionalCriteriaArray);
					if(!tabJSON.has("subHead") && subHeadName != null && !subHeadName.isEmpty()) {
						tabJSON.put("subHead", subHeadName);
					}
					reportGroupJSON.put("GROUP_NAME", groupName);
					reportGroupJSON.put("GROUP_ID", componentId);

					// check the source availability once per running product
					if (productId != null && runningProductList.contains(productId) && !checkProductIdList.contains(productId) && selectedComponentIdList != null) {
						Criteria categoryCriteria = new Criteria(Column.getColumn("ComplianceCategoryCriteria","LAYOUT_ID"),layoutId,QueryConstants.EQUAL);
						categoryCriteria = categoryCriteria.and(new Criteria(Column.getColumn("ComplianceCategoryCriteria","TAB_ID"),tabId,QueryConstants.EQUAL));
						Row categoryCriteriaRow = dataObject.getRow("ComplianceCategoryCriteria",categoryCriteria);
						if(categoryCriteriaRow != null) {
							JSONObject reportCriteria = new JSONObject((String) categoryCriteriaRow.get("REPORT_CRITERIA"));
							reportCriteria.put("LAYOUT_ID", layoutId);
							reportCriteria.put("TAB_ID", tabId);
							reportCriteria.put("GROUP_DATA_REQUEST", true);
							// The stored tab criteria are sent back to the product with LAYOUT_ID,
							// TAB_ID and GROUP_DATA_REQUEST added. A non-empty GROUP_DATA in the
							// reply marks the source available. An empty or missing one gives a
							// message key built from the criteria name, and a reply without
							// CRITERIA_NAME gives one built from the product's tag name.
							JSONObject reportCriteriaFromRestAPI = ComplianceUtils.getReportCriteria(productId, reportCriteria,true);
							if(reportCriteriaFromRestAPI.has("CRITERIA_NAME")) {
								String criteriaName = reportCriteriaFromRestAPI.optString("CRITERIA_NAME", null);
								if(reportCriteriaFromRestAPI.has("GROUP_DATA")) {
									JSONArray groupArray = reportCriteriaFromRestAPI.getJSONArray("GROUP_DATA");
									if(groupArray.length() > 0) {
										JSONObject deviceNotAvailable = new JSONObject();
										deviceNotAvailable.put("availability", true);
										tabJSON.put("deviceNotAvailable", deviceNotAvailable);
									} else {
										JSONObject deviceNotAvailable = new JSONObject();
										deviceNotAvailable.put("availability", false);
										deviceNotAvailable.put("displayText","ads.compliance.source_not_available."+criteriaName);
										deviceNotAvailable.put("url",ComplianceHandler.getProductURL(productId));
										tabJSON.put("deviceNotAvailable", deviceNotAvailable);
									}
								} else {
									JSONObject deviceNotAvailable = new JSONObject();
									deviceNotAvailable.put("availability", false);
									deviceNotAvailable.put("displayText","ads.compliance.source_not_available."+criteriaName);
									deviceNotAvailable.put("url",ComplianceHandler.getProductURL(productId));
									tabJSON.put("deviceNotAvailable", deviceNotAvailable);
								}
							} else {
								String tagName = CommonUtil.getProductTagName(productId);
								JSONObject deviceNotAvailable = new JSONObject();
								deviceNotAvailable.put("availability", false);
								deviceNotAvailable.put("displayText",tagName+".source_not_available.text");
								deviceNotAvailable.put("url",ComplianceHandler.getProductURL(productId));
								tabJSON.put("deviceNotAvailable", deviceNotAvailable);
							}
						}
						// The product counts as checked even when the tab has no stored criteria
						// row, so it is not tried again for this tab.
						checkProductIdList.add(productId);
					}

					if (selectedComponentIdList != null) {
						Criteria reportGroupCriteriaObject = new Criteria(Column.getColumn("ComplianceReportGroupCriteria", "COMPONENT_ID"), componentId,QueryConstants.EQUAL);
						// The lookup matches by COMPONENT_ID alone within this layout's loaded
						// rows.
						Row reportGroupCriteriaRow = dataObject.getRow("ComplianceReportGroupCriteria", reportGroupCriteriaObject);
						if (reportGroupCriteriaRow != null) {
							JSONObject reportGroupCriteria = new JSONObject((String) reportGroupCriteriaRow.get("REPORT_CRITERIA"));
							reportGroupJSON.put("REPORT_CRITERIA", reportGroupCriteria);
						}
						reportGroupJSON.put("IS_SELECTED", true);
						if(isPredefinedCompliance) {
							// Groups of predefined policies are shown selected and locked.
							reportGroupJSON.put("IS_DISABLED", true);
						}
					} else {
						reportGroupJSON.put("IS_SELECTED", false);
					}
				}
			}
			reportGroupList.put(reportGroupJSON);
		}
	}

	/**
	 * Folds one catalogue tab-to-group mapping into tabsJson under the tab's ORDER, creating the
	 * tab entry on first sight. It appends the group as an unselected entry, and attaches the
	 * group list only when the tab's products are available. When the tab already has a list, the
	 * entry is appended to that stored list in place.
	 */
	private static void addSingleReportGroupRow(Row reportGroupVsTabRow, JSONObject tabsJson, DataObject dataObject, ArrayList<Long> runningProductList,Locale locale) throws JSONException, DataAccessException {

		JSONObject tabJSON = null;

		Long tabId = (Long) reportGroupVsTabRow.get("TAB_ID");
		Row complianceTabRow = dataObject.getRow("ComplianceTabs",new Criteria(Column.getColumn("ComplianceTabs", "TAB_ID"),tabId,QueryConstants.EQUAL));
		String tabName = (String) complianceTabRow.get("TAB_NAME");
		Integer order = (Integer) complianceTabRow.get("ORDER"); 
		JSONArray reportGroupList = null; 
		boolean showReportList = false;

		JSONObject reportGroupJSON = new JSONObject();
		Long componentId = (Long) reportGroupVsTabRow.get("COMPONENT_ID");
		Criteria moduleComponentCriteria = new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"),componentId,QueryConstants.EQUAL);
		Row moduleComponentRow = dataObject.getRow("ADSModuleVsComponent",moduleComponentCriteria);
		Criteria componentToReportGroupCriteria = new Criteria(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"), componentId,QueryConstants.EQUAL);
		Row reportGroupRow = dataObject.getRow("ComplianceReportGroup", componentToReportGroupCriteria);
		// tabs are keyed by their display order
		if(tabsJson.has(order.toString())) {
			tabJSON = tabsJson.getJSONObject(order.toString());
			if(tabJSON.has("REPORT_GROUP_LIST")) {
				reportGroupList = tabJSON.getJSONArray("REPORT_GROUP_LIST");
			} else {
				reportGroupList = new JSONArray();
			}
		} else {
			tabJSON = new JSONObject();
			reportGroupList = new JSONArray();
			tabJSON.put("ORDER",order);
			tabJSON.put("TAB_NAME", tabName);
			// New catalogue tabs are given their ORDER value as TAB_ID, not the catalogue TAB_ID.
			tabJSON.put("TAB_ID",order);
			tabJSON.put("SELECTOR_DISPLAY_NAME", (String) complianceTabRow.get("SELECTOR_DISPLAY_NAME"));
			tabJSON.put("SOURCE_SELECTION", (String) complianceTabRow.get("SOURCE_SELECTION"));
			tabsJson.put(order.toString(),tabJSON);
		}

		if (reportGroupRow != null && moduleComponentRow != null) {
			// The first group seen for a tab decides its CRITERIA_NAME.
			if(!tabJSON.has("CRITERIA_NAME")) {
				tabJSON.put("CRITERIA_NAME", reportGroupRow.get("CRITERIA_NAME"));
			}
			// Texts here are resolved with ComplianceUtils.getMessage and the locale, not with a
			// bundle object.
			String subHeadName = ComplianceUtils.getMessage(locale,(String) reportGroupRow.get("SUB_HEAD_NAME"));
			String groupName = (String) moduleComponentRow.get("COMPONENT_NAME");

			Criteria criteria = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_NAME"), tabName,QueryConstants.EQUAL);

			if (runningProductList.size() == 1 && CommonUtil.isSameProduct(runningProductList.get(0))) {
				showReportList = true;
				ComplianceUtils.setDeviceNotAvailableMessage(tabJSON);
			} else {
				// The TAB_NAME criteria built above is rebuilt the same way inside
				// getComponentAvailability, because tabJSON carries TAB_NAME.
				showReportList = getComponentAvailability(criteria, runningProductList, tabJSON,locale);
			}

			JSONArray additionalCriteriaArray = new JSONArray();
			Criteria reportGroupToAdditionalCriteria = new Criteria(Column.getColumn("ComplianceReportGroupVsCriteriaComponent", "COMPONENT_ID"), componentId,QueryConstants.EQUAL);
			Iterator<Row> reportGroupToAdditionalCriteriaIterator = dataObject.getRows("ComplianceReportGroupVsCriteriaComponent", reportGroupToAdditionalCriteria);
			while(reportGroupToAdditionalCriteriaIterator.hasNext()) {
				JSONObject additionalCriteriaObject = new JSONObject();
				Row reportGroupToAdditionalCriteriaRow = reportGroupToAdditionalCriteriaIterator.next();
				Long criteriaComponentId = (Long) reportGroupToAdditionalCriteriaRow.get("CRITERIA_COMPONENT_ID");
				String multiGroupName = (String)reportGroupToAdditionalCriteriaRow.get("CRITERIA_MULTI_GROUP_NAME");
				String parentCompName = (String)reportGroupToAdditionalCriteriaRow.get("PARENT_COMPONENT_NAME");
				if(parentCompName != null ) {
					reportGroupJSON.put("ADDITIONAL_CRITERIA_COMPONENT_NAME", parentCompName);
				}
				if(multiGroupName != null) {
					additionalCriteriaObject.put("CRITERIA_MULTI_GROUP_NAME", multiGroupName);
				}
				if(criteriaComponentId != null) {
					additionalCriteriaObject.put("CRITERIA_COMPONENT_ID",criteriaComponentId);
					Row criteriaComponentRow = dataObject.getRow("ComplianceAdditionalCriteriaComponent",new Criteria(Column.getColumn("ComplianceAdditionalCriteriaComponent", "CRITERIA_COMPONENT_ID"), criteriaComponentId,QueryConstants.EQUAL));
					if(criteriaComponentRow != null) {
						String componentType = (String) criteriaComponentRow.get("CRITERIA_UI_COMPONENT_TYPE");
						String componentDataSource = (String) criteriaComponentRow.get("CRITERIA_DATA_SOURCE");
						String componentName = (String)criteriaComponentRow.get("CRITERIA_COMPONENT_NAME");
						additionalCriteriaObject.put("CRITERIA_UI_COMPONENT_TYPE", componentType);
						additionalCriteriaObject.put("CRITERIA_COMPONENT_NAME", componentName);
						additionalCriteriaObject.put("CRITERIA_DATA_SOURCE", componentDataSource);
						if(componentDataSource != null && componentDataSource.equalsIgnoreCase("DATABASE")) {
							JSONArray criteriaFields = JSONUtil.getTableDataAsJSON("ComplianceAdditionalCriteriaFields", new Criteria(Column.getColumn("ComplianceAdditionalCriteriaFields", "CRITERIA_COMPONENT_ID"), criteriaComponentId,QueryConstants.EQUAL));
							for(int i=0; i< criteriaFields.length(); i++) {
								JSONObject criteriaFieldRow = criteriaFields.getJSONObject(i);
								if(criteriaFieldRow.has("DISPLAY_NAME")) {
									String displayName = criteriaFieldRow.optString("DISPLAY_NAME",null);
									if(displayName != null && !displayName.trim().isEmpty()) {
										criteriaFieldRow.put("DISPLAY_NAME",ComplianceUtils.getMessage(locale,displayName));
									}
								}
							}
							additionalCriteriaObject.put("CRITERIA_FIELDS", criteriaFields);
						}
					}
				}
				additionalCriteriaArray.put(additionalCriteriaObject);
			}
			reportGroupJSON.put("ADDITIONAL_CRITERIA",additionalCriteriaArray);
			if(!tabJSON.has("subHead") && subHeadName != null && !subHeadName.isEmpty()) {
				tabJSON.put("subHead", subHeadName);
			}
			reportGroupJSON.put("GROUP_NAME", groupName);
			reportGroupJSON.put("GROUP_ID", componentId);
			reportGroupJSON.put("IS_SELECTED", false);
		}

		// The entry is added even when the group rows are missing, and then stays empty.
		reportGroupList.put(reportGroupJSON);
		if(showReportList) {
			tabJSON.put("REPORT_GROUP_LIST", reportGroupList);
		}
	}

	/**
	 * Adds a new tab to the given DataObject: the tab row, its ADSLayoutLHS position, an optional
	 * category criteria row, and one container per report group with priorities 1, 2 and so on.
	 * Nothing is written here; the caller writes the DataObject. overallReportGroupList is null
	 * when saving a new policy and collects group names when updating.
	 */
	private static void addNewTabDataToDataObject(Row layoutRow, JSONObject tabJSON, DataObject newDataObject, ArrayList<String> overallReportGroupList, int priorityId) throws DataAccessException, JSONException, BaseStatusCode {

		JSONObject tabCriteria = tabJSON.getJSONObject("TAB_CRITERIA");
		String tabName = tabJSON.optString("TAB_NAME", null);
		Row newTabRow = new Row("ADSLayoutTabs");
		newTabRow.set("TAB_NAME", tabName);
		newTabRow.set("LAYOUT_ID", layoutRow.get("LAYOUT_ID"));
		newDataObject.addRow(newTabRow);
		Row newLayoutLhsRow = new Row("ADSLayoutLHS");
		// The new tab's TAB_ID is read from the unsaved row, linking the position, criteria and
		// container rows to it within this DataObject.
		newLayoutLhsRow.set("TAB_ID", newTabRow.get("TAB_ID"));
		newLayoutLhsRow.set("PRIORITY_ID", (Integer)priorityId);
		newLayoutLhsRow.set("LAYOUT_ID", layoutRow.get("LAYOUT_ID"));
		newDataObject.addRow(newLayoutLhsRow);

		// Category criteria are stored only when GROUP_DATA is present and non-empty.
		if(tabCriteria.has("GROUP_DATA") && tabCriteria.getJSONArray("GROUP_DATA").length() >0) {
			Row newComplianceCategoryCriteriaRow = new Row("ComplianceCategoryCriteria");
			newComplianceCategoryCriteriaRow.set("TAB_ID", newTabRow.get("TAB_ID"));
			newComplianceCategoryCriteriaRow.set("LAYOUT_ID", layoutRow.get("LAYOUT_ID"));
			newComplianceCategoryCriteriaRow.set("REPORT_CRITERIA", tabCriteria);
			newDataObject.addRow(newComplianceCategoryCriteriaRow);
		}
		JSONArray reportGroupList = tabJSON.getJSONArray("REPORT_GROUP_LIST");
		for (int j = 0; j < reportGroupList.length(); j++) {
			JSONObject reportGroup = reportGroupList.getJSONObject(j);
			if(overallReportGroupList != null) {
				overallReportGroupList.add(reportGroup.optString("GROUP_NAME", null));
			}
			addNewReportGroupToDataObject(layoutRow, newTabRow, reportGroup, newDataObject,j+1);
		}
	}

	/**
	 * Adds one report group as a container linked to the tab at the given priority. The component
	 * is looked up by name in its own database read. When it is found, the container is linked to
	 * it and any non-empty REPORT_CRITERIA is stored as a string; when it is not, the container
	 * row is added without a component link.
	 */
	private static void addNewReportGroupToDataObject(Row layoutRow, Row newTabRow, JSONObject reportGroup, DataObject newDataObject, int priorityId) throws JSONException, DataAccessException {
		String groupName = reportGroup.optString("GROUP_NAME", null);
		JSONObject groupCriteria = reportGroup.optJSONObject("REPORT_CRITERIA");
		Row newContainerRow = new Row("ADSLayoutContainers");
		newContainerRow.set("LAYOUT_ID", layoutRow.get("LAYOUT_ID"));
		newContainerRow.set("CONTAINER_NAME", groupName);
		newDataObject.addRow(newContainerRow);
		Row newTabVsContainerRow = new Row("ADSTabVsContainer");
		newTabVsContainerRow.set("TAB_ID", newTabRow.get("TAB_ID"));
		newTabVsContainerRow.set("CONTAINER_ID", newContainerRow.get("CONTAINER_ID"));
		newTabVsContainerRow.set("PRIORITY_ID", (Integer)priorityId);
		newDataObject.addRow(newTabVsContainerRow);
		Criteria componentCriteria = new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_NAME"), groupName,QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("ADSModuleVsComponent", componentCriteria);
		if (dataObject != null && dataObject.containsTable("ADSModuleVsComponent")) {
			Row componentRow = dataObject.getRow("ADSModuleVsComponent");
			Row newContainerVsComponentRow = new Row("ADSContainerVsComponent");
			newContainerVsComponentRow.set("CONTAINER_ID", newContainerRow.get("CONTAINER_ID"));
			newContainerVsComponentRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
			newContainerVsComponentRow.set("MODULE_ID", componentRow.get("MODULE_ID"));
			newDataObject.addRow(newContainerVsComponentRow);
			if (groupCriteria != null && groupCriteria.length() != 0) {
				Row newReportGroupCriteriaRow = new Row("ComplianceReportGroupCriteria");
				newReportGroupCriteriaRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
				newReportGroupCriteriaRow.set("LAYOUT_ID", layoutRow.get("LAYOUT_ID"));
				newReportGroupCriteriaRow.set("REPORT_CRITERIA", groupCriteria.toString());
				newDataObject.addRow(newReportGroupCriteriaRow);
			}
		}
	}

	/**
	 * Loads the predefined policy with its criteria tables; when no predefined layout is found, no
	 * criteria is set on the query.
	 */
	private static DataObject getPredefinedComplianceDataObject() throws DataAccessException {

		SelectQueryImpl selectQuery = ComplianceUtils.getSelectQueryWithCriteriaTables();
		Long predefinedLayoutId = getPredefinedComplianceLayoutId();
		Criteria criteria = null;
		if (predefinedLayoutId != null && predefinedLayoutId != 0) {
			criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), predefinedLayoutId,QueryConstants.EQUAL);
		}
		selectQuery.setCriteria(criteria);
		return CommonUtil.getPersistence().get(selectQuery);
	}

	/**
	 * Returns the LAYOUT_ID of the first predefined layout row found, or 0 when there is none.
	 */
	private static Long getPredefinedComplianceLayoutId() throws DataAccessException {

		Long layoutId = 0l;

		SelectQueryImpl selectQuery = ComplianceUtils.getSelectQueryWithCriteriaTables();
		Criteria criteria = new Criteria(Column.getColumn("CompliancePolicy", "IS_PREDEFINED"), true,QueryConstants.EQUAL);
		selectQuery.setCriteria(criteria);
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		if (dataObject != null && dataObject.containsTable("ADSLayout"))
		{
			Row layoutRow = dataObject.getRow("ADSLayout");
			layoutId = (Long) layoutRow.get("LAYOUT_ID");
		}

		return layoutId;
	}

	/**
	 * Finds the products behind a tab, by the tab JSON's TAB_NAME when present and otherwise by
	 * the given criteria, and asks ComplianceHandler whether they are available. That call may
	 * also write messages into the JSON. Any failure is logged and counted as unavailable, which
	 * hides the tab's group list.
	 */
	private static boolean getComponentAvailability(Criteria criteria, ArrayList<Long> runningProductList, JSONObject responseJSON,Locale locale) throws JSONException {

		try {
			if (responseJSON.has("TAB_NAME")) {
				criteria = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_NAME"), responseJSON.optString("TAB_NAME", null),QueryConstants.EQUAL);
			}
			HashSet<Long> productIdsInTab = ComplianceUtils.productsUnderATab(criteria);
			return ComplianceHandler.getComponentAvailability(productIdsInTab,runningProductList,responseJSON,locale);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while getting componentAvailability : ", e);
			return false;
		}
	}



	/**
	 * Builds the catalogue query behind the new-policy and edit screens. Left joins keep report
	 * groups that have no additional criteria, fields or tab mapping, and the sorts return
	 * criteria components, fields and tabs in their ORDER. Only report groups with IS_ENABLED true
	 * are selected.
	 */
	private static SelectQuery getComplianceReportGroupQuery() {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ComplianceReportDetails"));
		String[] componentArray = {"COMPONENT_ID"};
		String[] tabArray 		= {"TAB_ID"};
		String[] criteriaComponentArray = {"CRITERIA_COMPONENT_ID"};
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		selectQuery.addJoin(new Join("ComplianceReportDetails","ComplianceReportGroup",componentArray,componentArray,Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ComplianceReportGroup","ComplianceReportGroupVsCriteriaComponent",componentArray,componentArray,Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ComplianceReportGroupVsCriteriaComponent","ComplianceAdditionalCriteriaComponent",criteriaComponentArray,criteriaComponentArray,Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ComplianceAdditionalCriteriaComponent","ComplianceAdditionalCriteriaFields",criteriaComponentArray,criteriaComponentArray,Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ComplianceReportGroup","ADSModuleVsComponent",componentArray,componentArray,Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ComplianceReportGroup","ComplianceReportGroupVsTab",componentArray,componentArray,Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ComplianceReportGroupVsTab","ComplianceTabs",tabArray,tabArray,Join.LEFT_JOIN));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("ComplianceReportGroupVsCriteriaComponent", "ORDER"),true));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("ComplianceAdditionalCriteriaFields", "ORDER"),true));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("ComplianceTabs", "ORDER"),true));
		Criteria criteria = new Criteria(Column.getColumn("ComplianceReportGroup", "IS_ENABLED"), true,QueryConstants.EQUAL);
		selectQuery.setCriteria(criteria);
		
		return selectQuery;
	}
}
