/*
 * Turns a popup request JSON object into typed fields with defaults. The constructor first assigns
 * the defaults and then runs three parsers in a fixed order: the common properties, then the
 * filter inputs, then the menu-item inputs. Each parser catches its own exception and prints the
 * stack trace. So a missing required key stops only that parser at that point, and the remaining
 * fields of that step keep their defaults. The common step also looks up the popup data model
 * through PopupSingleton, using the popup id it has just read.
 */
package com.calvodex.ads.fw.popup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupReqParams {

	private	JSONObject json = null;
	/**
	 * These defaults (start 1, end 3, range 3) stay in place unless the request carries start, end
	 * or range.
	 */
	private	Integer start = 1;
	private Integer end = 3;
	private Integer range = 3;
	private	String searchTxt = "";
	private	Long popupId = 1l;
	private	Long loginId = 1l;

	private	Integer objectTypeId = 1;
	private	Integer viewModelId = 1;
	private	Long popupDataModelId = 1l;
	private Long boardId = 1l;
	private JSONObject inputParamsMap;
	private String domainName;
	private String nodeClicked;
	private PopupDataModel pdmObject =null;
	private String refresh;
	private JSONObject filtersList;
	private Boolean allDomains;
	private Boolean isForestDomainsOnly;
	private JSONObject colFilterJson;
	private JSONArray prevSelItems;
	private JSONArray prevUnSelItems;

	/**
	 * Sets the common properties that are receiving params to Initial call AND for SPA click/view renderings
	 */
	public PopupReqParams(JSONObject json){
		// Defaults are set before any parsing so that absent optional keys leave known, non-null
		// values.
		inputParamsMap = new JSONObject();
		this.json = json;
		this.domainName = "";
		this.allDomains = false;
		this.isForestDomainsOnly = false;
		this.colFilterJson = new JSONObject();
		this.prevSelItems = new JSONArray();
		this.prevUnSelItems = new JSONArray();
		this.nodeClicked = null;
		this.refresh = "false";
		this.filtersList = new JSONObject();
		// setCommonProperties must run first because the data-model lookup in it needs the popup
		// id.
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
	 * The getX calls throw when a key is absent. The catch then skips every later assignment. For
	 * example, a missing domainName leaves allDomains, colFilterJson and both item arrays at their
	 * defaults.
	 */
	private void setCommonProperties(){
		try {
			this.popupId = json.getLong("popupId");
			this.objectTypeId = json.getInt("objectTypeId");
			this.viewModelId = json.getInt("viewModelId");
			this.popupDataModelId = json.getLong("popupDataModelId");
			// Uses the popupId and popupDataModelId read just above.
			this.pdmObject = PopupSingleton.getInstance().getPopupSelection(getPopupId()).getPDM(popupDataModelId);
			this.domainName = (String) this.json.get("domainName");
			this.allDomains = json.optBoolean("allDomains", false);
			this.isForestDomainsOnly = json.optBoolean("isForestDomainsOnly", false);
			colFilterJson = json.getJSONObject("colFilter");
			// The has checks keep the empty arrays from the constructor when these keys are
			// absent.
			if(json.has("prevSelItems")) {
				prevSelItems = json.getJSONArray("prevSelItems");
			}
			if(json.has("prevUnSelItems")) {
				prevUnSelItems = json.getJSONArray("prevUnSelItems");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initMenuItemSpecificInput(){
		try {
			if (json.has("searchText")) {
				this.searchTxt = json.optString("searchText", null);
			}
			// The request key here is lowercase "boardid".
			if (json.has("boardid")){
				this.boardId = json.getLong("boardid");
			}
			// Any one of the three keys triggers reading all three. With only {"start":10}, start
			// becomes 10, then getInt("end") throws, so end and range stay 3.
			if (json.has("start") || json.has("end") || json.has("range")) {
				setRangeNavigationProperties();
			}
			if (json.has("refresh")) {
				this.refresh = json.optString("refresh", null);
			}
			if (json.has("inputParams")) {
				this.inputParamsMap = json.getJSONObject("inputParams");
			}
		} catch (JSONException je) {
			je.printStackTrace();
		}
	}

	/**
	 * Catches any Exception, not only JSONException, so a failure here does not stop the menu-item
	 * parsing that follows.
	 */
	private void initFilterSpecificInputProps(){
		try {
			if(json.has("nodeClicked")){
				this.nodeClicked = json.optString("nodeClicked", null);
			}
			if(json.has("selectedList")){
				this.filtersList = json.getJSONObject("selectedList");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void setRangeNavigationProperties(){
		try {
			this.start = json.getInt("start");
			this.end = json.getInt("end");
			this.range = json.getInt("range");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public Long getPopupId(){
		return this.popupId;
	}

	public Integer getObjectTypeId(){
		return this.objectTypeId;
	}

	public Integer getViewModelId(){
		return this.viewModelId;
	}

	public Long getPDMId(){
		return this.popupDataModelId;
	}

	public String getSearchTxt(){
		return this.searchTxt;
	}

	public Long getBoardId(){
		return this.boardId;
	}
	public Integer getStartingIndex(){return start;}
	public Integer getRange(){return range;}
	/**
	 * The "to" index is the end value from the request, or 3 by default.
	 */
	public Integer getToIndex(){return end;}
	public String getDomainName() {return domainName;}
	public Boolean getAllDomains() {return allDomains;}
	public Boolean isForestDomainsOnly() {return isForestDomainsOnly;}
	public JSONObject getColFilterJson() {return colFilterJson;}
	public JSONArray getPrevSelItems() {return prevSelItems;}
	public String getNodeClicked(){
		return this.nodeClicked;
	}

	public String getRefreshFlag(){
		return refresh;
	}

	public JSONObject getFiltersList(){
		return this.filtersList;
	}
	public JSONArray getPrevUnSelItems() {
		return prevUnSelItems;
	}
}
