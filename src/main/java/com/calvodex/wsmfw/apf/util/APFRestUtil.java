/*
 * Adds epoch-millisecond and Instant overloads to the inherited REST helpers, formatted as ISO
 * offset text. A null Long fails on unboxing.
 */
package com.calvodex.wsmfw.apf.util;

import com.calvodex.ads.fw.common.api.rest.RestUtil;

import java.time.Instant;

public class APFRestUtil extends RestUtil
{
	public static String getDateTime(Long epochTime) {
        return getDateTime(Instant.ofEpochMilli(epochTime));
    }
	
    public static String getDateTime(Instant epochTime) {
        return APFDateTimeUtil.getISODateTime(epochTime);

    }
}
