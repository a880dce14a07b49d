/*
 * Builds and runs persistence-layer select queries over the layout, tab, container, component and
 * compliance tables to answer questions about compliance policies, and turns the result rows into
 * JSON for report, tab, criteria and search screens. Three builders
 * (getSelectQueryWithAllComplianceTables, getSelectQueryWithComplianceCriteriaTables,
 * getSelectQueryForEditCompliance) supply join chains that other methods extend with select
 * columns, sort columns and criteria. Criteria methods merge selections stored in
 * ComplianceCategoryCriteria with group and element lists fetched live from a product through
 * ComplianceCriteriaHandler, keeping only elements the product still offers. Product checks go
 * through ComplianceHandler, and enableReportGroupsFromProduct writes enabled flags and new
 * tab-to-container links back to the database. The class holds no mutable state; most methods log
 * failures and return null, false or an empty result, while a few throw BaseStatusCode instead.
 */
package com.calvodex.ads.fw.common.compliance.reporter.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.analyzer.db.ComplianceDBUtil;
import com.calvodex.ads.fw.common.compliance.common.ComplianceUtil;
import com.calvodex.ads.fw.common.compliance.reporter.formatter.ComplianceDataFormatter;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceCriteriaHandler;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceDataHandler;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceUtils
{
	private static final Logger LOGGER = Logger.getLogger(ComplianceUtils.class.getName());
	/**
	 * Kinds of change passed to auditComplianceChange, which forwards the value unchanged to the
	 * configured data handler.
	 */
	public enum AuditActionType
	{
		ADDED, UPDATED, DELETED, ENABLED, DISABLED
	}
	/**
	 * Answers whether a layout's compliance policy is predefined by reading IS_PREDEFINED from its
	 * first CompliancePolicy row. A layout with no policy row, a null IS_PREDEFINED (the unboxing
	 * cast throws and is caught) or any query failure all give false.
	 */
	public static boolean isPredefinedCompliance(Long requestLayoutId)
	{
		try
		{
			SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
			selectQuery.addJoin(new Join("ADSLayout", "CompliancePolicy", new String[]
			{ "LAYOUT_ID" }, new String[]
			{ "LAYOUT_ID" }, Join.INNER_JOIN));
			// A null table with "*" selects every column of every joined table, so the DataObject
			// carries both ADSLayout and CompliancePolicy rows.
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			Criteria policyCriteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), requestLayoutId, QueryConstants.EQUAL);
			selectQuery.setCriteria(policyCriteria);
			DataObject policyTableDO = CommonUtil.getPersistence().get(selectQuery);
			// Because the join is inner, a layout with no policy row produces no CompliancePolicy
			// table at all, which is the check used here.
			if (policyTableDO == null || !policyTableDO.containsTable("CompliancePolicy"))
			{
				return false;
			}
			return ((Boolean) policyTableDO.getFirstRow("CompliancePolicy").get("IS_PREDEFINED"));
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in checking predefined Compliance ", e);
		}
		return false;
	}

	/**
	 * Loads one DataObject describing a layout's policy, its components, report groups, tabs,
	 * reports, products and graph details, or null on any exception. Predefined policies reach
	 * components through their acts; custom ones through the layout's own tabs and containers.
	 * Both paths then share the same tail of joins. requestCriteria, when given, is ANDed onto the
	 * base filter before the query runs.
	 */
	public static DataObject getPolicyDO(Long userID, Long requestedLayoutID, boolean isPredefinedCompliance, Criteria requestCriteria)
	{
		try
		{
			DataObject dataObject;
			SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
			Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), requestedLayoutID, QueryConstants.EQUAL);
			criteria.and(new Criteria(Column.getColumn("CompliancePolicy", "USER_ID"), userID, QueryConstants.EQUAL));
			// The AND result is reassigned here, so only enabled report groups survive; with the
			// inner join to ComplianceReportGroup, a component whose group is disabled drops out
			// of the result entirely.
			criteria = criteria.and(new Criteria(Column.getColumn("ComplianceReportGroup", "IS_ENABLED"), true, QueryConstants.EQUAL));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			selectQuery.addJoin(new Join("ADSLayout", "CompliancePolicy", new String[]
			{ "LAYOUT_ID" }, new String[]
			{ "LAYOUT_ID" }, Join.INNER_JOIN));
			// Predefined policies map policy to act to act-group to component, so their rows do
			// not depend on tabs configured on the layout itself.
			if (isPredefinedCompliance)
			{
				selectQuery.addJoin(new Join("CompliancePolicy", "CompliancePolicyAct", new String[]
				{ "POLICY_ID" }, new String[]
				{ "POLICY_ID" }, Join.LEFT_JOIN));
				selectQuery.addJoin(new Join("CompliancePolicyAct", "CompliancePolicyActToGroup", new String[]
				{ "ACT_ID" }, new String[]
				{ "ACT_ID" }, Join.INNER_JOIN));
				selectQuery.addJoin(new Join("CompliancePolicyActToGroup", "ADSModuleVsComponent", new String[]
				{ "COMPONENT_ID" }, new String[]
				{ "COMPONENT_ID" }, Join.INNER_JOIN));
			}
			else
			{
				// Custom policies reach components through the layout's tabs and containers, so
				// only components actually placed on the layout appear.
				selectQuery.addJoin(new Join("ADSLayout", "ADSLayoutTabs", new String[]
				{ "LAYOUT_ID" }, new String[]
				{ "LAYOUT_ID" }, Join.INNER_JOIN));
				selectQuery.addJoin(new Join("ADSLayoutTabs", "ADSTabVsContainer", new String[]
				{ "TAB_ID" }, new String[]
				{ "TAB_ID" }, Join.INNER_JOIN));
				selectQuery.addJoin(new Join("ADSTabVsContainer", "ADSContainerVsComponent", new String[]
				{ "CONTAINER_ID" }, new String[]
				{ "CONTAINER_ID" }, Join.INNER_JOIN));
				selectQuery.addJoin(new Join("ADSContainerVsComponent", "ADSModuleVsComponent", new String[]
				{ "COMPONENT_ID" }, new String[]
				{ "COMPONENT_ID" }, Join.INNER_JOIN));
			}
			// Common tail for both paths; the inner joins require each component to have a report
			// group linked to a compliance tab.
			selectQuery.addJoin(new Join("ADSModuleVsComponent", "ComplianceReportGroup", new String[]
			{ "COMPONENT_ID" }, new String[]
			{ "COMPONENT_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ComplianceReportGroup", "ComplianceReportGroupVsTab", new String[]
			{ "COMPONENT_ID" }, new String[]
			{ "COMPONENT_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ComplianceReportGroupVsTab", "ComplianceTabs", new String[]
			{ "TAB_ID" }, new String[]
			{ "TAB_ID" }, Join.INNER_JOIN));
			// Left joins keep a report group even when it has no report details, no product row or
			// no graph row, so groups without reports still appear.
			selectQuery.addJoin(new Join("ComplianceReportGroup", "ComplianceReportDetails", new String[]
			{ "COMPONENT_ID" }, new String[]
			{ "COMPONENT_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ComplianceReportGroup", "ADSProducts", new String[]
			{ "PRODUCT_ID" }, new String[]
			{ "PRODUCT_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ComplianceReportDetails", "ComplianceReportGraphDetails", new String[]
			{ "REPORT_ID" }, new String[]
			{ "REPORT_ID" }, Join.LEFT_JOIN));
			// Only the custom path joins advanced-configuration tables here, because only it has
			// ADSLayoutTabs in the main query to attach category criteria to.
			if(!isPredefinedCompliance) {
				if(ComplianceHandler.includeAdvancedConfigurationTables()) {
					selectQuery.addJoin(new Join("ADSLayoutTabs", "ComplianceCategoryCriteria", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.LEFT_JOIN));
					selectQuery.addJoin(new Join("ComplianceTabs", "ComplianceTabVsProducts", new String[] {"TAB_ID"},
							new String[] {"TAB_ID"}, Join.LEFT_JOIN));
				}
			}
			// Rows come back ordered by the compliance tab ORDER column and then REPORT_ID, which
			// is the order callers see tabs and reports in.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("ComplianceTabs", "ORDER"), true));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("ComplianceReportDetails", "REPORT_ID"), true));
			if (requestCriteria != null)
			{
				criteria = criteria.and(requestCriteria);
			}
			selectQuery.setCriteria(criteria);
			dataObject = CommonUtil.getPersistence().get(selectQuery);
			
			// The predefined main query never touches ADSLayoutTabs, so category criteria and
			// tab-product rows for the layout are fetched by a second query and merged into the
			// same DataObject.
			if(isPredefinedCompliance) {
				if(ComplianceHandler.includeAdvancedConfigurationTables()) {
					SelectQueryImpl advQuery = new SelectQueryImpl(Table.getTable("ADSLayoutTabs"));
					advQuery.addSelectColumn(Column.getColumn(null, "*"));
					advQuery.addJoin(new Join("ADSLayoutTabs", "ADSTabVsContainer", new String[]
					{ "TAB_ID" }, new String[]
					{ "TAB_ID" }, Join.INNER_JOIN));
					advQuery.addJoin(new Join("ADSTabVsContainer", "ADSContainerVsComponent", new String[]
					{ "CONTAINER_ID" }, new String[]
					{ "CONTAINER_ID" }, Join.INNER_JOIN));
					advQuery.addJoin(new Join("ADSContainerVsComponent", "ADSModuleVsComponent", new String[]
					{ "COMPONENT_ID" }, new String[]
					{ "COMPONENT_ID" }, Join.INNER_JOIN));
					advQuery.addJoin(new Join("ADSModuleVsComponent", "ComplianceReportGroup", new String[]
					{ "COMPONENT_ID" }, new String[]
					{ "COMPONENT_ID" }, Join.INNER_JOIN));
					advQuery.addJoin(new Join("ComplianceReportGroup", "ComplianceReportGroupVsTab", new String[]
					{ "COMPONENT_ID" }, new String[]
					{ "COMPONENT_ID" }, Join.INNER_JOIN));
					advQuery.addJoin(new Join("ComplianceReportGroupVsTab", "ComplianceTabs", new String[]
					{ "TAB_ID" }, new String[]
					{ "TAB_ID" }, Join.INNER_JOIN));
					// In this second query category criteria are joined on LAYOUT_ID, so every
					// criteria row stored for the layout attaches to each of the layout's tabs.
					advQuery.addJoin(new Join("ADSLayoutTabs", "ComplianceCategoryCriteria", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, Join.LEFT_JOIN));
					advQuery.addJoin(new Join("ComplianceTabs", "ComplianceTabVsProducts", new String[] {"TAB_ID"},
							new String[] {"TAB_ID"}, Join.LEFT_JOIN));
					// Filtered by layout and enabled report group, mirroring the main query, so
					// the merged rows belong to the same layout and groups.
					Criteria advCriteria = new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), requestedLayoutID, QueryConstants.EQUAL);
					advCriteria = advCriteria.and(new Criteria(Column.getColumn("ComplianceReportGroup", "IS_ENABLED"), true, QueryConstants.EQUAL));
					advQuery.setCriteria(advCriteria);
					DataObject advDO = CommonUtil.getPersistence().get(advQuery);
					// Merging adds the second query's rows into the first DataObject, so callers
					// see a single result regardless of which path built it.
					dataObject.merge(advDO);
				}
				
			}
			return dataObject;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting policy DO ", e);
		}
		return null;
	}
	
	/**
	 * True when the ID is this product itself, otherwise the answer comes from ComplianceHandler.
	 */
	public static boolean isProductIntegrated(Long productID) {
		return CommonUtil.isSameProduct(productID)|| ComplianceHandler.isProductIntegrated(productID);
	}
	
	/**
	 * productID is not consulted; every call returns whatever
	 * ComplianceDataFormatter.getInstance() supplies.
	 */
	public static ComplianceDataFormatter getFormatHandler(Long productID)
	{
		ComplianceDataFormatter returnInstance;
		
		returnInstance = ComplianceDataFormatter.getInstance();
		
		return returnInstance;
	}
	
	/**
	 * Builds the criteria shown on the overview page. Stored criteria with GROUP_DATA are
	 * reconciled with live criteria fetched from the product, keeping stored selections only for
	 * groups and elements the product still reports; stored criteria without GROUP_DATA but with
	 * CRITERIA_NAME are returned as they are. When the request names a report or tab, an
	 * isTimeFrameRequired flag is added. Null is returned when neither case applies; any exception
	 * is logged and turned into a thrown BaseStatusCode.
	 */
	public static JSONObject getCategoryCriteriaForOverviewPage(long productID, JSONObject requestJSON) throws BaseStatusCode {
		JSONObject reportCriteria = null;
		JSONObject reportCriteriaFromDB = null;
		ComplianceCriteriaHandler criteriaHandler = ComplianceCriteriaHandler.getInstance();
		// Stored criteria are loaded first; their shape decides which of the branches below runs.
		reportCriteriaFromDB = criteriaHandler.getReportCriteria(requestJSON);
		try {
 		if(reportCriteriaFromDB != null && reportCriteriaFromDB.has("GROUP_DATA")) {
			// Live criteria come from the product; they define what groups and elements currently
			// exist.
			reportCriteria = criteriaHandler.getReportCriteriaFromProduct(requestJSON, productID);
			// Stored criteria saved for another product are replaced by an empty object. Example:
			// stored PRODUCT_ID 5, requested productID 7, so no stored selections or group layout
			// carry over and the live GROUP_DATA is returned without SELECTED_ELEMENTS or
			// SELECTED_GROUPS.
			if(reportCriteriaFromDB.has("PRODUCT_ID") && reportCriteriaFromDB.optLong("PRODUCT_ID") != productID){
				reportCriteriaFromDB = new JSONObject();
				}
			// The reconciliation below needs live GROUP_DATA; without it the stored and live
			// objects are combined by JSONUtil.appendJSON instead.
			if(reportCriteria != null && reportCriteria.length() > 0 && reportCriteria.has("GROUP_DATA")) {
				JSONArray selectedElementsFromDB = reportCriteriaFromDB.optJSONArray("SELECTED_ELEMENTS");
				JSONArray selectedGroupsFromDB = reportCriteriaFromDB.optJSONArray("SELECTED_GROUPS");
				
				JSONArray finalSelectedElements = new JSONArray();
				ArrayList<String> finalSelectedElementsList  = new ArrayList<>();
				JSONArray finalSelectedGroups = new JSONArray();
				JSONArray finalGroupArray = new JSONArray();

				JSONArray groupArray = reportCriteria.optJSONArray("GROUP_DATA");
				JSONArray groupArrayFromDB = reportCriteriaFromDB.optJSONArray("GROUP_DATA");

				// Maps a selected group ID to its live element array, indexes every live element
				// by string ID and lists every live group ID; all three are filled by the first
				// pass and read by the later ones.
				HashMap<String, JSONArray> selectedGroupElementsMap = new HashMap<>();
				HashMap<String,JSONObject> listofAllElements = new HashMap<>();
				ArrayList<String> listOfAllGroups = new ArrayList<>();

				// When the product has child components, stored element selections and the stored
				// group layout are not applied. A failed check leaves the flag false, so the
				// stored data is then applied.
				boolean hasChildComp = false;
				try
				{
					hasChildComp = ComplianceHandler.hasChildComponents(productID);

				}
				catch (Exception e)
				{
					LOGGER.log(Level.SEVERE,"Exception while checking product is distributed or not ",e);
				}
				// First pass over live groups. Group and element IDs are compared as strings, so
				// numeric and string forms of the same ID match.
				if(groupArray!=null && groupArray.length()>0) {
					for(int i = 0; i<groupArray.length();i++) {
						JSONObject groupData = groupArray.getJSONObject(i);
						JSONArray elementsJSONArray = groupData.getJSONArray("ELEMENTS");
						if(groupData.has("GROUP_ID")) {
							String groupId = groupData.get("GROUP_ID").toString();
							listOfAllGroups.add(groupId);
							if(selectedGroupsFromDB!=null && selectedGroupsFromDB.length()>0) {
								for(int j = 0; j<selectedGroupsFromDB.length();j++) {
									Object groupIdObject =  selectedGroupsFromDB.get(j);
									String selectedGroupId = groupIdObject.toString();
									// The comparison ignores case; the stored ID object is what
									// goes into SELECTED_GROUPS, and the group's live elements are
									// remembered for rebuilding that group later.
									if(selectedGroupId!=null && selectedGroupId.equalsIgnoreCase(groupId)) {
										finalSelectedGroups.put(groupIdObject);
										selectedGroupElementsMap.put(selectedGroupId, elementsJSONArray);
									}
								}
							}
						}
						for(int j = 0; j<elementsJSONArray.length();j++) {
							JSONObject element = elementsJSONArray.getJSONObject(j);
							if(element.has("ELEMENT_ID")) {
									Object elementIdObject = element.get("ELEMENT_ID");
									String elementId = elementIdObject.toString();
									// A later group with the same element ID overwrites the
									// earlier entry, so the index holds one object per ID.
									listofAllElements.put(elementId, element);
							}
						}
					}
					
					// Stored selected IDs are replaced by the full live element objects, in stored
					// order, and IDs the product no longer has are dropped. Example: stored
					// ["a","b"] with only "a" live gives SELECTED_ELEMENTS holding the one live
					// object for "a".
					if(selectedElementsFromDB!=null && selectedElementsFromDB.length()>0 && !hasChildComp) {
						for(int i = 0; i<selectedElementsFromDB.length();i++) {
							Object elementIdObject =  selectedElementsFromDB.get(i);
							String elementId = elementIdObject.toString();
							if(listofAllElements.containsKey(elementId)) {
								finalSelectedElements.put( listofAllElements.get(elementId));
								// This list of surviving IDs feeds SELECTED_COUNT when groups are
								// rebuilt below.
								finalSelectedElementsList.add(elementId);
							}
						}
						reportCriteria.put("SELECTED_ELEMENTS", finalSelectedElements);
					}
					
					
					// SELECTED_GROUPS is replaced only when stored groups existed; stored group
					// IDs absent from the live data are left out.
					if(selectedGroupsFromDB!=null && selectedGroupsFromDB.length()>0) {
						reportCriteria.put("SELECTED_GROUPS", finalSelectedGroups);
					}
					
					// Rebuilds GROUP_DATA in stored group order. Stored groups whose ID the
					// product no longer has are skipped; a selected group takes its live element
					// list; each element is swapped for its live copy; groups left with no
					// elements are omitted. Live GROUP_DATA stays as fetched when no stored group
					// data exists.
					if(groupArrayFromDB!=null && groupArrayFromDB.length()>0 && !hasChildComp) {
					for(int i = 0; i<groupArrayFromDB.length();i++) {
						JSONObject groupData = groupArrayFromDB.getJSONObject(i);
						JSONArray elementsJSONArray = groupData.getJSONArray("ELEMENTS");
						JSONObject finalGroupData = new JSONObject();
						if(groupData.has("GROUP_ID")) {
							String groupId = groupData.get("GROUP_ID").toString();
							
							if(selectedGroupElementsMap.containsKey(groupId)) {
								elementsJSONArray = selectedGroupElementsMap.get(groupId);
							}
							// A stored group without GROUP_ID never reaches this check and is
							// emitted with no ID or name, as long as it keeps an element.
							if(!listOfAllGroups.contains(groupId))
							{
								continue;
							}
							
							finalGroupData.put("GROUP_ID", groupData.get("GROUP_ID"));
							finalGroupData.put("GROUP_NAME", groupData.get("GROUP_NAME"));
						}
						JSONArray finalElementArray = new JSONArray();
						long totalCount =0;
						long selectedCount = 0;
						// Example: stored group with e1, e2, e3, live elements e1 and e3, selected
						// list [e1] gives ELEMENTS [e1, e3], TOTAL_COUNT 2 and SELECTED_COUNT 1.
						for(int j = 0; j<elementsJSONArray.length();j++) {
							JSONObject element = elementsJSONArray.getJSONObject(j);
							String elementId = element.get("ELEMENT_ID").toString();
							if(listofAllElements.containsKey(elementId)) {
								finalElementArray.put(listofAllElements.get(elementId));
								totalCount++;
								if(finalSelectedElementsList.contains(elementId)) {
									selectedCount++;
								}
							}
						}
						if(finalElementArray.length()>0) {
							finalGroupData.put("ELEMENTS", finalElementArray);
							finalGroupData.put("TOTAL_COUNT", totalCount);
							finalGroupData.put("SELECTED_COUNT", selectedCount);
							finalGroupArray.put(finalGroupData);
						}
					}
					reportCriteria.put("GROUP_DATA", finalGroupArray);
					}
				}
			}	
			else
			{
				reportCriteria = JSONUtil.appendJSON(reportCriteria, reportCriteriaFromDB);
			}
 		}
		else if (reportCriteriaFromDB != null && reportCriteriaFromDB.has("CRITERIA_NAME")){
 			reportCriteria = reportCriteriaFromDB;
 		}
		// Adds isTimeFrameRequired for a specific report, or else for a tab within a layout; a
		// missing LAYOUT_ID reads as 0 through optLong.
		if (reportCriteria != null && (requestJSON.has("REPORT_ID") || requestJSON.has("TAB_ID"))) {
			// The criteria-tables builder is used with all columns so ComplianceReportDetails rows
			// are present in the result.
			SelectQuery selectQuery = getSelectQueryWithComplianceCriteriaTables(true);
			Criteria criteria = new Criteria(Column.getColumn("ComplianceReportDetails","IS_TIME_FRAME_REQUIRED"), true, QueryConstants.EQUAL);
			if (requestJSON.has("REPORT_ID")) {
				criteria = criteria.and(new Criteria(Column.getColumn("ComplianceReportDetails", "REPORT_ID"), requestJSON.getLong("REPORT_ID"), QueryConstants.EQUAL));
			}
			else {
				criteria = criteria.and(new Criteria(Column.getColumn("ADSLayoutTabs","TAB_ID"), requestJSON.getLong("TAB_ID"), QueryConstants.EQUAL));
				criteria= criteria.and(new Criteria(Column.getColumn("ADSLayout","LAYOUT_ID"),requestJSON.optLong("LAYOUT_ID"),QueryConstants.EQUAL));
			}

			selectQuery.setCriteria(criteria);
			DataObject criteriaDO = CommonUtil.getPersistence().get(selectQuery);
			// The flag is true as soon as one matching report row has IS_TIME_FRAME_REQUIRED set,
			// since the filter already requires that value.
			reportCriteria.put("isTimeFrameRequired", criteriaDO.getRows("ComplianceReportDetails").hasNext());
		}
		return reportCriteria;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in checking predefined Compliance ", e);
		}
		// Reached only after an exception was logged, so callers never get null from a failure
		// here.
		throw  BaseStatusCode.getBaseStatusCode(65535);
	}

	/**
	 * Resolves a criteria name for a request. An explicit CRITERIA_NAME wins; otherwise one filter
	 * is chosen with precedence TAB_NAME, containerId, COMPONENT_ID, REPORT_ID, and TAB_ID is used
	 * only when none of those is present. Example: TAB_ID 10 with REPORT_ID 3 filters by report 3.
	 * Returns null when no key is usable, nothing matches, or a JSON or data-access error occurs.
	 */
	public static String getCriteriaName(JSONObject requestJSON) {
		String criteriaName = null;
		Criteria criteria = null;
		if(requestJSON.has("CRITERIA_NAME")) {
			return requestJSON.getString("CRITERIA_NAME");
		}
		try {
			if (requestJSON.has("TAB_ID")) {
				criteria = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), requestJSON.getLong("TAB_ID"),
						QueryConstants.EQUAL);
			}
			if (requestJSON.has("TAB_NAME")) {
				criteria = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_NAME"),
						requestJSON.optString("TAB_NAME", null), QueryConstants.EQUAL);
			} else if (requestJSON.has("containerId")) {
				criteria = new Criteria(Column.getColumn("ADSTabVsContainer", "CONTAINER_ID"),
						requestJSON.getLong("containerId"), QueryConstants.EQUAL);
			} else if (requestJSON.has("COMPONENT_ID")) {
				criteria = new Criteria(Column.getColumn("ADSContainerVsComponent", "COMPONENT_ID"),
						requestJSON.getLong("COMPONENT_ID"), QueryConstants.EQUAL);
			} else if (requestJSON.has("REPORT_ID")) {
				criteria = new Criteria(Column.getColumn("ComplianceReportDetails", "REPORT_ID"),
						requestJSON.getLong("REPORT_ID"), QueryConstants.EQUAL);
			}
			if (criteria != null) {
				// Built without select-all; only the two columns of the table the name is read
				// from are added below.
				SelectQueryImpl selectQuery = getSelectQueryWithComplianceCriteriaTables(false);
				String tableToFetchCriteriaName;
				boolean isAnalysisSupported = requestJSON.optBoolean("IS_ANALYSIS_SUPPORTED");
				// Analysis-supported requests read the name from the compliance tab; others from
				// the report group.
				if (isAnalysisSupported) {
					selectQuery.addSelectColumn(Column.getColumn("ComplianceTabs", "TAB_ID"));
					selectQuery.addSelectColumn(Column.getColumn("ComplianceTabs", "CRITERIA_NAME"));
					tableToFetchCriteriaName = "ComplianceTabs";
				} else {
					selectQuery.addSelectColumn(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"));
					selectQuery.addSelectColumn(Column.getColumn("ComplianceReportGroup", "CRITERIA_NAME"));
					tableToFetchCriteriaName = "ComplianceReportGroup";
				}
				selectQuery.setCriteria(criteria);
				// Only one row is fetched, so with several matches the name comes from the first
				// row in the builder's sort order.
				selectQuery.setRange(new Range(0, 1));
				DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
				// Without a row in the expected table the method falls through and returns null.
				if (dataObject != null && dataObject.containsTable(tableToFetchCriteriaName)) {
					Row criteriaRow = dataObject.getRow(tableToFetchCriteriaName);
					criteriaName = (String) criteriaRow.get("CRITERIA_NAME");
				}
			}
		} catch (JSONException | DataAccessException ex) {
			LOGGER.log(Level.SEVERE, "Exception in getting criteria name", ex);
		}
		return criteriaName;
	}

	/**
	 * Chooses the criteria source: stored criteria normally, or the product's live criteria when
	 * forced. productID is used only for the live fetch.
	 */
	public static JSONObject getReportCriteria(long productID, JSONObject requestJSON,boolean forceFetchFromProduct) throws BaseStatusCode
	{
		ComplianceCriteriaHandler criteriaHandler = ComplianceCriteriaHandler.getInstance();
		JSONObject reportCriteria;
		if(!forceFetchFromProduct) {
			reportCriteria = criteriaHandler.getReportCriteria(requestJSON);
		}
		else {
			reportCriteria = criteriaHandler.getReportCriteriaFromProduct(requestJSON, productID);
		}
		return reportCriteria;
	}

	/**
	 * Lists reports matching the criteria as JSON objects with ID, names and, when a graph row
	 * exists, graph settings. Returns null when nothing matches or on a data-access or JSON error.
	 * locale is not used.
	 */
	public static JSONArray getReportList(Criteria criteria, Locale locale)
	{
		// The all-tables builder uses inner joins, so only reports whose component is placed on a
		// layout tab and has a report group are listed.
		SelectQueryImpl selectQuery = getSelectQueryWithAllComplianceTables();
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(Column.getColumn("ComplianceReportDetails", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ComplianceReportGraphDetails", "*"));
		DataObject dataObject = null;
		try
		{
			dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (dataObject == null || !dataObject.containsTable("ComplianceReportDetails"))
			{
				return null;
			}
			JSONArray returnArray = new JSONArray();
			Iterator<Row> reportDetailsRowsIterator = dataObject.getRows("ComplianceReportDetails");
			while (reportDetailsRowsIterator.hasNext())
			{
				Row reportDetailsRow = reportDetailsRowsIterator.next();
				JSONObject reportObject = new JSONObject();
				Long reportId = (Long) reportDetailsRow.get("REPORT_ID");
				reportObject.put("REPORT_ID", reportId);
				String reportName = (String) reportDetailsRow.get("REPORT_NAME");
				reportObject.put("REPORT_NAME", reportName);
				reportObject.put("PRODUCT_REPORT_NAME", reportDetailsRow.get("PRODUCT_REPORT_NAME").toString());

				// The graph row is looked up inside the already fetched DataObject by REPORT_ID,
				// so no extra query runs per report.
				Row reportGraphRow = dataObject.getRow("ComplianceReportGraphDetails", new Criteria(Column.getColumn("ComplianceReportGraphDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));
				if (reportGraphRow != null)
				{
					reportObject.put("GRAPH_COLOUR", reportGraphRow.get("GRAPH_COLOUR"));
					reportObject.put("REPORT_GRAPH_TYPE", reportGraphRow.get("REPORT_GRAPH_TYPE"));
					reportObject.put("X_COLUMN", reportGraphRow.get("X_COLUMN"));
					reportObject.put("Y_COLUMN", reportGraphRow.get("Y_COLUMN"));
				}
				returnArray.put(reportObject);
			}
			return returnArray;
		}
		catch (DataAccessException | JSONException e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting report list ", e);
		}
		return null;
	}

		
	/**
	 * Runs the all-tables query with every column and the caller's criteria; returns null when the
	 * read fails.
	 */
	public static DataObject getReportDO(Criteria criteria)
	{
		SelectQueryImpl selectQuery = getSelectQueryWithAllComplianceTables();
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		selectQuery.setCriteria(criteria);
		DataObject dataObject = null;
		try
		{
			dataObject = CommonUtil.getPersistence().get(selectQuery);
		}
		catch (DataAccessException e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting report DO", e);
		}
		return dataObject;
	}
	
	/**
	 * Collects product IDs of report groups matching the criteria. With getAllProductIds every
	 * distinct ID is returned in row order; otherwise only the first report group row's product. A
	 * null criteria, no match or a read failure gives an empty list.
	 */
	public static ArrayList<Long> getProductId (Criteria criteria, boolean getAllProductIds)
	{
		ArrayList<Long> productIdList = new ArrayList<Long>();

		if(criteria != null)
		{
			SelectQueryImpl selectQuery = getSelectQueryWithAllComplianceTables();
			selectQuery.addSelectColumn(Column.getColumn("ComplianceReportGroup", "*"));
			selectQuery.setCriteria(criteria);

			try
			{
				DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
				if (dataObject != null && dataObject.containsTable("ComplianceReportGroup"))
				{
					if(getAllProductIds)
					{
						Iterator<Row> complianceReportGroupRows = dataObject.getRows("ComplianceReportGroup");
						while(complianceReportGroupRows.hasNext())
						{
							Row complianceReportGroupRow = complianceReportGroupRows.next();
							Long productId = (Long) complianceReportGroupRow.get("PRODUCT_ID");
							// The list check keeps each product ID once, so duplicates from joined
							// rows do not repeat.
							if (!productIdList.contains(productId))
							{
								productIdList.add(productId);
							}
						}
					}
					else
					{
					Row complianceReportGroupRow = dataObject.getRow("ComplianceReportGroup");
					Long productId = (Long) complianceReportGroupRow.get("PRODUCT_ID");
					if (!productIdList.contains(productId))
					{
						productIdList.add(productId);
					}
					}
				}
			}
			catch (DataAccessException e)
			{
				LOGGER.log(Level.SEVERE,"Exception in complianceUtil : getProductId", e);
			}
		}
		return productIdList;
	}

	/**
	 * Lists the tabs of a layout as TAB_ID and TAB_NAME pairs, ordered by the layout's
	 * left-hand-side priority. A null or zero layout ID gives an empty array; read or JSON errors
	 * also leave the array as built so far.
	 */
	public static  JSONArray getTabsDetails(Long layoutId) {
		JSONArray tabArray = new JSONArray();
		if (layoutId != null && layoutId != 0) {
			SelectQueryImpl selectQuery = getSelectQueryWithAllComplianceTables();
			selectQuery.addJoin(
					new Join(Table.getTable("ADSLayoutTabs"), Table.getTable("ADSLayoutLHS"), new String[]{"TAB_ID"},
							new String[]{"TAB_ID"}, Join.INNER_JOIN));
			// The inner join to ADSProducts keeps only tabs whose report groups have a product
			// row.
			selectQuery.addJoin(
					new Join(Table.getTable("ComplianceReportGroup"), Table.getTable("ADSProducts"), new String[]{"PRODUCT_ID"},
							new String[]{"PRODUCT_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(
					new Join(Table.getTable("ComplianceReportGroup"), Table.getTable("ComplianceReportGroupVsTab"), new String[]{"COMPONENT_ID"},
							new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN));
			selectQuery.addJoin(
					new Join(Table.getTable("ComplianceReportGroupVsTab"), Table.getTable("ComplianceTabs"), new String[]{"TAB_ID"},
							new String[]{"TAB_ID"}, Join.LEFT_JOIN));
			selectQuery.addJoin(
					new Join(Table.getTable("ADSLayoutTabs"), Table.getTable("ComplianceCategoryCriteria"), new String[]{"TAB_ID"},
							new String[]{"TAB_ID"}, Join.LEFT_JOIN));
			if(ComplianceHandler.isComplianceAdvancedConfigurationSupported()) {
				selectQuery.addJoin(
						new Join(Table.getTable("ComplianceTabs"), Table.getTable("ComplianceTabVsProducts"), new String[] {"TAB_ID"},
								new String[] {"TAB_ID"}, Join.LEFT_JOIN));
				selectQuery.addSelectColumn(Column.getColumn("ComplianceTabVsProducts", "*"));
			}
			selectQuery.addSelectColumn(Column.getColumn("ADSLayoutTabs", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ADSLayoutLHS", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ADSTabVsContainer", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ADSContainerVsComponent", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ComplianceReportGroup", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ComplianceReportGroupVsTab", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ComplianceTabs", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ComplianceCategoryCriteria", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ADSProducts", "*"));

			// The builder's container-priority sort is replaced by ADSLayoutLHS priority, so tabs
			// follow the layout's side-panel order.
			selectQuery.removeSortColumn(new SortColumn(Column.getColumn("ADSTabVsContainer", "PRIORITY_ID"), true));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSLayoutLHS", "PRIORITY_ID"), true));
			// Filtering on ADSLayoutLHS rather than ADSLayout restricts rows to tabs placed in
			// this layout's side panel.
			selectQuery.setCriteria(new Criteria(Column.getColumn("ADSLayoutLHS", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL));

			try {
				DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
				if (dataObject != null && dataObject.containsTable("ADSLayoutTabs")) {
					Iterator<Row> tabIterator = dataObject.getRows("ADSLayoutTabs");

					while (tabIterator.hasNext()) {
						Row tabRow = tabIterator.next();
						// Extracts only the rows related to this tab, so the product checks below
						// look at one tab at a time.
						DataObject subDataObject = dataObject.getDataObject(dataObject.getTableNames(), tabRow);
						Long productID = null;
						// With tab-vs-products rows present, the tab's product is the supported
						// PRODUCT_ID from its non-default category criteria, or this product's own
						// ID when none applies.
						if(subDataObject.containsTable("ComplianceTabVsProducts")) {
							Row complianceCategoryCriteriaRow = subDataObject.getRow("ComplianceCategoryCriteria");
							if (complianceCategoryCriteriaRow != null && !ComplianceUtil.isDefaultSourceConfiguration(complianceCategoryCriteriaRow)) {
								JSONObject reportCriteria = new JSONObject((String) subDataObject.getRow("ComplianceCategoryCriteria").get("REPORT_CRITERIA"));
								if(reportCriteria.has("PRODUCT_ID") && ComplianceUtil.isProductSupported(reportCriteria.getLong("PRODUCT_ID"), false)) {
									productID = reportCriteria.getLong("PRODUCT_ID");	
								}
							}
							if(productID == null) {
								productID = CommonUtil.getProductId();
							}
						}
						boolean componentAvailable = false;
						Iterator<?> productsIterator = subDataObject.getRows("ADSProducts");
						// In integrated-only mode a tab is listed only if one of its product rows,
						// limited to the chosen product when one was set, is supported. Example:
						// chosen product 7 with rows for 5 and 7 checks only 7.
						if(ComplianceHandler.isIntegratedReportsSupportedOnly()) {
							while(productsIterator.hasNext()) {
								Row productRow = (Row) productsIterator.next();
								Long productId = (Long) productRow.get("PRODUCT_ID");
								if(productID != null && !productId.equals(productID)) {
									continue;
								}
								if(ComplianceUtil.isProductSupported(productId, true)) {
									componentAvailable = true;
								}
							}
							if(!componentAvailable) {
								continue;
							}
						}
						JSONObject tabJSON = new JSONObject();
						// TAB_ID is sent as a string.
						tabJSON.put("TAB_ID", String.valueOf(tabRow.get("TAB_ID")));
						tabJSON.put("TAB_NAME", tabRow.get("TAB_NAME"));
						tabArray.put(tabJSON);
					}
				}
			} catch (DataAccessException | JSONException ex) {
				LOGGER.log(Level.SEVERE, "Exception in getting tab details", ex);
			}
		}
		return tabArray;
	}

	/**
	 * Base query for report lookups: inner joins from layout through tabs, containers and
	 * components to report groups and report details, with graph details optional. No select
	 * columns are added, so callers must add them. Results are sorted by container priority.
	 */
	public static SelectQueryImpl getSelectQueryWithAllComplianceTables()
	{
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));

		selectQuery.addJoin(new Join("ADSLayout", "ADSLayoutTabs", new String[] { "LAYOUT_ID" }, new String[] { "LAYOUT_ID" }, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("ADSLayoutTabs", "ADSTabVsContainer", new String[] { "TAB_ID" }, new String[] { "TAB_ID" }, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("ADSTabVsContainer", "ADSContainerVsComponent", new String[] { "CONTAINER_ID" }, new String[] { "CONTAINER_ID" }, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("ADSContainerVsComponent", "ADSModuleVsComponent", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("ADSModuleVsComponent", "ComplianceReportGroup", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("ComplianceReportGroup", "ComplianceReportDetails", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("ComplianceReportDetails", "ComplianceReportGraphDetails", new String[] { "REPORT_ID" }, new String[] { "REPORT_ID" }, Join.LEFT_JOIN));

		selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSTabVsContainer", "PRIORITY_ID"), true));

		return selectQuery;
	}
	
	/**
	 * Base query for criteria lookups, using left joins throughout so a layout is returned even
	 * when it has no tabs, containers, groups or reports. Feature flags add tab-product and
	 * source-criteria tables. selectAllColumns adds every column; otherwise callers choose
	 * columns.
	 */
	public static SelectQueryImpl getSelectQueryWithComplianceCriteriaTables(boolean selectAllColumns) {
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
		String[] layoutArray = new String[] { "LAYOUT_ID" }, layoutGroupArray = new String[] { "LAYOUT_GROUP_ID" },
				componentArray = new String[] { "COMPONENT_ID" }, criteriaComponentArray = new String[] { "CRITERIA_COMPONENT_ID" };

		if(selectAllColumns) {
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		}
		// The layout group join reuses one column array for both sides since the column has the
		// same name in both tables.
		selectQuery.addJoin(new Join("ADSLayout", "ADSLayoutGroup", layoutGroupArray, layoutGroupArray, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSLayout", "CompliancePolicy", layoutArray, layoutArray, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSLayout", "ADSLayoutTabs", layoutArray, layoutArray, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSLayoutTabs", "ADSLayoutLHS", new String[] { "TAB_ID" },
				new String[] { "TAB_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSLayoutTabs", "ADSTabVsContainer", new String[] { "TAB_ID" },
				new String[] { "TAB_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSTabVsContainer", "ADSLayoutContainers", new String[] { "CONTAINER_ID" },
				new String[] { "CONTAINER_ID" }, Join.LEFT_JOIN));
		// Category criteria attach per tab through TAB_ID, so each tab brings its own stored
		// criteria.
		selectQuery.addJoin(new Join("ADSLayoutTabs", "ComplianceCategoryCriteria", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSLayoutContainers", "ADSContainerVsComponent", new String[] { "CONTAINER_ID" },
				new String[] { "CONTAINER_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSContainerVsComponent", "ADSModuleVsComponent", componentArray,
				componentArray, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSModuleVsComponent", "ComplianceReportGroup", componentArray,
				componentArray, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ComplianceReportGroup", "ComplianceReportDetails", componentArray,
				componentArray, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSLayout", "ComplianceReportGroupCriteria", layoutArray, layoutArray,
				Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ComplianceReportGroup", "ComplianceReportGroupVsTab", componentArray,
				componentArray, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ComplianceReportGroupVsTab", "ComplianceTabs", new String[] { "TAB_ID" },
				new String[] { "TAB_ID" }, Join.LEFT_JOIN));
		if (ComplianceHandler.includeAdvancedConfigurationTables()) {
			selectQuery.addJoin(new Join("ComplianceTabs", "ComplianceTabVsProducts", new String[] { "TAB_ID" },
					new String[] { "TAB_ID" }, Join.LEFT_JOIN));
		}
		// Source criteria link to compliance tabs by name rather than by ID.
		if(ComplianceHandler.isAnalyzerFeatureEnabled()) {
			selectQuery.addJoin(new Join("ComplianceTabs", "FwSourceCriteria",
					new String[] { "CRITERIA_NAME" }, new String[] { "CRITERIA_NAME" }, Join.LEFT_JOIN));		
		}
		selectQuery.addJoin(new Join("ComplianceReportGroup", "ComplianceReportGroupVsCriteriaComponent", componentArray,
				componentArray, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ComplianceReportGroupVsCriteriaComponent", "ComplianceAdditionalCriteriaComponent",
				criteriaComponentArray, criteriaComponentArray, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ComplianceAdditionalCriteriaComponent", "ComplianceAdditionalCriteriaFields",
				criteriaComponentArray, criteriaComponentArray, Join.LEFT_JOIN));

		// Order is side-panel priority, then container priority, then criteria component order,
		// then field order; getCriteriaName relies on this to pick its single row.
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSLayoutLHS", "PRIORITY_ID"), true));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSTabVsContainer", "PRIORITY_ID"), true));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("ComplianceReportGroupVsCriteriaComponent", "ORDER"), true));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("ComplianceAdditionalCriteriaFields", "ORDER"), true));

		return selectQuery;
	}
	/**
	 * Query used when editing a compliance: left joins from layout through policy, tabs,
	 * containers and components to report groups, compliance tabs and criteria components, always
	 * selecting every column. Unlike the criteria builder it has no side-panel, layout group or
	 * criteria field tables, and it sorts by container priority, criteria component order and
	 * compliance tab order.
	 */
	public static SelectQueryImpl getSelectQueryForEditCompliance()
	{
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
		String[] layoutArray = new String[] { "LAYOUT_ID" }, 
				componentArray = new String[] { "COMPONENT_ID" }, criteriaComponentArray = new String[] { "CRITERIA_COMPONENT_ID" };
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		selectQuery.addJoin(new Join("ADSLayout", "CompliancePolicy", layoutArray, layoutArray, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSLayout", "ADSLayoutTabs", layoutArray, layoutArray, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSLayoutTabs", "ADSTabVsContainer", new String[] { "TAB_ID" },
				new String[] { "TAB_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSLayoutTabs", "ComplianceCategoryCriteria", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSTabVsContainer", "ADSContainerVsComponent", new String[] { "CONTAINER_ID" },
				new String[] { "CONTAINER_ID" }, Join.LEFT_JOIN));			
		selectQuery.addJoin(new Join("ADSContainerVsComponent", "ADSModuleVsComponent", componentArray, componentArray,
				Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSModuleVsComponent", "ComplianceReportGroup", componentArray, componentArray,
				Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ComplianceReportGroup", "ComplianceReportGroupVsTab", componentArray,
				componentArray, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ComplianceReportGroupVsTab", "ComplianceTabs", new String[] { "TAB_ID" },
				new String[] { "TAB_ID" }, Join.LEFT_JOIN));
		if (ComplianceHandler.includeAdvancedConfigurationTables()) {
			selectQuery.addJoin(new Join("ComplianceTabs", "ComplianceTabVsProducts", new String[] { "TAB_ID" },
					new String[] { "TAB_ID" }, Join.LEFT_JOIN));
		}
		selectQuery.addJoin(new Join("ComplianceReportGroup", "ComplianceReportGroupVsCriteriaComponent", componentArray,
				componentArray, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ComplianceReportGroupVsCriteriaComponent", "ComplianceAdditionalCriteriaComponent",
				criteriaComponentArray, criteriaComponentArray, Join.LEFT_JOIN));
		
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSTabVsContainer", "PRIORITY_ID"), true));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("ComplianceReportGroupVsCriteriaComponent", "ORDER"), true));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("ComplianceTabs", "ORDER"), true));
		
		return selectQuery;
	}


	/**
	 * Lifts DATE and REPORT_CRITERIA from the request's criteria value to the top level of the
	 * request. The value is reparsed from its string form, so it may arrive as a JSON string or an
	 * object. Putting a null value removes the key in org.json, so a criteria without a DATE
	 * object clears any top-level DATE.
	 */
	public static void preProcessJSONForDataRequest(JSONObject requestJSON) throws JSONException // No I18N
	{
		if (requestJSON.has("criteria")) // No I18N
		{
			JSONObject criteriaJSON = new JSONObject(requestJSON.get("criteria").toString());
			JSONObject dateJSON = criteriaJSON.optJSONObject("DATE");
			requestJSON.put("DATE", dateJSON);
			if(criteriaJSON.has("REPORT_CRITERIA")){
				JSONObject reportCriteriaJSON = criteriaJSON.optJSONObject("REPORT_CRITERIA");
				requestJSON.put("REPORT_CRITERIA",reportCriteriaJSON);
			}

		}
	}
	/**
	 * Merges stored category criteria with live criteria from every product into responseJSON,
	 * keyed by criteria name. First, stored rows give per-name select-all flags, stored group IDs
	 * and stored element objects. Next, each product's live criteria add available elements and
	 * groups, and may rename criteria in tabsJson. Last, each entry is trimmed to available
	 * elements and gets counts and selections; entries with nothing available are removed.
	 */
	public void getCriteriaData(DataObject selectedDataObject, JSONObject responseJSON,JSONObject tabsJson)
	throws BaseStatusCode, DataAccessException
	{
		HashSet<String> selectAllCriteriaNames = new HashSet<String>();
		HashMap<String,HashMap<String,JSONObject>> criteriaNameVsGroupElementsMap = new HashMap<String,HashMap<String,JSONObject>>();
		HashMap<String,HashSet<String>> criteriaNameVsGroupsMap = new HashMap<String,HashSet<String>>();	
		Iterator<Row> categoryCriteriaIterator = selectedDataObject.getRows("ComplianceCategoryCriteria");
		while (categoryCriteriaIterator.hasNext())
		{
			Row categoryCriteriaRow = categoryCriteriaIterator.next();
			String categoryCriteriaString = ((String) categoryCriteriaRow.get("REPORT_CRITERIA"));
			try
			{
				JSONObject categoryCriteriaJSON = new JSONObject(categoryCriteriaString);
				if (categoryCriteriaJSON.has("SELECT_ALL_ELEMENTS") && categoryCriteriaJSON.getBoolean("SELECT_ALL_ELEMENTS"))
				{
					// Criteria flagged SELECT_ALL_ELEMENTS later have every available element
					// marked selected.
					selectAllCriteriaNames.add(categoryCriteriaJSON.optString("CRITERIA_NAME", null));
				}	
				if(categoryCriteriaJSON.has("CRITERIA_NAME")){
					String criteriaName = categoryCriteriaJSON.optString("CRITERIA_NAME", null);
					// One element map per criteria name is shared by all stored rows with that
					// name, so later rows overwrite earlier entries for the same element ID.
					HashMap<String,JSONObject> elementIdVsElementMap = null ;					
					if (criteriaNameVsGroupElementsMap.containsKey(criteriaName))
					{
						elementIdVsElementMap = criteriaNameVsGroupElementsMap.get(criteriaName);
					}
					else
					{
						elementIdVsElementMap = new HashMap<String, JSONObject>();
						criteriaNameVsGroupElementsMap.put(criteriaName, elementIdVsElementMap);
					}
					JSONArray groupArrayFromTable =  categoryCriteriaJSON.optJSONArray("GROUP_DATA");
					JSONArray selectedElementsArray = new JSONArray();
					if(groupArrayFromTable != null && groupArrayFromTable.length()>0) {
						for(int i=0;i<groupArrayFromTable.length();i++) {
							JSONObject elementJSON = groupArrayFromTable.getJSONObject(i);
							String groupId = elementJSON.optString("GROUP_ID","");
							if(groupId != null)
							{
									if(criteriaNameVsGroupsMap.containsKey(criteriaName))
									{
										criteriaNameVsGroupsMap.get(criteriaName).add(groupId);
									}
									else
									{
										HashSet<String> groupIdSet = new HashSet<String>();
										groupIdSet.add(groupId);
										criteriaNameVsGroupsMap.put(criteriaName, groupIdSet);
									}
							}
							if(elementJSON.has("ELEMENTS")) {
								JSONArray elementsArray = elementJSON.getJSONArray("ELEMENTS");
								for(int k=0;k<elementsArray.length();k++) {
									JSONObject elementJSONObject = elementsArray.getJSONObject(k);
									String elementId = String.valueOf(elementJSONObject.get("ELEMENT_ID"));
									selectedElementsArray.put(elementId);
									// Stored element objects are kept so their ADDITIONAL_CRITERIA
									// and extra keys can be restored onto live elements later.
									elementIdVsElementMap.put(elementId, elementJSONObject);
								}
							}
							categoryCriteriaJSON.put("SELECTED_ELEMENTS", selectedElementsArray);
						}
					}
				}

			}
			catch (JSONException jse)
			{
				LOGGER.log(Level.SEVERE, "Exception while getting criteria data", jse);
			}
		}
		ArrayList availableElementIdList = new ArrayList();
		// Maps each product ID in ComplianceReportGroup to the set of criteria names its report
		// groups use.
		HashMap<Long,HashSet<String>> runningProductsMapWithCriteriaName = getRunningProductIdsWithCriteriaName();
		HashMap<String,HashSet<String>> criteriaNameVsAvailableElementsMap = new HashMap<String,HashSet<String>>();	
		HashMap<String,HashSet<String>> criteriaNameVsAvailableGroupsMap = new HashMap<String,HashSet<String>>();
		
		
		for (Long productId:runningProductsMapWithCriteriaName.keySet())
		{
			
			HashSet<String> criteriaNamesSet =  runningProductsMapWithCriteriaName.get(productId);
			for(String criteriaName:criteriaNamesSet)
			{
				JSONObject requestJson =new JSONObject();
				requestJson.put("CRITERIA_NAME", criteriaName);
				// Live criteria are always fetched from the product here, never from the stored
				// table.
				JSONObject reportCriteria = getReportCriteria(productId, requestJson,true);
				// When the product overwrites the criteria, every tab entry whose name matches
				// ignoring case takes the product's name, selector display name and source
				// selection, and the rest of this iteration uses the new name.
				if(reportCriteria.has("OVERWRITE_CRITERIA") && reportCriteria.optBoolean("OVERWRITE_CRITERIA",false)) {
					Iterator it = tabsJson.keys();
	            	while (it.hasNext()) {
	            		String order = String.valueOf(it.next());
	            		JSONObject tabJson = tabsJson.getJSONObject(order);
	            		if(tabJson.optString("CRITERIA_NAME","").equalsIgnoreCase(criteriaName)) {
	            			tabJson.put("CRITERIA_NAME", reportCriteria.get("CRITERIA_NAME"));
	            			tabJson.put("SELECTOR_DISPLAY_NAME", reportCriteria.get("SELECTOR_DISPLAY_NAME"));
	            			tabJson.put("SOURCE_SELECTION", reportCriteria.get("SOURCE_SELECTION"));
		            	}
	            		tabsJson.put(order, tabJson);
	            	}
	            	criteriaName = String.valueOf(reportCriteria.get("CRITERIA_NAME"));					
				}
				// The available-element set is per criteria name and shared across products; a new
				// one is created only when the product reports itself running, with true assumed
				// when the flag is absent.
				HashSet<String> overallavailableElementSet = null;
				if(criteriaNameVsAvailableElementsMap.containsKey(criteriaName))
				{
						overallavailableElementSet = criteriaNameVsAvailableElementsMap.get(criteriaName);
				}
				else if(reportCriteria.optBoolean("IS_PRODUCT_RUNNING", true))
				{
						overallavailableElementSet = new HashSet<String>();
						criteriaNameVsAvailableElementsMap.put(criteriaName, overallavailableElementSet);
				}
				if (reportCriteria.has("CRITERIA_NAME")) 
				{
					// An existing entry for this name, from the caller or an earlier product, gets
					// this product's groups merged in instead of being replaced.
					if (responseJSON.has(reportCriteria.optString("CRITERIA_NAME", null)))
					{
						JSONObject reportCriteriaFromTable = responseJSON.getJSONObject(reportCriteria.optString("CRITERIA_NAME", null));
						JSONArray groupArray = reportCriteria.optJSONArray("GROUP_DATA");
						if(groupArray != null && groupArray.length()>0) 
						{
							for(int i=0;i<groupArray.length();i++) 
							{
								JSONObject elementJSON = groupArray.getJSONObject(i);
								String groupId = elementJSON.optString("GROUP_ID","");
								// A live group also present in the stored GROUP_DATA for this name
								// is recorded so it can be output later as a selected group.
								if(criteriaNameVsGroupsMap.containsKey(criteriaName) && criteriaNameVsGroupsMap.get(criteriaName).contains(groupId))
								{
									if(criteriaNameVsAvailableGroupsMap.containsKey(criteriaName))
									{
										criteriaNameVsAvailableGroupsMap.get(criteriaName).add(groupId);
									}
									else
									{
										HashSet<String> selectedGroupSet = new HashSet<String>();
										selectedGroupSet.add(groupId);
										criteriaNameVsAvailableGroupsMap.put(criteriaName, selectedGroupSet);
									}
								}
								JSONArray elementsArray = new JSONArray();
								if(elementJSON.has("ELEMENTS")) {
									elementsArray = elementJSON.getJSONArray("ELEMENTS");
								}
								for(int k=0;k<elementsArray.length();k++)
								{
									JSONObject elementJSONObject =  elementsArray.getJSONObject(k);
									if(elementJSONObject.has("ELEMENT_ID"))
									{
										String elementId = elementJSONObject.optString("ELEMENT_ID", null);
										overallavailableElementSet.add(elementId);
										// availableElementIdList is shared by all products and
										// names, so an element ID is inserted only the first time
										// it is seen anywhere. It goes into the existing group
										// with the same ID, or the first group when the live group
										// has no ID; otherwise a new group is appended.
										if(!availableElementIdList.contains(elementId))
										{
											JSONArray existingGroupArray = reportCriteriaFromTable.getJSONArray("GROUP_DATA");
											boolean elementInserted = false;
											for(int j=0;j<existingGroupArray.length();j++)
											{
												JSONObject existingGroupObject = existingGroupArray.getJSONObject(j);
												String existingGroupObjectId = existingGroupObject.optString("GROUP_ID","");
												// optString returns an empty string for a missing
												// GROUP_ID, so an ID-less live group matches the
												// first existing group.
												if((groupId != null && groupId.equalsIgnoreCase(existingGroupObjectId)) || (groupId == null || groupId.equals("")))
												{
													boolean elementExist = false;
													JSONArray existingElementsArray = existingGroupObject.getJSONArray("ELEMENTS");
													for(int l=0;l<existingElementsArray.length();l++)
													{
														JSONObject existingElementObject =  existingElementsArray.getJSONObject(l);
														String existingElementId = existingElementObject.optString("ELEMENT_ID", null);
														if(existingElementId.equalsIgnoreCase(elementId))
														{
															elementExist = true;
														}
													}
													// An element already present in the target group is
													// not added twice, but the group still counts as
													// handled so no new group is created.
													if(!elementExist)
													{
														existingElementsArray.put(elementJSONObject);
													}
													elementInserted = true;
													break;
												}
												
											}
											if(!elementInserted)
											{
												JSONObject newGroupJSON = new JSONObject();
												if(elementJSON.has("GROUP_ID"))
												{
													newGroupJSON.put("GROUP_ID", groupId);
												}
												if(elementJSON.has("GROUP_NAME"))
												{
													newGroupJSON.put("GROUP_NAME", elementJSON.optString("GROUP_NAME", null));
												}
												JSONArray newElementsJsonArray = new JSONArray();
												newElementsJsonArray.put(elementJSONObject);
												newGroupJSON.put("ELEMENTS", newElementsJsonArray);
												existingGroupArray.put(newGroupJSON);
											}
											availableElementIdList.add(elementId);
										}
										else
										{
												// For an element seen before, only its
												// ADDITIONAL_CRITERIA is refreshed, after copying
												// any keys the existing object lacks from the stored
												// element.
												if(elementJSONObject.has("ADDITIONAL_CRITERIA")) {
													JSONArray existingGroupArray = reportCriteriaFromTable.getJSONArray("GROUP_DATA");
													for(int j=0;j<existingGroupArray.length();j++)
													{
														JSONObject existingGroupObject = existingGroupArray.getJSONObject(j);
														String existingGroupObjectId = existingGroupObject.optString("GROUP_ID","");
														if((groupId != null && groupId.equalsIgnoreCase(existingGroupObjectId)) || (groupId == null || groupId.equals("")))
														{
															JSONArray existingElementsArray = existingGroupObject.getJSONArray("ELEMENTS");
															for(int l=0;l<existingElementsArray.length();l++)
															{
																JSONObject existingElementObject =  existingElementsArray.getJSONObject(l);
																String existingElementId = existingElementObject.optString("ELEMENT_ID", null);
																if(existingElementId.equalsIgnoreCase(elementId))
																{
																	if(criteriaNameVsGroupElementsMap.containsKey(criteriaName))
																	{
																		HashMap<String,JSONObject> elementIdVsElementMap = criteriaNameVsGroupElementsMap.get(criteriaName);
																		if(elementIdVsElementMap.containsKey(elementId))
																		{
																			JSONObject elementDetails = elementIdVsElementMap.get(elementId);
																			Iterator<String> iterator = elementDetails.keys();
																			while(iterator.hasNext())
																			{
																				String key = iterator.next();
																				// Keys already on the existing element are kept;
																				// only missing ones come from the stored copy, and
																				// ADDITIONAL_CRITERIA is then overwritten with the
																				// live value.
																				if(!existingElementObject.has(key))
																				{
																					existingElementObject.put(key, elementDetails.get(key));
																				}
																			}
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
						}	
					}
					else if (reportCriteria.has("GROUP_DATA"))
					{
						try
						{
						JSONArray groupArray = reportCriteria.getJSONArray("GROUP_DATA");
						for(int i=0;i<groupArray.length();i++)
						{
							JSONObject groupObject = groupArray.getJSONObject(i);
							String groupId = groupObject.optString("GROUP_ID","");
							if(criteriaNameVsGroupsMap.containsKey(criteriaName) && criteriaNameVsGroupsMap.get(criteriaName).contains(groupId))
							{
								if(criteriaNameVsAvailableGroupsMap.containsKey(criteriaName))
								{
									criteriaNameVsAvailableGroupsMap.get(criteriaName).add(groupId);
								}
								else
								{
									HashSet<String> selectedGroupSet = new HashSet<String>();
									selectedGroupSet.add(groupId);
									criteriaNameVsAvailableGroupsMap.put(criteriaName, selectedGroupSet);
								}
									
							}
							if(groupObject.has("ELEMENTS"))
							{
								JSONArray elementsArray = groupObject.getJSONArray("ELEMENTS");
								for(int j=0;j<elementsArray.length();j++)
								{	
									JSONObject elementObject = elementsArray.getJSONObject(j);
									if(elementObject.has("ELEMENT_ID"))
									{
										String elementId = String.valueOf(elementObject.get("ELEMENT_ID"));
										if(criteriaNameVsGroupElementsMap.containsKey(criteriaName))
										{
											HashMap<String,JSONObject> elementIdVsElementMap = criteriaNameVsGroupElementsMap.get(criteriaName);
											if(elementIdVsElementMap.containsKey(elementId))
											{
												JSONObject elementObjectFromDB = elementIdVsElementMap.get(elementId);
												if(elementObjectFromDB.has("ADDITIONAL_CRITERIA"))
												{
													elementObject = elementObjectFromDB;
												}
												// The element is replaced in place at the same
												// index, so array length and order do not change.
												elementsArray.put(j, elementObject);
											}
										}
										overallavailableElementSet.add(elementId);
											if(!availableElementIdList.contains(elementId))
											{
												availableElementIdList.add(elementId);
											}
											
									}
								}
								if(elementsArray.length()>0)
								{
									// The entry is stored under the live criteria's own name once
									// any group has elements; later groups modify the same object,
									// so they are reflected too.
									responseJSON.put(reportCriteria.optString("CRITERIA_NAME"), reportCriteria);
								}
							}
						
						}
						}
						catch(JSONException ex)
						{
							LOGGER.log(Level.SEVERE,"Exception in getting Criteria Data",ex);
						}
					}
				}
			}
		}
		
	    // Final pass: each entry keeps only elements some product made available, and its
	    // selections are rebuilt from the stored element IDs.
	    for (Map.Entry<String,HashSet<String>> entry : criteriaNameVsAvailableElementsMap.entrySet()) 
	    {
	    	String criteriaName = entry.getKey();
	    	if(criteriaNameVsAvailableElementsMap.containsKey(criteriaName) && responseJSON.has(criteriaName))
	    	{
				HashSet<String> overallElementSet = criteriaNameVsAvailableElementsMap.get(criteriaName);
				if(overallElementSet!=null && overallElementSet.size()>0)
				{
					JSONObject reportCriteria = responseJSON.getJSONObject(criteriaName);
					JSONArray groupArray = reportCriteria.getJSONArray("GROUP_DATA");
					HashMap<String,JSONObject> selectedElementData = criteriaNameVsGroupElementsMap.get(criteriaName);
				// Selected IDs are the keys of the stored element map; a name with no stored rows
				// has no selections unless select-all applies.
				Set<String> selectedElementSet = selectedElementData != null ? selectedElementData.keySet() : null;
					JSONArray finalSelectedElements = new JSONArray();
					for(int i=0;i<groupArray.length();i++)
					{
						JSONObject groupObject = groupArray.getJSONObject(i);
						JSONArray elementsArray = groupObject.getJSONArray("ELEMENTS");
						JSONArray finalElementsArray = new JSONArray();
						for(int j=0;j<elementsArray.length();j++)
						{
							if( elementsArray.getJSONObject(j) != null )
							{
								JSONObject elementObject = elementsArray.getJSONObject(j);
								String elementId =  String.valueOf(elementObject.get("ELEMENT_ID")) ;
								// Example: available {e1, e2}, group elements [e1, e3], stored
								// keys {e1, e2} give ELEMENTS [e1], TOTAL_COUNT 1 and e1 in
								// SELECTED_ELEMENTS.
								if(overallElementSet.contains(elementId))
								{
									finalElementsArray.put(elementObject);
									// When SELECT_ALL_ELEMENTS is set for this criteria, every available
									// element is selected, regardless of stored selections.
									if((selectedElementSet!=null && selectedElementSet.contains(elementId)) || selectAllCriteriaNames.contains(criteriaName))
									{
										finalSelectedElements.put(elementObject.get("ELEMENT_ID"));
									}
								}
							}
						}
						
						groupObject.put("ELEMENTS", finalElementsArray);
						groupObject.put("TOTAL_COUNT", finalElementsArray.length());
						
					}
					
					// SELECTED_GROUPS is replaced only when at least one stored group was also
					// offered live; otherwise any existing value stays.
					if(criteriaNameVsAvailableGroupsMap.containsKey(criteriaName))
					{
						HashSet<String> groupIdsSet = criteriaNameVsAvailableGroupsMap.get(criteriaName);
						if(groupIdsSet.size()>0)
						{
							JSONArray selectedGroupsArray = new JSONArray();
							for(String groupId:groupIdsSet)
							{
								selectedGroupsArray.put(groupId);
							}
							reportCriteria.put("SELECTED_GROUPS", selectedGroupsArray);
						}
					}
					reportCriteria.put("SELECTED_ELEMENTS", finalSelectedElements);
				}
				else
				{
					// A criteria name whose available set is empty is removed from the response
					// entirely.
					responseJSON.remove(criteriaName);
				}
	    		
	    	}
	    }
	}

	/**
	 * Loads every distinct product ID used by report groups and filters it to running, supported
	 * products.
	 */
	public static ArrayList<Long> getRunningProductIdsOfAllReports() throws BaseStatusCode
	{
		ArrayList<Long> productIdsList = getProductIdListOfAllReports();
		return getRunningProductIdsOfAllReports(productIdsList);
	}
	/**
	 * A list holding exactly one ID that is this product itself is returned without further
	 * checks. Otherwise each product is kept only if it is running and the compliance feature is
	 * supported by it; an empty input gives an empty list.
	 */
	public static ArrayList<Long> getRunningProductIdsOfAllReports(ArrayList<Long> productIdsList) throws BaseStatusCode
	{
		ArrayList<Long> runningProductsList = new ArrayList<Long>();
		if (productIdsList.size() == 1 && CommonUtil.isSameProduct(productIdsList.get(0)))
		{
			runningProductsList.add(productIdsList.get(0));
		}
		else if(productIdsList!=null && productIdsList.size()>0)
		{
			for(int i=0;i<productIdsList.size();i++)
			{
				Long productId = productIdsList.get(i);
				if(isProductRunning(productId) && ComplianceHandler.isFeatureSupportedByProduct(productId,true,false))
				{
					runningProductsList.add(productId);
				}
			}
		}
		return runningProductsList;
	}
	/**
	 * This product itself is always running; for others ComplianceHandler decides, and an
	 * exception there gives false.
	 */
	public static boolean isProductRunning(Long productId)
	{
		if(CommonUtil.isSameProduct(productId))
		{
			return true;
		}
		try
		{
			return ComplianceHandler.isProductRunning(productId);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in isProductRunning", e);
		}
		return false;
	}
	/**
	 * Returns the distinct product IDs of all report groups in first-seen order; a read failure is
	 * logged and turned into a thrown BaseStatusCode.
	 */
	public static ArrayList<Long> getProductIdListOfAllReports() throws BaseStatusCode
	{
		ArrayList<Long> productList = new ArrayList<Long>();
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ComplianceReportGroup"));
		selectQuery.addSelectColumn(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ComplianceReportGroup", "PRODUCT_ID"));
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (dataObject != null)
			{
				Iterator<Row> productIterator = dataObject.getRows("ComplianceReportGroup");
				while (productIterator.hasNext()) 
				{
					Row productRow = productIterator.next();
					Long productId = (Long) productRow.get("PRODUCT_ID");
					if (!productList.contains(productId))
					{
						productList.add(productId);
					}
				}

			}
			return productList;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception in getting product list of all reports", e);
		}
		throw  BaseStatusCode.getBaseStatusCode(7429);
	}
	
	/**
	 * Maps each product ID to the criteria names of its report groups. No running check is made
	 * here; a read failure is logged and turned into a thrown BaseStatusCode.
	 */
	public static HashMap<Long,HashSet<String>> getRunningProductIdsWithCriteriaName() throws BaseStatusCode
	{
		HashMap<Long,HashSet<String>> productMap = new HashMap<Long,HashSet<String>>();
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ComplianceReportGroup"));
		selectQuery.addSelectColumn(Column.getColumn("ComplianceReportGroup", "PRODUCT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ComplianceReportGroup", "CRITERIA_NAME"));
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (dataObject != null)
			{
				Iterator<Row> productIterator = dataObject.getRows("ComplianceReportGroup");
				while (productIterator.hasNext()) 
				{
					Row productRow = productIterator.next();
					Long productId = (Long) productRow.get("PRODUCT_ID");
					String criteriaName = (String) productRow.get("CRITERIA_NAME");
					if (productMap.containsKey(productId))
					{
						productMap.get(productId).add(criteriaName);
					}
					else
					{
						HashSet<String> criteriaNamesSet = new HashSet<String>();
						criteriaNamesSet.add(criteriaName);
						productMap.put(productId, criteriaNamesSet);
					}
				}

			}
			return productMap;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception in getRunningProductIdsWithCriteriaName", e);
		}
		throw  BaseStatusCode.getBaseStatusCode(7429);
	}
	/**
	 * Returns two product ID sets under the keys productIdsForReport and productIdsForAnalysis;
	 * only one is filled, depending on isAnalysisSupported. Report mode follows tabs down to
	 * report groups and their products. Analysis mode links tabs to compliance tabs by name and
	 * through source criteria to the layout's policy. The map is returned even after a read
	 * failure.
	 */
	public static HashMap<String,HashSet<Long>> getProductIdsInTab(Criteria criteria,boolean isAnalysisSupported)
	{
		HashSet<Long> productIdsForReport = new HashSet<Long>();
		HashSet<Long> productIdsForAnalysis = new HashSet<Long>();
		HashMap<String,HashSet<Long>> productIdsMap = new HashMap<String, HashSet<Long>>();
		productIdsMap.put("productIdsForReport", productIdsForReport);
		productIdsMap.put("productIdsForAnalysis", productIdsForAnalysis);

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
		selectQuery.addJoin(new Join("ADSLayout", "ADSLayoutTabs", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, Join.LEFT_JOIN));
		if (!isAnalysisSupported)
		{
			selectQuery.addJoin(new Join("ADSLayoutTabs", "ADSTabVsContainer", new String[] { "TAB_ID" }, new String[] { "TAB_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ADSTabVsContainer", "ADSContainerVsComponent", new String[] { "CONTAINER_ID" }, new String[] { "CONTAINER_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ADSContainerVsComponent", "ADSModuleVsComponent", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ADSModuleVsComponent", "ComplianceReportGroup", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ComplianceReportGroup", "ComplianceReportDetails", new String[] {"COMPONENT_ID"}, new String[] {"COMPONENT_ID"}, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ComplianceReportGroup", "ComplianceReportGroupVsTab", new String[] {"COMPONENT_ID"}, new String[] {"COMPONENT_ID"}, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ComplianceReportGroup", "ADSProducts", new String[] { "PRODUCT_ID" }, new String[] { "PRODUCT_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ComplianceReportGroupVsTab", "ComplianceTabs", new String[] { "TAB_ID" }, new String[] { "TAB_ID" }, Join.LEFT_JOIN));
			if(ComplianceHandler.isComplianceAdvancedConfigurationSupported()) {
				selectQuery.addJoin(
						new Join("ComplianceTabs", "ComplianceTabVsProducts", new String[] { "TAB_ID" }, new String[] { "TAB_ID" },
								Join.LEFT_JOIN));
			}			
			selectQuery.addJoin(new Join("ComplianceReportDetails", "ComplianceReportGraphDetails", new String[] { "REPORT_ID" }, new String[] { "REPORT_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ADSLayoutTabs", "ComplianceCategoryCriteria", new String[] { "TAB_ID" }, new String[] { "TAB_ID" }, Join.LEFT_JOIN));
		}
		else
		{
			// Analysis tabs are matched to compliance tabs by TAB_NAME, not by ID.
			selectQuery.addJoin(new Join("ADSLayoutTabs", "ComplianceTabs", new String[] { "TAB_NAME" }, new String[] { "TAB_NAME" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ComplianceTabs", "FwSourceCriteria", new String[] { "CRITERIA_NAME" }, new String[] { "CRITERIA_NAME" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("FwSourceCriteria", "FwCompliancePolicyVsCriteria", new String[]{"CRITERIA_ID"}, new String[]{"CRITERIA_ID"}, Join.LEFT_JOIN));
			// The policy-to-criteria map is joined from its MAP_ID to the rules table's
			// POLICY_VS_CRITERIA_ID.
			selectQuery.addJoin(new Join("FwCompliancePolicyVsCriteria", "FwComplianceRulesVsPolicyCriteria", new String[]{"MAP_ID"}, new String[]{"POLICY_VS_CRITERIA_ID"}, Join.LEFT_JOIN));
			selectQuery.addJoin(
					new Join("ADSLayoutTabs", "CompliancePolicy", new String[] { "LAYOUT_ID" }, new String[] { "LAYOUT_ID" }, Join.LEFT_JOIN));
		}
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (dataObject != null)
			{
				if(dataObject.containsTable("ADSProducts"))
				{
					Iterator<Row> rowIterator = dataObject.getRows("ADSProducts");
					while (rowIterator.hasNext())
					{
						Row row = rowIterator.next();
						Long productId = (Long) row.get("PRODUCT_ID");
						// With tab-vs-products rows present, only the product chosen from the
						// category criteria, or this product's own ID, is kept.
						if(dataObject.containsTable("ComplianceTabVsProducts"))
						{
							// The first category criteria row in the whole result is used, so one
							// product choice applies to every product row.
							Row complianceCategoryCriteriaRow = dataObject.getRow("ComplianceCategoryCriteria");
							Long productID = null;
							if (complianceCategoryCriteriaRow != null && !ComplianceUtil.isDefaultSourceConfiguration(complianceCategoryCriteriaRow)) {
								JSONObject reportCriteria = new JSONObject((String) dataObject.getRow("ComplianceCategoryCriteria").get("REPORT_CRITERIA"));
								if(reportCriteria.has("PRODUCT_ID") && ComplianceUtil.isProductSupported(reportCriteria.getLong("PRODUCT_ID"), false)) {
									productID = reportCriteria.getLong("PRODUCT_ID");	
								}
							}
							if(productID == null) {
								productID = CommonUtil.getProductId();
							}
							if(!productID.equals(productId))
							{
								continue;
							}
						}
						productIdsForReport.add(productId);
					}
				}
				if(dataObject.containsTable("FwCompliancePolicyVsCriteria"))
				{
					// Only criteria linked to the first policy row in the result are considered.
					Row policyRow = dataObject.getRow("CompliancePolicy");
					Iterator<Row> rowIterator = dataObject.getRows("FwCompliancePolicyVsCriteria", policyRow);
					while (rowIterator.hasNext())
					{
						Row policyVsCriteriaRow = rowIterator.next();
						Row criteriaRow = dataObject.getRow("FwSourceCriteria", policyVsCriteriaRow);
						// Criteria without a PRODUCT_ID are attributed to this product itself.
						Long productId = criteriaRow.get("PRODUCT_ID") != null ? (Long) criteriaRow.get("PRODUCT_ID") : CommonUtil.getProductId();
						productIdsForAnalysis.add(productId);
					}
				}
			}
		}
		catch (DataAccessException e)
		{
			LOGGER.log(Level.SEVERE,"Exception in getting products under a tab ",e);
		}
		return productIdsMap;
	}
	/**
	 * Looks up a localised message with parameters; any failure falls back to returning the key
	 * itself, so a missing bundle shows the raw key.
	 */
	public static String getMessage( Locale locale,String key,String... params )
	{
		String value;
		try
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle(locale);
			value = rb.handleGetObject(key,params);
		}
		catch(Exception e)
		{
			value = key;
			LOGGER.log(Level.SEVERE, "Exception in Compliance getMessage", e);
		}
		return value;
	}

	/**
	 * Assumes the user exists unless the product's compliance response carries one of three listed
	 * error codes; any exception also leaves the result true.
	 */
	public static boolean isUserAvailableInProduct(Long productId) {
		boolean response = true;
		try {
			JSONObject responseJSON = ComplianceHandler.getComplianceData(productId, "GET_COMPLIANCE_DATA", new JSONObject(), new Properties(), null);
			if(responseJSON!=null && responseJSON.has("ERROR_CODE")) {
				String errorCode = responseJSON.optString("ERROR_CODE",null);
				if(errorCode.equals("00000004") || errorCode.equals("00000008") || errorCode.equals("00000013")) {
					response = false;
				}
			}
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception in checking user availability in product ",e);
		}
		return response;
	}
	/**
	 * True when a layout with this name already exists in the given layout group; names are
	 * compared by the query's equality, and a null group matches only as the query treats null.
	 */
	public static boolean isComplianceExists(String complianceName,Long groupId)
	{
	    Criteria criteria=new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), complianceName, QueryConstants.EQUAL);
	    criteria=criteria.and(Column.getColumn("ADSLayout", "LAYOUT_GROUP_ID"),groupId, QueryConstants.EQUAL);
	    if(Long.valueOf(DBUtilHandler.getTotalCount("ADSLayout", criteria)) > 0) {
	       return true;
	    }
	    return false;
	}
	/**
	 * Syncs report-group enablement with running products and links newly enabled groups into
	 * predefined compliances. It collects enabled component IDs, each component's tab and
	 * container names, and report names of disabled groups per product. Each product is asked
	 * which disabled groups it now enables; those are flagged enabled. Finally, matching
	 * containers of predefined policies are attached to tabs of the same name. Data-access and
	 * JSON errors are logged, not thrown.
	 */
	public static void enableReportGroupsFromProduct() throws BaseStatusCode {
		
		ArrayList<String> tableList = new ArrayList<>();
		tableList.add("ADSModuleVsComponent");
		tableList.add("ComplianceReportGroup");
		tableList.add("ComplianceReportGroupVsTab");
		tableList.add("ComplianceTabs");
		tableList.add("ComplianceReportDetails");

		 ArrayList<String> predefinedTableList = new ArrayList<>();
		 predefinedTableList.add("ADSLayout");
		 predefinedTableList.add("CompliancePolicy");
		 predefinedTableList.add("ADSLayoutTabs");
		 predefinedTableList.add("ADSLayoutContainers");
		 predefinedTableList.add("ADSContainerVsComponent");
		
		HashMap<Long,JSONObject> productIdVsDisabledReportMap = new HashMap<>();
		HashMap<Long, JSONObject> componentIdVsTabNameMap = new HashMap<>();
		HashSet<Long> allEnabledComponentIDs = new HashSet<>();
		try {
			ArrayList<Long> runningProductList = getRunningProductIdsOfAllReports();
			 // Only report groups of running products are examined.
			 Criteria criteria=new Criteria(Column.getColumn("ComplianceReportGroup","PRODUCT_ID"),runningProductList.toArray(),QueryConstants.IN);
			DataObject dataObject = CommonUtil.getPersistence().get(tableList, criteria);
			// Container IDs already linked to any tab; used below so containers already placed are
			// not linked again.
			List<Object> containerEntriesMapped = DBUtil.getValuesFromDO(CommonUtil.getPersistence().get("ADSTabVsContainer", (Criteria) null),"ADSTabVsContainer", "CONTAINER_ID", null);
			if(dataObject!=null && !dataObject.isEmpty()){
				Iterator<Row> reportGroupRows = dataObject.getRows("ComplianceReportGroup");
				while (reportGroupRows.hasNext()){
					Row reportGroupRow = reportGroupRows.next();
					Long productId = (Long) reportGroupRow.get("PRODUCT_ID");
					// The cast unboxes IS_ENABLED directly.
					boolean isEnabled = (boolean)reportGroupRow.get("IS_ENABLED");
					Long componentId = (Long) reportGroupRow.get("COMPONENT_ID");
					if(isEnabled){
						allEnabledComponentIDs.add(componentId);
					}

					Criteria reportGroupTabCriteria = new Criteria(Column.getColumn("ComplianceReportGroupVsTab","COMPONENT_ID"), componentId, QueryConstants.EQUAL);
					Row complianceReportGroupVsTabRow = dataObject.getRow("ComplianceReportGroupVsTab", reportGroupTabCriteria);
					if(complianceReportGroupVsTabRow !=null){
						Long tabId = (Long) complianceReportGroupVsTabRow.get("TAB_ID");
						Criteria complianceTabCriteria = new Criteria(Column.getColumn("ComplianceTabs", "TAB_ID"), tabId, QueryConstants.EQUAL);
						Row complianceTabRow = dataObject.getRow("ComplianceTabs", complianceTabCriteria);

						Criteria adsModuleVsComponentCriteria = new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
						Row adsModuleComponentRow = dataObject.getRow("ADSModuleVsComponent", adsModuleVsComponentCriteria);

						if(complianceTabRow != null && adsModuleComponentRow != null){
							String tabName = (String) complianceTabRow.get("TAB_NAME");
							String componentName = (String) adsModuleComponentRow.get("COMPONENT_NAME");
							JSONObject tabDataJSON = new JSONObject();
							tabDataJSON.put("TAB_NAME", tabName);
							tabDataJSON.put("CONTAINER_NAME", componentName);
							// Tab and component names are recorded for every group with a tab
							// link, enabled or not, so groups enabled later can still be placed.
							componentIdVsTabNameMap.put(componentId, tabDataJSON);
						}							
					}

					if(!isEnabled) {
						JSONObject reportGroupsObject;
						if (productIdVsDisabledReportMap.containsKey(productId)) {
							reportGroupsObject = productIdVsDisabledReportMap.get(productId);
						} else {
							reportGroupsObject = new JSONObject();
							productIdVsDisabledReportMap.put(productId, reportGroupsObject);
						}

						Criteria reportCriteria = new Criteria(Column.getColumn("ComplianceReportDetails", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
						JSONArray reportArray = new JSONArray();
						Iterator<Row> reportRows = dataObject.getRows("ComplianceReportDetails", reportCriteria);
						while(reportRows.hasNext()){
							Row reportRow = reportRows.next();
							reportArray.put(reportRow.get("PRODUCT_REPORT_NAME"));
						}
						// Disabled groups with no report rows are not sent to the product.
						if(reportArray.length()!=0){
							reportGroupsObject.put(componentId.toString(), reportArray);
						}
					}
				}
				DataObject newDataObjectForPredefinedCompliance = CommonUtil.getPersistence().constructDataObject();
				if (!productIdVsDisabledReportMap.isEmpty()) {
					Set<Long> productIdsSet = productIdVsDisabledReportMap.keySet();
					for (Long productId : productIdsSet) {
						JSONObject reportList = productIdVsDisabledReportMap.get(productId);
						JSONObject requestJSON = new JSONObject();
						Properties params = new Properties();
						// The product receives the disabled groups as a
						// component-ID-to-report-names map, both in the JSON body and URL-encoded
						// in the request parameter.
						requestJSON.put("GET_ENABLED_REPORTS", true);
						requestJSON.put("REPORT_LIST", reportList);
						params.put("request", URLEncoder.encode(requestJSON.toString()));
						JSONObject restAPIResponse = new JSONObject();
						try{
							restAPIResponse = ComplianceHandler.getComplianceData(productId, "GET_COMPLIANCE_DATA", requestJSON, params, null);
						}catch (Exception e){
							LOGGER.log(Level.SEVERE, "Exception in getting compliance data", e);
						}
						// A failed call leaves the empty response, which has no REPORT_LIST and
						// changes nothing for that product.
						if (restAPIResponse != null) {
							JSONArray enabledReportGroupList = restAPIResponse.optJSONArray("REPORT_LIST");
							if (!(enabledReportGroupList == null || enabledReportGroupList.length() == 0)) {
								ArrayList<Long> componentIdList = new ArrayList<>();
								for (int i = 0; i < enabledReportGroupList.length(); i++) {
									// Returned IDs are parsed from their string form, so numbers
									// and numeric strings both work.
									componentIdList.add(Long.parseLong(enabledReportGroupList.get(i).toString()));
								}
								Criteria reportGroupCriteria = new Criteria(Column.getColumn("ComplianceReportGroup","COMPONENT_ID"), componentIdList.toArray(), QueryConstants.IN);
								UpdateQueryImpl updateQuery = new UpdateQueryImpl("ComplianceReportGroup");
								updateQuery.setCriteria(reportGroupCriteria);
								updateQuery.setUpdateColumn("IS_ENABLED", true);
								CommonUtil.getPersistence().update(updateQuery);
								// Newly enabled IDs join the enabled set so they are linked into
								// predefined compliances below.
								allEnabledComponentIDs.addAll(componentIdList);
							}
						}
					}
				}

				// Link enabled report groups to the matching tabs of predefined compliances

				Criteria criteriaForPredefinedCompliance=new Criteria(Column.getColumn("CompliancePolicy", "IS_PREDEFINED"), true, QueryConstants.EQUAL);
				// Loads predefined policies' layouts, tabs and containers that hold an enabled
				// component.
				criteriaForPredefinedCompliance= criteriaForPredefinedCompliance.and(Column.getColumn("ADSContainerVsComponent", "COMPONENT_ID"), allEnabledComponentIDs.toArray(), QueryConstants.IN);
				DataObject predefinedDataObject = CommonUtil.getPersistence().get(predefinedTableList,criteriaForPredefinedCompliance);
				if(predefinedDataObject!=null && !predefinedDataObject.isEmpty()) {
					for (Long componentId : allEnabledComponentIDs){
						JSONObject componentTabJSON = componentIdVsTabNameMap.get(componentId);
						if(componentTabJSON != null){
							String containerName = componentTabJSON.optString("CONTAINER_NAME", null);
							String tabName = componentTabJSON.optString("TAB_NAME", null);

							Criteria containerCriteria = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_NAME"), containerName, QueryConstants.EQUAL);
							// Containers already present in any tab are excluded, so running this
							// again does not add duplicate links.
							containerCriteria = containerCriteria.and(new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), containerEntriesMapped.toArray(), QueryConstants.NOT_IN));
							Iterator<Row> containerRows = predefinedDataObject.getRows("ADSLayoutContainers", containerCriteria);
							while(containerRows.hasNext()){
								Row containerRow = containerRows.next();
								Long layoutId = (Long) containerRow.get("LAYOUT_ID");
								Long containerId = (Long) containerRow.get("CONTAINER_ID");
								Criteria tabCriteria = new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
								tabCriteria = tabCriteria.and(Column.getColumn("ADSLayoutTabs","TAB_NAME"),tabName,QueryConstants.EQUAL);
								// A container is linked only when its layout has a tab with the
								// same name as the component's compliance tab.
								Row layoutTabRow = predefinedDataObject.getRow("ADSLayoutTabs", tabCriteria);
								if(layoutTabRow != null)
								{
									Long tabId = (Long) layoutTabRow.get("TAB_ID");
									Row newTabVsContainerRow = new Row("ADSTabVsContainer");
									newTabVsContainerRow.set("TAB_ID", tabId);
									newTabVsContainerRow.set("CONTAINER_ID", containerId);
									// PRIORITY_ID takes the container ID, so new links are ordered
									// by container ID within the tab.
									newTabVsContainerRow.set("PRIORITY_ID", containerId);
									newDataObjectForPredefinedCompliance.addRow(newTabVsContainerRow);
								}
							}
						}
					}
				}
				// All new tab-to-container rows are written in one persistence call, and only when
				// at least one was built.
				if(!newDataObjectForPredefinedCompliance.isEmpty()) {
					CommonUtil.getPersistence().update(newDataObjectForPredefinedCompliance);
				}
			}
		}catch (DataAccessException | JSONException dae){
			LOGGER.log(Level.SEVERE, "Exception in processing enabled reports", dae);
		}
	}

	/**
	 * Admins are always allowed. Other users are allowed only when they own the layout and it has
	 * a policy row; any exception gives false.
	 */
	public static boolean isUserAccessAllowed(Long userId,Long layoutId)
	{
		boolean isActionAllowedCompliance = false; //No I18N
		try
		{	
			if(UserHandler.isAdmin(userId))
			{
				return true;
			}
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			selectQuery.addJoin(new Join("ADSLayout", "CompliancePolicy", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, Join.INNER_JOIN));
			Criteria predefinedAndUserCriteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"),layoutId, QueryConstants.EQUAL);
			predefinedAndUserCriteria= predefinedAndUserCriteria.and(new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, QueryConstants.EQUAL));
			selectQuery.setCriteria(predefinedAndUserCriteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(dataObject.size("ADSLayout") > 0)
				isActionAllowedCompliance = true;
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE, "Exception in checking user access ", ex);
		}
		return isActionAllowedCompliance;
	}
    /**
     * Returns IS_ENABLED from the first policy row loaded for the layout; no policy row or a
     * data-access error gives false.
     */
    public static boolean isComplianceEnabled(Long userID, Long requestedLayoutID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), requestedLayoutID,
                    QueryConstants.EQUAL);
            criteria.and(new Criteria(Column.getColumn("CompliancePolicy", "USER_ID"), userID,
                    QueryConstants.EQUAL));
            DataObject policyTableDO = CommonUtil.getPersistence().get(
                    Arrays.asList("CompliancePolicy", "ADSLayout"),criteria);
            if (policyTableDO == null || !policyTableDO.containsTable("CompliancePolicy")) {
                return false;
            }
            return (boolean)policyTableDO.getFirstRow("CompliancePolicy").get("IS_ENABLED");
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception in checking status of Compliance ", e);
            return false;
        }
    }
    /**
     * A layout ID is valid exactly when a CompliancePolicy row is loaded with it; a data-access
     * error gives false.
     */
    public static boolean isValidComplianceLayoutId(Long requestedLayoutID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), requestedLayoutID,
                    QueryConstants.EQUAL);
            DataObject policyTableDO = CommonUtil.getPersistence().get(
                    Arrays.asList("CompliancePolicy", "ADSLayout"),criteria);
            if (policyTableDO == null || !policyTableDO.containsTable("CompliancePolicy")) {
                return false;
            }
            return true;
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception in checking Compliance layoutID is valid ", e);
            return false;
        }
    }
	/**
	 * Looks up the layout and translates its stored LAYOUT_NAME as a resource key in the locale's
	 * bundle; returns null when the lookup yields no DataObject or on a data-access error.
	 */
	public static String getComplianceName(Long layoutId, Locale locale) {
		try{
			ADSResourceBundle rb = null;
			try {
				rb = I18N.getInstance().getBundle(locale);
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Exception in getting resource bundle : ", ex);
			}
			Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
			DataObject policyTableDO = CommonUtil.getPersistence().get("ADSLayout", criteria);
	
			if (policyTableDO == null)	return null;
			else {
				Row row = policyTableDO.getFirstRow("ADSLayout");
				return rb.getString((String) row.get("LAYOUT_NAME"));
			}
		}  catch (DataAccessException e){
			LOGGER.log(Level.SEVERE, "Exception in getComplianceName", e);
		}
		return null;
	}

	/**
	 * Adds a deviceNotAvailable object whose display key ends with the criteria name. Example:
	 * CRITERIA_NAME "X" gives the key ending ".X"; without it the name is resolved by
	 * getCriteriaName, and a null name is appended as the text "null".
	 */
	public static void setDeviceNotAvailableMessage(JSONObject responseJSON) throws JSONException
	{
		JSONObject deviceNotAvailable = new JSONObject();
		String criteriaName = responseJSON.has("CRITERIA_NAME") ? responseJSON.optString("CRITERIA_NAME") : ComplianceUtils.getCriteriaName(responseJSON);
		deviceNotAvailable.put("displayText", "ads.compliance.source_not_available." + criteriaName);
		deviceNotAvailable.put("availability", false);
		responseJSON.put("deviceNotAvailable", deviceNotAvailable);
	}

	/**
	 * Audits a compliance change only when the IS_COMPLIANCE_AUDIT_ENABLED product parameter
	 * parses as true. The handler comes from ObjectFactory; schedule changes and other changes go
	 * to separate handler methods. Any exception is logged and swallowed.
	 */
	public static void auditComplianceChange(ArrayList<String> resourceName, AuditActionType auditActionType, boolean isSchedule)
	{
		try {
			if(!Boolean.parseBoolean(CommonUtil.getProductParamValue("IS_COMPLIANCE_AUDIT_ENABLED"))) {
				return;
			}
			ComplianceDataHandler complianceDataHandler = (ComplianceDataHandler) ObjectFactory.getInstance().getImpl("COMPLIANCE_DATA_HANDLER_IMPL");
			if (complianceDataHandler != null)
			{
				if(isSchedule) {
					complianceDataHandler.auditComplianceScheduleChange(resourceName, auditActionType);
				} else {
					complianceDataHandler.auditComplianceChange(resourceName, auditActionType);
				}
			}
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception in getting Compliance Data Handler",e);
		}
	}

	/**
	 * Returns the product IDs of report groups linked to a compliance tab, in row order; query
	 * errors propagate to the caller.
	 */
	public static ArrayList<Long> getTabProductIds(Long tabId) throws Exception {
		ArrayList<Long> productList = new ArrayList<Long>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ComplianceReportGroup"));
		selectQuery.addJoin(new Join("ComplianceReportGroup", "ADSProducts", new String[] {"PRODUCT_ID"}, new String[] {"PRODUCT_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ComplianceReportGroup", "ComplianceReportGroupVsTab", new String[] {"COMPONENT_ID"}, new String[] {"COMPONENT_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ComplianceReportGroupVsTab", "ComplianceTabs", new String[] {"TAB_ID"}, new String[] {"TAB_ID"}, Join.LEFT_JOIN));
		selectQuery.setCriteria(new Criteria(Column.getColumn("ComplianceTabs", "TAB_ID"), tabId, QueryConstants.EQUAL));
		selectQuery.addSelectColumn(Column.getColumn("ADSProducts", "*"));
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		Iterator<Row> iterator = dataObject.getRows("ADSProducts");
		while (iterator.hasNext()) {
			Row row = iterator.next();
			productList.add(((Long) row.get("PRODUCT_ID")));	
		}
		return productList;
	}
	/**
	 * Builds the global search tree: sub-tab, then category, then one child per enabled policy.
	 * Compliance standards (predefined and custom) are offered to everyone; risk posture only to
	 * admins. Sub-tabs come out in HashMap iteration order, which Java does not define. Each child
	 * carries its display name, IDs, link target, flags, search tag and analyzer support.
	 */
	public static JSONArray getComplianceDataForGlobalSearch(ClientRequestHandler clientRequestHandler,Long userId) throws Exception{
		JSONArray resultArray = new JSONArray();
		ADSResourceBundle rb = I18N.getInstance().getBundle(userId);
		DataObject complianceTableDo = ComplianceDBUtil.getComplianceDataObjectForGlobalSearch();
		HashMap<String,ArrayList<String>> subTabVsCategory = new HashMap<>();
		ArrayList<String> complianceCategory= new ArrayList<>(Arrays.asList("PREDEFINED_COMPLIANCE","CUSTOM_COMPLIANCE"));
		subTabVsCategory.put("COMPLIANCE_STANDARDS",complianceCategory);
		if(UserHandler.isAdmin(userId)) {
			ArrayList<String> riskPostureCategory= new ArrayList<>(Arrays.asList("RISK_POSTURE"));
			subTabVsCategory.put("RISK_POSTURE",riskPostureCategory);
		}
		boolean isSecurityPosture = false;
		Boolean isPredefined = false;
		for (String subTab : subTabVsCategory.keySet()) {
			// The search tag grows across categories within a sub-tab. Example: predefined then
			// custom gives the custom children a tag holding the standards, policy and custom tag
			// words followed by the custom display name.
			String searchTag = "";
			JSONObject subTabGlobalSearch = new JSONObject();
			if (subTab.equals("COMPLIANCE_STANDARDS")) {
				subTabGlobalSearch.put("DISPLAYNAME", rb.getString("ads.compliance.compliance_standards"));
				searchTag += rb.getString("ads.compliance.compliance_standards") + ",";
			}
			subTabGlobalSearch.put("TYPE", "SUBTAB");
			JSONArray categoryArray = new JSONArray();
			ArrayList<String> getCategory = subTabVsCategory.get(subTab);
			for (int i = 0; i < getCategory.size(); i++) {
				isSecurityPosture = false;
				JSONObject categoryGlobalSearch = new JSONObject();
				String categoryType = getCategory.get(i);
				categoryGlobalSearch.put("TYPE","CATEGORY");
				JSONArray childArray = new JSONArray();
				String categoryDisplayName ="";
				// The flags pick rows: predefined means predefined and not security posture, risk
				// posture means both true, custom means both false; only enabled policies are
				// listed.
				if (categoryType.equals("PREDEFINED_COMPLIANCE")) {
					isPredefined = true;
					searchTag += rb.getString("ads.compliance.policy") + ",";
					categoryDisplayName = rb.getString("ads.compliance.predefined_compliance");
				} else if (categoryType.equals("RISK_POSTURE")) {
					isPredefined = true;
					isSecurityPosture = true;
					categoryDisplayName = rb.getString("ads.compliance.security_posture");
				} else {
					isPredefined = false;
					searchTag += rb.getString("ads.globalsearch.compliance.policy_search_tag") + ",";
					categoryDisplayName = rb.getString("ads.compliance.custom_compliance");
				}
				categoryGlobalSearch.put("NAME", categoryType);
				categoryGlobalSearch.put("DISPLAYNAME", categoryDisplayName);
				Iterator<?> it = complianceTableDo.getRows("ADSLayout", new Criteria(Column.getColumn("CompliancePolicy", "IS_PREDEFINED"), isPredefined, QueryConstants.EQUAL).and
						(new Criteria(Column.getColumn("CompliancePolicy", "IS_SECURITY_POSTURE"), isSecurityPosture, QueryConstants.EQUAL)).and
						((new Criteria(Column.getColumn("CompliancePolicy", "IS_ENABLED"), true, QueryConstants.EQUAL))));
				while (it.hasNext()) {
					Row row = (Row) it.next();
					Row policyRow = complianceTableDo.getRow("CompliancePolicy",row);
					JSONObject childGlobalSearch = new JSONObject();
					String layoutName = (String)row.get("LAYOUT_NAME");
					// The stored layout name is used as a resource key for the display name and
					// stays raw in NAME.
					childGlobalSearch.put("DISPLAYNAME",rb.getString(layoutName));
					childGlobalSearch.put("MODELID", row.get("LAYOUT_ID"));
					childGlobalSearch.put("POLICYID", policyRow.get("POLICY_ID"));
					// Security posture policies with no configured source link to the add page
					// instead of the main page.
					if(isSecurityPosture && !ComplianceDBUtil.isSourceConfigured(complianceTableDo,(Long)policyRow.get("POLICY_ID"))) {
						childGlobalSearch.put("LINKTO","compliance.addcompliance");
					} else { 
						childGlobalSearch.put("LINKTO","compliance.mainpage");
					}
					childGlobalSearch.put("ISPREDEFINED", policyRow.get("IS_PREDEFINED"));
					childGlobalSearch.put("IS_SECURITY_POSTURE",isSecurityPosture);
					childGlobalSearch.put("SEARCH_TAG", searchTag + categoryDisplayName);
					childGlobalSearch.put("ANALYZER_SUPPORT",ComplianceUtil.isAnalysisSupported(policyRow,null,userId,clientRequestHandler.getRequest()));
					childGlobalSearch.put("TYPE","CHILDMENU");
					childGlobalSearch.put("NAME",layoutName);
					childArray.put(childGlobalSearch);
				}
				categoryGlobalSearch.put("LIST",childArray);
				categoryArray.put(categoryGlobalSearch);
			}
			subTabGlobalSearch.put("LIST", categoryArray);
			subTabGlobalSearch.put("NAME",subTab);
			resultArray.put(subTabGlobalSearch);
		}
		return resultArray;
	}
}
