/*
 * Static front for the product hook. The implementation is resolved once, at class initialisation,
 * from the ObjectFactory entry APF_PRODUCT_IMPL. Every public static method passes its arguments
 * to that single instance and returns its result unchanged, so callers reach product behaviour
 * without holding a reference to the implementation.
 */
package com.calvodex.wsmfw.apf.producthook;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.dto.APFUserPrimarySourceChangeRequest;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFProductImplHandler {

	private static final Logger LOGGER = Logger.getLogger(APFProductImplHandler.class.getName());
	/**
	 * Shared by all callers for the life of the class and assigned exactly once in the static
	 * block.
	 */
	private static final APFApplicationProductImpl PRODUCT_IMPL_ADAPTER;
	
	static {
		APFApplicationProductImpl apfApplicationProduct = null;
		// Any exception from the lookup is caught and logged with its stack trace, including a
		// ClassCastException when the configured object does not implement
		// APFApplicationProductImpl.
		try {
			apfApplicationProduct = (APFApplicationProductImpl) ObjectFactory.getInstance().getImpl("APF_PRODUCT_IMPL");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while initializing product impl class, setting default base class APFApplicationBaseProductImpl", e);
		}finally {
			// Assigning in finally gives the final field its single value on both paths: the
			// looked-up instance on success, or null when the lookup failed.
			PRODUCT_IMPL_ADAPTER=apfApplicationProduct;
		}
	}
	
	/**
	 * An APFException from the implementation propagates to the caller unchanged.
	 */
	public static void handleUserCreation(ApplicationConstants.APFAppType originatingAppType, ApplicationConstants.APFAppType primaryAppType, Map<Long, Object> userAttributes) throws APFException {
		PRODUCT_IMPL_ADAPTER.handleUserCreation(originatingAppType, primaryAppType, userAttributes);
	}

	public static void handleUserDeletion(List<Long> zuidList) throws APFException {
		PRODUCT_IMPL_ADAPTER.handleUserDeletion(zuidList);
	}

	public static void handleUserUpdation(Map<Long, Object> userInputData) {
		PRODUCT_IMPL_ADAPTER.handleUserUpdation(userInputData);
	}

	public static void handleUserStatusUpdate(Map<Long, String> zuidVsStatusMap) {
		PRODUCT_IMPL_ADAPTER.handleUserStatusUpdate(zuidVsStatusMap);
	}

	public static void handleDirectoryAddition(Long appConfigId) throws APFException {
		PRODUCT_IMPL_ADAPTER.handleDirectoryAddition(appConfigId);
	}

	public static void handleDirectoryUpdate(Long appConfigId, JSONObject apfAppConfigParamsObj) throws APFException {
		PRODUCT_IMPL_ADAPTER.handleDirectoryUpdate(appConfigId, apfAppConfigParamsObj);
	}

	public static void handleDirectoryDeletion(Long appConfigId) throws APFException {
		PRODUCT_IMPL_ADAPTER.handleDirectoryDeletion(appConfigId);
	}

	public static boolean isDirectoryInUse(Long appConfigId) throws APFException {
		return PRODUCT_IMPL_ADAPTER.isDirectoryInUse(appConfigId);
	}

	/**
	 * The fwIdentifier argument is passed on as the implementation's packageName parameter.
	 */
	public static String getThreadPoolName(String fwIdentifier) {
		return PRODUCT_IMPL_ADAPTER.getThreadPoolName(fwIdentifier);
	}

	public static boolean isUserLicensed(Long aaaUserId) {
		return PRODUCT_IMPL_ADAPTER.isUserLicensed(aaaUserId);
	}

	public static void enableSyncGlobally() throws Exception {
		PRODUCT_IMPL_ADAPTER.enableSyncGlobally();
	}

	public static void disableSyncGlobally() throws Exception {
		PRODUCT_IMPL_ADAPTER.disableSyncGlobally();
	}

	public static boolean isSyncDisabledGlobally() throws Exception {
		return PRODUCT_IMPL_ADAPTER.isSyncDisabledGlobally();
	}

	public static APFProductType getProductType() {
		return PRODUCT_IMPL_ADAPTER.getProductType();
	}

	public static long handleExternalDirectoryAddition(String connectionName, Long appId) throws Exception {
		return PRODUCT_IMPL_ADAPTER.handleExternalDirectoryAddition(connectionName, appId);
	}

	public static boolean isADDomainPending() throws APFException {
		return PRODUCT_IMPL_ADAPTER.isADDomainPending();
	}

	/**
	 * Unless the implementation overrides it, this reaches the interface's default body and does
	 * nothing.
	 */
	public static void handleUserPrimarySourceChange(Map<Long, APFUserPrimarySourceChangeRequest> primarySourceChangeRequestMap) throws Exception {
		PRODUCT_IMPL_ADAPTER.handleUserPrimarySourceChange(primarySourceChangeRequestMap);
	}
}
