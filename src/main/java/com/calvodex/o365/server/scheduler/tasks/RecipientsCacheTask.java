/*
 * Reloads the recipient cache, under the "Recipients_" key prefix, for each account in the
 * accounts cache whose LICENSE_STATUS is true. Each account's load has its own try, so one
 * account's failure is logged and the loop moves on to the next. A failure outside those inner
 * blocks reaches the outer catch and ends the pass.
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
    public void executeTask(TaskContext tc) throws TaskExecutionException {
        try {
            ConcurrentHashMap<Long, JSONObject> accountsCache = Office365Handler.getAccountsCache();
            String cacheKeyName = "Recipients_";
            // A null or empty accounts cache makes the pass do nothing.
            if(accountsCache != null && !accountsCache.isEmpty()){
                for(Long accountId : accountsCache.keySet()){
                    JSONObject portalInfo = accountsCache.get(accountId);
                    // getBoolean needs LICENSE_STATUS to be present and boolean. Otherwise it
                    // throws outside the per-account try, which ends the loop for all remaining
                    // accounts.
                    if(portalInfo.getBoolean("LICENSE_STATUS")){
                        try {
                            logger.log(Level.INFO, "Cache started sync for account ID :: "+accountId);
                            CacheUtil.loadRecipientCache(cacheKeyName, accountId, true);
                            logger.log(Level.INFO, "Cache synced for account ID :: "+accountId);
                        }catch (Exception e){
                            logger.log(Level.INFO, "Exception while sync cache for account Id :: "+accountId, e.getMessage());
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }
}
