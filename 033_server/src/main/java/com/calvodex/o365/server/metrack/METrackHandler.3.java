package com.calvodex.o365.server.metrack;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.base.Function;
import com.calvodex.ads.fw.util.CommonUtil;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class METrackHandler {

	private static Logger out = Logger.getLogger("O365Logger");

	/**
	 * Shared across instances. An operation is tracked only if it appears in this list.
	 */
	private static ArrayList allowedReportOperations =  null;

	private JSONObject reportsIdVsName = null; /* {"ReportID":"ReportName"}*/

	private JSONObject savedReportsIdVsParentName = null; /* {"ReportId":"Report Parent Name"} */

	private JSONObject taskIdVsName = null; /* {"TaskId":"MgmtName"}*/

	private JSONObject templateIdVsName = null; /* {"TemplateId":"TemplateName"}*/

	private JSONObject profileVsName = null; /* {"ProfileId":"ProfileName"}*/

	private JSONObject monitorVsName = null; /* {"ProfileId":"ProfileName"}*/

	private DataObject trackingReportsDO = null;

	private DataObject trackingTasksDO = null;

	private DataObject trackingTemplatesDO = null;

	private DataObject trackingAuditDO = null;

	private DataObject trackingDelegationDO = null;

	/**
	 * Number of in-memory counter updates since the last flush. It is reset elsewhere, and
	 * branches compare it against 10 to decide when to write the cached DataObjects.
	 */
	private int noOfClicks = 0;

	/**
	 * Synchronized because every branch reads and changes the shared cached DataObjects and the
	 * click counter. Most counter changes stay in memory and reach the database only when
	 * updateAllDOS runs after enough clicks. Any exception is caught at the end and logged, so
	 * tracking never fails the request.
	 */
	public synchronized void trackUsage(ServletRequest servletRequest) {
		try {
			HttpServletRequest request = (HttpServletRequest) servletRequest;
			String requestedURL = request.getRequestURI();
			String contextPath = (request.getContextPath() != null) ? request.getContextPath() : "";

			// Removes the context path so the prefix checks below match whatever path the
			// application is deployed under.
			requestedURL = requestedURL.replace(contextPath, "");
			// Only prefixes are compared below, so the appended query string never affects which
			// branch is taken.
			requestedURL = requestedURL + "?" + request.getQueryString();

			String operation = request.getParameter("operation");
			if (requestedURL.startsWith("/RestAPI/WC/Reports")) {
				String reportId = request.getParameter("REPORT_ID");
				// A report is tracked only when its id is already in the cached id-to-name map.
				if (reportId != null && operation != null && allowedReportOperations.contains(operation) && reportsIdVsName.has(reportId)) {
					if (!reportsIdVsName.has(reportId)) {
						getReportDetails();
					}
					// Saved reports are counted under their parent report name, so all copies of a
					// report add to one row.
					String reportName = savedReportsIdVsParentName != null && (savedReportsIdVsParentName.has(reportId)) ? savedReportsIdVsParentName.getString(reportId) : reportsIdVsName.getString(reportId);
					Criteria crit = new Criteria(Column.getColumn("O365ReportsTracking", "REPORT_NAME"), reportName, 0);
					Row row = trackingReportsDO != null ? trackingReportsDO.getRow("O365ReportsTracking", crit) : null;
					if (row != null) {
						Long accessCount = (Long) row.get("ACCESS_COUNT");
						Long generationCount = (Long) row.get("GENERATION_COUNT");
						if (operation.equalsIgnoreCase("generateReport")) {
							row.set("GENERATION_COUNT", generationCount + 1);
						} else if (request.getParameter("INIT_CALL") != null && Boolean.parseBoolean(request.getParameter("INIT_CALL")))
							row.set("ACCESS_COUNT", accessCount + 1);
						// Only the cached row changes here. The database sees it at the next
						// flush.
						trackingReportsDO.updateRow(row);
						noOfClicks++;
					} else {
						row = new Row("O365ReportsTracking");
						row.set("REPORT_NAME", reportName);
						if (operation.equalsIgnoreCase("generateReport")) {
							row.set("GENERATION_COUNT", 1);
						} else if (request.getParameter("INIT_CALL") != null && Boolean.parseBoolean(request.getParameter("INIT_CALL")))
							row.set("ACCESS_COUNT", 1);
						// New rows are written to the database at once. The cached DataObject is
						// saved before it is reloaded, so counts that were still pending are not
						// lost when getTrackingReportsDO replaces it.
						DataObject dObj = CommonUtil.getPersistenceLite().constructDataObject();
						dObj.addRow(row);
						CommonUtil.getPersistenceLite().add(dObj);
						if (trackingReportsDO != null) {
							CommonUtil.getPersistenceLite().update(trackingReportsDO);
						}
						getTrackingReportsDO();
					}
				}
				// Flushes all cached counters and reloads report names once ten clicks have
				// gathered.
				if (noOfClicks == 10) {
					updateAllDOS();

					getReportDetails();
				}
			} else if (requestedURL.startsWith("/RestAPI/WC/Mgmt") || requestedURL.startsWith("/RestAPI/WC/Mgmt/Reports")) {
				String taskId = request.getParameter("TASK_ID");
				if (taskId != null) {
					if (operation != null && allowedReportOperations.contains(operation) && taskIdVsName.has(taskId)) {
						// The first RTM call for report data is counted in the RTM row, not in the
						// task row.
						if((operation.equalsIgnoreCase("getReportData")) && "true".equalsIgnoreCase(request.getParameter("RTM_INIT_CALL"))){
							updateRTMInfoRow(request, new Function<Row, Row>() {
                                @Override
                                public Row apply(Row row) {
									//Tracking RTM
                                    row.set("ACCESS_COUNT", ((Long) row.get("ACCESS_COUNT")) + 1);
                                    return row;
                                }
                            });
						}else {
							String taskName = taskIdVsName.optString(taskId, null);
							Criteria crit = new Criteria(Column.getColumn("O365ManagementTracking", "MGMT_NAME"), taskName, 0);
							Row row = trackingTasksDO != null ? trackingTasksDO.getRow("O365ManagementTracking", crit) : null;
							if (row != null) {
								Long accessCount = (Long) row.get("ACCESS_COUNT");
								Long uploadCount = (Long) row.get("IMPORT_COUNT");
								Long executionCount = (Long) row.get("EXECUTED_COUNT");
								Long reportSearchCount = (Long) row.get("SEARCH_COUNT");
								if (operation.equalsIgnoreCase("startTask")) {
									row.set("EXECUTED_COUNT", executionCount + 1);

									// A task started from an RTM report also adds one execution to
									// that report's RTM row, but only when the report id is known.
									if(StringUtils.isNotBlank(request.getParameter("RTM_REPORT_ID"))){
										String reportId = request.getParameter("RTM_REPORT_ID");
										if(reportsIdVsName.has(reportId)){
											updateRTMInfoRow(request, new Function<Row, Row>() {
												@Override
												public Row apply(Row row) {
													row.set("EXECUTED_COUNT", ((Long) row.get("EXECUTED_COUNT")) + 1);
													return row;
												}
											});
										}
									}
								} else if (operation.equalsIgnoreCase("uploadCSV"))
									row.set("IMPORT_COUNT", uploadCount + 1);
								  else if (operation.equalsIgnoreCase("getTaskDetails")){ 
									row.set("ACCESS_COUNT", accessCount + 1);
								} else if(operation.equalsIgnoreCase("getReportData")){
									// A search is counted only while the request marks the report
									// as running.
									if(request.getParameter("IS_REPORT_RUNNING") != null){
										row.set("SEARCH_COUNT", reportSearchCount + 1);
									}
								}
								trackingTasksDO.updateRow(row);
								noOfClicks++;
							} else {
								row = new Row("O365ManagementTracking");
								row.set("MGMT_NAME", taskName);
								if (operation.equalsIgnoreCase("startTask")) {
									row.set("EXECUTED_COUNT", 1);
								} else if (operation.equalsIgnoreCase("uploadCSV")) {
									row.set("IMPORT_COUNT", 1);
								} else if (operation.equalsIgnoreCase("getTaskDetails")){
									row.set("ACCESS_COUNT", 1);
								} else if(operation.contains("getReportData")){
									row.set("SEARCH_COUNT", 1);
								}
								// As with reports, the new row is stored at once, then pending
								// task counts are saved before the cache is reloaded.
								DataObject dObj = CommonUtil.getPersistenceLite().constructDataObject();
								dObj.addRow(row);
								CommonUtil.getPersistenceLite().add(dObj);
								if (trackingTasksDO != null) {
									CommonUtil.getPersistenceLite().update(trackingTasksDO);
								}
								getTrackingTaskDO();
							}
						}
					}
				}
				// Template tracking is separate from task tracking and runs even when no TASK_ID
				// is given.
				if (requestedURL.startsWith("/RestAPI/WC/Mgmt") && allowedReportOperations.contains(operation)) {
					if (operation.equalsIgnoreCase("doOperations") || operation.equalsIgnoreCase("saveTemplate") || operation.equalsIgnoreCase("startTask")) {
						String templateTypeId = null;
						if (operation.equalsIgnoreCase("saveTemplate")) {
							JSONObject layoutDetails = new JSONObject(request.getParameter("LAYOUT_DETAILS"));
							// Only saving a new template is tracked. Edits to an existing template
							// are not counted.
							if (layoutDetails.optBoolean("IS_NEW")) {
								templateTypeId = layoutDetails.optString("TEMPLATE_TYPE_ID", null);
							}
						} else if (operation.equalsIgnoreCase("doOperations")) {
							JSONObject requestDetails = new JSONObject(request.getParameter("REQUEST_DETAILS"));
							// Among the generic operations, only copyTemplate counts toward
							// templates.
							if (requestDetails.optString("OPERATION", null).equalsIgnoreCase("copyTemplate")) {
								templateTypeId = requestDetails.optString("TEMPLATE_TYPE_ID", null);
							}
						} else if (operation.equalsIgnoreCase("startTask")) {
							templateTypeId = request.getParameter("TEMPLATE_TYPE_ID");
						}
						if (templateTypeId != null) {
							String templateTypeName = templateIdVsName.optString(templateTypeId, null);
							// The default template type is never tracked.
							if (!templateTypeName.equalsIgnoreCase("default_template_type")) {
								Criteria templateCrit = new Criteria(Column.getColumn("O365TemplatesTracking", "TEMPLATE_NAME"), templateTypeName, 0, false);
								Row templateRow = trackingTemplatesDO != null ? trackingTemplatesDO.getRow("O365TemplatesTracking", templateCrit) : null;
								Boolean isAdd = false;
								if (templateRow == null) {
									isAdd = true;
									templateRow = new Row("O365TemplatesTracking");
									templateRow.set("TEMPLATE_NAME", templateTypeName);
								} else {
									isAdd = false;
								}
								// saveTemplate increments neither counter. It only makes sure a
								// row exists for the template type.
								if (operation.equalsIgnoreCase("startTask")) {
									templateRow.set("EXECUTED_COUNT", ((Long) templateRow.get("EXECUTED_COUNT")) + 1);
								} else if (operation.equalsIgnoreCase("doOperations")) {
									templateRow.set("COPY_COUNT", ((Long) templateRow.get("COPY_COUNT")) + 1);
								}
								// A new template row is stored at once and the cache is reloaded.
								// Changes to an existing row wait for the next flush.
								if (isAdd) {
									trackingTemplatesDO.addRow(templateRow);
									CommonUtil.getPersistenceLite().update(trackingTemplatesDO);
									getTrackingTemplatesDO();
								} else {
									trackingTemplatesDO.updateRow(templateRow);
								}
							}

						}
					}
				}
				// Flushes, then reloads the task cache so it matches the database.
				if (noOfClicks > 10) {
					updateAllDOS();
					getTrackingTaskDO();
				}
			} else if (requestedURL.startsWith("/RestAPI/WC/Audit") || requestedURL.startsWith("/RestAPI/WC/Alert") || requestedURL.startsWith("/RestAPI/WC/Profile")) {
				JSONObject profileDetails;
				// Profile details come first from PROFILE_DETAILS, then from DETAILS, and finally
				// from a bare REPORT_PROFILE_ID parameter.
				if (request.getParameter("PROFILE_DETAILS") != null) {
					profileDetails = new JSONObject(request.getParameter("PROFILE_DETAILS"));
				} else if (request.getParameter("DETAILS") != null) {
					profileDetails = new JSONObject(request.getParameter("DETAILS"));
				} else {
					profileDetails = new JSONObject();
					if (request.getParameter("REPORT_PROFILE_ID") != null) {
						profileDetails.put("REPORT_PROFILE_ID", request.getParameter("REPORT_PROFILE_ID"));
					}
				}
				if (profileDetails.has("REPORT_PROFILE_ID")) {
					String reportProfileId = profileDetails.optString("REPORT_PROFILE_ID", null);
					// On a cache miss the profile names are reloaded, so profiles created after
					// the last load can still be tracked.
					if (profileVsName == null || !profileVsName.has(reportProfileId.toString())) {
						getProfileDetails();
					}
					if (reportProfileId != null && operation != null && allowedReportOperations.contains(operation) && profileVsName.has(reportProfileId)) {
						String profileName = profileVsName.optString(reportProfileId, null);
						Criteria crit = new Criteria(Column.getColumn("O365AuditTracking", "PROFILE_NAME"), profileName, 0);
						Row row = trackingAuditDO != null ? trackingAuditDO.getRow("O365AuditTracking", crit) : null;
						if (row != null) {
							Long accessCount = (Long) row.get("ACCESS_COUNT");
							Long alertProfileCount = (Long) row.get("NO_OF_ALERT_PROFILES");
							Long auditProfileCount = (Long) row.get("NO_OF_AUDIT_PROFILES");
							Long creatViews = (Long) row.get("CREATED_VIEWS_COUNT");
							// Access is counted only on the initial load, not when switching tabs
							// inside the report.
							if (operation.equalsIgnoreCase("getReportData") && profileDetails.optBoolean("INIT_CALL") && !profileDetails.optBoolean("INIT_TAB")) {
								row.set("ACCESS_COUNT", accessCount + 1);
							} else if (operation.equalsIgnoreCase("createNewView")) {
								row.set("CREATED_VIEWS_COUNT", creatViews + 1);
							} else if (operation.equalsIgnoreCase("deleteCustomView") && creatViews > 0) {
								row.set("CREATED_VIEWS_COUNT", creatViews - 1);
							}
							trackingAuditDO.updateRow(row);
							noOfClicks++;
						} else {
							row = new Row("O365AuditTracking");
							row.set("PROFILE_NAME", profileName);
							// A new row counts access even when INIT_CALL is not set.
							if (operation.equalsIgnoreCase("getReportData") && !profileDetails.optBoolean("INIT_TAB")) {
								row.set("ACCESS_COUNT", 1);
							} else if (operation.equalsIgnoreCase("createNewView")) {
								row.set("CREATED_VIEWS_COUNT", 1);
							}
							DataObject dObj = CommonUtil.getPersistenceLite().constructDataObject();
							dObj.addRow(row);
							CommonUtil.getPersistenceLite().add(dObj);
							if (trackingAuditDO != null) {
								CommonUtil.getPersistenceLite().update(trackingAuditDO);
							}
							getTrackingAuditDO();
						}
					}
					if (noOfClicks > 10) {
						updateAllDOS();
						getTrackingAuditDO();
					}
				} else if (operation.equalsIgnoreCase("addReportProfile") && profileDetails.has("CATEGORY_GROUP") && StringUtils.isNotEmpty(profileDetails.optString("CATEGORY_GROUP", null))) {
					String profileName = profileDetails.optString("CATEGORY_GROUP", null);
					Criteria crit = new Criteria(Column.getColumn("O365AuditTracking", "PROFILE_NAME"), profileName, 0);
					Row row = trackingAuditDO != null ? trackingAuditDO.getRow("O365AuditTracking", crit) : null;
					if (row != null) {
						Long alertProfileCount = (Long) row.get("NO_OF_ALERT_PROFILES");
						Long auditProfileCount = (Long) row.get("NO_OF_AUDIT_PROFILES");
						if (profileDetails.optBoolean("IS_ALERT")) {
							row.set("NO_OF_ALERT_PROFILES", alertProfileCount + 1);
						} else {
							row.set("NO_OF_AUDIT_PROFILES", auditProfileCount + 1);
						}
						trackingAuditDO.updateRow(row);
						CommonUtil.getPersistenceLite().update(trackingAuditDO);
					} else {
						row = new Row("O365AuditTracking");
						row.set("PROFILE_NAME", profileName);
						if (profileDetails.optBoolean("IS_ALERT")) {
							row.set("NO_OF_ALERT_PROFILES", 1);
						} else {
							row.set("NO_OF_AUDIT_PROFILES", 1);
						}
						DataObject dObj = CommonUtil.getPersistenceLite().constructDataObject();
						dObj.addRow(row);
						CommonUtil.getPersistenceLite().add(dObj);
					}
					// Reloads the cache so it includes the row just stored.
					getTrackingAuditDO();
				}
			} else if (allowedReportOperations.contains(operation) && (requestedURL.startsWith("/RestAPI/WC/Technician") || requestedURL.startsWith("/RestAPI/WC/HDTAudit"))) {

				Boolean isAdd = false;
				Row row;
				// Delegation usage is kept in a single row. It is created with zero counters the
				// first time.
				if (trackingDelegationDO.size("O365DelegationTracking") > 0) {
					row = trackingDelegationDO.getFirstRow("O365DelegationTracking");
				} else {
					row = new Row("O365DelegationTracking");
					row.set("AUDIT_REPORT_ACCESS", 0L);
					row.set("ACTIVITY_REPORT_ACCESS", 0L);
					row.set("DETAILED_VIEW_ACCESS", 0L);
					isAdd = true;
				}
				if (operation.equalsIgnoreCase("getDetailedView")) {
					Long accessCount = (Long) (row.get("DETAILED_VIEW_ACCESS"));
					row.set("DETAILED_VIEW_ACCESS", accessCount + 1);
					noOfClicks++;
				} else if (operation.equalsIgnoreCase("getHDDAudit")) {
					JSONObject requestObject = new JSONObject(request.getParameter("REQUEST_DETAILS").toString());
					// When IS_AUDIT is missing, the request counts as an audit report access.
					if(requestObject.optBoolean("IS_AUDIT",true)){
						Long count = (Long) ((row.get("AUDIT_REPORT_ACCESS"))) ;
						row.set("AUDIT_REPORT_ACCESS", count + 1);
					}else {
						Long count = (Long) ((row.get("ACTIVITY_REPORT_ACCESS"))) ;
						row.set("ACTIVITY_REPORT_ACCESS", count + 1);
					}
					noOfClicks++;
				}
				// The row is only added to or updated in the cache here. It is persisted at the
				// next flush.
				if (isAdd) {
					trackingDelegationDO.addRow(row);
				} else {
					trackingDelegationDO.updateRow(row);
				}
				if (noOfClicks > 10) {
					updateAllDOS();
				}

			} else if (allowedReportOperations.contains(operation) && requestedURL.startsWith("/RestAPI/WC/Monitoring")) {

				String profileName = null;
				// The monitor names are loaded lazily on first use.
				if (monitorVsName == null) {
					getMonitorDetails();
				}

				if (monitorVsName != null) {
					if (operation.equalsIgnoreCase("getAllServiceHealth")) {
						// Overall service health has no profile id, so it is tracked under a fixed
						// name.
						profileName = "ALL_SERVICE";
					} else {
						// exportMonitor sends its profile in EXPORT_DETAILS. The other operations
						// use PROFILE_DETAILS.
						JSONObject profileDetails = operation.equalsIgnoreCase("exportMonitor") ? new JSONObject(request.getParameter("EXPORT_DETAILS")) : new JSONObject(request.getParameter("PROFILE_DETAILS"));
						// A monitor id that is not yet cached triggers one reload before the name
						// lookup.
						if (!monitorVsName.has(profileDetails.get("REPORT_PROFILE_ID").toString())) {
							getMonitorDetails();
						}
						profileName = monitorVsName.optString(profileDetails.get("REPORT_PROFILE_ID").toString(), null);
					}
					updateMonitoringRow(profileName, new Function<Row, Row>() {
						@Override
						public Row apply(Row row) {
							if (operation.equalsIgnoreCase("exportMonitor")) {
								Long exportCount = (Long) row.get("EXPORT_COUNT");
								row.set("EXPORT_COUNT", (exportCount + 1));
							} else if (operation.equalsIgnoreCase("getMonitorData") || operation.equalsIgnoreCase("getAllServiceHealth") || operation.equalsIgnoreCase("getMonitorOverviewData")) {
								Long accessCount = (Long) row.get("ACCESS_COUNT");
								row.set("ACCESS_COUNT", (accessCount + 1));
							} else {
								// Any other allowed operation ends up in the catch below and is
								// only logged, so nothing is counted.
								throw new IllegalStateException("Unknown operation tracked in monitoring");
							}
							return row;
						}
					});
				}
			} else if (allowedReportOperations.contains(operation) &&  requestedURL.startsWith("/RestAPI/WC/Security") ) {
				String  profileName = null ;
				// The profile names are loaded lazily, then reloaded once if the requested id is
				// missing.
				if (profileVsName == null) {
					getProfileDetails();
				}

				if (profileVsName != null) {
					JSONObject details = new JSONObject(request.getParameter("DETAILS"));
					if(details.has("REPORT_PROFILE_ID")){
						Long reportProfileId = details.getLong("REPORT_PROFILE_ID");
						if (!profileVsName.has(reportProfileId.toString())) {
							getProfileDetails();
						}
						// A profile still unknown after the reload is silently skipped.
						if(profileVsName.has(reportProfileId.toString())) {
							profileName = profileVsName.optString(reportProfileId.toString(), null);
							updateSecurityRow(profileName, new Function<Row, Row>() {
								@Override
								public Row apply(Row row) {
									Long accessCount = (Long) row.get("ACCESS_COUNT");
									row.set("ACCESS_COUNT", (accessCount + 1));
									return row;
								}
							});
						}
					}

				}

			}
		} catch (Exception e) {
			// Failures are logged at INFO with their stack trace and are not rethrown, so a
			// tracking error never reaches the caller.
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

}
