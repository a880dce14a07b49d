/*
 * Scheduled task that emails, for each enabled quota-notification config, an HTML table of virtual
 * tenant licenses whose remaining count is at or below that config's threshold. It first loads the
 * configs, their tenant links and the enabled tenant details into one DataObject. It then runs a
 * second, separate join query for delegated license rows and turns them into remaining counts per
 * tenant, keyed by the lowercased license object id. For each config the table is started on the
 * first breach and its row classes alternate; the finished table fills a localized template that
 * is mailed once per listed address. Failures are logged and never rethrown to the scheduler.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class M365LicenseQuotaNotificationTask implements Task {
    private static final Logger LOGGER = Logger.getLogger("O365Logger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            LOGGER.log(Level.INFO, "Starting License Quota Limit Notification Task...");

            // Nothing can be delivered without a mail server, so the task returns here before
            // running any database query.
            if (!MailHandler.isMailConfigured()) {
                LOGGER.log(Level.INFO, "Mail Server not configured...");
                return;
            }

            // License display names are cached for the whole run and shared by all configs, so a
            // name is localized with the bundle of whichever config first needed it.
            Map<String, String> licenseDisplayNames = new HashMap<>();
            // All three tables are fetched in one call so that one criteria can filter on columns
            // from both the config table and the tenant details table.
            ArrayList<String> tables = new ArrayList<>();
            tables.add("O365LicenseQuotaNotification");
            tables.add("O365LicenseQuotaNotificationVsVirtualTenants");
            tables.add("O365VirtualTenantDetails");

            Criteria configEnabledCriteria = new Criteria(new Column("O365LicenseQuotaNotification", "IS_ENABLED"), true, QueryConstants.EQUAL);
            Criteria vTEnabledCriteria = new Criteria(new Column("O365VirtualTenantDetails", "IS_ENABLED"), true, QueryConstants.EQUAL);
            // A row set is kept only when the config is enabled and the virtual tenant it is
            // linked to is enabled.
            Criteria criteria = DBUtil.andCriteria(configEnabledCriteria, vTEnabledCriteria);

            DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, criteria);
            if (dataObject.isEmpty()) {
                LOGGER.log(Level.INFO, "No License Quota Notification Configured.");
                return;
            }

            // A null result means the query failed and is treated the same as no data, ending the
            // run.
            DataObject licenseUsageDataObject = getTenantBasedLicenseUsageDataObject();
            if (licenseUsageDataObject == null || licenseUsageDataObject.isEmpty()) {
                LOGGER.log(Level.INFO, "No license usage data found for any virtual tenant.");
                return;
            }

            Iterator<Row> configRows = dataObject.getRows("O365LicenseQuotaNotification");

            while (configRows.hasNext()) {
                Row configRow = configRows.next();
                Long configId = (Long) configRow.get("CONFIG_ID");
                Long createdBy = (Long) configRow.get("CREATED_BY");
                // The bundle is chosen per config from its creator, so headers, names and the mail
                // text follow that user's language.
                ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(createdBy);
                // This map is rebuilt for each config and only saves repeated lookups within that
                // config's tenant loop.
                Map<Long, String> vTenantIdVsName = new HashMap<>();
                // The builder stays null until the first breach, and the flag below records that
                // it has been created.
                StringBuilder mailTableContent = null;
                boolean isAnyLicenseThresholdLimitReached = false;

                Criteria configCriteria = new Criteria(new Column("O365LicenseQuotaNotificationVsVirtualTenants", "CONFIG_ID"), configId, QueryConstants.EQUAL);
                Iterator<Row> virtualTenantRows = dataObject.getRows("O365LicenseQuotaNotificationVsVirtualTenants", configCriteria);

                // The stripe flag flips with every inserted row across all tenants of this config
                // and starts again for the next config.
                boolean alternateRow = false;

                while (virtualTenantRows.hasNext()) {
                    Long vTenantId = (Long) virtualTenantRows.next().get("VIRTUAL_TENANT_ID");

                    if (!vTenantIdVsName.containsKey(vTenantId)) {
                        Criteria vTCriteria = new Criteria(new Column("O365VirtualTenantDetails", "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL);
                        // This is an in-memory lookup on the already fetched DataObject, not a new
                        // query.
                        vTenantIdVsName.put(vTenantId, 
                            (String) dataObject.getRow("O365VirtualTenantDetails", vTCriteria).get("VIRTUAL_TENANT_NAME"));
                    }

                    // Keys are lowercased license object ids, and a tenant with no usage rows is
                    // skipped.
                    JSONObject tenantLicenseDetails = getLicenseUsageDetails(licenseUsageDataObject, vTenantId);
                    if (tenantLicenseDetails.isEmpty()) {
                        continue;
                    }

                    for (String licenseName : tenantLicenseDetails.keySet()) {
                        Integer thresholdCount = (Integer) configRow.get("THRESHOLD_COUNT");
                        JSONObject licenseDetails = tenantLicenseDetails.getJSONObject(licenseName);
                        
                        // The threshold is inclusive; for example, with threshold 5, MAX_LIMIT 100
                        // and USED_COUNT 97, remaining is 3 and a row is added, while USED_COUNT
                        // 120 is clamped to a remaining count of 0.
                        if (licenseDetails.getLong("REMAINING_COUNT") <= thresholdCount) {
                            if (!isAnyLicenseThresholdLimitReached) {
                                mailTableContent = constructTableHeader(rb);
                                isAnyLicenseThresholdLimitReached = true;
                            }

                            JSONObject licenseData = new JSONObject();
                            // The tenant name is itself used as a resource key, and its lookup
                            // result is what appears in the table.
                            licenseData.put("V_TENANT_NAME", rb.getString(vTenantIdVsName.get(vTenantId)));
                            // The display name is resolved through DataHandler and the bundle only
                            // once per lowercased license id for the whole run.
                            licenseDisplayNames.computeIfAbsent(licenseName, name -> rb.getString(DataHandler.getDispNameForAccountSKU(name)));
                            licenseData.put("LICENSE_NAME", licenseDisplayNames.get(licenseName));
                            licenseData.put("REMAINING_COUNT", licenseDetails.optLong("REMAINING_COUNT"));
                            licenseData.put("THRESHOLD_COUNT", configRow.get("THRESHOLD_COUNT"));
                            // The row is appended in place to the shared builder, so the order of
                            // rows follows the order of tenants and then the order of license
                            // keys.
                            insertRowInTable(licenseData, mailTableContent, alternateRow);
                            alternateRow = !alternateRow;
                        }
                    }
                }

                if (isAnyLicenseThresholdLimitReached) {
                    // The header method leaves the body open, so the body and table must be closed
                    // here before the table is inserted.
                    mailTableContent.append("</tbody></table>");
                    String mailContent = rb.getString("o365.license.quota.notification.mail.content");
                    // The template marks where the table goes with the placeholder %table_data%.
                    mailContent = mailContent.replace("%table_data%", mailTableContent.toString());
                    
                    JSONObject mailProps = new JSONObject();
                    mailProps.put("SUBJECT", rb.getString("o365.license.quota.notification.mail.subject"));
                    mailProps.put("MESSAGE", mailContent);

                    String notifyEmails = (String) configRow.get("NOTIFICATION_EMAILS");
                    // One mail is sent per comma-separated address by overwriting TO_ADDRESSES,
                    // and a failed send is logged without stopping the other recipients.
                    for (String email : notifyEmails.split(",")) {
                        mailProps.put("TO_ADDRESSES", email);
                        try {
                            MailAction.sendMail(mailProps);
                        } catch (Exception e) {
                            LOGGER.log(Level.INFO, "Error in sending license quota notification email.." + e.getMessage());
                        }
                    }
                } else {
                    LOGGER.log(Level.FINE, "No license quota thresholds reached for config ID: " + configId);
                }
            }
        } catch (Exception e) {
            // Any exception ends the whole run at the config it was on; later configs are not
            // processed, and only the message is logged.
            LOGGER.log(Level.INFO, "Error occurred in License Quota Limit Notification Task " + e.getMessage());
        }

        LOGGER.log(Level.INFO, "Ended License Quota Limit Notification Task...");
    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }
    
    /**
     * Builds the styled table start with four localized column headers and leaves tbody open, so
     * the caller must append the closing tags.
     */
    private static StringBuilder constructTableHeader(ADSResourceBundle rb) {
        StringBuilder tableBuilder = new StringBuilder();
        tableBuilder.append("<table width='742' border='0' cellspacing='0' cellpadding='6' ")
                  .append("style='border-collapse:collapse; font-family:verdana,'arial',helvetica,sans; ")
                  .append("font-size: 11px; text-align: left; color:#000; margin-top:10px;'>")
                  .append("<thead>")
                  .append("<tr style='background-color:#556067; color:#fff; text-align:left;'>")
                  .append("<th class='th-row'>").append(rb.getString("o365.license.quota.notification.vt_name")).append("</th>")
                  .append("<th class='th-row'>").append(rb.getString("o365.license.quota.notification.vt_license_plan")).append("</th>")
                  .append("<th class='th-row'>").append(rb.getString("o365.license.quota.notification.vt_quota_threshold")).append("</th>")
                  .append("<th class='th-row'>").append(rb.getString("o365.license.quota.notification.vt_remaining_license")).append("</th>")
                  .append("</tr></thead><tbody>");

        return tableBuilder;
    }
    
    private static void insertRowInTable(JSONObject licenseData, StringBuilder tableBuilder, boolean alternateRow) {
		// A true flag gives the even class; the caller starts with false, so the first row is odd.
		String className = alternateRow ? "table-row-even" : "table-row-odd";
		tableBuilder.append("<tr class='").append(className).append("'>")
				.append("<td class='table-data-row'>").append(licenseData.getString("V_TENANT_NAME")).append("</td>")
				.append("<td class='table-data-row'>").append(licenseData.getString("LICENSE_NAME")).append("</td>")
				.append("<td class='table-data-row'>").append(licenseData.getLong("THRESHOLD_COUNT")).append("</td>")
				.append("<td class='table-data-row'>").append(licenseData.getLong("REMAINING_COUNT")).append("</td>")
				.append("</tr>");
	}
    
	/**
	 * Fetches delegated license rows of TYPE 3, inner-joined so that only tenants linked to an
	 * enabled config and marked enabled remain, and rows whose MAX_LIMIT is -1 are excluded.
	 * Returns null on any error, which the caller treats like empty data.
	 */
	private static DataObject getTenantBasedLicenseUsageDataObject() {
		try {
			String DOMAIN_TECHNICIAN_DELEGATED_LICENSES = "O365TechnicianDelegatedLicenses";
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(DOMAIN_TECHNICIAN_DELEGATED_LICENSES));
			selectQuery.addSelectColumn(Column.getColumn(DOMAIN_TECHNICIAN_DELEGATED_LICENSES, "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn(DOMAIN_TECHNICIAN_DELEGATED_LICENSES, "VTENANT_ID"));
			selectQuery.addSelectColumn(Column.getColumn(DOMAIN_TECHNICIAN_DELEGATED_LICENSES, "LICENSE_OBJECT_ID"));
			selectQuery.addSelectColumn(Column.getColumn(DOMAIN_TECHNICIAN_DELEGATED_LICENSES, "MAX_LIMIT"));
			selectQuery.addSelectColumn(Column.getColumn(DOMAIN_TECHNICIAN_DELEGATED_LICENSES, "USED_COUNT"));

			selectQuery.addJoin(new Join(Table.getTable(DOMAIN_TECHNICIAN_DELEGATED_LICENSES), Table.getTable("O365LicenseQuotaNotificationVsVirtualTenants"), 
				new String[]{"VTENANT_ID"}, new String[]{"VIRTUAL_TENANT_ID"}, Join.INNER_JOIN));

			selectQuery.addJoin(new Join(Table.getTable("O365LicenseQuotaNotificationVsVirtualTenants"), Table.getTable("O365LicenseQuotaNotification"), 
				new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, Join.INNER_JOIN));

            selectQuery.addJoin(new Join(Table.getTable(DOMAIN_TECHNICIAN_DELEGATED_LICENSES), Table.getTable("O365VirtualTenantDetails"), 
				new String[]{"VTENANT_ID"}, new String[]{"VIRTUAL_TENANT_ID"}, Join.INNER_JOIN));

			Criteria criteria = new Criteria(Column.getColumn(DOMAIN_TECHNICIAN_DELEGATED_LICENSES, "TYPE"), 3, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("O365LicenseQuotaNotification", "IS_ENABLED"), true, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("O365VirtualTenantDetails", "IS_ENABLED"), true, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("O365TechnicianDelegatedLicenses", "MAX_LIMIT"), "-1", QueryConstants.NOT_EQUAL));
			selectQuery.setCriteria(criteria);
			return CommonUtil.getPersistenceLite().get(selectQuery);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Error fetching tenant based license usage data object: " + e.getMessage());
            return null;
		}
	}
     
	/**
	 * Builds a JSON object keyed by each lowercased LICENSE_OBJECT_ID for one tenant, holding the
	 * raw id and the remaining count. If two ids differ only in case, the later row overwrites the
	 * earlier one.
	 */
	private static JSONObject getLicenseUsageDetails(DataObject dataObject, Long vTenantId) throws DataAccessException {
		JSONObject licenseUsageDetails= new JSONObject();
		Criteria crit = new Criteria(Column.getColumn("O365TechnicianDelegatedLicenses", "VTENANT_ID"), vTenantId, QueryConstants.EQUAL);
		Iterator itr = dataObject.getRows("O365TechnicianDelegatedLicenses", crit);
		while(itr.hasNext()) {
			Row row = (Row)itr.next();
			JSONObject licenseLimitDetail = new JSONObject();
			licenseLimitDetail.put("LICENSE_NAME", row.get("LICENSE_OBJECT_ID"));
			Long maxLimit = (Long) row.get("MAX_LIMIT");
			Long usedCount = (Long) row.get("USED_COUNT");
			// The remaining count is stored only for a positive limit and is floored at zero; for
			// example, MAX_LIMIT 10 with USED_COUNT 4 gives 6.
			if(maxLimit > 0){
				licenseLimitDetail.put("REMAINING_COUNT", (maxLimit-usedCount)<0 ? 0 :(maxLimit-usedCount));
			}
			licenseUsageDetails.put(((String)row.get("LICENSE_OBJECT_ID")).toLowerCase(), licenseLimitDetail);
		}
		return licenseUsageDetails;
	}
}
