/*
 * Static helpers that read and write the dashboard layout tables through the shared persistence
 * layer. They resolve which product sits behind a tab, pick a default tab, list addable products
 * and placed widgets, and create a widget container along with its tab link, customization record
 * and option rows. They also build the header JSON shown above a tab's containers, which is either
 * a domain-selection component or data supplied by a product. Most methods catch any exception,
 * log it at INFO and return an empty or partly filled JSON, null, 0 or a default, so callers have
 * to test for missing keys rather than rely on exceptions. getTabContainerDetails drives the
 * header path: it calls getSecondaryComponentDetails for each container, then getDomainDetails or
 * getHeaderDetails for each distinct product type, and getHeaderDetails keeps remote responses in
 * the HTTP session.
 */
package com.calvodex.ads.fw.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.layout.CustomizationHandler;
import com.calvodex.ads.fw.common.layout.LayoutBean;
import com.calvodex.ads.fw.common.layout.customization.WidgetsHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardHandler {

    /**
     * Logger named "ADSLogger", set once in the static block below; the catch blocks that log use
     * it at INFO level.
     */
    public static Logger logger;

    static {
        DashboardHandler.logger = Logger.getLogger("ADSLogger");
    }

    /**
     * Finds the product linked to a tab and returns its flags as JSON; the result is empty when
     * the tab has no product or the query fails, and getTabList relies on that missing PRODUCT_ID.
     */
    public static JSONObject getProductDetails(final Long tabId) {
        final JSONObject productDetails = new JSONObject();
        try {
            final Criteria c = new Criteria(Column.getColumn("ADSLayoutTabsVsProducts", "TAB_ID"), (Object) tabId,
                    0);
            final List<String> tableList = new ArrayList<String>();
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            tableList.add("ADSLayoutTabsVsProducts");
            // Every join is a left join, so a product with no ADSProductDetails row still comes
            // back and its integration flag can be read from whether that table is present.
            final boolean[] isLeftJoins = new boolean[tableList.size()];
            Arrays.fill(isLeftJoins, true);
            DataObject dO = CommonUtil.getPersistence()
                    .get(QueryConstructor.get((List) tableList, isLeftJoins, c));
            // getRow takes a single ADSProducts row, so if several products map to the tab only
            // one of them is described.
            if (!dO.isEmpty()) {
                Row r = dO.getRow("ADSProducts");
                productDetails.put("IS_ENABLED", (Boolean) r.get("IS_ENABLED"));
                productDetails.put("PRODUCT_ID", (Long) r.get("PRODUCT_ID"));
                productDetails.put("PRODUCT_NAME", (String) r.get("PRODUCT_NAME"));
                productDetails.put("DISPLAY_NAME", (String) r.get("DISPLAY_NAME"));
                productDetails.put("IS_PRIMARY_PRODUCT", (Boolean) r.get("IS_PRIMARY_PRODUCT"));
                // A product counts as integrated only when the join returned an ADSProductDetails
                // row; no column is read for this flag.
                productDetails.put("IS_PRODUCT_INTEGRATED", dO.containsTable("ADSProductDetails"));
                boolean isRemotelyHosted = false;
                if (dO.containsTable("ADSProductDetails")) {
                    Row adsProductDetailsRow = dO.getRow("ADSProductDetails");
                    // Unboxing a null IS_REMOTELY_HOSTED throws, and the catch then returns the
                    // JSON built so far without the IS_REMOTELY_HOSTED key.
                    isRemotelyHosted = (boolean) adsProductDetailsRow.get("IS_REMOTELY_HOSTED");
                }
                productDetails.put("IS_REMOTELY_HOSTED", isRemotelyHosted);
            }
        } catch (Exception e) {
            DashboardHandler.logger.log(Level.INFO, " ", e);
        }
        return productDetails;
    }

    /**
     * Same lookup as getProductDetails, but it is keyed by a quick-link container instead of a tab
     * and omits IS_REMOTELY_HOSTED; it returns empty JSON when nothing matches.
     */
    public static JSONObject getQuickLinkDetails(final Long conId) {
        final JSONObject productDetails = new JSONObject();
        try {
            final Criteria c = new Criteria(Column.getColumn("ADSQuickLinks", "CONTAINER_ID"), (Object) conId,
                    0);
            final List<String> tableList = new ArrayList<String>();
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            tableList.add("ADSQuickLinks");
            final boolean[] isLeftJoins = new boolean[tableList.size()];
            Arrays.fill(isLeftJoins, true);
            final DataObject dO = CommonUtil.getPersistence()
                    .get(QueryConstructor.get((List) tableList, isLeftJoins, c));
            if (!dO.isEmpty()) {
                Row r = dO.getRow("ADSProducts");
                productDetails.put("IS_ENABLED", (Boolean) r.get("IS_ENABLED"));
                productDetails.put("PRODUCT_ID", (Long) r.get("PRODUCT_ID"));
                productDetails.put("PRODUCT_NAME", (String) r.get("PRODUCT_NAME"));
                productDetails.put("DISPLAY_NAME", (String) r.get("DISPLAY_NAME"));
                productDetails.put("IS_PRIMARY_PRODUCT", (Boolean) r.get("IS_PRIMARY_PRODUCT"));
                productDetails.put("IS_PRODUCT_INTEGRATED", dO.containsTable("ADSProductDetails"));
            }
        } catch (Exception e) {
            DashboardHandler.logger.log(Level.INFO, " ", e);
        }
        return productDetails;
    }

    // Prefers the first tab of an enabled integrated product, otherwise the first tab of an enabled primary product.
    public static Long getIntegratedTabId() {
        try {
            final List<String> tableList = new ArrayList<String>();
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            tableList.add("ADSLayoutTabsVsProducts");
            final boolean[] isLeftJoins = new boolean[tableList.size()];
            Arrays.fill(isLeftJoins, true);
            // Loads every ADSLayoutLHS row with no filter and sorts them in memory by ascending
            // PRIORITY_ID, so "first" in both passes below means the lowest priority number.
            DataObject dO = CommonUtil.getPersistence().get("ADSLayoutLHS",
                    (Criteria) null);
            final SortColumn sColumn = new SortColumn(
                    Column.getColumn("ADSLayoutLHS", "PRIORITY_ID"), true);
            final SortColumn[] sCol = { sColumn };
            dO.sortRows("ADSLayoutLHS", sCol);
            if (!dO.isEmpty()) {
                // First pass: a tab qualifies when its enabled product has an ADSProductDetails
                // row and also exposes a LOAD_DASHBOARD_CONTAINERS API.
                for (Iterator it = dO.getRows("ADSLayoutLHS"); it.hasNext();) {
                    final Row r = (Row) it.next();
                    Criteria c = new Criteria(Column.getColumn("ADSLayoutTabsVsProducts", "TAB_ID"), r.get("TAB_ID"),
                            0);
                    c = c.and(new Criteria(Column.getColumn("ADSProducts", "IS_ENABLED"), (Object) true, 0));
                    DataObject dObj = CommonUtil.getPersistence()
                            .get(QueryConstructor.get((List) tableList, isLeftJoins, c));
                    if (dObj.containsTable("ADSProductDetails")) {
                        try {
                            // The returned id is discarded; only whether getAPIId throws matters,
                            // and a throw moves on to the next tab.
                            RestAPIUtil.getAPIId(
                                    (Long) dObj.getFirstRow("ADSLayoutTabsVsProducts").get("PRODUCT_ID"),
                                    "LOAD_DASHBOARD_CONTAINERS");
                        } catch (Exception e) {
                            continue;
                        }
                        return (Long) r.get("TAB_ID");
                    }
                }
                // Second pass, reached only when no tab passed the first: it takes the first tab
                // whose product is both enabled and primary, with no API check.
                for (Iterator it = dO.getRows("ADSLayoutLHS"); it.hasNext();) {
                    final Row r = (Row) it.next();
                    Criteria c = new Criteria(Column.getColumn("ADSLayoutTabsVsProducts", "TAB_ID"), r.get("TAB_ID"),
                            0);
                    c = c.and(new Criteria(Column.getColumn("ADSProducts", "IS_ENABLED"), (Object) true, 0));
                    c = c.and(
                            new Criteria(Column.getColumn("ADSProducts", "IS_PRIMARY_PRODUCT"), (Object) true,
                                    0));
                    final DataObject dObj = CommonUtil.getPersistence()
                            .get(QueryConstructor.get((List) tableList, isLeftJoins, c));
                    if (!dObj.isEmpty()) {
                        return (Long) r.get("TAB_ID");
                    }
                }
            }
        } catch (Exception e2) {
            DashboardHandler.logger.log(Level.INFO, " ", e2);
        }
        // Null when the layout table is empty, when neither pass finds a tab, or when any query
        // throws.
        return null;
    }

    /**
     * Two steps: find a tab mapped to the product id, then confirm with a joined query that an
     * enabled product is linked to that tab; null for an unknown product, a tab with no enabled
     * product, or a failure.
     */
    public static Long getTabId(final String productName) {
        try {
            final List<String> tableList = new ArrayList<String>();
            tableList.add("ADSProducts");
            tableList.add("ADSLayoutTabsVsProducts");
            final boolean[] isLeftJoins = new boolean[tableList.size()];
            Arrays.fill(isLeftJoins, true);
            final Criteria c = new Criteria(Column.getColumn("ADSLayoutTabsVsProducts", "PRODUCT_ID"),
                    (Object) CommonUtil.getProductId(productName), 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSLayoutTabsVsProducts", c);
            if (dO.isEmpty()) {
                return null;
            }
            // getRow takes one mapping row, so a product mapped to several tabs yields only one of
            // them.
            final Row r = dO.getRow("ADSLayoutTabsVsProducts");
            Criteria cr = new Criteria(Column.getColumn("ADSLayoutTabsVsProducts", "TAB_ID"), r.get("TAB_ID"),
                    0);
            cr = cr.and(new Criteria(Column.getColumn("ADSProducts", "IS_ENABLED"), (Object) true, 0));
            final DataObject dObj = CommonUtil.getPersistence()
                    .get(QueryConstructor.get((List) tableList, isLeftJoins, cr));
            if (dObj.isEmpty()) {
                return null;
            }
            return (Long) r.get("TAB_ID");
        } catch (Exception e) {
            DashboardHandler.logger.log(Level.INFO, " ", e);
            return null;
        }
    }

    /**
     * Builds the product choices for adding a widget, using COMPONENT_ID and COMPONENT_NAME keys.
     * A product is listed only if it exposes a GET_WIDGET_DETAILS API and is enabled.
     */
    public static JSONArray getProductsList() {
        final JSONArray productsList = new JSONArray();
        try {
            final List<String> tableList = new ArrayList<String>();
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            final DataObject dO = CommonUtil.getPersistence().get((List) tableList,
                    (Criteria) null);
            // A null criteria returns all ADSProducts rows from the fetched object.
            final Criteria cError = null;
            for (Iterator i = dO.getRows("ADSProducts", cError); i.hasNext();) {
                final Row r = (Row) i.next();
                final JSONObject productDetails = new JSONObject();
                productDetails.put("COMPONENT_ID", (Long) r.get("PRODUCT_ID"));
                productDetails.put("COMPONENT_NAME", r.get("DISPLAY_NAME"));
                try {
                    // A product without the API makes getAPIId throw, and the continue skips it
                    // without logging.
                    RestAPIUtil.getAPIId((Long) r.get("PRODUCT_ID"), "GET_WIDGET_DETAILS");
                } catch (Exception e) {
                    continue;
                }
                // Unboxing a null IS_ENABLED throws into the outer catch, which ends the loop and
                // returns the products collected so far.
                if ((boolean) r.get("IS_ENABLED")) {
                    productsList.put((Object) productDetails);
                }
            }
        } catch (Exception e2) {
            DashboardHandler.logger.log(Level.INFO, " ", e2);
        }
        return productsList;
    }

    /**
     * Returns, as strings, the point-product container ids already placed on the dashboard for one
     * product, for example 42L becomes "42".
     */
    public static ArrayList getUsedWidgetsList(final long productId) {
        final ArrayList usedWidgets = new ArrayList();
        try {
            final Criteria c = new Criteria(Column.getColumn("ADSDashboardCustomization", "POINT_PRODUCT_ID"),
                    (Object) productId, 0);
            final DataObject dO = CommonUtil.getPersistence().get("ADSDashboardCustomization", c);
            for (Iterator i = dO.getRows("ADSDashboardCustomization", c); i.hasNext();) {
                // The per-row try logs a failing row and carries on with the rest. A null id
                // becomes the string "null" through String.valueOf(Object).
                try {
                    final Row s = (Row) i.next();
                    usedWidgets.add(String.valueOf((Long) s.get("POINT_PRODUCT_CONTAINER_ID")));
                } catch (Exception exp) {
                    DashboardHandler.logger.log(Level.INFO, " ", exp);
                }
            }
        } catch (Exception e) {
            DashboardHandler.logger.log(Level.INFO, " ", e);
        }
        return usedWidgets;
    }

    /**
     * Creates a dashboard widget in three tables and then adds its option rows; on success it
     * returns sSTATUS holding a localized message. Each table is written by its own add call, so a
     * failure after the first call leaves the rows already added in place and the returned JSON
     * has no sSTATUS.
     */
    public static JSONObject addComponent(final long layoutId, final long tabId, final JSONObject data) {
        final JSONObject responseStatus = new JSONObject();
        try {
            final ADSResourceBundle rb = I18N.getInstance().getBundle();
            final JSONObject containerDetails = (JSONObject) data.get("CONTAINERDETAILS");
            final JSONObject componentDetails = (JSONObject) data.get("COMPONENTDETAILS");
            // PRODUCT_ID is always read and is required, since getLong throws when it is absent,
            // even though a PRODUCT_NAME entry then replaces it with the id looked up by name.
            Long productId = containerDetails.getLong("PRODUCT_ID");
            if (containerDetails.has("PRODUCT_NAME")) {
                productId = CommonUtil.getProductId(containerDetails.optString("PRODUCT_NAME", (String) null));
            }
            DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
            Row r = new Row("ADSLAYOUTCONTAINERS");
            r.set("LAYOUT_ID", (Object) layoutId);
            r.set("CONTAINER_NAME", (Object) componentDetails.optString("COMPONENT_DISPLAY_NAME", (String) null));
            r.set("WIDTH", (Object) containerDetails.getLong("WIDTH"));
            // HEIGHT is optional and defaults to 0, while WIDTH and IS_CUSTOMIZABLE are required.
            r.set("HEIGHT", (Object) (containerDetails.has("HEIGHT") ? containerDetails.getLong("HEIGHT") : 0L));
            r.set("IS_CUSTOMIZABLE", (Object) containerDetails.getBoolean("IS_CUSTOMIZABLE"));
            dataobject.addRow(r);
            CommonUtil.getPersistence().add(dataobject);
            // Reads CONTAINER_ID back from the same row object after add, so the id the
            // persistence layer generates for the new container must appear on that row.
            final long containerId = (long) r.get("CONTAINER_ID");
            // Places the new container after the existing ones on the tab, for example a value of
            // 4 from getMaxPriorityId gives priority 5.
            final long priority = CustomizationHandler.getMaxPriorityId("ADSTabVsContainer", "TAB_ID",
                    String.valueOf(tabId)) + 1L;
            dataobject = CommonUtil.getPersistence().constructDataObject();
            r = new Row("ADSTabVsContainer");
            r.set("TAB_ID", (Object) tabId);
            r.set("CONTAINER_ID", (Object) containerId);
            r.set("PRIORITY_ID", (Object) priority);
            dataobject.addRow(r);
            CommonUtil.getPersistence().add(dataobject);
            dataobject = CommonUtil.getPersistence().constructDataObject();
            r = new Row("ADSDashboardCustomization");
            r.set("CONTAINER_ID", (Object) containerId);
            r.set("POINT_PRODUCT_ID", (Object) productId);
            // The request's CONTAINER_ID is the point product's own container id. It is stored
            // separately from the new local containerId, which getSecondaryComponentDetails later
            // maps back.
            r.set("POINT_PRODUCT_CONTAINER_ID", (Object) containerDetails.getLong("CONTAINER_ID"));
            dataobject.addRow(r);
            CommonUtil.getPersistence().add(dataobject);
            // CONTAINEROPTIONS is required; if it is missing, get throws after all three rows have
            // been added, and no sSTATUS is returned.
            final JSONObject containerOptions = (JSONObject) data.get("CONTAINEROPTIONS");
            addContainerOptions(containerOptions, containerId);
            responseStatus.put("sSTATUS", (Object) rb.getString("ads.home.layout.dashboard.widget_added_msg"));
        } catch (Exception e) {
            DashboardHandler.logger.log(Level.INFO, " ", e);
        }
        return responseStatus;
    }

    /**
     * Writes one ADSContainerVsType row for each entry under TYPE and one ADSContainerVsDuration
     * row for each entry under DURATION. The entry keys are ignored, and each value must be an
     * object with a numeric PRIORITY_ID.
     */
    public static void addContainerOptions(final JSONObject options, final Long containerId) {
        try {
            // Both TYPE and DURATION are fetched before anything is written, so a missing DURATION
            // stops the TYPE rows from being written as well.
            final JSONObject typeDetails = (JSONObject) options.get("TYPE");
            final JSONObject durationDetails = (JSONObject) options.get("DURATION");
            if (typeDetails.length() > 0) {
                final Iterator keys = typeDetails.keys();
                while (keys.hasNext()) {
                    final String key = (String) keys.next();
                    final JSONObject typeValues = (JSONObject) typeDetails.get(key);
                    // Each row is added on its own, so a bad entry partway through leaves the
                    // earlier rows saved and skips everything after it.
                    final DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
                    final Row r = new Row("ADSContainerVsType");
                    r.set("CONTAINER_ID", (Object) containerId);
                    r.set("TYPE", (Object) typeValues.optString("TYPE", (String) null));
                    r.set("ICON_STYLE", (Object) typeValues.optString("ICON_STYLE", (String) null));
                    r.set("TOOL_TIP_TEXT", (Object) typeValues.optString("TOOL_TIP_TEXT", (String) null));
                    r.set("ONCLICK_FUNC", (Object) typeValues.optString("ONCLICK_FUNC", (String) null));
                    r.set("PRIORITY_ID", (Object) typeValues.getLong("PRIORITY_ID"));
                    dataobject.addRow(r);
                    CommonUtil.getPersistence().add(dataobject);
                }
            }
            if (durationDetails.length() > 0) {
                final Iterator keys = durationDetails.keys();
                while (keys.hasNext()) {
                    final String key = (String) keys.next();
                    final JSONObject durationValues = (JSONObject) durationDetails.get(key);
                    final DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
                    final Row r = new Row("ADSContainerVsDuration");
                    r.set("CONTAINER_ID", (Object) containerId);
                    r.set("DURATION", (Object) durationValues.optString("DURATION", (String) null));
                    r.set("TOOL_TIP_TEXT", (Object) durationValues.optString("TOOL_TIP_TEXT", (String) null));
                    r.set("ONCLICK_FUNC", (Object) durationValues.optString("ONCLICK_FUNC", (String) null));
                    r.set("PRIORITY_ID", (Object) durationValues.getLong("PRIORITY_ID"));
                    dataobject.addRow(r);
                    CommonUtil.getPersistence().add(dataobject);
                }
            }
        } catch (Exception e) {
            DashboardHandler.logger.log(Level.INFO, " ", e);
        }
    }

    /**
     * Returns the layout's tabs that should be shown. A tab is kept when no product is mapped to
     * it, or when its product has a LOAD_DASHBOARD_CONTAINERS API, is primary or integrated, and
     * is enabled.
     */
    public static JSONArray getTabList(final long layoutId) {
        final JSONArray enabledTabs = new JSONArray();
        try {
            final ADSResourceBundle rb = I18N.getInstance().getBundle();
            final LayoutBean layout = new LayoutBean();
            final JSONObject tabDetails = layout.getTabs(layoutId, rb);
            final JSONArray tabs = JSONUtil.getOrderedJSONArray(tabDetails);
            for (int i = 0; i < tabs.length(); ++i) {
                final JSONObject tab = tabs.getJSONObject(i);
                final JSONObject productDetails = getProductDetails(tab.getLong("TAB_ID"));
                try {
                    // An empty product lookup makes this getLong throw, so a tab with no product
                    // is added here. The getLong in the next try then throws as well and
                    // continues, so such a tab is added only once.
                    productDetails.getLong("PRODUCT_ID");
                } catch (Exception e) {
                    enabledTabs.put((Object) tab);
                }
                try {
                    RestAPIUtil.getAPIId(productDetails.getLong("PRODUCT_ID"), "LOAD_DASHBOARD_CONTAINERS");
                } catch (Exception e2) {
                    continue;
                }
                // getBoolean throws when IS_PRIMARY_PRODUCT was never stored, because org.json
                // drops keys put with null values. That throw reaches the outer catch, which
                // returns only the tabs gathered up to that point.
                if ((productDetails.getBoolean("IS_PRIMARY_PRODUCT")
                        || productDetails.getBoolean("IS_PRODUCT_INTEGRATED"))
                        && (productDetails.has("IS_ENABLED") && productDetails.getBoolean("IS_ENABLED"))) {
                    enabledTabs.put((Object) tab);
                }
            }
        } catch (Exception e3) {
            DashboardHandler.logger.log(Level.INFO, " ", e3);
        }
        return enabledTabs;
    }

    /**
     * Lists the container ids on a tab in the order the rows come back; this does not sort by
     * PRIORITY_ID.
     */
    public static JSONArray getContainerList(final long tabId) {
        final JSONArray list = new JSONArray();
        try {
            final Criteria c = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), (Object) tabId,
                    0);
            final DataObject dataobject = CommonUtil.getPersistence().get("ADSTabVsContainer", c);
            for (Iterator i = dataobject.getRows("ADSTabVsContainer", c); i.hasNext();) {
                final Row r = (Row) i.next();
                list.put((Long) r.get("CONTAINER_ID"));
            }
        } catch (Exception e) {
            DashboardHandler.logger.log(Level.INFO, " ", e);
        }
        return list;
    }

    /**
     * Maps a local dashboard container to its point product id and that product's own container
     * id, then adds the product's type.
     */
    public static JSONObject getSecondaryComponentDetails(final long containerId) {
        final JSONObject componentDetails = new JSONObject();
        try {
            Criteria c = new Criteria(Column.getColumn("ADSDashboardCustomization", "CONTAINER_ID"),
                    (Object) containerId, 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSDashboardCustomization", c);
            Row r = dO.getFirstRow("ADSDashboardCustomization");
            componentDetails.put("CONTAINER_ID", (Long) r.get("POINT_PRODUCT_CONTAINER_ID"));
            final Long productId = (Long) r.get("POINT_PRODUCT_ID");
            componentDetails.put("PRODUCT_ID", (Object) productId);
            c = new Criteria(Column.getColumn("ADSProductsVsTypes", "PRODUCT_ID"), (Object) productId, 0);
            dO = CommonUtil.getPersistence().get("ADSProductsVsTypes", c);
            // If the type lookup fails, the catch leaves CONTAINER_ID and PRODUCT_ID set but not
            // PRODUCT_TYPE; getTabContainerDetails checks for that with has.
            r = dO.getFirstRow("ADSProductsVsTypes");
            componentDetails.put("PRODUCT_TYPE", (Long) r.get("PRODUCT_TYPE"));
        } catch (Exception e) {
            DashboardHandler.logger.log(Level.INFO, " ", e);
        }
        return componentDetails;
    }

    /**
     * Removes each dashboard container linked to the product through
     * WidgetsHandler.removeComponent; an exception stops the removals that remain.
     */
    public static void removeSecondaryComponentDetails(final long productId) {
        try {
            final Criteria c = new Criteria(Column.getColumn("ADSDashboardCustomization", "POINT_PRODUCT_ID"),
                    (Object) productId, 0);
            final DataObject dO = CommonUtil.getPersistence().get("ADSDashboardCustomization", c);
            for (Iterator i = dO.getRows("ADSDashboardCustomization", c); i.hasNext();) {
                final Row r = (Row) i.next();
                WidgetsHandler.removeComponent((Long) r.get("CONTAINER_ID"));
            }
        } catch (Exception e) {
            DashboardHandler.logger.log(Level.INFO, " ", e);
        }
    }

    /**
     * Sets CONTAINER_NAME on the embed-widget rows that match both the tab and the container, then
     * writes the changed DataObject back in one update call.
     */
    public static void updateEmbedWidgetName(final long tabId, final long containerId, final String containerName) {
        try {
            Criteria c = new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "TAB_ID"), (Object) tabId,
                    0);
            c = c.and(new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "CONTAINER_ID"), (Object) containerId,
                    0));
            DataObject dO = CommonUtil.getPersistence().get("ADSEmbedWidgetDetails", c);
            for (Iterator i = dO.getRows("ADSEmbedWidgetDetails", c); i.hasNext();) {
                final Row r = (Row) i.next();
                r.set("CONTAINER_NAME", (Object) containerName);
                dO.updateRow(r);
            }
            CommonUtil.getPersistenceLite().update(dO);
        } catch (Exception e) {
            DashboardHandler.logger.log(Level.INFO, " ", e);
        }
    }

    /**
     * Returns 0 when the layout lookup fails or has no LAYOUT_ID, so 0 means no layout was found.
     */
    public static long getLayoutId(final long userId) {
        Long layoutId = 0L;
        try {
            final LayoutBean layout = new LayoutBean();
            final JSONObject layoutDataModel = layout.getLayout(userId, null);
            layoutId = layoutDataModel.getLong("LAYOUT_ID");
        } catch (Exception e) {
            DashboardHandler.logger.log(Level.INFO, " ", e);
        }
        return layoutId;
    }

    /**
     * Fills in PRODUCT_NAME and PRODUCT_TYPE on every container of a tab and sets a HEADER built
     * from one header per distinct product type. DATA is walked as an array of arrays of container
     * objects.
     */
    public static JSONObject getTabContainerDetails(final Long tabId, final HttpServletRequest request,
            final JSONObject layoutParams) {
        JSONObject tabContainers = new JSONObject();
        try {
            final LayoutBean layout = new LayoutBean();
            final ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            tabContainers = layout.getTabContainerDetails(tabId, rb, false, request);
            final JSONArray lhsContainersData = tabContainers.getJSONArray("DATA");
            final JSONArray headerList = new JSONArray();
            final JSONArray typeList = new JSONArray();
            boolean isHeaderAvailable = false;
            for (int i = 0; i < lhsContainersData.length(); ++i) {
                final JSONArray containers = lhsContainersData.getJSONArray(i);
                for (int j = 0; j < containers.length(); ++j) {
                    final JSONObject containerData = containers.getJSONObject(j);
                    final JSONObject componentDetails = getSecondaryComponentDetails(
                            containerData.getLong("CONTAINER_ID"));
                    final String productName = CommonUtil
                            .getProductDisplayName(componentDetails.getLong("PRODUCT_ID"));
                    final Long productType = componentDetails.has("PRODUCT_TYPE")
                            ? componentDetails.getLong("PRODUCT_TYPE")
                            : null;
                    final Long productId = componentDetails.getLong("PRODUCT_ID");
                    // A header is fetched only for a non-null type not yet in typeList. For
                    // example, types 2, 2 and 1 fetch headers for 2 and then 1, and the second 2
                    // is skipped.
                    Boolean getHeader = productType != null;
                    for (int k = 0; k < typeList.length(); ++k) {
                        if (productType == null || productType.equals(typeList.getLong(k))) {
                            getHeader = false;
                        }
                    }
                    if (getHeader) {
                        isHeaderAvailable = true;
                        typeList.put((Object) productType);
                        Boolean isAvailable = true;
                        JSONObject header = new JSONObject();
                        // Type 1 is served locally as domain selection; any other type is
                        // requested from the product itself.
                        if (productType == 1L) {
                            header = getDomainDetails(request, rb, "ads.common.text.domain");
                        } else {
                            header = getHeaderDetails(productId, productType, layoutParams, request);
                            // "service-unavailable" is the marker that getHeaderDetails sets when
                            // its remote call fails, and such headers are left out.
                            if (header.has("CONTAINER_NAME") && header.optString("CONTAINER_NAME")
                                    .equals("service-unavailable")) {
                                isAvailable = false;
                            }
                        }
                        if (isAvailable && header.length() != 0) {
                            headerList.put((Object) header);
                        }
                    }
                    containerData.put("PRODUCT_NAME", (Object) productName);
                    containerData.put("PRODUCT_TYPE", (Object) productType);
                }
            }
            // A tab with no containers still gets a domain-selection header, labelled with the
            // select-domain text.
            if (lhsContainersData.length() == 0) {
                tabContainers.put("HEADER", (Object) getDomainDetails(request, rb,
                        "ads.home.layout.header.select_domain"));
            } else if (headerList.length() == 1) {
                final JSONObject headerDetails = headerList.getJSONObject(0);
                final JSONObject data = headerDetails.getJSONObject("data");
                final String labelText = rb.getString("ads.common.text.select") + " "
                        + data.optString("label", (String) null) + " :";
                data.put("label", (Object) labelText);
                tabContainers.put("HEADER", (Object) headerList.getJSONObject(0));
            } else if (isHeaderAvailable) {
                final JSONObject lhsHeader = new JSONObject();
                lhsHeader.put("component", (Object) "domain-selection");
                lhsHeader.put("data", (Object) headerList);
                tabContainers.put("HEADER", (Object) lhsHeader);
            }
        } catch (Exception exp) {
            DashboardHandler.logger.log(Level.INFO, " ", exp);
        }
        return tabContainers;
    }

    /**
     * Fetches a product's header through its GET_HEADER_DETAILS API, sending layoutParams
     * serialized under "params". It stores the response in the session under "headerDetails" plus
     * the type, for example "headerDetails3".
     */
    public static JSONObject getHeaderDetails(final Long productId, final Long productType,
            final JSONObject layoutParams, final HttpServletRequest request) throws Exception {
        JSONObject headerDetails = new JSONObject();
        try {
            final HttpSession session = request.getSession();
            // The cached value is used only when layoutParams has isHeaderChange set to true;
            // otherwise the API is always called and the cache entry is replaced.
            if (session.getAttribute("headerDetails" + productType) != null
                    && layoutParams.optBoolean("isHeaderChange")) {
                headerDetails = (JSONObject) session.getAttribute("headerDetails" + productType);
                return headerDetails;
            }
            final RestAPI api = new RestAPI();
            final Properties params = new Properties();
            params.put("params", layoutParams.toString());
            api.execute(productId, "GET_HEADER_DETAILS", params);
            headerDetails = new JSONObject(api.getResponseText());
            session.setAttribute("headerDetails" + productType, (Object) headerDetails);
        } catch (Exception e) {
            DashboardHandler.logger.log(Level.INFO, " ", e);
            // On any failure it returns a marker object that getTabContainerDetails recognises by
            // CONTAINER_NAME, so the declared throws clause is not reached from the shown body.
            headerDetails.put("CONTAINER_NAME", (Object) "service-unavailable");
            headerDetails.put("DATA", (Object) "ads.restapi.error.service_unavailable");
        }
        return headerDetails;
    }

    /**
     * Builds a domain-selection component. It lists the allowed domains as SERVER_VALUE (domain
     * name) and CLIENT_VALUE (flat name), and tags the data with PRODUCT_TYPE 1.
     */
    public static JSONObject getDomainDetails(final HttpServletRequest request, final ADSResourceBundle rb,
            final String labelText) {
        try {
            final HttpSession session = request.getSession();
            final AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");
            final JSONArray domainsList = ADSDomainHandler.getAllowedDomainsList();
            final JSONArray domainSelectionList = new JSONArray();
            for (int i = 0; i < domainsList.length(); ++i) {
                final JSONObject domainData = domainsList.getJSONObject(i);
                final JSONObject data = new JSONObject();
                data.put("SERVER_VALUE", domainData.optString("DOMAIN_NAME", (String) null));
                data.put("CLIENT_VALUE", domainData.optString("DOMAIN_FLAT_NAME", (String) null));
                domainSelectionList.put((Object) data);
            }
            // Users signed in through ADS_AUTHENTICATION see the default domain as current;
            // everyone else sees the domain from their AuthObject.
            final String domainName = authObject.getDomainName().equals(ADSAuthenticatorUtil.ADS_AUTHENTICATION)
                    ? ADSDomainHandler.getDefaultDomainName()
                    : authObject.getDomainName();
            final JSONObject domainDetails = new JSONObject();
            domainDetails.put("domainList", (Object) domainSelectionList);
            domainDetails.put("currentDomain", (Object) domainName);
            domainDetails.put("PRODUCT_TYPE", 1L);
            domainDetails.put("label", (Object) rb.getString(labelText));
            final JSONObject lhsHeader = new JSONObject();
            lhsHeader.put("component", (Object) "domain-selection");
            lhsHeader.put("data", (Object) domainDetails);
            return lhsHeader;
        } catch (Exception e) {
            DashboardHandler.logger.log(Level.INFO, " ", e);
            return null;
        }
    }

    /**
     * Returns the product's type as a string and falls back to "1" when there is no type row or
     * the lookup fails.
     */
    public static String getProductType(final long productId) {
        String productType = String.valueOf(1L);
        try {
            final Criteria c = new Criteria(Column.getColumn("ADSProductsVsTypes", "PRODUCT_ID"),
                    (Object) productId, 0);
            final DataObject dO = CommonUtil.getPersistence().get("ADSProductsVsTypes", c);
            final Row r = dO.getFirstRow("ADSProductsVsTypes");
            productType = String.valueOf((Long) r.get("PRODUCT_TYPE"));
        } catch (Exception e) {
            DashboardHandler.logger.log(Level.INFO, " ", e);
        }
        return productType;
    }

    /**
     * Maps each tab id, as a string key, to the header component configured for it. If a tab id
     * appears twice, the later row replaces the earlier one in the result.
     */
    public static JSONObject getHeaderComponent(final HttpServletRequest request, final ADSResourceBundle rb) {
        final JSONObject result = new JSONObject();
        try {
            final DataObject dO = CommonUtil.getPersistence().get("ADSLayoutTabsVsHeaderComponent",
                    (Criteria) null);
            for (Iterator it = dO.getRows("ADSLayoutTabsVsHeaderComponent", (Criteria) null); it.hasNext();) {
                final Row row = (Row) it.next();
                final String headerComponent = (String) row.get("HEADER_COMPONENT");
                result.put(String.valueOf(row.get("TAB_ID")), getComponentData(headerComponent, request, rb));
            }
        } catch (Exception e) {
            DashboardHandler.logger.log(Level.INFO, " ", e);
        }
        return result;
    }

    /**
     * Builds header JSON by component name. "dsp-dashboard-selection" gets the domain list with a
     * "Workgroup Servers" entry first, "domain-selection" goes to getDomainDetails, and any other
     * name gets empty data.
     */
    private static JSONObject getComponentData(final String componentName, final HttpServletRequest request,
            final ADSResourceBundle rb) {
        JSONObject lhsHeader = new JSONObject();
        try {
            // A null componentName throws here, and the catch returns the empty object.
            if (componentName.equals("dsp-dashboard-selection")) {
                final HttpSession session = request.getSession();
                final AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");
                final JSONArray domainsList = ADSDomainHandler.getAllowedDomainsList();
                final JSONArray domainSelectionList = new JSONArray();
                JSONObject data = new JSONObject();
                data.put("SERVER_VALUE", "Workgroup Servers");
                data.put("CLIENT_VALUE", "Workgroup Servers");
                domainSelectionList.put((Object) data);
                for (int i = 0; i < domainsList.length(); ++i) {
                    final JSONObject domainData = domainsList.getJSONObject(i);
                    data = new JSONObject();
                    data.put("SERVER_VALUE", domainData.optString("DOMAIN_NAME", (String) null));
                    data.put("CLIENT_VALUE", domainData.optString("DOMAIN_FLAT_NAME", (String) null));
                    domainSelectionList.put((Object) data);
                }
                String domainName = authObject.getDomainName().equals(ADSAuthenticatorUtil.ADS_AUTHENTICATION)
                        ? ADSDomainHandler.getDefaultDomainName()
                        : authObject.getDomainName();
                // An empty or null current domain falls back to the "Workgroup Servers" entry,
                // which always heads the list.
                if (domainName == null || domainName.equalsIgnoreCase("")) {
                    domainName = "Workgroup Servers";
                }
                final JSONObject domainDetails = new JSONObject();
                domainDetails.put("dashboardList", (Object) domainSelectionList);
                domainDetails.put("currentDashboardView", (Object) domainName);
                domainDetails.put("label", (Object) "Showing");
                lhsHeader.put("component", (Object) "dsp-dashboard-selection");
                lhsHeader.put("data", (Object) domainDetails);
            } else if (componentName.equals("domain-selection")) {
                lhsHeader = getDomainDetails(request, rb, "ads.home.layout.header.select_domain");
            } else {
                lhsHeader.put("component", (Object) componentName);
                lhsHeader.put("data", (Object) new JSONObject());
            }
        } catch (Exception e) {
            // Only the exception's text is logged, with no stack trace.
            DashboardHandler.logger.log(Level.INFO,
                    "Exception in DashboardAction:getComponentData" + e);
        }
        return lhsHeader;
    }

    /**
     * Builds the promotion widget for a tab. DATA always carries productDetails, and the promotion
     * text and links are added only when the tab has a promotion row.
     */
    public static JSONObject getPromotionalComponent(final Long tabId, final JSONObject productDetails) {
        final JSONObject result = new JSONObject();
        try {
            final ADSResourceBundle rb = I18N.getInstance().getBundle();
            final JSONObject data = new JSONObject();
            data.put("productDetails", (Object) productDetails);
            final List tablesList = new ArrayList();
            tablesList.add("ADSLayoutTabsVsPromotion");
            tablesList.add("ADSLayoutTabsVsPromotionLinks");
            final Criteria cri = new Criteria(Column.getColumn("ADSLayoutTabsVsPromotion", "TAB_ID"),
                    (Object) tabId, 0);
            final boolean[] isLeftJoins = new boolean[tablesList.size()];
            Arrays.fill(isLeftJoins, true);
            final DataObject dataObject = CommonUtil.getPersistence()
                    .get(QueryConstructor.get(tablesList, isLeftJoins, cri));
            if (!dataObject.isEmpty()) {
                final Row row1 = dataObject.getFirstRow("ADSLayoutTabsVsPromotion");
                data.put("description", row1.get("DESCRIPTION"));
                // productDetails must contain PRODUCT_ID, and getDownloadUrl's result is used as a
                // resource-bundle key rather than as a link.
                data.put("downloadLink", (Object) rb.getString(
                        CommonUtil.getDownloadUrl(productDetails.getLong("PRODUCT_ID"))));
                data.put("screenShotIcon", row1.get("SCREENSHOT_ICON"));
                // BUY_NOW_LINK and each LINK column hold bundle keys, which are resolved through
                // rb here.
                data.put("buyNowLink", (Object) rb.getString((String) row1.get("BUY_NOW_LINK")));
                data.put("heading", row1.get("HEADING"));
                // trynow is set only when IS_ACTIVATED is present and false, because an absent key
                // defaults to true.
                if (!productDetails.optBoolean("IS_ACTIVATED", true)) {
                    data.put("trynow", true);
                }
                // Links are filtered in memory to the first promotion's id, so links from other
                // promotion rows joined for the same tab are left out.
                final Criteria linkCriteria = new Criteria(
                        Column.getColumn("ADSLayoutTabsVsPromotionLinks", "PROMOTION_ID"),
                        row1.get("PROMOTION_ID"), 0);
                Row row2;
                final Iterator iterator = dataObject.getRows("ADSLayoutTabsVsPromotionLinks", linkCriteria);
                final JSONArray linkArray = new JSONArray();
                while (iterator.hasNext()) {
                    row2 = (Row) iterator.next();
                    final JSONObject link = new JSONObject();
                    link.put("LINK", (Object) rb.getString((String) row2.get("LINK")));
                    link.put("DISPLAY_NAME", row2.get("DISPLAY_NAME"));
                    linkArray.put((Object) link);
                }
                data.put("links", (Object) linkArray);
            }
            // If anything above throws, these keys are never set and an empty object is returned.
            result.put("CONTAINER_NAME", (Object) "dashboard/dashboard-promotion");
            result.put("IS_CUSTOM", true);
            result.put("DATA", (Object) data);
        } catch (Exception e) {
            DashboardHandler.logger.log(Level.INFO, " ", e);
        }
        return result;
    }

    /**
     * Adds the tab's configured parameters to layoutParams and returns the same object it was
     * given. REQUEST rows copy the request attribute named by PARAM_VALUE, SESSION rows copy the
     * session attribute, and any other type copies PARAM_VALUE as given.
     */
    public static JSONObject getAdditionalParams(final Long tabId, final HttpServletRequest request,
            final JSONObject layoutParams) {
        try {
            // getSession() creates a session when none exists, following the servlet API.
            final HttpSession session = request.getSession();
            final Criteria cri = new Criteria(Column.getColumn("ADSLayoutTabsVsParams", "TAB_ID"),
                    (Object) tabId, 0);
            final DataObject dataObject = CommonUtil.getPersistence().get("ADSLayoutTabsVsParams", cri);
            if (!dataObject.isEmpty()) {
                final Iterator iterator = dataObject.getRows("ADSLayoutTabsVsParams");
                while (iterator.hasNext()) {
                    final Row row = (Row) iterator.next();
                    final String paramType = (String) row.get("PARAM_TYPE");
                    final String paramName = (String) row.get("PARAM_NAME");
                    final String paramValue = (String) row.get("PARAM_VALUE");
                    // A null PARAM_TYPE throws here and skips the remaining rows. An attribute
                    // that is absent puts null, which org.json treats as removing the key.
                    if (paramType.equalsIgnoreCase("REQUEST")) {
                        layoutParams.put(paramName, request.getAttribute(paramValue));
                    } else if (paramType.equalsIgnoreCase("SESSION")) {
                        layoutParams.put(paramName, session.getAttribute(paramValue));
                    } else {
                        layoutParams.put(paramName, (Object) paramValue);
                    }
                }
            }
        } catch (Exception e) {
            DashboardHandler.logger.log(Level.INFO, " ", e);
        }
        return layoutParams;
    }

    /**
     * Without layoutName, the result is just the isEmbedDashboard flag. With layoutName, it is
     * true when the fetched data holds no ADSLayoutGroup rows, which includes a name that matches
     * no layout.
     */
    static boolean isDashboardRequest(final JSONObject layoutParams) {
        boolean isDashboardRequest = false;
        if (layoutParams.has("layoutName")) {
            try {
                final String layoutName = layoutParams.optString("layoutName", (String) null);
                final ArrayList<String> tableList = new ArrayList<String>();
                tableList.add("ADSLayout");
                tableList.add("ADSLayoutGroup");
                final Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"),
                        (Object) layoutName, 0);
                final DataObject dataObject = CommonUtil.getPersistence().get((List<String>) tableList,
                        criteria);
                if (!dataObject.containsTable("ADSLayoutGroup")) {
                    isDashboardRequest = true;
                }
            } catch (DataAccessException ex) {
                DashboardHandler.logger.log(Level.INFO, ex.getMessage(), ex);
            }
        } else if (layoutParams.optBoolean("isEmbedDashboard")) {
            isDashboardRequest = true;
        }
        return isDashboardRequest;
    }
}
