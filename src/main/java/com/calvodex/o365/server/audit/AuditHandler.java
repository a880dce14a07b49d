/*
 * Runs scheduled and on-demand collection of Office 365 audit profiles for each tenant account,
 * and keeps each account's audit schedule configuration. executeSchedule finds the account for a
 * schedule and checks that Elasticsearch and any migration allow a run. It then queues either the
 * profiles listed in the ProfileGeneration.json file or the enabled default audit and alert
 * profiles, the latter through executeAuditProfile. Before any profile is queued, the user cache
 * must be fresh, and some profiles also need the recipient cache; checkCacheStatusAndLoad ensures
 * this by running a hidden report and waiting for it. Static fields are filled lazily and shared
 * by these paths: the customization flag, the mail-trace profile id and the cache profile ids. The
 * other methods create, read and update the audit schedule rows and the JSON generation file.
 */
package com.calvodex.o365.server.audit;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.cache.CacheUtil;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.es.ESMigrationHandler;
import com.calvodex.o365.server.es.ESUtil;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.profiles.listener.AbstractListener;
import com.calvodex.o365.server.reports.ReportsJob;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.scheduler.ScheduleConstants;
import com.calvodex.o365.server.scheduler.ScheduleHandler;
import com.calvodex.o365.server.util.FileUtil;
import com.calvodex.o365.server.util.PostBuildUpdateUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.json.JSONArray;
import org.json.JSONObject;

public class AuditHandler
{
	/**
	 * Filled on the first call to getMailTraceProfileId and reused afterwards. Null means the
	 * lookup has not happened yet.
	 */
	private static Long mailTraceProfileId = null;
	/**
	 * JSON file holding a GENERATION_ENABLED switch and a GENERATE_PROFILES array.
	 * profilesEnabledInJSONConfig reads it and writeToJSONConfig rewrites it.
	 */
	public static final String PROFILES_JSON_CONFIG_FILEPATH = ProductHandler.INSTALL_LOCATION + File.separator + "conf" + File.separator + "ProfileGeneration.json";

	/**
	 * Holds the IDs of the MAIL_TRACE and EXCHANGE_ACTIVITY profiles once getCacheProfileIDs has
	 * run. Profiles in this list need the recipient cache loaded before they are queued.
	 */
	public static ArrayList<Long> cacheProfilesList = null;

	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Three states: null means the execution policy has not been read yet, otherwise it holds the
	 * cached CUSTOM_PROFILE_GENERATION_ENABLED value.
	 */
	private static Boolean isProfileCustomizationEnabled = null;

	/**
	 * Flips the cached flag, reading the policy first if the flag is still unset. It then writes
	 * the whole execution policy back with the new value, so later reads and later process starts
	 * see the same setting. Returns the new value.
	 */
	public static Boolean toggleIsProfileCustomizationEnabled() throws Exception
	{
		isProfileCustomizationEnabled = !getIsProfileCustomizationEnabled();
		JSONObject executionPolicy = ProductHandler.getExecutionPolicy();
		executionPolicy.put("CUSTOM_PROFILE_GENERATION_ENABLED", isProfileCustomizationEnabled);
		FileUtil.writeToFile(ProductHandler.getExecutionPolFilePath(), executionPolicy.toString());

		return isProfileCustomizationEnabled;
	}

	/**
	 * Reads the policy only while the cached flag is null and defaults to false when the key is
	 * absent. If the read throws, false is cached, so later calls do not retry until
	 * resetIsProfileCustomizationEnabled clears the flag.
	 */
	public static Boolean getIsProfileCustomizationEnabled()
	{
		try
		{
			if(isProfileCustomizationEnabled == null)
			{
				isProfileCustomizationEnabled = ProductHandler.getExecutionPolicy().optBoolean("CUSTOM_PROFILE_GENERATION_ENABLED", false);
			}
		}
		catch (Exception e)
		{
			isProfileCustomizationEnabled = false;
			logger.log(Level.INFO, "Exception in getIsProfileCustomizationEnabled..", e);
		}
		return isProfileCustomizationEnabled;
	}


	/**
	 * After this, the next getIsProfileCustomizationEnabled call rereads the execution policy
	 * file.
	 */
	public static void resetIsProfileCustomizationEnabled()
	{
		isProfileCustomizationEnabled = null;
	}

	/**
	 * A null userId means the scheduler started the run: the default admin then acts as the user
	 * and the run is marked as not user generated. If no audit configuration row matches the
	 * schedule id, the method does nothing. Exceptions from checkForAuditing or from credential
	 * lookup propagate and abort the whole run before any profile is queued.
	 */
	public static void executeSchedule(Long scheduleId, Long userId) throws Exception
	{
		// Computed before userId is replaced, so it reflects what the caller passed rather than
		// the default-admin substitution.
		boolean isManualRun = userId!= null;
		if(userId==null) {
			userId = RoleHandler.getDefaultAdminUserId();
		}
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);

