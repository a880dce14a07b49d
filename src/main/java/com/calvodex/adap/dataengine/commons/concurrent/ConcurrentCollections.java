package com.calvodex.adap.dataengine.commons.concurrent;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Factories for concurrent collections.
 */
public class ConcurrentCollections {

	/**
	 * Concurrency level for maps that many threads update at once: twice the processors, at least 16.
	 */
	static final int aggressiveConcurrencyLevel = Math.max(Runtime.getRuntime().availableProcessors() * 2, 16);

	private ConcurrentCollections() {
	}

	/**
	 * Initial capacity 16 and load factor 0.75 are the ConcurrentHashMap defaults; only the
	 * concurrency level is raised, which the map uses as a sizing hint. For example, 4 processors
	 * give 16 and 12 processors give 24.
	 */
	public static <V> ConcurrentMapLong<V> newConcurrentMapLongWithAggressiveConcurrency() {
		return new ConcurrentHashMapLong<>(new ConcurrentHashMap<Long, V>(16, 0.75f, aggressiveConcurrencyLevel));
	}

	/**
	 * A ConcurrentMapLong backed by a ConcurrentMap; the long overloads box the key.
	 */
	private static class ConcurrentHashMapLong<T> implements ConcurrentMapLong<T> {
		private final ConcurrentMap<Long, T> map;

		/**
		 * The given map is wrapped, not copied, so writes through either reference are seen by
		 * both.
		 */
		ConcurrentHashMapLong(ConcurrentMap<Long, T> map) {
			this.map = map;
		}

		@Override
		public T get(long key) {
			// The long key is boxed to Long, so it finds entries put through the Long overloads
			// and the reverse.
			return map.get(key);
		}

		@Override
		public T remove(long key) {
			return map.remove(key);
		}

		@Override
		public T put(long key, T value) {
			return map.put(key, value);
		}

		@Override
		public T putIfAbsent(long key, T value) {
			return map.putIfAbsent(key, value);
		}

		@Override
		public T putIfAbsent(Long key, T value) {
			return map.putIfAbsent(key, value);
		}

		@Override
		public boolean remove(Object key, Object value) {
			return map.remove(key, value);
		}

		@Override
		public boolean replace(Long key, T oldValue, T newValue) {
			return map.replace(key, oldValue, newValue);
		}

		@Override
		public T replace(Long key, T value) {
			return map.replace(key, value);
		}

		@Override
		public int size() {
			return map.size();
		}

		@Override
		public boolean isEmpty() {
			return map.isEmpty();
		}

		@Override
		public boolean containsKey(Object key) {
			return map.containsKey(key);
		}

		@Override
		public boolean containsValue(Object value) {
			return map.containsValue(value);
		}

		@Override
		public T get(Object key) {
			return map.get(key);
		}

		@Override
		public T put(Long key, T value) {
			return map.put(key, value);
		}

		@Override
		public T remove(Object key) {
			return map.remove(key);
		}

		@Override
		public void putAll(Map<? extends Long, ? extends T> m) {
			map.putAll(m);
		}

		@Override
		public void clear() {
			map.clear();
		}

		@Override
		public Set<Long> keySet() {
			// keySet, values and entrySet are live views of the backing map, not snapshots.
			return map.keySet();
		}

		@Override
		public Collection<T> values() {
			return map.values();
		}

		@Override
		public Set<Map.Entry<Long, T>> entrySet() {
			return map.entrySet();
		}

		@Override
		public boolean equals(Object o) {
			// Equality and hash are those of the backing map, so this wrapper equals any Map with
			// the same entries.
			return map.equals(o);
		}

		@Override
		public int hashCode() {
			return map.hashCode();
		}

		@Override
		public String toString() {
			return map.toString();
		}
	}
}
