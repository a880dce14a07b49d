/*
 * Mutable pair of long bounds, low and high, for one address range.
 */
package com.calvodex.ads.fw.common.threat.data;

public class SubnetRange
{
    public long low;
    public long high;
    
    public SubnetRange(final long lowObj, final long highObj)
    {
        this.low = lowObj;
        this.high = highObj;
    }
}
