package com.adventnet.sym.adsm.common.server.automation.constants;

/**
 * Column names of the ADSMAutomationPolicy table, with their 1-based positions.
 */
public final class ADSMAUTOMATIONPOLICY 
//Defining the private constructor to prevent instantiation of this class
{
	private ADSMAUTOMATIONPOLICY(){}
	
	// Table Name
	public static final String TABLE = "ADSMAutomationPolicy";
	// Holds the unique id for the Automation Policy
	public static final String AUTO_POLICY_ID = "AUTO_POLICY_ID";
	public static final int AUTO_POLICY_ID_IDX=1;	
	// Holds the user id/name who created the automation Policy
	public static final String AUTO_POLICY_CREATED_BY = "CREATED_BY";
	// Holds the Domain name for the Automation Policy
	public static final String DOMAIN_NAME = "DOMAIN_NAME";
	public static final int DOMAIN_NAME_IDX=2;
	// Holds the ObjectType for the Automation Policy
	public static final String OBJECT_TYPE = "OBJECT_TYPE";
	public static final int OBJECT_TYPE_IDX=3;
	// Holds the Name for the automation policy
	public static final String AUTO_POLICY_NAME = "AUTO_POLICY_NAME";
	public static final int AUTO_POLICY_NAME_IDX=4;	
	// Holds the Description for the automation Policy
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final int DESCRIPTION_IDX=5;
	// Holds the Creation Time of this Automation Policy
	public static final String CREATION_TIME = "CREATION_TIME";
	public static final int CREATION_TIME_IDX=6;
}
