/*
 * Builds the string keys under which template client data is stored: one key per container for ZOS
 * objects, or one per container and unique ID for the cache types.
 */
package com.calvodex.wsmfw.apf.templates.datamanager.utils;

import com.calvodex.wsmfw.apf.templates.datamanager.StorageType;

import java.util.Objects;

public class DataHandlerUtil {

    /**
     * Passing null as the unique ID means this overload only returns a key for ZOS_OBJECT; both
     * cache types throw.
     */
    public static String generateKey(Long containerId, StorageType type) {
        return generateKey(containerId, null, type);
    }

    public static String generateKey(Long containerId, Long uniqueId, StorageType type) {

        String KEY_PREFIX = "TEMPLATE_CLIENT_DATA_"; // Prefix for keys used to store client data in cache and ZOS Objects

        switch (type) {

            case ZOS_OBJECT:
                return KEY_PREFIX + containerId;

            case CACHE:
            case CACHE_WITH_PERSISTENCE:

                if (Objects.isNull(uniqueId)) {
                    throw new IllegalArgumentException(String.format("Unique ID must not be null. Found null unique ID: %d", uniqueId));
                }
                // For example, container 12 with unique ID 34 gives "TEMPLATE_CLIENT_DATA_12_34".
                return KEY_PREFIX + containerId + "_" + uniqueId;

        }
        return null;
    }
}
