/*
 * Assembles the JSON for a user's dashboard layout: the layout record, its tabs, the containers on
 * a tab, on the right-hand side and in the header, and each container's options, menus, filters
 * and, optionally, its rendered data. Most single-item getters follow one pattern. They look up an
 * id-derived key in a map held by this instance's LayoutDataContainer, build the entry through a
 * loader class on a miss, then read it back from that map. getLayoutDetails drives the full build.
 * It picks the loaded tab, enriches containers through getContainerDataModel and groups them into
 * rows by width. When asked, it also fills each container's data by reflectively invoking its data
 * provider and generator. Failures are logged and turned into empty objects, null or partial
 * results rather than thrown.
 */
package com.calvodex.ads.fw.common.layout;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.layout.customization.TabsHandler;
import com.calvodex.ads.fw.common.taglib.LayoutTag;

import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayoutBean {

	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(LayoutBean.class.getName());

	/**
	 * Per-instance cache holding one JSONObject map per kind of record, each keyed by an id
	 * string. It is created in the constructor, so every new LayoutBean starts with an empty
	 * cache.
	 */
	protected LayoutDataContainer dataContainer = null;

	public LayoutBean() {
		dataContainer = new LayoutDataContainer();
	}

	/**
	 * Returns the layouts of a group for a user, keyed by the user id followed by the group name,
	 * so user 12 and group "Main" use the key "12Main".
	 */
	public JSONObject getLayoutDetailsBasedOnGroup(Long userId, String layoutGroupName) {
		JSONObject layout = new JSONObject();
		try {
			JSONObject dataModel = dataContainer.layoutsBasedOnGroups;
			if (dataModel == null || !dataModel.has(userId.toString() + layoutGroupName)) {
				if (dataModel == null) {
					dataModel = new JSONObject();
				}
				// On a miss the loader result is stored first so the single read below serves both
				// the hit and miss paths. If the loader yields null, org.json's put leaves the key
				// absent, getJSONObject throws, and the caller gets the empty object.
				dataModel.put(
						userId.toString() + layoutGroupName,
						new Layout().getLayoutNamesBasedOnGroup(userId, layoutGroupName)
						);
				dataContainer.setLayoutsBasedOnGroup(dataModel);
			}
			// Read from the local map rather than from dataContainer, so the result does not
			// depend on what the setter keeps.
			layout = dataModel.getJSONObject(userId.toString() + layoutGroupName);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutBean : ", e);
		}
		LOGGER.log(Level.FINE, "Layout based on group : {0}", layout);
		return layout;
	}

	/**
	 * Same cache pattern as the group lookup but in a separate map, keyed by user id plus layout
	 * name, for example 12 and "Home" give "12Home".
	 */
	public JSONObject getLayout(Long userId, String layoutName) {
		JSONObject layout = new JSONObject();
		try {
			JSONObject dataModel = dataContainer.layouts;
			if (dataModel == null || !dataModel.has(userId.toString() + layoutName)) {
				if (dataModel == null) {
					dataModel = new JSONObject();
				}
				dataModel.put(
						userId.toString() + layoutName,
						new Layout().getDataModel(userId, layoutName)
						);
				dataContainer.setLayout(dataModel);
			}
			layout = dataModel.getJSONObject(userId.toString() + layoutName);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutBean : ", e);
		}
		LOGGER.log(Level.FINE, "Layout : {0}", layout);
		return layout;
	}

	/**
	 * Tabs are cached by layout id alone, so every user of this instance shares one tabs entry per
	 * layout; getFirstTabId reads through this method.
	 */
	public JSONObject getTabs(Long layoutId) {
		JSONObject tabs = new JSONObject();
		try {
			JSONObject dataModel = dataContainer.tabs;
			if (dataModel == null || !dataModel.has(layoutId.toString())) {
				if (dataModel == null) {
					dataModel = new JSONObject();
				}
				dataModel.put(
						layoutId.toString(),
						new Tabs().getDataModel(layoutId)
						);
				dataContainer.setTab(dataModel);
			}
			tabs = dataModel.getJSONObject(layoutId.toString());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutBean : ", e);
		}
		LOGGER.log(Level.FINE, "Tabs : {0}", tabs);
		return tabs;
	}

	/**
	 * Builds the tabs with the given bundle on every call without touching the cache, and logs the
	 * result at INFO rather than FINE.
	 */
	public JSONObject getTabs(Long layoutId, ADSResourceBundle rb) {
		JSONObject tabs = new JSONObject();
		try {
			JSONObject dataModel = new JSONObject();
			tabs =  new Tabs().getDataModel(layoutId, rb);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutBean : ", e);
		}
		LOGGER.log(Level.INFO, "Tabs : {0}", tabs);
		return tabs;
	}

	/**
	 * Cached apart from getTabContainers and getHeaderContainers although all three load through
	 * TabContainers by tab id; only the two boolean flags passed differ (false, true here).
	 */
	public JSONObject getTabIntegratedProductContainers(Long tabId) {
		JSONObject tabConainers = new JSONObject();
		try {
			JSONObject dataModel = dataContainer.tabIntegratedProductContainers;
			if (dataModel == null || !dataModel.has(tabId.toString())) {
				if (dataModel == null) {
					dataModel = new JSONObject();
				}
				dataModel.put(
						tabId.toString(),
						new TabContainers().getDataModel(tabId, false, true)
						);
				dataContainer.setTabIntegratedProductContainer(dataModel);
			}
			tabConainers = dataModel.getJSONObject(tabId.toString());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutBean : ", e);
		}
		LOGGER.log(Level.FINE, "TabConainers : {0}", tabConainers);
		return tabConainers;
	}

	public JSONObject getTabContainers(Long tabId) {
		JSONObject tabConainers = new JSONObject();
		try {
			JSONObject dataModel = dataContainer.tabContainers;
			if (dataModel == null || !dataModel.has(tabId.toString())) {
				if (dataModel == null) {
					dataModel = new JSONObject();
				}
				dataModel.put(
						tabId.toString(),
						new TabContainers().getDataModel(tabId)
						);
				dataContainer.setTabContainer(dataModel);
			}
			tabConainers = dataModel.getJSONObject(tabId.toString());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutBean : ", e);
		}
		LOGGER.log(Level.FINE, "TabConainers : {0}", tabConainers);
		return tabConainers;
	}

	/**
	 * Raw container record whose CONTAINER_NAME, WIDTH, HEIGHT and flags getContainerDataModel
	 * copies onto each container entry.
	 */
	public JSONObject getContainer(Long conId) {
		JSONObject container = new JSONObject();
		try {
			JSONObject dataModel = dataContainer.containers;
			if (dataModel == null || !dataModel.has(conId.toString())) {
				if (dataModel == null) {
					dataModel = new JSONObject();
				}
				dataModel.put(
						conId.toString(),
						new Container().getDataModel(conId)
						);
				dataContainer.setContainer(dataModel);
			}
			container = dataModel.getJSONObject(conId.toString());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutBean : ", e);
		}
		LOGGER.log(Level.FINE, "Container : {0}", container);
		return container;
	}

	/**
	 * Uses the default bundle from I18N; any failure, including getting the bundle, yields an
	 * empty object.
	 */
	public JSONObject getContainerMenus(Long conId) {
		try {
			return this.getContainerMenus(conId,I18N.getInstance().getBundle());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutBean : ", e);

		}
		return new JSONObject();
	}

	public JSONObject getContainerMenus(Long conId, ADSResourceBundle rb) {
		JSONObject containerMenus = new JSONObject();
		try {
			JSONObject dataModel = dataContainer.containerMenus;
			if (dataModel == null || !dataModel.has(conId.toString())) {
				if (dataModel == null) {
					dataModel = new JSONObject();
				}
				dataModel.put(
						conId.toString(),
						new ContainerMenus().getDataModel(conId,rb)
						);
				dataContainer.setContainerMenus(dataModel);
			}
			containerMenus = dataModel.getJSONObject(conId.toString());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutBean : ", e);
		}
		LOGGER.log(Level.FINE, "ContainerMenus : {0}", containerMenus);
		return containerMenus;
	}

	/**
	 * Same cache pattern for filters, keyed by container id, without the FINE log of the other
	 * getters.
	 */
	public JSONObject getContainerFilters(Long conId, ADSResourceBundle rb) {
		JSONObject containerFilters = new JSONObject();
		try {
			JSONObject dataModel = dataContainer.containerFilters;
			if (dataModel == null || !dataModel.has(conId.toString())) {
				if (dataModel == null) {
					dataModel = new JSONObject();
				}
				dataModel.put(
						conId.toString(),
						new ContainerFilters().getDataModel(conId,rb)
						);
				dataContainer.setContainerFilters(dataModel);
			}
			containerFilters = dataModel.getJSONObject(conId.toString());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while getting contianer filters ", e);
		}
		return containerFilters;
	}

	/**
	 * The cached options are what populateData scans: DURATION and TYPE maps whose entries carry
	 * PRIORITY_ID and a value under the lowercase key.
	 */
	public JSONObject getContainerOptions(Long conId) {
		JSONObject containerOptions = new JSONObject();
		try {
			JSONObject dataModel = dataContainer.containerOptions;
			if (dataModel == null || !dataModel.has(conId.toString())) {
				if (dataModel == null) {
					dataModel = new JSONObject();
				}
				dataModel.put(
						conId.toString(),
						new ContainerOptions().getDataModel(conId)
						);
				dataContainer.setContainerOptions(dataModel);
			}
			containerOptions = dataModel.getJSONObject(conId.toString());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutBean : ", e);
		}
		LOGGER.log(Level.FINE, "ContainerOptions : {0}", containerOptions);
		return containerOptions;
	}

	/**
	 * Component record read by getContainerData for DATA_PROVIDER_CLASS, GENERATOR_CLASS and
	 * COMPONENT_ID; an empty object there means the container gets no data.
	 */
	public JSONObject getContainerComponent(Long conId) {
		JSONObject containerComponent = new JSONObject();
		try {
			JSONObject dataModel = dataContainer.containerComponent;
			if (dataModel == null || !dataModel.has(conId.toString())) {
				if (dataModel == null) {
					dataModel = new JSONObject();
				}
				dataModel.put(
						conId.toString(),
						new ContainerComponent().getDataModel(conId)
						);
				dataContainer.setContainerComponent(dataModel);
			}
			containerComponent = dataModel.getJSONObject(conId.toString());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutBean : ", e);
		}
		LOGGER.log(Level.FINE, "ContainerComponent : {0}", containerComponent);
		return containerComponent;
	}

	/**
	 * Only JSONException is caught here, so other runtime exceptions from the loader reach the
	 * caller.
	 */
	public JSONObject getComponentDetails(Long componentId) {
		JSONObject component = new JSONObject();
		try {
			JSONObject dataModel = dataContainer.component;
			if (dataModel == null || !dataModel.has(componentId.toString())) {
				if (dataModel == null) {
					dataModel = new JSONObject();
				}
				dataModel.put(
						componentId.toString(),
						new ContainerComponent().getDataModelForComponent(componentId)
						);
				dataContainer.setComponent(dataModel);

			}
			component = dataModel.getJSONObject(componentId.toString());

		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "Exception while getting component details", e);

		}
		return component;
	}


	/**
	 * A "tabId" in the layout tag's params wins; without params or that key, the first tab of the
	 * layout is used. Any failure, such as an unknown tag id, yields null.
	 */
	public Long getTabId(Long layoutTagId, Long layoutId) {
		Long tabId = null;
		try {
			JSONObject params = LayoutTag.getLayoutTag(layoutTagId).getParams();
			if (params != null && params.has("tabId")) {
				tabId = params.getLong("tabId");
			} else {
				tabId = this.getFirstTabId(layoutId);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutBean : ", e);
		}
		return tabId;
	}

	/**
	 * Takes the tab stored under key "1" in the tabs map and returns its TAB_ID; if there is no
	 * "1" entry the exception is logged and null returned.
	 */
	public Long getFirstTabId(Long layoutId) {
		Long tabId = null;
		try {
			JSONObject tabDataModel = this.getTabs(layoutId);
			JSONObject tabProps = tabDataModel.getJSONObject("1");
			tabId = tabProps.getLong("TAB_ID");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutBean : ", e);
		}
		return tabId;
	}

	/**
	 * Right-hand-side containers belong to the layout, not a tab, so they are cached by layout id.
	 */
	public JSONObject getRHSContainers(Long layoutId) {
		JSONObject containerDataModel = new JSONObject();
		try {
			JSONObject dataModel = dataContainer.rhsContainers;

			if (dataModel == null || !dataModel.has(layoutId.toString())) {
				if (dataModel == null) {
					dataModel = new JSONObject();
				}
				dataModel.put(
						layoutId.toString(),
						new RHSContainers().getDataModel(layoutId)
						);
				dataContainer.setRHSContainers(dataModel);

			}
			containerDataModel = dataModel.getJSONObject(layoutId.toString());

		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutBean : ", e);
		}
		LOGGER.log(Level.FINE, "RHSContainers : {0}", containerDataModel);
		return containerDataModel;
	}


	/**
	 * Header containers are cached by tab id in their own map, loaded with the flags true, false,
	 * unlike the integrated product containers.
	 */
	public JSONObject getHeaderContainers(Long tabId) {
		JSONObject containerDataModel = new JSONObject();
		try {
			JSONObject dataModel = dataContainer.headerContainers;

			if (dataModel == null || !dataModel.has(tabId.toString())) {
				if (dataModel == null) {
					dataModel = new JSONObject();
				}
				dataModel.put(
						tabId.toString(),
						new TabContainers().getDataModel(tabId,true, false)
						);
				dataContainer.setHeaderContainers(dataModel);

			}
			containerDataModel = dataModel.getJSONObject(tabId.toString());

		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutBean : ", e);
		}
		LOGGER.log(Level.FINE, "RHSContainers : {0}", containerDataModel);
		return containerDataModel;
	}

	/**
	 * Passes a null request and an empty params object, so the tab comes from the lowest-priority
	 * rule and no request attribute or component data is used.
	 */
	public JSONObject getLayoutDetails(String userId, String layoutName, ADSResourceBundle rb) {

		return this.getLayoutDetails(userId, layoutName, rb, Boolean.valueOf(false), null, new JSONObject());
	}

	public JSONObject getLayoutDetailsBasedOnGroup(String userId, String layoutGroupName){
		JSONObject layoutDetails = new JSONObject();
		try{
			LayoutBean layout = new LayoutBean();
			JSONObject layoutDataModel = layout.getLayoutDetailsBasedOnGroup(Long.valueOf(Long.parseLong(userId)), layoutGroupName);
			layoutDetails.put("LAYOUT_DETAILS",this.getOrderedJSONArray(layoutDataModel));
			return layoutDetails;
		}catch(Exception e){
			LOGGER.log(java.util.logging.Level.SEVERE, "Exception occured at LayoutBean : ", e);
		}
		return null;
	}

	/**
	 * Passes null dashboard params, so the six-argument form parses the request's "params"
	 * parameter instead.
	 */
	public JSONObject getLayoutDetails(String userId, String layoutName, ADSResourceBundle rb, Boolean fillComponentData, HttpServletRequest request) {
		return this.getLayoutDetails(userId,layoutName,rb,fillComponentData,request,null);
	}
	/**
	 * Builds the whole page model: refresh data, layout, ordered tabs, the loaded tab id, error
	 * banner and promotion flags, LHS, RHS and header container rows, and optionally each
	 * container's data. Any exception returns null rather than a partial object.
	 */
	public JSONObject getLayoutDetails(String userId, String layoutName, ADSResourceBundle rb, Boolean fillComponentData, HttpServletRequest request, JSONObject dashboardParams) {
		JSONObject layoutDetails = new JSONObject();
		try {
			JSONObject params = null;
			if(dashboardParams!=null) {
				params = dashboardParams;
			}else {
				// The "params" request parameter must be JSON text; when absent, params stays
				// null.
				params = request.getParameter("params") != null ? new JSONObject(request.getParameter("params")) : null;

			}

			// A fresh bean, so layout and tab lookups below start with an empty cache, while
			// container lookups go through this instance's cache.
			LayoutBean layout = new LayoutBean();
			JSONObject layoutDataModel = layout.getLayout(Long.parseLong(userId), layoutName);
			// REFRESH_INTERVAL drives the refresh flag: an interval of 30 gives IS_REFRESH_NEEDED
			// true with 30, a missing one gives false and no interval.
			Long refreshInterval = (Long) layoutDataModel.opt("REFRESH_INTERVAL");
			JSONObject refreshData = new JSONObject();
			refreshData.put("IS_REFRESH_NEEDED", Boolean.valueOf(refreshInterval != null));
			refreshData.put("REFRESH_INTERVAL", refreshInterval);
			layoutDetails.put("REFRESH_DATA", refreshData);
			layoutDetails.put("LAYOUT", layoutDataModel);

			Long layoutId = Long.valueOf(layoutDataModel.getLong("LAYOUT_ID"));
			// TAB_ID is used only if it belongs to the layout, otherwise the tab with the lowest
			// priority. For example TAB_ID 7 outside the layout falls back to the lowest-priority
			// tab.
			Long tabId = (params.has("TAB_ID")) && TabsHandler.isTabInLayout(
					params.getLong("TAB_ID"), layoutId) ? 
							params.getLong("TAB_ID") : TabsHandler.getTabIdWithLowestPriority(layoutId.longValue());

							// A non-zero "tabId" that belongs to the layout overrides the choice
							// above, so TAB_ID 7 with tabId 9 in the layout loads tab 9. A failure
							// here is logged and the earlier choice kept.
							if (params.has("tabId")) {
								try {
									if ((params.getLong("tabId") != 0L) && 
											(TabsHandler.isTabInLayout(params.getLong("tabId"), layoutId))) {

										tabId = Long.valueOf(params.getLong("tabId"));
									}
								} catch (Exception ex) {
									LOGGER.log(java.util.logging.Level.SEVERE, "Exception occured at LayoutBean : ", ex);
								}
							}
							// When component data is not wanted, params is dropped, since it is
							// only used by populateData below.
							if(!fillComponentData) {
								params=null;}

							JSONObject tabDetails = layout.getTabs(layoutId, rb);
							layoutDetails.put("TABS", this.getOrderedJSONArray(tabDetails));
							layoutDetails.put("LOADED_TAB", tabId);

							// Request attributes default to false when the request or the
							// attribute is missing.
							boolean isErrorBannerRequired = request!=null?(request.getAttribute("isErrorBannerRequired") != null ? (Boolean) request.getAttribute("isErrorBannerRequired")
									: false):false;
									layoutDetails.put("isErrorBannerRequired", isErrorBannerRequired);

									if(isErrorBannerRequired) {
										layoutDetails.put("errorBannerDetails", request.getAttribute("errorBannerDetails"));
									}                
									boolean isPromotionAvailable =request!=null? (request.getAttribute("isPromotionAvailable") != null ? (Boolean) request.getAttribute("isPromotionAvailable")
											: false):false;
											// With a promotion, the request's promotionContent
											// replaces the whole LHS container model.
											if(isPromotionAvailable) {
												layoutDetails.put("LHSDATA", request.getAttribute("promotionContent"));
											}else {
												// Passes false so component data is filled once,
												// below, with the params chosen here rather than the
												// request parameter.
												layoutDetails.put("LHSDATA", this.getTabContainerDetails(tabId, rb,Boolean.valueOf(false), request));
											}

											JSONObject rhsData = this.getRHSContainerDetails(layoutId, rb);
											layoutDetails.put("RHSDATA", rhsData);

											JSONObject headerData = this.getHeaderContainerDetails(tabId, rb);
											layoutDetails.put("HEADERDATA", headerData);

											// populateData writes CONTAINER_DATA into the row
											// objects already placed in layoutDetails, so the
											// returned model carries the data without another put.
											if (fillComponentData) {
												populateData(rhsData.getJSONArray("DATA"), params, request);
												populateData(layoutDetails.getJSONObject("LHSDATA")
														.getJSONArray("DATA"), params, request);
											}
		} catch (Exception e) {
			LOGGER.log(java.util.logging.Level.SEVERE, "Exception occured at LayoutBean : ", e);
			return null;
		}
		return layoutDetails;
	}

	/**
	 * Without a request there is no promotion, header or error banner, and no component data.
	 */
	public JSONObject getTabContainerDetails(Long tabId, ADSResourceBundle rb) {
		return this.getTabContainerDetails(tabId, rb,Boolean.valueOf(false), null);
	}

	public JSONObject getTabHeaderContainerDetails(Long tabId, ADSResourceBundle rb) {
		return this.getHeaderContainerDetails(tabId, rb);
	}
	/**
	 * Turns the request attributes isPromotionAvailable and setHeaderFromRequest into a params
	 * object, both false when the request or attribute is missing.
	 */
	public JSONObject getTabContainerDetails(Long tabId, ADSResourceBundle rb, Boolean fillComponentData, HttpServletRequest request) {
		JSONObject fwDashboardParams = new JSONObject();
		boolean isPromotionAvailable = request!=null?(request.getAttribute("isPromotionAvailable") != null ? (Boolean) request.getAttribute("isPromotionAvailable")
				: false):false;
				boolean setHeaderFromRequest = request!=null?(request.getAttribute("setHeaderFromRequest") != null ? (Boolean) request.getAttribute("setHeaderFromRequest")
						: false):false;
						fwDashboardParams.put("setHeaderFromRequest", setHeaderFromRequest);
						fwDashboardParams.put("isPromotionAvailable", isPromotionAvailable);
						return this.getTabContainerDetails(tabId, rb, fillComponentData, request,fwDashboardParams,false);
	}

	/**
	 * Returns IS_CUSTOM, the container rows under DATA, TAB_ID, IS_CUSTOMIZABLE and optionally a
	 * HEADER taken from request attributes. Errors leave whatever was put so far.
	 */
	public JSONObject getTabContainerDetails(Long tabId, ADSResourceBundle rb, Boolean fillComponentData, HttpServletRequest request,
			JSONObject fwDashboardParams,boolean isIntegratedProductContainersOnly) {
		JSONObject tabContainers = new JSONObject();

		try {

			// IS_CUSTOM is the string "false", not a boolean, here and in the RHS and header
			// details.
			tabContainers.put("IS_CUSTOM", "false");
			JSONObject tabContainer;
			if(isIntegratedProductContainersOnly) {
				tabContainer = this.getTabIntegratedProductContainers(tabId);
			} else {
				tabContainer = this.getTabContainers(tabId);
			}
			// With a promotion the DATA value is the request's promotionContent, so the request
			// must be non-null in that case.
			tabContainers.put("DATA", fwDashboardParams.optBoolean("isPromotionAvailable",false)? request.getAttribute("promotionContent")
					:this.getContainerDataModel(tabContainer, rb));
			tabContainers.put("TAB_ID", tabId);
			// parseBoolean gives true only for "true" in any case; a missing or other value
			// becomes false.
			tabContainers.put("IS_CUSTOMIZABLE", Boolean.valueOf(Boolean.parseBoolean(TabsHandler.getTabDetails(tabId.longValue(), "IS_CUSTOMIZABLE"))));

			if (fwDashboardParams.optBoolean("setHeaderFromRequest",false)) {
				JSONObject componentObject = new JSONObject();
				componentObject.put("component", request.getAttribute("component"));
				componentObject.put("data", request.getAttribute("headerData"));
				tabContainers.put("HEADER", componentObject);
				boolean isErrorBannerRequired = request.getAttribute("isErrorBannerRequired") != null ? ((Boolean) request.getAttribute("isErrorBannerRequired")).booleanValue() : false;
				if (isErrorBannerRequired) {
					tabContainers.put("errorBannerDetails", request.getAttribute("errorBannerDetails"));
				}
			}

			// Component data here uses the request's "params" parameter, which must be present
			// JSON text, or the exception ends the method with data unfilled.
			if (fillComponentData) {
				JSONObject params = new JSONObject(request.getParameter("params"));
				populateData(tabContainers.getJSONArray("DATA"), params, request);
			}
		} catch (Exception e) {
			LOGGER.log(java.util.logging.Level.SEVERE, "Exception occured at LayoutBean : ", e);
		}
		return tabContainers;
	}

	/**
	 * Right-hand-side containers of the layout enriched and grouped into rows, with IS_CUSTOM
	 * "false".
	 */
	public JSONObject getRHSContainerDetails(Long layoutId, ADSResourceBundle rb){
		JSONObject rhsData = new JSONObject();
		try {
			rhsData.put("IS_CUSTOM", "false");
			rhsData.put("DATA", this.getContainerDataModel(getRHSContainers(layoutId), rb));
		}
		catch (Exception e) {
			LOGGER.log(java.util.logging.Level.SEVERE, "Exception occured at LayoutBean : ", e);
		}
		return rhsData;

	}

	/**
	 * Header containers of the tab enriched and grouped into rows, with IS_CUSTOM "false".
	 */
	public JSONObject getHeaderContainerDetails(Long tabId, ADSResourceBundle rb){
		JSONObject headerData = new JSONObject();
		try {
			headerData.put("IS_CUSTOM", "false");
			headerData.put("DATA", this.getContainerDataModel(getHeaderContainers(tabId), rb));
		}
		catch (Exception e) {
			LOGGER.log(java.util.logging.Level.SEVERE, "Exception occured at LayoutBean : ", e);
		}
		return headerData;

	}

	/**
	 * Returns the values ordered by numeric key, so keys "2", "10", "1" give the values of 1, 2,
	 * 10 rather than string order. A non-numeric key throws before anything is added, so an empty
	 * array is returned.
	 */
	public JSONArray getOrderedJSONArray(JSONObject jsonData) {
		JSONArray result = new JSONArray();
		try {
			if ((jsonData != null) && (jsonData.length() != 0)) {
				JSONArray keys = jsonData.names();
				int[] sortedKeys = new int[keys.length()];
				for (int i = 0; i < keys.length(); i++) {
					sortedKeys[i] = keys.getInt(i);
				}
				Arrays.sort(sortedKeys);
				for (int i = 0; i < sortedKeys.length; i++) {
					result.put(jsonData.getJSONObject(sortedKeys[i] + ""));
				}
			}
		} catch (Exception ex) {
			LOGGER.log(java.util.logging.Level.SEVERE, "Exception occured at LayoutBean : ", ex);
		}
		return result;
	}

	// Groups the containers, in key order, into rows whose total width stays within 100.
	private JSONArray getOrderedContainers(JSONObject containers) {
		JSONArray result = new JSONArray();
		try {
			if ((containers != null) && (containers.length() > 0)) {
				int currentWidth = 0;
				JSONArray containerRow = new JSONArray();
				JSONArray keys = containers.names();
				int[] sortedKeys = new int[keys.length()];
				for (int i = 0; i < keys.length(); i++) {
					sortedKeys[i] = keys.getInt(i);
				}
				Arrays.sort(sortedKeys);
				// Widths 50, 30, 40, 60 give rows [50, 30] and [40, 60]: 40 would raise 80 to 120,
				// so it starts a new row, and 60 then brings it to exactly 100.
				for (int i = 0; i < sortedKeys.length; i++) {
					int width = containers.getJSONObject(sortedKeys[i] + "").getInt("WIDTH");
					if (currentWidth + width <= 100) {
						containerRow.put(containers.getJSONObject(sortedKeys[i] + ""));
						currentWidth += width;
					} else {
						result.put(containerRow);
						currentWidth = width;
						containerRow = new JSONArray();
						containerRow.put(containers.getJSONObject(sortedKeys[i] + ""));
					}
				}
				// Flushes the last row, which the loop never adds on its own.
				if (containerRow.length() != 0) {
					result.put(containerRow);
				}
			}
		} catch (Exception e) {
			LOGGER.log(java.util.logging.Level.SEVERE, "Exception occured at LayoutBean : ", e);
		}
		return result;
	}

	/**
	 * Enriches each container entry in place with its options, ordered menus and filters, name and
	 * display fields, then groups the entries into rows. The entries are the objects held in the
	 * given map, so cached maps receive these fields too.
	 */
	private JSONArray getContainerDataModel(JSONObject containerDataModel, ADSResourceBundle rb) throws Exception {
		
		Iterator iterator = containerDataModel.keys();
		while (iterator.hasNext()) {
			String iden = (String) iterator.next();
			JSONObject conDetails = (JSONObject) containerDataModel.get(iden);
			Long conId = Long.valueOf(conDetails.getLong("CONTAINER_ID"));
			JSONObject containerData = this.getContainer(conId);
			JSONObject conOptions = this.getContainerOptions(conId);
			JSONObject conMenus = this.getContainerMenus(conId, rb);
			JSONObject confilters = this.getContainerFilters(conId, rb);

			conDetails.put("OPTIONS", conOptions);
			conDetails.put("MENUS", this.getOrderedJSONArray(conMenus));

			
			conDetails.put("FILTERS", this.getOrderedJSONArray(confilters));
			
			// The name is looked up in the bundle unless IS_TRANSLATION_NEEDED is false; a missing
			// flag counts as true.
			conDetails.put("NAME", containerData.optBoolean("IS_TRANSLATION_NEEDED",true)? rb.getString(containerData.optString("CONTAINER_NAME", null)):containerData.optString("CONTAINER_NAME", null));
			// A missing WIDTH defaults to 50, so two such containers share one row in
			// getOrderedContainers.
			conDetails.put("WIDTH", containerData.has("WIDTH") ? Long.valueOf(containerData.getLong("WIDTH")) : Long.valueOf(50L));
			conDetails.put("HEIGHT", containerData.has("HEIGHT") ? Long.valueOf(containerData.getLong("HEIGHT")) : Long.valueOf(0L));
			conDetails.put("ICON_STYLE", containerData.optString("ICON_STYLE", null));
			conDetails.put("IS_CUSTOMIZABLE", containerData.has("IS_CUSTOMIZABLE") ? Boolean.valueOf(containerData.getBoolean("IS_CUSTOMIZABLE")) : Boolean.valueOf(false));
			conDetails.put("SHOW_HEADER", containerData.has("SHOW_HEADER") ? Boolean.valueOf(containerData.getBoolean("SHOW_HEADER")) : Boolean.valueOf(false));
			conDetails.put("IS_DEFAULT", containerData.has("IS_DEFAULT") ? Boolean.valueOf(containerData.getBoolean("IS_DEFAULT")) : Boolean.valueOf(false));
			// The tooltip text is a bundle key and is translated; the redirect and module name are
			// copied as they are.
			conDetails.put("HELP_TOOLTIP_TEXT", containerData.has("HELP_TOOLTIP_TEXT") ?  rb.getString(containerData.getString("HELP_TOOLTIP_TEXT")) : null);
			conDetails.put("HELP_TOOLTIP_REDIRECT",containerData.has("HELP_TOOLTIP_REDIRECT") ? containerData.getString("HELP_TOOLTIP_REDIRECT") : null);
			conDetails.put("MODULE_NAME",containerData.has("MODULE_NAME") ? containerData.getString("MODULE_NAME") : null);
		}
		return this.getOrderedContainers(containerDataModel);
	}

	/**
	 * For each container in each row, copies the container id and the priority-1 DURATION and TYPE
	 * option values into params, then stores the provider output as CONTAINER_DATA. params is one
	 * object reused for all containers, so a value set for one stays for the next unless
	 * overwritten.
	 */
	private static void populateData(JSONArray data, JSONObject params, HttpServletRequest request) {
		JSONObject optionMap = new JSONObject();

		try {
			optionMap.put("DURATION", "duration");
			optionMap.put("TYPE", "type");
			// Marks every call made from here with IS_EMBER true, which getContainerData passes to
			// the provider.
			params.put("IS_EMBER", true);
			for (int i = 0; i < data.length(); i++) {
				JSONArray rowData = data.getJSONArray(i);
				for (int j = 0; j < rowData.length(); j++) {
					JSONObject containerData = rowData.getJSONObject(j);
					params.put("containerId", containerData.get("CONTAINER_ID"));
					if (containerData.has("OPTIONS")) {
						JSONObject options = containerData.getJSONObject("OPTIONS");
						// optionMap maps each option group name to the params key it fills, so
						// DURATION fills "duration" and TYPE fills "type". A container with
						// OPTIONS but no such group throws JSONException, which ends the whole
						// loop at the catch.
						for (int k = 0; k < optionMap.names().length(); k++) {
							String key = optionMap.names().optString(k, null);
							JSONObject option = options.getJSONObject(key);
							JSONArray optionKeys = option.names();
							for (int index = 0; (optionKeys != null) && (index < optionKeys.length()); index++) {
								JSONObject optionData = option.getJSONObject(optionKeys.optString(index, null));
								// Only the entry with PRIORITY_ID 1 is taken, for example a
								// DURATION entry with priority 1 and duration 7 sets params
								// "duration" to 7.
								if (optionData.getInt("PRIORITY_ID") == 1) {
									params.put(optionMap.optString(key), optionData.get(key));
								}
							}
						}
					}
					// Runs for every container, including those without OPTIONS, which then keep
					// whatever duration and type earlier containers left.
					containerData.put("CONTAINER_DATA", getContainerData(params, request));
				}
			}
		} catch (JSONException e) {
			LOGGER.log(java.util.logging.Level.SEVERE, "Exception occured at LayoutBean : ", e);
		}
	}

	/**
	 * Resolves the container's component, runs its data provider and, if data is available and a
	 * generator is set, its generator. It returns the provider model, the generated model when its
	 * responseType is JSON, or null on any other outcome or failure.
	 */
	private static JSONObject getContainerData(JSONObject params, HttpServletRequest request) {
		try {
			Long conId = Long.valueOf(Long.parseLong(params.optString("containerId", null)));
			// Without a layoutTagId in params, tag 1 is used.
			Long layoutTagId = params.has("layoutTagId") ? Long.valueOf(params.getLong("layoutTagId")) : Long.valueOf(1L);
			LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);
			layoutTag.setParams(params);
			// The tag carrying these params is put on the request before the provider is created
			// and called.
			request.setAttribute("layoutTag", layoutTag);
			JSONObject containerComponent = new LayoutBean().getContainerComponent(conId);
			// No component record for the container means no data.
			if (containerComponent.length() == 0) {
				return null;
			}
			String dataProvider = containerComponent.optString("DATA_PROVIDER_CLASS", null);
			if (containerComponent.has("COMPONENT_ID")) {
				params.put("componentId", containerComponent.getLong("COMPONENT_ID"));
			}
			// The provider class is loaded by name and built with its no-argument constructor; a
			// missing class name or class ends in the outer catch and null.
			Class classToInvoke = Class.forName(dataProvider);
			ComponentDataProvider componentDataProvider = (ComponentDataProvider) classToInvoke.newInstance();
			JSONObject dataModel = componentDataProvider.getDataModel(request, params);
			// The generator runs only when the provider reports data and the component names a
			// GENERATOR_CLASS; otherwise the raw provider model is returned.
			if ((componentDataProvider.isDataAvailable()) && (containerComponent.has("GENERATOR_CLASS"))) {
				try {
					String generator = containerComponent.optString("GENERATOR_CLASS", null);
					classToInvoke = Class.forName(generator);
					ADSResourceBundle rb = null;
					// A "locale" in params picks the bundle; otherwise it comes from the request.
					if (params.has("locale")) {
						rb = I18N.getInstance().getBundle(I18NUtil.getLocale(params.optString("locale", null)));
					} else {
						rb = I18N.getInstance().getBundle(request);
					}
					ComponentGenerator componentGenerator = (ComponentGenerator) classToInvoke.newInstance();
					JSONObject componentModel = componentGenerator.generate(dataModel, rb);
					// Only a generated model whose responseType is "JSON" in any case is returned;
					// other generated responses give null.
					if ((componentModel.has("responseType")) && (componentModel.optString("responseType").equalsIgnoreCase("JSON"))) {
						return componentModel;
					}
					return null;
				} catch (Exception ex) {
					LOGGER.log(java.util.logging.Level.SEVERE, "Exception occured at LayoutBean : ", ex);
				}
			} else {
				return dataModel;
			}
		} catch (Exception ex) {
			LOGGER.log(java.util.logging.Level.SEVERE, "Exception occured at LayoutBean : ", ex);
		}
		return null;
	}

}
