/*
 * Keeps one process-wide instance with three Hashtable caches: loaded PopupSelection objects by
 * popup id, class names by object type id, and view model details by view model id. Each cache
 * fills lazily: a miss loads data from the database and stores it, and later calls read from
 * memory. getPopupSelection hands out a new selection on each call. It builds that selection from
 * the cached one's JSON and sets a per-login navigation range on the data models that offer the
 * navigate action.
 */
package com.adventnet.sym.adsm.common.server.popup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

// This class provides configuration data of all popups.


public class PopupSingleton {

    /**
     * Created on the first getInstance call under the class lock; the second null check inside the
     * lock keeps two racing threads from each creating an instance.
     */
    private static PopupSingleton popup = null;
    /**
     * Maps a popup id to the selection loaded by init(Long); that selection is shared by all
     * callers and is only read, through toJSONObject, to build per-call copies.
     */
    private Hashtable popupConfigData;
    private Hashtable objectViewModelInfo;
    private Hashtable objectTypeInfo;

    private PopupSingleton() {
        super();
        popupConfigData = new Hashtable();
        objectViewModelInfo = new Hashtable();
        objectTypeInfo = new Hashtable();

    }

    public static PopupSingleton getInstance() {
        if (popup == null) {
            synchronized (PopupSingleton.class) {
                if (popup == null) {
                    popup = new PopupSingleton();
                }
            }
        }
        return popup;
    }


     /**
      * The cache is checked again inside the lock so that only one thread runs the database load
      * for a given id. init(Long) catches its own exceptions, so a failed load still stores its
      * partly filled selection, and later calls reuse it without retrying.
      */
     public PopupSelection getPopupSelection(Long popupId,Long loginId) {
        
         PopupSelection pop = (PopupSelection) popupConfigData.get(popupId);
        if (pop == null) {
            synchronized (PopupSingleton.class) {
                pop = (PopupSelection) popupConfigData.get(popupId);
                if (pop == null) {
                    pop = new PopupSelection();
                    pop.init(popupId);
                    popupConfigData.put(popupId, pop);
                }
            }
        }
        
        // A fresh selection is built from the cached one's JSON on each call, and the ranges below
        // are set on the data models reached through this copy.
        PopupSelection loginSpecificPopup = new PopupSelection();
        loginSpecificPopup.init(pop.toJSONObject());
                
        ArrayList popupTabs = loginSpecificPopup.getPopupTabs();
        for(int i=0;i<popupTabs.size();i++)
        {
            PopupTabObject popupTabObj = (PopupTabObject)popupTabs.get(i);
            ArrayList advancedFilterObjectList = popupTabObj.getAfoList();
            for(int j=0;j<advancedFilterObjectList.size();j++)
            {
                AdvancedFilterObject advancedFO = (AdvancedFilterObject)advancedFilterObjectList.get(j);
                ArrayList popupDataModelList = advancedFO.getPopupDataModelList();
                for(int k=0;k<popupDataModelList.size();k++)
                {
                    PopupDataModel popupDataModel =(PopupDataModel)popupDataModelList.get(k);
                    ArrayList menuItemList = popupDataModel.getMenuItemList();
                    // Only models whose menu list contains the NAVIGATE code get a default range
                    // for their module name and the caller's login id.
                    if(menuItemList.contains(PopupSelectionConstants.NAVIGATE))
                    {
                        popupDataModel.setRange(NavigateRangeUtil.getDefaultRange(popupDataModel.getModuleName(),loginId));                    
                    }
                }
            }
        }
        
        
        return loginSpecificPopup;
    }


   
    /**
     * On a miss, the whole object type table is reloaded into the map and the lookup is tried once
     * more; an id absent from the table returns null and queries the database again on every call.
     */
    public String getObjectTypeInfo(Integer objectTypeId) {                    //returns classname
       String clsName = (String) objectTypeInfo.get(objectTypeId);
       if(clsName == null)
       {
           initObjectTypeInfo();
           clsName = (String) objectTypeInfo.get(objectTypeId);
       }
       return clsName;
    }

    /**
     * Entries are put without clearing the map, so rows loaded earlier stay even if they are gone
     * from the table; an exception stops the loop and keeps the entries added so far.
     */
    public void initObjectTypeInfo(){
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(PopupSelectionConstants.ADSM_OBJECT_TYPE));
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObj = DataAccess.get(query);

            Row r;
            String s;
            for (Iterator itr = dataObj.getRows(PopupSelectionConstants.ADSM_OBJECT_TYPE); itr.hasNext();) {
                r = (Row)itr.next();
                s = (String)r.get(PopupSelectionConstants.CLASS_NAME);

                // The key is whatever object the row holds for OBJECT_TYPE_ID, so an Integer
                // lookup hits only when that value equals the Integer passed in.
                objectTypeInfo.put(r.get("OBJECT_TYPE_ID"), s);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }




    /**
     * A miss reloads the whole view model table once and returns null if the id is still absent,
     * repeating that query on every later call for the same id.
     */
    public Hashtable getObjectViewModelInfo(Integer objectViewId) {              //returns view model id, view name, class name & tile name
        Hashtable viewModelInfo = (Hashtable) objectViewModelInfo.get(objectViewId);
        if(viewModelInfo == null)
        {
            initViewModelInfo();
            viewModelInfo = (Hashtable) objectViewModelInfo.get(objectViewId);
        }
        return viewModelInfo;
    }


    public void initViewModelInfo() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(PopupSelectionConstants.ADSM_OBJECT_VIEW_MODEL));
            query.addSelectColumn(Column.getColumn(null, "*"));

            DataObject popupDO = DataAccess.get(query);
            Iterator itr = popupDO.getRows(PopupSelectionConstants.ADSM_OBJECT_VIEW_MODEL);
            Row r;
            Hashtable hash;
            while(itr.hasNext())
            {
                r = (Row)itr.next();
                hash = new Hashtable();
                Integer viewModelId = (Integer)r.get(PopupSelectionConstants.VIEW_MODEL_ID);
                hash.put(PopupSelectionConstants.VIEW_MODEL_ID, viewModelId);
                hash.put(PopupSelectionConstants.VIEW_NAME, (String)r.get(PopupSelectionConstants.VIEW_NAME));
                hash.put(PopupSelectionConstants.CLASS_NAME, (String)r.get(PopupSelectionConstants.CLASS_NAME));
                hash.put(PopupSelectionConstants.TILE_NAME, (String)r.get(PopupSelectionConstants.TILE_NAME));
                // Each row replaces any earlier entry with the same id, so a reload refreshes
                // existing ids without removing ones that have left the table.
                objectViewModelInfo.put(viewModelId,hash);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
