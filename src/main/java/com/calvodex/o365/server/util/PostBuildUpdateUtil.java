package com.calvodex.o365.server.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handlers of the changes that a build update brings to data kept from earlier builds.
 */
public class PostBuildUpdateUtil {

	/**
	 * Audit and alert rows name their caller by CALLER (user principal name) and, from the time
	 * the sequence ids were brought in, also by CALLER_SEQ_ID (USER_SEQ_ID of O365Users). That
	 * time is kept in the product parameter SEQ_ID_CRITERIA_START_TIME (milliseconds).
	 */
	public static class ManageCriteriaChangeHandler {

		public static final String SEQ_ID_START_TIME_PARAM = "SEQ_ID_CRITERIA_START_TIME";

		/** Same default window start as the report's time period: midnight UTC 30 days back. */
		private static final long DAY = 24L * 60L * 60L * 1000L;

		/**
		 * True when every row the report's time period (DB_TIME_PERIOD component) can reach has
		 * CALLER_SEQ_ID, so callers can be compared by sequence id; false otherwise, and when no
		 * time period or no start time of the sequence ids is known.
		 */
		public static Boolean useSequenceIdCriteria(JSONArray uiComponents) {
			String startParam = com.calvodex.ads.fw.common.util.CommonUtil.getProductParamValue(SEQ_ID_START_TIME_PARAM, null);
			// Without a readable start time no row can be shown to have CALLER_SEQ_ID, so callers
			// are compared by name.
			if (uiComponents == null || startParam == null || startParam.trim().isEmpty()) {
				return false;
			}
			long seqIdStartTime;
			try {
				seqIdStartTime = Long.parseLong(startParam.trim());
			} catch (NumberFormatException e) {
				return false;
			}
			for (int i = 0; i < uiComponents.length(); i++) {
				JSONObject uiComponent = uiComponents.optJSONObject(i);
				// Only the first DB_TIME_PERIOD component is looked at; the components after it
				// are not.
				if (uiComponent != null && "DB_TIME_PERIOD".equalsIgnoreCase(uiComponent.optString("COMPONENT_NAME", null))) {
					// With no START_TIME the window starts at midnight UTC 30 days back: now / DAY
					// * DAY drops the part of the current day, e.g. 216,000,000 ms (2.5 days)
					// becomes 172,800,000, then 30 * DAY is taken off.
					long startTime = uiComponent.optLong("START_TIME", System.currentTimeMillis() / DAY * DAY - 30L * DAY);
					return startTime >= seqIdStartTime;
				}
			}
			return false;
		}
	}

	/**
	 * Profiles that collected through the retired Search-AdminAuditLog cmdlet are marked deprecated
	 * (DEPRECATION_STATUS other than 0 in O365ProfileDetails) by the build update; the scheduled
	 * runs skip them, and so does custom profile generation.
	 */
	public static class SearchAdminAuditDeprecationHandler {

		private static final SearchAdminAuditDeprecationHandler INSTANCE = new SearchAdminAuditDeprecationHandler();

		public static SearchAdminAuditDeprecationHandler getInstance() {
			return INSTANCE;
		}

