package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Retention time of a module's history. The period is kept in days as the SyM parameter
 * <MODULE>_RETENTION_PERIOD; a missing or zero period keeps all history.
 */
public class HistoryRetentionUtil
{
    private static Logger logger = Logger.getLogger("ADSMLogger");

    private static final String RETENTION_PERIOD_SUFFIX = "_RETENTION_PERIOD";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms per day.
     */
    private static final long DAY_IN_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Returns the cut off time in milliseconds: history older than this is to be deleted.
     * Returns null when the module has no retention time.
     */
    public static Long getRetentionTimestamp(String moduleName)
    {
        try
        {
            String period = ADSMPersUtil.getSyMParameter(moduleName + RETENTION_PERIOD_SUFFIX);
            if (period == null || period.trim().length() == 0)
            {
                return null;
            }
            // A value that is not a number throws and is caught below, so it also returns null.
            long days = Long.parseLong(period.trim());
            if (days <= 0)
            {
                return null;
            }
            // A 30-day period gives now minus 2,592,000,000 ms. The product fits in a long for
            // periods up to about 106 million days.
            return System.currentTimeMillis() - (days * DAY_IN_MILLIS);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Unable to get the retention time of " + moduleName, e);
            return null;
        }
    }
}
