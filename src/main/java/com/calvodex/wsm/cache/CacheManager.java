package com.calvodex.wsm.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Cache of named modules of key/value and hash entries kept per scope, each with an optional time to live; entries are held in memory. */
public final class CacheManager {

    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Object>> HASHES = new ConcurrentHashMap<>();

    private CacheManager() {
    }

    private static final class Entry {
        private final Object value;
        private final long expiresAt;

        private Entry(Object value, Long ttlInSeconds) {
            this.value = value;
            // A null or non-positive TTL means no expiry. A TTL of 60 seconds gives now + 60000
            // ms.
            this.expiresAt = ttlInSeconds == null || ttlInSeconds <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + ttlInSeconds * 1000L;
        }
    }

    private static String entryKey(String module, String key, Object scope) {
        // Plain entries and hashes share this key form, e.g. "users/t1/a" for module users, scope
        // t1, key a.
        return module + "/" + scope + "/" + key;
    }

    public static void put(String module, String key, Object value, Object scope, Long ttlInSeconds) {
        ENTRIES.put(entryKey(module, key, scope), new Entry(value, ttlInSeconds));
    }

    public static void putAll(String module, Map<String, Object> values, Object scope, Long ttlInSeconds) {
        values.forEach((key, value) -> put(module, key, value, scope, ttlInSeconds));
    }

    public static Optional<Object> get(String module, String key, Object scope) {
        String entryKey = entryKey(module, key, scope);
        Entry entry = ENTRIES.get(entryKey);
        if (entry == null) {
            return Optional.empty();
        }
        // Expiry is checked only here, on read.
        if (entry.expiresAt < System.currentTimeMillis()) {
            // Removed only if the key still maps to this entry, so a fresh put made meanwhile is
            // kept.
            ENTRIES.remove(entryKey, entry);
            return Optional.empty();
        }
        // A stored null value reads as absent.
        return Optional.ofNullable(entry.value);
    }

    /** The entries found among the keys (absent and expired keys are left out). */
    public static Map<String, Object> getAll(String module, List<String> keys, Object scope) {
        Map<String, Object> values = new HashMap<>();
        for (String key : keys) {
            get(module, key, scope).ifPresent(value -> values.put(key, value));
        }
        return values;
    }

    public static void remove(String module, String key, Object scope) {
        ENTRIES.remove(entryKey(module, key, scope));
        // Both maps are cleared, since one key may hold a plain entry, a hash or both.
        HASHES.remove(entryKey(module, key, scope));
    }

    public static void removeAll(String module, List<String> keys, Object scope) {
        for (String key : keys) {
            remove(module, key, scope);
        }
    }

    public static HashCapability withHashCapability(String module) {
        return new HashCapability(module);
    }

    /** Hash entries (field to value) of a module. */
    public static final class HashCapability {
        private final String module;

        private HashCapability(String module) {
            this.module = module;
        }

        private Map<String, Object> hash(String key, Object scope, boolean create) {
            String entryKey = entryKey(module, key, scope);
            // computeIfAbsent creates a hash atomically, so concurrent writers share one map.
            // Reads of an absent key get a throwaway empty map and store nothing.
            return create ? HASHES.computeIfAbsent(entryKey, k -> new ConcurrentHashMap<>()) : HASHES.getOrDefault(entryKey, new HashMap<>());
        }

        public void hmset(String key, Object scope, Map<String, Object> fieldValues) {
            hash(key, scope, true).putAll(fieldValues);
        }

        public void hset(String key, Object scope, String field, Object value) {
            hash(key, scope, true).put(field, value);
        }

        public Optional<Object> hget(String key, Object scope, String field) {
            return Optional.ofNullable(hash(key, scope, false).get(field));
        }

        /** The values of the fields in their order, null for absent fields. */
        public List<Object> hmget(String key, Object scope, String... fields) {
            Map<String, Object> hash = hash(key, scope, false);
            List<Object> values = new ArrayList<>();
            for (String field : fields) {
                values.add(hash.get(field));
            }
            return values;
        }

        public Map<String, Object> hgetAll(String key, Object scope) {
            // A copy, so changes the caller makes do not reach the cache.
            return new HashMap<>(hash(key, scope, false));
        }

        public Long hlen(String key, Object scope) {
            return (long) hash(key, scope, false).size();
        }

        public void hincrBy(String key, Object scope, String field, Long increment) {
            // An absent field takes the increment as it is. A present one is parsed from its text,
            // so "5" plus 2 stores 7L. Non-numeric values throw, and merge rejects a null
            // increment.
            hash(key, scope, true).merge(field, increment, (current, added) -> Long.parseLong(current.toString()) + (Long) added);
        }

        public void hdel(String key, Object scope, String... fields) {
            // On an absent hash this removes from a throwaway map and changes nothing.
            Map<String, Object> hash = hash(key, scope, false);
            for (String field : fields) {
                hash.remove(field);
            }
        }
    }
}
