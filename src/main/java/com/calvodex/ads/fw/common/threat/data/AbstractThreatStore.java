/*
 * Base for a store of named trees, each either a NavigableMap of key ranges or a Set of entries,
 * which subclasses fetch through the *Locked hooks. Public operations take one reentrant
 * commitLock unless isLockRequired is false, cache fetched trees by name, and route reads and
 * writes through *Safe helpers. If a helper throws, the wrapper refreshes both caches and retries,
 * or reopens a closed store and retries. Writes then fire onPut, onAdd, onRemove or onRemoveTree,
 * and a shutdown hook commits and closes the store at JVM exit.
 */
package com.calvodex.ads.fw.common.threat.data;

import com.calvodex.ads.fw.common.threat.Configuration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

abstract class AbstractThreatStore<E, K extends Comparable<K>> implements ThreatStore<E, K, K> {

	private final Logger logger = Logger.getLogger(getClass().getName());
	/**
	 * When a subclass sets this to false, every wrapper skips commitLock and the busy flag. It is
	 * still true during the constructor's onOpen call, since subclass constructors run later.
	 */
	protected boolean isLockRequired = true;
	/**
	 * onOpen runs here, before any subclass field initializer or constructor body, so onOpenLocked
	 * sees subclass fields at their defaults. This class's own fields are already set at that
	 * point, and each instance registers its own shutdown hook.
	 */
	public AbstractThreatStore() {
		this.onOpen(true);
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				logger.log(Level.INFO, "Shutdown hook received by ThreatStore");
				onCommit();
				onClose();
				logger.log(Level.INFO, "ThreatStore Shutdown hook processing completed");
			}
		}));
	}
	private final ReentrantLock commitLock = new ReentrantLock();
	/**
	 * Set to true just before a wrapper requests commitLock and to false just after it releases
	 * it; isLocked reads this flag, not the lock itself.
	 */
	private final AtomicBoolean commitLockTryOptimisation = new AtomicBoolean(false);

	@Override
	public final boolean exists(String treeName) {
		// This answers from the caches only, so a tree counts as existing once getMap or getSet
		// has fetched and cached it. A NullPointerException reads as false.
		if (isLockRequired) {
			commitLockTryOptimisation.set(true);
			commitLock.lock();
			try {
				return existsLocked(treeName);
			} catch (NullPointerException nullPointerException) {
				return false;
			} finally {
				commitLock.unlock();
				commitLockTryOptimisation.set(false);
			}
		} else {
			try {
				return existsLocked(treeName);
			} catch (NullPointerException nullPointerException) {
				return false;
			}
		}
	}

	public boolean existsLocked(String treeName) {
		return mapCache.containsKey(treeName) || setCache.containsKey(treeName);
	}

	/**
	 * Maps each cached tree name to its size, indented four spaces. A set with the same name as a
	 * map overwrites the map's count, and both caches are read without commitLock.
	 */
	@Override
	public String getStats() {
		try {
			JSONObject stats = new JSONObject();
			for (Map.Entry<String, NavigableMap<K, K>> entry : mapCache.entrySet()) {
				stats.put(entry.getKey(), entry.getValue().size());
			}
			for (Map.Entry<String, Set<E>> entry : setCache.entrySet()) {
				stats.put(entry.getKey(), entry.getValue().size());
			}
			return stats.toString(4);
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	public final boolean isOpen() {
		if (isLockRequired) {
			commitLockTryOptimisation.set(true);
			commitLock.lock();
			try {
				return isOpenLocked();
			} catch (NullPointerException nullPointerException) {
				return false;
			} finally {
				commitLock.unlock();
				commitLockTryOptimisation.set(false);
			}
		} else {
			try {
				return isOpenLocked();
			} catch (NullPointerException nullPointerException) {
				return false;
			}
		}
	}

	@Override
	public boolean isLocked() {
		return commitLockTryOptimisation.get();
	}

	public abstract boolean isOpenLocked();

	private final HashMap<String, NavigableMap<K, K>> mapCache = new HashMap<>();

	/**
	 * With cache set to true, a cached tree is returned without calling getMapLocked. With cache
	 * set to false, the tree is always refetched and its cache entry is replaced, or dropped if
	 * the fetch returns null; the retry paths use this to refresh. A NullPointerException returns
	 * null.
	 */
	@Override
	public final NavigableMap<K, K> getMap(String treeName, boolean cache) {
		if (isLockRequired) {
			commitLockTryOptimisation.set(true);
			commitLock.lock();
			try {
				if (cache) {
					if (mapCache.containsKey(treeName)) {
						return mapCache.get(treeName);
					}
				}

				return cacheOrEvict(mapCache, treeName, getMapLocked(treeName));
			} catch (NullPointerException nullPointerException) {
				return null;
			} finally {
				commitLock.unlock();
				commitLockTryOptimisation.set(false);
			}
		} else {
			try {
				if (cache) {
					if (mapCache.containsKey(treeName)) {
						return mapCache.get(treeName);
					}
				}

				return cacheOrEvict(mapCache, treeName, getMapLocked(treeName));
			} catch (NullPointerException nullPointerException) {
				return null;
			}
		}
	}

	public abstract NavigableMap<K, K> getMapLocked(String treeName);

	/**
	 * Caches a fetched tree; a null result is not cached, so later cached lookups fetch again.
	 */
	private static <V> V cacheOrEvict(Map<String, V> cache, String treeName, V value) {
		if (value != null) {
			cache.put(treeName, value);
		} else {
			cache.remove(treeName);
		}
		return value;
	}

	private final HashMap<String, Set<E>> setCache = new HashMap<>();

	/**
	 * Follows the same cache and null rules as getMap, applied to the set cache.
	 */
	@Override
	public final Set<E> getSet(String treeName, boolean cache) {
		if (isLockRequired) {
			commitLockTryOptimisation.set(true);
			commitLock.lock();
			try {
				if (cache) {
					if (setCache.containsKey(treeName)) {
						return setCache.get(treeName);
					}
				}

				return cacheOrEvict(setCache, treeName, getSetLocked(treeName));
			} catch (NullPointerException nullPointerException) {
				return null;
			} finally {
				commitLock.unlock();
				commitLockTryOptimisation.set(false);
			}
		} else {
			try {
				if (cache) {
					if (setCache.containsKey(treeName)) {
						return setCache.get(treeName);
					}
				}

				return cacheOrEvict(setCache, treeName, getSetLocked(treeName));
			} catch (NullPointerException nullPointerException) {
				return null;
			}
		}
	}

	public abstract Set<E> getSetLocked(String treeName);

	@Override
	public void removeOldVersionTrees(Configuration.MapDBMapName mapDBMapName, long providerId, long currentFullVersion) {
		//Do nothing
	}

	@Override
	public final void removeTree(String treeName) {
		// A NullPointerException or IllegalAccessError refreshes both cached views and retries
		// once. Any other throwable leads to a reopen and retry only if the store reports closed;
		// otherwise it is dropped. onRemoveTree runs unless the retry throws.
		try {
			removeTreeSafe(treeName);
		} catch (NullPointerException | IllegalAccessError nullPointerException) {
			getMap(treeName, false);
			getSet(treeName, false);

			removeTreeSafe(treeName);
		} catch (Error | Exception error) {
			if (!isOpen()) {
				onOpen(true);
				removeTreeSafe(treeName);
			}
		}
		onRemoveTree();
	}

	public void removeTreeSafe(String treeName) {
		// Contents are cleared but the cached objects stay, so the name still counts in exists.
		NavigableMap<K, K> treeMap = getMap(treeName, true);
		if (treeMap != null) {
			treeMap.clear();
		}

		Set<E> treeSet = getSet(treeName, true);
		if (treeSet != null) {
			treeSet.clear();
		}
	}

	/**
	 * Unlike the commit and close wrappers, exceptions from onOpenLocked reach the caller.
	 */
	@Override
	public final void onOpen(boolean create) {
		if (isLockRequired) {
			commitLockTryOptimisation.set(true);
			commitLock.lock();
			try {
				onOpenLocked(create);
			} finally {
				commitLock.unlock();
				commitLockTryOptimisation.set(false);
			}
		} else {
			onOpenLocked(create);
		}
	}

	public abstract void onOpenLocked(boolean create);

	@Override
	public final void onAdd() {
		if (isLockRequired) {
			commitLockTryOptimisation.set(true);
			commitLock.lock();
			try {
				onAddLocked();
			} finally {
				commitLock.unlock();
				commitLockTryOptimisation.set(false);
			}
		} else {
			onAddLocked();
		}
	}

	public abstract void onAddLocked();

	@Override
	public final void onPut() {
		if (isLockRequired) {
			commitLockTryOptimisation.set(true);
			commitLock.lock();
			try {
				onPutLocked();
			} finally {
				commitLock.unlock();
				commitLockTryOptimisation.set(false);
			}
		} else {
			onPutLocked();
		}
	}

	public abstract void onPutLocked();

	@Override
	public final void onRemoveTree() {
		if (isLockRequired) {
			commitLockTryOptimisation.set(true);
			commitLock.lock();
			try {
				onRemoveTreeLocked();
			} finally {
				commitLock.unlock();
				commitLockTryOptimisation.set(false);
			}
		} else {
			onRemoveTreeLocked();
		}
	}

	public abstract void onRemoveTreeLocked();

	@Override
	public final void onRemove() {
		if (isLockRequired) {
			commitLockTryOptimisation.set(true);
			commitLock.lock();
			try {
				onRemovedLocked();
			} finally {
				commitLock.unlock();
				commitLockTryOptimisation.set(false);
			}
		} else {
			onRemovedLocked();
		}
	}

	public abstract void onRemovedLocked();

	/**
	 * NullPointerExceptions from the commit hook are swallowed, so the shutdown hook still goes on
	 * to onClose.
	 */
	@Override
	public final void onCommit() {
		if (isLockRequired) {
			commitLockTryOptimisation.set(true);
			commitLock.lock();
			try {
				onCommitLocked();
			} catch (NullPointerException nullPointerException) {
				//Do nothing
			} finally {
				commitLock.unlock();
				commitLockTryOptimisation.set(false);
			}
		} else {
			try {
				onCommitLocked();
			} catch (NullPointerException nullPointerException) {
				//Do nothing
			}
		}
	}

	public abstract void onCommitLocked();

	@Override
	public final void onClose() {
		if (isLockRequired) {
			commitLockTryOptimisation.set(true);
			commitLock.lock();
			try {
				onCloseLocked();
			} catch (NullPointerException nullPointerException) {
				//Do nothing
			} finally {
				commitLock.unlock();
				commitLockTryOptimisation.set(false);
			}
		} else {
			try {
				onCloseLocked();
			} catch (NullPointerException nullPointerException) {
				//Do nothing
			}
		}
	}

	public abstract void onCloseLocked();

	/**
	 * Unlike removeTree, a NullPointerException here falls to the general catch, so it is retried
	 * only after reopening a closed store, and no callback follows.
	 */
	@Override
	public final void remove(String treeName, K key) {
		try {
			removeSafe(treeName, key);
		} catch (IllegalAccessError error) {
			getMap(treeName, false);
			getSet(treeName, false);
			removeSafe(treeName, key);
		} catch (Error | Exception error) {
			if (!isOpen()) {
				onOpen(true);
				removeSafe(treeName, key);
			}
		}
	}

	public void removeSafe(String treeName, K key) {
		NavigableMap<K, K> treeMap = getMap(treeName, true);
		if (treeMap != null) {
			treeMap.remove(key);
		}
	}

	@Override
	public final void put(String treeName, K key, K value) {
		try {
			putSafe(treeName, key, value);
		} catch (IllegalAccessError error) {
			getMap(treeName, false);
			getSet(treeName, false);
			putSafe(treeName, key, value);
		} catch (Error | Exception error) {
			if (!isOpen()) {
				onOpen(true);
				putSafe(treeName, key, value);
			}
		}
		// Runs whenever no exception escapes, including when the general catch dropped an error on
		// an open store.
		onPut();
	}

	public void putSafe(String treeName, K key, K value) {
		NavigableMap<K, K> treeMap = getMap(treeName, true);
		if (treeMap != null) {
			treeMap.put(key, value);
		}
	}

	@Override
	public final boolean isOverlapped(String treeName, K key) {
		try {
			return isOverlappedSafe(treeName, key);
		} catch (IllegalAccessError error) {
			getMap(treeName, false);
			getSet(treeName, false);
			return isOverlappedSafe(treeName, key);
		} catch (Error | Exception error) {
			if (!isOpen()) {
				onOpen(true);
				return isOverlappedSafe(treeName, key);
			}
			// On an open store, the error is dropped and the key reads as not overlapped.
			return false;
		}
	}

	/**
	 * Treats each map entry as a range from key to value. With entries 10→20 and 30→40, key 15
	 * finds floor 10→20 and 15 ≤ 20 gives true. Key 25 finds the same floor but 25 > 20 gives
	 * false, and key 5 has no floor, which gives false.
	 */
	public boolean isOverlappedSafe(String treeName, K key) {
		NavigableMap<K, K> treeMap = getMap(treeName, true);
		if (treeMap == null) {
			return false;
		}
		Map.Entry<K, K> floorEntry = treeMap.floorEntry(key);
		return floorEntry != null && key.compareTo(floorEntry.getValue()) <= 0;
	}

	@Override
	public final Map.Entry<K, K> floorEntry(String treeName, K key) {
		try {
			return floorEntrySafe(treeName, key);
		} catch (IllegalAccessError error) {
			getMap(treeName, false);
			getSet(treeName, false);
			return floorEntrySafe(treeName, key);
		} catch (Error | Exception error) {
			if (!isOpen()) {
				onOpen(true);
				return floorEntrySafe(treeName, key);
			}
			return null;
		}
	}

	/**
	 * Returns the entry with the greatest key not above key, or null when the tree or such an
	 * entry is absent.
	 */
	public Map.Entry<K, K> floorEntrySafe(String treeName, K key) {
		NavigableMap<K, K> treeMap = getMap(treeName, true);
		if (treeMap == null) {
			return null;
		}
		return treeMap.floorEntry(key);
	}

	@Override
	public final void add(String treeName, E entry) {
		try {
			addSafe(treeName, entry);
		} catch (IllegalAccessError error) {
			getMap(treeName, false);
			getSet(treeName, false);
			addSafe(treeName, entry);
		} catch (Error | Exception error) {
			if (!isOpen()) {
				onOpen(true);
				addSafe(treeName, entry);
			}
		}
		onAdd();
	}

	public void addSafe(String treeName, E entry) {
		Set<E> treeSet = getSet(treeName, true);
		if (treeSet != null) {
			treeSet.add(entry);
		}
	}

	@Override
	public final void removeS(String treeName, E entry) {
		try {
			removeSSafe(treeName, entry);
		} catch (IllegalAccessError error) {
			getMap(treeName, false);
			getSet(treeName, false);
			removeSSafe(treeName, entry);
		} catch (Error | Exception error) {
			if (!isOpen()) {
				onOpen(true);
				removeSSafe(treeName, entry);
			}
		}
		onRemove();
	}

	public void removeSSafe(String treeName, E entry) {
		Set<E> treeSet = getSet(treeName, true);
		// A null set from getSet throws NullPointerException here, which removeS handles only in
		// its general catch: it reopens a closed store or does nothing.
		treeSet.remove(entry);
	}

	@Override
	public final boolean contains(String treeName, E entry) {
		try {
			return containsSafe(treeName, entry);
		} catch (IllegalAccessError error) {
			getMap(treeName, false);
			getSet(treeName, false);
			return containsSafe(treeName, entry);
		} catch (Error | Exception error) {
			if (!isOpen()) {
				onOpen(true);
				return containsSafe(treeName, entry);
			}
			return false;
		}
	}

	@Override
	public Set<E> contains(String treeName, List<E> entries) {
		return null;
	}

	public boolean containsSafe(String treeName, E entry) {
		Set<E> treeSet = getSet(treeName, true);
		// A null set throws here too; contains then returns false on an open store.
		return treeSet.contains(entry);
	}
}
