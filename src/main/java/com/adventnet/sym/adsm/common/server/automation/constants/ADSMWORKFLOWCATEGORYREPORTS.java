/*
 * Table and column names for the table that pairs a workflow sub category key with a report key,
 * each column followed by its 1-based position from 1 to 7.
 */
package com.adventnet.sym.adsm.common.server.automation.constants;

public final class ADSMWORKFLOWCATEGORYREPORTS {
	private ADSMWORKFLOWCATEGORYREPORTS(){
		super();
	}

	public static final String TABLE ="ADSMWorkFlowCategoryReports";

	/** Primary Key from WorkFlowCategory table*/
	public static final String SUB_CATEGORY ="SUB_CATEGORY";

	/** column index */
	public static final int SUB_CATEGORY_IDX =1;
	
	/** Primary Key from ADSMReports table*/
	public static final String REPORT_ID ="REPORT_ID";

	/** column index */
	public static final int REPORT_ID_IDX =2;
	
	public static final String COMPONENT_ID ="COMPONENT_ID";

	/** column index */
	public static final int COMPONENT_ID_IDX =3;
	
	/**
	 * The names match those in AutomationActions, but the positions here are 4 and 5 rather than 5
	 * and 6, so the two classes' index constants are not interchangeable.
	 */
	public static final String IS_DOMAIN_SPECIFIC_FIELD ="IS_DOMAIN_SPECIFIC_FIELD";

	/** column index */
	public static final int IS_DOMAIN_SPECIFIC_FIELD_IDX =4;
	
	public static final String DOMAIN_SPECIFIC_DP_CLASS ="DOMAIN_SPECIFIC_DP_CLASS";

	/** column index */
	public static final int DOMAIN_SPECIFIC_DP_CLASS_IDX =5;
	
	public static final String IS_CVC_REQUEST ="IS_CVC_REQUEST";

	/** column index */
	public static final int IS_CVC_REQUEST_IDX =6;
	
	public static final String HAS_ADDITIONAL_EXE_ACTIONS ="HAS_ADDITIONAL_EXE_ACTIONS";

	/** column index */
	public static final int HAS_ADDITIONAL_EXE_ACTIONS_IDX =7;
	
}
