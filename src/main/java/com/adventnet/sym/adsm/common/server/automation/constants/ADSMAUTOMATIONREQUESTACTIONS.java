/*
 * Names the ADSMAutomationRequestActions table and its columns, pairing each column name with a
 * position: the detail row id at 1, AUTOMATION_ID at 2 and REQUEST_ACTION at 3.
 */
package com.adventnet.sym.adsm.common.server.automation.constants;

public final class ADSMAUTOMATIONREQUESTACTIONS 
{
	//Defining the private constructor to prevent instantiation of this class
	private ADSMAUTOMATIONREQUESTACTIONS(){}
	
	public static final String TABLE = "ADSMAutomationRequestActions";
	public static final String AUTO_REQACTION_DETAILS_ID = "AUTO_REQACTION_DETAILS_ID";
	public static final int AUTO_REQACTION_DETAILS_ID_IDX=1;
	public static final String AUTOMATION_ID = "AUTOMATION_ID";
	public static final int AUTOMATION_ID_IDX=2;
	public static final String REQUEST_ACTION = "REQUEST_ACTION";
	public static final int REQUEST_ACTION_IDX=3;
}
