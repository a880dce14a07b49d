/*
 * Holds shared numeric ids for reports and report attributes as public static fields, plus one
 * array that marks attributes holding date values.
 */
package com.adventnet.sym.adsm.common.server.reports;

public class ReportConstants {
	
	/**
	 * These are boxed Integers: compare them with equals, since == on two Integer objects compares
	 * references, and values such as 216 lie outside the range Java caches by default.
	 */
	public static final Integer BITLOCKER_ENABLED_COMPUTERS_REPORT_ID = 216;
	public static final Integer BITLOCKER_DISABLED_COMPUTERS_REPORT_ID = 218;
	
	/**
	 * Holds 36 unsorted attribute ids treated as date-typed; neither the field nor the array is
	 * final, so the contents can change at runtime.
	 */
	public static Integer[] DATE_TYPE_ATTRIBUTES_LIST={1031,1039,1040,1029,1035,1030,1044,2008,2009,3011,3012,3019,5039,5040,6023,6024,8005,8006,1022,9054,9056,9057,10013,10014,11013,11014,1192,3033,1033,3025, 1150,11146,7036,7037,17039,17040};

    public static final Integer BULK_MODIFICATION_ADD_REMOVE_GROUP_REPORT_ID = 4014;
    public static final Integer ADD_REMOVE_CLEAR_ALL_EXISTING_MEM_GROUP_REPORT_ID = 1006;
    public static final Integer NTFS_PERMISSIONS_FOR_FOLDER_REPORT_ID = 957;
    public static final Integer NTFS_SHARES_IN_SERVERS_REPORT_ID = 951;
    public static final Integer NTFS_NON_INHERITABLE_FOLDERS_REPORT_ID = 801;
    public static final Integer NTFS_FOLDERS_ACCESSIBLE_BY_ACCOUNTS_REPORT_ID = 803;

    /**
     * All of these attribute ids fall in the 17000 range, as do the last two entries of the date
     * list above; the equals rule for boxed Integers applies here as well.
     */
    public static final Integer M365_IS_LICENSED_ATTRIB_ID = 17006;
    public static final Integer M365_BLOCK_CREDENTIAL_ATTRIB_ID = 17008;
    public static final Integer M365_HIDE_FROM_ADDR_LIST_ATTRIB_ID = 17080;
    public static final Integer M365_TEAMS_LICENSE_ATTRIB_ID = 17439;
    public static final Integer M365_YAMMER_LICENSE_ATTRIB_ID = 17440;
    public static final Integer M365_SKYPE_LICENSE_ATTRIB_ID = 17441;
    public static final Integer M365_SHARE_POINT_LICENSE_ATTRIB_ID = 17442;
    public static final Integer M365_ONE_DRIVE_LICENSE_ATTRIB_ID = 17443;
    public static final Integer M365_EXCHANGE_LICENSE_ATTRIB_ID = 17444;
    public static final Integer M365_USER_TYPE_ATTRIB_ID = 17363;
    public static final Integer M365_RECIPIENT_TYPE_ATTRIB_ID = 17068;
}
