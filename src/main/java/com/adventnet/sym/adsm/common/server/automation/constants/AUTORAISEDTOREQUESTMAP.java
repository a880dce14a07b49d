/*
 * Table and column names for the table that maps an auto raised id to a request id, with
 * AUTO_WFREQ_MAPPING_ID as the first column and positions running from 1 to 3.
 */
package com.adventnet.sym.adsm.common.server.automation.constants;

public final class AUTORAISEDTOREQUESTMAP {
    /**
     * The private constructor blocks instantiation of this constants holder.
     */
    private AUTORAISEDTOREQUESTMAP(){
        super();
    }

    public static final String TABLE ="AutoRaisedToRequestMap";
    
    /** Unique Id */
    public static final String AUTO_WFREQ_MAPPING_ID ="AUTO_WFREQ_MAPPING_ID";

    /** column index */
    public static final int AUTO_WFREQ_MAPPING_ID_IDX =1;

    /** Auto raised id */
    public static final String AUTO_RAISED_ID = "AUTO_RAISED_ID";

    /** column index */
    public static final int AUTO_RAISED_ID_IDX =2;

    /** Request id */
    public static final String REQUEST_ID = "REQUEST_ID";

    /** column index */
    public static final int REQUEST_ID_IDX =3;

}
