/*
 * Produces random 16-digit Long IDs, and each helper instance remembers the ones it has handed
 * out, so generateUUID does not repeat an ID until clearGeneratedUUIDs empties that memory.
 */
package com.calvodex.wsmfw.apf.templates.datamanager.utils;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

public class UUIDGeneratorHelper {
    private Set<Long> generatedUUIDs = new HashSet<>();

    // Function to generate a UUID
    public Long generateUUID() {
        Long uniqueId = null;
        do {
            uniqueId = generateUniqueID();
        } while (generatedUUIDs.contains(uniqueId));

        generatedUUIDs.add(uniqueId);

        return uniqueId;
    }

    // Function to clear generated UUIDs
    public void clearGeneratedUUIDs() {
        generatedUUIDs.clear();
    }

    public static Long generateUniqueID() {
        long min = 3000000000000000L;
        long max = 9999999999999999L;

        // The range holds 7000000000000000 values, and floorMod keeps negative nextLong results
        // non-negative; for example, -1 maps to 6999999999999999, which yields the maximum
        // 9999999999999999.
        SecureRandom random = new SecureRandom();
        // Value within [min, max]
        long uniqueID = min + Math.floorMod(random.nextLong(), max - min + 1L);
        return uniqueID;
    }
}
