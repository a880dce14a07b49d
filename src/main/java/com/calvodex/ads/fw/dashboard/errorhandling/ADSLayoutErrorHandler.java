/*
 * Turns a widget error code into a JSON description that the dashboard can render. When the class
 * loads, rows of the ADSLayoutErrorDetails table are read into a map from error code to handler
 * method name, and then an optional replacement handler is created through ObjectFactory.
 * getInstance returns that replacement if one was made, or a plain instance otherwise.
 * getErrorComponent looks up the method name for the code and calls it by reflection on the
 * current object, falling back to unableToLoadComponent for unknown codes. Each handler resolves
 * the product display name before any put, so a failure there leaves its result empty.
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

	/*
	 * All error handling methods accept the error parameters as a JSONObject
	 * and return a JSONObject.
	 *
	 * The returned JSONObject contains MESSAGE (error message), SUB_MESSAGE
	 * (error description), LINK (link for the action related to that error)
	 * and LINK_TITLE (title for the anchor tag), along with
	 * POINT_PRODUCT_ID and PRODUCT_DISPLAY_NAME of the affected product.
	 */
public class ADSLayoutErrorHandler
{
	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * Maps each error code to the name of a handler method. The map is shared by all instances and
	 * is rebuilt by loadADSLayoutErrorCache.
	 */
	private static HashMap<String, String> errorCodeVsHandlerMethod;
	/**
	 * Volatile so that double-checked locking in getInstance publishes a fully built object.
	 */
	private static volatile ADSLayoutErrorHandler instance = null;
	private static final String FW_DASHBOARD_ERROR_HANDLER_IMPL_CLASS = "FW_DASHBOARD_ERROR_HANDLER_IMPL_CLASS";
	/**
	 * Set once in the static block; it stays null when creating the configured handler failed.
	 */
	public static ADSLayoutErrorHandler errorHandlingAdapter;
	/**
	 * Fills the code map first, then tries to create the configured handler. Both steps log and
	 * swallow their exceptions, so neither makes class loading fail.
	 */
	static
	{
		loadADSLayoutErrorCache();
		ADSLayoutErrorHandler dashboardErrorHandlingAdapter = null;
		try
		{
			// Any failure here leaves the local variable null. This includes a ClassCastException
			// when the created object is not an ADSLayoutErrorHandler.
			dashboardErrorHandlingAdapter = (ADSLayoutErrorHandler) (ObjectFactory.getInstance().getInstance(FW_DASHBOARD_ERROR_HANDLER_IMPL_CLASS));
		}
		catch (final Exception e)
		{
			out.log(Level.INFO, "Exception in creating dashboard error handler instance ", e.getStackTrace());
		}
		finally
		{
			// Assigned in finally so that the field is set whether or not creation threw.
			errorHandlingAdapter = dashboardErrorHandlingAdapter;
		}
	}
	/**
	 * The first caller picks the instance while holding the class lock; later callers return it
	 * without locking. Once set, the instance does not change, even if errorHandlingAdapter is
	 * reassigned afterwards.
	 */
	public static ADSLayoutErrorHandler getInstance()
	{
		if (instance == null)
		{
			synchronized (ADSLayoutErrorHandler.class)
			{
				if (instance == null)
				{
					if (errorHandlingAdapter != null)
					{
						instance = errorHandlingAdapter;
					}
					else
					{
						instance = new ADSLayoutErrorHandler();
					}
				}
			}
		}
		return instance;
	}
	/**
	 * Protected so that a subclass, such as one created through ObjectFactory, can extend it,
	 * while other code outside the package gets an object through getInstance.
	 */
	protected ADSLayoutErrorHandler()
	{
	}
	/**
	 * Public and static, so it can be called again to rebuild the map from the table. Exceptions
	 * are logged at INFO and swallowed; the map then holds only the rows read before the failure,
	 * possibly none.
	 */
	public static void loadADSLayoutErrorCache()
	{
		try
		{
			// A new map replaces the old one before any row is read, so codes no longer in the
			// table disappear. When two rows share a code, the one read later wins.
			errorCodeVsHandlerMethod = new HashMap<>();
			final Iterator<Row> adsErrorCodeRows = CommonUtil.getCachedPersistence().get("ADSLayoutErrorDetails", (Criteria) null).getRows("ADSLayoutErrorDetails");
			while (adsErrorCodeRows.hasNext())
			{
				final Row adsErrorCodeRow = adsErrorCodeRows.next();
				final String errorCode = (String) adsErrorCodeRow.get(ADSLayoutErrorConstants.ERROR_CODE);
				// Must name a public method of this class, or of the configured subclass, that
				// takes exactly one JSONObject, because getErrorComponent looks the method up that
				// way.
				final String errorHandlerMethod = (String) adsErrorCodeRow.get("ERROR_HANDLER_METHOD");
				errorCodeVsHandlerMethod.put(errorCode, errorHandlerMethod);
			}
		}
		catch (final Exception e)
		{
			out.log(Level.INFO, "Exception while loading error cache " + e);
		}
	}
	public JSONObject getErrorComponent(final JSONObject errorParams)
	{
		JSONObject errorResponse = new JSONObject();
		try
		{
			// Codes are matched as exact strings, so a code must be given in the same eight-digit
			// form as in the table.
			final String errorCode = errorParams.optString(ADSLayoutErrorConstants.ERROR_CODE);
			final String methodName = errorCodeVsHandlerMethod.get(errorCode);
			if (methodName != null)
			{
				// The method is looked up on this object's class and invoked on this object, so a
				// configured subclass's overrides are used when getInstance returned the adapter.
				errorResponse = (JSONObject) getClass().getMethod(methodName, new Class[] { JSONObject.class }).invoke(this, errorParams);
			}
			else
			{
				// Unknown codes still produce a generic message instead of an empty object.
				errorResponse = unableToLoadComponent(errorParams);
			}
		}
		catch (final Exception e)
		{
			out.log(Level.INFO, "Exception while processing error component " + e);
		}
		// Empty when reflection fails, for example when the stored name matches no public method.
		// The handlers catch their own exceptions.
		return errorResponse;
	}
	/**
	 * Error code 00000004 - No User Found.
	 * @param errorParams
	 * @return
	 */
	public JSONObject userNotFoundErrorHandler(final JSONObject errorParams)
	{
		final JSONObject errorComponent = new JSONObject();
		try
		{
			// The caller passes its own bundle under RESOURCE_BUNDLE. If it is absent, the cast
			// yields null and the sub-message call below throws before any put, so the result
			// stays empty.
			final ADSResourceBundle resourceBundle = (ADSResourceBundle) errorParams.opt("RESOURCE_BUNDLE");
			// optLong gives 0 when PRODUCT_ID is missing, and 0 is then looked up like any other
			// id.
			final Long productId = errorParams.optLong("PRODUCT_ID");
			// Resolved before any put. If productsMap yields nothing for this id, the chained call
			// throws and the handler returns an empty object; every handler below uses the same
			// order.
			final String productDisplayName = LayoutUtil.productsMap.get(productId).optString("DISPLAY_NAME");
			final String subMessage = resourceBundle.handleGetObject(ADSLayoutErrorConstants.USER_NOT_FOUND_SUB_MESSAGE, new String[] { productDisplayName });
			// MESSAGE comes from the global I18N bundle, while SUB_MESSAGE comes from the request
			// bundle.
			errorComponent.put("MESSAGE", I18N.getInstance().getBundle().getString(ADSLayoutErrorConstants.USER_NOT_FOUND_MESSAGE));
			errorComponent.put("SUB_MESSAGE", subMessage);
			errorComponent.put("POINT_PRODUCT_ID", productId);
			errorComponent.put("PRODUCT_DISPLAY_NAME", productDisplayName);
			// Among the handlers in this class, only productDisintegrationErrorHandler sets
			// DELETE_WIDGETS to true.
			errorComponent.put("DELETE_WIDGETS", false);
		}
		catch (final Exception e)
		{
			out.log(Level.INFO, "Exception while processing error component " + e);
		}
		return errorComponent;
	}
	/**
	 * Used for any error code that has no handler in the cache.
	 * @param errorParams
	 * @return
	 */
	public JSONObject unableToLoadComponent(final JSONObject errorParams)
	{
		final JSONObject errorComponent = new JSONObject();
		try
		{
			// Needs no resource bundle and sets no SUB_MESSAGE, LINK or ACTION, so only PRODUCT_ID
			// matters. A failed product lookup still leaves the result empty.
			final Long productId = errorParams.optLong("PRODUCT_ID");
			final String productDisplayName = LayoutUtil.productsMap.get(productId).optString("DISPLAY_NAME");
			errorComponent.put("MESSAGE", I18N.getInstance().getBundle().getString(ADSLayoutErrorConstants.COMPONENT_TEMPORARILY_UNAVAILABLE));
			errorComponent.put("POINT_PRODUCT_ID", productId);
			errorComponent.put("PRODUCT_DISPLAY_NAME", productDisplayName);
			errorComponent.put("DELETE_WIDGETS", false);
		}
		catch (final Exception e)
		{
			out.log(Level.INFO, "Exception while processing error component " + e);
		}
		return errorComponent;
	}
	/**
	 * Error code 00000012 - Incompatible Widget.
	 * @param errorParams
	 * @return
	 */
	public JSONObject incompatibleWidgetErrorHandler(final JSONObject errorParams)
	{
		final JSONObject errorComponent = new JSONObject();
		try
		{
			// get subMessage from bundle
			final ADSResourceBundle resourceBundle = (ADSResourceBundle) errorParams.opt("RESOURCE_BUNDLE");
			final Long productId = errorParams.optLong("PRODUCT_ID");
			final String productDisplayName = LayoutUtil.productsMap.get(productId).optString("DISPLAY_NAME");
			// Both texts come from the request bundle here, whereas userNotFoundErrorHandler takes
			// its MESSAGE from the global bundle.
			errorComponent.put("MESSAGE", resourceBundle.getString(ADSLayoutErrorConstants.INCOMPATIBLE_WIDGET_MESSAGE));
			errorComponent.put("SUB_MESSAGE", resourceBundle.handleGetObject(ADSLayoutErrorConstants.INCOMPWIDGET_SUB_MESSAGE, new String[] { productDisplayName }));
			errorComponent.put("POINT_PRODUCT_ID", productId);
			errorComponent.put("PRODUCT_DISPLAY_NAME", productDisplayName);
			// This is the only handler that sets this flag.
			errorComponent.put("ADD_INCOMPATIBLE_TAB_TO_DASHBOARD", true);
			errorComponent.put("DELETE_WIDGETS", false);
		}
		catch (final Exception e)
		{
			out.log(Level.INFO, "Exception while processing error component " + e);
		}
		return errorComponent;
	}
	/**
	 * Error code 00000001 - Component not Integrated.
	 * @param errorParams
	 * @return
	 */
	public JSONObject productDisintegrationErrorHandler(final JSONObject errorParams)
	{
		final JSONObject errorComponent = new JSONObject();
		try
		{
			final ADSResourceBundle resourceBundle = (ADSResourceBundle) errorParams.opt("RESOURCE_BUNDLE");
			final Long productId = errorParams.optLong("PRODUCT_ID");
			final String productDisplayName = LayoutUtil.productsMap.get(productId).optString("DISPLAY_NAME");
			final String subMessage = resourceBundle.handleGetObject(ADSLayoutErrorConstants.PRODUCT_DISINTEGRATED_SUB_MESSAGE, new String[] { productDisplayName });
			errorComponent.put("MESSAGE", I18N.getInstance().getBundle().getString(ADSLayoutErrorConstants.PRODUCT_DISINTEGRATED_MESSAGE));
			errorComponent.put("SUB_MESSAGE", subMessage);
			errorComponent.put("POINT_PRODUCT_ID", productId);
			errorComponent.put("PRODUCT_DISPLAY_NAME", productDisplayName);
			errorComponent.put("LINK_TITLE", I18N.getInstance().getBundle().getString(ADSLayoutErrorConstants.PRODUCT_DISINTEGRATED_LINK_DESC));
			// INTEGRATE_NOW goes with the link title and link set around it; the other handlers
			// that set ACTION use TROUBLESHOOT_NOW.
			errorComponent.put("ACTION", "INTEGRATE_NOW");
			// The display name is appended directly to the resolved URL text. For URL text S and
			// display name N, the link is S followed immediately by N.
			errorComponent.put("LINK", I18N.getInstance().getBundle().getString(ADSLayoutErrorConstants.PRODUCT_DISINTEGRATED_LINK_URL) + productDisplayName);
			// The only handler in this class that sets DELETE_WIDGETS to true.
			errorComponent.put("DELETE_WIDGETS", true);
		}
		catch (final Exception e)
		{
			out.log(Level.INFO, "Exception while processing error component " + e);
		}
		return errorComponent;
	}
	public JSONObject componentDownErrorHandler(final JSONObject errorParams)
	{
		final JSONObject errorComponent = new JSONObject();
		try
		{
			final ADSResourceBundle resourceBundle = (ADSResourceBundle) errorParams.opt("RESOURCE_BUNDLE");
			final Long productId = errorParams.optLong("PRODUCT_ID");
			final String productDisplayName = LayoutUtil.productsMap.get(productId).optString("DISPLAY_NAME");
			// All four texts come from the request bundle. A missing RESOURCE_BUNDLE therefore
			// fails here, after the product lookup and before any put.
			final String message = resourceBundle.getString(ADSLayoutErrorConstants.COMPONENT_DOWN_MESSAGE);
			final String subMessage = resourceBundle.handleGetObject(ADSLayoutErrorConstants.COMPONENT_DOWN_SUB_MESSAGE, new String[] { productDisplayName });
			errorComponent.put("MESSAGE", message);
			errorComponent.put("SUB_MESSAGE", subMessage);
			errorComponent.put("POINT_PRODUCT_ID", productId);
			// Used exactly as resolved; the product name is not added.
			errorComponent.put("LINK", resourceBundle.getString(ADSLayoutErrorConstants.COMPONENT_DOWN_LINK_URL));
			errorComponent.put("PRODUCT_DISPLAY_NAME", productDisplayName);
			errorComponent.put("LINK_TITLE", resourceBundle.getString(ADSLayoutErrorConstants.COMPONENT_DOWN_LINK_DESC));
			errorComponent.put("ACTION", "TROUBLESHOOT_NOW");
			errorComponent.put("DELETE_WIDGETS", false);
		}
		catch (final Exception e)
		{
			out.log(Level.INFO, "Exception while processing error component " + e);
		}
		return errorComponent;
	}
	public JSONObject productInactivationErrorHandler(final JSONObject errorParams)
	{
		final JSONObject errorComponent = new JSONObject();
		try
		{
			final ADSResourceBundle resourceBundle = (ADSResourceBundle) errorParams.opt("RESOURCE_BUNDLE");
			final Long productId = errorParams.optLong("PRODUCT_ID");
			final String productDisplayName = LayoutUtil.productsMap.get(productId).optString("DISPLAY_NAME");
			final String message = resourceBundle.getString(ADSLayoutErrorConstants.PRODUCT_INACTIVATION_MESSAGE);
			final String subMessage = resourceBundle.handleGetObject(ADSLayoutErrorConstants.PRODUCT_INACTIVATION_SUB_MESSAGE, new String[] { productDisplayName });
			errorComponent.put("MESSAGE", message);
			errorComponent.put("SUB_MESSAGE", subMessage);
			errorComponent.put("POINT_PRODUCT_ID", productId);
			// The link is built in code, not from the bundle. For a display name of Sample it
			// becomes /Promotion.do?pName=Sample.
			errorComponent.put("LINK", "/Promotion.do?pName=" + productDisplayName);
			errorComponent.put("PRODUCT_DISPLAY_NAME", productDisplayName);
			errorComponent.put("LINK_TITLE", resourceBundle.getString(ADSLayoutErrorConstants.PRODUCT_INACTIVATION_TITLE));
			// Uses the same ACTION value as componentDownErrorHandler, although LINK differs.
			errorComponent.put("ACTION", "TROUBLESHOOT_NOW");
			errorComponent.put("DELETE_WIDGETS", false);
		}
		catch (final Exception e)
		{
			out.log(Level.INFO, "Exception while processing error component " + e);
		}
		return errorComponent;
	}
	public JSONObject apiNotFoundErrorHandler(final JSONObject errorParams)
	{
		final JSONObject errorComponent = new JSONObject();
		try
		{
			// Like each handler after it, this reads only PRODUCT_ID and takes MESSAGE from the
			// global I18N bundle, with no SUB_MESSAGE, LINK or ACTION.
			final Long productId = errorParams.optLong("PRODUCT_ID");
			final String productDisplayName = LayoutUtil.productsMap.get(productId).optString("DISPLAY_NAME");
			errorComponent.put("MESSAGE", I18N.getInstance().getBundle().getString(ADSLayoutErrorConstants.API_NOT_FOUND));
			errorComponent.put("POINT_PRODUCT_ID", productId);
			errorComponent.put("PRODUCT_DISPLAY_NAME", productDisplayName);
			errorComponent.put("DELETE_WIDGETS", false);
		}
		catch (final Exception e)
		{
			out.log(Level.INFO, "Exception while processing error component " + e);
		}
		return errorComponent;
	}
	public JSONObject pointProductWidgetDeletionHandler(final JSONObject errorParams)
	{
		final JSONObject errorComponent = new JSONObject();
		try
		{
			final Long productId = errorParams.optLong("PRODUCT_ID");
			final String productDisplayName = LayoutUtil.productsMap.get(productId).optString("DISPLAY_NAME");
			// The only handler whose MESSAGE is filled with the display name, through
			// handleGetObject on the global bundle.
			errorComponent.put("MESSAGE", I18N.getInstance().getBundle().handleGetObject(ADSLayoutErrorConstants.WIDGET_DELETED, new String[] { productDisplayName }));
			errorComponent.put("POINT_PRODUCT_ID", productId);
			errorComponent.put("PRODUCT_DISPLAY_NAME", productDisplayName);
			errorComponent.put("DELETE_WIDGETS", false);
		}
		catch (final Exception e)
		{
			out.log(Level.INFO, "Exception while processing error component " + e);
		}
		return errorComponent;
	}
	public JSONObject connectionErrorHandler(final JSONObject errorParams)
	{
		final JSONObject errorComponent = new JSONObject();
		try
		{
			final Long productId = errorParams.optLong("PRODUCT_ID");
			final String productDisplayName = LayoutUtil.productsMap.get(productId).optString("DISPLAY_NAME");
			// Same output shape as apiNotFoundErrorHandler; only the message key differs.
			errorComponent.put("MESSAGE", I18N.getInstance().getBundle().getString(ADSLayoutErrorConstants.CONNECTION_ERROR_MESSAGE));
			errorComponent.put("POINT_PRODUCT_ID", productId);
			errorComponent.put("PRODUCT_DISPLAY_NAME", productDisplayName);
			errorComponent.put("DELETE_WIDGETS", false);
		}
		catch (final Exception e)
		{
			out.log(Level.INFO, "Exception while processing error component " + e);
		}
		return errorComponent;
	}
	public JSONObject apiNotAuthErrorHandler(final JSONObject errorParams)
	{
		final JSONObject errorComponent = new JSONObject();
		try
		{
			final Long productId = errorParams.optLong("PRODUCT_ID");
			final String productDisplayName = LayoutUtil.productsMap.get(productId).optString("DISPLAY_NAME");
			// Same output shape again, with the message key for an API that is not authorized.
			errorComponent.put("MESSAGE", I18N.getInstance().getBundle().getString(ADSLayoutErrorConstants.API_IS_NOT_AUTHORIZED));
			errorComponent.put("POINT_PRODUCT_ID", productId);
			errorComponent.put("PRODUCT_DISPLAY_NAME", productDisplayName);
			errorComponent.put("DELETE_WIDGETS", false);
		}
		catch (final Exception e)
		{
			out.log(Level.INFO, "Exception while processing error component " + e);
		}
		return errorComponent;
	}
	public JSONObject userDisabledErrorHandler(final JSONObject errorParams)
	{
		final JSONObject errorComponent = new JSONObject();
		try
		{
			final Long productId = errorParams.optLong("PRODUCT_ID");
			final String productDisplayName = LayoutUtil.productsMap.get(productId).optString("DISPLAY_NAME");
			// Same output shape as the handlers above, with the message key for a disabled user.
			errorComponent.put("MESSAGE", I18N.getInstance().getBundle().getString(ADSLayoutErrorConstants.USER_IS_DISABLED));
			errorComponent.put("POINT_PRODUCT_ID", productId);
			errorComponent.put("PRODUCT_DISPLAY_NAME", productDisplayName);
			errorComponent.put("DELETE_WIDGETS", false);
		}
		catch (final Exception e)
		{
			out.log(Level.INFO, "Exception while processing error component " + e);
		}
		return errorComponent;
	}
}
