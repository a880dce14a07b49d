package com.calvodex.ads.fw.util;

/**
 * @deprecated moved to com.calvodex.ads.fw.onpremise.util.ProcessUtil
 */
@Deprecated
public class ProcessUtil extends com.calvodex.ads.fw.onpremise.util.ProcessUtil {
}
