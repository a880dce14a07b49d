/*
 * Sends alert mails about the mails matched by one run of a content-search report profile and,
 * when asked, exports those mails as a file. notifyAdmin counts new, moved and deleted mails for
 * one generation of the profile. It reads them from the latest search index or from
 * O365ReportProfileResultMap, depending on ProductHandler.isESEnabled, and fills the counts into
 * each configured notification template. When event details are included, it passes the prepared
 * mails to exportAndNotifyAdmin instead of sending them; that method configures the export and
 * writes an audit entry. getExportQuery builds the row query for that export and onStart streams
 * its rows to the exporter, both with the same search-index or database split.
 */
package com.calvodex.o365.server.security.content;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplate;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESIndexSplittingHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.export.JRDesignUtil;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.o365.server.profiles.export.ProfileExportHandler;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.query.db.DBQueryBuilder;
import com.calvodex.o365.server.rules.Operator;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends ProfileExportHandler, whose reportQuery and rb fields onStart reads and assigns.
 */
public class EmailNotificationHandler extends ProfileExportHandler
{
	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Does nothing unless EMAIL_ALERT is set. The locale of the profile creator (CREATED_BY)
	 * selects the resource bundle that the export uses later. When GENERATION_TYPE is 1 and the
	 * generation matched no mails, the method returns early and sends nothing. On the database
	 * path only the grouped count query runs inside a try block; every other failure propagates to
	 * the caller.
	 */
	public void notifyAdmin(Long reportProfileId, Long lastModified, JSONObject profileDetails) throws Exception
	{
		if (profileDetails.optBoolean("EMAIL_ALERT"))
		{
			Long userId = profileDetails.getLong("CREATED_BY");
			ADSResourceBundle rb = I18N.getInstance().getBundle(I18NUtil.getLocale(I18NUtil.getLocaleId(userId)));
			boolean includeDetails = profileDetails.optBoolean("INCLUDE_EVENT_DETAILS");
			// Maps each placeholder to the summary key whose count replaces it.
			// %POLLING_SUMMARY_TABLE% maps to itself only so that it appears among the keys; it is
			// handled separately and replaced by a whole HTML table.
			HashMap<String, String> macros = new HashMap<>();
			macros.put("%POLLING_SUMMARY_TABLE%", "%POLLING_SUMMARY_TABLE%");
			macros.put("%NEW_MAIL_COUNT%", "new");
			macros.put("%MOVED_MAIL_COUNT%", "moved");
			macros.put("%DELETED_MAIL_COUNT%", "deleted");
			// Holds counts keyed by event name, for example {"new": 3, "moved": 1}; any key
			// missing here is rendered as 0.
			JSONObject summary = new JSONObject();

			// Chooses between counting in the search index and counting in the database; both
			// paths fill summary with counts keyed by event.
			if (ProductHandler.isESEnabled)
			{
				ReportQuery query = QueryUtil.getReportQuery(true);
				// The newest O365OutlookMails index, lowercased, is the base table for every count
				// on this path.
				String table = ESIndexSplittingHandler.getLatestIndex("O365OutlookMails").toLowerCase();

				List<DBColumn> columns = new ArrayList<>();
				columns.add(new DBColumn(table, "MAIL_ACTIONS"));
				query.setBaseTable(table, "HASH_ID");
				query.addSelectColumns(columns);

				DBColumn countCol = new DBColumn(table, "_id");
				countCol.setAggFunction(Operator.COUNT);
				countCol.setColumnAlias("COUNT");
				query.addSelectColumn(countCol);

				Criteria c = new Criteria(Column.getColumn(table, "REPORT_PROFILE_ID"), reportProfileId, 0);

				// In the search index the generation flag is the profile id and lastModified
				// joined by an underscore, so profile 42 modified at 1700 gives "42_1700". The
				// database path compares lastModified alone.
				c = c.and(new Criteria(Column.getColumn(table, "LAST_UPDATED_TIME_FLAG"), reportProfileId + "_" + lastModified, 0));

				// Profiles whose base version is below 2 are also limited by
				// LAST_MODIFIED_DATE_TIME against the START_TIME of the last executed generation.
				// When there is no such generation, this extra condition is skipped.
				if (profileDetails.getLong("BASE_REPORT_PROFILE_VERSION") < 2)
				{
					JSONObject lastExecutedProfileDetails = ProfileHandler.getLastExecutedProfileGenerationDetails(reportProfileId);
					if (lastExecutedProfileDetails != null)
					{
						c = c.and(new Criteria(Column.getColumn(table, "LAST_MODIFIED_DATE_TIME"), lastExecutedProfileDetails.get("START_TIME"), 5));
					}
				}

				// For GENERATION_TYPE 1 an empty result stops the whole notification, so neither
				// mails nor an export are produced.
				if (profileDetails.get("GENERATION_TYPE").equals(1))
				{
					query.setCriteria(c);
					if (query.getResultSize() == 0)
					{
						return;
					}
				}

				// NOTIFY_EVENTS is JSON array text such as ["new","deleted"].
				if (profileDetails.has("NOTIFY_EVENTS"))
				{
					JSONArray events = new JSONArray(profileDetails.optString("NOTIFY_EVENTS", null));

					for (int i = 0; i < events.length(); i++)
					{
						Criteria eventCrit = null;
						// MAIL_ACTIONS holds "<profile id>_<action>", action being 0 = new, 1 = moved, 2 = deleted
						Criteria event = new Criteria(Column.getColumn(table, "MAIL_ACTIONS"), reportProfileId + "_" + ((events.optString(i, null).equalsIgnoreCase("new") ? 0 : events.optString(i, null).equalsIgnoreCase("moved") ? 1 : 2)), 0);
						// Each pass sets a fresh criteria made of the generation filter plus one
						// event, so each count is independent and is stored under the event name
						// as given. For profile 42, "moved" matches "42_1", and any name other
						// than new or moved matches "42_2".
						eventCrit = DBUtil.andCriteria(c, event);
						query.setCriteria(eventCrit);
						summary.put(events.optString(i, null), query.getResultSize());
					}
				}
			}
			else
			{
				// Without the search index, counts come from O365ReportProfileResultMap grouped by
				// REMOVED: one row per REMOVED value, with its count aliased as COUNT.
				SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfileResultMap"));
				List<Column> columns = new ArrayList<>();
				columns.add(Column.getColumn("O365ReportProfileResultMap", "REMOVED"));
				sq.addSelectColumns(columns);

				Column countCol = Column.getColumn(null, "*").count();
				countCol.setColumnAlias("COUNT");
				sq.addSelectColumn(countCol);

				GroupByClause gr = new GroupByClause(columns);
				sq.setGroupByClause(gr);

				Criteria c = new Criteria(Column.getColumn("O365ReportProfileResultMap", "REPORT_PROFILE_ID"), reportProfileId, 0);
				c = c.and(new Criteria(Column.getColumn("O365ReportProfileResultMap", "LAST_UPDATED_TIME_FLAG"), lastModified, 0));

				// The join to O365OutlookMails is needed only here, because the START_TIME
				// condition reads LAST_MODIFIED_DATE_TIME from that table.
				if (profileDetails.getLong("BASE_REPORT_PROFILE_VERSION") < 2)
				{
					sq.addJoin(new Join("O365ReportProfileResultMap", "O365OutlookMails", new String[]{"HASH_ID"}, new String[]{"HASH_ID"}, 1));

					JSONObject lastExecutedProfileDetails = ProfileHandler.getLastExecutedProfileGenerationDetails(reportProfileId);
					if (lastExecutedProfileDetails != null)
					{
						c = c.and(new Criteria(Column.getColumn("O365OutlookMails", "LAST_MODIFIED_DATE_TIME"), lastExecutedProfileDetails.get("START_TIME"), 5));
					}
				}

				// Same early exit as on the search-index path, counted here with
				// DBUtil.getUnmodifiedQueryCount.
				if (profileDetails.get("GENERATION_TYPE").equals(1))
				{
					sq.setCriteria(c);
					if (DBUtil.getUnmodifiedQueryCount(sq) == 0)
					{
						return;
					}
				}

				if (profileDetails.has("NOTIFY_EVENTS"))
				{
					JSONArray events = new JSONArray(profileDetails.optString("NOTIFY_EVENTS", null));
					Criteria eventCrit = null;
					for (int i = 0; i < events.length(); i++)
					{
						Criteria event = new Criteria(Column.getColumn("O365ReportProfileResultMap", "REMOVED"), events.get(i), 0);
						eventCrit = DBUtil.andCriteria(eventCrit, event);
					}

					DBUtil.andCriteria(c, eventCrit);
				}

				sq.setCriteria(c);
				Connection connection = null;
				DataSet ds = null;
				// The finally block releases the connection and data set. A failing query is
				// logged and leaves summary empty, so every count in the mail shows 0.
				try
				{
					RelationalAPI relationalAPI = RelationalAPI.getInstance();
					connection = relationalAPI.getConnection();
					ds = relationalAPI.executeQuery(sq, connection);
					while (ds.next())
					{
						// Each REMOVED value becomes a summary key. Only the values new, moved and
						// deleted match a macro; other keys are ignored when the message is built.
						summary.put((String) ds.getValue("REMOVED"), ds.getValue("COUNT"));
					}
				}
				catch (Exception e)
				{
					logger.log(Level.SEVERE, "", e);
				}
				finally
				{
					DBUtil.safeClose(connection, ds);
				}
			}

			Set<String> keys = macros.keySet();

			// Shared cell style for the rows of the summary table.
			String tdStart = "<td style=\"border:0px 1px solid black;border-collapse:collapse;padding:15px;text-align:left;border-spacing:0px;\">";
			HashMap<String, Object> macroValueMap = new HashMap<>();
			macroValueMap.put("report_name", profileDetails.optString("REPORT_PROFILE_NAME", null));
			macroValueMap.put("search_profile_name", profileDetails.optString("REPORT_PROFILE_NAME", null));

			// One mail is prepared for each configured SEARCH template of this profile and
			// creator. With no templates nothing is sent, and if details are included the export
			// receives an empty mail list.
			List<NotificationTemplate> notificationTemplates = NotificationTemplateHandler.getConfiguredTemplates("SEARCH", reportProfileId, userId);

			JSONArray mailProperties = new JSONArray();

			for (int mailCount = 0; mailCount < notificationTemplates.size(); mailCount++)
			{
				NotificationTemplate template = notificationTemplates.get(mailCount);
				// getMailProperties fills template macros from macroValueMap; the MESSAGE it
				// returns is then searched for the count placeholders below.
				JSONObject mailProps = NotificationTemplateHandler.getMailProperties(template, userId, macroValueMap);

				String alertMsg = mailProps.optString("MESSAGE", null);

				for (String key : keys)
				{
					// The summary table always lists all three mail types, using 0 for any type
					// absent from summary.
					if (key.equalsIgnoreCase("%POLLING_SUMMARY_TABLE%"))
					{
						String completedetails = "";
						completedetails += "<tr>" + tdStart + "New Mails " + "</td>" + tdStart + summary.optString("new", "0") + "</td></tr>";
						completedetails += "<tr>" + tdStart + "Moved Mails " + "</td>" + tdStart + summary.optString("moved", "0") + "</td></tr>";
						completedetails += "<tr>" + tdStart + "Deleted Mails " + "</td>" + tdStart + summary.optString("deleted", "0") + "</td></tr>";
						completedetails = "<table style=\"width:100%;border:0px 1px solid black;border-collapse:collapse;padding:15px;text-align:left;border-spacing:0px;\" border=\"1\" border=\"1\"><tr><th style=\"border:0px 1px solid black;border-collapse:collapse;padding:15px;text-align:left;border-spacing:0px;color:white;font-weight:400;background-color:#424f56;border-bottom:0 solid #fff;\">Mail Type </th><th style=\"border: 0px 1px solid black;border-collapse:collapse;padding:15px;text-align:left;border-spacing:0px;color:white;font-weight:400;background-color:#424f56;border-bottom:0 solid #fff;\">Count</th></tr>" + completedetails + "</table>";

						alertMsg = alertMsg.replace("%POLLING_SUMMARY_TABLE%", completedetails);
					}
					else
					{
						// Replaces a count placeholder, for example %MOVED_MAIL_COUNT% with
						// summary["moved"], or with 0 when that key is absent.
						alertMsg = alertMsg.replace(key, summary.optString(macros.get(key), "0"));
					}
				}

				alertMsg = alertMsg.replace("%REPORT_PROFILE_NAME%", profileDetails.optString("REPORT_PROFILE_NAME", null));
				// GENERATED_TIME falls back to the current time in Date.toString form.
				alertMsg = alertMsg.replace("%GENERATED_TIME%", profileDetails.optString("GENERATED_TIME", String.valueOf(new Date(System.currentTimeMillis()))));
				mailProps.put("MESSAGE", alertMsg);
				mailProps.put("DECODE_IMAGE_NAME", true);
				mailProperties.put(mailProps);

				// Without event details each mail is sent immediately. With them, the mail
				// properties are only collected and later handed to the export as its mail
				// settings.
				if (!includeDetails)
				{
					MailAction.sendMail(mailProps);
				}
			}

			if (includeDetails)
			{
				profileDetails.put("MAIL_PROPERTIES", mailProperties);
				exportAndNotifyAdmin(reportProfileId, lastModified, profileDetails, rb);
			}
		}
	}

