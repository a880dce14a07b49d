/*
 * Shared constants for threat feeds: feed file names grouped by threat level and split by kind, a
 * mapping from each file name to the map that stores its entries, server ids, log keys and the
 * field names read as IPs, URLs, domains and protocols.
 */
package com.calvodex.ads.fw.common.threat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

public class Configuration {

    public Configuration() {
    }

    /**
     * Failure states are split by phase (discovery or polling) and then by cause.
     */
    public enum ThreatServerStatus {
        IDLE,
        POLLING,
        DISCOVERY_FAILED,

        DISCOVERY_RUNNING,
        POLLING_FAILED,
        DISCOVERY_FAILED_FAILURE,
        DISCOVERY_FAILED_BAD_MESSAGE,
        DISCOVERY_FAILED_UNAUTHORIZED,
        DISCOVERY_FAILED_UNSUPPORTED_MESSAGE,
        POLLING_FAILED_FAILURE,
        POLLING_FAILED_BAD_MESSAGE,
        POLLING_FAILED_UNAUTHORIZED,
        POLLING_FAILED_UNSUPPORTED_MESSAGE,
        DISABLED,
    }

    public static enum ThreatFeedType {
        IP,
        URL,
        DOMAIN
    }

    public static final String THREAT_STORE_IMPL_CLASS = "THREAT_STORE_IMPL_CLASS";
    public static final String THREAT_DATA_STORE_IMPL_CLASS = "THREAT_DATA_STORE_IMPL_CLASS";
    public static final Long THREAT_DEFAULT_SERVER_ID = 1L;
    public static final Long THREAT_ANALYTICS_SERVER_ID = -1L;

    /**
     * The MMM pattern writes the abbreviated month name in the default locale.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");

    /**
     * 1-critical
     * 2-high
     * 3-medium
     * 4-low
     */
    public static final int THREAT_LEVEL = 1;
    /**
     * Row index is threat level minus one, so row 0 holds the level 1 (critical) files; each row
     * is exactly the union of the same row in IP_FILES, SUBNET_FILES, DOMAIN_FILES and URL_FILES.
     */
    public static final String[][] FILE_NAME = new String[][]{
            {"L1ip", "L1sub", "SansHigh", "STIXip4", "STIXsub", "STIXurl", "STIXdn"},
            {"L2ip", "L2sub", "SansMedium"},
            {"L3ip", "L3sub", "PhishURL"},
            {"L4ip", "L4sub", "PhishIP", "SansLow"}
    };
    public static final String[][] IP_FILES = {
            {"L1ip", "STIXip4"},
            {"L2ip"},
            {"L3ip"},
            {"L4ip", "PhishIP"}
    };
    public static final String[][] SUBNET_FILES = {
            {"L1sub", "STIXsub"},
            {"L2sub"},
            {"L3sub"},
            {"L4sub"}
    };
    /**
     * An empty row means that level has no file of this kind.
     */
    public static final String[][] DOMAIN_FILES = {
            {"SansHigh", "STIXdn"},
            {"SansMedium"},
            {},
            {"SansLow"}
    };
    public static final String[][] URL_FILES = {
            {"STIXurl"},
            {},
            {"PhishURL"},
            {}
    };
    public static final String LOG_KEY_THREAT_SOURCE = "THREAT_SOURCE";
    public static final String LOG_KEY_THREAT_REPUTATION = "THREAT_REPUTATION";
    public static final String LOG_KEY_THREAT_CATEGORIES = "THREAT_CATEGORIES";

    public enum MapDBMapName {
        IP("IP"),
        IP_RANGE("IP_RANGE"),
        URLHASH("URLHASH");
        private final String value;

        MapDBMapName(String value) {
            this.value = value;
        }

        /**
         * Maps a feed file name to its map, with domain and URL files sharing URLHASH; for example
         * "PhishIP" gives IP and "STIXdn" gives URLHASH. Any other string goes to valueOf, which
         * accepts only a constant name such as "IP_RANGE" and otherwise throws
         * IllegalArgumentException.
         */
        static public MapDBMapName valueOff(String value) {
            switch (value) {
                case "L1ip":
                case "STIXip4":
                case "L2ip":
                case "L3ip":
                case "L4ip":
                case "PhishIP":
                    return IP;

                case "L1sub":
                case "STIXsub":
                case "L2sub":
                case "L3sub":
                case "L4sub":
                    return IP_RANGE;

                case "SansHigh":
                case "STIXdn":
                case "SansMedium":
                case "SansLow":
                    return URLHASH;

                case "STIXurl":
                case "PhishURL":
                    return URLHASH;

                default:
                    return MapDBMapName.valueOf(value);
            }
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public static final String URL_ARG = "URL_ARG";
    /**
     * Arrays.asList gives a fixed-size list, so add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> IP_KEYS = Arrays.asList("REMOTEIP", "SOURCE_IP", "REMOTEHOST", "c_ip", "s_ip", "ip_address",
            "DESTINATION_IP", "DEST_IP", "HOSTIP", "DEVICENAME");
    public static final List<String> URL_KEYS = Arrays.asList("URL_SITE");
    /**
     * "URL_SITE" also appears in URL_KEYS and "REMOTEHOST" in IP_KEYS, so one field can match more
     * than one kind.
     */
    public static final List<String> DOMAIN_KEYS = Arrays.asList("URL_SITE", "REMOTEHOST");
    public static final List<String> PROTOCOL_KEYS = Arrays.asList("SERVICENAME", "PROTOCOL_APP");

}
