package com.adventnet.sym.adsm.common.server.automation.constants;

/**
 * Holds client-side and server-side value pairs for one AutoReqActionInputDetails row. It mirrors
 * the indexes of ADSMTaskMultipleInputDetails.
 */
public final class AUTOREQACTIONMULTIINPUTDETAILS {
    private AUTOREQACTIONMULTIINPUTDETAILS(){
        super();
    }

    public static final String TABLE ="AutoReqActionMultiInputDetails";
    
    /** Integer - Primary key, auto increment */
    public static final String ACTION_MULTI_INPUT_ID ="ACTION_MULTI_INPUT_ID";

    /** column index */
    public static final int ACTION_MULTI_INPUT_ID_IDX =1;

  
    /** Foreign Key from AutoReqActionInputDetails Table*/
    public static final String ACTION_SINGLE_INPUT_ID = "ACTION_SINGLE_INPUT_ID";

    /** column index */
    public static final int ACTION_SINGLE_INPUT_ID_IDX =2;

    /**  Client side value  */
    public static final String CLIENT_VALUE = "CLIENT_VALUE";

    /** column index */
    public static final int CLIENT_VALUE_IDX =3;

    /**  Server side value  */
    public static final String SERVER_VALUE = "SERVER_VALUE";

    /** column index */
    public static final int SERVER_VALUE_IDX =4;



}
