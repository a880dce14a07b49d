/*
 * Parses the table-popup part of a request from its pageNavigationData object and holds the values
 * for readers such as CommonDataSource. init reads flags with their defaults, then
 * setRangeNavigationProperties reads START and RANGE. On request, it also loads the range list
 * together with the user's saved range, or stores a new range in ADSPopupTableSelectedRange keyed
 * by module name and user. setStart lets a reader move the start position afterwards.
 */
package com.calvodex.ads.fw.common.popup.paramshandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.popup.PopupReqParams;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parameters for Table view of the Popup.
 */
public class TablePopupParams extends PopupReqParams
{

	private Integer start, range;
	private JSONArray rangeList;
	private String searchTxt, sortColumnNameId;
	private Boolean isAscDesc, isTableDataRequired, isTotalCountRequired, isLastDataRequired;

	@Override
	public void init(JSONObject json) throws Exception
	{

		super.init(json);

		// pageNavigationData must be present, because optJSONObject returns null when it is
		// missing and the next line then throws NullPointerException.
		JSONObject pageNavigationData = json.optJSONObject("pageNavigationData");
		sortColumnNameId = pageNavigationData.optString("sortColumnNameId", null);
		isAscDesc = pageNavigationData.optBoolean("isAscDesc", true);
		isTableDataRequired = pageNavigationData.optBoolean("isTableDataRequired", true);
		isTotalCountRequired = pageNavigationData.optBoolean("isTotalCountRequired", false);
		isLastDataRequired = pageNavigationData.optBoolean("isLastDataRequired", false);
		searchTxt = pageNavigationData.optString("searchText", null);

		setRangeNavigationProperties(pageNavigationData);

	}

	/**
	 * Setting up the range navigation properties.
	 * @param json JSONObject
	 * @throws Exception
	 */
	private void setRangeNavigationProperties(JSONObject json) throws Exception
	{

		// Both values default to 0 when absent, and RANGE may be replaced just below by the saved
		// range.
		this.start = json.optInt("START");
		this.range = json.optInt("RANGE");
		boolean isRangeChange = json.optBoolean("rangeChange");
		boolean isGetRange = json.optBoolean("isGetRange");

		Long userId = UserHandler.getUserId();
		// Loading runs before saving, so when both flags are set the value saved is the range just
		// loaded, not the RANGE sent in the request.
		if (isGetRange) {
			updateRangeListAndRange(userId);
		}
		if (isRangeChange) {
			updateRange(this.range, userId);
		}

	}

	/**
	 * Sets the range list for the Table view and the user selected range for the given Table view.
	 * @param userId Long
	 * @throws Exception
	 */
	private void updateRangeListAndRange(Long userId) throws Exception
	{

		HashMap<String, Object> tableViewInfo = getPopupHandler().getTableViewInfo(getModuleName());
		String rangeListStr = (String) tableViewInfo.get("RANGE_LIST");
		// A null RANGE_LIST throws here, and an empty string falls back to 25, 50, 75 and 100. A
		// value of "[]" leaves an empty list, whose get(0) below throws when the user has no saved
		// range.
		if (!rangeListStr.isEmpty()) {
			rangeList = new JSONArray(rangeListStr);
		}
		if (rangeList == null) {
			rangeList = new JSONArray();
			rangeList.put(25);
			rangeList.put(50);
			rangeList.put(75);
			rangeList.put(100);
		}

		DataObject dataObject = getRangeDO(userId);
		Row rangeRow = dataObject.getRow("ADSPopupTableSelectedRange");
		// A saved SELECTED_RANGE takes precedence; otherwise the first list entry is used.
		if (rangeRow != null) {
			range = (Integer) rangeRow.get("SELECTED_RANGE");
		}
		else {
			range = (Integer) rangeList.get(0);
		}

		// Each entry becomes an object whose SERVER_VALUE and CLIENT_VALUE both hold it, so
		// "[10,20]" turns into
		// [{SERVER_VALUE:10,CLIENT_VALUE:10},{SERVER_VALUE:20,CLIENT_VALUE:20}]. The loop's local
		// range shadows the field.
		JSONArray tempRangeList = new JSONArray();
		for (int i = 0; i < rangeList.length(); i++) {
			JSONObject range = new JSONObject();
			range.put("SERVER_VALUE", rangeList.get(i));
			range.put("CLIENT_VALUE", rangeList.get(i));
			tempRangeList.put(range);
		}
		rangeList = tempRangeList;

	}

	/**
	 * Updates the user selected range for the given Table view.
	 * @param range int
	 * @param userId Long
	 * @throws DataAccessException
	 */
	private void updateRange(int range, Long userId) throws DataAccessException
	{

		DataObject dataObject = getRangeDO(userId);
		Row rangeRow = dataObject.getRow("ADSPopupTableSelectedRange");
		Row row;
		// The first time, a row is inserted for this module and user. After that, only the
		// SELECTED_RANGE of the first row found is updated.
		if (rangeRow == null) {
			row = new Row("ADSPopupTableSelectedRange");
			row.set("LOGIN_ID", userId);
			row.set("SELECTED_RANGE", range);
			row.set("TABLE_VIEW_NAME", getModuleName());
			dataObject.addRow(row);
		}
		else {
			row = dataObject.getFirstRow("ADSPopupTableSelectedRange");
			row.set("SELECTED_RANGE", range);
			dataObject.updateRow(row);
		}
		CommonUtil.getPersistence().update(dataObject);

	}

	private DataObject getRangeDO(Long userId) throws DataAccessException
	{

		// The TABLE_VIEW_NAME and LOGIN_ID criteria, each with comparator 0, are ANDed. The row is
		// read through the lite persistence handle, while updateRange writes through the full one.
		Criteria criteria = new Criteria(new Column("ADSPopupTableSelectedRange", "TABLE_VIEW_NAME"), getModuleName(), 0);
		Criteria userCrt = new Criteria(new Column("ADSPopupTableSelectedRange", "LOGIN_ID"), userId, 0);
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

	public String getSearchTxt()
	{

		return searchTxt;
	}

	public Boolean getAscDesc()
	{

		return isAscDesc;
	}

	public Boolean getTableDataRequired()
	{

		return isTableDataRequired;
	}

	public Boolean getTotalCountRequired()
	{

		return isTotalCountRequired;
	}
    public Boolean getLastDataRequired(){
		return isLastDataRequired;
	}

	/**
	 * CommonDataSource uses this to move start to the first row of the last page after counting.
	 */
	public void setStart(int start){
		this.start = start;
	}

}
