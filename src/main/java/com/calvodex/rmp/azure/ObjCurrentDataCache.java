package com.calvodex.rmp.azure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.tables.AZURE_OBJ_CURRENT_DATA;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The current Microsoft Graph GUID of each backed-up Azure AD object (OBJECT_ID), per tenant; read
 * from the tenant's AzureObjCurrentData table once and then kept here as backups update it.
 */
public class ObjCurrentDataCache {

	private static final Map<Long, Map<Long, String>> tenantIdVsObjectIdVsGuid = new ConcurrentHashMap<>();

	/** The object's GUID; null when the tenant has no such object. */
	public static String getObjectCurrentGUID(long tenantId, long objectId) throws Exception {
		Map<Long, String> objectIdVsGuid = getTenantCache(tenantId);
		String guid = objectIdVsGuid.get(objectId);
		// A miss reads the tenant's table; an object not found there, or stored without a GUID, is
		// not cached and is read again on the next call.
		if (guid == null) {
			String tableName = AZURE_OBJ_CURRENT_DATA.getTableName(tenantId);
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, "OBJECT_ID"), objectId, QueryConstants.EQUAL));
			if (!dataObject.isEmpty()) {
				guid = (String) dataObject.getFirstRow(tableName).get("OBJECT_GUID");
				if (guid != null) {
					objectIdVsGuid.put(objectId, guid);
				}
			}
		}
		return guid;
	}

	/** Records the object's GUID as a backup found it; a removed object is dropped. */
	public static void updateObjectGUID(long tenantId, long objectId, String objectGuid, boolean isRemoved) {
		Map<Long, String> objectIdVsGuid = getTenantCache(tenantId);
		// A null GUID is removed rather than stored, since a ConcurrentHashMap holds no null
		// values.
		if (isRemoved || objectGuid == null) {
			objectIdVsGuid.remove(objectId);
		} else {
			objectIdVsGuid.put(objectId, objectGuid);
		}
	}

	private static Map<Long, String> getTenantCache(long tenantId) {
		// computeIfAbsent is atomic here, so threads starting on the same tenant share one map.
		return tenantIdVsObjectIdVsGuid.computeIfAbsent(tenantId, id -> new ConcurrentHashMap<>());
	}
}
