/*
 * Deprecated alias inheriting all behaviour from the onpremise LicenseExpiryAlarm.
 */
package com.calvodex.ads.fw.alarm;

@Deprecated
public class LicenseExpiryAlarm extends com.calvodex.ads.fw.onpremise.alarm.LicenseExpiryAlarm
{
}
