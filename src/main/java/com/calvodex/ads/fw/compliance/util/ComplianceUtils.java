/*
 * Static helpers for compliance reporting that build select queries over the layout, tab,
 * container, component and compliance report tables, then turn the results into DataObjects, JSON
 * or product ID lists for callers. Two shared builders, getSelectQueryWithAllTables and
 * getSelectQueryWithCriteriaTables, supply the join chains that most readers narrow with a
 * caller's Criteria. Some methods call integrated products through RestAPI and JumpToHandler to
 * decide which products are running and supported, and positive support results are cached in a
 * static set. enableReportGroupsFromProduct combines these: it gathers disabled report groups of
 * running products, asks each product which to enable, updates IS_ENABLED and links the matching
 * containers into predefined layouts. Most methods print exceptions and return null, false or
 * empty results instead of throwing.
 */
package com.calvodex.ads.fw.compliance.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.compliance.formatter.ComplianceDataFormatter;
import com.calvodex.ads.fw.compliance.handler.ComplianceCriteriaHandler;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.net.URLEncoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceUtils
{
	/**
	 * Product IDs that isProductVersionSupported has found supported. Only positive results are
	 * added and nothing in this class removes them, so a product stays cached for the life of the
	 * class while unsupported products are probed again on every call.
	 */
	private static HashSet<Long> supportedProducts = new HashSet<>();

	/**
	 * Returns IS_PREDEFINED from the first CompliancePolicy row joined to the layout, and false
	 * when the layout has no policy row or any step fails. A null IS_PREDEFINED fails the unboxing
	 * on return, and the catch turns that into false as well.
	 */
	public static boolean isPredefinedCompliance(Long requestLayoutId)
	{
		try
		{
			SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
			// An inner join, so a layout without a CompliancePolicy row yields no rows and lands
			// in the early false return below.
			selectQuery.addJoin(new Join("ADSLayout", "CompliancePolicy",
					new String[] { "LAYOUT_ID"}, new String[] { "LAYOUT_ID"}, Join.INNER_JOIN));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			Criteria policyCriteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), requestLayoutId, QueryConstants.EQUAL);
			selectQuery.setCriteria(policyCriteria);

			DataObject policyTableDO = CommonUtil.getPersistence().get(selectQuery);
			if (policyTableDO == null || !policyTableDO.containsTable("CompliancePolicy"))
			{
				return false;
			}

			return (Boolean) policyTableDO.getFirstRow("CompliancePolicy").get("IS_PREDEFINED");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Loads one layout with its policy, report groups, reports and graph details into a single
	 * DataObject, or null on failure. The path from layout to components differs by layout kind:
	 * predefined layouts reach components through the policy's acts, custom layouts through their
	 * tabs and containers. Both paths then meet at ADSModuleVsComponent and continue into the
	 * report tables. The shape of the returned DataObject therefore depends on
	 * isPredefinedCompliance, and callers must pass the right flag for the layout.
	 */
	public static DataObject getPolicyDO(Long userID, Long requestedLayoutID, boolean isPredefinedCompliance, Criteria requestCriteria)
	{
		try
		{
			SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));

			Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), requestedLayoutID, QueryConstants.EQUAL);
			// ComplianceReportGroup is reached only through inner joins, so this filter drops
			// layouts whose groups are all disabled, and the result then holds no layout rows.
			criteria = criteria.and(new Criteria(Column.getColumn("ComplianceReportGroup", "IS_ENABLED"), true, QueryConstants.EQUAL));

			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			selectQuery.addJoin(new Join("ADSLayout", "CompliancePolicy", new String[] { "LAYOUT_ID"},
					new String[] { "LAYOUT_ID"}, Join.INNER_JOIN));

			if (isPredefinedCompliance)
			{
				// Predefined path: policy to act to act-group to component, so only components
				// listed under the policy's acts are included.
				selectQuery.addJoin(new Join("CompliancePolicy", "CompliancePolicyAct", new String[] { "POLICY_ID"},
						new String[] { "POLICY_ID"}, Join.LEFT_JOIN));
				selectQuery.addJoin(new Join("CompliancePolicyAct", "CompliancePolicyActToGroup",
						new String[] { "ACT_ID"}, new String[] { "ACT_ID"}, Join.INNER_JOIN));
				selectQuery.addJoin(new Join("CompliancePolicyActToGroup", "ADSModuleVsComponent",
						new String[] { "COMPONENT_ID"}, new String[] { "COMPONENT_ID"}, Join.INNER_JOIN));
			}
			else
			{
				// Custom path: layout to tab to container to component, following how the user
				// arranged the layout.
				selectQuery.addJoin(new Join("ADSLayout", "ADSLayoutTabs", new String[] { "LAYOUT_ID"},
						new String[] { "LAYOUT_ID"}, Join.INNER_JOIN));
				selectQuery.addJoin(new Join("ADSLayoutTabs", "ADSTabVsContainer",
						new String[] { "TAB_ID"}, new String[] { "TAB_ID"}, Join.INNER_JOIN));
				selectQuery.addJoin(new Join("ADSTabVsContainer", "ADSContainerVsComponent",
						new String[] { "CONTAINER_ID"}, new String[] { "CONTAINER_ID"}, Join.INNER_JOIN));
				selectQuery.addJoin(new Join("ADSContainerVsComponent", "ADSModuleVsComponent",
						new String[] { "COMPONENT_ID"}, new String[] { "COMPONENT_ID"}, Join.INNER_JOIN));
			}
			selectQuery.addJoin(new Join("ADSModuleVsComponent", "ComplianceReportGroup",
					new String[] { "COMPONENT_ID"}, new String[] { "COMPONENT_ID"}, Join.INNER_JOIN));
			// Report details and graph details are left joins, so an enabled group with no
			// reports, or a report with no graph, still appears in the result.
			selectQuery.addJoin(new Join("ComplianceReportGroup", "ComplianceReportDetails",
					new String[] { "COMPONENT_ID"}, new String[] { "COMPONENT_ID"}, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ComplianceReportDetails", "ComplianceReportGraphDetails",
					new String[] { "REPORT_ID"}, new String[] { "REPORT_ID"}, Join.LEFT_JOIN));
			// Rows come back ordered by layout priority and then by report ID, which fixes the
			// report order that callers read from the DataObject.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSLayout", "PRIORITY_ID"), true));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("ComplianceReportDetails", "REPORT_ID"), true));

			// Caller criteria is ANDed after the layout and enabled filters, so it can only narrow
			// the result, never widen it.
			if (requestCriteria != null)
			{
				criteria = criteria.and(requestCriteria);
			}
			selectQuery.setCriteria(criteria);
			return CommonUtil.getPersistence().get(selectQuery);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Pure delegation; the answer is whatever CommonUtil reports for the product.
	 */
	public static boolean isProductIntegrated(Long productID)
	{
		return CommonUtil.isProductIntegrated(productID);
	}

	/**
	 * The result comes from ComplianceDataFormatter.getInstance() whatever productID is passed.
	 */
	public static ComplianceDataFormatter getFormatHandler(Long productID)
	{
		ComplianceDataFormatter returnInstance = ComplianceDataFormatter.getInstance();
		return returnInstance;
	}

	/**
	 * Merges the criteria stored for the overview page with the criteria the product currently
	 * offers. It returns null when no stored criteria exists or the stored copy has no GROUP_DATA.
	 * When the product copy lacks GROUP_DATA, the two objects are combined through
	 * JSONUtil.appendJSON. Otherwise the product copy is returned with SELECTED_GROUPS,
	 * SELECTED_ELEMENTS and GROUP_DATA rebuilt from the stored selection, keeping only groups and
	 * elements the product still has. A JSONException is rethrown as status code 65535.
	 */
	public static JSONObject getCategoryCriteriaForOverviewPage(long productID, JSONObject requestJSON) throws BaseStatusCode
	{
		JSONObject reportCriteria = null;
		JSONObject reportCriteriaFromDB = null;
		ComplianceCriteriaHandler criteriaHandler = ComplianceCriteriaHandler.getInstance();

		reportCriteriaFromDB = criteriaHandler.getReportCriteria(requestJSON);

		try
		{
			// reportCriteria is still null here, so a missing stored copy, or one without
			// GROUP_DATA, makes the method return null.
			if (reportCriteriaFromDB != null && reportCriteriaFromDB.has("GROUP_DATA"))
			{

				reportCriteria = criteriaHandler.getReportCriteriaFromProduct(requestJSON, productID);
				if (reportCriteria != null && reportCriteria.length() > 0 && reportCriteria.has("GROUP_DATA"))
				{

					JSONArray selectedElementsFromDB = reportCriteriaFromDB.optJSONArray("SELECTED_ELEMENTS");
					JSONArray selectedGroupsFromDB = reportCriteriaFromDB.optJSONArray("SELECTED_GROUPS");

					JSONArray finalSelectedElements = new JSONArray();
					ArrayList<String> finalSelectedElementsList = new ArrayList<String>();
					JSONArray finalSelectedGroups = new JSONArray();
					JSONArray finalGroupArray = new JSONArray();

					// GROUP_DATA arrays from both copies are read with getJSONArray, so a value
					// that is not an array throws JSONException and ends in the status code below.
					JSONArray groupArray = reportCriteria.getJSONArray("GROUP_DATA");
					JSONArray groupArrayFromDB = reportCriteriaFromDB.getJSONArray("GROUP_DATA");

					// Three working sets: the product's element list for each still-selected
					// group, every element ID the product offers, and every group ID the product
					// offers.
					HashMap<String, JSONArray> selectedGroupElementsMap = new HashMap<String, JSONArray>();
					ArrayList<String> listOfAllElements = new ArrayList<String>();
					ArrayList<String> listOfAllGroups = new ArrayList<String>();

					// When the product offers no groups, nothing is rebuilt and the product copy
					// is returned as fetched.
					if (groupArray != null && groupArray.length() > 0)
					{
						for (int i = 0; i < groupArray.length(); i++)
						{
							JSONObject groupData = groupArray.getJSONObject(i);

							JSONArray elementsJSONArray = groupData.getJSONArray("ELEMENTS");

							boolean addGroupElementsToSelectedElementsList = false;

							if (groupData.has("GROUP_ID"))
							{
								String groupId = groupData.get("GROUP_ID").toString();
								listOfAllGroups.add(groupId);

								if (selectedGroupsFromDB != null && selectedGroupsFromDB.length() > 0)
								{
									for (int j = 0; j < selectedGroupsFromDB.length(); j++)
									{
										Object groupIdObject = selectedGroupsFromDB.get(j);
										String selectedGroupId = groupIdObject.toString();

										// IDs are compared as strings, ignoring case, so a stored
										// numeric 12 matches a product "12". A stored ID listed
										// twice is put into finalSelectedGroups twice.
										if (selectedGroupId != null && selectedGroupId.equalsIgnoreCase(groupId))
										{

											finalSelectedGroups.put(groupIdObject);
											// The product's element array for the group is
											// remembered here so the rebuilt GROUP_DATA can use
											// the product's current elements instead of the stored
											// ones.
											selectedGroupElementsMap.put(selectedGroupId, elementsJSONArray);
											addGroupElementsToSelectedElementsList = true;
										}
									}
								}
							}
							// Every element of every product group is recorded as offered, and
							// when the group is selected each of its elements is also marked
							// selected. For example, stored selected groups [G1] and product group
							// G1 with elements e1 and e2 give selected elements e1 and e2.
							for (int j = 0; j < elementsJSONArray.length(); j++)
							{
								JSONObject element = elementsJSONArray.getJSONObject(j);
								Object elementIdObject = element.get("ELEMENT_ID");
								String elementId = elementIdObject.toString();
								if (addGroupElementsToSelectedElementsList)
								{
									finalSelectedElements.put(elementIdObject);
									finalSelectedElementsList.add(elementId);
								}
								listOfAllElements.add(elementId);
							}

						}
						// Previously selected single elements survive only if the product still
						// offers them. Continuing the example, stored elements [e3, e9], with e3
						// in product group G2 and e9 gone, add e3, giving e1, e2, e3. An element
						// that is both in a selected group and in the stored list is added twice.
						if (selectedElementsFromDB != null && selectedElementsFromDB.length() > 0)
						{
							for (int i = 0; i < selectedElementsFromDB.length(); i++)
							{
								Object elementIdObject = selectedElementsFromDB.get(i);
								String elementId = elementIdObject.toString();
								if (listOfAllElements.contains(elementId))
								{
									finalSelectedElements.put(elementIdObject);
									finalSelectedElementsList.add(elementId);
								}
							}
							// SELECTED_ELEMENTS is written only when the stored list was
							// non-empty. Otherwise the product's own value stays, although
							// elements from selected groups still count toward SELECTED_COUNT
							// below.
							reportCriteria.put("SELECTED_ELEMENTS", finalSelectedElements);
						}

						if (selectedGroupsFromDB != null && selectedGroupsFromDB.length() > 0)
						{
							reportCriteria.put("SELECTED_GROUPS", finalSelectedGroups);
						}

						// GROUP_DATA is rebuilt in the stored group order, not the product's
						// order. When the stored array is empty, the product's GROUP_DATA is left
						// in place.
						if (groupArrayFromDB != null && groupArrayFromDB.length() > 0)
						{
							for (int i = 0; i < groupArrayFromDB.length(); i++)
							{
								JSONObject groupData = groupArrayFromDB.getJSONObject(i);
								JSONArray elementsJSONArray = groupData.getJSONArray("ELEMENTS");
								JSONObject finalGroupData = new JSONObject();
								// A stored group without GROUP_ID is not filtered by group, and is
								// kept without ID or name as long as some of its elements are
								// still offered.
								if (groupData.has("GROUP_ID"))
								{
									String groupId = groupData.get("GROUP_ID").toString();
									if (selectedGroupElementsMap.containsKey(groupId))
									{
										elementsJSONArray = selectedGroupElementsMap.get(groupId);
									}
									if (listOfAllGroups.contains(groupId))
									{
										finalGroupData.put("GROUP_ID", groupData.get("GROUP_ID"));

										finalGroupData.put("GROUP_NAME", groupData.get("GROUP_NAME"));
									}
									else
									{
										// Stored groups the product no longer offers are dropped
										// entirely.
										continue;
									}
								}

								JSONArray finalElementArray = new JSONArray();
								long totalCount = 0;
								long selectedCount = 0;

								// Counts cover only elements the product still offers. For
								// example, a group with stored elements e1, e2 and e4, where the
								// product offers only e1 and e2 and e1 is selected, gets
								// TOTAL_COUNT 2 and SELECTED_COUNT 1.
								for (int j = 0; j < elementsJSONArray.length(); j++)
								{
									JSONObject element = elementsJSONArray.getJSONObject(j);
									String elementId = element.get("ELEMENT_ID").toString();
									if (listOfAllElements.contains(elementId))
									{
										finalElementArray.put(element);
										totalCount++;
										if (finalSelectedElementsList.contains(elementId))
										{
											selectedCount++;
										}
									}
								}
								// A group with no surviving elements is left out of the rebuilt
								// GROUP_DATA.
								if (finalElementArray.length() > 0)
								{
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
					// Reached when the product returned null, an empty object or no GROUP_DATA, so
					// reportCriteria may be null when passed to appendJSON.
					reportCriteria = JSONUtil.appendJSON(reportCriteria, reportCriteriaFromDB);
				}
			}

			return reportCriteria;
		}
		catch (JSONException je)
		{
			je.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(65535);
		}

	}

	/**
	 * Finds the CRITERIA_NAME of the report group selected by a single request key, or returns
	 * null. When several keys are present, the priority order is TAB_NAME, containerId,
	 * COMPONENT_ID, REPORT_ID, and TAB_ID applies only when none of the others is given. The query
	 * uses the all-left-join criteria builder with the lite persistence, and the name is read from
	 * the first ComplianceReportGroup row.
	 */
	public static String getCriteriaName(JSONObject requestJSON)
	{
		String criteriaName = null;
		Criteria criteria = null;
		try
		{
			if (requestJSON.has("TAB_ID"))
			{
				criteria = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), requestJSON.getLong("TAB_ID"),
						QueryConstants.EQUAL);
			}
			// This is a fresh if, not an else-if, so TAB_NAME replaces a TAB_ID criterion. With
			// TAB_ID alone, the else-if chain below can still replace it with containerId,
			// COMPONENT_ID or REPORT_ID.
			if (requestJSON.has("TAB_NAME"))
			{
				criteria = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_NAME"), requestJSON.getString("TAB_NAME"),
						QueryConstants.EQUAL);
			}
			else if (requestJSON.has("containerId"))
			{
				criteria = new Criteria(Column.getColumn("ADSTabVsContainer", "CONTAINER_ID"),
						requestJSON.getLong("containerId"), QueryConstants.EQUAL);

			}
			else if (requestJSON.has("COMPONENT_ID"))
			{
				criteria = new Criteria(Column.getColumn("ADSContainerVsComponent", "COMPONENT_ID"),
						requestJSON.getLong("COMPONENT_ID"), QueryConstants.EQUAL);

			}
			else if (requestJSON.has("REPORT_ID"))
			{
				criteria = new Criteria(Column.getColumn("ComplianceReportDetails", "REPORT_ID"),
						requestJSON.getLong("REPORT_ID"), QueryConstants.EQUAL);

			}
			if (criteria != null)
			{
				SelectQueryImpl selectQuery = getSelectQueryWithCriteriaTables();
				selectQuery.setCriteria(criteria);

				DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
				// Because every join in the builder is a left join, a match can carry no report
				// group, and the method then returns null.
				if (dataObject != null && dataObject.containsTable("ComplianceReportGroup"))
				{
					Row reportGroupRow = dataObject.getRow("ComplianceReportGroup");
					criteriaName = (String) reportGroupRow.get("CRITERIA_NAME");
				}
			}
		}
		catch (JSONException | DataAccessException ex)
		{
			ex.printStackTrace();
		}
		return criteriaName;
	}

	/**
	 * Chooses the source of report criteria: the stored copy by default, or the product's current
	 * copy when forceFetchFromProduct is set. The initial empty object is always replaced, so a
	 * null from either handler call is returned as null.
	 */
	public static JSONObject getReportCriteria(long productID, JSONObject requestJSON, boolean forceFetchFromProduct) throws BaseStatusCode
	{
		JSONObject reportCriteria = new JSONObject();
		ComplianceCriteriaHandler criteriaHandler = ComplianceCriteriaHandler.getInstance();
		if (!forceFetchFromProduct)
		{
			reportCriteria = criteriaHandler.getReportCriteria(requestJSON);
		}
		else
		{
			reportCriteria = criteriaHandler.getReportCriteriaFromProduct(requestJSON, productID);
		}
		return reportCriteria;
	}

	/**
	 * Lists the reports reachable under the criteria, each as a JSON object with IDs and names
	 * and, when a graph row exists, its colour, type and axis columns. Returns null when no report
	 * rows match or the read fails. The locale argument is not read.
	 */
	public static JSONArray getReportList(Criteria criteria, Locale locale)
	{
		SelectQueryImpl selectQuery = getSelectQueryWithAllTables();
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

				// org.json's put with a null value removes the key, so a report without
				// PRODUCT_REPORT_NAME, or a graph row with null columns, simply lacks those keys.
				String productReportName = (String) reportDetailsRow.get("PRODUCT_REPORT_NAME");

				reportObject.put("PRODUCT_REPORT_NAME", productReportName);

				// The graph row is looked up in the same DataObject by REPORT_ID rather than
				// queried again; the left join in the builder means it can be absent.
				Row reportGraphRow = dataObject.getRow("ComplianceReportGraphDetails",
						new Criteria(Column.getColumn("ComplianceReportGraphDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));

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
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Runs the full inner-join chain with all columns and the caller's criteria. The result is
	 * null when the read throws, so callers must handle null as well as an empty DataObject.
	 */
	public static DataObject getReportDO(Criteria criteria)
	{

		SelectQueryImpl selectQuery = getSelectQueryWithAllTables();

		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		selectQuery.setCriteria(criteria);
		DataObject dataObject = null;

		try
		{
			dataObject = CommonUtil.getPersistence().get(selectQuery);
		}
		catch (DataAccessException e)
		{
			e.printStackTrace();
		}
		return dataObject;
	}

	/**
	 * Returns product IDs of the report groups matching the criteria: every distinct one when
	 * getAllProductIds is set, otherwise only the one from the first group row. A null criteria or
	 * a failed read gives an empty list, never null.
	 */
	public static ArrayList<Long> getProductId(Criteria criteria, boolean getAllProductIds)
	{
		ArrayList<Long> productIdList = new ArrayList<Long>();

		if (criteria != null)
		{

			// Inner joins through reports mean that a report group without any report rows never
			// contributes a product ID.
			SelectQueryImpl selectQuery = getSelectQueryWithAllTables();
			selectQuery.addSelectColumn(Column.getColumn("ComplianceReportGroup", "*"));
			selectQuery.setCriteria(criteria);

			try
			{

				DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
				if (dataObject != null && dataObject.containsTable("ComplianceReportGroup"))
				{
					if (getAllProductIds)
					{

						Iterator<Row> complianceReportGroupRows = dataObject.getRows("ComplianceReportGroup");

						while (complianceReportGroupRows.hasNext())
						{
							Row complianceReportGroupRow = complianceReportGroupRows.next();
							Long productId = (Long) complianceReportGroupRow.get("PRODUCT_ID");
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
				e.printStackTrace();
			}
		}
		return productIdList;
	}

	/**
	 * Returns [{TAB_ID, TAB_NAME}, ...] for the tabs linked to the layout through ADSLayoutLHS. A
	 * null or zero layoutId returns an empty array without querying. Because the all-tables
	 * builder uses inner joins down to report details, only tabs that lead to at least one report
	 * are listed.
	 */
	public static JSONArray getTabsDetails(Long layoutId)
	{
		JSONArray tabArray = new JSONArray();
		if (layoutId == null || layoutId == 0)
		{
			return tabArray;
		}
		SelectQueryImpl selectQuery = getSelectQueryWithAllTables();

		selectQuery.addJoin(new Join(Table.getTable("ADSLayoutTabs"), Table.getTable("ADSLayoutLHS"),
				new String[] { "TAB_ID"}, new String[] { "TAB_ID"}, Join.INNER_JOIN));
		selectQuery.addSelectColumn(Column.getColumn("ADSLayoutTabs", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ADSLayoutLHS", "*"));

		// The filter is on ADSLayoutLHS.LAYOUT_ID, not on ADSLayout, so the tabs come from the
		// layout's LHS mapping.
		Criteria criteria = new Criteria(Column.getColumn("ADSLayoutLHS", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);

		// Requests removal of the builder's container-priority sort and adds the LHS priority
		// sort, so tabs are meant to follow their LHS order.
		selectQuery.removeSortColumn((new SortColumn(Column.getColumn("ADSTabVsContainer", "PRIORITY_ID"), true)));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSLayoutLHS", "PRIORITY_ID"), true));
		selectQuery.setCriteria(criteria);

		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

			if (dataObject != null && dataObject.containsTable("ADSLayoutTabs"))
			{
				Iterator<Row> tabIterator = dataObject.getRows("ADSLayoutTabs");
				while (tabIterator.hasNext())
				{
					Row tabRow = tabIterator.next();
					JSONObject tabJSON = new JSONObject();
					tabJSON.put("TAB_ID", tabRow.get("TAB_ID"));
					tabJSON.put("TAB_NAME", tabRow.get("TAB_NAME"));
					tabArray.put(tabJSON);
				}

			}
		}
		catch (DataAccessException ex)
		{
			ex.printStackTrace();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return tabArray;
	}

	/**
	 * Shared base query: layout to tab to container to component to report group to report
	 * details, all inner joins, so a row exists only when the whole chain down to a report exists.
	 * It adds no select columns, so each caller must add its own before running it.
	 */
	private static SelectQueryImpl getSelectQueryWithAllTables()
	{
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
		selectQuery.addJoin(new Join("ADSLayout", "ADSLayoutTabs", new String[] { "LAYOUT_ID"},
				new String[] { "LAYOUT_ID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("ADSLayoutTabs", "ADSTabVsContainer", new String[] { "TAB_ID"},
				new String[] { "TAB_ID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("ADSTabVsContainer", "ADSContainerVsComponent",
				new String[] { "CONTAINER_ID"}, new String[] { "CONTAINER_ID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("ADSContainerVsComponent", "ADSModuleVsComponent",
				new String[] { "COMPONENT_ID"}, new String[] { "COMPONENT_ID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("ADSModuleVsComponent", "ComplianceReportGroup",
				new String[] { "COMPONENT_ID"}, new String[] { "COMPONENT_ID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("ComplianceReportGroup", "ComplianceReportDetails",
				new String[] { "COMPONENT_ID"}, new String[] { "COMPONENT_ID"}, Join.INNER_JOIN));
		// Graph details are optional for a report
		selectQuery.addJoin(new Join("ComplianceReportDetails", "ComplianceReportGraphDetails",
				new String[] { "REPORT_ID"}, new String[] { "REPORT_ID"}, Join.LEFT_JOIN));
		// Default order is by container priority within the tab; getTabsDetails swaps this for LHS
		// priority.
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSTabVsContainer", "PRIORITY_ID"), true));
		return selectQuery;

	}

	/**
	 * Wide query used to resolve criteria: every join is a left join from ADSLayout, so a layout
	 * row is returned even when it has no tabs, containers, report groups or extra criteria
	 * fields. All columns are selected, so callers only add criteria.
	 */
	public static SelectQueryImpl getSelectQueryWithCriteriaTables()
	{
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
		String[] layoutArray = new String[] { "LAYOUT_ID"};
		String[] layoutGroupArray = new String[] { "LAYOUT_GROUP_ID"};
		String[] componentArray = new String[] { "COMPONENT_ID"};
		// These arrays are reused for both sides of each join, which works because joined tables
		// share the same column names.
		String[] criteriaComponentArray = new String[] { "CRITERIA_COMPONENT_ID"};

		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		selectQuery.addJoin(new Join("ADSLayout", "ADSLayoutGroup", layoutGroupArray, layoutGroupArray, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSLayout", "CompliancePolicy", layoutArray, layoutArray, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSLayout", "ADSLayoutContainers", layoutArray, layoutArray, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSLayout", "ADSLayoutTabs", layoutArray, layoutArray, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSLayoutTabs", "ADSLayoutLHS", new String[] { "TAB_ID"},
				new String[] { "TAB_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSLayoutTabs", "ADSTabVsContainer", new String[] { "TAB_ID"},
				new String[] { "TAB_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSTabVsContainer", "ADSContainerVsComponent",
				new String[] { "CONTAINER_ID"}, new String[] { "CONTAINER_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSLayoutTabs", "ComplianceCategoryCriteria", new String[] { "TAB_ID"},
				new String[] { "TAB_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSContainerVsComponent", "ADSModuleVsComponent", componentArray,
				componentArray, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSModuleVsComponent", "ComplianceReportGroup", componentArray, componentArray,
				Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ComplianceReportGroup", "ComplianceReportDetails", componentArray, componentArray,
				Join.LEFT_JOIN));
		// ComplianceReportGroupCriteria hangs directly off the layout, while the additional
		// criteria components hang off each report group.
		selectQuery.addJoin(new Join("ADSLayout", "ComplianceReportGroupCriteria", layoutArray, layoutArray, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ComplianceReportGroup", "ComplianceReportGroupVsCriteriaComponent", componentArray,
				componentArray, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ComplianceReportGroupVsCriteriaComponent", "ComplianceAdditionalCriteriaComponent", criteriaComponentArray,
				criteriaComponentArray, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ComplianceAdditionalCriteriaComponent", "ComplianceAdditionalCriteriaFields", criteriaComponentArray,
				criteriaComponentArray, Join.LEFT_JOIN));

		// Sort order is LHS tab priority, then container priority, then the ORDER of criteria
		// components and of their fields, so fields come back in display order.
		selectQuery.addSortColumn((new SortColumn(Column.getColumn("ADSLayoutLHS", "PRIORITY_ID"), true)));
		selectQuery.addSortColumn((new SortColumn(Column.getColumn("ADSTabVsContainer", "PRIORITY_ID"), true)));
		selectQuery.addSortColumn((new SortColumn(Column.getColumn("ComplianceReportGroupVsCriteriaComponent", "ORDER"), true)));
		selectQuery.addSortColumn((new SortColumn(Column.getColumn("ComplianceAdditionalCriteriaFields", "ORDER"), true)));

		return selectQuery;

	}

	/**
	 * Lifts DATE and REPORT_CRITERIA out of the nested criteria object to the top level of the
	 * request, changing the passed object in place. When criteria has no DATE object, org.json's
	 * put with null removes any existing top-level DATE.
	 */
	public static void preProcessJSONForDataRequest(JSONObject requestJSON) throws JSONException
	{
		if (requestJSON.has("criteria"))
		{
			JSONObject criteriaJSON = requestJSON.optJSONObject("criteria");
			JSONObject dateJSON = criteriaJSON.optJSONObject("DATE");
			requestJSON.put("DATE", dateJSON);
			if (criteriaJSON.has("REPORT_CRITERIA"))
			{
				JSONObject reportCriteriaJSON = criteriaJSON.optJSONObject("REPORT_CRITERIA");
				requestJSON.put("REPORT_CRITERIA", reportCriteriaJSON);
			}
		}
	}

	/**
	 * Filters every product that owns a report group down to those that are running and whose
	 * version is supported, keeping the original order. The && short-circuits, so the REST probe
	 * in isProductVersionSupported runs only for running products.
	 */
	public static ArrayList<Long> getRunningProductIdsOfAllReports() throws BaseStatusCode
	{
		ArrayList<Long> productIdsList = getProductIdListOfAllReports();
		ArrayList<Long> runningProductsList = new ArrayList<>();
		if (productIdsList != null && productIdsList.size() > 0)
		{
			for (int i = 0; i < productIdsList.size(); i++)
			{
				Long productId = productIdsList.get(i);
				if (isProductRunning(productId) && isProductVersionSupported(productId))
				{
					runningProductsList.add(productId);
				}
			}
		}
		return runningProductsList;
	}

	/**
	 * True only when the product status response carries ERROR_CODE equal to "00000000". A null
	 * response, a response without ERROR_CODE, any other code, or any exception all give false.
	 */
	public static boolean isProductRunning(Long productId)
	{
		try
		{
			JSONObject responseJSONObject = JumpToHandler.getProductStatus(CommonUtil.getProductName(productId.toString()));

			if (responseJSONObject != null && responseJSONObject.has("ERROR_CODE"))
			{
				String errorCode = responseJSONObject.getString("ERROR_CODE");
				if (!"00000000".equals(errorCode))
				{
					return false;
				}
				return true;
			}
		}
		catch (Exception ex)
		{

		}
		return false;
	}

	/**
	 * Collects the distinct PRODUCT_ID values over all report groups through a raw connection. Any
	 * failure, including connection errors, is rethrown as status code 7429.
	 */
	public static ArrayList<Long> getProductIdListOfAllReports() throws BaseStatusCode
	{
		ArrayList<Long> productList = new ArrayList<>();
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ComplianceReportGroup"));

		selectQuery.addSelectColumn(Column.getColumn("ComplianceReportGroup", "PRODUCT_ID").distinct());
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		// try-with-resources closes the DataSet before the connection, and both are closed even
		// when the loop throws.
		try (Connection conn = relationalAPI.getConnection())
		{
			try (DataSet ds = relationalAPI.executeQuery(selectQuery, conn))
			{
				while (ds.next())
				{
					Long productId = ds.getAsLong("PRODUCT_ID");
					// The contains check keeps the list free of duplicates even if the query
					// returns a product ID more than once.
					if (!productList.contains(productId))
					{
						productList.add(productId);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
		return productList;
	}

	/**
	 * Maps each product ID that owns report groups to the set of its CRITERIA_NAME values. For
	 * example, rows (5, "A"), (5, "B") and (7, "A") give {5: {A, B}, 7: {A}}. It does not check
	 * whether the products are running, and failures are rethrown as status code 7429.
	 */
	public static HashMap<Long, HashSet<String>> getRunningProductIdsWithCriteriaName() throws BaseStatusCode
	{
		HashMap<Long, HashSet<String>> productMap = new HashMap<>();
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ComplianceReportGroup"));

		selectQuery.addSelectColumn(Column.getColumn("ComplianceReportGroup", "PRODUCT_ID").distinct());
		selectQuery.addSelectColumn(Column.getColumn("ComplianceReportGroup", "CRITERIA_NAME"));
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		try (Connection conn = relationalAPI.getConnection())
		{
			try (DataSet ds = relationalAPI.executeQuery(selectQuery, conn))
			{
				while (ds.next())
				{
					Long productId = ds.getAsLong("PRODUCT_ID");
					String criteriaName = ds.getAsString("CRITERIA_NAME");
					// The first row for a product creates its set, and later rows add to it;
					// because it is a set, a repeated name is kept only once.
					if (productMap.containsKey(productId))
					{
						productMap.get(productId).add(criteriaName);
					}
					else
					{
						HashSet<String> criteriaNamesSet = new HashSet<>();
						criteriaNamesSet.add(criteriaName);
						productMap.put(productId, criteriaNamesSet);
					}

				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
		return productMap;
	}

	/**
	 * Returns the set of product IDs of report groups matching the criteria through the all-tables
	 * chain, so only groups that have reports count. A failed read returns whatever was collected,
	 * usually an empty set.
	 */
	public static HashSet<Long> productsUnderATab(Criteria criteria)
	{
		HashSet<Long> productIdsSet = new HashSet<>();

		SelectQuery selectQuery = getSelectQueryWithAllTables();
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));

		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (dataObject != null && dataObject.containsTable("ComplianceReportGroup"))
			{
				Iterator<Row> reportGroupRowsIterator = dataObject.getRows("ComplianceReportGroup");
				while (reportGroupRowsIterator.hasNext())
				{
					Row reportGroupRow = reportGroupRowsIterator.next();
					Long productId = (Long) reportGroupRow.get("PRODUCT_ID");

					productIdsSet.add(productId);
				}

			}
		}
		catch (DataAccessException e)
		{
			e.printStackTrace();
		}
		return productIdsSet;
	}

	/**
	 * Resolves a localized message with its parameters. When the bundle lookup fails for any
	 * reason, the key itself is returned, so callers always get a non-null string for a non-null
	 * key.
	 */
	public static String getMessage(Locale locale, String key, String... params)
	{
		String value;
		try
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle(locale);
			value = rb.handleGetObject(key, params);

		}
		catch (Exception e)
		{
			// return same key
			value = key;
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Decides whether a product's version supports the compliance data call by making a real
	 * GET_COMPLIANCE_DATA request as the "admin" login. The product is unsupported only when the
	 * response text contains "00000006", the response has no JSON, or an exception message
	 * contains that code. Any other exception counts as supported. For example, a call failing
	 * with the message "timeout" returns true and caches the product.
	 */
	public static boolean isProductVersionSupported(Long productId)
	{
		boolean isSupported = false;
		if (supportedProducts.contains(productId))
		{
			isSupported = true;
		}
		else
		{
			try
			{
				String loginName = "admin";
				// Defaults to the empty string when no "admin" login row is found, and that value
				// is then compared with the application domain below.
				String domainName = "";
				Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL);
				DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", criteria);
				if (dataObject != null && dataObject.containsTable("AaaLogin"))
				{
					Row loginRow = dataObject.getRow("AaaLogin");
					domainName = (String) loginRow.get("DOMAINNAME");
				}
				Properties restApiProperties = new Properties();
				restApiProperties.put("userName", loginName);
				restApiProperties.put("domainName", domainName);
				// isProductUser tells the product whether the admin login belongs to the
				// application's own domain, sent as the string "true" or "false".
				restApiProperties.put("isProductUser", (domainName.equals(CommonUtil.getApplicationDomainName()) ? "true" : "false"));
				RestAPI restAPI = new RestAPI();
				restAPI.execute(productId, "GET_COMPLIANCE_DATA", restApiProperties);
				String responseText = restAPI.getResponseText();
				if (responseText != null && !responseText.contains("00000006") && restAPI.getResponseJSON() != null)
				{
					isSupported = true;
				}

			}
			catch (Exception e)
			{
				// A null message cannot show the unsupported code, so it is treated as supported.
				String message = e.getMessage();
				if (message == null || !message.contains("00000006"))
				{
					isSupported = true;
				}
			}
			// Only positive results go into the cache, so a later unsupported answer can never
			// override an earlier supported one.
			if (isSupported)
			{
				supportedProducts.add(productId);
			}
		}
		return isSupported;
	}

	/**
	 * Calls GET_COMPLIANCE_DATA with no user properties and returns false only when the response
	 * ERROR_CODE is one of "00000004", "00000008" or "00000013". Any other response, a missing
	 * code, or an exception leaves the default true.
	 */
	public static boolean isUserAvailableInProduct(Long productId)
	{
		boolean response = true;
		try
		{
			RestAPI restAPI = new RestAPI();
			restAPI.execute(productId, "GET_COMPLIANCE_DATA", new Properties());
			JSONObject responseJSON = restAPI.getResponseJSON();

			if (responseJSON != null && responseJSON.has("ERROR_CODE"))
			{
				String errorCode = responseJSON.getString("ERROR_CODE");
				if (errorCode.equals("00000004") || errorCode.equals("00000008") || errorCode.equals("00000013"))
				{
					response = false;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * True when the group already has a layout with exactly this name, counting ADSLayout rows
	 * that match both name and group.
	 */
	public static boolean isComplianceExists(String complianceName, Long groupId)
	{
		Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), complianceName, QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("ADSLayout", "LAYOUT_GROUP_ID"), groupId, QueryConstants.EQUAL);
		return DBUtil.getCount("ADSLayout", criteria) > 0;
	}

	/**
	 * Re-enables report groups that were disabled locally once their product reports them enabled
	 * again. The steps run in order: collect disabled groups of running products, record each
	 * group's tab and container names, ask each product which groups to enable, set IS_ENABLED,
	 * then link the matching containers into predefined layouts. DataAccessException and
	 * JSONException are printed and end the run, while a failed REST call for one product is
	 * skipped and the others go on.
	 */
	public static void enableReportGroupsFromProduct() throws BaseStatusCode
	{
		// Tables loaded together for the disabled groups: the groups themselves, their components,
		// their tab mapping and tab names, and their reports.
		ArrayList<String> tableList = new ArrayList<String>();
		tableList.add("ADSModuleVsComponent");
		tableList.add("ComplianceReportGroup");
		tableList.add("ComplianceReportGroupVsTab");
		tableList.add("ComplianceTabs");
		tableList.add("ComplianceReportDetails");

		// Tables loaded for predefined layouts, used to find the containers and tabs that new
		// tab-to-container rows must link.
		ArrayList<String> predefinedTableList = new ArrayList<String>();
		predefinedTableList.add("ADSLayout");
		predefinedTableList.add("CompliancePolicy");
		predefinedTableList.add("ADSLayoutTabs");
		predefinedTableList.add("ADSLayoutContainers");
		predefinedTableList.add("ADSContainerVsComponent");

		// Per product, a JSON object mapping component ID strings to report name arrays. Per
		// component, the tab and container names used to find the same container in predefined
		// layouts.
		HashMap<Long, JSONObject> productIdVsDisabledReportMap = new HashMap<Long, JSONObject>();
		HashMap<Long, JSONObject> componentIdVsTabNameMap = new HashMap<Long, JSONObject>();

		try
		{
			// Only products that are running and supported are considered; groups of other
			// products stay disabled.
			ArrayList<Long> runningProductList = getRunningProductIdsOfAllReports();

			Criteria criteria = new Criteria(Column.getColumn("ComplianceReportGroup", "IS_ENABLED"), false, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("ComplianceReportGroup", "PRODUCT_ID"), runningProductList.toArray(),
					QueryConstants.IN);
			DataObject dataObject = CommonUtil.getPersistence().get(tableList, criteria);
			if (dataObject != null && !dataObject.isEmpty())
			{
				Iterator<Row> reportGroupRows = dataObject.getRows("ComplianceReportGroup");
				while (reportGroupRows.hasNext())
				{
					Row reportGroupRow = reportGroupRows.next();
					Long productId = (Long) reportGroupRow.get("PRODUCT_ID");

					JSONObject reportGroupsObject = null;
					// An entry is created for each product with a disabled group, even when none
					// of its groups has reports, so every such product is still asked below.
					if (productIdVsDisabledReportMap.containsKey(productId))
					{
						reportGroupsObject = productIdVsDisabledReportMap.get(productId);
					}
					else
					{
						reportGroupsObject = new JSONObject();
						productIdVsDisabledReportMap.put(productId, reportGroupsObject);
					}

					Long componentId = (Long) reportGroupRow.get("COMPONENT_ID");

					// Tab and container names are recorded only when both the tab row and the
					// component row exist. Components without them are enabled later, but no
					// container link is added for them.
					Criteria reportGroupTabCriteria = new Criteria(Column.getColumn("ComplianceReportGroupVsTab", "COMPONENT_ID"),
							componentId, QueryConstants.EQUAL);
					Row complianceReportGroupVsTabRow = dataObject.getRow("ComplianceReportGroupVsTab", reportGroupTabCriteria);
					if (complianceReportGroupVsTabRow != null)
					{
						Long tabId = (Long) complianceReportGroupVsTabRow.get("TAB_ID");
						Criteria complianceTabCriteria = new Criteria(Column.getColumn("ComplianceTabs", "TAB_ID"), tabId,
								QueryConstants.EQUAL);
						Row complianceTabRow = dataObject.getRow("ComplianceTabs", complianceTabCriteria);
						Criteria adsModuleVsComponentCriteria = new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"),
								componentId, QueryConstants.EQUAL);
						Row adsModuleComponentRow = dataObject.getRow("ADSModuleVsComponent", adsModuleVsComponentCriteria);
						if (complianceTabRow != null && adsModuleComponentRow != null)
						{
							String tabName = (String) complianceTabRow.get("TAB_NAME");
							String componentName = (String) adsModuleComponentRow.get("COMPONENT_NAME");
							JSONObject tabDataJSON = new JSONObject();
							tabDataJSON.put("TAB_NAME", tabName);
							tabDataJSON.put("CONTAINER_NAME", componentName);

							componentIdVsTabNameMap.put(componentId, tabDataJSON);
						}
					}

					Criteria reportCriteria = new Criteria(Column.getColumn("ComplianceReportDetails", "COMPONENT_ID"), componentId,
							QueryConstants.EQUAL);

					JSONArray reportArray = new JSONArray();
					Iterator<Row> reportRows = dataObject.getRows("ComplianceReportDetails", reportCriteria);
					while (reportRows.hasNext())
					{
						Row reportRow = reportRows.next();
						reportArray.put(reportRow.get("PRODUCT_REPORT_NAME"));
					}

					// Groups with no reports are not put in the request, because the product is
					// asked by report name.
					if (reportArray.length() > 0)
					{
						reportGroupsObject.put(componentId.toString(), reportArray);
					}
				}

				if (productIdVsDisabledReportMap.size() > 0)
				{
					Set<Long> productIdsSet = productIdVsDisabledReportMap.keySet();
					// One DataObject collects the new tab-to-container rows for all products and
					// is written once after the loop.
					DataObject newDataObjectForPredefinedCompliance = CommonUtil.getPersistence().constructDataObject();
					for (Long productId : productIdsSet)
					{
						JSONObject reportList = productIdVsDisabledReportMap.get(productId);
						JSONObject requestJSON = new JSONObject();
						RestAPI restAPI = new RestAPI();
						Properties params = new Properties();
						requestJSON.put("GET_ENABLED_REPORTS", true);
						requestJSON.put("REPORT_LIST", reportList);
						// The request is sent URL-encoded in the "request" parameter, for example
						// {"GET_ENABLED_REPORTS":true,"REPORT_LIST":{"101":["rptA"]}}.
						params.put("request", URLEncoder.encode(requestJSON.toString()));
						try
						{
							restAPI.execute(productId, "GET_COMPLIANCE_DATA", params);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						// When the call failed, getResponseJSON decides whether a response is
						// used, so a product that did not answer is skipped.
						if (restAPI != null && restAPI.getResponseJSON() != null)
						{
							JSONObject restAPIResponse = restAPI.getResponseJSON();

							JSONArray enabledReportGroupList = restAPIResponse.optJSONArray("REPORT_LIST");
							if (enabledReportGroupList != null && enabledReportGroupList.length() > 0)
							{
								ArrayList<Long> componentIdList = new ArrayList<Long>();
								for (int i = 0; i < enabledReportGroupList.length(); i++)
								{
									// Each returned entry must parse as a long component ID; a
									// non-numeric entry throws NumberFormatException, which
									// neither catch below handles, so it leaves the method.
									componentIdList.add(Long.parseLong(enabledReportGroupList.get(i).toString()));
								}

								// Enables the groups by component ID only, so every returned ID is
								// enabled, whichever product's request listed it.
								Criteria reportGroupCriteria = new Criteria(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"),
										componentIdList.toArray(), QueryConstants.IN);
								UpdateQueryImpl updateQuery = new UpdateQueryImpl("ComplianceReportGroup");
								updateQuery.setCriteria(reportGroupCriteria);
								updateQuery.setUpdateColumn("IS_ENABLED", true);
								CommonUtil.getPersistence().update(updateQuery);

								// Predefined layouts whose containers hold any of the enabled
								// components, loaded with their tabs and containers.
								Criteria criteriaForPredefinedCompliance = new Criteria(Column.getColumn("CompliancePolicy", "IS_PREDEFINED"),
										true, QueryConstants.EQUAL);
								criteriaForPredefinedCompliance = criteriaForPredefinedCompliance.and(
										Column.getColumn("ADSContainerVsComponent", "COMPONENT_ID"), componentIdList.toArray(),
										QueryConstants.IN);

								DataObject predefinedDataObject = CommonUtil.getPersistence().get(predefinedTableList, criteriaForPredefinedCompliance);
								if (predefinedDataObject != null && !predefinedDataObject.isEmpty())
								{
									for (Long componentId : componentIdList)
									{
										// Components without recorded tab and container names are
										// skipped here.
										JSONObject componentTabJSON = componentIdVsTabNameMap.get(componentId);
										if (componentTabJSON != null)
										{
											String containerName = componentTabJSON.getString("CONTAINER_NAME");
											String tabName = componentTabJSON.getString("TAB_NAME");

											// Containers are matched by name, then the tab is
											// matched by name within that container's layout. A
											// container whose layout has no tab of that name gets
											// no link.
											Criteria containerCriteria = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_NAME"),
													containerName, QueryConstants.EQUAL);

											Iterator<Row> containerRows = predefinedDataObject.getRows("ADSLayoutContainers", containerCriteria);
											while (containerRows.hasNext())
											{
												Row containerRow = containerRows.next();
												Long layoutId = (Long) containerRow.get("LAYOUT_ID");
												Long containerId = (Long) containerRow.get("CONTAINER_ID");

												Criteria tabCriteria = new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"),
														layoutId, QueryConstants.EQUAL);
												tabCriteria = tabCriteria.and(
														Column.getColumn("ADSLayoutTabs", "TAB_NAME"),
														tabName,
														QueryConstants.EQUAL);

												Row layoutTabRow = predefinedDataObject.getRow("ADSLayoutTabs", tabCriteria);
												if (layoutTabRow != null)
												{
													Long tabId = (Long) layoutTabRow.get("TAB_ID");
													Row newTabVsContainerRow = new Row("ADSTabVsContainer");
													newTabVsContainerRow.set("TAB_ID", tabId);
													newTabVsContainerRow.set("CONTAINER_ID", containerId);
													// PRIORITY_ID is set to the container ID, so newly
													// linked containers sort by their ID.
													newTabVsContainerRow.set("PRIORITY_ID", containerId);
													newDataObjectForPredefinedCompliance.addRow(newTabVsContainerRow);
												}
											}
										}
									}
								}

							}
						}
					}

					// All added rows are written in a single update call, and only when at least
					// one row was added for any product.
					if (!newDataObjectForPredefinedCompliance.isEmpty())
					{
						CommonUtil.getPersistence().update(newDataObjectForPredefinedCompliance);
					}
				}
			}
		}
		catch (DataAccessException dae)
		{
			dae.printStackTrace();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * True only when the request carries LAYOUT_ID and an ADSLayout row with that ID belongs to
	 * userId. A missing key, no matching row, or any error gives false.
	 */
	public static boolean isUserAccessAllowed(Long userId, JSONObject reqJSON)
	{
		boolean isActionAllowedCompliance = false;
		try
		{
			if (reqJSON.has("LAYOUT_ID"))
			{
				Long layoutId = reqJSON.getLong("LAYOUT_ID");
				Criteria checkActionCriteria = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, QueryConstants.EQUAL);
				checkActionCriteria = checkActionCriteria.and(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId,
						QueryConstants.EQUAL);
				Long count = DBUtil.getCount("ADSLayout", checkActionCriteria);
				if (count > 0)
				{
					isActionAllowedCompliance = true;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return isActionAllowedCompliance;
	}
}
