package com.adventnet.sym.adsm.common.server.automation.constants;

/**
 * Column names of ADSMReqMonitorRemovedTask. The positions are not in declaration order, and
 * WORKFLOW_STATUS uses the last position, 7.
 */
public final class ADSMREQMONITORREMOVEDTASK 
{
	//Defining the private constructor to prevent instantiation of this class
	private ADSMREQMONITORREMOVEDTASK(){}
		
	public static final String TABLE = "ADSMReqMonitorRemovedTask";
	public static final String REMOVED_TASK_ID = "REMOVED_TASK_ID";
	public static final int REMOVED_TASK_ID_IDX=1;
	public static final String WORKFLOW_STATUS = "WORKFLOW_STATUS";
	public static final int WORKFLOW_STATUS_IDX=7;
	public static final String REQUEST_ID = "REQUEST_ID";
	public static final int REQUEST_ID_IDX=2;
	public static final String REQUEST_ACTION = "REQUEST_ACTION";
	public static final int REQUEST_ACTION_IDX=3;
	public static final String TECHNICIAN_NAME = "TECHNICIAN_NAME";
	public static final int TECHNICIAN_NAME_IDX=4;
	public static final String DELETED_TIME = "DELETED_TIME";
	public static final int DELETED_TIME_IDX=5;
	public static final String REMARKS = "REMARKS";
	public static final int REMARKS_IDX=6;
}
