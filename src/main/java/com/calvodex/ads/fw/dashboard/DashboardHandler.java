/*
 * Reads and writes dashboard layout data in the persistence store and returns it as JSON: the
 * product behind a tab, quick link or product id, the products and tabs a user may see, the
 * containers on a tab with their header, promotional content, and per-tab header components and
 * parameters. Most lookups build a table list with every join set to left join, filter on one
 * column, and read the first matching row; most methods catch every exception, log it and return
 * an empty, partial or default result. The HTTP session is shared state: it holds AUTH_OBJECT for
 * the domain selectors and caches product headers under "headerDetails" plus the product type.
 * addComponent must insert the container row first because the tab link, customization and option
 * rows all reuse its CONTAINER_ID. getTabContainerDetails drives the header flow, calling
 * getSecondaryComponentDetails per container and then getDomainDetails or getHeaderDetails once
 * per distinct product type.
 */
package com.calvodex.ads.fw.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.layout.CustomizationHandler;
import com.calvodex.ads.fw.layout.LayoutBean;
import com.calvodex.ads.fw.layout.customization.WidgetsHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers; the logger below is its single field, so calls share no per-instance
 * state.
 */
public class DashboardHandler {

    /**
     * Shared by every method here except isDashboardRequest, which logs through DashboardAction's
     * logger.
     */
    public static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Resolves the product mapped to a tab by joining ADSProducts, ADSProductDetails and
     * ADSLayoutTabsVsProducts on the tab id and reading the first product row. Returns an empty
     * object when nothing matches or any step throws, so callers must probe keys before reading
     * them.
     */
    public static JSONObject getProductDetails(Long tabId) {
        JSONObject productDetails = new JSONObject();
        try {
            Criteria c = new Criteria(Column.getColumn("ADSLayoutTabsVsProducts", "TAB_ID"), tabId, 0);
            List<String> tableList = new ArrayList<String>();
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            tableList.add("ADSLayoutTabsVsProducts");
            // The flag array must have one entry per table; all true means a product with no
            // ADSProductDetails row still comes back, just without that table.
            boolean[] isLeftJoins = new boolean[tableList.size()];
            Arrays.fill(isLeftJoins, true);
            DataObject dO = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));
            if (!dO.isEmpty()) {
                Row r = dO.getRow("ADSProducts");
                productDetails.put("IS_ENABLED", (Boolean) r.get("IS_ENABLED"));
                productDetails.put("PRODUCT_ID", (Long) r.get("PRODUCT_ID"));
                productDetails.put("PRODUCT_NAME", (String) r.get("PRODUCT_NAME"));
                productDetails.put("DISPLAY_NAME", (String) r.get("DISPLAY_NAME"));
                productDetails.put("IS_PRIMARY_PRODUCT", (Boolean) r.get("IS_PRIMARY_PRODUCT"));
                // The product counts as integrated only when the left join produced a detail row;
                // the same test guards the read below.
                productDetails.put("IS_PRODUCT_INTEGRATED", dO.containsTable("ADSProductDetails"));
                boolean isRemotelyHosted = false;
                if (dO.containsTable("ADSProductDetails")) {
                    Row adsProductDetailsRow = dO.getRow("ADSProductDetails");
                    // A null IS_REMOTELY_HOSTED fails on unboxing, lands in the catch, and the
                    // caller gets the object with the keys put so far but no IS_REMOTELY_HOSTED.
                    isRemotelyHosted = ((Boolean) adsProductDetailsRow.get("IS_REMOTELY_HOSTED")).booleanValue();
                }
                productDetails.put("IS_REMOTELY_HOSTED", isRemotelyHosted);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return productDetails;
    }

    /**
     * Same result shape as the single-argument form, but the meaning of criteriaValue depends on
     * the flag, and errors log at SEVERE instead of INFO.
     */
    public static JSONObject getProductDetails(Long criteriaValue, boolean isFwDashboardRequest) {
        JSONObject productDetails = new JSONObject();
        try {
            List<String> tableList = new ArrayList<>();
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");

            Criteria c;

            // For example (5L, false) joins the tab mapping table and filters on tab 5, while (5L,
            // true) skips that table and filters on product 5 directly.
            if (!isFwDashboardRequest) {
                tableList.add("ADSLayoutTabsVsProducts");
                c = new Criteria(Column.getColumn("ADSLayoutTabsVsProducts", "TAB_ID"), criteriaValue, 0);
            } else {
                c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), criteriaValue, 0);
            }

