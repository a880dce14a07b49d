/*
 * Groups the string and integer constants shared by the risk assessment code into nested holder
 * classes. They cover database table and column names for profiles, policies and their mapping
 * tables, scan status codes, log and cache key names, and worker input keys. They also cover
 * scheduler parameters, object factory lookup keys, validation messages, rule XML tags and
 * attributes, and path resource names. The profile utility in this package builds its queries,
 * rows, schedule parameters and error messages from these values, so changing a value changes what
 * that code reads and writes. Every field is a compile-time constant, so no holder carries state.
 */
package com.calvodex.ads.fw.common.risk.riskassessment;

public class RiskAssessmentConstants
{

	/**
	 * The private constructor keeps the outer holder from being instantiated; several nested
	 * holders declare the same kind of constructor.
	 */
	private RiskAssessmentConstants()
	{
	}

	public static final String MANUAL_CHECK_CLASS = "MANUAL_CHECK";
	public static final String RA_LOG_TYPE = "riskassessment";


	/**
	 * Table names used both in queries and when creating Row objects; the profile utility joins
	 * RAProfile to both mapping tables through the profile id.
	 */
	public static class Tables
	{
		public static final String RA_POLICY = "RAPolicy";
		public static final String RA_PROFILE = "RAProfile";
		public static final String RA_PROFILE_VS_SOURCES = "RAProfileVsSources";
		public static final String RA_PROFILE_VS_POLICY = "RAProfileVsPolicy";
	}

	public static class RAProfile
	{
		/**
		 * The profile primary key column is named UID, while both mapping tables refer to it
		 * through a column named RAProfile_ID, so every join must pair these two different names.
		 */
		public static final String RA_PROFILE_ID = "UID";
		public static final String PROFILE_NAME = "PROFILE_NAME";
		public static final String CREATED_TIME = "CREATED_TIME";
		public static final String LAST_SCAN_TIME = "LAST_SCAN_TIME";
		public static final String MAX_JOB_COUNT = "MAX_JOB_COUNT";
		public static final String INTERVAL = "INTERVAL";
		public static final String LAST_SCAN_STATUS = "LAST_SCAN_STATUS";
		public static final String IS_ENABLED = "IS_ENABLED";
		public static final String SCHEDULE_ID = "SCHEDULE_ID";

		/**
		 * Codes stored in the LAST_SCAN_STATUS column; a newly persisted profile starts at
		 * SCAN_STATUS_PENDING (0).
		 */
		public static final int SCAN_STATUS_PENDING = 0;
		public static final int SCAN_STATUS_SUCCESS = 1;
		public static final int SCAN_STATUS_SCANNING = 2;
		public static final int SCAN_STATUS_ERROR = 3;

	}

	public static class RAProfileVsSources
	{
		/**
		 * Each row links one profile to one source id, and edits add or delete these rows one id
		 * at a time rather than rewriting the whole set.
		 */
		public static final String RA_PROFILE_ID = "RAProfile_ID";
		public static final String SOURCE_ID = "SOURCE_ID";
		public static final String RISK_SCORE = "RISK_SCORE";
	}

	public static class RAProfileVsPolicy
	{
		/**
		 * Each row links one profile to one policy id, paired with the profile in the same way as
		 * the source mapping.
		 */
		public static final String RA_PROFILE_ID = "RAProfile_ID";
		public static final String RA_POLICY_ID = "RAPolicy_ID";
	}

	public static class RAPolicy
	{
		public static final String RA_POLICY_ID = "UID";
		/**
		 * The constant HOSTTYPE holds the column name SOURCETYPE, so code must match on that
		 * value.
		 */
		public static final String HOSTTYPE = "SOURCETYPE";
		public static final String POLICY_NAME = "POLICY_NAME";
		public static final String POLICY_VERSION = "POLICY_VERSION";
		public static final String IS_ACTIVE = "IS_ACTIVE";
	}

