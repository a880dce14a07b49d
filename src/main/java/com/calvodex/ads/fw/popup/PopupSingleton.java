/*
 * Process-wide cache for popup configuration. It keeps one PopupSelection per popup id, loaded on
 * first request, plus lookup tables from object type id to class name and from view model id to
 * view details. When a key is missing, each lookup table is refilled by reading its whole database
 * table. Entries are never removed.
 */
package com.calvodex.ads.fw.popup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Hashtable;
import java.util.Iterator;

public class PopupSingleton
{
    private static PopupSingleton popup;
    private Hashtable popupConfigData;
    private Hashtable objectViewModelInfo;
    private Hashtable objectTypeInfo;
    
    static {
        PopupSingleton.popup = null;
    }
    
    private PopupSingleton() {
        popupConfigData = new Hashtable();
        objectViewModelInfo = new Hashtable();
        objectTypeInfo = new Hashtable();
    }
    
    /**
     * Creates the instance on the first call; once it is set, every later call returns that same
     * object.
     */
    public static PopupSingleton getInstance() {
        if (PopupSingleton.popup == null) {
            synchronized (PopupSingleton.class) {
                PopupSingleton.popup = new PopupSingleton();
            }
        }
        return PopupSingleton.popup;
    }
    
    /**
     * Returns the cached selection for popupId. On a miss it builds and initialises a new one and
     * caches it even if init failed, so a failed load is never retried.
     */
    public PopupSelection getPopupSelection(final Long popupId) {
        PopupSelection pop = (PopupSelection) popupConfigData.get((Object)popupId);
        if (pop == null) {
            pop = new PopupSelection();
            pop.init(popupId);
            popupConfigData.put((Object)popupId, (Object)pop);
        }
        return pop;
    }
    
    /**
     * On a miss, reloads every ADSObjectType row and looks again. An id absent from the table
     * returns null and triggers a full reload on each call.
     */
    public String getObjectTypeInfo(final Integer objectTypeId) {
        String clsName = (String)objectTypeInfo.get((Object)objectTypeId);
        if (clsName == null) {
            this.initObjectTypeInfo();
            clsName = (String)objectTypeInfo.get((Object)objectTypeId);
        }
        return clsName;
    }
    
    /**
     * Adds or overwrites an entry for each row. Hashtable refuses null keys and values, so a row
     * with a null OBJECT_TYPE_ID or CLASS_NAME throws; the exception is caught below and the
     * remaining rows are skipped.
     */
    public void initObjectTypeInfo() {
        try {
            final SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("ADSObjectType"));
            query.addSelectColumn(new Column((String)null, "*"));
            final DataObject dataObj = DataAccess.get(query);
            final Iterator itr = dataObj.getRows("ADSObjectType");
            while (itr.hasNext()) {
                final Row r = (Row)itr.next();
                final String s = (String)r.get("CLASS_NAME");
                objectTypeInfo.put(r.get("OBJECT_TYPE_ID"), s);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Uses the same miss-then-reload pattern as getObjectTypeInfo, returning a table with
     * VIEW_MODEL_ID, VIEW_NAME, CLASS_NAME and TILE_NAME.
     */
    public Hashtable getObjectViewModelInfo(final Integer objectViewId) {
        Hashtable viewModelInfo = (Hashtable)objectViewModelInfo.get((Object)objectViewId);
        if (viewModelInfo == null) {
            this.initViewModelInfo();
            viewModelInfo = (Hashtable)objectViewModelInfo.get((Object)objectViewId);
        }
        return viewModelInfo;
    }
    
    public void initViewModelInfo() {
        try {
            final SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("ADSObjectViewModel"));
            query.addSelectColumn(new Column((String)null, "*"));
            final DataObject popupDO = DataAccess.get(query);
            final Iterator itr = popupDO.getRows("ADSObjectViewModel");
            while (itr.hasNext()) {
                final Row r = (Row)itr.next();
                // A null VIEW_MODEL_ID, VIEW_NAME, CLASS_NAME or TILE_NAME makes the Hashtable put
                // throw, and the catch then stops loading the rows after it.
                final Hashtable hash = new Hashtable();
                final Integer viewModelId = (Integer)r.get("VIEW_MODEL_ID");
                hash.put("VIEW_MODEL_ID", (Object)viewModelId);
                hash.put("VIEW_NAME", (String)r.get("VIEW_NAME"));
                hash.put("CLASS_NAME", (String)r.get("CLASS_NAME"));
                hash.put("TILE_NAME", (String)r.get("TILE_NAME"));
                objectViewModelInfo.put((Object)viewModelId, (Object)hash);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