            // Sized after the optional third table is added, so the flag count always matches the
            // table count for both branches.
            boolean[] isLeftJoins = new boolean[tableList.size()];
            Arrays.fill(isLeftJoins, true);
            DataObject dataObject = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));
            if (!dataObject.isEmpty()) {
                Row r = dataObject.getRow("ADSProducts");
                productDetails.put("IS_ENABLED", (Boolean) r.get("IS_ENABLED"));
                productDetails.put("PRODUCT_ID", (Long) r.get("PRODUCT_ID"));
                productDetails.put("PRODUCT_NAME", (String) r.get("PRODUCT_NAME"));
                productDetails.put("DISPLAY_NAME", (String) r.get("DISPLAY_NAME"));
                productDetails.put("IS_PRIMARY_PRODUCT", (Boolean) r.get("IS_PRIMARY_PRODUCT"));
                productDetails.put("IS_PRODUCT_INTEGRATED", dataObject.containsTable("ADSProductDetails"));

                boolean isRemotelyHosted = false;

                if (dataObject.containsTable("ADSProductDetails")) {
                    Row adsProductDetailsRow = dataObject.getRow("ADSProductDetails");
                    // Unboxed through the assignment, so a null value throws here just as in the
                    // tab-only overload.
                    isRemotelyHosted = (Boolean) adsProductDetailsRow.get("IS_REMOTELY_HOSTED");
                }

                productDetails.put("IS_REMOTELY_HOSTED", isRemotelyHosted);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured at DashboardHandler : ", e);
        }
        return productDetails;
    }

    /**
     * Finds the product behind a quick-link container by joining products, details and
     * ADSQuickLinks on the container id. Fills the same keys as getProductDetails except
     * IS_REMOTELY_HOSTED, and returns an empty object on no match or error.
     */
    public static JSONObject getQuickLinkDetails(Long conId) {
        JSONObject productDetails = new JSONObject();
        try {
            Criteria c = new Criteria(Column.getColumn("ADSQuickLinks", "CONTAINER_ID"), conId, 0);
            List<String> tableList = new ArrayList<String>();
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            tableList.add("ADSQuickLinks");
            boolean[] isLeftJoins = new boolean[tableList.size()];
            Arrays.fill(isLeftJoins, true);
            DataObject dO = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));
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
     * Picks the tab to open in two passes over every tab-to-product mapping in store order. The
     * first pass returns the first tab whose product is enabled, has a detail row and has a
     * LOAD_DASHBOARD_CONTAINERS API; the second returns the first tab whose product is enabled and
     * primary. Null when neither pass finds one or anything throws.
     */
    public static Long getIntegratedTabId() {
        try {
            // The table list and join flags are built once and reused by every per-tab query in
            // both loops; the initial read below only scans the mapping table.
            List<String> tableList = new ArrayList<String>();
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            tableList.add("ADSLayoutTabsVsProducts");
            boolean[] isLeftJoins = new boolean[tableList.size()];
            Arrays.fill(isLeftJoins, true);
            // A null criteria reads every mapping row, so the loop cost grows with the number of
            // tabs, one joined query each.
            DataObject dO = CommonUtil.getPersistence().get("ADSLayoutTabsVsProducts", (Criteria) null);
            if (!dO.isEmpty()) {
                Iterator it = dO.getRows("ADSLayoutTabsVsProducts");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    Criteria c = new Criteria(Column.getColumn("ADSLayoutTabsVsProducts", "TAB_ID"), r.get("TAB_ID"), 0);
                    c = c.and(new Criteria(Column.getColumn("ADSProducts", "IS_ENABLED"), true, 0));
                    DataObject dObj = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));
                    // Because the criteria also requires the product to be enabled, a disabled
                    // product yields no rows and fails this check the same way as a missing detail
                    // row.
                    if (dObj.containsTable("ADSProductDetails")) {
                        try {
                            // The returned id is discarded; the call is made only because it
                            // throws when the product has no such API, which skips the tab.
                            RestAPIUtil.getAPIId((Long) r.get("PRODUCT_ID"), "LOAD_DASHBOARD_CONTAINERS");
                        } catch (Exception e) {
                            continue;
                        }
                        return (Long) r.get("TAB_ID");
                    }
                }
                // The first loop exhausted the iterator, so a fresh one is needed for the fallback
                // pass.
                it = dO.getRows("ADSLayoutTabsVsProducts");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    Criteria c = new Criteria(Column.getColumn("ADSLayoutTabsVsProducts", "TAB_ID"), r.get("TAB_ID"), 0);
                    c = c.and(new Criteria(Column.getColumn("ADSProducts", "IS_ENABLED"), true, 0));
                    // Example: tab 1 has an enabled integrated product lacking the API, tab 2 an
                    // enabled primary product with no detail row. Pass one skips both; pass two
                    // returns 2, or 1 if tab 1's product is also primary.
                    c = c.and(new Criteria(Column.getColumn("ADSProducts", "IS_PRIMARY_PRODUCT"), true, 0));
                    DataObject dObj = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));
                    if (!dObj.isEmpty()) {
                        return (Long) r.get("TAB_ID");
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return null;
    }

    /**
     * Maps a product name to its tab, returning the tab only when the product is enabled. Only the
     * first mapping row is used if the product sits on several tabs; null on no mapping, disabled
     * product or error.
     */
    public static Long getTabId(String productName) {
        try {
            // These tables serve only the enabled check below; the mapping itself is read from
            // ADSLayoutTabsVsProducts alone.
            List<String> tableList = new ArrayList<String>();
            tableList.add("ADSProducts");
            tableList.add("ADSLayoutTabsVsProducts");
            boolean[] isLeftJoins = new boolean[tableList.size()];
            Arrays.fill(isLeftJoins, true);
            // The name is converted to an id first; whatever CommonUtil.getProductId returns for
            // an unknown name becomes the filter value.
            Criteria c = new Criteria(Column.getColumn("ADSLayoutTabsVsProducts", "PRODUCT_ID"), CommonUtil.getProductId(productName), 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSLayoutTabsVsProducts", c);
            if (!dO.isEmpty()) {
                Row r = dO.getRow("ADSLayoutTabsVsProducts");
                Criteria cr = new Criteria(Column.getColumn("ADSLayoutTabsVsProducts", "TAB_ID"), r.get("TAB_ID"), 0);
                cr = cr.and(new Criteria(Column.getColumn("ADSProducts", "IS_ENABLED"), true, 0));
                DataObject dObj = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, cr));
                if (!dObj.isEmpty()) {
                    return (Long) r.get("TAB_ID");
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return null;
    }

    /**
     * Lists enabled products that expose a GET_WIDGET_DETAILS API as COMPONENT_ID and
     * COMPONENT_NAME pairs, the latter taken from DISPLAY_NAME. Order follows the fetched rows; an
     * empty array comes back on error.
     */
    public static JSONArray getProductsList() {
        JSONArray productsList = new JSONArray();
        try {
            List<String> tableList = new ArrayList<String>();
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            DataObject dO = CommonUtil.getPersistence().get(tableList, (Criteria) null);
            Iterator i = dO.getRows("ADSProducts", (Criteria) null);
            while (i.hasNext()) {
                Row r = (Row) i.next();
                JSONObject productDetails = new JSONObject();
                productDetails.put("COMPONENT_ID", (Long) r.get("PRODUCT_ID"));
                productDetails.put("COMPONENT_NAME", r.get("DISPLAY_NAME"));
                // The API probe runs before the enabled test, and a throw skips the product via
                // continue instead of ending the loop.
                try {
                    RestAPIUtil.getAPIId((Long) r.get("PRODUCT_ID"), "GET_WIDGET_DETAILS");
                } catch (Exception e) {
                    continue;
                }
                // A null IS_ENABLED throws on unboxing, which ends the whole loop in the outer
                // catch and returns only the products collected before it.
                if ((Boolean) r.get("IS_ENABLED")) {
                    productsList.put(productDetails);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return productsList;
    }

    /**
     * Variant for a caller-chosen API name that also limits the list to products delegated to the
     * current user and currently running. A product is listed only if it passes all four checks:
     * delegation, running state, API lookup and IS_ENABLED.
     */
    public static JSONArray getProductsList(String widgetAPI) {
        JSONArray productsList = new JSONArray();
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(Arrays.asList(new String[]{"ADSProductDetails", "ADSProducts"}), (Criteria) null);
            // Sorting before iteration makes the output order follow PRIORITY_ID instead of the
            // store's row order.
            dataObject.sortRows("ADSProducts", (new com.adventnet.ds.query.SortColumn[]{new com.adventnet.ds.query.SortColumn(new Column("ADSProducts", "PRIORITY_ID"), true)}));
            Iterator i = dataObject.getRows("ADSProducts", (Criteria) null);
            // The user id is read once per call and reused for every product's delegation check.
            Long userId = com.calvodex.ads.fw.common.user.UserHandler.getUserId();
            while (i.hasNext()) {
                Row r = (Row) i.next();
                JSONObject productDetails = new JSONObject();
                productDetails.put("COMPONENT_ID", (Long) r.get("PRODUCT_ID"));
                productDetails.put("COMPONENT_NAME", r.get("DISPLAY_NAME"));
                // Both checks must pass before the API lookup is attempted; the && stops at the
                // first false, so a non-delegated product never has its running state queried.
                if (com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil.isProductDelegated(userId, (Long) r.get("PRODUCT_ID")) && com.calvodex.ads.fw.util.ProductComponentUtil.isProductRunning((Long) r.get("PRODUCT_ID"))) {
                    try {
                        RestAPIUtil.getAPIId((Long) r.get("PRODUCT_ID"), widgetAPI);
                    } catch (Exception e) {
                        continue;
                    }
                    if ((Boolean) r.get("IS_ENABLED")) {
                        productsList.put(productDetails);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while getting Product List : ", e);
        }
        return productsList;
    }

    /**
     * Returns the point-product container ids already placed on the dashboard for one product, as
     * strings so callers can compare them with string ids. Empty list when none exist or the read
     * fails.
     */
    public static ArrayList getUsedWidgetsList(long productId) {
        ArrayList<String> usedWidgets = new ArrayList<String>();
        try {
            Criteria c = new Criteria(Column.getColumn("ADSDashboardCustomization", "POINT_PRODUCT_ID"), productId, 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSDashboardCustomization", c);
            // Passing the same criteria again narrows the rows held in memory to this product.
            Iterator i = dO.getRows("ADSDashboardCustomization", c);
            while (i.hasNext()) {
                // The per-row catch lets one bad row be logged and skipped while the rest are
                // still collected.
                try {
                    Row s = (Row) i.next();
                    // A null id becomes the text "null" through String.valueOf rather than
                    // throwing.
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
     * Places a product widget on a tab. data must carry CONTAINERDETAILS (PRODUCT_ID, WIDTH,
     * IS_CUSTOMIZABLE, CONTAINER_ID, optional HEIGHT and PRODUCT_NAME), COMPONENTDETAILS
     * (COMPONENT_DISPLAY_NAME) and CONTAINEROPTIONS. Each insert is its own persistence call, so
     * an exception partway leaves the rows already added in place and returns an empty object
     * without sSTATUS.
     */
    public static JSONObject addComponent(long layoutId, long tabId, JSONObject data) {
        JSONObject responseStatus = new JSONObject();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            JSONObject containerDetails = (JSONObject) data.get("CONTAINERDETAILS");
            JSONObject componentDetails = (JSONObject) data.get("COMPONENTDETAILS");
            // PRODUCT_ID is read even when PRODUCT_NAME is present, so it must exist either way;
            // the name, when given, overrides the id.
            Long productId = containerDetails.getLong("PRODUCT_ID");
            if (containerDetails.has("PRODUCT_NAME")) {
                productId = CommonUtil.getProductId(containerDetails.getString("PRODUCT_NAME"));
            }
            DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
            Row r = new Row("ADSLAYOUTCONTAINERS");
            r.set("LAYOUT_ID", layoutId);
            r.set("CONTAINER_NAME", componentDetails.getString("COMPONENT_DISPLAY_NAME"));
            r.set("WIDTH", containerDetails.getLong("WIDTH"));
            // HEIGHT is optional and defaults to 0, while WIDTH and IS_CUSTOMIZABLE are required
            // and throw when absent.
            r.set("HEIGHT", (containerDetails.has("HEIGHT")) ? containerDetails.getLong("HEIGHT") : 0L);
            r.set("IS_CUSTOMIZABLE", containerDetails.getBoolean("IS_CUSTOMIZABLE"));
            dataobject.addRow(r);
            CommonUtil.getPersistence().add(dataobject);
            // The id is read back from the same row after the insert; the three writes below all
            // link by it, which is why this insert must come first.
            long containerId = (long) ((Long) r.get("CONTAINER_ID"));
            // Appends the container after the tab's existing ones: a current highest PRIORITY_ID
            // of 4 gives the new container 5.
            long priority = CustomizationHandler.getMaxPriorityId("ADSTabVsContainer", "TAB_ID", String.valueOf(tabId)) + 1;
            dataobject = CommonUtil.getPersistence().constructDataObject();
            r = new Row("ADSTabVsContainer");
            r.set("TAB_ID", tabId);
            r.set("CONTAINER_ID", containerId);
            r.set("PRIORITY_ID", priority);
            dataobject.addRow(r);
            CommonUtil.getPersistence().add(dataobject);
            dataobject = CommonUtil.getPersistence().constructDataObject();
            r = new Row("ADSDashboardCustomization");
            r.set("CONTAINER_ID", containerId);
            r.set("POINT_PRODUCT_ID", productId);
            // Stores the product's own container id from the request, linking the dashboard
            // container to the widget it shows; getSecondaryComponentDetails reads this pairing
            // back.
            r.set("POINT_PRODUCT_CONTAINER_ID", containerDetails.getLong("CONTAINER_ID"));
            dataobject.addRow(r);
            CommonUtil.getPersistence().add(dataobject);
            // addContainerOptions catches its own errors, so a failure there still lets the
            // success message below be set.
            addContainerOptions((JSONObject) data.get("CONTAINEROPTIONS"), containerId);
            responseStatus.put("sSTATUS", rb.getString("ads.home.layout.dashboard.widget_added_msg"));
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return responseStatus;
    }

    /**
     * Inserts one ADSContainerVsType row per entry under options.TYPE and one
     * ADSContainerVsDuration row per entry under options.DURATION, each keyed to containerId. Both
     * keys are read before either loop, so if either is missing nothing is written at all.
     */
    public static void addContainerOptions(JSONObject options, Long containerId) {
        try {
            JSONObject typeDetails = (JSONObject) options.get("TYPE");
            JSONObject durationDetails = (JSONObject) options.get("DURATION");
            // An empty TYPE object simply skips the type rows; the duration rows are still
            // written.
            if (typeDetails.length() > 0) {
                Iterator keys = typeDetails.keys();
                // JSONObject key order is not fixed, so insertion order is arbitrary; the stored
                // PRIORITY_ID is what carries the intended order.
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
                    // One insert per entry; a failure on any entry stops the remaining types and
                    // every duration row, while rows already added stay.
                    CommonUtil.getPersistence().add(dataobject);
                }
            }
            if (durationDetails.length() > 0) {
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
     * Returns the layout's tabs in the order JSONUtil.getOrderedJSONArray gives, keeping tabs with
     * no product plus tabs whose product has the LOAD_DASHBOARD_CONTAINERS API, is primary or
     * integrated, and is enabled. Any error ends the scan and returns the tabs kept so far.
     */
    public static JSONArray getTabList(long layoutId) {
        JSONArray enabledTabs = new JSONArray();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            LayoutBean layout = new LayoutBean();
            JSONObject tabDetails = layout.getTabs(layoutId, rb);
            JSONArray tabs = JSONUtil.getOrderedJSONArray(tabDetails);
            for (int i = 0; i < tabs.length(); i++) {
                JSONObject tab = tabs.getJSONObject(i);
                // Empty object when the tab has no product, which the probe below detects.
                JSONObject productDetails = DashboardHandler.getProductDetails(tab.getLong("TAB_ID"));
                try {
                    // getLong throws when PRODUCT_ID is absent, so product-less tabs are kept
                    // here; the next lookup then throws the same way and continue stops them being
                    // added twice.
                    productDetails.getLong("PRODUCT_ID");
                } catch (Exception e) {
                    enabledTabs.put(tab);
                }
                try {
                    RestAPIUtil.getAPIId(productDetails.getLong("PRODUCT_ID"), "LOAD_DASHBOARD_CONTAINERS");
                } catch (Exception e) {
                    continue;
                }
                // A tab must be primary or integrated, and separately enabled; for example a
                // primary but disabled product's tab is dropped.
                if (productDetails.getBoolean("IS_PRIMARY_PRODUCT") || productDetails.getBoolean("IS_PRODUCT_INTEGRATED")) {
                    if (productDetails.has("IS_ENABLED") && productDetails.getBoolean("IS_ENABLED")) {
                        enabledTabs.put(tab);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return enabledTabs;
    }

    /**
     * Returns the container ids on a tab in the order the rows are fetched, with no sort by
     * PRIORITY_ID; empty array on no rows or error.
     */
    public static JSONArray getContainerList(long tabId) {
        JSONArray list = new JSONArray();
        try {
            Criteria c = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, 0);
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
     * Two chained lookups: the customization row for a dashboard container gives the product's own
     * container id and product id, then the product's type row gives PRODUCT_TYPE. If either step
     * throws, the object holds only the keys put before it.
     */
    public static JSONObject getSecondaryComponentDetails(long containerId) {
        JSONObject componentDetails = new JSONObject();
        try {
            Criteria c = new Criteria(Column.getColumn("ADSDashboardCustomization", "CONTAINER_ID"), containerId, 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSDashboardCustomization", c);
            // Only the first customization row is used, so a container is expected to map to one
            // product widget.
            Row r = dO.getFirstRow("ADSDashboardCustomization");
            componentDetails.put("CONTAINER_ID", (Long) r.get("POINT_PRODUCT_CONTAINER_ID"));
            Long productId = (Long) r.get("POINT_PRODUCT_ID");
            componentDetails.put("PRODUCT_ID", productId);
            c = new Criteria(Column.getColumn("ADSProductsVsTypes", "PRODUCT_ID"), productId, 0);
            dO = CommonUtil.getPersistence().get("ADSProductsVsTypes", c);
            r = dO.getFirstRow("ADSProductsVsTypes");
            componentDetails.put("PRODUCT_TYPE", (Long) r.get("PRODUCT_TYPE"));
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return componentDetails;
    }

    /**
     * Removes from the dashboard every container that shows a widget of the given product,
     * delegating each removal to WidgetsHandler. The rows are fetched before any removal, so the
     * iteration does not depend on what removeComponent deletes.
     */
    public static void removeSecondaryComponentDetails(long productId) {
        try {
            Criteria c = new Criteria(Column.getColumn("ADSDashboardCustomization", "POINT_PRODUCT_ID"), productId, 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSDashboardCustomization", c);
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
     * Renames every embed-widget row for the tab and container pair, then writes all changes in
     * one update call; with no matching rows the update runs on an empty object.
     */
    public static void updateEmbedWidgetName(long tabId, long containerId, String containerName) {
        try {
            Criteria c = new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "TAB_ID"), tabId, 0);
            c = c.and(new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "CONTAINER_ID"), containerId, 0));
            DataObject dO = CommonUtil.getPersistence().get("ADSEmbedWidgetDetails", c);
            Iterator i = dO.getRows("ADSEmbedWidgetDetails", c);
            while (i.hasNext()) {
                Row r = (Row) i.next();
                r.set("CONTAINER_NAME", containerName);
                // The row must be marked updated on the data object, or the update below would not
                // carry the new name.
                dO.updateRow(r);
            }
            CommonUtil.getPersistenceLite().update(dO);
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
    }

    /**
     * Reads the user's layout through LayoutBean and returns its LAYOUT_ID, or 0 when the layout
     * cannot be loaded or lacks the key.
     */
    public static long getLayoutId(long userId) {
        Long layoutId = 0l;
        try {
            LayoutBean layout = new LayoutBean();
            JSONObject layoutDataModel = layout.getLayout(userId, null);
            layoutId = layoutDataModel.getLong("LAYOUT_ID");
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return layoutId;
    }

    /**
     * Loads a tab's containers, tags each with its product name and type, and builds one HEADER
     * for the tab from the distinct product types seen. Any exception ends processing and returns
     * whatever tabContainers holds at that point, possibly without HEADER.
     */
    public static JSONObject getTabContainerDetails(Long tabId, HttpServletRequest request, JSONObject layoutParams) {
        JSONObject tabContainers = new JSONObject();
        try {
            LayoutBean layout = new LayoutBean();
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            // DATA is an array of groups, each group itself an array of container objects, hence
            // the nested loops below.
            tabContainers = layout.getTabContainerDetails(tabId, rb, false, request);
            JSONArray lhsContainersData = tabContainers.getJSONArray("DATA");
            JSONArray headerList = new JSONArray();
            JSONArray typeList = new JSONArray();
            for (int i = 0; i < lhsContainersData.length(); i++) {
                JSONArray containers = lhsContainersData.getJSONArray(i);
                for (int j = 0; j < containers.length(); j++) {
                    JSONObject containerData = containers.getJSONObject(j);
                    // A container with no customization row yields an object without PRODUCT_ID,
                    // and the getLong calls below then throw into the outer catch.
                    JSONObject componentDetails = DashboardHandler.getSecondaryComponentDetails(containerData.getLong("CONTAINER_ID"));
                    String productName = CommonUtil.getProductDisplayName(componentDetails.getLong("PRODUCT_ID"));
                    Long productType = componentDetails.getLong("PRODUCT_TYPE");
                    Long productId = componentDetails.getLong("PRODUCT_ID");
                    // Linear scan of the types already handled, so a header is requested only for
                    // the first container of each product type.
                    Boolean getHeader = true;
                    for (int k = 0; k < typeList.length(); ++k) {
                        if (productType.equals(Long.valueOf(typeList.getLong(k)))) {
                            getHeader = false;
                        }
                    }
                    if (getHeader == true) {
                        typeList.put(productType);
                        Boolean isAvailable = true;
                        JSONObject header = new JSONObject();
                        // Type 1 gets the domain selector built locally from the session; every
                        // other type asks its product for a header through getHeaderDetails.
                        if (productType == 1) {
                            header = getDomainDetails(request, rb, "ads.common.text.domain");
                        } else {
                            header = getHeaderDetails(productId, productType, layoutParams, request);
                            // getHeaderDetails marks a failed call with this container name; such
                            // headers are left out of headerList.
                            if (header.has("CONTAINER_NAME") && header.getString("CONTAINER_NAME").equals("service-unavailable")) {
                                isAvailable = false;
                            }
                        }
                        // Empty headers are skipped too, so headerList may end up shorter than
                        // typeList.
                        if (isAvailable && header.length() != 0) {
                            headerList.put(header);
                        }
                    }
                    // Written into the container objects in place, so the tagged data is returned
                    // inside tabContainers.
                    containerData.put("PRODUCT_NAME", productName);
                    containerData.put("PRODUCT_TYPE", productType);
                }
            }
            // Three outcomes: no containers gives a domain selector with the select-domain label,
            // exactly one header is used as is with its label prefixed, and anything else,
            // including zero headers from a non-empty tab, is wrapped as a domain-selection list.
            if (lhsContainersData.length() == 0) {
                tabContainers.put("HEADER", getDomainDetails(request, rb, "ads.home.layout.header.select_domain"));
            } else if (headerList.length() == 1) {
                JSONObject headerDetails = headerList.getJSONObject(0);
                // The single header must have data.label; if the bundle's select text were
                // "Select" and the label "Domain", the label becomes "Select Domain :".
                JSONObject data = headerDetails.getJSONObject("data");
                String labelText = rb.getString("ads.common.text.select") + " " + data.getString("label") + " :";
                data.put("label", labelText);
                tabContainers.put("HEADER", headerList.getJSONObject(0));
            } else {
                // With several headers the whole list goes under data, and the client receives an
                // array there instead of a single object.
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

    /**
     * Returns a product's header, fetched through its GET_HEADER_DETAILS REST API with
     * layoutParams sent as a string under "params". The session entry is keyed by product type,
     * not product id, so products of the same type share one cached header. On failure the result
     * carries CONTAINER_NAME service-unavailable and a message key in DATA instead of throwing.
     */
    public static JSONObject getHeaderDetails(Long productId, Long productType, JSONObject layoutParams, HttpServletRequest request) throws Exception {
        JSONObject headerDetails = new JSONObject();
        try {
            HttpSession session = request.getSession();
            // The cached copy is reused only when isHeaderChange is true; for example with type 3
            // cached and isHeaderChange absent or false, the API is called again and the entry
            // overwritten.
            if (session.getAttribute("headerDetails" + productType) != null && layoutParams.optBoolean("isHeaderChange")) {
                headerDetails = (JSONObject) session.getAttribute("headerDetails" + productType);
                return headerDetails;
            }
            RestAPI api = new RestAPI();
            Properties params = new Properties();
            params.put("params", layoutParams.toString());
            api.execute(productId, "GET_HEADER_DETAILS", params);
            headerDetails = new JSONObject(api.getResponseText());
            // Cached only on success; the failure object built in the catch is never stored, so
            // the next call retries.
            session.setAttribute("headerDetails" + productType, headerDetails);
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
            headerDetails.put("CONTAINER_NAME", "service-unavailable");
            headerDetails.put("DATA", "ads.restapi.error.service_unavailable");
        }
        return headerDetails;
    }

    /**
     * Builds the domain-selection header: allowed domains as SERVER_VALUE and CLIENT_VALUE pairs,
     * the current domain, PRODUCT_TYPE 1 and a label resolved from the given bundle key. Returns
     * null when anything throws, for example when the session has no AUTH_OBJECT.
     */
    public static JSONObject getDomainDetails(HttpServletRequest request, ADSResourceBundle rb, String labelText) {
        try {
            HttpSession session = request.getSession();
            AuthObject authObject = (AuthObject)session.getAttribute("AUTH_OBJECT");
            JSONArray domainsList = ADSDomainHandler.getAllowedDomainsList();
            JSONArray domainSelectionList = new JSONArray();
            for (int i=0; i<domainsList.length(); i++) {
                JSONObject domainData = domainsList.getJSONObject(i);
                JSONObject data = new JSONObject();
                data.put("SERVER_VALUE", domainData.getString("DOMAIN_NAME"));
                data.put("CLIENT_VALUE", domainData.getString("DOMAIN_FLAT_NAME"));
                domainSelectionList.put(data);
            }
            // When the session was authenticated against ADSAuthenticatorUtil.ADS_AUTHENTICATION
            // instead of a domain, the default domain is shown as current.
            String domainName = (authObject.getDomainName().equals(ADSAuthenticatorUtil.ADS_AUTHENTICATION)) ? ADSDomainHandler.getDefaultDomainName() : authObject.getDomainName();
            JSONObject domainDetails = new JSONObject();
            domainDetails.put("domainList", domainSelectionList);
            domainDetails.put("currentDomain", domainName);
            // Type 1 here matches the domain branch in getTabContainerDetails, so this header is
            // recognised as the domain type.
            domainDetails.put("PRODUCT_TYPE", 1L);
            domainDetails.put("label", rb.getString(labelText));
            JSONObject lhsHeader = new JSONObject();
            lhsHeader.put("component","domain-selection");
            lhsHeader.put("data", domainDetails);
            return lhsHeader;
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
            return null;
        }
    }

    /**
     * Returns the product's first PRODUCT_TYPE as a string, defaulting to "1" when the lookup
     * fails; a null value would come back as "null".
     */
    public static String getProductType(long productId) {
        String productType = String.valueOf(1L);
        try {
            Criteria c = new Criteria(Column.getColumn("ADSProductsVsTypes", "PRODUCT_ID"), productId, 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSProductsVsTypes", c);
            Row r = dO.getFirstRow("ADSProductsVsTypes");
            productType = String.valueOf(r.get("PRODUCT_TYPE"));
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return productType;
    }

    /**
     * Maps each tab id, as a string key, to the header component configured for it; if a tab has
     * several rows, the last one read wins.
     */
    public static JSONObject getHeaderComponent(HttpServletRequest request, ADSResourceBundle rb) {
        JSONObject result = new JSONObject();
        try {
            DataObject dO = CommonUtil.getPersistence().get("ADSLayoutTabsVsHeaderComponent", (Criteria) null);
            Iterator it = dO.getRows("ADSLayoutTabsVsHeaderComponent", (Criteria) null);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String headerComponent = (String) row.get("HEADER_COMPONENT");
                result.put(String.valueOf(row.get("TAB_ID")), getComponentData(headerComponent, request, rb));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return result;
    }

    /**
     * Builds header data for a named component: dsp-dashboard-selection lists a fixed Workgroup
     * Servers entry followed by the allowed domains, domain-selection delegates to
     * getDomainDetails, and any other name gets an empty data object.
     */
    private static JSONObject getComponentData(String componentName, HttpServletRequest request, ADSResourceBundle rb) {
        JSONObject lhsHeader = new JSONObject();
        try {
            if (componentName.equals("dsp-dashboard-selection")) {
                HttpSession session = request.getSession();
                AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");
                JSONArray domainsList = ADSDomainHandler.getAllowedDomainsList();
                JSONArray domainSelectionList = new JSONArray();
                JSONObject data = new JSONObject();
                // This fixed entry is always first and is also the fallback current view below.
                data.put("SERVER_VALUE", "Workgroup Servers");
                data.put("CLIENT_VALUE", "Workgroup Servers");
                domainSelectionList.put(data);
                for (int i = 0; i < domainsList.length(); i++) {
                    JSONObject domainData = domainsList.getJSONObject(i);
                    data = new JSONObject();
                    data.put("SERVER_VALUE", domainData.getString("DOMAIN_NAME"));
                    data.put("CLIENT_VALUE", domainData.getString("DOMAIN_FLAT_NAME"));
                    domainSelectionList.put(data);
                }
                String domainName = (authObject.getDomainName().equals(ADSAuthenticatorUtil.ADS_AUTHENTICATION)) ? ADSDomainHandler.getDefaultDomainName() : authObject.getDomainName();
                // A null or empty domain name falls back to the fixed Workgroup Servers entry so
                // the selector always has a current value.
                if (domainName == null || domainName.equalsIgnoreCase("")) {
                    domainName = "Workgroup Servers";
                }
                JSONObject domainDetails = new JSONObject();
                domainDetails.put("dashboardList", domainSelectionList);
                domainDetails.put("currentDashboardView", domainName);
                domainDetails.put("label", "Showing");
                lhsHeader.put("component", "dsp-dashboard-selection");
                lhsHeader.put("data", domainDetails);
            } else if (componentName.equals("domain-selection")) {
                // getDomainDetails returns null on failure, so this branch can yield null for the
                // tab.
                lhsHeader = getDomainDetails(request, rb, "ads.home.layout.header.select_domain");
            } else {
                lhsHeader.put("component", componentName);
                lhsHeader.put("data", new JSONObject());
            }
        } catch (Exception e) {
            // Only the exception text is concatenated into the message, so no stack trace is
            // logged.
            logger.log(Level.INFO, "Exception in DashboardAction:getComponentData" + e);
        }
        return lhsHeader;
    }

    /**
     * Builds the promotion container for a tab: the data always holds productDetails, and
     * description, download and buy links, screenshot, heading, an optional trynow flag and link
     * list are added when a promotion row exists. The container name and IS_CUSTOM are set even
     * with no promotion, unless an exception stops the method first.
     */
    public static JSONObject getPromotionalComponent(Long tabId, JSONObject productDetails){
        JSONObject result = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("productDetails", productDetails);
            List tablesList = new ArrayList();
            tablesList.add("ADSLayoutTabsVsPromotion");
            tablesList.add("ADSLayoutTabsVsPromotionLinks");
            Criteria cri = new Criteria(Column.getColumn("ADSLayoutTabsVsPromotion", "TAB_ID"), tabId, 0);
            boolean[] isLeftJoins = new boolean[tablesList.size()];
            Arrays.fill(isLeftJoins, true);
            DataObject dataObject = CommonUtil.getPersistence().get(QueryConstructor.get(tablesList, isLeftJoins, cri));
            if(!dataObject.isEmpty()){
                Row row1 = dataObject.getFirstRow("ADSLayoutTabsVsPromotion");
                data.put("description", row1.get("DESCRIPTION"));
                // Requires PRODUCT_ID in productDetails; without it this throws and the method
                // returns an empty object.
                data.put("downloadLink", CommonUtil.getDownloadUrl(Long.valueOf(productDetails.getLong("PRODUCT_ID"))));
                data.put("screenShotIcon", row1.get("SCREENSHOT_ICON"));
                data.put("buyNowLink", row1.get("BUY_NOW_LINK"));
                data.put("heading", row1.get("HEADING"));
                // A missing IS_ACTIVATED counts as activated, so trynow appears only when the flag
                // is explicitly false.
                if (!productDetails.optBoolean("IS_ACTIVATED", true)) {
                        data.put("trynow", true);
                }
                // The join may return links for several promotions; filtering by the first
                // promotion's id keeps only its links.
                Criteria linkCriteria = new Criteria(Column.getColumn("ADSLayoutTabsVsPromotionLinks","PROMOTION_ID"), row1.get("PROMOTION_ID"), 0);
                Iterator iterator = dataObject.getRows("ADSLayoutTabsVsPromotionLinks", linkCriteria);
                JSONArray linkArray = new JSONArray();
                while(iterator.hasNext()){
                    Row row2 = (Row)iterator.next();
                    JSONObject link = new JSONObject();
                    link.put("LINK", row2.get("LINK"));
                    link.put("DISPLAY_NAME", row2.get("DISPLAY_NAME"));
                    linkArray.put(link);
                }
                data.put("links", linkArray);
            }
            result.put("CONTAINER_NAME", "dashboard/dashboard-promotion");
            result.put("IS_CUSTOM", true);
            result.put("DATA", data);
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return result;
    }

    /**
     * Extended promotion builder: selects the promotion by product id when isFwDashboardRequest is
     * true, otherwise by tab id, and treats the download URL, buy-now link and each link value as
     * resource bundle keys. For tab requests it also adds a jump URL into the parent application
     * when the parent differs from this product and is integrated.
     */
    public static JSONObject getPromotionalComponent(Long tabId, JSONObject productDetails, boolean isFwDashboardRequest, Long productId, HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            ADSResourceBundle rb;
            // The request bundle is preferred so text follows the caller's locale; a null request
            // falls back to the default bundle.
            if(request!= null){
               rb = I18N.getInstance().getBundle(request);
            }else{
               rb = I18N.getInstance().getBundle();
            }
            JSONObject data = new JSONObject();
            data.put("productDetails", productDetails);

            List tablesList = new ArrayList<>();
            tablesList.add("ADSLayoutTabsVsPromotion");
            tablesList.add("ADSLayoutTabsVsPromotionLinks");

            Criteria cri = null;

            if (isFwDashboardRequest) {
                cri = new Criteria(Column.getColumn("ADSLayoutTabsVsPromotion", "PRODUCT_ID"), productId, 0);
            } else {
                cri = new Criteria(Column.getColumn("ADSLayoutTabsVsPromotion", "TAB_ID"), tabId, 0);
            }

            boolean[] isLeftJoins = new boolean[tablesList.size()];
            Arrays.fill(isLeftJoins, true);
            DataObject dataObject = CommonUtil.getPersistence().get(QueryConstructor.get(tablesList, isLeftJoins, cri));
            if (!dataObject.isEmpty()) {
                Row row1 = dataObject.getFirstRow("ADSLayoutTabsVsPromotion");
                data.put("description", row1.get("DESCRIPTION"));
                // The download key comes from the productId argument here, not from productDetails
                // as in the tab-only overload.
                data.put("downloadLink", rb.getString(CommonUtil.getDownloadUrl(productId)));
                data.put("screenShotIcon", row1.get("SCREENSHOT_ICON"));
                data.put("buyNowLink", rb.getString((String)row1.get("BUY_NOW_LINK")));
                data.put("heading", row1.get("HEADING"));
                if (!productDetails.optBoolean("IS_ACTIVATED", true)) {
                    data.put("trynow", true);
                }

                // As in the tab-only overload, only links of the first promotion row are kept.
                Criteria linkCriteria = new Criteria(Column.getColumn("ADSLayoutTabsVsPromotionLinks", "PROMOTION_ID"), row1.get("PROMOTION_ID"), 0);
                Iterator iterator = dataObject.getRows("ADSLayoutTabsVsPromotionLinks", linkCriteria);
                JSONArray linkArray = new JSONArray();
                while (iterator.hasNext()) {
                    Row row2 = (Row) iterator.next();
                    JSONObject link = new JSONObject();
                    link.put("LINK", rb.getString((String)row2.get("LINK")));
                    link.put("DISPLAY_NAME", row2.get("DISPLAY_NAME"));
                    linkArray.put(link);
                }
                data.put("links", linkArray);
                if (isFwDashboardRequest) {
                    data.put("productDetails", productDetails);
                }
            }

            // Without a configured parent app, the current product name is used, and isSameProduct
            // below then presumably skips the jump section; the three checks must all pass for it
            // to run.
            String parentAppName = CommonUtil.getParentAppName();

            if (parentAppName == null) {
                parentAppName = CommonUtil.getProductName();
            }

            if (!CommonUtil.isSameProduct(parentAppName)) {
                if (CommonUtil.isProductIntegrated(parentAppName)) {
                    if (!isFwDashboardRequest) {
                        JSONObject parentSettings = com.calvodex.ads.fw.util.jumpto.JumpToHandler.getProductSettings(parentAppName);
                        // Uses the settings object under whichever key the iterator yields first;
                        // with a single entry that is the only one.
                        parentSettings = parentSettings.getJSONObject(String.valueOf(parentSettings.keys().next()));

                        String parentJumptoUrl = CommonUtil.getProductParamValue("PARENT_JUMPTO_URL");
                        // The display name is appended to the configured base with no separator,
                        // so the base must already end where the name belongs.
                        parentJumptoUrl = parentJumptoUrl + CommonUtil.getProductDisplayName(productId);
                        parentSettings.put("API_URL", parentJumptoUrl);

                        String url = CommonUtil.constructURL(parentSettings).toString();
                        data.put("PRODUCT_NAME", CommonUtil.getProductName(productDetails.getLong("PRODUCT_ID")));
                        data.put("URL", url);
                        data.put("IS_CUSTOM_APP", productDetails.optString("IS_CUSTOM_APP", String.valueOf(false)));
                        data.put("IS_INTEGRATED", CommonUtil.isProductIntegrated(productDetails.getLong("PRODUCT_ID")));
                        data.put("TARGET", parentSettings.optString("TARGET"));
                    }
                }
            }
            result.put("CONTAINER_NAME", "dashboard/dashboard-promotion");
            result.put("IS_CUSTOM", true);
            result.put("DATA", data);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while processing promotional component", e);
        }
        return result;
    }

    /**
     * Adds each parameter configured for the tab into layoutParams and returns the same object.
     * PARAM_TYPE REQUEST copies the request attribute named by PARAM_VALUE, SESSION copies the
     * session attribute of that name, and any other type stores PARAM_VALUE literally.
     */
    public static JSONObject getAdditionalParams(Long tabId, HttpServletRequest request, JSONObject layoutParams){
        try {
            // getSession creates a session when the request has none, so the SESSION branch always
            // has one to read.
            HttpSession session = request.getSession();
            Criteria cri = new Criteria(Column.getColumn("ADSLayoutTabsVsParams", "TAB_ID"), tabId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSLayoutTabsVsParams", cri);
            if(!dataObject.isEmpty()){
                Iterator iterator = dataObject.getRows("ADSLayoutTabsVsParams");
                while(iterator.hasNext()){
                    Row row = (Row)iterator.next();
                    String paramType = (String)row.get("PARAM_TYPE");
                    String paramName = (String)row.get("PARAM_NAME");
                    String paramValue = (String)row.get("PARAM_VALUE");
                    // A null PARAM_TYPE throws here, and the catch stops the remaining rows while
                    // keeping the parameters added so far.
                    if(paramType.equalsIgnoreCase("REQUEST")){
                        layoutParams.put(paramName, request.getAttribute(paramValue));
                        continue;
                    } else if(paramType.equalsIgnoreCase("SESSION")){
                        layoutParams.put(paramName, session.getAttribute(paramValue));
                        continue;
                    }
                    layoutParams.put(paramName, paramValue);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return layoutParams;
    }

    /**
     * Package-private check: with layoutName, the request is a dashboard when the joined fetch for
     * that layout holds no ADSLayoutGroup row; without it, only an isEmbedDashboard flag set to
     * true makes it one.
     */
    static boolean isDashboardRequest(JSONObject layoutParams) {
        boolean isDashboardRequest = false;
        if(layoutParams.has("layoutName")) {
            try {
                String layoutName = layoutParams.getString("layoutName");
                ArrayList<String> tableList = new ArrayList<>();
                tableList.add("ADSLayout");
                tableList.add("ADSLayoutGroup");

                Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), layoutName, 0);
                DataObject dataObject = CommonUtil.getPersistence().get(tableList, criteria);

                if(!dataObject.containsTable("ADSLayoutGroup")) {
                    isDashboardRequest = true;
                }
            } catch (DataAccessException | JSONException ex) {
                DashboardAction.logger.log(Level.INFO, ex.getMessage(), ex);
            }
        } else if(layoutParams.optBoolean("isEmbedDashboard")) {
            isDashboardRequest = true;
        }

        return isDashboardRequest;
    }
}
