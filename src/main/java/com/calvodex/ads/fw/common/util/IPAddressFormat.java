/*
 * Converts an IPv4 address between dotted notation and a single long, one octet per byte with the
 * first octet highest.
 */
package com.calvodex.ads.fw.common.util;

public class IPAddressFormat 
{
    private long ip;
 
    public IPAddressFormat(String dottedNotation)
    {
        String[] ipAddressInArray = dottedNotation.split("\\.");
        for (int x = 3; x >= 0; x--)
        {
            long ipPart = Long.parseLong(ipAddressInArray[3 - x]);  
            ip |= ipPart << (x << 3); 
        }
    }

    public IPAddressFormat(long decimalValue) 
    {
        this.ip = decimalValue;
    }
 
    public long getDecimal() 
    {
        return ip; 
    } 

    public String getDottedNotation() 
    {
        return String.format("%s.%s.%s.%s", String.valueOf(ip >>> 24), String.valueOf((ip & 0x00FFFFFF) >>> 16), String.valueOf((ip & 0x0000FFFF) >>> 8), String.valueOf(ip & 0x000000FF));
    }
}
