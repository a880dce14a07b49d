/*
 * Builds JSON views of stored dashboard layouts and keeps records for embedded widgets and
 * dashboards. Layout lookups first match the given user, then fall back to rows with a null
 * USER_ID, then to the name criteria alone. getLayoutDetails uses LayoutBean to fetch the layout,
 * its tabs and three container groups (tab, right-hand and header). It adds options, menus, a
 * localized name and sizes to each container, then orders the containers with getOrderedJSONArray
 * and packs them into rows no wider than 100 with getOrderedContainers. The embed methods find or
 * create a row keyed by a random positive id and return that id with its refresh interval.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Layout implements LayoutConstants {

    /**
     * Used only by the two instance lookup methods, which log any exception at INFO level and
     * return whatever they built so far.
     */
    Logger out = Logger.getLogger("ADSLayoutLogger");

    private static final SecureRandom UNIQUE_ID_RANDOM = new SecureRandom();

    /**
     * Returns a value in 1..Long.MAX_VALUE: the mask clears the sign bit and the loop rejects
     * zero. For example, nextLong() of -5 becomes Long.MAX_VALUE - 4.
     */
    private static Long generateUniqueId() {
        long id;
        do {
            id = UNIQUE_ID_RANDOM.nextLong() & Long.MAX_VALUE;
        } while (id == 0L);
        return id;
    }

    /**
     * Returns an object keyed by each row's PRIORITY_ID as a string, with every column of that
     * ADSLayout row as the value. If two rows share a PRIORITY_ID, the later one replaces the
     * earlier, because put overwrites the key.
     */
    public JSONObject getLayoutNamesBasedOnGroup(final Long userId, final String layoutGroupName) {
        JSONObject layoutData = new JSONObject();
        try {
            Criteria c = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, QueryConstants.EQUAL);
            Criteria layoutGroupNameCriteria = null;
            // A non-empty group name restricts the query to that group plus a PRIORITY_ID
            // condition. With no group name, only LAYOUT_ID 1 of this user is asked for.
            if (layoutGroupName != null && !layoutGroupName.equals("")) {
                layoutGroupNameCriteria = new Criteria(Column.getColumn("ADSLayoutGroup", "LAYOUT_GROUP_NAME"), layoutGroupName, QueryConstants.EQUAL);
                c = c.and(layoutGroupNameCriteria);
                c = c.and(new Criteria(Column.getColumn("ADSLayout", "PRIORITY_ID"), -1, 5));
            }
            else {
                c = c.and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), 1l, QueryConstants.EQUAL));
            }
            // The criteria name columns of both tables, so both tables are fetched together.
            ArrayList<String> tableList = new ArrayList<String>();
            tableList.add("ADSLayout");
            tableList.add("ADSLayoutGroup");
            DataObject dO = CommonUtil.getPersistence().get(tableList, c);
            // Fallback order: rows with a null USER_ID (narrowed by group if one was given), then
            // any user's rows in that group. Without a group name the fallback keeps only the
            // null-user condition and drops the LAYOUT_ID 1 filter.
            if (dO.isEmpty()) {
                c = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), null, QueryConstants.EQUAL);
                if (layoutGroupNameCriteria != null) {
                    c = c.and(layoutGroupNameCriteria);
                }
                dO = CommonUtil.getPersistence().get(tableList, c);
                if (dO.isEmpty() && layoutGroupNameCriteria != null) {
                    dO = CommonUtil.getPersistence().get(tableList, layoutGroupNameCriteria);
                }
            }
            for (final Iterator<Row> layoutRows = dO.getRows("ADSLayout"); layoutRows.hasNext();) {
                final JSONObject layoutJSONObject = new JSONObject();
                final Row layoutRow = layoutRows.next();
                final List columns = layoutRow.getColumns();
                final Iterator iterator = columns.iterator();
                while (iterator.hasNext()) {
                    final String col = (String) iterator.next();
                    layoutJSONObject.put(col, layoutRow.get(col));
                }
                layoutData.put((layoutRow.get("PRIORITY_ID")).toString(), (Object)layoutJSONObject);
            }
        }
        catch (Exception e) {
            this.out.log(Level.INFO, " ", e);
        }
        return layoutData;
    }
    
    /**
     * Returns the columns of one ADSLayout row as a flat JSON object, or an empty object if any
     * step throws.
     */
    public JSONObject getDataModel(final Long userId, final String layoutName) {
        JSONObject layoutDataModel = new JSONObject();
        try {
            Criteria c = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, QueryConstants.EQUAL);
            Criteria layoutNameCriteria = null;
            if(layoutName!=null && !layoutName.equals("")) {
                layoutNameCriteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), layoutName, QueryConstants.EQUAL);
                c = c.and(layoutNameCriteria);
            }
            DataObject dO = CommonUtil.getPersistence().get("ADSLayout", c);
            // Fallback chain when the user has no match: null-user rows with the same name, then
            // any user's row with that name. When no name was given and no null-user row exists,
            // it uses the row with LAYOUT_ID 1. For example, user 7 asks for "X", and no null-user
            // "X" exists, so another user's "X" row is used.
            if(dO.isEmpty()){
                c= new Criteria(Column.getColumn("ADSLayout", "USER_ID"), null, QueryConstants.EQUAL);
                if(layoutNameCriteria!=null){
                    c=c.and(layoutNameCriteria);
                }
                dO = CommonUtil.getPersistence().get("ADSLayout", c);
                if(dO.isEmpty() && layoutNameCriteria != null){
                    dO = CommonUtil.getPersistence().get("ADSLayout", layoutNameCriteria);
                }
                else if(dO.isEmpty()) {
                    c = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), 1L, QueryConstants.EQUAL);
                    dO = CommonUtil.getPersistence().get("ADSLayout", c);
                }
            }
            // When several rows match, only the one getRow returns is copied.
            final Row layoutRow = dO.getRow("ADSLayout");
            final List columns = layoutRow.getColumns();
            for (final String col : (List<String>) columns) {
                layoutDataModel.put(col, layoutRow.get(col));
            }
        }
        catch (Exception e) {
            this.out.log(Level.INFO, " ", e);
        }
        return layoutDataModel;
    }

    /**
     * Returns REFRESH_DATA, LAYOUT, TABS, LHSDATA, RHSDATA and HEADERDATA. Every step shares one
     * try block, so a failure part way leaves only the keys added before it. A non-numeric userId
     * gives an empty object. A null locale selects the default resource bundle.
     */
    public JSONObject getLayoutDetails(final String userId, final String layoutName, final String locale) {
        JSONObject layoutDetails = new JSONObject();
        try {
            LayoutBean layout = new LayoutBean();
            final ADSResourceBundle rb = (locale != null) ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) : I18N.getInstance().getBundle();
            JSONObject layoutDataModel = layout.getLayout(Long.parseLong(userId), layoutName);
            // IS_REFRESH_NEEDED is true exactly when the layout model carries a REFRESH_INTERVAL.
            final Long refreshInterval = layoutDataModel.has("REFRESH_INTERVAL") ? (Long) layoutDataModel.get("REFRESH_INTERVAL") : null;
            final JSONObject refreshData = new JSONObject();
            refreshData.put("IS_REFRESH_NEEDED", (Object)(refreshInterval != null));
            refreshData.put("REFRESH_INTERVAL", (Object)refreshInterval);
            layoutDetails.put("REFRESH_DATA", (Object)refreshData);
            layoutDetails.put("LAYOUT", (Object)layoutDataModel);
            final Long layoutId = layoutDataModel.getLong("LAYOUT_ID");
            // Tab and header containers are fetched for the layout's default tab, but right-hand
            // containers are fetched for the layout id itself.
            Long tabId = TabsHandler.getDefaultTabId(layoutId);
            JSONObject tabDetails = layout.getTabs(layoutId);
            layoutDetails.put("TABS", (Object)getOrderedJSONArray(tabDetails));
            JSONObject tabContainerDataModel = layout.getTabContainers(tabId);
            JSONObject rhsContainerDataModel = layout.getRHSContainers(layoutId);
            JSONObject headerContainerDataModel = layout.getHeaderContainers(tabId);
            // Each container entry is changed in place, so the later getOrderedContainers call
            // sees OPTIONS, MENUS, NAME, WIDTH and HEIGHT. NAME is CONTAINER_NAME looked up in the
            // bundle unless IS_TRANSLATION_NEEDED is false; a missing flag counts as true.
            for (Iterator iterator = tabContainerDataModel.keys(); iterator.hasNext(); ) {
                final String iden = (String) iterator.next();
                JSONObject conDetails = (JSONObject)tabContainerDataModel.get(iden);
                final Long conId = conDetails.getLong("CONTAINER_ID");
                JSONObject containerData = layout.getContainer(conId);
                JSONObject conOptions = layout.getContainerOptions(conId);
                JSONObject conMenus = layout.getContainerMenus(conId,rb);
                conDetails.put("OPTIONS",(Object)conOptions);
                conDetails.put("MENUS",(Object)getOrderedJSONArray(conMenus));
                conDetails.put("NAME",
                        (Object)((containerData.optBoolean("IS_TRANSLATION_NEEDED", true)) ? (Object)rb.getString(containerData.getString("CONTAINER_NAME")) : containerData.getString("CONTAINER_NAME")));
                // WIDTH is kept as the container's string, or the integer 0 when it is absent.
                // getOrderedContainers reads it with getInt, which also parses numeric strings
                // such as "50".
                conDetails.put("WIDTH",(Object)(containerData.has("WIDTH") ? containerData.getString("WIDTH") : 0));
                conDetails.put("HEIGHT",(Object)(containerData.has("HEIGHT") ? containerData.getString("HEIGHT") : 0));
            }

            JSONObject lhsData = new JSONObject();
            lhsData.put("IS_CUSTOM","false");
            lhsData.put("DATA",(Object)getOrderedContainers(tabContainerDataModel));
            layoutDetails.put("LHSDATA",(Object)lhsData);

            // Same decoration as for the tab containers, applied to the right-hand containers.
            for (Iterator iterator = rhsContainerDataModel.keys(); iterator.hasNext(); ) {
                final String iden = (String) iterator.next();
                JSONObject conDetails = (JSONObject)rhsContainerDataModel.get(iden);
                final Long conId = conDetails.getLong("CONTAINER_ID");
                JSONObject containerData = layout.getContainer(conId);
                JSONObject conOptions = layout.getContainerOptions(conId);
                JSONObject conMenus = layout.getContainerMenus(conId,rb);
                conDetails.put("OPTIONS",(Object)conOptions);
                conDetails.put("MENUS",(Object)getOrderedJSONArray(conMenus));
                conDetails.put("NAME",
                        (Object)((containerData.optBoolean("IS_TRANSLATION_NEEDED", true)) ? (Object)rb.getString(containerData.getString("CONTAINER_NAME")) : containerData.getString("CONTAINER_NAME")));
                conDetails.put("WIDTH",(Object)(containerData.has("WIDTH") ? containerData.getString("WIDTH") : 0));
                conDetails.put("HEIGHT",(Object)(containerData.has("HEIGHT") ? containerData.getString("HEIGHT") : 0));
            }

            JSONObject rhsData = new JSONObject();
            rhsData.put("IS_CUSTOM","false");
            rhsData.put("DATA",(Object)getOrderedContainers(rhsContainerDataModel));
            layoutDetails.put("RHSDATA",(Object)rhsData);

            // Same decoration again, for the header containers of the default tab.
            for (Iterator iterator = headerContainerDataModel.keys(); iterator.hasNext(); ) {
                final String iden = (String) iterator.next();
                JSONObject conDetails = (JSONObject)headerContainerDataModel.get(iden);
                final Long conId = conDetails.getLong("CONTAINER_ID");
                JSONObject containerData = layout.getContainer(conId);
                JSONObject conOptions = layout.getContainerOptions(conId);
                JSONObject conMenus = layout.getContainerMenus(conId,rb);
                conDetails.put("OPTIONS",(Object)conOptions);
                conDetails.put("MENUS",(Object)getOrderedJSONArray(conMenus));
                conDetails.put("NAME",
                        (Object)((containerData.optBoolean("IS_TRANSLATION_NEEDED", true)) ? (Object)rb.getString(containerData.getString("CONTAINER_NAME")) : containerData.getString("CONTAINER_NAME")));
                conDetails.put("WIDTH",(Object)(containerData.has("WIDTH") ? containerData.getString("WIDTH") : 0));
                conDetails.put("HEIGHT",(Object)(containerData.has("HEIGHT") ? containerData.getString("HEIGHT") : 0));
            }

            JSONObject headerData = new JSONObject();
            headerData.put("IS_CUSTOM","false");
            headerData.put("DATA",(Object)getOrderedContainers(headerContainerDataModel));
            layoutDetails.put("HEADERDATA",(Object)headerData);
            
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return layoutDetails;
    }

    /**
     * Turns an object keyed "0", "1", ... (gaps allowed) into an array in ascending numeric key
     * order. For example, keys "0", "2" and "5" give length 3: index 1 is skipped, then 3 and 4,
     * giving [v0, v2, v5]. The loop ends once it has found as many entries as the object holds, so
     * every key must be such an index.
     */
    private static JSONArray getOrderedJSONArray(final JSONObject jsonData) {
        JSONArray result = new JSONArray();
        try {
            final int dataLength = jsonData.length();
            int currentLength = 0;
            int index = 0;

            while (currentLength < dataLength) {
                while (!jsonData.has(index + "")) {
                    index++;
                }
                result.put((Object)jsonData.getJSONObject(index + ""));
                ++currentLength;
                ++index;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Groups containers, in index order, into rows whose WIDTH values add up to at most 100, and
     * returns an array of row arrays. For example, widths 50, 30, 40 and 100 give
     * [[50,30],[40],[100]]. A width of 0 always fits the current row.
     */
    private static JSONArray getOrderedContainers(final JSONObject containers) {
        JSONArray result = new JSONArray();
        try {
            final int length = containers.length();
            int currentCount = 0;
            int index = 0;
            int currentWidth = 0;
            JSONArray containerRow = new JSONArray();
            while (currentCount < length) {
                while (!containers.has(index + "")) {
                    ++index;
                }
                final int width = containers.getJSONObject(index + "").getInt("WIDTH");
                // The container fits, so it joins the current row and the running width grows.
                if (currentWidth + width <= 100) {
                    containerRow.put((Object)containers.getJSONObject(index + ""));
                    currentWidth += width;
                    ++currentCount;
                    ++index;
                }
                else {
                    // The container would overflow, so the current row is closed and the container
                    // starts a new row, with the running width reset to its own width.
                    result.put((Object)containerRow);
                    currentWidth = width;
                    containerRow = new JSONArray();
                    containerRow.put((Object)containers.getJSONObject(index + ""));
                    ++currentCount;
                    ++index;
                }
            }
            // Appends the last open row. An empty input gives an empty array.
            if (containerRow.length() != 0) {
                result.put((Object)containerRow);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Has two modes. With UNIQUE_ID, it sets that row's REFRESH_INTERVAL and echoes the id and
     * interval from params. Without it, it matches on container, user, domain, tab and locale
     * (default "en_US"); it creates a row if none matches, otherwise it returns the stored id and
     * interval. The result is {"ID", "REFRESH_INTERVAL"}, or empty if anything throws.
     */
    public static JSONObject updateEmbedWidgetDetails(JSONObject params){
        JSONObject result = new JSONObject();
        // These defaults are replaced on every path that reaches result.put, so -1 never appears
        // in the output. The 120 is returned for newly created rows.
        Long UniqueId = -1L;
        Long refreshTime = 120L;
        String locale = "en_US"; // default
        try{
            if(params.has("UNIQUE_ID")){
                UniqueId = params.getLong("UNIQUE_ID");
                refreshTime = params.getLong("REFRESH_INTERVAL");
                // The row is read through getPersistence but written back through
                // getPersistenceLite.
                Criteria c= new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "UNIQUE_ID"), params.getLong("UNIQUE_ID"), QueryConstants.EQUAL);
                DataObject dO = CommonUtil.getPersistence().get("ADSEmbedWidgetDetails", c);
                Row r = dO.getFirstRow("ADSEmbedWidgetDetails");
                r.set("REFRESH_INTERVAL",params.getLong("REFRESH_INTERVAL"));
                dO.updateRow(r);
                CommonUtil.getPersistenceLite().update(dO);
            }
            else{
                if(params.has("locale")) locale = params.getString("locale");
                Criteria c= new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "CONTAINER_ID"), params.getLong("containerId"), QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "USER_ID"),params.getLong("userId") , QueryConstants.EQUAL));
                c = c.and(new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "DOMAIN_NAME"),params.getString("domainName") , QueryConstants.EQUAL));
                c = c.and(new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "TAB_ID"),params.getLong("tabId") , QueryConstants.EQUAL));
                c = c.and(new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "LOCALE"),locale , QueryConstants.EQUAL));
                DataObject dO = CommonUtil.getPersistence().get("ADSEmbedWidgetDetails", c);
                if(dO.isEmpty()){
                    // The new id is drawn at random; the code does not read the table for it.
                    UniqueId = generateUniqueId(); // random positive identifier
                    Row r = new Row("ADSEmbedWidgetDetails");
                    r.set("UNIQUE_ID", UniqueId);
                    r.set("CONTAINER_ID",params.getLong("containerId"));
                    r.set("USER_ID", params.getLong("userId"));
                    r.set("DOMAIN_NAME", params.getString("domainName"));
                    r.set("LOCALE", locale);
                    r.set("GRAPH_TYPE", params.getString("type"));
                    r.set("DURATION", params.getString("duration"));
                    r.set("CONTAINER_NAME", params.getString("name"));
                    r.set("TAB_ID",params.getLong("tabId"));
                    // Matches the 120 already held in refreshTime, so a new row and the returned
                    // value agree.
                    r.set("REFRESH_INTERVAL", 120);
                    dO.addRow(r);
                    CommonUtil.getPersistence().add(dO);
                }
                else{
                    Row r = dO.getFirstRow("ADSEmbedWidgetDetails");
                    UniqueId = (Long) r.get("UNIQUE_ID");
                    refreshTime = (Long) r.get("REFRESH_INTERVAL");
                }
            }
            result.put("ID", UniqueId);
            result.put("REFRESH_INTERVAL", refreshTime);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the ADSEmbedWidgetDetails row with this UNIQUE_ID, converted by JSONUtil, or an
     * empty object if the query throws.
     */
    public static JSONObject getEmbedWidgetDetails(Long id){
        
        JSONObject result = new JSONObject();
        try{
            Criteria c= new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "UNIQUE_ID"), id, QueryConstants.EQUAL);
            
            DataObject dO = CommonUtil.getPersistence().get("ADSEmbedWidgetDetails", c);
            
            result = JSONUtil.getTableFirstRowAsJSON(dO, "ADSEmbedWidgetDetails");
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Works like updateEmbedWidgetDetails on ADSEmbedDashboardDetails, but the lookup has no
     * container: it matches on user, domain, tab and locale. A new row stores only the id, tab,
     * user, domain, locale and an interval of 120.
     */
    public static JSONObject updateEmbedDashboardDetails(JSONObject params){
        
        Long UniqueId = -1L;
        Long refreshTime = 120L;
        String locale = "en_US";
        JSONObject result = new JSONObject();
        try{
            if(params.has("UNIQUE_ID")){
                UniqueId = params.getLong("UNIQUE_ID");
                refreshTime = params.getLong("REFRESH_INTERVAL");
                Criteria c= new Criteria(Column.getColumn("ADSEmbedDashboardDetails", "UNIQUE_ID"), params.getLong("UNIQUE_ID"), QueryConstants.EQUAL);
                DataObject dO = CommonUtil.getPersistence().get("ADSEmbedDashboardDetails", c);
                Row r = dO.getFirstRow("ADSEmbedDashboardDetails");
                r.set("REFRESH_INTERVAL",params.getLong("REFRESH_INTERVAL"));
                dO.updateRow(r);
                CommonUtil.getPersistenceLite().update(dO);
            }
            else{
                if(params.has("locale")) locale = params.getString("locale");
                Criteria c= new Criteria(Column.getColumn("ADSEmbedDashboardDetails", "USER_ID"), params.getLong("userId"), QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("ADSEmbedDashboardDetails", "DOMAIN_NAME"),params.getString("domainName") , QueryConstants.EQUAL));
                c = c.and(new Criteria(Column.getColumn("ADSEmbedDashboardDetails", "TAB_ID"),params.getLong("tabId") , QueryConstants.EQUAL));
                c = c.and(new Criteria(Column.getColumn("ADSEmbedDashboardDetails", "LOCALE"),locale , QueryConstants.EQUAL));
                DataObject dO = CommonUtil.getPersistence().get("ADSEmbedDashboardDetails", c);
                if(dO.isEmpty()){
                    UniqueId = generateUniqueId(); // random positive identifier
                    Row r = new Row("ADSEmbedDashboardDetails");
                    r.set("UNIQUE_ID", UniqueId);
                    r.set("TAB_ID",params.getLong("tabId"));
                    r.set("USER_ID", params.getLong("userId"));
                    r.set("DOMAIN_NAME", params.getString("domainName"));
                    r.set("LOCALE", locale);
                    r.set("REFRESH_INTERVAL", 120);
                    dO.addRow(r);
                    CommonUtil.getPersistence().add(dO);
                }
                else{
                    Row r = dO.getFirstRow("ADSEmbedDashboardDetails");
                    UniqueId = (Long) r.get("UNIQUE_ID");
                    refreshTime = (Long) r.get("REFRESH_INTERVAL");
                }
            }
            result.put("ID", UniqueId);
            result.put("REFRESH_INTERVAL", refreshTime);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A zero or negative interval is stored as null, which clears it. A null argument throws on
     * unboxing before any query; the exception is caught and nothing is written.
     */
    public static void updateLayoutRefreshInterval(Long layoutId, Long refreshInterval){
        
        try{
            if(refreshInterval <= 0){
                refreshInterval = null;
            }
            Criteria criteria = new Criteria(Column.getColumn("ADSLayout","LAYOUT_ID"),layoutId, QueryConstants.EQUAL);
            // Reads through getPersistenceLite and writes through getPersistence, the reverse of
            // the embed update paths.
            DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSLayout", criteria);
            Row row = dataObject.getRow("ADSLayout");
            row.set("REFRESH_INTERVAL",refreshInterval);
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the ADSEmbedDashboardDetails row with this UNIQUE_ID as JSON via JSONUtil, or an
     * empty object on any exception.
     */
    public static JSONObject getEmbedDashboardDetails(Long id){
        JSONObject result = new JSONObject();
        try{
            Criteria c= new Criteria(Column.getColumn("ADSEmbedDashboardDetails", "UNIQUE_ID"), id, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("ADSEmbedDashboardDetails", c);
            result = JSONUtil.getTableFirstRowAsJSON(dO, "ADSEmbedDashboardDetails");
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }
}
