/*
 * Session-scoped lazy cache for layout data models. The constructor attaches to the session's
 * shared LayoutDataContainer. Each get method looks its id up in one of that container's maps. A
 * missing entry is loaded once through the matching loader class, and the map is stored back, so
 * later calls for that id on the same session reuse the entry until removeSession drops the
 * container. Every getter prints its exceptions, logs its result at INFO and returns an empty
 * object on failure.
 */
package com.calvodex.ads.fw.layout;

import com.calvodex.ads.fw.taglib.LayoutTag;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class LayoutBean
{
	private HttpSession session = null;
	java.util.logging.Logger out = java.util.logging.Logger.getLogger("ADSLayoutLogger");
	
	// session-scoped cache of the loaded layout data models
	LayoutDataContainer dataContainer = null;
	
	/**
	 * getSession() creates a session if the request has none. The container is created only when
	 * the attribute is absent and is then read back, so all beans on one session share it.
	 */
	public LayoutBean(HttpServletRequest request){
		this.session = request.getSession();
		if(this.session.getAttribute("LayoutDataContainer") == null)
	    {
			session.setAttribute("LayoutDataContainer", new LayoutDataContainer());
	    }
		dataContainer = (LayoutDataContainer) session.getAttribute("LayoutDataContainer");
	}
	
	/**
	 * The next bean built for this session starts with a new, empty container, while this bean
	 * keeps its reference to the old one. Failures, such as on an invalidated session, are printed
	 * and ignored.
	 */
	public void removeSession(){
		try{
			session.removeAttribute("LayoutDataContainer");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * This is the caching pattern that the other map-backed getters repeat, with the id's string
	 * as key. For userId 42, the first call finds no "42" key, stores new
	 * Layout().getDataModel(42) under it and passes the map to setLayout. The next call returns
	 * that stored object without loading. Whatever the loader returns, an empty object included,
	 * stays cached.
	 */
	public JSONObject getLayout(Long userId){
		
		// Returned as is when anything below throws, for instance for a null userId.
		JSONObject layout = new JSONObject();
		try
		{
			JSONObject dataModel = (JSONObject) dataContainer.layouts;
			if(dataModel == null || !dataModel.has(userId.toString())){
				if(dataModel == null){
					dataModel = new JSONObject();
				}
				dataModel.put(userId.toString(), new Layout().getDataModel(userId));
				dataContainer.setLayout(dataModel);
			}
			layout = (JSONObject) dataModel.getJSONObject(userId.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		out.log(Level.INFO, "Layout : "+layout.toString());
		return layout;
	}
	
	/**
	 * Same caching as getLayout, keyed by layoutId in the tabs map and loaded through Tabs.
	 */
	public JSONObject getTabs(Long layoutId){
		
		JSONObject tabs = new JSONObject();
		try
		{
			JSONObject dataModel = (JSONObject) dataContainer.tabs;
			if(dataModel == null || !dataModel.has(layoutId.toString())){
				if(dataModel == null){
					dataModel = new JSONObject();
				}
				dataModel.put(layoutId.toString(), new Tabs().getDataModel(layoutId));
				dataContainer.setTab(dataModel);
			}
			tabs = (JSONObject) dataModel.getJSONObject(layoutId.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		out.log(Level.INFO, "Tabs : "+tabs.toString());
		return tabs;
	}
	
	/**
	 * Same caching, keyed by tabId, through TabContainers.
	 */
	public JSONObject getTabContainers(Long tabId){
		
		JSONObject tabConainers = new JSONObject();
		try
		{
			JSONObject dataModel = (JSONObject) dataContainer.tabContainers;
			if(dataModel == null || !dataModel.has(tabId.toString())){
				if(dataModel == null){
					dataModel = new JSONObject();
				}
				dataModel.put(tabId.toString(), new TabContainers().getDataModel(tabId));
				dataContainer.setTabContainer(dataModel);
			}
			tabConainers = (JSONObject) dataModel.getJSONObject(tabId.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		out.log(Level.INFO, "TabConainers : "+tabConainers.toString());
		return tabConainers;
	}
	
	/**
	 * Same caching, keyed by container id, through Container, which copies one container row.
	 */
	public JSONObject getContainer(Long conId){
		
		JSONObject container = new JSONObject();
		try
		{
			JSONObject dataModel = (JSONObject) dataContainer.containers;
			if(dataModel == null || !dataModel.has(conId.toString())){
				if(dataModel == null){
					dataModel = new JSONObject();
				}
				dataModel.put(conId.toString(), new Container().getDataModel(conId));
				dataContainer.setContainer(dataModel);
			}
			container = (JSONObject) dataModel.getJSONObject(conId.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		out.log(Level.INFO, "Container : "+container.toString());
		return container;
	}
	
	/**
	 * Same caching through ContainerMenus; the entry maps priority strings to menus.
	 */
	public JSONObject getContainerMenus(Long conId){
		
		JSONObject containerMenus = new JSONObject();
		try
		{
			JSONObject dataModel = (JSONObject) dataContainer.containerMenus;
			if(dataModel == null || !dataModel.has(conId.toString())){
				if(dataModel == null){
					dataModel = new JSONObject();
				}
				dataModel.put(conId.toString(), new ContainerMenus().getDataModel(conId));
				dataContainer.setContainerMenus(dataModel);
			}
			containerMenus = (JSONObject) dataModel.getJSONObject(conId.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		out.log(Level.INFO, "ContainerMenus : "+containerMenus.toString());
		return containerMenus;
	}
	
	/**
	 * Same caching through ContainerOptions; the entry holds the type and duration maps.
	 */
	public JSONObject getContainerOptions(Long conId){
		
		JSONObject containerOptions = new JSONObject();
		try
		{
			JSONObject dataModel = (JSONObject) dataContainer.containerOptions;
			if(dataModel == null || !dataModel.has(conId.toString())){
				if(dataModel == null){
					dataModel = new JSONObject();
				}
				dataModel.put(conId.toString(), new ContainerOptions().getDataModel(conId));
				dataContainer.setContainerOptions(dataModel);
			}
			containerOptions = (JSONObject) dataModel.getJSONObject(conId.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		out.log(Level.INFO, "ContainerOptions : "+containerOptions.toString());
		return containerOptions;
	}
	
	/**
	 * Same caching through ContainerComponent; LayoutAction.loadComponent reads the provider and
	 * generator class names from this entry.
	 */
	public JSONObject getContainerComponent(Long conId){
		
		JSONObject containerComponent = new JSONObject();
		try
		{
			JSONObject dataModel = (JSONObject) dataContainer.containerComponent;
			if(dataModel == null || !dataModel.has(conId.toString())){
				if(dataModel == null){
					dataModel = new JSONObject();
				}
				dataModel.put(conId.toString(), new ContainerComponent().getDataModel(conId));
				dataContainer.setContainerComponent(dataModel);
			}
			containerComponent = (JSONObject) dataModel.getJSONObject(conId.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		out.log(Level.INFO, "ContainerComponent : "+containerComponent.toString());
		return containerComponent;
	}
	
	/**
	 * A "tabId" in the parameters from LayoutTag.getParams() wins. With no parameters or no such
	 * key, the layout's first tab is used. Returns null if reading the parameter throws.
	 */
	public Long getTabId(Long layoutId){
		Long tabId = null;
		try{
			JSONObject params = LayoutTag.getParams();
			tabId = params != null && params.has("tabId") ? params.getLong("tabId") : getFirstTabId(layoutId);
		}catch(Exception e){
			e.printStackTrace();
		}
		return tabId;
	}
	
	/**
	 * Reads TAB_ID from the tabs entry stored under key "1". If that key or field is missing,
	 * including when getTabs returned an empty object, the exception is caught and null is
	 * returned.
	 */
	public Long getFirstTabId(Long layoutId){
		Long tabId = null;
		try{
			JSONObject tabDataModel = getTabs(layoutId);
			JSONObject tabProps = tabDataModel.getJSONObject("1");
			tabId = (Long) tabProps.getLong(LayoutConstants.TAB_ID);
		}catch(Exception e){
			e.printStackTrace();
		}
		return tabId;
	}
	
	/**
	 * Same caching, keyed by layoutId, in the RHS containers map through RHSContainers.
	 */
	public JSONObject getRHSContainers(Long layoutId){
		
		JSONObject containerDataModel = new JSONObject();
		try
		{
			JSONObject dataModel = (JSONObject) dataContainer.rhsContainers;
			if(dataModel == null || !dataModel.has(layoutId.toString())){
				if(dataModel == null){
					dataModel = new JSONObject();
				}
				dataModel.put(layoutId.toString(), new RHSContainers().getDataModel(layoutId));
				dataContainer.setRHSContainers(dataModel);
			}
			containerDataModel = (JSONObject) dataModel.getJSONObject(layoutId.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		out.log(Level.INFO, "RHSContainers : "+containerDataModel.toString());
		return containerDataModel;
	}
}
