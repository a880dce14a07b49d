/*
 * Handles dashboard layout customization requests. Each public method reads servlet request
 * parameters and calls TabsHandler, WidgetsHandler, WidgetOptions, CustomizationHandler or Layout
 * to read or change tabs, widget containers and layout settings. It writes its reply straight to
 * the response through CommonUtil.setResponseText or the response writer, and every method returns
 * null, so callers get results only from the response body. Most write operations first compare
 * the requested LAYOUT_ID with the value CustomizationHandler.getLoginUserLayoutId returns for it,
 * and several refuse work while CommonUtil.isDemo() is true. Exceptions are caught and logged at
 * INFO on the shared logger, usually leaving the response body empty.
 */
package com.calvodex.ads.fw.common.layout;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.layout.customization.TabsHandler;
import com.calvodex.ads.fw.common.layout.customization.WidgetOptions;
import com.calvodex.ads.fw.common.layout.customization.WidgetsHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class LayoutCustomizationAPI {

    /**
     * Shared by every method; caught exceptions and layout-mismatch notices all go here at INFO
     * level.
     */
    private static Logger out = Logger.getLogger("ADSLayoutLogger");

    /**
     * volatile so that a thread reading a non-null instance outside the lock in getInstance also
     * sees a fully constructed object.
     */
    private volatile static LayoutCustomizationAPI instance = null;

    /**
     * Double-checked locking: the outer null test avoids taking the class lock on every call, and
     * the inner test keeps two threads that both saw null from building two instances.
     */
    public static LayoutCustomizationAPI getInstance() {
        if (instance == null) {
            synchronized (LayoutCustomizationAPI.class) {
                if (instance == null) {
                    instance = new LayoutCustomizationAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Creates or updates a layout's name and description. A present LAYOUT_ID must pass the
     * ownership comparison before anything changes; when it is absent the comparison is skipped
     * and addOrUpdateLayout receives null as the id. A non-numeric LAYOUT_ID throws
     * NumberFormatException, which is logged and leaves the response empty. The success reply is
     * the literal LAYOUT_UDPATED, spelled as clients receive it.
     */
    public String addOrUpdateView(HttpServletRequest request, HttpServletResponse response) {
        try {
            String layoutId = request.getParameter("LAYOUT_ID");
            String layoutName = request.getParameter("LAYOUT_NAME");
            String layoutDesc = request.getParameter("LAYOUT_DESC");
            // The same string is parsed here and again below, so both parses yield the same id.
            if (layoutId != null && Long.parseLong(layoutId) != CustomizationHandler.getLoginUserLayoutId(Long.parseLong(layoutId))) {
                out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
                CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
                return null;
            }
            if (layoutId != null) {
                CustomizationHandler.addOrUpdateLayout(layoutName, layoutDesc, Long.parseLong(layoutId));
            } else {
                CustomizationHandler.addOrUpdateLayout(layoutName, layoutDesc, null);
            }
            CommonUtil.setResponseText(response, "LAYOUT_UDPATED");
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * Adds or updates a tab and replies with its id, as JSON {"TAB_ID": "..."} when RESPONSE_TYPE
     * is JSON in any case, or as plain text otherwise. Demo mode answers
     * OPERATION_NOT_ALLOWED_DEMO in the same two formats before any other parameter is read.
     * LAYOUT_ID is required: a missing or non-numeric value throws and is only logged.
     */
    public String addOrUpdateTab(HttpServletRequest request, HttpServletResponse response) {
        try {
            String responseType = request.getParameter("RESPONSE_TYPE");
            if (CommonUtil.isDemo()) {
                if (responseType != null && responseType.equalsIgnoreCase("JSON")) {
                    response.getWriter().write(new JSONObject().put("OPERATION_NOT_ALLOWED_DEMO", true).toString());
                    return null;
                } else {
                    CommonUtil.setResponseText(response, "OPERATION_NOT_ALLOWED_DEMO");
                    return null;
                }
            }
            String tabId = request.getParameter("TAB_ID");
            String tabName = request.getParameter("TAB_NAME");
            long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
            long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(layoutId);
            if (layoutId == loginLayoutId) {
                String isCustomTab = request.getParameter("IS_CUSTOM");
                // IS_CUSTOM defaults to true, so a new tab sent without the parameter takes the
                // addTab path rather than the template path.
                if (isCustomTab == null) {
                    isCustomTab = "true";
                }

                // A TAB_ID means update, and its own value is echoed back. Otherwise
                // Boolean.parseBoolean decides: only "true" in any case picks addTab, and every
                // other value, such as "no", loads the template named by CONF_FILE_PATH.
                if (tabId != null) {
                    TabsHandler.updateTab(layoutId, Long.parseLong(tabId), tabName);
                } else if (Boolean.parseBoolean(isCustomTab)) {
                    tabId = String.valueOf(TabsHandler.addTab(layoutId, tabName));
                } else {
                    tabId = String.valueOf(TabsHandler.addTemplateToTab(layoutId, request.getParameter("CONF_FILE_PATH"), tabName));
                }
                if (responseType != null && responseType.equalsIgnoreCase("JSON")) {
                    // tabId is a String on every path, so the JSON value is quoted, e.g.
                    // {"TAB_ID":"42"}.
                    response.getWriter().write(new JSONObject().put("TAB_ID", tabId).toString());
                    return null;
                } else {
                    CommonUtil.setResponseText(response, tabId);
                    return null;
                }

            } else {
                // A mismatch always answers in plain text, even when RESPONSE_TYPE asked for JSON.
                out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
                CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
            }
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * Replies with the JSON array TabsHandler.getAllDashboards builds for the request's resource
     * bundle; no layout or demo check is made.
     */
    public String getAvailableTabs(HttpServletRequest request, HttpServletResponse response) {

        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            JSONArray dashboards = TabsHandler.getAllDashboards(rb);
            CommonUtil.setResponseText(response, dashboards.toString());
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * Adds a tab after the ownership check and replies with the array getLayoutTabsDetails returns
     * when given the new tab's id. Unlike addOrUpdateTab, there is no demo-mode guard.
     * Long.valueOf throws on a missing or non-numeric LAYOUT_ID, which ends in the catch with no
     * reply.
     */
    public String addTab(HttpServletRequest request, HttpServletResponse response) {
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            String tabName = request.getParameter("TAB_NAME");
            Long layoutId = Long.valueOf(request.getParameter("LAYOUT_ID"));
            // layoutId is a Long, so equals compares by value against the boxed result of the
            // lookup.
            if (!layoutId.equals(CustomizationHandler.getLoginUserLayoutId(layoutId))) {
                out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
                CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
                return null;
            }
            long tabId = TabsHandler.addTab(layoutId, tabName);
            JSONArray tabDetails = TabsHandler.getLayoutTabsDetails(layoutId, tabId, rb);

            CommonUtil.setResponseText(response, tabDetails.toString());
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * Renames a tab. Success replies with JSON {"sStatus":"Updated successfully"} and demo mode
     * replies with JSON carrying OPERATION_NOT_ALLOWED_DEMO, but a layout mismatch replies with
     * plain HACKING_ATTEMPT, so clients must handle both formats. TAB_ID is parsed before the
     * check, so a bad TAB_ID also ends with no reply.
     */
    public String updateTab(HttpServletRequest request, HttpServletResponse response) {
        JSONObject result = new JSONObject();
        try {
            if (CommonUtil.isDemo()) {
                CommonUtil.setResponseText(response, new JSONObject().put("OPERATION_NOT_ALLOWED_DEMO", true).toString());
                return null;
            }
            long tabId = Long.valueOf(request.getParameter("TAB_ID"));
            Long layoutId = Long.valueOf(request.getParameter("LAYOUT_ID"));
            if (layoutId.equals(CustomizationHandler.getLoginUserLayoutId(layoutId))) {
                String tabName = request.getParameter("TAB_NAME");
                TabsHandler.updateTab(layoutId, tabId, tabName);
                result.put("sStatus", "Updated successfully");
                CommonUtil.setResponseText(response, result.toString());
            } else {
                out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
                CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
            }
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * Renames a container on the caller's layout and replies CONTAINER_RENAMED. CONTAINER_ID is
     * parsed only after the ownership check, so a bad container id is logged with an empty reply
     * even though the check passed.
     */
    public String changeContainerName(HttpServletRequest request, HttpServletResponse response) {
        try {
            String conId = request.getParameter("CONTAINER_ID");
            String conName = request.getParameter("CONTAINER_NAME");
            long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
            long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(layoutId);
            if (layoutId != loginLayoutId) {
                out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
                CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
                return null;
            }
            WidgetsHandler.editContainerName(layoutId, Long.parseLong(conId), conName);
            CommonUtil.setResponseText(response, "CONTAINER_RENAMED");
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * Replies with a container's display name, reading two of its details in two separate
     * getContainerDetails calls. When IS_TRANSLATION_NEEDED parses as true, the stored name is
     * used as a key into the request's resource bundle; otherwise it is sent as stored.
     * Boolean.parseBoolean yields false for null, so a container without that value is sent
     * untranslated. No layout check is made.
     */
    public String getWidgetName(HttpServletRequest request, HttpServletResponse response) {
        try {
            ADSResourceBundle i18n = I18N.getInstance().getBundle(request);
            String conId = request.getParameter("CONTAINER_ID");
            String conName = WidgetsHandler.getContainerDetails(Long.parseLong(conId), "CONTAINER_NAME");
            boolean isTranslationNeeded = Boolean.parseBoolean(WidgetsHandler.getContainerDetails(Long.parseLong(conId), "IS_TRANSLATION_NEEDED"));
            conName = (isTranslationNeeded) ? i18n.getString(conName) : conName;
            CommonUtil.setResponseText(response, conName);
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * Same lookup as getWidgetName, applied to a tab: TAB_NAME is sent as stored, or looked up in
     * the bundle when IS_TRANSLATION_NEEDED is "true" in any case.
     */
    public String getTabName(HttpServletRequest request, HttpServletResponse response) {
        try {
            ADSResourceBundle i18n = I18N.getInstance().getBundle(request);
            String tabId = request.getParameter("TAB_ID");
            String tabName = TabsHandler.getTabDetails(Long.parseLong(tabId), "TAB_NAME");
            boolean isTranslationNeeded = Boolean.parseBoolean(TabsHandler.getTabDetails(Long.parseLong(tabId), "IS_TRANSLATION_NEEDED"));
            if (isTranslationNeeded) {
                CommonUtil.setResponseText(response, i18n.getString(tabName));
            } else {
                CommonUtil.setResponseText(response, tabName);
            }
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * Always replies with an empty JSON array, "[]"; the request is not read.
     */
    public String getComponentsList(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONArray componentsList = new JSONArray();
            CommonUtil.setResponseText(response, componentsList.toString());
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * Deletes a tab after the demo and ownership checks, then replies with the layout's tab
     * details. Here getLayoutTabsDetails gets null as its tab id, where addTab passes the new id.
     */
    public String removeTab(HttpServletRequest request, HttpServletResponse response) {
        try {

            if (CommonUtil.isDemo()) {
                CommonUtil.setResponseText(response, new JSONObject().put("OPERATION_NOT_ALLOWED_DEMO", true).toString());
                return null;
            }
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            long tabId = Long.parseLong(request.getParameter("TAB_ID"));
            long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
            long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(layoutId);
            if (layoutId == loginLayoutId) {
                TabsHandler.removeTab(layoutId, tabId);
                JSONArray tabDetails = TabsHandler.getLayoutTabsDetails(layoutId, null, rb);
                CommonUtil.setResponseText(response, tabDetails.toString());
            } else {
                out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
                CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
            }
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * Adds a widget component to the left-hand or right-hand area, or updates an existing
     * container's durations. It then renames the container and replies with JSON holding
     * CONTAINER_ID and, for adds, PLACEHOLDER LHS or RHS. isUpdate must be present, and
     * PLACEHOLDER must be present when isUpdate is not "true"; a missing one throws
     * NullPointerException into the generic catch with no reply.
     */
    public String addOrUpdateComponent(HttpServletRequest request, HttpServletResponse response) {
        try {
            String layoutId = request.getParameter("LAYOUT_ID");
            String conName = request.getParameter("CONTAINER_NAME");
            String tabId = request.getParameter("TAB_ID");
            String comId = request.getParameter("COMPONENT_ID");
            String conSize = request.getParameter("CONTAINER_SIZE");
            String pHolder = request.getParameter("PLACEHOLDER");
            String validDurations = request.getParameter("DURATIONS");
            String invalidDurations = request.getParameter("DURATIONS_INVALID");
            String isUpdate = request.getParameter("isUpdate");
            String[] compDurationsValid = null;
            String[] compDurationsInvalid = null;
            JSONObject durations = new JSONObject();
            // The ownership check runs before any duration parsing, so a mismatch writes only
            // HACKING_ATTEMPT.
            long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(Long.parseLong(layoutId));
            if (Long.parseLong(layoutId) != loginLayoutId) {
                out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
                CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
                return null;
            }
            // Each list is split on commas with no trimming: DURATIONS "7,30" becomes ["7","30"]
            // under VALID. An absent parameter leaves its key out of the durations object.
            if (validDurations != null) {
                compDurationsValid = validDurations.split(",");
                durations.put("VALID", compDurationsValid);
            }
            if (invalidDurations != null) {
                compDurationsInvalid = invalidDurations.split(",");
                durations.put("INVALID", compDurationsInvalid);
            }
            long cId = -1;
            JSONObject result = new JSONObject();
            // On the update path cId comes from CONTAINER_ID and only WidgetOptions.setDurations
            // receives the parsed durations; no PLACEHOLDER goes into the reply.
            if (isUpdate.equalsIgnoreCase("true")) {
                cId = Long.parseLong(request.getParameter("CONTAINER_ID"));
                WidgetOptions.setDurations(durations);
            } else if (pHolder.equals("1")) {
                cId = WidgetsHandler.addComponent(loginLayoutId, Long.parseLong(tabId), Long.parseLong(comId), Long.parseLong(conSize), durations);
                result.put("PLACEHOLDER", "LHS");
            } else {
                cId = WidgetsHandler.addComponentToRHS(Long.parseLong(layoutId), Long.parseLong(comId), Long.parseLong(conSize));
                result.put("PLACEHOLDER", "RHS");
            }
            result.put("CONTAINER_ID", cId);

            // Every path ends by renaming the container to CONTAINER_NAME, updates included.
            WidgetsHandler.editContainerName(Long.parseLong(layoutId), cId, conName);
            CommonUtil.setResponseText(response, result.toString());
        } catch (BaseStatusCode e) {
            try {
                if (e.getOrgStatusCode() == 10000) {
                    CommonUtil.setResponseText(response, "WIDGET_LIMIT_EXCEEDED");
                }
            } catch (Exception io) {
                out.log(Level.INFO, "", io);
            }
            out.log(Level.INFO, "", e);
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * Updates a container's position, size, colour, graph type and module from request parameters,
     * then renames it and replies {"CONTAINER_ID": id}. Values are copied as raw strings. In
     * org.json, put with a null value removes the key, so absent parameters are left out of the
     * map passed to updateComponent.
     */
    public String updateWidget(HttpServletRequest request, HttpServletResponse response) {
        try {
            String layoutId = request.getParameter("LAYOUT_ID");
            long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(Long.parseLong(layoutId));
            if (Long.parseLong(layoutId) != loginLayoutId) {
                out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
                CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
                return null;
            }

            JSONObject updateWidgetParams = new JSONObject();
            updateWidgetParams.put("LAYOUT_ID", layoutId);
            updateWidgetParams.put("TAB_ID", request.getParameter("TAB_ID"));
            updateWidgetParams.put("CONTAINER_NAME", request.getParameter("CONTAINER_NAME"));
            updateWidgetParams.put("X_COORDINATE", request.getParameter("X_COORDINATE"));
            updateWidgetParams.put("Y_COORDINATE", request.getParameter("Y_COORDINATE"));
            updateWidgetParams.put("COMPONENT_ID", request.getParameter("COMPONENT_ID"));
            updateWidgetParams.put("HEIGHT", request.getParameter("HEIGHT"));
            updateWidgetParams.put("WIDTH", request.getParameter("WIDTH"));
            updateWidgetParams.put("COLOR", request.getParameter("COLOR"));
            updateWidgetParams.put("GRAPH_TYPE", request.getParameter("GRAPH_TYPE"));
            updateWidgetParams.put("PLACEHOLDER", request.getParameter("PLACEHOLDER"));
            updateWidgetParams.put("MODULE_ID", request.getParameter("MODULE_ID"));
            updateWidgetParams.put("WIDGET_TYPE", request.getParameter("WIDGET_TYPE"));

            // MODULE_NAME, when given, replaces MODULE_ID with the id WidgetOptions.getModuleId
            // resolves for it.
            String moduleName = request.getParameter("MODULE_NAME");
            if (moduleName != null) {
                updateWidgetParams.put("MODULE_ID", WidgetOptions.getModuleId(moduleName));
            }

            // CONTAINER_ID is required; the boxed Long goes into the map and is reused for the
            // reply and the rename.
            Long containerId = Long.parseLong(request.getParameter("CONTAINER_ID"));
            updateWidgetParams.put("CONTAINER_ID", containerId);

            WidgetsHandler.updateComponent(updateWidgetParams, null);

            JSONObject result = new JSONObject();
            result.put("CONTAINER_ID", containerId);
            WidgetsHandler.editContainerName(Long.parseLong(layoutId), containerId, request.getParameter("CONTAINER_NAME"));
            CommonUtil.setResponseText(response, result.toString());
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }

        return null;
    }

    /**
     * Creates a container from the same parameters as updateWidget, minus WIDGET_TYPE and
     * CONTAINER_ID, and replies {"CONTAINER_ID": id} with the id WidgetsHandler.addContainer
     * returns. No rename follows the add, and there is no demo-mode guard.
     */
    public String addContainer(HttpServletRequest request, HttpServletResponse response) {
        try {
            String layoutId = request.getParameter("LAYOUT_ID");
            long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(Long.parseLong(layoutId));
            if (Long.parseLong(layoutId) != loginLayoutId) {
                out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
                CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
                return null;
            }

            JSONObject addWidgetParams = new JSONObject();
            addWidgetParams.put("LAYOUT_ID", layoutId);
            addWidgetParams.put("TAB_ID", request.getParameter("TAB_ID"));
            addWidgetParams.put("CONTAINER_NAME", request.getParameter("CONTAINER_NAME"));
            addWidgetParams.put("X_COORDINATE", request.getParameter("X_COORDINATE"));
            addWidgetParams.put("Y_COORDINATE", request.getParameter("Y_COORDINATE"));
            addWidgetParams.put("COMPONENT_ID", request.getParameter("COMPONENT_ID"));
            addWidgetParams.put("HEIGHT", request.getParameter("HEIGHT"));
            addWidgetParams.put("WIDTH", request.getParameter("WIDTH"));
            addWidgetParams.put("COLOR", request.getParameter("COLOR"));
            addWidgetParams.put("GRAPH_TYPE", request.getParameter("GRAPH_TYPE"));
            addWidgetParams.put("PLACEHOLDER", request.getParameter("PLACEHOLDER"));
            addWidgetParams.put("MODULE_ID", request.getParameter("MODULE_ID"));

            String moduleName = request.getParameter("MODULE_NAME");
            if (moduleName != null) {
                addWidgetParams.put("MODULE_ID", WidgetOptions.getModuleId(moduleName));
            }

            Long containerId = WidgetsHandler.addContainer(addWidgetParams);

            JSONObject result = new JSONObject();
            result.put("CONTAINER_ID", containerId);
            CommonUtil.setResponseText(response, result.toString());
        } catch (BaseStatusCode e) {
            try {
                CommonUtil.setResponseText(response, new JSONObject().put("STATUS_CODE", e.getOrgStatusCode()).put("STATUS_MSG", e.getDisplayText()).toString());
            } catch (Exception io) {
                out.log(Level.INFO, "", io);
            }
            out.log(Level.INFO, "", e);
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * Removes a container after the demo and ownership checks and echoes CONTAINER_ID as plain
     * text. With TAB_ID the call gets the tab and false; without it, null and true, so the last
     * argument follows whether a tab was given.
     */
    public String removeComponent(HttpServletRequest request, HttpServletResponse response) {
        try {
            if (CommonUtil.isDemo()) {
                CommonUtil.setResponseText(response, "OPERATION_NOT_ALLOWED_DEMO");
                return null;
            }
            String layoutId = request.getParameter("LAYOUT_ID");
            String tabId = request.getParameter("TAB_ID");
            String containerId = request.getParameter("CONTAINER_ID");
            long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(Long.parseLong(layoutId));
            if (Long.parseLong(layoutId) == loginLayoutId) {
                if (tabId != null) {
                    WidgetsHandler.removeComponent(Long.parseLong(layoutId), Long.parseLong(tabId), Long.parseLong(containerId), false);
                } else {
                    WidgetsHandler.removeComponent(Long.parseLong(layoutId), null, Long.parseLong(containerId), true);
                }
                CommonUtil.setResponseText(response, containerId);
            } else {
                out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
                CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
            }
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * Saves the tab order sent as a JSON array in the order parameter. The array is parsed before
     * LAYOUT_ID is read, so malformed JSON or a missing parameter throws and is logged before the
     * ownership check runs.
     */
    public String setTabsOrder(HttpServletRequest request, HttpServletResponse response) {
        try {
            if (CommonUtil.isDemo()) {
                CommonUtil.setResponseText(response, "OPERATION_NOT_ALLOWED_DEMO");
                return null;
            }
            JSONArray tabDetails = new JSONArray(request.getParameter("order"));
            long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
            long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(layoutId);
            if (layoutId == loginLayoutId) {
                TabsHandler.setTabsPriority(layoutId, tabDetails);
                CommonUtil.setResponseText(response, "TABS_ORDER_UPDATED");
            } else {
                out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
                CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
            }
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * Saves container order and sizes for one tab. IS_LHS goes through Boolean.parseBoolean, so a
     * missing value counts as false. As in setTabsOrder, the order array is parsed first.
     */
    public String setComponentsOrder(HttpServletRequest request, HttpServletResponse response) {
        try {
            if (CommonUtil.isDemo()) {
                CommonUtil.setResponseText(response, "OPERATION_NOT_ALLOWED_DEMO");
                return null;
            }
            JSONArray containerDetails = new JSONArray(request.getParameter("order"));
            long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
            long tabId = Long.parseLong(request.getParameter("TAB_ID"));
            boolean isLHS = Boolean.parseBoolean(request.getParameter("IS_LHS"));
            long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(layoutId);
            if (layoutId == loginLayoutId) {
                WidgetsHandler.setContainersSizeAndOrder(layoutId, tabId, containerDetails, isLHS);
                CommonUtil.setResponseText(response, "CONTAINERS_ORDER_UPDATED");
            } else {
                out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
                CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
            }
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * With TAB_ID, replies "true" or "false" from isEmptyTab for that tab alone; without it,
     * replies the JSON object getEmptyTabs builds for the layout. LAYOUT_ID is parsed in both
     * cases, so it must be numeric even when only a tab is asked about.
     */
    public String getEmptyTabs(HttpServletRequest request, HttpServletResponse response) {
        try {
            long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
            if (request.getParameter("TAB_ID") != null) {
                long tabId = Long.parseLong(request.getParameter("TAB_ID"));
                boolean isEmpty = TabsHandler.isEmptyTab(tabId);
                CommonUtil.setResponseText(response, String.valueOf(isEmpty));
            } else {
                JSONObject tabs = TabsHandler.getEmptyTabs(layoutId);
                CommonUtil.setResponseText(response, tabs.toString());
            }
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * Builds {"LEFT":{...},"RIGHT":{...},"COMMON":{...}}, each map keyed by module id and holding
     * that module's unused sub-modules for the layout. The LEFT, RIGHT and COMMON values come from
     * passing 1L, 2L and 3L respectively. Every module key must parse as a long, or the whole
     * reply is lost to the catch.
     */
    public String getWidgets(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject modules = WidgetOptions.getModules();
            Iterator itr = modules.keys();
            JSONObject subModulesLeft = new JSONObject();
            JSONObject subModulesRight = new JSONObject();
            JSONObject subModulesCommon = new JSONObject();
            JSONObject unusedModules = new JSONObject();
            Long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));

            while (itr.hasNext()) {
                String mid = (String) itr.next();
                subModulesLeft.put(mid, WidgetOptions.getUnusedSubModules(Long.parseLong(mid), layoutId, 1L));
                subModulesRight.put(mid, WidgetOptions.getUnusedSubModules(Long.parseLong(mid), layoutId, 2L));
                subModulesCommon.put(mid, WidgetOptions.getUnusedSubModules(Long.parseLong(mid), layoutId, 3L));
            }
            unusedModules.put("LEFT", subModulesLeft);
            unusedModules.put("RIGHT", subModulesRight);
            unusedModules.put("COMMON", subModulesCommon);
            CommonUtil.setResponseText(response, unusedModules.toString());

        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * Builds an object keyed by sub-module name, each entry mapping module id to that module's
     * unused components for the tab, and adds the customizable modules under MODULES. For modules
     * with ids 4 and 9 and one requested sub-module S, the reply is
     * {"S":{"4":...,"9":...},"MODULES":[...]}.
     */
    public String getAvailableWidgets(HttpServletRequest request, HttpServletResponse response) {
        try {
            Long tabId = Long.parseLong(request.getParameter("TAB_ID"));
            JSONArray requiredSubModules = new JSONArray(request.getParameter("SUB_MODULES"));
            JSONArray modules = WidgetOptions.getCustomizableModule();
            JSONObject unusedComponents = new JSONObject();
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            for (int i = 0; i < modules.length(); i++) {
                JSONObject module = modules.getJSONObject(i);
                // The cast requires MODULE_ID to be stored as a Long; any other numeric type
                // throws ClassCastException and the reply is lost.
                Long moduleId = (Long) module.get("MODULE_ID");
                for (int j = 0; j < requiredSubModules.length(); j++) {
                    LayoutSubModules layoutSubModule = LayoutSubModules.getModule(requiredSubModules.optString(j, null));
                    // The per-sub-module object is fetched and put back on each pass, so results
                    // for every module accumulate under the same name instead of replacing each
                    // other.
                    JSONObject temp = unusedComponents.optJSONObject(layoutSubModule.name());
                    if (temp == null) {
                        temp = new JSONObject();
                    }
                    temp.put(moduleId.toString(), WidgetOptions.getUnusedComponents(moduleId, tabId, layoutSubModule, rb));
                    unusedComponents.put(layoutSubModule.name(), temp);
                }
            }
            unusedComponents.put("MODULES", modules);
            CommonUtil.setResponseText(response, unusedComponents.toString());
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * Replies with the details WidgetEditHandler.getEditWidgetDetails builds for CONTAINER_ID
     * using the request's bundle.
     */
    public String getWidgetOptions(HttpServletRequest request, HttpServletResponse response) {
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            CommonUtil.setResponseText(response, WidgetEditHandler.getEditWidgetDetails(Long.parseLong(request.getParameter("CONTAINER_ID")), rb).toString());
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }

        return null;
    }

    /**
     * Sets the layout's refresh interval after the demo and ownership checks; REFRESH_INTERVAL
     * must parse as a long, and its range is not checked here.
     */
    public String updateRefreshInterval(HttpServletRequest request, HttpServletResponse response) {
        try {
            if (CommonUtil.isDemo()) {
                CommonUtil.setResponseText(response, "OPERATION_NOT_ALLOWED_DEMO");
                return null;
            }
            long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
            long refreshInterval = Long.parseLong(request.getParameter("REFRESH_INTERVAL"));
            long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(layoutId);
            if (layoutId == loginLayoutId) {
                Layout.updateLayoutRefreshInterval(layoutId, refreshInterval);
                CommonUtil.setResponseText(response, "REFRESH_INTERVAL_UPDATED");
            } else {
                out.log(Level.INFO, "Hacking attempt - Dashboard Layout");
                CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return null;
    }

    /**
     * Always replies with an empty JSON object, "{}"; the request is not read.
     */
    public String getQuickLinksList(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject ret = new JSONObject();
            CommonUtil.setResponseText(response, ret.toString());
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }

        return null;
    }

    /**
     * Reads a JSON object from the params parameter. It sets sSTATUS to a localized updated or
     * added message when IS_UPDATE or IS_ADD is true, with IS_UPDATE checked first, and omits
     * sSTATUS when neither flag is true. It then adds RHSDATA from
     * LayoutBean.getRHSContainerDetails for LAYOUT_ID. USER_ID, LAYOUT_ID and QUICK_LINK_IDS are
     * read with getters that throw when missing, so an incomplete params object yields the eSTATUS
     * message instead. Getting the bundle and the final write sit outside the try, so their
     * failures propagate through the throws clause.
     */
    public String addOrUpdateQuickLinksComponent(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject ret = new JSONObject();
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        try {
            JSONObject params = new JSONObject(request.getParameter("params"));

            Long userId = params.getLong("USER_ID");
            Long layoutId = params.getLong("LAYOUT_ID");
            String widgetName = params.optString("WIDGET_NAME", null);
            JSONArray qkLks = params.getJSONArray("QUICK_LINK_IDS");
            if (params.optBoolean("IS_UPDATE")) {

                ret.put("sSTATUS", rb.getString("admp.home.layout.dashboard.successfully_updated_widget"));
            } else if (params.optBoolean("IS_ADD")) {
                ret.put("sSTATUS", rb.getString("admp.home.layout.dashboard.successfully_added_widget"));
            }
            LayoutBean layout = new LayoutBean();
            ret.put("RHSDATA", layout.getRHSContainerDetails(layoutId, rb));
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
            // Keys put before the failure stay in ret, so a failure inside getRHSContainerDetails
            // sends sSTATUS and eSTATUS together.
            ret.put("eSTATUS", rb.getString("admp.home.layout.dashboard.error_adding_widget"));
        }
        // Written after the try, so a JSON reply is sent whether the work succeeded or failed.
        CommonUtil.setResponseText(response, ret.toString());
        return null;
    }

    /**
     * Copies the source user's layout to the destination user, then replies {"LAYOUT_ID": new id,
     * "DEFAULT_TAB_ID": id} using the copy's default tab. A null default tab id is dropped from
     * the reply by org.json's put.
     */
    public String copyLayout(HttpServletRequest request, HttpServletResponse response) {
        try {
            long srcUserId = Long.parseLong(request.getParameter("SRC_USER_ID"));
            long dstnUserId = Long.parseLong(request.getParameter("DSTN_USER_ID"));
            long newLayoutId = CustomizationHandler.copyLayout(srcUserId, dstnUserId);
            Long defaultTabId = TabsHandler.getDefaultTabId(newLayoutId);
            JSONObject newLayoutDetails = new JSONObject();
            newLayoutDetails.put("LAYOUT_ID", newLayoutId);
            newLayoutDetails.put("DEFAULT_TAB_ID", defaultTabId);
            CommonUtil.setResponseText(response, newLayoutDetails.toString());
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return null;
    }
}
