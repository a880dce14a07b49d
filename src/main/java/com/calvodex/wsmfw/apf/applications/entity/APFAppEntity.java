/*
 * Builds an application-entity model from three persisted rows: the app-to-entity link row, the
 * entity definition row and an optional sync-properties row. The constructors find those rows in
 * different ways. Two search a DataObject the caller has already loaded, one runs its own joined
 * query by app entity ID, and one takes the rows directly. Every path ends in init. init copies
 * the IDs from the link row and the type and display name from the entity row. It copies the sync
 * table names, review column and level only when a sync-properties row exists. toJSON and toString
 * then expose these fields.
 */
package com.calvodex.wsmfw.apf.applications.entity;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.interfaces.ModelInterface;

import java.io.Serializable;

import org.json.JSONObject;

public class APFAppEntity implements ModelInterface, Serializable {

	private static final long serialVersionUID = 1203633536805636030L;
	private Long appEntityId;
	private Long appId;
	/**
	 * This field and the sync table, column and level fields come only from the sync-properties
	 * row, and they stay null without one.
	 */
	private String baseTableName;
	private Long entityId;
	/**
	 * Resolved by APFEntityType.getEntityType from the entity row's ENTITY_NAME.
	 */
	private ApplicationConstants.APFEntityType entityType;
	private String displayName;
	private String syncBaseTableName;
	private String syncBufferTableName;
	private ApplicationConstants.APFSyncLevel syncLevel;
	private String syncReviewDisplayNameColumn;

	/**
	 * Uses rows the caller already holds. init reads entityRow and appVsEntityRow directly, while
	 * appEntitySyncPropsRow may be null.
	 */
	public APFAppEntity(Row entityRow, Row appVsEntityRow, Row appEntitySyncPropsRow) throws Exception {
		init(entityRow, appVsEntityRow, appEntitySyncPropsRow);
	}

