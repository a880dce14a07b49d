/*
 * Builds JSON descriptions of a page layout: its tabs, the containers on a tab and on the
 * right-hand side, and each container's options, menus and component. Each piece is loaded through
 * its own data-model class and cached by id in a LayoutDataContainer. With the request constructor
 * that container lives in the HTTP session, so beans from the same session share cached models.
 * getLayoutDetails and getTabContainerDetails assemble the pieces into ordered arrays and rows of
 * containers; with fillData set, populateData runs each container's data provider and generator by
 * reflection. Most methods log failures at INFO and return an empty or null result instead of
 * throwing.
 */
package com.calvodex.ads.fw.layout;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.layout.customization.TabsHandler;
import com.calvodex.ads.fw.taglib.LayoutTag;

import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayoutBean {
    private HttpSession session = null;
    /**
     * Shared by all instances; successful lookups are logged at FINE and caught exceptions at INFO
     * with the exception attached.
     */
    static Logger out = Logger.getLogger("ADSLayoutLogger");  //NO OUTPUTSTREAMS
    /**
     * Holds one map per kind of model, each keyed by the id string passed to the matching getter;
     * a null map is created on the first miss.
     */
    LayoutDataContainer dataContainer = null;

    /**
     * Creates the session if needed and stores one LayoutDataContainer in it under
     * "LayoutDataContainer" the first time, so every later bean built from the same session reuses
     * the same cache.
     */
    public LayoutBean(HttpServletRequest request) {
        session = request.getSession();

        if (session.getAttribute("LayoutDataContainer") == null) {
            session.setAttribute("LayoutDataContainer", new LayoutDataContainer());
        }

        dataContainer = (LayoutDataContainer) session.getAttribute("LayoutDataContainer");
    }

    /**
     * Uses a private cache that no other bean sees; session stays null here.
     */
    public LayoutBean() {
        dataContainer = new LayoutDataContainer();
    }

    /**
     * Dropping the attribute makes the next request-built bean in this session start with empty
     * caches; any exception is logged at INFO, not thrown.
     */
    public void removeSession() {
        try {
            session.removeAttribute("LayoutDataContainer");
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
    }

    /**
     * The cache key is the user id text followed directly by the layout name, e.g. 42 and "Home"
     * give "42Home". On a miss the model is loaded once through Layout and kept; on any failure an
     * empty object is returned.
     */
    public JSONObject getLayout(Long userId, String layoutName) {
        JSONObject layout = new JSONObject();
        try {
            JSONObject dataModel = dataContainer.layouts;
            if (dataModel == null || !dataModel.has(userId.toString() + layoutName)) {
                if (dataModel == null) {
                    dataModel = new JSONObject();
                }
                dataModel.put(userId.toString() + layoutName, new Layout().getDataModel(userId, layoutName));
                // Stores the map back so a map created just above becomes the cached one.
                dataContainer.setLayout(dataModel);
            }
            layout = dataModel.getJSONObject(userId.toString() + layoutName);
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        out.log(Level.FINE, "Layout : " + layout.toString()); //No I18N
        return layout;
    }

    /**
     * Same lookup-or-load pattern as getLayout, keyed by the layout id text and loaded through
     * Tabs.
     */
    public JSONObject getTabs(Long layoutId) {
        JSONObject tabs = new JSONObject();
        try {
            JSONObject dataModel = dataContainer.tabs;
            if (dataModel == null || !dataModel.has(layoutId.toString())) {
                if (dataModel == null) {
                    dataModel = new JSONObject();
                }
                dataModel.put(layoutId.toString(), new Tabs().getDataModel(layoutId));
                dataContainer.setTab(dataModel);
            }
            tabs = dataModel.getJSONObject(layoutId.toString());
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        out.log(Level.FINE, "Tabs : " + tabs.toString()); //No I18N
        return tabs;
    }
    
    /**
     * Skips the cache and builds the tabs again with the given bundle on every call, so localized
     * text can differ per bundle; the result is logged at INFO rather than FINE.
     */
    public JSONObject getTabs(Long layoutId, ADSResourceBundle rb) {
        JSONObject tabs = new JSONObject();
        try {
            tabs = new Tabs().getDataModel(layoutId, rb);
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        out.log(Level.INFO, "Tabs : " + tabs.toString()); //No I18N
        return tabs;
    }

    /**
     * Cached per tab id; the result is the set of containers placed on that tab, later read by
     * getContainerDataModel.
     */
    public JSONObject getTabContainers(Long tabId) {
        JSONObject tabConainers = new JSONObject();
        try {
            JSONObject dataModel = dataContainer.tabContainers;
            if (dataModel == null || !dataModel.has(tabId.toString())) {
                if (dataModel == null) {
                    dataModel = new JSONObject();
                }
                dataModel.put(tabId.toString(), new TabContainers().getDataModel(tabId));
                dataContainer.setTabContainer(dataModel);
            }
            tabConainers = dataModel.getJSONObject(tabId.toString());
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        out.log(Level.FINE, "TabConainers : " + tabConainers.toString()); //No I18N
        return tabConainers;
    }

    /**
     * Cached per container id; supplies CONTAINER_NAME, WIDTH, HEIGHT, ICON_STYLE and
     * IS_CUSTOMIZABLE used in getContainerDataModel.
     */
    public JSONObject getContainer(Long conId) {
        JSONObject container = new JSONObject();
        try {
            JSONObject dataModel = dataContainer.containers;
            if (dataModel == null || !dataModel.has(conId.toString())) {
                if (dataModel == null) {
                    dataModel = new JSONObject();
                }
                dataModel.put(conId.toString(), new Container().getDataModel(conId));
                dataContainer.setContainer(dataModel);
            }
            container = dataModel.getJSONObject(conId.toString());
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        out.log(Level.FINE, "Container : " + container.toString()); //No I18N
        return container;
    }

    /**
     * Cached per container id; the menus are later turned into an array ordered by numeric key.
     */
    public JSONObject getContainerMenus(Long conId) {
        JSONObject containerMenus = new JSONObject();
        try {
            JSONObject dataModel = dataContainer.containerMenus;
            if (dataModel == null || !dataModel.has(conId.toString())) {
                if (dataModel == null) {
                    dataModel = new JSONObject();
                }
                dataModel.put(conId.toString(), new ContainerMenus().getDataModel(conId));
                dataContainer.setContainerMenus(dataModel);
            }
            containerMenus = dataModel.getJSONObject(conId.toString());
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        out.log(Level.FINE, "ContainerMenus : " + containerMenus.toString()); //No I18N
        return containerMenus;
    }

    /**
     * Cached per container id; populateData reads the DURATION and TYPE entries from this model.
     */
    public JSONObject getContainerOptions(Long conId) {
        JSONObject containerOptions = new JSONObject();
        try {
            JSONObject dataModel = dataContainer.containerOptions;
            if (dataModel == null || !dataModel.has(conId.toString())) {
                if (dataModel == null) {
                    dataModel = new JSONObject();
                }
                dataModel.put(conId.toString(), new ContainerOptions().getDataModel(conId));
                dataContainer.setContainerOptions(dataModel);
            }
            containerOptions = dataModel.getJSONObject(conId.toString());
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        out.log(Level.FINE, "ContainerOptions : " + containerOptions.toString()); //No I18N
        return containerOptions;
    }

    /**
     * Cached per container id; getContainerData reads DATA_PROVIDER_CLASS, COMPONENT_ID and
     * GENERATOR_CLASS from it.
     */
    public JSONObject getContainerComponent(Long conId) {
        JSONObject containerComponent = new JSONObject();
        try {
            JSONObject dataModel = dataContainer.containerComponent;
            if (dataModel == null || !dataModel.has(conId.toString())) {
                if (dataModel == null) {
                    dataModel = new JSONObject();
                }
                dataModel.put(conId.toString(), new ContainerComponent().getDataModel(conId));
                dataContainer.setContainerComponent(dataModel);
            }
            containerComponent = dataModel.getJSONObject(conId.toString());
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        out.log(Level.FINE, "ContainerComponent : " + containerComponent.toString()); //No I18N
        return containerComponent;
    }

    /**
     * A "tabId" already stored in the layout tag's params wins; otherwise the first tab of the
     * layout is used. Returns null if either lookup fails.
     */
    public Long getTabId(Long layoutTagId, Long layoutId) {
        Long tabId = null;
        try {
            JSONObject params = LayoutTag.getLayoutTag(layoutTagId).getParams();
            if (params != null && params.has("tabId")) {
                tabId = params.getLong("tabId");
            } else {
                tabId = getFirstTabId(layoutId);
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return tabId;
    }

    /**
     * Relies on the tabs model being keyed by position text, with "1" as the first tab; if there
     * is no key "1" the exception is logged and null is returned.
     */
    public Long getFirstTabId(Long layoutId) {
        Long tabId = null;
        try {
            JSONObject tabDataModel = getTabs(layoutId);
            JSONObject tabProps = tabDataModel.getJSONObject("1");
            tabId = tabProps.getLong("TAB_ID");
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return tabId;
    }

    /**
     * Cached per layout id like the other models; holds the right-hand side containers.
     */
    public JSONObject getRHSContainers(Long layoutId) {
        JSONObject containerDataModel = new JSONObject();
        try {
            JSONObject dataModel = dataContainer.rhsContainers;
            if (dataModel == null || !dataModel.has(layoutId.toString())) {
                if (dataModel == null) {
                    dataModel = new JSONObject();
                }
                dataModel.put(layoutId.toString(), new RHSContainers().getDataModel(layoutId));
                dataContainer.setRHSContainers(dataModel);
            }
            containerDataModel = dataModel.getJSONObject(layoutId.toString());
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        out.log(Level.FINE, "RHSContainers : " + containerDataModel.toString()); //No I18N
        return containerDataModel;
    }

    /**
     * Shortcut that only assembles the structure and never runs container data providers, so no
     * request is needed.
     */
    public JSONObject getLayoutDetails(String userId, String layoutName, ADSResourceBundle rb) {
        return getLayoutDetails(userId, layoutName, rb, false, null);
    }

    /**
     * Layout and tabs come from a fresh uncached bean, while containers use this bean's caches.
     * The default tab comes from TabsHandler rather than getFirstTabId. Unlike the other methods,
     * any failure returns null instead of an empty object.
     */
    public JSONObject getLayoutDetails(String userId, String layoutName, ADSResourceBundle rb, Boolean fillData, HttpServletRequest request) {
        JSONObject layoutDetails = new JSONObject();
        try {
            // The request's "params" parameter is parsed only when fillData is true, so a request
            // is required in that case.
            JSONObject params = fillData ? new JSONObject(request.getParameter("params")) : null;
            LayoutBean layout = new LayoutBean();
            JSONObject layoutDataModel = layout.getLayout(Long.parseLong(userId), layoutName);
            layoutDetails.put("LAYOUT", layoutDataModel); //No I18N
            Long layoutId = layoutDataModel.getLong("LAYOUT_ID");
            Long tabId = TabsHandler.getDefaultTabId(layoutId);
            JSONObject tabDetails = layout.getTabs(layoutId, rb);
            layoutDetails.put("TABS", getOrderedJSONArray(tabDetails));
            // Passes false so the left side is not filled here; both sides are filled together
            // below with the same params.
            layoutDetails.put("LHSDATA", getTabContainerDetails(tabId, rb, false, request));

            JSONObject rhsData = new JSONObject();
            rhsData.put("IS_CUSTOM", "false");
            rhsData.put("DATA", getContainerDataModel(getRHSContainers(layoutId), rb));
            layoutDetails.put("RHSDATA", rhsData);
            // populateData changes the container objects in place, so the data appears inside
            // layoutDetails without putting anything back. The params object is shared, so values
            // set for one container remain for the next unless overwritten.
            if (fillData) {
                populateData(rhsData.getJSONArray("DATA"), params, request);
                populateData(layoutDetails.getJSONObject("LHSDATA").getJSONArray("DATA"), params, request);
            }
            return layoutDetails;
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
            return null;
        }
    }

    public JSONObject getTabContainerDetails(Long tabId, ADSResourceBundle rb) {
        return getTabContainerDetails(tabId, rb, false, null);
    }

    /**
     * DATA is an array of rows of containers from getContainerDataModel. On failure the object is
     * returned as far as it was built, possibly holding only IS_CUSTOM.
     */
    public JSONObject getTabContainerDetails(Long tabId, ADSResourceBundle rb, Boolean fillData, HttpServletRequest request) {
        JSONObject tabContainers = new JSONObject();
        try {
            JSONObject params = fillData ? new JSONObject(request.getParameter("params")) : null;
            tabContainers.put("IS_CUSTOM", "false");
            tabContainers.put("DATA", getContainerDataModel(getTabContainers(tabId), rb));
            if (fillData) {
                populateData(tabContainers.getJSONArray("DATA"), params, request);
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return tabContainers;
    }

    /**
     * Keys must be integer text and are sorted as numbers, so keys "2", "10", "1" give the values
     * for 1, 2, 10 in that order. An empty object gives an empty array; a non-numeric key is
     * logged and an empty array returned.
     */
    private JSONArray getOrderedJSONArray(JSONObject jsonData) {
        JSONArray result = new JSONArray();
        try {
            if (jsonData.length() != 0) {
                JSONArray keys = jsonData.names();
                int sortedKeys[] = new int[keys.length()];
                for (int i = 0; i < keys.length(); i++) {
                    sortedKeys[i] = keys.getInt(i);
                }
                Arrays.sort(sortedKeys);
                for (int i = 0; i < sortedKeys.length; i++) {
                    result.put(jsonData.getJSONObject(sortedKeys[i] + ""));
                }
            }
        } catch (Exception ex) {
            out.log(Level.INFO, " ", ex);
        }
        return result;
    }

    /**
     * Packs containers in numeric key order into rows whose WIDTH values add up to at most 100.
     * Example: widths 50, 30, 40, 100 give rows [50, 30], then [40] because 80 + 40 = 120 exceeds
     * 100, then [100] because 40 + 100 = 140.
     */
    private JSONArray getOrderedContainers(JSONObject containers) {
        JSONArray result = new JSONArray();
        try {
            if (containers != null) {
                int currentWidth = 0;
                JSONArray containerRow = new JSONArray();
                JSONArray keys = containers.names();
                int sortedKeys[] = new int[keys.length()];
                for (int i = 0; i < keys.length(); i++) {
                    sortedKeys[i] = keys.getInt(i);
                }
                Arrays.sort(sortedKeys);
                for (int i = 0; i < sortedKeys.length; i++) {
                    int width = containers.getJSONObject(sortedKeys[i] + "").getInt("WIDTH");
                    if ((currentWidth + width) <= 100) {
                        containerRow.put(containers.getJSONObject(sortedKeys[i] + ""));
                        currentWidth += width;
                    } else {
                        result.put(containerRow);
                        currentWidth = width;
                        containerRow = new JSONArray();
                        containerRow.put(containers.getJSONObject(sortedKeys[i] + ""));
                    }
                }
                // A row is only added when the next container does not fit, so the last row has to
                // be added after the loop.
                if (containerRow.length() != 0) {
                    result.put(containerRow);
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return result;
    }

    /**
     * Enriches each entry of the given model in place with options, ordered menus, a localized
     * NAME taken from CONTAINER_NAME as the bundle key, and size and style values with defaults.
     * Every entry must hold CONTAINER_ID; errors are thrown to the caller. Because the model comes
     * from a cache, the added fields stay in the cached entry.
     */
    private JSONArray getContainerDataModel(JSONObject containerDataModel, ADSResourceBundle rb) throws Exception {
        Iterator iterator = containerDataModel.keys();
        while (iterator.hasNext()) {
            String iden = (String) iterator.next();
            JSONObject conDetails = (JSONObject) containerDataModel.get(iden);
            Long conId = conDetails.getLong("CONTAINER_ID");
            JSONObject containerData = getContainer(conId);
            JSONObject conOptions = getContainerOptions(conId);
            JSONObject conMenus = getContainerMenus(conId);
            conDetails.put("OPTIONS", conOptions); //No I18N
            conDetails.put("MENUS", getOrderedJSONArray(conMenus)); //No I18N
            conDetails.put("NAME", rb.getString(containerData.getString("CONTAINER_NAME")));
            conDetails.put("WIDTH", containerData.has("WIDTH") ? containerData.getString("WIDTH") : 0);
            conDetails.put("HEIGHT", containerData.has("HEIGHT") ? containerData.getString("HEIGHT") : 0);
            // With org.json, putting a null value removes the key, so a container without
            // ICON_STYLE ends up with no such key.
            conDetails.put("ICON_STYLE", containerData.has("ICON_STYLE") ? containerData.getString("ICON_STYLE") : null);
            conDetails.put("IS_CUSTOMIZABLE", containerData.has("IS_CUSTOMIZABLE") ? containerData.getBoolean("IS_CUSTOMIZABLE") : false);
        }
        return getOrderedContainers(containerDataModel);
    }

    /**
     * Walks the rows from getOrderedContainers and, for each container, sets containerId and
     * copies each option value whose PRIORITY_ID is 1 into params under its lower-case name, then
     * stores the generated data. Example: OPTIONS.DURATION {"a": {"PRIORITY_ID": 1, "DURATION":
     * "7"}} sets params.duration to "7". Only JSONException is caught, and it ends the whole walk.
     */
    private static void populateData(JSONArray data, JSONObject params, HttpServletRequest request) {
        JSONObject containerData = null;
        // Maps each option key read from OPTIONS to the params name the data providers receive.
        JSONObject optionMap = new JSONObject();
        try {
            optionMap.put("DURATION", "duration");
            optionMap.put("TYPE", "type");
            params.put("IS_EMBER", true);
            for (int i = 0; i < data.length(); i++) {
                JSONArray rowData = data.getJSONArray(i);
                for (int j = 0; j < rowData.length(); j++) {
                    containerData = rowData.getJSONObject(j);
                    params.put("containerId", containerData.get("CONTAINER_ID"));
                    JSONObject options = null;
                    if (containerData.has("OPTIONS")) {
                        options = containerData.getJSONObject("OPTIONS");
                        for (int k = 0; k < optionMap.names().length(); k++) {
                            String key = optionMap.names().getString(k);
                            // Each container with OPTIONS must have both DURATION and TYPE
                            // entries, otherwise a JSONException stops the walk here.
                            JSONObject option = options.getJSONObject(key);
                            JSONArray optionKeys = option.names();
                            for (int index = 0; optionKeys != null && index < optionKeys.length(); index++) {
                                JSONObject optionData = option.getJSONObject(optionKeys.getString(index));
                                if (optionData.getInt("PRIORITY_ID") == 1) {
                                    params.put(optionMap.getString(key), optionData.get(key));
                                }
                            }
                        }
                    }
                    // When getContainerData returns null, org.json removes CONTAINER_DATA instead
                    // of storing a null.
                    containerData.put("CONTAINER_DATA", getContainerData(params, request));
                }
            }
        } catch (JSONException e) {
            out.log(Level.INFO, " ", e);
        }
    }

    /**
     * Loads the container's component through a session-backed bean, runs its data provider and,
     * if data is available and a generator class is set, its generator. Returns the generated
     * model only when its responseType is JSON; in every other case, including errors, it returns
     * null.
     */
    private static JSONObject getContainerData(JSONObject params, HttpServletRequest request) {
        try {
            LayoutBean layout = null;
            JSONObject containerComponent = null;
            Class classToInvoke = null;
            JSONObject dataModel = null;
            ComponentDataProvider componentDataProvider = null;
            ComponentGenerator componentGenerator = null;
            Long conId = Long.parseLong(params.getString("containerId")); //No I18N
            // Falls back to layout tag 1 when the params name none.
            Long layoutTagId = params.has("layoutTagId") ? params.getLong("layoutTagId") : 1L; //No I18N
            LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);
            // The params are put on the layout tag and the tag on the request so that the data
            // provider can read them.
            layoutTag.setParams(params);
            request.setAttribute("layoutTag", layoutTag);
            layout = new LayoutBean(request);
            containerComponent = layout.getContainerComponent(conId);
            // An empty component means no component is set for this container or its lookup
            // failed.
            if (containerComponent.length() == 0) {
                return null;
            }
            String dataProvider = containerComponent.getString("DATA_PROVIDER_CLASS");
            if (containerComponent.has("COMPONENT_ID")) {
                // Adds the component id to params before the data provider runs, so the provider
                // can read it.
                params.put("componentId", containerComponent.getLong("COMPONENT_ID"));
            }
            // The class named in the model is loaded by name and created with its no-argument
            // constructor; it must implement ComponentDataProvider or the cast fails and null is
            // returned.
            classToInvoke = Class.forName(dataProvider);
            componentDataProvider = (ComponentDataProvider) classToInvoke.newInstance();
            dataModel = componentDataProvider.getDataModel(request, params);
            if (componentDataProvider.isDataAvailable() && containerComponent.has("GENERATOR_CLASS")) {
                String generator = null;
                try {
                    generator = containerComponent.getString("GENERATOR_CLASS");
                    classToInvoke = Class.forName(generator);
                    ADSResourceBundle rb;
                    // A "locale" in params takes precedence over the locale of the request when
                    // choosing the bundle.
                    if (params.has("locale")) {
                        rb = I18N.getInstance().getBundle(I18NUtil.getLocale(params.getString("locale")));
                    } else {
                        rb = I18N.getInstance().getBundle(request);
                    }
                    componentGenerator = (ComponentGenerator) classToInvoke.newInstance();
                    JSONObject componentModel = componentGenerator.generate(dataModel, rb);
                    // The responseType check ignores case; a generated model without it, or with
                    // another type, is discarded and null returned.
                    if (componentModel.has("responseType")
                            && componentModel.getString("responseType").equalsIgnoreCase("JSON")) {
                        return componentModel;
                    }
                } catch (Exception ex) {
                    out.log(Level.INFO, " ", ex);
                }
            }
        } catch (Exception ex) {
            out.log(Level.INFO, " ", ex);
        }
        return null;
    }
}
