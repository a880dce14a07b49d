/*
 * Reloads an account-level cache once a report's data is written. For the all-users proxy report
 * it loads the user cache; for any other report it loads the recipient cache. Both loads take the
 * account id, the generation id and the generation type and version stored for that generation.
 * Every failure is caught and logged at INFO, so none reaches the caller.
 */
package com.calvodex.o365.server.reports.postdbupdation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.cache.CacheUtil;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.json.JSONObject;

public class PostDBCacheUpdater extends PostDBUpdation {

    @Override
    public void update() throws Exception {
        try {
            ConcurrentHashMap<Long, JSONObject> accountsCache = Office365Handler.getAccountsCache();
            // Nothing is reloaded when the accounts cache is null or holds no accounts.
            if (accountsCache == null || accountsCache.isEmpty()) {
                return;
            }
            Long accountId = reportTask.getAccountId();
            try {
                Row reportRow = ReportHandler.getReportDetails(reportTask.getReportId()).getRow("O365Reports");
                String reportname = reportRow.get("REPORT_NAME").toString();

                // This row is read before the branch because both loaders take its GENERATION_TYPE
                // and REPORT_GENERATION_VERSION, each cast to Integer.
                Row reportGenRow = CommonUtil.getPersistenceLite().get("O365ReportGenerationDetails", new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), reportTask.getGenerationId(), 0)).getRow("O365ReportGenerationDetails");
                // The name match ignores case. For account 42 the cache is named Users_42 on this
                // branch and Recipients_42 on the other.
                if (reportname.equalsIgnoreCase("O365_ALL_USERS_PROXY_REPORT")) {
                    CommonConstants.logger.log(Level.FINE, "Syncing of User Cache initiated for Account ID :: "+accountId);
                    CacheUtil.loadUserCache("Users_" + accountId, accountId, reportTask.getGenerationId(),  (Integer) reportGenRow.get("GENERATION_TYPE"), (Integer) reportGenRow.get("REPORT_GENERATION_VERSION"));
                    CommonConstants.logger.log(Level.FINE, "User Cache successfully synced for Account ID :: "+accountId);
                } else {
                    CommonConstants.logger.log(Level.FINE, "Syncing of Recipient Cache initiated for Account ID :: "+accountId);
                    CacheUtil.loadRecipientCache("Recipients_" + accountId, accountId, reportTask.getGenerationId(), (Integer) reportGenRow.get("GENERATION_TYPE"), (Integer) reportGenRow.get("REPORT_GENERATION_VERSION"));
                    CommonConstants.logger.log(Level.FINE, "Recipient Cache successfully synced for Account ID :: "+accountId);
                }
            } catch (Exception ex) {
                // Failures in the report lookup or the cache load are logged with the account id,
                // and the method still returns normally.
                CommonConstants.logger.log(Level.INFO,"Exception while sync cache for account Id :: "+accountId,ex);
            }

        } catch (Exception ex) {
            // Catches failures that occur before the inner block, such as reading the accounts
            // cache or the account id.
            CommonConstants.logger.log(Level.INFO, ex.getMessage(), ex);
        }
    }
}
