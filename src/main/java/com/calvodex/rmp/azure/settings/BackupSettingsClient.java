/*
 * Serves the JSON endpoints for backup settings, manual backups, operation counts and charts, and
 * enabling or disabling a tenant. Each handler reads a URL-encoded JSON string from the "req"
 * parameter, passes the parsed values to BackupSettingsServer or BackupSettingsUtil, and prints
 * the returned JSON to the response. Handlers that change state also find the initiator and write
 * an audit record, using ADMPAuditHandler when integrated with ADMP and RMPAuditHandler otherwise.
 * Any exception is logged, not rethrown, so a failure before printing leaves the body empty.
 */
package com.calvodex.rmp.azure.settings;

import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.tenants.TenantConfigUtil;
import com.calvodex.rmp.util.ADMPAuditHandler;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.net.URLDecoder;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class BackupSettingsClient {

    /**
     * Marked volatile so that the double-checked locking in getInstance never hands out a partly
     * built object to another thread.
     */
    private static volatile BackupSettingsClient BackupSettingsClientInstance = null;

    private BackupSettingsClient() {
    }

    /**
     * The first null check skips locking once the instance exists, and the second check inside the
     * lock stops two threads that both saw null from each creating an instance.
     */
    public static BackupSettingsClient getInstance() {
        if (BackupSettingsClientInstance == null) {
            synchronized (BackupSettingsClient.class) {
                if (BackupSettingsClientInstance == null) {
                    BackupSettingsClientInstance = new BackupSettingsClient();
                }
            }
        }
        return BackupSettingsClientInstance;
    }

    public void getBackupSettings(HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            // A missing "tenantId" becomes -1, which is passed through to the server as the domain
            // id rather than being rejected here.
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            Long domainId = params.has("tenantId")?params.getLong("tenantId"):-1L;
            JSONObject jsonObject = BackupSettingsServer.getBackupSettings(domainId);
            resp.getWriter().print(jsonObject.toString());
        } catch (Exception ex) {
            LogWriter.azure.severe("Exception in BackupSettingsClient.getBackupSettings() : " +
                    LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Saves a backup schedule and, when "noBackups" is true, starts an initial backup straight
     * away. The response always carries a "d" field, which the ADMP audit reads later.
     */
    public void saveBackupSettings(HttpServletRequest request, HttpServletResponse resp) {
        JSONObject retVal = new JSONObject();
        try {
            ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // Rebuilding "schedule" from its toString() accepts it whether the client sent a
            // nested object or a JSON string.
            JSONObject schedule = new JSONObject(params.get("schedule").toString());
            Long domainId = schedule.getLong("domainId");
            String initiator = "admin";
            // Without ADMP integration the initiator comes from the session's LOGIN_NAME
            // attribute. That attribute must be present, or toString() throws and the request ends
            // up only in the log.
            if(!GeneralUtil.isRMPIntegratedToADMP()) {
                initiator = request.getSession().getAttribute("LOGIN_NAME").toString();
            }
            else {
                initiator = ADMPAuditHandler.getLoginName(request);
            }
            // The disabled-tenant check only guards the "noBackups" case. A plain schedule save
            // for a disabled tenant still reaches the server.
            if(params.has("noBackups") && params.getBoolean("noBackups") && !BackupSettingsUtil.isTenantEnabled(domainId)){
                LogWriter.azure.info("Backup Settings cannot be saved as tenant is disabled.");
                retVal.put("ERROR_MSG",resourceBundle.getString("rmp.rollback.selected_domain_disabled_enable_domain_in_domain_settings"));
                // With "d" set to 0, the ADMP audit below records this refusal as a failure.
                retVal.put("d",0);
            }
            else {
                retVal = new JSONObject(BackupSettingsServer.saveBackupSettings(params));
                if(params.has("noBackups") && params.getBoolean("noBackups")){
                    // An error from the initial backup is added to the save result rather than
                    // replacing it, so the client sees both the saved settings and the backup
                    // error.
                    JSONObject jsonObject = BackupSettingsServer.backupNow(domainId,initiator, AzureConstants.AzureOperationType.INIT_BACKUP);
                    if(jsonObject.has("ERROR_MSG"))
                        retVal.put("ERROR_MSG",jsonObject.get("ERROR_MSG"));
                }
            }
            // The response is printed before auditing, so an audit failure is only logged and the
            // client still gets its result.
            resp.getWriter().print(retVal.toString());
            if(GeneralUtil.isRMPIntegratedToADMP()) {
                // The audit outcome is 1 only when the server returned "d" equal to 2; any other
                // value, including the 0 set for a disabled tenant, gives 0.
                ADMPAuditHandler.updateADMPAzureAudit(100051L,initiator, TenantConfigUtil.getAllO365TenantName(domainId), 5,retVal.getInt("d") == 2 ? 1 : 0);
            }
        } catch (Exception ex) {
            LogWriter.azure.severe("Exception in BackupSettingsClient.saveBackupSettings() : " +
                    LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Starts a manual backup for "tenantId", which is required here, unlike in getBackupSettings.
     */
    public void backupNow(HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.setContentType("application/json;charset=utf-8");
            String initiator = "admin";
            if(!GeneralUtil.isRMPIntegratedToADMP()) {
                initiator = request.getSession().getAttribute("LOGIN_NAME").toString();
            }
            else {
                initiator = ADMPAuditHandler.getLoginName(request);
            }
            long accountId = params.getLong("tenantId");
            // backupType 2 means incremental backup, any other value a full backup
            AzureConstants.AzureOperationType backupType = AzureConstants.AzureOperationType.INCREMENTAL_BACKUP;
            // With no "backupType" the default stays INCREMENTAL_BACKUP. For example,
            // {"backupType":1} gives FULL_BACKUP and {"backupType":2} gives INCREMENTAL_BACKUP.
            if (params.has("backupType"))
                backupType = (params.getLong("backupType") == 2)?AzureConstants.AzureOperationType.INCREMENTAL_BACKUP:AzureConstants.AzureOperationType.FULL_BACKUP;
            JSONObject jsonObject = BackupSettingsServer.backupNow(accountId,initiator, backupType);
            if(GeneralUtil.isRMPIntegratedToADMP()) {
                // An empty JSON result from backupNow counts as success (1). Any key in it, such
                // as an error message, makes the audit outcome 0.
                ADMPAuditHandler.updateADMPAzureAudit(100052L,initiator, TenantConfigUtil.getAllO365TenantName(accountId), 26,jsonObject.length()==0 ? 1 : 0);
            }
            else {
                // The non-ADMP audit needs the tenant's display name, which is read from the
                // TENANT_NAME entry of the stored Azure AD secret.
                String organizationName = TenantConfigurationServer.getAzureAdSecret(accountId).getString("TENANT_NAME");
                RMPAuditHandler.fillAzureAuditObject(RMPAuditHandler.RMP_BACKUP,initiator,organizationName, 91,jsonObject.length()==0 ? 1 : 0 );
            }
                resp.getWriter().print(jsonObject.toString());
        } catch (Exception ex) {
            LogWriter.azure.severe("Exception in BackupSettingsClient.backupNow() : " +
                    LogWriter.getStackTrace(ex));
        }
    }

    public void getActiveOperationsCount(HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // This handler expects the key "ACCOUNT_ID", while the others use "tenantId", "TENANT"
            // or "TENANT_ID".
            Long accountId = params.getLong("ACCOUNT_ID");
            JSONObject activeBackups = BackupSettingsUtil.getActiveOperationsCount(accountId);
            resp.getWriter().print(activeBackups.toString());
        } catch (Exception ex) {
            LogWriter.azure.severe("Exception in BackupSettingsClient.getActiveOperationsCount() : " +
                    LogWriter.getStackTrace(ex));
        }
    }

    public void getNextScheduledBackup(HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            Long accountId = params.getLong("TENANT");
            JSONObject activeBackups = new JSONObject();
            ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
            // -1 marks that no backup is scheduled. In that case the reply holds a localized
            // ERROR_MSG instead of NEXT_SYNC_TIME.
            long nextSchedule = BackupSettingsUtil.nextBackupSchedule(accountId);
            if(nextSchedule != -1L){
                activeBackups.put("NEXT_SYNC_TIME", DateTimeUtil.formatDate(nextSchedule));
            }
            else{
                activeBackups.put("ERROR_MSG",resourceBundle.getString("rmp.dashboard.ad.no_backup_scheduled"));
            }
            resp.getWriter().print(activeBackups.toString());
        } catch (Exception ex) {
            LogWriter.azure.severe("Exception in BackupSettingsClient.getNextScheduledBackup() : " +
                    LogWriter.getStackTrace(ex));
        }
    }

    public void getOperationListByCount(HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // The whole request object is passed on, so the filter and count keys are read by
            // BackupSettingsUtil, not here.
            JSONObject activeOps = BackupSettingsUtil.prepareOperationList(params);
            resp.getWriter().print(activeOps.toString());
        } catch (Exception ex) {
            LogWriter.azure.severe("Exception in BackupSettingsClient.getOperationListByCount() : " +
                    LogWriter.getStackTrace(ex));
        }
    }

    public void getOperationsChartData(HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // As with the operation list, every chart parameter is read by BackupSettingsUtil from
            // the full request object.
            JSONObject activeOps = BackupSettingsUtil.prepareOperationChartData(params);
            resp.getWriter().print(activeOps.toString());
        } catch (Exception ex) {
            LogWriter.azure.severe("Exception in BackupSettingsClient.getOperationsChartData() : " +
                    LogWriter.getStackTrace(ex));
        }
    }

    public void modifyTenantSettings(HttpServletRequest request, HttpServletResponse resp){
        JSONObject retVal = new JSONObject();
        try{
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // TO_SET true enables the tenant and false disables it. TO_SET also picks the audit
            // event code below.
            retVal = BackupSettingsUtil.modifyTenantSettings(params.getBoolean("TO_SET"), params.getLong("TENANT_ID"));
            // The result is written before the initiator lookup and auditing, so a missing session
            // login name only skips the audit.
            resp.getWriter().print(retVal.toString());
            String initiator = "admin";
            if(!GeneralUtil.isRMPIntegratedToADMP()) {
                initiator = request.getSession().getAttribute("LOGIN_NAME").toString();
            }
            else {
                initiator = ADMPAuditHandler.getLoginName(request);
            }
            if(GeneralUtil.isRMPIntegratedToADMP()) {
                // The audit outcome follows IS_SUCCESS from modifyTenantSettings, which must be in
                // the result, or getBoolean throws after the response has already been sent.
                ADMPAuditHandler.updateADMPAzureAudit(100051L,initiator,TenantConfigUtil.getAllO365TenantName(params.getLong("TENANT_ID")), params.getBoolean("TO_SET")? 24 : 25,retVal.getBoolean("IS_SUCCESS") ? 1 : 0);
            }
            else {
                String organizationName = TenantConfigurationServer.getAzureAdSecret(params.getLong("TENANT_ID")).getString("TENANT_NAME");
                RMPAuditHandler.fillAzureAuditObject(RMPAuditHandler.RMP_SETTINGS, initiator,organizationName , params.getBoolean("TO_SET") ? 24 : 25,retVal.getBoolean("IS_SUCCESS") ? 1 : 0);
            }

        } catch (Exception ex) {
            LogWriter.azure.severe("Exception in BackupSettingsClient.getOperationsChartData() : " +
                    LogWriter.getStackTrace(ex));
        }
    }
}
