/*
 * Maps each storage type to an integer code (0, 1 or 2) and finds a type from its code by scanning
 * the constants.
 */
package com.calvodex.wsmfw.apf.templates.datamanager;

import java.util.Arrays;

/**
 * Enum class for storage type
 */
public enum StorageType {

    ZOS_OBJECT(0),
    CACHE(1),
    CACHE_WITH_PERSISTENCE(2);
    private final int type;

    StorageType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public static StorageType getStorageType(int type) {
        // A code with no match, for example 5, yields null rather than an exception.
        return Arrays.stream(StorageType.values())
            .filter(storageType -> type == storageType.getType())
            .findFirst()
            .orElse(null);
    }


}
