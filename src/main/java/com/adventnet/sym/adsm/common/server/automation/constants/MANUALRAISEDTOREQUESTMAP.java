/*
 * Holds the ManualRaisedToRequestMap table name and its three column names, each paired with its
 * 1-based position; the private constructor prevents instances.
 */
package com.adventnet.sym.adsm.common.server.automation.constants;

public final class MANUALRAISEDTOREQUESTMAP {

    private MANUALRAISEDTOREQUESTMAP() {
    }

    public static final String TABLE = "ManualRaisedToRequestMap";

    public static final String UNIQUE_ID = "UNIQUE_ID";

    public static final int UNIQUE_ID_IDX = 1;
    public static final String MANUAL_REQ_ID = "MANUAL_REQ_ID";

    public static final int MANUAL_REQ_ID_IDX = 2;
    public static final String REQUEST_ID = "REQUEST_ID";

    public static final int REQUEST_ID_IDX = 3;
}
