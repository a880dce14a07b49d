/*
 * Holds the configuration of one popup: its type and script config ids, button name, summary and
 * sorting flags, extra info, a list of tab objects and a JSON array of filter choices. It is
 * filled in one of two ways. init(Long) runs a single joined query rooted at the popup table, then
 * reads the scalar fields, tabs and filter choices from the result. init(JSONObject) reads the
 * same keys that toJSONObject writes, so a loaded selection can be copied by a round trip through
 * JSON. The lookup methods walk the tab, advanced filter and data model nesting to find objects by
 * id or to pick defaults.
 */
package com.adventnet.sym.adsm.common.server.popup;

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
import com.adventnet.sym.adsm.common.server.workflow.WorkflowConfigDataCacheUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both init methods catch and print every exception, so a caller gets a partly filled object
 * rather than an error and should check the fields it depends on.
 */
public class PopupSelection {

    /**
     * The defaults of 1 stay when init(JSONObject) finds no matching key; on the database path
     * they are replaced by the argument and by values from the popup row.
     */
    private Long popupId            = 1L;
    private Long popupTypeId        = 1L;
    private Long popupScriptConfigId= 1L;
    private DataObject popupDO      = null;
    /**
     * Starts empty from the constructor and receives one entry per tab mapping row in
     * setPopupTabs; init(JSONObject) replaces it only when the JSON carries a popupTabs array.
     */
    private ArrayList popupTabs     = null;
    private String    buttonName    = null;
    private String additionalInfo;
    /**
     * The JSON key for this flag is spelled the same way in init(JSONObject) and toJSONObject;
     * both must change together or the flag is lost when a selection is copied through JSON.
     */
    private boolean needsSummmary   = false;
    private boolean needsSorting    = false;
    /**
     * Each entry is a JSON object with value and label; setFilterValues appends to it on the
     * database path, while init(JSONObject) takes the array from the JSON and leaves null when the
     * key is missing.
     */
    private JSONArray filterValues;
    

