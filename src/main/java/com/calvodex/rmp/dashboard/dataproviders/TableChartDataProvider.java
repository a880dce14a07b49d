/*
 * Builds the JSON model that a dashboard table-chart widget renders as an operations summary table
 * for the service tab and container named in the request. getDataModel reads the layout,
 * container, tab and domain from params and resolves the tab through a map from tab name to id. It
 * then takes at most one branch: Active Directory, Azure AD, Exchange, SharePoint/OneDrive,
 * WorkDrive or Google Workspace, and each branch fetches one page of operations from its own
 * service helper. Every branch fills the same shape of column widths, a header row of i18n keys,
 * and body rows whose cells carry value, icon, class and click-action entries for the client.
 * Paging arrives inside the "type" parameter as a JSON string and goes back as page, pageSize and
 * totalRows. Any exception is logged and turned into a no-data message, and the outer wrapper is
 * returned in every case.
 */
package com.calvodex.rmp.dashboard.dataproviders;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.layout.ComponentDataProvider;
import com.calvodex.ads.fw.common.layout.Container;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.azureconfiguration.AzureConfigurationServer;
import com.calvodex.rmp.azure.backup.AzureBackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.JsMessage;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.dashboard.DashboardUtil;
import com.calvodex.rmp.gsuite.dashboard.GoogleDashboardServer;
import com.calvodex.rmp.gsuite.util.GConstants;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.dashboard.ExchangeDashboardServer;
import com.calvodex.rmp.sharepoint.dashboard.SPDashboardUtil;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.workdrive.dashboard.WorkDriveDashboardUtil;
import com.calvodex.rmp.workdrive.util.WDConstants;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data provider class for populating table chart graph of all the service
 *
 */
public class TableChartDataProvider implements ComponentDataProvider {

	/**
	 * Always returns false: the answer is a constant and is not computed from any field or request
	 * data.
	 */
	@Override
	public boolean isDataAvailable() {
		return false;
	}

