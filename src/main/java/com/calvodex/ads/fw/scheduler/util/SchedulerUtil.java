package com.calvodex.ads.fw.scheduler.util;

/**
 * The schedule helpers under the package of their callers (the schedule config classes and the
 * business-hours and export handlers); all members live in
 * com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.
 */
public class SchedulerUtil extends com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil {
}
