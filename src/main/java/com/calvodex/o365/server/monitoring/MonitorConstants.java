package com.calvodex.o365.server.monitoring;

/**
 * Values used by service health and endpoint monitoring.
 *
 * The numbers are stored in the monitoring tables (MONITOR_REPORT_TYPE, MONITOR_PROFILE_TYPE,
 * SEVERITY, NOTIFY_ON, NOTIFY_FOR, OCCURRENCE_KEY, PARAMETER_TYPE). The repository does not hold
 * the seed data for those tables, so the numbers below follow what the callers need:
 * MonitoringDataHandler keys its mail columns with "0" for service (feature) rows and "1" for
 * endpoint rows, and NOTIFY_ON 2 means "both severities", so the two severities are 0 and 1.
 */
public final class MonitorConstants {

    /**
     * Holds constants only and is never instantiated.
     */
    private MonitorConstants() {
    }

    // Monitor profile / report profile types (MONITOR_PROFILE_TYPE, MONITOR_REPORT_TYPE).
    /** Service (feature) health monitoring. */
    public static final Integer SERVICE_MONITOR = 0;
    /** Endpoint (URL or host and port) monitoring. */
    public static final Integer ENDPOINT_MONITOR = 1;
    /** Report profiles whose parameters are polled endpoints. */
    public static final int SERVICE_PARAMS = 1;
    /** The report that covers the health of all services. */
    public static final int ALL_SERVICE_HEALTH = 2;
    /** The same all-service report type, for callers that need an object. */
    public static final Integer ALL_SERVICE_PROFILE = ALL_SERVICE_HEALTH;
    /** The health overview report. */
    public static final int HEALTH_OVERVIEW = 3;

    /**
     * Mail grouping key for service alerts merged under the all-service profile. Report profile
     * ids are positive, so a negative key cannot clash with them.
     */
    public static final Long ALL_SERVICE = -1L;

    // Severity (SEVERITY, NOTIFY_ON; NOTIFY_ON 2 selects both).
    public static final Long INCIDENT = 0L;
    /**
     * Both values must stay different from 2, which NOTIFY_ON uses for both severities.
     */
    public static final Long ADVISORY = 1L;

    // Notify-for settings (NOTIFY_FOR) and incident occurrence states (OCCURRENCE_KEY).
    // All values stay within the Long cache range, as some callers compare them with ==.
    public static final Long EVERY_OCCURRENCE = 0L;
    public static final Long FIRST_TIME_OCCURRENCE = 1L;
    public static final Long FINAL_OCCURRENCE = 2L;
    public static final Long FIRST_AND_FINAL_OCCURRENCE = 3L;
    /**
     * The occurrence states continue the numbering of the notify-for values, so 0 to 5 are all
     * distinct across the two groups.
     */
    public static final Long WAITING_FOR_END = 4L;
    public static final Long EVENT_FINISHED = 5L;

    // Parameter types (PARAMETER_TYPE).
    /** A host and port parameter, checked with a TCP connection. */
    public static final long SERVICE_PORT_PARAMS = 0L;
    /** A URL parameter, checked with an HTTP request. */
    public static final long SERVICE_URL_PARAMS = 1L;

    /** Properties emitted by the endpoint TCP check script. */
    public static final String[] ENDPOINT_NATIVE_COLUMNS = {
        "IS_CONNECTED", "RESPONSE_TIME", "RESPONSE_MESSAGE", "IS_TIMEDOUT"
    };

    /** Properties emitted by the service health script. */
    public static final String[] SERVICE_NATIVE_COLUMNS = {
        "SERVICE_NAME", "FEATURE_NAME", "AFFECTED_REGIONS", "AFFECTED_TENANTS_COUNT",
        "AFFECTED_USERS_COUNT", "SEVERITY", "END_TIME", "EVENT_ID", "USER_IMPACT",
        "LAST_UPDATED_TIME", "MESSAGES", "POST_INCIDENT_URL", "START_TIME", "TITLE", "STATUS",
        "STATUS_ID", "IS_RESOLVED"
    };
}
