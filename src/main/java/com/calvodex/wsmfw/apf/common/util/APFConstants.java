/*
 * Holds shared string and number constants for application configuration: module names, config
 * parameter lists, form section keys, management actions and status codes, plus two enums. The
 * only logic runs at class load, when a static block parses the default form section layout into
 * the public defaultFormFieldSection. The APFApplicationStatus enum also builds, at load, a
 * name-to-constant map that getStatus reads. The rest are plain values grouped in nested holder
 * classes.
 */
package com.calvodex.wsmfw.apf.common.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class APFConstants
{

	private static final Logger LOGGER = Logger.getLogger(APFConstants.class.getName());
	public static final String MODULE_NAME="APPLICATION";
	public static final String CUSTOM_MODULE_NAME="CUSTOM_APPLICATION";
	public static final String APF_MODULE_SAML_SSO = "SAML_SSO";
	public static final String APF_MODULE_PASSWORD_SYNC = "PASSWORD_SYNC";
	public static final String APF_MODULE_SCIM = "SCIM";
	public static final String APF_MODULE_OAUTH_SSO = "OAUTH_SSO";
	public static final String APF_MODULE_NAME = "MODULE_NAME";
	public static final String IS_NEW_APP = "IS_NEW_APP";
	public static final String APF_DOMAIN_NAME = "DOMAIN_NAME";
	/**
	 * AUTH_IDENTIFIER_1 to _3 and SCIM_API_KEY also appear in
	 * APP_CONFIG_BLACK_LISTED_CLIENT_PARAMS below. The array reference is final, but any caller
	 * can still reassign its elements.
	 */
	public static final String[] APP_CONFIG_PARAMS = new String[] { "MODULES", "IS_CUSTOM_APP", "DOMAIN_NAME", "UNIQUE_ID", "ADDED_TIME", "SAML_IDENTIFIER_1", "SAML_IDENTIFIER_2", "AUTH_IDENTIFIER_1", "AUTH_IDENTIFIER_2", "AUTH_IDENTIFIER_3", "SCIM_API_KEY","ENTITY_ID","ACS_URL"};
	public static final String[] DIRECTORY_CONFIG_PARAMS = new String[] { "TENANT_ID", "APPLICATION_NAME", "APPLICATION_ID", "APPLICATION_OBJECT_ID", "APPLICATION_URI", "AZURE_AD_APP_STATUS", "AZURE_ENVIRONMENT", "APPLICATION_REPLY_URLS", "IS_EXO_SUPPORTED", "EDIT_DIRECTORY_DISABLED", "DELETE_DIRECTORY_DISABLED", "DIRECTORY_PROVIDER", "STATUS_MESSAGE", "STATUS_TYPE", "IS_FEDERATED_DOMAIN_MGMT_ALLOWED", "SOURCE_ANCHOR_ATTRIBUTE" };
	public static final String[] APP_CONFIG_BLACK_LISTED_CLIENT_PARAMS = new String[] { "PASSWORD", "SERVICE_ACC_EMAIL", "P12_KEY", "AUTH_TOKEN", "CLIENT_ID", "AUTH_IDENTIFIER_1", "AUTH_IDENTIFIER_2", "AUTH_IDENTIFIER_3", "SCIM_API_KEY" };
	public static final String ZOHO_DIRECTORY = "ZOHO_DIRECTORY";
	public static final String TITLE = "TITLE";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String IS_ENABLED = "IS_ENABLED";
	public static final String PRIORITY = "PRIORITY";
	public static final String ENABLE_DISP_TXT = "ENABLE_DISP_TXT";
	/**
	 * Section keys for defaultFormFieldSection are strings because they are JSON object keys: "0"
	 * is the application section, and "1", "2", "4" and "8" hold SSO, password sync, SCIM and
	 * OAuth.
	 */
	public static final String DEFAULT_SSO_FORM_SECTION = "1";
	public static final String DEFAULT_PASSWORD_SYNC_FORM_SECTION = "2";
	public static final String DEFAULT_APPLICATION_FORM_SECTION = "0";
	public static final String DEFAULT_SCIM_FORM_SECTION = "4";
	public static final String DEFAULT_OAUTH_FORM_SECTION = "8";
	/**
	 * Built once by the static block below. It is a single mutable JSONObject, so a change made by
	 * one caller is seen by every later reader.
	 */
	public static JSONObject defaultFormFieldSection = null;
	public static final String MAX_LIMIT_SSO_ATTRIBUTE = "MAX_LIMIT_SSO_ATTRIBUTE";
	public static final Long MAX_LIMIT_FOR_SSO_RESPONSE_ATTRIBUTE_VALUE = 500L;
	public static final String SSO_RESPONSE_ATTRIBUTE_VALUE_LIMIT_EXCEEDED_ERROR = "appfw.iamapps.sso.error.attribute_value_limit_exceeded";
	public static final String SSO_DEFAULT_SELECTED_ATTRIBUTE_NAME = "PRIMARY_EMAIL";
	static
	{
		try
		{
			// Each module section ("1", "2", "4", "8") carries TITLE, DESCRIPTION and
			// ENABLE_DISP_TXT strings, IS_ENABLED false, and a MODULE_NAME equal to the matching
			// APF_MODULE_* constant; for example, section "4" names SCIM. Section "0" holds only
			// IS_ENABLED true.
			defaultFormFieldSection = new JSONObject("{\"0\":{\"IS_ENABLED\":true," + "},\"1\":{\"TITLE\":\"appfw.applications.app_config.title.sso\",\"DESCRIPTION\":\"appfw.applications.app_config.title.sso_desc\",\"IS_ENABLED\":false," + "\"MODULE_NAME\":\"SAML_SSO\""
					+ ",\"ENABLE_DISP_TXT\":\"appfw.applications.app_config.enable.sso_text\"," + "}," + "\"8\":{\"TITLE\":\"appfw.applications.app_config.title.oauth\",\"DESCRIPTION\":\"appfw.applications.app_config.title.oauth_desc\",\"IS_ENABLED\":false," + "\"MODULE_NAME\":\"OAUTH_SSO\""
					+ ",\"ENABLE_DISP_TXT\":\"appfw.applications.app_config.enable.oauth_text\"," + "}," + "\"2\":{\"TITLE\":\"appfw.applications.app_config.title.pwdsync\",\"DESCRIPTION\":\"appfw.applications.app_config.title.sync_desc\",\"IS_ENABLED\":false,"
					+ "\"MODULE_NAME\":\"PASSWORD_SYNC\"" + ",\"ENABLE_DISP_TXT\":\"appfw.applications.app_config.enable.sync_text\"," + "}," + "\"4\":{\"TITLE\":\"appfw.applications.app_config.title.scim\",\"DESCRIPTION\":\"appfw.applications.app_config.title.scim_desc\",\"IS_ENABLED\":false,"
					+ "\"MODULE_NAME\":\"SCIM\"" + ",\"ENABLE_DISP_TXT\":\"appfw.applications.app_config.enable.scim_text\"," + "}," + "}");
		}
		catch (JSONException e)
		{
			// On a JSONException the error is only logged, so class loading still succeeds and
			// defaultFormFieldSection is left null.
			LOGGER.log(Level.SEVERE, "Error occurred while getting default form fields ", e);
		}
	}

	/**
	 * A raw, fixed-size list from Arrays.asList with "group" at index 0 and "user" at index 1; add
	 * or remove calls throw UnsupportedOperationException.
	 */
	public static final List ENTITY_PRIORITY = Arrays.asList("group", "user");

	public static class AppUser
	{
		public static final String LOGIN_ID = "LOGIN_ID";
		public static final String USERNAME = "USERNAME";
		public static final String USER_DISPLAY_NAME = "USER_DISPLAY_NAME";
		public static final String ENTITY_ID = "ENTITY_ID";
		public static final String FIRST_NAME = "FIRST_NAME";
		public static final String LAST_NAME = "LAST_NAME";
		public static final String LOGON_NAME = "LOGON_NAME";

	}

	public static class MgmtObjectTypes
	{
		public static final String USER = "User";
		public static final String GROUP = "Group";
	}

	public static class MgmtActions
	{
		public static final String CREATION = "CREATION";
		public static final String MODIFICATION = "MODIFICATION";
		public static final String ACCESS_MANAGEMENT = "ACCESS_MANAGEMENT";
	}

	public static class ApplicationType
	{
		/**
		 * These type codes are boxed Longs, so compare them with equals: == on two Long objects
		 * compares references and agrees only for values the JVM caches (at least -128 to 127).
		 */
		public static final Long DIRECTORY = 1L;
		public static final Long APPLICATION = 2L;
	}

	/**
	 * Each constant wraps one fixed string, which getMessage returns unchanged.
	 */
	public enum AppUserStaticResponse
	{
		CREATION_SUCCESS("apf.application.provisioning.creation_success"),
		CREATION_FAILURE("apf.application.provisioning.creation_failure"),

		UPDATION_SUCCESS("apf.application.provisioning.updation_success"),
		UPDATION_FAILURE("apf.application.provisioning.updated_failure"),

		DELETION_SUCCESS("apf.application.provisioning.deletion_success"),
		DELETION_FAILURE("apf.application.provisioning.deletion_failure"),
		PROCESS_SUCCESS("apf.application.provisioning.process_success"),
		PROCESS_FAILURE("apf.application.provisioning.creation_process_failure");

		private String message;

		private AppUserStaticResponse(String message)
		{
			this.message = message;
		}

		public String getMessage()
		{
			return this.message;
		}
	}

	/**
	 * Outcome codes 1 to 5. Codes 2 to 4 match RequestResponseStatus below, but 1 is PENDING here
	 * and RUNNING there, and 5 (ERROR) exists only here.
	 */
	public static class AppUserResponseStatus
	{
		public static final Long PENDING = 1L;
		public static final Long SUCCESS = 2L;
		public static final Long PARTIAL_SUCCESS = 3L;
		public static final Long FAILURE = 4L;
		public static final Long ERROR = 5L;
	}

	public static class PROVISIONING_PROPS
	{
		/**
		 * Same string as MgmtActions.ACCESS_MANAGEMENT.
		 */
		public static final String ACCESS_MANAGEMENT_CAPABILITY = "ACCESS_MANAGEMENT";
		public static final Long IS_PROVISION_CAPABILTIY_ENABLED = 1L;
	}

	public enum APFApplicationStatus
	{
		ENABLED("ENABLED", 1),
		DISABLED("DISABLED", 0);

		private final String statusName;
		private final int statusValue;
		/**
		 * Filled by the static block below rather than in the constructor, because enum constants
		 * are built before the enum's other static fields are initialised, so LOOKUP would still
		 * be null inside the constructor.
		 */
		private static final Map<String, APFApplicationStatus> LOOKUP = new HashMap<String, APFConstants.APFApplicationStatus>();
		static
		{
			for (APFApplicationStatus statusValue : values())
			{
				LOOKUP.put(statusValue.getStatusName(), statusValue);
			}
		}

		private APFApplicationStatus(String statusName, int statusValue)
		{
			this.statusName = statusName;
			this.statusValue = statusValue;
		}

		/**
		 * Matches statusName exactly and case-sensitively: "ENABLED" returns ENABLED (statusValue
		 * 1), while "enabled", an unknown name or null finds no entry and throws a plain
		 * Exception.
		 */
		public static APFApplicationStatus getStatus(String statusName) throws Exception
		{

			APFApplicationStatus currentStatus = LOOKUP.get(statusName);
			if (currentStatus == null)
			{
				throw new Exception("No Status found");
			}
			return currentStatus;
		}

		public String getStatusName()
		{
			return statusName;
		}

		public int getStatusValue()
		{
			return statusValue;
		}

	}

	public static final class RequestResponseStatus
	{
		public static final Long RUNNING = 1L;
		public static final Long SUCCESS = 2L;
		public static final Long PARTIAL_SUCCESS = 3L;
		public static final Long FAILURE = 4L;

	}
}
