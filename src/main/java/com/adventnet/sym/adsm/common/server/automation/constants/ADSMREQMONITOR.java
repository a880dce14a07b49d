package com.adventnet.sym.adsm.common.server.automation.constants;

/**
 * Table name and its key column for ADSMReqMonitor.
 */
public final class ADSMREQMONITOR 
{
	//Defining the private constructor to prevent instantiation of this class
	private ADSMREQMONITOR(){}
	
	public static final String TABLE = "ADSMReqMonitor";
	public static final String REQ_MONITOR_ID = "REQ_MONITOR_ID";
	public static final int REQ_MONITOR_ID_IDX=1;
}
