/*
 * Builds the JSON payload for one dashboard summary-chart container. It reads the layout, tab,
 * container and optional domain from the request parameters, picks a branch by which named tab the
 * tabId matches, and then picks a case by the container's name. Each case writes into a single
 * shared data object and sets a local chartType; the result is donut slices, column points, axis
 * titles or a noDataErrorInfo block. The chart type, chart ids and refresh interval are added
 * after the branch. Any exception is logged and replaced by a generic no-data block, and the data
 * is always wrapped with the component name and response type.
 */
package com.calvodex.rmp.dashboard.dataproviders;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.layout.ComponentDataProvider;
import com.calvodex.ads.fw.common.layout.Container;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.rmp.azure.azureconfiguration.AzureConfigurationServer;
import com.calvodex.rmp.azure.backup.AzureBackupUtil;
import com.calvodex.rmp.azure.settings.BackupSettingsUtil;
import com.calvodex.rmp.backupexplorer.GetBackupListByCount;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.JsMessage;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.dashboard.DashboardUtil;
import com.calvodex.rmp.gsuite.dashboard.GoogleDashboardServer;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.dashboard.ExchangeDashboardServer;
import com.calvodex.rmp.settings.DomainSettings;
import com.calvodex.rmp.sharepoint.dashboard.SPDashboardUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.workdrive.dashboard.WorkDriveDashboardUtil;

import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields, so each call builds its whole result from the request parameters and from the
 * static services it queries; no state carries over between calls.
 */
public class SummaryChartDataProvider implements ComponentDataProvider{
	
	/**
	 * Returns a constant false without looking at any request or state.
	 */
	@Override
	public boolean isDataAvailable() {
		return false;
	}

