package com.calvodex.rmp.azure;

import com.adventnet.persistence.Row;

import java.util.BitSet;

import org.json.JSONObject;

/**
 * One Azure AD object in a backup: its identity (GUID from Microsoft Graph, OBJECT_ID in the
 * product's tables), name, type and change type, the attribute values that changed in this backup
 * (change data, with the set of changed attribute ids as a mask) and all its values as of the
 * latest backup (aggregated change data). Values are kept under "b" + attribute id and the value
 * before the change under "o" + attribute id (see AzureAttribute).
 */
public class ObjCurrentInfoRecord {

	private String objectGuid;
	private long objectId;
	private String objectDisplayName;
	private AzureConstants.AzureObjectType objectType;
	private AzureConstants.ChangeType changeType;
	private JSONObject changeData = new JSONObject();
	private JSONObject aggregatedChangeData = new JSONObject();
	private BitSet changeMask = new BitSet();

	public ObjCurrentInfoRecord() {
	}

	/** The object as Microsoft Graph returned it (id, displayName, ...). */
	public ObjCurrentInfoRecord(JSONObject graphObject, AzureConstants.AzureObjectType objectType) {
		// Both fields are null when Graph left them out; the OBJECT_ID is set later.
		this.objectGuid = graphObject.optString("id", null);
		this.objectDisplayName = graphObject.optString("displayName", null);
		this.objectType = objectType;
	}

	/** A copy; its change data, aggregated values and mask can be changed without touching the original. */
	public ObjCurrentInfoRecord(ObjCurrentInfoRecord other) {
		this.objectGuid = other.objectGuid;
		this.objectId = other.objectId;
		this.objectDisplayName = other.objectDisplayName;
		this.objectType = other.objectType;
		this.changeType = other.changeType;
		// Copied through their text, so nested objects and arrays are not shared with the
		// original.
		this.changeData = new JSONObject(other.changeData.toString());
		this.aggregatedChangeData = new JSONObject(other.aggregatedChangeData.toString());
		this.changeMask = (BitSet) other.changeMask.clone();
	}

	/**
	 * The object as stored in a backup table row (OBJECT_ID, OBJECT_GUID, OBJECT_NAME, OBJECT_TYPE,
	 * CHANGE_TYPE, and its values in BACKUP_DATA).
	 */
	public ObjCurrentInfoRecord(Row row) {
		Object id = row.get("OBJECT_ID");
		// A row without OBJECT_ID gives 0.
		this.objectId = id == null ? 0L : ((Number) id).longValue();
		this.objectGuid = (String) row.get("OBJECT_GUID");
		this.objectDisplayName = (String) row.get("OBJECT_NAME");
		Object type = row.get("OBJECT_TYPE");
		if (type != null) {
			// OBJECT_TYPE is stored as an index into getValues(), so reordering that array changes
			// the type of every stored row; a number outside it throws.
			this.objectType = AzureConstants.AzureObjectType.getValues()[((Number) type).intValue()];
		}
		Object change = row.get("CHANGE_TYPE");
		if (change != null) {
			this.changeType = AzureConstants.ChangeType.parse(((Number) change).intValue());
		}
		Object data = row.get("BACKUP_DATA");
		// Blank or missing BACKUP_DATA leaves the values empty rather than failing the parse.
		if (data != null && !data.toString().trim().isEmpty()) {
			this.aggregatedChangeData = new JSONObject(data.toString());
		}
	}

	public ObjCurrentInfoRecord objectGuid(String objectGuid) {
		this.objectGuid = objectGuid;
		return this;
	}

	public ObjCurrentInfoRecord objectId(long objectId) {
		this.objectId = objectId;
		return this;
	}

	public ObjCurrentInfoRecord objectName(String objectDisplayName) {
		this.objectDisplayName = objectDisplayName;
		return this;
	}

	public ObjCurrentInfoRecord objectType(AzureConstants.AzureObjectType objectType) {
		this.objectType = objectType;
		return this;
	}

	public ObjCurrentInfoRecord changeType(AzureConstants.ChangeType changeType) {
		this.changeType = changeType;
		return this;
	}

	public String getObjectGuid() {
		return objectGuid;
	}

	public long getObjectId() {
		return objectId;
	}

	public void setObjectId(long objectId) {
		this.objectId = objectId;
	}

	public String getObjectDisplayName() {
		return objectDisplayName;
	}

	public AzureConstants.AzureObjectType getObjectType() {
		return objectType;
	}

	public AzureConstants.ChangeType getChangeType() {
		return changeType;
	}

	public void setChangeType(AzureConstants.ChangeType changeType) {
		this.changeType = changeType;
	}

	/** The values that changed in this backup. */
	public JSONObject getChangeData() {
		// The live object: changes to it change this record.
		return changeData;
	}

	/** Replaces the changed values with (a copy of) the given ones. */
	public void setChangeData(JSONObject changeData) {
		// A null argument gives empty change data; the copy keeps the caller's later edits out of
		// this record.
		this.changeData = changeData == null ? new JSONObject() : new JSONObject(changeData.toString());
	}

	/** All values of the object as of this backup. */
	public JSONObject getAggregatedChangeData() {
		return aggregatedChangeData;
	}

	/** Starts from the given values (a copy) as the object's values before this backup's changes. */
	public void setAggregatedChangeData(JSONObject aggregatedChangeData) {
		// A null argument gives no values.
		this.aggregatedChangeData = aggregatedChangeData == null ? new JSONObject() : new JSONObject(aggregatedChangeData.toString());
	}

	/** Records a changed value (null for none) in the change data and the aggregated values. */
	public void addChangedAttribute(String key, Object value) {
		// JSONObject.put with null would remove the key; JSONObject.NULL keeps it, so a value
		// cleared in this backup is recorded as cleared.
		Object stored = value == null ? JSONObject.NULL : value;
		changeData.put(key, stored);
		aggregatedChangeData.put(key, stored);
	}

	public void addToChangeMask(int attributeId) {
		changeMask.set(attributeId);
	}

	/** The ids of the attributes that changed in this backup. */
	public BitSet getChangeMask() {
		// The live set, not a copy.
		return changeMask;
	}
}
