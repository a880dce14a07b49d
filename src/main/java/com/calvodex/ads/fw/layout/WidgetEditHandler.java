/*
 * Picks the handler that returns and applies a widget's edit details. The handler class name is
 * given directly or read from the module's EDIT_HANDLER column. It is loaded by reflection: its
 * own static getInstance is called when declared, otherwise its no-argument constructor. Every
 * failure falls back to a shared BaseWidgetEditHandler created on first use. The package-level
 * getEditWidgetDetails reads a container's component, chooses a handler from its EDIT_HANDLER
 * value and asks it for the details.
 */
package com.calvodex.ads.fw.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.lang.reflect.Method;

import org.json.JSONObject;

public abstract class WidgetEditHandler {
	
	/**
	 * Holds the default handler, created once on first demand.
	 */
	public static WidgetEditHandler instance = null;
	
	public static WidgetEditHandler getInstance(){
		if (instance == null) {
			instance = new BaseWidgetEditHandler();
		}
		return instance;
	}
	
	public abstract JSONObject getEditWidgetDetails(JSONObject containerComponent, ADSResourceBundle rb) throws Exception;
	
	public abstract void updateComponent(JSONObject componentDetail, JSONObject editWidgetDetail);
	
	public static WidgetEditHandler getInstance(String editHandler){
		if (editHandler != null) {
			try {
				Class<?> editHandlerClass = Class.forName(editHandler);
				try {
					// getDeclaredMethod finds only a getInstance declared on that class itself.
					// invoke with a null target succeeds only if it is static; otherwise the
					// exception is printed and the default is used.
					Method m = editHandlerClass.getDeclaredMethod("getInstance");
					return (WidgetEditHandler)m.invoke(null);
				} catch (NoSuchMethodException nsme) {
					// Needs an accessible no-argument constructor. A class that is not a
					// WidgetEditHandler throws ClassCastException here, which none of these
					// catches handle.
					return (WidgetEditHandler)editHandlerClass.newInstance();  
				} catch (Exception e) {
					// Reflection errors and a failed cast of the getInstance result land here and
					// fall through to the default handler.
					e.printStackTrace();
				}
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
			} 
			
		}
		return getInstance();

	}
	
	public static WidgetEditHandler getInstance(Long moduleId){
		try {
			DataObject dataObject = CommonUtil.getPersistenceLite().get(LayoutConstants.ADSLAYOUTMODULES,new Criteria(Column.getColumn(LayoutConstants.ADSLAYOUTMODULES, LayoutConstants.MODULE_ID), moduleId, QueryConstants.EQUAL));
			// A missing row or a null EDIT_HANDLER value passes null on, which leads to the
			// default handler.
			String editHandlerClass = (String) dataObject.getFirstValue(LayoutConstants.ADSLAYOUTMODULES,"EDIT_HANDLER");
			return getInstance(editHandlerClass);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getInstance();

	}
	
	static JSONObject getEditWidgetDetails(Long containerId,ADSResourceBundle rb) throws Exception{
		JSONObject containerComponent = new LayoutBean().getContainerComponent(containerId);
		// A component without EDIT_HANDLER yields null, so the default handler serves it.
		return getInstance(containerComponent.optString("EDIT_HANDLER",null)).getEditWidgetDetails(containerComponent, rb);
	}


}
