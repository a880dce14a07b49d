/*
 * Deprecated alias inheriting all behaviour from the onpremise DownTimeAlarm.
 */
package com.calvodex.ads.fw.alarm;

@Deprecated
public class DownTimeAlarm extends com.calvodex.ads.fw.onpremise.alarm.DownTimeAlarm
{
}
