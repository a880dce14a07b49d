/*
 * Parses a table popup request's page navigation settings. These are the sort column and order,
 * flags for whether rows, the total count and the last page are wanted, the search text, and the
 * page start and range. Range handling can read the popup's configured range list and the user's
 * saved range. It can also save a new range per user and module in the ADSPopupTableSelectedRange
 * table. CommonDataSource reads these values and may move the start through setStart to reach the
 * last page.
 */
package com.calvodex.ads.fw.common.mgmt.popup.paramshandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.mgmt.popup.PopupReqParams;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TablePopupParams extends PopupReqParams
{
	private Integer start;
	private Integer range;
	/**
	 * Null unless the request sets isGetRange. In that case it holds the objects built in
	 * updateRangeListAndRange.
	 */
	private JSONArray rangeList;
	private String searchTxt;
	private String sortColumnNameId;
	private Boolean isAscDesc;
	private Boolean isTableDataRequired;
	private Boolean isTotalCountRequired;
	private Boolean isLastDataRequired;
	
	@Override
    public void init(JSONObject json) throws Exception
    {
        super.init(json);
        
        // pageNavigationData must be present: optJSONObject returns null when it is absent, and
        // the next line would throw NullPointerException.
        JSONObject pageNavigationData = json.optJSONObject("pageNavigationData");
        sortColumnNameId = pageNavigationData.optString("sortColumnNameId", null);
        // Defaults are ascending order, table data wanted, no total count and not the last page. A
        // missing sort column or search text stays null, which turns off sorting or search.
        isAscDesc = pageNavigationData.optBoolean("isAscDesc",true);
        
        isTableDataRequired = pageNavigationData.optBoolean("isTableDataRequired",true);
        isTotalCountRequired = pageNavigationData.optBoolean("isTotalCountRequired",false);
        isLastDataRequired = pageNavigationData.optBoolean("isLastDataRequired",false);
        searchTxt = pageNavigationData.optString("searchText", null);
        
        setRangeNavigationProperties(pageNavigationData);
    }
    
    private void setRangeNavigationProperties(JSONObject json) throws Exception
    {
        // optInt gives 0 for a missing START or RANGE.
        start = json.optInt("START");
        range = json.optInt("RANGE");
        boolean isRangeChange = json.optBoolean("rangeChange");
        boolean isGetRange = json.optBoolean("isGetRange");
        Long userId = UserHandler.getUserId();
        
        // When both flags are set, updateRangeListAndRange runs first. It may replace range with
        // the stored or default value before updateRange saves it.
        if(isGetRange)
        {
            updateRangeListAndRange(userId);
        }
        if(isRangeChange)
        {
            updateRange(range, userId);
        }
    }

    private void updateRangeListAndRange(Long userId) throws Exception
    {
        HashMap<String, Object> tableViewInfo = getPopupHandler().getTableViewInfo(getModuleName());
        // RANGE_LIST is a JSON array string. An empty string keeps the default list of 25, 50, 75
        // and 100.
        String rangeListStr = (String)tableViewInfo.get("RANGE_LIST");
        
        if(!rangeListStr.isEmpty())
        {
            rangeList = new JSONArray(rangeListStr);
        }
        
        if(rangeList == null)
        {
            rangeList = new JSONArray();
            rangeList.put(25);
            rangeList.put(50);
            rangeList.put(75);
            rangeList.put(100);
        }
        
        // The user's saved range for this module wins. Otherwise the first list entry is used,
        // which is 25 with the default list.
        DataObject dataObject = getRangeDO(userId);
        Row rangeRow = dataObject.getRow("ADSPopupTableSelectedRange");
        
        if(rangeRow != null)
        {
            range = (Integer)rangeRow.get("SELECTED_RANGE");
        }
        else
        {
            range = (Integer)rangeList.get(0);
        }
        
        // Each entry becomes an object whose SERVER_VALUE and CLIENT_VALUE hold the same number.
        // This list replaces the plain number list.
        JSONArray tempRangeList = new JSONArray();
        for(int i=0; i<rangeList.length(); i++)
        {
            JSONObject range = new JSONObject();
            range.put("SERVER_VALUE", rangeList.get(i));
            range.put("CLIENT_VALUE", rangeList.get(i));
            tempRangeList.put(range);
        }
        rangeList = tempRangeList;
    }
    
    /**
     * On the first save it inserts a row keyed by user and module; later saves update
     * SELECTED_RANGE on the existing row. Either way the data object is then written back.
     */
    private void updateRange(int range, Long userId) throws DataAccessException
    {
        DataObject dataObject = getRangeDO(userId);
        
        Row rangeRow = dataObject.getRow("ADSPopupTableSelectedRange");
        
        if(rangeRow == null)
        {
            Row r = new Row("ADSPopupTableSelectedRange");
            r.set("LOGIN_ID", userId);
            r.set("SELECTED_RANGE", range);
            r.set("TABLE_VIEW_NAME", getModuleName());
            dataObject.addRow(r);
        }
        else
        {
            Row r = dataObject.getFirstRow("ADSPopupTableSelectedRange");
            r.set("SELECTED_RANGE", range);
            dataObject.updateRow(r);
        }
        CommonUtil.getPersistence().update(dataObject);
       
    }
    
    private DataObject getRangeDO(Long userId) throws DataAccessException
    {
        // Selects rows by module name and user id, combining both criteria with and.
        Criteria criteria = new Criteria(new Column("ADSPopupTableSelectedRange","TABLE_VIEW_NAME"),getModuleName(),0);
        Criteria userCrt = new Criteria(new Column("ADSPopupTableSelectedRange","LOGIN_ID"),userId,0);
        return CommonUtil.getPersistenceLite().get("ADSPopupTableSelectedRange", criteria.and(userCrt));
    }
    
	public String getSortColumnNameId()
	{
		return sortColumnNameId;
	}
	
	public Integer getStart()
	{
		return start;
	}
	
	public Integer getRange()
	{
		return range;
	}
	
	public JSONArray getRangeList()
	{
		return rangeList;
	}
	
	public String getSearchTxt() {
		return searchTxt;
	}
	
	public Boolean getAscDesc() {
		return isAscDesc;
	}
	
	public Boolean getTableDataRequired() {
		return isTableDataRequired;
	}
	
	public Boolean getTotalCountRequired() {
		return isTotalCountRequired;
	}
	
	public Boolean getLastDataRequired() {
		return isLastDataRequired;
	}
	
	public void setStart(int start) {
		this.start = start;
	}
}
