/*
 * Backs an add/remove popup with available and selected lists, their column names, an
 * input-details table and an ordering flag. initModel fills everything from a Properties bag.
 * toJSONObject converts the lists and the table through FcJSONUtility into the JSON the client
 * reads.
 */
package com.adventnet.sym.adsm.common.server.popup.datamodel;

import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;

import java.util.Hashtable;

import org.json.JSONObject;

public class PopupAddRemoveDataModel implements DataModel, AddRemoveDataModel
{
    private java.util.ArrayList availableColumnList;
    private java.util.ArrayList selectedColumnList;
    private String availableColumnName;
    private String selectedColumnName;
    /**
     * False until initModel or setChangeOrdering runs.
     */
    private boolean changeOrdering;

    Hashtable             inputSpecificDetails    =   new java.util.Hashtable();
    public PopupAddRemoveDataModel()
    {
        availableColumnList = new java.util.ArrayList();
        selectedColumnList = new java.util.ArrayList();
    }

    /**
     * Each property overwrites its field directly, so a missing list key leaves that list null,
     * which toJSONObject then omits.
     */
    public void initModel(java.util.Properties prop)
    {
        setAvailableColumnList((java.util.ArrayList)prop.get("availableColumnList"));
        setSelectedColumnList((java.util.ArrayList)prop.get("selectedColumnList"));
        setInputSpecificDetails((java.util.Hashtable)prop.get("inputSpecificDetails"));
        setAvailableColumnName((String)prop.get("availableColumnName"));
        setSelectedColumnName((String)prop.get("selectedColumnName"));
        // A Properties table cannot hold null values, so a present key always has a value. A
        // stored Boolean.FALSE turns ordering off, and an absent key turns it on. A non-Boolean
        // value throws ClassCastException.
        if(prop.containsKey("changeOrdering"))
        {
        	setChangeOrdering((Boolean)prop.get("changeOrdering"));
        }
        else
        {
        	setChangeOrdering(true);
        }
    }

    /**
     * Keys are added in order and any exception stops the filling, so a failure can return an
     * object with only the keys put before it.
     */
    public JSONObject toJSONObject() {
         JSONObject jsonObject = new JSONObject();
          try
          {
               jsonObject.put("availableColumnName",(availableColumnName));
               jsonObject.put("selectedColumnName",(selectedColumnName));
               jsonObject.put("changeOrdering", changeOrdering);
               jsonObject.put("inputSpecificDetails",FcJSONUtility.mapToJSONObject(inputSpecificDetails));
               // A null list is left out entirely, so the client sees the key missing rather than
               // null.
               if(availableColumnList!=null)
        	   {
                    jsonObject.put("availableColumnList", FcJSONUtility.listToJSONArray(availableColumnList));
               }
               if(selectedColumnList!=null)
               {
                   jsonObject.put("selectedColumnList", FcJSONUtility.listToJSONArray(selectedColumnList));
               }
          }
          catch(Exception e)
          {
               e.printStackTrace();
          }

          return jsonObject;
    }

    public java.util.ArrayList getAvailableColumnList()
    {
        return availableColumnList;
    }

    public void setAvailableColumnList(java.util.ArrayList availableColumnList)
    {
        this.availableColumnList = availableColumnList;
    }

    public java.util.ArrayList getSelectedColumnList()
    {
        return selectedColumnList;
    }

    public void setSelectedColumnList(java.util.ArrayList selectedColumnList)
    {
        this.selectedColumnList = selectedColumnList;
    }

    public String getAvailableColumnName()
    {
        return availableColumnName;
    }

    public void setAvailableColumnName(String availableColumnName)
    {
        this.availableColumnName = availableColumnName;
    }

    public String getSelectedColumnName()
    {
        return selectedColumnName;
    }

    public void setSelectedColumnName(String selectedColumnName)
    {
        this.selectedColumnName = selectedColumnName;
    }

    /**
     * No getter exists; the value is read only by toJSONObject.
     */
    public void setChangeOrdering(boolean changeOrdering)
    {
        this.changeOrdering = changeOrdering;
    }

    public java.util.Hashtable getInputSpecificDetails()
    {
        return inputSpecificDetails;
    }

    public void setInputSpecificDetails(java.util.Hashtable inputSpecificDetails)
    {
        this.inputSpecificDetails = inputSpecificDetails;
    }

    /**
     * Returns null; only toJSONObject yields data.
     */
    public JSONObject convertToJSONObject(Boolean showAllObjects) {
        return null;
    }

}