	/**
	 * Searches a caller-loaded DataObject and matches the link row by entity ID only. When the
	 * DataObject links that entity to several apps, the three-argument constructor narrows the
	 * match by app entity ID.
	 */
	public APFAppEntity(Long entityId, DataObject dataObject) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("APFAppVsEntity", "ENTITY_ID"), entityId, QueryConstants.EQUAL);

		Row appVsEntityRow = dataObject.getRow("APFAppVsEntity", criteria);
		// The entity row is the one the DataObject relates to the link row just found.
		Row apfEntityRow = dataObject.getRow("APFEntity", appVsEntityRow);

		criteria = new Criteria(Column.getColumn("APFAppVsEntity", "APP_ENTITY_ID"), appVsEntityRow.get("APP_ENTITY_ID"),
				QueryConstants.EQUAL);
		// The sync-properties row is searched by the link's APP_ENTITY_ID, and init accepts a null
		// result.
		Row appEntitySyncPropsRow = dataObject.getRow("APFAppEntitySyncProps", criteria);

		init(apfEntityRow, appVsEntityRow, appEntitySyncPropsRow);
	}

	public APFAppEntity(Long entityId, DataObject dataObject, Long appEntityId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("APFAppVsEntity", "ENTITY_ID"), entityId, QueryConstants.EQUAL);
		// Both IDs are ANDed, so the link row is the one for this exact app entity.
		criteria = criteria.and(new Criteria(Column.getColumn("APFAppVsEntity", "APP_ENTITY_ID"), appEntityId, QueryConstants.EQUAL));

		Row appVsEntityRow = dataObject.getRow("APFAppVsEntity", criteria);
		Row apfEntityRow = dataObject.getRow("APFEntity", appVsEntityRow);

		criteria = new Criteria(Column.getColumn("APFAppVsEntity", "APP_ENTITY_ID"), appVsEntityRow.get("APP_ENTITY_ID"),
				QueryConstants.EQUAL);
		Row appEntitySyncPropsRow = dataObject.getRow("APFAppEntitySyncProps", criteria);

		init(apfEntityRow, appVsEntityRow, appEntitySyncPropsRow);
	}

	/**
	 * Queries the link table, joined to the entity and sync-properties tables, for a single app
	 * entity ID.
	 */
	public APFAppEntity(Long appEntityId) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAppVsEntity"));
		sq.addSelectColumn(Column.getColumn(null, "*"));
		// Both joins are inner. An app entity that lacks an entity row or a sync-properties row
		// therefore returns nothing and reaches the exception below, so on this path a
		// sync-properties row is always present.
		sq.addJoin(new Join("APFAppVsEntity", "APFEntity", new String[] {"ENTITY_ID"}, new String[] {"ENTITY_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("APFAppVsEntity", "APFAppEntitySyncProps", new String[] {"APP_ENTITY_ID"}, new String[] {"APP_ENTITY_ID"}, Join.INNER_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("APFAppVsEntity", "APP_ENTITY_ID"), appEntityId, QueryConstants.EQUAL);
		sq.setCriteria(criteria);

		DataObject dataObject =  CommonUtil.getPersistence().get(sq);
		// An unknown ID gives an empty result and an unchecked RuntimeException, not the checked
		// Exception the constructor declares.
		if(dataObject.isEmpty()) {
			throw new RuntimeException("Invalid app entity ID");
		}
		// The criteria limit the result to this one app entity, so the related entity and sync
		// rows are found from the single link row.
		Row appVsEntityRow = dataObject.getRow("APFAppVsEntity");
		Row entityRow = dataObject.getRow("APFEntity", appVsEntityRow);
		Row appEntitySyncPropsRow = dataObject.getRow("APFAppEntitySyncProps", appVsEntityRow);
		init(entityRow, appVsEntityRow, appEntitySyncPropsRow);
	}

	public Long getAppEntityId() {
		return appEntityId;
	}

	public Long getAppId() {
		return appId;
	}

	public String getBaseTableName() {
		return baseTableName;
	}

	public Long getEntityId() {
		return entityId;
	}

	public ApplicationConstants.APFEntityType getEntityType() {
		return entityType;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getSyncBaseTableName() {
		return syncBaseTableName;
	}

	public String getSyncReviewDisplayNameColumn() {
		return syncReviewDisplayNameColumn;
	}

	public String getSyncBufferTableName() {
		return syncBufferTableName;
	}

	public ApplicationConstants.APFSyncLevel getSyncLevel() {
		return syncLevel;
	}

	/**
	 * Both entityRow and appVsEntityRow must be non-null because they are read without checks.
	 * Only the sync-properties row is optional.
	 */
	private void init(Row entityRow, Row appVsEntityRow, Row appEntitySyncPropsRow) throws Exception {
		this.appId = (Long) appVsEntityRow.get("APP_ID");
		this.appEntityId = (Long) appVsEntityRow.get("APP_ENTITY_ID");
		this.entityId = (Long) appVsEntityRow.get("ENTITY_ID");
		this.entityType = ApplicationConstants.APFEntityType.getEntityType((String) entityRow.get("ENTITY_NAME"));
		this.displayName = (String) entityRow.get("DISPLAY_NAME");

		if (appEntitySyncPropsRow != null) {
			this.baseTableName = (String) appEntitySyncPropsRow.get("BASE_TABLE_NAME");
			this.syncBaseTableName = (String) appEntitySyncPropsRow.get("SYNC_BASE_TABLE_NAME");
			this.syncBufferTableName = (String) appEntitySyncPropsRow.get("SYNC_BUFFER_TABLE_NAME");
			this.syncReviewDisplayNameColumn = (String) appEntitySyncPropsRow.get("SYNC_REVIEW_DISPLAY_NAME_COLUMN");
			// SYNC_LEVEL is read as an Integer and mapped to the enum through getSyncLevel.
			this.syncLevel = ApplicationConstants.APFSyncLevel.getSyncLevel((Integer) appEntitySyncPropsRow.get("SYNC_LEVEL"));
		}
	}

	/**
	 * IDs and syncLevel are added only when set, but entityType is dereferenced directly, so it
	 * must be set before this is called.
	 */
	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		if(appId !=null) {
			json.put("appId", appId);
		}
		if(entityId !=null) {
			json.put("entityId", entityId);
		}
		if(appEntityId !=null) {
			json.put("appEntityId", appEntityId);
		}
		json.put("entityName", entityType.getEntityTypeName());
		// The key is discBaseTableName although the value is baseTableName. org.json removes a key
		// whose value is null, so unset table names and an unset display name are simply absent.
		json.put("discBaseTableName", baseTableName);
		json.put("syncBufferTableName", syncBufferTableName);
		json.put("syncBaseTableName", syncBaseTableName);
		json.put("displayName", displayName);
		if(syncLevel != null) {
			// Written as the level's code, not as the enum name.
			json.put("syncLevel", syncLevel.getSyncLevelCode());
		}
		return json;
	}

	@Override
	public String toString() {
		// Prints only the IDs, the entity type and the display name; the sync fields are left out.
		return "APFAppEntity{" +
				"appEntityId=" + appEntityId +
				", appId=" + appId +
				", entityId=" + entityId +
				", entityName=" + entityType +
				", displayName='" + displayName + '\'' +
				'}';
	}
}
