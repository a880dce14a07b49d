/*
 * Holds numeric action identifiers for admin configuration screens and integrations as public
 * static constants. Nothing here computes a value, so callers read them directly and compare them
 * against stored or requested ids.
 */
package com.adventnet.sym.adsm.common.server.admin.constants;

public class AdminConfigConstants {

	/**
	 * These are boxed Long objects and every value is above the small cached Long range, so
	 * comparing two of them with == checks identity, not value; use equals or unbox first.
	 */
	public static final Long NAMING_FORMATS_ACTION_ID = 5261L;
	/**
	 * Shares the value 5262 with ORG_ATTRIBUTES_ACTION_ID below, so an id of 5262 cannot tell the
	 * two apart.
	 */
	public static final Long TILES_AND_DEPARTMENT_ACTION_ID = 5262L;
	/**
	 * Shares 5263 with CLOUD_APPS_ACTION_ID below.
	 */
	public static final Long OFFICES_AND_COMPANIES_ACTION_ID = 5263L;
	public static final Long PASSWORD_POLICY_ACTION_ID = 5264L;
	public static final Long LDAP_ATTRIBUTES_ACTION_ID = 5265L;
	public static final Long DELETE_POLICY_ACTION_ID = 5266L;
	public static final Long NT_SERVICE_ACTION_ID = 5267L;
	public static final Long CONNECTION_ACTION_ID = 5268L;
	/**
	 * Same value 5275 as HA_SETTINGS_ACTION_ID further down, so either name reaches the same id.
	 */
	public static final Long HA_SETTINGS_ID = 5275L;
	public static final Long PORT_ACTION_ID = 1330L;
	public static final Long SESSION_ACTION_ID = 1331L;
	public static final Long SERVER_ACTION_ID = 5269L;
	public static final Long PERSONALIZE_ACTION_ID = 5270L;
	public static final Long SERVICEDESK_ACTION_ID = 5271L;
	public static final Long CONFIGURE_AD_SEARCH_ACTION_ID = 5272L;
	public static final Long SMART_CARD_AUTH_ACTION_ID = 5276L;
	public static final Long NTLM_SSO_ACTION_ID = 5285L;
	/**
	 * The lowercase l suffix still makes this a long literal, boxed to Long like its neighbours.
	 */
	public static final Long NOTIFICATION_PROFILE_ACTION_ID = 5278l;
	public static final Long NOTIFICATION_TEMPLATE_ACTION_ID = 3123L;
	public static final Long NOTIFICATION_TEMPLATE_MAIL_MOBILE_ATTRIBUTES_ACTION_ID = 5301L;
	public static final Long HA_SETTINGS_ACTION_ID = 5275L;
	public static final Long LOAD_BALANCING_ACTION_ID = 5310L;
	public static final Long INTEGRATIONS_ACTION_ID = 5279L;
	public static final Long HRMS_INTEGRATIONS_ACTION_ID = 4014L;
	public static final Long SERVICENOW_ACTION_ID = 5280L;
	public static final Long SQL_SERVER_ACTION_ID = 5281L;
	public static final Long ORACLE_DB_ACTION_ID = 5282L;
	public static final Long SYSLOG_ACTION_ID = 5283L;
	public static final Long SPLUNK_ACTION_ID = 5288L;
	public static final Long SELFSERVICE_ACTION_ID = 5287L;
	public static final Long ZENDESK_ACTION_ID = 5286L;
	public static final Long WORKDAY_ACTION_ID = 5290L;
	public static final Long ZPEOPLE_ACTION_ID = 5289L;
	public static final Long ULTIPRO_ACTION_ID = 5352L;
	public static final Long BAMBOOHR_ACTION_ID = 5353L;
	/**
	 * From here through RAPID7_ACTION_ID the type is primitive long, so these are compile-time
	 * constants copied into calling classes when they compile, and changing one needs those
	 * callers recompiled; the Long fields above are not inlined this way.
	 */
	public static final long SERVICEDESK_CLOUD_ACTION_ID = 5357L;
	public static final long JIRA_ACTION_ID = 5358L;
	public static final long FRESH_SERVICE_ACTION_ID = 5359L;
	public static final long REST_API_ACTION_ID = 5360L;
	public static final long CUSTOMHR_ACTION_ID = 5361L;
	public static final long POWER_BI_ACTION_ID = 5363L;
	public static final long RAPID7_ACTION_ID = 5364L;

	public static final Long PAM360_ACTION_ID = 5351L;
	public static final Long PRIVACY_ACTION_ID = 5284L;

	/**
	 * Same 5262 as TILES_AND_DEPARTMENT_ACTION_ID.
	 */
	public static final Long ORG_ATTRIBUTES_ACTION_ID = 5262L;
	public static final Long TITLES_ACTION_ID = 5295L;
	public static final Long DEPARTMENTS_ACTION_ID = 5296L;
	public static final Long OFFICES_ACTION_ID = 5297L;
	public static final Long COMPANIES_ACTION_ID = 5298L;
	public static final Long MAIL_SETTINGS_ACTION_ID = 5299L;
	public static final Long PROXY_SETTINGS_ACTION_ID = 5260L;
	public static final Long SMS_SETTINGS_ACTION_ID = 5292L;
	public static final Long NOTIFY_SETTINGS_ACTION_ID = 5294L;
	public static final Long PRODUCT_NOTIFICATION_ACTION_ID = 5243L;
	public static final Long SYSTEM_ACTION_ID = 5244L;
	public static final Long ENVIRONMENT_VARIABLES_ACTION_ID = 5305L;
	public static final Long RETENTION_SETTINGS_ACTION_ID = 5308L;
	/**
	 * Same 5263 as OFFICES_AND_COMPANIES_ACTION_ID.
	 */
	public static final Long CLOUD_APPS_ACTION_ID = 5263L;
	public static final Long O365_ACTION_ID = 5273L;
	public static final Long GSUITE_ACTION_ID = 5274L;
	public static final Long DOMAIN_SETTINGS_ID = 7000L;
	public static final Long DISK_SPACE_ACTION_ID = 5341L;
	public static final Long WEBHOOK_ACTION_ID = 5306L;
	public static final Long ELA_ACTION_ID = 5344L;
	/**
	 * Same 5305 as ENVIRONMENT_VARIABLES_ACTION_ID, so both names stand for one id.
	 */
	public static final Long ENVIRONMENTAL_VAR_ACTION_ID = 5305L;
	public static final Long CUSTOM_FUNCTION_ACTION_ID = 5293L;
}
