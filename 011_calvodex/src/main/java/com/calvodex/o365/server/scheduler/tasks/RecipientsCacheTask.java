/*
 * Reloads the recipient cache for each licensed account held in the Office 365 accounts cache.
 * Each account gets its own inner try block, so a load failure for one account is logged and the
 * loop moves on to the next.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.cache.CacheUtil;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RecipientsCacheTask implements Task {
    private static Logger logger = Logger.getLogger("O365Logger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            ConcurrentHashMap<Long,JSONObject> accountsCache = Office365Handler.getAccountsCache();
            String key = "Recipients_";
            // A null or empty accounts map means there is no work, and the task returns without
            // logging anything.
            if(accountsCache != null && !accountsCache.isEmpty()) {
                for(Long accountId : accountsCache.keySet()) {
                    // Accounts whose LICENSE_STATUS is false are skipped. If the key is absent,
                    // getBoolean throws; the outer catch handles that, which ends the loop for the
                    // remaining accounts.
                    if(accountsCache.get(accountId).getBoolean("LICENSE_STATUS")) {
                        try {
                            logger.log(Level.INFO, "Cache started sync for account ID :: " + accountId);
                            // The key is the prefix plus the ID, so account 42 is cached under
                            // "Recipients_42".
                            CacheUtil.loadRecipientCache(key + accountId, accountId, null, null, null);
                            logger.log(Level.INFO, "Cache synced for account ID :: " + accountId);
                        } catch (Exception ex) {
                            logger.log(Level.INFO, "Exception while syncing Recipient cache for account Id :: " + accountId, ex.getMessage());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }

    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }
}
