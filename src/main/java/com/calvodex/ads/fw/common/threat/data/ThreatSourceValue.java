/*
 * Value object that pairs a feed type with a threat string; two instances are equal only when both
 * fields are equal.
 */
package com.calvodex.ads.fw.common.threat.data;

import com.calvodex.ads.fw.common.threat.Configuration;

public class ThreatSourceValue
{
    public Configuration.ThreatFeedType threatFeedType;
    public String threatValue;
    
    public ThreatSourceValue(final Configuration.ThreatFeedType threatFeedType, final String threatValue)
    {
        this.threatFeedType = threatFeedType;
        this.threatValue = threatValue;
    }
    
    @Override
    public boolean equals(final Object otherObject)
    {
        return otherObject instanceof ThreatSourceValue && this.threatFeedType.equals(((ThreatSourceValue)otherObject).threatFeedType) && this.threatValue.equals(((ThreatSourceValue)otherObject).threatValue);
    }
    
    @Override
    public int hashCode()
    {
        // Hashes the feed type's string form joined to the value, so equal objects always get the
        // same hash.
        return (this.threatFeedType + this.threatValue).hashCode();
    }
}
