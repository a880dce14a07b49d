/*
 * Holds one scheduled report's settings for one account. setDetails fills it from a report row and
 * an optional cmdlet row, and the getters then read it. It works out the module or API the report
 * needs from the listener class name or the object type. It reads optional flags from a JSON
 * extended-properties column and caps collection days for one command. The retry counter starts at
 * zero and only grows through retry().
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.reports.config.ReportConfiguration;
import com.calvodex.o365.server.reports.handler.CommandHandler;

import java.util.HashSet;
import java.util.Properties;

import org.json.JSONObject;

class Report extends ScheduleReport {

    private String objectType = null;
    private String baseTableName = null;
    private boolean isSavedReport = false;
    private boolean requiresMsonlineModule = false;
    private boolean requiresAzureModule = false;
    private boolean requiresSkypeModule = false;
    private boolean requiresTeamsModule = false;
    private boolean requiresRestAPI = false;
    private boolean requiresServiceAccount = false;
    private boolean isCmdletCustomizable = false;
    /**
     * Stays -1 unless the cmdlet's command contains Get-MailTrafficSummaryReport, which sets it to
     * 90.
     */
    private int maxCollectionDays = -1;
    private boolean isAzureChinaNotSupported = false;
    private boolean requiresPremiumLicense = false;
    /**
     * setSiblingReports replaces this with the caller's own set reference.
     */
    private HashSet<Long> siblingReports = new HashSet<>();
    private int retryCount = 0;

    Report(Long id, Long accountId) {
        super(id, accountId);
    }

    public void setDetails(Row reportRow, Row reportCmdletRow) throws DataAccessException {
        this.displayName = (String) reportRow.get("DISPLAY_NAME");
        // A non-null CUSTOM_DESC wins over the default DESCRIPTION.
        this.description = (String) (reportRow.get("CUSTOM_DESC") == null ? reportRow.get("DESCRIPTION") : reportRow.get("CUSTOM_DESC"));
        this.name = (String) reportRow.get("REPORT_NAME");
        String className = (String) reportRow.get("CLASS_NAME");
        this.objectType = (String) reportRow.get("OBJECT_TYPE");
        this.baseTableName = (String) reportRow.get("BASE_TABLE_NAME");
        // IS_SAVED_REPORT and DEPRECATION_STATUS must be non-null, because these casts unbox them.
        this.isSavedReport = (Boolean) reportRow.get("IS_SAVED_REPORT");
        this.isCmdletCustomizable = reportCmdletRow != null;
        this.isDeprecated = (Integer) reportRow.get("DEPRECATION_STATUS") != 0;
        // optBoolean yields false for a missing key, so each flag stays false when the column or
        // the key is absent.
        if (reportRow.get("EXTENDED_PROPERTIES") != null) {
            JSONObject extProps = new JSONObject((String) reportRow.get("EXTENDED_PROPERTIES"));
            isAzureChinaNotSupported = extProps.optBoolean("AZURE_CHINA_NOT_SUPPORTED");
            requiresPremiumLicense = extProps.optBoolean("REQUIRES_AAD_PREMIUM_LICENSE");
            requiresServiceAccount = extProps.optBoolean("SERVICE_ACCOUNT_EEDED");
        }
        // reportCmdletRow is non-null here, because a non-null row is exactly what made the report
        // customizable.
        if(isCmdletCustomizable){
            Long commandId = (Long) reportCmdletRow.get("CMDLET_ID");
            Properties cmd = CommandHandler.getCommand(commandId);
            String command = cmd.getProperty("COMMAND");
            if(command != null && (command.contains("Get-MailTrafficSummaryReport"))){
                maxCollectionDays = 90;
            }
        }
        // The first matching branch wins, and className must be non-null. The object-type test
        // runs only when no listener class matched, so objectType must be non-null then. For
        // example, a report with an unlisted class and an object type containing MS_GRAPH_REPORT
        // gets requiresRestAPI, the same as AzureADListener.
        if (className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.MSOnlineListener")) {
            requiresMsonlineModule = true;
        } else if (className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.AzureADListener")) {
            requiresRestAPI = true;
        } else if (className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.SkypeListener")) {
            requiresSkypeModule = true;
        } else if (className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.TeamsListener")) {
            requiresTeamsModule = true;
        } else if (objectType.contains("MS_GRAPH_REPORT") || ReportConfiguration.isGroupDependent(reportRow)) {
            requiresRestAPI = true;
        }
    }

    public String getObjectType() {
        return objectType;
    }

    public String getBaseTableName() {
        return baseTableName;
    }

    public boolean isSavedReport() {
        return isSavedReport;
    }

    public boolean isRequiresMsonlineModule() {
        return requiresMsonlineModule;
    }

    public boolean isRequiresAzureModule() {
        return requiresAzureModule;
    }

    public boolean isRequiresSkypeModule() {
        return requiresSkypeModule;
    }

    public boolean isRequiresTeamsModule() {
        return requiresTeamsModule;
    }

    public boolean isRequiresRestAPI() {
        return requiresRestAPI;
    }

    public boolean isCmdletCustomizable() {
        return isCmdletCustomizable;
    }

    public void setSiblingReports(HashSet<Long> siblingReports) {
        this.siblingReports = siblingReports;
    }

    public HashSet getSiblingReports() {
        return siblingReports;
    }

    public boolean isAzureChinaNotSupported() {
        return isAzureChinaNotSupported;
    }

    public boolean requiresPremiumLicense() {
        return requiresPremiumLicense;
    }

    public boolean isRequiresServiceAccount() {
        return requiresServiceAccount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Each call adds one, and callers compare the count through getRetryCount.
     */
    public void retry() {
        this.retryCount++;
    }

    public int getMaxCollectionDays() {
        return maxCollectionDays;
    }

}
