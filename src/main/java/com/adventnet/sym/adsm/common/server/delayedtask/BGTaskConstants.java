/*
 * Shared names for the background-task tables and columns, the numeric ids of the task types, and
 * the error codes used by the queue and its tasks.
 */
package com.adventnet.sym.adsm.common.server.delayedtask;

import java.util.ArrayList;
import java.util.Arrays;

public interface BGTaskConstants {

    String DELAYED_TASK_QUEUE_TABLE = "ADSMBackgroundTaskQueue";// NO I18N
    String DELAY_TASK_COMPONENT_TABLE = "BackgroundTaskDetails";// NO I18N
    String DELAY_TASK_INPUT_TABLE = "BackgroundTaskInputDetails";// NO I18N
    String DELAY_TASK_MULTI_INPUT_TABLE = "BackgroundTaskMultiInputDetails";// NO I18N
    String DELAYED_TASK_RESULT_TABLE = "BackgroundTaskResult";// NO I18N

    /**
     * Key column of the queue table; BGTaskUtil and PersistenceBlockingQueue also use the same
     * literal TASK_QUEUE_ID directly.
     */
    String DELAYED_TASK_ID = "TASK_QUEUE_ID";// NO I18N
    /**
     * TASK_COMPONENT_ID and COMPONENT_ID name the same TASK_ID column.
     */
    String TASK_COMPONENT_ID = "TASK_ID";// NO I18N
    String COMPONENT_ID = "TASK_ID";// NO I18N
    String TASK_INPUT_ID = "TASK_INPUT_ID";// NO I18N
    String ATTRIB_NAME = "ATTRIB_NAME";// NO I18N
    
    String MBX_EXPORT_TABLE = "ADSMExchangeExportStatus";//No I18N
 
    String O365DELAYED_TASK_TABLE = "DelayedTasks";
    String O365DELAYED_TASK_TYPE_TABLE = "DelayedTaskType";
    String O365DELAYED_TASK_STATUS_TABLE = "DelayedTaskStatusDetails";

    String VALUE = "VALUE";// NO I18N
    String ERROR_MESSAGE = "ERROR_MESSAGE";
    
    String ERROR_CODE_LIST = "ERROR_CODE_LIST";
    
    /**
     * Task type ids 1 to 10; unlike the status and priority values, these are stored as int here.
     */
    int MEMBER_OF_TASK_ID = 1;
    int CROSS_MEMBER_OF_TASK_ID = 2;
    int EXPORT_MAILBOX_TASK_ID = 3;
    int EXCH_ONLINE_TASK_ID = 4;
    int EXCH_ONLINE_ROOM_MBX_TASK_ID = 5;
    int MSTEAMS_TASK_ID = 6;
    int ENABLE_MFA_TASK_ID = 7;
    int REPLICATE_DC_TASK_ID = 8;
    int TIME_SYNC_TASK_ID = 9;
    int FSM_AUTOMATION_TASK = 10;

    /**
     * Type ids 4 to 7, boxed as Long so they can be matched against Long ids with contains.
     */
    ArrayList<Long> O365_TASK_LIST = new ArrayList<>(Arrays.asList((long)BGTaskConstants.EXCH_ONLINE_TASK_ID, (long)BGTaskConstants.EXCH_ONLINE_ROOM_MBX_TASK_ID, (long)BGTaskConstants.MSTEAMS_TASK_ID, (long) BGTaskConstants.ENABLE_MFA_TASK_ID));
    
    /**
     * Error codes kept apart from the task type ids by their ranges (101 and 201).
     */
    int REPL_OBJ_NOT_FOUND = 101;
    int O365_OBJ_NOT_FOUND = 201;
}
