/*
 * Reads stored dashboard layouts and turns them into JSON for display, and stores or looks up
 * settings for embedded widgets and dashboards. getLayoutDetails loads the layout through
 * LayoutBean and lists its tabs. It then adds options, menus, a localized name and a size to the
 * containers of the default tab and of the right-hand side, and groups them into rows by width.
 * The two private ordering helpers turn objects keyed by numeric index strings into arrays in
 * index order. The embed methods share one pattern: either change the refresh interval of a known
 * record, or find or create a record for the given user, domain, tab and locale, identified by a
 * random non-negative id. Each method catches its own exceptions and returns whatever JSON it had
 * built.
 */
package com.calvodex.ads.fw.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.layout.customization.TabsHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Layout implements LayoutConstants {

    /**
     * Used only by getDataModel; the other methods print stack traces instead.
     */
    Logger out = Logger.getLogger("ADSLayoutLogger");

    /**
     * One generator shared by both static embed methods for new record ids.
     */
    private static final SecureRandom ID_RANDOM = new SecureRandom();

    /**
     * Masking with Long.MAX_VALUE clears the sign bit, so ids fall in 0..Long.MAX_VALUE and a new
     * id can never equal the -1 that the embed methods start with.
     */
    private static Long newUniqueId() {
        return ID_RANDOM.nextLong() & Long.MAX_VALUE;
    }

    /**
     * Returns every column of one ADSLayout row as a JSON object keyed by column name, trying
     * broader queries in turn until one finds rows. A null or empty layoutName skips every name
     * filter, so only the user query and the LAYOUT_ID 1 query can run. On any exception the error
     * is logged and the object built so far is returned.
     */
    public JSONObject getDataModel(Long userId, String layoutName) {

        JSONObject layoutDataModel = new JSONObject();
        try {
            // First choice: the layout owned by this user, narrowed to the requested name when one
            // is given.
            Criteria c = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, QueryConstants.EQUAL);//NO I18N
            // Kept outside the if so the later fallbacks can reuse the same name filter.
            Criteria layoutNameCriteria = null;
            if (layoutName != null && !layoutName.equals("")) {
                layoutNameCriteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), layoutName, QueryConstants.EQUAL);//NO I18N
                c = c.and(layoutNameCriteria);
            }
            DataObject dO = CommonUtil.getPersistence().get("ADSLayout", c);//NO I18N
            if (dO.isEmpty()) {
                // Next, the layout with LAYOUT_ID 1 under the requested name, if one was given.
                c = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), 1l, QueryConstants.EQUAL);//NO I18N
                if (layoutNameCriteria != null) {
                    c = c.and(layoutNameCriteria);
                }
                dO = CommonUtil.getPersistence().get("ADSLayout", c);//NO I18N
                if (dO.isEmpty() && layoutNameCriteria != null) {
                    // Then the layout of that name, across all users.
                    dO = CommonUtil.getPersistence().get("ADSLayout", layoutNameCriteria);//NO I18N
                }
                // Last resort: LAYOUT_ID 1 with no name filter, whatever name was asked for.
                if (dO.isEmpty()) {
                    c = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), 1l, QueryConstants.EQUAL);//NO I18N
                    dO = CommonUtil.getPersistence().get("ADSLayout", c);//NO I18N
                }
            }
            // Only one ADSLayout row is copied, even when the broad name-only query matched
            // layouts of several users.
            Row layoutRow = dO.getRow("ADSLayout");//NO I18N
            List columns = layoutRow.getColumns();
            for (String col : (List<String>) columns) {
                layoutDataModel.put(col, layoutRow.get(col));
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);//NO I18N
        }
        return layoutDataModel;
    }

    /**
     * Builds the whole page description for a user. It holds LAYOUT (the stored layout), TABS (the
     * tabs in index order), LHSDATA with the containers of the default tab, and RHSDATA with the
     * layout's right-hand containers, each side given as rows from getOrderedContainers. userId
     * must be a decimal string. A parse failure, like any other exception, is printed and the
     * partly built object is returned.
     */
    public JSONObject getLayoutDetails(String userId, String layoutName, String locale) {
        JSONObject layoutDetails = new JSONObject();
        try {
            LayoutBean layout = new LayoutBean();
            // A null locale falls back to the default bundle; container names are looked up as
            // keys in whichever bundle is chosen.
            ADSResourceBundle rb = locale != null ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) : I18N.getInstance().getBundle();
            JSONObject layoutDataModel = layout.getLayout(Long.parseLong(userId), layoutName);
            layoutDetails.put("LAYOUT", layoutDataModel);//NO I18N
            // The layout id drives both the tab list and the right-hand containers, while the
            // left-hand containers come only from the default tab.
            Long layoutId = layoutDataModel.getLong("LAYOUT_ID");//NO I18N
            Long tabId = TabsHandler.getDefaultTabId(layoutId);
            JSONObject tabDetails = layout.getTabs(layoutId);
            layoutDetails.put("TABS", getOrderedJSONArray(tabDetails));//NO I18N
            JSONObject tabContainerDataModel = layout.getTabContainers(tabId);
            JSONObject rhsContainerDataModel = layout.getRHSContainers(layoutId);
            // Each container object is changed in place inside tabContainerDataModel, and
            // getOrderedContainers later reads the WIDTH set here, so the grouping must come after
            // this loop.
            Iterator iterator = tabContainerDataModel.keys();
            while (iterator.hasNext()) {
                String iden = (String) iterator.next();
                JSONObject conDetails = (JSONObject) tabContainerDataModel.get(iden);
                final Long conId = conDetails.getLong("CONTAINER_ID");//No I18N
                final JSONObject containerData = layout.getContainer(conId);
                final JSONObject conOptions = layout.getContainerOptions(conId);
                final JSONObject conMenus = layout.getContainerMenus(conId);
                conDetails.put("OPTIONS", conOptions);//No I18N
                conDetails.put("MENUS", getOrderedJSONArray(conMenus));//No I18N
                conDetails.put("NAME", rb.getString(containerData.getString("CONTAINER_NAME")));
                // A missing WIDTH or HEIGHT becomes 0; a stored value is kept as a string, which
                // getInt in getOrderedContainers parses back to a number.
                conDetails.put("WIDTH", containerData.has("WIDTH") ? containerData.getString("WIDTH") : 0);            //No I18N
                conDetails.put("HEIGHT", containerData.has("HEIGHT") ? containerData.getString("HEIGHT") : 0);       //No I18N
            }
            final JSONObject lhsData = new JSONObject();
            // The built-in layout path always marks both sides as not customised.
            lhsData.put("IS_CUSTOM", "false");//No I18N
            lhsData.put("DATA", getOrderedContainers(tabContainerDataModel));//No I18N
            layoutDetails.put("LHSDATA", lhsData);//No I18N
            // Same enrichment as the tab loop, applied to the right-hand containers.
            iterator = rhsContainerDataModel.keys();
            while (iterator.hasNext()) {
                final String iden = (String) iterator.next();
                final JSONObject conDetails = (JSONObject) rhsContainerDataModel.get(iden);
                final Long conId = conDetails.getLong("CONTAINER_ID");//No I18N
                final JSONObject containerData = layout.getContainer(conId);
                final JSONObject conOptions = layout.getContainerOptions(conId);
                final JSONObject conMenus = layout.getContainerMenus(conId);
                conDetails.put("OPTIONS", conOptions);//No I18N
                conDetails.put("MENUS", getOrderedJSONArray(conMenus));//No I18N
                conDetails.put("NAME", rb.getString(containerData.getString("CONTAINER_NAME")));
                conDetails.put("WIDTH", containerData.has("WIDTH") ? containerData.getString("WIDTH") : 0);            //No I18N
                conDetails.put("HEIGHT", containerData.has("HEIGHT") ? containerData.getString("HEIGHT") : 0);       //No I18N
            }
            final JSONObject rhsData = new JSONObject();
            rhsData.put("IS_CUSTOM", "false");//No I18N
            rhsData.put("DATA", getOrderedContainers(rhsContainerDataModel));//No I18N
            layoutDetails.put("RHSDATA", rhsData);//No I18N
        } catch (Exception e) {
            e.printStackTrace();
        }
        return layoutDetails;
    }

    /**
     * Turns an object keyed "0", "1", ... into an array ordered by numeric key, skipping gaps:
     * keys "0", "2" and "5" yield those three values in that order. It stops once it has taken as
     * many values as the object has keys, so every key is expected to be a non-negative decimal
     * index. Any exception is printed and the array built so far is returned.
     */
    private static JSONArray getOrderedJSONArray(JSONObject jsonData) {
        JSONArray result = new JSONArray();
        try {
            int index = 0;
            int dataLength = jsonData.length();
            int currentLength = 0;
            while (currentLength < dataLength) {
                // Steps past absent indices to the next present one.
                while (!jsonData.has(index + "")) {
                    index++;
                }
                result.put(jsonData.getJSONObject(index + ""));
                index++;
                currentLength++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    // Groups the containers, in index order, into rows whose widths add up to at most 100
    private static JSONArray getOrderedContainers(JSONObject containers) {
        JSONArray result = new JSONArray();
        int currentWidth = 0, currentCount = 0;
        try {
            int length = containers.length();
            int index = 0;
            JSONArray containerRow = new JSONArray();
            while (currentCount < length) {
                while (!containers.has(index + "")) {
                    index++;
                }
                final int width = containers.getJSONObject(index + "").getInt("WIDTH");
                if (currentWidth + width <= 100) {
                    containerRow.put(containers.getJSONObject(index + ""));
                    currentWidth += width;
                    index++;
                    currentCount++;
                } else {
                    // The container that overflowed opens the next row, so currentWidth restarts
                    // at its width rather than at 0.
                    result.put(containerRow);
                    currentWidth = width;
                    containerRow = new JSONArray();
                    containerRow.put(containers.getJSONObject(index + ""));
                    index++;
                    currentCount++;
                }
            }
            // A row is closed inside the loop only when the next container overflows it, so the
            // last row is added here; empty input gives an empty array.
            if (containerRow.length() != 0) {
                result.put(containerRow);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * With UNIQUE_ID present, only the REFRESH_INTERVAL of that record is changed and both values
     * are echoed back, so REFRESH_INTERVAL is then required too. Without it, containerId, userId,
     * domainName, tabId and locale (default en_US) find or create the record. A new record gets a
     * random id and an interval of 120. Type, duration and name are stored only at creation, so a
     * later call with other values gets the existing record back unchanged. The result holds ID
     * and REFRESH_INTERVAL, or is empty if an exception occurs before they are put.
     */
    public static JSONObject updateEmbedWidgetDetails(JSONObject params) {
        final JSONObject result = new JSONObject();
        Long UniqueId = -1l;
        Long refreshTime = 120l;
        String locale = "en_US";
        try {
            if (params.has("UNIQUE_ID")) {
                UniqueId = params.getLong("UNIQUE_ID");
                refreshTime = params.getLong("REFRESH_INTERVAL");
                final Criteria c = new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "UNIQUE_ID"), params.getLong("UNIQUE_ID"), QueryConstants.EQUAL);
                DataObject dO = CommonUtil.getPersistence().get("ADSEmbedWidgetDetails", c);
                Row r = dO.getFirstRow("ADSEmbedWidgetDetails");
                r.set("REFRESH_INTERVAL", params.getLong("REFRESH_INTERVAL"));
                dO.updateRow(r);
                CommonUtil.getPersistenceLite().update(dO);
            } else {
                if (params.has("locale")) {
                    locale = params.getString("locale");
                }
                Criteria c = new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "CONTAINER_ID"), params.getLong("containerId"), QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "USER_ID"), params.getLong("userId"), QueryConstants.EQUAL));
                c = c.and(new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "DOMAIN_NAME"), params.getString("domainName"), QueryConstants.EQUAL));
                c = c.and(new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "TAB_ID"), params.getLong("tabId"), QueryConstants.EQUAL));
                c = c.and(new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "LOCALE"), locale, QueryConstants.EQUAL));
                DataObject dO = CommonUtil.getPersistence().get("ADSEmbedWidgetDetails", c);
                // No record for this combination yet, so one is created.
                if (dO.isEmpty()) {
                    UniqueId = newUniqueId();
                    Row r = new Row("ADSEmbedWidgetDetails");
                    r.set("UNIQUE_ID", UniqueId);
                    r.set("CONTAINER_ID", params.getLong("containerId"));
                    r.set("USER_ID", params.getLong("userId"));
                    r.set("DOMAIN_NAME", params.getString("domainName"));
                    r.set("LOCALE", locale);
                    r.set("GRAPH_TYPE", params.getString("type"));
                    r.set("DURATION", params.getString("duration"));
                    r.set("CONTAINER_NAME", params.getString("name"));
                    r.set("TAB_ID", params.getLong("tabId"));
                    // New records start at 120, matching the refreshTime default, so the interval
                    // returned equals the one stored.
                    r.set("REFRESH_INTERVAL", 120);
                    dO.addRow(r);
                    CommonUtil.getPersistence().add(dO);
                } else {
                    // An existing record wins: its stored id and interval are returned instead of
                    // the defaults.
                    Row r = dO.getFirstRow("ADSEmbedWidgetDetails");
                    UniqueId = (Long) r.get("UNIQUE_ID");
                    refreshTime = (Long) r.get("REFRESH_INTERVAL");
                }
            }
            result.put("ID", UniqueId);
            result.put("REFRESH_INTERVAL", refreshTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the ADSEmbedWidgetDetails record with this id as JSON, built from its first row by
     * JSONUtil, or an empty object if the lookup throws.
     */
    public static JSONObject getEmbedWidgetDetails(Long id) {
        JSONObject result = new JSONObject();
        try {
            Criteria c = new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "UNIQUE_ID"), id, QueryConstants.EQUAL);

            final DataObject dO = CommonUtil.getPersistence().get("ADSEmbedWidgetDetails", c);
            result = JSONUtil.getTableFirstRowAsJSON(dO, "ADSEmbedWidgetDetails");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    /**
     * Dashboard counterpart of updateEmbedWidgetDetails with the same two modes. Here the record
     * is matched on user, domain, tab and locale with no container, and it stores only those
     * fields plus the id and refresh interval.
     */
    public static JSONObject updateEmbedDashboardDetails(JSONObject params) {
        Long UniqueId = -1l;
        Long refreshTime = 120l;
        String locale = "en_US";
        final JSONObject result = new JSONObject();
        try {
            if (params.has("UNIQUE_ID")) {
                UniqueId = params.getLong("UNIQUE_ID");
                refreshTime = params.getLong("REFRESH_INTERVAL");
                final Criteria c = new Criteria(Column.getColumn("ADSEmbedDashboardDetails", "UNIQUE_ID"), params.getLong("UNIQUE_ID"), QueryConstants.EQUAL);
                final DataObject dO = CommonUtil.getPersistence().get("ADSEmbedDashboardDetails", c);
                final Row r = dO.getFirstRow("ADSEmbedDashboardDetails");
                r.set("REFRESH_INTERVAL", params.getLong("REFRESH_INTERVAL"));
                dO.updateRow(r);
                CommonUtil.getPersistenceLite().update(dO);
            } else {
                if (params.has("locale")) {
                    locale = params.getString("locale");
                }
                Criteria c = new Criteria(Column.getColumn("ADSEmbedDashboardDetails", "USER_ID"), params.getLong("userId"), QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("ADSEmbedDashboardDetails", "DOMAIN_NAME"), params.getString("domainName"), QueryConstants.EQUAL));
                c = c.and(new Criteria(Column.getColumn("ADSEmbedDashboardDetails", "TAB_ID"), params.getLong("tabId"), QueryConstants.EQUAL));
                c = c.and(new Criteria(Column.getColumn("ADSEmbedDashboardDetails", "LOCALE"), locale, QueryConstants.EQUAL));
                DataObject dO = CommonUtil.getPersistence().get("ADSEmbedDashboardDetails", c);
                if (dO.isEmpty()) {
                    UniqueId = newUniqueId();
                    Row r = new Row("ADSEmbedDashboardDetails");
                    r.set("UNIQUE_ID", UniqueId);
                    r.set("TAB_ID", params.getLong("tabId"));
                    r.set("USER_ID", params.getLong("userId"));
                    r.set("DOMAIN_NAME", params.getString("domainName"));
                    r.set("LOCALE", locale);
                    r.set("REFRESH_INTERVAL", 120);
                    dO.addRow(r);
                    CommonUtil.getPersistence().add(dO);
                } else {
                    Row r = dO.getFirstRow("ADSEmbedDashboardDetails");
                    UniqueId = (Long) r.get("UNIQUE_ID");
                    refreshTime = (Long) r.get("REFRESH_INTERVAL");
                }
            }
            result.put("ID", UniqueId);
            result.put("REFRESH_INTERVAL", refreshTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the ADSEmbedDashboardDetails record with this id as JSON from its first row, or an
     * empty object if the lookup throws.
     */
    public static JSONObject getEmbedDashboardDetails(Long id) {
        JSONObject result = new JSONObject();
        try {
            Criteria c = new Criteria(Column.getColumn("ADSEmbedDashboardDetails", "UNIQUE_ID"), id, QueryConstants.EQUAL);
            final DataObject dO = CommonUtil.getPersistence().get("ADSEmbedDashboardDetails", c);
            result = JSONUtil.getTableFirstRowAsJSON(dO, "ADSEmbedDashboardDetails");
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
