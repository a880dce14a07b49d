/*
 * Static helpers that back a dashboard layout. They read product rows joined to layout tabs, pick
 * a starting tab, and list the products, tabs and containers that pass the enabled, delegation and
 * API checks. They also insert new dashboard containers with their option rows, and assemble a
 * tab's container data with headers built from domain lists or remote product calls. Other helpers
 * build promotional components and merge per-tab parameters into the caller's layout parameters.
 * No mutable fields are shared; state lives in database tables and in session attributes such as
 * "AUTH_OBJECT" and the cached "headerDetails" entries. Nearly every method logs failures at
 * SEVERE and returns an empty or partly filled result, null or 0 instead of throwing.
 */
package com.calvodex.ads.fw.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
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
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ProductComponentUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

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
 * Every member is static, so callers use the class directly and nothing is kept between calls
 * except what is written to the database or the HTTP session.
 */
public class DashboardHandler {

    private static final Logger LOGGER = Logger.getLogger(DashboardHandler.class.getName());

    /* This method is used to get product details related to a tab. */
    public static JSONObject getProductDetails(Long tabId) {
        // Passes false so the lookup joins through ADSLayoutTabsVsProducts and matches on the tab
        // rather than on a product id.
        return getProductDetails(tabId, false);
    }

    /**
     * Left-joins the product tables and returns one product's flags as JSON, or an empty object
     * when nothing matches or the query fails. The flag decides how criteriaValue is read. When it
     * is false, the value is a tab id, and the tab mapping table is added to the join so the
     * criterion can name TAB_ID. When it is true, the value is a product id and only the two
     * product tables are joined.
     */
    public static JSONObject getProductDetails(Long criteriaValue, boolean isFwDashboardRequest) {
        JSONObject productDetails = new JSONObject();
        try {
            List<String> tableList = new ArrayList<>();
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");

            Criteria c;

            if (!isFwDashboardRequest) {
                tableList.add("ADSLayoutTabsVsProducts");
                c = new Criteria(Column.getColumn("ADSLayoutTabsVsProducts", "TAB_ID"), criteriaValue, 0);
            } else {
                c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), criteriaValue, 0);
            }

