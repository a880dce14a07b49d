/*
 * Flattens an application configuration, its application, its sync counts, its latest sync history
 * and its scheduler settings into plain values with getters. All work happens in the constructor,
 * which reads each source once. The history and the scheduler may be null, and their fields are
 * then left unset. The other three arguments are dereferenced without checks.
 */
package com.calvodex.wsmfw.apf.sync.model;

import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.integration.bean.APFAppConfig;
import com.calvodex.wsmfw.apf.integration.bean.APFApplication;
import com.calvodex.wsmfw.apf.scheduler.model.SchedulerConfig;
import com.calvodex.wsmfw.apf.sync.util.APFSyncClientUtil;
import com.calvodex.wsmfw.apf.sync.util.APFSyncUtil;

import org.json.JSONObject;

public class DirectorySyncSummary {

    String appConfigName;
    String displayName;
    Integer totalUserCount;
    Integer totalGroupCount;
    String logoClass;
    String appSmallIcon;
    Integer reviewUserCount;
    Integer reviewGroupCount;
    Long appConfigId;
    Long lastSyncTime;
    Long nextSyncTime;
    Boolean isSyncRunning;
    String syncRunningMessage;
    JSONObject schedulerConfig;
    boolean isZohoDirectory;
    boolean isEnabled;
    
    /**
     * The schedulerConfig parameter shadows the JSONObject field of the same name:
     * this.schedulerConfig is the field, and the bare name is the SchedulerConfig argument.
     */
    public DirectorySyncSummary(APFAppConfig apfAppConfig, APFApplication apfApplication, APFAppSyncResult apfAppSyncResult, APFSyncHistory apfSyncHistory, SchedulerConfig schedulerConfig){

        this.appConfigId = apfAppConfig.getAppConfigId();
        this.appConfigName = apfAppConfig.getAppConfigName();
        this.displayName = apfApplication.getDisplayName();
        this.totalUserCount = apfAppSyncResult.getTotalUserCount();
        this.totalGroupCount = apfAppSyncResult.getTotalGroupCount();
        this.logoClass = apfApplication.getLogoClass();
        this.appSmallIcon = apfAppConfig.getAppSmallIcon();
        this.reviewUserCount = apfAppSyncResult.getReviewUserCount();
        // Without a history entry, lastSyncTime and syncRunningMessage stay null and isSyncRunning
        // is set to false, so its getter never returns null. With one, the status code is mapped
        // to a JSON object; optBoolean gives false and optString gives an empty string when the
        // key is missing.
        if(apfSyncHistory != null) {
            this.lastSyncTime = apfSyncHistory.getStartTime();
            Integer syncStatusCode = apfSyncHistory.getStatus();
            JSONObject syncStatusObj = APFSyncClientUtil.getSyncStatusObj(syncStatusCode);
            this.isSyncRunning = syncStatusObj.optBoolean("isSyncRunning");
            this.syncRunningMessage = syncStatusObj.optString("syncRunningMessage");
        }
		else {
			this.isSyncRunning = false;
		}
        if(schedulerConfig != null) {
            // Relies on appConfigId having been set from apfAppConfig at the top of the
            // constructor; moving this call above that assignment would pass null.
            this.nextSyncTime = APFSyncUtil.getNextSyncTime(appConfigId, schedulerConfig.getScheduleJobId());
            this.schedulerConfig = schedulerConfig.toJSON();
        }
        // Compares the application name with the name of the ZOHO_DIRECTORY enum constant,
        // ignoring case, so "zoho_directory" and "ZOHO_DIRECTORY" both match.
        isZohoDirectory = apfApplication.getAppName().equalsIgnoreCase(ApplicationConstants.APFAppType.ZOHO_DIRECTORY.name());

        isEnabled = apfAppConfig.isEnabled();
    }

    public String getAppConfigName() {
        return appConfigName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Integer getTotalUserCount() {
        return totalUserCount;
    }

    public Integer getTotalGroupCount() {
        return totalGroupCount;
    }

    public String getLogoClass() {
        return logoClass;
    }

    public String getAppSmallIcon() {
        return appSmallIcon;
    }

    public Integer getReviewUserCount() {
        return reviewUserCount;
    }

    public Integer getReviewGroupCount() {
        return reviewGroupCount;
    }

    public Long getAppConfigId() {
        return appConfigId;
    }

    public Long getLastSyncTime() {
        return lastSyncTime;
    }

    public Long getNextSyncTime() {
        return nextSyncTime;
    }

    public Boolean isSyncRunning() {
        return isSyncRunning;
    }

    public String getSyncRunningMessage() {
        return syncRunningMessage;
    }

	public JSONObject getSchedulerConfig() {
		return schedulerConfig;
	}

	public boolean isZohoDirectory() {
		return isZohoDirectory;
	}

	public boolean isEnabled() {
		return isEnabled;
	}
	
	
}
