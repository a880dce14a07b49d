/*
 * Holds the paging, sorting, search and filter parameters of one report request, which callers
 * read through getters. The no-argument constructor sets fixed defaults. The JSON constructor
 * applies those defaults first and then overwrites each field the JSON provides, so any field the
 * parse does not reach keeps its default.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportReqParams {

	private Long generationId = null;
	private Long loginId;
	private AdventNetResourceBundle rb;
	private int reportId;
	private JSONObject jsonObject;
	private String action;
	private String matchCriteria;
	private JSONObject searchStringJson=null;
	private JSONObject searchCriteriaTypeJson=null;
	private boolean sortOrder;
	private Integer sortAttribId;
	private int fromIndex;
	private int range;
	private int toIndex;
	private boolean isNavigate;
	private AdmpInput cvcFilters=null;
	private JSONArray rvcFilters;
	private JSONObject reportResultFilters;
	private JSONObject additionalParams;
	private JSONObject sendMailParams;

	/**
	 * The defaults describe the first page of 25 rows, sorted in the true order on attribute 0,
	 * using the resource bundle from ResourceBundleMgr.
	 */
	public ReportReqParams(){
		generationId = 1l;
		reportId = 15;
		sortOrder = true;
		sortAttribId = 0;
		fromIndex = 1;
		range = 25;
		toIndex = 25;
		loginId = 1l;
		matchCriteria="";
		isNavigate = false;
		rb = ResourceBundleMgr.getInstance().getBundle();
		action = "";
	}

	public ReportReqParams(JSONObject jsonObjec)	{
		this();
		jsonObject = jsonObjec;
		setJSONProperties();
	}

	/**
	 * Keys read with get methods are required. A missing one throws JSONException, which is caught
	 * and printed, so fields parsed before it keep the JSON values and every later field,
	 * including sendMailParams, keeps its default or null. searchText and searchCriteriaType are
	 * optional and become null when absent.
	 */
	private void setJSONProperties(){
		try {
			sortOrder = jsonObject.getBoolean("sortOrder");
			sortAttribId = jsonObject.has("sortAttributeId")?Integer.valueOf(jsonObject.getInt("sortAttributeId")):0;
			JSONObject pageNavigation = jsonObject.getJSONObject("pageNavigation");
			fromIndex = Integer.valueOf(pageNavigation.getInt("startIndex"));
			range = Integer.valueOf(pageNavigation.getInt("range"));
			toIndex = Integer.valueOf(pageNavigation.getInt("toIndex"));
			isNavigate = pageNavigation.getBoolean("isNavigate");
			matchCriteria = jsonObject.getString("matchingCriteria");
			searchStringJson=jsonObject.optJSONObject("searchText");
			searchCriteriaTypeJson=jsonObject.optJSONObject("searchCriteriaType");
			action = jsonObject.getString("action");
			if(jsonObject.has("cvcFilter")){
				cvcFilters = new AdmpInput(jsonObject.getJSONObject("cvcFilter"));
			}
			if(jsonObject.has("reportResultFilter")){
				reportResultFilters =  jsonObject.optJSONObject("reportResultFilter");
			}
			// An array under rvcFilter is used directly. An object containing showInconsistentGpos
			// goes to additionalParams instead. Any other object is treated as a map from key to
			// array, and the array under the last key iterated replaces the others; an object with
			// no keys yields an empty array.
			if(jsonObject.has("rvcFilter")){
				// The filter may come either as an array or as an object
				if(jsonObject.optJSONObject("rvcFilter") == null || !jsonObject.getJSONObject("rvcFilter").has("showInconsistentGpos")){
					rvcFilters =  jsonObject.optJSONArray("rvcFilter");
					if(rvcFilters==null){
						JSONObject trusteelist = jsonObject.optJSONObject("rvcFilter");
						if(trusteelist != null) {
							Iterator it= trusteelist.keys();
							rvcFilters = new JSONArray();
							while(it.hasNext()){
								String key= it.next().toString();
								rvcFilters = trusteelist.getJSONArray(key);
							}
						}
					}
				}else{
					additionalParams = jsonObject.getJSONObject("rvcFilter");
				}

			}
			// Uses an empty object when the key is absent, so getSendMailParams returns non-null
			// whenever parsing reaches this line.
			sendMailParams = jsonObject.has("sendMailTemplateData")?jsonObject.getJSONObject("sendMailTemplateData"):new JSONObject();
		} catch (JSONException jsEx) {
			jsEx.printStackTrace();
		}
	}

	/**
	 * Prints the filters to standard output when cvcFilters is set, and always returns a fixed
	 * string rather than the field values.
	 */
	@Override
	public String toString(){
		if(cvcFilters!=null){
			System.out.println("CVCFilter "+cvcFilters.serializeToJsonObject() +
					" rvcFilters " + rvcFilters);
		}
		return "To String override implementation";
	}

	public Long getGenerationId() {
		return generationId;
	}

	public void setGenerationId(Long generationId) {
		this.generationId = generationId;
	}

	public Long getLoginId() {
		return loginId;
	}

	public void setLoginId(Long loginId) {
		this.loginId = loginId;
	}

	public AdventNetResourceBundle getRb() {
		return rb;
	}

	public void setRb(AdventNetResourceBundle rb) {
		this.rb = rb;
	}

	public int getReportId() {
		return reportId;
	}

	public void setReportId(int reportId) {
		this.reportId = reportId;
	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	public String getMatchCriteria() {
		return matchCriteria;
	}

	public void setMatchCriteria(String matchCriteria) {
		this.matchCriteria = matchCriteria;
	}

	public JSONObject getSearchStringJson() {
		return searchStringJson;
	}
	public void setSearchStringJson(JSONObject searchStringJson) {
		this.searchStringJson = searchStringJson;
	}

	public JSONObject getSearchCriteriaTypeJson() {
		return searchCriteriaTypeJson;
	}
	public void setSearchCriteriaTypeJson(JSONObject searchCriteriaTypeJson) {
		this.searchCriteriaTypeJson = searchCriteriaTypeJson;
	}

	public boolean isSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(boolean sortOrder) {
		this.sortOrder = sortOrder;
	}

	public Integer getSortAttribId() {
		return sortAttribId;
	}

	public void setSortAttribId(Integer sortAttribId) {
		this.sortAttribId = sortAttribId;
	}

	public int getFromIndex() {
		return fromIndex;
	}

	public void setFromIndex(int fromIndex) {
		this.fromIndex = fromIndex;
	}

	public int getRange() {
		return range;
	}

	public void setRange(int range) {
		this.range = range;
	}

	public int getToIndex() {
		return toIndex;
	}

	public void setToIndex(int toIndex) {
		this.toIndex = toIndex;
	}

	public boolean isNavigate() {
		return isNavigate;
	}

	public void setNavigate(boolean isNavigate) {
		this.isNavigate = isNavigate;
	}

	public AdmpInput getCvcFilters() {
		return cvcFilters;
	}

	public void setCvcFilters(AdmpInput cvcFilters) {
		this.cvcFilters = cvcFilters;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public JSONArray getRvcFilters() {
		return rvcFilters;
	}

	public JSONObject getReportResultFilter(){
		return reportResultFilters;
	}

	public JSONObject getAdditionalParams() {
		return additionalParams;
	}

	/**
	 * Rewrites each element from inputId and objectGUID form into a single-key object; for
	 * example, inputId 7 with objectGUID g1 becomes an object mapping 7 to g1. A failure on any
	 * element stops the loop and keeps only the entries converted before it. A null argument
	 * leaves an empty array.
	 */
	public void setRvcFilters(JSONArray rvcFilters) {
		JSONArray jsonArray = new JSONArray();
		try{
			for(int index=0; index < rvcFilters.length(); index++){
				JSONObject json = (JSONObject) rvcFilters.get(index);
				JSONObject resutlJsonObject = new JSONObject();
				resutlJsonObject.put(json.get("inputId").toString(), json.get("objectGUID"));
				jsonArray.put(resutlJsonObject);
			}
		}catch(JSONException jsonEx){
			jsonEx.printStackTrace();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		this.rvcFilters = jsonArray;
	}

	public JSONObject getSendMailParams() {
		return sendMailParams;
	}

}
