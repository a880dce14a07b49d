/*
 * Builds the JSON model for a dashboard progress-bar chart that shows how storage repositories are
 * filled with backup data. getDataModel reads the layout, container and tab ids from the request
 * parameters and loads the layout's map from tab keys to tab ids. It picks one branch by matching
 * the tab id against known tab keys. The Active Directory and Azure branches draw one stacked bar
 * for a single archive repository, while the Exchange, SharePoint/OneDrive, WorkDrive and Google
 * branches draw one bar per repository. Every outcome, including an exception, is wrapped in the
 * same DATA/NAME/responseType envelope, so the chart always receives a model.
 */
package com.calvodex.rmp.dashboard.dataproviders;

import com.calvodex.ads.fw.common.layout.ComponentDataProvider;
import com.calvodex.ads.fw.common.layout.Container;
import com.calvodex.rmp.azure.azureconfiguration.AzureConfigurationServer;
import com.calvodex.rmp.azure.backup.AzureBackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.dashboard.DashboardUtil;
import com.calvodex.rmp.esarchive.BackupArchiveUtil;
import com.calvodex.rmp.gsuite.dashboard.GoogleDashboardServer;
import com.calvodex.rmp.office365.dashboard.ExchangeDashboardServer;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.settings.BackupSettings;
import com.calvodex.rmp.settings.dataobjects.BackupSettingsObject;
import com.calvodex.rmp.sharepoint.dashboard.SPDashboardUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.workdrive.dashboard.WorkDriveDashboardUtil;

