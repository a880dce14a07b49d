/*
 * Two keys for schedule requests: the request parameters and the schedule id.
 */
package com.calvodex.ads.fw.common.compliance.reporter.constants;

public class ScheduleConstants {
    public static final String SCHEDULE_REQUEST_PARAMS = "SCHEDULE_REQUEST_PARAMS";
    public static final String SCHEDULE_ID = "SCHEDULE_ID";
}
