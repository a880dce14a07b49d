/*
 * Implements ADSyncDBDumpInterface for on-premise storage: getUniqueId resolves or creates an
 * object's UNIQUE_ID through the shared ObjectUVHCache and keeps the cached DN in step, while the
 * other methods unwrap pooled connections and hand table creation and removal to DataAccess.
 */
package com.calvodex.ads.fw.onpremise.adsync.handler;

import com.adventnet.cp.WrappedConnection;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.adsync.handler.ADSyncDBDumpInterface;
import com.zoho.cp.LogicalConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnPremADSyncDBHandler implements ADSyncDBDumpInterface{
	private static final Logger LOGGER=Logger.getLogger(OnPremADSyncDBHandler.class.getName());

	
	/**
	 * Needs objectGUID, objectType (a decimal type id) and tableName in the properties. A cached
	 * GUID keeps its id, an unknown one gets a new id from the cache; when the JSON has
	 * distinguishedName, the first element of its array is mapped to that id.
	 */
	@Override
	public String getUniqueId(final JSONObject attrValuesInJson, Properties propertiesForUHVGeneration) throws Exception {
		if(propertiesForUHVGeneration == null || attrValuesInJson == null) {
			throw new Exception("something went wrong either property or json is null");
		}
		final String guid=propertiesForUHVGeneration.get("objectGUID").toString();
		final String objectID=propertiesForUHVGeneration.get("objectType").toString();
		final String tableName=propertiesForUHVGeneration.get("tableName").toString();
		if(guid==null ||  objectID==null || tableName== null) {
			LOGGER.log(Level.SEVERE,"not able to find the required prop for uvh generation : "+propertiesForUHVGeneration);
			throw new Exception("insufficient data for uvh generation");
		}
		String newUniqueId;
		final Long uvhId=ObjectUVHCache.getInstance().getUniqueId(guid,Integer.parseInt(objectID));
		if(uvhId==null) {
			newUniqueId=ObjectUVHCache.getInstance().getNewUniqueId(guid,Integer.parseInt(objectID), tableName);
			if(attrValuesInJson.has("distinguishedName")) {
				final String dn=((JSONArray)attrValuesInJson.get("distinguishedName")).get(0).toString();
				ObjectUVHCache.getInstance().addDnToHash(dn, Long.parseLong(newUniqueId), Integer.parseInt(objectID));
			}
		}
		else {
			newUniqueId=uvhId.toString();
			if(attrValuesInJson.has("distinguishedName")) {
				final String dn=((JSONArray)attrValuesInJson.get("distinguishedName")).get(0).toString();
				// Example: id 42 cached under DN A arrives with DN B; B is not cached and 42 has a
				// DN, so the entry for A is removed and B to 42 is added. If B is already cached,
				// nothing is removed and B is remapped to 42.
				final Long oldDNUvh = ObjectUVHCache.getInstance().getUniqueIdForDN(dn, Integer.parseInt(objectID));
				if(oldDNUvh == null && ObjectUVHCache.getInstance().hasDN(Integer.parseInt(objectID), uvhId)) {
					ObjectUVHCache.getInstance().removeDN(Integer.parseInt(objectID), uvhId);
				}
				ObjectUVHCache.getInstance().addDnToHash(dn, Long.parseLong(newUniqueId), Integer.parseInt(objectID));
			}
		}
		return newUniqueId;
	}

	/**
	 * A WrappedConnection is unwrapped through its connection at index 0 before reaching the
	 * physical connection; any other Connection is cast straight to LogicalConnection, so an
	 * unrelated type throws ClassCastException.
	 */
	@Override
	public Connection getBaseConnection(final Connection connection) throws Exception {
		if(connection instanceof WrappedConnection) {
			return ((LogicalConnection)(((WrappedConnection)connection).getConnection(0))).getPhysicalConnection();
		}else {
			return ((LogicalConnection)connection).getPhysicalConnection();
		}
	}
	
	/**
	 * Both table methods delegate directly to DataAccess, with no existence check of their own.
	 */
	@Override
	public void createTableIfPossible(final String module,final TableDefinition tableDefinition,final String type) throws SQLException, DataAccessException {
		DataAccess.createTable(module,tableDefinition,type);
	}
	
	@Override
	public void dropTableIfPossible(final String tableName) throws SQLException, DataAccessException {
		DataAccess.dropTable(tableName);
	}

}