	/**
	 * Requires LAYOUT_ID, containerId and tabId in requestParams, and reads domainName only when
	 * present. A missing or non-numeric required key throws a JSONException, which the catch below
	 * turns into the generic no-data block. The domain string is passed to different services
	 * depending on the tab: the domain settings handler, the account lookup or the per-tab
	 * dashboard helpers.
	 */
	@Override
	public JSONObject getDataModel(HttpServletRequest hsr, JSONObject requestParams) {
		// dataModel is the outer envelope returned to the framework, and data is the inner object
		// under its DATA key. The branches below only ever write to data.
		JSONObject dataModel = new JSONObject();
		JSONObject data = new JSONObject();
		// Used only to look up this container's stored details by its id, which supply the
		// CONTAINER_NAME used to choose a case.
		Container container = new Container();
		try {
			Long layoutId = requestParams.getLong("LAYOUT_ID");
			// Maps each tab's resource key to its numeric id for this layout. Every tab test below
			// checks containsKey before comparing, so the get result is never null when it is
			// unboxed for the == against tabId.
			HashMap<String, Integer> tabIds = DashboardUtil.getTabsVsIds(layoutId);
			
			Long contId = requestParams.getLong("containerId");
			int tabId = requestParams.getInt("tabId");
			String domainName = null;
			// An empty domainName is treated the same as an absent one, so every branch's null
			// check covers both cases.
			if(requestParams.has("domainName") && !requestParams.getString("domainName").equalsIgnoreCase("")){
				domainName = requestParams.getString("domainName");
			}
			// A container with no CONTAINER_NAME makes getString throw, which sends the call to
			// the catch block.
			JSONObject containerDetails = container.getDataModel(contId);
			String containerName = containerDetails.getString("CONTAINER_NAME");
			
			// seriesData is created once and shared. Only the rmp.dashboard.active_directory and
			// rmp.dashboard.azure_ad summary cases add column points to it; the other tabs take
			// their column series from helper results.
			JSONArray seriesData, donutSeriesData;
			// Stays -1 when no tab or container case matches, for example an unknown tab id or a
			// container name that no case recognises. In that case -1 is what gets written under
			// chartType.
			long chartType = -1;
			seriesData = new JSONArray();
			
			// Handles the rmp.dashboard.active_directory tab. Domains are resolved through
			// RMPDomainHandler and backups are read with GetBackupListByCount.
			if(tabIds.containsKey("rmp.dashboard.active_directory") && tabId==tabIds.get("rmp.dashboard.active_directory")){
				// No domain is selected. Every container gets a no-data block, and only the backup
				// summary container adds guidance toward the domain settings page.
				if(domainName == null){
					String message = "rmp.dashboard.no_data_available";
					String linkDesc = "";
					String action = "";
					String actionParam = "";
					JSONObject noDataErrorInfo = new JSONObject();
					// The checks run in order: first no domains at all, then no enabled domains.
					// If domains exist and some are enabled, the message stays
					// rmp.dashboard.no_data_available with an empty linkDesc, but action and
					// actionParam are still set to the domain settings navigation.
					if(containerName.equalsIgnoreCase("rmp.dashboard.backup_summary")){
						if(RMPDomainHandler.getDomainNames().isEmpty()){
							message = "rmp.dashboard.no_domains_added";
							linkDesc = "rmp.dashboard.click_to_add_domain";
						}
						else if(DomainSettings.getEnabledDomainsCount() == 0){
							message = "rmp.dashboard.all_domains_disabled";
							linkDesc =  "ads.common.text.click_to_enable";
						}
						action = "navigateTo";
						actionParam ="accountconfiguration.domainsettings";
					}
					noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
					noDataErrorInfo.put("message", message);
					noDataErrorInfo.put("linkDesc", linkDesc);
					noDataErrorInfo.put("action", action);
					noDataErrorInfo.put("actionParams", actionParam);
					data.put("noDataErrorInfo", noDataErrorInfo);
				}
				else{
					// The domain's properties must hold IS_BACKUP_CONFIGURED and
					// USER_DISTINGUISHED_NAME. If either property is missing, or the domain is
					// unknown, the calls on the next lines throw and the catch block takes over.
					Properties domainDetails = RMPDomainHandler.getDomainDetailsByName(domainName);
					Boolean isBackupConfigured = (domainDetails.getProperty("IS_BACKUP_CONFIGURED").equalsIgnoreCase("true")) ? true : false ;
					// A stored distinguished name equal to the literal "****" is read as
					// credentials not yet entered. Any other value counts as updated.
					Boolean isCredsUpdated = (domainDetails.getProperty("USER_DISTINGUISHED_NAME").equals("****")) ? false : true ;
					// The license container is matched by a substring of the lower-cased name, and
					// it is tested before the exact-name summary cases. A name that contains this
					// fragment therefore always takes this path.
					if(containerName.toLowerCase().contains("ad_backup_license_usage")){
						JSONObject licenseDetails = LicenseManager.getLicenseDetails();
						// The purchased count comes from a JSON string held under
						// COMPONENT_DETAILS.Objects. Its NumberOfObjects value must be a string,
						// either a number or "unlimited", because of the cast and the
						// Long.parseLong call below.
						String purchased = (String) new JSONObject(licenseDetails.getJSONObject("COMPONENT_DETAILS").getString("Objects")).get("NumberOfObjects");
						// remainingLicense starts at -1 as a sentinel. It stays -1 only for an
						// unlimited license, and that keeps the remaining-licenses slice out of
						// the donut.
						long licenseUsedByDomain = 0, remainingLicense = -1, licenseUsedByOthers;
						long licenseUsed = LicenseUtil.getEnableUserCount();
						//backup configured for this domain
						if(isBackupConfigured){
							licenseUsedByDomain = LicenseUtil.getEnabledUsersCount(Long.parseLong(domainDetails.getProperty("DOMAIN_ID")));
						}
						// Example: 520 enabled users in total, of which 120 belong to this domain,
						// gives 400 for the other domains' slice.
						licenseUsedByOthers = licenseUsed - licenseUsedByDomain;
						// Example: with 500 purchased and 520 used, 500 - 520 = -20, which is
						// clamped to 0. The remaining slice is then still drawn, but with value 0.
						if(!purchased.equalsIgnoreCase("unlimited")){
							remainingLicense = Long.parseLong(purchased)-licenseUsed;
							remainingLicense = (remainingLicense<0) ? 0 : remainingLicense;
						}
						// Type 2 is set on every license-usage case that builds a donutSeriesData
						// array. None of those donut cases adds column data.
						chartType = 2;
						JSONObject dComp1, dComp2, dComp3;
						donutSeriesData = new JSONArray();
						dComp1 = new JSONObject();
						// The first two slices share the same name key and differ only in their
						// domain field. One carries this domain's name and the other the
						// rmp.dashboard.other_domains key.
						dComp1.put("name", "rmp.dashboard.license_used_by");
						dComp1.put("domain", domainName);
						dComp1.put("color", "#0091CC");
						dComp1.put("y", licenseUsedByDomain);
						donutSeriesData.put(dComp1);
						dComp2 = new JSONObject();
						dComp2.put("name", "rmp.dashboard.license_used_by");
						dComp2.put("domain", "rmp.dashboard.other_domains");
						dComp2.put("color", "#00D0A1");
						dComp2.put("y", licenseUsedByOthers);
						donutSeriesData.put(dComp2);
						if(remainingLicense>= 0){
							dComp3 = new JSONObject();
							dComp3.put("name", "rmp.dashboard.remaining_licenses");
							dComp3.put("color", "#D4DBE0");
							dComp3.put("y", remainingLicense);
							donutSeriesData.put(dComp3);
						}
						// Only the donut series is set here, with no colSeriesData or chart
						// height, unlike the summary cases.
						data.put("donutSeriesData", donutSeriesData);
						//remove the maximize button
						data.put("hideMaximize", true);
					}
					else if(containerName.equalsIgnoreCase("rmp.dashboard.backup_summary")){
						//count of previous full and incremental backup
						JSONArray backupListData;
						// These counters become the two donut slices. Each backup row adds one to
						// exactly one of them.
						int fbCount = 0, ibCount = 0;
						
						// Type 0 is used by the cases that build both a column series and a
						// two-slice donut from the same list of rows.
						chartType = 0;
						JSONObject donut1, donut2;
						// The same call is made for the restore summary except that the last flag
						// is false there. That flag is what separates the backup rows from the
						// restore rows this method receives.
						backupListData = GetBackupListByCount.prepareBackupList(domainDetails.getProperty("DOMAIN_ID"),-1,0,true,true);
						// An empty list gets a hint based on the state already read. Missing
						// credentials are reported before an unconfigured backup. When both are
						// fine, the message is just "No data available. " with an empty link,
						// while action stays navigateTo.
						if(backupListData.isEmpty()){
							String message = "";
							String linkDesc = "";
							String action = "navigateTo";
							String actionParam = "";
							if(!isCredsUpdated){
								message = "Credentials not yet updated.";
								linkDesc = "[Update now]";
								actionParam = "accountconfiguration.domainsettings";
							}
							else if(!isBackupConfigured){
								message = "Backup not yet configured.";
								linkDesc = "[Configure now]";
								actionParam = "activedirectory.backupsettings";
							}
							JSONObject noDataErrorInfo = new JSONObject();
							noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
							// Unlike most messages in this method, these texts are literal English
							// rather than resource keys. They are joined after a fixed prefix.
							noDataErrorInfo.put("message", "No data available. "+message);
							noDataErrorInfo.put("linkDesc", linkDesc);
							noDataErrorInfo.put("action", action);
							noDataErrorInfo.put("actionParams", actionParam);
							data.put("noDataErrorInfo", noDataErrorInfo);
						}
						else{
							// Each row is a JSONArray in which index 0 holds the operation date,
							// index 1 the value drawn as the column height, and index 7 the backup
							// type's ordinal.
							for(int i = 0; i<backupListData.length(); i++){
								JSONObject obj = new JSONObject();
								obj.put("y", ((JSONArray)backupListData.get(i)).getInt(1));
								// Only rows whose type equals BackupType.Sync's ordinal count as
								// incremental, and every other type counts as full. Example:
								// ordinals [Sync, other, Sync] give ibCount 2 and fbCount 1.
								if(((JSONArray)backupListData.get(i)).getLong(7)== Long.valueOf(BackupType.Sync.ordinal())){
									ibCount++;
									// Each column point takes the same colour as the donut slice
									// it counts toward, so the two charts match visually.
									obj.put("color", "#229FE0");
								}
								else{
									fbCount++;
									obj.put("color", "#1D648B");
								}
								obj.put("dateOfOperation", ((JSONArray) backupListData.get(i)).getString(0));
								seriesData.put(obj);
							}
							// The first slice is full backups and the second incremental. Their y
							// values are row counts, not sums of the column heights.
							donut1 = new JSONObject();
							donut1.put("name","rmp.common.Full_backup");
							donut1.put("color", "#1D648B");
							donut1.put("y", fbCount);
							donut2 = new JSONObject();
							donut2.put("name", "rmp.common.Incremental_backup");
							donut2.put("color", "#229FE0");
							donut2.put("y", ibCount);
							donutSeriesData = new JSONArray();
							donutSeriesData.put(donut1);
							donutSeriesData.put(donut2);
							data.put("donutSeriesData", donutSeriesData);
							data.put("colSeriesData", seriesData);
							// Every column-chart case in this method sets the same 190 height.
							data.put("chart", new JSONObject().put("height", 190));
						}
					}
					else if(containerName.equalsIgnoreCase("rmp.dashboard.restore_summary")){
						JSONArray recoveryListData;
						int rollCount = 0, resCount = 0;
						JSONObject donut1, donut2;
						
						chartType = 0;
						// Reads the restore-side rows for the same domain and uses the same row
						// layout: index 0 date, index 1 value, index 7 type.
						recoveryListData = GetBackupListByCount.prepareBackupList(domainDetails.getProperty("DOMAIN_ID"),-1,0,true,false);
						// An empty restore list gets only an icon and the no-data key, with no
						// link or action.
						if(recoveryListData.isEmpty()){
							JSONObject noDataErrorInfo = new JSONObject();
							noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
							noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
							data.put("noDataErrorInfo", noDataErrorInfo);
						}
						else{
							for(int i = 0; i<recoveryListData.length(); i++){
								JSONObject obj = new JSONObject();
								obj.put("y", ((JSONArray)recoveryListData.get(i)).getInt(1));
								// Rows whose type equals OperationType.Rollback's ordinal are
								// counted as rollbacks. Any other operation type is counted as a
								// restore.
								if(((JSONArray)recoveryListData.get(i)).getLong(7)== Long.valueOf(OperationType.Rollback.ordinal())){
									obj.put("color", "#008664");
									rollCount++;
								}
								else{
									obj.put("color", "#00BB8B");
									resCount++;
								}
								obj.put("dateOfOperation", ((JSONArray) recoveryListData.get(i)).getString(0));
								seriesData.put(obj);
							}
							donut1 = new JSONObject();
							donut1.put("name","rmp.common.Rollback");
							donut1.put("color", "#008664");
							donut1.put("y", rollCount);
							donut2 = new JSONObject();
							donut2.put("name", "rmp.common.Restore");
							donut2.put("color", "#00BB8B");
							donut2.put("y", resCount);
							donutSeriesData = new JSONArray();
							donutSeriesData.put(donut1);
							donutSeriesData.put(donut2);
							data.put("donutSeriesData", donutSeriesData);
							data.put("colSeriesData", seriesData);
							data.put("chart", new JSONObject().put("height", 190));
						}
					}
				}
			}
			
			else if(tabIds.containsKey("rmp.dashboard.azure_ad") && tabId==tabIds.get("rmp.dashboard.azure_ad")){
				// Handles the rmp.dashboard.azure_ad tab. Account details come from
				// AzureConfigurationServer, and operation history comes from BackupSettingsUtil.
				if(domainName == null){
					String message = "rmp.dashboard.no_data_available";
					String linkDesc = "";
					String action = "";
					String actionParam = "";
					JSONObject noDataErrorInfo = new JSONObject();
					// A 32-bit build replaces the message with text resolved in the server's
					// default locale. The container checks are skipped, so no link is added.
					if(GeneralUtil.getBuildProperty("product.processor_architecture").equalsIgnoreCase("32")){
						RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
						message = resBundle.getString("rmp.azure.32bit_not_supported");
					}
					else{
						if(containerName.equalsIgnoreCase("rmp.dashboard.backup_summary")){
							// With no accounts configured, the link fields are written into the
							// block at once. Otherwise the block carries only the icon and message
							// added below.
							if(AzureConfigurationServer.getAllO365AccountIds().length == 0){
								message = "rmp.dashboard.no_tenants_configured";
								linkDesc = "rmp.dashboard.click_to_configure_tenant";
								action = "navigateTo";
								actionParam ="accountconfiguration.exchangeonline";
								noDataErrorInfo.put("linkDesc", linkDesc);
								noDataErrorInfo.put("action", action);
								noDataErrorInfo.put("actionParams", actionParam);
							}
						}
					}
					noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
					noDataErrorInfo.put("message", message);
					data.put("noDataErrorInfo", noDataErrorInfo);
				}
				else{
					// The same 32-bit build check applies when an account is selected. It stops
					// any lookup and shows only the resolved message.
					if(GeneralUtil.getBuildProperty("product.processor_architecture").equalsIgnoreCase("32")){
						JSONObject noDataErrorInfo = new JSONObject();
						RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
						String message = resBundle.getString("rmp.azure.32bit_not_supported");
						noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
						noDataErrorInfo.put("message", message);
						data.put("noDataErrorInfo", noDataErrorInfo);
					}
					else{
						// Only the first element of the returned array is used. An empty array
						// makes getJSONObject(0) throw, which lands in the catch block.
						JSONArray azureO365AccountInfo = AzureConfigurationServer.getAzureO365AccountsDetailsByName(domainName);
						boolean isAzureBackupConfigured = azureO365AccountInfo.getJSONObject(0).getBoolean("IS_BACKUP_CONFIGURED");
						if(containerName.toLowerCase().contains("azure_ad_backup_license_usage")){
							JSONObject licenseDetails = LicenseManager.getLicenseDetails();
							// Defaults to "0" when the license has no AZURE component. Example: 0
							// purchased against 35 objects in use gives -35, which is clamped to
							// 0, so an empty remaining slice is still drawn.
							String purchased = "0";
							if(licenseDetails.getJSONObject("COMPONENT_DETAILS").has("AZURE")){				
								purchased = (String) new JSONObject(licenseDetails.getJSONObject("COMPONENT_DETAILS").getString("AZURE")).get("NumberOfObjects");	
							}
							long licenseUsedByTenant = 0, remainingLicense = -1, licenseUsedByOthers;
							long licenseUsed = LicenseUtil.getAzureObjectsUsage();
							//backup configured for this tenant
							if(isAzureBackupConfigured){
								// The selected account's usage is looked up by its TENANT_ID. For
								// an account without a configured backup it stays 0, so all usage
								// is counted under the other accounts.
								licenseUsedByTenant = AzureBackupUtil.getTenantObjectsUsage(azureO365AccountInfo.getJSONObject(0).getLong("TENANT_ID"));
							}
							licenseUsedByOthers = licenseUsed - licenseUsedByTenant;
							if(!purchased.equalsIgnoreCase("unlimited")){
								remainingLicense = Long.parseLong(purchased)-licenseUsed;
								remainingLicense = (remainingLicense<0) ? 0 : remainingLicense;
							}
							chartType = 2;
							JSONObject dComp1, dComp2, dComp3;
							donutSeriesData = new JSONArray();
							dComp1 = new JSONObject();
							dComp1.put("name", "rmp.dashboard.license_used_by");
							dComp1.put("domain", domainName);
							dComp1.put("color", "#0091CC");
							dComp1.put("y", licenseUsedByTenant);
							donutSeriesData.put(dComp1);
							dComp2 = new JSONObject();
							dComp2.put("name", "rmp.dashboard.license_used_by");
							dComp2.put("domain", "rmp.dashboard.other_tenants");
							dComp2.put("color", "#00D0A1");
							dComp2.put("y", licenseUsedByOthers);
							donutSeriesData.put(dComp2);
							if(remainingLicense>= 0){
								dComp3 = new JSONObject();
								dComp3.put("name", "rmp.dashboard.remaining_licenses");
								dComp3.put("color", "#D4DBE0");
								dComp3.put("y", remainingLicense);
								donutSeriesData.put(dComp3);
							}
							data.put("donutSeriesData", donutSeriesData);
							//remove the maximize button
							data.put("hideMaximize", true);
						}
						else if(containerName.equalsIgnoreCase("rmp.dashboard.backup_summary")){
							//count of previous full and incremental backup
							JSONArray azureADOperationListData;
							int fbCount = 0, ibCount = 0;
							
							chartType = 0;
							JSONObject donut1, donut2;
							// ACCOUNT_ID carries the TENANT_ID value from the account details. The
							// row-range and date-range fields are passed through unchanged to
							// prepareOperationChartData.
							JSONObject azureADChartDataRequest = new JSONObject();
							azureADChartDataRequest.put("ACCOUNT_ID", azureO365AccountInfo.getJSONObject(0).getLong("TENANT_ID"));
							azureADChartDataRequest.put("OPERATION_TYPE", 0);//backup - 0 & restore - 1
							azureADChartDataRequest.put("IS_DATE_RANGE", false);
							azureADChartDataRequest.put("STARTING_ROW_NUMBER", 1);
							azureADChartDataRequest.put("ENDING_ROW_NUMBER", -1);
							
							// Each element is a JSONObject with OPERATION_TYPE, OBJECT_COUNT and
							// BACKUP_TIME. This differs from the positional arrays used in the
							// rmp.dashboard.active_directory branch.
							azureADOperationListData = BackupSettingsUtil.prepareOperationChartData(azureADChartDataRequest).getJSONArray("BACKUP_LIST");
							if(azureADOperationListData.isEmpty()){
								// These messages are resolved through the JsMessage bundle in the
								// default locale, so the block carries final text rather than
								// keys.
								JsMessage resourceBundle =ResourceBundleMgr.getInstance().getJsMessageBundle(I18NUtil.getDefaultLocale());
								String message = "";
								String linkDesc = "";
								String action = "navigateTo";
								String actionParam = "";
								// Only an unconfigured backup adds a link. Otherwise linkDesc and
								// actionParam stay empty, and the message is the resolved no-data
								// text followed by a single space.
								if(!isAzureBackupConfigured){
									message = resourceBundle.getString("rmp.dashboard.backup_not_configured");
									linkDesc = "["+resourceBundle.getString("rmp.dashboard.configure_now")+"]";
									actionParam = "azure.backupsettings";
								}
								JSONObject noDataErrorInfo = new JSONObject();
								noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
								noDataErrorInfo.put("message", resourceBundle.getString("rmp.dashboard.no_data_available")+" "+message);
								noDataErrorInfo.put("linkDesc", linkDesc);
								noDataErrorInfo.put("action", action);
								noDataErrorInfo.put("actionParams", actionParam);
								data.put("noDataErrorInfo", noDataErrorInfo);
							}
							else{
								for(int i = 0; i<azureADOperationListData.length(); i++){
									JSONObject obj = new JSONObject();
									// Rows are matched on the exact strings "Incremental backup"
									// and "Full backup". A row with any other OPERATION_TYPE is
									// skipped: it adds no column point and is not counted in
									// either slice.
									if(azureADOperationListData.getJSONObject(i).getString("OPERATION_TYPE").equals("Incremental backup")){
										ibCount++;
										obj.put("color", "#229FE0");
										// The column height is the row's OBJECT_COUNT, taken as a
										// long.
										obj.put("y", azureADOperationListData.getJSONObject(i).getLong("OBJECT_COUNT"));
										obj.put("dateOfOperation", azureADOperationListData.getJSONObject(i).getString("BACKUP_TIME"));
										seriesData.put(obj);
									}
									else if(azureADOperationListData.getJSONObject(i).getString("OPERATION_TYPE").equals("Full backup")){
										fbCount++;
										obj.put("color", "#1D648B");
										obj.put("y", azureADOperationListData.getJSONObject(i).getLong("OBJECT_COUNT"));
										obj.put("dateOfOperation", azureADOperationListData.getJSONObject(i).getString("BACKUP_TIME"));
										seriesData.put(obj);
									}
								}
								donut1 = new JSONObject();
								donut1.put("name","rmp.common.Full_backup");
								donut1.put("color", "#1D648B");
								donut1.put("y", fbCount);
								donut2 = new JSONObject();
								donut2.put("name", "rmp.common.Incremental_backup");
								donut2.put("color", "#229FE0");
								donut2.put("y", ibCount);
								donutSeriesData = new JSONArray();
								donutSeriesData.put(donut1);
								donutSeriesData.put(donut2);
								data.put("donutSeriesData", donutSeriesData);
								data.put("colSeriesData", seriesData);
								data.put("chart", new JSONObject().put("height", 190));
							}
						}
						else if(containerName.equalsIgnoreCase("rmp.dashboard.restore_summary")){
							JSONArray azureADOperationListData;
							int rollBackCount = 0, restoreCount = 0;
							JSONObject donut1, donut2;
							chartType = 0;
							JSONObject azureADChartDataRequest = new JSONObject();
							azureADChartDataRequest.put("ACCOUNT_ID", azureO365AccountInfo.getJSONObject(0).getLong("TENANT_ID"));
							azureADChartDataRequest.put("OPERATION_TYPE", 1);//backup - 0 & restore - 1
							azureADChartDataRequest.put("IS_DATE_RANGE", false);
							azureADChartDataRequest.put("STARTING_ROW_NUMBER", 1);
							azureADChartDataRequest.put("ENDING_ROW_NUMBER", -1);
							
							azureADOperationListData = BackupSettingsUtil.prepareOperationChartData(azureADChartDataRequest).getJSONArray("BACKUP_LIST");
							// An empty restore history gets only the icon and the raw no-data key.
							if(azureADOperationListData.isEmpty()){
								JSONObject noDataErrorInfo = new JSONObject();
								noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
								noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
								data.put("noDataErrorInfo", noDataErrorInfo);
							}
							else{
								// Rows labelled "Restore" feed donut1, which is named
								// rmp.common.Restore, through rollBackCount. Rows labelled
								// "Rollback" feed donut2 through restoreCount. Follow which slice
								// a counter feeds, not its name, and note that rows with other
								// labels are dropped.
								for(int i = 0; i<azureADOperationListData.length(); i++){
									JSONObject obj = new JSONObject();
									if(azureADOperationListData.getJSONObject(i).getString("OPERATION_TYPE").equals("Restore")){
										obj.put("y", azureADOperationListData.getJSONObject(i).getLong("OBJECT_COUNT"));
										obj.put("color", "#008664");
										obj.put("dateOfOperation", azureADOperationListData.getJSONObject(i).getString("BACKUP_TIME"));
										seriesData.put(obj);
										rollBackCount++;
									}
									else if(azureADOperationListData.getJSONObject(i).getString("OPERATION_TYPE").equals("Rollback")){
										obj.put("y", azureADOperationListData.getJSONObject(i).getLong("OBJECT_COUNT"));
										obj.put("color", "#00BB8B");
										obj.put("dateOfOperation", azureADOperationListData.getJSONObject(i).getString("BACKUP_TIME"));
										seriesData.put(obj);
										restoreCount++;
									}
								}
								donut1 = new JSONObject();
								donut1.put("name","rmp.common.Restore");
								donut1.put("color", "#008664");
								donut1.put("y", rollBackCount);
								donut2 = new JSONObject();
								donut2.put("name", "rmp.common.Rollback");
								donut2.put("color", "#00BB8B");
								donut2.put("y", restoreCount);
								donutSeriesData = new JSONArray();
								donutSeriesData.put(donut1);
								donutSeriesData.put(donut2);
								data.put("donutSeriesData", donutSeriesData);
								data.put("colSeriesData", seriesData);
								data.put("chart", new JSONObject().put("height", 190));
							}
						}
					}
				}
			}
			else if(tabIds.containsKey("rmp.dashboard.exchange") && tabId==tabIds.get("rmp.dashboard.exchange")){
				// The bundle is fetched once for the whole tab and resolves both the 32-bit
				// message and the axis titles.
				RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
				if(domainName == null){
					JSONObject noDataErrorInfo = new JSONObject();
					noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
					String message = "rmp.dashboard.no_data_available";
					// On a 32-bit build, the resolved message replaces the key and no link is
					// added, whatever the container.
					if(GeneralUtil.getBuildProperty("product.processor_architecture").equalsIgnoreCase("32")){
						message = resBundle.getString("rmp.office365.32bit_not_supported");
					}
					else{
						// This comparison, like the other container matches in this tab, is
						// case-sensitive, unlike the equalsIgnoreCase checks in the
						// rmp.dashboard.active_directory and rmp.dashboard.azure_ad branches.
						if(containerName.equals("rmp.dashboard.backup_summary")){
							noDataErrorInfo.put("linkDesc", "rmp.dashboard.click_to_configure_tenant");
							noDataErrorInfo.put("action", "navigateTo");
							noDataErrorInfo.put("actionParams", "accountconfiguration.exchangeonline");
							message = "rmp.dashboard.no_tenants_configured";
						}
					}
					noDataErrorInfo.put("message", message);
					data.put("noDataErrorInfo", noDataErrorInfo);
				}
				else{
					// Unlike the no-domain case, this block has no icon and only a message.
					if(GeneralUtil.getBuildProperty("product.processor_architecture").equalsIgnoreCase("32")){
						JSONObject noDataErrorInfo = new JSONObject();
						String message = resBundle.getString("rmp.office365.32bit_not_supported");
						noDataErrorInfo.put("message", message);
						data.put("noDataErrorInfo", noDataErrorInfo);
					}
					else{
						// Set from each helper's SHOW_NO_DATA_AVAILABLE flag and checked once
						// after the container chain. The license case never sets it.
						boolean showNoDataAvailable = false; //field for showing no data available info
						if(containerName.toLowerCase().contains("exch_license_usage")){
							chartType = 2;
							JSONObject licenseDetails = LicenseManager.getLicenseDetails();
							String totValue = "0";
							// The total defaults to "0" when the license has no MAILBOXES
							// component. The value must be a string: a number or "unlimited".
							if(licenseDetails.getJSONObject("COMPONENT_DETAILS").has("MAILBOXES")){
								totValue = (String) new JSONObject(licenseDetails.getJSONObject("COMPONENT_DETAILS").getString("MAILBOXES")).get("NumberOfMailboxes");
							}
							int remValue = -1;
							int usedValue,others;
							donutSeriesData = new JSONArray();

							// The helper returns both counts. "used" is for the selected domain
							// and "others" for everything else, and both are subtracted from the
							// total.
							JSONObject usedLicenseDetails = ExchangeDashboardServer.getUsedLicenseCount(domainName);
							usedValue = usedLicenseDetails.getInt("used");
							others = usedLicenseDetails.getInt("others");
							if(!totValue.equalsIgnoreCase("unlimited")){
								// Example: a total of 100 with 60 used and 30 others leaves 10. A
								// total of 50 gives -40, which is clamped to 0.
								remValue = Integer.parseInt(totValue)-usedValue-others;
								remValue = (remValue<0) ? 0 : remValue;
							}
							// These slices have no domain field. Their names are resource keys, as
							// in the other license donuts.
							donutSeriesData.put(new JSONObject().put("name", "rmp.dashboard.user_mailboxes").put("y", usedValue).put("color", "#0091CC"));
							donutSeriesData.put(new JSONObject().put("name", "rmp.common.others").put("y", others).put("color", "#00D0A1"));
							if(remValue >= 0){
								donutSeriesData.put(new JSONObject().put("name", "rmp.dashboard.remaining_licenses").put("y", remValue).put("color", "#D4DBE0"));
							}
							data.put("donutSeriesData", donutSeriesData);
							data.put("hideMaximize", true);
						}

						else if(containerName.equals("rmp.dashboard.backup_summary")){
							// Type 1 is used by the cases whose column series comes ready-made
							// from a helper under SERIES_DATA; this method adds no donut for them.
							chartType = 1;
							JSONObject backupSummaryDetails = ExchangeDashboardServer.getBackupSummaryChartData(domainName, 1);
							JSONArray columnSeriesData = backupSummaryDetails.getJSONArray("SERIES_DATA");
							showNoDataAvailable = backupSummaryDetails.getBoolean("SHOW_NO_DATA_AVAILABLE");

							// The series and titles are written even when the helper asks for the
							// no-data notice. Both end up in data, and the client receives them
							// together.
							data.put("colSeriesData", columnSeriesData);
							data.put("xTitle", resBundle.getString("rmp.dashboard.recent_backup"));
							data.put("yTitle", resBundle.getString("rmp.dashboard.mailboxes_count"));
							data.put("chart", new JSONObject().put("height", 190));

						}

						else if(containerName.equals("rmp.dashboard.restore_summary")){
							chartType = 1;
							JSONObject restoreSummaryDetails = ExchangeDashboardServer.getRestoreSummaryChartData(domainName, 1);
							JSONArray columnSeriesData = restoreSummaryDetails.getJSONArray("SERIES_DATA");
							data.put("colSeriesData", columnSeriesData);
							data.put("xTitle", resBundle.getString("rmp.dashboard.recent_restore"));
							data.put("yTitle", resBundle.getString("rmp.dashboard.mailboxes_count"));
							data.put("chart", new JSONObject().put("height", 190));
							showNoDataAvailable = restoreSummaryDetails.getBoolean("SHOW_NO_DATA_AVAILABLE");
						}
						
						else if(containerName.equals("rmp.dashboard.exports_summary")){
							chartType = 1;
							JSONObject exportSummaryDetails = ExchangeDashboardServer.getExportSummaryChartData(domainName, 1);
							JSONArray columnSeriesData = exportSummaryDetails.getJSONArray("SERIES_DATA");
							data.put("colSeriesData", columnSeriesData);
							data.put("xTitle", resBundle.getString("rmp.dashboard.recent_export"));
							data.put("yTitle",  resBundle.getString("rmp.dashboard.mailboxes_count"));
							data.put("chart", new JSONObject().put("height", 190));
							showNoDataAvailable = exportSummaryDetails.getBoolean("SHOW_NO_DATA_AVAILABLE");
						}
						
						// Adds the no-data block on top of whatever chart fields the matched case
						// already wrote.
						if(showNoDataAvailable){
							JSONObject noDataErrorInfo = new JSONObject();
							noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
							noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
							data.put("noDataErrorInfo", noDataErrorInfo);
								
						}
					}
				}
			}
			else if(tabIds.containsKey("rmp.dashboard.gsuite") && tabId==tabIds.get("rmp.dashboard.gsuite")){
				// Handles the rmp.dashboard.gsuite tab. All lookups go through
				// GoogleDashboardServer by a numeric domain id.
				RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
				if(domainName == null || domainName.isEmpty()){
					JSONObject noDataErrorInfo = new JSONObject();
					noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
					String message = "rmp.dashboard.no_data_available";
					if(GeneralUtil.getBuildProperty("product.processor_architecture").equalsIgnoreCase("32")){
						message = resBundle.getString("rmp.office365.32bit_not_supported");
					}
					else{
						if(containerName.equals("rmp.dashboard.backup_summary")){
							noDataErrorInfo.put("linkDesc", "rmp.dashboard.click_to_configure_tenant");
							noDataErrorInfo.put("action", "navigateTo");
							noDataErrorInfo.put("actionParams", "accountconfiguration.gsuite");
							// The message key reports no domains added, while the link text key is
							// the configure-tenant one. The link leads to
							// accountconfiguration.gsuite.
							message = "rmp.dashboard.no_domains_added";
						}
					}
					noDataErrorInfo.put("message", message);
					data.put("noDataErrorInfo", noDataErrorInfo);
				}
				else{
					if(GeneralUtil.getBuildProperty("product.processor_architecture").equalsIgnoreCase("32")){
						JSONObject noDataErrorInfo = new JSONObject();
						String message = resBundle.getString("rmp.office365.32bit_not_supported");
						noDataErrorInfo.put("message", message);
						data.put("noDataErrorInfo", noDataErrorInfo);
					}
					else{
						boolean showNoDataAvailable = false; //field for showing no data available info
						// The domain name is turned into an id first. An unknown name gives null,
						// which skips every container case and forces the no-data notice.
						Long gDomainId = GoogleDashboardServer.getGWDomainIDByName(domainName);
						if(gDomainId != null){
							//gsuite license usage
							if(containerName.toLowerCase().contains("gsuite_license_usage")){
								chartType = 2;
								JSONObject gLicenseDetails = GoogleDashboardServer.getGWLicenseDetails(gDomainId);
								donutSeriesData = new JSONArray();
								// The helper supplies all three counts and the no-data flag. A
								// negative REMAINING_LICENSES_COUNT leaves the third slice out.
								showNoDataAvailable = gLicenseDetails.getBoolean("SHOW_NO_DATA_AVAILABLE");
								donutSeriesData.put(new JSONObject().put("name", "rmp.dashboard.license_used_by").put("domain", domainName).put("y", gLicenseDetails.getInt("DOMAIN_LICENSED_USERS_COUNT")).put("color", "#0091CC"));
								donutSeriesData.put(new JSONObject().put("name", "rmp.dashboard.license_used_by").put("domain", "rmp.dashboard.other_domains").put("y", gLicenseDetails.getInt("OTHER_LICENSED_USERS_COUNT")).put("color", "#00D0A1"));
								if(gLicenseDetails.getInt("REMAINING_LICENSES_COUNT") >= 0){
									donutSeriesData.put(new JSONObject().put("name", "rmp.dashboard.remaining_licenses").put("y", gLicenseDetails.getInt("REMAINING_LICENSES_COUNT")).put("color", "#D4DBE0"));
								}
								data.put("donutSeriesData", donutSeriesData);
								data.put("hideMaximize", true);
							}
							else if(containerName.equals("rmp.dashboard.backup_summary")){
								chartType = 1;
								// Unlike the other tabs' helpers, this one takes the resolved id
								// rather than the domain name.
								JSONObject backupSummaryDetails = GoogleDashboardServer.getGWBackupSummaryChartData(gDomainId);
								JSONArray columnSeriesData = backupSummaryDetails.getJSONArray("SERIES_DATA");
								showNoDataAvailable = backupSummaryDetails.getBoolean("SHOW_NO_DATA_AVAILABLE");

								data.put("colSeriesData", columnSeriesData);
								data.put("xTitle", resBundle.getString("rmp.dashboard.recent_backup"));
								data.put("yTitle", resBundle.getString("rmp.dashboard.users_count"));
								data.put("chart", new JSONObject().put("height", 190));

							}

							else if(containerName.equals("rmp.dashboard.restore_summary")){
								chartType = 1;
								JSONObject restoreSummaryDetails = GoogleDashboardServer.getGWRestoreSummaryChartData(gDomainId);
								JSONArray columnSeriesData = restoreSummaryDetails.getJSONArray("SERIES_DATA");
								data.put("colSeriesData", columnSeriesData);
								data.put("xTitle", resBundle.getString("rmp.dashboard.recent_restore"));
								// The restore chart's y-axis uses the items-count title, while the
								// backup chart above uses users-count.
								data.put("yTitle", resBundle.getString("rmp.dashboard.items_count"));
								data.put("chart",new JSONObject().put("height",190));
								showNoDataAvailable = restoreSummaryDetails.getBoolean("SHOW_NO_DATA_AVAILABLE");
							}
						}
						else{
							// Reached only when the domain name did not resolve to an id. Any
							// container on this tab then shows the no-data notice.
							showNoDataAvailable = true;
						}
						if(showNoDataAvailable){
							JSONObject noDataErrorInfo = new JSONObject();
							noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
							noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
							data.put("noDataErrorInfo", noDataErrorInfo);

						}
					}
				}
			}
			else if(tabIds.containsKey("rmp.dashboard.sp_onedrive") && tabId==tabIds.get("rmp.dashboard.sp_onedrive")){
				RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
				// The string "-1" is also treated as no selection here, in addition to null and
				// the empty string handled earlier.
				if(domainName == null || domainName.equals("-1")){
					JSONObject noDataErrorInfo = new JSONObject();
					noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
					String message = "rmp.dashboard.no_data_available";
					if(GeneralUtil.getBuildProperty("product.processor_architecture").equalsIgnoreCase("32")){
						message = resBundle.getString("rmp.office365.32bit_not_supported");
					}
					else{
						if(containerName.equals("rmp.dashboard.backup_summary")){
							noDataErrorInfo.put("linkDesc", "rmp.dashboard.click_to_configure_tenant");
							noDataErrorInfo.put("action", "navigateTo");
							// The no-tenant link for this tab points to the same
							// accountconfiguration.exchangeonline page as the
							// rmp.dashboard.exchange tab.
							noDataErrorInfo.put("actionParams", "accountconfiguration.exchangeonline");
							message = "rmp.dashboard.no_tenants_configured";
						}
					}
					noDataErrorInfo.put("message", message);
					data.put("noDataErrorInfo", noDataErrorInfo);
				}
				else{
					if(GeneralUtil.getBuildProperty("product.processor_architecture").equalsIgnoreCase("32")){
						JSONObject noDataErrorInfo = new JSONObject();
						String message = resBundle.getString("rmp.office365.32bit_not_supported");
						noDataErrorInfo.put("message", message);
						data.put("noDataErrorInfo", noDataErrorInfo);
					}
					else{
						boolean showNoDataAvailable = false; //field for showing no data available info
						// On this tab the license case is drawn as a column chart (type 1) from
						// SERIES_DATA, not as a donut.
						if(containerName.toLowerCase().contains("sp_license_usage")){
							chartType = 1;
							JSONObject usedLicenseDetails = SPDashboardUtil.getUsedLicenseCount(domainName);
							JSONArray columnSeriesData = usedLicenseDetails.getJSONArray("SERIES_DATA");
							showNoDataAvailable = usedLicenseDetails.getBoolean("SHOW_NO_DATA_AVAILABLE");
							data.put("colSeriesData", columnSeriesData);
							// The two resolved labels are joined with a "|" and six spaces, so the
							// x title comes out as "A|      B".
							data.put("xTitle", resBundle.getString("rmp.dashboard.sp_teams")+"|      "+resBundle.getString("rmp.sharepoint.site_type.onedrive"));
							data.put("yTitle", resBundle.getString("ads.feedback.field_name.license_count"));
							data.put("chart", new JSONObject().put("height", 190));
						}

						else if(containerName.equals("rmp.dashboard.backup_summary")){
							chartType = 1;
							JSONObject backupSummaryDetails = SPDashboardUtil.getBackupSummaryChartData(domainName);
							JSONArray columnSeriesData = backupSummaryDetails.getJSONArray("SERIES_DATA");
							showNoDataAvailable = backupSummaryDetails.getBoolean("SHOW_NO_DATA_AVAILABLE");

							data.put("colSeriesData", columnSeriesData);
							data.put("xTitle", resBundle.getString("rmp.dashboard.recent_backup"));
							data.put("yTitle", resBundle.getString("rmp.dashboard.items_count"));
							// The legend is turned off only in the backup summary on this tab and
							// on the rmp.dashboard.workdrive tab.
							data.put("legendEnabled", false);
							data.put("chart", new JSONObject().put("height", 190));

						}

						else if(containerName.equals("rmp.dashboard.restore_summary")){
							chartType = 1;
							JSONObject restoreSummaryDetails = SPDashboardUtil.getRestoreSummaryChartData(domainName);
							JSONArray columnSeriesData = restoreSummaryDetails.getJSONArray("SERIES_DATA");
							data.put("colSeriesData", columnSeriesData);
							data.put("xTitle", resBundle.getString("rmp.dashboard.recent_restore"));
							data.put("yTitle", resBundle.getString("rmp.dashboard.items_count"));
							data.put("chart",new JSONObject().put("height",190));
							showNoDataAvailable = restoreSummaryDetails.getBoolean("SHOW_NO_DATA_AVAILABLE");
						}
						
						else if(containerName.equals("rmp.dashboard.download_summary")){
							chartType = 1;
							JSONObject downloadSummaryDetails = SPDashboardUtil.getDownloadSummaryChartData(domainName);
							JSONArray columnSeriesData = downloadSummaryDetails.getJSONArray("SERIES_DATA");
							data.put("colSeriesData", columnSeriesData);
							data.put("xTitle", resBundle.getString("rmp.common.download"));
							data.put("yTitle", resBundle.getString("rmp.dashboard.items_count"));
							data.put("chart", new JSONObject().put("height", 190));
							showNoDataAvailable = downloadSummaryDetails.getBoolean("SHOW_NO_DATA_AVAILABLE");
						}
						
						if(showNoDataAvailable){
							JSONObject noDataErrorInfo = new JSONObject();
							noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
							noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
							data.put("noDataErrorInfo", noDataErrorInfo);

						}
					}
				}
			}
			else if(tabIds.containsKey("rmp.dashboard.workdrive") && tabId==tabIds.get("rmp.dashboard.workdrive")){
				// Handles the rmp.dashboard.workdrive tab with WorkDriveDashboardUtil. Its
				// structure mirrors the rmp.dashboard.exchange tab, with a download summary added.
				RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
				if(domainName == null){
					JSONObject noDataErrorInfo = new JSONObject();
					noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
					String message = "rmp.dashboard.no_data_available";
					if(GeneralUtil.getBuildProperty("product.processor_architecture").equalsIgnoreCase("32")){
						message = resBundle.getString("rmp.office365.32bit_not_supported");
					}
					else{
						if(containerName.equals("rmp.dashboard.backup_summary")){
							noDataErrorInfo.put("linkDesc", "rmp.dashboard.click_to_configure_tenant");
							noDataErrorInfo.put("action", "navigateTo");
							noDataErrorInfo.put("actionParams", "accountconfiguration.workdrive");
							// No-domain backup summary guidance uses the no-teams message key and
							// links to accountconfiguration.workdrive.
							message = "rmp.dashboard.no_teams_configured";
						}
					}
					noDataErrorInfo.put("message", message);
					data.put("noDataErrorInfo", noDataErrorInfo);
				}
				else{
					if(GeneralUtil.getBuildProperty("product.processor_architecture").equalsIgnoreCase("32")){
						JSONObject noDataErrorInfo = new JSONObject();
						String message = resBundle.getString("rmp.office365.32bit_not_supported");
						noDataErrorInfo.put("message", message);
						data.put("noDataErrorInfo", noDataErrorInfo);
					}
					else{
						boolean showNoDataAvailable = false; //field for showing no data available info
						if(containerName.toLowerCase().contains("wd_license_usage")){
							chartType = 2;
							JSONObject licenseDetails = LicenseManager.getLicenseDetails();
							String totValue = "0";
							// The total defaults to "0" when this component is absent from
							// COMPONENT_DETAILS. Its user-count value must be a string: a number
							// or "unlimited".
							if(licenseDetails.getJSONObject("COMPONENT_DETAILS").has("ZOHOWORKDRIVE")){
								totValue = (String) new JSONObject(licenseDetails.getJSONObject("COMPONENT_DETAILS").getString("ZOHOWORKDRIVE")).get("NumberOfZohoUsers");
							}
							int remValue = -1;
							int usedValue,others;
							donutSeriesData = new JSONArray();

							JSONObject usedLicenseDetails = WorkDriveDashboardUtil.getUsedLicenseCount(domainName);
							usedValue = usedLicenseDetails.getInt("used");
							others = usedLicenseDetails.getInt("others");
							if(!totValue.equalsIgnoreCase("unlimited")){
								// Example: a total of 25 with 20 used and 3 others leaves 2. With
								// "unlimited", remValue stays -1 and the third slice is omitted.
								remValue = Integer.parseInt(totValue)- usedValue - others;
								remValue = (remValue<0) ? 0 : remValue;
							}
							// These slices use licensed-user keys rather than the mailbox keys of
							// the rmp.dashboard.exchange tab. Their colours are the same as in the
							// other license donuts.
							donutSeriesData.put(new JSONObject().put("name", "rmp.dashboard.gsuite.licensed_users").put("y", usedValue).put("color", "#0091CC"));
							donutSeriesData.put(new JSONObject().put("name", "rmp.dashboard.other_teams_licensed_users").put("y", others).put("color", "#00D0A1"));
							if(remValue >= 0){
								donutSeriesData.put(new JSONObject().put("name", "rmp.dashboard.remaining_licenses").put("y", remValue).put("color", "#D4DBE0"));
							}
							data.put("donutSeriesData", donutSeriesData);
							data.put("hideMaximize", true);
						}

						else if(containerName.equals("rmp.dashboard.backup_summary")){
							chartType = 1;
							JSONObject backupSummaryDetails = WorkDriveDashboardUtil.getBackupSummaryChartData(domainName);
							JSONArray columnSeriesData = backupSummaryDetails.getJSONArray("SERIES_DATA");
							showNoDataAvailable = backupSummaryDetails.getBoolean("SHOW_NO_DATA_AVAILABLE");

							data.put("colSeriesData", columnSeriesData);
							data.put("xTitle", resBundle.getString("rmp.dashboard.recent_backup"));
							data.put("yTitle", resBundle.getString("rmp.dashboard.items_count"));
							// Turns off the legend, matching the backup summary on the
							// rmp.dashboard.sp_onedrive tab.
							data.put("legendEnabled", false);
							data.put("chart", new JSONObject().put("height", 190));

						}

						else if(containerName.equals("rmp.dashboard.restore_summary")){
							chartType = 1;
							JSONObject restoreSummaryDetails = WorkDriveDashboardUtil.getRestoreSummaryChartData(domainName);
							JSONArray columnSeriesData = restoreSummaryDetails.getJSONArray("SERIES_DATA");
							data.put("colSeriesData", columnSeriesData);
							data.put("xTitle", resBundle.getString("rmp.dashboard.recent_restore"));
							data.put("yTitle", resBundle.getString("rmp.dashboard.items_count"));
							data.put("chart",new JSONObject().put("height",190));
							showNoDataAvailable = restoreSummaryDetails.getBoolean("SHOW_NO_DATA_AVAILABLE");
						}
						
						else if(containerName.equals("rmp.dashboard.download_summary")){
							chartType = 1;
							JSONObject downloadSummaryDetails = WorkDriveDashboardUtil.getDownloadSummaryChartData(domainName);
							JSONArray columnSeriesData = downloadSummaryDetails.getJSONArray("SERIES_DATA");
							data.put("colSeriesData", columnSeriesData);
							data.put("xTitle", resBundle.getString("rmp.common.download"));
							data.put("yTitle", resBundle.getString("rmp.dashboard.items_count"));
							data.put("chart", new JSONObject().put("height", 190));
							showNoDataAvailable = downloadSummaryDetails.getBoolean("SHOW_NO_DATA_AVAILABLE");
						}
						
						if(showNoDataAvailable){
							JSONObject noDataErrorInfo = new JSONObject();
							noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
							noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
							data.put("noDataErrorInfo", noDataErrorInfo);
						}
					}	
				}
			}
			// Written on every path that gets this far, including no match at all, where -1 is
			// written.
			data.put("chartType", chartType);
			// Both chart ids are built from the container id, so each container on a page gets its
			// own ids. Example: containerId 42 gives "donut_42" and "column_42".
			data.put("chartId1", "donut_"+contId);
			data.put("chartId2", "column_"+contId);
			
			//refresh interval
			data.put("refreshInterval", 60);
		}
		catch (Exception ex) {
			// Catches any failure, including missing JSON keys, a null property and failed number
			// parsing. Fields written before the throw stay in data. chartType and the chart ids
			// are missing if the throw came before they were written. This block replaces any
			// earlier noDataErrorInfo.
			LogWriter.dashboard.severe("Exception at SummaryChartDataProvider: "+LogWriter.getStackTrace(ex));
			JSONObject noDataErrorInfo = new JSONObject();
			noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
			noDataErrorInfo.put("message", "No data available [INT. ERROR]");
			data.put("noDataErrorInfo", noDataErrorInfo);
		}
		// Reached on both success and failure, so the framework always gets the component name and
		// response type, even when DATA holds only the error block.
		dataModel.put("DATA", data);
		dataModel.put("NAME", "dashboard/summary-chart");
		dataModel.put("responseType", "JSON");
		return dataModel;
	}
}
