/*
 * Parses one popup request's JSON into typed fields for the popup framework. The constructor first
 * sets defaults, then runs setCommonProperties, initFilterSpecificInputProps and
 * initMenuItemSpecificInput in that order. Each of these reads its own keys from the stored json,
 * and a key that is missing or fails to parse leaves the default in place. setCommonProperties
 * also looks up the data model object through PopupSingleton, using the popup id it has just read.
 * After construction, callers read the object through getters and can also set loginId and
 * boardId.
 */
package com.calvodex.ads.fw.popup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupReqParams {
	/**
	 * Kept as a field because the three init methods take no arguments and read the request JSON
	 * from here.
	 */
	private JSONObject json = null;
	
	/**
	 * Paging defaults that only setRangeNavigationProperties replaces.
	 */
	private Integer start = 1;
	private Integer end = 3;
	private Integer range = 3;
	private String searchTxt = "";
	private Long popupId = 1L;
	private Long loginId =1L;
	private Integer objectTypeId = 1;
	private Integer viewModelId = 1;
	private Long popupDataModelId = 1L;
	private Long boardId = 1L;
	private JSONObject inputParamsMap;
	private String domainName;
	private String nodeClicked;
	private PopupDataModel pdmObject = null;
	private String refresh;
	private JSONObject filtersList;
	private Boolean allDomains;
	private Boolean isForestDomainsOnly;
	private JSONObject colFilterJson;
	private JSONArray prevSelItems;
	private JSONArray prevUnSelItems;
	
	/**
	 * These defaults must be assigned before the init calls, because each init overwrites a field
	 * only when its key is present and parses.
	 */
	public PopupReqParams(JSONObject json) {
		inputParamsMap = new JSONObject();
		this.json = json;
		domainName =""; 
		allDomains = false;
		isForestDomainsOnly = false;
		colFilterJson = new JSONObject();
		prevSelItems = new JSONArray();
		prevUnSelItems = new JSONArray();
		nodeClicked = null;
		refresh="false";
		filtersList = new JSONObject();
		setCommonProperties();
		initFilterSpecificInputProps();
		initMenuItemSpecificInput();
	}

	public Long getLoginId() {
		return loginId;
	}

	public void setLoginId(Long loginId) {
		this.loginId = loginId;
	}

	public void setBoardId(Long boardId) {
		this.boardId = boardId;
	}

	public JSONObject getInputParamsMap() {
		return inputParamsMap;
	}

	/**
	 * Reads the keys in order inside one try block, so the first missing or mistyped required key
	 * stops the rest. For example, without "colFilter", colFilterJson stays an empty object and
	 * both prev item arrays stay empty even if the request has them.
	 */
	private void setCommonProperties() {
		try {
			popupId = json.getLong("popupId");
			objectTypeId = json.getInt("objectTypeId");
			viewModelId = json.getInt("viewModelId");
			popupDataModelId = json.getLong("popupDataModelId");
			// Depends on popupId and popupDataModelId having been read just above.
			pdmObject = PopupSingleton.getInstance().getPopupSelection(getPopupId()).getPDM(popupDataModelId);
			domainName = (String)json.get("domainName");
			allDomains = json.optBoolean("allDomains", false);
			isForestDomainsOnly = json.optBoolean("isForestDomainsOnly", false);
			colFilterJson = json.getJSONObject("colFilter");
			
			if (json.has("prevSelItems"))
				prevSelItems = json.getJSONArray("prevSelItems");
			if (json.has("prevUnSelItems"))
				prevUnSelItems = json.getJSONArray("prevUnSelItems");
		}
		 catch (JSONException e) {
			e.printStackTrace();
		}	
	}
	
	private void initMenuItemSpecificInput() {
		try {
			if (json.has("searchText"))
				searchTxt = json.getString("searchText");
			
			if (json.has("boardid"))
				boardId = json.getLong("boardid");
			
			if (json.has("start") || json.has("end") || json.has("range")) 
				setRangeNavigationProperties();
			
			if (json.has("refresh"))
				refresh = json.getString("refresh");
			
			if (json.has("inputParams"))
				inputParamsMap = json.getJSONObject("inputParams");
			
		} catch (JSONException je) {
			je.printStackTrace();
		}
	}

	/**
	 * Catches any Exception, while the other readers catch only JSONException.
	 */
	private void initFilterSpecificInputProps() {
		try {
			if (json.has("nodeClicked"))
				nodeClicked = json.getString("nodeClicked");
			if (json.has("selectedList"))
				filtersList = json.getJSONObject("selectedList");
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * All three keys are read in order in one try block. A request with only "start": 5 sets start
	 * to 5, then fails on "end", so end and range stay at 3.
	 */
	private void setRangeNavigationProperties() {
		try {
			start = json.getInt("start");
			end = json.getInt("end");
			range = json.getInt("range");
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	public Long getPopupId() {
		return popupId;
	}

	public Integer getObjectTypeId() {
		return objectTypeId;
	}

	public Integer getViewModelId() {
		return viewModelId;
	}

	public Long getPDMId() {
		return popupDataModelId;
	}

	public String getSearchTxt() {
		return searchTxt;
	}

	public Long getBoardId() {
		return boardId;
	}

	public Integer getStartingIndex() {
		return start;
	}

	public Integer getRange() {
		return range;
	}

	public Integer getToIndex() {
		return end;
	}

	public String getDomainName() {
		return domainName;
	}
	
	public Boolean getAllDomains() {	
		return allDomains;
	}
	
	public Boolean isForestDomainsOnly() {
		return isForestDomainsOnly;
	}

	public JSONObject getColFilterJson() {
		return colFilterJson;
	}

	public JSONArray getPrevSelItems() {
		return prevSelItems;
	}

	public String getNodeClicked() {
		return nodeClicked;
	}

	public String getRefreshFlag() {
		return refresh;
	}

	public JSONObject getFiltersList() {
		return filtersList;
	}
	
	public JSONArray getPrevUnSelItems() {
		return prevUnSelItems;
	}
}