            // One join flag per table, all true, so the array must be sized after tableList is
            // final: three entries for a tab lookup, two for a product lookup.
            boolean[] isLeftJoins = new boolean[tableList.size()];
            Arrays.fill(isLeftJoins, true);
            DataObject dataObject = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));
            // An empty result leaves productDetails with no keys; getTabList relies on a missing
            // PRODUCT_ID to recognise tabs without a product.
            if (!dataObject.isEmpty()) {
                Row r = dataObject.getRow("ADSProducts");
                productDetails.put("IS_ENABLED", (Boolean) r.get("IS_ENABLED"));
                productDetails.put("PRODUCT_ID", (Long) r.get("PRODUCT_ID"));
                productDetails.put("PRODUCT_NAME", (String) r.get("PRODUCT_NAME"));
                productDetails.put("DISPLAY_NAME", (String) r.get("DISPLAY_NAME"));
                productDetails.put("IS_PRIMARY_PRODUCT", (Boolean) r.get("IS_PRIMARY_PRODUCT"));
                // True only when the left join actually produced an ADSProductDetails row for the
                // matched product.
                productDetails.put("IS_PRODUCT_INTEGRATED", dataObject.containsTable("ADSProductDetails"));

                // Stays false when the product has no details row, so the key is always present in
                // a non-empty result.
                boolean isRemotelyHosted = false;

                if (dataObject.containsTable("ADSProductDetails")) {
                    Row adsProductDetailsRow = dataObject.getRow("ADSProductDetails");
                    // A null IS_REMOTELY_HOSTED fails unboxing here, and the catch below then
                    // returns the object with the keys already set but without IS_REMOTELY_HOSTED.
                    isRemotelyHosted = (Boolean) adsProductDetailsRow.get("IS_REMOTELY_HOSTED");
                }

                productDetails.put("IS_REMOTELY_HOSTED", isRemotelyHosted);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured at DashboardHandler : ", e);
        }
        return productDetails;
    }

    /**
     * Same product read as getProductDetails, but the product is located through the ADSQuickLinks
     * row for the given container id. The result carries no IS_REMOTELY_HOSTED key. It is empty
     * when no quick link matches or the query fails.
     */
    public static JSONObject getQuickLinkDetails(Long conId) {
        JSONObject productDetails = new JSONObject();
        try {
            Criteria c = new Criteria(Column.getColumn("ADSQuickLinks", "CONTAINER_ID"), conId, 0);
            List<String> tableList = new ArrayList<>();
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            tableList.add("ADSQuickLinks");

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
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while getting QuickLinks : ", e);
        }
        return productDetails;
    }

    /* This method is used to retrieve the ID of a tab linked to an enabled primary product or integrated product. */
    public static Long getIntegratedTabId() {
        try {
            List<String> tableList = new ArrayList<>();
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            tableList.add("ADSLayoutTabsVsProducts");
            boolean[] isLeftJoins = new boolean[tableList.size()];
            // Read once so both passes apply the same delegation rule.
            boolean hideUndelegatedComponents = TechnicianUtil.hideUndelegatedComponents();

            Arrays.fill(isLeftJoins, true);
            // A null criteria loads every LHS row; sorting happens in memory on the fetched
            // DataObject, which fixes the order both passes walk.
            DataObject dataObject = CommonUtil.getPersistence().get("ADSLayoutLHS", (Criteria) null);
            dataObject.sortRows("ADSLayoutLHS", new SortColumn[]{new SortColumn(Column.getColumn("ADSLayoutLHS", "PRIORITY_ID"), true)});
            if (!dataObject.isEmpty()) {
                Row r;
                Criteria c;
                DataObject productDataObject;
                // Defaults to an empty list and is only replaced when hiding is on, so the list is
                // used only together with the hide flag.
                ArrayList<Long> delegatedProducts = new ArrayList<>();
                if (hideUndelegatedComponents) {
                    delegatedProducts = TechnicianUtil.getDelegatedProducts();
                }
                Iterator it = dataObject.getRows("ADSLayoutLHS");
                while (it.hasNext()) {
                    r = (Row) it.next();
                    // Each tab gets a fresh criterion, because and() returns a new combined
                    // criterion and reusing it would keep the previous tab's conditions.
                    c = new Criteria(Column.getColumn("ADSLayoutTabsVsProducts", "TAB_ID"), r.get("TAB_ID"), 0);
                    c = c.and(new Criteria(Column.getColumn("ADSProducts", "IS_ENABLED"), true, 0));
                    if (hideUndelegatedComponents) {
                        // Limits the joined product to the delegated product ids passed as an
                        // array.
                        c = c.and(new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), delegatedProducts.toArray(), 8));
                    }
                    productDataObject = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));
                    // A details row in the joined result is what marks the tab's product as
                    // integrated in this pass.
                    if (productDataObject.containsTable("ADSProductDetails")) {
                        try {
                            // The returned id is discarded; only whether getAPIId throws matters,
                            // and a throw skips this tab and moves on to the next one.
                            RestAPIUtil.getAPIId((Long) productDataObject.getFirstRow("ADSLayoutTabsVsProducts").get("PRODUCT_ID"), "LOAD_DASHBOARD_CONTAINERS");
                        } catch (Exception e) {
                            continue;
                        }
                        return (Long) r.get("TAB_ID");
                    }
                }
                // No integrated tab found; fall back to the first tab of an enabled primary product.
                it = dataObject.getRows("ADSLayoutLHS");
                // The loop ends in one of two ways: it returns null once the iterator runs out, or
                // it exits with r on the first tab whose query returned rows.
                do {
                    if (!it.hasNext()) {
                        return null;
                    }
                    r = (Row) it.next();
                    c = new Criteria(Column.getColumn("ADSLayoutTabsVsProducts", "TAB_ID"), r.get("TAB_ID"), 0);
                    c = c.and(new Criteria(Column.getColumn("ADSProducts", "IS_ENABLED"), true, 0));
                    c = c.and(new Criteria(Column.getColumn("ADSProducts", "IS_PRIMARY_PRODUCT"), true, 0));
                    if (hideUndelegatedComponents) {
                        c = c.and((new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), delegatedProducts.toArray(), 8)));
                    }
                    productDataObject = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));
                } while (productDataObject.isEmpty());
                return (Long) r.get("TAB_ID");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting Integrated Tab ID : ", e);
        }
        // Reached when ADSLayoutLHS is empty or an exception was logged.
        return null;
    }

    /**
     * Resolves the product name to an id and takes the tab of the first ADSLayoutTabsVsProducts
     * row for it. It then confirms that the tab has an enabled product before returning that tab
     * id. Returns null when the product has no tab, when the check finds nothing, or on error.
     */
    public static Long getTabId(String productName) {
        try {
            List<String> tableList = new ArrayList<>();
            tableList.add("ADSProducts");
            tableList.add("ADSLayoutTabsVsProducts");
            boolean[] isLeftJoins = new boolean[tableList.size()];
            Arrays.fill(isLeftJoins, true);
            Criteria c = new Criteria(Column.getColumn("ADSLayoutTabsVsProducts", "PRODUCT_ID"), CommonUtil.getProductId(productName), 0);
            // Only the mapping table is read here; if the product maps to several tabs, getRow
            // yields one of them and the others are ignored.
            DataObject dataObject = CommonUtil.getPersistence().get("ADSLayoutTabsVsProducts", c);
            if (dataObject.isEmpty()) {
                return null;
            }

            Row r = dataObject.getRow("ADSLayoutTabsVsProducts");
            Criteria cr = new Criteria(Column.getColumn("ADSLayoutTabsVsProducts", "TAB_ID"), r.get("TAB_ID"), 0);
            // The check matches on the tab, not the named product, so it passes when any enabled
            // product is linked to that tab.
            cr = cr.and(new Criteria(Column.getColumn("ADSProducts", "IS_ENABLED"), true, 0));
            DataObject tabDataObject = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, cr));
            if (tabDataObject.isEmpty()) {
                return null;
            }
            return (Long) r.get("TAB_ID");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting Tab ID : ", e);
            return null;
        }
    }

    /* This method is used to get the list of all enabled products. */
    public static JSONArray getProductsList() {
        // Uses GET_WIDGET_DETAILS as the API that each listed product must have registered.
        return getProductsList("GET_WIDGET_DETAILS");
    }

    /**
     * Lists products in PRIORITY_ID order as objects holding COMPONENT_ID and COMPONENT_NAME, the
     * display name. A product is listed only if it is delegated to the current user, is running,
     * has an API id for widgetAPI and has IS_ENABLED true. Exceptions from getAPIId skip just that
     * product, while any other exception ends the loop and returns what was collected so far.
     */
    public static JSONArray getProductsList(String widgetAPI) {
        JSONArray productsList = new JSONArray();
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(Arrays.asList(new String[]{"ADSProductDetails", "ADSProducts"}), (Criteria) null);
            dataObject.sortRows("ADSProducts", (new SortColumn[]{new SortColumn(new Column("ADSProducts", "PRIORITY_ID"), true)}));
            Iterator i = dataObject.getRows("ADSProducts", (Criteria) null);
            // Fetched once, since every product is checked against the same current user.
            Long userId = UserHandler.getUserId();
            while (i.hasNext()) {
                Row r = (Row) i.next();
                JSONObject productDetails = new JSONObject();
                // The entry is built before the checks and is simply dropped when any check fails.
                productDetails.put("COMPONENT_ID", (Long) r.get("PRODUCT_ID"));
                productDetails.put("COMPONENT_NAME", r.get("DISPLAY_NAME"));
                if (TechnicianUtil.isProductDelegated(userId, (Long) r.get("PRODUCT_ID")) && ProductComponentUtil.isProductRunning((Long) r.get("PRODUCT_ID"))) {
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
            LOGGER.log(Level.SEVERE, "Exception occurred while getting Product List : ", e);
        }
        return productsList;
    }

    /* This method returns the point product container IDs already added to the given tab for the given product. */
    public static ArrayList getUsedWidgetsList(long productId, long tabId) {
        ArrayList<String> usedWidgets = new ArrayList<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSTabVsContainer"));
            selectQuery.addJoin(new Join("ADSTabVsContainer", "ADSDashboardCustomization", new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, 1));
            Criteria criteria = new Criteria(Column.getColumn("ADSDashboardCustomization", "POINT_PRODUCT_ID"), (Long) productId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), (Long) tabId, 0));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("ADSDashboardCustomization", "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator i = dataObject.getRows("ADSDashboardCustomization");
            while (i.hasNext()) {
                try {
                    Row s = (Row) i.next();
                    // A null column value would pass through String.valueOf(Object) and be added
                    // as the text "null".
                    usedWidgets.add(String.valueOf(((Long) s.get("POINT_PRODUCT_CONTAINER_ID"))));
                } catch (Exception exp) {
                    LOGGER.log(Level.SEVERE, "Exception occurred while getting Used Widget List : ", exp);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured at DashboardHandler : ", e);
        }
        return usedWidgets;
    }

    /**
     * Adds a product widget to a tab by writing three rows in order, each in its own add call. It
     * writes the ADSLAYOUTCONTAINERS row, then the ADSTabVsContainer placement, then the
     * ADSDashboardCustomization mapping, and finally the option rows. A failure midway leaves the
     * earlier rows stored. data must hold CONTAINERDETAILS, COMPONENTDETAILS and CONTAINEROPTIONS.
     * On success the response carries the localised added message under sSTATUS; on failure it is
     * empty.
     */
    public static JSONObject addComponent(long layoutId, long tabId, JSONObject data) {
        JSONObject responseStatus = new JSONObject();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            JSONObject containerDetails = (JSONObject) data.get("CONTAINERDETAILS");
            JSONObject componentDetails = (JSONObject) data.get("COMPONENTDETAILS");
            // PRODUCT_ID is required even when PRODUCT_NAME is present, because getLong throws on
            // a missing key before the name lookup replaces the id.
            Long productId = containerDetails.getLong("PRODUCT_ID");
            if (containerDetails.has("PRODUCT_NAME")) {
                productId = CommonUtil.getProductId(containerDetails.optString("PRODUCT_NAME", null));
            }

            DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
            Row r = new Row("ADSLAYOUTCONTAINERS");
            r.set("LAYOUT_ID", layoutId);
            r.set("CONTAINER_NAME", componentDetails.optString("COMPONENT_DISPLAY_NAME", null));
            r.set("WIDTH", containerDetails.getLong("WIDTH"));
            // HEIGHT is optional and defaults to 0, while WIDTH and IS_CUSTOMIZABLE must be
            // present or getLong and getBoolean throw.
            r.set("HEIGHT", containerDetails.has("HEIGHT") ? containerDetails.getLong("HEIGHT") : 0L);
            r.set("IS_CUSTOMIZABLE", containerDetails.getBoolean("IS_CUSTOMIZABLE"));
            dataobject.addRow(r);
            CommonUtil.getPersistence().add(dataobject);
            // CONTAINER_ID was never set on this row, so the value read here is the one filled in
            // by the add; both following inserts key on it, which is why this insert must come
            // first.
            long containerId = ((Long) r.get("CONTAINER_ID")).longValue();

            // Appends the widget after the tab's existing containers: if the highest PRIORITY_ID
            // on the tab is 4, the new placement gets 5.
            long priority = CustomizationHandler.getMaxPriorityId("ADSTabVsContainer", "TAB_ID", String.valueOf(tabId)) + 1L;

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
            // Stores the product-side container id from the request, which differs from the new
            // local containerId; getUsedWidgetsList and getSecondaryComponentDetails read it back.
            r.set("POINT_PRODUCT_CONTAINER_ID", containerDetails.getLong("CONTAINER_ID"));
            dataobject.addRow(r);
            CommonUtil.getPersistence().add(dataobject);

            // addContainerOptions logs its own errors, so the success message below is still set
            // when option rows fail to store.
            addContainerOptions((JSONObject) data.get("CONTAINEROPTIONS"), containerId);

            responseStatus.put("sSTATUS", rb.getString("ads.home.layout.dashboard.widget_added_msg"));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while adding component : ", e);
        }
        return responseStatus;
    }

    /**
     * Stores each entry of options.TYPE as an ADSContainerVsType row and each entry of
     * options.DURATION as an ADSContainerVsDuration row for the container. Both values may be JSON
     * objects or JSON text. Only the values under each key are stored, not the keys. Both values
     * are parsed before anything is written, so a missing or malformed DURATION stores no type
     * rows either. A failure on one entry, such as a missing PRIORITY_ID, stops further rows but
     * keeps those already added.
     */
    public static void addContainerOptions(JSONObject options, Long containerId) {
        try {
            JSONObject typeDetails = (options.get("TYPE") instanceof JSONObject) ? (JSONObject) options.get("TYPE") : new JSONObject(options.getString("TYPE"));
            JSONObject durationDetails = (options.get("DURATION") instanceof JSONObject) ? (JSONObject) options.get("DURATION") : new JSONObject(options.getString("DURATION"));

            if (typeDetails.length() > 0) {
                Iterator keys = typeDetails.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    JSONObject typeValues = (JSONObject) typeDetails.get(key);
                    DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
                    Row r = new Row("ADSContainerVsType");
                    r.set("CONTAINER_ID", containerId);
                    r.set("TYPE", typeValues.optString("TYPE", null));
                    r.set("ICON_STYLE", typeValues.optString("ICON_STYLE", null));
                    r.set("TOOL_TIP_TEXT", typeValues.optString("TOOL_TIP_TEXT", null));
                    r.set("ONCLICK_FUNC", typeValues.optString("ONCLICK_FUNC", null));
                    r.set("PRIORITY_ID", typeValues.getLong("PRIORITY_ID"));
                    dataobject.addRow(r);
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
                    r.set("DURATION", durationValues.optString("DURATION", null));
                    r.set("TOOL_TIP_TEXT", durationValues.optString("TOOL_TIP_TEXT", null));
                    r.set("ONCLICK_FUNC", durationValues.optString("ONCLICK_FUNC", null));
                    r.set("PRIORITY_ID", durationValues.getLong("PRIORITY_ID"));
                    dataobject.addRow(r);
                    CommonUtil.getPersistence().add(dataobject);
                }
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while adding container options : ", e);
        }
    }

    /* This method is used to list the tabs of a layout whose products are enabled and, when a user is given, delegated to that user. */
    public static JSONArray getTabList(long layoutId) {
        // A null user means tabs are not filtered by delegation.
        return getTabList(layoutId, null);
    }

    /**
     * Returns the layout's tabs, in the order JSONUtil yields them, that should appear on the
     * dashboard. A tab with no product is always included. A tab with a product needs a
     * LOAD_DASHBOARD_CONTAINERS API for that product, must be primary or integrated, must be
     * delegated to userId when one is given, and must be enabled. An exception outside the inner
     * tries ends the loop and returns the tabs gathered so far.
     */
    public static JSONArray getTabList(long layoutId, Long userId) {
        JSONArray enabledTabs = new JSONArray();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            LayoutBean layout = new LayoutBean();
            JSONObject tabDetails = layout.getTabs(layoutId, rb);
            JSONObject productDetails;
            JSONArray tabs = JSONUtil.getOrderedJSONArray(tabDetails);
            for (int i = 0; i < tabs.length(); i++) {
                JSONObject tab = tabs.getJSONObject(i);
                productDetails = getProductDetails(tab.getLong("TAB_ID"));

                try {
                    // Probes for PRODUCT_ID; the catch adds tabs whose product lookup came back
                    // empty.
                    productDetails.getLong("PRODUCT_ID");
                } catch (Exception e) {
                    enabledTabs.put(tab);
                }

                try {
                    // For a tab without a product, getLong throws inside this try, so the continue
                    // also keeps that tab from being added a second time below.
                    RestAPIUtil.getAPIId(productDetails.getLong("PRODUCT_ID"), "LOAD_DASHBOARD_CONTAINERS");
                } catch (Exception e) {
                    continue;
                }

                // getBoolean throws if either flag is missing, and that exception is caught only
                // by the outer handler, which stops the whole loop.
                if (productDetails.getBoolean("IS_PRIMARY_PRODUCT") || productDetails.getBoolean("IS_PRODUCT_INTEGRATED")) {
                    if (userId == null || TechnicianUtil.isProductDelegated(userId, productDetails.getLong("PRODUCT_ID"))) {
                        if (productDetails.has("IS_ENABLED") && productDetails.getBoolean("IS_ENABLED")) {
                            enabledTabs.put(tab);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting Tabs List :", e);
        }
        return enabledTabs;
    }

    /**
     * Returns the CONTAINER_ID of every ADSTabVsContainer row for the tab, in the row order of the
     * fetched DataObject. It returns an empty array when there are none or on error.
     */
    public static JSONArray getContainerList(long tabId) {
        JSONArray list = new JSONArray();
        try {
            Criteria c = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, 0);
            DataObject dataobject = CommonUtil.getPersistence().get("ADSTabVsContainer", c);
            Iterator i = dataobject.getRows("ADSTabVsContainer", c);
            Row r;
            while (i.hasNext()) {
                r = (Row) i.next();
                list.put((Long) r.get("CONTAINER_ID"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting Container List : ", e);
        }
        return list;
    }

    /**
     * Looks up the first customization row for a local container and returns the product-side
     * container id as CONTAINER_ID, along with PRODUCT_ID and the product's PRODUCT_TYPE. If
     * either lookup fails, the error is logged and only the keys added so far are returned.
     * getTabContainerDetails therefore checks for PRODUCT_TYPE before reading it.
     */
    public static JSONObject getSecondaryComponentDetails(long containerId) {
        JSONObject componentDetails = new JSONObject();
        try {
            Criteria c = new Criteria(Column.getColumn("ADSDashboardCustomization", "CONTAINER_ID"), containerId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSDashboardCustomization", c);

            Row r = dataObject.getFirstRow("ADSDashboardCustomization");

            componentDetails.put("CONTAINER_ID", (Long) r.get("POINT_PRODUCT_CONTAINER_ID"));

            Long productId = (Long) r.get("POINT_PRODUCT_ID");
            componentDetails.put("PRODUCT_ID", productId);

            c = new Criteria(Column.getColumn("ADSProductsVsTypes", "PRODUCT_ID"), productId, 0);
            dataObject = CommonUtil.getPersistence().get("ADSProductsVsTypes", c);
            r = dataObject.getFirstRow("ADSProductsVsTypes");
            componentDetails.put("PRODUCT_TYPE", (Long) r.get("PRODUCT_TYPE"));

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting Secondary component details : ", e);
        }
        return componentDetails;
    }

    /**
     * Removes, through WidgetsHandler, every local container mapped to the given product id. An
     * exception stops the loop and leaves the remaining containers in place.
     */
    public static void removeSecondaryComponentDetails(long productId) {
        try {
            Criteria c = new Criteria(Column.getColumn("ADSDashboardCustomization", "POINT_PRODUCT_ID"), productId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSDashboardCustomization", c);
            Iterator i = dataObject.getRows("ADSDashboardCustomization", c);
            Row r;
            while (i.hasNext()) {
                r = (Row) i.next();
                WidgetsHandler.removeComponent((Long) r.get("CONTAINER_ID"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while removing Secondary component details : ", e);
        }
    }

    /**
     * Renames every ADSEmbedWidgetDetails row for the tab and container pair, then writes the
     * whole DataObject back through the lite persistence. With no matching rows the update is
     * given an unchanged object.
     */
    public static void updateEmbedWidgetName(long tabId, long containerId, String containerName) {
        try {
            Criteria c = new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "TAB_ID"), tabId, 0);
            c = c.and(new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "CONTAINER_ID"), containerId, 0));
            DataObject dataObject = CommonUtil.getPersistence().get("ADSEmbedWidgetDetails", c);

            Iterator i = dataObject.getRows("ADSEmbedWidgetDetails", c);
            Row r;
            while (i.hasNext()) {
                r = (Row) i.next();
                r.set("CONTAINER_NAME", containerName);
                dataObject.updateRow(r);
            }
            CommonUtil.getPersistenceLite().update(dataObject);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while updating embed widget name : ", e);
        }
    }

    /* This method is used to retrieve the layout linked to the specified user. */
    public static long getLayoutId(long userId) {
        // Returns 0 when the layout cannot be loaded; the boxed value is unboxed on return, so
        // callers get a primitive and never null.
        Long layoutId = 0L;
        try {
            LayoutBean layout = new LayoutBean();
            JSONObject layoutDataModel = layout.getLayout(userId, null);
            layoutId = layoutDataModel.getLong("LAYOUT_ID");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting Layout ID : ", e);
        }
        return layoutId;
    }

    /**
     * Same as the single-argument form but selects the layout by name; the single-argument form
     * passes null for the name.
     */
    public static long getLayoutId(long userId, String layoutName) {
        Long layoutId = 0L;
        try {
            LayoutBean layout = new LayoutBean();
            JSONObject layoutDataModel = layout.getLayout(userId, layoutName);
            layoutId = layoutDataModel.getLong("LAYOUT_ID");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting Layout ID : ", e);
        }
        return layoutId;
    }

    /**
     * Builds a tab's container data for display. It starts from the layout's DATA, an array of
     * arrays of container objects. Containers whose product is not delegated to the current user
     * are removed, and each kept container is stamped with PRODUCT_NAME and PRODUCT_TYPE. One
     * header is built per distinct product type. Type 1 uses the domain selector and other types
     * use the product's remote header. layoutParams.domainName is either a JSON object keyed by
     * product type, which means multiple headers, or a single domain name. An exception ends
     * processing and returns the object modified so far.
     */
    public static JSONObject getTabContainerDetails(Long tabId, HttpServletRequest request, JSONObject layoutParams) {
        JSONObject tabContainers = new JSONObject();
        try {
            LayoutBean layout = new LayoutBean();
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            tabContainers = layout.getTabContainerDetails(tabId, rb, false, request);
            JSONArray lhsContainersData = tabContainers.getJSONArray("DATA");
            JSONArray headerList = new JSONArray();
            JSONArray typeList = new JSONArray();
            boolean isHeaderAvailable = false;
            boolean isHeaderChanged = (layoutParams.optBoolean("isHeaderChanged", false));
            boolean isMultipleHeaders = false;
            JSONObject selectedHeaders = new JSONObject();
            try {
                // A missing domainName yields an empty string and a plain domain name is not JSON,
                // so in both cases the parse throws and single-header mode is used.
                selectedHeaders = new JSONObject(layoutParams.optString("domainName"));
                isMultipleHeaders = true;
            } catch (JSONException e) {
                isMultipleHeaders = false;
                LOGGER.log(Level.INFO, "The tab contains only a single header");
            }
            boolean isNoProductDelegated=true;
            for (int i = 0; i < lhsContainersData.length(); i++) {
                JSONArray containers = lhsContainersData.getJSONArray(i);
                for (int j = 0; j < containers.length(); j++) {
                    JSONObject containerData = containers.getJSONObject(j);
                    JSONObject componentDetails = getSecondaryComponentDetails(containerData.getLong("CONTAINER_ID"));
                    // An empty component lookup makes getLong throw here, and the outer catch then
                    // abandons the remaining containers.
                    String productName = CommonUtil.getProductDisplayName(componentDetails.getLong("PRODUCT_ID"));
                    Long productType = componentDetails.has("PRODUCT_TYPE") ? componentDetails.getLong("PRODUCT_TYPE") : null;
                    Long productId =componentDetails.getLong("PRODUCT_ID");
                    // Removing index j shifts the next container into position j, so the index is
                    // stepped back and the removed container is not processed further.
                    if(!TechnicianUtil.isProductDelegated(UserHandler.getUserId(), productId)) {
                        // The container is deleted from the returned data, so undelegated widgets
                        // never reach the client.
                        containers.remove(j);
                        j--;
                        continue;
                    }
                    // This is set only for containers whose product is delegated.
                    isNoProductDelegated=false;
                    // Only one header is built per product type.
                    Boolean getHeader = (productType != null);
                    // Example: after a type-1 header has been built, typeList holds 1, so a second
                    // type-1 container sets getHeader to false and no duplicate header is made.
                    for (int k = 0; k < typeList.length(); k++) {
                        if (productType == null || productType.equals(typeList.getLong(k))) {
                            getHeader = false;
                        }
                    }
                    if (getHeader) {
                        isHeaderAvailable = true;
                        typeList.put(productType);
                        Boolean isAvailable = true;
                        JSONObject header = new JSONObject();
                        if (productType == 1) {
                            
                            // With multiple headers both branches use the domain stored for type
                            // 1. The flag only matters in single mode, where a changed header
                            // takes domainName as the current domain. Otherwise the logged-in
                            // domain is used.
                            if (isHeaderChanged) {
                                if (isMultipleHeaders) {
                                    header = getDomainDetails(request, rb, "ads.common.text.domain", selectedHeaders.optString(String.valueOf(productType), null));
                                } else {
                                    header = getDomainDetails(request, rb, "ads.common.text.domain", layoutParams.optString("domainName"));
                                }
                            } else {
                                if(isMultipleHeaders){
                                    header = getDomainDetails(request, rb, "ads.common.text.domain", selectedHeaders.optString(String.valueOf(productType), null));
                                }
                                else{
                                    // getDomainDetails returns null on failure, in which case
                                    // header.length() below throws and the outer catch stops
                                    // processing.
                                    header = getDomainDetails(request, rb, "ads.common.text.domain");
                                }
                                
                            }
                        } else {
                            header = getHeaderDetails(productId, productType, layoutParams, request);

                            // This marker is what getHeaderDetails returns when the remote call
                            // fails; such headers are left out of headerList.
                            if (header.has("CONTAINER_NAME") && (header.optString("CONTAINER_NAME").equals("service-unavailable"))) {
                                isAvailable = false;
                            }
                            if (isMultipleHeaders) {
                                // An empty selection for this type means none was chosen, so the
                                // remote header keeps its own current domain; otherwise the chosen
                                // domain replaces it, which requires the header to carry a data
                                // object.
                                boolean isWidgetAdded = (selectedHeaders.optString(String.valueOf(productType),"").isEmpty());
                                if (!isWidgetAdded && isAvailable) {
                                    header.getJSONObject("data").put("currentDomain", (selectedHeaders.optString(String.valueOf(productType))));
                                }
                                
                            }
                            
                        }
                        
                        // An empty or unavailable header is skipped, yet its type stays in
                        // typeList, so later containers of the same type do not try again.
                        if (isAvailable && !(header.length() == 0)) {
                            headerList.put(header);
                        }
                    }
                    containerData.put("PRODUCT_NAME", productName);
                    containerData.put("PRODUCT_TYPE", productType);
                }
            }
            // This only checks the outer array; columns emptied by removing undelegated containers
            // still count, so this branch needs DATA to have no columns at all.
            if (lhsContainersData.length() == 0) {
                tabContainers.put("HEADER", getDomainDetails(request, rb, "ads.home.layout.header.select_domain"));
            } else if (headerList.length() == 1) {
                JSONObject headerDetails = headerList.getJSONObject(0);

                JSONObject data = headerDetails.getJSONObject("data");
                // Example: if the select text is "Select" and the header label is "Domain", the
                // label becomes "Select Domain :".
                String labelText = rb.getString("ads.common.text.select") + " " + data.optString("label", null) + " :";
                data.put("label", labelText);

                tabContainers.put("HEADER", headerList.getJSONObject(0));
            } else if (isHeaderAvailable) {
                JSONObject lhsHeader = new JSONObject();
                lhsHeader.put("component", "domain-selection");
                lhsHeader.put("data", headerList);
                tabContainers.put("HEADER", lhsHeader);
            }  else if (isNoProductDelegated) {
                tabContainers.put("isNoProductDelegated", true);
            }
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting Tab Container Details : ", exp);
        }
        return tabContainers;
    }

    /**
     * Returns a product's header component for the given product type. The session caches it under
     * "headerDetails" plus the type, for example "headerDetails2". The cached value is reused only
     * when layoutParams has isHeaderChange true; otherwise the product's GET_HEADER_DETAILS API is
     * called with layoutParams as JSON text. The response is parsed and stored in the session. Any
     * failure returns a service-unavailable marker, which is not cached, so the next call tries
     * the product again.
     */
    public static JSONObject getHeaderDetails(Long productId, Long productType, JSONObject layoutParams, HttpServletRequest request) throws Exception {
        JSONObject headerDetails = new JSONObject();
        try {
            HttpSession session = request.getSession();
            if (session.getAttribute("headerDetails" + productType) != null && layoutParams.optBoolean("isHeaderChange")) {
                headerDetails = ((JSONObject) (session.getAttribute("headerDetails" + productType)));
                return headerDetails;
            }

            RestAPI api = new RestAPI();
            Properties params = new Properties();
            params.put("params", layoutParams.toString());
            api.execute(productId, "GET_HEADER_DETAILS", params);
            headerDetails = new JSONObject(api.getResponseText());
            // Stored after a successful parse, which replaces any earlier cached header for this
            // type.
            session.setAttribute("headerDetails" + productType, headerDetails);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting Header Details : ", e);
            headerDetails.put("CONTAINER_NAME", "service-unavailable");
            headerDetails.put("DATA", "ads.restapi.error.service_unavailable");
        }
        return headerDetails;
    }

    public static JSONObject getDomainDetails(HttpServletRequest request, ADSResourceBundle rb, String labelText) {
        // With no current domain given, the header shows the domain of the logged-in user.
        return getDomainDetails(request, rb, labelText, null);
    }

    /**
     * Builds a domain-selection header listing the allowed domains, each as SERVER_VALUE from
     * DOMAIN_NAME and CLIENT_VALUE from DOMAIN_FLAT_NAME. The current domain is the given one, or
     * else the logged-in user's domain. Users who signed in through ADS_AUTHENTICATION get the
     * default domain name instead. PRODUCT_TYPE is fixed at 1, matching the type
     * getTabContainerDetails treats as the domain header. Returns null on any exception, for
     * example when the session has no AUTH_OBJECT.
     */
    public static JSONObject getDomainDetails(HttpServletRequest request, ADSResourceBundle rb, String labelText, String currentDomain) {
        try {
            HttpSession session = request.getSession();
            AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");
            JSONArray domainsList = ADSDomainHandler.getAllowedDomainsList();
            JSONArray domainSelectionList = new JSONArray();

            for (int i = 0; i < domainsList.length(); i++) {
                JSONObject domainData = domainsList.getJSONObject(i);
                JSONObject data = new JSONObject();
                data.put("SERVER_VALUE", domainData.optString("DOMAIN_NAME", null));
                data.put("CLIENT_VALUE", domainData.optString("DOMAIN_FLAT_NAME", null));
                domainSelectionList.put(data);
            }

            String domainName = authObject.getDomainName().equals(ADSAuthenticatorUtil.ADS_AUTHENTICATION) ? ADSDomainHandler.getDefaultDomainName() : authObject.getDomainName();

            JSONObject domainDetails = new JSONObject();
            domainDetails.put("domainList", domainSelectionList);
            domainDetails.put("currentDomain", currentDomain == null ? domainName : currentDomain);
            domainDetails.put("PRODUCT_TYPE", 1L);
            domainDetails.put("label", rb.getString(labelText));

            JSONObject lhsHeader = new JSONObject();
            lhsHeader.put("component", "domain-selection");
            lhsHeader.put("data", domainDetails);
            return lhsHeader;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting Domain Details : ", e);
        }
        return null;
    }

    public static String getProductType(long productId) {
        // Returns "1" when the product has no type row or the lookup fails, so callers always
        // receive a type string.
        String productType = String.valueOf(1L);
        try {
            Criteria c = new Criteria(Column.getColumn("ADSProductsVsTypes", "PRODUCT_ID"), productId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSProductsVsTypes", c);

            Row r = dataObject.getFirstRow("ADSProductsVsTypes");
            productType = String.valueOf((Long) r.get("PRODUCT_TYPE"));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting Product type : ", e);
        }
        return productType;
    }

    /**
     * Maps each configured tab id, as a string, to the header component built for it. An exception
     * stops the loop and returns the tabs mapped so far.
     */
    public static JSONObject getHeaderComponent(HttpServletRequest request, ADSResourceBundle rb) {
        JSONObject result = new JSONObject();
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSLayoutTabsVsHeaderComponent", (Criteria) null);
            Iterator it = dataObject.getRows("ADSLayoutTabsVsHeaderComponent", (Criteria) null);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String headerComponent = (String) row.get("HEADER_COMPONENT");
                result.put(String.valueOf(row.get("TAB_ID")), getComponentData(headerComponent, request, rb));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting Header Component : ", e);
        }
        return result;
    }

    /**
     * Builds header data for three cases. "dsp-dashboard-selection" lists a fixed "Workgroup
     * Servers" entry first, then every allowed domain, with the current view set to the user's
     * domain. "domain-selection" reuses getDomainDetails. Any other name is returned with empty
     * data. A null name or missing session auth object is logged and yields an empty or partly
     * filled object.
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
                data.put("SERVER_VALUE", "Workgroup Servers");
                data.put("CLIENT_VALUE", "Workgroup Servers");
                domainSelectionList.put(data);

                for (int i = 0; i < domainsList.length(); i++) {
                    JSONObject domainData = domainsList.getJSONObject(i);
                    data = new JSONObject();
                    data.put("SERVER_VALUE", domainData.optString("DOMAIN_NAME", null));
                    data.put("CLIENT_VALUE", domainData.optString("DOMAIN_FLAT_NAME", null));
                    domainSelectionList.put(data);
                }

                String domainName = authObject.getDomainName().equals(ADSAuthenticatorUtil.ADS_AUTHENTICATION) ? ADSDomainHandler.getDefaultDomainName() : authObject.getDomainName();

                // A null or empty domain falls back to the fixed "Workgroup Servers" entry, which
                // was added to the list above so the selector can show it.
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
                lhsHeader = getDomainDetails(request, rb, "ads.home.layout.header.select_domain");
            } else {
                lhsHeader.put("component", componentName);
                lhsHeader.put("data", new JSONObject());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting Component Data : ", e);
        }
        return lhsHeader;
    }

    public static JSONObject getPromotionalComponent(Long tabId, JSONObject productDetails) {
        // PRODUCT_ID is read before the delegate's try block, so a productDetails without it
        // throws to the caller instead of being logged.
        return getPromotionalComponent(tabId, productDetails, false, productDetails.getLong("PRODUCT_ID"), null);
    }

    public static JSONObject getPromotionalComponent(Long tabId, JSONObject productDetails, HttpServletRequest request) {
        return getPromotionalComponent(tabId, productDetails, false, productDetails.getLong("PRODUCT_ID"), request);
    }

    /**
     * Builds the dashboard-promotion component. The promotion with its joined links is read by
     * product id for dashboard requests and by tab id otherwise. The download link, buy-now link
     * and each link are resource keys resolved through the bundle. Outside dashboard requests,
     * when the parent application is another integrated product, a jump-to URL back to the parent
     * is added. The result always names the dashboard/dashboard-promotion container when no
     * exception occurs; on an exception it is empty.
     */
    public static JSONObject getPromotionalComponent(Long tabId, JSONObject productDetails, boolean isFwDashboardRequest, Long productId, HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            ADSResourceBundle rb;
            // A request-bound bundle is preferred so the texts follow the request's locale;
            // without a request the default bundle is used.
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
                // The download URL is looked up with the productId argument; the overloads pass
                // productDetails' PRODUCT_ID, so both refer to the same product there.
                data.put("downloadLink", rb.getString(CommonUtil.getDownloadUrl(productId)));
                data.put("screenShotIcon", row1.get("SCREENSHOT_ICON"));
                data.put("buyNowLink", rb.getString((String)row1.get("BUY_NOW_LINK")));
                data.put("heading", row1.get("HEADING"));
                // trynow is set only when IS_ACTIVATED is present and false; a missing flag counts
                // as activated.
                if (!productDetails.optBoolean("IS_ACTIVATED", true)) {
                    data.put("trynow", true);
                }

                // Only links of the first promotion row are collected; the left join may have
                // fetched links for other promotions too.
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

            String parentAppName = CommonUtil.getParentAppName();

            // Without a parent application the current product is used, so isSameProduct then
            // keeps the jump-to section out.
            if (parentAppName == null) {
                parentAppName = CommonUtil.getProductName();
            }

            if (!CommonUtil.isSameProduct(parentAppName)) {
                if (CommonUtil.isProductIntegrated(parentAppName)) {
                    if (!isFwDashboardRequest) {
                        JSONObject parentSettings = JumpToHandler.getProductSettings(parentAppName);
                        // Uses the settings under the first key only; an empty settings object
                        // makes next() throw, and the catch returns an empty result.
                        parentSettings = parentSettings.getJSONObject(String.valueOf(parentSettings.keys().next()));

                        String parentJumptoUrl = CommonUtil.getProductParamValue("PARENT_JUMPTO_URL");
                        // Example: if PARENT_JUMPTO_URL is "p?name=" and the display name is
                        // "Audit", the API_URL becomes "p?name=Audit".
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
            LOGGER.log(Level.SEVERE, "Exception while processing promotional component", e);
        }
        return result;
    }

    /**
     * Builds the same promotion component for a product without a tab. It loads the product flags
     * through getProductDetails in product mode and always attaches them as productDetails when a
     * promotion exists. It never adds the parent jump-to data.
     */
    public static JSONObject getPromotionalComponent(Long productId) {
        JSONObject result = new JSONObject();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            JSONObject data = new JSONObject();
            JSONObject adsProductDetails = getProductDetails(productId, true);

            List tablesList = new ArrayList<>();
            tablesList.add("ADSLayoutTabsVsPromotion");
            tablesList.add("ADSLayoutTabsVsPromotionLinks");

            Criteria cri = new Criteria(Column.getColumn("ADSLayoutTabsVsPromotion", "PRODUCT_ID"), productId, 0);

            boolean[] isLeftJoins = new boolean[tablesList.size()];
            Arrays.fill(isLeftJoins, true);
            DataObject dataObject = CommonUtil.getPersistence().get(QueryConstructor.get(tablesList, isLeftJoins, cri));
            if (!dataObject.isEmpty()) {
                Row row1 = dataObject.getFirstRow("ADSLayoutTabsVsPromotion");
                data.put("description", row1.get("DESCRIPTION"));
                data.put("downloadLink", rb.getString(CommonUtil.getDownloadUrl(productId)));
                data.put("screenShotIcon", row1.get("SCREENSHOT_ICON"));
                data.put("buyNowLink", rb.getString((String)row1.get("BUY_NOW_LINK")));
                data.put("heading", row1.get("HEADING"));
                if (!adsProductDetails.optBoolean("IS_ACTIVATED", true)) {
                    data.put("trynow", true);
                }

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
                data.put("productDetails", adsProductDetails);
            }
            result.put("CONTAINER_NAME", "dashboard/dashboard-promotion");
            result.put("IS_CUSTOM", true);
            result.put("DATA", data);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while processing promotional component", e);
        }
        return result;
    }

    /**
     * Adds the tab's configured parameters to layoutParams and returns the same object. For each
     * row, PARAM_TYPE decides what PARAM_VALUE means. REQUEST reads the request attribute of that
     * name, SESSION reads the session attribute of that name, and any other type uses the value
     * itself. A later row with the same PARAM_NAME overwrites an earlier one. An exception leaves
     * the rows merged so far.
     */
    public static JSONObject getAdditionalParams(Long tabId, HttpServletRequest request, JSONObject layoutParams) {
        try {
            HttpSession session = request.getSession();

            Criteria cri = new Criteria(Column.getColumn("ADSLayoutTabsVsParams", "TAB_ID"), tabId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSLayoutTabsVsParams", cri);

            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("ADSLayoutTabsVsParams");
                Row row;
                while (iterator.hasNext()) {
                    row = (Row) iterator.next();
                    String paramType = (String) row.get("PARAM_TYPE");
                    String paramName = (String) row.get("PARAM_NAME");
                    String paramValue = (String) row.get("PARAM_VALUE");

                    if (paramType.equalsIgnoreCase("REQUEST")) {
                        layoutParams.put(paramName, request.getAttribute(paramValue));
                    } else if (paramType.equalsIgnoreCase("SESSION")) {
                        layoutParams.put(paramName, session.getAttribute(paramValue));
                    } else {
                        layoutParams.put(paramName, paramValue);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting Additional Params : ", e);
        }
        return layoutParams;
    }

    /**
     * A request with layoutName counts as a dashboard request when the layout has no
     * ADSLayoutGroup row, which also holds when no layout has that name. Without layoutName only
     * the isEmbedDashboard flag decides. Only DataAccessException is caught here; any other
     * exception reaches the caller.
     */
    public static boolean isDashboardRequest(JSONObject layoutParams) {
        boolean isDashboardRequest = false;
        if (layoutParams.has("layoutName")) {
            try {
                String layoutName = layoutParams.optString("layoutName", null);
                ArrayList<String> tableList = new ArrayList<>();
                tableList.add("ADSLayout");
                tableList.add("ADSLayoutGroup");
                Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), layoutName, 0);
                DataObject dataObject = CommonUtil.getPersistence().get(tableList, criteria);
                if (!dataObject.containsTable("ADSLayoutGroup")) {
                    isDashboardRequest = true;
                }
            } catch (DataAccessException ex) {
                LOGGER.log(Level.SEVERE, "Exception occurred while checking Dashboard request : ", ex);
            }
        } else {
            if (layoutParams.optBoolean("isEmbedDashboard")) {
                isDashboardRequest = true;
            }
        }
        return isDashboardRequest;
    }
    
    /**
     * Returns the id of the layout with this name for this user, creating the row first when none
     * exists. The new id is read from the row after the add, because the insert is what fills it
     * in. Returns null when the lookup or insert fails.
     */
    public static Long addLayout(String layoutName, Long userId) {
        Long layoutID = null;
        try {
            Criteria layoutCriteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), layoutName, 0);
            layoutCriteria = layoutCriteria.and(new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, 0));

            layoutID = (Long) DBUtil.getColumnValue("ADSLayout", "LAYOUT_ID", layoutCriteria);
            if (layoutID == null) {
                DataObject dataobject = com.calvodex.ads.fw.common.util.CommonUtil.getPersistence().constructDataObject();
                Row r = new Row("ADSLayout");
                r.set("LAYOUT_NAME", layoutName);
                r.set("USER_ID", userId);
                dataobject.addRow(r);
                CommonUtil.getPersistence().add(dataobject);
                layoutID = (Long) r.get("LAYOUT_ID");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while adding layout : ", e);
        }
        return layoutID;
    }
}
