/*
 * Lists the kinds of component a view can hold.
 */
package com.calvodex.dataengine.controller.view;

public enum ViewComponentType {
    CHART,
    REPORT_TABLE,
    DATE_SELECTOR,
    DOMAIN_SELECTOR,
    EXPORT;
}
