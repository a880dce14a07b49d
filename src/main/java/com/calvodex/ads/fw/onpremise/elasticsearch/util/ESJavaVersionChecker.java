/*
 * Decides whether a dotted numeric version string is at least 1.8, and separately cuts a version
 * string down to its leading numeric components. checkVersion parses the string into integer
 * components, compares them with the 1.8 reference, and turns any parse failure into a logged
 * false instead of an exception.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class ESJavaVersionChecker {

    // 1.8
    private static final List<Integer> JAVA_8 = Arrays.asList(1, 8);

    public static Logger logger = Logger.getLogger(ESJavaVersionChecker.class.getName());

    public static boolean checkVersion(String version) {
        try {
            logger.log(Level.INFO, "Checking version " + version);

            List<Integer> current = parse(version);
            if (compare(current, JAVA_8) < 0) {
                logger.log(Level.INFO, "Version incompatible");
                return false;
            }

            logger.log(Level.INFO, "Version compatible");
            return true;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking Version " + e.getMessage());
            return false;
        }
    }

    private static List<Integer> parse(String value) {
        // Only digit groups joined by single dots pass, so "1.8.0_131" throws here and
        // checkVersion returns false.
        if (!value.matches("^0*[0-9]+(\\.[0-9]+)*$")) {
            throw new IllegalArgumentException(value);
        }
        List<Integer> version = new ArrayList<>();
        String[] components = value.split("\\.");
        for (String component : components) {
            version.add(Integer.valueOf(component));
        }
        return version;
    }

    private static int compare(List<Integer> left, List<Integer> right) {
        int len = Math.max(left.size(), right.size());
        for (int i = 0; i < len; i++) {
            // A missing component counts as zero, so "1.8" equals "1.8.0", and "11" against 1.8
            // gives 11 > 1, which is compatible.
            int l = (i < left.size()) ? left.get(i) : 0;
            int r = (i < right.size()) ? right.get(i) : 0;
            if (l < r) {
                return -1;
            }
            if (r < l) {
                return 1;
            }
        }
        return 0;
    }

    public static String trimVersion(String version) {
        String[] splits = version.split("\\.");

        StringBuilder stringBuilder = new StringBuilder();
        String toReturn = "";
        for (String number: splits) {
            // Stops at the first non-numeric piece: "1.8.0_131" yields "1.8", and Integer.valueOf
            // turns "08" into "8".
            if (StringUtils.isNumeric(number)) {
                stringBuilder.append(Integer.valueOf(number));
                stringBuilder.append(".");
            }
            else {
                break;
            }
        }
        if (stringBuilder.length() > 0) {
            toReturn = stringBuilder.toString();
            // Removes the trailing dot added after the last kept component.
            toReturn = toReturn.substring(0, toReturn.length() - 1);
        }

        return toReturn;
    }
}
