/*
 * Declares the operations for keeping and reading a cached map from GUID strings to unique ids,
 * scoped by app config id and app entity. APFGuidUniqueIdService picks one implementation of it
 * once and passes each of its static calls straight through.
 */
package com.calvodex.wsmfw.apf.discovery.service.guid_service;

import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;

import java.util.List;
import java.util.Map;

public interface APFGUIDUniqueIdInterface {
	
	public abstract void ensureCacheConsistency(Long appConfigId, APFAppEntity appEntity, String cacheKey, String hashField) throws Exception ;
	
	/**
	 * The result is typed as Object, so callers cast it to the type the chosen implementation
	 * returns.
	 */
	public abstract Object getUniqueId(Long appConfigId, Long appEntityId, String discUserDataCacheKey, String guid) throws Exception;
	
	public abstract void insertGUIDVsUniqueIdMap(Long appConfigId, APFAppEntity appEntity, String guidVsUniqueIdCacheKey,   Map<String,String> guidVsUniqueIdMap) throws Exception ;

	public abstract List<String> getUniqueIds(Long appConfigId, Long appEntityId, String cacheKey, String[] guids) throws Exception ;
	
	public abstract void ensureCacheConsistencyForZuidVsAaaUserID(Long appConfigId, APFAppEntity appEntity, String cacheKey) throws Exception ;

}
