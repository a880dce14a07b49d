package com.calvodex.rmp.util.winutil;

import com.calvodex.ads.fw.jni.ADSNativeHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Reads from Windows machines of the domains.
 */
public class WindowsUtil {

	/**
	 * Time zone of the domain's first DC in the form of ADSNativeHandler.getTimezone (the bias:
	 * minutes to add to local time to get UTC), from its Win32_OperatingSystem CurrentTimeZone
	 * (minutes from UTC).
	 */
	public static String getDCTimeZoneOffset(Properties domainDetails) throws Exception {
		List<?> dcList = (List<?>) domainDetails.get("DOMAIN_CONTROLLER_LIST");
		// Without a DC list, the domain name itself is queried.
		String dcName = dcList == null || dcList.isEmpty() ? domainDetails.getProperty("DOMAIN_NAME") : String.valueOf(dcList.get(0));
		ArrayList<?> result = ADSNativeHandler.getWindowsDirectory(dcName, domainDetails.getProperty("DOMAIN_NAME"), domainDetails.getProperty("USER_NAME"), domainDetails.getProperty("PASSWORD"), new String[] { "CurrentTimeZone" }, "Win32_OperatingSystem", new Hashtable(), 0, 0);
		if (result == null || result.isEmpty()) {
			throw new Exception("No time zone read from " + dcName);
		}
		// Only the first row of the WMI result is read.
		Object value = ((Map<?, ?>) result.get(0)).get("CurrentTimeZone");
		// The value may arrive as a one-element list.
		if (value instanceof List) {
			value = ((List<?>) value).get(0);
		}
		// The sign is flipped: CurrentTimeZone 330 (UTC+5:30) gives "-330", and -300 (UTC-5) gives
		// "300". A value that is not a number throws NumberFormatException.
		return String.valueOf(-Long.parseLong(String.valueOf(value).trim()));
	}
}
