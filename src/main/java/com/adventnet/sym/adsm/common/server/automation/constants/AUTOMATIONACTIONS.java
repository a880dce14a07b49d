package com.adventnet.sym.adsm.common.server.automation.constants;

/**
 * Column names and indexes 1 to 6 for AutomationActions. Each action is tied to a sub-category and
 * a component and ordered by display priority.
 */
public final class AUTOMATIONACTIONS {
    private AUTOMATIONACTIONS(){
        super();
    }

    public static final String TABLE ="AutomationActions";
    
    /** Integer - Primary key, auto increment */
    public static final String WF_ACTION_ID ="WF_ACTION_ID";

    /** column index */
    public static final int WF_ACTION_ID_IDX =1;

  
    /** sub category table id*/
    public static final String SUB_CATEGORY = "SUB_CATEGORY";
    
    /** column index */
    public static final int SUB_CATEGORY_IDX =2;

      /** component Id for the workflow request form*/
    public static final String COMPONENT_ID = "COMPONENT_ID";

    /** column index */
    public static final int COMPONENT_ID_IDX =3;

    /** Display priority */
    public static final String DISPLAY_PRIORITY = "DISPLAY_PRIORITY";

    /** column index */
    public static final int DISPLAY_PRIORITY_IDX =4;
    
    /** Is the component is a service specific and need to be handled through the service classes */
	public static final String IS_DOMAIN_SPECIFIC_FIELD = "IS_DOMAIN_SPECIFIC_FIELD";
	
	/** column index */
    public static final int IS_DOMAIN_SPECIFIC_FIELD_IDX =5;
	
	/** 
	 * The classes handling the service specific operation should be always 
	 * extended from INBaseDataProvider.
	 */
	public static final String DOMAIN_SPECIFIC_DP_CLASS = "DOMAIN_SPECIFIC_DP_CLASS";
	
	/**
	 * This column is at index 6 here but at index 5 in ADSMWorkFlowCategoryReports, so an index
	 * from one table must not be used for the other.
	 */
	public static final int DOMAIN_SPECIFIC_DP_CLASS_IDX = 6;

}