	/**
	 * Exports the generation's mails to a file whose mail settings come from
	 * profileDetails.MAIL_PROPERTIES, then records a SEND_MAIL audit entry. Every exception is
	 * caught and logged. Because the audit update is the last step of the try block, a failure
	 * anywhere earlier leaves no audit entry.
	 */
	public void exportAndNotifyAdmin(Long reportProfileId, Long lastModified, JSONObject profileDetails, ADSResourceBundle rb)
	{
		try
		{
			String desc = "No Description";
			JSONObject reportProfile = new JSONObject();
			Long userId = profileDetails.getLong("CREATED_BY");

			// getExportQuery filters on the LAST_UPDATED_TIME_FLAG key of its auditData; the value
			// is stored here alongside the other profile keys.
			profileDetails.put("LAST_UPDATED_TIME_FLAG", lastModified);

			reportProfile.put("REPORT_PROFILE_ID", profileDetails.get("REPORT_PROFILE_ID"));
			reportProfile.put("O365_SERVICE", profileDetails.get("O365_SERVICE"));
			// getProfileDetails is expected to fill reportProfile with the stored profile. The
			// name read from it overwrites the one passed in, and get throws when the name is
			// absent, which aborts the export.
			ProfileHandler.getProfileDetails(reportProfile);

			profileDetails.put("REPORT_PROFILE_NAME", reportProfile.get("REPORT_PROFILE_NAME"));

			if (reportProfile.has("DESCRIPTION"))
			{
				profileDetails.put("DESCRIPTION", reportProfile.optString("DESCRIPTION"));
			}

			// Runs after the stored description is copied and before DESCRIPTION, FILE_FORMAT and
			// the other export keys are read below.
			getCustomExportSettings(profileDetails);
			if (profileDetails.has("DESCRIPTION"))
			{
				desc = profileDetails.optString("DESCRIPTION", null);
			}
			String fileFormat = profileDetails.optString("FILE_FORMAT");
			String generationTime = TimeZoneHandler.getCurrentTime(userId);
			String fileName = profileDetails.optString("REPORT_PROFILE_NAME", "REPORT_PROFILE") + "_" + System.currentTimeMillis();
			String logoPath = null;

			// The profile name is looked up in the resource bundle as a key for the export title,
			// with "test" used when the name is missing.
			ReportExporter.ExportConfig exportConfig = new ReportExporter.ExportConfig(rb.getString(profileDetails.optString("REPORT_PROFILE_NAME", "test")), userId, profileDetails.getLong("O365_ACCOUNT_ID"), false);
			exportConfig.setFilePath(ReportExporter.ExportConfig.DEFAULT_FILE_STORAGE_LOCATION, fileName);
			exportConfig.setResourceBundle(rb);
			// The description is also used as a resource key; "No Description" is the key used
			// when none is set.
			exportConfig.addHeaderProperty(rb.getString("o365.common.text.description"), profileDetails.has("DESCRIPTION") ? rb.getString(profileDetails.optString("DESCRIPTION", null)) : rb.getString(desc))
					.addHeaderProperty(rb.getString("o365.common.text.generation_time"), generationTime)
					.setExportType(fileFormat)
					.setUserId(userId)
					.setChartSVG(profileDetails.optString("SVG", null));

			exportConfig.print = profileDetails.optBoolean("IS_PRINT");

			// Print exports mark their export job as hidden.
			if (exportConfig.print)
			{
				exportConfig.exportJob.setIsHidden(true);
			}

			if (profileDetails.has("LOGO_PATH"))
			{
				logoPath = profileDetails.optString("LOGO_PATH", null);
			}
			else
			{
				logoPath = JRDesignUtil.getLogoPath(userId);
			}

			// A logo from LOGO_PATH, or the user's default logo, is applied only when one exists.
			// ALL_HEADER defaults to true, which means the logo is not excluded from any header.
			if (logoPath != null)
			{
				exportConfig.setLogoPath(logoPath)
						.setExcludeLogoInAllHeaders(!profileDetails.optBoolean("ALL_HEADER", true));
			}

			// The audit record names the profile as target, the creator as technician and the
			// tenant from the accounts cache. An O365_ACCOUNT_NAME in profileDetails later
			// overrides the tenant.
			JSONObject activity = new JSONObject();
			activity.put("TARGET", profileDetails.optString("REPORT_PROFILE_NAME", null));
			String tenantName = Office365Handler.getAccountsCache(profileDetails.getLong("O365_ACCOUNT_ID")).optString("O365_ACCOUNT", null);
			activity.put("TECHNICIAN_NAME", UserHandler.getUserCache(profileDetails.getLong("CREATED_BY")));
			activity.put("O365_ACCOUNT_NAME", tenantName);
			activity.put("CATEGORY_ID", HDTAuditHandler.MAIL_CONTENT);

			// getJSONArray throws when MAIL_PROPERTIES is missing, so the caller must have put it
			// first, as notifyAdmin does.
			exportConfig.setMailSettings(profileDetails.getJSONArray("MAIL_PROPERTIES"));

			exportAsFile(profileDetails, exportConfig);

			// The SEND_MAIL entry with success status is recorded only after exportAsFile returns
			// normally.
			activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.SEND_MAIL);
			if (profileDetails.has("O365_ACCOUNT_NAME"))
			{
				activity.put("O365_ACCOUNT_NAME", profileDetails.optString("O365_ACCOUNT_NAME", null));
			}
			activity.put("STATUS", "o365.delegation.hdt_audit.success");
			HDTAuditHandler.updateHDDAudit(activity, false);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "", e);
		}
	}

	/**
	 * Builds the query for one generation's mail rows, together with the export column metadata.
	 * It stores that metadata in auditData as EXPORT_COLUMNS and SELECT_COLUMNS and sets
	 * QUERY_OVERWRITTEN. Any exception, including a selected column with no matching
	 * O365ProfileColumnDetails row, is logged at INFO level and null is returned.
	 */
	@Override
	public ReportQuery getExportQuery(JSONObject auditData, ADSResourceBundle rb)
	{
		try
		{
			ReportQuery reportQuery = QueryUtil.getReportQuery();

			List<String> tables = new ArrayList<>();
			tables.add("O365ProfileVsColumns");
			tables.add("O365ProfileColumnDetails");
			// Column metadata is loaded once for the profile's PROFILE_ID and searched for each
			// column below.
			DataObject dObj = CommonUtil.getPersistenceLite().get(tables, new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), auditData.getLong("PROFILE_ID"), 0));

			Criteria c;
			if (ProductHandler.isESEnabled)
			{
				Long reportProfileId = auditData.getLong("REPORT_PROFILE_ID");
				String table = ESIndexSplittingHandler.getLatestIndex("O365OutlookMails");
				reportQuery.setBaseTable(table, "HASH_ID");

				c = new Criteria(DBColumn.getColumn(table, "REPORT_PROFILE_ID"), auditData.get("REPORT_PROFILE_ID"), 0);
				// As in notifyAdmin, the search-index flag is the combined profile id and
				// timestamp text.
				c = c.and(new DBColumn(table, "LAST_UPDATED_TIME_FLAG"), auditData.get("REPORT_PROFILE_ID") + "_" + auditData.get("LAST_UPDATED_TIME_FLAG"), 0, false);

				if (auditData.getLong("BASE_REPORT_PROFILE_VERSION") < 2)
				{
					JSONObject lastExecutedProfileDetails = ProfileHandler.getLastExecutedProfileGenerationDetails(reportProfileId);
					if (lastExecutedProfileDetails != null)
					{
						c = c.and(new DBColumn(table, "LAST_MODIFIED_DATE_TIME"), lastExecutedProfileDetails.get("START_TIME"), 5);
					}
				}

				// Unlike the per-event counts in notifyAdmin, the events are OR-ed here, so the
				// export holds mails that match any listed event.
				if (auditData.has("NOTIFY_EVENTS"))
				{
					JSONArray events = new JSONArray(auditData.optString("NOTIFY_EVENTS", null));
					Criteria eventCrit = null;
					for (int i = 0; i < events.length(); i++)
					{
						Criteria criteria = new Criteria(DBColumn.getColumn(table, "MAIL_ACTIONS"), reportProfileId + "_" + (events.optString(i, null).equalsIgnoreCase("new") ? 0 : events.optString(i, null).equalsIgnoreCase("moved") ? 1 : 2), 0);
						eventCrit = DBUtil.orCriteria(criteria, eventCrit);
					}

					c = c.and(eventCrit);
				}
			}
			else
			{
				// On the database path the result map is the base table, joined to
				// O365OutlookMails for the mail columns.
				reportQuery.setBaseTable("O365ReportProfileResultMap");
				reportQuery.addJoin(new Join("O365ReportProfileResultMap", "O365OutlookMails", new String[]{"HASH_ID"}, new String[]{"HASH_ID"}, 1));

				c = new Criteria(DBColumn.getColumn("O365ReportProfileResultMap", "REPORT_PROFILE_ID"), auditData.get("REPORT_PROFILE_ID"), 0);
				c = c.and(new DBColumn("O365ReportProfileResultMap", "LAST_UPDATED_TIME_FLAG"), auditData.get("LAST_UPDATED_TIME_FLAG"), 0, false);

				if (auditData.getLong("BASE_REPORT_PROFILE_VERSION") < 2)
				{
					JSONObject lastExecutedProfileDetails = ProfileHandler.getLastExecutedProfileGenerationDetails((Long)auditData.get("REPORT_PROFILE_ID"));
					if (lastExecutedProfileDetails != null)
					{
						c = c.and(new DBColumn("O365OutlookMails", "LAST_MODIFIED_DATE_TIME"), lastExecutedProfileDetails.get("START_TIME"), 5);
					}
				}

				// Events are applied through a sub-query. It selects the HASH_IDs in
				// O365ReportProfileResultMap whose REMOVED equals any listed event, and these are
				// compared with the base table's HASH_ID.
				if (auditData.has("NOTIFY_EVENTS"))
				{
					SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ReportProfileResultMap"));
					subQuery.addSelectColumn(new DBColumn("O365ReportProfileResultMap", "HASH_ID"));
					JSONArray events = new JSONArray(auditData.optString("NOTIFY_EVENTS", null));
					Criteria eventsCriteria = null;

					for (int i = 0; i < events.length(); i++)
					{
						eventsCriteria = DBUtil.orCriteria(eventsCriteria, new Criteria(DBColumn.getColumn("O365ReportProfileResultMap", "REMOVED"), events.get(i), 0));
					}

					subQuery.setCriteria(eventsCriteria);

					DerivedColumn dc = new DerivedColumn("HASH_ID", subQuery);
					c = c.and(new DBColumn(reportQuery.getBaseTable(), "HASH_ID"), dc, 8, false);
				}
			}

			reportQuery.setCriteria(c);

			// Each select column carries a table/column alias such as O365OutlookMails/SUBJECT.
			// onStart uses these aliases to read values and to recognise the REMOVED column.
			List<DBColumn> columns = new ArrayList<>();
			columns.add(new DBColumn("O365OutlookMails", "MAILBOX_UPN", "O365OutlookMails/MAILBOX_UPN"));
			columns.add(new DBColumn("O365OutlookMails", "CREATED_DATE_TIME", "O365OutlookMails/CREATED_DATE_TIME"));
			columns.add(new DBColumn("O365OutlookMails", "FROM", "O365OutlookMails/FROM"));
			columns.add(new DBColumn("O365OutlookMails", "TO_RECIPIENTS", "O365OutlookMails/TO_RECIPIENTS"));
			columns.add(new DBColumn("O365OutlookMails", "SUBJECT", "O365OutlookMails/SUBJECT"));
			columns.add(new DBColumn("O365OutlookMails", "IS_READ", "O365OutlookMails/IS_READ"));
			columns.add(new DBColumn("O365ReportProfileResultMap", "REMOVED", "O365ReportProfileResultMap/REMOVED"));

			// Rows are sorted by mailbox UPN in ascending order.
			DBColumn sortCol = new DBColumn("O365OutlookMails", "MAILBOX_UPN", "O365OutlookMails/MAILBOX_UPN");
			sortCol.setSortAsc(true);
			reportQuery.addSortColumn(sortCol);
			reportQuery.addSelectColumns(columns);

			ArrayList<Properties> columnList = new ArrayList<>();

			for (int i = 0; i < columns.size(); i++)
			{
				Column column = columns.get(i);
				Properties prop = new Properties();

				// The display name and type come from the profile's column-details row with the
				// same COLUMN_NAME. A missing row leaves columnRow null, and the method then ends
				// with null through the catch below.
				Row columnRow = dObj.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_NAME"), column.getColumnName(), 0));

				prop.put("TABLE_NAME", column.getTableAlias());
				prop.put("COLUMN_NAME", column.getColumnName());
				prop.put("COLUMN_ALIAS", column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumnName());
				prop.put("COLUMN_DISPLAY_NAME", rb.getString((String) columnRow.get("COLUMN_DISPLAY_NAME")));
				// COLUMN_TYPE is stored as the text of the Long type code.
				prop.put("COLUMN_TYPE", ((Long) columnRow.get("COLUMN_TYPE")).toString());

				columnList.add(prop);
			}
			auditData.put("EXPORT_COLUMNS", (Object) columnList);
			auditData.put("SELECT_COLUMNS", (Object) columns);
			auditData.put("QUERY_OVERWRITTEN", true);

			return reportQuery;
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Exception in export", e);
		}

		return null;
	}

	/**
	 * Streams the rows of the inherited reportQuery into the exporter taken from exportConfig,
	 * then calls onComplete. It also sets the inherited rb, which labels the mail action column.
	 */
	@Override
	public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception
	{
		// On the search index REMOVED is not read directly. MAIL_ACTIONS is added so that the
		// REMOVED export column can be derived from it below.
		if (ProductHandler.isESEnabled)
		{
			reportQuery.addSelectColumn(new DBColumn("O365OutlookMails", "MAIL_ACTIONS", "O365ReportProfileResultMap/MAIL_ACTIONS"));
		}
		ReportExporter reportExporter = exportConfig.getReportExporter();
		rb = exportConfig.getResourceBundle();
		List<ReportExporter.ExportColumn> exportColumns = exportConfig.exportColumns;
		DataHandler.DataCustomizer dataCustomizer = new DataHandler.DataCustomizer();

		// When the query builder is not a DBQueryBuilder, rows are fetched in pages of 1000 and
		// total is known in advance from getResultSize. Database queries run in a single pass.
		int total = 0, batch = 1000, exported = 0;
		boolean isDBQuery = reportQuery.getQueryBuilder() instanceof DBQueryBuilder;

		if (!isDBQuery)
		{
			total = reportQuery.getResultSize();
		}

		// For a total of 2500, pages start at rows 1, 1001 and 2001, and the loop ends once
		// exported reaches 2500. For a database query the condition stays true, and the break
		// below ends the loop after the first pass.
		while (total > exported || isDBQuery)
		{
			if (!isDBQuery)
			{
				reportQuery.setRange(exported + 1, batch);
				reportQuery.setPageOperation(Operator.NEXT);
			}

			// pageStart lets the loop detect a page that produced no rows.
			int pageStart = exported;
			QueryResult result = reportQuery.execute();

			while (result.next())
			{
				Object[] values = new Object[exportColumns.size()];

				for (int i = 0; i < exportColumns.size(); i++)
				{
					ReportExporter.ExportColumn exportColumn = exportColumns.get(i);
					// A MAIL_ACTIONS value containing _0 is labelled new, one containing _1 is
					// labelled moved, and any other value is labelled deleted. For example, "42_1"
					// gives the moved label.
					if (exportColumn.getSelectColumnName().equals("O365ReportProfileResultMap/REMOVED") && ProductHandler.isESEnabled)
					{
						String value = result.getAsString("MAIL_ACTIONS");
						values[i] = value.contains("_0") ? rb.getString("o365.content_search.mail.new_mail") : value.contains("_1") ? rb.getString("o365.content_search.mail.mail_moved") : rb.getString("o365.content_search.mail.mail_deleted");
					}
					else if (exportColumn.columnDataType >= ColumnDataType.DATETIME.getColumnDataType())
					{
						Object date = result.getAsDate(exportColumn.getSelectColumnName());
						values[i] = date == null ? "-" : exportConfig.getSdf().format(date);
					}
					else
					{
						// Other values are formatted by DataCustomizer according to their column
						// type.
						values[i] = dataCustomizer.getCustomizedData(result.getValue(exportColumn.getSelectColumnName()), ColumnDataType.getColumnDataType(exportColumn.columnDataType), null);
					}
				}

				reportExporter.onNext(values);

				exported++;
			}

			// Stops after the single database pass, or when a page adds no rows, so a result size
			// larger than the rows actually returned cannot loop forever.
			if (isDBQuery || exported == pageStart)
			{
				break;
			}
		}
		// onComplete runs only when the loop ends normally; an exception from the query or the
		// exporter propagates without it.
		reportExporter.onComplete();
	}

}
