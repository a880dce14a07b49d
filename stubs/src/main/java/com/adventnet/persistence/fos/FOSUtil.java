// Stand-in for the host's persistence layer: helpers of the fail-over service.
package com.adventnet.persistence.fos;

import java.util.ArrayList;
import java.util.List;

public final class FOSUtil {

    private FOSUtil() {
    }

    /** The comma-separated names, each after the prefix (an empty list for none). */
    public static List<String> getList(String prefix, String commaSeparated) {
        List<String> out = new ArrayList<>();
        if (commaSeparated == null) {
            return out;
        }
        for (String s : commaSeparated.split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(prefix + s.trim());
            }
        }
        return out;
    }
}
