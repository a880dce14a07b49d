/*
 * Reloads the cached user data for the report's account after a users report generation, using
 * that generation's type and version from O365ReportGenerationDetails. Failures are logged and
 * swallowed, so they never propagate out of update.
 */
package com.calvodex.o365.server.reports.postdbupdation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.cache.CacheUtil;
import com.calvodex.o365.server.common.CommonConstants;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * The Class UsersReportPostDBUpdation for post syncup of user cache
 */
public class UsersReportPostDBUpdation extends PostDBUpdation {
    /**
     * @throws Exception
     *             for initialising the postdb updation to sync up user cache
     *             after successful Users report generation
     */
    @Override
    public void update() throws Exception {
        try {
            ConcurrentHashMap<Long, JSONObject> accountsCache = Office365Handler.getAccountsCache();
            String key = "Users_";
            // The reload is skipped entirely when the accounts cache is null or empty.
            if (accountsCache != null && !accountsCache.isEmpty()) {
                Long accountId = reportTask.getAccountId();
                try {
                    // The generation row is read by REPORT_GENERATION_ID to supply GENERATION_TYPE
                    // and REPORT_GENERATION_VERSION to the loader.
                    Row reportGenRow = CommonUtil.getPersistenceLite().get("O365ReportGenerationDetails", new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), reportTask.getGenerationId(), 0)).getRow("O365ReportGenerationDetails");
                    CommonConstants.logger.log(Level.FINE, "Syncing of User Cache initiated for Account ID :: " + accountId);
                    // The cache key is "Users_" followed by the account id, so account 42 gives
                    // "Users_42".
                    CacheUtil.loadUserCache(key + accountId, accountId, reportTask.getGenerationId(), (Integer) reportGenRow.get("GENERATION_TYPE"), (Integer) reportGenRow.get("REPORT_GENERATION_VERSION"));
                    CommonConstants.logger.log(Level.FINE, "User Cache successfully synced for Account ID :: " + accountId);
                } catch (Exception e) {
                    CommonConstants.logger.log(Level.INFO, "Exception while sync User cache for account Id :: " + accountId, e.getMessage());
                }
            }
        } catch (Exception e) {
            CommonConstants.logger.log(Level.INFO, e.getMessage(), e);
        }
    }
}
