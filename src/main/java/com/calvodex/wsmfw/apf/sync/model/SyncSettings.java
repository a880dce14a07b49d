/*
 * Loads the synchronization settings of one app configuration: its application id and name, its
 * scheduler configuration and one SyncAdvSettings per app entity, keyed by entity id. The
 * constructor runs one joined query and hands the result to init. init builds the scheduler config
 * and every SyncAdvSettings from that same data object instead of querying per entity. toJSON
 * nests the scheduler and per-entity JSON under the app fields.
 */
package com.calvodex.wsmfw.apf.sync.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.common.interfaces.ModelInterface;
import com.calvodex.wsmfw.apf.scheduler.model.SchedulerConfig;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This is class is to hold app synchronization settings
 */
public class SyncSettings implements ModelInterface {
    
    private static Logger logger = Logger.getLogger("ADSLogger");

	private Long appConfigId;
	private Long appId;
	private String appName;
	private SchedulerConfig schedulerConfig;
	/**
	 * Keyed by the APP_ENTITY_ID of each sync settings row; as a HashMap its iteration order is
	 * unspecified.
	 */
	private HashMap<Long, SyncAdvSettings> syncAdvSettings;


	/**
	 * Get synchronization settings for specific application
	 * @param appConfigId
	 * @throws Exception
	 */
	public SyncSettings(Long appConfigId) throws Exception
    {
		// One query gathers the application, schedule, sync settings, account linking,
		// review-update and attribute mapping rows, so init and the SyncAdvSettings it builds run
		// no further settings queries.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAppConfig"));
		sq.addSelectColumn(Column.getColumn(null, "*"));
		
		sq.addJoin(new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
		sq.addJoin(new Join("APFAppConfig", "APFScheduleSettings", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 1));
		sq.addJoin(new Join("APFScheduleSettings", "APFScheduleConfig", new String[]{"SCHEDULE_CONFIG_ID"}, new String[]{"SCHEDULE_CONFIG_ID"}, 1));
		sq.addJoin(new Join("APFAppConfig", "APFSyncSettings", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 1));
		sq.addJoin(new Join("APFAppConfig", "APFAccountLinkingConfig", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 1));

		sq.addJoin(new Join("APFSyncSettings", "APFSyncSettingReviewUpdateAttrDetails", new String[]{"SYNC_SETTINGS_ID"}, new String[]{"SYNC_SETTINGS_ID"}, 1));
		sq.addJoin(new Join("APFAppConfig", "APFAttrMappingConfig", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 2));
		
		// The where clause keeps only visible mappings in the external-app-to-UD direction, so the
		// SyncAdvSettings objects built from this data object see only those mappings.
		Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, 0).and(new Criteria(Column.getColumn("APFAttrMappingConfig", "IS_VISIBLE"), true, 0));
		
		int syncDirection = SyncConstants.APFSyncDirection.EXTERNAL_APP_TO_UD.getDirectionCode();
		criteria = criteria.and(new Criteria(Column.getColumn("APFAttrMappingConfig", "MAPPING_DIRECTION"), syncDirection, 0));
		
		sq.setCriteria(criteria);
		
		// Mapping rows are ordered by UD attribute id, ascending.
		sq.addSortColumn(new SortColumn(Column.getColumn("APFAttrMappingConfig", "UD_ATTRIBUTE_ID"), true));

		DataObject dataObject = CommonUtil.getPersistence().get(sq);

		init(appConfigId, dataObject);
	}
	
	public Long getAppConfigId()
    {
		return appConfigId;
	}
	
	public Long getAppId()
    {
		return appId;
	}
	
	public String getAppName()
    {
		return appName;
	}
	
	public SchedulerConfig getSchedulerConfig()
    {
		return schedulerConfig;
	}
	
	
	
	/**
	 * Get sync advanced settings for a specific app entity
	 * @param appEntityID
	 * @return
	 */
	public SyncAdvSettings getSyncAdvSettings(Long appEntityID)
    {
		// Returns null for an entity id that had no sync settings row.
		return syncAdvSettings.get(appEntityID);
	}
	
	public SyncAdvSettings getSyncAdvSettings()
	{
		// With several entities this returns whichever one the HashMap yields first; with none it
		// returns null.
		return syncAdvSettings.isEmpty() ? null : syncAdvSettings.values().iterator().next();
	}
	
	/**
	 * Initialize sync settings using data object
	 * @param appConfigId
	 * @param dataObject
	 * @throws Exception
	 */
	private void init(Long appConfigId, DataObject dataObject) throws Exception
    {		
		Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, 0);

		Row appConfigRow = dataObject.getRow("APFAppConfig", criteria);
		
		// An appConfigId with no matching row ends construction here.
		if(appConfigRow == null){
			throw new RuntimeException("Appconfig Row is null");
		}
		// Looked up through the app config row; the application row is reached through the join
		// on APP_ID.
		Row applicationRow = dataObject.getRow("APFApplications", appConfigRow);
		
		this.appConfigId = (Long) appConfigRow.get("APP_CONFIG_ID");
		this.appId = (Long) appConfigRow.get("APP_ID");
		this.appName = (String) applicationRow.get("APP_NAME");
		
		// Built from the same data object, reading the schedule rows joined in the constructor's
		// query.
		schedulerConfig = new SchedulerConfig(appConfigId, dataObject);
		
		syncAdvSettings = new HashMap<Long, SyncAdvSettings>();
		
		// Only sync settings rows linked to this app config row are visited; a second row with the
		// same entity id replaces the earlier entry in the map.
		Iterator itr = dataObject.getRows("APFSyncSettings", appConfigRow);

		// APFSyncSettings - rows
		while(itr.hasNext())
		{
			Row syncSettingRow = (Row) itr.next();

			if(syncSettingRow == null){
				throw new RuntimeException("Syncsettings row is null");
			}
			
			Long appEntityID = (Long) syncSettingRow.get("APP_ENTITY_ID");
			
			// Passing the shared data object makes SyncAdvSettings skip its own queries; it throws
			// if this entity has no account linking row in that object.
			SyncAdvSettings syncAdvSettingsObj = new SyncAdvSettings(this.appConfigId, appEntityID, dataObject);	
			this.syncAdvSettings.put(appEntityID, syncAdvSettingsObj);
		}
	}

	@Override 
	public JSONObject toJSON(){
		JSONObject syncSettings = new JSONObject();

		syncSettings.put("appConfigId", appConfigId);
		syncSettings.put("appId", appId);
		syncSettings.put("appName", appName);

		syncSettings.put("schedulerConfig", schedulerConfig.toJSON());

		JSONObject syncAdvSettingsJson = new JSONObject();
		for(Map.Entry<Long, SyncAdvSettings> entry : syncAdvSettings.entrySet()){
			// Map keys become strings in JSON, so entity id 42 is written under the key "42".
			syncAdvSettingsJson.put(entry.getKey().toString(), entry.getValue().toJSON());
		}

		syncSettings.put("syncAdvSettings", syncAdvSettingsJson);

		return syncSettings;
	}
}
