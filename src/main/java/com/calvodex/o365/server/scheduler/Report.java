/*
 * Holds one schedulable report's details read from a database row and works out which modules or
 * APIs it needs. setDetails fills the inherited display name, description, name and deprecation
 * flag, and reads optional feature flags from a JSON column. It also sets at most one requirement
 * flag from the listener class name or the object type. The getters expose these values once
 * setDetails has run; until then, every flag keeps its false default.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.reports.config.ReportConfiguration;

import java.util.HashSet;

import org.json.JSONObject;

class Report extends ScheduleReport
{

  private String     objectType = null;
  private String     baseTableName = null;
  private boolean    isSavedReport = false;
  private boolean    requiresMsonlineModule = false;
  private boolean    requiresAzureModule = false;
  private boolean    requiresSkypeModule = false;
  private boolean    requiresTeamsModule = false;
  private boolean    requiresRestAPI = false;
  private boolean    requiresServiceAccount = false;
  private boolean    isCmdletCustomizable = false;
  private boolean    isAzureChinaNotSupported = false;
  private boolean    requiresPremiumLicense = false;
  /**
   * Ids of related reports; setSiblingReports replaces the whole set.
   */
  private HashSet<Long> siblingReports = new HashSet<Long>();

  Report(final Long reportId, final Long accountId)
  {
    super(reportId, accountId);
  }

  public void setDetails(Row reportRow, Row reportCmdletRow) throws DataAccessException
  {
    this.displayName = (String) reportRow.get("DISPLAY_NAME");
    // CUSTOM_DESC is used whenever it is not null; otherwise DESCRIPTION is used.
    this.description = (String) (reportRow.get("CUSTOM_DESC") == null? reportRow.get("DESCRIPTION") : reportRow.get("CUSTOM_DESC")); //No I18N
    this.name = (String) reportRow.get("REPORT_NAME");

    String className = (String) reportRow.get("CLASS_NAME");

    this.objectType = (String) reportRow.get("OBJECT_TYPE");
    this.baseTableName = (String) reportRow.get("BASE_TABLE_NAME");

    isSavedReport = (Boolean) reportRow.get("IS_SAVED_REPORT");
    // The presence of a cmdlet row alone marks the report customizable, and any non-zero
    // DEPRECATION_STATUS marks it deprecated.
    isCmdletCustomizable = reportCmdletRow == null ? false : true;
    isDeprecated = ((int) reportRow.get("DEPRECATION_STATUS")) == 0 ? false : true;
    // EXTENDED_PROPERTIES is an optional JSON string. optBoolean yields false for any key it
    // lacks, so a report without these properties needs none of these features.
    if(reportRow.get("EXTENDED_PROPERTIES") != null)
    {
      JSONObject extProps = new JSONObject((String)reportRow.get("EXTENDED_PROPERTIES"));
      isAzureChinaNotSupported = extProps.optBoolean("AZURE_CHINA_NOT_SUPPORTED");
      requiresPremiumLicense = extProps.optBoolean("REQUIRES_AAD_PREMIUM_LICENSE");
      requiresServiceAccount = extProps.optBoolean("SERVICE_ACCOUNT_NEEDED");
    }

    // Listener class names are compared case-insensitively, and the first match wins.
    // AzureADListener sets the REST API flag. A report with none of these listeners needs the REST
    // API only when its object type contains MS_GRAPH_REPORT or
    // ReportConfiguration.isGroupDependent returns true for its row.
    if(className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.MSOnlineListener"))
    {
      requiresMsonlineModule = true;
    }
    else if(className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.AzureADListener"))
    {
      requiresRestAPI = true;
    }
    else if(className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.SkypeListener"))
    {
      requiresSkypeModule = true;
    }
    else if(className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.TeamsListener"))
    {
      requiresTeamsModule = true;
    }
    else if(this.objectType.contains("MS_GRAPH_REPORT") || ReportConfiguration.isGroupDependent(reportRow))
    {
      requiresRestAPI = true;
    }
  }

  public String getObjectType() { return objectType; }

  public String getBaseTableName() { return baseTableName; }

  public boolean isSavedReport() { return isSavedReport; }

  public boolean isRequiresMsonlineModule() { return requiresMsonlineModule; }

  public boolean isRequiresAzureModule() { return requiresAzureModule; }

  public boolean isRequiresSkypeModule() { return requiresSkypeModule; }

  public boolean isRequiresTeamsModule() { return requiresTeamsModule; }

  public boolean isRequiresRestAPI() { return requiresRestAPI; }

  public boolean isCmdletCustomizable() { return isCmdletCustomizable; }

  public void setSiblingReports(HashSet<Long> siblingReports)
  {
    this.siblingReports = siblingReports;
  }

  public HashSet getSiblingReports()
  {
    // Returns the stored set itself, so changes made by a caller affect this report.
    return siblingReports;
  }

  public boolean isAzureChinaNotSupported()
  {
    return isAzureChinaNotSupported;
  }

  public boolean requiresPremiumLicense()
  {
    return requiresPremiumLicense;
  }

  public boolean isRequiresServiceAccount()
  {
    return requiresServiceAccount;
  }
}
