/*
 * Java front for the native PolicyHandlerJNI library, which is loaded only on Windows when the
 * class initialises. It configures GPO and object-level audit policies from JSON input.
 */
package com.calvodex.ads.fw.onpremise.jni.modules.libpolicyhandler;

import com.calvodex.ads.fw.onpremise.jni.JNIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PolicyHandlerJNI {

	public static Logger logger = Logger.getLogger(PolicyHandlerJNI.class.getName());
	static {
		try {
			JNIUtil.loadWindowsLibrary("PolicyHandlerJNI");
		} catch (Exception e) {
			// A load failure is only logged at INFO, so class initialisation still succeeds.
			logger.log(Level.INFO, "Exception while loading libraries", e);
		}
	}

	private native JSONObject configureGPOAuditPolicies(JSONObject aduInfo, boolean logLevel);

	/**
	 * Each public wrapper adds JNIUtil's level flag from this class's logger.
	 */
	public JSONObject configureGPOAuditPolicies(JSONObject aduInfo) {
		return configureGPOAuditPolicies(aduInfo, JNIUtil.getNativeLoggerLevel(logger));
	}
	
	private native JSONObject configureObjectLevelAuditPolicies(JSONObject aduInfo, boolean logLevel);

	public JSONObject configureObjectLevelAuditPolicies(JSONObject aduInfo) {
		return configureObjectLevelAuditPolicies(aduInfo, JNIUtil.getNativeLoggerLevel(logger));
	}
}
