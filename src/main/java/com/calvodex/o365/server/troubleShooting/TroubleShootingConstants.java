/*
 * Holds the troubleshooting type codes and module names that TroubleShootingExecutor dispatches
 * on, plus a retry count, extending CommonConstants so its shared members such as logger are
 * reachable here.
 */
package com.calvodex.o365.server.troubleShooting;

import com.calvodex.o365.server.common.CommonConstants;

public class TroubleShootingConstants extends CommonConstants {

    // TS Types
    public static final int TENANT_BASED = 1;
    /**
     * Type codes are compared with == in the executor, so each must stay distinct.
     */
    public static final int PRE_TENANT_CONFIG = 2;

    // TS Modules
    public static final String CONNECTION = "CONNECTION";
    public static final String ENDPOINT = "ENDPOINT";
    public static final String PERMISSIONS = "PERMISSIONS";
    public static final String EXCHANGE_SESSION = "EXCHANGE_SESSION";

    protected static final int ENDPOINT_RETRY_COUNT = 3;
}
