/*
 * Backs the CacheAdapter interface with the persistence CacheRepository, which is fetched from
 * CacheManager on every call. Only plain key-value put, get, batch get and set, and removal reach
 * the repository. Overloads that carry TTL, user, common-space or source flags ignore those
 * arguments and delegate to the simplest form. Hash, list, sorted-set, counter, expiry, scan and
 * putNx operations, and the scope-based get, put and containsKey, store nothing and return null,
 * zero or false, so callers get no such behaviour here.
 */
package com.calvodex.ads.fw.onpremise.cache;

import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.calvodex.ads.fw.common.cache.CacheAdapter;
import com.calvodex.ads.fw.common.cache.CacheMetaData.CacheComponent;
import com.calvodex.ads.fw.common.cache.CacheMetaData.CacheScope;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OnPremCacheImpl implements CacheAdapter {
	@Override
	public CacheComponent getDefaultCacheComponent() {

		// Callers receive null and must cope with having no default component.
		return null;
	}

	@Override
	public void put(String cacheName,Object obj) {
		CacheRepository repo = CacheManager.getCacheRepository();
		// When CacheManager has no repository, the value is dropped silently; the other repository
		// calls have no such check.
		if(repo != null){
			repo.addToCache(cacheName, obj);	
		}

	}
	
	@Override
	public void put(String cacheName,Object obj, Long timeOut) {
		// The timeout is ignored, so no entry stored through this adapter expires on its own.
		put(cacheName,obj);

	}
	
	@Override
	public void put(String cacheName, Object obj, Boolean writeThrought) {
		put(cacheName,obj);
	}

	@Override
	public void put(String cacheName,Object obj, Long timeOut, boolean isUserBased) {
		put(cacheName,obj);

	}
	
	@Override
	public void put(String cacheName,Object cacheData, Long timeOut, Boolean isCacheToBeDeleted) {
		put(cacheName,cacheData);
		
	}

	@Override
	public void put(String cacheName,Object obj, Long timeOut,Boolean isCacheToBeDeleted, boolean isUserBased) {
		put(cacheName,obj);

	}

	@Override
	public void put(String cacheName,Object obj, Long timeOut,Boolean isCacheToBeDeleted, boolean isUserBased, boolean isCommonSpace) {
		put(cacheName,obj);

	}

	@Override
	public Object get(String cacheName,Boolean isCacheToBeDeleted) {

		// The deletion flag has no effect, and this get ends in the one-argument get.
		return get(cacheName);
	}

	@Override
	public Object get(String cacheName) {
		CacheRepository repo = CacheManager.getCacheRepository();
		// Callers such as containsKey treat a null result as an absent key.
		Object obj = repo.getFromCache(cacheName);
		return obj;
	}

	@Override
	public List<Object> getBatch(String[] cacheName) {
		CacheRepository repo = CacheManager.getCacheRepository();
		List<Object> list = new ArrayList<>();
		// The result keeps the order of the given names, with one element per name.
		for (String string : cacheName) {
			list.add(repo.getFromCache(string));
		}
		return list;
	}
	
	@Override
	public List<Object> getBatch(String[] cacheName, boolean isCommonSpace) {
		return getBatch(cacheName);
	}

	@Override
	public List<Object> setBatchValue(String[] cacheName, Object[] value) {

		// A null timeout and a false common-space flag are passed down, and the four-argument form
		// ignores both.
		return setBatchValue(cacheName, value, null);
	}

	@Override
	public List<Object> setBatchValue(String[] cacheName, Object[] value, Long timeOut) {

		return setBatchValue(cacheName, value, timeOut,false);
	}

	@Override
	public List<Object> setBatchValue(String[] cacheName, Object[] value, Long timeOut, boolean isCommonSpace) {
		CacheRepository repo = CacheManager.getCacheRepository();

		List<Object> list = new ArrayList<>();
		// Names and values are paired by index. value needs at least as many elements as
		// cacheName, or an ArrayIndexOutOfBoundsException is thrown, and extra values are ignored.
		// The list collects whatever addToCache returns for each pair.
		for (int i = 0; i < cacheName.length; i++) {
			list.add(repo.addToCache(cacheName[i], value[i]));
		}
		return list;
	}

	@Override
	public void removeCache(String cacheName) {

		CacheRepository repo = CacheManager.getCacheRepository();
		repo.removeCachedData(cacheName);
	}

	@Override
	public void removeCache(String cacheName, Boolean isCacheToBeDeleted)
	{
		removeCache(cacheName);
	}
	
	@Override
	public void removeCache(String[] cacheName, Boolean isCacheToBeDeleted, boolean isSameSourceToBeUsed, boolean isCommonSpace)
	{
		// Not supported on-premise; the call is ignored.
	}
	
	@Override
	public boolean containsKey(String cacheKey) {
		
		return containsKey(cacheKey,false);
	}

	@Override
	public boolean containsKey(String cacheKey, Boolean isCacheToBeDeleted) {

		// Presence means the stored value is non-null, so a key mapped to null counts as absent.
		return get(cacheKey, isCacheToBeDeleted) != null;
	}
	
	@Override
	public Long putNx(String cacheName, Object obj,Boolean isCacheToBeDeleted) {

		// putNx never stores anything and returns null.
		return null;
	}

	@Override
	public Long putNx(String cacheName, Object obj, Long ttl,Boolean isCacheToBeDeleted, boolean isSameSourceToBeUsed, boolean isCommonSetupRequired) {

		return null;
	}

	@Override
	public void removeCache(String cacheName, Boolean isCacheToBeDeleted, boolean isSameSourceToBeUsed) {
		removeCache(cacheName);
	}

	@Override
	public void removeCache(String cacheName, Boolean isCacheToBeDeleted, boolean isSameSourceToBeUsed, boolean isCommonSetupRequired) {
		removeCache(cacheName);
	}

	@Override
	public long incr(String cacheName){

		// No counter is kept; for example, three calls on the same name each return 0.
		return 0L;
	}

	@Override
	public long incr(String cacheName, boolean isSameSourceToBeUsed, boolean isCommonSetupRequired) {

		return 0L;
	}

	@Override
	public boolean containsKey(String cacheKey, Boolean isCacheToBeDeleted, boolean isSameSourceToBeUsed) {

		return get(cacheKey, isCacheToBeDeleted) != null;
	}

	@Override
	public boolean containsKey(String cacheKey, Boolean isCacheToBeDeleted, boolean isSameSourceToBeUsed, boolean isCommonSetupRequired) {

		return get(cacheKey, isCacheToBeDeleted) != null;
	}

	@Override
	public Object get(String cacheName, Boolean isCacheToBeDeleted, Boolean isSameSourceToBeUsed) {
		return get(cacheName);
	}

	@Override
	public long expire(String cacheName, long ttlInSeconds, boolean isSameSourceToBeUsed, boolean isCommonSetupRequired) {
		// Returns 0 and leaves the entry unchanged.
		return 0L;
	}

	@Override
	public Object get(String cacheName,Boolean isCacheToBeDeleted, Boolean isSameSourceToBeUsed, boolean isCommonSetupRequired) {
		return get(cacheName);
	}

	@Override
	public void putHash(CacheScope logInfo, String cacheName, Map<String, String> fieldValueMap, Long ttlInSeconds, CacheComponent component) {

	}

	@Override
	public String getHash(CacheScope logInfo, String cacheName, String cacheField, CacheComponent component) {
		return null;
	}

	@Override
	public Map<String, String> getHash(CacheScope logInfo, String cacheName, CacheComponent component) {
		return null;
	}

	@Override
	public Long getHashLength(CacheScope logInfo,String cacheName,CacheComponent component) {
		return null;
	}

	@Override
	public void incrementHashField(CacheScope logInfo, String cacheName, String cacheField, Long incrementVal, Long ttlInSeconds,CacheComponent component) {

	}

	@Override
	public void removeHash(CacheScope logInfo, String cacheName, String[] cacheFields, CacheComponent component) {

	}

	@Override
	public void appendToList(CacheScope logInfo, String cacheName, List<Object> cacheDataList, Long ttlInSeconds, boolean isSameSourceToBeUsed, CacheComponent component) {

	}

	@Override
	public List<Object> retrieveFromList(CacheScope logInfo, String cacheName, long rangeStart, long rangeEnd, boolean isSameSourceToBeUsed, CacheComponent component) {
		return null;
	}

	@Override
	public Long getListLength(CacheScope logInfo,String cacheName, CacheComponent component) {
		return null;
	}

	@Override
	public void put(CacheScope logInfo, String cacheName, Object obj, Long ttlSeconds, CacheComponent component) {

	}

	@Override
	public boolean containsKey(CacheScope logInfo,String cacheKey) {
		return false;
	}

	@Override
	public boolean containsKey(CacheScope logInfo,String cacheKey, CacheComponent component) {
		return false;
	}

	@Override
	public Object get(CacheScope logInfo,String cacheName, CacheComponent component) {
		return null;
	}

	@Override
	public void removeCache(CacheScope logInfo, String[] cacheNames,CacheComponent component) {
		// Unlike the other scope-based overloads, this one acts, removing each name in turn
		// through removeCache.
		for (String cacheName : cacheNames) {
			removeCache(cacheName);
		}

	}

	@Override
	public List<String> scan(String cursor, String pattern){
		return null;
	}

	@Override
	public Long zadd(CacheScope logInfo, String cacheKey, double score, String member, Long ttl) {
		return 0L;
	}

	@Override
	public Long zadd(CacheScope logInfo, String cacheKey, Map<String, Double> scoreMembers, Long ttl){
		return 0L;
	}

	@Override
	public List<String> zrangebyscore(CacheScope logInfo, String cacheKey, double minScore, double maxScore) {
		return null;
	}

	@Override
	public List<String> zrangebyscore(CacheScope logInfo, String cacheKey, double minScore, double maxScore, int offset, int count) {
		return null;
	}

	@Override
	public Double zscore(CacheScope logInfo, String cacheKey, String member){
		// Returns 0.0 rather than null, so a missing member cannot be told apart from a zero
		// score.
		return 0.0;
	}

	@Override
	public void zrem(CacheScope logInfo, String cacheKey, String member) {

	}

	@Override
	public Long zcard(CacheScope logInfo,String cacheKey) {
		return 0L;
	}

	@Override
	public List<String> hmget(CacheScope logInfo, String cacheKey, String[] fields, CacheComponent component) {
		return null;
	}

}
