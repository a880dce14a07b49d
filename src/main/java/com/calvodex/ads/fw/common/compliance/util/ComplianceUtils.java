/*
 * Static helpers for compliance layouts and policies. Several methods build persistence queries
 * over one join chain: a layout leads to its tabs, then containers, components, report groups and
 * report details. Other methods turn the results into DataObjects, JSON arrays or product id
 * lists. getCategoryCriteriaForOverviewPage merges a stored report criteria selection with what a
 * product currently offers. enableReportGroupsFromProduct asks each running product which disabled
 * report groups it now supports, enables them and attaches them to the tabs of predefined
 * compliances. The remaining methods cover access and state checks, localized messages and audit
 * delegation. Many lookups log a failure and return false, null or an empty collection instead of
 * throwing.
 */
package com.calvodex.ads.fw.common.compliance.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.reporter.formatter.ComplianceDataFormatter;
import com.calvodex.ads.fw.common.compliance.handler.ComplianceCriteriaHandler;
import com.calvodex.ads.fw.common.compliance.handler.ComplianceDataHandler;
import com.calvodex.ads.fw.common.compliance.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members, and the logger is the only field, so callers need no setup and can call
 * methods in any order.
 */
public class ComplianceUtils {

	private static final Logger LOGGER = Logger.getLogger(ComplianceUtils.class.getName());

	/**
	 * Passed unchanged through auditComplianceChange to the data handler, to say which kind of
	 * change is being audited.
	 */
	public enum AuditActionType {
		ADDED, UPDATED, DELETED, ENABLED, DISABLED
	}

	/**
	 * Joins the layout to its policy row, filters on the layout id and returns IS_PREDEFINED of
	 * the first policy row. Returns false when no policy row comes back or on any exception,
	 * including a null IS_PREDEFINED failing to unbox.
	 */
	public static boolean isPredefinedCompliance(Long requestLayoutId) {
		try {
			SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
			selectQuery.addJoin(new Join("ADSLayout", "CompliancePolicy", new String[] { "LAYOUT_ID" }, new String[] { "LAYOUT_ID" }, 2));
			// Selects all columns so the CompliancePolicy columns, IS_PREDEFINED among them, are
			// in the result.
			selectQuery.addSelectColumn(Column.getColumn((String) null, "*"));
			Criteria policyCriteria = new Criteria(Column.getColumn((String) "ADSLayout", (String) "LAYOUT_ID"), requestLayoutId, 0);
			selectQuery.setCriteria(policyCriteria);
			DataObject policyTableDO = CommonUtil.getPersistence().get((SelectQuery) selectQuery);
			if (policyTableDO == null || !policyTableDO.containsTable("CompliancePolicy")) {
				return false;
			}
			return (Boolean) policyTableDO.getFirstRow("CompliancePolicy").get("IS_PREDEFINED");
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception in checking predefined Compliance ", e);
			return false;
		}
	}

