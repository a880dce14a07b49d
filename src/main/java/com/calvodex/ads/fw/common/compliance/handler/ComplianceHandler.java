/*
 * Serves the compliance screens: it lists compliance policies, builds act, report-group and report
 * trees for one policy, and fetches report data for a product. Policy rows come from persistence,
 * either directly or as a policy DataObject from ComplianceUtils, and are reshaped into org.json
 * structures whose names are turned into text through the locale's resource bundle. Report data is
 * requested through the ComplianceAdapter held in a static field, which is resolved once in the
 * static initializer. Depending on the method, product or request problems become HTML notices,
 * flag objects or BaseStatusCode errors. Most of the later public methods only forward to that
 * same adapter.
 */
package com.calvodex.ads.fw.common.compliance.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.adapter.ComplianceAdapter;
import com.calvodex.ads.fw.common.compliance.reporter.formatter.ComplianceDataFormatter;
import com.calvodex.ads.fw.common.compliance.util.ComplianceReportFieldsUtil;
import com.calvodex.ads.fw.common.compliance.util.ComplianceUtils;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.export.compliance.ComplianceExportData;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.metrack.METrackerAdapter;
import com.calvodex.ads.fw.common.metrack.METrackerUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static members; every call shares the adapter field and the demo-action list below.
 */
public class ComplianceHandler {
	/**
	 * Set once by the static initializer from the COMPLIANCE_IMPL_CLASS implementation, and used
	 * by every delegating method below; it holds null if that lookup threw.
	 */
	private static final ComplianceAdapter COMPLIANCE_ADAPTER;
	private static Logger logger = Logger.getLogger(ComplianceHandler.class.getName());
	/**
	 * Stays null until handleDemoMode first runs in demo mode, then keeps the first list it builds
	 * for the life of the class.
	 */
	private static List<String> RESTRICTED_DEMO_ACTIONS = null;

	
	static {
		// The local variable lets the finally block assign the final field exactly once on every
		// path, including when getImpl throws.
		ComplianceAdapter complianceAdapter = null;
		try {
			complianceAdapter = (ComplianceAdapter) ObjectFactory.getInstance().getImpl("COMPLIANCE_IMPL_CLASS");
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in getting complaince Adapter", e);
		}finally {
			COMPLIANCE_ADAPTER = complianceAdapter;
		}
	}
	
