/*
 * Loads and holds the synchronization settings of one app entity within one app configuration: the
 * sync flags and ids, the attribute ids whose updates need review, the account linking and the
 * attribute mappings. Both constructors end in init, which reads all of these from a DataObject by
 * table and entity id. One constructor runs its own settings query plus a separate attributes
 * query. The other reuses a data object already fetched by the caller and passes no attributes
 * data object. After construction the object is only read, through getters or toJSON.
 */
package com.calvodex.wsmfw.apf.sync.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.attributes.model.AccountLinking;
import com.calvodex.wsmfw.apf.applications.attributes.model.AttribMapping;
import com.calvodex.wsmfw.apf.applications.attributes.service.APFAttributeHandler;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.interfaces.ModelInterface;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is to store synchronization settings for a particular app
 */
public class SyncAdvSettings implements ModelInterface
{
	private Long appConfigId;
	private Long appEntityId;
	/**
	 * Attribute ids taken from the review-update detail rows of this entity's sync settings row,
	 * in the order the data object returns them.
	 */
	private ArrayList<Long> appApprovalAttribs;
	/**
	 * Primary key of the matching sync settings row; init sets it before collecting the
	 * review-update rows, because those rows are matched on it.
	 */
	private Long syncSettingsId;
	
	// sync settings
	private Boolean isProvisioningEnabled;
	private Boolean isAutoCreationEnabled;
	private Boolean isUpdateApprovalRequired;
	private Boolean isAutomaticOffBoardingEnabled;
	private Integer automaticOffBoardingOperation;
	private Boolean isFilterEnabled;
	private Integer provisioningDirection;
	private Long creationTemplateId;
	private Long modificationTemplateId;
	private Long criteriaId;
	
	/**
	 * Filled only from the data object given to init; attrMappings(direction) queries on its own
	 * and does not read this list.
	 */
	private ArrayList<AttribMapping> attrMappings;
	/**
	 * Always set once init returns, because init throws when the linking row is missing, so the
	 * linking getters and toJSON can dereference it.
	 */
	private AccountLinking accountLinking;


	/**
	 * Get specific app configuration using app config id, app entity id and an already fetched data object
	 * @param appConfigID
	 * @param appEntityId
	 * @param dataObject
	 * @throws Exception
	 */
	public SyncAdvSettings(Long appConfigID, Long appEntityId, DataObject dataObject) throws Exception
	{
		this.appConfigId = appConfigID;
		this.appEntityId = appEntityId;

		// No query runs here: the caller's data object must already hold this entity's sync
		// settings and account linking rows, or init throws, and AccountLinking and AttribMapping
		// receive null in place of an attributes data object.
		init(dataObject, null);
	}
	
