/*
 * Enrolls and removes mobile devices for push notifications through PNEnrollmentHandler, reporting
 * the outcome to the caller as a Boolean.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.calvodex.ads.fw.mobile.pushnotification.PNEnrollmentHandler;

import javax.servlet.http.HttpServletRequest;

public class MAppEnrollmentCall {
	/**
	 * Returns false when there is no login id attribute or newAppToken is missing or empty;
	 * otherwise returns the result of enrollDevice.
	 */
	public static Boolean enrollApp(HttpServletRequest request) throws Exception
	{
		Boolean success = true;
		Long loginId = (Long)request.getAttribute("ADMP_SESSION_LOGIN_ID");
		if(loginId == null) {
			success = false;
			return success;
		}
		String oldAppToken = request.getParameter("oldAppToken");
		String newAppToken = request.getParameter("newAppToken");
		String appBundleId = request.getParameter("appBundleId");
		String deviceModel = request.getParameter("DEVICE_MODEL");
		String osVersion = request.getParameter("OS_VERSION");
		String platform = request.getHeader("User-Agent");
		String deviceId = request.getParameter("DEVICE_UNIQUE_ID");
		// Only a User-Agent of exactly "ADMPAndroid" maps to ANDROID; every other value is sent as
		// IOS.
		platform =  (platform.equals("ADMPAndroid") ? "ANDROID" : "IOS");
		if(newAppToken != null && !newAppToken.equals("")){
			success = PNEnrollmentHandler.enrollDevice(loginId, oldAppToken, newAppToken, platform,deviceId,deviceModel,osVersion,appBundleId);
		}else{
			success = false;
		}
        return success;
    }
	
	/**
	 * Returns true whenever a non-empty DEVICE_UNIQUE_ID is given, without using any outcome of
	 * removeOldTokenEntry; no login id is read here.
	 */
	public static Boolean removeDevice(HttpServletRequest request) throws Exception
	{
		Boolean success = true;
		String deviceId = request.getParameter("DEVICE_UNIQUE_ID");
		if(deviceId != null && !deviceId.equals("")){
			PNEnrollmentHandler.removeOldTokenEntry(deviceId);
			success = true;
		}else{
			success = false;
		}
        return success;
    }
}
