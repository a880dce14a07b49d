package com.adventnet.sym.adsm.common.server.automation.constants;

/**
 * Column names of ADSMAutomationPolicyMapping, which links an automation to a policy by their IDs.
 */
public final class ADSMAUTOMATIONPOLICYMAPPING 
//Defining the private constructor to prevent instantiation of this class
{
	private ADSMAUTOMATIONPOLICYMAPPING(){}
	
	//Holds the Table Name
	public static final String TABLE = "ADSMAutomationPolicyMapping";
	//Holds the Mapping id for the automation policy 
	public static final String POLICY_MAPPING_ID = "POLICY_MAPPING_ID";
	public static final int POLICY_MAPPING_ID_IDX=1;
	//Automation ID for the Policy Mapping Entry
	public static final String AUTOMATION_ID = "AUTOMATION_ID";
	public static final int AUTOMATION_ID_IDX=2;
	//  Holds the automation policy id for which the mapping is done
	public static final String AUTO_POLICY_ID = "AUTO_POLICY_ID";
	public static final int AUTO_POLICY_ID_IDX=3;
}
