/*
 * Reads and stores report criteria JSON for a compliance layout, either tab based
 * (ComplianceCategoryCriteria rows keyed by layout and tab) or component based
 * (ComplianceReportGroupCriteria rows keyed by layout and component). A request may carry a
 * containerId instead of a layout and tab. In that case addContainerRelatedData resolves it and
 * writes LAYOUT_ID and TAB_ID back into the request before the readers build their filters.
 * getCriteriaObjectFromRequest supplies the layout-plus-component or layout-plus-report filter
 * that both readers use. getAdditionalCriteria and getReportCriteriaFromProduct forward the
 * URL-encoded request to a product through RestAPI with the GET_COMPLIANCE_DATA action.
 */
package com.calvodex.ads.fw.compliance.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.compliance.util.ComplianceUtils;
import com.calvodex.ads.fw.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceCriteriaHandler {

	/**
	 * Created lazily by the synchronized getInstance, so concurrent first calls still produce a
	 * single shared handler.
	 */
	private static ComplianceCriteriaHandler instance = null;

	/**
	 * Package-private, so code outside this package can reach the handler only through
	 * getInstance.
	 */
	ComplianceCriteriaHandler() {

	}

	public static synchronized ComplianceCriteriaHandler getInstance() {
		if (instance == null) {
			instance = new ComplianceCriteriaHandler();
		}
		return instance;
	}

	/**
	 * Returns false when LAYOUT_ID or REPORT_CRITERIA is missing, the layout is 0, the criteria is
	 * "{}", or a JSON or database error occurs. TAB_ID takes precedence over the lower-case
	 * componentId key.
	 */
	public boolean setReportCriteria(JSONObject reqJSON) {
		boolean status = false;
		if (reqJSON.has("LAYOUT_ID") && reqJSON.has("REPORT_CRITERIA")) {
			try {
				Long layoutId = reqJSON.getLong("LAYOUT_ID");
				// getJSONObject throws JSONException when REPORT_CRITERIA is not an object, and
				// the catch below turns that into a false result.
				String reportCriteria = reqJSON.getJSONObject("REPORT_CRITERIA").toString();

				// Skipping "{}" keeps an empty selection from overwriting stored criteria.
				if (layoutId != null && layoutId != 0 && reportCriteria != null && !"{}".equals(reportCriteria)) {

					// Tab Based View

					if (reqJSON.has("TAB_ID")) {
						Long tabId = reqJSON.getLong("TAB_ID");
						updateReportCriteriaInDB(layoutId, "ComplianceCategoryCriteria", "TAB_ID", tabId,
								reportCriteria);
					}

					// Component Based View

					else if (reqJSON.has("componentId")) {
						Long componentId = reqJSON.getLong("componentId");
						updateReportCriteriaInDB(layoutId, "ComplianceReportGroupCriteria", "COMPONENT_ID",
								componentId, reportCriteria);
					}
					// Set whenever layout and criteria are valid, even if the request has neither
					// TAB_ID nor componentId and nothing was written.
					status = true;
				}
			} catch (JSONException | DataAccessException ex) {
				ex.printStackTrace();
			}
		}
		return status;
	}

	/**
	 * Returns the stored criteria for a layout view, possibly combined with component-level group
	 * criteria. Returns an empty object when nothing matches or any JSON or database error is
	 * caught.
	 */
	public JSONObject getReportCriteria(JSONObject reqJSON) {
		JSONObject criteriaJSON = new JSONObject();
		Criteria criteria = null;
		try {
			// This must run first, because it may overwrite LAYOUT_ID and TAB_ID from containerId.
			// A missing LAYOUT_ID makes the getLong below throw, which yields the empty result.
			addContainerRelatedData(reqJSON);
			Long layoutId = reqJSON.getLong("LAYOUT_ID");
			if (layoutId != null && layoutId != 0) {
				// The component or report filter is tried first, and the layout-plus-tab filter on
				// ComplianceCategoryCriteria is used only when that returns null.
				criteria = getCriteriaObjectFromRequest(reqJSON, layoutId);
				if (reqJSON.has("TAB_ID") && criteria == null) {
					Long tabId = reqJSON.getLong("TAB_ID");
					if (tabId != null && tabId != 0) {
						criteria = new Criteria(Column.getColumn("ComplianceCategoryCriteria", "LAYOUT_ID"), layoutId,
								QueryConstants.EQUAL);
						criteria = criteria.and(new Criteria(Column.getColumn("ComplianceCategoryCriteria", "TAB_ID"),
								tabId, QueryConstants.EQUAL));
					}
				}

				if (criteria != null) { // Check whether the View is Component Based View or Tab Based View.
					// The shared query from ComplianceUtils spans the criteria tables, so one
					// fetch returns category, report group and group-criteria rows together.
					SelectQuery selectQuery = ComplianceUtils.getSelectQueryWithCriteriaTables();
					selectQuery.setCriteria(criteria);
					DataObject criteriaDO = CommonUtil.getPersistence().get(selectQuery);
					if (criteriaDO != null && criteriaDO.size("ComplianceCategoryCriteria") > 0) {
						// Only the first matching category row is read.
						Row criteriaRow = criteriaDO.getRow("ComplianceCategoryCriteria");
						String reportCriteria = (String) criteriaRow.get("REPORT_CRITERIA");
						if (reportCriteria != null && !"{}".equals(reportCriteria)) {
							JSONObject reportCriteriaFromRequest = reqJSON.optJSONObject("REPORT_CRITERIA");
							// The stored tab-level criteria becomes the base result unless the
							// request carries SELECTED_ELEMENTS and the fetch also returned
							// group-criteria rows.
							if ((reportCriteriaFromRequest != null && !reportCriteriaFromRequest.has("SELECTED_ELEMENTS")) || (reportCriteriaFromRequest == null) || !criteriaDO.containsTable("ComplianceReportGroupCriteria")) {
								criteriaJSON = new JSONObject(reportCriteria);
							}
							Long componentId = null;
							// One fetched report group with no COMPONENT_ID in the request means
							// that group's component is used. Two groups and no COMPONENT_ID leave
							// componentId null, so the component merge below is skipped.
							if (criteriaDO.size("ComplianceReportGroup") == 1 && !reqJSON.has("COMPONENT_ID")) {
								Row complianceReportGroupRow = criteriaDO.getRow("ComplianceReportGroup");
								componentId = (Long) complianceReportGroupRow.get("COMPONENT_ID");
							} else if (reqJSON.has("COMPONENT_ID")) {
								componentId = reqJSON.getLong("COMPONENT_ID");
							}
							if (criteriaDO.size("ComplianceReportGroupCriteria") > 0 && componentId != null && componentId != 0) {
								// Check whether Criteria is for All Users, OUs and Groups or for Particular Users, OUs or Groups Based on Component ID
								Criteria reportGroupRowCriteria = new Criteria(Column.getColumn("ComplianceReportGroupCriteria", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
								Row innerCriteriaRow = criteriaDO.getRow("ComplianceReportGroupCriteria", reportGroupRowCriteria);
								if (innerCriteriaRow != null) {
									JSONObject innerCriteriaJSON = new JSONObject((String) innerCriteriaRow.get("REPORT_CRITERIA"));
									// Each array value in the component criteria keeps only the
									// objects whose GROUP_ID equals a selected id, ignoring case,
									// and non-array values are copied as they are. Example:
									// {"G":[{"GROUP_ID":5},{"GROUP_ID":7}]} with SELECTED_ELEMENTS
									// ["7"] gives {"G":[{"GROUP_ID":7}]}. A GROUP_ID listed twice
									// in the selection is added twice.
									if (reportCriteriaFromRequest != null && reportCriteriaFromRequest.has("SELECTED_ELEMENTS")) {
										JSONArray selectedElements = reportCriteriaFromRequest.getJSONArray("SELECTED_ELEMENTS");
										Iterator keys = innerCriteriaJSON.keys();
										JSONObject additionalCriteria = new JSONObject();
										while (keys.hasNext()) {
											String key = (String) keys.next();
											Object value = innerCriteriaJSON.get(key);
											if (value instanceof JSONArray) {
												JSONArray groupArray = (JSONArray) value;
												JSONArray finalGroupArray = new JSONArray();
												for (int i = 0; i < groupArray.length(); i++) {
													JSONObject groupObject = groupArray.getJSONObject(i);
													if (groupObject.has("GROUP_ID")) {
														String groupId = groupObject.get("GROUP_ID").toString();
														for (int j = 0; j < selectedElements.length(); j++) {
															String selectedElementId = selectedElements.get(j).toString();
															if (selectedElementId.equalsIgnoreCase(groupId)) {
																finalGroupArray.put(groupObject);
															}
														}
													}
												}
												additionalCriteria.put(key, finalGroupArray);
											} else {
												additionalCriteria.put(key, value);
											}
										}
										// The request's own criteria becomes the result, combined
										// through JSONUtil.appendJSON with the filtered values and
										// flagged ADDITIONAL_CRITERIA when the component criteria
										// had any key.
										criteriaJSON = reportCriteriaFromRequest;
										if (additionalCriteria.length() > 0) {
											criteriaJSON = JSONUtil.appendJSON(reportCriteriaFromRequest, additionalCriteria);
											criteriaJSON.put("ADDITIONAL_CRITERIA", true);
										}
									} else {
										// With no selection, the component criteria is appended
										// onto the tab-level criteria taken above.
										criteriaJSON = JSONUtil.appendJSON(criteriaJSON, innerCriteriaJSON);
									}
								}
							}
							// When the steps above left the result empty, for example when the
							// selection came with no matching group row, the stored tab-level
							// criteria is returned instead.
							if (criteriaJSON != null && criteriaJSON.length() == 0) {
								criteriaJSON = new JSONObject(reportCriteria);
							}
						}
					}
				}
			}
		} catch (JSONException | DataAccessException ex) {
			ex.printStackTrace();
		}
		return criteriaJSON;
	}

	/**
	 * The criteria component is identified in one of two ways. It can be found by
	 * CRITERIA_COMPONENT_ID plus COMPONENT_ID, with the product taken from the report group. It
	 * can also be found by ADDITIONAL_CRITERIA.CRITERIA_COMPONENT_NAME, with the product read from
	 * the component row. If neither form is present, an empty JSON is returned without any query.
	 */
	public JSONObject getAdditionalCriteria(JSONObject requestJSONObject)
			throws BaseStatusCode {

		JSONObject responseJSON = new JSONObject();

		try {
			if ((requestJSONObject.has("CRITERIA_COMPONENT_ID") && requestJSONObject.has("COMPONENT_ID"))
					|| (requestJSONObject.has("ADDITIONAL_CRITERIA")
							&& requestJSONObject.getJSONObject("ADDITIONAL_CRITERIA").has("CRITERIA_COMPONENT_NAME"))) {
				Criteria criteriaComponentCriteria = null;

				long productId = 0l;
				if (requestJSONObject.has("CRITERIA_COMPONENT_ID") && requestJSONObject.has("COMPONENT_ID")) {
					Long criteriaComponentId = requestJSONObject.getLong("CRITERIA_COMPONENT_ID");
					Long componentId = requestJSONObject.getLong("COMPONENT_ID");

					Criteria productIdCriteria = new Criteria(
							Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"), componentId,
							QueryConstants.EQUAL);

					// Takes the first product id that ComplianceUtils.getProductId returns for the
					// report group of this component.
					productId = (long) ComplianceUtils.getProductId(productIdCriteria, false).get(0);
					criteriaComponentCriteria = new Criteria(Column
							.getColumn("ComplianceAdditionalCriteriaComponent", "CRITERIA_COMPONENT_ID"),
							criteriaComponentId, QueryConstants.EQUAL);
				} else if (requestJSONObject.has("ADDITIONAL_CRITERIA") && (requestJSONObject
						.getJSONObject("ADDITIONAL_CRITERIA").has("CRITERIA_COMPONENT_NAME"))) {
					String criteriaComponentName = requestJSONObject.getJSONObject("ADDITIONAL_CRITERIA")
							.getString("CRITERIA_COMPONENT_NAME");
					criteriaComponentCriteria = new Criteria(Column
							.getColumn("ComplianceAdditionalCriteriaComponent", "CRITERIA_COMPONENT_NAME"),
							criteriaComponentName, QueryConstants.EQUAL);
				}

				// Only the first matching component row is used. When none matches, the method
				// returns the empty response without calling the product.
				Row criteriaComponentRow = CommonUtil.getPersistence()
						.get("ComplianceAdditionalCriteriaComponent", criteriaComponentCriteria)
						.getRow("ComplianceAdditionalCriteriaComponent");

				if (criteriaComponentRow != null) {
					// When both request forms are present, the id form picks the row, but the
					// product id is still replaced from the row because the name is present.
					if (requestJSONObject.has("ADDITIONAL_CRITERIA") && requestJSONObject.getJSONObject("ADDITIONAL_CRITERIA").has("CRITERIA_COMPONENT_NAME")) {
						productId = (long)criteriaComponentRow.get("PRODUCT_ID");
					}

					String additionRequiredParams = (String) criteriaComponentRow
							.get("ADDITIONAL_REQUEST_PARAMETERS");

					if (additionRequiredParams != null) {
						// ADDITIONAL_REQUEST_PARAMETERS is a comma-separated list of keys the
						// request must contain. For example, "DOMAIN, OU" requires the keys DOMAIN
						// and OU after trimming, and a missing key raises status 7427.
						String[] additionalParams = additionRequiredParams.split(",");
						for (String additionalParameter : additionalParams) {
							if (!requestJSONObject.has(additionalParameter.trim())) {
								throw BaseStatusCode.getBaseStatusCode(7427);
							}
						}
					}

					String componentName = (String) criteriaComponentRow
							.get("CRITERIA_COMPONENT_NAME");
					// The caller's request JSON is modified in place, so it keeps
					// CRITERIA_COMPONENT_NAME and ACTION after this call.
					requestJSONObject.put("CRITERIA_COMPONENT_NAME", componentName);
					requestJSONObject.put("ACTION", "GET_ADDITIONAL_CRITERIA");

					RestAPI restAPI = new RestAPI();
					Properties params = new Properties();
					// The whole request travels as a single "request" parameter, and the
					// one-argument URLEncoder.encode uses the platform default charset.
					params.put("request", URLEncoder.encode(requestJSONObject.toString()));

					try {
						// Any failure of the remote call is reported as status 7428. Database
						// errors map to 7429 and JSON errors to 7427 below.
						restAPI.execute(productId, "GET_COMPLIANCE_DATA", params);
					} catch (Exception e) {
						throw BaseStatusCode.getBaseStatusCode(7428);
					}

					responseJSON = restAPI.getResponseJSON();
				}
			}
		} catch (DataAccessException dae) {
			dae.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7429);
		} catch (JSONException jse) {
			jse.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		return responseJSON;
	}

	/**
	 * Returns the criteria component's field descriptors in ascending ORDER. The array is empty
	 * when CRITERIA_COMPONENT_ID is absent or reads as 0, since optLong gives 0 for a non-numeric
	 * value.
	 */
	public static JSONArray getCriteriaComponentTableFields(JSONObject reqJSON) throws BaseStatusCode {
		JSONArray fieldJSON = new JSONArray();

		if (reqJSON.has("CRITERIA_COMPONENT_ID")) {
			Long criteriaComponentID = reqJSON.optLong("CRITERIA_COMPONENT_ID");
			if (criteriaComponentID != 0) {
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ComplianceAdditionalCriteriaFields"));
				selectQuery.addSelectColumn(Column.getColumn("ComplianceAdditionalCriteriaFields", "*"));

				Criteria viewFieldCriteria = new Criteria(
						Column.getColumn("ComplianceAdditionalCriteriaFields", "CRITERIA_COMPONENT_ID"),
						criteriaComponentID, QueryConstants.EQUAL);
				selectQuery.setCriteria(viewFieldCriteria);
				selectQuery.addSortColumn(new SortColumn(
						Column.getColumn("ComplianceAdditionalCriteriaFields", "ORDER"), true));

				DataObject criteriaFieldDO = null;
				try {
					criteriaFieldDO = CommonUtil.getPersistence().get(selectQuery);

					if (criteriaFieldDO != null && criteriaFieldDO.containsTable("ComplianceAdditionalCriteriaFields")) {

						Iterator<Row> criteriaFieldRows = criteriaFieldDO
								.getRows("ComplianceAdditionalCriteriaFields");
						while (criteriaFieldRows.hasNext()) {
							Row criteriaFieldRow = criteriaFieldRows.next();
							JSONObject criteriaFieldJSONRow = new JSONObject();
							// Each row maps to a JSON object with these five columns, preserving
							// the sort order of the query.
							criteriaFieldJSONRow.put("CRITERIA_FIELD_ID", (Long) criteriaFieldRow.get("CRITERIA_FIELD_ID"));
							criteriaFieldJSONRow.put("FIELD_NAME", (String) criteriaFieldRow.get("FIELD_NAME"));
							criteriaFieldJSONRow.put("DISPLAY_NAME", (String) criteriaFieldRow.get("DISPLAY_NAME"));
							criteriaFieldJSONRow.put("ID_COLUMN", (Boolean) criteriaFieldRow.get("ID_COLUMN"));
							criteriaFieldJSONRow.put("IS_SEARCHABLE", (Boolean) criteriaFieldRow.get("IS_SEARCHABLE"));
							fieldJSON.put(criteriaFieldJSONRow);
						}
					}
				} catch (DataAccessException e) {
					e.printStackTrace();
					throw BaseStatusCode.getBaseStatusCode(7429);
				}
				catch (JSONException e) {
					e.printStackTrace();
					throw BaseStatusCode.getBaseStatusCode(7427);
				}
			}
		}
		return fieldJSON;
	}

	/**
	 * A product that is not integrated or not on a supported version gets only
	 * IS_VERSION_UNSUPPORTED. Otherwise the layout's report group for this product supplies
	 * CRITERIA_NAME, and a running product is asked for its criteria.
	 */
	public JSONObject getReportCriteriaFromProduct(JSONObject requestJSON, Long productID)
			throws BaseStatusCode {
// Gets the report criteria of the given product in the form of JSON.
		JSONObject reportCriteria = new JSONObject();

		if (ComplianceUtils.isProductIntegrated(productID) && ComplianceUtils.isProductVersionSupported(productID)) {

			RestAPI restAPI = new RestAPI();
			Properties params = new Properties();
			try {

				addContainerRelatedData(requestJSON);

				if (requestJSON.has("LAYOUT_ID")) {

					Long layoutId = requestJSON.getLong("LAYOUT_ID");
					Criteria criteria = null;

					// The tab filter is tried before the component or report filter, which is the
					// reverse of the order in getReportCriteria.
					if (requestJSON.has("TAB_ID")) {
						Long tabId = requestJSON.getLong("TAB_ID");
						if (tabId != null && tabId != 0) {
							criteria = new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
							criteria = criteria.and(new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabId, QueryConstants.EQUAL));
						}
					}
					if (criteria == null) {
						criteria = getCriteriaObjectFromRequest(requestJSON, layoutId);
					}
					if (criteria != null) {
						// Restricting the filter to productID makes the CRITERIA_NAME come from
						// this product's report group.
						criteria = criteria.and(new Criteria(Column.getColumn("ComplianceReportGroup", "PRODUCT_ID"), productID, QueryConstants.EQUAL));
						SelectQuery selectQuery = ComplianceUtils.getSelectQueryWithCriteriaTables();
						selectQuery.setCriteria(criteria);
						DataObject criteriaDO = CommonUtil.getPersistence().get(selectQuery);
						if (criteriaDO.containsTable("ComplianceReportGroup")) {
							// Only the first report group row is read.
							Row reportGroupRow = criteriaDO.getRow("ComplianceReportGroup");
							if (reportGroupRow != null) {
								String criteriaName = (String) reportGroupRow.get("CRITERIA_NAME");
								if (criteriaName != null) {
									requestJSON.put("CRITERIA_NAME", criteriaName);
								}
							}
						}
					}
				}
				// A product that is not running gets no remote call, and the result carries only
				// IS_PRODUCT_RUNNING false.
				if (ComplianceUtils.isProductRunning(productID)) {

					requestJSON.put("GET_CRITERIA", true);


					if (requestJSON.has("REST_API_REQUEST_PARAMETERS")) {
						// REST_API_REQUEST_PARAMETERS must hold a java.util.Properties object
						// stored in the JSON for this cast to succeed, and its entries are sent
						// alongside "request".
						params.putAll((Properties)requestJSON.get("REST_API_REQUEST_PARAMETERS"));
					}
					// Encoded after GET_CRITERIA and any CRITERIA_NAME were added, so the product
					// receives both.
					params.put("request", URLEncoder.encode(requestJSON.toString()));
					try{
						// A failed call is only logged here, and the response check below decides
						// what is returned.
						restAPI.execute(productID, "GET_COMPLIANCE_DATA", params);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (restAPI != null && restAPI.getResponseJSON() != null && restAPI.getResponseJSON().has("REPORT_CRITERIA")) {
						reportCriteria = restAPI.getResponseJSON().getJSONObject("REPORT_CRITERIA");
						// Non-empty criteria is also copied into requestJSON, so a caller reusing
						// that object sees it.
						if (reportCriteria.length() != 0) {
							requestJSON.put("REPORT_CRITERIA", reportCriteria);
						}
					}
					else {
						// When the product returns no REPORT_CRITERIA, only the criteria name is
						// returned, or "" when none was found.
						reportCriteria.put("CRITERIA_NAME", requestJSON.optString("CRITERIA_NAME", ""));
					}

				} else {
					reportCriteria.put("IS_PRODUCT_RUNNING" , false);
				}

			} catch (JSONException | DataAccessException jse) {
				jse.printStackTrace();
				// JSON and database errors are both reported as the generic status 65535.
				throw BaseStatusCode.getBaseStatusCode(65535);
			}
		} else {
			try {
				reportCriteria.put("IS_VERSION_UNSUPPORTED", true);
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return reportCriteria;
	}

	/**
	 * Performs an upsert. The query finds the row of updateTableName matching the layout and the
	 * key column. That row's REPORT_CRITERIA is replaced, or a new row is added, and the whole
	 * DataObject is then persisted.
	 */
	private void updateReportCriteriaInDB(Long layoutId, String updateTableName, String updateColumnName,
			Long updateColumnValue, String reportCriteria) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn(updateTableName, "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
		criteria = criteria
				.and(new Criteria(Column.getColumn(updateTableName, updateColumnName), updateColumnValue, QueryConstants.EQUAL));
		SelectQuery selectQuery = ComplianceUtils.getSelectQueryWithCriteriaTables();
		selectQuery.setCriteria(criteria);
		DataObject criteriaDO = CommonUtil.getPersistence().get(selectQuery);
		if (criteriaDO != null
				&& criteriaDO.size(updateTableName) > 0) {
			Row criteriaRow = criteriaDO.getRow(updateTableName);
			criteriaRow.set("REPORT_CRITERIA", reportCriteria);
			criteriaDO.updateRow(criteriaRow);
		} else if (criteriaDO != null) {
			Row criteriaRow = new Row(updateTableName);
			criteriaRow.set("LAYOUT_ID", layoutId);
			criteriaRow.set(updateColumnName, updateColumnValue);
			criteriaRow.set("REPORT_CRITERIA", reportCriteria);
			criteriaDO.addRow(criteriaRow);
		}
		// After either branch the DataObject holds the table, so any matching or newly added row
		// is written back.
		if (criteriaDO != null && criteriaDO.containsTable(updateTableName)) {
			CommonUtil.getPersistence().update(criteriaDO);
		}
	}

	/**
	 * Maps containerId to its layout and tab, optionally narrowed to the given LAYOUT_ID, and
	 * overwrites LAYOUT_ID and TAB_ID in the request. With no containerId or no matching rows, the
	 * request is left unchanged.
	 */
	private void addContainerRelatedData(JSONObject reqJSON) throws JSONException, DataAccessException {
		if (reqJSON.has("containerId")) {
			Long containerId = reqJSON.getLong("containerId");
			Criteria containerCriteria = new Criteria(Column.getColumn("ADSTabVsContainer", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);
			if (reqJSON.has("LAYOUT_ID")) {
				containerCriteria = containerCriteria.and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), reqJSON.getLong("LAYOUT_ID"), QueryConstants.EQUAL));
			}
			DataObject containerDO = ComplianceUtils.getReportDO(containerCriteria);
			if (containerDO != null && containerDO.containsTable("ADSTabVsContainer") && containerDO.containsTable("ADSLayout")) {
				// The first layout and tab rows are taken when the container matches several.
				Row layoutRow = containerDO.getRow("ADSLayout");
				Long layoutId = (Long) layoutRow.get("LAYOUT_ID");
				reqJSON.put("LAYOUT_ID", layoutId);

				Row tabRow = containerDO.getRow("ADSLayoutTabs");
				Long tabId = (Long) tabRow.get("TAB_ID");
				reqJSON.put("TAB_ID", tabId);

			}
		}
	}

	/**
	 * COMPONENT_ID takes precedence over REPORT_ID, and each is combined with the layout. A
	 * missing or zero id returns null, which makes callers fall back to the tab filter or skip the
	 * lookup.
	 */
	private Criteria getCriteriaObjectFromRequest(JSONObject reqJSON, Long layoutId) throws JSONException {
		Criteria criteria = null;
		if (reqJSON.has("COMPONENT_ID")) {
			Long componentId = reqJSON.getLong("COMPONENT_ID");
			if (componentId != null && componentId != 0) {
				criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"), componentId, QueryConstants.EQUAL));
			}
		} else if (reqJSON.has("REPORT_ID")) {
			Long reportId = reqJSON.getLong("REPORT_ID");
			if (reportId != null && reportId != 0) {
				if (criteria != null) {
					criteria = criteria.and(new Criteria(Column.getColumn("ComplianceReportDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));
				} else {
					criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("ComplianceReportDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));
				}
			}
		}
		return criteria;
	}
}
