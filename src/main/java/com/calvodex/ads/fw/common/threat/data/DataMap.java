/*
 * Declares bulk reads and writes of ThreatSourceData under a named key: lookups take a list of IP
 * numbers or an array of strings, and puts take maps keyed by IP number, SubnetRange or string.
 */
package com.calvodex.ads.fw.common.threat.data;

import java.util.List;
import java.util.Map;

interface DataMap
{
    Map<Long, ThreatSourceData> getThreatSourceData(String key, List<Long> staticKeys);
    
    Map<String, ThreatSourceData> getThreatSourceData(String key, String[] staticKeys);
    
    void putIPThreatSourceData(String key, Map<Long, ThreatSourceData> staticKeys);
    
    void putIPRangeThreatSourceData(String key, Map<SubnetRange, ThreatSourceData> staticKeys);
    
    void putURLThreatSourceData(String key, Map<String, ThreatSourceData> staticKeys);
}
