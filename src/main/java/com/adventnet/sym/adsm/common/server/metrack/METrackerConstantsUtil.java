/*
 * Defines the string keys that metric-tracking code uses to name the counts it records, such as
 * requests created, requests raised by automation or certification campaigns, admin and technician
 * counts, scheduled and dashboard report counts, and suggestion usage, so that writers and readers
 * of a metric share one key.
 */
package com.adventnet.sym.adsm.common.server.metrack;

public class METrackerConstantsUtil {
	public static String OBJECTS_COUNT = "objects_count";
	public static String ROBO_REQUESTERS_REQUESTS = "requests_from_robo_requester";
	public static String AUTO_ROBO_REQUESTERS_REQUESTS = "auto_execution_request_from_automation";
	public static String POLICY_BASED_ROBO_REQUESTERS_REQUESTS = "policy_based_execution_request_from_automation";
	
	public static String REQUESTS_CREATED = "request_created"; 
	/**
	 * These four count keys use upper-case values matching their field names, unlike the
	 * lower-case keys around them.
	 */
	public static String ADMIN_COUNT = "ADMIN_COUNT";
	public static String TECH_COUNT = "TECH_COUNT";
	public static String ADMIN_MOBILE_COUNT = "ADMIN_MOBILE_COUNT";
	public static String TECH_MOBILE_COUNT = "TECH_MOBILE_COUNT";
	public static String SCHEDULED_REPORTS = "scheduled_reports";
	public static String AUTOMATION_ACTIONS_COUNT = "automation_actions_count";
	public static String DASHBOARD_REPORTS_COUNT = "dashboard_reports_count";
	public static String WORKFLOW_ESCALATION_COUNT = "workflow_escalation_count";
	public static String CERTIFICATION_CAMPAIGN_REQUESTS = "requests_from_certification_campaign";
	public static String EXPIRED_CAMPAIGN_REQUESTS = "expired_campaign_requests";
	public static String SELF_REQUEST_RAISED = "no_of_self_request_raised";
	public static String ML_SUGGESTION_RETRIEVE = "ml_suggestion_retrieve";
	public static String ML_SUGGESTION_ACCEPTED = "ml_suggestion_accepted";
	
}