	/**
	 * Reads only params, not the request, and returns an envelope whose DATA object holds either a
	 * table description or a noDataErrorInfo entry. Every branch builds the same nested structure:
	 * colgroup widths, a header with thead.tr[0].th column names, and a row with tbody.tr entries
	 * whose th cells hold rowValue arrays of display objects. The order of cells in each body row
	 * must match the order of column names in the header, because the client pairs them by
	 * position.
	 */
	@SuppressWarnings("unused")
	@Override
	public JSONObject getDataModel(final HttpServletRequest request, final JSONObject params) {
		// dataModel is the outer envelope and data is the widget payload. Both are created before
		// the try block so that the catch block can still write an error message into data and the
		// envelope can still be returned.
		JSONObject dataModel = new JSONObject();
		JSONObject data = new JSONObject();
		// Container is used only to look up the container's details from its id, in order to get
		// its name.
		Container container = new Container();

		try {
			// getLong and getInt throw a JSONException when the key is missing or not numeric.
			// That exception is caught at the end and produces the internal-error message, not a
			// table.
			Long layoutId = params.getLong("LAYOUT_ID");
			// Maps each tab's i18n key to its id in this layout. Each branch below calls
			// containsKey before get, because get returns null for a missing key, and comparing
			// that null Integer with the int tabId would unbox it and throw a
			// NullPointerException.
			HashMap<String, Integer> tabIds = DashboardUtil.getTabsVsIds(layoutId);
			Long contId = params.getLong("containerId");
			int tabId = params.getInt("tabId");
			// domainName stays null unless a non-empty value is supplied. A null domain selects
			// the no-data branch before any tab is checked.
			String domainName = null;

			// An empty string is treated the same as an absent key, so {"domainName": ""} also
			// leads to the no-data message.
			if (params.has("domainName") && !params.getString("domainName").equalsIgnoreCase("")) {
				domainName = params.getString("domainName");
			}

			// The container name is an i18n key. Each branch produces a table only for
			// "rmp.dashboard.operation_summary"; for any other container, data ends up holding
			// just the two keys set after the branches.
			JSONObject containerDetails = container.getDataModel(contId);
			String containerName = containerDetails.getString("CONTAINER_NAME");
			// Both bundles are loaded for the server's default locale, not for a locale taken from
			// the request. resBundle supplies labels in the SharePoint and WorkDrive branches, and
			// jsResBundle supplies labels in the Active Directory and Exchange branches.
			RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
			JsMessage jsResBundle = ResourceBundleMgr.getInstance().getJsMessageBundle(I18NUtil.getDefaultLocale());
			/*
			 * Set the table chart JSON data
			 */
			if (domainName == null) {
				// With no domain there is nothing to query, so the payload carries only this icon
				// and message key plus the trailing refresh settings.
				JSONObject noDataErrorInfo = new JSONObject();
				noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
				noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
				data.put("noDataErrorInfo", noDataErrorInfo);
			} else if (tabIds.containsKey("rmp.dashboard.active_directory") && tabId == tabIds.get("rmp.dashboard.active_directory")) {// If tab is active directory
				// Pages are 1-based and hold 15 rows in this branch. Azure uses 10 rows per page.
				int page = 1;
				int pageSize = 15;

				// Any other container on the Active Directory tab skips the whole block and gets
				// no table.
				if (containerName.equalsIgnoreCase("rmp.dashboard.operation_summary")) {// If it's operations summary

					// "type" arrives as a JSON string such as {"page":3}. The raw text is tested
					// for the substring "page" before it is parsed. A string that contains "page"
					// but has no page key makes getInt throw, and the outer handler then reports
					// an internal error.
					if (params.has("type") && params.getString("type").contains("page")) {
						page = new JSONObject(params.getString("type")).getInt("page");
						data.put("page", page);
					} else {
						data.put("page", page);
					}

					// pageSize is sent back with page so the client can work out the number of
					// pages from totalRows.
					data.put("pageSize", pageSize);

					// The domain id is stored as a string property and parsed for each query. If
					// the property is missing, Long.parseLong(null) throws a
					// NumberFormatException, which the outer handler catches.
					Properties domainDetails = RMPDomainHandler.getDomainDetailsByName(domainName);
					long totalRows = DashboardUtil.getTotalOperationsCount(Long.parseLong(domainDetails.getProperty("DOMAIN_ID")));

					// A count of zero gives the no-data message. page and pageSize have already
					// been put into data, but no table keys are set.
					if (totalRows == 0) {
						JSONObject noDataErrorInfo = new JSONObject();
						noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
						noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
						data.put("noDataErrorInfo", noDataErrorInfo);
					} else {
						data.put("totalRows", totalRows);
						// Converts the 1-based page into a 1-based starting row. For page 3 with
						// 15 rows per page: (3 - 1) * 15 + 1 = 31, so rows 31 to 45 are requested.
						int rangeStart = ((page - 1) * pageSize) + 1;
						
						// Each element is a positional JSONArray. Index 0 is the operation type
						// ordinal, 1 the object count, 2 the status ordinal, 3 the start time, 4
						// the time taken, 5 the initiator, 6 the operation id, and 9 the backup
						// type for backups.
						JSONArray operationInfo = DashboardUtil.getOperationInfoData(Long.parseLong(domainDetails.getProperty("DOMAIN_ID")), rangeStart, pageSize);// Get the operation details
						// The chart id includes the container id, so each widget instance gets its
						// own DOM id.
						String chartId = "table_" + contId;
						// Six widths, one per header column, adding up to 100 percent: 20 + 12 +
						// 15 + 15 + 18 + 20.
						JSONArray colgroup = new JSONArray();
						colgroup.put("20%");
						colgroup.put("12%");
						colgroup.put("15%");
						colgroup.put("15%");
						colgroup.put("18%");
						colgroup.put("20%");

						// The header and body ids both end with the container id, so two summary
						// widgets on one page do not share ids.
						JSONObject header = new JSONObject();
						header.put("id", "operationSummaryHeader_" + contId);
						header.put("class", "table-style-19");

						// Six column keys. The cells appended to thArr1 for each row below follow
						// this same order.
						JSONArray thArr = new JSONArray();
						thArr.put(new JSONObject().put("columnName", "rmp.dashboard.Operations"));
						thArr.put(new JSONObject().put("columnName", "rmp.dashboard.ad.no_of_objects"));
						thArr.put(new JSONObject().put("columnName", "rmp.dashboard.started_started_on"));
						thArr.put(new JSONObject().put("columnName", "rmp.dashboard.Time_Taken"));
						thArr.put(new JSONObject().put("columnName", "rmp.common.initiated_by"));
						thArr.put(new JSONObject().put("columnName", "rmp.common.status"));

						// thead holds a list of rows, and this list has exactly one header row.
						JSONArray trArr = new JSONArray();
						trArr.put(new JSONObject().put("th", thArr));

						JSONObject thead = new JSONObject();
						thead.put("tr", trArr);
						header.put("thead", thead);

						JSONObject row = new JSONObject();
						row.put("id", "operationSummaryRows_" + contId);
						row.put("class", "table-style-19");

						// Collects one body row per displayed operation. It stays empty when no
						// operation qualifies, and an empty tbody is still sent.
						JSONArray trArr1 = new JSONArray();

						for (int i = 0; i < operationInfo.length(); i++) {
							JSONArray thArr1 = new JSONArray();
							JSONArray operation = operationInfo.getJSONArray(i);

							JSONObject operationRowVal = new JSONObject();
							// Operation types are matched by enum ordinal. Reordering the
							// OperationType constants would change which label each stored number
							// gets.
							int operationTypeId = operation.getInt(0);

							// DC full backups produce no row at all. A page can therefore show
							// fewer rows than pageSize, while totalRows still holds the count
							// returned for the domain.
							if (!(operationTypeId == OperationType.DCFullBackup.ordinal()) /*DC full backups are not shown in the summary*/) {
								if (operationTypeId == OperationType.Backup.ordinal()) {
									// The backup type at index 9 is read only for Backup
									// operations, so other operation arrays are not required to
									// have that index.
									int backupTypeId = operation.getInt(9);

									// Three backup types share the full-backup label and Sync gets
									// the incremental label. Any other backup type leaves
									// operationRowVal as an empty object, so the first cell
									// renders blank.
									if (backupTypeId == BackupType.InitBackup.ordinal() || backupTypeId == BackupType.Fullbackup.ordinal() || backupTypeId == BackupType.DCchangeFullBackup.ordinal()) {//Is it a full backup
										operationRowVal.put("value", "rmp.ad.backup.fullbackup");
										operationRowVal.put("icon", "fw-inline-icon fw-mr-10 fw-icn-backup-full");
										operationRowVal.put("style", "display: inline-block;");
									} else if (backupTypeId == BackupType.Sync.ordinal()) {
										operationRowVal.put("value", "rmp.ad.backup.incrementalbackup");
										operationRowVal.put("icon", "fw-inline-icon fw-icn-backup-incre fw-mr-10");
										operationRowVal.put("style", "display: inline-block;");
									}
								} else if (operationTypeId == OperationType.Restore.ordinal() || operationTypeId == OperationType.Revert.ordinal()) {
									operationRowVal.put("value", "rmp.ad.recovery.restore");
									operationRowVal.put("icon", "fw-inline-icon fw-mr-10 fw-icn-restore");
									operationRowVal.put("style", "display: inline-block;");
								} else if (operationTypeId == OperationType.Recycle.ordinal()) {
									operationRowVal.put("value", "rmp.recycle.recycle");
									operationRowVal.put("icon", "fw-inline-icon fw-mr-10 fw-icn-recycle");
									operationRowVal.put("style", "display: inline-block;");
								} else if (operationTypeId == OperationType.Rollback.ordinal()) {
									operationRowVal.put("value", "rmp.ad.recovery.rollback");
									operationRowVal.put("icon", "fw-inline-icon fw-mr-10 fw-icn-rollback");
									operationRowVal.put("style", "display: inline-block;");
								}

								JSONObject countRowVal = new JSONObject();

								int objectsCount = operation.getInt(1);
								String countRowClasses = "";
								int status = operation.getInt(2);
								// The count becomes a clickable link only when there is at least
								// one object and the status is one of the four finished states.
								// For example, 12 objects with Completed gives "fw-link
								// cursor-pointer", while 0 objects, or a status still running,
								// gives an empty class.
								if (objectsCount > 0 && (status == OperationStatus.Completed.ordinal() || status == OperationStatus.Failed.ordinal() || status == OperationStatus.PartiallyCompleted.ordinal() || status == OperationStatus.Interrupted.ordinal())) {
									countRowClasses += "fw-link cursor-pointer";
								}
								
								// The label joins the number with a localized word from the JS
								// bundle, for example "12 " followed by the bundle's text for
								// rmp.common.objects.
								countRowVal.put("value", objectsCount + " " + jsResBundle.getString("rmp.common.objects"));
								countRowVal.put("class", countRowClasses);
								countRowVal.put("style", "display: inline-block;");
								// The id is "operation_" plus the operation id from index 6. The
								// divAction is set even when the cell is not styled as a link.
								countRowVal.put("id", "operation_" + operation.getInt(6));
								countRowVal.put("divAction", "getOperationData");
								
								JSONObject startTimeRowVal = new JSONObject();
								// The start time is passed through as a raw string, and the flag
								// tells the client to format it as a date-time in its time zone.
								startTimeRowVal.put("isDateTimeZoneFormat", true);
								startTimeRowVal.put("value", operation.getString(3));
								JSONObject timeTakenRowVal = new JSONObject();
								timeTakenRowVal.put("value", operation.getString(4));
								JSONObject initByRowVal = new JSONObject();
								// The visible value is HTML-escaped, while the title tooltip
								// carries the unescaped initiator string.
								initByRowVal.put("value", StringEscapeUtils.escapeHtml4(operation.getString(5)));
								initByRowVal.put("title", operation.getString(5));
								initByRowVal.put("class", "text-ellipsis");

								JSONArray statusRowArr = new JSONArray();
								JSONObject statusMsgRowVal = new JSONObject();
								String statusMsg = "";
								String statusIcnClass = "";
								int backReqStatus = operation.getInt(7);

								// Completed and PartiallyCompleted are both shown as success with
								// a green bullet. Failed and Interrupted get a red bullet with
								// their own message key. Every other status, including any unknown
								// ordinal, is shown as running with a loading dot.
								if (status == OperationStatus.Completed.ordinal() || status == OperationStatus.PartiallyCompleted.ordinal()) {
									statusMsg = "rmp.common.success";
									statusIcnClass = "fw-inline-icon fw-icn-green-bullet";
								} else if (status == OperationStatus.Failed.ordinal() || status == OperationStatus.Interrupted.ordinal()) {
									statusMsg = (status == OperationStatus.Failed.ordinal()) ? "rmp.common.failed" : "rmp.o365.backup.interrupted";
									statusIcnClass = "fw-inline-icon fw-icn-red-bullet";
								} else {
									statusMsg = "rmp.o365.backup.running";
									statusIcnClass = "loading-dot";
								}

								statusMsgRowVal.put("value", statusMsg);
								// The margin class is appended to whichever icon class was chosen
								// above.
								statusMsgRowVal.put("icon", statusIcnClass + " fw-ml-m8");
								statusMsgRowVal.put("style", "display: inline-block;");

								// Every Active Directory row gets a details link that calls
								// loadBackupSteps. Its id is "backup_" plus the operation id.
								JSONObject stepsDetailsRowVal = new JSONObject();
								stepsDetailsRowVal.put("value", "rmp.exchange.common.details");
								stepsDetailsRowVal.put("class", "fw-link cursor-pointer");
								stepsDetailsRowVal.put("style", "display: inline-block;");
								stepsDetailsRowVal.put("divAction", "loadBackupSteps");
								stepsDetailsRowVal.put("id", "backup_" + operation.getInt(6));

								statusRowArr.put(statusMsgRowVal);
								statusRowArr.put(stepsDetailsRowVal);

								// Six cells in header order. The last cell holds two entries, the
								// status text and the details link.
								thArr1.put(new JSONObject().put("rowValue", new JSONArray().put(operationRowVal)));
								thArr1.put(new JSONObject().put("rowValue", new JSONArray().put(countRowVal)));
								thArr1.put(new JSONObject().put("rowValue", new JSONArray().put(startTimeRowVal)));
								thArr1.put(new JSONObject().put("rowValue", new JSONArray().put(timeTakenRowVal)));
								thArr1.put(new JSONObject().put("rowValue", new JSONArray().put(initByRowVal)));
								thArr1.put(new JSONObject().put("rowValue", statusRowArr));

								// The operation id is added as a second class token on the row.
								// attr holds the entire positional array serialized as the JSON
								// string {"backupDetails":[...]}, so the client can read every
								// field without another request.
								JSONObject thObj = new JSONObject();
								thObj.put("th", thArr1);
								thObj.put("class", "infoNode " + operation.getInt(6));
								thObj.put("attr", new JSONObject().put("backupDetails", operation).toString());

								trArr1.put(thObj);
							}
						}

						JSONObject tbody = new JSONObject();
						tbody.put("tr", trArr1);
						row.put("tbody", tbody);

						// These table keys are set only when the count is non-zero. The no-data
						// case leaves them out entirely.
						data.put("chartId", chartId);
						data.put("colgroup", colgroup);
						data.put("header", header);
						data.put("row", row);

					}
				}
			} else if (tabIds.containsKey("rmp.dashboard.azure_ad") && tabId == tabIds.get("rmp.dashboard.azure_ad")) {// If tab is azure ad directory
				// Azure pages hold 10 rows each, unlike the 15 used by the other branches.
				int page = 1;
				int pageSize = 10;

				if (containerName.equalsIgnoreCase("rmp.dashboard.operation_summary")) {// If it's operations summary
					// Only the first account returned for the domain is used, through its
					// TENANT_ID. An empty array makes getJSONObject(0) throw, and the outer
					// handler then reports an internal error.
					JSONArray azureO365AccountInfo = AzureConfigurationServer.getAzureO365AccountsDetailsByName(domainName);
					
					if (params.has("type") && params.getString("type").contains("page")) {
						page = new JSONObject(params.getString("type")).getInt("page");
						data.put("page", page);
					} else {
						data.put("page", page);
					}

					data.put("pageSize", pageSize);

					// PAGE_NO is 0-based, so page 1 becomes 0 and page 4 becomes 3. The same
					// parameter object is passed to both the count call and the fetch call, so the
					// total and the page come from the same filters.
					JSONObject azureOperationsListParams = new JSONObject().put("ACCOUNT_ID", azureO365AccountInfo.getJSONObject(0).getLong("TENANT_ID"))
					.put("PAGE_NO", page - 1)
					.put("IS_ASCENDING", false)				
					.put("OPERATION_TYPE", -1)
					.put("ONLY_SUCCESS", false)
					.put("FROM_DASHBOARD", true)
					.put("PAGE_LIMIT", pageSize)
					.put("SHOULD_CONTAIN_OBJECTS", false);
					
					// Both 0 and -1 from the count are treated as "no data" below, so no table is
					// built for either.
					int totalRows = AzureBackupUtil.getOperationsCount(azureOperationsListParams);

					if (totalRows == 0 || totalRows == -1) {
						JSONObject noDataErrorInfo = new JSONObject();
						noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
						noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
						data.put("noDataErrorInfo", noDataErrorInfo);
					} else {
						data.put("totalRows", totalRows);

						// Operations sit under BACKUP_OPERATIONS as keyed JSONObjects, unlike the
						// positional arrays in the Active Directory branch.
						JSONArray operationInfo = AzureBackupUtil.getOperations(azureOperationsListParams).getJSONArray("BACKUP_OPERATIONS");// Get the operation details
						String chartId = "table_" + contId;
						// Six widths adding up to 100 percent: 20 + 15 + 20 + 15 + 15 + 15.
						JSONArray colgroup = new JSONArray();
						colgroup.put("20%");
						colgroup.put("15%");
						colgroup.put("20%");
						colgroup.put("15%");
						colgroup.put("15%");
						colgroup.put("15%");

						JSONObject header = new JSONObject();
						header.put("id", "operationSummaryHeader_" + contId);
						header.put("class", "table-style-19");

						JSONArray thArr = new JSONArray();
						thArr.put(new JSONObject().put("columnName", "rmp.dashboard.Operations"));
						thArr.put(new JSONObject().put("columnName", "rmp.dashboard.ad.no_of_objects"));
						thArr.put(new JSONObject().put("columnName", "rmp.dashboard.started_started_on"));
						thArr.put(new JSONObject().put("columnName", "rmp.dashboard.Time_Taken"));
						thArr.put(new JSONObject().put("columnName", "rmp.common.initiated_by"));
						thArr.put(new JSONObject().put("columnName", "rmp.common.status"));

						JSONArray trArr = new JSONArray();
						trArr.put(new JSONObject().put("th", thArr));

						JSONObject thead = new JSONObject();
						thead.put("tr", trArr);
						header.put("thead", thead);

						JSONObject row = new JSONObject();
						row.put("id", "operationSummaryRows_" + contId);
						row.put("class", "table-style-19");

						JSONArray trArr1 = new JSONArray();

						for (int i = 0; i < operationInfo.length(); i++) {
							JSONArray thArr1 = new JSONArray();
							JSONObject operation = operationInfo.getJSONObject(i);

							// All six cell objects are created before any checks. An operation
							// type or status that matches no branch still produces an empty cell,
							// so the column count stays at six.
							JSONObject operationRowVal = new JSONObject();
							JSONObject countRowVal = new JSONObject();
							JSONObject startTimeRowVal = new JSONObject();
							JSONObject timeTakenRowVal = new JSONObject();
							JSONObject initByRowVal = new JSONObject();
							JSONObject statusRowVal = new JSONObject();							
							int operationTypeId = operation.getInt("OPERATION_TYPE");
							
							// Azure types are also matched by ordinal. INIT_BACKUP and FULL_BACKUP
							// share the full-backup label. These labels are literal English
							// strings rather than i18n keys.
							if (operationTypeId == AzureConstants.AzureOperationType.INIT_BACKUP.ordinal() || operationTypeId == AzureConstants.AzureOperationType.FULL_BACKUP.ordinal()) {//Is it a full backup
								operationRowVal.put("value", "Full Backup");
								operationRowVal.put("icon", "fw-inline-icon fw-mr-10 fw-icn-backup-full");
								operationRowVal.put("style", "display: inline-block;");								
							} else if (operationTypeId == AzureConstants.AzureOperationType.INCREMENTAL_BACKUP.ordinal()) {
								operationRowVal.put("value", "Incremental Backup");
								operationRowVal.put("icon", "fw-inline-icon fw-icn-backup-incre fw-mr-10");
								operationRowVal.put("style", "display: inline-block;");								
							} else if (operationTypeId == AzureConstants.AzureOperationType.RESTORE.ordinal()) {
								operationRowVal.put("value", "Restore");
								operationRowVal.put("icon", "fw-inline-icon fw-mr-10 fw-icn-restore");
								operationRowVal.put("style", "display: inline-block;");								
							} else if (operationTypeId == AzureConstants.AzureOperationType.ROLLBACK.ordinal()) {
								operationRowVal.put("value", "Rollback");
								operationRowVal.put("icon", "fw-inline-icon fw-mr-10 fw-icn-rollback");
								operationRowVal.put("style", "display: inline-block;");									
							}															
							
							// OBJECT_COUNT is read as a long and followed by the literal text "
							// Objects".
							countRowVal.put("value", operation.getLong("OBJECT_COUNT") + " Objects");
							
							// Three outcomes. A count above zero on a finished operation becomes a
							// link. A count above zero on a RUNNING or QUEUED operation gets no
							// class, style or action. A zero count gets a plain inline style. For
							// example, an incremental backup with 40 objects that has completed
							// gets fw-link and navigateToRestorePage.
							if (operation.getLong("OBJECT_COUNT") > 0) {
								if (operation.getInt("STATUS") == AzureConstants.AzureOperationStatus.RUNNING.ordinal() || operation.getInt("STATUS") == AzureConstants.AzureOperationStatus.QUEUED.ordinal()) {
									//Hover style should not happen
								}else {
									countRowVal.put("class", "fw-link");
									countRowVal.put("style", "display: inline-block; cursor: pointer;");
									// The three backup types lead to the restore page. Every other
									// type, such as RESTORE or ROLLBACK, opens the restore modal
									// popup instead.
									if (operationTypeId == AzureConstants.AzureOperationType.INIT_BACKUP.ordinal() || operationTypeId == AzureConstants.AzureOperationType.FULL_BACKUP.ordinal() || operationTypeId == AzureConstants.AzureOperationType.INCREMENTAL_BACKUP.ordinal()) {//Is it a backup
										countRowVal.put("divAction", "navigateToRestorePage");	
									} else {
										countRowVal.put("divAction", "navigateToRestoreModalPopup");
									}
								}
							}else {
								//No hover style
								countRowVal.put("style", "display: inline-block; ");
							}
							// The id and attr are set on every count cell, whether or not it is a
							// link. attr carries the tenant id, which the navigation actions above
							// would need.
							countRowVal.put("id", operation.getLong("OPERATION_ID"));
							countRowVal.put("attr", operation.getLong("TENANT_ID"));

							startTimeRowVal.put("value", operation.getString("START_TIME"));

							timeTakenRowVal.put("value", operation.getString("DURATION"));

							// The initiator is HTML-escaped. Unlike the Active Directory branch,
							// no tooltip title is added.
							initByRowVal.put("value", StringEscapeUtils.escapeHtml4(operation.getString("INITIATOR")));

							int status = operation.getInt("STATUS");
							String statusMsg = "";
							String statusIcnClass = "";

							// COMPLETED and COMPLETED_WITH_WARNINGS show as success. A status
							// outside the listed groups leaves statusMsg empty, so the icon class
							// becomes just " fw-ml-m8".
							if (status == AzureConstants.AzureOperationStatus.COMPLETED.ordinal() || status == AzureConstants.AzureOperationStatus.COMPLETED_WITH_WARNINGS.ordinal()) {// Check for completed status
								statusMsg = "Success";
								statusIcnClass = "fw-inline-icon fw-icn-green-bullet";
							} else if (status == AzureConstants.AzureOperationStatus.FAILED.ordinal() || status == AzureConstants.AzureOperationStatus.INTERRUPTED.ordinal()) { // Check for failed or interrupted status
								statusMsg = status == AzureConstants.AzureOperationStatus.FAILED.ordinal() ? "Failed" : "Interrupted";
								statusIcnClass = "fw-inline-icon fw-icn-red-bullet";
							} else if (status == AzureConstants.AzureOperationStatus.RUNNING.ordinal() || status == AzureConstants.AzureOperationStatus.QUEUED.ordinal()) { //Backup running status 	
								statusMsg = "Running";
								statusIcnClass = "loading-dot";
							}

							statusRowVal.put("value", statusMsg);
							statusRowVal.put("icon", statusIcnClass + " fw-ml-m8");
							statusRowVal.put("style", "display: inline-block;");
							
							JSONArray statusRowValArray = new JSONArray();
							statusRowValArray.put(statusRowVal);
							
							JSONObject errorMsgRowVal = new JSONObject();
							
							// When STATUS_MSG is present, a second entry is added after the
							// status, which the client shows as an error popover.
							if (operation.has("STATUS_MSG")) {
								errorMsgRowVal.put("errorMsgPopOver", true);
								errorMsgRowVal.put("azureErrorMsg", operation.getString("STATUS_MSG"));
								statusRowValArray.put(errorMsgRowVal);
							}							
							
							thArr1.put(new JSONObject().put("rowValue", new JSONArray().put(operationRowVal)));							
							thArr1.put(new JSONObject().put("rowValue", new JSONArray().put(countRowVal)));							
							thArr1.put(new JSONObject().put("rowValue", new JSONArray().put(startTimeRowVal)));							
							thArr1.put(new JSONObject().put("rowValue", new JSONArray().put(timeTakenRowVal)));							
							thArr1.put(new JSONObject().put("rowValue", new JSONArray().put(initByRowVal)));							
							thArr1.put(new JSONObject().put("rowValue", statusRowValArray));

							// Azure rows carry no row class or attr, unlike the Active Directory
							// rows.
							trArr1.put(new JSONObject().put("th", thArr1));
						}

						JSONObject tbody = new JSONObject();
						tbody.put("tr", trArr1);
						row.put("tbody", tbody);

						data.put("chartId", chartId);
						data.put("colgroup", colgroup);
						data.put("header", header);
						data.put("row", row);
					}
				}
			} else if (tabIds.containsKey("rmp.dashboard.exchange") && tabId == tabIds.get("rmp.dashboard.exchange")) {// If tab is exchange
				if (containerName.equalsIgnoreCase("rmp.dashboard.operation_summary")) {// If it's operations summary
					// "type" defaults to an empty string, which never contains "opType", so the
					// first request falls back to Backup, page 1.
					String type = params.optString("type", "");
					String opType = "Backup";
					JSONObject queryParams = new JSONObject();
					// limit 15 matches the pageSize of 15 returned to the client further down.
					queryParams.put("limit", 15);

					// Once "opType" appears in the raw string, the string is parsed. opType must
					// then be present, because getString throws without it. page and opName are
					// optional, with defaults 1 and "". opName is sent back only when the client
					// supplied it.
					if (type.contains("opType")) {
						JSONObject typeObj = new JSONObject(type);
						opType = typeObj.getString("opType");
						queryParams.put("opType", opType);
						queryParams.put("pageNo", typeObj.optInt("page", 1));
						queryParams.put("opName", typeObj.optString("opName", ""));
						data.put("opType", opType);
						if(typeObj.has("opName")) {
							data.put("opName",queryParams.getString("opName"));
						}
					} else {
						queryParams.put("pageNo", 1);
						queryParams.put("opType", "Backup");
						data.put("opType", "Backup");
					}

					// The response must contain OPERATIONS, totalRows and pageNo. The paging
					// values returned to the client come from this response, not from the request.
					JSONObject operationInfo = ExchangeDashboardServer.getOperationInfo(domainName, queryParams);// Get the operation details
					
					JSONArray operations = operationInfo.getJSONArray("OPERATIONS");
					String chartId = "table_" + contId;
					// Four widths adding up to 100 percent: 20 + 20 + 15 + 45. The status column
					// is widest because it holds the count breakdown and the details link.
					JSONArray colgroup = new JSONArray();
					colgroup.put("20%");
					colgroup.put("20%");
					colgroup.put("15%");
					colgroup.put("45%");

					JSONObject header = new JSONObject();
					header.put("id", "operationSummaryHeader_" + contId);
					header.put("class", "table-style-19");

					JSONArray thArr = new JSONArray();
					thArr.put(new JSONObject().put("columnName", "rmp.dashboard.Operations"));					
					thArr.put(new JSONObject().put("columnName", "rmp.dashboard.started_started_on"));
					thArr.put(new JSONObject().put("columnName", "rmp.o365.restore.duration"));
					thArr.put(new JSONObject().put("columnName", "rmp.o365.restore.status"));

					JSONArray trArr = new JSONArray();
					trArr.put(new JSONObject().put("th", thArr));

					JSONObject thead = new JSONObject();
					thead.put("tr", trArr);
					header.put("thead", thead);

					JSONObject row = new JSONObject();
					row.put("id", "operationSummaryRows_" + contId);
					// Unlike the Active Directory table, these rows get hover styling and a fixed
					// table layout.
					row.put("class", "table-style-19 table-hover rmp-fixed-layout");

					JSONArray trArr1 = new JSONArray();
					// With no operations, a single placeholder row with a no-data message is added
					// instead, so the table body is never empty.
					if(operations.length() != 0){
						for (int i = 0; i < operations.length(); i++) {
							JSONArray thArr1 = new JSONArray();
							JSONObject operation = operations.getJSONObject(i);
							// A missing STATUS becomes -2. That value falls into the non-success
							// branches below and is also one of the statuses that get no
							// view-details link.
							int status = operation.optInt("STATUS",-2);

							JSONObject operationRowVal = new JSONObject();
							JSONObject startTimeRowVal = new JSONObject();
							JSONObject durationRowVal = new JSONObject();
							JSONArray statusRowArr = new JSONArray();

							// The name is HTML-escaped for display and left raw in the tooltip.
							// The text-ellipsis class truncates long names.
							operationRowVal.put("value", StringEscapeUtils.escapeHtml4(operation.getString("OPERATION_NAME")));
							operationRowVal.put("title", operation.getString("OPERATION_NAME"));
							operationRowVal.put("class", "text-ellipsis");

							// TIME must be stored as a java.sql.Timestamp object inside the JSON.
							// Any other type throws a ClassCastException, which the outer handler
							// turns into the internal-error message.
							startTimeRowVal.put("value", DateTimeUtil.formatDate((Timestamp) operation.get("TIME")));
							// When the formatter returns an empty string, the cell shows "-".
							String duration = GeneralUtil.formatTimeUnit(operation.getLong("DURATION"));
							durationRowVal.put("value", duration.equals("") ? "-" : duration);
							// Without TOTAL_COUNT, the status cell shows a per-item breakdown.
							// With TOTAL_COUNT, it shows a completed-over-total fraction.
							if (!operation.has("TOTAL_COUNT")) {
								// Status 0 or 1 builds a sequence of segments: success, then
								// warning or skipped, then failed, each followed by its count. For
								// example, SUCCESS_COUNT 10, WARNING_COUNT 2 and FAILURE_COUNT 1
								// give success (10), warning (2), failed (1).
								if (status == 0 || status == 1) {
									JSONObject statusRowValue = new JSONObject();
									statusRowValue.put("class", "fw-make-inline-block fw-mt-0");
									statusRowValue.put("icon", "fw-inline-icon fw-icn-tick-circle fw-mr-4");
									statusRowValue.put("i18nText", true);
									statusRowValue.put("value", "rmp.o365.backup.success");
									statusRowArr.put(statusRowValue);

									statusRowValue = new JSONObject();
									statusRowValue.put("class", "queue-list seperator fw-make-inline-block fw-pr-5");
									statusRowValue.put("value", "(" + operation.getInt("SUCCESS_COUNT") + ")");
									statusRowArr.put(statusRowValue);

									statusRowValue = new JSONObject();
									statusRowValue.put("icon", "fw-inline-icon fw-icn-warning-info fw-mr-4 fw-mt-m2 fw-pl-10");
									statusRowValue.put("class", "fw-make-inline-block fw-pt-0 fw-pb-0");
									statusRowValue.put("i18nText", true);
									// WARNING_COUNT takes priority. Without it, SKIPPED_COUNT is
									// required, because getInt throws when neither key exists and
									// the whole widget then falls back to the error message.
									if(operation.has("WARNING_COUNT")){
										statusRowValue.put("value", "rmp.o365.backup.warning");
										statusRowArr.put(statusRowValue);

										statusRowValue = new JSONObject();
										statusRowValue.put("class", "queue-list seperator fw-make-inline-block fw-pr-5");
										statusRowValue.put("value", "(" + operation.getInt("WARNING_COUNT") + ")");
										statusRowArr.put(statusRowValue);
									}
									else{
										statusRowValue.put("value", "rmp.o365.backup.skipped");
										statusRowArr.put(statusRowValue);

										statusRowValue = new JSONObject();
										statusRowValue.put("class", "queue-list seperator fw-make-inline-block fw-pr-5");
										statusRowValue.put("value", "(" + operation.getInt("SKIPPED_COUNT") + ")");
										statusRowArr.put(statusRowValue);
									}

									statusRowValue = new JSONObject();
									statusRowValue.put("icon", "fw-inline-icon fw-icn-circle-danger fw-mr-4 fw-pl-10");
									statusRowValue.put("class", "fw-make-inline-block fw-pt-0 fw-pb-0");
									statusRowValue.put("i18nText", true);
									statusRowValue.put("value", "rmp.o365.backup.failed");
									statusRowArr.put(statusRowValue);

									statusRowValue = new JSONObject();
									statusRowValue.put("class", "fw-make-inline-block");
									statusRowValue.put("value", "(" + operation.getInt("FAILURE_COUNT") + ")");
									statusRowArr.put(statusRowValue);
								} else {
									JSONObject statusRowValue = new JSONObject();
									// Statuses -3, -1, 6 and 8 show a loading dot. Every other
									// status outside 0 and 1 is shown in red text. Both cases take
									// their label from O365Constants for the numeric status.
									if(status == -3 || status == -1 || status == 6 || status == 8) {
										statusRowValue.put("icon", "loading-dot pull-left rmp-mr-5");
										statusRowValue.put("class", "pull-left rmp-mr-10");
										statusRowValue.put("i18nText", true);
										statusRowValue.put("value", O365Constants.getI18NString(O365Constants.getBackupStatus(status)));
									} else {
										statusRowValue.put("class", "text-danger pull-left rmp-mr-10");
										statusRowValue.put("i18nText", true);
										statusRowValue.put("value", O365Constants.getI18NString(O365Constants.getBackupStatus(status)));
									}
									statusRowArr.put(statusRowValue);
								}
							}else {
								JSONObject statusRowValue = new JSONObject();
								if(status == 0 || status == 1){
									// Gives text such as "7/9 Mailboxes completed" from
									// SUCCESS_COUNT 7 and TOTAL_COUNT 9. TOTAL_COUNT is read with
									// get, so its JSON value is printed as stored.
									statusRowValue.put("value", operation.getInt("SUCCESS_COUNT") + "/" + operation.get("TOTAL_COUNT") + " Mailboxes completed");
									statusRowArr.put(statusRowValue);
								}
								else{
									if(status == -3 || status == -1 || status == 6 || status == 8) {
										statusRowValue.put("icon", "loading-dot pull-left rmp-mr-5");
										statusRowValue.put("class", "pull-left rmp-mr-10");
										statusRowValue.put("i18nText", true);
										statusRowValue.put("value", O365Constants.getI18NString(O365Constants.getBackupStatus(status)));
									} else {
										statusRowValue.put("class", "text-danger pull-left rmp-mr-10");
										statusRowValue.put("i18nText", true);
										statusRowValue.put("value", O365Constants.getI18NString(O365Constants.getBackupStatus(status)));
									}
									statusRowArr.put(statusRowValue);
								}
							}
							// The view-details link is added for every status except -2, 6, 7, 8,
							// 9, 10, 11, 12 and 15. For example, status 1 gets the link, while
							// status 8 shows a loading dot but gets no link.
							if( ! (status == -2 || status == 6 || status == 7 || status == 8 || status == 9 || status == 10 || status == 11 || status == 12 || status == 15)) {
								JSONObject statusRowValue = new JSONObject();
								statusRowValue.put("class", "fw-bg-f5 fw-pt-4 fw-pb-4 fw-pr-30 fw-pl-30 fw-make-absolute fw-t-0 fw-r-0 fw-align-right fw-w-20p target rmp-mt-9");
								// The label comes from the JS bundle and is wrapped in an anchor.
								// attr passes the current opType and id passes IDENTIFIER, so
								// loadSteps can tell which operation list the row belongs to.
								statusRowValue.put("value", "<a>" + jsResBundle.getString("rmp.o365.backup.view_details") + "</a>");
								statusRowValue.put("divAction", "loadSteps");
								statusRowValue.put("attr",opType);
								statusRowValue.put("id", operation.getLong("IDENTIFIER"));
								statusRowArr.put(statusRowValue);
							}

							thArr1.put(new JSONObject().put("rowValue", new JSONArray().put(operationRowVal)));
							thArr1.put(new JSONObject().put("rowValue", new JSONArray().put(startTimeRowVal)));
							thArr1.put(new JSONObject().put("rowValue", new JSONArray().put(durationRowVal)));
							// store the backup ID of the operation
							thArr1.put(new JSONObject().put("attr",operation.optLong("BACKUP_ID",-1)).put("rowValue", statusRowArr).put("class","fw-mb-m2 fw-mt-3 fw-make-relative"));
							// IDENTIFIER is also put on the row object itself, next to its cells,
							// and the hover class gives the row its highlight.
							trArr1.put(new JSONObject().put("th", thArr1).put("IDENTIFIER",operation.getLong("IDENTIFIER")).put("class","hover-type-1"));
						}
					}
					else{
						JSONArray thArr1 = new JSONArray();
						// The placeholder cell uses colspan 9 and an i18n no-data key, so the
						// client translates it.
						thArr1.put(new JSONObject().put("rowValue", new JSONArray().put(new JSONObject().put("value","rmp.common.no_data_available").put("i18nText", true))).put("class","rmp-align-center").put("colspan",9));
						trArr1.put(new JSONObject().put("th", thArr1).put("class","hover-type-1"));
					}

					JSONObject tbody = new JSONObject();
					tbody.put("tr", trArr1);
					row.put("tbody", tbody);

					JSONObject summaryDropDownData = new JSONObject();
					// totalRows and page come from the helper's response. pageSize is fixed at 15,
					// the same as the query limit.
					data.put("totalRows", operationInfo.getInt("totalRows"));
					data.put("page", operationInfo.getInt("pageNo"));
					data.put("pageSize", 15);
					// The operation-type dropdown shows the current opType as selected. Changing
					// it calls the client action operationTypeChange.
					summaryDropDownData.put("id", "operationTypeDropdown");
					summaryDropDownData.put("selected", opType);
					summaryDropDownData.put("btnClass", "btn btn-default dropdown-toggle btn-white");
					summaryDropDownData.put("changedAction", "operationTypeChange");
					summaryDropDownData.put("ulClass", "dropdown-menu text-md fw-w-66 fw-mt-0 fw-pt-5 fw-pb-5");

					JSONArray options = new JSONArray();
					// Exchange offers Export as its third operation type. The SharePoint and
					// WorkDrive branches offer Download there instead.
					options.put(new JSONObject().put("id", 1).put("value", "Backup"));
					options.put(new JSONObject().put("id", 2).put("value", "Restore"));
					options.put(new JSONObject().put("id", 3).put("value", "Export"));
					summaryDropDownData.put("dropdownList", options);

					data.put("chartId", chartId);
					data.put("summarySelectDD", summaryDropDownData);
					// Enable the search option
					data.put("isSearchEnabled", true);
					data.put("colgroup", colgroup);
					data.put("header", header);
					data.put("row", row);
				}
			} else if (tabIds.containsKey("rmp.dashboard.sp_onedrive") && tabId == tabIds.get("rmp.dashboard.sp_onedrive")) { // If tab is sharepoint
				if (containerName.equalsIgnoreCase("rmp.dashboard.operation_summary")) {// If it's operations summary
					// Parses the request the same way as the Exchange branch. The rendering of
					// each operation below differs in its duration fallback, success rule, skipped
					// rule, spinner statuses and link label.
					String type = params.optString("type", "");
					String opType = "Backup";
					JSONObject queryParams = new JSONObject();
					queryParams.put("limit", 15);

					if (type.contains("opType")) {
						JSONObject typeObj = new JSONObject(type);
						opType = typeObj.getString("opType");
						queryParams.put("opType", opType);
						queryParams.put("pageNo", typeObj.optInt("page", 1));
						queryParams.put("opName", typeObj.optString("opName", ""));
						data.put("opType", opType);
						if(typeObj.has("opName")) {
							data.put("opName",queryParams.getString("opName"));
						}
					} else {
						queryParams.put("pageNo", 1);
						queryParams.put("opType", "Backup");
						data.put("opType", "Backup");
					}

					// The same response keys are expected: OPERATIONS, totalRows and pageNo.
					JSONObject operationInfo = SPDashboardUtil.getOperationInfo(domainName, queryParams);// Get the operation details

					JSONArray operations = operationInfo.getJSONArray("OPERATIONS");
					String chartId = "table_" + contId;
					JSONArray colgroup = new JSONArray();
					colgroup.put("20%");
					colgroup.put("20%");
					colgroup.put("15%");
					colgroup.put("45%");

					JSONObject header = new JSONObject();
					header.put("id", "operationSummaryHeader_" + contId);
					header.put("class", "table-style-19");

					JSONArray thArr = new JSONArray();
					thArr.put(new JSONObject().put("columnName", "rmp.dashboard.Operations"));					
					thArr.put(new JSONObject().put("columnName", "rmp.dashboard.started_started_on"));
					thArr.put(new JSONObject().put("columnName", "rmp.o365.restore.duration"));
					thArr.put(new JSONObject().put("columnName", "rmp.o365.restore.status"));

					JSONArray trArr = new JSONArray();
					trArr.put(new JSONObject().put("th", thArr));

					JSONObject thead = new JSONObject();
					thead.put("tr", trArr);
					header.put("thead", thead);

					JSONObject row = new JSONObject();
					row.put("id", "operationSummaryRows_" + contId);
					row.put("class", "table-style-19 table-hover rmp-fixed-layout");

					JSONArray trArr1 = new JSONArray();
					if(operations.length() != 0){
						for (int i = 0; i < operations.length(); i++) {
							JSONArray thArr1 = new JSONArray();
							JSONObject operation = operations.getJSONObject(i);
							// A missing STATUS becomes -2, which gets no view-details link below.
							int status = operation.optInt("STATUS",-2);

							JSONObject operationRowVal = new JSONObject();
							JSONObject startTimeRowVal = new JSONObject();
							JSONObject durationRowVal = new JSONObject();
							JSONArray statusRowArr = new JSONArray();

							operationRowVal.put("value", StringEscapeUtils.escapeHtml4(operation.getString("OPERATION_NAME")));
							operationRowVal.put("title", operation.getString("OPERATION_NAME"));
							operationRowVal.put("class", "text-ellipsis");

							// As in Exchange, TIME must be a Timestamp object, or the cast throws.
							startTimeRowVal.put("value", DateTimeUtil.formatDate((Timestamp) operation.get("TIME")));
							String duration = GeneralUtil.formatTimeUnit(operation.getLong("DURATION"));
							// An empty formatted duration is shown as "1 " plus the localized word
							// for second, where Exchange shows "-".
							durationRowVal.put("value", duration.equals("") ? "1 "+ resBundle.getString("rmp.common.second") : duration);
							if (!operation.has("TOTAL_COUNT")) {
								// Status 1 always gives the breakdown, and status 0 gives it only
								// for Backup or Download. A Restore with status 0 falls to the
								// other branch, and since 0 is not in the spinner set it is shown
								// in red with the O365 status label.
								if (status == 1 || (( opType.equals("Backup") || opType.equals("Download") ) && status == 0)) {
									JSONObject statusRowValue = new JSONObject();
									statusRowValue.put("class", "fw-make-inline-block fw-mt-0");
									statusRowValue.put("icon", "fw-inline-icon fw-icn-tick-circle fw-mr-4");
									statusRowValue.put("i18nText", true);
									statusRowValue.put("value", "rmp.o365.backup.success");
									statusRowArr.put(statusRowValue);

									statusRowValue = new JSONObject();
									statusRowValue.put("class", "queue-list seperator fw-make-inline-block fw-pr-5");
									statusRowValue.put("value", "(" + operation.getInt("SUCCESS_COUNT") + ")");
									statusRowArr.put(statusRowValue);

									statusRowValue = new JSONObject();
									statusRowValue.put("icon", "fw-inline-icon fw-icn-warning-info fw-mr-4 fw-mt-m2 fw-pl-10");
									statusRowValue.put("class", "fw-make-inline-block fw-pt-0 fw-pb-0");
									statusRowValue.put("i18nText", true);
									if(operation.has("WARNING_COUNT")){
										statusRowValue.put("value", "rmp.o365.backup.warning");
										statusRowArr.put(statusRowValue);

										statusRowValue = new JSONObject();
										statusRowValue.put("class", "queue-list seperator fw-make-inline-block fw-pr-5");
										statusRowValue.put("value", "(" + operation.getInt("WARNING_COUNT") + ")");
										statusRowArr.put(statusRowValue);
									}
									else{
										// The skipped segment appears only for Restore. For Backup
										// or Download without WARNING_COUNT, no middle segment is
										// added and the object prepared for it is discarded.
										if(opType.equals("Restore")){
											statusRowValue.put("value", "rmp.o365.backup.skipped");
											statusRowArr.put(statusRowValue);

											statusRowValue = new JSONObject();
											statusRowValue.put("class", "queue-list seperator fw-make-inline-block fw-pr-5");
											statusRowValue.put("value", "(" + operation.getInt("SKIPPED_COUNT") + ")");
											statusRowArr.put(statusRowValue);
										}
									}

									statusRowValue = new JSONObject();
									statusRowValue.put("icon", "fw-inline-icon fw-icn-circle-danger fw-mr-4 fw-pl-10");
									statusRowValue.put("class", "fw-make-inline-block fw-pt-0 fw-pb-0");
									statusRowValue.put("i18nText", true);
									statusRowValue.put("value", "rmp.o365.backup.failed");
									statusRowArr.put(statusRowValue);

									statusRowValue = new JSONObject();
									statusRowValue.put("class", "fw-make-inline-block");
									statusRowValue.put("value", "(" + operation.getInt("FAILURE_COUNT") + ")");
									statusRowArr.put(statusRowValue);
								} else {
									JSONObject statusRowValue = new JSONObject();
									// Only -1, 6 and 8 show a spinner here. -3, which Exchange
									// shows with a spinner, is rendered as red text in this
									// branch.
									if(status == -1 || status == 6 || status == 8) {
										statusRowValue.put("icon", "loading-dot pull-left rmp-mr-5");
										statusRowValue.put("class", "pull-left rmp-mr-10");
										statusRowValue.put("i18nText", true);
										statusRowValue.put("value", O365Constants.getI18NString(O365Constants.getBackupStatus(status)));
									} else {
										statusRowValue.put("class", "text-danger pull-left rmp-mr-10");
										statusRowValue.put("i18nText", true);
										statusRowValue.put("value", O365Constants.getI18NString(O365Constants.getBackupStatus(status)));
									}
									statusRowArr.put(statusRowValue);
								}
							}else {
								JSONObject statusRowValue = new JSONObject();
								if(status == 0 || status == 1){
									statusRowValue.put("value", operation.getInt("SUCCESS_COUNT") + "/" + operation.get("TOTAL_COUNT") + " Mailboxes completed");
									statusRowArr.put(statusRowValue);
								}
								else{
									if(status == -1 || status == 6 || status == 8) {
										statusRowValue.put("icon", "loading-dot pull-left rmp-mr-5");
										statusRowValue.put("class", "pull-left rmp-mr-10");
										statusRowValue.put("i18nText", true);
										statusRowValue.put("value", O365Constants.getI18NString(O365Constants.getBackupStatus(status)));
									} else {
										statusRowValue.put("class", "text-danger pull-left rmp-mr-10");
										statusRowValue.put("i18nText", true);
										statusRowValue.put("value", O365Constants.getI18NString(O365Constants.getBackupStatus(status)));
									}
									statusRowArr.put(statusRowValue);
								}
							}
							// Uses the same excluded statuses as Exchange for the view-details
							// link.
							if( ! (status == -2 || status == 6 || status == 7 || status == 8 || status == 9 || status == 10 || status == 11 || status == 12 || status == 15)) {
								JSONObject statusRowValue = new JSONObject();
								statusRowValue.put("class", "fw-bg-f5 fw-pt-4 fw-pb-4 fw-pr-30 fw-pl-30 fw-make-absolute fw-t-0 fw-r-0 fw-align-right fw-w-20p target rmp-mt-9");
								// Unlike Exchange, the link label comes from resBundle under the
								// key ads.notification_center.view_details.
								statusRowValue.put("value", "<a>" + resBundle.getString("ads.notification_center.view_details") + "</a>");
								statusRowValue.put("divAction", "loadSteps");
								statusRowValue.put("attr",opType);
								statusRowValue.put("id", operation.getLong("IDENTIFIER"));
								statusRowArr.put(statusRowValue);
							}

							thArr1.put(new JSONObject().put("rowValue", new JSONArray().put(operationRowVal)));
							thArr1.put(new JSONObject().put("rowValue", new JSONArray().put(startTimeRowVal)));
							thArr1.put(new JSONObject().put("rowValue", new JSONArray().put(durationRowVal)));
							// store the backup ID of the operation
							thArr1.put(new JSONObject().put("attr",operation.optLong("BACKUP_ID",-1)).put("rowValue", statusRowArr).put("class","fw-mb-m2 fw-mt-3 fw-make-relative"));
							trArr1.put(new JSONObject().put("th", thArr1).put("IDENTIFIER",operation.getLong("IDENTIFIER")).put("class","hover-type-1"));
						}
					}
					else{
						JSONArray thArr1 = new JSONArray();
						thArr1.put(new JSONObject().put("rowValue", new JSONArray().put(new JSONObject().put("value","rmp.common.no_data_available").put("i18nText", true))).put("class","rmp-align-center").put("colspan",9));
						trArr1.put(new JSONObject().put("th", thArr1).put("class","hover-type-1"));
					}

					JSONObject tbody = new JSONObject();
					tbody.put("tr", trArr1);
					row.put("tbody", tbody);

					JSONObject summaryDropDownData = new JSONObject();
					data.put("totalRows", operationInfo.getInt("totalRows"));
					data.put("page", operationInfo.getInt("pageNo"));
					data.put("pageSize", 15);
					summaryDropDownData.put("id", "operationTypeDropdown");
					summaryDropDownData.put("selected", opType);
					summaryDropDownData.put("btnClass", "btn btn-default dropdown-toggle btn-white");
					summaryDropDownData.put("changedAction", "operationTypeChange");
					// This dropdown list is wider than the Exchange one, using class fw-w-75
					// instead of fw-w-66.
					summaryDropDownData.put("ulClass", "dropdown-menu text-md fw-w-75 fw-mt-0 fw-pt-5 fw-pb-5");

					JSONArray options = new JSONArray();
					options.put(new JSONObject().put("id", 1).put("value", "Backup"));
					options.put(new JSONObject().put("id", 2).put("value", "Restore"));
					// Download replaces Exchange's Export as the third choice.
					options.put(new JSONObject().put("id", 3).put("value", "Download"));
					summaryDropDownData.put("dropdownList", options);

					data.put("chartId", chartId);
					data.put("summarySelectDD", summaryDropDownData);
					// Enable the search option
					data.put("isSearchEnabled", true);
					data.put("colgroup", colgroup);
					data.put("header", header);
					data.put("row", row);
				}
			} else if (tabIds.containsKey("rmp.dashboard.workdrive") && tabId == tabIds.get("rmp.dashboard.workdrive")) { // If tab is workdrive
				if (containerName.equalsIgnoreCase("rmp.dashboard.operation_summary")) {// If it's operations summary
					// Parses the request the same way as Exchange and SharePoint. TIME, DURATION,
					// the status defaults and the status labels are handled differently below.
					String type = params.optString("type", "");
					String opType = "Backup";
					JSONObject queryParams = new JSONObject();
					queryParams.put("limit", 15);

					if (type.contains("opType")) {
						JSONObject typeObj = new JSONObject(type);
						opType = typeObj.getString("opType");
						queryParams.put("opType", opType);
						queryParams.put("pageNo", typeObj.optInt("page", 1));
						queryParams.put("opName", typeObj.optString("opName", ""));
						data.put("opType", opType);
						if (typeObj.has("opName")) {
							data.put("opName", queryParams.getString("opName"));
						}
					} else {
						queryParams.put("pageNo", 1);
						queryParams.put("opType", "Backup");
						data.put("opType", "Backup");
					}

					// The WorkDrive helper must return OPERATIONS, totalRows and pageNo, just like
					// the other services.
					JSONObject operationInfo = WorkDriveDashboardUtil.getOperationInfo(domainName, queryParams);// Get the operation details

					JSONArray operations = operationInfo.getJSONArray("OPERATIONS");
					String chartId = "table_" + contId;
					JSONArray colgroup = new JSONArray();
					colgroup.put("20%");
					colgroup.put("20%");
					colgroup.put("15%");
					colgroup.put("45%");

					JSONObject header = new JSONObject();
					header.put("id", "operationSummaryHeader_" + contId);
					header.put("class", "table-style-19");

					JSONArray thArr = new JSONArray();
					thArr.put(new JSONObject().put("columnName", "rmp.dashboard.Operations"));
					thArr.put(new JSONObject().put("columnName", "rmp.dashboard.started_started_on"));
					thArr.put(new JSONObject().put("columnName", "rmp.o365.restore.duration"));
					thArr.put(new JSONObject().put("columnName", "rmp.o365.restore.status"));

					JSONArray trArr = new JSONArray();
					trArr.put(new JSONObject().put("th", thArr));

					JSONObject thead = new JSONObject();
					thead.put("tr", trArr);
					header.put("thead", thead);

					JSONObject row = new JSONObject();
					row.put("id", "operationSummaryRows_" + contId);
					row.put("class", "table-style-19 table-hover rmp-fixed-layout");

					JSONArray trArr1 = new JSONArray();
					if (operations.length() != 0) {
						for (int i = 0; i < operations.length(); i++) {
							JSONArray thArr1 = new JSONArray();
							JSONObject operation = operations.getJSONObject(i);
							// A missing STATUS becomes -3 here, not -2, and -3 is one of the
							// statuses that get no link below.
							int status = operation.optInt("STATUS", -3);

							JSONObject operationRowVal = new JSONObject();
							JSONObject startTimeRowVal = new JSONObject();
							JSONObject durationRowVal = new JSONObject();
							JSONArray statusRowArr = new JSONArray();

							operationRowVal.put("value", StringEscapeUtils.escapeHtml4(operation.getString("OPERATION_NAME")));
							operationRowVal.put("title", operation.getString("OPERATION_NAME"));
							operationRowVal.put("class", "text-ellipsis");

							// TIME is read as a long number and passed to the long overload of
							// formatDate, not cast to a Timestamp.
							startTimeRowVal.put("value", DateTimeUtil.formatDate(operation.getLong("TIME")));
							// DURATION is divided by 1000 using integer division before
							// formatting. For example, 125400 becomes 125, and anything under 1000
							// becomes 0. An empty formatted result is shown as "-".
							String duration = GeneralUtil.formatTimeUnit((operation.getLong("DURATION") / 1000));
							durationRowVal.put("value", duration.equals("") ? "-" : duration);
							if (!operation.has("TOTAL_COUNT")) {
								// Unlike SharePoint, status 0 or 1 gives the breakdown for every
								// opType.
								if (status == 0 || status == 1) {
									JSONObject statusRowValue = new JSONObject();
									statusRowValue.put("class", "fw-make-inline-block fw-mt-0");
									statusRowValue.put("icon", "fw-inline-icon fw-icn-tick-circle fw-mr-4");
									statusRowValue.put("i18nText", true);
									statusRowValue.put("value", "rmp.o365.backup.success");
									statusRowArr.put(statusRowValue);

									statusRowValue = new JSONObject();
									statusRowValue.put("class", "queue-list seperator fw-make-inline-block fw-pr-5");
									statusRowValue.put("value", "(" + operation.getInt("SUCCESS_COUNT") + ")");
									statusRowArr.put(statusRowValue);

									statusRowValue = new JSONObject();
									statusRowValue.put("icon", "fw-inline-icon fw-icn-warning-info fw-mr-4 fw-mt-m2 fw-pl-10");
									statusRowValue.put("class", "fw-make-inline-block fw-pt-0 fw-pb-0");
									statusRowValue.put("i18nText", true);
									if (operation.has("WARNING_COUNT")) {
										statusRowValue.put("value", "rmp.o365.backup.warning");
										statusRowArr.put(statusRowValue);

										statusRowValue = new JSONObject();
										statusRowValue.put("class", "queue-list seperator fw-make-inline-block fw-pr-5");
										statusRowValue.put("value", "(" + operation.getInt("WARNING_COUNT") + ")");
										statusRowArr.put(statusRowValue);
									} else {
										// As in SharePoint, the skipped segment is added only for
										// Restore when WARNING_COUNT is absent.
										if (opType.equals("Restore")) {
											statusRowValue.put("value", "rmp.o365.backup.skipped");
											statusRowArr.put(statusRowValue);

											statusRowValue = new JSONObject();
											statusRowValue.put("class", "queue-list seperator fw-make-inline-block fw-pr-5");
											statusRowValue.put("value", "(" + operation.getInt("SKIPPED_COUNT") + ")");
											statusRowArr.put(statusRowValue);
										}
									}

									statusRowValue = new JSONObject();
									statusRowValue.put("icon", "fw-inline-icon fw-icn-circle-danger fw-mr-4 fw-pl-10");
									statusRowValue.put("class", "fw-make-inline-block fw-pt-0 fw-pb-0");
									statusRowValue.put("i18nText", true);
									statusRowValue.put("value", "rmp.o365.backup.failed");
									statusRowArr.put(statusRowValue);

									statusRowValue = new JSONObject();
									statusRowValue.put("class", "fw-make-inline-block");
									statusRowValue.put("value", "(" + operation.getInt("FAILURE_COUNT") + ")");
									statusRowArr.put(statusRowValue);
								} else {
									JSONObject statusRowValue = new JSONObject();
									// -1, -2 and -4 show a spinner, and every other status is
									// shown in red. Labels come from WDConstants, not
									// O365Constants.
									if (status == -1 || status == -2 || status == -4) {
										statusRowValue.put("icon", "loading-dot pull-left rmp-mr-5");
										statusRowValue.put("class", "pull-left rmp-mr-10");
										statusRowValue.put("i18nText", true);
										statusRowValue.put("value", WDConstants.OperationStatus.getStatusString(status));
									} else {
										statusRowValue.put("class", "text-danger pull-left rmp-mr-10");
										statusRowValue.put("i18nText", true);
										statusRowValue.put("value", WDConstants.OperationStatus.getStatusString(status));
									}
									statusRowArr.put(statusRowValue);
								}
							} else {
								JSONObject statusRowValue = new JSONObject();
								if (status == 0 || status == 1) {
									statusRowValue.put("value", operation.getInt("SUCCESS_COUNT") + "/" + operation.get("TOTAL_COUNT") + " Mailboxes completed");
									statusRowArr.put(statusRowValue);
								} else {
									// In the TOTAL_COUNT case only -1 and -2 show a spinner, so -4
									// is shown in red text here.
									if (status == -1 || status == -2) {
										statusRowValue.put("icon", "loading-dot pull-left rmp-mr-5");
										statusRowValue.put("class", "pull-left rmp-mr-10");
										statusRowValue.put("i18nText", true);
										statusRowValue.put("value", WDConstants.OperationStatus.getStatusString(status));
									} else {
										statusRowValue.put("class", "text-danger pull-left rmp-mr-10");
										statusRowValue.put("i18nText", true);
										statusRowValue.put("value", WDConstants.OperationStatus.getStatusString(status));
									}
									statusRowArr.put(statusRowValue);
								}
							}
							// The link is left out for -3, -2, 4 and 5. For example, an operation
							// with no STATUS (-3) and a spinning -2 both lack the link.
							if (!(status == -3 || status == -2 || status == 4 || status == 5)) {
								JSONObject statusRowValue = new JSONObject();
								statusRowValue.put("class", "fw-bg-f5 fw-pt-4 fw-pb-4 fw-pr-30 fw-pl-30 fw-make-absolute fw-t-0 fw-r-0 fw-align-right fw-w-20p target rmp-mt-9");
								statusRowValue.put("value", "<a>" + resBundle.getString("ads.notification_center.view_details") + "</a>");
								statusRowValue.put("divAction", "loadSteps");
								statusRowValue.put("attr", opType);
								statusRowValue.put("id", operation.getLong("IDENTIFIER"));
								statusRowArr.put(statusRowValue);
							}

							thArr1.put(new JSONObject().put("rowValue", new JSONArray().put(operationRowVal)));
							thArr1.put(new JSONObject().put("rowValue", new JSONArray().put(startTimeRowVal)));
							thArr1.put(new JSONObject().put("rowValue", new JSONArray().put(durationRowVal)));
							// store the backup ID of the operation
							thArr1.put(new JSONObject().put("attr",operation.optLong("BACKUP_ID",-1)).put("rowValue", statusRowArr).put("class","fw-mb-m2 fw-mt-3 fw-make-relative"));
							trArr1.put(new JSONObject().put("th", thArr1).put("IDENTIFIER",operation.getLong("IDENTIFIER")).put("class","hover-type-1"));
						}
					} else {
						JSONArray thArr1 = new JSONArray();
						thArr1.put(new JSONObject().put("rowValue", new JSONArray().put(new JSONObject().put("value", "rmp.common.no_data_available").put("i18nText", true))).put("class", "rmp-align-center").put("colspan", 9));
						trArr1.put(new JSONObject().put("th", thArr1).put("class", "hover-type-1"));
					}

					JSONObject tbody = new JSONObject();
					tbody.put("tr", trArr1);
					row.put("tbody", tbody);

					JSONObject summaryDropDownData = new JSONObject();
					data.put("totalRows", operationInfo.getInt("totalRows"));
					data.put("page", operationInfo.getInt("pageNo"));
					data.put("pageSize", 15);
					summaryDropDownData.put("id", "operationTypeDropdown");
					summaryDropDownData.put("selected", opType);
					summaryDropDownData.put("btnClass", "btn btn-default dropdown-toggle btn-white");
					summaryDropDownData.put("changedAction", "operationTypeChange");
					summaryDropDownData.put("ulClass", "dropdown-menu text-md fw-w-75 fw-mt-0 fw-pt-5 fw-pb-5");

					JSONArray options = new JSONArray();
					options.put(new JSONObject().put("id", 1).put("value", "Backup"));
					options.put(new JSONObject().put("id", 2).put("value", "Restore"));
					options.put(new JSONObject().put("id", 3).put("value", "Download"));
					summaryDropDownData.put("dropdownList", options);

					data.put("chartId", chartId);
					data.put("summarySelectDD", summaryDropDownData);
					// Enable the search option
					data.put("isSearchEnabled", true);
					data.put("colgroup", colgroup);
					data.put("header", header);
					data.put("row", row);
				}
			} else if (tabIds.containsKey("rmp.dashboard.gsuite") && tabId == tabIds.get("rmp.dashboard.gsuite") && containerName.equalsIgnoreCase("rmp.dashboard.operation_summary")) {
				// The Google domain id is looked up by name and sent as DOMAIN_ID. Paging uses
				// SIZE and FROM here, instead of limit and pageNo.
				Long gDomainId = GoogleDashboardServer.getGWDomainIDByName(domainName);
				String type = params.optString("type", "");
				String opType = "Backup";
				JSONObject queryParams = new JSONObject();
				queryParams.put("DOMAIN_ID", gDomainId);
				queryParams.put("SIZE", 15);

				if (type.contains("opType")) {
					JSONObject typeObj = new JSONObject(type);
					opType = typeObj.getString("opType");
					queryParams.put("opType", opType);
					// FROM receives the 1-based page number as the client sent it. The first
					// request uses 1.
					queryParams.put("FROM", typeObj.optInt("page", 1));
					queryParams.put("opName", typeObj.optString("opName", ""));
					data.put("opType", opType);
					if (typeObj.has("opName")) {
						data.put("opName", queryParams.getString("opName"));
					}
				} else {
					queryParams.put("FROM", 1);
					queryParams.put("opType", "Backup");
					data.put("opType", "Backup");
				}

				String chartId = "table_" + contId;
				JSONArray colgroup = new JSONArray();
				colgroup.put("20%");
				colgroup.put("20%");
				colgroup.put("15%");
				colgroup.put("45%");

				JSONObject header = new JSONObject();
				header.put("id", "operationSummaryHeader_" + contId);
				header.put("class", "table-style-19");

				JSONArray thArr = new JSONArray();
				thArr.put(new JSONObject().put("columnName", "rmp.dashboard.Operations"));
				thArr.put(new JSONObject().put("columnName", "rmp.dashboard.started_started_on"));
				thArr.put(new JSONObject().put("columnName", "rmp.o365.restore.duration"));
				thArr.put(new JSONObject().put("columnName", "rmp.o365.restore.status"));

				JSONArray trArr = new JSONArray();
				trArr.put(new JSONObject().put("th", thArr));

				JSONObject thead = new JSONObject();
				thead.put("tr", trArr);
				header.put("thead", thead);

				JSONObject row = new JSONObject();
				row.put("id", "operationSummaryRows_" + contId);
				row.put("class", "table-style-19 table-hover rmp-fixed-layout");

				JSONArray trArr1 = new JSONArray();
				// "Backup" selects the backup listing, and any other opType, including Restore,
				// selects the restore listing.
				GResponse result = opType.equals("Backup") ? GoogleDashboardServer.getGWBackupOperations(queryParams) : GoogleDashboardServer.getGWRestoreOperations(queryParams);
				JSONArray operations = result.getJSONArray("OPERATIONS");
				// An empty array gives the same placeholder row as the other branches.
				if (!operations.isEmpty()) {

					for (int i = 0; i < operations.length(); i++) {
						JSONArray thArr1 = new JSONArray();
						JSONObject operation = operations.getJSONObject(i);
						// Status is read from OPERATION_STATUS, with -3 when the key is missing.
						int status = operation.optInt("OPERATION_STATUS", -3);

						JSONObject operationRowVal = new JSONObject();
						JSONObject startTimeRowVal = new JSONObject();
						JSONObject durationRowVal = new JSONObject();
						JSONArray statusRowArr = new JSONArray();

						operationRowVal.put("value", StringEscapeUtils.escapeHtml4(operation.getString("OPERATION_NAME")));
						operationRowVal.put("title", operation.getString("OPERATION_NAME"));
						operationRowVal.put("class", "text-ellipsis");

						// Time and duration arrive as ready-made strings. A missing time or an
						// empty duration is shown as "-".
						startTimeRowVal.put("value", operation.optString("OPERATION_TIME", "-"));
						String duration = operation.optString("OPERATION_DURATION", "");
						durationRowVal.put("value", duration.equals("") ? "-" : duration);
						// There is no TOTAL_COUNT variant in this branch. Status 0 or 1 always
						// gives the success, optional middle segment and failed breakdown.
						if (status == 1 || status == 0) {
							JSONObject statusRowValue = new JSONObject();
							statusRowValue.put("class", "fw-make-inline-block fw-mt-0");
							statusRowValue.put("icon", "fw-inline-icon fw-icn-tick-circle fw-mr-4");
							statusRowValue.put("i18nText", true);
							statusRowValue.put("value", "rmp.o365.backup.success");
							statusRowArr.put(statusRowValue);

							statusRowValue = new JSONObject();
							statusRowValue.put("class", "queue-list seperator fw-make-inline-block fw-pr-5");
							statusRowValue.put("value", "(" + operation.getInt("SUCCESS_COUNT") + ")");
							statusRowArr.put(statusRowValue);

							statusRowValue = new JSONObject();
							statusRowValue.put("icon", "fw-inline-icon fw-icn-warning-info fw-mr-4 fw-mt-m2 fw-pl-10");
							statusRowValue.put("class", "fw-make-inline-block fw-pt-0 fw-pb-0");
							statusRowValue.put("i18nText", true);
							if (operation.has("WARNING_COUNT")) {
								statusRowValue.put("value", "rmp.o365.backup.warning");
								statusRowArr.put(statusRowValue);

								statusRowValue = new JSONObject();
								statusRowValue.put("class", "queue-list seperator fw-make-inline-block fw-pr-5");
								statusRowValue.put("value", "(" + operation.getInt("WARNING_COUNT") + ")");
								statusRowArr.put(statusRowValue);
							} else {
								// The skipped segment is added only when SKIPPED_COUNT exists.
								// With neither WARNING_COUNT nor SKIPPED_COUNT, the middle segment
								// is left out and nothing throws.
								if (operation.has("SKIPPED_COUNT")) {
									statusRowValue.put("value", "rmp.o365.backup.skipped");
									statusRowArr.put(statusRowValue);

									statusRowValue = new JSONObject();
									statusRowValue.put("class", "queue-list seperator fw-make-inline-block fw-pr-5");
									statusRowValue.put("value", "(" + operation.getInt("SKIPPED_COUNT") + ")");
									statusRowArr.put(statusRowValue);
								}
							}

							statusRowValue = new JSONObject();
							statusRowValue.put("icon", "fw-inline-icon fw-icn-circle-danger fw-mr-4 fw-pl-10");
							statusRowValue.put("class", "fw-make-inline-block fw-pt-0 fw-pb-0");
							statusRowValue.put("i18nText", true);
							statusRowValue.put("value", "rmp.o365.backup.failed");
							statusRowArr.put(statusRowValue);

							statusRowValue = new JSONObject();
							statusRowValue.put("class", "fw-make-inline-block");
							statusRowValue.put("value", "(" + operation.getInt("FAILURE_COUNT") + ")");
							statusRowArr.put(statusRowValue);
						} else {
							JSONObject statusRowValue = new JSONObject();
							// -1 and -2 show a spinner. Labels come from GConstants.
							if (status == -1 || status == -2) {
								statusRowValue.put("icon", "loading-dot pull-left rmp-mr-5");
								statusRowValue.put("class", "pull-left rmp-mr-10");
								statusRowValue.put("i18nText", true);
								statusRowValue.put("value", GConstants.OperationStatus.getStatusString(status));
							} else {
								statusRowValue.put("class", "text-danger pull-left rmp-mr-10");
								statusRowValue.put("i18nText", true);
								statusRowValue.put("value", GConstants.OperationStatus.getStatusString(status));
							}
							statusRowArr.put(statusRowValue);
						}
						// This branch lists the statuses that do get a link: -1, 0, 1, 2, 3 and 6.
						// The missing-status default -3 and the spinning -2 get none.
						if (status == -1 || status == 0 || status == 1 || status == 2 || status == 3 || status == 6) {
							JSONObject statusRowValue = new JSONObject();
							statusRowValue.put("class", "fw-bg-f5 fw-pt-4 fw-pb-4 fw-pr-30 fw-pl-30 fw-make-absolute fw-t-0 fw-r-0 fw-align-right fw-w-20p target rmp-mt-9");
							// The link text is the literal "view details" rather than a bundle
							// lookup.
							statusRowValue.put("value", "<a>view details</a>");
							statusRowValue.put("divAction", "loadSteps");
							statusRowValue.put("attr", opType);
							// The id comes from OPERATION_IDENTIFIER. The row object below uses
							// the same value as its IDENTIFIER.
							statusRowValue.put("id", operation.getLong("OPERATION_IDENTIFIER")); 
							statusRowArr.put(statusRowValue);
						}

						thArr1.put(new JSONObject().put("rowValue", new JSONArray().put(operationRowVal)));
						thArr1.put(new JSONObject().put("rowValue", new JSONArray().put(startTimeRowVal)));
						thArr1.put(new JSONObject().put("rowValue", new JSONArray().put(durationRowVal)));
						// store the backup ID of the operation
						thArr1.put(new JSONObject().put("attr", operation.optLong("BACKUP_ID", -1)).put("rowValue", statusRowArr).put("class", "fw-mb-m2 fw-mt-3 fw-make-relative"));
						trArr1.put(new JSONObject().put("th", thArr1).put("IDENTIFIER", operation.getLong("OPERATION_IDENTIFIER")).put("class", "hover-type-1"));
					}
				} else {
					JSONArray thArr1 = new JSONArray();
					thArr1.put(new JSONObject().put("rowValue", new JSONArray().put(new JSONObject().put("value", "rmp.common.no_data_available").put("i18nText", true))).put("class", "rmp-align-center").put("colspan", 9));
					trArr1.put(new JSONObject().put("th", thArr1).put("class", "hover-type-1"));
				}

				JSONObject tbody = new JSONObject();
				tbody.put("tr", trArr1);
				row.put("tbody", tbody);

				JSONObject summaryDropDownData = new JSONObject();
				// Paging values are read from the GResponse returned by whichever listing was
				// called.
				data.put("totalRows", result.getInt("totalRows"));
				data.put("page", result.getInt("pageNo"));
				data.put("pageSize", 15);
				summaryDropDownData.put("id", "operationTypeDropdown");
				summaryDropDownData.put("selected", opType);
				summaryDropDownData.put("btnClass", "btn btn-default dropdown-toggle btn-white");
				summaryDropDownData.put("changedAction", "operationTypeChange");
				summaryDropDownData.put("ulClass", "dropdown-menu text-md fw-w-66 fw-mt-0 fw-pt-5 fw-pb-5");

				JSONArray options = new JSONArray();
				options.put(new JSONObject().put("id", 1).put("value", "Backup"));
				options.put(new JSONObject().put("id", 2).put("value", "Restore"));
				// Only Backup and Restore are offered, matching the two listings this branch can
				// call.
				summaryDropDownData.put("dropdownList", options);

				data.put("chartId", chartId);
				data.put("summarySelectDD", summaryDropDownData);
				// Enable the search option
				data.put("isSearchEnabled", true);
				data.put("colgroup", colgroup);
				data.put("header", header);
				data.put("row", row);
			}

			// These two keys are set on every path that completes without an exception, including
			// the no-domain case and tabs that match no branch. The error path does not set them.
			data.put("hideMaximize", true);
			data.put("refreshInterval", 15);

		} catch (Exception ex) {
			// The full stack trace is logged to the dashboard log. The message shown to the client
			// is a literal string rather than an i18n key. Keys such as page or pageSize that were
			// put into data before the failure stay in it.
			LogWriter.dashboard.severe("Exception at " + TableChartDataProvider.class.getSimpleName() + ": " + LogWriter.getStackTrace(ex));
			JSONObject noDataErrorInfo = new JSONObject();
			noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
			noDataErrorInfo.put("message", "No data available [INT. ERROR]");
			data.put("noDataErrorInfo", noDataErrorInfo);
		}
		// The envelope is always returned. NAME selects the client template for the table chart,
		// and DATA holds either the table or a noDataErrorInfo entry.
		dataModel.put("DATA", data);
		dataModel.put("NAME", "dashboard/table-chart");
		dataModel.put("responseType", "JSON");

		return dataModel;
	}
}
