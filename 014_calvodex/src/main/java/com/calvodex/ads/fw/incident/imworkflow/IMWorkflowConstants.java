/*
 * Shared constants for the workflow package: key names whose string values equal their own names,
 * and integer codes for template status and execution status.
 */
package com.calvodex.ads.fw.incident.imworkflow;

public interface IMWorkflowConstants {
	
	public static final String BLOCK_CATEG_ID = "BLOCK_CATEG_ID";
	public static final String BLOCK_CATEG_NAME = "BLOCK_CATEG_NAME";
	public static final String BLOCK_TYPE_ID = "BLOCK_TYPE_ID";
	public static final String BLOCK_TYPE_NAME = "BLOCK_TYPE_NAME";
	public static final String BLOCK_ID = "BLOCK_ID";
	public static final String BLOCK_NAME = "BLOCK_NAME";
	public static final String PRODUCT_ID = "PRODUCT_ID";
	public static final String BLOCK_IMG = "BLOCK_IMG";
	public static final String BLOCK_HANDLER_CLASS = "BLOCK_HANDLER_CLASS";
	public static final String TEMPLATE_ID = "TEMPLATE_ID";
	public static final String TEMPLATE_NAME = "TEMPLATE_NAME";
	public static final String TEMPLATE_DESCRIPTION = "TEMPLATE_DESCRIPTION";
	public static final String CREATED_BY = "CREATED_BY";
	public static final String CREATED_ON = "CREATED_ON";
	public static final String LAST_MODIFIED = "LAST_MODIFIED";
	public static final String STATUS = "STATUS";
	public static final String DATA_BLOCK_ID = "DATA_BLOCK_ID";
	public static final String DATA_BLOCK_NAME = "DATA_BLOCK_NAME";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String POS_X = "POS_X";
	public static final String POS_Y = "POS_Y";
	public static final String LINK_ID = "LINK_ID";
	public static final String SRC_BLOCK_ID = "SRC_BLOCK_ID";
	public static final String CONDITION = "CONDITION";
	public static final String DEST_BLOCK_ID = "DEST_BLOCK_ID";
	public static final String BLOCK_TYPE_INPUT_ID = "BLOCK_TYPE_INPUT_ID";
	public static final String EXECUTION_ID = "EXECUTION_ID";
	
		
    /**
     * Template lifecycle codes, from unknown through enabled and disabled to deleted.
     */
    public static final int TEMPLATESTATUS_UNKNOWN = 0;
    public static final int TEMPLATESTATUS_ENABLED = 1;
    public static final int TEMPLATESTATUS_DISABLED = 2;
    public static final int TEMPLATESTATUS_DELETED = 3;
    
    /**
     * IMExecuteTemplateAction.run finishes with SUCCESS, COMPLETED_ERRORS, FAILED, UNDEFINED or
     * INTERRUPTED; IMExecutionHandler.addTask records UNDEFINED when the pool rejects a task.
     * COMPLETED_ERRORS means every block ran but at least one reported status "false", while
     * FAILED means a link target was refused.
     */
    public static final int EXECUTIONSTATUS_UNDEFINED = 0;
    public static final int EXECUTIONSTATUS_EXECUTING = 1;
    public static final int EXECUTIONSTATUS_SUCCESS = 2;
    public static final int EXECUTIONSTATUS_FAILED = 3;
    public static final int EXECUTIONSTATUS_UNKNOWN = 4;
    public static final int EXECUTIONSTATUS_COMPLETED_ERRORS = 5;
    public static final int EXECUTIONSTATUS_INTERRUPTED = 6;    

}
