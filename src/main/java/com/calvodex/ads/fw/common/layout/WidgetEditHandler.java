/*
 * Chooses which edit handler serves a widget and declares what a handler must do. The handler
 * class name may be passed directly, read from a module's EDIT_HANDLER column or taken from a
 * container component's EDIT_HANDLER value. The class is loaded by reflection. When the name is
 * null or loading fails, the shared BaseWidgetEditHandler default is used instead. Subclasses
 * supply the edit details and apply updates.
 */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class WidgetEditHandler {

	/**
	 * Created on first use by the no-argument getInstance and reused for every later default
	 * lookup.
	 */
	public static WidgetEditHandler instance = null;
	private static Logger out = Logger.getLogger("ADSLayoutLogger");

	public static WidgetEditHandler getInstance() {
		if (instance == null) {
			instance = new BaseWidgetEditHandler();
		}
		return instance;
	}

	/**
	 * Resolution order: the class's own static getInstance, else a no-argument constructor, else
	 * the default.
	 */
	public static WidgetEditHandler getInstance(String editHandler) {

		if (editHandler == null) {
			return getInstance();
		}

		try {
			Class<?> editHandlerClass = Class.forName(editHandler);
			// Use the handler's own getInstance() if it has one, else create it directly
			try {
				// getDeclaredMethod sees only methods declared in that class itself, so an
				// inherited getInstance is not found and the constructor path is taken. invoke
				// with null works only for a static method.
				return (WidgetEditHandler) editHandlerClass.getDeclaredMethod("getInstance").invoke(null);
			} catch (NoSuchMethodException e) {
				return (WidgetEditHandler) editHandlerClass.newInstance();
			} catch (Exception e) {
				// Failures on the getInstance path, such as the method throwing or returning a
				// non-handler, are logged and fall through to the default.
				out.log(Level.INFO, "", e);
			}
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
			// An unknown class name or a class that cannot be constructed is logged here and also
			// ends in the default.
			out.log(Level.INFO, "", e);
		}
		return getInstance();
	}

	/**
	 * Reads the module's EDIT_HANDLER column. A null value, a missing module or a query failure
	 * all yield the default handler.
	 */
	public static WidgetEditHandler getInstance(Long moduleId) {
		try {
			DataObject dataObject = CommonUtil.getPersistenceLite()
					.get(LayoutConstants.ADSLAYOUTMODULES, new Criteria(Column.getColumn(LayoutConstants.ADSLAYOUTMODULES, LayoutConstants.MODULE_ID), moduleId, QueryConstants.EQUAL));
			String editHandlerClass = (String) dataObject.getFirstValue(LayoutConstants.ADSLAYOUTMODULES, "EDIT_HANDLER");
			return getInstance(editHandlerClass);
		} catch (Exception e) {
			out.log(Level.INFO, "", e);
		}
		return getInstance();
	}

	/**
	 * Package-private entry point: loads the container's component through LayoutBean and passes
	 * it to the handler named by its EDIT_HANDLER value. Because optString defaults to null, an
	 * absent key selects the default handler.
	 */
	static JSONObject getEditWidgetDetails(Long containerId, ADSResourceBundle rb) throws Exception {
		JSONObject containerComponent = new LayoutBean().getContainerComponent(containerId);
		return getInstance(containerComponent.optString("EDIT_HANDLER", null)).getEditWidgetDetails(containerComponent, rb);
	}

	public abstract JSONObject getEditWidgetDetails(JSONObject containerComponent, ADSResourceBundle rb) throws Exception;

	public abstract void updateComponent(JSONObject containerComponent, JSONObject updates);
}