	/**
	 * Get specific app configuration using app config id and app entity id
	 * @param appConfigId
	 * @param appEntityId
	 * @throws Exception
	 */
	public SyncAdvSettings(Long appConfigId, Long appEntityId) throws Exception
	{
		this.appConfigId = appConfigId;
		this.appEntityId = appEntityId;
		
		// One query loads the app config together with its account linking, this entity's
		// attribute mappings, its sync settings and the review-update attribute rows, so init can
		// read everything from a single data object.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAppConfig"));
		sq.addSelectColumn(Column.getColumn(null, "*"));
		sq.addJoin(new Join("APFAppConfig", "APFAccountLinkingConfig", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 1));
		sq.addJoin(new Join("APFAppConfig", "APFAttrMappingConfig", new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), Column.getColumn("APFAttrMappingConfig", "APP_CONFIG_ID"), 0).and(new Criteria(Column.getColumn("APFAttrMappingConfig", "APP_ENTITY_ID"), appEntityId, 0)), 1));
		sq.addJoin(new Join("APFAppConfig", "APFSyncSettings", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 1));
		sq.addJoin(new Join("APFSyncSettings", "APFSyncSettingReviewUpdateAttrDetails", new String[]{"SYNC_SETTINGS_ID"}, new String[]{"SYNC_SETTINGS_ID"}, 1));
		
		Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, 0);
		// Filters each joined table on the same entity, so the result holds only rows for this app
		// entity and not for sibling entities of the same app config. The attribute mapping table
		// is filtered in its join, so an entity without mappings still returns its settings.
		criteria = criteria.and(new Criteria(Column.getColumn("APFSyncSettings", "APP_ENTITY_ID"), appEntityId, 0));
		criteria = criteria.and(new Criteria(Column.getColumn("APFAccountLinkingConfig", "APP_ENTITY_ID"), appEntityId, 0));
		criteria = criteria.and(new Criteria(Column.getColumn("APFSyncSettings", "APP_CONFIG_ID"), appConfigId, 0));

		sq.setCriteria(criteria);

		DataObject dataObject = CommonUtil.getPersistence().get(sq);
		// Attribute rows come from a second query and are passed with the settings to init, where
		// AccountLinking and AttribMapping are built from both.
		DataObject attrsDO = getAttrsDO();
		
		init(dataObject, attrsDO);
	}
	
	public Long getAppConfigId()
    {
		return appConfigId;
	}
	
	public Long getAppEntityId()
    {
		return appEntityId;
	}
	
	public Long getUdLinkingAttrib()
    {
		return accountLinking.getUdAttributeId();
	}
	public Long getAppLinkingAttrib()
    {
		return accountLinking.getAppAttributeId();
	}
	
	public ArrayList<Long> getAppApprovalAttribs()
    {
		// Returns a shallow copy, so a caller adding or removing ids does not change this object's
		// list.
		return (ArrayList<Long>) appApprovalAttribs.clone();
	}
	
	public Long getSyncSettingsId()
    {
		return syncSettingsId;
	}

	public Boolean getProvisioningEnabled() {
		return isProvisioningEnabled;
	}

	public Boolean getAutoCreationEnabled() {
		return isAutoCreationEnabled;
	}

	public Boolean getUpdateApprovalRequired() {
		return isUpdateApprovalRequired;
	}

	public Boolean getIsAutomaticOffBoardingEnabled() {
		return isAutomaticOffBoardingEnabled;
	}

	public Boolean getFilterEnabled() {
		return isFilterEnabled;
	}

	public Integer getProvisioningDirection() {
		return provisioningDirection;
	}

	public Long getCreationTemplateId() {
		return creationTemplateId;
	}

	public Long getModificationTemplateId() {
		return modificationTemplateId;
	}
	
	public Integer getAutomaticOffBoardingOperation() {
		return automaticOffBoardingOperation;
	}

	public Long getCriteriaId() {
		return criteriaId;
	}

	/**
	 * Returns the field itself, not a copy, so changes made by a caller show in later calls and in
	 * toJSON.
	 */
	public ArrayList<AttribMapping> getAttrMappings() {
		return attrMappings;
	}

	public AccountLinking getAccountLinking() {
		return accountLinking;
	}
	
	/**
	 * Get attribute mappings for the given sync direction
	 * @param direction
	 * @return
	 * @throws Exception
	 */
	public List<AttribMapping> attrMappings(SyncConstants.APFSyncDirection direction) throws Exception
	{
		// Queries mappings afresh for this config, this entity and the direction's code, so the
		// result does not depend on the mappings loaded at construction.
		List<AttribMapping> attrMappings = APFAttributeHandler.getMappingAttributes(appConfigId, appEntityId, direction.getDirectionCode());			
		
		return attrMappings;
	}
	
	/**
	 * Initialize app configuration object using the settings data object and the attributes data object
	 * @param advSettingsDO
	 * @param attrsDO
	 * @throws Exception
	 */
	private void init(DataObject advSettingsDO, DataObject attrsDO) throws Exception
	{		
		// The data object may carry rows for several entities of the same app config, as when
		// SyncSettings passes its shared one, so each lookup below is narrowed to this entity.
		Criteria criteria = new Criteria(Column.getColumn("APFSyncSettings", "APP_ENTITY_ID"), appEntityId, 0);
		
		Row syncSettingsRow = advSettingsDO.getRow("APFSyncSettings", criteria);
		
		if(syncSettingsRow == null){
			// A missing sync settings row ends construction with this RuntimeException, before any
			// field other than the two ids is set.
			throw new RuntimeException("APFSyncSettings Row is null");
		}
		
		syncSettingsId = (Long) syncSettingsRow.get("SYNC_SETTINGS_ID");
		
		isProvisioningEnabled = (Boolean) syncSettingsRow.get("IS_PROVISIONING_ENABLED");
		isAutoCreationEnabled = (Boolean) syncSettingsRow.get("AUTOMATIC_CREATION_ENABLED");
		isUpdateApprovalRequired = (Boolean) syncSettingsRow.get("UPDATE_APPROVAL_REQUIRED");
		isAutomaticOffBoardingEnabled = (Boolean) syncSettingsRow.get("AUTOMATIC_OFF_BOARDING_ENABLED");
		automaticOffBoardingOperation = (Integer) syncSettingsRow.get("AUTOMATIC_OFF_BOARDING_OPERATION");
		isFilterEnabled = (Boolean) syncSettingsRow.get("IS_FILTER_ENABLED");
		provisioningDirection = (Integer) syncSettingsRow.get("PROVISIONING_DIRECTION");
		creationTemplateId = (Long) syncSettingsRow.get("CREATION_TEMPLATE_ID");
		modificationTemplateId = (Long) syncSettingsRow.get("MODIFICATION_TEMPLATE_ID");
		criteriaId = (Long) syncSettingsRow.get("CRITERIA_ID");
	
		// Both lists are created anew here, so they are non-null after init even when no rows
		// match.
		this.appApprovalAttribs = new ArrayList<Long>();
		this.attrMappings = new ArrayList<AttribMapping>();
		
		// Review-update rows are matched by sync settings id, not entity id, so this step depends
		// on syncSettingsId having been read above; when no rows match, the list stays empty.
		criteria = new Criteria(Column.getColumn("APFSyncSettingReviewUpdateAttrDetails", "SYNC_SETTINGS_ID"), syncSettingsId, 0);
		Iterator appApprovalAttribItr = advSettingsDO.getRows("APFSyncSettingReviewUpdateAttrDetails", criteria);
				
		while(appApprovalAttribItr.hasNext())
		{
			Row autoUpdateAttribRow = (Row) appApprovalAttribItr.next();
			appApprovalAttribs.add((Long) autoUpdateAttribRow.get("ATTRIBUTE_ID"));
		}
		
		// Exactly one linking row is taken for this entity; it is required, unlike the mapping
		// rows below.
		criteria = new Criteria(Column.getColumn("APFAccountLinkingConfig", "APP_ENTITY_ID"), appEntityId, 0);
		
		// account linking configuration of the app - a row
		Row accountLinkingRow = advSettingsDO.getRow("APFAccountLinkingConfig", criteria);
		
		if(accountLinkingRow == null){
			throw new RuntimeException("APFAccountLinking row is null");
		}
		
		accountLinking = new AccountLinking(accountLinkingRow, attrsDO);
		
		// With zero mapping rows attrMappings stays empty; each row found becomes one
		// AttribMapping, built with the same attributes data object, which is null in the reuse
		// path.
		criteria = new Criteria(Column.getColumn("APFAttrMappingConfig", "APP_ENTITY_ID"), appEntityId, 0);

		// Attribute mapping of the app configuration - rows
		Iterator attrMappingsItr = advSettingsDO.getRows("APFAttrMappingConfig", criteria);
		
		while(attrMappingsItr.hasNext())
		{
			Row attrMap = (Row)attrMappingsItr.next();
			attrMappings.add(new AttribMapping(attrMap, attrsDO));
		}
	}

	private DataObject getAttrsDO() throws Exception
	{
		// Selects only APFAttributes columns, reaching them from the app config through the
		// application and its app-vs-entity rows.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAppConfig"));
		sq.addSelectColumn(Column.getColumn("APFAttributes", "*"));
		
		sq.addJoin(new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
		sq.addJoin(new Join("APFApplications", "APFAppVsEntity", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
		sq.addJoin(new Join("APFAppVsEntity", "APFAttributes", new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, 1));
		
		// The or makes the result hold the attributes of every entity of the application whose
		// name equals this app type name, plus the attributes of this entity.
		Criteria criteria = new Criteria(Column.getColumn("APFApplications", "APP_NAME"), ApplicationConstants.APFAppType.ZOHO_DIRECTORY.getAppTypeName(), 0);
		criteria = criteria.or(new Criteria(Column.getColumn("APFAppVsEntity", "APP_ENTITY_ID"), appEntityId, 0));
		
		sq.setCriteria(criteria);
		
		DataObject attrsDO = CommonUtil.getPersistenceLite().get(sq);
		return attrsDO;
	}

	@Override 
	public JSONObject toJSON(){

		JSONObject json = new JSONObject();

		// The two ids are put only when non-null; the later put calls pass values straight to
		// org.json, whose put removes the key for a null value, so unset flags or ids are absent
		// from the output.
		if(appConfigId != null){
			json.put("appConfigId", appConfigId);
		}

		if(appEntityId != null){
			json.put("appEntityId", appEntityId);
		}
		json.put("syncSettingsId", syncSettingsId);
		// Written as an array of numbers, for example ids 12 and 15 give [12,15]; an empty list
		// gives [].
		json.put("appApprovalAttribs", new JSONArray(appApprovalAttribs));
		json.put("isProvisioningEnabled", isProvisioningEnabled);
		json.put("isAutoCreationEnabled", isAutoCreationEnabled);
		json.put("isUpdateApprovalRequired", isUpdateApprovalRequired);
		json.put("isAutomaticOffBoardingEnabled", isAutomaticOffBoardingEnabled);
		json.put("automaticOffBoardingOperation", automaticOffBoardingOperation);
		json.put("isFilterEnabled", isFilterEnabled);
		json.put("provisioningDirection", provisioningDirection);
		json.put("creationTemplateId", creationTemplateId);
		json.put("modificationTemplateId", modificationTemplateId);
		json.put("criteriaId", criteriaId);

		// accountLinking is non-null whenever a constructor completed, because init throws before
		// finishing without it.
		json.put("accountLinking", accountLinking.toJSON());

		JSONArray attrMappingsArr = new JSONArray();
		for(AttribMapping attribMapping : attrMappings){
			attrMappingsArr.put(attribMapping.toJSON());
		}

		// Mappings go under the key attrMapping, singular, which differs from the field name.
		json.put("attrMapping", attrMappingsArr);

		return json;
	}
}