	/**
	 * Builds one query from a layout down to its enabled report groups with their compliance tabs,
	 * report details and graph details. The path to the report groups differs for predefined and
	 * custom compliances. Rows are sorted by ComplianceTabs ORDER, then REPORT_ID, both ascending.
	 * Returns null on any exception.
	 */
	public static DataObject getPolicyDO(Long userID, Long requestedLayoutID, boolean isPredefinedCompliance, Criteria requestCriteria) {
		try {
			SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
			Criteria criteria = new Criteria(Column.getColumn((String) "ADSLayout", (String) "LAYOUT_ID"), requestedLayoutID, 0);
			criteria.and(new Criteria(Column.getColumn((String) "CompliancePolicy", (String) "USER_ID"), userID, 0));
			// Only report groups whose IS_ENABLED is true are kept. The combined criteria is
			// assigned back to the variable.
			criteria = criteria.and(new Criteria(Column.getColumn((String) "ComplianceReportGroup", (String) "IS_ENABLED"), Boolean.valueOf(true), 0));
			selectQuery.addSelectColumn(Column.getColumn((String) null, "*"));
			selectQuery.addJoin(new Join("ADSLayout", "CompliancePolicy", new String[] { "LAYOUT_ID" }, new String[] { "LAYOUT_ID" }, 2));
			if (isPredefinedCompliance) {
				// Predefined policies reach their report groups through the policy acts
				selectQuery.addJoin(new Join("CompliancePolicy", "CompliancePolicyAct", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 1));
				selectQuery.addJoin(new Join("CompliancePolicyAct", "CompliancePolicyActToGroup", new String[] { "ACT_ID" }, new String[] { "ACT_ID" }, 2));
				selectQuery.addJoin(new Join("CompliancePolicyActToGroup", "ADSModuleVsComponent", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, 2));
			}
			else {
				// Custom policies reach their report groups through the layout tabs and containers
				selectQuery.addJoin(new Join("ADSLayout", "ADSLayoutTabs", new String[] { "LAYOUT_ID" }, new String[] { "LAYOUT_ID" }, 2));
				selectQuery.addJoin(new Join("ADSLayoutTabs", "ADSTabVsContainer", new String[] { "TAB_ID" }, new String[] { "TAB_ID" }, 2));
				selectQuery.addJoin(new Join("ADSTabVsContainer", "ADSContainerVsComponent", new String[] { "CONTAINER_ID" }, new String[] { "CONTAINER_ID" }, 2));
				selectQuery.addJoin(new Join("ADSContainerVsComponent", "ADSModuleVsComponent", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, 2));
			}
			// Both join paths meet at ADSModuleVsComponent, so everything from here on is shared.
			selectQuery.addJoin(new Join("ADSModuleVsComponent", "ComplianceReportGroup", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, 2));
			selectQuery.addJoin(new Join("ComplianceReportGroup", "ComplianceReportGroupVsTab", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, 2));
			selectQuery.addJoin(new Join("ComplianceReportGroupVsTab", "ComplianceTabs", new String[] { "TAB_ID" }, new String[] { "TAB_ID" }, 2));
			selectQuery.addJoin(new Join("ComplianceReportGroup", "ComplianceReportDetails", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, 1));
			selectQuery.addJoin(new Join("ComplianceReportDetails", "ComplianceReportGraphDetails", new String[] { "REPORT_ID" }, new String[] { "REPORT_ID" }, 1));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn((String) "ComplianceTabs", (String) "ORDER"), true));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn((String) "ComplianceReportDetails", (String) "REPORT_ID"), true));
			// A caller's extra criteria narrows the result further. It is combined with the
			// existing criteria, not used in place of it.
			if (requestCriteria != null) {
				criteria = criteria.and(requestCriteria);
			}
			selectQuery.setCriteria(criteria);
			return CommonUtil.getPersistence().get((SelectQuery) selectQuery);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception in getting policy DO ", e);
			return null;
		}
	}

	/**
	 * The running product itself counts as integrated without asking ComplianceHandler. Any other
	 * id is checked by ComplianceHandler.
	 */
	public static boolean isProductIntegrated(Long productID) {
		return CommonUtil.isSameProduct(productID) || ComplianceHandler.isProductIntegrated(productID);
	}

	/**
	 * Returns the formatter from ComplianceDataFormatter.getInstance. The productID argument does
	 * not affect the result.
	 */
	public static ComplianceDataFormatter getFormatHandler(Long productID) {
		ComplianceDataFormatter returnInstance = ComplianceDataFormatter.getInstance();
		return returnInstance;
	}

	/**
	 * Reads the stored criteria first. Only when it has GROUP_DATA is the product asked for its
	 * current criteria. If the product answer has GROUP_DATA, the product answer's
	 * SELECTED_ELEMENTS, SELECTED_GROUPS and GROUP_DATA are rebuilt so they refer only to groups
	 * and elements the product still offers. Otherwise the two are combined through
	 * JSONUtil.appendJSON. Without stored GROUP_DATA the method returns null.
	 */
	public static JSONObject getCategoryCriteriaForOverviewPage(long productID, JSONObject requestJSON) throws BaseStatusCode {
		JSONObject reportCriteria = null;
		JSONObject reportCriteriaFromDB = null;
		ComplianceCriteriaHandler criteriaHandler = ComplianceCriteriaHandler.getInstance();
		reportCriteriaFromDB = criteriaHandler.getReportCriteria(requestJSON);
		try {
			if (reportCriteriaFromDB != null && reportCriteriaFromDB.has("GROUP_DATA")) {
				reportCriteria = criteriaHandler.getReportCriteriaFromProduct(requestJSON, productID);
				if (reportCriteria != null && reportCriteria.length() > 0 && reportCriteria.has("GROUP_DATA")) {
					// Merge the stored selection with the groups and elements currently offered by the product
					JSONArray selectedElementsFromDB = reportCriteriaFromDB.optJSONArray("SELECTED_ELEMENTS");
					JSONArray selectedGroupsFromDB = reportCriteriaFromDB.optJSONArray("SELECTED_GROUPS");
					JSONArray finalSelectedElements = new JSONArray();
					ArrayList<String> finalSelectedElementsList = new ArrayList<String>();
					JSONArray finalSelectedGroups = new JSONArray();
					JSONArray finalGroupArray = new JSONArray();
					JSONArray groupArray = reportCriteria.getJSONArray("GROUP_DATA");
					JSONArray groupArrayFromDB = (JSONArray) reportCriteriaFromDB.getJSONArray("GROUP_DATA");
					HashMap<String, JSONArray> selectedGroupElementsMap = new HashMap<String, JSONArray>();
					HashMap<String, JSONObject> listofAllElements = new HashMap<String, JSONObject>();
					ArrayList<String> listOfAllGroups = new ArrayList<String>();

					// A failure here counts as having no child components, so the GROUP_DATA
					// rebuild below still runs.
					boolean hasChildComp = false;
					try {
						hasChildComp = ComplianceHandler.hasChildComponents(productID);
					} catch (Exception e) {
						LOGGER.warning("Exception while checking product is distributed or not " + e.getMessage());
					}

					if (groupArray != null && groupArray.length() > 0) {
						for (int i = 0; i < groupArray.length(); ++i) {
							JSONObject groupData = groupArray.getJSONObject(i);
							JSONArray elementsJSONArray = groupData.getJSONArray("ELEMENTS");
							boolean addGroupElementsToSelectedElementsList = false;
							if (groupData.has("GROUP_ID")) {
								String groupId = groupData.get("GROUP_ID").toString();
								listOfAllGroups.add(groupId);
								// Group ids are compared as strings, ignoring case. A match
								// records the stored id object, keeps the group's product elements
								// for later, and marks every element of the group as selected.
								// Example: stored SELECTED_GROUPS ["12"], product group 12 with
								// elements 5 and 6: group 12 is kept and elements 5 and 6 become
								// selected. An id listed twice in the stored list is added twice.
								if (selectedGroupsFromDB != null && selectedGroupsFromDB.length() > 0) {
									for (int j = 0; j < selectedGroupsFromDB.length(); ++j) {
										Object groupIdObject = selectedGroupsFromDB.get(j);
										String selectedGroupId = groupIdObject.toString();
										if (selectedGroupId == null || !selectedGroupId.equalsIgnoreCase(groupId)) {
											continue;
										}
										finalSelectedGroups.put(groupIdObject);
										selectedGroupElementsMap.put(selectedGroupId, elementsJSONArray);
										addGroupElementsToSelectedElementsList = true;
									}
								}
							}

							// Elements without ELEMENT_ID are skipped from both the selection and
							// the lookup map. An element id seen in a later group replaces the
							// earlier entry in the map.
							for (int j = 0; j < elementsJSONArray.length(); ++j) {
								JSONObject element = elementsJSONArray.getJSONObject(j);
								if (!element.has("ELEMENT_ID")) {
									continue;
								}
								Object elementIdObject = element.get("ELEMENT_ID");
								String elementId = elementIdObject.toString();
								// Elements of a selected group go into the array as bare id
								// objects. Individually selected elements further down go in as
								// the product's element objects.
								if (addGroupElementsToSelectedElementsList) {
									finalSelectedElements.put(elementIdObject);
									finalSelectedElementsList.add(elementId);
								}
								listofAllElements.put(elementId, element);
							}

						}

						// Stored element selections survive only if the product still offers that
						// element. Example: stored [7, 9], product offers only 7, so only 7 is
						// kept. When the stored list is empty or missing, the product's own
						// SELECTED_ELEMENTS stays untouched.
						if (selectedElementsFromDB != null && selectedElementsFromDB.length() > 0) {
							for (int i = 0; i < selectedElementsFromDB.length(); ++i) {
								Object elementIdObject = selectedElementsFromDB.get(i);
								String elementId = elementIdObject.toString();
								if (listofAllElements.containsKey(elementId)) {
									finalSelectedElements.put((JSONObject) listofAllElements.get(elementId));
									finalSelectedElementsList.add(elementId);
								}
							}
							reportCriteria.put("SELECTED_ELEMENTS", (Object) finalSelectedElements);
						}

						// Replaced only when the stored criteria selected groups, so a
						// product-side SELECTED_GROUPS otherwise remains.
						if (selectedGroupsFromDB != null && selectedGroupsFromDB.length() > 0) {
							reportCriteria.put("SELECTED_GROUPS", (Object) finalSelectedGroups);
						}

						// Rebuilds GROUP_DATA in the stored group order. When the product has
						// child components this is skipped, and the product's GROUP_DATA is
						// returned as fetched.
						if (groupArrayFromDB != null && groupArrayFromDB.length() > 0 && !hasChildComp) {
							for (int i = 0; i < groupArrayFromDB.length(); ++i) {
								JSONObject groupData = groupArrayFromDB.getJSONObject(i);
								JSONArray elementsJSONArray = groupData.getJSONArray("ELEMENTS");
								JSONObject finalGroupData = new JSONObject();
								if (groupData.has("GROUP_ID")) {
									String groupId = groupData.get("GROUP_ID").toString();
									// For a selected group, the product's element list replaces
									// the stored one, so the group shows every element it now has.
									if (selectedGroupElementsMap.containsKey(groupId)) {
										elementsJSONArray = selectedGroupElementsMap.get(groupId);
									}
									// Groups the product no longer offers are dropped. A stored
									// group without GROUP_ID is not checked here and gets no
									// GROUP_ID or GROUP_NAME.
									if (!listOfAllGroups.contains(groupId)) {
										continue;
									}
									finalGroupData.put("GROUP_ID", groupData.get("GROUP_ID"));
									finalGroupData.put("GROUP_NAME", groupData.get("GROUP_NAME"));
								}
								JSONArray finalElementArray = new JSONArray();
								long totalCount = 0;
								long selectedCount = 0;
								// Counts only elements the product still offers. Example: group
								// lists elements 1, 2 and 3; the product offers 1 and 2; element 2
								// is selected. The result is ELEMENTS [1, 2], TOTAL_COUNT 2,
								// SELECTED_COUNT 1.
								for (int j = 0; j < elementsJSONArray.length(); ++j) {
									JSONObject element = elementsJSONArray.getJSONObject(j);
									// An element without ELEMENT_ID makes org.json throw
									// JSONException here, which ends as the status code below.
									String elementId = element.get("ELEMENT_ID").toString();
									if (listofAllElements.containsKey(elementId)) {
										finalElementArray.put(listofAllElements.get(elementId));
										++totalCount;
										if (!finalSelectedElementsList.contains(elementId)) {
											continue;
										}
										++selectedCount;
									}
								}
								// Groups left with no offered elements are left out of the result
								// entirely.
								if (finalElementArray.length() <= 0) {
									continue;
								}
								finalGroupData.put("ELEMENTS", (Object) finalElementArray);
								finalGroupData.put("TOTAL_COUNT", totalCount);
								finalGroupData.put("SELECTED_COUNT", selectedCount);
								finalGroupArray.put((JSONObject) finalGroupData);
							}
							reportCriteria.put("GROUP_DATA", (Object) finalGroupArray);
						}
					}
				} else {
					// Used when the product returned null, an empty object or no GROUP_DATA.
					reportCriteria = JSONUtil.appendJSON(reportCriteria, reportCriteriaFromDB);
				}
			}
		} catch (JSONException je) {
			LOGGER.log(Level.INFO, "Exception in checking predefined Compliance ", je);
			// Any JSON error is reported to the caller as a BaseStatusCode built from 65535, after
			// logging.
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
		return reportCriteria;
	}

	/**
	 * Picks one criterion from the request. TAB_NAME, containerId, COMPONENT_ID and REPORT_ID are
	 * tested in that order and only the first one present is used. Any of them replaces a TAB_ID
	 * criterion. Example: a request with TAB_ID and COMPONENT_ID filters on COMPONENT_ID. Returns
	 * null when no key matches, nothing is found, or a JSON or data error occurs.
	 */
	public static String getCriteriaName(JSONObject requestJSON) {
		String criteriaName = null;
		Criteria criteria = null;
		try {
			if (requestJSON.has("TAB_ID")) {
				criteria = new Criteria(Column.getColumn((String) "ADSLayoutTabs", (String) "TAB_ID"), (Object) requestJSON.getLong("TAB_ID"), 0);
			}
			if (requestJSON.has("TAB_NAME")) {
				criteria = new Criteria(Column.getColumn((String) "ADSLayoutTabs", (String) "TAB_NAME"), (Object) requestJSON.optString("TAB_NAME", (String) null), 0);
			} else if (requestJSON.has("containerId")) {
				criteria = new Criteria(Column.getColumn((String) "ADSTabVsContainer", (String) "CONTAINER_ID"), (Object) requestJSON.getLong("containerId"), 0);
			} else if (requestJSON.has("COMPONENT_ID")) {
				criteria = new Criteria(Column.getColumn((String) "ADSContainerVsComponent", (String) "COMPONENT_ID"), (Object) requestJSON.getLong("COMPONENT_ID"), 0);
			} else if (requestJSON.has("REPORT_ID")) {
				criteria = new Criteria(Column.getColumn((String) "ComplianceReportDetails", (String) "REPORT_ID"), (Object) requestJSON.getLong("REPORT_ID"), 0);
			}
			if (criteria != null) {
				SelectQueryImpl selectQuery = getSelectQueryWithCriteriaTables();
				selectQuery.setCriteria(criteria);
				// Uses getPersistenceLite with the broad query from
				// getSelectQueryWithCriteriaTables. CRITERIA_NAME is read from the
				// ComplianceReportGroup row that getRow returns.
				DataObject dataObject = CommonUtil.getPersistenceLite().get((SelectQuery) selectQuery);
				if (dataObject != null && dataObject.containsTable("ComplianceReportGroup")) {
					Row reportGroupRow = dataObject.getRow("ComplianceReportGroup");
					criteriaName = (String) reportGroupRow.get("CRITERIA_NAME");
				}
			}
		} catch (JSONException | DataAccessException ex) {
			LOGGER.log(Level.INFO, "Exception in getting criteria name", ex);
		}
		return criteriaName;
	}

	/**
	 * Returns stored criteria unless forceFetchFromProduct is set, in which case the product is
	 * asked. productID is used only on the product path.
	 */
	public static JSONObject getReportCriteria(long productID, JSONObject requestJSON, boolean forceFetchFromProduct) throws BaseStatusCode {
		JSONObject reportCriteria = new JSONObject();
		ComplianceCriteriaHandler criteriaHandler = ComplianceCriteriaHandler.getInstance();
		if (!forceFetchFromProduct) {
			reportCriteria = criteriaHandler.getReportCriteria(requestJSON);
		} else {
			reportCriteria = criteriaHandler.getReportCriteriaFromProduct(requestJSON, productID);
		}
		return reportCriteria;
	}

	/**
	 * Returns one JSON object per ComplianceReportDetails row, in the order the DataObject yields
	 * them. Returns null when there are no report rows or on a data or JSON error. Expects
	 * PRODUCT_REPORT_NAME to be non-null, since it is converted with toString.
	 */
	public static JSONArray getReportList(Criteria criteria, Locale locale) {
		SelectQueryImpl selectQuery = getSelectQueryWithAllTables();
		selectQuery.setCriteria(criteria);
		// Only report and graph columns are selected, although the query still joins the whole
		// layout chain for the criteria to use.
		selectQuery.addSelectColumn(Column.getColumn((String) "ComplianceReportDetails", (String) "*"));
		selectQuery.addSelectColumn(Column.getColumn((String) "ComplianceReportGraphDetails", (String) "*"));
		DataObject dataObject = null;
		try {
			dataObject = CommonUtil.getPersistence().get((SelectQuery) selectQuery);
			if (dataObject == null || !dataObject.containsTable("ComplianceReportDetails")) {
				return null;
			}
			JSONArray returnArray = new JSONArray();
			Iterator<Row> reportDetailsRowsIterator = dataObject.getRows("ComplianceReportDetails");
			while (reportDetailsRowsIterator.hasNext()) {
				Row reportDetailsRow = reportDetailsRowsIterator.next();
				JSONObject reportObject = new JSONObject();
				Long reportId = (Long) reportDetailsRow.get("REPORT_ID");
				reportObject.put("REPORT_ID", (Object) reportId);
				String reportName = (String) reportDetailsRow.get("REPORT_NAME");
				reportObject.put("REPORT_NAME", (Object) reportName);
				reportObject.put("PRODUCT_REPORT_NAME", reportDetailsRow.get("PRODUCT_REPORT_NAME").toString());
				// Finds the graph row for this report inside the already fetched DataObject. A
				// report without one simply lacks the four graph keys.
				Row reportGraphRow = dataObject.getRow("ComplianceReportGraphDetails", new Criteria(Column.getColumn((String) "ComplianceReportGraphDetails", (String) "REPORT_ID"), (Object) reportId, 0));
				if (reportGraphRow != null) {
					reportObject.put("GRAPH_COLOUR", reportGraphRow.get("GRAPH_COLOUR"));
					reportObject.put("REPORT_GRAPH_TYPE", reportGraphRow.get("REPORT_GRAPH_TYPE"));
					reportObject.put("X_COLUMN", reportGraphRow.get("X_COLUMN"));
					reportObject.put("Y_COLUMN", reportGraphRow.get("Y_COLUMN"));
				}
				returnArray.put(reportObject);
			}
			return returnArray;
		} catch (DataAccessException | JSONException e) {
			LOGGER.log(Level.INFO, "Exception in getting report list ", e);
			return null;
		}
	}

	/**
	 * Same join chain as the other report queries but selecting every column. Returns null if the
	 * read throws DataAccessException.
	 */
	public static DataObject getReportDO(Criteria criteria) {
		SelectQueryImpl selectQuery = getSelectQueryWithAllTables();
		selectQuery.addSelectColumn(Column.getColumn((String) null, "*"));
		selectQuery.setCriteria(criteria);
		DataObject dataObject = null;
		try {
			dataObject = CommonUtil.getPersistence().get((SelectQuery) selectQuery);
		} catch (DataAccessException e) {
			LOGGER.log(Level.INFO, "Exception in getting report DO", e);
		}
		return dataObject;
	}

	/**
	 * Returns distinct product ids of matching report groups in first-seen order. A null criteria
	 * or a data error gives an empty list. With getAllProductIds false, only the row that getRow
	 * returns is read, so at most one id comes back.
	 */
	public static ArrayList<Long> getProductId(Criteria criteria, boolean getAllProductIds) {
		ArrayList<Long> productIdList = new ArrayList<Long>();
		if (criteria != null) {
			SelectQueryImpl selectQuery = getSelectQueryWithAllTables();
			selectQuery.addSelectColumn(Column.getColumn((String) "ComplianceReportGroup", (String) "*"));
			selectQuery.setCriteria(criteria);
			try {
				DataObject dataObject = CommonUtil.getPersistence().get((SelectQuery) selectQuery);
				if (dataObject != null && dataObject.containsTable("ComplianceReportGroup")) {
					if (getAllProductIds) {
						Iterator<Row> complianceReportGroupRows = dataObject.getRows("ComplianceReportGroup");
						while (complianceReportGroupRows.hasNext()) {
							Row complianceReportGroupRow = complianceReportGroupRows.next();
							Long productId = (Long) complianceReportGroupRow.get("PRODUCT_ID");
							if (!productIdList.contains(productId)) {
								productIdList.add(productId);
							}
						}
					}
					else {
						Row complianceReportGroupRow = dataObject.getRow("ComplianceReportGroup");
						Long productId = (Long) complianceReportGroupRow.get("PRODUCT_ID");
						if (!productIdList.contains(productId)) {
							productIdList.add(productId);
						}
					}
				}
			} catch (DataAccessException e) {
				LOGGER.log(Level.INFO, "Exception in complianceUtil : getproduct id", e);
			}
		}
		return productIdList;
	}

	/**
	 * Returns TAB_ID and TAB_NAME for each tab row of the layout. A null or 0 layoutId, or a
	 * failure, gives an empty array. The layout filter is applied to ADSLayoutLHS.LAYOUT_ID, the
	 * table joined in just below.
	 */
	public static JSONArray getTabsDetails(Long layoutId) {
		JSONArray tabArray = new JSONArray();
		if (layoutId != null && layoutId != 0L) {
			SelectQueryImpl selectQuery = getSelectQueryWithAllTables();
			selectQuery.addJoin(new Join(Table.getTable((String) "ADSLayoutTabs"), Table.getTable((String) "ADSLayoutLHS"), new String[] { "TAB_ID" }, new String[] { "TAB_ID" }, 2));
			selectQuery.addSelectColumn(Column.getColumn((String) "ADSLayoutTabs", (String) "*"));
			selectQuery.addSelectColumn(Column.getColumn((String) "ADSLayoutLHS", (String) "*"));
			final Criteria criteria = new Criteria(Column.getColumn((String) "ADSLayoutLHS", (String) "LAYOUT_ID"), (Object) layoutId, 0);
			// Replaces the container-priority ordering of the base query with the ADSLayoutLHS
			// priority, so tabs come back in their left-hand order.
			selectQuery.removeSortColumn(new SortColumn(Column.getColumn((String) "ADSTabVsContainer", (String) "PRIORITY_ID"), true));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn((String) "ADSLayoutLHS", (String) "PRIORITY_ID"), true));
			selectQuery.setCriteria(criteria);
			try {
				final DataObject dataObject = CommonUtil.getPersistence().get((SelectQuery) selectQuery);
				if (dataObject != null && dataObject.containsTable("ADSLayoutTabs")) {
					final Iterator<Row> tabIterator = dataObject.getRows("ADSLayoutTabs");
					while (tabIterator.hasNext()) {
						final Row tabRow = tabIterator.next();
						final JSONObject tabJSON = new JSONObject();
						tabJSON.put("TAB_ID", tabRow.get("TAB_ID"));
						tabJSON.put("TAB_NAME", tabRow.get("TAB_NAME"));
						tabArray.put((Object) tabJSON);
					}
				}
			} catch (DataAccessException ex) {
				LOGGER.log(Level.INFO, "Exception in getting tab details", ex);
			} catch (JSONException e) {
				LOGGER.log(Level.INFO, "Exception in getting tab details", e);
			}
		}
		return tabArray;
	}

	/**
	 * Base query for the full layout-to-report chain, ordered by ADSTabVsContainer PRIORITY_ID. It
	 * has no select columns and no criteria, so every caller must add both before running it.
	 */
	public static SelectQueryImpl getSelectQueryWithAllTables() {
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
		selectQuery.addJoin(new Join("ADSLayout", "ADSLayoutTabs", new String[] { "LAYOUT_ID" }, new String[] { "LAYOUT_ID" }, 2));
		selectQuery.addJoin(new Join("ADSLayoutTabs", "ADSTabVsContainer", new String[] { "TAB_ID" }, new String[] { "TAB_ID" }, 2));
		selectQuery.addJoin(new Join("ADSTabVsContainer", "ADSContainerVsComponent", new String[] { "CONTAINER_ID" }, new String[] { "CONTAINER_ID" }, 2));
		selectQuery.addJoin(new Join("ADSContainerVsComponent", "ADSModuleVsComponent", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, 2));
		selectQuery.addJoin(new Join("ADSModuleVsComponent", "ComplianceReportGroup", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, 2));
		selectQuery.addJoin(new Join("ComplianceReportGroup", "ComplianceReportDetails", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, 2));
		selectQuery.addJoin(new Join("ComplianceReportDetails", "ComplianceReportGraphDetails", new String[] { "REPORT_ID" }, new String[] { "REPORT_ID" }, 1));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn((String) "ADSTabVsContainer", (String) "PRIORITY_ID"), true));
		return selectQuery;
	}

	/**
	 * Broader query used by getCriteriaName. It selects all columns and also reaches policy,
	 * layout group, LHS, category criteria and additional criteria tables. Every join uses type 1
	 * except ADSLayoutTabs to ADSTabVsContainer, which uses type 2. Rows are sorted by LHS
	 * priority, container priority, then the two ORDER columns.
	 */
	public static SelectQueryImpl getSelectQueryWithCriteriaTables() {
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
		String[] layoutArray = { "LAYOUT_ID" };
		String[] layoutGroupArray = { "LAYOUT_GROUP_ID" };
		String[] componentArray = { "COMPONENT_ID" };
		String[] criteriaComponentArray = { "CRITERIA_COMPONENT_ID" };
		selectQuery.addSelectColumn(Column.getColumn((String) null, "*"));
		selectQuery.addJoin(new Join("ADSLayout", "ADSLayoutGroup", layoutGroupArray, layoutGroupArray, 1));
		selectQuery.addJoin(new Join("ADSLayout", "CompliancePolicy", layoutArray, layoutArray, 1));
		selectQuery.addJoin(new Join("ADSLayout", "ADSLayoutContainers", layoutArray, layoutArray, 1));
		selectQuery.addJoin(new Join("ADSLayout", "ADSLayoutTabs", layoutArray, layoutArray, 1));
		selectQuery.addJoin(new Join("ADSLayoutTabs", "ADSLayoutLHS", new String[] { "TAB_ID" }, new String[] { "TAB_ID" }, 1));
		selectQuery.addJoin(new Join("ADSLayoutTabs", "ADSTabVsContainer", new String[] { "TAB_ID" }, new String[] { "TAB_ID" }, 2));
		selectQuery.addJoin(new Join("ADSTabVsContainer", "ADSContainerVsComponent", new String[] { "CONTAINER_ID" }, new String[] { "CONTAINER_ID" }, 1));
		selectQuery.addJoin(new Join("ADSLayoutTabs", "ComplianceCategoryCriteria", new String[] { "TAB_ID" }, new String[] { "TAB_ID" }, 1));
		selectQuery.addJoin(new Join("ADSContainerVsComponent", "ADSModuleVsComponent", componentArray, componentArray, 1));
		selectQuery.addJoin(new Join("ADSModuleVsComponent", "ComplianceReportGroup", componentArray, componentArray, 1));
		selectQuery.addJoin(new Join("ComplianceReportGroup", "ComplianceReportDetails", componentArray, componentArray, 1));
		selectQuery.addJoin(new Join("ADSLayout", "ComplianceReportGroupCriteria", layoutArray, layoutArray, 1));
		selectQuery.addJoin(new Join("ComplianceReportGroup", "ComplianceReportGroupVsCriteriaComponent", componentArray, componentArray, 1));
		selectQuery.addJoin(new Join("ComplianceReportGroupVsCriteriaComponent", "ComplianceAdditionalCriteriaComponent", criteriaComponentArray, criteriaComponentArray, 1));
		selectQuery.addJoin(new Join("ComplianceAdditionalCriteriaComponent", "ComplianceAdditionalCriteriaFields", criteriaComponentArray, criteriaComponentArray, 1));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn((String) "ADSLayoutLHS", (String) "PRIORITY_ID"), true));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn((String) "ADSTabVsContainer", (String) "PRIORITY_ID"), true));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn((String) "ComplianceReportGroupVsCriteriaComponent", (String) "ORDER"), true));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn((String) "ComplianceAdditionalCriteriaFields", (String) "ORDER"), true));
		return selectQuery;
	}

	/**
	 * The criteria value may be a JSON string or an object: String.valueOf followed by parsing
	 * accepts both, and throws JSONException if the result is not a JSON object. DATE is always
	 * written, and a missing DATE gives null, which org.json's put treats as removing the key.
	 * REPORT_CRITERIA is copied only when present.
	 */
	public static void preProcessJSONForDataRequest(JSONObject requestJSON) throws JSONException {
		if (requestJSON.has("criteria")) {
			JSONObject criteriaJSON = new JSONObject(String.valueOf(requestJSON.get("criteria")));
			JSONObject dateJSON = criteriaJSON.optJSONObject("DATE");
			requestJSON.put("DATE", (Object) dateJSON);
			if (criteriaJSON.has("REPORT_CRITERIA")) {
				JSONObject reportCriteriaJSON = criteriaJSON.optJSONObject("REPORT_CRITERIA");
				requestJSON.put("REPORT_CRITERIA", (Object) reportCriteriaJSON);
			}
		}
	}

	/**
	 * When the only product is the running product itself, it is returned without a running or
	 * version check. Otherwise each product must be both running and version-supported. Example:
	 * [3] where 3 is this product gives [3]; for [3, 5] both ids go through isProductRunning and
	 * the version check.
	 */
	public static ArrayList<Long> getRunningProductIdsOfAllReports() throws BaseStatusCode {
		ArrayList<Long> productIdsList = getProductIdListOfAllReports();
		ArrayList<Long> runningProductsList = new ArrayList<Long>();
		if (productIdsList.size() == 1 && CommonUtil.isSameProduct(productIdsList.get(0))) {
			runningProductsList.add(productIdsList.get(0));
		}
		else if (productIdsList != null && productIdsList.size() > 0) {
			for (int i = 0; i < productIdsList.size(); ++i) {
				Long productId = productIdsList.get(i);
				if (isProductRunning(productId) && ComplianceHandler.isProductVersionSupported(productId)) {
					runningProductsList.add(productId);
				}
			}
		}
		return runningProductsList;
	}

	/**
	 * The running product is always running. For others, any exception from ComplianceHandler is
	 * logged at FINE and treated as not running.
	 */
	public static boolean isProductRunning(Long productId) {
		if (CommonUtil.isSameProduct(productId)) {
			return true;
		}
		try {
			return ComplianceHandler.isProductRunning(productId);
		} catch (Exception e) {
			LOGGER.log(Level.FINE, " ", e);
			return false;
		}
	}

	/**
	 * Reads every report group, enabled or not, and returns its distinct product ids in first-seen
	 * order. Any failure is logged and rethrown as a BaseStatusCode built from 7429.
	 */
	public static ArrayList<Long> getProductIdListOfAllReports() throws BaseStatusCode {
		ArrayList<Long> productList = new ArrayList<Long>();
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ComplianceReportGroup"));
		selectQuery.addSelectColumn(Column.getColumn((String) "ComplianceReportGroup", (String) "COMPONENT_ID"));
		selectQuery.addSelectColumn(Column.getColumn((String) "ComplianceReportGroup", (String) "PRODUCT_ID"));
		try {
			DataObject dataObject = CommonUtil.getPersistence().get((SelectQuery) selectQuery);
			if (dataObject != null) {
				Iterator<Row> productIterator = dataObject.getRows("ComplianceReportGroup");
				while (productIterator.hasNext()) {
					Row productRow = productIterator.next();
					Long productId = (Long) productRow.get("PRODUCT_ID");
					if (!productList.contains(productId)) {
						productList.add(productId);
					}
				}
			}
			return productList;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception in getting product list of all reports", e);
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
	}

	/**
	 * Maps each product id in ComplianceReportGroup to the set of its CRITERIA_NAME values,
	 * without a running or version check. A null criteria name can end up in a set. Failures
	 * become the 7429 status code.
	 */
	public static HashMap<Long, HashSet<String>> getRunningProductIdsWithCriteriaName() throws BaseStatusCode {
		HashMap<Long, HashSet<String>> productMap = new HashMap<Long, HashSet<String>>();
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ComplianceReportGroup"));
		selectQuery.addSelectColumn(Column.getColumn((String) "ComplianceReportGroup", (String) "PRODUCT_ID"));
		selectQuery.addSelectColumn(Column.getColumn((String) "ComplianceReportGroup", (String) "COMPONENT_ID"));
		selectQuery.addSelectColumn(Column.getColumn((String) "ComplianceReportGroup", (String) "CRITERIA_NAME"));
		try {
			DataObject dataObject = CommonUtil.getPersistence().get((SelectQuery) selectQuery);
			if (dataObject != null) {
				Iterator<Row> productIterator = dataObject.getRows("ComplianceReportGroup");
				while (productIterator.hasNext()) {
					Row productRow = productIterator.next();
					Long productId = (Long) productRow.get("PRODUCT_ID");
					String criteriaName = (String) productRow.get("CRITERIA_NAME");
					if (productMap.containsKey(productId)) {
						productMap.get(productId).add(criteriaName);
					}
					else {
						HashSet<String> criteriaNamesSet = new HashSet<String>();
						criteriaNamesSet.add(criteriaName);
						productMap.put(productId, criteriaNamesSet);
					}
				}
			}
			return productMap;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, " ", e);
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
	}

	/**
	 * The caller's criteria filters the full join chain. Returns the set of report group product
	 * ids, or an empty set on a data error.
	 */
	public static HashSet<Long> productsUnderATab(Criteria criteria) {
		HashSet<Long> productIdsSet = new HashSet<Long>();
		SelectQuery selectQuery = getSelectQueryWithAllTables();
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(Column.getColumn((String) null, "*"));
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (dataObject != null && dataObject.containsTable("ComplianceReportGroup")) {
				Iterator<Row> reportGroupRowsIterator = dataObject.getRows("ComplianceReportGroup");
				while (reportGroupRowsIterator.hasNext()) {
					Row reportGroupRow = reportGroupRowsIterator.next();
					Long productId = (Long) reportGroupRow.get("PRODUCT_ID");
					productIdsSet.add(productId);
				}
			}
		} catch (DataAccessException e) {
			LOGGER.log(Level.INFO, "Exception in getting products under a tab ", e);
		}
		return productIdsSet;
	}

	/**
	 * Formats the message for the key with params from the locale's bundle. On any exception the
	 * key itself is returned, so the caller always gets a string.
	 */
	public static String getMessage(Locale locale, String key, String... params) {
		String value;
		try {
			final ADSResourceBundle rb = I18N.getInstance().getBundle(locale);
			value = rb.handleGetObject(key, params);
		} catch (Exception e) {
			value = key;
			LOGGER.log(Level.INFO, "Exception in Compliance getmessage : ", e);
		}
		return value;
	}

	/**
	 * Assumes the user is available unless the product's response carries one of the three listed
	 * ERROR_CODE values. A failed call is logged and also leaves the result true.
	 */
	public static boolean isUserAvailableInProduct(Long productId) {
		boolean response = true;
		try {
			JSONObject responseJSON = ComplianceHandler.getComplianceData(productId, "GET_COMPLIANCE_DATA", new JSONObject(), new Properties(), null);
			if (responseJSON != null && responseJSON.has("ERROR_CODE")) {
				String errorCode = responseJSON.optString("ERROR_CODE", (String) null);
				if (errorCode.equals("00000004") || errorCode.equals("00000008") || errorCode.equals("00000013")) {
					response = false;
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception in checking user availability in product ", e);
		}
		return response;
	}

	/**
	 * True when a layout with exactly this name already exists in the given layout group, by
	 * counting matching ADSLayout rows.
	 */
	public static boolean isComplianceExists(String complianceName, Long groupId) {
		Criteria criteria = new Criteria(Column.getColumn((String) "ADSLayout", (String) "LAYOUT_NAME"), (Object) complianceName, 0);
		criteria = criteria.and(Column.getColumn((String) "ADSLayout", (String) "LAYOUT_GROUP_ID"), (Object) groupId, 0);
		return Long.valueOf(DBUtilHandler.getTotalCount("ADSLayout", criteria)) > 0L;
	}

	/**
	 * Collects disabled report groups of running products and their PRODUCT_REPORT_NAMEs, then
	 * asks each product which of them it now supports. It sets IS_ENABLED on the returned groups
	 * and links matching containers to the tabs of predefined compliances. Data and JSON errors
	 * are only logged. The declared BaseStatusCode can come from getRunningProductIdsOfAllReports.
	 */
	public static void enableReportGroupsFromProduct() throws BaseStatusCode {
		// Tables read together in one call. The row lookups below search this DataObject in memory
		// instead of issuing further queries.
		ArrayList<String> tableList = new ArrayList<String>();
		tableList.add("ADSModuleVsComponent");
		tableList.add("ComplianceReportGroup");
		tableList.add("ComplianceReportGroupVsTab");
		tableList.add("ComplianceTabs");
		tableList.add("ComplianceReportDetails");

		ArrayList<String> predefinedTableList = new ArrayList<String>();
		predefinedTableList.add("ADSLayout");
		predefinedTableList.add("CompliancePolicy");
		predefinedTableList.add("ADSLayoutTabs");
		predefinedTableList.add("ADSLayoutContainers");
		predefinedTableList.add("ADSContainerVsComponent");

		// The first map is product id to JSON of component id string to PRODUCT_REPORT_NAME array.
		// The second is component id to the compliance TAB_NAME and module CONTAINER_NAME, used
		// when linking containers later.
		HashMap<Long, JSONObject> productIdVsDisabledReportMap = new HashMap<Long, JSONObject>();
		HashMap<Long, JSONObject> componentIdVsTabNameMap = new HashMap<Long, JSONObject>();
		try {
			// Collect the disabled report groups of every running product
			ArrayList<Long> runningProductList = getRunningProductIdsOfAllReports();
			Criteria criteria = new Criteria(Column.getColumn((String) "ComplianceReportGroup", (String) "IS_ENABLED"), Boolean.valueOf(false), 0);
			// Limits the disabled groups to the products that getRunningProductIdsOfAllReports
			// returned.
			criteria = criteria.and(Column.getColumn((String) "ComplianceReportGroup", (String) "PRODUCT_ID"), (Object) runningProductList.toArray(), 8);
			DataObject dataObject = CommonUtil.getPersistence().get(tableList, criteria);
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator<Row> reportGroupRows = dataObject.getRows("ComplianceReportGroup");
				while (reportGroupRows.hasNext()) {
					Row reportGroupRow = reportGroupRows.next();
					Long productId = (Long) reportGroupRow.get("PRODUCT_ID");
					JSONObject reportGroupsObject = null;
					if (productIdVsDisabledReportMap.containsKey(productId)) {
						reportGroupsObject = productIdVsDisabledReportMap.get(productId);
					}
					else {
						reportGroupsObject = new JSONObject();
						productIdVsDisabledReportMap.put(productId, reportGroupsObject);
					}
					Long componentId = (Long) reportGroupRow.get("COMPONENT_ID");
					Criteria reportGroupTabCriteria = new Criteria(Column.getColumn((String) "ComplianceReportGroupVsTab", (String) "COMPONENT_ID"), (Object) componentId, 0);
					// Tab and container names are recorded only when both the compliance tab row
					// and the module component row are found. Other components can still be
					// enabled below but are never attached to predefined layouts.
					Row complianceReportGroupVsTabRow = dataObject.getRow("ComplianceReportGroupVsTab", reportGroupTabCriteria);
					if (complianceReportGroupVsTabRow != null) {
						Long tabId = (Long) complianceReportGroupVsTabRow.get("TAB_ID");
						Criteria complianceTabCriteria = new Criteria(Column.getColumn((String) "ComplianceTabs", (String) "TAB_ID"), (Object) tabId, 0);
						Row complianceTabRow = dataObject.getRow("ComplianceTabs", complianceTabCriteria);
						Criteria adsModuleVsComponentCriteria = new Criteria(Column.getColumn((String) "ADSModuleVsComponent", (String) "COMPONENT_ID"), (Object) componentId, 0);
						Row adsModuleComponentRow = dataObject.getRow("ADSModuleVsComponent", adsModuleVsComponentCriteria);
						if (complianceTabRow != null && adsModuleComponentRow != null) {
							String tabName = (String) complianceTabRow.get("TAB_NAME");
							String componentName = (String) adsModuleComponentRow.get("COMPONENT_NAME");
							JSONObject tabDataJSON = new JSONObject();
							tabDataJSON.put("TAB_NAME", (Object) tabName);
							tabDataJSON.put("CONTAINER_NAME", (Object) componentName);
							componentIdVsTabNameMap.put(componentId, tabDataJSON);
						}
					}
					Criteria reportCriteria = new Criteria(Column.getColumn((String) "ComplianceReportDetails", (String) "COMPONENT_ID"), (Object) componentId, 0);
					JSONArray reportArray = new JSONArray();
					Iterator<Row> reportRows = dataObject.getRows("ComplianceReportDetails", reportCriteria);
					while (reportRows.hasNext()) {
						Row reportRow = reportRows.next();
						reportArray.put(reportRow.get("PRODUCT_REPORT_NAME"));
					}
					// Example: component 40 with reports r1 and r2 adds {"40": ["r1", "r2"]}. A
					// group with no report rows is not listed, though its product may still get an
					// empty object and be queried.
					if (reportArray.length() > 0) {
						reportGroupsObject.put(componentId.toString(), (Object) reportArray);
					}
				}
				if (productIdVsDisabledReportMap.size() > 0) {
					Set<Long> productIdsSet = productIdVsDisabledReportMap.keySet();
					// One DataObject gathers new tab-container rows for all products, written once
					// after the loop.
					DataObject newDataObjectForPredefinedCompliance = CommonUtil.getPersistence().constructDataObject();
					for (Long productId : productIdsSet) {
						// Ask the product which of the disabled report groups it now supports
						JSONObject reportList = productIdVsDisabledReportMap.get(productId);
						JSONObject requestJSON = new JSONObject();
						Properties params = new Properties();
						requestJSON.put("GET_ENABLED_REPORTS", true);
						requestJSON.put("REPORT_LIST", (Object) reportList);
						// The request goes both as JSON and URL-encoded under the key request. The
						// single-argument URLEncoder.encode uses the platform default charset.
						params.put("request", URLEncoder.encode(requestJSON.toString()));
						JSONObject restAPIResponse = new JSONObject();
						try {
							restAPIResponse = ComplianceHandler.getComplianceData(productId, "GET_COMPLIANCE_DATA", requestJSON, params, null);
						} catch (Exception e) {
							LOGGER.log(Level.INFO, "Exception in getting compliance data", e);
						}
						if (restAPIResponse != null) {
							JSONArray enabledReportGroupList = restAPIResponse.optJSONArray("REPORT_LIST");
							if (enabledReportGroupList != null && enabledReportGroupList.length() > 0) {
								ArrayList<Long> componentIdList = new ArrayList<Long>();
								for (int i = 0; i < enabledReportGroupList.length(); ++i) {
									// Entries are parsed from their string form as Long values.
									// This expects numeric ids, since a NumberFormatException is
									// not among the exceptions caught here.
									componentIdList.add(Long.parseLong(enabledReportGroupList.get(i).toString()));
								}
								Criteria reportGroupCriteria = new Criteria(Column.getColumn((String) "ComplianceReportGroup", (String) "COMPONENT_ID"), (Object) componentIdList.toArray(), 8);
								UpdateQueryImpl updateQuery = new UpdateQueryImpl("ComplianceReportGroup");
								updateQuery.setCriteria(reportGroupCriteria);
								updateQuery.setUpdateColumn("IS_ENABLED", (Object) true);
								// Enabling is written right away, before and independently of the
								// predefined-layout linking below.
								CommonUtil.getPersistence().update(updateQuery);
								// Attach the newly enabled containers to the matching tabs of predefined compliances
								Criteria criteriaForPredefinedCompliance = new Criteria(Column.getColumn((String) "CompliancePolicy", (String) "IS_PREDEFINED"), Boolean.valueOf(true), 0);
								criteriaForPredefinedCompliance = criteriaForPredefinedCompliance.and(Column.getColumn((String) "ADSContainerVsComponent", (String) "COMPONENT_ID"), (Object) componentIdList.toArray(), 8);
								DataObject predefinedDataObject = CommonUtil.getPersistence().get(predefinedTableList, criteriaForPredefinedCompliance);
								if (predefinedDataObject == null || predefinedDataObject.isEmpty()) {
									// Skips linking for this product only. Its groups stay enabled
									// and the loop moves on to the next product.
									continue;
								}

								for (Long componentId : componentIdList) {
									JSONObject componentTabJSON = componentIdVsTabNameMap.get(componentId);
									if (componentTabJSON == null) {
										continue;
									}
									String containerName = componentTabJSON.optString("CONTAINER_NAME", (String) null);
									String tabName = componentTabJSON.optString("TAB_NAME", (String) null);

									// A layout container matches when its CONTAINER_NAME equals
									// the module's COMPONENT_NAME. Each match in each fetched
									// predefined layout is linked if that layout has a tab named
									// like the compliance tab.
									Criteria containerCriteria = new Criteria(Column.getColumn((String) "ADSLayoutContainers", (String) "CONTAINER_NAME"), (Object) containerName, 0);
									Iterator<Row> containerRows = predefinedDataObject.getRows("ADSLayoutContainers", containerCriteria);
									while (containerRows.hasNext()) {
										Row containerRow = containerRows.next();
										Long layoutId = (Long) containerRow.get("LAYOUT_ID");
										Long containerId = (Long) containerRow.get("CONTAINER_ID");

										Criteria tabCriteria = new Criteria(Column.getColumn((String) "ADSLayoutTabs", (String) "LAYOUT_ID"), (Object) layoutId, 0);
										tabCriteria = tabCriteria.and(Column.getColumn((String) "ADSLayoutTabs", (String) "TAB_NAME"), (Object) tabName, 0);
										Row layoutTabRow = predefinedDataObject.getRow("ADSLayoutTabs", tabCriteria);
										if (layoutTabRow != null) {
											Long tabId = (Long) layoutTabRow.get("TAB_ID");
											Row newTabVsContainerRow = new Row("ADSTabVsContainer");
											newTabVsContainerRow.set("TAB_ID", (Object) tabId);
											newTabVsContainerRow.set("CONTAINER_ID", (Object) containerId);
											// The container id doubles as the priority, so linked
											// containers sort by id under the ascending
											// PRIORITY_ID ordering. For example, container 105
											// gets priority 105.
											newTabVsContainerRow.set("PRIORITY_ID", (Object) containerId);
											newDataObjectForPredefinedCompliance.addRow(newTabVsContainerRow);
										}
									}
								}
							}
						}
					}
					if (!newDataObjectForPredefinedCompliance.isEmpty()) {
						// Writes all collected rows in one call, and only if at least one row was
						// added.
						CommonUtil.getPersistence().update(newDataObjectForPredefinedCompliance);
					}
				}
			}
		} catch (DataAccessException dae) {
			LOGGER.log(Level.INFO, "Exception in processing enabled reports", dae);
		} catch (JSONException e) {
			LOGGER.log(Level.INFO, "Exception in processing enabled reports", e);
		}
	}

	/**
	 * Admins are always allowed. Anyone else is allowed only when an ADSLayout row with this
	 * layout id and this USER_ID comes back with the policy join in place. Any exception gives
	 * false.
	 */
	public static boolean isUserAccessAllowed(Long userId, Long layoutId) {
		boolean isActionAllowedCompliance = false;
		try {
			if (UserHandler.isAdmin(userId)) {
				return true;
			}
			final SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("ADSLayout"));
			selectQuery.addSelectColumn(Column.getColumn((String) null, "*"));
			selectQuery.addJoin(new Join("ADSLayout", "CompliancePolicy", new String[] { "LAYOUT_ID" }, new String[] { "LAYOUT_ID" }, 2));
			Criteria predefinedAndUserCriteria = new Criteria(Column.getColumn((String) "ADSLayout", (String) "LAYOUT_ID"), (Object) layoutId, 0);
			predefinedAndUserCriteria = predefinedAndUserCriteria.and(new Criteria(Column.getColumn((String) "ADSLayout", (String) "USER_ID"), (Object) userId, 0));
			selectQuery.setCriteria(predefinedAndUserCriteria);
			final DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (dataObject.size("ADSLayout") > 0) {
				isActionAllowedCompliance = true;
			}
		} catch (Exception ex) {
			LOGGER.log(Level.FINE, "Exception in checking user access ", ex);
		}
		return isActionAllowedCompliance;
	}

	/**
	 * Reads IS_ENABLED of the first policy row fetched for the layout. Returns false when no
	 * policy row exists or the read throws DataAccessException.
	 */
	public static boolean isComplianceEnabled(Long userID, Long requestedLayoutID) {
		try {
			Criteria criteria = new Criteria(Column.getColumn((String) "ADSLayout", (String) "LAYOUT_ID"), (Object) requestedLayoutID, 0);
			criteria.and(new Criteria(Column.getColumn((String) "CompliancePolicy", (String) "USER_ID"), (Object) userID, 0));
			final DataObject policyTableDO = CommonUtil.getPersistence().get(Arrays.asList("CompliancePolicy", "ADSLayout"), criteria);
			if (policyTableDO == null || !policyTableDO.containsTable("CompliancePolicy")) {
				return false;
			}
			return (Boolean) policyTableDO.getFirstRow("CompliancePolicy").get("IS_ENABLED");
		} catch (DataAccessException e) {
			LOGGER.log(Level.INFO, "Exception in checking status of Compliance ", e);
			return false;
		}
	}

	/**
	 * A layout id is valid when at least one CompliancePolicy row comes back for it. A data error
	 * counts as invalid.
	 */
	public static boolean isValidComplianceLayoutId(Long requestedLayoutID) {
		try {
			Criteria criteria = new Criteria(Column.getColumn((String) "ADSLayout", (String) "LAYOUT_ID"), (Object) requestedLayoutID, 0);
			final DataObject policyTableDO = CommonUtil.getPersistence().get(Arrays.asList("CompliancePolicy", "ADSLayout"), criteria);
			if (policyTableDO == null || !policyTableDO.containsTable("CompliancePolicy")) {
				return false;
			}
			return true;
		} catch (DataAccessException e) {
			LOGGER.log(Level.INFO, "Exception in checking Compliance layoutID is valid ", e);
			return false;
		}
	}

	/**
	 * The stored LAYOUT_NAME is used as a resource bundle key, so the result is its localized
	 * text. Returns null when no DataObject comes back or on a DataAccessException.
	 */
	public static String getComplianceName(Long layoutId, Locale locale) {
		try {
			ADSResourceBundle rb = null;
			try {
				rb = I18N.getInstance().getBundle(locale);
			} catch (Exception ex) {
				LOGGER.log(Level.INFO, "Exception in getting resource bundle : ", ex);
			}
			Criteria criteria = new Criteria(Column.getColumn((String) "ADSLayout", (String) "LAYOUT_ID"), (Object) layoutId, 0);
			DataObject policyTableDO = CommonUtil.getPersistence().get("ADSLayout", criteria);
			if (policyTableDO == null) {
				return null;
			}
			Row row = policyTableDO.getFirstRow("ADSLayout");
			return rb.getString((String) row.get("LAYOUT_NAME"));
		} catch (DataAccessException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds the i18n key from the response's CRITERIA_NAME, or looks the name up through
	 * getCriteriaName. Example: NAME1 gives ads.compliance.source_not_available.NAME1. When no
	 * name is found, string concatenation appends null.
	 */
	public static void setDeviceNotAvailableMessage(JSONObject responseJSON) throws JSONException {
		final JSONObject deviceNotAvailable = new JSONObject();
		String criteriaName = responseJSON.has("CRITERIA_NAME") ? responseJSON.getString("CRITERIA_NAME") : getCriteriaName(responseJSON);
		deviceNotAvailable.put("displayText", (Object) ("ads.compliance.source_not_available." + criteriaName));
		deviceNotAvailable.put("availability", false);
		responseJSON.put("deviceNotAvailable", (Object) deviceNotAvailable);
	}

	/**
	 * Looks up the data handler registered under COMPLIANCE_DATA_HANDLER_IMPL and sends the change
	 * to its schedule or non-schedule audit method. With no handler nothing is audited, and
	 * failures are logged at SEVERE, not thrown.
	 */
	public static void auditComplianceChange(ArrayList<String> resourceName, AuditActionType auditActionType, boolean isSchedule) {
		try {
			ComplianceDataHandler complianceDataHandler = (ComplianceDataHandler) ObjectFactory.getInstance().getImpl("COMPLIANCE_DATA_HANDLER_IMPL");
			if (complianceDataHandler != null) {
				if (isSchedule) {
					complianceDataHandler.auditComplianceScheduleChange(resourceName, auditActionType);
				}
				else {
					complianceDataHandler.auditComplianceChange(resourceName, auditActionType);
				}
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getting Compliance Data Handler", e);
		}

	}

}
