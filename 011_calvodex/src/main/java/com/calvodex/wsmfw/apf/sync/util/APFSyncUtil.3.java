package com.calvodex.wsmfw.apf.sync.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.applications.attributes.model.AccountLinking;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.scheduler.APFScheduleManager;
import com.calvodex.wsmfw.apf.scheduler.model.SchedulerConfig;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;
import com.calvodex.wsmfw.apf.sync.tasks.APFSyncTask;
import com.calvodex.wsmfw.apf.util.APFCommonUtil;
import com.calvodex.wsmfw.apf.util.JSONUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and saves account linking, attribute mapping, sync settings
 * and schedules for an application configuration, plus helpers for those tasks.
 */
public class APFSyncUtil {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	public static List<AccountLinking> getAccountLinkingForAdvConfig(Long appConfigId, ArrayList<APFAppEntity> appEntities) {
		List<AccountLinking> accountLinkings = new ArrayList<>();
			try {
                SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAccountLinkingConfig"));
                sq.addSelectColumn(Column.getColumn(null, "*"));
                Criteria criteria = new Criteria(Column.getColumn("APFAccountLinkingConfig", "APP_CONFIG_ID"), appConfigId, 0);
                sq.setCriteria(criteria);
                sq.addSortColumn(new SortColumn(Column.getColumn("APFAccountLinkingConfig", "UD_ATTRIBUTE_ID"), true));

                DataObject dataObject = CommonUtil.getPersistence().get(sq);

                // With no linking rows the result is empty; otherwise one entry is built per
                // entity, in the order of appEntities.
                if (!dataObject.isEmpty()) {
                    for (APFAppEntity entity : appEntities) {
                        criteria = new Criteria(Column.getColumn("APFAccountLinkingConfig", "APP_ENTITY_ID"), entity.getAppEntityId(), 0);
                        Row accountLinkRow = dataObject.getRow("APFAccountLinkingConfig", criteria);
						AccountLinking accountLinking = new AccountLinking(accountLinkRow, null);
						accountLinkings.add(accountLinking);
					}
				}
			} catch (Exception e) {
				LOGGER.log (Level.SEVERE, "Exception occured while getting Account linking for the AppConfigId = {0},{1}", new Object[]{appConfigId, e}) ;
			}
			return accountLinkings;
		}

