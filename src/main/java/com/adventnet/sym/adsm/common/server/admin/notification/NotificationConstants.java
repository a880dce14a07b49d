/*
 * Holds shared constants for the notification feature: persistence table and column names,
 * resource-bundle keys for display text, and integer codes for formats and operation outcomes.
 * NotificationHistoryAuditUtil uses the history table and column names when it writes audit rows.
 * It uses the module strings when it maps modules to display keys, and the email and SMS format
 * keys when it renders a stored format. The status codes are grouped by operation and their
 * numbers repeat across groups, so a code only has meaning together with the operation that
 * returned it.
 */
package com.adventnet.sym.adsm.common.server.admin.notification;

public class NotificationConstants
{
    public static final String MGMT_NOTIFY_RECIPIENT_MACROS="MgmtNotifyRecipientMacros";//NO I18N
    public static final String MGMT_NOTIFY_SMS_RECIPIENT_MACROS ="MgmtNotifySMSRecipientMacros";//NO I18N
    public static final String MGMT_NOTIFICATION_TEMPLATES="MgmtNotifyTemplates";//NO I18N
    public static final String AUTOMATION_NOTIFY_TEMPLATES="AutomationToNotifyTemplate";//NO I18N
    public static final String NOTIFY_TEMPLATE_TO_LOGINIDS="NotifyTemplateToLoginIds";//NO I18N
    public static final String NOTIFY_TEMPLATE_TO_ADDITIONAL_EMAIL_IDS="NotifyTemplateToAddnlEmailIds";//NO I18N
    public static final String NOTIFY_TEMPLATE_TO_RECIPIENT_MACROS="NotifyTemplateToRcptMacros";//NO I18N
    public static final String NOTIFY_TEMPLATE_TO_EMAIL_CONTENT="NotifyTemplateToEMailContent";//NO I18N
    public static final String NOTIFY_TEMPLATE_TO_MOBILE_NUMBER="NotifyTemplateToMobileNo";//NO I18N
    public static final String NOTIFY_TEMPLATE_TO_SMS_RECIPIENT_MACROS="NotifyTemplateToSMSRcptMacros";//NO I18N
    public static final String NOTIFY_TEMPLATE_TO_SMS_CONTENT="NotifyTemplateToSMSContent";//NO I18N
    /**
     * Holds the same table name as NOTIFICATION_PROFILE_VS_TEMPLATE below, so both constants refer
     * to one table and must change together.
     */
    public static final String NOTIFY_PROFILE_TO_TEMPLATES="NotificationProfileVsTemplate";//NO I18N
    /**
     * Format ids 1, 2 and 3 carry the same numbers as MAIL_TYPE_ID, SMS_TYPE_ID and BOTH_TYPE_ID
     * further down.
     */
    public static final Integer EMAIL_FORMAT_ID = 1;//No I18N
    public static final Integer SMS_FORMAT_ID = 2;//No I18N
    public static final Integer BOTH_FORMAT_ID = 3;//No I18N
    /**
     * getNotificationFormat in NotificationHistoryAuditUtil returns EMAIL_FORMAT_ID_NAME for
     * "EMAIL" and SMS_FORMAT_ID_NAME for "SMS"; BOTH_FORMAT_ID_NAME has no mapping there.
     */
    public static final String EMAIL_FORMAT_ID_NAME = "admp.deleg.hdt_deleg.cre_hdt.text_email";//No I18N
    public static final String SMS_FORMAT_ID_NAME = "admp.admin.notificationTemplate.format.sms";//No I18N
    public static final String BOTH_FORMAT_ID_NAME = "admp.admin.notification_template.create_template.both";//No I18N
    public static final String ORHESTRATION_ATTRIB_NAME = "notificationTemplateIds";

    /*Status Codes*/
    public static final Integer EDIT_TEMPLATE_SUCCESS = 0;
    /**
     * Template edit and create outcomes use 0 to 5, while CANNOT_CHANGE_MODULE_NAME uses 10,
     * skipping 6 to 9, which the profile enable and disable codes below occupy.
     */
    public static final Integer EDIT_TEMPLATE_FAILURE = 1;
    public static final Integer EDIT_TEMPLATE_PARTIAL_SUCCESS = 2;
    public static final Integer CREATE_TEMPLATE_SUCCESS = 3;
    public static final Integer CREATE_TEMPLATE_FAILURE = 4;
    public static final Integer DUPLICATE_TEMPLATE_NAME = 5;
    public static final Integer CANNOT_CHANGE_MODULE_NAME = 10;

    public static final Integer ENABLE_PROFILE_SUCCESS = 6;
    public static final Integer ENABLE_PROFILE_FAILURE = 7;
    public static final Integer DISABLE_PROFILE_SUCCESS = 8;
    public static final Integer DISABLE_PROFILE_FAILURE = 9;

    /**
     * Delete outcomes restart at 0, so DELETE_TEMPLATE_SUCCESS equals EDIT_TEMPLATE_SUCCESS and
     * DELETE_MGMT_TEMPLATE_FAILURE equals EDIT_TEMPLATE_FAILURE; each failure code here is tied to
     * one module name.
     */
    public static final Integer DELETE_TEMPLATE_SUCCESS = 0;
    public static final Integer DELETE_MGMT_TEMPLATE_FAILURE = 1;
    public static final Integer DELETE_AUTOMATION_TEMPLATE_FAILURE = 2;
    public static final Integer DELETE_WORKFLOW_TEMPLATE_FAILURE = 3;
    public static final Integer DELETE_ORCHESTRATION_TEMPLATE_FAILURE = 4;
    public static final Integer DELETE_SLA_TEMPLATE_FAILURE = 5;
    public static final Integer DELETE_REPORT_TEMPLATE_FAILURE = 6;