	 /**
	  * Returns one JSON object per CompliancePolicy row, each with its layout name, priority and
	  * owner taken from the joined ADSLayout row. When the flag is set, only rows with IS_ENABLED
	  * set to true are read. Any exception is logged and the array built so far is returned, so
	  * callers may get a partial or empty list but never null.
	  */
	 public static JSONArray getCompliancePolicies(Long userId, boolean onlyEnabledCompliances){//to get customAndPredefinedLayouts
		 JSONArray compliancePolicyDetails = new JSONArray();
		try {
			 SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
			 selectQuery.addJoin(new Join("ADSLayout", "CompliancePolicy", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, 2));
			 // Selecting all columns brings in the rows of both joined tables, so layout rows can
			 // be read later from the same DataObject without a second query.
			 selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			 if (onlyEnabledCompliances) {
				 Criteria criteria = new Criteria(Column.getColumn("CompliancePolicy", "IS_ENABLED"), true, 0);
				 selectQuery.setCriteria(criteria);
			 }
			 SortColumn sortColumn = new SortColumn(Column.getColumn("ADSLayout", "PRIORITY_ID"), true);
			 selectQuery.addSortColumn(sortColumn);
			 DataObject policyDataObject = CommonUtil.getPersistence().get(selectQuery);
			 Iterator policyIterator = policyDataObject.getRows("CompliancePolicy");
			 while (policyIterator.hasNext()) {
				 JSONObject individualPolicyDetail = new JSONObject();
				 Row policyRow = (Row) policyIterator.next();
				 Long layoutID = (Long) policyRow.get("LAYOUT_ID");
				 Long policyID = (Long) policyRow.get("POLICY_ID");
				 // The layout row is picked from the already loaded DataObject by the policy's
				 // LAYOUT_ID.
				 Row layoutRow = policyDataObject.getRow("ADSLayout", new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutID, 0));
				 // Predefined policy names are kept exactly as stored; every other name is
				 // HTML-escaped before it goes into the JSON.
				 String layoutName = ((boolean) policyRow.get("IS_PREDEFINED")) ? (String) layoutRow.get("LAYOUT_NAME") : StringUtil.htmlEscape((String) layoutRow.get("LAYOUT_NAME"));
				 Long priorityId = (Long) layoutRow.get("PRIORITY_ID");
				 // A layout without USER_ID is reported with POLICY_USER_ID set to -1.
				 Long policyUserId = layoutRow.get("USER_ID") != null ? (Long) layoutRow.get("USER_ID") : -1;
				 individualPolicyDetail.put("LAYOUT_ID", layoutID);
				 individualPolicyDetail.put("POLICY_ID", policyID);
				 individualPolicyDetail.put("LAYOUT_NAME", layoutName);
				 individualPolicyDetail.put("PRIORITY_ID", priorityId);
				 individualPolicyDetail.put("POLICY_USER_ID", policyUserId);
				 individualPolicyDetail.put("IS_PREDEFINED", policyRow.get("IS_PREDEFINED"));
				 compliancePolicyDetails.put(individualPolicyDetail);
			 }
		 }catch(Exception ex){
			 	logger.log(Level.INFO,"Exception in getting complaince Policies",ex);
		 }
		 return compliancePolicyDetails;
	 }

	/**
	 * Returns null when the selected layout id fails the validity or enabled check. When
	 * SELECTED_POLICY is missing, it returns an object whose only key is ACT_AND_REPORT_LIST,
	 * holding an empty array. A predefined policy gives one entry per act, each with its
	 * REPORT_GROUP array; any other policy gives a single entry holding only REPORT_GROUP.
	 * Exceptions are logged, and the partly filled object is returned.
	 */
	public static JSONObject getComplianceSpecificReportDetails(Long userId, JSONObject requestJSON, Locale locale) {
		JSONObject responseJSON = new JSONObject();
		JSONArray policyActDetails = new JSONArray();
		try {
			if (requestJSON.has("SELECTED_POLICY")) {
				Long requestedLayoutID = requestJSON.getLong("SELECTED_POLICY");
				// Computed before validation because getPolicyDO needs to know which kind of
				// policy it is loading.
				boolean isPredefinedCompliance = ComplianceUtils.isPredefinedCompliance(requestedLayoutID);
				if (!ComplianceUtils.isValidComplianceLayoutId(requestedLayoutID)
						|| !ComplianceUtils.isComplianceEnabled(userId, requestedLayoutID)) {
					return null;
				}

				DataObject policyDetailsDO = ComplianceUtils.getPolicyDO(userId, requestedLayoutID,
						isPredefinedCompliance, null);
				if (policyDetailsDO != null) {
					if (isPredefinedCompliance) {
						// Acts are sorted on ACT_ID in the DataObject first, so the act order in
						// the output follows that sort.
						policyDetailsDO.sortRows("CompliancePolicyAct", new SortColumn[] {
								new SortColumn(Column.getColumn("CompliancePolicyAct", "ACT_ID"), true) });
						Iterator actIterator = policyDetailsDO.getRows("CompliancePolicyAct");
						while (actIterator.hasNext()) {
							Row actRow = (Row) actIterator.next();
							JSONObject actJSONObject = new JSONObject();
							Long actID = (Long) actRow.get("ACT_ID");
							actJSONObject.put("ACT_NAME", (String) actRow.get("ACT_NAME"));
							actJSONObject.put("ACT_ID", actID);
							actJSONObject.put("DESCRIPTION", (String) actRow.get("DESCRIPTION"));
							// Each act links to component ids through CompliancePolicyActToGroup;
							// the report groups of every linked component are concatenated into
							// one REPORT_GROUP array for that act.
							Iterator actToReportGroupIterator = policyDetailsDO.getRows("CompliancePolicyActToGroup",
									new Criteria(Column.getColumn("CompliancePolicyActToGroup", "ACT_ID"), actID,
											0));
							JSONArray reportGroupsOverallJSONArray = new JSONArray();
							while (actToReportGroupIterator.hasNext()) {
								Row actToReportGroupRow = (Row) actToReportGroupIterator.next();
								Iterator reportGroupIterator = policyDetailsDO.getRows("ComplianceReportGroup",
										new Criteria(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"),
												actToReportGroupRow.get("COMPONENT_ID"), 0));
								JSONArray reportGroupsJSONArray = getReportGroupDetailsFromIterator(reportGroupIterator,
										policyDetailsDO, locale);

								reportGroupsOverallJSONArray = JSONUtil.concatJSONArray(reportGroupsOverallJSONArray,
										reportGroupsJSONArray);
							}
							actJSONObject.put("REPORT_GROUP", reportGroupsOverallJSONArray);
							policyActDetails.put(actJSONObject);
						}
					} else {
						// No per-act split here: every ADSModuleVsComponent row of the policy adds
						// its report groups to a single combined array.
						Iterator groupToPolicyIterator = policyDetailsDO.getRows("ADSModuleVsComponent");
						JSONArray reportGroupsOverallJSONArray = new JSONArray();
						JSONObject groupToPolicyJSONObject = new JSONObject();
						while (groupToPolicyIterator.hasNext()) {
							Row groupToPolicyRow = (Row) groupToPolicyIterator.next();
							Iterator reportGroupIterator = policyDetailsDO.getRows("ComplianceReportGroup",
									new Criteria(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"),
											groupToPolicyRow.get("COMPONENT_ID"), 0));
							JSONArray reportGroupsJSONArray = getReportGroupDetailsFromIterator(reportGroupIterator,
									policyDetailsDO, locale);

							reportGroupsOverallJSONArray = JSONUtil.concatJSONArray(reportGroupsOverallJSONArray,
									reportGroupsJSONArray);
						}
						groupToPolicyJSONObject.put("REPORT_GROUP", reportGroupsOverallJSONArray);
						policyActDetails.put(groupToPolicyJSONObject);
					}
					// DESCRIPTION is written twice: first the policy's own description, or an
					// empty string, and then the layout's description if it has one. Example:
					// policy "A" with a null layout description gives "A"; with a layout
					// description "B" it gives "B".
					Row compliancePolicyRow = policyDetailsDO.getRow("CompliancePolicy");
					String description = "";
					if (compliancePolicyRow.get("DESCRIPTION") != null) {
						description = (String) compliancePolicyRow.get("DESCRIPTION");
					}
					responseJSON.put("DESCRIPTION", description);
					Row layoutRow = policyDetailsDO.getRow("ADSLayout");
					String layoutName = (String) layoutRow.get("LAYOUT_NAME");
					responseJSON.put("LAYOUT_NAME", layoutName);
					if (layoutRow.get("DESCRIPTION") != null) {
						description = (String) layoutRow.get("DESCRIPTION");
					}
					responseJSON.put("DESCRIPTION", description);
				}
			}
			// Added even when no policy was selected, so the key is present on every path that
			// reaches this line.
			responseJSON.put("ACT_AND_REPORT_LIST", policyActDetails);
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in getting complaince specific Reports", ex);
		}

		return responseJSON;
	}

	/**
	 * Builds one object per ComplianceReportGroup row from the iterator. Each holds GROUP_ID, the
	 * localized group name, PRODUCT_ID, GRAPH_TYPE and a REPORT_LIST of the
	 * ComplianceReportDetails rows for the same COMPONENT_ID. Report names and axis labels are
	 * resource-bundle keys that are translated here. On an exception it logs and returns the
	 * groups finished before the failure.
	 */
	private static JSONArray getReportGroupDetailsFromIterator(Iterator<Row> reportGroupIterator,
			DataObject policyDetailsDO, Locale locale) {
		ADSResourceBundle rb = null;
		try {
			rb = I18N.getInstance().getBundle(locale);
		} catch (Exception e) {
			logger.log(Level.FINE,"Exception in getting resource bundle",e);
		}
		JSONArray reportGroupJSONArray = new JSONArray();
		try {
			while (reportGroupIterator.hasNext()) {
				JSONObject reportGroupObject = new JSONObject();
				Row reportGroupRow = reportGroupIterator.next();
				Long groupID = (Long) reportGroupRow.get("COMPONENT_ID");
				// The group's display name comes from the matching ADSModuleVsComponent row, not
				// from the report group row itself.
				Row componentRow = policyDetailsDO.getRow("ADSModuleVsComponent",
						new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), groupID,
								0));
				reportGroupObject.put("GROUP_ID", groupID);
				reportGroupObject.put("GROUP_NAME", rb.getString((String) componentRow.get("COMPONENT_NAME")));
				reportGroupObject.put("PRODUCT_ID", reportGroupRow.get("PRODUCT_ID"));
				reportGroupObject.put("GRAPH_TYPE", reportGroupRow.get("GRAPH_TYPE"));

				JSONArray reportListJSONArray = new JSONArray();
				Iterator reportListIterator = policyDetailsDO.getRows("ComplianceReportDetails",
						new Criteria(Column.getColumn("ComplianceReportDetails", "COMPONENT_ID"), groupID,
								0));
				while (reportListIterator.hasNext()) {
					Row reportRow = (Row) reportListIterator.next();
					JSONObject reportJSON = new JSONObject();
					Long reportId = (Long) reportRow.get("REPORT_ID");
					reportJSON.put("REPORT_ID", reportId);
					String reportName = (String) reportRow.get("REPORT_NAME");
					// Without a bundle, the stored key is kept as the report name.
					if (rb != null) {
						reportName = rb.getString(reportName);
					}
					reportJSON.put("REPORT_NAME", reportName);
					reportJSON.put("PRODUCT_REPORT_NAME", reportRow.get("PRODUCT_REPORT_NAME"));
					
					// Only one graph row per report is read; reports without a graph row get no
					// graph keys at all.
					Row reportGraphData = policyDetailsDO.getRow("ComplianceReportGraphDetails",
							new Criteria(Column.getColumn("ComplianceReportGraphDetails", "REPORT_ID"), reportId,
									0));
					if (reportGraphData != null) {
						reportJSON.put("REPORT_GRAPH_TYPE", reportGraphData.get("REPORT_GRAPH_TYPE"));
						// Axis labels are translated only when present; a null label passes
						// through unchanged.
						reportJSON.put("X_COLUMN", reportGraphData.get("X_COLUMN") != null
								? rb.getString((String) reportGraphData.get("X_COLUMN"))
								: reportGraphData.get("X_COLUMN"));
						reportJSON.put("Y_COLUMN", reportGraphData.get("Y_COLUMN") != null
								? rb.getString((String) reportGraphData.get("Y_COLUMN"))
								: reportGraphData.get("Y_COLUMN"));
						reportJSON.put("GRAPH_COLOUR", reportGraphData.get("GRAPH_COLOUR"));
					}
					reportListJSONArray.put(reportJSON);
				}
				reportGroupObject.put("REPORT_LIST", reportListJSONArray);
				reportGroupJSONArray.put(reportGroupObject);
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"",e);
		}
		return reportGroupJSONArray;
	}

	/**
	 * The result always starts with a made-up "overview" entry for the selected policy, followed
	 * by every report group of that policy, built by the shared helper. It records the request
	 * with the usage tracker before building anything. The array is empty when SELECTED_POLICY is
	 * missing. If something fails part way, it returns what was added before the failure.
	 */
	public static JSONArray getComplianceSpecificOverviewLeftPaneDetails(Long userId, JSONObject requestJSON, Locale locale) {
		JSONArray groupDataArray = new JSONArray();
		try {
			if (requestJSON.has("SELECTED_POLICY")) {
				Long requestLayoutId = requestJSON.getLong("SELECTED_POLICY");
				METrackerUtil.updateDetailsInMETracker(METrackerAdapter.Modules.COMPLIANCE, requestJSON);
				JSONObject policyJSON = new JSONObject();
				policyJSON.put("GROUP_NAME", I18N.getInstance().getBundle(locale).getString("ads.complance.overview"));
				// REPORT_ID -1 marks this entry as the overview rather than a real report, and
				// POLICY_ID carries the layout id.
				policyJSON.put("REPORT_ID", -1);
				policyJSON.put("POLICY_ID", requestLayoutId);
				groupDataArray.put(policyJSON);
				boolean isPredefinedCompliance = ComplianceUtils.isPredefinedCompliance(requestLayoutId);
				DataObject policyDO = ComplianceUtils.getPolicyDO(userId, requestLayoutId,
						isPredefinedCompliance, null);
				// Guards against policies with no report groups; those return only the overview
				// entry.
				if (policyDO != null && policyDO.containsTable("ComplianceReportGroup")) {
					Iterator groupIterator = policyDO.getRows("ComplianceReportGroup");
					JSONArray reportGroupArray = getReportGroupDetailsFromIterator(groupIterator, policyDO, locale);
					groupDataArray = JSONUtil.concatJSONArray(groupDataArray, reportGroupArray);
				}
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in compliance Handler", ex);
		}
		return groupDataArray;
	}

	/**
	 * Gives back ComplianceUtils' tab list for the selected layout. It returns an empty array when
	 * SELECTED_POLICY is missing or the lookup throws.
	 */
	public static JSONArray getComplianceTabs(Long userId, JSONObject requestJSON) {
		JSONArray groupDataArray = new JSONArray();

		try {
			if (requestJSON.has("SELECTED_POLICY")) {
				Long requestedLayoutID = requestJSON.getLong("SELECTED_POLICY");
				groupDataArray = ComplianceUtils.getTabsDetails(requestedLayoutID);
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in getting compliance tabs", ex);
		}
		return groupDataArray;
	}

	/**
	 * Chooses between an HTML notice and live data for one product. If the product is not
	 * integrated, the result is a not_integrated notice. If it is integrated but not running, on
	 * an unsupported version, or has a child component that is down, the result is a not_supported
	 * notice, with the checks made in that order. Otherwise the request goes to the adapter. Only
	 * JSONException is caught here; an empty object is returned when PRODUCT_ID is missing.
	 */
	public static JSONObject getReportGroupOverviewData(Long userId, JSONObject requestJSON, Locale locale) throws BaseStatusCode {
		JSONObject complianceGroupData = new JSONObject();

		try {
			// Runs first because it rewrites requestJSON before any of its keys are read.
			ComplianceUtils.preProcessJSONForDataRequest(requestJSON);
			ADSResourceBundle rb = null;
			try {
				rb = I18N.getInstance().getBundle(locale);
			} catch (Exception ex) {
				logger.log(Level.FINE, "Exception in getting resource bundle", ex);
			}
			if (requestJSON.has("PRODUCT_ID")) {
				Long productId = requestJSON.getLong("PRODUCT_ID");
				boolean isProductRunning = ComplianceUtils.isProductRunning(productId);
				boolean isProductVersionSupported = isProductVersionSupported(productId);
				boolean hasChildProdComp = hasChildComponents(productId);
				boolean isChildProdCompRunning = false;
				// The child-component state is queried only for running products; otherwise it
				// stays false. When the product runs a supported version, a child component that is
				// down gives the source-not-available notice instead of the request.
				if(hasChildProdComp && isProductRunning)
					isChildProdCompRunning = isChildProdCompRunning(productId, requestJSON, requestJSON.optLong("SELECTED_COMPONENT", -1));
				JSONObject restAPIResponse=new JSONObject();
				if (ComplianceUtils.isProductIntegrated(productId)) {
					// All three must hold. The last term is true when there are no child
					// components or when the child component is running. Example: hasChildProdComp
					// true and isChildProdCompRunning false make it false, which leads to the
					// third notice below.
					if (isProductVersionSupported && isProductRunning && !(hasChildProdComp && !isChildProdCompRunning)) {
						Properties params = new Properties();
						// Copied only when the value is exactly a Properties instance; a value of
						// any other type is ignored.
						if (requestJSON.has("REST_API_REQUEST_PARAMETERS")){
							Object object = requestJSON.get("REST_API_REQUEST_PARAMETERS");
							if(object.getClass().equals(Properties.class)) {
								params.putAll((Properties)object);
							}
						}
						JSONObject reportCriteria = ComplianceUtils.getReportCriteria(productId,requestJSON, false);
						// The computed criteria are used when the request has none, or replace the
						// request's own when they carry ADDITIONAL_CRITERIA; otherwise the
						// caller's REPORT_CRITERIA is kept.
						if(!requestJSON.has("REPORT_CRITERIA") || (reportCriteria != null && reportCriteria.optBoolean("ADDITIONAL_CRITERIA", false))){ 
							requestJSON.put("REPORT_CRITERIA",reportCriteria);
						}
						
						if(requestJSON.has("GET_CRITERIA")) {
							// Removed before serialization so it is not part of the encoded
							// request parameter.
							requestJSON.remove("GET_CRITERIA");
						}
						// Encoded before USER_ID is added, so the "request" parameter does not
						// contain USER_ID, while the requestJSON passed to the adapter does.
						params.put("request", URLEncoder.encode(requestJSON.toString()));
						requestJSON.put("USER_ID", userId);
						try {
							// If this throws, the failure is logged and restAPIResponse keeps its
							// empty initial object, which then flows on as an ordinary response.
							restAPIResponse=getComplianceData(productId,"GET_COMPLIANCE_DATA",requestJSON,params,null);
						}catch(Exception e) {
							logger.log(Level.INFO,"Exception in compliance Handler Action : getting compliance data",e);
						}
						if(restAPIResponse!=null) {
							// One of the three listed error codes ends the call with a no-user
							// notice. Any other ERROR_CODE leaves complianceGroupData as the empty
							// object, which then only gets "request" added.
							if(restAPIResponse.has("ERROR_CODE")) {
								String errorCode=restAPIResponse.optString("ERROR_CODE", null);
								if(errorCode.equals("00000004") || errorCode.equals("00000008") || errorCode.equals("00000013")) {
									complianceGroupData.put("DATA", "<table><tbody><tr><td height='250'><i class='no-data-icon' style='margin-right:10px'></i></td><td><span class='text-lg'>"+rb.getString("ads.restapi.error.reports.no_user_found_description")+"</span></td></tr></tbody></table>");
									complianceGroupData.put("STATUS", "not_supported");
									complianceGroupData.put("responseType", "JSON");
									complianceGroupData.put("NAME", "html-component");
									return complianceGroupData;
								}
							}
							else {
								// A response without ERROR_CODE becomes the result object itself,
								// so the keys added next go into the adapter's response.
								complianceGroupData = restAPIResponse;
							}
						}

						complianceGroupData.put("request", requestJSON);
						// The product's format handler builds a new object from the response for
						// graph display.
						if (requestJSON.optBoolean("IS_GRAPH_FORMAT_REQUIRED", false)) {
							complianceGroupData = ComplianceUtils.getFormatHandler(productId)
									.formatGraphData(complianceGroupData, locale);
						}
					} else {
						// Reached when the integrated product fails a check. Running state is
						// tested before version support, and both come before the child-component
						// state, so only the first failing condition is shown.
						if (!isProductRunning) {
							complianceGroupData.put("DATA", "<p class='fwdash-no-product fw-w-400 fw-align-left'><i class='no-data-icon'></i><span>"
									+ CommonUtil.getProductDisplayName(productId)+" " + rb.getString("ads.compliance.report.product_should_be_running") + "</span></p>");
							complianceGroupData.put("STATUS", "not_supported");
							complianceGroupData.put("responseType", "JSON");
							complianceGroupData.put("NAME", "html-component");
						} else if (!isProductVersionSupported) {
							complianceGroupData.put("DATA",
									"<p class='fwdash-no-product fw-w-400 fw-align-left'><i class='no-data-icon'></i><span>"
											+ rb.handleGetObject("ads.compliance.product_version_unsupported",
													new String[] { CommonUtil.getProductDisplayName(productId) })
											+ "</span></p>");
							complianceGroupData.put("STATUS", "not_supported");
							complianceGroupData.put("responseType", "JSON");
							complianceGroupData.put("NAME", "html-component");
						} 
						else if(hasChildProdComp && !isChildProdCompRunning) {
							complianceGroupData.put("DATA", "<p class='fwdash-no-product fw-w-400 fw-align-left'><i class='no-data-icon'></i><span>"
									+ rb.handleGetObject("ads.compliance.source_not_available.ms_down")+ ". " + rb.getString("ads.common.text.go_to") + " <a target='_blank' href='" + getProductURL(productId)
									+ "'>" + rb.getString("ads.compliance.managed_server_settings")
									+ "</a></span></p>");
							complianceGroupData.put("STATUS", "not_supported");
							complianceGroupData.put("responseType", "JSON");
							complianceGroupData.put("NAME", "html-component");
						}
					}
				} else {
					// Notices use the product's display name plus a bundled message, marked with
					// STATUS, responseType JSON and the html-component name.
					complianceGroupData.put("DATA", "<p class='fwdash-no-product fw-w-400 fw-align-left'><i class='no-data-icon'></i><span>"
							+ CommonUtil.getProductDisplayName(productId)+" " + rb.getString("ads.compliance.report.product_should_be_integrated") + "</span></p>");
					complianceGroupData.put("STATUS", "not_integrated");
					complianceGroupData.put("responseType", "JSON");
					complianceGroupData.put("NAME", "html-component");
				}
			}
		} catch (JSONException e) {
			logger.log(Level.INFO, "Exception in compliance Handler getReportGroupOverviewData ", e);
		}
		return complianceGroupData;
	}

	/**
	 * Needs REPORT_ID and throws status 7427 without it. It throws 1000 when the product is not
	 * integrated and 7428 when the adapter call throws. When graph data is asked for, it can
	 * return early with only IS_GRAPH_AVAILABLE. Error responses become a deviceNotAvailable
	 * object; other responses go to the product's table or graph formatter. JSONException and
	 * DataAccessException are logged, and whatever was built so far is returned.
	 */
	public static JSONObject getReportData(JSONObject requestJSON, Locale locale) throws BaseStatusCode {
		JSONObject complianceReportData = new JSONObject();
		JSONObject responseJSON = new JSONObject();
		try {
			ADSResourceBundle rb = null;
			try {
				rb = I18N.getInstance().getBundle(locale);
			} catch (Exception ex) {
				logger.log(Level.FINE, "Exception in getting resource bundle", ex);
			}
			ComplianceUtils.preProcessJSONForDataRequest(requestJSON);
			if (requestJSON.has("REPORT_ID")) {
				Long reportId = requestJSON.getLong("REPORT_ID");
				Criteria criteria = new Criteria(Column.getColumn("ComplianceReportDetails", "REPORT_ID"), reportId,
						0);
				// Placeholder only; both branches below overwrite it.
				Long productId = (long)0;
				if (requestJSON.has("PRODUCT_ID")) {
					productId = requestJSON.getLong("PRODUCT_ID");
				}else {
					// Without PRODUCT_ID, the first product id that ComplianceUtils finds for this
					// report is used.
					productId = ComplianceUtils.getProductId(criteria, false).get(0);
				}
				
				if(requestJSON.optBoolean("GET_GRAPH_DATA")) {
					DataObject dataObject = ComplianceUtils.getReportDO(criteria);
					// Availability is checked only when the report DataObject has graph details.
					// When the flag is false, the result holds just IS_GRAPH_AVAILABLE = false.
					if (dataObject != null && dataObject.containsTable("ComplianceReportGraphDetails")) {
						Boolean isGraphAvailable = (Boolean) dataObject.getFirstValue("ComplianceReportGraphDetails",
								"IS_REPORT_GRAPH_AVAILABLE");
						complianceReportData.put("IS_GRAPH_AVAILABLE", isGraphAvailable);
						if (!isGraphAvailable) {
							return complianceReportData;
						}
					}
				}

				if (ComplianceUtils.isProductIntegrated(productId)) {
					JSONArray viewFields = ComplianceReportFieldsUtil.getViewFields(requestJSON);
					requestJSON.put("VIEW_FIELDS", viewFields);
					JSONObject reportCriteria = ComplianceUtils.getReportCriteria(productId, requestJSON, false);
					// With no criteria in the request, the computed ones are used only if they
					// carry SELECTED_ELEMENTS. With criteria in the request, the computed ones
					// lose SELECTED_ELEMENTS and SELECTED_GROUPS and are then appended, so the
					// caller's selection is not taken from the computed criteria.
					if(!requestJSON.has("REPORT_CRITERIA")) {
						if(reportCriteria.has("SELECTED_ELEMENTS")) {
							requestJSON.put("REPORT_CRITERIA",reportCriteria);
						}
					}else {
						JSONObject requestedReportCriteria = requestJSON.getJSONObject("REPORT_CRITERIA");
						reportCriteria.remove("SELECTED_ELEMENTS");
						reportCriteria.remove("SELECTED_GROUPS");
						requestedReportCriteria = JSONUtil.appendJSON(requestedReportCriteria, reportCriteria);
						requestJSON.put("REPORT_CRITERIA",requestedReportCriteria);
					}
					if(requestJSON.has("GET_CRITERIA")) {
						requestJSON.remove("GET_CRITERIA");
					}
					ComplianceDataFormatter complianceDataFormatter = ComplianceUtils.getFormatHandler(productId);
					// The formatter builds the base parameters, and operation and the encoded
					// request are added on top. LOCALE is set after encoding, so it reaches the
					// adapter only through requestJSON.
					Properties params = complianceDataFormatter.formatRequestParameters(requestJSON);
					params.put("operation", "getComplianceData");
					params.put("request", URLEncoder.encode(requestJSON.toString()));
					requestJSON.put("LOCALE", locale);
					try {
						responseJSON=getComplianceData(productId,"GET_COMPLIANCE_DATA",requestJSON,params,null);
					}catch(Exception e) {
						// Any adapter exception is replaced by status 7428, and the original
						// exception is not logged here.
						throw BaseStatusCode.getBaseStatusCode(7428);
					}
					if(responseJSON!=null) {
						if(responseJSON.has("ERROR_CODE")) {
							String errorCode=responseJSON.optString("ERROR_CODE", null);
							// The three listed codes produce a flag object with
							// permissionNotAvailable true; other error codes fall through to the
							// formatter below.
							if(errorCode.equals("00000004") || errorCode.equals("00000008") || errorCode.equals("00000013")) {
								JSONObject deviceNotAvailable = new JSONObject();
								deviceNotAvailable.put("availability", false);
								deviceNotAvailable.put("permissionNotAvailable", true);
								deviceNotAvailable.put("displayText",rb.getString("ads.restapi.error.reports.no_user_found_description"));
								complianceReportData.put("deviceNotAvailable", deviceNotAvailable);
								return complianceReportData;
							}
						}
						else if(responseJSON.has("CUSTOM_MESSAGE")) {
							JSONObject deviceNotAvailable = new JSONObject();
							deviceNotAvailable.put("availability", false);
							deviceNotAvailable.put("displayText",rb.getString(responseJSON.optString("CUSTOM_MESSAGE")));
							complianceReportData.put("deviceNotAvailable", deviceNotAvailable);
							return complianceReportData;
						}

						responseJSON.put("request", requestJSON);
						// The same GET_GRAPH_DATA flag that controls the availability check above
						// also picks graph formatting over table formatting.
						if(requestJSON.optBoolean("GET_GRAPH_DATA")) {
							complianceReportData = complianceDataFormatter.formatReportGraphData(responseJSON, locale);
						}else {
							complianceReportData = complianceDataFormatter.formatReportTableData(responseJSON);
						}
					}
				}else {
					throw BaseStatusCode.getBaseStatusCode(1000);
				}
			} else {
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
		} catch (JSONException | DataAccessException e) {
			logger.log(Level.INFO, "Exception in compliance Handler : getting ReportData", e);
		}
		return complianceReportData;
	}

	/**
	 * Turns the util's boolean result into status 0 when saved and 65535 otherwise.
	 */
	public static BaseStatusCode saveViewFields(JSONObject reqJSON, Locale locale) {
		boolean status=  ComplianceReportFieldsUtil.saveViewFields(reqJSON,locale);
		if(status) {
			return BaseStatusCode.getBaseStatusCode(0);
		}
		else {
			return BaseStatusCode.getBaseStatusCode(65535);
		}
	}

	public static JSONArray getViewFields(JSONObject reqJSON) {
		JSONArray fieldsArray= ComplianceReportFieldsUtil.getViewFields(reqJSON);
		return fieldsArray;
	}
	
	/**
	 * Builds one entry per ADSLayoutTabs row, listing that tab's reports found through tab,
	 * container, component and report rows, with display names from the bundle. An empty array is
	 * returned when the DataObject is null or lacks the tab or report tables. DataAccessException
	 * becomes status 7429 and JSONException becomes 65535, each logged first.
	 */
	public static JSONArray tabWiseReportList(Long layoutId, Locale locale) throws BaseStatusCode {
		ADSResourceBundle rb = null;
		try {
			rb = I18N.getInstance().getBundle(locale);
		} catch (Exception ex) {
			logger.log(Level.FINE, "Exception in compliance Handler", ex);
		}
		JSONArray responseJSONArray = new JSONArray();
		Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId, 0);
		DataObject policyDO = ComplianceUtils.getReportDO(criteria);
		try {
			if (policyDO != null && policyDO.containsTable("ADSLayoutTabs") && policyDO.containsTable("ComplianceReportDetails")) {
				Iterator<Row> tabIterator = policyDO.getRows("ADSLayoutTabs");
				while (tabIterator.hasNext()) {
					JSONObject tabJSON = new JSONObject();
					Row tabRow = tabIterator.next();
					Long tabId = (Long) tabRow.get("TAB_ID");
					String tabName =  (String) tabRow.get("TAB_NAME");
					// Tab names are stored as bundle keys.
					tabJSON.put("GROUP_NAME", rb.getString(tabName));
					tabJSON.put("GROUP_ID", tabId);
					Iterator<Row> tabVsContainerRowsIterator = policyDO.getRows("ADSTabVsContainer",
							new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, 0));
					JSONArray reportList = new JSONArray();
					while (tabVsContainerRowsIterator.hasNext()) {
						Row tabVsContainerRow = tabVsContainerRowsIterator.next();
						Long containerId = (Long) tabVsContainerRow.get("CONTAINER_ID");
						// Only one component row per container is read; a container without one
						// adds no reports.
						Row containerVsComponentRow = policyDO.getRow("ADSContainerVsComponent",
								new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), containerId,
										0));
						if (containerVsComponentRow != null) {
							Long componentId = (Long) containerVsComponentRow.get("COMPONENT_ID");
							Iterator<Row> reportRows = policyDO.getRows("ComplianceReportDetails", new Criteria(
									Column.getColumn("ComplianceReportDetails", "COMPONENT_ID"), componentId, 0));
							while (reportRows.hasNext()) {
								JSONObject reportJSON = new JSONObject();
								Row reportRow = reportRows.next();
								String reportName = (String) reportRow.get("REPORT_NAME");
								reportName = rb.getString(reportName);
								Long reportId = (Long) reportRow.get("REPORT_ID");
								reportJSON.put("ELEMENT_DISPLAY_NAME", reportName);
								reportJSON.put("ELEMENT_ID", reportId);
								reportList.put(reportJSON);
							}
							// The same growing reportList is put again after each container, so
							// ELEMENTS ends up holding the reports of all containers in the tab. A
							// tab whose containers match no component has no ELEMENTS key, and its
							// TOTAL_COUNT is 0.
							tabJSON.put("ELEMENTS", reportList);
						}
					}
					tabJSON.put("TOTAL_COUNT", reportList.length());
					// Always starts at 0, since nothing in the request is used here.
					tabJSON.put("SELECTED_COUNT", 0);
					responseJSONArray.put(tabJSON);
				}
			}
			return responseJSONArray;
		} catch (DataAccessException dae) {
			logger.log(Level.INFO, "Exception in compliance Handler : geting tab wise report list", dae);
			throw BaseStatusCode.getBaseStatusCode(7429);
		}catch (JSONException jse) {
			logger.log(Level.INFO, "Exception in compliance Handler : geting tab wise report list", jse);
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
	
	}

	/**
	 * Callers in this class pass a null output stream and use the returned JSON.
	 */
	public static JSONObject getComplianceData(Long productId,String apiName,JSONObject requestJSON ,Properties params ,OutputStream outputStream) {
		return COMPLIANCE_ADAPTER.getComplianceData(productId, apiName, requestJSON, params, outputStream);
	}
	
	public static boolean isProductActivated(Long productId) {
		return COMPLIANCE_ADAPTER.isProductActivated(productId);
	}

	public static void addOrUpdateSchedule(Long userId, JSONObject reqJSONObject, Locale locale,
			ResponseBuilder responseBuilder) throws BaseStatusCode{
		COMPLIANCE_ADAPTER.addOrUpdateSchedule(userId, reqJSONObject,locale, responseBuilder);
	}

	public static void deleteSchedule(Long userId, JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws BaseStatusCode {
		COMPLIANCE_ADAPTER.deleteSchedule(userId, reqJSONObject, responseBuilder);
	}
	
	/**
	 * Lets schedules tied to a policy be removed through the adapter when that policy is deleted.
	 */
	public static void deleteScheduleOnComplianceDelete(Long policyID) {
		COMPLIANCE_ADAPTER.deleteScheduleOnComplianceDelete(policyID);
		
	}

	public static void getScheduleInfo(Long userId, JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws BaseStatusCode{
		COMPLIANCE_ADAPTER.getScheduleInfo(userId, reqJSONObject,responseBuilder);
	}
	
	public static void enableDisableSchedule(Long userId,JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException{
		COMPLIANCE_ADAPTER.enableDisableSchedule(userId,reqJSONObject, responseBuilder);
	}

	/**
	 * The adapter may write into responseJSON as well as returning the availability result.
	 */
	public static boolean getComponentAvailability(HashSet<Long> productIdsInTab,
			ArrayList<Long> runningProductList,JSONObject responseJSON,Locale locale) throws JSONException {
		return	COMPLIANCE_ADAPTER.getComponentAvailability(productIdsInTab,runningProductList,responseJSON,locale);
		
	}

	public static boolean isProductRunning(Long productId) {
		return COMPLIANCE_ADAPTER.isProductRunning(productId);
	}

	/**
	 * Declared to throw Exception, so adapter failures reach the caller unchanged.
	 */
	public static JSONObject getCategoryCriteria(Long userId, JSONObject reqJSONObject, Locale locale) throws Exception {
		return COMPLIANCE_ADAPTER.getCategoryCriteria(userId, reqJSONObject,locale);
	}
	
	public static boolean isProductVersionSupported(Long productId) {
		return COMPLIANCE_ADAPTER.isProductVersionSupported(productId);
	}



	
	/**
	 * Export tracking, history and post-processing below all take the same ComplianceExportData
	 * and are handled entirely by the adapter.
	 */
	public static void trackExportStatus(ComplianceExportData complianceExportData,ExportAdapter exportAdapter) throws Exception {
		COMPLIANCE_ADAPTER.trackExportStatus(complianceExportData,exportAdapter);
	}



	public static void saveHistoryandSendMail(ComplianceExportData complianceExportData) {
 		COMPLIANCE_ADAPTER.saveHistoryandSendMail(complianceExportData);
		
	}



	public static void postExportProcess(ComplianceExportData complianceExportData) {
		COMPLIANCE_ADAPTER.postExportProcess(complianceExportData);
		
	}



	/**
	 * Reads every ADSComplianceExportModes row, since no criteria are given, and returns
	 * DISPLAY_NAME and EXPORT_MODE pairs. Persistence and JSON exceptions are passed to the
	 * caller.
	 */
	public static JSONArray getExportModes() throws DataAccessException, JSONException {
            JSONArray exportModes = new JSONArray();
            DataObject dataObject = CommonUtil.getPersistence().get("ADSComplianceExportModes", (Criteria) null);
            Iterator iterator = dataObject.getRows("ADSComplianceExportModes");
            while (iterator.hasNext()) {
                JSONObject exportOtions = new JSONObject();
                Row row = (Row) iterator.next();
                String exportModeName = (String) row.get("DISPLAY_NAME");
                Long exportMode = (Long) row.get("EXPORT_MODE");
                exportOtions.put("DISPLAY_NAME", exportModeName);
                exportOtions.put("EXPORT_MODE", exportMode);
                exportModes.put(exportOtions);
            }
            return exportModes;
	}



	/**
	 * Used above as the link target in the child-component notice.
	 */
	public static String getProductURL(Long productId) {
		return COMPLIANCE_ADAPTER.getProductURL(productId);
	}

	public static boolean isProductIntegrated(Long productID) {
		return COMPLIANCE_ADAPTER.isProductIntegrated(productID);
	}

	/**
	 * Returns true only in demo mode and only for a restricted action; in that case it also sets
	 * status 7426 and the demo-mode message on the builder. In every other case it returns false
	 * and leaves the builder untouched.
	 */
	public static boolean handleDemoMode(Object objectData, String action, ResponseBuilder responseBuilder) throws Exception
	{
		boolean status = false;
		if (CommonUtil.isDemo())
		{
			if (RESTRICTED_DEMO_ACTIONS == null)
			{
				String[] defaultRestrictedDemoActions = { "CREATE_COMPLIANCE", "ENABLE_OR_DISABLE", "DELETE_COMPLIANCE", "UPDATE_COMPLIANCE", "DELETE_SCHEDULE", "ADD_UPDATE_SCHEDULE", "ENABLEDISABLE_SCHEDULE" };
				String customRestrictedDemoActions =ObjectFactory.getServiceProperty("ads.compliance.custom.restricted_demo_actions",null);
				// A configured comma-separated list replaces all seven defaults rather than adding
				// to them. The parts are not trimmed, so "A, B" gives "A" and " B", and " B" will
				// not match the action "B".
				RESTRICTED_DEMO_ACTIONS = customRestrictedDemoActions!=null ? Arrays.asList(customRestrictedDemoActions.split(",")) : Arrays.asList(defaultRestrictedDemoActions);
			}
			
			if (RESTRICTED_DEMO_ACTIONS.contains(action))
			{
				status = true;
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
				responseBuilder.setCustomStatusMsg("ads.common.error.demo_mode");
			}
		}
		return status;
	}

	/**
	 * selected_component is -1 when the request had no SELECTED_COMPONENT, as the caller above
	 * passes it.
	 */
	public static boolean isChildProdCompRunning(Long productId, JSONObject requestJSON, long selected_component) {
		return COMPLIANCE_ADAPTER.isChildProdCompRunning(productId,requestJSON,selected_component);
	}

	public static boolean hasChildComponents(Long productId) {
		return COMPLIANCE_ADAPTER.hasChildComponents(productId);
	}

	/**
	 * Time zone choice for this user and locale is left to the adapter.
	 */
	public static String getTimeZone(String timeZone, Long userId, Locale locale) {
		return COMPLIANCE_ADAPTER.getTimeZone(timeZone,userId,locale);
	}

	
}