	public static Boolean updateAdvConfiguration(JSONObject configuration, Long appConfigId) {
		try {
			// Without the import sync capability only the account linking is updated
			if(!(APFApplicationUtil.hasCapability(appConfigId, ApplicationConstants.APFCapability.IMPORT_SYNC))) {
				updateAccountLinking(configuration, appConfigId);
				return true;
			}

			SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAppConfig"));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            sq.addJoin(new Join("APFAppConfig", "APFSyncSettings", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 1));
			sq.addJoin(new Join("APFAppConfig", "APFAccountLinkingConfig", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 1));
			sq.addJoin(new Join("APFAppConfig", "APFAttrMappingConfig", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 1));
			Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, 0);
			sq.setCriteria(criteria);

            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            JSONArray settings = configuration.getJSONArray("accountLinking");
			for(int index = 0; index < settings.length(); index++) {
				JSONObject accountLinking = settings.getJSONObject(index);
				ApplicationConstants.APFSyncLevel syncLevel = ApplicationConstants.APFSyncLevel.getSyncLevel(accountLinking.getInt("syncLevel"));
				// Entries whose level is not editable are skipped, so read-only settings keep
				// their stored values whatever the request holds.
				if(syncLevel == ApplicationConstants.APFSyncLevel.SYNC_SETTING_EDITABLE) {
					criteria = new Criteria(Column.getColumn("APFAccountLinkingConfig", "APP_ENTITY_ID"), accountLinking.getLong("appEntityId"), 0);
					Row accountLinkingRow = dataObject.getRow("APFAccountLinkingConfig", criteria);
					accountLinkingRow.set("UD_ATTRIBUTE_ID", accountLinking.getLong("udAttributeID"));
					accountLinkingRow.set("LINK_ATTRIBUTE_ID", accountLinking.getLong("linkAppAttributeID"));
					dataObject.updateRow(accountLinkingRow);
				}
			}

			settings = configuration.getJSONArray("attrMapping");
			for(int index = 0; index < settings.length(); index++) {
				JSONArray attrMapping = settings.getJSONArray(index);
				// An empty mapping group has no row to read a sync level from, so code 0 is used
				// for it.
				Integer syncLevelCode = attrMapping.length() != 0 ? attrMapping.getJSONObject(0).getInt("syncLevel") : 0;
				ApplicationConstants.APFSyncLevel syncLevel = ApplicationConstants.APFSyncLevel.getSyncLevel(syncLevelCode);

				// Attribute mappings are changed only when the group's first entry says the
				// setting is editable; the level of the other entries is not checked.
				if(syncLevel == ApplicationConstants.APFSyncLevel.SYNC_SETTING_EDITABLE) { //sync setting is editable
					for(int attrMapIndex = 0; attrMapIndex < attrMapping.length(); attrMapIndex++) {
						JSONObject attrMap = attrMapping.getJSONObject(attrMapIndex);
						// Every mapping row with this directory attribute is given the same link
						// attribute.
						criteria = new Criteria(Column.getColumn("APFAttrMappingConfig", "UD_ATTRIBUTE_ID"), attrMap.getLong("udAttributeID"), 0);
						Iterator<Row> attrMappingRows = dataObject.getRows("APFAttrMappingConfig", criteria);
						while (attrMappingRows.hasNext()) {
							Row attrMappingRow = attrMappingRows.next();
							attrMappingRow.set("LINK_ATTRIBUTE_ID", attrMap.getLong("linkAppAttributeID"));
							dataObject.updateRow(attrMappingRow);
						}
					}
				}
			}

            settings = configuration.getJSONArray("syncSettings");
            for (int index = 0; index < settings.length(); index++) {
                JSONObject syncSettings = settings.getJSONObject(index);
                String entityName = syncSettings.getString("entityName");
                ApplicationConstants.APFEntityType entityType = ApplicationConstants.APFEntityType.getEntityType(entityName);
                ApplicationConstants.APFSyncLevel syncLevel = ApplicationConstants.APFSyncLevel.getSyncLevel(syncSettings.getInt("syncLevel"));
                if (syncLevel == ApplicationConstants.APFSyncLevel.SYNC_SETTING_EDITABLE) {
                    criteria = new Criteria(Column.getColumn("APFSyncSettings", "APP_ENTITY_ID"), syncSettings.getLong("appEntityId"), 0);
                    Row syncSettingsRow = dataObject.getRow("APFSyncSettings", criteria);
                    syncSettingsRow.set("IS_PROVISIONING_ENABLED", syncSettings.getBoolean("isProvisioningEnabled"));

                    // Group entities skip the create, modify and delete options and the
                    // off-boarding operation; only provisioning and filter settings apply to them.
                    if (!Objects.equals(entityType, ApplicationConstants.APFEntityType.GROUP)) {
                        List<ApplicationConstants.APFEntityAction> supportedREntityActionList =
                                APFApplicationUtil.getSupportedActionsForAppEntity(syncSettings.getLong("appEntityId"), ApplicationConstants.APFApplicationModule.IMPORT);

                        // Each option is written only when the entity supports that import action,
                        // so unsupported options keep their stored values.
                        for (ApplicationConstants.APFEntityAction supportedEntityAction : supportedREntityActionList) {
                            switch (supportedEntityAction) {
                                case CREATE:
                                    syncSettingsRow.set("AUTOMATIC_CREATION_ENABLED", syncSettings.getBoolean("isAutoCreationEnabled"));
                                    break;
                                case MODIFY:
                                    // The attribute mapping group and the first account linking
                                    // are picked by this sync setting's position, so the
                                    // "syncSettings" and "attrMapping" arrays are read as parallel
                                    // lists.
                                    Boolean haveApprovalAttributes = updateAutoApprovAttribs((Long) syncSettingsRow.get("SYNC_SETTINGS_ID"), syncSettings.getJSONArray("appApprovalAttribs"), configuration.getJSONArray("attrMapping").getJSONArray(index), configuration.getJSONArray("accountLinking").getJSONObject(0));
                                    // Update approval stays off unless the request asks for it and
                                    // at least one approval attribute is also a mapped or linking
                                    // attribute; otherwise the saved flag would point at an empty
                                    // attribute list.
                                    syncSettingsRow.set("UPDATE_APPROVAL_REQUIRED", syncSettings.getBoolean("isUpdateApprovalRequired") && haveApprovalAttributes);
                                    break;
                                case DELETE:
                                    syncSettingsRow.set("AUTOMATIC_OFF_BOARDING_ENABLED", syncSettings.getBoolean("isAutomaticOffBoardingEnabled"));
                                    break;
                                default:
                                    break;
                            }
                        }
                        syncSettingsRow.set("AUTOMATIC_OFF_BOARDING_OPERATION",
                                SyncConstants.APFAutoRemovalOperation.getOperation(syncSettings.getInt("automaticOffBoardingOperation")).getOperationCode());
                    }

                    syncSettingsRow.set("IS_FILTER_ENABLED", syncSettings.getBoolean("isFilterEnabled"));
                    // A criteria is saved and linked only when both provisioning and filtering are
                    // on; otherwise the stored CRITERIA_ID is left as it is.
                    if (syncSettings.getBoolean("isProvisioningEnabled") && syncSettings.getBoolean("isFilterEnabled")) {
                        JSONObject savedCriteria = syncSettings.getJSONObject("savedCriteria");
                        Long criteriaId = savedCriteria.getLong("criteriaId");
                        getCriteriaService().saveCriteria(null,null,criteriaId,null,savedCriteria,new JSONObject(),true);
						syncSettingsRow.set("CRITERIA_ID", criteriaId);
                    }
                    dataObject.updateRow(syncSettingsRow);
                }
            }
            // All account linking, mapping and sync setting changes are written in one update,
            // after every row has been set.
            CommonUtil.getPersistence().update(dataObject);

			// "settings" now holds the "syncSettings" array, so the job inputs list only the
			// entities whose provisioning is enabled.
			updateSyncSchSettings(appConfigId, configuration.getJSONObject("scheduleSettings"), settings);
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while saving advanced configuration for the AppConfigId :: " + appConfigId, e);
		}
		return false;
	}

	/**
	 * Collects the criteria id of every sync setting of the app config and deletes them in a
	 * single call.
	 */
	public static void deleteCriteria(Long appConfigId) throws Exception {
		Criteria criteria = new Criteria(new Column("APFSyncSettings", "APP_CONFIG_ID"), appConfigId, 0);
		Iterator<Row> rows = CommonUtil.getPersistence().get("APFSyncSettings", criteria).getRows("APFSyncSettings");
		List<Long> criteriaIdList = new ArrayList<>();
		while(rows.hasNext()){
			Row row = rows.next();
			criteriaIdList.add((Long) row.get("CRITERIA_ID"));
		}
		getCriteriaService().deleteCriteria(criteriaIdList);
    }

    /**
     * The ids go into a set, so duplicate link attributes count once.
     */
    private static Set<Long> getAttributeIdsFromAttrMapping(JSONArray attrMappings) throws DataAccessException {
        Set<Long> attrIds = new HashSet<>();
        attrMappings.forEach(attrMapping -> attrIds.add(((JSONObject) attrMapping).getLong("linkAppAttributeID")));
        return attrIds;
    }

	public static void updateSyncSchSettings(Long appConfigId, JSONObject schSettings, JSONArray syncSettings) throws Exception {
		Persistence persistence = CommonUtil.getPersistence();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("APFScheduleSettings"));
        sq.addSelectColumn(Column.getColumn(null, "*"));
        sq.addJoin(new Join("APFScheduleSettings", "APFScheduleConfig", new String[]{"SCHEDULE_CONFIG_ID"}, new String[]{"SCHEDULE_CONFIG_ID"}, 2));
		Criteria criteria = new Criteria(Column.getColumn("APFScheduleSettings", "APP_CONFIG_ID"), appConfigId, 0);
		sq.setCriteria(criteria);

        DataObject dataObject = persistence.get(sq);
        SchedulerConfig schConfigObj = new SchedulerConfig(appConfigId);
		// The schedule is rewritten only when the submitted settings differ from the stored ones,
		// so an unchanged form does not re-register the job.
		if (!schSettings.similar(schConfigObj.toJSON())) {
			Row schConfigRow = dataObject.getRow("APFScheduleConfig");
            if (schSettings.optBoolean("isScheduleEnabled")) {
                if (!validateScheduleConfigInputData(schSettings)) {
                    throw new APFException("Invalid Schedule settings data");
                }

                // Schedule settings row update
                schConfigRow.set("HOURS", schSettings.getInt("hours"));
                schConfigRow.set("MINUTES", schSettings.getInt("minutes"));
                schConfigRow.set("SCHEDULER_INTERVAL_TYPE", schSettings.getInt("schedulerIntervalType"));
                schConfigRow.set("DAY_OF_WEEK", schSettings.getInt("dayOfWeek"));
                schConfigRow.set("DAY_OF_MONTH", schSettings.getInt("dayOfMonth"));
                schConfigRow.set("WEEK_OF_MONTH", schSettings.getInt("weekOfMonth"));
                schConfigRow.set("MONTH_OF_YEAR", schSettings.getInt("monthOfYear"));
            }

            JSONObject schProps = getScheduleProps(schSettings, appConfigId);
			schProps.put("scheduleJobId",schConfigObj.getScheduleJobId());
			// The job id is cleared and saved first, then set again from the id returned by
			// addOrUpdateSchedule, so the row only ends up holding the id of the job that now
			// exists.
			schConfigRow.set("SCHEDULE_JOB_ID",null);
			schConfigRow.set("IS_SCHEDULE_ENABLED", schSettings.getBoolean("isScheduleEnabled"));
            dataObject.updateRow(schConfigRow);
            // The updated DataObject returned here is reused so the second update works on the
            // persisted state.
            dataObject = persistence.update(dataObject);

            Long schJobId = APFScheduleManager.addOrUpdateSchedule(schProps, getJobInputsForSync(appConfigId, syncSettings));
			schConfigRow = dataObject.getRow("APFScheduleConfig");
			schConfigRow.set("SCHEDULE_JOB_ID",schJobId);
            dataObject.updateRow(schConfigRow);
            persistence.update(dataObject);
        }
    }

	/*
	 Validate the user given data for Schedule Settings
	 */
	private static boolean validateScheduleConfigInputData(JSONObject scheduleConfig) throws Exception {

		String scheduleSettingsFilePath = APFCommonUtil.getFilePath("ScheduleConfig.json");
		JSONObject schConfigData = JSONUtil.parseJSON(scheduleSettingsFilePath);
		int hours = -1;

		// Only interval types 0 and 2 can pass, because any other type leaves hours at -1 and is
		// rejected below. Type 0 needs hours from 12 to 24; type 2 needs a multiple of 3 from 0 to
		// 21, e.g. 9 passes and 10 fails.
		if (scheduleConfig.getInt("schedulerIntervalType") == 0) {
			hours = scheduleConfig.getInt("hours");

			if (hours < 12 || hours > 24) {
				return false;
			}
		}

		if(scheduleConfig.getInt("schedulerIntervalType") == 2)
		{
			hours = scheduleConfig.getInt("hours");

			if(hours < 0 || hours > 21 || hours%3 != 0)
			{
				return false;
			}
		}

		if (hours == -1) {
			return false;
		}

		int monthOfYear = schConfigData.getInt("month_of_year");
		int dayOfMonth = schConfigData.getInt("day_of_month");
		int weekOfMonth = schConfigData.getInt("week_of_month");

		// Month, day of month and week of month must equal the values from ScheduleConfig.json,
		// minutes must be 0 and day of week must be 1 to 7.
		if (scheduleConfig.getInt("monthOfYear") == monthOfYear && scheduleConfig.getInt("dayOfWeek") >= 1 && scheduleConfig.getInt("dayOfWeek") <= 7 && scheduleConfig.getInt("dayOfMonth") == dayOfMonth && scheduleConfig.getInt("minutes") == 0 && scheduleConfig.getInt("weekOfMonth") == weekOfMonth) {
			return true;
		}

		return false;
	}

	/**
	 * The row is disabled before the scheduled job, and errors are only logged, so the row may end
	 * up disabled while the job is still enabled.
	 */
	public static void disableScheduler(Long appConfigId) {
		try {
			SchedulerConfig schedulerConfig = new SchedulerConfig(appConfigId);
			UpdateQuery updateQuery = new UpdateQueryImpl("APFScheduleConfig");
			updateQuery.setCriteria(new Criteria(Column.getColumn("APFScheduleConfig", "SCHEDULE_JOB_ID"), schedulerConfig.getScheduleJobId(), 0));
			updateQuery.setUpdateColumn("IS_SCHEDULE_ENABLED", false);
			CommonUtil.getPersistence().update(updateQuery);

			APFScheduleManager.enableOrDisableSchedule(schedulerConfig.getScheduleJobId(), false);
		} catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while disabling scheduler for appConfigId: " + appConfigId, e);
        }
    }

    private static JSONObject getScheduleProps(JSONObject schSettings, Long appConfigId) throws Exception {

        // The props start as a copy of the settings, so the keys added here do not change the
        // caller's object.
        JSONObject schProps = new JSONObject(schSettings.toString());
        schProps.put("scheduleClass", APFSyncTask.class.getName());
        schProps.put("scheduleName", "Sync".concat("_").concat(String.valueOf(appConfigId)));
        // The snake_case keys win over the camelCase ones when both are present.
        Integer intervalType = schSettings.has("scheduler_interval_type") ? schSettings.getInt("scheduler_interval_type") : schSettings.getInt("schedulerIntervalType");
		schProps.put("intervalType", intervalType);
		Boolean isScheduleEnabled = schSettings.has("is_schedule_enabled") ? schSettings.getBoolean("is_schedule_enabled") : schSettings.getBoolean("isScheduleEnabled");
		schProps.put("isScheduleEnabled", isScheduleEnabled);
		return schProps;
	}

	/*
	 Build the job inputs for the sync schedule from the app config and its sync settings
	 */
	private static HashMap<String, String> getJobInputsForSync(Long appConfigId, JSONArray syncSettings) throws Exception{

		HashMap<String, String> jobInputs = new HashMap<>();
		jobInputs.put("APP_CONFIG_ID", String.valueOf(appConfigId));
		List<Long> appEntityIds = new ArrayList<>();
		// With no sync settings only the user entity is scheduled.
		if(syncSettings == null) {
            Long userAppEntityId = APFApplicationUtil.getAppEntityId(appConfigId, ApplicationConstants.APFEntityType.USER.getEntityTypeName());
            appEntityIds.add(userAppEntityId);
		} else {
            for (int index = 0; index < syncSettings.length(); index++) {
                JSONObject entitySettings = syncSettings.getJSONObject(index);
                if (entitySettings.getBoolean("isProvisioningEnabled")) {
                    Long appEntityId = entitySettings.getLong("appEntityId");
                    appEntityIds.add(appEntityId);
                }
            }
        }

		// The ids are stored as List.toString text, e.g. ids 12 and 15 give "[12, 15]"; an empty
		// list gives "[]".
		jobInputs.put("ENTITY_TYPE_IDS", appEntityIds.toString());
		// The job keeps the zuid of the current thread, so this must run in a request that has
		// one.
		jobInputs.put("ZUID", String.valueOf(ADSSaSThreadLocal.getCurrentZuid()));

		return jobInputs;
	}

    public static Boolean updateAutoApprovAttribs(Long syncSettingsId, JSONArray autoApprovAttribs, JSONArray attrMappings, JSONObject accountLinking) throws Exception {
        Persistence persistence = CommonUtil.getPersistence();
        // All earlier review attributes of this sync setting are removed before the new set is
        // added, so the call replaces the set rather than merging it.
        DeleteQuery dq = new DeleteQueryImpl("APFSyncSettingReviewUpdateAttrDetails");
        Criteria criteria = new Criteria(Column.getColumn("APFSyncSettingReviewUpdateAttrDetails", "SYNC_SETTINGS_ID"), syncSettingsId, 0);
        dq.setCriteria(criteria);
        persistence.delete(dq);

        DataObject dataObject = persistence.constructDataObject();
        // Only attributes that are mapped, plus the account linking attribute, may be kept as
        // approval attributes; other submitted ids are dropped.
        Set<Long> mappedAttrIds = getAttributeIdsFromAttrMapping(attrMappings);
        mappedAttrIds.add(accountLinking.getLong("linkAppAttributeID"));

        // For example, with mapped ids {4, 7}, linking id 9 and submitted ids [7, 8], only 7 is
        // saved and the method returns true; with [8] nothing is saved and it returns false.
        Boolean haveApprovalAttributes = false;
        for (int index = 0; index < autoApprovAttribs.length(); index++) {
            Long attrId = autoApprovAttribs.getLong(index);
            if (mappedAttrIds.contains(attrId)) {
                haveApprovalAttributes = true;
                Row autoApprovRow = new Row("APFSyncSettingReviewUpdateAttrDetails");
                autoApprovRow.set("SYNC_SETTINGS_ID", syncSettingsId);
                autoApprovRow.set("ATTRIBUTE_ID", attrId);
                dataObject.addRow(autoApprovRow);
            }
        }
        persistence.add(dataObject);
        return haveApprovalAttributes;
    }
}