	public static class RAConfigParams
	{
		public static final String RA_CONFIG_PARAMS_ID = "RAConfigParams_ID";
		public static final String RA_PROFILE_ID = "RAProfile_ID";
		public static final String RULE_ID = "RULE_ID";
		public static final String KEY = "KEY";
		public static final String VALUE = "VALUE";
	}

	public static class LogKeys
	{
		public static final String TYPE             = "type";
		public static final String PROFILE_ID       = "profile_id";
		public static final String RULE_ID          = "rule_id";
		public static final String POLICY_ID        = "policy_id";
		public static final String HOST_ID          = "host_id";
		public static final String RULE_TYPE        = "rule_type";
		public static final String STATUS           = "status";
		public static final String TIMESTAMP        = "_zl_timestamp";
		public static final String TOTAL_SCANNED    = "total_scanned";
		public static final String PASSED           = "passed";
		public static final String FAILED           = "failed";
		public static final String UNABLE_TO_VERIFY = "unable_to_verify";
		public static final String VIOLATION_PERCENTAGE = "violation_percentage";
		public static final String RESOURCE_NAME    = "resource_name";
		public static final String RESOURCE_TYPE    = "resource_type";
		public static final String REGION           = "region";
		public static final String REASON           = "reason";

		/**
		 * These are values for the TYPE and STATUS keys above, not key names themselves.
		 */
		public static final String TYPE_RULE_RESULT           = "ruleResult";
		public static final String TYPE_INDIVIDUAL_RESOURCE   = "individualResource";
		public static final String STATUS_SUCCESS             = "SUCCESS";
		public static final String STATUS_FAILED              = "FAILED";
		public static final String STATUS_UNABLE_TO_VERIFY    = "UNABLE_TO_VERIFY";
	}

	public static class Cache
	{
		public static final String PREFIX        = "RA#";
		public static final String TOTAL         = "TOTALRULES";
		public static final String EXECUTED      = "EXECUTED#";
	}

	public static class WorkerInputKeys
	{
		private WorkerInputKeys()
		{
		}

		/**
		 * Key names for the input map handed to a scan worker.
		 */
		public static final String PROFILE_ID = "profileId";
		public static final String START_INDEX = "startIndex";
		public static final String END_INDEX = "endIndex";
		public static final String UUID = "uuid";
		public static final String SCAN_START_TIME = "scanStartTime";
		public static final String SCHEDULE_ID = "scheduleId";
	}

	public static class CacheEntryKeys
	{
		private CacheEntryKeys()
		{
		}

		/**
		 * Key names for the fields of one cache entry, identifying the profile, policy and rule it
		 * belongs to.
		 */
		public static final String PROFILE_ID = "profileId";
		public static final String POLICY_ID  = "policyId";
		public static final String RULE_ID    = "ruleId";
	}

	public static class Scheduler
	{
		private Scheduler()
		{
		}

		/**
		 * SCHEDULE_TYPE_KEY with PERIODIC_SCHEDULE forms one entry of the parameters sent to the
		 * scheduler, and SCHEDULE_ID_RESPONSE is the key read back from the scheduler's reply to
		 * get the new schedule id.
		 */
		public static final String SCHEDULE_TYPE_KEY      = "scheduleType";
		public static final String PERIODIC_SCHEDULE      = "PERIODIC_SCHEDULE";
		public static final String SCHEDULE_ID_RESPONSE   = "ScheduleId";
		/**
		 * A schedule name is this prefix, the profile name, an underscore and the current
		 * millisecond clock value; for a profile named Daily that is RiskAssessment_Daily_
		 * followed by the clock value.
		 */
		public static final String SCHEDULE_NAME_PREFIX   = "RiskAssessment_";
		public static final String WORKER_NAME_PREFIX     = "RiskAssessment-";
	}

	public static class ObjectFactoryKey
	{
		private ObjectFactoryKey()
		{
		}

