package com.adventnet.sym.adsm.common.server.automation.constants;

/**
 * Column names and indexes for ADSMRequestDetails. The indexes run from 1 to 5 in the order the
 * columns are declared.
 */
public final class ADSMREQUESTDETAILS {
    /**
     * The private constructor means the class is never instantiated. It holds constants only.
     */
    private ADSMREQUESTDETAILS(){
        super();
    }

    public static final String TABLE ="ADSMRequestDetails";
    
    /** Primary key - equivalent to the RequestId from requests table */
    public static final String REQUEST_ID ="REQUEST_ID";
    
    /** column index */
    public static final int REQUEST_ID_IDX =1;

    /** Request subject */
    public static final String SUBJECT = "SUBJECT";

    /** column index */
    public static final int SUBJECT_IDX =2;

    /** Request description */
    public static final String DESCRIPTION = "DESCRIPTION";

    /** column index */
    public static final int DESCRIPTION_IDX =3;

    /** Request category */
    public static final String CATEGORY = "CATEGORY";

    /** column index */
    public static final int CATEGORY_IDX =4;

    /**
     * Sub-category comes right after category, at index 5.
     */
    public static final String SUB_CATEGORY = "SUB_CATEGORY";

    /** column index */
    public static final int SUB_CATEGORY_IDX =5;
}
