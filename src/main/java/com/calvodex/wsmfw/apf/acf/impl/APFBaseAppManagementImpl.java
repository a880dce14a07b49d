/*
 * Default implementation of the APF application contract. Most methods return null, false or true
 * without doing any work, and persistence comes from the shared CommonUtil handle. The one real
 * check is isThreadAvailable, which compares a count of retry queue rows against a fixed capacity
 * of 50.
 */
package com.calvodex.wsmfw.apf.acf.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.interfaces.APFACFInterface;

import java.util.logging.Logger;

import org.json.JSONObject;

public class APFBaseAppManagementImpl implements APFACFInterface {

    private static final Logger LOGGER = Logger.getLogger(APFBaseAppManagementImpl.class.getName());
    /**
     * Fixed capacity that the retry queue rows in status 1 or 2 are compared against.
     */
    private static final long TOTAL_THREADS_COUNT = 50L;

    @Override
    public String getCommonSpaceName() {
        return null;
    }

    @Override
    public Persistence getCommonDBPersistence() {
        return CommonUtil.getPersistence();
    }

    @Override
    public String getThreadPoolName(String moduleName) {
        return null;
    }

    @Override
    public boolean isThreadAvailable() {
        // Comparator 8 selects rows whose status is in the given list
        long retryActionQueueCount = DBUtilHandler.getTotalCount("APFExecutableRetryActionQueue", new Criteria(Column.getColumn("APFExecutableRetryActionQueue", "QUEUE_STATUS"), new long[]{1, 2}, 8));
        // For example, 48 rows in status 1 or 2 leave 50 - 48 = 2 > 0, so this returns true. At 50
        // or more rows it returns false.
        return (TOTAL_THREADS_COUNT - retryActionQueueCount) > 0L;
    }

    @Override
    public JSONObject getApplicationsTemplates(Long assetId, String importType) {
        return null;
    }

    @Override
    public boolean stopQueue(boolean isRetry) {
        return false;
    }

    @Override
    public boolean processCleaning(long referenceActionId, boolean isEvent) {
        return true;
    }

}
