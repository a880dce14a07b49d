/*
 * Carries the parameters of one result-view request: view, tab, report, filter and generation
 * identifiers, paging bounds, sort and search settings, row selection state, organisational-unit
 * restrictions and display flags. An instance is built either by the no-argument constructor,
 * which fills in fixed defaults and looks up the resource bundle, or from a request JSONObject,
 * which applies those same defaults first and then overwrites them in setJSONProperties. Callers
 * then adjust single values through setters and read them through getters. Lists and JSON values
 * are stored and returned as the same objects, so changes made through a returned reference show
 * up here. ResultView.getDataModel receives an instance together with a DataObject to build its
 * data model.
 */
package com.adventnet.sym.adsm.common.server.resultview;

import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RVReqParams {
	private String className;
	private int viewModelId;
	private int rvcId;
	private int rvId;
	private long cvcDataId;
	private int tabId;
	private int filterId;
	private long filterFlagId;
	private long generationId;
	private int reportId;
	private String reportName;
	private String searchText;
	private boolean sortOrder;
	private Integer sortAttribId;
	/**
	 * fromIndex, range and toIndex are stored independently. Nothing in this class recomputes
	 * toIndex from fromIndex and range, so a caller that changes one must keep the others
	 * consistent itself.
	 */
	private int fromIndex;
	private int range;
	private JSONArray objectIdList;
	private int toIndex;
	private boolean isNavigate;
	private JSONObject jsonObject;
	private String matchCriteria;
	/**
	 * searchStringJson, mgmtDetailsJson and searchCriteriaTypeJson stay null on a
	 * default-constructed instance. They are filled only by their setters or by the JSON
	 * constructor.
	 */
	private JSONObject searchStringJson = null;
	private JSONObject mgmtDetailsJson = null;
	private JSONObject searchCriteriaTypeJson = null;
	private Long loginId;
	private ArrayList outputFilters;
	/**
	 * When filled from JSON, authOUList holds the string form of each element of the request's
	 * "authOUList" array. The ArrayList overload of setAuthOUList can replace it with any list.
	 */
	private ArrayList authOUList;
	private HashMap authOUMap;
	private String customParams;
	private int selectedObjectsView;
	private long userCreationID;
	private JSONArray headerJsonArray;
	private JSONArray selectedObjectIds;
	private JSONArray deSelectedObjectIds;
	private boolean checkAll;
	private boolean isPreview;
	private ReportFilterConfig rfConfig;
        private AdventNetResourceBundle rb;
        /**
         * Captured once when the object is created, so later changes to the JVM default locale do
         * not reach an existing instance unless setLocale is called.
         */
        private Locale locale = Locale.getDefault();
        private Boolean isBasicView;
	private JSONObject onTheFlyMgmtDetails;
	/**
	 * A Boolean, not a boolean, but it is initialised to false and JSON parsing writes false when
	 * the key is absent. It is null only if a caller passes null to the setter.
	 */
	private Boolean applyOURestriction = false;
	private ArrayList delegatedO365Domains = null;
	private ADMPAuthObject admpAuthObject = null;
	/**
	 * Both display flags default to true, so a request shows the logo and serial numbers unless
	 * they are switched off.
	 */
	private boolean showLogo = true;
	private boolean showSerialNo = true;
	public boolean isAllViewExport() {
		return isAllViewExport;
	}

	private boolean isAllViewExport = false;

	public void setAllViewExport(boolean allViewExport) {
		isAllViewExport = allViewExport;
	}

	public void setAdmpAuthObject(ADMPAuthObject admpAuthObject) {
		this.admpAuthObject = admpAuthObject;
	}

	public ADMPAuthObject getAdmpAuthObject() {
		return admpAuthObject;
	}

	private JSONObject tabParams = null;
	
    private String criteriaTabId;
    
    /**
     * To view whether the current page views in Ember
     */
    private Boolean isEmber = false;
	
    public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * The defaults describe a first page of 25 rows: fromIndex 1, toIndex 25, range 25. The JSON
	 * constructor relies on these values for any key it does not read or cannot read.
	 */
	public RVReqParams(){
            rvId = 1;
            tabId = 1;
            viewModelId = 1;
            generationId = 1L;
            cvcDataId = 1L;
            filterId = 1;
            filterFlagId = 0;
            reportId = 40;
            reportName = "ADMPReport";
            searchText = "";
            sortOrder = true;
            sortAttribId = 0;
            fromIndex = 1;
            range = 25;
            toIndex = 25;
            objectIdList = new JSONArray();
            loginId = 1L;
            matchCriteria = "";
            outputFilters = new ArrayList();
            authOUList = new ArrayList();
            authOUMap = new HashMap();
            rvcId = 0;
            isNavigate = false;
            customParams = "";
            selectedObjectsView = 0;
            userCreationID = 0L;
            headerJsonArray = new JSONArray();
            selectedObjectIds = new JSONArray();
            deSelectedObjectIds = new JSONArray();
            checkAll = false;
            isPreview = false;
            rfConfig = null;
            // Each construction asks the ResourceBundleMgr singleton for its bundle. setRb can
            // later swap in a different one.
            rb = ResourceBundleMgr.getInstance().getBundle();
	    setIsBasicView(true);
	    onTheFlyMgmtDetails = new JSONObject();

        }
	public void setRFConfig(ReportFilterConfig rfConfig) {
            this.rfConfig = rfConfig;
        }

	public ReportFilterConfig getRFConfig()
        {
            return rfConfig;
        }
        
        public void setIsPreview(boolean isPreview){
            this.isPreview = isPreview;
        }
        
        public boolean getIsPreview()
        {
            return isPreview;
        }
        
        public int getRvcId() {
		return rvcId;
	}
        
        public void setRvcId(int rvcId) {
		this.rvcId = rvcId;
	}

	/**
	 * Builds the params from the given JSON object.
	 * This RVReqParams Obj refers the JSON Object received
	 * @param jsonObjec
	 */
	public RVReqParams(JSONObject jsonObjec) {
            // Must run first so that every field has its default and the outputFilters and
            // authOUList lists exist before setJSONProperties appends into them.
            this();
		jsonObject =jsonObjec;
		// Parsing errors are printed inside setJSONProperties and never thrown, so this
		// constructor always completes, possibly with only part of the JSON applied.
		setJSONProperties();
	}

	/**
	 * @param viewModelId the viewModelId to set
	 */
	public void setViewModelId(int viewModelId) {
		this.viewModelId = viewModelId;
	}

	/**
	 * @param rvId
	 */
	public void setRvId(int rvId) {
		this.rvId = rvId;
	}
	/**
	 * @param cvcDataId the cvcDataId to set
	 */
	public void setCvcDataId(long cvcDataId) {
		this.cvcDataId = cvcDataId;
	}
	/**
	 * @param tabId the tabId to set
	 */
	public void setTabId(int tabId) {
		this.tabId = tabId;
	}
	/**
	 * @param filterId the filterId to set
	 */
	public void setFilterId(int filterId) {
		this.filterId = filterId;
	}
	/**
	 * @param filterFlagId
	 */
	public void setFilterFlagId(long filterFlagId) {
		this.filterFlagId = filterFlagId;
	}
	/**
	 * @param generationId the generationId to set
	 */
	public void setGenerationId(long generationId) {
		this.generationId = generationId;
	}

	/**
	 * @param reportId
	 */
	public void setReportId(int reportId) {
		this.reportId = reportId;
	}
	/**
	 * @param reportName
	 */
	public void setReportName(String reportName) {
		this.reportName = reportName;
	}	
	/**
	 * This method will set the searchCriteria String
	 * @param searchText
	 */
	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}
	/**
	 * @param sortOrder
	 */
	public void setSortOrder(boolean sortOrder) {
		this.sortOrder = sortOrder;
	}
	/**
	 * @param sortAttribId
	 */
	public void setSortAttribId(Integer sortAttribId) {
		this.sortAttribId = sortAttribId;
	}
	
	/**
	 * This method will set fromIdx App has to see result
	 * @param fromIndex
	 */
	public void setFromIndex(int fromIndex) {
		// Takes the start of the page; the value is written as given, without checks against range
		// or toIndex.
		this.fromIndex = fromIndex;
	}
	/**
	 * This method will set range
	 * @param range
	 */
	public void setRange(int range) {
		this.range = range;
	}
	/**
	 * @param objectIdList the objectIdList to set
	 */
	public void setObjectIdList(JSONArray objectIdList) {
		this.objectIdList = objectIdList;
	}
	/**
	 * This method will set toIndex App has to see result
	 * @param toIndex
	 */
	public void setToIndex(int toIndex) {
		this.toIndex = toIndex;
	}
	/**
	 * 
	 * @param jsonObject
	 */
	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}
	
		/* 
		 * This method will set the match criteria
		 * @param matchCriteria
		 */	
		public void setMatchCriteria(String matchCriteria) {
			this.matchCriteria = matchCriteria;
		}
		/**
		 * @param searchStringJson
		 */
		public void setSearchStringJson(JSONObject searchStringJson) {
			this.searchStringJson = searchStringJson;
		}
	/**
	 * @param searchCriteriaTypeJson the searchCriteriaTypeJson to set
	 */
	public void setSearchCriteriaTypeJson(JSONObject searchCriteriaTypeJson) {
		this.searchCriteriaTypeJson = searchCriteriaTypeJson;
	}

	/**
	 * Replaces the whole list, whereas setOutputFiltersList adds entries to the list already held.
	 */
	public void setOutputFilters(ArrayList outputFilters) {
		this.outputFilters = outputFilters;
	}

	public void setCustomParams(String customParams)
	{
		this.customParams = customParams;
	}

        public AdventNetResourceBundle getRb() {
            return rb;
        }

        public void setRb(AdventNetResourceBundle rb) {
            this.rb = rb;
        }
        
	/**
	 * @return the loginId
	 */
	public Long getLoginId() {
		return loginId;		
	}
		/**
	 * @param loginId the loginId to set
	 */
	public void setLoginId(Long loginId) {
		this.loginId = loginId;
	}

	/**
	 * @return the mgmtDetailsJson
	 */
	public JSONObject getMgmtDetailsJson() {
		return mgmtDetailsJson;
	}
	/**
	 * @param mgmtDetailsJson the mgmtDetailsJson to set
	 */
	public void setMgmtDetailsJson(JSONObject mgmtDetailsJson) {
		this.mgmtDetailsJson = mgmtDetailsJson;
	}
	/**
	 * @return the matchCriteria
	 */
	public String getMatchCriteria() {
		return matchCriteria;
	}
	/**
	 * This method will return the ViewModel Id.
	 * @return viewModelId
	 */
	public int getViewModelId() {
		return viewModelId;
	}
	/**
	 * This method will return the generationID
	 * @return generationId
	 */
	public long getGenerationId() {
		return generationId;
	}

	public String getCustomParams()
	{
		return customParams;
	}
	/**
	 * This method will return true if the page views in Ember otherwise false
	 * @return true or false
	 */
	public Boolean isEmber() {
		return isEmber;
	}
	/**
	 * This method will set true if the page views in Ember otherwise false
	 * @param isEmber whether the page views in Ember
	 */
	public void SetIsEmber(Boolean isEmber) {
		this.isEmber = isEmber;
	}	
	public void setShowLogo(boolean showLogo) {
		this.showLogo = showLogo;
	}
	
	public boolean getShowLogo() {
		return showLogo;
	}
	
	/**
	 * The Boolean argument is unboxed into the boolean field, so passing null throws a
	 * NullPointerException.
	 */
	public void setShowSerialNumber(Boolean showSerialNo) {
		this.showSerialNo = showSerialNo;
	}
	
	public boolean getShowSerialNumber() {
		return showSerialNo;
	}
	/**
	 * This method will set all the incoming jsonObject values to respective 
	 * member variables of this class.
	 */
	private void setJSONProperties() {
		// A single handler covers all reads. The first required key that is missing or of the
		// wrong type stops the method, so fields read before it keep their JSON values, and all
		// later fields, including the optional ones and the output filters, keep their defaults.
		try {
			// The keys from here up to "searchCriteriaType" are required. org.json's get methods
			// throw JSONException when a key is absent or cannot be converted.
			rvId = jsonObject.getInt("rvId");
			// getLong is used because cvcDataId and generationId are long fields, so values
			// outside the int range are read whole.
			cvcDataId = jsonObject.getLong("cvcDataId");
			tabId = jsonObject.getInt("tabId");
			rvcId = jsonObject.getInt("rvcId");
			reportId = jsonObject.getInt("reportId");
			filterId = jsonObject.getInt("filterId");
			generationId = jsonObject.getLong("generationId");
			viewModelId = jsonObject.getInt("viewModelId");
			// Request key names do not always match field names: "objectIds" fills objectIdList,
			// "sortAttributeId" fills sortAttribId, "startIndex" fills fromIndex and
			// "matchingCriteria" fills matchCriteria.
			objectIdList = jsonObject.getJSONArray("objectIds");
			sortOrder = jsonObject.getBoolean("sortOrder");
			// getInt returns an int, which is autoboxed into the Integer field, so JSON parsing
			// never leaves sortAttribId null.
			sortAttribId = jsonObject.getInt("sortAttributeId");
			fromIndex = jsonObject.getInt("startIndex");
			range = jsonObject.getInt("range");
			toIndex = jsonObject.getInt("toIndex");
			isNavigate = jsonObject.getBoolean("isNavigate");
			matchCriteria = jsonObject.getString("matchingCriteria");
			// The request's "searchText" object goes into searchStringJson. The String field
			// searchText keeps its default empty value unless setSearchText is called.
			searchStringJson = jsonObject.getJSONObject("searchText");
			searchCriteriaTypeJson = jsonObject.getJSONObject("searchCriteriaType");
			// Unlike a default-constructed instance, where mgmtDetailsJson is null, a JSON-built
			// one always has at least an empty object here when parsing reaches this line.
			mgmtDetailsJson = jsonObject.has("mgmtDetails") ? jsonObject.getJSONObject("mgmtDetails") : new JSONObject();
			applyOURestriction = jsonObject.has("applyOURestriction") ? jsonObject.getBoolean("applyOURestriction") : false;
			// From here on each key is optional. An absent key leaves the constructor default in
			// place rather than raising an error.
			if(jsonObject.has("filterFlagId"))
			{
				filterFlagId	= jsonObject.getInt("filterFlagId");
			}
			if(jsonObject.has("authOUList"))
			{
				// Calls the JSONObject overload, which appends to the list created by the default
				// constructor instead of replacing it.
				setAuthOUList(jsonObject);
			}
			if(jsonObject.has("authOUMap"))
			{
				authOUMap = (HashMap)jsonObject.get("authOUMap");
			}
			if(jsonObject.has("customParams"))
			{
				customParams = jsonObject.getString("customParams");
			}
                        if(jsonObject.has("selectedObjectsView"))
			{
				selectedObjectsView = jsonObject.getInt("selectedObjectsView");
			}
                        if(jsonObject.has("selectedObjectIds"))
			{
				selectedObjectIds = jsonObject.getJSONArray("selectedObjectIds");
			}
                        if(jsonObject.has("deSelectedObjectIds"))
			{
				deSelectedObjectIds = jsonObject.getJSONArray("deSelectedObjectIds");
			}
                        if(jsonObject.has("checkAll"))
			{
				checkAll = jsonObject.getBoolean("checkAll");
			}
                        if(jsonObject.has("userCreationID"))
			{
				userCreationID = jsonObject.getLong("userCreationID");
			}
                        if(jsonObject.has("headerJsonArray"))
			{
				headerJsonArray = jsonObject.getJSONArray("headerJsonArray");
			}
                        if(jsonObject.has("isBasicView"))
            		{
            			setIsBasicView(jsonObject.getBoolean("isBasicView"));
            		}
	            if(jsonObject.has("isEmber"))
		    	{
		    		isEmber = jsonObject.getBoolean("isEmber");
		    	}
			// Runs only if every required read above succeeded. The "outputFilter" array is
			// required by this call, but the call catches its own exception, so a missing key only
			// prints a trace and leaves the list empty.
			setOutputFiltersList(jsonObject);
		} catch (JSONException jsEx) {
			jsEx.printStackTrace();
		}
	}

	/**
	 * Converts the "authOUList" array from the request into strings and adds them to the current
	 * authOUList. The JSONObject parameter shadows the field of the same name.
	 */
	private void setAuthOUList(JSONObject jsonObject) {
		try {
			JSONArray domainArray = (JSONArray)jsonObject.get("authOUList");
			if(domainArray != null) {
				for(int i=0;i<domainArray.length();i++) {
					// toString turns each element into text, so a numeric entry 42 is stored as
					// "42". Entries are appended, so a second call adds the same values again.
					authOUList.add(domainArray.get(i).toString());
				}
			}
		}catch(JSONException jsEx) {
			jsEx.printStackTrace();
		}		
	}

	/**
	 * Public, and it appends rather than clears. Calling it again with the same JSON doubles every
	 * entry. Elements are added as the raw objects org.json returns, for example JSONObject or
	 * String.
	 */
	public void setOutputFiltersList(JSONObject jsonObject) {
		try {
			JSONArray outputFilterss = jsonObject.getJSONArray("outputFilter");
			for(int index=0;index<outputFilterss.length();index++) {
				outputFilters.add(outputFilterss.get(index));
			}
		} catch (JSONException jsEx) {
			jsEx.printStackTrace();
		}
	}

	/**
	 * @return the outputFilters
	 */
	public ArrayList getOutputFilters() {
		return outputFilters;
	}

	/**
	 * @param authoulist the authOUList to set
	 */
	public void setAuthOUList(ArrayList authoulist) {
		// Replaces the list reference entirely, discarding anything appended from the request
		// JSON.
		authOUList = authoulist;
	}
	
	public void setAuthOUMap(HashMap authOUMap) {
		this.authOUMap = authOUMap;
	}
	
	/**
	 * @return the authOUList
	 */
	public ArrayList getAuthOUList() {
		return authOUList;
	}
	
	public HashMap getAuthOUMap() {
		return authOUMap;
	}

	/**
	 * @return the searchCriteriaTypeJson
	 */
	public JSONObject getSearchCriteriaTypeJson() {
		return searchCriteriaTypeJson;
	}	
	/**
	 * @return the searchStringJson
	 */
	public JSONObject getSearchStringJson() {
		return searchStringJson;
	}
	/**
	 * @return the filterId
	 */
	public int getFilterId() {
		return filterId;
	}
	
	/**
	 * @return the filterFlagId
	 */
	public long getFilterFlagId() {
		return filterFlagId;
	}
	/**
	 * @return the objectIdList
	 */
	public JSONArray getObjectIdList() {
		return objectIdList;
	}
	/**
	 * @return the cvcDataId
	 */
	public long getCvcDataId() {
		return cvcDataId;
	}

        @Override
	public  String toString()
	{
            System.out.println("Details " + this.getRvId() + " ::rvcId  " +  this.getRvcId() + " :: " +  this.getTabId() + " ::: " + this.getReportId()
                        + " ::::  ::  :: " + this.getCvcDataId() + " :: " + this.getGenerationId());

            System.out.println("ViewSpecific " + this.getSortAttribId() + " :: " + this.getFromIndex() + " :: " + this.getToIndex() + " :: " + this.getRange() + " :: " + this.isSortOrder());
            // Callers that concatenate or log this object get only this fixed text, never the
            // field values.
            return "To String override implementation";

	}
        
        public String getClassName()
        {
            return className; 
        }
        
        public int getRvId()
        {
            return rvId;
        }
        
        public int getReportId()
        {
            return reportId;
        }
	
	public String getReportName(){
		return reportName;
	}
        
        public int getTabId()
        {
            return tabId; 
        }
        
        public String getSearchText()
        {
            return searchText;
        }
        
        public boolean isSortOrder()
        {
            return sortOrder;
        }
        
        public Integer getSortAttribId()
        {
            return sortAttribId;
        }
        
        public int getFromIndex()
        {
            return fromIndex;
        }
        
        public int getRange()
        {
            return range; 
        }
        
        public int getToIndex()
        {
            return toIndex;
        }
        
        public boolean getIsNavigate()
        {
            return isNavigate;
        }
	
	public JSONObject getJsonObject()
        {
            return jsonObject;
        }
		
	public void setClassName(String className)
	{
		this.className = className;
	}
	
	public int getSelectedObjectsView() {
		return selectedObjectsView;
	}
	
    public long getUserCreationId()
    {
        return userCreationID; 
    }
    
    public JSONArray getSelectedObjectIds() {
        return selectedObjectIds;
    }
    
    public void setSelectedObjectIds(JSONArray selectedIDs) {
        this.selectedObjectIds = selectedIDs;
    }
    
    public JSONArray getHeaderJsonArray() {
        return headerJsonArray;
    }
    
    public JSONArray getDeSelectedObjectIds() {
        return deSelectedObjectIds;
    }
    
    public boolean getCheckAll() {
        return checkAll;
    }
    
	/**
	 * Returns a Boolean that is set to true in the default constructor and replaced only by JSON
	 * "isBasicView" or the setter.
	 */
	public Boolean getIsBasicView() {
		return isBasicView;
	}

	public void setIsBasicView(Boolean isBasicView) {
		this.isBasicView = isBasicView;
	}
	public void setOnTheFlyMgmtDetails(JSONObject otfMgmtDetails) {
		this.onTheFlyMgmtDetails = otfMgmtDetails;
	}
    
	public JSONObject getOnTheFlyMgmtDetails() {
		return onTheFlyMgmtDetails;
	}	
	public void setApplyOURestriction(Boolean applyOURestriction) {
		this.applyOURestriction = applyOURestriction;
	}   
	public Boolean getApplyOURestriction() {
		return applyOURestriction;
	}   
    	/**
    	 * Null unless setDelegatedO365Domains has been called. Neither constructor sets it.
    	 */
    	public ArrayList getDelegatedO365Domains()
        {
            return delegatedO365Domains;
        }

        public void setDelegatedO365Domains(ArrayList delegatedO365Domains)
        {
            this.delegatedO365Domains = delegatedO365Domains;
        }

    	public void setTabParams(JSONObject tabParams) {this.tabParams = tabParams;}

    	public JSONObject getTabParams() {return tabParams;}

	/**
	 * Despite the parameter name, this sets criteriaTabId, a String kept separately from the int
	 * tabId field; setTabId and getTabId are not affected.
	 */
	public void setCriteriaTabId(String tabId)
	{
	    this.criteriaTabId = tabId;
	}

	public String getCriteriaTabId() {return criteriaTabId;}
}
