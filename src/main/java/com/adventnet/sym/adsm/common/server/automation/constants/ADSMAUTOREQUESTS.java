package com.adventnet.sym.adsm.common.server.automation.constants;

/**
 * Column names of ADSMAutoRequests, one row per automated request run, with 1-based positions.
 */
public final class ADSMAUTOREQUESTS 
{
	//Defining the private constructor to prevent instantiation of this class
	private ADSMAUTOREQUESTS(){}
	
	public static final String TABLE = "ADSMAutoRequests";
	//Holds the PrimaryKey of the entry.
	public static final String AUTO_RAISED_ID = "AUTO_RAISED_ID";
	public static final int AUTO_RAISED_ID_IDX =1;
	//Holds the foreign key to ADSMAutomation.
	public static final String AUTOMATION_ID = "AUTOMATION_ID";
	public static final int AUTOMATION_ID_IDX =2;	
	//Holds the Domain name to which the automated request belongs to.
	public static final String DOMAIN_NAME = "DOMAIN_NAME";
	public static final int DOMAIN_NAME_IDX =3;
	//Holds the Object type to which the automated request belongs to.
	public static final String OBJECT_TYPE = "OBJECT_TYPE";
	public static final int OBJECT_TYPE_IDX=4;
	//Holds the name of the automation definition which triggered this request.
	public static final String AUTOMATION_NAME = "AUTOMATION_NAME";
	public static final int AUTOMATION_NAME_IDX=5;
	//Holds the description of the automation definition which triggered this request.
	public static final String AUTOMATION_DESC = "AUTOMATION_DESC";
	public static final int AUTOMATION_DESC_IDX =6;
	/**
	 * This field holds, whether this log is a policy based log/entry or Normal Automation Log/entry.
	 */
	public static final String IS_POLICYBASED_AUTOMATION = "IS_POLICYBASED_AUTOMATION"; 
	public static final int IS_POLICYBASED_AUTOMATION_IDX=7;
	//Holds the start time of this execution
	public static final String START_TIME = "START_TIME";
	public static final int START_TIME_IDX=8;	
	//Holds the end time of this execution.
	public static final String END_TIME = "END_TIME";
	public static final int END_TIME_IDX=9;
	//Holds the status message of the request execution.
	public static final String STATUS_MESSAGE = "STATUS_MESSAGE";
	public static final int STATUS_MESSAGE_IDX=10;
}
