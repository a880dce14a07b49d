/*
 * Names the ADSMReqMonitorTask table and its eight columns, pairing each column name with a
 * position that follows declaration order.
 */
package com.adventnet.sym.adsm.common.server.automation.constants;

public final class ADSMREQMONITORTASK 
{
	//Defining the private constructor to prevent instantiation of this class
	private ADSMREQMONITORTASK(){}
		
	public static final String TABLE = "ADSMReqMonitorTask";
	public static final String REQ_MONITOR_TASK_ID = "REQ_MONITOR_TASK_ID";
	/**
	 * Positions start at 1 here and rise by one per column, so EXECUTION_FINISH_TIME, declared
	 * last, is column 8; a new column would take 9.
	 */
	public static final int REQ_MONITOR_TASK_ID_IDX=1;
	public static final String REQ_MONITOR_TASKSET_ID = "REQ_MONITOR_TASKSET_ID";
	public static final int REQ_MONITOR_TASKSET_ID_IDX=2;
	public static final String REQUEST_ACTION = "REQUEST_ACTION";
	public static final int REQUEST_ACTION_IDX=3;
	public static final String CREATION_TIME = "CREATION_TIME";
	public static final int CREATION_TIME_IDX=4;
	public static final String RESULT_STATUS = "RESULT_STATUS";
	public static final int RESULT_STATUS_IDX=5;
	public static final String PRIORITY = "PRIORITY";
	public static final int PRIORITY_IDX=6;
	public static final String EXECUTION_START_TIME = "EXECUTION_START_TIME";
	public static final int EXECUTION_START_TIME_IDX=7;
	public static final String EXECUTION_FINISH_TIME = "EXECUTION_FINISH_TIME";
	public static final int EXECUTION_FINISH_TIME_IDX=8;
}
