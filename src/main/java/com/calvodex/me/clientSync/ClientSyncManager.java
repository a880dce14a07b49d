package com.calvodex.me.clientSync;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Stores of data kept in step with the clients. A store keeps, for each target ("0" for every
 * client) the latest data of each key, in the order of their updates, up to its size; the oldest
 * entry gives way when it is full.
 */
public class ClientSyncManager {

	private static final Logger LOGGER = Logger.getLogger(ClientSyncManager.class.getName());

	/**
	 * Shared by the whole process; no store is ever removed.
	 */
	private static final Map<Integer, Store> STORES = new ConcurrentHashMap<Integer, Store>();

	private static class Store {
		private final int size;
		private final Map<String, LinkedHashMap<Long, JSONArray>> entriesByTarget = new ConcurrentHashMap<String, LinkedHashMap<Long, JSONArray>>();

		private Store(int size) {
			this.size = size;
		}

		/**
		 * Synchronized per store so the remove, put and trim happen together; the inner maps are
		 * plain LinkedHashMaps and rely on this lock.
		 */
		private synchronized void put(String target, long key, JSONArray data) {
			LinkedHashMap<Long, JSONArray> entries = entriesByTarget.get(target);
			if (entries == null) {
				entries = new LinkedHashMap<Long, JSONArray>();
				entriesByTarget.put(target, entries);
			}
			// Removing first moves an updated key to the end, so order follows the latest update.
			// Example: size 2, put keys 1, 2, 1, 3 leaves 1 and 3.
			entries.remove(key);
			entries.put(key, data);
			// Drops the oldest entries until the size fits; with a size of 0 or less every entry,
			// the new one included, is dropped.
			for (Iterator<Long> keys = entries.keySet().iterator(); entries.size() > size && keys.hasNext();) {
				keys.next();
				keys.remove();
			}
		}
	}

	/** Creates the store unless it exists. */
	public static void createStore(Integer storeId, int size) {
		// putIfAbsent keeps the first store and its size; a later call with another size changes
		// nothing.
		STORES.putIfAbsent(storeId, new Store(size));
	}

	/** Sets the data of the key in the store for the target; an unknown store is logged and skipped. */
	public static void update(String target, int storeId, long key, JSONArray data) {
		Store store = STORES.get(storeId);
		if (store == null) {
			LOGGER.warning("ClientSyncManager.update : no store " + storeId);
			return;
		}
		store.put(target, key, data);
	}
}
