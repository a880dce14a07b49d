/*
 * Holds a five-minute duration expressed in seconds, 300.
 */
package com.calvodex.ads.fw.extensions.common.component.zapp.widgets;

public class WidgetsComponentConstants {
    public static final Long FIVE_MINUTES_IN_SECONDS = 300L;
}