		/** False when the profile of the run (PROFILE_ID) is deprecated; true otherwise. */
		public boolean allowCustomProfileGeneration(JSONObject auditProps) throws Exception {
			com.adventnet.persistence.DataObject profiles = com.adventnet.persistence.DataAccess.get("O365ProfileDetails",
					new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("O365ProfileDetails", "PROFILE_ID"), auditProps.getLong("PROFILE_ID"), com.adventnet.ds.query.QueryConstants.EQUAL));
			// A profile with no row in O365ProfileDetails is not deprecated.
			if (profiles.isEmpty()) {
				return true;
			}
			Object status = profiles.getFirstRow("O365ProfileDetails").get("DEPRECATION_STATUS");
			// A status that is not a whole number throws NumberFormatException to the caller.
			return status == null || Integer.parseInt(status.toString()) == 0;
		}
	}

	/**
	 * The base tables of the daily reports (collected day by day through date_value) got a new
	 * primary key in a build update. Before the first collection after it, the rows an account
	 * kept in such a table under the old key are removed, so the days collected again are stored
	 * under the new key only. Done once per account and base table; the time it was done is kept
	 * in the account's parameter DAILY_REPORTS_PK_CHANGED_<BASE TABLE>.
	 */
	/**
	 * The legacy per-user MFA settings (MFA_SETTINGS template) move to the authentication methods;
	 * a layout built for a value map saved under that template names the value map, so that its
	 * saved values are migrated when the task is run again.
	 */
	public static class LegacyMfaMigrationHandler {

		/**
		 * Layouts of any other template, or with no value map or layout, are left unchanged.
		 */
		public static void updateTaskDetails(Long valueMapId, JSONObject layoutDetails) {
			if (valueMapId != null && layoutDetails != null && "MFA_SETTINGS".equals(layoutDetails.optString("TEMPLATE_NAME", null))) {
				layoutDetails.put("LEGACY_MFA_VALUE_MAP_ID", valueMapId);
			}
		}

		public static final String ANNOUNCEMENT_MAIL_SENT_PARAM = "LEGACY_MFA_ANNOUNCEMENT_MAIL_SENT";

		/**
		 * Tells the administrator once (admin mail id of the notification settings) that the saved
		 * values of the MFA_SETTINGS template (value maps other than its default one) use the legacy
		 * per-user MFA settings, which move to the authentication methods and are migrated when
		 * their task is run again. Nothing is sent while no such values are saved; the product
		 * parameter LEGACY_MFA_ANNOUNCEMENT_MAIL_SENT records that the mail went out.
		 */
		public static void sendAnnouncementMail() {
			// Once the parameter reads true the mail is never sent again.
			if (Boolean.parseBoolean(com.calvodex.o365.server.admin.ProductHandler.getParam(ANNOUNCEMENT_MAIL_SENT_PARAM, null, null))) {
				return;
			}
			try {
				com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("ADSTemplateValueMap"));
				query.addJoin(new com.adventnet.ds.query.Join("ADSTemplateValueMap", "ADSUITemplates", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
				query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("ADSTemplateValueMap", "*"));
				// IS_DEFAULT NOT_EQUAL true leaves out the template's default value map, so only
				// values a user saved are counted.
				query.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ADSUITemplates", "TEMPLATE_NAME"), "MFA_SETTINGS", com.adventnet.ds.query.QueryConstants.EQUAL)
						.and(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ADSTemplateValueMap", "IS_DEFAULT"), true, com.adventnet.ds.query.QueryConstants.NOT_EQUAL)));
				com.adventnet.persistence.DataObject valueMaps = com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().get(query);
				int count = valueMaps.size("ADSTemplateValueMap");
				if (count <= 0) {
					return;
				}
				String adminMailId = com.calvodex.ads.fw.notificationsettings.NotificationSettingsHandler.getMailIdForNotification("LegacyMfaMigrationNotification", true);
				if (adminMailId == null || adminMailId.trim().isEmpty()) {
					com.calvodex.o365.server.common.CommonConstants.logger.log(java.util.logging.Level.INFO, "LegacyMfaMigrationHandler:: no admin mail id for the legacy MFA announcement");
					// The parameter is not set here, so the mail is tried again on the next call.
					return;
				}
				JSONObject mailProps = new JSONObject();
				mailProps.put("TO_ADDRESSES", adminMailId);
				mailProps.put("SUBJECT", "Legacy per-user MFA settings are moving to authentication methods");
				mailProps.put("MESSAGE", "Microsoft is retiring the legacy per-user MFA settings. " + count
						+ " saved task value set(s) of the MFA settings template use them. They are migrated to the authentication methods when their task or automation is run again; review them before then.");
				com.calvodex.ads.fw.mail.MailAction.sendMail(mailProps);
				// Set only after sendMail returns; a failed send leaves it unset so the next call
				// tries again.
				com.calvodex.o365.server.admin.ProductHandler.setParam(ANNOUNCEMENT_MAIL_SENT_PARAM, null, null, "true");
				com.calvodex.o365.server.common.CommonConstants.logger.log(java.util.logging.Level.INFO, "LegacyMfaMigrationHandler:: announcement mail sent");
			} catch (Exception e) {
				com.calvodex.o365.server.common.CommonConstants.logger.log(java.util.logging.Level.INFO, "LegacyMfaMigrationHandler:: unable to send the announcement mail", e);
			}
		}
	}

	public static class DailyReportsPKChangeHandler {

		public static final String PARAM_PREFIX = "DAILY_REPORTS_PK_CHANGED_";

		/**
		 * Does nothing without a base table or account. The parameter is written only after the
		 * delete returns, so a failed delete is tried again before the next collection; once it is
		 * set, later collections keep every row.
		 */
		public static void preCollectionProcess(String title, Long reportId, Long accountId, Long millis, String baseTableName) {
			if (baseTableName == null || baseTableName.trim().isEmpty() || accountId == null) {
				return;
			}
			// The table name is trimmed and upper-cased, so names differing only in case or spaces
			// share one parameter.
			String paramName = PARAM_PREFIX + baseTableName.trim().toUpperCase();
			try {
				if (com.calvodex.o365.server.admin.ProductHandler.getParam(paramName, accountId, null) != null) {
					return;
				}
				com.adventnet.ds.query.Criteria criteria = new com.adventnet.ds.query.Criteria(
						com.adventnet.ds.query.Column.getColumn(baseTableName, "O365_ACCOUNT_ID"), accountId, 0);
				int deleted = com.calvodex.ads.fw.common.util.CommonUtil.getPersistence().delete(criteria);
				// millis is stored as the time the old rows were removed.
				com.calvodex.o365.server.admin.ProductHandler.setParam(paramName, accountId, null, String.valueOf(millis));
				com.calvodex.o365.server.common.CommonConstants.logger.log(java.util.logging.Level.INFO,
						"DailyReportsPKChangeHandler:: " + deleted + " rows under the old key removed from " + baseTableName
						+ " for report " + title + " (" + reportId + "), account " + accountId);
			} catch (Exception e) {
				com.calvodex.o365.server.common.CommonConstants.logger.log(java.util.logging.Level.INFO,
						"DailyReportsPKChangeHandler:: unable to prepare " + baseTableName + " of report " + title + " (" + reportId + ") for account " + accountId, e);
			}
		}
	}
}