		/**
		 * Keys looked up in the object factory to get configured class names; SCHEDULE_CLASS
		 * yields the class name passed to the scheduler in each schedule request.
		 */
		public static final String IMPL_CLASS     = "RISK_ASSESSMENT_IMPL_CLASS";
		public static final String SCHEDULE_CLASS = "RISK_ASSESSMENT_SCHEDULE_CLASS";
		public static final String EXECUTOR_CLASS = "RISK_ASSESSMENT_EXECUTOR_CLASS";
	}

	public static class ValidationMessages
	{
		private ValidationMessages()
		{
		}

		/**
		 * The two PREFIX messages get the profile name or the profile id appended, while
		 * HOST_POLICY_CONFLICT is thrown as it stands.
		 */
		public static final String PROFILE_NAME_DUPLICATE_PREFIX = "Profile name already exists: ";
		public static final String PROFILE_NOT_FOUND_PREFIX      = "Profile not found: ";
		public static final String HOST_POLICY_CONFLICT      = "One or more hosts are already configured with the same policy in another profile";
	}

	public static class RuleXml
	{
		private RuleXml()
		{
		}
		/**
		 * The system property name and the fallback used when it is absent, followed by directory
		 * names and a file suffix for rule XML files.
		 */
		public static final String SERVER_HOME_PROP     = "server.home";
		public static final String SERVER_HOME_DEFAULT  = ".";
		public static final String CONF_DIR             = "conf";
		public static final String RA_DIR               = "riskassessment";
		public static final String RULES_DIR            = "rules";
		public static final String FILE_SUFFIX          = "_rules.xml";

		/**
		 * Element names of the rule XML document, starting with the root element.
		 */
		public static final String TAG_ROOT             = "RAConfigurations";
		public static final String TAG_RULE_CATEGORY    = "RARuleCategory";
		public static final String TAG_RULE             = "RARule";
		public static final String TAG_POLICY           = "RAPolicy";
		public static final String TAG_POLICY_VS_RULES  = "RAPolicyVsRules";

		public static final String ATTR_CATEGORY_KEY    = "CATEGORY_KEY";
		public static final String ATTR_RA_CATEGORY     = "RACategory";
		public static final String ATTR_UNIQUE_RULE_ID  = "UNIQUE_RULE_ID";
		public static final String ATTR_RULE_NAME       = "RULE_NAME";
		public static final String ATTR_RULE_DESC       = "RULE_DESCRIPTION";
		public static final String ATTR_RULE_SEVERITY   = "RULE_SEVERITY";
		public static final String ATTR_RULE_TYPE       = "RULE_TYPE";
		public static final String ATTR_RULE_CLASS_NAME = "RULE_CLASS_NAME";
		public static final String ATTR_RESOURCE_TYPE   = "RESOURCE_TYPE";
		public static final String ATTR_ASSESSMENT_TYPE = "ASSESSMENT_TYPE";
		public static final String ATTR_IS_ACTIVE       = "IS_ACTIVE";
		public static final String ATTR_INCLUDE_FOR_ASSET  = "INCLUDE_FOR_ASSET";
		public static final String ATTR_IS_HOST_BASED   = "IS_HOST_BASED";
		public static final String ATTR_REMEDIATION_KEY = "REMEDIATION_KEY";
		public static final String ATTR_RULE_WEIGHTAGE  = "RULE_WEIGHTAGE";

		public static final String ATTR_POLICY_NAME     = "POLICY_NAME";
		public static final String ATTR_RULE_ID         = "RULE_ID";

		public static final String VAL_TRUE             = "true";
	}

	public interface PathResource
	{
		/**
		 * Interface fields are implicitly public, static and final, so these act like the class
		 * constants above.
		 */
		String PROFILE = "profile";
		String PROFILES = "profiles";
		String POLICY = "policy";
		String CONFIG_DATA = "config-data";
		String MANAGE_PROFILE = "manage-profile";
	}

}
