/*
 * Turns an error description (ERROR_CODE, PRODUCT_ID and sometimes RESOURCE_BUNDLE in a
 * JSONObject) into a JSON error component for a dashboard widget. When the class loads, it first
 * reads the code-to-handler-method table into a static map, then asks ObjectFactory for a
 * configured subclass, and getInstance hands out that subclass or a plain instance.
 * getErrorComponent looks up the handler method name for the code and calls that public method by
 * reflection on the runtime class; unknown codes fall back to unableToLoadComponent. Every handler
 * looks up the product display name in LayoutUtil.productsMap and fills MESSAGE, POINT_PRODUCT_ID,
 * PRODUCT_DISPLAY_NAME and DELETE_WIDGETS. Each handler catches its own exceptions, logs them, and
 * returns whatever fields it had put so far.
 */
package com.calvodex.ads.fw.dashboard.errorhandling;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.layout.LayoutUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.i18n.I18N;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADSLayoutErrorHandler {

	private static final Logger LOGGER = Logger.getLogger(ADSLayoutErrorHandler.class.getName());
	/**
	 * Maps error code to handler method name. loadADSLayoutErrorCache replaces the whole map on
	 * each call, and getErrorComponent reads it without locking.
	 */
	private static HashMap<String, String> errorCodeVsHandlerMethod;
	/**
	 * Volatile so the double-checked lock in getInstance publishes a fully built object to other
	 * threads.
	 */
	private static volatile ADSLayoutErrorHandler instance = null;
	private static final String FW_DASHBOARD_ERROR_HANDLER_IMPL_CLASS = "FW_DASHBOARD_ERROR_HANDLER_IMPL_CLASS";
	
	/**
	 * Set by the static block to the ObjectFactory-made subclass, or to null when creation fails.
	 */
	public static ADSLayoutErrorHandler errorHandlingAdapter;
	
	/**
	 * The first call fixes the instance for good: it picks errorHandlingAdapter when that is
	 * non-null and otherwise creates a base instance. Changing errorHandlingAdapter later has no
	 * effect once instance is set.
	 */
	public static ADSLayoutErrorHandler getInstance() {
		if(instance == null) {
			synchronized (ADSLayoutErrorHandler.class) {
				// Second check inside the lock, so that two threads racing past the first check
				// create only one instance.
				if(instance == null) {
					if (errorHandlingAdapter != null) {
						instance = errorHandlingAdapter;
					}
					else {
						instance = new ADSLayoutErrorHandler();
					}
				}
			}
		}
		return instance;
	}
	
	/**
	 * Protected so that a subclass can be built by ObjectFactory and serve as the adapter.
	 */
	protected ADSLayoutErrorHandler() {}
	
	static {
		// The cache loads before the adapter lookup, so the map is filled before getInstance or a
		// subclass can use it.
		loadADSLayoutErrorCache();
		ADSLayoutErrorHandler dashboardErrorHandlingAdapter = null;
		try {
		 dashboardErrorHandlingAdapter = (ADSLayoutErrorHandler) ObjectFactory.getInstance().getInstance(FW_DASHBOARD_ERROR_HANDLER_IMPL_CLASS);
		}		
		catch(final Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in creating dashboard error handler instance ", e);
		}
		finally {
			// Runs on success and on failure alike; after a failed creation the field is null, so
			// getInstance falls back to the base class.
			errorHandlingAdapter = dashboardErrorHandlingAdapter;
		}
	}
	
	public static void loadADSLayoutErrorCache() {
		try {
			// The new map is created before any row is read, so the field is never null
			// afterwards. If the read fails, the map keeps whatever rows were already added, which
			// may be none.
			errorCodeVsHandlerMethod = new HashMap<String, String>();	
			// A null Criteria selects every row of ADSLayoutErrorDetails from the cached
			// persistence.
			Iterator<Row> adsErrorCodeRows = CommonUtil.getCachedPersistence().get("ADSLayoutErrorDetails",(Criteria)null).getRows("ADSLayoutErrorDetails");
			while(adsErrorCodeRows.hasNext()) { 
				Row adsErrorCodeRow = adsErrorCodeRows.next();
				String errorCode = (String) adsErrorCodeRow.get("ERROR_CODE");
				String errorHandlerMethod = (String) adsErrorCodeRow.get("ERROR_HANDLER_METHOD");
				// If two rows share an error code, the row read later overwrites the earlier one.
				errorCodeVsHandlerMethod.put(errorCode, errorHandlerMethod);
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while loading error cache ", e);
		}
	}
	
	
	/**
	 * A missing ERROR_CODE becomes "" through optString and, unless the table maps "", goes to
	 * unableToLoadComponent. If the table maps "00000002" to componentDownErrorHandler, that
	 * method is found with getMethod on getClass(), so a subclass may override it or add new
	 * handlers. getMethod finds only public methods that take exactly one JSONObject.
	 */
	public JSONObject getErrorComponent(JSONObject errorParams) {
		JSONObject errorResponse = new JSONObject();
		try {
			String errorCode = errorParams.optString("ERROR_CODE");
			String methodName = errorCodeVsHandlerMethod.get(errorCode);
			if (methodName != null) {
				// Handler method names come from the ADSLayoutErrorDetails table and are invoked by reflection
				errorResponse = (JSONObject) getClass().getMethod(methodName, new Class[] { JSONObject.class }).invoke(this, new Object[] { errorParams });
			}
			else {
				errorResponse = unableToLoadComponent(errorParams);
			}
		} 
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while processing error component ", e);
		}
		// After a reflection failure (no such method, or an exception thrown inside the handler),
		// the result is the empty JSONObject created at the top.
		return errorResponse;
	}
	
	/**
	 * The sub-message is formatted through the request's RESOURCE_BUNDLE, while the main message
	 * comes from the global I18N bundle. A missing bundle or an unknown product throws before any
	 * put, so the result is empty.
	 */
	public JSONObject userNotFoundErrorHandler(JSONObject errorParams) {
		JSONObject errorComponent = new JSONObject();
		try {
			ADSResourceBundle resourceBundle = (ADSResourceBundle)errorParams.opt("RESOURCE_BUNDLE");
			// optLong gives 0 when PRODUCT_ID is absent or not numeric, so the lookup uses key 0.
			Long productId = errorParams.optLong("PRODUCT_ID");
			String productDisplayName = LayoutUtil.productsMap.get(productId).optString("DISPLAY_NAME");
			
			String subMessage = resourceBundle.handleGetObject(ADSLayoutErrorConstants.USER_NOT_FOUND_SUB_MESSAGE, new String[] { productDisplayName });
			
			errorComponent.put("MESSAGE", I18N.getInstance().getBundle().getString(ADSLayoutErrorConstants.USER_NOT_FOUND_MESSAGE));
			errorComponent.put("SUB_MESSAGE", subMessage);
			errorComponent.put("POINT_PRODUCT_ID", productId);
			errorComponent.put("PRODUCT_DISPLAY_NAME", productDisplayName);
			errorComponent.put("DELETE_WIDGETS", false);
		} 
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while processing error component ", e);
		}
		return errorComponent;
	}
	
	
	/**
	 * Default for codes with no table entry. It needs no RESOURCE_BUNDLE and only uses the global
	 * bundle.
	 */
	public JSONObject unableToLoadComponent(JSONObject errorParams) {
		JSONObject errorComponent = new JSONObject();
		try {
			Long productId = errorParams.optLong("PRODUCT_ID");
			String productDisplayName = LayoutUtil.productsMap.get(productId).optString("DISPLAY_NAME");
			
			errorComponent.put("MESSAGE", I18N.getInstance().getBundle().getString(ADSLayoutErrorConstants.COMPONENT_TEMPORARILY_UNAVAILABLE));
			errorComponent.put("POINT_PRODUCT_ID", productId);
			errorComponent.put("PRODUCT_DISPLAY_NAME", productDisplayName);
			errorComponent.put("DELETE_WIDGETS", false);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while processing error component ", e);
		}
		return errorComponent;
	}
	
	/**
	 * The only handler that sets ADD_INCOMPATIBLE_TAB_TO_DASHBOARD, and it sets it to true.
	 */
	public JSONObject incompatibleWidgetErrorHandler(JSONObject errorParams) {
		JSONObject errorComponent = new JSONObject();
		try {
			ADSResourceBundle resourceBundle = (ADSResourceBundle)errorParams.opt("RESOURCE_BUNDLE");
			Long productId = errorParams.optLong("PRODUCT_ID");
			String productDisplayName = LayoutUtil.productsMap.get(productId).optString("DISPLAY_NAME");
			
			errorComponent.put("MESSAGE", resourceBundle.getString(ADSLayoutErrorConstants.INCOMPATIBLE_WIDGET_MESSAGE));
			errorComponent.put("SUB_MESSAGE", resourceBundle.handleGetObject(ADSLayoutErrorConstants.INCOMPWIDGET_SUB_MESSAGE, new String[] {productDisplayName}));
			errorComponent.put("POINT_PRODUCT_ID", productId);
			errorComponent.put("PRODUCT_DISPLAY_NAME", productDisplayName);
			errorComponent.put("ADD_INCOMPATIBLE_TAB_TO_DASHBOARD", true);
			errorComponent.put("DELETE_WIDGETS", false);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while processing error component ", e);
		}
		return errorComponent;
	}
	
	/**
	 * The only handler that sets DELETE_WIDGETS to true. If a later bundle lookup fails, the
	 * component still holds the fields put before it, with DELETE_WIDGETS not yet set.
	 */
	public JSONObject productDisintegrationErrorHandler(JSONObject errorParams) {
		JSONObject errorComponent = new JSONObject();
		try {
			ADSResourceBundle resourceBundle = (ADSResourceBundle)errorParams.opt("RESOURCE_BUNDLE");
			Long productId = errorParams.optLong("PRODUCT_ID");
			String productDisplayName = LayoutUtil.productsMap.get(productId).optString("DISPLAY_NAME");
			
			String subMessage = resourceBundle.handleGetObject(ADSLayoutErrorConstants.PRODUCT_DISINTEGRATED_SUB_MESSAGE, new String[] { productDisplayName });
			
			errorComponent.put("MESSAGE", I18N.getInstance().getBundle().getString(ADSLayoutErrorConstants.PRODUCT_DISINTEGRATED_MESSAGE));
			errorComponent.put("SUB_MESSAGE", subMessage);
			errorComponent.put("POINT_PRODUCT_ID", productId);
			errorComponent.put("PRODUCT_DISPLAY_NAME", productDisplayName);
			errorComponent.put("LINK_TITLE", I18N.getInstance().getBundle().getString(ADSLayoutErrorConstants.PRODUCT_DISINTEGRATED_LINK_DESC));
			errorComponent.put("ACTION", "INTEGRATE_NOW");
			// The display name is appended as is, without URL encoding.
			errorComponent.put("LINK", I18N.getInstance().getBundle().getString(ADSLayoutErrorConstants.PRODUCT_DISINTEGRATED_LINK_URL) + productDisplayName);
			errorComponent.put("DELETE_WIDGETS", true);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while processing error component ", e);
		}
		return errorComponent;
	}
	
	/**
	 * All four texts come from the request's RESOURCE_BUNDLE, so that bundle is required. LINK is
	 * the resolved troubleshooting text, with no product name added.
	 */
	public JSONObject componentDownErrorHandler(JSONObject errorParams) {
		JSONObject errorComponent = new JSONObject();
		try {
			ADSResourceBundle resourceBundle = (ADSResourceBundle)errorParams.opt("RESOURCE_BUNDLE");
			Long productId = errorParams.optLong("PRODUCT_ID");
			String productDisplayName = LayoutUtil.productsMap.get(productId).optString("DISPLAY_NAME");
			
			String message = resourceBundle.getString(ADSLayoutErrorConstants.COMPONENT_DOWN_MESSAGE);
			String subMessage = resourceBundle.handleGetObject(ADSLayoutErrorConstants.COMPONENT_DOWN_SUB_MESSAGE, new String[] { productDisplayName });
			
			errorComponent.put("MESSAGE", message);
			errorComponent.put("SUB_MESSAGE", subMessage);
			errorComponent.put("POINT_PRODUCT_ID", productId);
			errorComponent.put("LINK", resourceBundle.getString(ADSLayoutErrorConstants.COMPONENT_DOWN_LINK_URL));
			errorComponent.put("PRODUCT_DISPLAY_NAME", productDisplayName);
			errorComponent.put("LINK_TITLE", resourceBundle.getString(ADSLayoutErrorConstants.COMPONENT_DOWN_LINK_DESC));
			errorComponent.put("ACTION", "TROUBLESHOOT_NOW");
			errorComponent.put("DELETE_WIDGETS", false);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while processing error component ", e);
		}
		return errorComponent;
	}
	
	/**
	 * LINK is a relative path whose pName query value is the raw display name. ACTION is
	 * TROUBLESHOOT_NOW, the same value as in componentDownErrorHandler.
	 */
	public JSONObject productInactivationErrorHandler(JSONObject errorParams) {
		JSONObject errorComponent = new JSONObject();
		try {
			ADSResourceBundle resourceBundle = (ADSResourceBundle)errorParams.opt("RESOURCE_BUNDLE");
			Long productId = errorParams.optLong("PRODUCT_ID");
			String productDisplayName = LayoutUtil.productsMap.get(productId).optString("DISPLAY_NAME");
			
			String message = resourceBundle.getString(ADSLayoutErrorConstants.PRODUCT_INACTIVATION_MESSAGE);
			String subMessage = resourceBundle.handleGetObject(ADSLayoutErrorConstants.PRODUCT_INACTIVATION_SUB_MESSAGE, new String[] { productDisplayName });
			
			errorComponent.put("MESSAGE", message);
			errorComponent.put("SUB_MESSAGE", subMessage);
			errorComponent.put("POINT_PRODUCT_ID", productId);
			errorComponent.put("LINK", "/Promotion.do?pName=" + productDisplayName);
			errorComponent.put("PRODUCT_DISPLAY_NAME", productDisplayName);
			errorComponent.put("LINK_TITLE", resourceBundle.getString(ADSLayoutErrorConstants.PRODUCT_INACTIVATION_TITLE));
			errorComponent.put("ACTION", "TROUBLESHOOT_NOW");
			errorComponent.put("DELETE_WIDGETS", false);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while processing error component ", e);
		}
		return errorComponent;
	}
	
	/**
	 * Message only: the global bundle text, with no sub-message or link.
	 */
	public JSONObject apiNotFoundErrorHandler(JSONObject errorParams) {
		JSONObject errorComponent = new JSONObject();
		try {
			Long productId = errorParams.optLong("PRODUCT_ID");
			String productDisplayName = LayoutUtil.productsMap.get(productId).optString("DISPLAY_NAME");
			
			errorComponent.put("MESSAGE", I18N.getInstance().getBundle().getString(ADSLayoutErrorConstants.API_NOT_FOUND));
			errorComponent.put("POINT_PRODUCT_ID", productId);
			errorComponent.put("PRODUCT_DISPLAY_NAME", productDisplayName);
			errorComponent.put("DELETE_WIDGETS", false);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while processing error component ", e);
		}
		return errorComponent;
	}
	
	public JSONObject pointProductWidgetDeletionHandler(JSONObject errorParams) {
		JSONObject errorComponent = new JSONObject();
		try {
			Long productId = errorParams.optLong("PRODUCT_ID");
			String productDisplayName = LayoutUtil.productsMap.get(productId).optString("DISPLAY_NAME");
			
			// Formatted through the global bundle with the display name as argument, unlike the
			// other single-message handlers, which use getString.
			errorComponent.put("MESSAGE", I18N.getInstance().getBundle().handleGetObject(ADSLayoutErrorConstants.WIDGET_DELETED, new String[] {productDisplayName} ));
			errorComponent.put("POINT_PRODUCT_ID", productId);
			errorComponent.put("PRODUCT_DISPLAY_NAME", productDisplayName);
			errorComponent.put("DELETE_WIDGETS", false);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while processing error component ", e);
		}
		return errorComponent;
	}
	
	/**
	 * Same shape as apiNotFoundErrorHandler, with a different message key.
	 */
	public JSONObject connectionErrorHandler(JSONObject errorParams) {
		JSONObject errorComponent = new JSONObject();
		try {
			Long productId = errorParams.optLong("PRODUCT_ID");
			String productDisplayName = LayoutUtil.productsMap.get(productId).optString("DISPLAY_NAME");
			
			errorComponent.put("MESSAGE", I18N.getInstance().getBundle().getString(ADSLayoutErrorConstants.CONNECTION_ERROR_MESSAGE));
			errorComponent.put("POINT_PRODUCT_ID", productId);
			errorComponent.put("PRODUCT_DISPLAY_NAME", productDisplayName);
			errorComponent.put("DELETE_WIDGETS", false);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while processing error component ", e);
		}
		return errorComponent;
	}
	
	/**
	 * Same shape as connectionErrorHandler, with a different message key.
	 */
	public JSONObject apiNotAuthErrorHandler(JSONObject errorParams) {
		JSONObject errorComponent = new JSONObject();
		try {
			Long productId = errorParams.optLong("PRODUCT_ID");
			String productDisplayName = LayoutUtil.productsMap.get(productId).optString("DISPLAY_NAME");
			
			errorComponent.put("MESSAGE", I18N.getInstance().getBundle().getString(ADSLayoutErrorConstants.API_IS_NOT_AUTHORIZED));
			errorComponent.put("POINT_PRODUCT_ID", productId);
			errorComponent.put("PRODUCT_DISPLAY_NAME", productDisplayName);
			errorComponent.put("DELETE_WIDGETS", false);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while processing error component ", e);
		}
		return errorComponent;
	}
	
	/**
	 * Same shape as apiNotAuthErrorHandler, with a different message key.
	 */
	public JSONObject userDisabledErrorHandler(JSONObject errorParams) {
		JSONObject errorComponent = new JSONObject();
		try {
			Long productId = errorParams.optLong("PRODUCT_ID");
			String productDisplayName = LayoutUtil.productsMap.get(productId).optString("DISPLAY_NAME");
			
			errorComponent.put("MESSAGE", I18N.getInstance().getBundle().getString(ADSLayoutErrorConstants.USER_IS_DISABLED));
			errorComponent.put("POINT_PRODUCT_ID", productId);
			errorComponent.put("PRODUCT_DISPLAY_NAME", productDisplayName);
			errorComponent.put("DELETE_WIDGETS", false);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while processing error component ", e);
		}
		return errorComponent;
	}	
	
	/**
	 * The display name is looked up inside the put. An unknown product therefore fails after
	 * MESSAGE and POINT_PRODUCT_ID are already set, and the caller gets those two fields instead
	 * of an empty object.
	 */
	public JSONObject componentNotAvailableErrorHandler(JSONObject errorParams) {
		JSONObject errorComponent = new JSONObject();
		try {
			Long productId = errorParams.optLong("PRODUCT_ID");
			
			errorComponent.put("MESSAGE", I18N.getInstance().getBundle().getString(ADSLayoutErrorConstants.COMPONENT_NOT_AVAILABLE_MESSAGE));
			errorComponent.put("POINT_PRODUCT_ID", productId);
			errorComponent.put("PRODUCT_DISPLAY_NAME", LayoutUtil.productsMap.get(productId).optString("DISPLAY_NAME"));
			errorComponent.put("DELETE_WIDGETS", false);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while processing error component ", e);
		}
		return errorComponent;
	}	
	
}
