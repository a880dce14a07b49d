/*
 * Reads and writes the dashboard's persistence tables. It maps tabs and containers to products,
 * picks which products and tabs the dashboard shows, creates and renames widget containers, and
 * builds the header JSON for a tab's containers. Every method is static and the only shared state
 * is the logger. Most methods catch their own exceptions, log them at INFO and return an empty
 * object, null or a default, so callers get an empty result rather than an exception. For headers,
 * getTabContainerDetails calls getSecondaryComponentDetails for each container, then calls
 * getDomainDetails or getHeaderDetails once per product type; the latter caches remote responses
 * in the HTTP session.
 */
package com.calvodex.ads.server.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.layout.CustomizationHandler;
import com.calvodex.ads.fw.layout.LayoutBean;
import com.calvodex.ads.fw.layout.customization.WidgetsHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.server.authentication.ADSADAuthenticator;
import com.calvodex.ads.server.authentication.AuthObject;
import com.calvodex.ads.server.domain.DomainHandler;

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
     * Shared by every method to log caught exceptions at INFO level with a blank message, so
     * failures show up only in the log and never reach the caller.
     */
    public static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * This method is used to get the product details
     *
     * @param tabId
     * @return product details
     */
    public static JSONObject getProductDetails(Long tabId) {
        JSONObject productDetails = new JSONObject();
        try {
            // Selects by dashboard tab. The three tables are fetched as one joined query, so the
            // DataObject can hold rows from each.
            Criteria c = new Criteria(Column.getColumn("ADSProductDashboards", "TAB_ID"), tabId, QueryConstants.EQUAL);
            List<String> tableList = new ArrayList<>();
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            tableList.add("ADSProductDashboards");
            // Every join is a left join, so a product with no ADSProductDetails row is still
            // returned. containsTable below then reports whether a details row joined, and that
            // becomes IS_PRODUCT_INTEGRATED.
            boolean isLeftJoins[] = new boolean[tableList.size()];
            Arrays.fill(isLeftJoins, true);
            DataObject dO = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));
            // When no dashboard row matches the tab, the result stays an empty JSON object.
            // getTabList relies on the missing PRODUCT_ID to tell such tabs apart.
            if (!dO.isEmpty()) {
                // Only one ADSProducts row is read, and the same DataObject decides
                // IS_PRODUCT_INTEGRATED.
                Row r = dO.getRow("ADSProducts");
                productDetails.put("IS_ENABLED", (Boolean) r.get("IS_ENABLED"));
                productDetails.put("PRODUCT_ID", (Long) r.get("PRODUCT_ID"));
                productDetails.put("PRODUCT_NAME", (String) r.get("PRODUCT_NAME"));
                productDetails.put("DISPLAY_NAME", (String) r.get("DISPLAY_NAME"));
                productDetails.put("IS_PRIMARY_PRODUCT", (Boolean) r.get("IS_PRIMARY_PRODUCT"));
                productDetails.put("IS_PRODUCT_INTEGRATED", dO.containsTable("ADSProductDetails"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return productDetails;
    }

    /**
     * This method is used to get the product details of a quick link container
     *
     * @param conId
     * @return product details
     */
    public static JSONObject getQuickLinkDetails(Long conId) {
        JSONObject productDetails = new JSONObject();
        try {
            // Same lookup as getProductDetails, but keyed by a quick-link container instead of a
            // dashboard tab.
            Criteria c = new Criteria(Column.getColumn("ADSQuickLinks", "CONTAINER_ID"), conId, QueryConstants.EQUAL);
            List<String> tableList = new ArrayList<>();
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            tableList.add("ADSQuickLinks");
            boolean isLeftJoins[] = new boolean[tableList.size()];
            Arrays.fill(isLeftJoins, true);
            DataObject dO = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));
            // An empty query result leaves the returned object empty, as in getProductDetails.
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
            logger.log(Level.INFO, " ", e);
        }
        return productDetails;
    }

    /**
     * This method is used to get the tab id of a enabled product
     *
     * @return tab id
     */
    public static Long getIntegratedTabId() {
        try {
            // The join list and all-true left-join flags are built once and reused by every
            // per-row query in both passes below.
            List<String> tableList = new ArrayList<>();
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            tableList.add("ADSProductDashboards");
            boolean isLeftJoins[] = new boolean[tableList.size()];
            Arrays.fill(isLeftJoins, true);
            // A null criteria loads every dashboard row. Both passes walk these rows in the order
            // the persistence layer returns them.
            DataObject dO = CommonUtil.getPersistence().get("ADSProductDashboards", (Criteria) null);
            // The first pass returns the first tab whose product is enabled, has a joined details
            // row, and passes the LOAD_DASHBOARD_CONTAINERS lookup.
            if (!dO.isEmpty()) {
                Iterator it = dO.getRows("ADSProductDashboards");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    Criteria c = new Criteria(Column.getColumn("ADSProductDashboards", "TAB_ID"), r.get("TAB_ID"), QueryConstants.EQUAL);
                    // Adding IS_ENABLED means a tab with a disabled product gives an empty result,
                    // so containsTable is false for it.
                    c = c.and(new Criteria(Column.getColumn("ADSProducts", "IS_ENABLED"), true, QueryConstants.EQUAL));
                    DataObject dObj = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));
                    if (dObj.containsTable("ADSProductDetails")) {
                        try {
                            // The returned id is discarded. The call is used only as a check: if
                            // it throws, this tab is skipped and the loop moves on.
                            RestAPIUtil.getAPIId((Long) r.get("PRODUCT_ID"), "LOAD_DASHBOARD_CONTAINERS");
                        } catch (Exception e) {
                            continue;
                        }
                        return (Long) r.get("TAB_ID");
                    }
                }
                // The second pass runs only when no tab met the first-pass rules. It falls back to
                // the first tab whose product is both enabled and primary, with no details or API
                // check.
                it = dO.getRows("ADSProductDashboards");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    Criteria c = new Criteria(Column.getColumn("ADSProductDashboards", "TAB_ID"), r.get("TAB_ID"), QueryConstants.EQUAL);
                    c = c.and(new Criteria(Column.getColumn("ADSProducts", "IS_ENABLED"), true, QueryConstants.EQUAL));
                    c = c.and(new Criteria(Column.getColumn("ADSProducts", "IS_PRIMARY_PRODUCT"), true, QueryConstants.EQUAL));
                    DataObject dObj = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));
                    if (!dObj.isEmpty()) {
                        return (Long) r.get("TAB_ID");
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        // Reached when no tab qualifies in either pass, when the table is empty, or after a logged
        // exception.
        return null;
    }

    /**
     * This method is used to get the tab id for the given product
     *
     * @param productName
     * @return tab id
     */
    public static Long getTabId(String productName) {
        try {
            List<String> tableList = new ArrayList<>();
            tableList.add("ADSProducts");
            tableList.add("ADSProductDashboards");
            boolean isLeftJoins[] = new boolean[tableList.size()];
            Arrays.fill(isLeftJoins, true);
            // The product name is turned into an id first. The dashboard query that follows uses
            // only ADSProductDashboards, and the joined list is used later for the enabled check.
            Criteria c = new Criteria(Column.getColumn("ADSProductDashboards", "PRODUCT_ID"), CommonUtil.getProductId(productName), QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("ADSProductDashboards", c);
            if (dO.isEmpty()) {
                return null;
            }
            // Only one dashboard row of the product is used, even if several exist.
            Row r = dO.getRow("ADSProductDashboards");
            Criteria cr = new Criteria(Column.getColumn("ADSProductDashboards", "TAB_ID"), r.get("TAB_ID"), QueryConstants.EQUAL);
            cr = cr.and(new Criteria(Column.getColumn("ADSProducts", "IS_ENABLED"), true, QueryConstants.EQUAL));
            // A second, joined query confirms that the product of that tab is enabled. A disabled
            // product gives null, the same result as having no dashboard.
            DataObject dObj = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, cr));
            if (dObj.isEmpty()) {
                return null;
            }
            return (Long) r.get("TAB_ID");
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
            return null;
        }
    }

    /**
     * This method is used to get all the enabled products details
     *
     * @return products details
     */
    public static JSONArray getProductsList() {
        JSONArray productsList = new JSONArray();
        try {
            List<String> tableList = new ArrayList<>();
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            // A null criteria loads every row of both tables, and only the ADSProducts rows are
            // iterated.
            DataObject dO = CommonUtil.getPersistence().get(tableList, (Criteria) null);
            Iterator i = dO.getRows("ADSProducts", (Criteria) null);
            while (i.hasNext()) {
                Row r = (Row) i.next();
                JSONObject productDetails = new JSONObject();
                productDetails.put("PRODUCT_ID", (Long) r.get("PRODUCT_ID"));
                // PRODUCT_NAME is filled from DISPLAY_NAME, so consumers get the display label
                // under that key.
                productDetails.put("PRODUCT_NAME", r.get("DISPLAY_NAME"));
                try {
                    // Used only as a check. A product for which the GET_WIDGET_DETAILS lookup
                    // throws is skipped before the enabled test.
                    RestAPIUtil.getAPIId((Long) r.get("PRODUCT_ID"), "GET_WIDGET_DETAILS");
                } catch (Exception e) {
                    continue;
                }
                // Only enabled products are put in the list. A product that passes the API check
                // but is disabled is dropped.
                if ((Boolean) r.get("IS_ENABLED")) {
                    productsList.put(productDetails);
                }
            }
        } catch (Exception e) {
            // An exception outside the inner try ends the loop, and the products collected so far
            // are still returned.
            logger.log(Level.INFO, " ", e);
        }
        return productsList;
    }

    /**
     * This method is used to get the used widgets of a product
     *
     * @param productId
     * @return used widgets container ids
     */
    public static ArrayList getUsedWidgetsList(long productId) {
        // Ids are stored as strings, not longs, so callers compare them as text.
        ArrayList<String> usedWidgets = new ArrayList<>();
        try {
            Criteria c = new Criteria(Column.getColumn("ADSDashboardCustomization", "POINT_PRODUCT_ID"), productId, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("ADSDashboardCustomization", c);
            // The same criteria is applied again when iterating, so only rows of this product are
            // read from the DataObject.
            Iterator i = dO.getRows("ADSDashboardCustomization", c);
            while (i.hasNext()) {
                // Each row has its own try, so one bad row is logged and skipped while the rest
                // are still collected.
                try {
                    Row s = (Row) i.next();
                    usedWidgets.add(String.valueOf((Long) s.get("POINT_PRODUCT_CONTAINER_ID")));
                } catch (Exception exp) {
                    logger.log(Level.INFO, " ", exp);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return usedWidgets;
    }

    /**
     * This method is used to add a new component
     *
     * @param layoutId
     * @param tabId
     * @param data
     * @return response status
     */
    public static JSONObject addComponent(long layoutId, long tabId, JSONObject data) {
        JSONObject responseStatus = new JSONObject();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            // The data object must carry CONTAINERDETAILS, COMPONENTDETAILS and CONTAINEROPTIONS.
            // A missing key throws, and nothing is written in that case.
            JSONObject containerDetails = (JSONObject) data.get("CONTAINERDETAILS");
            JSONObject componentDetails = (JSONObject) data.get("COMPONENTDETAILS");
            // PRODUCT_ID is always read and so must be present. When PRODUCT_NAME is also given,
            // the id looked up from that name replaces it.
            Long productId = containerDetails.getLong("PRODUCT_ID");
            if (containerDetails.has("PRODUCT_NAME")) {
                productId = CommonUtil.getProductId(containerDetails.getString("PRODUCT_NAME"));
            }

            // Add the container details
            DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
            Row r = new Row("ADSLAYOUTCONTAINERS");
            r.set("LAYOUT_ID", layoutId);
            r.set("CONTAINER_NAME", componentDetails.getString("COMPONENT_DISPLAY_NAME"));
            r.set("WIDTH", containerDetails.getLong("WIDTH"));
            // HEIGHT is optional and defaults to 0. WIDTH and IS_CUSTOMIZABLE are required, and a
            // missing one throws before any row is added.
            r.set("HEIGHT", (containerDetails.has("HEIGHT") ? containerDetails.getLong("HEIGHT") : 0L));
            r.set("IS_CUSTOMIZABLE", containerDetails.getBoolean("IS_CUSTOMIZABLE"));
            dataobject.addRow(r);
            CommonUtil.getPersistence().add(dataobject);
            // The new CONTAINER_ID is read back from the row after the add. The rows written next
            // all depend on this value.
            long containerId = (Long) r.get("CONTAINER_ID");

            // Add the priority id for the container
            long priority = CustomizationHandler.getMaxPriorityId("ADSTabVsContainer", "TAB_ID", String.valueOf(tabId)) + 1;
            dataobject = CommonUtil.getPersistence().constructDataObject();
            r = new Row("ADSTabVsContainer");
            r.set("TAB_ID", tabId);
            r.set("CONTAINER_ID", containerId);
            r.set("PRIORITY_ID", priority);
            dataobject.addRow(r);
            // Each of the writes is a separate add call. If a later one throws, this method does
            // not undo the earlier adds, and the response lacks sSTATUS.
            CommonUtil.getPersistence().add(dataobject);

            // Add the integrated product details of the container
            dataobject = CommonUtil.getPersistence().constructDataObject();
            r = new Row("ADSDashboardCustomization");
            r.set("CONTAINER_ID", containerId);
            r.set("POINT_PRODUCT_ID", productId);
            // Links the new dashboard container to the product's own container id, which
            // getSecondaryComponentDetails and getUsedWidgetsList later read back.
            r.set("POINT_PRODUCT_CONTAINER_ID", containerDetails.getLong("CONTAINER_ID"));
            dataobject.addRow(r);
            CommonUtil.getPersistence().add(dataobject);

            // Add the container options details for the container
            addContainerOptions((JSONObject) data.get("CONTAINEROPTIONS"), containerId);
            responseStatus.put("sSTATUS", rb.getString("ads.home.layout.dashboard.widget_added_msg"));
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return responseStatus;
    }

    /**
     * This method is used to add a container options details in DB
     *
     * @param options
     * @param containerId
     */
    public static void addContainerOptions(JSONObject options, Long containerId) {
        try {
            // Both TYPE and DURATION are fetched before any write. If either key is missing, the
            // get throws, so no option rows are written at all.
            JSONObject typeDetails = (JSONObject) options.get("TYPE");
            JSONObject durationDetails = (JSONObject) options.get("DURATION");

            // Add the type details
            if (typeDetails.length() > 0) {
                // Only the values of TYPE are stored; the keys that name them are not. Each value
                // must carry all five fields, or getString/getLong throws.
                Iterator keys = typeDetails.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    JSONObject typeValues = (JSONObject) typeDetails.get(key);
                    DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
                    Row r = new Row("ADSContainerVsType");
                    r.set("CONTAINER_ID", containerId);
                    r.set("TYPE", typeValues.getString("TYPE"));
                    r.set("ICON_STYLE", typeValues.getString("ICON_STYLE"));
                    r.set("TOOL_TIP_TEXT", typeValues.getString("TOOL_TIP_TEXT"));
                    r.set("ONCLICK_FUNC", typeValues.getString("ONCLICK_FUNC"));
                    r.set("PRIORITY_ID", typeValues.getLong("PRIORITY_ID"));
                    dataobject.addRow(r);
                    // Each option is its own add. A failure on one entry stops the remaining type
                    // entries and all duration entries, but rows already added remain.
                    CommonUtil.getPersistence().add(dataobject);
                }
            }

            // Add the duration details
            if (durationDetails.length() > 0) {
                // Duration entries follow the same pattern as types, but with no ICON_STYLE
                // column.
                Iterator keys = durationDetails.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    JSONObject durationValues = (JSONObject) durationDetails.get(key);
                    DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
                    Row r = new Row("ADSContainerVsDuration");
                    r.set("CONTAINER_ID", containerId);
                    r.set("DURATION", durationValues.getString("DURATION"));
                    r.set("TOOL_TIP_TEXT", durationValues.getString("TOOL_TIP_TEXT"));
                    r.set("ONCLICK_FUNC", durationValues.getString("ONCLICK_FUNC"));
                    r.set("PRIORITY_ID", durationValues.getLong("PRIORITY_ID"));
                    dataobject.addRow(r);
                    CommonUtil.getPersistence().add(dataobject);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
    }

    /**
     * This method is used to get the list of primary tabs
     *
     * @param layoutId
     * @return primary tabs list
     */
    public static JSONArray getTabList(long layoutId) {
        JSONArray enabledTabs = new JSONArray();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            LayoutBean layout = new LayoutBean();
            JSONObject tabDetails = layout.getTabs(layoutId, rb);
            // Tabs are turned into an ordered array, so the returned list keeps that order.
            JSONArray tabs = JSONUtil.getOrderedJSONArray(tabDetails);
            for (int i = 0; i < tabs.length(); i++) {
                JSONObject tab = tabs.getJSONObject(i);
                // Gives an empty object when the tab has no product dashboard row.
                JSONObject productDetails = getProductDetails(tab.getLong("TAB_ID"));
                // A tab with no PRODUCT_ID is kept as is. The next block then throws on the same
                // missing key and continues, so such a tab is added exactly once.
                try {
                    productDetails.getLong("PRODUCT_ID");
                } catch (Exception e) {
                    enabledTabs.put(tab);
                }
                try {
                    // The result is unused. Product tabs for which the LOAD_DASHBOARD_CONTAINERS
                    // lookup throws are left out.
                    RestAPIUtil.getAPIId(productDetails.getLong("PRODUCT_ID"), "LOAD_DASHBOARD_CONTAINERS");
                } catch (Exception e) {
                    continue;
                }
                // A product tab is kept only when its product is enabled and is either the primary
                // product or has a details row.
                if ((productDetails.getBoolean("IS_PRIMARY_PRODUCT") || productDetails.getBoolean("IS_PRODUCT_INTEGRATED")) && productDetails.has("IS_ENABLED") && productDetails.getBoolean("IS_ENABLED")) {
                    enabledTabs.put(tab);
                }
            }
        } catch (Exception e) {
            // An exception here ends the loop, and the tabs gathered so far are returned.
            logger.log(Level.INFO, " ", e);
        }
        return enabledTabs;
    }

    /**
     * This method is used to pass container list of tabs
     *
     * @param tabId
     * @return container details
     */
    public static JSONArray getContainerList(long tabId) {
        JSONArray list = new JSONArray();
        try {
            // Returns only container ids, in the order the persistence layer gives the rows. An
            // empty array means no containers or a logged failure.
            Criteria c = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, QueryConstants.EQUAL);
            DataObject dataobject = CommonUtil.getPersistence().get("ADSTabVsContainer", c);
            Iterator i = dataobject.getRows("ADSTabVsContainer", c);
            while (i.hasNext()) {
                Row r = (Row) i.next();
                list.put((Long) r.get("CONTAINER_ID"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return list;
    }

    /**
     * This method is used to get the secondary component details
     *
     * @param containerId
     * @return component details
     */
    public static JSONObject getSecondaryComponentDetails(long containerId) {
        JSONObject componentDetails = new JSONObject();
        try {
            Criteria c = new Criteria(Column.getColumn("ADSDashboardCustomization", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("ADSDashboardCustomization", c);
            // Only the first customization row of the container is used. If a lookup fails, the
            // object keeps whatever was put before the failure.
            Row r = dO.getFirstRow("ADSDashboardCustomization");
            componentDetails.put("CONTAINER_ID", (Long) r.get("POINT_PRODUCT_CONTAINER_ID"));
            Long productId = (Long) r.get("POINT_PRODUCT_ID");
            componentDetails.put("PRODUCT_ID", productId);
            // The product type comes from a second lookup keyed by the product id found above.
            c = new Criteria(Column.getColumn("ADSProductsVsTypes", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
            dO = CommonUtil.getPersistence().get("ADSProductsVsTypes", c);
            r = dO.getFirstRow("ADSProductsVsTypes");
            componentDetails.put("PRODUCT_TYPE", (Long) r.get("PRODUCT_TYPE"));
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return componentDetails;
    }
    
    /**
     * This method is used to remove the secondary component details
     *
     * @param productId
     */
    public static void removeSecondaryComponentDetails(long productId) {
        try {
            Criteria c = new Criteria(Column.getColumn("ADSDashboardCustomization", "POINT_PRODUCT_ID"), productId, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("ADSDashboardCustomization", c);
            // Every dashboard container linked to the product is removed through WidgetsHandler.
            // An exception stops the remaining removals.
            Iterator i = dO.getRows("ADSDashboardCustomization", c);
            while (i.hasNext()) {
                Row r = (Row) i.next();
                WidgetsHandler.removeComponent((Long) r.get("CONTAINER_ID"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
    }

    /**
     * Method to update the embed widget name
     *
     * @param tabId
     * @param containerId
     * @param containerName
     */
    public static void updateEmbedWidgetName(long tabId, long containerId, String containerName) {
        try {
            Criteria c = new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "TAB_ID"), tabId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "CONTAINER_ID"), containerId, QueryConstants.EQUAL));
            DataObject dO = CommonUtil.getPersistence().get("ADSEmbedWidgetDetails", c);
            Iterator i = dO.getRows("ADSEmbedWidgetDetails", c);
            while (i.hasNext()) {
                Row r = (Row) i.next();
                // Rows are changed in the DataObject and marked with updateRow, then written
                // together by a single update call after the loop.
                r.set("CONTAINER_NAME", containerName);
                dO.updateRow(r);
            }
            CommonUtil.getPersistenceLite().update(dO);
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
    }

    /**
     * Method to get the layout ID of a login user.
     *
     * @param userId
     * @return layout ID of a login user
     */
    public static long getLayoutId(long userId) {
        Long layoutId = 0L;
        try {
            LayoutBean layout = new LayoutBean();
            // The layout is looked up by user alone, with null as the second argument.
            JSONObject layoutDataModel = layout.getLayout(userId, null);
            layoutId = layoutDataModel.getLong("LAYOUT_ID");
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        // Returns 0 when the layout lookup or the LAYOUT_ID read fails.
        return layoutId;
    }

    /**
     * Method to get the tab container details
     *
     * @param tabId
     * @param request
     * @param layoutParams
     * @return tab container details
     */
    public static JSONObject getTabContainerDetails(Long tabId, HttpServletRequest request, JSONObject layoutParams) {
        JSONObject tabContainers = new JSONObject();
        try {
            LayoutBean layout = new LayoutBean();
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            tabContainers = layout.getTabContainerDetails(tabId, rb, false, request);
            // DATA is an array of arrays of container objects. Each container is enriched in place
            // with PRODUCT_NAME and PRODUCT_TYPE.
            JSONArray lhsContainersData = tabContainers.getJSONArray("DATA");
            JSONArray headerList = new JSONArray();

            // typeList records product types already handled, so a header is built only once per
            // type. For example, containers of types 1, 2 and 1 give headers for 1 and 2 only.
            JSONArray typeList = new JSONArray();
            for (int i = 0; i < lhsContainersData.length(); i++) {
                JSONArray containers = lhsContainersData.getJSONArray(i);
                for (int j = 0; j < containers.length(); j++) {
                    JSONObject containerData = containers.getJSONObject(j);
                    JSONObject componentDetails = getSecondaryComponentDetails(containerData.getLong("CONTAINER_ID"));
                    String productName = CommonUtil.getProductDisplayName(componentDetails.getLong("PRODUCT_ID"));
                    Long productType = componentDetails.getLong("PRODUCT_TYPE");
                    Long productId = componentDetails.getLong("PRODUCT_ID");
                    Boolean getHeader = true;
                    for (int k = 0; k < typeList.length(); k++) {
                        if (productType.equals(typeList.getLong(k))) {
                            getHeader = false;
                        }
                    }
                    if (getHeader) {
                        typeList.put(productType);
                        Boolean isAvailable = true;
                        JSONObject header = new JSONObject();
                        // Type 1 gets the local domain selector. Any other type gets a header from
                        // the product's remote API.
                        if (productType == 1L) {
                            header = getDomainDetails(request, rb, "ads.common.text.domain");
                        } else {
                            header = getHeaderDetails(productId, productType, layoutParams, request);
                            // A remote failure comes back as the "service-unavailable" placeholder
                            // and is left out of headerList. The type stays in typeList, so it is
                            // not retried for later containers.
                            if (header.has("CONTAINER_NAME") && header.getString("CONTAINER_NAME").equals("service-unavailable")) {
                                isAvailable = false;
                            }
                        }
                        if (isAvailable && header.length() != 0) {
                            headerList.put(header);
                        }
                    }
                    containerData.put("PRODUCT_NAME", productName);
                    containerData.put("PRODUCT_TYPE", productType);
                }
            }

            // With no containers, the header is the domain selector under the select_domain label.
            if (lhsContainersData.length() == 0) {
                tabContainers.put("HEADER", getDomainDetails(request, rb, "ads.home.layout.header.select_domain"));
            } else if (headerList.length() == 1) {
                JSONObject headerDetails = headerList.getJSONObject(0);
                JSONObject data = headerDetails.getJSONObject("data");
                String labelText = rb.getString("ads.common.text.select") + " " + data.getString("label") + " :";
                data.put("label", labelText);
                tabContainers.put("HEADER", headerList.getJSONObject(0));
            } else {
                JSONObject lhsHeader = new JSONObject();
                lhsHeader.put("component", "domain-selection");
                lhsHeader.put("data", headerList);
                tabContainers.put("HEADER", lhsHeader);
            }
        } catch (Exception exp) {
            logger.log(Level.INFO, " ", exp);
        }
        return tabContainers;
    }

    public static JSONObject getHeaderDetails(Long productId, Long productType, JSONObject layoutParams, HttpServletRequest request) throws Exception {
        JSONObject headerDetails = new JSONObject();
        try {
            HttpSession session = request.getSession();
            // The session cache is read only when layoutParams has isHeaderChange set to true.
            // Without it, the remote API is called again and the cache is overwritten.
            if (session.getAttribute("headerDetails" + productType) != null && layoutParams.optBoolean("isHeaderChange")) {
                headerDetails = (JSONObject) session.getAttribute("headerDetails" + productType);
                return headerDetails;
            }
            RestAPI api = new RestAPI();
            Properties params = new Properties();
            // layoutParams is sent as a single string property named params.
            params.put("params", layoutParams.toString());
            api.execute(productId, "GET_HEADER_DETAILS", params);
            headerDetails = new JSONObject(api.getResponseText());
            // The cache key is per product type, not per product, so two products of the same type
            // share one cached header.
            session.setAttribute("headerDetails" + productType, headerDetails);
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
            // On any failure this placeholder is returned instead of throwing.
            // getTabContainerDetails checks for it and drops it.
            headerDetails.put("CONTAINER_NAME", "service-unavailable");
            headerDetails.put("DATA", "ads.restapi.error.service_unavailable");
        }
        return headerDetails;
    }

    public static JSONObject getDomainDetails(HttpServletRequest request, ADSResourceBundle rb, String labelText) {
        try {
            HttpSession session = request.getSession();
            // If AUTH_OBJECT is absent, the getDomainName call below fails, and the method logs
            // the error and returns null.
            AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");
            JSONArray domainsList = DomainHandler.getAllowedDomainsList();
            JSONArray domainSelectionList = new JSONArray();
            for (int i = 0; i < domainsList.length(); i++) {
                JSONObject domainData = domainsList.getJSONObject(i);
                JSONObject data = new JSONObject();
                // SERVER_VALUE holds the domain name and CLIENT_VALUE the flat name for each
                // allowed domain.
                data.put("SERVER_VALUE", domainData.getString("DOMAIN_NAME"));
                data.put("CLIENT_VALUE", domainData.getString("DOMAIN_FLAT_NAME"));
                domainSelectionList.put(data);
            }
            // When the session authenticated against ADS_AUTHENTICATION rather than a domain, the
            // default domain is shown as current.
            String domainName = authObject.getDomainName().equals(ADSADAuthenticator.ADS_AUTHENTICATION) ? DomainHandler.getDefaultDomainName() : authObject.getDomainName();
            JSONObject domainDetails = new JSONObject();
            domainDetails.put("domainList", domainSelectionList);
            domainDetails.put("currentDomain", domainName);
            // PRODUCT_TYPE 1 matches the type that getTabContainerDetails routes to this method.
            domainDetails.put("PRODUCT_TYPE", 1L);
            domainDetails.put("label", rb.getString(labelText));
            JSONObject lhsHeader = new JSONObject();
            lhsHeader.put("component", "domain-selection");
            lhsHeader.put("data", domainDetails);
            return lhsHeader;
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return null;
    }

    /**
     * Method to get the product type
     *
     * @param productId
     * @return product type
     */
    public static String getProductType(long productId) {
        // Defaults to "1", the type that getTabContainerDetails treats as the domain selector,
        // whenever the lookup fails. For example, a stored type 3 gives "3", and no row gives "1".
        String productType = String.valueOf(1L);
        try {
            Criteria c = new Criteria(Column.getColumn("ADSProductsVsTypes", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("ADSProductsVsTypes", c);
            Row r = dO.getFirstRow("ADSProductsVsTypes");
            productType = String.valueOf(r.get("PRODUCT_TYPE"));
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return productType;
    }
}
