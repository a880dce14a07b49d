/*
 * Reads and writes the persisted tab setup of a layout. ADSLayoutTabs holds each tab's name and
 * flags, ADSLayoutLHS holds its per-layout PRIORITY_ID order, ADSTabVsContainer links tabs to
 * containers and ADSContainerVsComponent links containers to components. Every method is static
 * and goes through CommonUtil.getPersistence(). Most of them log failures at INFO and return a
 * fallback (0, null, false or empty JSON) instead of throwing; addTemplateToTab and
 * getAllDashboards let exceptions propagate. New tabs are written to ADSLayoutTabs first, their
 * generated TAB_ID is read back, and then an ADSLayoutLHS row placed one past the highest priority
 * is added.
 */
package com.calvodex.ads.fw.common.layout.customization;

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
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.layout.CustomizationHandler;
import com.calvodex.ads.fw.common.layout.LayoutConstants;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class TabsHandler implements LayoutConstants {
    /**
     * Shared by every method; failures are logged at INFO level only, so callers see just the
     * fallback return value.
     */
    private static Logger out = Logger.getLogger("ADSLayoutLogger");
    
    /**
     * tabDetails entries need TAB_ID and PRIORITY_ID. Listed tabs get exactly those priorities,
     * and tabs of the layout that are not listed are numbered after them. Each tab is read and
     * written in its own persistence call, so an exception part way through leaves the earlier
     * tabs already updated.
     */
    public static void setTabsPriority(long layoutId,JSONArray tabDetails) {
        try {
            // Keyed by TAB_ID as a string so it can be matched against the TAB_ID values coming
            // out of getLayoutTabs.
            JSONObject currentTabs = new JSONObject();
            for (int i = 0; i < tabDetails.length(); i++) {
                JSONObject container = tabDetails.getJSONObject(i);
                currentTabs.put(String.valueOf(container.getLong("TAB_ID")), container.getLong("PRIORITY_ID"));
            }
            // Unlisted tabs continue after the listed count; with 2 listed tabs in a 4-tab layout,
            // the two others get 3 and 4, in the order keys() yields them.
            long newPriorityId = tabDetails.length()+1;
            JSONObject layoutTabDataModel = getLayoutTabs(layoutId);
            Iterator<?> keys = layoutTabDataModel.keys();
            while (keys.hasNext()) {
                String pId = (String) keys.next();
                long tabId = layoutTabDataModel.getLong(pId);        
                if (currentTabs.has(String.valueOf(tabId))) {
                    Criteria c = new Criteria(Column.getColumn("ADSLayoutLHS", "TAB_ID"), tabId, 0);
                    c = c.and(new Criteria(Column.getColumn("ADSLayoutLHS", "LAYOUT_ID"), layoutId, 0));
                    DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutLHS", c);
                    Row r = dataobject.getFirstRow("ADSLayoutLHS");
                    r.set("PRIORITY_ID", currentTabs.getLong(String.valueOf(tabId)));
                    dataobject.updateRow(r);
                    CommonUtil.getPersistence().update(dataobject);
                } else {
                    Criteria c = new Criteria(Column.getColumn("ADSLayoutLHS", "TAB_ID"), tabId, 0);
                    c = c.and(new Criteria(Column.getColumn("ADSLayoutLHS", "LAYOUT_ID"), layoutId, 0));
                    DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutLHS", c);
                    Row r = dataobject.getFirstRow("ADSLayoutLHS");
                    r.set("PRIORITY_ID", newPriorityId++);
                    dataobject.updateRow(r);
                    CommonUtil.getPersistence().update(dataobject);                       
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
    }
    
    /**
     * Numbers the tabs "1", "2", ... in the order the rows come back, with no sort applied, so the
     * keys are not the stored priorities. On failure it returns whatever was collected so far.
     */
    public static JSONObject getLayoutTabs (long layoutId) {
        JSONObject layoutTabs = new JSONObject();
        int order = 1;
        try {
            Criteria c = new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutId, 0);
            DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutTabs", c);
            Iterator<?> it = dataobject.getRows("ADSLayoutTabs", c);
            while(it.hasNext()){
                Row tabRow = (Row) it.next();
                Long tabId = (Long) tabRow.get("TAB_ID");
                layoutTabs.put(String.valueOf(order), tabId);
                order++;
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return layoutTabs;
    }
    
    /**
     * Returns one JSON object per ADSLayoutTabs row of the layout, ordered by the joined
     * ADSLayoutLHS PRIORITY_ID. TAB_NAME is replaced by its resource-bundle text, and IS_SELECTED
     * is added only to the tab whose TAB_ID equals selectedTabId.
     */
    public static JSONArray getLayoutTabsDetails(Long layoutId,Long selectedTabId,ADSResourceBundle rb) {
        JSONArray layoutTabs = new JSONArray();
        try {
            // This empty row is only used to get the ADSLayoutTabs column list; the same variable
            // is later reused for each fetched row.
            Row r = new Row("ADSLayoutTabs");
            List columns = r.getColumns();
            Criteria c = new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutId, 0);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSLayoutTabs"));
            selectQuery.addJoin(
                    new Join("ADSLayoutTabs", "ADSLayoutLHS", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, 2));
            selectQuery.setCriteria(c);
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSLayoutLHS", "PRIORITY_ID"), true));
            DataObject dataobject = CommonUtil.getPersistence().get(selectQuery); // get sorted tabs.
            Iterator it =  dataobject.getRows("ADSLayoutTabs");
            while(it.hasNext()){
                r = (Row) it.next();
                JSONObject tab = new JSONObject();
                for (int i = 0; i < columns.size(); i++) {
                    String column = (String)columns.get(i);
                    // A null selectedTabId means no tab gets IS_SELECTED.
                    if(column.equals("TAB_ID") && selectedTabId != null){
                        Long tabId = (Long)r.get(column);
                        if(tabId.equals(selectedTabId)){
                            tab.put("IS_SELECTED", true);
                        }
                    }
                    tab.put(column, column.equals("TAB_NAME") ? rb.getString((String)r.get(column)) :r.get(column));
                }
                layoutTabs.put(tab);
            }
    
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return layoutTabs;
    }
    /**
     * Returns null when the tab has no product mapping, when the mapped product is not enabled, or
     * on any error. Otherwise it returns the product name for the PRODUCT_ID of the mapping row.
     */
    public static String getTabProductName(Long tabID){
    	try{
            // Table list and left-join flags handed to QueryConstructor for the enabled-product
            // check below.
            List<String> tableList = new ArrayList<String>();
            tableList.add("ADSProducts");
            tableList.add("ADSLayoutTabsVsProducts");
            boolean[] isLeftJoins = new boolean[tableList.size()];
            Arrays.fill(isLeftJoins, true);
    		Criteria c = new Criteria(Column.getColumn("ADSLayoutTabsVsProducts", "TAB_ID"), tabID, 0);
    		DataObject dO = CommonUtil.getPersistence().get("ADSLayoutTabsVsProducts", c);
    		if(dO.isEmpty())
                    return null;
    		Row r = dO.getRow("ADSLayoutTabsVsProducts");
    		Criteria cr = new Criteria(Column.getColumn("ADSLayoutTabsVsProducts", "PRODUCT_ID"), r.get("PRODUCT_ID"), 0);
    		// Narrows the check to the mapped product with IS_ENABLED true, so a disabled product
    		// leaves the result empty and null is returned.
    		cr = cr.and(new Criteria(Column.getColumn("ADSProducts", "IS_ENABLED"), true, 0));
            DataObject dObj = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, cr));    		
                if(dObj.isEmpty())
                    return null;
    		return CommonUtil.getProductName((Long)r.get("PRODUCT_ID"));
    	} catch(Exception e){
    		out.log(Level.INFO, " ", e);
    		return null;
    	}    	
    }
    
    /**
     * Like getLayoutTabs, but keeps only tabs for which isEmptyTab is true and adds their total
     * under "COUNT". For example, two empty tabs give {"1":a,"2":b,"COUNT":2}. If an error occurs
     * before the loop ends, COUNT is missing.
     */
    public static JSONObject getEmptyTabs (long layoutId) {
        JSONObject emptyTabs = new JSONObject();
        int order = 1;
        try {
            Criteria c = new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutId, 0);
            DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutTabs", c);
            Iterator<?> it = dataobject.getRows("ADSLayoutTabs", c);
            while(it.hasNext()){
                Row tabRow = (Row) it.next();
                Long tabId = (Long) tabRow.get("TAB_ID");
                if (isEmptyTab(tabId)) {
                    emptyTabs.put(String.valueOf(order), tabId);
                    order++;
                }
            }
            // order starts at 1 and is incremented after each hit, so order-1 is the number of
            // empty tabs found.
            emptyTabs.put("COUNT", order-1);
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return emptyTabs;
    }

    /**
     * A tab counts as empty when no ADSTabVsContainer row has its TAB_ID. A failed lookup also
     * returns true, so errors make a tab look empty.
     */
    public static boolean isEmptyTab (long tabId) {
        try {
            Criteria c = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSTabVsContainer", c);
            if (dataObject.isEmpty()) {
                return true;
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
            return true;
        }
        return false;
    }

    /**
     * Writes only when the name actually changes, and then clears IS_TRANSLATION_NEEDED in the
     * same update. The given tabId is returned whether or not the write succeeded.
     */
    public static long updateTab(long layoutId, long tabId,String tabName) {
        try {
            Criteria c = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabId, 0);
            c = c.and(new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutId, 0));
            DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutTabs", c);
            Row r = dataobject.getFirstRow("ADSLayoutTabs");
            String oldTabName = (String)r.get("TAB_NAME");
            if (!oldTabName.equals(tabName)) {
                r.set("TAB_NAME", tabName);
                r.set("IS_TRANSLATION_NEEDED", false);
                dataobject.updateRow(r);
                CommonUtil.getPersistence().update(dataobject);
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Error in updating tab method - updateTab");
        }
        return tabId;
    }

    /**
     * The IS_CUSTOMIZABLE criterion means tabs not marked customizable are left in place without
     * any error being reported.
     */
    public static void removeTab (Long layoutId, Long tabId) {
        try {
            Criteria c = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabId, 0);
            c = c.and(new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutId, 0));
            c = c.and(new Criteria(Column.getColumn("ADSLayoutTabs", "IS_CUSTOMIZABLE"), true, 0));
            CommonUtil.getPersistence().delete(c);
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
    }

    /**
     * Makes two separate adds: first the ADSLayoutTabs row, then its ADSLayoutLHS row. Returns 0
     * if the first add fails. If only the second add fails, the tab id is still returned, but the
     * tab has no priority row.
     */
    public static long addTab (long layoutId,String tabName,boolean isTranslationNeeded) {
        long tabId = 0L;
        try {
            DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
            Row r = new Row("ADSLayoutTabs");
            r.set("LAYOUT_ID", layoutId);
            r.set("TAB_NAME", tabName);
            r.set("IS_TRANSLATION_NEEDED", isTranslationNeeded);
            dataobject.addRow(r);
            CommonUtil.getPersistence().add(dataobject);
            dataobject = CommonUtil.getPersistence().constructDataObject();
            // TAB_ID is read only after the add, because the code expects the persisted row to
            // carry the id by then.
            tabId = (Long)r.get("TAB_ID");           
            r = new Row("ADSLayoutLHS");
            r.set("LAYOUT_ID", layoutId);
            r.set("TAB_ID", tabId);
            // Places the tab after all existing tabs of the layout; with a current maximum of 4,
            // the new tab gets 5.
            r.set("PRIORITY_ID", CustomizationHandler.getMaxPriorityId("ADSLayoutLHS", "LAYOUT_ID", String.valueOf(layoutId)) + 1L);
            dataobject.addRow(r);
            out.log(Level.INFO, "Generating tab with id "+tabId);
            CommonUtil.getPersistence().add(dataobject);
        } catch (Exception e) {
            out.log(Level.INFO, "Error in adding tab method - addTab");
        }
        return tabId;
    }
    
    /**
     * Same as the three-argument form with IS_TRANSLATION_NEEDED set to false.
     */
    public static long addTab (long layoutId,String tabName) {
        return addTab(layoutId, tabName, false);
    }
    
    /**
     * Builds a new tab from an XML template under the server.dir directory. Its LHS, container and
     * tab-vs-container rows are pointed at the new tab and layout, and all of it is saved. Returns
     * null for a null or empty confFile; exceptions propagate to the caller.
     */
    public static Long addTemplateToTab (Long layoutId, String confFile,String tabName) throws DataAccessException, SAXException, IOException {
        if (confFile == null || confFile.isEmpty()) {
            return null;
        }
        // Both rewrites together turn every backslash into a forward slash; for example,
        // server.dir C:\ads plus /conf/t.xml becomes C:/ads/conf/t.xml.
        confFile = System.getProperty("server.dir").replaceAll("/", "\\\\") + confFile;
        confFile = confFile.replaceAll("\\\\", "/");
        DataObject dataObject = Xml2DoConverter.transform(confFile);
        // dataObject (capital O) holds the parsed template, while dataobject holds only the new
        // tab row; the two names differ only by case.
        DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
        Row tabRow = dataObject.getFirstRow("ADSLayoutTabs");
        Row r = new Row("ADSLayoutTabs");
        // Copies every ADSLayoutTabs column from the template's first tab row, except LAYOUT_ID,
        // which is taken from the argument.
        Iterator colItr = r.getColumns().iterator();
        while (colItr.hasNext()) {
            Object col = colItr.next();
            if(col.equals("LAYOUT_ID")){
                r.set(col.toString(), layoutId);
            }else
            r.set(col.toString(), tabRow.get(col.toString()));
        }
        r.set("LAYOUT_ID", layoutId);
        // A caller-supplied name is stored as is; without one, the template name is used and
        // IS_TRANSLATION_NEEDED is set to true.
        r.set("TAB_NAME", tabName != null ? tabName:tabRow.get("TAB_NAME") );
        r.set("IS_TRANSLATION_NEEDED", (tabName == null));
        dataobject.addRow(r);
        CommonUtil.getPersistence().add(dataobject);
        Long tabId = (Long) r.get("TAB_ID");
        // The template's own tab rows are removed from the template object, since the tab has
        // already been added above; the later update would otherwise write them too.
        Iterator iterator = dataObject.getRows("ADSLayoutTabs");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            dataObject.deleteRowIgnoreFK(row);
        }
        iterator = dataObject.getRows("ADSLayoutLHS");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            row.set("TAB_ID", tabId);
            row.set("LAYOUT_ID", layoutId);
            // The priority is computed from stored rows each time, placing the tab after the
            // layout's existing tabs.
            row.set("PRIORITY_ID", CustomizationHandler.getMaxPriorityId("ADSLayoutLHS", "LAYOUT_ID", String.valueOf(layoutId)) + 1L);
            dataObject.updateRow(row);
        }
        // ConfFile rows from the parsed template are dropped so they are not written with the
        // rest.
        iterator = dataObject.getRows("ConfFile");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            dataObject.deleteRowIgnoreFK(row);
        }
        iterator = dataObject.getRows("ADSLayoutContainers");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            row.set("LAYOUT_ID", layoutId);
            dataObject.updateRow(row);
        }
        iterator = dataObject.getRows("ADSTabVsContainer");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            row.set("TAB_ID", tabId);
            dataObject.updateRow(row);
        }
        // A single update persists all the re-pointed template rows.
        CommonUtil.getPersistence().update(dataObject);
        return tabId;
    }
        
    /**
     * The default tab is the one whose PRIORITY_ID is exactly 1 in this layout; returns 0 if there
     * is none or the lookup fails.
     */
    public static long getDefaultTabId(long layoutId){
        long tabId = 0l;
        try {
            Criteria c = new Criteria(Column.getColumn("ADSLayoutLHS", "LAYOUT_ID"), layoutId, 0);
            c = c.and(new Criteria(Column.getColumn("ADSLayoutLHS", "PRIORITY_ID"), 1l, 0));
            DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutLHS", c);
            if(!dataobject.isEmpty()){
                Row r = dataobject.getFirstRow("ADSLayoutLHS");
                tabId = (long)r.get("TAB_ID");
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Error in getting default tab id method - getDefaultTabId");
        }
            return tabId;
    }
     /**
      * Looks up the layout's LHS rows and the tab's row across both tables, and is true if
      * anything comes back. Errors give false.
      */
     public static boolean isTabInLayout (Long tabId,Long layoutId){
        try{
            Criteria c = new Criteria(Column.getColumn("ADSLayoutLHS", "LAYOUT_ID"), layoutId, 0);
            c = c.and(new Criteria(Column.getColumn("ADSLayoutTabs","TAB_ID"), tabId, 0));
            DataObject dataobject = CommonUtil.getPersistence().get(Arrays.asList("ADSLayoutTabs","ADSLayoutLHS"), c);
            return !dataobject.isEmpty();
        }catch(Exception e){
            out.log(Level.INFO, "Error in isTabInLayout method", e.getMessage());
        }
        return false;
    }
     
     /**
      * Sorts the layout's LHS rows by PRIORITY_ID in memory and returns the TAB_ID of the first
      * one, or 0 if there are no rows or on error.
      */
     public static long getTabIdWithLowestPriority(long layoutId){
        long tabId = 0l;
        try {
            Criteria c = new Criteria(Column.getColumn("ADSLayoutLHS", "LAYOUT_ID"), layoutId, 0);
            DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutLHS", c);    
            dataobject.sortRows("ADSLayoutLHS", new SortColumn[]{new SortColumn(Column.getColumn("ADSLayoutLHS", "PRIORITY_ID"),true)});
            if(!dataobject.isEmpty()){
                Row r = dataobject.getFirstRow("ADSLayoutLHS");
                tabId = (long)r.get("TAB_ID");
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Error in getting tab id with lowest priority. Method - getTabIdWithLowestPriority");
        }
            return tabId;
    }
        
    /**
     * Returns the named column of the tab as a string. Returns null if the tab is missing, the
     * column is null, or an error occurs.
     */
    public static String getTabDetails (long tabId, String attrName) {
        String value = null;
        try {
            Criteria c = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabId, 0);
            DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutTabs", c);
            if (!dataobject.isEmpty()) {
                Row r = dataobject.getFirstRow("ADSLayoutTabs");
                if (r.get(attrName) != null) {
                    value = r.get(attrName).toString();
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Error in getting tab details method - getTabDetails");
        }
        return value;
    }
    
    /**
     * Matches on TAB_ID only and takes the first LHS row. Unlike getTabDetails, a null column
     * comes back as the string "null", because String.valueOf is used.
     */
    public static String getLHSTabDetails (long tabId, String attrName) {
        String value = null;
        try {
            Criteria c = new Criteria(Column.getColumn("ADSLayoutLHS", "TAB_ID"), tabId, 0);
            DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutLHS", c);
            if (!dataobject.isEmpty()) {
                Row r = dataobject.getFirstRow("ADSLayoutLHS");
                value = String.valueOf(r.get(attrName));
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Error in getting lhs tab details method - getLHSTabDetails");
        }
        return value;
    }
    /**
     * dataModel needs TAB_ID and CONTAINER_ID. The new link gets one more than the highest
     * PRIORITY_ID in the whole ADSTabVsContainer table, not just this tab's rows.
     */
    public static void setTabContainer(JSONObject dataModel){
    	try {
    		Long containerId =   dataModel.getLong("CONTAINER_ID");
    		// Starting at 1 sets the floor, so with no rows the first link gets 2; with a maximum
    		// of 5 it gets 6.
    		Long priorityId = 1L;
			DataObject dO = CommonUtil.getPersistence().get("ADSTabVsContainer", (Criteria)null);
			Iterator<Row> it = dO.getRows("ADSTabVsContainer");
			while(it.hasNext()){
				Row conRow = it.next();
				if(priorityId<(Long)conRow.get("PRIORITY_ID")){
                                    priorityId = (Long)conRow.get("PRIORITY_ID");
				}
			}
			Row row = new Row("ADSTabVsContainer");
			row.set("TAB_ID", dataModel.getLong("TAB_ID"));
			row.set("CONTAINER_ID", containerId);
			row.set("PRIORITY_ID", priorityId+1L);
			dO.addRow(row);
    		// dO holds every existing row plus the new one, and the update writes them back
    		// together.
    		CommonUtil.getPersistence().update(dO);
		} catch (Exception e) {
			 out.log(Level.INFO, " ", e);
		}
	}
    /**
     * dataModel needs CONTAINER_ID, COMPONENT_ID and MODULE_ID. It adds one
     * ADSContainerVsComponent row without checking for an existing identical link.
     */
    public static void setNewTabComponent(JSONObject dataModel){
    	 try {
    		 Long containerId =   dataModel.getLong("CONTAINER_ID");
        	 DataObject dO = CommonUtil.getPersistence().get("ADSContainerVsComponent", (Criteria)null);
       		 Row row = new Row("ADSContainerVsComponent");
    		 row.set("CONTAINER_ID", containerId);
    		 row.set("COMPONENT_ID", dataModel.getLong("COMPONENT_ID"));
    		 row.set("MODULE_ID", dataModel.getLong("MODULE_ID"));
    		 dO.addRow(row);
    		 CommonUtil.getPersistence().update(dO);
		} catch (Exception e) {
			 out.log(Level.INFO, " ", e);
		}
    }
    /**
     * Returns all tab templates sorted by PRIORITY_ID, with their text resolved through the
     * resource bundle. They are grouped into pages of at most 7, for example 16 templates give
     * pages of 7, 7 and 2, and an empty table gives an empty array.
     */
    public static JSONArray getAllDashboards(ADSResourceBundle rb) throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().get("ADSTabTemplates", (Criteria)null);
        dataObject.sortRows("ADSTabTemplates", new SortColumn[]{new SortColumn(Column.getColumn("ADSTabTemplates", "PRIORITY_ID"),true)});
        JSONArray dashboards = JSONUtil.getTableDataAsJSON(dataObject,"ADSTabTemplates");
        JSONArray retArray = new JSONArray();
        JSONArray tempArray = new JSONArray();
        for(int i=0;i<dashboards.length();i++){
            // The current page is flushed before items 7, 14, ..., which keeps every page except
            // the last at exactly 7 entries.
            if(i != 0 && i % 7 == 0){
                retArray.put(tempArray);
                tempArray = new JSONArray();
            }
            dashboards.getJSONObject(i).put("NAME", rb.getString(dashboards.getJSONObject(i).optString("NAME",null)));
            dashboards.getJSONObject(i).put("DESCRIPTION", rb.getString(dashboards.getJSONObject(i).optString("DESCRIPTION",null)));
            String availableWidgets = dashboards.getJSONObject(i).optString("AVAILABLE_WIDGETS",null);
            if(availableWidgets != null){
                // Widget lists are split on commas, with any spaces around them ignored; if the
                // translated text contains the ideographic comma 、, it is split on that instead.
                String splitter = "\\s*,\\s*";
                availableWidgets = rb.getString(availableWidgets);
                if(availableWidgets.indexOf('、') >= 0){
                    splitter = "、";
                }
                dashboards.getJSONObject(i).put("AVAILABLE_WIDGETS",new JSONArray(Arrays.asList(availableWidgets.split(splitter))));
            }
            tempArray.put(dashboards.getJSONObject(i)); 
        }
        // Adds the last, possibly short, page; nothing is added when there are no templates.
        if(tempArray.length() > 0){
            retArray.put(tempArray);
        }
        
        return retArray;
    }
}
