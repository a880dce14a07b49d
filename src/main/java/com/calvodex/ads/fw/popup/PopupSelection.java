/*
 * Loads one popup's configuration with a single joined query over the popup, header menu, tab,
 * advanced filter and view model tables, and keeps the resulting DataObject. From that DataObject
 * it builds a tree in memory: tabs (PopupTabObject), each tab holding advanced filters, and each
 * filter holding popup data models. init must run first. It fills the popup's own fields, then the
 * tabs, then the header menu map and list. Tab objects read the same DataObject back through
 * getPopupDO while they are being built. The lookup methods walk this tree, and toJSONObject
 * serialises it, tabs included.
 */
package com.calvodex.ads.fw.popup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupSelection
{
    /**
     * These defaults of 1 stay in place when init fails or is never called, and toJSONObject then
     * reports them.
     */
    private Long popupId = 1L;
    private Long popupTypeId = 1L;
    private Long popupScriptConfigId = 1L;
    /**
     * Holds every row fetched by init; all later reads filter this object rather than query the
     * database again.
     */
    private DataObject popupDO;
    private ArrayList popupTabs;
    private String buttonName = null;
    private boolean needsSummmary;
    /**
     * Keyed by header menu data model id; each value is a JSONObject with menuId,
     * headerMenuDataModelId, viewModelId and objectTypeId.
     */
    private HashMap popupHeaderMenuItems;
    private ArrayList popupHeaderMenuDataModelList;
    
    public PopupSelection() {
        popupDO = null;
        popupTabs = new ArrayList();
        needsSummmary = false;
        popupHeaderMenuItems = new HashMap();
        popupHeaderMenuDataModelList = new ArrayList();
    }
    
    /**
     * Builds and runs the joined query for popupId, then derives all fields from the result. Any
     * exception is printed and swallowed, so the caller may get a partly filled object and is
     * never told. A second call appends more tabs and header ids to the existing lists.
     */
    public void init(final Long popupId) {
        try {
            this.popupId = popupId;
            final SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("ADSObjectPopup"));
            query.addSelectColumn(new Column((String)null, "*"));
            query.addJoin(new Join("ADSObjectPopup", "ADSPopupHeaderMenuMapping", new String[] { "POPUP_TYPE_ID" }, new String[] { "POPUP_TYPE_ID" }, 1));
            query.addJoin(new Join("ADSPopupHeaderMenuMapping", "ADSPopupHeaderMenuToDataModel", new String[] { "POPUP_MENU_DATA_MODEL_ID" }, new String[] { "POPUP_MENU_DATA_MODEL_ID" }, 1));
            query.addJoin(new Join("ADSObjectPopup", "ADSPopupTabMappping", new String[] { "POPUP_TYPE_ID" }, new String[] { "POPUP_TYPE_ID" }, 1));
            // The query sorts by tab PRIORITY, then by filter PRIORITY, then by view model
            // PRIORITY, in the order the sort columns are added.
            query.addSortColumn(new SortColumn(Column.getColumn("ADSPopupTabMappping", "PRIORITY"), true));
            query.addJoin(new Join("ADSObjectPopup", "ADSPopupSelection", new String[] { "POPUP_TYPE_ID" }, new String[] { "POPUP_TYPE_ID" }, 1));
            query.addJoin(new Join("ADSPopupTabMappping", "ADSPopupAdvancedFilter", new String[] { "POPUP_TAB_ID" }, new String[] { "POPUP_TAB_ID" }, 1));
            query.addSortColumn(new SortColumn(Column.getColumn("ADSPopupAdvancedFilter", "PRIORITY"), true));
            query.addJoin(new Join("ADSPopupAdvancedFilter", "ADSFilterToViewModel", new String[] { "ADVANCED_FILTER_ID" }, new String[] { "ADVANCED_FILTER_ID" }, 1));
            query.addSortColumn(new SortColumn(Column.getColumn("ADSFilterToViewModel", "PRIORITY"), true));
            query.addJoin(new Join("ADSFilterToViewModel", "ADSPopupMenuMapping", new String[] { "POPUP_DATA_MODEL_ID" }, new String[] { "POPUP_DATA_MODEL_ID" }, 1));
            // Builds the criteria on ADSObjectPopup.POPUP_ID from the requested popupId; every
            // joined table hangs off that base row.
            final Criteria criteria = new Criteria(Column.getColumn("ADSObjectPopup", "POPUP_ID"), (Object)this.popupId, 0);
            query.setCriteria(criteria);
            this.popupDO = DataAccess.get(query);
            this.setPopupSelection();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void setPopupButtonName(final String buttonName) {
        this.buttonName = buttonName;
    }
    
    /**
     * Reads the first ADSObjectPopup row for type and script config, and the first
     * ADSPopupSelection row for button name and summary flag. It then builds the tabs before the
     * header menus. A DataAccessException at any step skips the steps after it.
     */
    private void setPopupSelection() {
        try {
            Row r;
            r = this.popupDO.getRow("ADSObjectPopup");
            this.setPopupTypeId((Long)r.get("POPUP_TYPE_ID"));
            this.setPopupScriptConfigId((Long)r.get("POPUP_SCRIPT_CONFIG_ID"));
            r = this.popupDO.getRow("ADSPopupSelection");
            this.setPopupButtonName((String)r.get("BUTTON_NAME"));
            this.needsSummmary = (Boolean)r.get("NEEDS_SUMMARY");
            this.setPopupTabs();
            this.setPopupHeaderMenuItems();
        }
        catch (DataAccessException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Creates one PopupTabObject per tab mapping row. Each tab is added to the list before its
     * init, and init reads that tab's filters from popupDO through this object.
     */
    private void setPopupTabs() {
        try {
            final Iterator itr = this.popupDO.getRows("ADSPopupTabMappping");
            while (itr.hasNext()) {
                final Row r = (Row)itr.next();
                final PopupTabObject popupTabObj = new PopupTabObject();
                this.popupTabs.add(popupTabObj);
                popupTabObj.init(r, this);
            }
        }
        catch (DataAccessException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Linear scan that returns the first tab whose id has the same int value as tabId, or null
     * when no tab matches.
     */
    public PopupTabObject getPopupTab(final Long tabId) {
        PopupTabObject popupTab = null;
        final Iterator iterator = this.popupTabs.iterator();
        while (iterator.hasNext()) {
            final PopupTabObject tab = (PopupTabObject)iterator.next();
            if (tab.getTabId().intValue() == tabId.intValue()) {
                popupTab = tab;
                break;
            }
        }
        return popupTab;
    }
    
    /**
     * Searches the filter lists of the tabs for a filter whose id matches afoId by int value, and
     * returns null when none matches.
     */
    public AdvancedFilterObject getAFO(final Long afoId) {
        AdvancedFilterObject afO = null;
        final Iterator iterator = this.popupTabs.iterator();
        while (iterator.hasNext()) {
            final PopupTabObject tab = (PopupTabObject)iterator.next();
            final Iterator afoIterator = tab.getAfoList().iterator();
            while (afoIterator.hasNext()) {
                final AdvancedFilterObject afo = (AdvancedFilterObject)afoIterator.next();
                if (afo.getAfoId().intValue() == afoId.intValue()) {
                    afO = afo;
                    break;
                }
            }
        }
        return afO;
    }
    
    /**
     * Walks the tabs, then their filters, then each filter's data models, and returns the first
     * data model whose id matches pdmId by int value, or null.
     */
    public PopupDataModel getPDM(final Long pdmId) {
        PopupDataModel pdmObject = null;
        final Iterator iterator = this.popupTabs.iterator();
        while (iterator.hasNext()) {
            final PopupTabObject tab = (PopupTabObject)iterator.next();
            final Iterator afoIterator = tab.getAfoList().iterator();
            while (afoIterator.hasNext()) {
                final AdvancedFilterObject afo = (AdvancedFilterObject)afoIterator.next();
                final Iterator pdmIterator = afo.getPopupDataModelList().iterator();
                while (pdmIterator.hasNext()) {
                    final PopupDataModel pdm = (PopupDataModel)pdmIterator.next();
                    if (pdm.getPopupDataModelId().intValue() == pdmId.intValue()) {
                        pdmObject = pdm;
                        return pdmObject;
                    }
                }
            }
        }
        return pdmObject;
    }
    
    /**
     * Serialises the popup fields, the header menu map and id list, and each tab's own JSON in
     * list order. A JSONException is printed and the partly filled object is still returned.
     */
    public JSONObject toJSONObject() {
        final JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("popupId", (Object)this.popupId);
            jsonObj.put("popupTypeId", (Object)this.popupTypeId);
            jsonObj.put("popupScriptConfigId", (Object)this.popupScriptConfigId);
            jsonObj.put("buttonName", (Object)this.buttonName);
            jsonObj.put("needsSummmary", this.needsSummmary);
            jsonObj.put("popupHeaderMenuItems", (Object)new JSONObject(this.popupHeaderMenuItems));
            jsonObj.put("popupHeaderMenuDataModelList", (Object)new JSONArray(this.popupHeaderMenuDataModelList));
            final JSONArray popObjArray = new JSONArray();
            final Iterator iterator = this.popupTabs.iterator();
            while (iterator.hasNext()) {
                final PopupTabObject popupTabObj = (PopupTabObject)iterator.next();
                popObjArray.put(popupTabObj.toJSONObject());
            }
            jsonObj.put("popupTabs", (Object)popObjArray);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }
    
    private void setPopupScriptConfigId(final Long scriptConfigId) {
        this.popupScriptConfigId = scriptConfigId;
    }
    
    private void setPopupTypeId(final Long typeId) {
        this.popupTypeId = typeId;
    }
    
    /**
     * For each header menu mapping row, finds that row's data model rows in popupDO by
     * POPUP_MENU_DATA_MODEL_ID and records them. One JSONObject per mapping row is reused across
     * all of its data model rows, so when several rows match, the last row's view and object type
     * ids remain. The id is added to the list once per matching row. A mapping row with no data
     * model match adds nothing to the map or the list.
     */
    private void setPopupHeaderMenuItems() {
        try {
            final Iterator itr = this.popupDO.getRows("ADSPopupHeaderMenuMapping");
            while (itr.hasNext()) {
                final JSONObject json = new JSONObject();
                final Row r = (Row)itr.next();
                // POPUP_MENU_ID is cast to Integer and the data model id to Long; a column of
                // another type raises ClassCastException, which the catch below prints.
                final Integer menuId = (Integer)r.get("POPUP_MENU_ID");
                json.put("menuId", (Object)menuId);
                final Long menuDataModelId = (Long)r.get("POPUP_MENU_DATA_MODEL_ID");
                final Criteria crit = new Criteria(Column.getColumn("ADSPopupHeaderMenuToDataModel", "POPUP_MENU_DATA_MODEL_ID"), (Object)menuDataModelId, 0);
                final Iterator iterator = this.popupDO.getRows("ADSPopupHeaderMenuToDataModel", crit);
                while (iterator.hasNext()) {
                    final Row row = (Row)iterator.next();
                    json.put("headerMenuDataModelId", (Object)menuDataModelId);
                    this.popupHeaderMenuDataModelList.add(menuDataModelId);
                    json.put("viewModelId", (Object)(Integer)row.get("VIEW_MODEL_ID"));
                    json.put("objectTypeId", (Object)(Integer)row.get("OBJECT_TYPE_ID"));
                    this.popupHeaderMenuItems.put(menuDataModelId, json);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public DataObject getPopupDO() {
        return this.popupDO;
    }
    
    public ArrayList getPopupTabs() {
        return this.popupTabs;
    }
    
    public boolean isNeedSummary() {
        return this.needsSummmary;
    }
    
    public HashMap getPopupHeaderMenuItems() {
        return this.popupHeaderMenuItems;
    }
    
    public ArrayList getPopupHeaderMenuDataModelList() {
        return this.popupHeaderMenuDataModelList;
    }
    
}
