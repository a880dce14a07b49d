/*
 * String constants shared by the jobs code: the status values a job moves through, the display
 * names of the modules a job belongs to, the ADSJobs name, and the column names that go with it.
 */
package com.calvodex.ads.fw.common.jobs;

public class JobsConstants {

	// Job Status
	public static final String COMPLETED = "COMPLETED";
	/**
	 * Job's constructor sets SCHEDULED; the other status strings are assigned through
	 * Job.setStatus.
	 */
	public static final String RUNNING = "RUNNING";
	public static final String SCHEDULED = "SCHEDULED";
	public static final String WARNING = "WARNING";
	public static final String ERROR = "ERROR";

	// Module
	public static final String DASHBOARD_MODULE = "Dashboard";
	/**
	 * The value differs from the constant's name, so stored or displayed module text holds the
	 * value, not the name.
	 */
	public static final String ZOHO_DIRECTORY_MODULE = "Universal Directory";
	public static final String MANAGEMENT_MODULE = "Management";
	public static final String APPLICATIONS_MODULE = "Applications";
	public static final String REPORTS_MODULE = "Reports";
	public static final String SETTINGS_MODULE = "Settings";
	public static final String EXPORT_MODULE = "Export";
	public static final String SCHEDULE_MODULE = "Schedule";
	public static final String ORCHESTRATION_MODULE = "Orchestration";

	/**
	 * The column-name constants below are the ones used together with ADSJobs.
	 */
	public static final String ADSJOBS = "ADSJobs";
	// Columns Name
	public static final String UNIQUE_ID = "UNIQUE_ID";
	public static final String JOB_ID = "JOB_ID";
	public static final String USER_ID = "USER_ID";
	public static final String MODULE = "MODULE";
	public static final String APP_NAME = "APP_NAME";
	public static final String EVENT_ID = "EVENT_ID";
	public static final String EVENT_NAME = "EVENT_NAME";
	public static final String LINK_TO = "LINK_TO";
	public static final String MESSAGE = "MESSAGE";
	public static final String START_TIME = "START_TIME";
	public static final String END_TIME = "END_TIME";
	public static final String STATUS = "STATUS";
	public static final String LINK_TO_PARAM = "LINK_TO_PARAM";
	/**
	 * These three columns pair with Job's hasCustomDetails, hasSuccessDetails and hasErrorDetails
	 * flags.
	 */
	public static final String HAS_CUSTOM_DETAILS = "HAS_CUSTOM_DETAILS";
	public static final String HAS_SUCCESS_DETAILS = "HAS_SUCCESS_DETAILS";
	public static final String HAS_ERROR_DETAILS = "HAS_ERROR_DETAILS";
}