import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProgressBarChartDataProvider implements ComponentDataProvider 
{

	@Override
	public boolean isDataAvailable() 
	{
		// Constant answer: the request and configuration are never consulted, unlike getDataModel.
		return false;
	}

	@Override
	public JSONObject getDataModel(HttpServletRequest request, JSONObject params)
	{
		JSONObject dataModel = new JSONObject();
		JSONObject data = new JSONObject();
		Container container = new Container();
		try {
			Long layoutId = params.getLong("LAYOUT_ID");
			// Tab ids are looked up per layout, so the branches below compare the incoming tabId
			// against this layout's ids rather than fixed numbers. A layout without a given tab
			// key simply never enters that branch.
			HashMap<String, Integer> tabIds = DashboardUtil.getTabsVsIds(layoutId);
			Long contId = params.getLong("containerId");
			int tabId = params.getInt("tabId");
			
			String domainName=null;
			// An empty domainName is treated like an absent one, so both lead to the no-data
			// message below.
			if(params.has("domainName") && !params.getString("domainName").equalsIgnoreCase("")){
				domainName = params.getString("domainName");
			}
			
			// The container's name decides which chart is filled inside a tab. A container whose
			// name matches none of the names checked below gets only refreshInterval in its data.
			JSONObject containerDetails = container.getDataModel(contId);
	        String containerName = containerDetails.getString("CONTAINER_NAME");
	        // Without a domain no repository lookup is attempted at all.
	        if(domainName==null){
	        	 JSONObject noDataErrorInfo = new JSONObject();
	        	 noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
	        	 noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
	             data.put("noDataErrorInfo", noDataErrorInfo);
	        }
	        else if ( tabIds.containsKey("rmp.dashboard.active_directory") && (tabId == tabIds.get("rmp.dashboard.active_directory")) )
	        {
	        	
	        	// DOMAIN_ID from these properties is parsed twice below: once to find the backup
	        	// settings and once to total this domain's archived backups.
	        	Properties domainDetails = RMPDomainHandler.getDomainDetailsByName(domainName);
	        	if (containerName.equalsIgnoreCase("rmp.dashboard.ad_repo_usage"))
	        	{
	        		
	        		// In this branch the archive repository is found through the domain's backup
	        		// settings. The Azure branch finds it from the tenant instead.
	        		BackupSettingsObject bkpSettings = BackupSettings.getBackupSettings(Long.parseLong(domainDetails.getProperty("DOMAIN_ID")));
	        		JSONObject archiveRepoDetails = RepositoryUtil.getStorageRepositoryDetails(bkpSettings.archiveRepositoryId);
	        		String repoType = RepositoryConstants.RepositoryTypes.getRepositoryType(RepositoryUtil.getRepositoryType(bkpSettings.archiveRepositoryId));
	        		// backupSize is the repository-wide backup total, and domainBackupSize is this
	        		// domain's part of it. The second argument of getTotalArchivedBackupSize is 0
	        		// here and 1 in the Azure branch.
	        		float backupSize = archiveRepoDetails.getLong("BACKUP_SIZE");
	        		float domainBackupSize = BackupArchiveUtil.getTotalArchivedBackupSize(Long.parseLong(domainDetails.getProperty("DOMAIN_ID")), 0);
	        		float freeSpace = 0;
	        		// Free space is counted only for Local and Shared repositories. For any other
	        		// type it stays 0, so the bar's total is backup data alone.
	        		if (repoType.equalsIgnoreCase("Local") || repoType.equalsIgnoreCase("Shared"))
	        			freeSpace = GeneralUtil.formatSize(archiveRepoDetails.getString("REPOSITORY_FREE_SPACE"));
	        		// Whatever backup data in the repository does not belong to this domain is
	        		// shown as a separate "other" segment.
	        		float otherBackupSize = backupSize - domainBackupSize;

	        		// The total equals freeSpace + backupSize. Example: backupSize 60,
	        		// domainBackupSize 20, freeSpace 40 gives otherBackupSize 40 and totalSize
	        		// 100. That yields totalUsed 60, a domain segment of 20 and an other segment
	        		// of 40.
	        		float totalSize = freeSpace + otherBackupSize + domainBackupSize;
	        		// A zero total is replaced by 1 so the divisions below stay finite. With every
	        		// size at 0, every percentage then comes out as 0.
	        		if (totalSize == 0)	totalSize = 1;
	        		JSONObject repoInfo1 = new JSONObject();
	        		repoInfo1.put("name",archiveRepoDetails.getString("REPOSITORY_NAME"));
	        		// Each percentage is rounded up separately, so the two segments can add up to
	        		// more than totalUsed. For example, 33.3% and 33.3% become 34 + 34 = 68, while
	        		// totalUsed is ceil(66.6) = 67.
	        		repoInfo1.put("totalUsed", (int)Math.ceil(backupSize*100/totalSize));
	        		JSONArray usageElements = new JSONArray();
	        		// Only the two backup segments get entries; free space has no element of its
	        		// own. The order here matches the first two legend entries below.
	        		usageElements.put(new JSONObject().put("used", (int)Math.ceil(domainBackupSize*100/totalSize)).put("class", "progress-backup"));
	        		usageElements.put(new JSONObject().put("used", (int)Math.ceil(otherBackupSize*100/totalSize)).put("class", "progress-other-data"));
	        		repoInfo1.put("usageElements", usageElements);
	        		// This branch always yields a list with exactly one repository.
	        		JSONArray repoList = new JSONArray();
	        		repoList.put(repoInfo1);
	        		
	        		JSONArray dataUsageElements = new JSONArray();
			        // The first legend label is the domain name itself, while the other two are
			        // message keys.
			        dataUsageElements.put(new JSONObject().put("class","backup-square").put("label",domainName));
			        dataUsageElements.put(new JSONObject().put("class","other-square").put("label","rmp.dashboard.other_backup_data"));
			        dataUsageElements.put(new JSONObject().put("class","space-square").put("label","rmp.dashboard.free_space"));
			        data.put("usageElements",dataUsageElements);
					data.put("repoList",repoList);
	        		
	        	}
	        	
	        } else if ( tabIds.containsKey("rmp.dashboard.azure_ad") && (tabId == tabIds.get("rmp.dashboard.azure_ad")) )
	        {
	        	
	        	// The first account found for the name supplies the tenant. An empty result makes
	        	// getJSONObject(0) throw, which ends in the internal-error message.
	        	JSONArray azureO365AccountInfo = AzureConfigurationServer.getAzureO365AccountsDetailsByName(domainName);
	        	long tenantId = azureO365AccountInfo.getJSONObject(0).getLong("TENANT_ID");
	        	// The archive repository is resolved from the tenant rather than from domain
	        	// backup settings.
	        	long archiveRepositoryId = AzureBackupUtil.getArchiveRepositoryId(tenantId);
	        	JSONObject archiveRepoDetails = RepositoryUtil.getStorageRepositoryDetails(archiveRepositoryId);
	        	String repoType = RepositoryConstants.RepositoryTypes.getRepositoryType(RepositoryUtil.getRepositoryType(archiveRepositoryId));
	        	float backupSize = archiveRepoDetails.getLong("BACKUP_SIZE");
	        	float domainBackupSize = BackupArchiveUtil.getTotalArchivedBackupSize(tenantId, 1);
	        	float freeSpace = 0;
	        	
	        	if (repoType.equalsIgnoreCase("Local") || repoType.equalsIgnoreCase("Shared"))
        			freeSpace = GeneralUtil.formatSize(archiveRepoDetails.getString("REPOSITORY_FREE_SPACE"));
        		// From here the sizing, zero guard and rounding follow the Active Directory branch
        		// exactly, including the three-entry legend labelled with domainName.
        		float otherBackupSize = backupSize - domainBackupSize;

        		float totalSize = freeSpace + otherBackupSize + domainBackupSize;
        		if (totalSize == 0)	totalSize = 1;
        		
        		JSONObject repoInfo1 = new JSONObject();
        		repoInfo1.put("name",archiveRepoDetails.getString("REPOSITORY_NAME"));
        		repoInfo1.put("totalUsed", (int)Math.ceil(backupSize*100/totalSize));
        		JSONArray usageElements = new JSONArray();
        		usageElements.put(new JSONObject().put("used", (int)Math.ceil(domainBackupSize*100/totalSize)).put("class", "progress-backup"));
        		usageElements.put(new JSONObject().put("used", (int)Math.ceil(otherBackupSize*100/totalSize)).put("class", "progress-other-data"));
        		repoInfo1.put("usageElements", usageElements);
        		
        		JSONArray repoList = new JSONArray();
        		repoList.put(repoInfo1);
        		
        		JSONArray dataUsageElements = new JSONArray();
		        dataUsageElements.put(new JSONObject().put("class","backup-square").put("label",domainName));
		        dataUsageElements.put(new JSONObject().put("class","other-square").put("label","rmp.dashboard.other_backup_data"));
		        dataUsageElements.put(new JSONObject().put("class","space-square").put("label","rmp.dashboard.free_space"));
		        data.put("usageElements",dataUsageElements);
				data.put("repoList",repoList);
	        	
	        } else if ( tabIds.containsKey("rmp.dashboard.exchange") && (tabId == tabIds.get("rmp.dashboard.exchange")) )
	        {
	        	
	        	// Only the Exchange repository-usage container is filled; other containers on this
	        	// tab get just refreshInterval.
	        	if (containerName.equalsIgnoreCase("rmp.dashboard.exch_repo_usage"))
	        	{
	        		// The helper returns every repository. Each one that is not deleted becomes
	        		// its own bar.
	        		JSONObject repositoryDetails = ExchangeDashboardServer.getRepositoryInfo(domainName);
		        	JSONArray repositories = repositoryDetails.getJSONArray("REPOSITORIES");
		        	
		        	// The no-data message appears only when the list is empty. A list whose
		        	// entries are all marked deleted yields an empty repoList with no message.
		        	if(repositories.length() != 0){
			        	JSONArray repoList = new JSONArray();
			        	for (int i = 0;i < repositories.length();i++){
			    			JSONObject repositoryInfo = repositories.getJSONObject(i);
			    			if(!repositoryInfo.getBoolean("IS_DELETED")){
			    				JSONObject repoInfo = new JSONObject();
			    				repoInfo.put("name",repositoryInfo.getString("REPOSITORY_NAME"));
			    				int repositoryType = repositoryInfo.getInt("REPOSITORY_TYPE");
			    				// The stored integer type is compared with enum ordinals, so this
			    				// test relies on the stored codes following the enum's declaration
			    				// order.
			    				if(repositoryType==RepositoryConstants.RepositoryTypes.LOCAL.ordinal()||repositoryType == RepositoryConstants.RepositoryTypes.SHARED.ordinal()){
			    					float capacity = GeneralUtil.formatSize(repositoryInfo.getString("REPOSITORY_CAPACITY"));
			    					float freeSpace = GeneralUtil.formatSize(repositoryInfo.getString("REPOSITORY_FREE_SPACE"));
			    					// Used space is derived as capacity minus free space, because
			    					// the repository record gives no used figure directly.
			    					float used = capacity-freeSpace;
			    					JSONArray usageElements = new JSONArray();
						        	// Unlike the single-repository branches, this percentage is
						        	// left unrounded as a float. Example: capacity 200 and free
						        	// space 50 give used 150 and 75.0.
						        	usageElements.put(new JSONObject().put("used", ((used/capacity)*100)).put("class", "progress-backup"));
			        		        repoInfo.put("usageElements", usageElements);
			    				}
			    				else{
			    					// Repositories other than Local or Shared have no capacity
			    					// figures here, so their bar is shown as 0 used.
			    					JSONArray usageElements = new JSONArray();
						        	usageElements.put(new JSONObject().put("used", 0).put("class", "progress-backup"));
						        	repoInfo.put("usageElements", usageElements);
			    				}
			    				repoList.put(repoInfo);
			    			}
			        	}
			        	
			        	// A two-entry legend with no "other" item, since each bar has a single
			        	// used segment.
			        	JSONArray dataUsageElements = new JSONArray();
				        dataUsageElements.put(new JSONObject().put("class","backup-square").put("label","rmp.exchange.es.used_space"));
				        dataUsageElements.put(new JSONObject().put("class","space-square").put("label","rmp.dashboard.free_space"));
						data.put("usageElements",dataUsageElements);
						// The exchange flag is set in all four per-repository branches and never
						// in the Active Directory or Azure ones. It marks the one-segment,
						// many-repository layout.
						data.put("exchange",true);
						data.put("repoList",repoList);
		        	}
		        	else{
		        		JSONObject noDataErrorInfo = new JSONObject();
		        		noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
		        		noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
		                data.put("noDataErrorInfo", noDataErrorInfo);
		        	}
	        	}		        	
	        	
	        } else if ( tabIds.containsKey("rmp.dashboard.sp_onedrive") && (tabId == tabIds.get("rmp.dashboard.sp_onedrive")) )
	        {
	        	
	        	// The same per-repository logic as the Exchange branch, fed by the SharePoint
	        	// helper and gated on its own container name.
	        	if (containerName.equalsIgnoreCase("rmp.dashboard.sp_repo_usage"))
	        	{
	        		JSONObject repositoryDetails = SPDashboardUtil.getRepositoryInfo(domainName);
		        	JSONArray repositories = repositoryDetails.getJSONArray("REPOSITORIES");
		        	
		        	if(repositories.length() != 0){
			        	JSONArray repoList = new JSONArray();
			        	for (int i = 0;i < repositories.length();i++){
			    			JSONObject repositoryInfo = repositories.getJSONObject(i);
			    			if(!repositoryInfo.getBoolean("IS_DELETED")){
			    				JSONObject repoInfo = new JSONObject();
			    				repoInfo.put("name",repositoryInfo.getString("REPOSITORY_NAME"));
			    				int repositoryType = repositoryInfo.getInt("REPOSITORY_TYPE");
			    				if(repositoryType==RepositoryConstants.RepositoryTypes.LOCAL.ordinal()||repositoryType == RepositoryConstants.RepositoryTypes.SHARED.ordinal()){
			    					float capacity = GeneralUtil.formatSize(repositoryInfo.getString("REPOSITORY_CAPACITY"));
			    					float freeSpace = GeneralUtil.formatSize(repositoryInfo.getString("REPOSITORY_FREE_SPACE"));
			    					float used = capacity-freeSpace;
			    					JSONArray usageElements = new JSONArray();
						        	usageElements.put(new JSONObject().put("used", ((used/capacity)*100)).put("class", "progress-backup"));
			        		        repoInfo.put("usageElements", usageElements);
			    				}
			    				else{
			    					JSONArray usageElements = new JSONArray();
						        	usageElements.put(new JSONObject().put("used", 0).put("class", "progress-backup"));
						        	repoInfo.put("usageElements", usageElements);
			    				}
			    				repoList.put(repoInfo);
			    			}
			        	}
			        	
			        	JSONArray dataUsageElements = new JSONArray();
				        dataUsageElements.put(new JSONObject().put("class","backup-square").put("label","rmp.exchange.es.used_space"));
				        dataUsageElements.put(new JSONObject().put("class","space-square").put("label","rmp.dashboard.free_space"));
						data.put("usageElements",dataUsageElements);
						data.put("exchange",true);
						data.put("repoList",repoList);
		        	}
		        	else{
		        		JSONObject noDataErrorInfo = new JSONObject();
		        		noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
		        		noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
		                data.put("noDataErrorInfo", noDataErrorInfo);
		        	}
	        	}
	        	
	        } else if ( tabIds.containsKey("rmp.dashboard.workdrive") && (tabId == tabIds.get("rmp.dashboard.workdrive")) )
	        {
	        	
	        	// The same per-repository logic again, fed by the WorkDrive helper and gated on
	        	// the WorkDrive container name.
	        	if (containerName.equalsIgnoreCase("rmp.dashboard.wd_repo_usage"))
	        	{
	        		JSONObject repositoryDetails = WorkDriveDashboardUtil.getRepositoryInfo(domainName);
		        	JSONArray repositories = repositoryDetails.getJSONArray("REPOSITORIES");
		        	
		        	if(repositories.length() != 0){
			        	JSONArray repoList = new JSONArray();
			        	for (int i = 0;i < repositories.length();i++){
			    			JSONObject repositoryInfo = repositories.getJSONObject(i);
			    			if(!repositoryInfo.getBoolean("IS_DELETED")){
			    				JSONObject repoInfo = new JSONObject();
			    				repoInfo.put("name",repositoryInfo.getString("REPOSITORY_NAME"));
			    				int repositoryType = repositoryInfo.getInt("REPOSITORY_TYPE");
			    				if(repositoryType==RepositoryConstants.RepositoryTypes.LOCAL.ordinal()||repositoryType == RepositoryConstants.RepositoryTypes.SHARED.ordinal()){
			    					float capacity = GeneralUtil.formatSize(repositoryInfo.getString("REPOSITORY_CAPACITY"));
			    					float freeSpace = GeneralUtil.formatSize(repositoryInfo.getString("REPOSITORY_FREE_SPACE"));
			    					float used = capacity-freeSpace;
			    					JSONArray usageElements = new JSONArray();
						        	usageElements.put(new JSONObject().put("used", ((used/capacity)*100)).put("class", "progress-backup"));
			        		        repoInfo.put("usageElements", usageElements);
			    				}
			    				else{
			    					JSONArray usageElements = new JSONArray();
						        	usageElements.put(new JSONObject().put("used", 0).put("class", "progress-backup"));
						        	repoInfo.put("usageElements", usageElements);
			    				}
			    				repoList.put(repoInfo);
			    			}
			        	}
			        	
			        	JSONArray dataUsageElements = new JSONArray();
				        dataUsageElements.put(new JSONObject().put("class","backup-square").put("label","rmp.exchange.es.used_space"));
				        dataUsageElements.put(new JSONObject().put("class","space-square").put("label","rmp.dashboard.free_space"));
						data.put("usageElements",dataUsageElements);
						data.put("exchange",true);
						data.put("repoList",repoList);
		        	}
		        	else{
		        		JSONObject noDataErrorInfo = new JSONObject();
		        		noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
		        		noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
		                data.put("noDataErrorInfo", noDataErrorInfo);
		        	}
	        	}
	        	
	        } else if ( tabIds.containsKey("rmp.dashboard.gsuite") && (tabId == tabIds.get("rmp.dashboard.gsuite")) )
	        {
	        	// The same per-repository logic, fed by the Google helper's getGWRepositoryInfo.
	        	if (containerName.equalsIgnoreCase("rmp.dashboard.gsuite_repo_usage"))
	        	{
	        		JSONObject repositoryDetails = GoogleDashboardServer.getGWRepositoryInfo(domainName);
		        	JSONArray repositories =repositoryDetails.getJSONArray("REPOSITORIES");
		        	
		        	// isEmpty here has the same effect as the length() != 0 tests in the other
		        	// branches.
		        	if(!repositories.isEmpty()){
			        	JSONArray repoList = new JSONArray();
			        	for (int i = 0;i < repositories.length();i++){
			    			JSONObject repositoryInfo = repositories.getJSONObject(i);
			    			if(!repositoryInfo.getBoolean("IS_DELETED")){
			    				JSONObject repoInfo = new JSONObject();
			    				repoInfo.put("name",repositoryInfo.getString("REPOSITORY_NAME"));
			    				int repositoryType = repositoryInfo.getInt("REPOSITORY_TYPE");
			    				if(repositoryType==RepositoryConstants.RepositoryTypes.LOCAL.ordinal()||repositoryType == RepositoryConstants.RepositoryTypes.SHARED.ordinal()){
			    					float capacity = GeneralUtil.formatSize(repositoryInfo.getString("REPOSITORY_CAPACITY"));
			    					float freeSpace = GeneralUtil.formatSize(repositoryInfo.getString("REPOSITORY_FREE_SPACE"));
			    					float used = capacity-freeSpace;
			    					JSONArray usageElements = new JSONArray();
						        	usageElements.put(new JSONObject().put("used", ((used/capacity)*100)).put("class", "progress-backup"));
			        		        repoInfo.put("usageElements", usageElements);
			    				}
			    				else{
			    					JSONArray usageElements = new JSONArray();
						        	usageElements.put(new JSONObject().put("used", 0).put("class", "progress-backup"));
						        	repoInfo.put("usageElements", usageElements);
			    				}
			    				repoList.put(repoInfo);
			    			}
			        	}
			        	
			        	JSONArray dataUsageElements = new JSONArray();
				        dataUsageElements.put(new JSONObject().put("class","backup-square").put("label","rmp.exchange.es.used_space"));
				        dataUsageElements.put(new JSONObject().put("class","space-square").put("label","rmp.dashboard.free_space"));
						data.put("usageElements",dataUsageElements);
						data.put("exchange",true);
						data.put("repoList",repoList);
		        	}
		        	else{
		        		JSONObject noDataErrorInfo = new JSONObject();
		        		noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
		        		noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
		                data.put("noDataErrorInfo", noDataErrorInfo);
		        	}
	        	}
	        	
	        }
	        
	        // Added on every path that finishes the try block, including no domain and unmatched
	        // tabs, but not after an exception.
	        data.put("refreshInterval", 30);
			
		} catch (Exception ex) {
			 // The full stack trace goes to the dashboard log; the user only sees the generic
			 // message below.
			 LogWriter.dashboard.severe("Exception at ProgressBarChartDataProvider: " + LogWriter.getStackTrace(ex));
			 
			  JSONObject noDataErrorInfo = new JSONObject();
			  noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
			  // This message is literal text, whereas the other no-data messages carry a message
			  // key.
			  noDataErrorInfo.put("message", "No data available [INT. ERROR]");
			  data.put("noDataErrorInfo", noDataErrorInfo);	
		}		
		
		// The envelope is built outside the try, so it is present even after a failure. In that
		// case data may also hold entries added before the exception.
		dataModel.put("DATA", data);
		// NAME names the client-side component that renders this model; it is the same for every
		// branch.
		dataModel.put("NAME", "dashboard/progress-bar-chart");
		dataModel.put("responseType", "JSON"); 
	
		return dataModel;
	}

}
