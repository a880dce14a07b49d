/*
 * The kinds of indicator a host can be scored on.
 */
package com.calvodex.ads.fw.common.risk.riskposture.scoring.model;

public enum IndicatorType {
    MISCONFIGURATION,
}
