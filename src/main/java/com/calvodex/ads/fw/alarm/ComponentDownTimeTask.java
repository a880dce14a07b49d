/*
 * Deprecated alias inheriting all behaviour from the onpremise ComponentDownTimeTask.
 */
package com.calvodex.ads.fw.alarm;

@Deprecated
public class ComponentDownTimeTask extends com.calvodex.ads.fw.onpremise.alarm.ComponentDownTimeTask
{
}