    public static final Long EMAIL_AUTO_FILL_ID=2L;  
    public static final Long EMAIL_CC_AUTO_FILL_ID=3L;
    public static final Long SMS_AUTO_FILL_ID=4L;

    //Management notification profile variables
    public static final String MGMT_NOTIFICATION_PROFILE="MgmtNotificationProfile";//NO I18N
    public static final String NOTIFICATION_PROFILE_VS_TEMPLATE="NotificationProfileVsTemplate";//NO I18N

    public static final String NOTIFICATION_PROFILE_VS_CRITERIA="NotificationProfileVsCriteria";//NO I18N
    public static final String NOTIFICATION_CONDITION_FIELDS="NotificationConditionFields";//NO I18N
    public static final String ADMP_MATCH_CRITERIA="ADMPMgmtRulesMatchCriterias";//NO I18N
    public static final String NOTIFY_CONDITIONFIELD_TO_CRITEIRIA="NotifyConditionFieldVsCrit";//NO I18N
    public static final String ADMP_MGMT_RULES="ADMPMgmtRules";
    public static final String FIELDS_IN_RULE_DETAILS="FcFieldsInRuleDetails";//NO I18N
    public static final String FIELDS_IN_RULE_INPUT_DETAILS="FcFieldsInRuleInputDetails";//NO I18N
    public static final String FIELDS_IN_RULE_MULTIPLE_INPUTS="FcFieldsInRuleMultipleInputs";//NO I18N

    //Other module Notify Id's and division
    public static final Long SELECT_CONTAINER_FIELD_ID = 19104L;
    /**
     * These module names are compile-time constants, which lets getModule in
     * NotificationHistoryAuditUtil use them as switch case labels; a non-final or computed value
     * here would stop that switch compiling.
     */
    public static final String NOTIFICATION_TEMPLATE_MODULE_MANAGEMENT="Management";//NO I18N
    public static final String NOTIFICATION_TEMPLATE_MODULE_REPORTS = "Reports";//NO I18N
    public static final String NOTIFICATION_TEMPLATE_MODULE_WORKFLOW = "Workflow";//NO I18N
    public static final String NOTIFICATION_TEMPLATE_MODULE_AUTOMATION = "Automation";//NO I18N
    public static final String NOTIFICATION_TEMPLATE_MODULE_ADMIN = "Admin";//NO I18N

    /**
     * getModule maps each custom module name to its own display key; for the Reports module, the
     * SOURCE column is filled through that mapping.
     */
    public static final String NOTIFICATION_CUSTOM_MODULE_RESTAPI = "RESTAPI";//NO I18N
    public static final String NOTIFICATION_CUSTOM_MODULE_SCHEDULED_AUDIT_REPORT = "Schedule Audit Report";//NO I18N
    public static final String NOTIFICATION_CUSTOM_MODULE_SCHEDULE_REPORT = "Scheduled Report";//NO I18N
    public static final String NOTIFICATION_CUSTOM_MODULE_ADVANCED_SCHEDULE_REPORT = "Advanced Schedule Report"; //NO I18N
    public static final String NOTIFICATION_CUSTOM_MODULE_ORCHESTRATION = "Orchestration";//NO I18N

    // Web-hook tables
    public static final String NOTIFICATION_PROFILE_VS_WEBHOOK = "NotificationProfileVsWebhooks";//NO I18N
    public static final String ADSM_WEBHOOKS = "ADSMWebHooks";//NO I18N
    public static final String ADSM_WEBHOOK_HEADER_DETAILS="ADSMWebHookHeaderDetails";//NO I18N
    public static final String ADSM_WEBHOOKS_PARAM_DETAILS="ADSMWebhookParamDetails";//NO I18N
    public static final String ADSM_WEBHOOK_MACROS = "ADSMWebhookMacros";//NO I18N
    public static final String ADSM_MACRO_CATEGORIES = "ADSMMacroCategories";//NO I18N

    public static final Integer MAIL_TYPE_ID=1;
    public static final Integer SMS_TYPE_ID=2;
    public static final Integer BOTH_TYPE_ID=3;

    //	Notification Report History
	public static final String NOTIFICATION_HISTORY_TABLE = "ADSMNotificationHistory";
	/**
	 * NotificationHistoryAuditUtil sets every one of these header columns except NOTIFICATION_ID,
	 * which it reads back from the row after adding it.
	 */
	public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
	public static final String TEMPLATE_NAME = "TEMPLATE_NAME";
	public static final String FORMAT = "FORMAT";
	/**
	 * MODULE receives the display key from getModule rather than the raw module name, unless the
	 * name has no mapping.
	 */
	public static final String MODULE = "MODULE";
	public static final String LOGIN_ID = "LOGIN_ID";
	public static final String TRIGGERED_BY = "TRIGGERED_BY";
	public static final String DOMAIN_NAME = "DOMAIN_NAME";
	public static final String SOURCE = "SOURCE";
	public static final String AUDIT_TIME = "AUDIT_TIME";
	
	/**
	 * The detail table gets one row per recipient, linked to its header through NOTIFICATION_ID;
	 * IS_SUCCESS and STATUS_MESSAGE describe the outcome for that recipient.
	 */
	public static final String NOTIFICATION_HISTORY_DETAILS_TABLE = "ADSMNotificationHistoryDetails";
	public static final String NOTIFICATION_DETAIL_ID = "NOTIFICATION_DETAIL_ID";
	public static final String RECIPIENT_ID = "RECIPIENT_ID";
	public static final String IS_SUCCESS = "IS_SUCCESS";
	public static final String STATUS_MESSAGE = "STATUS_MESSAGE";
}
