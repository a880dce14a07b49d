package com.adventnet.sym.adsm.common.server.automation.constants;

/**
 * Column names of the ADSMAutomation table, with 1-based column positions for the columns that
 * have one.
 */
public final class ADSMAUTOMATION 
{
	//Defining the private constructor to prevent instantiation of this class
	private ADSMAUTOMATION(){}
	
	//Table name
	public static final String TABLE = "ADSMAutomation";
	//Holds the automation ID.
	public static final String AUTOMATION_ID = "AUTOMATION_ID";
	public static final int AUTOMATION_ID_IDX=1;	
	// Holds the Schedule ID of the automation.
	public static final String SCHEDULE_ID = "SCHEDULE_ID";
	public static final int SCHEDULE_ID_IDX=2;	
	// Holds the Name of the automation entry.
	public static final String AUTOMATION_NAME = "AUTOMATION_NAME";
	public static final int AUTOMATION_NAME_IDX=3;
	//Holds the Description of the automation Entry.
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final int DESCRIPTION_IDX=4;
	//Holds the scheduler node(object) type.
	public static final String OBJECT_TYPE = "OBJECT_TYPE";
	public static final int OBJECT_TYPE_IDX=5;
	//Holds the Domain name for which the the automation was configured.
	public static final String DOMAIN_NAME = "DOMAIN_NAME";
	public static final int DOMAIN_NAME_IDX=6;
	//This field holds the short Time Summary of the automation definition.
	public static final String TIME_SUMMARY = "TIME_SUMMARY";
	public static final int TIME_SUMMARY_IDX=7;
	// Holds the user's name who created the automation.
	public static final String CREATED_BY = "CREATED_BY";
	public static final int CREATED_BY_IDX=8;
	//Last Modified Time of this automation definition.
	public static final String MODIFIED_TIME = "MODIFIED_TIME";
	/**
	 * This index belongs to the MODIFIED_TIME column declared just above it.
	 */
	public static final int CREATION_TIME_IDX=9;
	//Subject of the generated request.
	public static final String SUBJECT = "SUBJECT";
	public static final int SUBJECT_IDX=10;
	
	//Holds the value whether or not the automatic execution is enabled or disabled.
	public static final String AUTOMATIC_EXECUTION_ENABLED = "AUTOMATIC_EXECUTION_ENABLED";
	public static final int AUTOMATIC_EXECUTION_ENABLED_IDX=11;
	//Holds whether the automation is a policy based requester or Normal requester.
	public static final String IS_POLICYBASED_AUTOMATION = "IS_POLICYBASED_AUTOMATION";
	public static final int IS_POLICYBASED_AUTOMATION_IDX=12;
	//Holds the location of the csv.
	public static final String CSV_LOCATION = "CSV_LOCATION";
	public static final int CSV_LOCATION_IDX=13;
	

	//Holds the EnableExecuteInMultipleCustomScheduler value.
	 public static final String CUSTOM_SCHEDULER = "CUSTOM_SCHEDULER";
	// Holds the appendedcsv value.
	 public static final String APPENDED_CSV_DATA = "APPENDED_CSV_DATA";
	// Holds the successivetaskdisabled value
	 public static final String SUCCESSIVE_TASK_DISABLED = "SUCCESSIVE_TASK_DISABLED";
	
	  // Holds the excludeObjects value
    public static final String EXCLUDE_OBJECTS = "EXCLUDE_OBJECTS";
	
    public static final String IS_NOTIFY_ENABLED = "IS_NOTIFY_ENABLED";
    
    public static final String SYNC_OPTION = "SYNC_OPTION"; 
}
