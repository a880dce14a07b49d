package com.adventnet.sym.adsm.common.server.automation.constants;

/**
 * SCHEDULE_ID is both the key of this table and the link to ADScheduler, so a schedule has at most
 * one row here. Indexes run from 1 to 5.
 */
public final class ADSMTIMEBASEDAUTOMATION {
    private ADSMTIMEBASEDAUTOMATION(){
        super();
    }

    /**
     * Table name to use with the column constants below.
     */
    public static final String TABLE ="ADSMTimeBasedAutomation";
    
    /** Schedule id which is PK and also FK from ADScheduler table*/
    public static final String SCHEDULE_ID ="SCHEDULE_ID";

    /** column index */
    public static final int SCHEDULE_ID_IDX =1;

    /** Task set creation time*/
    public static final String CREATION_TIME = "CREATION_TIME";

    /** column index */
    public static final int CREATION_TIME_IDX =2;

    /** Task set execution time*/
    public static final String EXECUTED_TIME = "EXECUTED_TIME";

    /** column index */
    public static final int EXECUTED_TIME_IDX =3;

    /** Time summary*/
    public static final String TIME_SUMMARY = "TIME_SUMMARY";

    /** column index */
    public static final int TIME_SUMMARY_IDX =4;

    /** Task set creation status. If success 1 else 0*/
    public static final String STATUS = "STATUS";

    /** column index */
    public static final int STATUS_IDX =5;

}
