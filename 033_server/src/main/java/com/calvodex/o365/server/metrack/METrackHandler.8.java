package com.calvodex.o365.server.metrack;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.DataClass;
import com.adventnet.tools.prevalent.InputFileParser;
import com.adventnet.tools.prevalent.LUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.admin.ServerHandler;
import com.calvodex.o365.server.archive.ArchiveUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.es.ESMigrationHandler;
import com.calvodex.o365.server.logforward.LogForwardHandler;
import com.calvodex.o365.server.scheduler.ScheduleConstants;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;
import com.me.tools.zcutil.ApplicationData;
import com.me.tools.zcutil.METrack;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class METrackHandler {
    private static Logger out = Logger.getLogger("O365Logger");


    private static String bundledProductName = null;

    /**
     * Records whether virtual tenants are supported and, if so, their count and details. The
     * default virtual tenant is excluded from every count and query.
     */
    private static void setVirtualTenantDetails(Properties pro) {
        Connection connection = null;
        DataSet dataset = null;
        try {
            if (VirtualTenantsHandler.isVirtualTenantSupported()) {
                pro.setProperty("VIRTUAL_TENANT_ENABLED", "true");
                Long vtCount = DBUtil.getCount("O365VirtualTenantDetails", new Criteria(Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_ID"), VirtualTenantsHandler.getDefaultVTenantId(), QueryConstants.NOT_EQUAL));
                pro.setProperty("VIRTUAL_TENANT_COUNT", String.valueOf(vtCount));
                // Details are queried only when at least one non-default virtual tenant exists;
                // otherwise only the count is sent.
                if (vtCount > 0) {
                    JSONObject virtualTenants = new JSONObject();
                    JSONArray vtFilterArray = new JSONArray();
                    SelectQuery delegatedVTQuery = new SelectQueryImpl(Table.getTable("O365DelegatedVTenants"));
                    delegatedVTQuery.addSelectColumn(Column.getColumn("O365DelegatedVTenants", "VIRTUAL_TENANT_ID"));
                    delegatedVTQuery.setCriteria(new Criteria(Column.getColumn("O365DelegatedVTenants", "VIRTUAL_TENANT_ID"), VirtualTenantsHandler.getDefaultVTenantId(), QueryConstants.NOT_EQUAL));
                    DerivedColumn dc = new DerivedColumn("VIRTUAL_TENANT_ID", delegatedVTQuery);

                    SelectQuery vtQuery = new SelectQueryImpl(Table.getTable("O365VirtualTenantDetails"));
                    // Limits the details to virtual tenants that also appear in
                    // O365DelegatedVTenants, so DELEGATED_COUNT can be lower than
                    // VIRTUAL_TENANT_COUNT.
                    vtQuery.setCriteria(new Criteria(Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_ID"), dc, QueryConstants.IN));
                    vtQuery.addSelectColumn(Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_ID"));
                    vtQuery.addSelectColumn(Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_NAME"));

                    RelationalAPI relationalAPI = RelationalAPI.getInstance();
                    connection = relationalAPI.getConnection();
                    dataset = relationalAPI.executeQuery(vtQuery, connection);
                    // This HashSet is built and discarded; nothing reads it.
                    new HashSet<>();

                    if (dataset != null) {
                        while (dataset.next()) {
                            JSONObject vtDetails = new JSONObject();
                            // Keyed by tenant name, so two tenants with the same name end up as
                            // separate array entries rather than overwriting each other.
                            vtDetails.put(dataset.getAsString("VIRTUAL_TENANT_NAME"), vtFilterDetails(dataset.getAsLong("VIRTUAL_TENANT_ID")));
                            vtFilterArray.put(vtDetails);
                        }
                    }
                    // With no delegated tenants, VIRTUAL_TENANT_DETAILS is still set, but to an
                    // empty JSON object.
                    if (vtFilterArray.length() > 0) {
                        virtualTenants.put("DELEGATED_COUNT", vtFilterArray.length());
                        virtualTenants.put("FILTER_DETAILS", vtFilterArray);
                        virtualTenants.put("ENABLED_COUNT", DBUtil.getCount("O365VirtualTenantDetails", new Criteria(Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_ID"), VirtualTenantsHandler.getDefaultVTenantId(), QueryConstants.NOT_EQUAL).and(new Criteria(Column.getColumn("O365VirtualTenantDetails", "IS_ENABLED"), true, QueryConstants.EQUAL))));
                    }
                    pro.setProperty("VIRTUAL_TENANT_DETAILS", virtualTenants.toString());
                }
            } else {
                pro.setProperty("VIRTUAL_TENANT_ENABLED", "false");
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in virtual tenant metrack: ", e);
        } finally {
            DBUtil.safeClose(connection, dataset);
        }
    }

    /**
     * Returns one single-key object per filter row, column name to operator label. Any failure
     * yields the rows collected up to that point, or an empty array.
     */
    private static JSONArray vtFilterDetails(Long vtID) {
        JSONArray filters = new JSONArray();
        try {
            DataObject vtFilterDetails = CommonUtil.getPersistence().get("O365VTFilterDetails", new Criteria(Column.getColumn("O365VTFilterDetails", "VIRTUAL_TENANT_ID"), vtID, QueryConstants.EQUAL));
            if (!vtFilterDetails.isEmpty()) {
                Iterator<Row> iterator = vtFilterDetails.getRows("O365VTFilterDetails");
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    JSONObject filter = new JSONObject();
                    // QUERY_CONSTANT is parsed from its string form; a non-numeric value throws
                    // and ends the loop, leaving only the filters gathered so far.
                    filter.put(row.get("COLUMN_NAME").toString(), getQueryConstantName(Integer.parseInt(row.get("QUERY_CONSTANT").toString())));
                    filters.put(filter);
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in virtual tenant metrack: ", e);
        }
        return filters;
    }

    /**
     * Maps a stored query-constant code to a readable label. Codes outside 0 to 15 fall back to
     * "Contains", the same label as code 12.
     */
    private static String getQueryConstantName(int constant) {
        String queryConstant = "Contains";
        switch (constant) {
            case 0 -> queryConstant = "Equal";
            case 1 -> queryConstant = "Not equal";
            case 2 -> queryConstant = "Like";
            case 3 -> queryConstant = "Not Like";
            case 4 -> queryConstant = "Greater Than Or Equal";
            case 5 -> queryConstant = "Greater Than";
            case 6 -> queryConstant = "Less Than or Equal";
            case 7 -> queryConstant = "Less Than";
            case 8 -> queryConstant = "IN";
            case 9 -> queryConstant = "Not in";
            case 10 -> queryConstant = "Starts with";
            case 11 -> queryConstant = "Ends with";
            case 12 -> queryConstant = "Contains";
            case 13 -> queryConstant = "Not Contains";
            case 14 -> queryConstant = "Between";
            case 15 -> queryConstant = "Not Between";
        }
        return queryConstant;
    }

    /**
     * Counts schedules per module by grouping O365ScheduleReports on MODULE.
     */
    private static void setSchedulerData(Properties pro) {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ScheduleReports"));
            Column countColumn = new Column("O365ScheduleReports", "MODULE");
            Column count = new Column("O365ScheduleReports", "MODULE").count();
            count.setColumnAlias("MODULE_COUNT");
            sq.addSelectColumn(count);
            sq.addSelectColumn(countColumn);

            List<Column> groupBy = new ArrayList<Column>();
            groupBy.add(countColumn);
            sq.setGroupByClause(new GroupByClause(groupBy));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);

            // Every counter starts at "0" so that a module with no schedules still reports a
            // value. These defaults are set only after the query succeeds, so a query failure
            // leaves all four unset.
            pro.setProperty("NO_OF_SCHEDULERS", "0");
            pro.setProperty("NO_OF_AUDIT_SCHEDULERS", "0");
            pro.setProperty("NO_OF_ALERT_SCHEDULERS", "0");
            pro.setProperty("NO_OF_MONITOR_SCHEDULERS", "0");
            while (dataSet.next()) {
                // Only the four listed modules are counted; rows for any other module are ignored.
                ScheduleConstants.Module module = ScheduleConstants.Module.getModule(dataSet.getAsLong("MODULE").intValue());
                switch (module) {
                    case REPORT -> pro.setProperty("NO_OF_SCHEDULERS", dataSet.getAsString("MODULE_COUNT"));
                    case AUDIT -> pro.setProperty("NO_OF_AUDIT_SCHEDULERS", dataSet.getAsString("MODULE_COUNT"));
                    case ALERT -> pro.setProperty("NO_OF_ALERT_SCHEDULERS", dataSet.getAsString("MODULE_COUNT"));
                    case MONITOR -> pro.setProperty("NO_OF_MONITOR_SCHEDULERS", dataSet.getAsString("MODULE_COUNT"));
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
    }

    /**
     * One failing lookup stops every setting after it, because all share a single try.
     */
    private static void setProductSettings(Properties pro) {
        try {
            // Properties.put stores the raw objects instead of strings; getProperty returns null
            // for non-String values.
            pro.put("IS_SSL_ENABLED", ProductHandler.isSSLEnabled());
            pro.put("IS_DTA_ENABLED", ServerHandler.isDowntimeAlarmEnabled());
            pro.put("IS_LEN_ENABLED", ServerHandler.isLicenseExpiryEnabled());
            pro.put("IS_HA_ENABLED", HAHandler.isHAEnabled());
            pro.put("LOG_FORWARDER", LogForwardHandler.getLogForwrdConfigType());
            pro.put("ARCHIVE_ENABLED", ArchiveUtil.getArchiveEnableStatus());
            pro.put("AWS_IMAGE", Boolean.valueOf(CommonUtil.getProductParamValue(CommonUtil.getProductId(), "IS_AWS_IMAGE")));
            pro.put("IS_TFA_ENABLED", ADSTwoFactorHandler.isTwoFactorAuthEnabled());
            // Renames one key in the audit text so the reported name matches what is being
            // measured.
            pro.put("SECURITY_HARDENING", SecurityHardeningHandler.getMETrackAudit().replace("IS_OLD_TLS_VERSIONS_CONFIGURED", "IS_OLD_TLS_VERSIONS_RESTRICTED"));
            pro.put("ES_MIGRATION", ESMigrationHandler.getInstance().getMigrationStatus(RoleHandler.getDefaultAdminUserId()).toString());
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage(), e);
        }
    }

    private static void setCustomerData(Properties pro) {
        try {
            JSONObject licenseDetails = LicenseManager.getLicenseDetails();
            String mailID = licenseDetails.optString("LICENSE_MAIL_ID");
            // Keeps only the part after the first "@", so only the mail domain is sent. With no
            // "@", indexOf gives -1 and the whole string is kept, e.g. "admin" stays "admin"; an
            // empty address gives an empty value.
            pro.setProperty("CUSTOMER_EMAIL", mailID.substring(mailID.indexOf("@") + 1));
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage());
        }
    }

    /**
     * If the monitoring count fails, the audit count is also skipped, since both share one try.
     */
    public static void setEnabledCount(Properties properties) {
        try {
            properties.setProperty("MONITORING_ENABLED_COUNT", DBUtil.getCount("O365MonitorTenantConfiguration", new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "ENABLED"), true, QueryConstants.EQUAL)).toString());

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365AuditConfiguration"));
            selectQuery.addJoin(new Join("O365AuditConfiguration", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Schedule", "Scheduled_Task", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
            // Counts only audit configurations whose scheduled task has admin status 3.
            selectQuery.setCriteria(new Criteria(Column.getColumn("Scheduled_Task", "ADMIN_STATUS"), 3L, QueryConstants.EQUAL));
            properties.setProperty("AUDIT_ENABLED_COUNT", String.valueOf(DBUtil.getQueryResultCount(selectQuery)));
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage(), e);
        }
    }

    private static void setExportSettings(Properties pro) {
        try {
            // A row counts only when its export password is neither null nor empty.
            Criteria crit = new Criteria(new Column("O365PersonalizeSettings", "EXPORT_PASSWORD"), null, QueryConstants.NOT_EQUAL);
            crit = crit.and(new Column("O365PersonalizeSettings", "EXPORT_PASSWORD"), "", QueryConstants.NOT_EQUAL);
            DataObject dtobj = CommonUtil.getPersistence().get("O365PersonalizeSettings", crit);
            // Reports true if at least one personalize-settings row has an export password set.
            pro.setProperty("EXPORT_WITH_PWD", String.valueOf(dtobj.size("O365PersonalizeSettings") > 0));
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Produces a JSON object mapping each module name to its template count; modules with no
     * templates do not appear.
     */
    private static void setNotificationTemplatesCount(Properties pro) {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSNotificationTemplates"));
            Join join = new Join("ADSNotificationTemplates", "ADSNotificationTemplatesModules", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.INNER_JOIN);
            sq.addJoin(join);

            Column countColumn = new Column("ADSNotificationTemplates", "MODULE_ID");
            Column moduleName = Column.getColumn("ADSNotificationTemplatesModules", "MODULE_NAME");
            Column count = new Column("ADSNotificationTemplates", "MODULE_ID").count();
            count.setColumnAlias("MODULE_COUNT");
            sq.addSelectColumn(count);
            sq.addSelectColumn(countColumn);
            sq.addSelectColumn(moduleName);

            List<Column> groupBy = new ArrayList<Column>();
            groupBy.add(countColumn);
            // Grouping on MODULE_NAME as well as MODULE_ID lets the name be selected. Two IDs with
            // the same name overwrite each other in the JSON, and the last one read wins.
            groupBy.add(moduleName);
            sq.setGroupByClause(new GroupByClause(groupBy));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            JSONObject modulesCount = new JSONObject();
            while (dataSet.next()) {
                String modName = dataSet.getAsString("MODULE_NAME");
                modulesCount.put(modName, dataSet.getAsLong("MODULE_COUNT"));
            }
            pro.setProperty("NOTIFICATION_TEMPLATES", String.valueOf(modulesCount));
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
    }

    private static void setAutomationTracking(Properties pro) {
        try {
            // A null criteria counts every row in the table.
            pro.setProperty("NO_OF_AUTOMATIONS", DBUtil.getCount("O365Automations", (Criteria) null).toString());

            pro.setProperty("NO_OF_POLICIES", DBUtil.getCount("O365AutomationPolicies", (Criteria) null).toString());

        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage(), e);
        }
    }

    private static String getBundledProductName() {
        try {
            // A non-null value, including "", is the cached result of an earlier call.
            if (bundledProductName != null) {
                return bundledProductName;
            }
            // Set to "" before parsing so that a successful parse that finds no product name is
            // cached as empty and the license file is not read again.
            bundledProductName = "";
            String licenseFile = LUtil.getDir() + File.separator + LUtil.getLicenseDir() + File.separator + "Free.xml";
            InputFileParser licenseParser = new InputFileParser(licenseFile);
            DataClass licenseData = licenseParser.getDataClass();
            // The license-details component of the "ID" entry in Free.xml; a LicensedProductName
            // there takes precedence over the installation type.
            Properties licenseDetails = (licenseData.getDetails("ID")).getComponentProperties("LicenseDetails");
            if (licenseDetails != null && licenseDetails.containsKey("LicensedProductName")) {
                bundledProductName = licenseDetails.getProperty("LicensedProductName");
            } else {
                String productInstallationType = getProductInstallationType();
                // Only the AD360 bundled build type maps to a name; any other type leaves the
                // cached name empty.
                if (productInstallationType != null && productInstallationType.equalsIgnoreCase("AD360_BUNDLED_MMP_BUILD")) {
                    bundledProductName = "CalvoDex AD360";
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage(), e);
            // Resetting to null rather than leaving "" makes the next call retry the parse instead
            // of caching a failed result.
            bundledProductName = null;
        }
        return bundledProductName;
    }

    /**
     * Reads product.installation_exe_type from conf/product.conf. Returns null when the file is
     * missing, cannot be read, or lacks the key.
     */
    public static String getProductInstallationType() {
        String productInstallationType = null;
        // When the "server.dir" system property is unset, the path begins with "null" and the file
        // check fails, so null is returned.
        String confFilePath = System.getProperty("server.dir") + File.separator + "conf" + File.separator + "product.conf";
        File confFile = new File(confFilePath);
        Properties productDetails = new Properties();
        if (confFile.exists()) {
            FileInputStream productConf = null;
            try {
                productConf = new FileInputStream(confFile);
                productDetails.load(productConf);
                productInstallationType = productDetails.getProperty("product.installation_exe_type");
            } catch (Exception ex) {
                out.log(Level.INFO, ex.getMessage(), ex);
            } finally {
                try {
                    // If the stream was never opened, productConf is null here; the resulting
                    // exception is caught and logged below.
                    productConf.close();
                } catch (Exception ex) {
                    out.log(Level.INFO, ex.getMessage(), ex);
                }
            }
        }
        return productInstallationType;
    }

    public static ApplicationData uploadData() {
        out.log(Level.INFO, "METrackScheduler started");
        // The getter already stores into the field; the assignment keeps both in step when the
        // getter returns null after a failure.
        bundledProductName = getBundledProductName();
        // A Log360 bundle with no Office 365 account configured skips the whole upload and returns
        // null, so callers must handle a null result.
        if(StringUtils.isNotEmpty(bundledProductName) && bundledProductName.equalsIgnoreCase("CalvoDex Log360") && Office365Handler.getAccountDetails().length() <= 0) {
            out.log(Level.INFO, "Bundled product: O365 module not configured.");
            return null;
        }
        // All usage data is refreshed before any tracking record below is read, so every record
        // reflects the same refresh.
        METrackHandler.getInstance().updateAllDOS();
        ApplicationData appData = new ApplicationData();
        // Integrated products send a reduced set of records: monitoring, delegation, password
        // expiry and automation tracking are left out.
        if(!ProductHandler.isIntegratedProduct) {
            appData.addRecords("inputload", getUploadedData());
            appData.addRecords("reportsTracking", METrackHandler.getInstance().getReportsUsage());
            appData.addRecords("inputManagementTracking", METrackHandler.getInstance().getMgmtUsage());
            appData.addRecords("inputReportsToManagementTracking", METrackHandler.getInstance().getReportsToManagementUsage());
            appData.addRecords("inputAuditTracking", METrackHandler.getInstance().getAuditUsage());
            appData.addRecords("inputMonitorTracking", METrackHandler.getInstance().getMonitoringUsage());
            appData.addRecords("inputrumaudit", rumAudit());
            appData.addRecords("inputDelegationTracking", METrackHandler.getInstance().getDelegationUsage());
            appData.addRecords("inputPwdExpiryTracking", METrackHandler.getInstance().getPENUsage());
            appData.addRecords("inputSecurityTracking", METrackHandler.getInstance().getSecurityUsage());
            appData.addRecords("inputAutomationTracking", METrackHandler.getInstance().getAutomationUsage());
            appData.addRecords("inputTemplatesTracking", METrackHandler.getInstance().getTemplatesUsage());
            appData.addRecords("inputEnvironmentStatistics", METrackHandler.getInstance().getEnvironmentUsage());
        }else {
            appData.addRecords("inputload", getUploadedData());
            appData.addRecords("reportsTracking", METrackHandler.getInstance().getReportsUsage());
            appData.addRecords("inputManagementTracking", METrackHandler.getInstance().getMgmtUsage());
            appData.addRecords("inputReportsToManagementTracking", METrackHandler.getInstance().getReportsToManagementUsage());
            appData.addRecords("inputAuditTracking", METrackHandler.getInstance().getAuditUsage());
            appData.addRecords("inputrumaudit", rumAudit());
            appData.addRecords("inputSecurityTracking", METrackHandler.getInstance().getSecurityUsage());
            appData.addRecords("inputTemplatesTracking", METrackHandler.getInstance().getTemplatesUsage());
            appData.addRecords("inputEnvironmentStatistics", METrackHandler.getInstance().getEnvironmentUsage());
        }

        // The upload response is only logged at FINE; the returned ApplicationData is the same
        // whether or not the upload succeeded.
        String resp = METrack.updateMultiFormdData(appData, METrackConfig.getProxySettings());
        out.log(Level.FINE, "METrack response:\n" + resp);
        return appData;
    }
}
