/*
 * Holds fixed settings for threat-feed handling: property keys, server id constants, a date
 * pattern, tables grouping feed file names by level and by kind, lists of field names, and enums
 * for map names, feed types and server states. MapDBMapName.valueOff maps the same file names that
 * the tables list, so the tables and that switch have to change together.
 */
package com.calvodex.ads.fw.common.threat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

public class Configuration {

    public static final String THREAT_STORE_IMPL_CLASS = "THREAT_STORE_IMPL_CLASS";
    public static final String THREAT_DATA_STORE_IMPL_CLASS = "THREAT_DATA_STORE_IMPL_CLASS";

    public static final Long THREAT_DEFAULT_SERVER_ID = 1L;
    public static final Long THREAT_ANALYTICS_SERVER_ID = -1L;

    /**
     * The pattern has a four-digit year, an abbreviated month name, a two-digit day and 24-hour
     * time.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");

    public static final int THREAT_LEVEL = 1;
    /**
     * Row i lists every feed file of group i. The four tables below split each row by kind, and
     * each name here appears in exactly one of them, in the same row.
     */
    public static final String[][] FILE_NAME = {{"L1ip", "L1sub", "SansHigh", "STIXip4", "STIXsub", "STIXurl", "STIXdn"},
            {"L2ip", "L2sub", "SansMedium"},
            {"L3ip", "L3sub", "PhishURL"},
            {"L4ip", "L4sub", "PhishIP", "SansLow"}
    };

    public static final String[][] IP_FILES = {{"L1ip", "STIXip4"},
            {"L2ip"},
            {"L3ip"},
            {"L4ip", "PhishIP"}
    };

    public static final String[][] SUBNET_FILES = {{"L1sub", "STIXsub"},
            {"L2sub"},
            {"L3sub"},
            {"L4sub"}
    };

    /**
     * Rows stay aligned with FILE_NAME, so a group with no file of this kind keeps an empty row,
     * as row 2 does here and rows 1 and 3 do in URL_FILES.
     */
    public static final String[][] DOMAIN_FILES = {{"SansHigh", "STIXdn"},
            {"SansMedium"},
            {},
            {"SansLow"}
    };

    public static final String[][] URL_FILES = {{"STIXurl"},
            {},
            {"PhishURL"},
            {},};

    public static final String LOG_KEY_THREAT_SOURCE = "THREAT_SOURCE";
    public static final String LOG_KEY_THREAT_REPUTATION = "THREAT_REPUTATION";
    public static final String LOG_KEY_THREAT_CATEGORIES = "THREAT_CATEGORIES";

    /**
     * These lists come from Arrays.asList and have a fixed size. DOMAIN, REMOTEHOST, IPADDRESS and
     * WS_HOST occur in both IP_KEYS and DOMAIN_KEYS, and URL_SITE occurs in both URL_KEYS and
     * DOMAIN_KEYS.
     */
    public static final List<String> IP_KEYS = Arrays.asList("REMOTEIP", "SOURCE_IP", "REMOTEHOST", "c_ip", "s_ip", "ip_address", "DESTINATION_IP", "DEST_IP", "HOSTIP", "DEVICENAME", "IPADDRESS", "DOMAIN", "BACKENDIP", "CLIENTIP", "WS_HOST");
    public static final List<String> URL_KEYS = Arrays.asList("URL_SITE", "REQUEST_URI");
    public static final List<String> DOMAIN_KEYS = Arrays.asList("URL_SITE", "REMOTEHOST", "DOMAIN", "IPADDRESS", "WS_HOST");
    public static final List<String> PROTOCOL_KEYS = Arrays.asList("SERVICENAME", "PROTOCOL_APP", "PROTOCOL");

    public static final String URL_ARG = "URL_ARG";

    /**
     * Each constant's value equals its name, and toString returns that value for use in tree
     * names.
     */
    public enum MapDBMapName {
        IP("IP"),
        IP_RANGE("IP_RANGE"),
        URLHASH("URLHASH");

        private final String value;

        MapDBMapName(String value) {
            this.value = value;
        }

        /**
         * Maps a feed file name to its map. IP_FILES names give IP, SUBNET_FILES names give
         * IP_RANGE, and DOMAIN_FILES and URL_FILES names both give URLHASH. Any other string goes
         * to valueOf: "IP_RANGE" gives IP_RANGE, an unknown name throws IllegalArgumentException,
         * and null throws NullPointerException from the string switch.
         */
        public static MapDBMapName valueOff(String value) {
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
                case "STIXurl":
                case "PhishURL":
                    return URLHASH;
                default:
                    return valueOf(value);
            }
        }

        @Override
        public String toString() {
            return this.value;
        }
    }

    public enum ThreatFeedType {
        IP, URL, DOMAIN
    }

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
        DISABLED
    }

}
