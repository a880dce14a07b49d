/*
 * Holds a tab action id, a popup data model id and a list of tabs. Only the tabs list is
 * serialized, as a JSON array under "tabs" built by FcJSONUtility.
 */
package com.adventnet.sym.adsm.common.server.popup.datamodel;

import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;

import java.util.ArrayList;

import org.json.JSONObject;

public class ADMPRolePermissionsDataModel implements DataModel {
    
    private Long tabActionId;
    private Long pdmId;
    private ArrayList tabs;
    private ArrayList tabRoleList;
  
    public ADMPRolePermissionsDataModel()
    {

    }
    
    public Long getTabActionId()
    {
        return tabActionId;
    }
    
    /**
     * The parameter is stored as the tab action id and is returned by getTabActionId.
     */
    public void setTabActionId( Long tabRoleId)
    {
        this.tabActionId = tabRoleId;
    }
    
    public void setPopupDataModelId(Long pdmId)
    {
        this.pdmId = pdmId;
    }
    
    public Long getPopupDataModelId()
    {
        return this.pdmId;
    }
    
    public ArrayList getTabRoleList()
    {
        return this.tabRoleList;
    }
    
    public ArrayList getTabs()
    {
        return tabs;
    }

    public void setTabs(ArrayList tabs)
    {
        this.tabs = tabs;
    }
    
    public JSONObject toJSONObject() {
         JSONObject jsonObject = new JSONObject();
          // Any exception during conversion is printed, and the returned object then lacks the
          // "tabs" key.
          try
          {
               jsonObject.put("tabs", FcJSONUtility.listToJSONArray(tabs));
          }
          catch(Exception e)
          {
               e.printStackTrace();
          }

          return jsonObject;
    }
    
    
    /**
     * Returns null, so callers using this variant must check for null.
     */
    public JSONObject convertToJSONObject(Boolean showAllObjects) {
        return null;
    }

}