		ArrayList<String> tables = new ArrayList<>(2);
		tables.add("O365AccountConfiguration");
		tables.add("O365AuditConfiguration");
		// Both tables are fetched in one get filtered on the audit schedule id, so the account row
		// returned is the one linked to that audit configuration.
		DataObject auditConfiguration = CommonUtil.getPersistence().get(tables, new Criteria(Column.getColumn("O365AuditConfiguration", "SCHEDULE_ID"), scheduleId, 0));
		Row r = auditConfiguration.getRow("O365AuditConfiguration");
		if (r != null)
		{
			Long accountId = (Long) r.get("O365_ACCOUNT_ID");
			r = auditConfiguration.getRow("O365AccountConfiguration");
			String tenantName = (String) r.get("O365_ACCOUNT");
			// Throws when a base-table migration is running or Elasticsearch reports a problem.
			// The later ES check then only has to look at individual profile indices.
			checkForAuditing(scheduleId);

			O365CredentialProvider.O365Credential cred =  Office365Handler.getCredential(accountId);;

			RelationalAPI repApi = RelationalAPI.getInstance();
			Connection connection = null;
			DataSet ds = null;

			boolean result = true;

			// This is a local copy: it is switched to false below when the JSON file yields no
			// entries, so the run falls back to the default profile query.
			boolean isProfileCustomizationEnabled = getIsProfileCustomizationEnabled();
			if(isProfileCustomizationEnabled)
			{
				// Only entries with all mandatory keys, ENABLED true and a matching tenant name
				// come back. Null and an empty array are treated the same way.
				JSONArray array = profilesEnabledInJSONConfig(tenantName);

				if(array != null && array.length() > 0)
				{
					logger.log(Level.INFO, "Adding "+array.length()+" profiles from custom JSON generation...");
					for (int i = 0; i < array.length(); i++) {
						JSONObject profileConfig = array.getJSONObject(i);
						try
						{

						JSONObject auditProps = new JSONObject();
						JSONObject profileDetails = ProfileHandler.getProfileDetails(profileConfig.optString("PROFILE_NAME"));
						Long profileId = profileDetails.getLong("PROFILE_ID");
						String profileDisplayName = rb.getString(profileDetails.optString("DISPLAY_NAME"));

						// Maps account id to the profile ids already queued or collecting. A
						// profile found there is skipped, so it is not queued twice.
						HashMap<Long, HashSet<Long>> profileQueue = AbstractListener.getProfilesInQueue();
						if (profileQueue.containsKey(accountId) && profileQueue.get(accountId).contains(profileId))
						{
							logger.log(Level.INFO, "Profile is already in queue/collecting:: " + profileId + " Hence skipping this in schedule");
							continue;
						}

						// START_TIME and END_TIME are copied from the file entry and become null
						// when absent, since optString is given a null default.
						auditProps.put("CUSTOM_GENERATION_PROFILE", true);
						auditProps.put("CUSTOM_START_TIME", profileConfig.optString("START_TIME", null));
						auditProps.put("CUSTOM_END_TIME", profileConfig.optString("END_TIME", null));
						auditProps.put("O365_ACCOUNT_ID", accountId);
						auditProps.put("O365_CREDENTIAL", cred);
						auditProps.put("PROFILE_ID", profileId);
						auditProps.put("USER_ID", userId);
						auditProps.put("IS_USER_GENERATED", isManualRun);
						auditProps.put("PROFILE_NAME", profileConfig.optString("PROFILE_NAME", null));
						auditProps.put("PROFILE_DISPLAY_NAME", profileDisplayName);
						auditProps.put("CLASS_NAME", "ExchangePeriodicListener");
						auditProps.put("O365_TENANT_NAME", tenantName);
						auditProps.put("O365_SERVICE", profileDetails.getString("O365_SERVICE"));
						// When the deprecation handler refuses the profile, nothing is queued and
						// nothing is logged for it.
						if(PostBuildUpdateUtil.SearchAdminAuditDeprecationHandler.getInstance().allowCustomProfileGeneration(auditProps))
						{
							// With Elasticsearch disabled the index is assumed ready. Otherwise a
							// red index records index_not_ready on the audit configuration row and
							// yields false.
							boolean indexState = ProductHandler.isESEnabled ? checkESIndexAndUpdateStatus(profileId, scheduleId) : true ;
							if(indexState)
							{
								// May block while a user-cache report is generated. It can also
								// throw, which the catch below logs per profile.
								if(checkCacheStatusAndLoad(auditProps, "ALL_USERS", "UserObject_"+auditProps.getLong("O365_ACCOUNT_ID")))
								{
									// Mail-trace and Exchange-activity profiles additionally need
									// the recipient cache. Other profiles go straight to the queue
									// in the else branch.
									if(getCacheProfileIDs().contains(auditProps.optLong("PROFILE_ID"))) {

										if(checkCacheStatusAndLoad(auditProps, "EX_RECIPIENTS", "Recipients_"+auditProps.getLong("O365_ACCOUNT_ID"))) {
											// The profile is handed to ProfileHandler only when
											// addAccountProfileQueue reports true.
											boolean isAccountProfileAdded = AbstractListener.addAccountProfileQueue(accountId, profileId);
											if (isAccountProfileAdded)
											{
												ProfileHandler.addProfileToQueue(auditProps);
											}
											result = result && isAccountProfileAdded;
										}
										else {
											logger.log(Level.INFO,"Skipped execution for profile Id - {0} for Account ID {1} since cache is loading/ index is not in valid state {2}",new Object[]{profileId,accountId,indexState});
										}
									}
									else {
										boolean isAccountProfileAdded = AbstractListener.addAccountProfileQueue(accountId, profileId);
										if (isAccountProfileAdded)
										{
											ProfileHandler.addProfileToQueue(auditProps);
										}
										result = result && isAccountProfileAdded;
									}
								}
								else {
									logger.log(Level.INFO,"Execution stopped for profile Id - {0} for Account ID {1} since cache is loading/ index is not in valid state {2}",new Object[]{profileId,accountId,indexState});
								}
							}
							else {
								logger.log(Level.WARNING,"Execution stopped - Profile Id - {0} for Account ID {1} since index is not in valid state {2}",new Object[]{profileId,accountId,indexState});
							}
						}
						}
						catch (Exception pe)
						{
							// A failure for one file entry is logged, and the loop continues with
							// the next entry.
							logger.log(Level.INFO, "Exception while adding profile " + profileConfig.optString("PROFILE_NAME") + " to queue for account " + accountId, pe);
						}

					}
				}
				else
				{
					isProfileCustomizationEnabled = false;
				}
			}


			// Default path: reached when customization is off, or when the JSON file gave no
			// usable entries for this tenant.
			if (!isProfileCustomizationEnabled)
			{

				JSONObject props = new JSONObject();
				props.put("O365_ACCOUNT_ID", accountId);

				// If the user cache cannot be loaded, no profile runs and the schedule's status is
				// set to cache_init_failed in the else branch.
				if(checkCacheStatusAndLoad(props,"ALL_USERS", "UserObject_" + props.getLong("O365_ACCOUNT_ID"))){
					// Global parameters that default to "false". They are copied into every
					// profile's properties so that executeAuditProfile and the listeners can force
					// a single collection method.
					Boolean isCmdletOnly = Boolean.valueOf(ProductHandler.getParam("FORCE_AUDIT_CMDLET", null, null, Boolean.toString(false)));
					Boolean isMgmtAPIOnly = Boolean.valueOf(ProductHandler.getParam("FORCE_AUDIT_MGMT_API", null, null, Boolean.toString(false)));

					// Selects this account's enabled audit and alert profiles whose details are
					// default-enabled and have DEPRECATION_STATUS 0. Grouping on id, display name,
					// name and service gives one row per profile even when the join repeats it,
					// and rows come in ascending profile id order.
					SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
					Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "ENABLED"), true, 0);
					c = c.and(new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_TYPE"), new Long[]{ProfileConstants.AUDIT_PROFILE,ProfileConstants.ALERT_PROFILE}, 8));
					c = c.and(new Criteria(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"), accountId, 0));
					c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "DEFAULT_ENABLED"), true, 0));

					Join join = new Join("O365ReportProfiles", "O365ProfileDetails", new String[]
							{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 1);
					sq.addJoin(join);
					// Adding this criterion after the join is harmless, because the combined
					// criteria are only applied by setCriteria further down.
					c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "DEPRECATION_STATUS"), Integer.valueOf(0), 0));
					List<Column> columns = new ArrayList<>();
					columns.add(Column.getColumn("O365ReportProfiles", "PROFILE_ID"));
					columns.add(Column.getColumn("O365ProfileDetails", "DISPLAY_NAME"));
					columns.add(Column.getColumn("O365ProfileDetails", "PROFILE_NAME"));
					columns.add(Column.getColumn("O365ProfileDetails", "O365_SERVICE"));
					GroupByClause gr = new GroupByClause(columns);
					sq.addSelectColumns(columns);
					sq.setGroupByClause(gr);
					sq.setCriteria(c);
					SortColumn sortCol = new SortColumn(Column.getColumn("O365ReportProfiles", "PROFILE_ID"), true);
					sq.addSortColumn(sortCol);
					try
					{
						connection = repApi.getConnection();
						ds = repApi.executeQuery(sq, connection);
						// Each profile has its own try block, so an exception for one profile is
						// logged and the next row is still processed.
						while (ds.next())
						{
							Long profileID = (Long) ds.getValue("PROFILE_ID");
							try
							{
							JSONObject auditProps = new JSONObject();
							auditProps.put("PROFILE_ID", profileID);
							auditProps.put("USER_ID", userId);
							auditProps.put("IS_USER_GENERATED", isManualRun);
							// The stored display name is a resource key, resolved here with the
							// bundle of the acting user.
							auditProps.put("PROFILE_DISPLAY_NAME", rb.getString((String) ds.getValue("DISPLAY_NAME")));
							auditProps.put("PROFILE_NAME", (String) ds.getValue("PROFILE_NAME"));
							auditProps.put("O365_TENANT_NAME", tenantName);
							auditProps.put("O365_ACCOUNT_ID", accountId);
							auditProps.put("O365_CREDENTIAL", cred);
							auditProps.put("IS_CMDLET_ONLY", isCmdletOnly);
							auditProps.put("IS_MGMT_API_ONLY", isMgmtAPIOnly);
							auditProps.put("O365_SERVICE", (String) ds.getValue("O365_SERVICE"));
							boolean indexState = ProductHandler.isESEnabled ? checkESIndexAndUpdateStatus(profileID, scheduleId) : true ;
							if(indexState)
							{
								executeAuditProfile(auditProps);
							}
							else {
								logger.log(Level.WARNING,"Execution stopped - Profile Id - {0} for Account ID {1} since index is not in valid state {2}",new Object[]{profileID,accountId,indexState});
							}
							}
							catch (Exception pe)
							{
								logger.log(Level.INFO, "Exception while adding profile " + profileID + " to queue for account " + accountId, pe);
							}

						}
					}
					catch(NullPointerException ne)
					{
						logger.log(Level.INFO, "Exception while adding profiles to queue", ne);
					}
					catch (Exception e)
					{
						logger.log(Level.INFO, e.getMessage(), e);
					}
					finally
					{
						// Runs on both success and failure, so the connection is returned even if
						// the loop throws.
						DBUtil.safeClose(connection, ds);
					}
				}
				else {
					// Records the cache failure with the current time on this schedule's audit
					// configuration row, so the status appears in getAuditConfigurations.
					UpdateQuery updateQuery = new UpdateQueryImpl("O365AuditConfiguration");
					updateQuery.setCriteria(new Criteria(Column.getColumn("O365AuditConfiguration","SCHEDULE_ID"), scheduleId, 0));
					updateQuery.setUpdateColumn("LAST_AUDIT_TIME", new Timestamp(System.currentTimeMillis()));
					updateQuery.setUpdateColumn("LAST_AUDIT_STATUS", "o365.audit.cache_init_failed");
					CommonUtil.getPersistenceLite().update(updateQuery);
				}

			}
		}
	}

	/**
	 * Report-triggered run for an explicit list of profile ids. Each profile gets
	 * TRIGGERED_BY_REPORT set and no USER_ID. Each built property set is appended to
	 * auditPropsList for the caller. All executions share one error object, so a later profile's
	 * NATIVE_ERROR_MESSAGE overwrites an earlier one. Any exception is logged and stops the
	 * profiles that remain.
	 */
	public static void startAuditProfiles(JSONArray profileIds,Long accountId,ArrayList<JSONObject> auditPropsList, JSONObject error)
	{
		List<Long> profiles = new ArrayList<>();
		for(int i=0;i<profileIds.length();i++)
		{
			profiles.add(profileIds.getLong(i));
		}
		try
		{
			Boolean isCmdletOnly = Boolean.valueOf(ProductHandler.getParam("FORCE_AUDIT_CMDLET", null, null, Boolean.toString(false)));
			Boolean isMgmtAPIOnly = Boolean.valueOf(ProductHandler.getParam("FORCE_AUDIT_MGMT_API", null, null, Boolean.toString(false)));
			String tenantName = Office365Handler.getAccountsCache(accountId).getString("O365_ACCOUNT");
			O365CredentialProvider.O365Credential cred = Office365Handler.getCredential(accountId);

			// One query fetches all requested profiles. Ids with no details row are silently left
			// out, and rows follow the DataObject's order rather than the order of profileIds.
			DataObject dObj = CommonUtil.getPersistenceLite().get("O365ProfileDetails", new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), profiles.toArray(), 8));
			if (!dObj.isEmpty())
			{
				Iterator<Row> rows = dObj.getRows("O365ProfileDetails");
				while (rows.hasNext())
				{
					Row row = rows.next();
					JSONObject auditProps = new JSONObject();
					auditProps.put("PROFILE_ID", (Long) row.get("PROFILE_ID"));
					// Unlike executeSchedule, display names are resolved with the default resource
					// bundle, not a bundle for a specific user.
					auditProps.put("PROFILE_DISPLAY_NAME", HDTAuthHandler.getDefaultADSResourceBundle().getString((String) row.get("DISPLAY_NAME")));
					auditProps.put("PROFILE_NAME", (String) row.get("PROFILE_NAME"));
					auditProps.put("O365_TENANT_NAME", tenantName);
					auditProps.put("O365_ACCOUNT_ID", accountId);
					auditProps.put("O365_CREDENTIAL", cred);
					auditProps.put("IS_CMDLET_ONLY", isCmdletOnly);
					auditProps.put("IS_MGMT_API_ONLY", isMgmtAPIOnly);
					auditProps.put("TRIGGERED_BY_REPORT", true);
					auditProps.put("O365_SERVICE",(String) row.get("O365_SERVICE"));
					// The properties are added before execution, so the list also contains
					// profiles that were skipped or failed.
					auditPropsList.add(auditProps);
					executeAuditProfile(auditProps,error);
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Convenience overload for callers that do not need the error details; the error object is
	 * created and discarded.
	 */
	public static void executeAuditProfile(JSONObject auditProps) throws Exception
	{
		executeAuditProfile(auditProps, new JSONObject());
	}

	/**
	 * Queues one profile after checking, in order: the index, duplicate queueing, the user cache
	 * and, where needed, the recipient cache. A reason for skipping is written to error under
	 * NATIVE_ERROR_MESSAGE as a resource key. PROFILE_SOURCE_TYPE is read with getInt right after
	 * processGenerationSource, so that call or the caller must have put it in auditProps.
	 */
	public static void executeAuditProfile(JSONObject auditProps, JSONObject error) throws Exception
	{
		// Becomes false only on the PowerShell path when queue registration is refused. That case
		// triggers the session logging at the end.
		boolean result = true;
		// The index is checked before the duplicate check, so a red index reports index_not_ready
		// even for a profile that is already queued.
		boolean indexState = ProductHandler.isESEnabled ? isESIndexReady(auditProps.getLong("PROFILE_ID")) : true;
		ProfileHandler.processGenerationSource(auditProps);

		Long profileId = auditProps.getLong("PROFILE_ID");
		Integer profileSourceType = auditProps.getInt("PROFILE_SOURCE_TYPE");
		Long accountId = auditProps.getLong("O365_ACCOUNT_ID");

		HashMap<Long, HashSet<Long>> profileQueue = AbstractListener.getProfilesInQueue();
		if(indexState)
		{
			if (profileQueue.containsKey(accountId) && profileQueue.get(accountId).contains(profileId))
			{
				logger.log(Level.INFO, "Audit profileID:{0} is already in queue for account ID:{1}", new Object[]{profileId, accountId});
			}
			else
			{
				if(checkCacheStatusAndLoad(auditProps,"ALL_USERS", "UserObject_" + auditProps.getLong("O365_ACCOUNT_ID")))
				{
					boolean allowExecution = false;
					try{
						// Cache profiles and every profile whose source is Exchange audit need the
						// recipient cache. All other profiles may run once the user cache is
						// ready.
						if((auditProps.has("PROFILE_ID") && getCacheProfileIDs().contains(auditProps.optLong("PROFILE_ID"))) || profileSourceType == AuditLogSourceType.AUDIT_EXCHANGE.getId()) {
							if(checkCacheStatusAndLoad(auditProps,"EX_RECIPIENTS", "Recipients_"+auditProps.getLong("O365_ACCOUNT_ID")))
							{
								allowExecution = true;
							}
							else {
								error.put("NATIVE_ERROR_MESSAGE", "o365.report.cache_is_not_loaded_to_compute_report");
								logger.log(Level.INFO,"Skipped profile execution for profile Id - {0} for Account ID {1} since cache is loading",new Object[]{profileId,accountId});
							}
						}
						else
						{
							allowExecution = true;
						}
					} catch (Exception e) {
						if (e.getMessage().contains("CACHE_IS_ALREADY_LOADING") || e.getMessage().contains("CACHE_REPORT_RUNNING") || e.getMessage().contains("REPORT_GENERATION_NOT_FOUND"))
						{
							error.put("NATIVE_ERROR_MESSAGE", "o365.report.cache_is_not_loaded_to_compute_report");
							logger.log(Level.INFO, "Skipped {0} profile Id execution for Account ID {1} because : {2}", new Object[]{profileId, accountId, e.getMessage()});
						}
						else if(e.getMessage().contains("CACHE_BUILD_FAILED"))
						{
							logger.log(Level.INFO,"Skipped {0} profile Id execution for Account ID {1} because : {2}", new Object[]{profileId, accountId, e.getMessage()});
							error.put("NATIVE_ERROR_MESSAGE", "o365.report.cache_init_failed");
						}
					}
					if(allowExecution) {
						// PowerShell-sourced profiles go to the periodic listener queue. All other
						// sources go to the management API queue.
						if (profileSourceType == AuditLogSourceType.AUDIT_POWERSHELL_SOURCE.getId())
						{
							auditProps.put("CLASS_NAME", "ExchangePeriodicListener");
							// Only the mail-trace profile asks the listener to also produce
							// summary reports.
							if (getMailTraceProfileId().equals(profileId))
							{
								auditProps.put("EXECUTE_SUMMARY_REPORTS", true);
							}
							boolean isAccountProfileAdded = AbstractListener.addAccountProfileQueue(accountId, profileId);
							if (isAccountProfileAdded)
							{
								ProfileHandler.addProfileToQueue(auditProps);
							}
							result = result && isAccountProfileAdded;
						}
						else
						{
							// Called a second time here, and NEXT_START_TIME is read only after
							// this call.
							ProfileHandler.processGenerationSource(auditProps);

							Long nextStartTime = auditProps.has("NEXT_START_TIME") ? auditProps.getLong("NEXT_START_TIME") : null;

							// Worked example: with the current time at 1,000,000 ms the cutoff is
							// 940,000. A next start of 930,000 or null queues the profile, while
							// 950,000, or any future time, skips it. The result flag is not
							// touched on this path.
							if (nextStartTime == null || nextStartTime < (System.currentTimeMillis() - 60000L))
							{// Skip when the next start time falls within the last minute
								boolean isAccountProfileAdded = AbstractListener.addAccountProfileQueue(accountId, profileId);
								if (isAccountProfileAdded)
								{
									ProfileHandler.addManagementAPIProfileToQueue(auditProps);
								}
							}
						}
					}

				}
				else
				{
					error.put("NATIVE_ERROR_MESSAGE", "o365.report.cache_init_failed");
					logger.log(Level.INFO,"Skipped profile execution for profile Id - {0} for Account ID {1} since cache failed", new Object[]{profileId, accountId});
				}
			}
		}
		else
		{
			error.put("NATIVE_ERROR_MESSAGE", "o365.elasticsearch.index_not_ready");
		}
		// Logs session info with false when a PowerShell profile could not be registered in the
		// account queue.
		if (!result)
		{
			O365CredentialProvider.logSessionInfo(false);
		}
	}

	/**
	 * Aborts a scheduled run by throwing. A running migration with the base-table flag not yet
	 * true stops it without writing any status. When Elasticsearch is enabled and
	 * checkForESProcess returns a message, that message is written as the schedule's status with
	 * the current time, the failure is notified, and the run stops.
	 */
	private static void checkForAuditing(Long scheduleId) throws Exception
	{
		if (ESMigrationHandler.getInstance().isMigrationRunning() && !Boolean.parseBoolean(ProductHandler.getParam("IS_ES_BASE_TABLE_MIGRATION_COMPLETED", null, null)))
		{
			throw new Exception("ES Base Table Migration in progress, audit run at next schedule.");
		}
		else if (ProductHandler.isESEnabled)
		{
			String errorMessage = ProductHandler.checkForESProcess();
			if (errorMessage != null)
			{
				UpdateQuery updateQuery = new UpdateQueryImpl("O365AuditConfiguration");
				updateQuery.setCriteria(new Criteria(Column.getColumn("O365AuditConfiguration", "SCHEDULE_ID"), scheduleId, 0));
				updateQuery.setUpdateColumn("LAST_AUDIT_TIME", new Timestamp(System.currentTimeMillis()));
				updateQuery.setUpdateColumn("LAST_AUDIT_STATUS", "o365.common.text.failure");
				updateQuery.setUpdateColumn("LAST_AUDIT_STATUS", errorMessage);
				CommonUtil.getPersistenceLite().update(updateQuery);
				ESUtil.notifyESFailure();
				throw new Exception("Elasticsearch not yet ready..." + errorMessage);
			}
		}
	}

	/**
	 * Changes the scheduler's admin status, then stores the interval in minutes on the Periodic
	 * row. For example, TIME_OF_DAY 2 and MIN_OF_HOUR 15 become 2*60+15 = 135 with unit Minutes.
	 * An ADMIN_STATUS of 0 disables the account's audit schedulers; any other value enables them.
	 */
	public static void updateAuditConfiguration(JSONObject auditProps) throws Exception
	{
		SchedulerUtil.changeStatus(auditProps.getLong("SCHEDULE_ID"), auditProps.optString("ADMIN_STATUS", null));
		// Both values arrive as strings and are parsed by Long.valueOf. ADMIN_STATUS is read as a
		// string here and as an int further down.
		Long timeOfDay= Long.valueOf(auditProps.optString("TIME_OF_DAY", null));
		Long minOfHour = Long.valueOf(auditProps.optString("MIN_OF_HOUR", null));;
		String unitOfTime = "Hours";
		if(minOfHour != null){
			timeOfDay = timeOfDay*60+minOfHour;
			unitOfTime = "Minutes";
		}
		Criteria c = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), Long.valueOf(auditProps.getLong("SCHEDULE_ID")), 0);
		// The Periodic row for the schedule is expected to exist already. It is changed in place
		// and saved through the same DataObject.
		DataObject periodicDO = CommonUtil.getPersistence().get("Periodic", c);
		Row r = periodicDO.getRow("Periodic");
		r.set("TIME_PERIOD", timeOfDay);
		r.set("UNIT_OF_TIME",unitOfTime);
		periodicDO.updateRow(r);
		CommonUtil.getPersistence().update(periodicDO);

		if(auditProps.getInt("ADMIN_STATUS") == 0){
			ScheduleHandler.disableSchedulers(ScheduleConstants.Module.AUDIT, Long.valueOf(auditProps.getLong("O365_ACCOUNT_ID")));
		}
		else{
			ScheduleHandler.enableSchedulers(ScheduleConstants.Module.AUDIT, Long.valueOf(auditProps.getLong("O365_ACCOUNT_ID")));
		}

	}

	/**
	 * Creates an hourly audit schedule for every account that has no audit configuration row yet.
	 * In an integrated product without a licensed AUDIT module, it returns before touching
	 * anything. With isAdd false, each new schedule is created and then immediately given status
	 * "0". An exception is logged and stops the remaining accounts.
	 */
	public static void enableAuditByDefault(boolean isAdd)
	{
		try
		{
			if(ProductHandler.isIntegratedProduct)
			{
				LicenseManager licenseManager = LicenseManager.getInstance();
				if(!licenseManager.moduleVsService.containsKey("AUDIT"))
				{
					return;
				}
			}
		    DataObject dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", (Criteria) null);
		    // All audit configuration rows are loaded once, so each account is checked in memory
		    // instead of with a query per account.
		    DataObject auditConfig = CommonUtil.getPersistence().get("O365AuditConfiguration", (Criteria) null);
		    if (!dObj.isEmpty())
		    {
		    	Iterator<Row> it = dObj.getRows("O365AccountConfiguration");
		    	Row r;
		    	Criteria c;
		    	while (it.hasNext())
		    	{
		    		r = it.next();
		    		Long accountId = (Long) r.get("O365_ACCOUNT_ID");
		    		c = new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), accountId, 0);
		    		if (auditConfig.getRow("O365AuditConfiguration", c) == null)
		    		{
		    			JSONObject account = new JSONObject();
		    			// One hour and zero minutes, which updateAuditConfiguration-style
		    			// conversion would store as 60 minutes.
		    			account.put("TIME_OF_DAY", 1L);
		    			account.put("MIN_OF_HOUR", 0L);
		    			account.put("O365_ACCOUNT_ID", r.get("O365_ACCOUNT_ID"));
		    			account.put("O365_ACCOUNT", r.get("O365_ACCOUNT"));
		    			account.put("IS_ADD",isAdd);
		    			enableAuditConfiguration(account);
		    			if(!isAdd){
		    				// SCHEDULE_ID is present here because enableAuditConfiguration writes
		    				// it back into the same JSON object.
		    				SchedulerUtil.changeStatus(account.getLong("SCHEDULE_ID"), "0");
		    			}
		    		}
		    	}
		    }
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Builds the schedule tables through SchedulerUtil and an O365AuditConfiguration row in one
	 * DataObject, with alert threshold 365 and old-alert deletion off, then persists them
	 * together. Default profiles are then populated for the acting user. SCHEDULE_ID is written
	 * back into auditProps for the caller. When IS_ADD is absent or true, it also starts enabling
	 * the unified audit log in the background.
	 */
	public static void enableAuditConfiguration(JSONObject auditProps) throws Exception
	{
		DataObject dObj = CommonUtil.getPersistence().constructDataObject();
		auditProps.put("TASK_NAME", "Office365AuditTask");
		auditProps.put("SCHEDULE_NAME", "Audit -" + auditProps.getLong("O365_ACCOUNT_ID") + auditProps.optString("O365_ACCOUNT"));
		auditProps.put("DESCRIPTION", "Desc Audit -" + auditProps.getLong("O365_ACCOUNT_ID") + auditProps.optString("O365_ACCOUNT"));
		auditProps.put("SCHEDULE_FREQUENCY", "Hourly");
    	SchedulerUtil.populateScheduleTables(auditProps, dObj);
    	Row schedulerRow = new Row("O365AuditConfiguration");
    	// The schedule id generated in the DataObject links the new audit row to its schedule.
    	Object scheduleId = dObj.getFirstValue("Schedule", "SCHEDULE_ID");
    	schedulerRow.set("SCHEDULE_ID", scheduleId);
    	schedulerRow.set("O365_ACCOUNT_ID", Long.valueOf(auditProps.getLong("O365_ACCOUNT_ID")));
		schedulerRow.set("ALERT_THRESHOLD",365);
		schedulerRow.set("DELETE_OLD_ALERTS", false);
    	dObj.addRow(schedulerRow);
    	CommonUtil.getPersistence().add(dObj);
		// Prefers the logged-in user. When no credential is present, the default admin is used,
		// which covers calls made outside a request.
		Long userId = AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getUserId() : null;
		userId = userId != null ? userId : RoleHandler.getDefaultAdminUserId();
		// Reads SCHEDULE_ID from the row after add, and the same value is returned to the caller
		// through auditProps.
		ProfileHandler.populateDefaultProfiles(userId, auditProps.getLong("O365_ACCOUNT_ID"), (Long) schedulerRow.get("SCHEDULE_ID"));
		auditProps.put("SCHEDULE_ID", schedulerRow.get("SCHEDULE_ID"));
		if(auditProps.optBoolean("IS_ADD", true))
		{
			final Long accntId = auditProps.getLong("O365_ACCOUNT_ID");
			try{
				// Runs on its own thread so the caller does not wait. The catch only covers
				// starting the thread, not failures inside run.
				new Thread(new Runnable(){
					public void run() {
						Office365Handler.enableUnifiedAuditLog(accntId);
					}
				}).start();
			}
			catch(Exception e){
				logger.log(Level.INFO, e.getMessage(), e);
			}
		}
	}

	/**
	 * Uses the default resource bundle and no menu filter.
	 */
	public static JSONObject getAuditConfigurations(Long profileType) throws Exception {
		return getAuditConfigurations(profileType, null, HDTAuthHandler.getDefaultADSResourceBundle());
	}

	/**
	 * Uses the default resource bundle with the given menu name.
	 */
	public static JSONObject getAuditConfigurations(Long profileType, String menuName) throws Exception
	{
		return getAuditConfigurations(profileType, menuName, HDTAuthHandler.getDefaultADSResourceBundle());
	}

	/**
	 * Builds the audit settings view: one configuration object per licensed account, keyed by
	 * account id as a string, plus the ACCOUNTS and ADMIN_ACCOUNTS lists, SELECTED_ACCOUNT,
	 * ES_HEALTH and license error fields. A user who is not the default admin only sees accounts
	 * granted by the delegation maps, where an id of -1 stands for every account.
	 */
	public static JSONObject getAuditConfigurations(Long profileType, String menuName, ADSResourceBundle rb) throws Exception
	{
		HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
		JSONObject configurations = new JSONObject();
		Join accountJoin = new Join("O365AccountConfiguration", "O365AuditConfiguration", new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 1);
		Join periodicJoin = new Join("O365AuditConfiguration", "Periodic", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1);
		Join schAuditJoin = new Join("O365AuditConfiguration", "Scheduled_Task", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1);
		SelectQuery query = new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
		query.addJoin(accountJoin);
		query.addJoin(schAuditJoin);
		query.addJoin(periodicJoin);
		Criteria managedTenant = new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"), true, 0);

		// Delegated users get an account filter. The default admin sees every licensed account.
		if(!authObject.isDefaultAdmin) {
			HashSet accIds = new HashSet();
			// For content profiles, access comes from the SECURITY tab or from any account whose
			// menus include SECURITY_PROFILES.
			if(ProfileConstants.CONTENT_PROFILE.equals(profileType)){
				if(authObject.accountVsTabs.containsKey("SECURITY")){
					accIds.addAll(authObject.accountVsTabs.get("SECURITY"));
				}
				Set<Long> menus = authObject.accountVsMenus.keySet();
				Iterator<Long> accs = menus.iterator();
				while(accs.hasNext()){
					Long acId = accs.next();
					if(authObject.accountVsMenus.get(acId).contains("SECURITY_PROFILES")){
						accIds.add(acId);
					}
				}
				// A -1 entry grants every account, so no id filter is added. An empty set still
				// adds the filter.
				if(!accIds.contains(-1L)) {
					managedTenant = managedTenant.and(new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accIds.toArray(), 8));
				}
			}
			else{
				// For other profile types, a named menu grants access through both the menu map
				// and the tab map. Without a menu name, only the AUDIT tab counts.
				if (menuName != null) {
					HashMap<String, HashSet<Long>> menuVsAccounts = authObject.getMenuVsAccounts();
					if (menuVsAccounts.containsKey(menuName)) {
						accIds.addAll(menuVsAccounts.get(menuName));
					}
					if (authObject.accountVsTabs.containsKey(menuName)) {
						accIds.addAll(authObject.accountVsTabs.get(menuName));
					}
				} else if (authObject.accountVsTabs.containsKey("AUDIT")) {
					accIds.addAll(authObject.accountVsTabs.get("AUDIT"));
				}
				if(!accIds.contains(-1L)) {
					managedTenant = managedTenant.and(new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), accIds.toArray(), 8));
				}
			}

		}
		query.setCriteria(managedTenant);

		query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "*"));
    	query.addSelectColumn(Column.getColumn("O365AuditConfiguration", "*"));
    	query.addSelectColumn(Column.getColumn("Scheduled_Task", "*"));
    	query.addSelectColumn(Column.getColumn("Periodic", "*"));
		DataObject auditConfiguration = CommonUtil.getPersistence().get(query);

    	Row r;
    	JSONArray accounts = new JSONArray();
    	JSONArray adminAccounts = new JSONArray();
		SimpleDateFormat dateFormat = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
		// LAST_AUDIT_TIME is parsed with this fixed pattern (hours 1 to 24) and then reformatted
		// with the user's time-zone format.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
		Long accId = null;
		if (auditConfiguration.size("O365AccountConfiguration") > 0)
		{
			Iterator it = auditConfiguration.getRows("O365AccountConfiguration");
			while (it.hasNext())
			{
				JSONObject configuration = new JSONObject();
				JSONObject account = new JSONObject();
				r = (Row) it.next();
				Long accountId = (Long) r.get("O365_ACCOUNT_ID");

				account.put("CLIENT_VALUE", rb.getString((String) r.get("O365_ACCOUNT")));
				account.put("SERVER_VALUE", r.get("O365_ACCOUNT_ID"));
				account.put("IS_DEFAULT_ACCOUNT", r.get("IS_DEFAULT_ACCOUNT"));

				// For the three profile menus, the delegated IDs come from that menu. For content
				// profiles they come from MAIL_INSTANT_SEARCH.
				if(menuName!=null && (menuName.equalsIgnoreCase("ALERT_PROFILES") || menuName.equalsIgnoreCase("REPORT_PROFILES") || menuName.equalsIgnoreCase("SECURITY_PROFILES")))
				{
					account.put("DELEGATED_VT_IDS", authObject.getAccountsVTsMenus(accountId, menuName));
				}
				else if(ProfileConstants.CONTENT_PROFILE.equals(profileType))
				{
					account.put("DELEGATED_VT_IDS", authObject.getAccountsVTsMenus(accountId, "MAIL_INSTANT_SEARCH"));
				}
				if(!authObject.isDefaultAdmin) {
					if(ProfileConstants.CONTENT_PROFILE.equals(profileType)){
						if(authObject.accountVsTabs.containsKey("SECURITY") && (authObject.accountVsTabs.get("SECURITY").contains(accountId) || authObject.accountVsTabs.get("SECURITY").contains(-1L))){
							accounts.put(account);
						}
					}
					else {
						if (menuName != null) {
							HashMap<Long, HashSet<String>> accountVsMenus = authObject.accountVsMenus;
							HashMap<String, HashSet<Long>> menuVsAccounts = authObject.getMenuVsAccounts();
							if (menuVsAccounts.containsKey(menuName) && (menuVsAccounts.get(menuName).contains(accountId) || menuVsAccounts.get(menuName).contains(-1L))) {
								accounts.put(account);
							}
							if (authObject.accountVsTabs.containsKey(menuName) && (authObject.accountVsTabs.get(menuName).contains(accountId) || authObject.accountVsTabs.get(menuName).contains(-1L))) {
								accounts.put(account);
							}
						} else if (authObject.accountVsTabs.containsKey("AUDIT") && (authObject.accountVsTabs.get("AUDIT").contains(accountId) || authObject.accountVsTabs.get("AUDIT").contains(-1L))) {
							accounts.put(account);
						}
					}

					// An account's own menu entry takes precedence. The -1 entry is consulted only
					// when the account has no entry of its own.
					if(authObject.accountVsMenus.containsKey(accountId)){
						if(authObject.accountVsMenus.get(accountId).contains("SECURITY_PROFILES")){
							adminAccounts.put(account);
						}
					}
					else if(authObject.accountVsMenus.containsKey(-1L))
					{
						if(authObject.accountVsMenus.get(-1L).contains("SECURITY_PROFILES")){
							adminAccounts.put(account);
						}
					}
				}
				else{
					accounts.put(account);
					adminAccounts.put(account);
				}

				// If several rows are flagged as default, the last one iterated wins. Without any
				// flag, the fallback after the loop selects the last account seen.
				if ((Boolean) r.get("IS_DEFAULT_ACCOUNT"))
				{
					configurations.put("SELECTED_ACCOUNT", accountId);
				}
				accId = accountId;
				configuration.put("O365_ACCOUNT_ID", accountId);
				Criteria c = new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), accountId, 0);
				// From here r refers to the audit configuration row, then to the Scheduled_Task
				// row, then to the Periodic row.
				r = auditConfiguration.getRow("O365AuditConfiguration", c);

				if(r != null){
					Long scheduleId = (Long) r.get("SCHEDULE_ID");
					// "SUCCESS" maps to the localized success text. Any other stored status is
					// treated as a resource key, such as the keys written by
					// checkESIndexAndUpdateStatus.
					configuration.put("LAST_AUDIT_STATUS", r.get("LAST_AUDIT_STATUS") != null ?
							(r.get("LAST_AUDIT_STATUS").toString().equalsIgnoreCase("SUCCESS") ? rb.getString("o365.common.text.success") : rb.getString(r.get("LAST_AUDIT_STATUS").toString())) : "-");

					if(r.get("LAST_AUDIT_TIME") != null) {
						Date date = sdf.parse(r.get("LAST_AUDIT_TIME").toString());
						configuration.put("LAST_AUDIT_TIME", dateFormat.format(date));
					}
					else
					{
						configuration.put("LAST_AUDIT_TIME", rb.getString("o365.admin.report_profile.never_run"));
					}
					configuration.put("ALERT_THRESHOLD", (r.get("ALERT_THRESHOLD") != null) ? r.get("ALERT_THRESHOLD") : 365);
					configuration.put("DELETE_OLD_ALERTS", (r.get("DELETE_OLD_ALERTS") != null) ? r.get("DELETE_OLD_ALERTS") : false);
					configuration.put("SCHEDULE_ID", scheduleId);
					c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, 0);
					r = auditConfiguration.getRow("Scheduled_Task", c);
					// Only a task status of 3 is reported as enabled. A missing task row, or any
					// other status, reports audit as disabled.
					if(r != null && (Integer)r.get("ADMIN_STATUS") == 3){
						configuration.put("ADMIN_STATUS", 1);
						configuration.put("AUDIT_DISABLED", false);
					}
					else
					{
						configuration.put("ADMIN_STATUS", 0);
						configuration.put("AUDIT_DISABLED", true);
					}


					c = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, 0);
					r = auditConfiguration.getRow("Periodic", c);
					if(r != null){
						Long timePeriod = (Long) r.get("TIME_PERIOD");
						// Splits the stored minutes back into hours and minutes. For example, 135
						// gives TIME_OF_DAY 2 and MIN_OF_HOUR 15.
						configuration.put("TIME_OF_DAY", timePeriod/60);
						configuration.put("MIN_OF_HOUR", (timePeriod%60));
					}
				}
				else
				{
					// An account without an audit row shows never-fetched texts, placeholder 5/5
					// timing, disabled audit and the default alert settings.
					configuration.put("LAST_AUDIT_STATUS", rb.getString("o365.common.text.never_fetched"));
					configuration.put("LAST_AUDIT_TIME", rb.getString("o365.common.text.never_fetched"));
					configuration.put("TIME_OF_DAY", 5);
					configuration.put("MIN_OF_HOUR", 5);
					configuration.put("ADMIN_STATUS", 0);
					configuration.put("AUDIT_DISABLED", true);
					configuration.put("ALERT_THRESHOLD", 365);
					configuration.put("DELETE_OLD_ALERTS", false);
				}
				configuration.put("AUDIT_RUNNING", AbstractListener.isAuditDataCollectingForAccount(accountId));
				configurations.put(accountId.toString(), configuration);
			}
		}

		// Ensures a selection whenever at least one account row was returned.
		if(!configurations.has("SELECTED_ACCOUNT") && accId != null)
		{
			configurations.put("SELECTED_ACCOUNT", accId);
		}

		configurations.put("ACCOUNTS", accounts);
		configurations.put("ADMIN_ACCOUNTS", adminAccounts);
		configurations.put("ES_HEALTH", ProductHandler.getElasticSearchHealth());
		LicenseManager licenseManager = LicenseManager.getInstance();
		JSONObject errorObject = licenseManager.getErrorObject("AUDIT", "PROFESSIONAL");
		// A license error marks the whole view DISABLED and adds a status message localized with
		// the license name, plus promotion details.
		if (errorObject.optString("ERROR_MESSAGE", null) != null)
		{
			String s = errorObject.optString("ERROR_MESSAGE", null);
			configurations.put("lSTATUS", rb.handleGetObject(s, new String[]{ LicenseManager.getInstance().licenseName }));
			configurations.put("PROMOTION_URL", errorObject.optString("PROMOTION_URL", null));
			configurations.put("PROMOTION_TEXT", errorObject.optString("PROMOTION_TEXT", null));
			configurations.put("DISABLED", true);
		}
		return configurations;
	}

	/**
	 * Only updates an existing row; with no audit row for the account, nothing happens. Note that
	 * the input key DELETED_ENABLED feeds the DELETE_OLD_ALERTS column. opt returns null for an
	 * absent key, and getAuditConfigurations then shows the defaults 365 and false.
	 */
	public static void updateAlertThreshold(JSONObject alertThresConfig) throws Exception
	{
		Criteria c = new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), alertThresConfig.optLong("O365_ACCOUNT_ID"), 0);
		DataObject dobj = CommonUtil.getPersistence().get("O365AuditConfiguration", c);
		if(!dobj.isEmpty())
		{
			Row r = dobj.getFirstRow("O365AuditConfiguration");
			r.set("ALERT_THRESHOLD",alertThresConfig.opt("ALERT_THRESHOLD"));
			r.set("DELETE_OLD_ALERTS",alertThresConfig.opt("DELETED_ENABLED"));
			dobj.updateRow(r);
			CommonUtil.getPersistence().update(dobj);
		}
	}

	public static void disableAudit() throws Exception
	{
		disableAudit(null);
	}

	/**
	 * With a schedule id, only that audit task's ADMIN_STATUS is changed; without one, every task
	 * joined to an audit configuration is. The module-wide disableSchedulers call runs in both
	 * cases.
	 */
	public static void disableAudit(Long scheduleId) throws Exception
	{
		UpdateQuery updateQuery = new UpdateQueryImpl("Scheduled_Task");
		updateQuery.addJoin(new Join("Scheduled_Task", "O365AuditConfiguration", new String[]
				{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
		if(scheduleId != null){
			updateQuery.setCriteria(new Criteria(Column.getColumn("Scheduled_Task",
					"SCHEDULE_ID"), scheduleId, 0));
		}
		updateQuery.setUpdateColumn("ADMIN_STATUS", SchedulerUtil.ADMIN_STATUS_DISABLE);
		CommonUtil.getPersistence().update(updateQuery);
		ScheduleHandler.disableSchedulers(ScheduleConstants.Module.AUDIT);
	}

	/**
	 * Adds ALL_ALERT to the caller's set, so the caller sees the change. It then sets ENABLED to
	 * false on report profiles selected by comparing their service with the set, and passes the
	 * same set to the audit scheduler update.
	 */
	public static void updateProfileStatus(HashSet service) throws Exception
	{
		service.add("ALL_ALERT");
		UpdateQuery updateQuery = new UpdateQueryImpl("O365ReportProfiles");
		updateQuery.addJoin(new Join("O365ReportProfiles","O365ProfileDetails",new String[]
				{"PROFILE_ID"},new String[]{"PROFILE_ID"},2));
		updateQuery.setCriteria(new Criteria(Column.getColumn("O365ProfileDetails","O365_SERVICE"),service.toArray(),9));
		updateQuery.setUpdateColumn("ENABLED", false);
		CommonUtil.getPersistence().update(updateQuery);

		ScheduleHandler.disableSchedulers(ScheduleConstants.Module.AUDIT,service);
	}
	/**
	 * Looks up the MAIL_TRACE profile once and caches its id for the life of the process.
	 */
	public static Long getMailTraceProfileId() throws Exception {
		if (mailTraceProfileId == null) {
			DataObject profileDataObject = CommonUtil.getPersistenceLite().get("O365ProfileDetails", new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_NAME"), "MAIL_TRACE", 0));
			mailTraceProfileId = (Long) profileDataObject.getFirstRow("O365ProfileDetails").get("PROFILE_ID");
		}
		return mailTraceProfileId;
	}

	/**
	 * True only when the account has an audit configuration row whose scheduled task has the
	 * enabled admin status. Any exception is logged and treated as disabled.
	 */
	public static boolean isAuditEnabled(Long accountId)
	{
		try
		{
			List<String> tables = new ArrayList<>();
			tables.add("O365AuditConfiguration");
			tables.add("Schedule");
			tables.add("Scheduled_Task");
			Criteria c = new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), accountId, 0);
			c = c.and(new Criteria(Column.getColumn("Scheduled_Task", "ADMIN_STATUS"), SchedulerUtil.ADMIN_STATUS_ENABLE, 0));
			DataObject obj = CommonUtil.getPersistenceLite().get(tables,c);
			return !obj.isEmpty();
		}
		catch (Exception e)
		{
			logger.log(Level.INFO,"Exception occurred in isAuditEnabled",e);
			return false;
		}
	}

	/**
	 * Returns the entries that have all five mandatory keys, ENABLED true and a TENANT_NAME equal
	 * to tenantName ignoring case. It returns null when GENERATION_ENABLED is false or absent,
	 * when the file is missing, or on any other error. It returns an empty array when no entry
	 * matches.
	 */
	public static JSONArray profilesEnabledInJSONConfig(String tenantName)
	{
		try
		{
			JSONArray result = new JSONArray();
			JSONObject object = JSONUtil.loadJSONObjectFromFile(PROFILES_JSON_CONFIG_FILEPATH);
			String[] mandatoryKeys = new String[]{"ENABLED","TENANT_NAME","PROFILE_NAME","START_TIME","END_TIME"};
			if(object != null && !object.optBoolean("GENERATION_ENABLED"))
			{
				return null;
			}
			else
			{
				JSONArray generateProfiles = object.optJSONArray("GENERATE_PROFILES");
				for (int i = 0; generateProfiles != null && i < generateProfiles.length(); i++)
				{
					JSONObject profileConfig = generateProfiles.getJSONObject(i);
					if(JSONUtil.validateKeysPresent(profileConfig,mandatoryKeys) && profileConfig.optBoolean("ENABLED")  && profileConfig.optString("TENANT_NAME").equalsIgnoreCase(tenantName))
					{
						result.put(profileConfig);
					}
				}
				return result;
			}
		}
		catch (FileNotFoundException fe)
		{
			logger.log(Level.INFO, "FileNotFoundException occured for custom JSON Profile generation. Hence skipped..");
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Exception in loading profiles custom config File", e);
		}
		return null;
	}

	/**
	 * Synchronized so that two calls in this process do not interleave their read-modify-write of
	 * the file. Every entry matching both profile name and tenant (ignoring case) gets ENABLED
	 * set. The whole object is written back even when nothing matched.
	 */
	public synchronized static void writeToJSONConfig(String profileUniqueName, String tenantName, boolean enabled)
	{
		try
		{
			JSONObject object = JSONUtil.loadJSONObjectFromFile(PROFILES_JSON_CONFIG_FILEPATH);

			JSONArray generateProfiles = object != null ? object.optJSONArray("GENERATE_PROFILES") : null;
			for (int i = 0; generateProfiles != null && i < generateProfiles.length(); i++)
			{
				JSONObject profileConfig = generateProfiles.getJSONObject(i);
				if (profileUniqueName.equalsIgnoreCase(profileConfig.optString("PROFILE_NAME", null)) && tenantName.equalsIgnoreCase(profileConfig.optString("TENANT_NAME", null)))
				{
					profileConfig.put("ENABLED", enabled);
				}
			}
			JSONUtil.writeJSONObjectToFile(object, PROFILES_JSON_CONFIG_FILEPATH);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Exception while writing profiles custom config File", e);
		}
	}

	/**
	 * Queried once: if neither profile exists, the empty list is kept and no later call queries
	 * again.
	 */
	public static ArrayList<Long> getCacheProfileIDs() throws Exception
	{
		if (cacheProfilesList == null)
		{
			cacheProfilesList = new ArrayList<>();
			DataObject profileDataObject = CommonUtil.getPersistenceLite().get("O365ProfileDetails", new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_NAME"), new String[]{"MAIL_TRACE", "EXCHANGE_ACTIVITY"}, 8));
			if(!profileDataObject.isEmpty())
			{
				Iterator<Row> rows = profileDataObject.getRows("O365ProfileDetails");
				while (rows.hasNext())
				{
					cacheProfilesList.add((Long) rows.next().get("PROFILE_ID"));
				}
			}
		}

		return cacheProfilesList;
	}

	/**
	 * Synchronized on the class, so one slow cache report blocks every other caller for any
	 * account. Recipient caches are delegated to CacheUtil, with a retry using the flag set to
	 * true when generation is not found. Other caches count as fresh for 300,000 ms, five minutes.
	 * For example, generated at 12:00:00, the cache is reused at 12:04:59 and rebuilt at 12:05:01.
	 * A rebuild runs a hidden report as the default admin and polls every five seconds, with no
	 * limit, until it completes.
	 */
	public synchronized static boolean checkCacheStatusAndLoad(JSONObject auditProps,String reportName,String key) throws Exception{
		try
		{
			if ("EX_RECIPIENTS".equals(reportName))
			{
				return CacheUtil.loadRecipientCache(key, auditProps.optLong("O365_ACCOUNT_ID"), false);
			}
			else
			{
				Long accountId = auditProps.optLong("O365_ACCOUNT_ID");
				Long lastCacheUpdateTime = CacheUtil.getLastGeneratedCacheTime(accountId, reportName);
				if (lastCacheUpdateTime != null && ((System.currentTimeMillis() - lastCacheUpdateTime) <= 300000L))
				{
					return true;
				}
				else
				{
					JSONObject reportProps = new JSONObject();
					reportProps.put("REPORT_ID", ReportHandler.getReportId(reportName));
					reportProps.put("USER_ID", RoleHandler.getDefaultAdminUserId());
					reportProps.put("O365_ACCOUNT_ID", accountId);
					reportProps.put("IS_GRAPH", false);
					reportProps.put("HIDE_JOB", true);
					ReportsJob reportsJob = ReportHandler.executeReport(reportProps);
					while (!reportsJob.isCompleted())
					{
						logger.log(Level.FINEST, "Audit Profile Waiting for cache population. Account Id - " +
								accountId + (auditProps.has("PROFILE_ID") ? ". Profile Id - " + auditProps.getLong("PROFILE_ID") : ""));
						Thread.sleep(5000);
					}
					if (!reportsJob.isHasError())
					{
						return true;
					}
					logger.log(Level.INFO, reportName + " cache generation failed for account id - " + accountId);
					return false;
				}

			}
		}
		catch(Exception e){
			if ("EX_RECIPIENTS".equals(reportName) && e.getMessage().contains("REPORT_GENERATION_NOT_FOUND"))
			{
				return CacheUtil.loadRecipientCache(key, auditProps.optLong("O365_ACCOUNT_ID"), true);
			}
			else
			{
				// Rethrows as a new Exception carrying only the message text. Callers such as
				// executeAuditProfile decide what happened by searching that text.
				throw new Exception(e.getMessage());
			}
		}
	}

	/**
	 * Returns false after recording index_not_ready and the current time on the schedule's audit
	 * configuration row. If recording that status fails, it returns true, so the profile still
	 * runs.
	 */
	public static boolean checkESIndexAndUpdateStatus(Long profileID, Long scheduleID){
		if(!isESIndexReady(profileID))
		{
			try{
				UpdateQuery updateQuery = new UpdateQueryImpl("O365AuditConfiguration");
				updateQuery.setCriteria(new Criteria(Column.getColumn("O365AuditConfiguration", "SCHEDULE_ID"), scheduleID, 0));
				updateQuery.setUpdateColumn("LAST_AUDIT_TIME", new Timestamp(System.currentTimeMillis()));
				updateQuery.setUpdateColumn("LAST_AUDIT_STATUS", "o365.elasticsearch.index_not_ready");
				CommonUtil.getPersistenceLite().update(updateQuery);
			}
			catch(Exception e){
				logger.log(Level.WARNING,"Error occurred while updating O365AuditConfiguration status",e);
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * A profile's index counts as ready unless its lower-cased index health is RED. A base-table
	 * row without an index name also counts as ready.
	 */
	public static boolean isESIndexReady(long profileID)
	{
		Row row = ProfileHandler.getBaseTableRow(profileID);
		String indexName = (String) row.get("TABLE_INDEX_NAME");
		if (indexName != null)
		{
			return ESHandler.getIndicesHealth(new String[]{indexName.toLowerCase()}) != ClusterHealthStatus.RED;
		}
		return true;
	}
}