    /**
     * The empty tab list and filter array let setPopupTabs and setFilterValues append without null
     * checks.
     */
    public PopupSelection() {
        super();
        popupDO = null;
        popupTabs   = new ArrayList();
        needsSummmary   = false;
        needsSorting = false;
        additionalInfo=null;
        filterValues=new JSONArray();
    }
    /**
     * Each popupTabs entry becomes a new PopupTabObject initialised from its own JSON. The
     * currentTab key written by toJSONObject is not read. An exception stops the remaining
     * assignments, and fields already set keep their new values.
     */
    public void init(JSONObject json)
    {
        try {
            popupId             = json.optLong("popupId",1L);
            popupTypeId         = json.optLong("popupTypeId",1L);
            popupScriptConfigId = json.optLong("popupScriptConfigId",1L);
            buttonName          = json.optString("buttonName",null);
            needsSummmary       = json.optBoolean("needsSummmary",false);
            needsSorting        = json.optBoolean("needsSorting",false);
            additionalInfo      = json.optString("additionalInfo",null);
            filterValues        = json.optJSONArray("filterValues");
            JSONArray popTabObjArray = json.optJSONArray("popupTabs");
            // Without a popupTabs array, the tabs already in this object stay as they are.
            if(popTabObjArray != null)
            {
                popupTabs = new ArrayList();
                for(int i=0;i<popTabObjArray.length();i++)
                {
                    PopupTabObject popupTabObj = new PopupTabObject();
                    popupTabObj.init(popTabObjArray.getJSONObject(i));
                    popupTabs.add(popupTabObj);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Loads the popup and everything below it in one query, then fills this object through
     * setPopupSelection. The joins chain the popup table to the tab mapping and selection tables
     * on POPUP_TYPE_ID, the tab mapping to the advanced filter on POPUP_TAB_ID, the filter to the
     * view model mapping on ADVANCED_FILTER_ID, and that mapping to the menu mapping on
     * POPUP_DATA_MODEL_ID.
     */
    public void init(Long popupId)
    {
        try {
            this.popupId = popupId;
            SelectQuery query = new SelectQueryImpl(Table.getTable(PopupSelectionConstants.ADSMOBJECT_POPUP));
            query.addSelectColumn(Column.getColumn(null, "*"));

            query.addJoin(new Join(PopupSelectionConstants.ADSMOBJECT_POPUP, "ADSMPopupTabMappping",
                    new String[]{PopupSelectionConstants.POPUP_TYPE_ID}, new String[]{PopupSelectionConstants.POPUP_TYPE_ID},
                    1));

            // Sort columns apply in the order they are added: tab priority first, then advanced
            // filter priority, then view model priority.
            query.addSortColumn(new SortColumn(Column.getColumn("ADSMPopupTabMappping", "PRIORITY"), true));


            query.addJoin(new Join(PopupSelectionConstants.ADSMOBJECT_POPUP, "ADSMPopupSelection",
                    new String[]{PopupSelectionConstants.POPUP_TYPE_ID}, new String[]{PopupSelectionConstants.POPUP_TYPE_ID},
                    1));

            query.addJoin(new Join("ADSMPopupTabMappping", PopupSelectionConstants.ADSMPOPUP_ADVANCED_FILTER,
                    new String[]{"POPUP_TAB_ID"}, new String[]{"POPUP_TAB_ID"},
                    1));

            query.addSortColumn(new SortColumn(Column.getColumn(PopupSelectionConstants.ADSMPOPUP_ADVANCED_FILTER, "PRIORITY"), true));

            query.addJoin(new Join(PopupSelectionConstants.ADSMPOPUP_ADVANCED_FILTER, PopupSelectionConstants.ADSMFILTER_To_VIEW_MODEL,
                    new String[]{PopupSelectionConstants.ADVANCED_FILTER_ID}, new String[]{PopupSelectionConstants.ADVANCED_FILTER_ID},
                    1));

            query.addSortColumn(new SortColumn(Column.getColumn(PopupSelectionConstants.ADSMFILTER_To_VIEW_MODEL, "PRIORITY"), true));

            query.addJoin(new Join(PopupSelectionConstants.ADSMFILTER_To_VIEW_MODEL, "ADSMPopupMenuMapping",
                    new String[]{PopupSelectionConstants.POPUP_DATA_MODEL_ID}, new String[]{PopupSelectionConstants.POPUP_DATA_MODEL_ID},
                    1));


            // Limits the result to the requested popup, using the id stored just above.
            Criteria criteria = new Criteria(Column.getColumn(PopupSelectionConstants.ADSMOBJECT_POPUP, PopupSelectionConstants.POPUP_ID), this.popupId, 0);

            query.setCriteria(criteria);

            popupDO = DataAccess.get(query);

            // This call reads popupDO, so the query must have run first.
            setPopupSelection();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setPopupButtonName(String buttonName) {
        this.buttonName = buttonName;
    }

    /**
     * Copies settings out of the loaded DataObject. The popup row gives the type and script config
     * ids, the view model mapping row gives the sorting flag and extra info, and the selection row
     * gives the button name and summary flag; tabs and filter values are built after these.
     */
    private void setPopupSelection() {
       try {
            Row r =null;
            r = popupDO.getRow(PopupSelectionConstants.ADSMOBJECT_POPUP);
            setPopupTypeId((Long)r.get(PopupSelectionConstants.POPUP_TYPE_ID));
            setPopupScriptConfigId((Long)r.get(PopupSelectionConstants.POPUP_SCRIPT_CONFIG_ID));

            r = popupDO.getRow(PopupSelectionConstants.ADSMFILTER_To_VIEW_MODEL);
            // The Boolean casts unbox, so a null column throws a NullPointerException. That is not
            // a DataAccessException, so it skips this catch and is printed by init(Long) instead.
            this.needsSorting = (Boolean)r.get("NEEDS_SORTING");
            this.additionalInfo = (String)r.get("ADDITIONAL_INFO");

            r = popupDO.getRow("ADSMPopupSelection");
            setPopupButtonName((String)r.get("BUTTON_NAME"));
            this.needsSummmary = (Boolean)r.get("NEEDS_SUMMARY");

            setPopupTabs();
            setFilterValues();

        } catch (DataAccessException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Creates one PopupTabObject per tab mapping row in the DataObject and passes this selection
     * to the tab's init.
     */
    private void setPopupTabs()
    {
        try {
            Iterator itr = popupDO.getRows("ADSMPopupTabMappping");
            Row r = null;
            while(itr.hasNext())
            {
                r = (Row) itr.next();
                PopupTabObject popupTabObj = new PopupTabObject();
                // The tab is appended before its init runs, so a DataAccessException from init
                // leaves that tab in the list and ends the loop.
                popupTabs.add(popupTabObj);
                popupTabObj.init(r,this);
            }
        } catch (DataAccessException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Appends fixed filter choices chosen by popupId; any other id leaves the array unchanged. Ids
     * 1, 10, 15, 40 and 160 get the all, user and group entries, and 40 also gets an ou entry, so
     * popupId 40 ends with four choices and popupId 1 with three.
     */
    private void setFilterValues()
    {
    	try {
        	JSONObject filterValue = new JSONObject();
        	if(popupId.equals(1L) || popupId.equals(40L) || popupId.equals(160L) || popupId.equals(10L) || popupId.equals(15L)) {
        		
        		filterValue.put("value", "");
        		filterValue.put("label", "admp.auto.common.text.all");
        		this.filterValues.put(filterValue);
        		
        		filterValue = new JSONObject();
        		filterValue.put("value", "user");
        		filterValue.put("label", "admp.common.text.users");
        		this.filterValues.put(filterValue);
        		
        		filterValue = new JSONObject();
        		filterValue.put("value", "group");
        		filterValue.put("label", "admp.common.text.groups");
        		this.filterValues.put(filterValue);
        		
        		if(popupId.equals(40L)) {
        			
        			filterValue = new JSONObject();
            		filterValue.put("value", "ou");
            		filterValue.put("label", "admp.common.text.ous");
            		this.filterValues.put(filterValue);
            		
        		}
        		
        	} else if(popupId.equals(41L)) {
        		
        		// For this id the all entry carries -1 instead of an empty string. Three more
        		// entries follow for board ids 2, 3 and 4, labelled from the workflow board table;
        		// a board missing from that table gives an entry with no label.
        		filterValue.put("label", "admp.auto.common.text.all");
        		filterValue.put("value", -1L);
        		this.filterValues.put(filterValue);
        		
        		Hashtable<Long, String> boards = WorkflowConfigDataCacheUtil.getADSMBoards();
            	for (Long boardId = 2L; boardId <= 4L; boardId++) {
            		filterValue = new JSONObject();
            		filterValue.put("label", boards.get(boardId));
            		filterValue.put("value", boardId);
            		this.filterValues.put(filterValue);
            	}

            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first tab whose id matches, or null when none does; both ids are compared by
     * their int values.
     */
    public PopupTabObject getPopupTab(Long tabId)
    {
        PopupTabObject popupTab = null;
        PopupTabObject tab;
        Iterator iterator = popupTabs.iterator();
        while(iterator.hasNext())
        {
            tab = (PopupTabObject) iterator.next();
            if(tab.getTabId().intValue()==tabId.intValue())
            {
                popupTab = tab;
                break;
            }
        }
        return popupTab;
    }

    /**
     * Searches the advanced filters of every tab for the given id, comparing int values, and
     * returns null when no filter matches.
     */
    public AdvancedFilterObject getAFO(Long afoId)
    {
        AdvancedFilterObject foundAfo = null;
        Iterator tabIterator = popupTabs.iterator();
        while(tabIterator.hasNext())
        {
            PopupTabObject tab = (PopupTabObject) tabIterator.next();
            Iterator afoIterator = tab.getAfoList().iterator();
            while(afoIterator.hasNext())
            {
                AdvancedFilterObject afo = (AdvancedFilterObject) afoIterator.next();
                if(afo.getAfoId().intValue() == afoId.intValue())
                {
                    foundAfo = afo;
                    break;
                }
            }
        }
        return foundAfo;
    }
    /**
     * Walks tabs, then filters, then data models in list order and returns the first data model
     * with the given id, or null after a full search with no match.
     */
    public PopupDataModel getPDM(Long pdmId)
    {
        PopupDataModel pdmObject = null;
        Iterator tabIterator = popupTabs.iterator();
        while(tabIterator.hasNext())
        {
            PopupTabObject tab = (PopupTabObject) tabIterator.next();
            Iterator afoIterator = tab.getAfoList().iterator();
            while(afoIterator.hasNext())
            {
                AdvancedFilterObject afo = (AdvancedFilterObject) afoIterator.next();
                Iterator pdmIterator = afo.getPopupDataModelList().iterator();
                while(pdmIterator.hasNext())
                {
                    PopupDataModel pdm = (PopupDataModel) pdmIterator.next();
                    if(pdm.getPopupDataModelId().intValue() == pdmId.intValue())
                    {
                        pdmObject = pdm;
                        return pdmObject;
                    }
                }
            }
        }   
        return pdmObject;
    }
    /**
     * Returns the first tab flagged as default. With none flagged it falls back to the first tab;
     * with no tabs at all, get(0) throws IndexOutOfBoundsException.
     */
    public PopupTabObject getDefaultPopupTab()
    {
        PopupTabObject tab;
        Iterator iterator = popupTabs.iterator();
        while(iterator.hasNext())
        {
            tab = (PopupTabObject) iterator.next();
            if(tab.getIsDefaultSelected())
            {
                return tab;
            }
        }
        //if none selected return 1st value
         return (PopupTabObject) popupTabs.get(0);
    }

    /**
     * Same rule one level down: the first flagged filter, else the first filter, and an empty
     * filter list throws IndexOutOfBoundsException.
     */
    public AdvancedFilterObject getDefaultAFO(PopupTabObject tab)
    {
        AdvancedFilterObject afo;
        Iterator iterator = tab.getAfoList().iterator();
        while(iterator.hasNext())
        {
            afo = (AdvancedFilterObject) iterator.next();
            if(afo.getIsDefaultSelected())
            {
                return afo;
            }
        }
        //if none selected return 1st value
        return (AdvancedFilterObject) tab.getAfoList().get(0);
    }

    /**
     * The first data model flagged as default, else the first model; an empty model list throws
     * IndexOutOfBoundsException.
     */
    public PopupDataModel getDefaultPDM(AdvancedFilterObject afo)
    {
        PopupDataModel pdm;
        Iterator iterator = afo.getPopupDataModelList().iterator();
        while(iterator.hasNext())
        {
            pdm = (PopupDataModel) iterator.next();
            if(pdm.isDefaultSelected())
            {
                return pdm;
            }
        }
          //if none selected return 1st value
        return (PopupDataModel) afo.getPopupDataModelList().get(0);
    }


    /**
     * Writes every setting under the keys that init(JSONObject) reads, plus currentTab fixed at 0,
     * so a new selection can be built from the result. Each tab's toJSONObject runs twice, once
     * for the null check and once for the value, and tabs that give null are left out.
     */
    public JSONObject toJSONObject()
    {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("popupId",popupId);
            jsonObj.put("popupTypeId",popupTypeId);
            jsonObj.put("popupScriptConfigId",popupScriptConfigId);
            jsonObj.put("buttonName",buttonName);
            jsonObj.put("needsSummmary",needsSummmary);
            jsonObj.put("needsSorting",needsSorting);
            jsonObj.put("additionalInfo",additionalInfo);
            JSONArray popObjArray = new JSONArray();
            PopupTabObject popupTabObj;
            Iterator iterator = popupTabs.iterator();
            while(iterator.hasNext())
            {
                popupTabObj = (PopupTabObject) iterator.next();
                if(popupTabObj.toJSONObject() != null)
                {
                    popObjArray.put(popupTabObj.toJSONObject());
                }
            }
            jsonObj.put("currentTab",0);
            jsonObj.put("popupTabs",popObjArray);
            jsonObj.put("filterValues",this.filterValues);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonObj;
    }




    private void setPopupScriptConfigId(Long scriptConfigId) {
        this.popupScriptConfigId = scriptConfigId;
    }

    private void setPopupTypeId(Long typeId) {
        this.popupTypeId = typeId;
    }

	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}
    
    /**
     * The DataObject from the last init(Long); it stays null when the selection was built from
     * JSON.
     */
    public DataObject getPopupDO() {
        return popupDO;
    }

    /**
     * Returns the list held by this object, not a copy, so changes a caller makes to it or to its
     * tabs show up here.
     */
    public ArrayList getPopupTabs() {
        return popupTabs;
    }

    public boolean isNeedSummary() {
       return needsSummmary;
    }

    public boolean isNeedSorting() {
        return needsSorting;
    }

	public String getAdditionalInfo() {
		return additionalInfo;
	}

}
