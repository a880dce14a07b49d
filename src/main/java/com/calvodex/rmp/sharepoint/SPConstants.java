/*
 * Collects SharePoint-module constants, enums that map stored integer codes to states, and static
 * helpers for restore flags, i18n text, audit entries and settings from SystemParams. Loading the
 * class runs the static block, which reads the common thread count and the FIPS flag from
 * SystemParams before creating the shared COMMON_WORKER_THREAD_POOL. The size passed to that pool
 * is therefore fixed when the class is first used. The other pool counts keep their defaults
 * unless setSharePointThreadsCount is later called for their type. The int arrays group
 * BackupJobStatus ids into sets that callers can test membership against.
 */
package com.calvodex.rmp.sharepoint;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPConstants
	{
		public static final int SPO_MAX_ITEM_VERSIONS_COUNT = 25000;

		public static final Integer SP_SITES_IN_FREE_EDITION = 2;
		public static final Integer OD_SITES_IN_FREE_EDITION = 10;

		/**
		 * List.contains on this list matches only Integer elements, so a template id passed as a
		 * long or Long never matches.
		 */
		public static final List<Integer> unsupportedListTemplatesForRestore = Arrays.asList(401, 425, 600, 1221, 420, 530, 544, 550, 880, 3100, 1305, 1309);
		public static final List<String> indexedDateTimeFields = Arrays.asList("FieldValuesAsText.Created", "FieldValuesAsText.Modified", "CreatedTime", "ModifiedTime");
		public static final String indexedSizeField = "FieldValuesAsText.File_x0020_Size";

		// SharePoint thread pools
		public static int COMMON_WORKER_THREAD_POOL_COUNT = 5;
		/**
		 * These counts are plain mutable statics that the static block and
		 * setSharePointThreadsCount overwrite from SystemParams.
		 */
		public static int WEB_BACKUP_THREAD_POOL_COUNT = 4;
		public static int LIST_BACKUP_THREAD_POOL_COUNT = 3;
		public static int WEB_DOWNLOAD_THREAD_POOL_COUNT = 1;

		public static boolean IS_FIPS_ENABLED = false;

		/**
		 * Backup file extension type
		 */
		public static final String BACKUP_FILE_EXT = ".dat";

		/**
		 * Runs after the field initializers above it, so the defaults 5, 4, 3, 1 and false are
		 * assigned first and then overridden. Moving this block above those declarations would let
		 * the initializers reset the values read from SystemParams. The pool field declared below
		 * has no initializer, so the assignment made here is not overwritten.
		 */
		static
			{
				// set the thread count
				setSharePointThreadsCount(ThreadType.COMMON_THREAD);

				// Customize Properties
				applyCustomization();

				// The count is passed as an int once at class load, so later changes to
				// COMMON_WORKER_THREAD_POOL_COUNT do not reach this pool. For example, a
				// SystemParams value of 8 passes 8, while a missing or unparsable value passes the
				// default 5.
				COMMON_WORKER_THREAD_POOL = new WorkerThreadPool(COMMON_WORKER_THREAD_POOL_COUNT);
			}

		/**
		 * Common worker thread pool.
		 */
		public static WorkerThreadPool COMMON_WORKER_THREAD_POOL;

		public static final List<String> unsupportedListForDownload = Arrays.asList("Master Page Gallery", "Site Pages", "Form Templates", "Social", "Style Library");

		public static final List<String> supportedAttachmentsContentTypeForTeams = Arrays.asList("application/vnd.microsoft.card.fluidEmbedCard", "reference");

		public enum SiteType
			{
				SharePoint, OneDrive, MSTeams;
			}

		public enum SiteConfigurationSettings
			{
				AUTO_LICENSE_NEW_SP_SITES, AUTO_LICENSE_NEW_OD_SITES;
			}

		public enum BaseType
			{
				GenericList, // list
				DocumentLibrary, // library
				Unused,
				DiscussionBoard,
				Survey,
				Issue,
				Channels,
				Posts;

				/**
				 * Maps stored base-type codes by explicit cases, not by ordinal: 6 returns Posts
				 * although Posts is the eighth constant. No code yields Unused or Channels, and
				 * any unlisted code such as 2 or -1 falls back to GenericList instead of failing.
				 */
				public static BaseType fromInt(int value)
					{
						switch (value)
							{
								case 0:
									return GenericList;
								case 1:
									return DocumentLibrary;
								case 3:
									return DiscussionBoard;
								case 4:
									return Survey;
								case 5:
									return Issue;
								case 6:
									return Posts;
								default:
									return GenericList;
							}
					}
			}

		public enum FileSystemObjectType
			{
				File, Folder;
			}

		public enum DataRetrievalType
			{
				PRE_RESTORE, UI, BACKUP, RESTORE, DOWNLOAD;
			}

		public enum BackupExplorationType
			{
				ORGANIZATION_VIEW, BACKUP_JOB_VIEW;
			}

		public enum SPOperationType
			{
				BACKUP, RESTORE, DOWNLOAD;
			}

		public enum SPRestoreHistoryItemType
			{
				LIST, LIST_ITEM;
			}

		public enum OperationStatus
			{
				QUEUED(6),
				SUCCESS(1),
				RUNNING(-1),
				FAILED(0),
				WARNING(2),
				INTERRUPTED(3),
				SKIPPED(13);

				private OperationStatus(int statusId)
					{
						this.statusId = statusId;
					}

				int statusId;

				public int getId()
					{
						return statusId;
					}

				/**
				 * Reverses getId, except that 4 also maps to FAILED, so fromInt(0) and fromInt(4)
				 * give the same constant. Codes outside the listed ones return null, so callers
				 * must check the result before using it.
				 */
				public static OperationStatus fromInt(int value)
					{
						switch (value)
							{
								case -1:
									return RUNNING;
								case 1:
									return SUCCESS;
								case 0:
									return FAILED;
								case 4:
									return FAILED;
								case 2:
									return WARNING;
								case 3:
									return INTERRUPTED;
								case 13:
									return SKIPPED;
								case 6:
									return QUEUED;
								default:
									return null;
							}
					}
			}

		/**
		 * Besides COMPLETED and WARNING, this set includes several interrupted states, so a job
		 * stopped partway still counts here.
		 */
		public static final int[] SUCCESSFUL_BACKUP_STATUS_IDS = {
				BackupJobStatus.COMPLETED.getId(), BackupJobStatus.INTERRUPTED_IN_QUEUE.getId(), BackupJobStatus.CHANGE_REPOSITORY_INTERRUPTED.getId(),
				BackupJobStatus.INTERRUPTED.getId(), BackupJobStatus.FAILED_BEFORE_SITE_ENUMERATION_AND_INTERRUPTED.getId(), BackupJobStatus.WARNING.getId()
		};

		/**
		 * All three arrays are built from BackupJobStatus.getId at class load, so changing an id
		 * in that enum changes these sets.
		 */
		public static final int[] UNREVIEWABLE_BACKUP_STATUS_IDS = {
				BackupJobStatus.INTERRUPTED_IN_QUEUE.getId(), BackupJobStatus.CHANGE_REPOSITORY_IN_QUEUE.getId(), BackupJobStatus.REPOSITORY_DELETED.getId(),
				BackupJobStatus.REPOSITORY_CHANGED.getId(), BackupJobStatus.FAILED_BEFORE_SITE_ENUMERATION.getId(), BackupJobStatus.FAILED_BEFORE_SITE_ENUMERATION_AND_INTERRUPTED.getId(),
				BackupJobStatus.CHANGE_REPOSITORY_FAILED.getId(), BackupJobStatus.CHANGE_REPOSITORY_INTERRUPTED.getId()
		};

		/**
		 * Holds repository change, deletion and changed states. CHANGE_REPOSITORY_INTERRUPTED
		 * appears in all three arrays.
		 */
		public static final int[] NON_BACKUP_STATUS_IDS = {
				BackupJobStatus.CHANGE_REPOSITORY_IN_QUEUE.getId(), BackupJobStatus.CHANGE_REPOSITORY_SUCCESS.getId(), BackupJobStatus.CHANGE_REPOSITORY_INTERRUPTED.getId(),
				BackupJobStatus.CHANGE_REPOSITORY_FAILED.getId(), BackupJobStatus.REPOSITORY_DELETED.getId(), BackupJobStatus.REPOSITORY_CHANGED.getId()
		};

		public static final String SP_DATA_1_PREFIX = "spdata_1";
		public static final String SP_DATA_3_PREFIX = "spdata_3";
		public static final String MS_TEAMS_DATA_PREFIX = "msteamsdata";
		public static final String SP_RESTORED_DATA_PREFIX = "sp_restored_data";

		/**
		 * Ids are explicit and not contiguous (13 and 14 are unused, and STOPPING, NOBACKUPS and
		 * RUNNING are negative). No reverse lookup exists here, so persisted values must be
		 * compared through getId, not ordinal.
		 */
		public static enum BackupJobStatus
			{
				STOPPING(-3), NOBACKUPS(-2), RUNNING(-1), FAILED(0),
				COMPLETED(1), WARNING(2), INTERRUPTED(3),
				FAILED_BEFORE_SITE_ENUMERATION(4), FAILED_BEFORE_SITE_ENUMERATION_AND_INTERRUPTED(5),
				IN_QUEUE(6), INTERRUPTED_IN_QUEUE(7), CHANGE_REPOSITORY_IN_QUEUE(8), REPOSITORY_DELETED(9),
				CHANGE_REPOSITORY_SUCCESS(10), CHANGE_REPOSITORY_FAILED(11), CHANGE_REPOSITORY_INTERRUPTED(12),
				REPOSITORY_CHANGED(15);

				private BackupJobStatus(int statusId)
					{
						this.statusId = statusId;
					}

				int statusId;

				public int getId()
					{
						return statusId;
					}
			}

		// Time range units.
		public static final int DAYS = 1;
		public static final int MONTHS = 2;
		public static final int YEARS = 3;
		public static final int FOREVER = 4;

		/*
		 * SP object types.
		 */
		public enum SPObjectType
			{
				SITE, WEB, LIST, NONE, CHANNELS;
			}
		/*
		 * Share Point File types.
		 */
		public enum SPFileType
			{
				SITE_PROPERTIES,
				WEB_PROPERTIES,
				WEB_ROLE_ASSIGNMENTS,
				LIST_PROPERTIES,
				LIST_PROPERTIES_CT,
				LIST_DEFAULT_VIEW_DATA,
				LIST_ROLE_ASSIGNMENTS,
				LIST_VIEW,
				LIST_ITEMS,
				TEAM_PROPERTIES,
				CHANNEL_PROPERTIES,
				CHANNEL_POST_ITEMS;

				/**
				 * Only codes 4 and 8 are recognised, and they equal the ordinals of
				 * LIST_PROPERTIES_CT and LIST_ITEMS. Every other code, including other valid
				 * ordinals such as 2, returns SITE_PROPERTIES. Reordering the constants does not
				 * update these two codes.
				 */
				public static SPFileType fromInt(int val)
					{
						if (val == 4)
							{
								return LIST_PROPERTIES_CT;
							}
						else if (val == 8)
							{
								return LIST_ITEMS;
							}
						return SITE_PROPERTIES;
					}
			}

		/*
		 * List item sync types.
		 */
		public enum ListItemSyncType
			{
				ChangeToken, PagingInfo;
			}

		public enum ESItemType
			{
				LIST_ITEM, ATTACHMENT, WEB_PART, POST_MESSAGE, POST_MESSAGE_REPLY;

				/**
				 * Codes 0 to 4 equal the constants' ordinals; any other code returns null.
				 */
				public static ESItemType fromInt(int value)
					{
						switch (value)
							{
								case 0:
									return LIST_ITEM;
								case 1:
									return ATTACHMENT;
								case 2:
									return WEB_PART;
								case 3:
									return POST_MESSAGE;
								case 4:
									return POST_MESSAGE_REPLY;
								default:
									return null;
							}
					}
			}

		public enum RestoreType
			{
				SITE, LIST, LIST_ITEM_VERSION;
			}

		public enum UISearchType
			{
				KEYWORD, DATETIME;

				/**
				 * Unknown codes default to KEYWORD rather than failing.
				 */
				public static UISearchType fromInt(int val)
					{
						if (val == 0)
							{
								return KEYWORD;
							}
						else if (val == 1)
							{
								return DATETIME;
							}

						return KEYWORD;
					}

				/**
				 * Matching ignores case, and any other text also yields KEYWORD. A null argument
				 * throws NullPointerException from equalsIgnoreCase.
				 */
				public static UISearchType fromString(String str)
					{
						if (str.equalsIgnoreCase("keyword"))
							{
								return KEYWORD;
							}
						else if (str.equalsIgnoreCase("datetime"))
							{
								return DATETIME;
							}
						return KEYWORD;
					}
			}

		/*
		 * Flag values for restore options.
		 */
		public enum RestoreOption
			{
				/**
				 * Each option is a distinct power of two from 2 to 512, so options combine into
				 * one int by OR. Bit value 1 is assigned to no option.
				 */
				CHANGED_ITEMS(2),
				MISSING_ITEMS(4),
				ALL_VERSIONS(8),
				ONLY_CURRENT_VERSION(16),
				OVERWRITE(32),
				MERGE(64),
				PERMISSIONS(128),
				SUBSITES(256),
				VIEWS(512);

				private RestoreOption(int value)
					{
						this.value = value;
					}

				private int value;

				public int getValue()
					{
						return value;
					}
			}

		/**
		 * Checks whether the flag of the given restore option is set in the given
		 * restore options value.
		 */
		public static boolean restoreOptionsHasFlag(int value, RestoreOption restoreOption)
			{
				// True only when every bit of the option is already set in value. With value 40
				// (OVERWRITE 32 plus ALL_VERSIONS 8), 40|8 is 40, so ALL_VERSIONS is found, while
				// 40|64 is 104, so MERGE is not.
				return (value | restoreOption.getValue()) == value;
			}

		/**
		 * Get i18n string
		 *
		 * @param key :- i18n key
		 * @return :- text for the key in the default locale
		 */
		public static String getI18NString(String key)
			{
				// Always resolves the bundle for the default locale, not a per-user locale.
				return ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale()).getString(key);
			}

		/**
		 * Adds an audit entry for a SharePoint action.
		 *
		 * @param categoryId     Category of the audited action.
		 * @param activityObject Activity Object details.
		 * @param activityTypeId Integer value of the activityType in Audit.
		 * @param status         Status value of the corresponding action of a particular
		 *                       task.
		 */
		public static long fillAuditDetails(long categoryId,
										  String activityObject, int activityTypeId, String status)
			{
				// Delegates with null parameters, so no AUDIT_PARAMS entry is added.
				return fillAuditDetails(categoryId,
										activityObject, activityTypeId, status, null);
			}

		/**
		 * Adds an audit entry for a SharePoint action with additional parameters.
		 *
		 * @param parameters optional audit parameters, may be null
		 */
		public static long fillAuditDetails(long categoryId,
										  String activityObject, int activityTypeId, String status, JSONObject parameters)
			{
				try
					{
						JSONObject auditObject = new JSONObject();
						// Any exception in this block, including one raised while reading the user
						// credential, is caught below, so no audit is recorded and 0 is returned.
						auditObject.put("LOGIN_ID", AuthUtil.getUserCredential().getLoginId());
						auditObject.put("MODULE_ID", RMPAuditHandler.SHAREPOINT);
						auditObject.put("CATEGORY_ID", categoryId);
						auditObject.put("ACTIVITY_OBJECT", activityObject);
						auditObject.put("ACTIVITY_TYPE_ID", activityTypeId);
						auditObject.put("STATUS", status);

						// If any parameters are passed, add them to auditObject
						if (parameters != null)
							{
								// Parameters are nested one level down, so an object holding count
								// 3 is stored as AUDIT_PARAMS, then NORMAL, then count 3.
								auditObject.put(
										"AUDIT_PARAMS",
										new JSONObject().put("NORMAL", parameters));
							}

						return RMPAuditHandler.fillAuditDetails(auditObject, false);
					}
				catch (Exception ex)
					{
						ex.printStackTrace();
					}

				// Reached only after an exception, returning 0 in place of the handler's result.
				return 0L;
			}

		/**
		 * SharePoint Thread Pool count type SP_COMMON_WORKER_THREAD_POOL_COUNT - Common
		 * Thread count SP_WEB_BACKUP_THREAD_POOL_COUNT - Web thread count
		 * SP_LIST_BACKUP_THREAD_POOL_COUNT - List thread count
		 */
		public static enum ThreadType
			{
				/**
				 * Each value is the PARAM_NAME looked up in the SystemParams table.
				 */
				COMMON_THREAD("SP_COMMON_WORKER_THREAD_POOL_COUNT"),
				WEB_THREAD("SP_WEB_BACKUP_THREAD_POOL_COUNT"),
				LIST_THREAD("SP_LIST_BACKUP_THREAD_POOL_COUNT"),
				DOWNLOAD_THREAD("SP_DOWNLOAD_THREAD_POOL_COUNT");

				private ThreadType(String value)
					{
						this.value = value;
					}

				private String value;

				public String getValue()
					{
						return value;
					}
			}

		/**
		 * Reads the thread count of the given thread type from SystemParams and
		 * sets the matching pool count.
		 */
		@SuppressWarnings("resource")
		public static void setSharePointThreadsCount(ThreadType type)
			{
				try
					{
						SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SystemParams"));
						selectQuery.addSelectColumn(Column.getColumn("SystemParams", "*"));
						// Filters SystemParams on PARAM_NAME against the type's key; only the
						// first matching row is used below.
						Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), type.getValue(), 0);
						selectQuery.setCriteria(criteria);
						DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
						// With no matching row nothing changes and the current counts remain.
						if (dataObject.size("SystemParams") > 0)
							{
								Row row = dataObject.getFirstRow("SystemParams");
								String paramName = row.get("PARAM_NAME").toString();

								// Branches on the name stored in the row rather than on the type
								// argument. Any name other than the common, web or list keys,
								// including the download key, sets the download count.
								if (paramName.equals(ThreadType.COMMON_THREAD.getValue()))
									{
										// A non-numeric PARAM_VALUE makes parseInt throw, which is
										// logged and leaves the count at its previous value.
										COMMON_WORKER_THREAD_POOL_COUNT = Integer.parseInt(row.get("PARAM_VALUE").toString());
									}
								else if (paramName.equals(ThreadType.WEB_THREAD.getValue()))
									{
										WEB_BACKUP_THREAD_POOL_COUNT = Integer.parseInt(row.get("PARAM_VALUE").toString());
									}
								else if (paramName.equals(ThreadType.LIST_THREAD.getValue()))
									{
										LIST_BACKUP_THREAD_POOL_COUNT = Integer.parseInt(row.get("PARAM_VALUE").toString());
									}
								else
									{
										WEB_DOWNLOAD_THREAD_POOL_COUNT = Integer.parseInt(row.get("PARAM_VALUE").toString());
									}
							}
					}
				catch (Exception e)
					{
						// Failures are logged at info level and not rethrown, so the static block
						// still completes with the default counts.
						LogWriter.sharepoint.info("Exception in setSharePointThreadsCount(): " + LogWriter.getStackTrace(e));
					}
			}

		/**
		 * @return the siteTypes
		 */
		public static JSONArray getSiteTypes()
			{
				// The entries follow the SiteType declaration order: SharePoint, OneDrive, then
				// MSTeams.
				JSONArray options = new JSONArray();
				options.put(O365Constants.getI18NString("rmp.sharepoint.site_type.sharepoint"));
				options.put(O365Constants.getI18NString("rmp.sharepoint.site_type.onedrive"));
				options.put(O365Constants.getI18NString("rmp.sharepoint.site_type.teams"));

				return options;
			}

		/**
		 * Set Customized options parameters.
		 */
		public static boolean applyCustomization()
			{
				// Boolean.parseBoolean returns true only for the text true in any case, so a null
				// value or any other text sets FIPS to false.
				String isFipsEnabled = GeneralUtil.getSystemParamsValue("IS_FIPS_ENABLED"); // No I18N
				IS_FIPS_ENABLED = Boolean.parseBoolean(isFipsEnabled);
				return IS_FIPS_ENABLED;
			}
	}
