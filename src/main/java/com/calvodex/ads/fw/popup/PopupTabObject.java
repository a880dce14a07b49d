/*
 * Represents one popup tab built from a tab mapping row and owns the advanced filters whose
 * POPUP_TAB_ID matches it. PopupSelection creates the tab and calls init with the row and itself.
 * init copies the row's fields, then builds each AdvancedFilterObject from the owner's shared
 * DataObject. toJSONObject nests the filters' JSON under the tab's ids and flags.
 */
package com.calvodex.ads.fw.popup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupTabObject
{
    private Long tabId;
    private Integer objectTypeId;
    private String popupTabName;
    private Integer priority;
    private boolean isDefaultSelected;
    private String popupTabDesc;
    private ArrayList advancedFilterObjectList;
    
    /**
     * These defaults hold until init runs. popupTabDesc is never read from a row, so getTabDesc
     * returns an empty string.
     */
    public PopupTabObject() {
        tabId = 0L;
        objectTypeId = 1;
        popupTabName = "";
        priority = 1;
        isDefaultSelected = false;
        popupTabDesc = "";
        advancedFilterObjectList = new ArrayList();
    }
    
    /**
     * tabId must be set before the filters are built, because the filter lookup selects rows by
     * it. Each column is cast directly, so a value of another type throws ClassCastException to
     * the caller.
     */
    public void init(final Row r, final PopupSelection popupSelection) {
        tabId = (Long)r.get("POPUP_TAB_ID");
        popupTabName = (String)r.get("POPUP_TAB_NAME");
        priority = (Integer)r.get("PRIORITY");
        objectTypeId = (Integer)r.get("OBJECT_TYPE_ID");
        isDefaultSelected = ((Boolean)r.get("IS_DEFAULT_SELECTED"))?true:false;
        this.setAdvancedFilterList(popupSelection);
    }
    
    /**
     * Selects this tab's rows from the shared advanced filter rows and starts a fresh list, so
     * repeated calls replace the list rather than append to it. A DataAccessException from getRows
     * leaves the previous list in place.
     */
    private void setAdvancedFilterList(final PopupSelection popupSelection) {
        try {
            final DataObject popupDO = popupSelection.getPopupDO();
            final Iterator itr = popupDO.getRows("ADSPopupAdvancedFilter", new Criteria(Column.getColumn("ADSPopupAdvancedFilter", "POPUP_TAB_ID"), (Object)this.tabId, 0));
            this.advancedFilterObjectList = new ArrayList();
            while (itr.hasNext()) {
                final Row r = (Row)itr.next();
                final AdvancedFilterObject afo = new AdvancedFilterObject();
                afo.init(r, popupSelection);
                this.advancedFilterObjectList.add(afo);
            }
        }
        catch (DataAccessException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the first filter of this tab whose id matches afoId by int value, or null.
     */
    public AdvancedFilterObject getAFO(final Long afoId) {
        AdvancedFilterObject afO = null;
        final Iterator iterator = this.advancedFilterObjectList.iterator();
        while (iterator.hasNext()) {
            final AdvancedFilterObject afo = (AdvancedFilterObject)iterator.next();
            if (afo.getAfoId().intValue() == afoId.intValue()) {
                afO = afo;
                break;
            }
        }
        return afO;
    }
    
    /**
     * Declared to return Object but builds a JSONObject; the tab name, priority and description
     * are not included. A JSONException is printed and the partial object is returned.
     */
    public Object toJSONObject() {
        final JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("objectTypeId", (Object)this.objectTypeId);
            jsonObj.put("isDefaultSelected", this.isDefaultSelected);
            jsonObj.put("tabId", (Object)this.tabId);
            final JSONArray jsonAFArray = new JSONArray();
            final Iterator iterator = this.advancedFilterObjectList.iterator();
            while (iterator.hasNext()) {
                final AdvancedFilterObject advancedFO = (AdvancedFilterObject)iterator.next();
                jsonAFArray.put(advancedFO.toJSONObject());
            }
            jsonObj.put("advancedFilterObjectList", (Object)jsonAFArray);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }
    
    public String getTabName() {
        return this.popupTabName;
    }
    
    public Long getTabId() {
        return this.tabId;
    }
    
    public Integer getObjectTypeId() {
        return this.objectTypeId;
    }
    
    public Integer getPriority() {
        return this.priority;
    }
    
    public boolean getIsDefaultSelected() {
        return this.isDefaultSelected;
    }
    
    public String getTabDesc() {
        return this.popupTabDesc;
    }
    
    public ArrayList getAfoList() {
        return this.advancedFilterObjectList;
    }
}
