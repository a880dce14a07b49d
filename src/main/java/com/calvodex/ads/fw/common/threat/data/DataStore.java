/*
 * Public type that joins the Store lifecycle calls with DataMap's ThreatSourceData access.
 */
package com.calvodex.ads.fw.common.threat.data;

public interface DataStore extends Store, DataMap
{
}
