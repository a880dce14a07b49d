/*
 * Holds one popup tab's settings and its list of advanced filter objects. It can be filled from a
 * JSON object, or from a database row plus the popup's shared DataObject. The row path copies the
 * tab's columns and then reads the ADSMPopupAdvancedFilter rows keyed by this tab's id, so tabId
 * must be set before the filter list is built. toJSONObject writes the fields back out, embeds
 * each filter's own JSON and adds starting client-side selection state. getAFO finds a filter in
 * the list by id.
 */
package com.adventnet.sym.adsm.common.server.popup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupTabObject {

    private Long tabId = 0L;
    private Integer objectTypeId = 1;
    private String popupTabName = "";
    private Integer priority = 1;
    private boolean isDefaultSelected = false;
    private String popupTabDesc = "";
    /**
     * Raw list of AdvancedFilterObject instances; each init path replaces it with a new list
     * rather than appending to the old one.
     */
    private ArrayList advancedFilterObjectList = new ArrayList();
    private boolean isCheckboxNeeded = false;
    private Long actionId = 0L;
    /**
     * Only assigned by this initializer, so toJSONObject always emits false for isloaded.
     */
    private boolean isloaded = false;
    
    /** 
     * Method to initialise the values of the variables using a JSON object 
     * @param json - JSON object containing the tab data.
     */
    public void init(JSONObject json)
    {
        // Any exception, such as a non-object element in the filter array, is printed and
        // swallowed; fields assigned before the failure keep their new values and the rest keep
        // their old ones.
        try
        {
            tabId = json.optLong("tabId", 0L);
            objectTypeId = json.optInt("objectTypeId", 1);
            // optString gives an empty string when the key is missing, so the name is never null
            // from this path.
            popupTabName = json.optString("popupTabName");
            priority = json.optInt("priority", 1);
            isDefaultSelected = json.optBoolean("isDefaultSelected", false);
            popupTabDesc = json.optString("popupTabDesc");
            // When the key is absent, the existing filter list is kept rather than cleared; when
            // present, it is rebuilt in array order, e.g. two objects give a list of two filters.
            JSONArray jsonAFArray = json.optJSONArray("advancedFilterObjectList");
            if (jsonAFArray != null)
            {
                advancedFilterObjectList = new ArrayList();
                for (int i = 0; i < jsonAFArray.length(); i++)
                {
                    AdvancedFilterObject afoObj = new AdvancedFilterObject();
                    afoObj.init(jsonAFArray.getJSONObject(i));
                    advancedFilterObjectList.add(afoObj);
                }
            }
            // These are read after the filter loop, so a failure inside the loop leaves both at
            // their previous values.
            isCheckboxNeeded = json.optBoolean("isCheckboxNeeded", false);
            actionId = json.optLong("actionId", 0L);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Each column is cast to its boxed type; a null IS_DEFAULT_SELECTED or IS_CHECKBOX_NEEDED
     * throws NullPointerException on unboxing to boolean. popupTabDesc is not read here and keeps
     * its current value.
     */
    public void init(Row r , PopupSelection popupSelection)
    {
        tabId = (Long)r.get("POPUP_TAB_ID");
        popupTabName = (String)r.get("POPUP_TAB_NAME");
        priority = (Integer)r.get("PRIORITY");
        objectTypeId = (Integer)r.get("OBJECT_TYPE_ID");
        isDefaultSelected = (Boolean)r.get("IS_DEFAULT_SELECTED");
        isCheckboxNeeded = (Boolean)r.get("IS_CHECKBOX_NEEDED");
        actionId = (Long)r.get("ACTION_ID");
        // Must run after tabId is assigned, because the filter lookup keys on this.tabId.
        setAdvancedFilterList(popupSelection);
    }

    private void setAdvancedFilterList(PopupSelection popupSelection)
    {
        try
        {
            DataObject popupDO = popupSelection.getPopupDO();
            // Reads from the DataObject the popup selection already holds, selecting only filter
            // rows tied to this tab's POPUP_TAB_ID.
            java.util.Iterator itr = popupDO.getRows("ADSMPopupAdvancedFilter", new Criteria(Column.getColumn("ADSMPopupAdvancedFilter","POPUP_TAB_ID"),this.tabId,0));
            // The list is reset only after getRows succeeds, so a DataAccessException leaves the
            // previous list in place.
            advancedFilterObjectList = new ArrayList();
            while (itr.hasNext())
            {
                Row r = (Row)itr.next();
                AdvancedFilterObject afo = new AdvancedFilterObject();
                afo.init(r,popupSelection);
                advancedFilterObjectList.add(afo);
            }
        }
        catch (DataAccessException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan that returns the first filter whose id matches when both are compared as int
     * values, or null when none matches; a null afoId throws NullPointerException.
     */
    public AdvancedFilterObject getAFO(Long afoId)
    {
        AdvancedFilterObject afO = null;
        java.util.Iterator iterator = advancedFilterObjectList.iterator();
        AdvancedFilterObject afo;
        while(iterator.hasNext()){
        	afo = (AdvancedFilterObject)iterator.next();
        	if(afo.getAfoId().intValue() == afoId.intValue()){
        		afO = afo;
        		break;
        	}
        }
        
        return afO;
    }

    /**
     * Returns a JSONObject typed as Object. Filters are serialized in list order, and the tab
     * starts with currentAfo 0 and empty selected and unselected maps.
     */
    public Object toJSONObject()
    {
        JSONObject jsonObj = new JSONObject();
        try
        {
            jsonObj.put("popupTabName", popupTabName);
            jsonObj.put("priority", priority);
            jsonObj.put("popupTabDesc", popupTabDesc);
            jsonObj.put("objectTypeId", objectTypeId);
            jsonObj.put("isDefaultSelected", isDefaultSelected);
            jsonObj.put("tabId", tabId);
            jsonObj.put("isCheckboxNeeded", isCheckboxNeeded);
            jsonObj.put("actionId", actionId);
            jsonObj.put("isloaded", isloaded);

            JSONArray jsonAFArray = new JSONArray();

            java.util.Iterator iterator = advancedFilterObjectList.iterator();
            AdvancedFilterObject advancedFO;
            while (iterator.hasNext())
            {
                advancedFO = (AdvancedFilterObject)iterator.next();

                jsonAFArray.put(advancedFO.toJSONObject());
            }
            jsonObj.put("currentAfo", 0);
            jsonObj.put("advancedFilterObjectList", jsonAFArray);
            jsonObj.put("selectedList", new JSONObject());
            jsonObj.put("unSelectedList", new JSONObject());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return jsonObj;
    }

    public String getTabName()
    {
        return this.popupTabName;
    }

    public Long getTabId()
    {
        return this.tabId;
    }

    public Integer getObjectTypeId()
    {
        return this.objectTypeId;
    }

    public Integer getPriority()
    {
        return this.priority;
    }

    public boolean getIsDefaultSelected()
    {
        return this.isDefaultSelected;
    }

    public String getTabDesc()
    {
        return this.popupTabDesc;
    }

    /**
     * Returns the held list itself, so changes made by callers alter this tab's filters.
     */
    public java.util.ArrayList getAfoList()
    {
        return this.advancedFilterObjectList;
    }

    public Long getActionId()
    {
        return this.actionId;
    }

    public boolean getIsCheckboxNeeded()
    {
        return this.isCheckboxNeeded;
    }
}
