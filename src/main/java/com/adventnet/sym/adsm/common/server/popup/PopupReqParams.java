/*
 * Parses one popup request's JSON into typed fields that fill classes read through getters. The
 * constructor first sets defaults, then runs three readers in a fixed order. setCommonProperties
 * reads the ids and looks up the popup data model, initFilterSpecificInputProps reads selection
 * lists, and initMenuItemSpecificInput reads paging, search, sort and other optional keys. Each
 * reader catches its own exception, so a bad or missing key stops only the rest of that reader and
 * leaves its later fields at their defaults. Setters let callers supply login, session, resource
 * bundle and other context after construction, and customProps holds extra keyed values.
 */
package com.adventnet.sym.adsm.common.server.popup;

import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupReqParams {

	/**
	 * The request JSON is kept for the whole construction, and all three readers take their values
	 * from it.
	 */
	private JSONObject json = null;
	/**
	 * Paging defaults; setRangeNavigationProperties replaces them only when the request carries
	 * start, end or range.
	 */
	private Integer start = 1, end = 3, range = 3;
	private String searchTxt = "", filterValue = "", fileServerType = null;
	private Long popupId = 1L, loginId = 1L, actionId = 0L;
	private String sessionId = "";
	private Long sessionKey = 0L;
	private Integer objectTypeId = 1, viewModelId = 1;
	private Long O365AccountId;
	private Long gAppsWaadDomainId;
	private Long popupDataModelId = 1L, boardId = 1L;
	private JSONObject inputParamsMap;
	private String domainName;
	private Integer exchType;
	private String nodeClicked;
	private String folderPath;
	private String teamSelected;
	private PopupDataModel pdmObject = null;
	private String refresh;
	private Integer reportId;
	private Integer objectId;
	private Integer generationId;
	private String rfConfigJSON;
	private String customParams;
	private ArrayList authOUList;
	private JSONObject filtersList, excludeFiltersList, prevSelItems,
			prevUnSelItems;
	private AdventNetResourceBundle rb;
	private String sortColumn;
	private Boolean isAscDesc;
	private Boolean isExcludeChildOU;
	private String additionalInfo;
	private ADMPAuthObject authObject;
	private String customMessage = null;
	private boolean applyOURestriction;
	private Long roleActionId;
	private String schemaGUID = null;
	private ArrayList topSelectedNodes; 
	private ArrayList undeterminedNodes;
	/**
	 * Backed by Properties, which is a Hashtable, so putting a null key or value throws
	 * NullPointerException.
	 */
	private Properties customProps = new Properties();
	private String uniqueId = null;
	private Long templateCategoryId;
	private JSONObject selectedNode = null;
	
	/**
	 * Lists and JSON objects are created before the readers run because the readers append to
	 * topSelectedNodes, undeterminedNodes and authOUList rather than replacing them. json must not
	 * be null, since optJSONObject is called on it directly; selectedNode becomes null when
	 * selectedNodeProps is absent or is not a JSON object.
	 */
	public PopupReqParams(JSONObject json) {
		inputParamsMap = new JSONObject();
		this.json = json;
		domainName = "";
		exchType = 2003;
		prevSelItems = new JSONObject();
		prevUnSelItems = new JSONObject();
		nodeClicked = null;
		folderPath = null;
		teamSelected = null;
		refresh = "false";
		sortColumn = "";
		isAscDesc = true;
		isExcludeChildOU = false;
		O365AccountId = null;
		gAppsWaadDomainId = null;
		additionalInfo = "";
		applyOURestriction = false;
		authOUList = new ArrayList();
		filtersList = new JSONObject();
		excludeFiltersList = new JSONObject();
		roleActionId = 0L;
		topSelectedNodes = new ArrayList();
		undeterminedNodes = new ArrayList();
		uniqueId = "";
		templateCategoryId = 0L;
		selectedNode = json.optJSONObject("selectedNodeProps");
		setAuthObject(null);
		// Both setCommonProperties and initMenuItemSpecificInput write uniqueId; the latter runs
		// last, so its value wins when both find UNIQUE_ID.
		setCommonProperties();
		initFilterSpecificInputProps();
		initMenuItemSpecificInput();
	}
	
	public void setCustomProps(String key,Object val)
	{
		this.customProps.put(key, val);
	}
	
	public Object getCustomProps(String key)
	{
		return this.customProps.get(key);
	}

	public Long getLoginId() {
		return loginId;
	}
	
	public Long getSessionKey() {
		return sessionKey;
	}
	
	/**
	 * The task queue id is held in uniqueId, filled from the UNIQUE_ID entry of inputParams.
	 */
	public String gettaskQueueId() {
		return uniqueId;
	}
	
	public void settaskQueueId(String id) {
		this.uniqueId = id;
	}
	public void setBoardId(Long boardId){
		this.boardId = boardId;
	}
	public void setLoginId(Long loginId) {
		this.loginId = loginId;
	}
	
	public void setSessionKey(Long sessionKey) {
		this.sessionKey = sessionKey;
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	public ArrayList getAuthOUList() {
		return this.authOUList;
	}
	
	public String getCustomMessage() {
		return this.customMessage;
	}
	
	public void setCustomMessage(String message) {
		this.customMessage = message;
	}
	
	public void setAuthOUList(ArrayList authOUList) {
		this.authOUList = authOUList;
	}
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
	
	public JSONObject getInputParamsMap() {
		return inputParamsMap;
	}

	public void setInputParamsMap(JSONObject inputParamsMap) {
		this.inputParamsMap = inputParamsMap;
	}
	
	public void setApplyOURestriction(boolean ouRest) {
		this.applyOURestriction = ouRest;
	}
	
	public boolean getApplyOURestriction() {
		return this.applyOURestriction;
	}

	public String getFileServerType() {
		return this.fileServerType;
	}

	public Long getTemplateCategoryId() {
		return this.templateCategoryId;
	}
	
	public void setSelectedNode(JSONObject selectedNode){
		this.selectedNode = selectedNode;
	}
	
	public JSONObject getSelectedNode(){
		return this.selectedNode;
	}
	
	/**
	 * The required keys are read first with getters that throw when a key is missing. For example,
	 * a request lacking viewModelId keeps viewModelId at 1 and skips the data model lookup,
	 * domainName, authObject and every later key.
	 */
	private void setCommonProperties() {
		
		try {
			popupId = json.getLong("popupId");
			if (json.has("actionId")) {
				actionId = json.getLong("actionId");
			}
			objectTypeId = json.getInt("objectTypeId");
			viewModelId = json.getInt("viewModelId");
			popupDataModelId = json.getLong("popupDataModelId");
			// During construction loginId still holds its default 1L, because setLoginId can only
			// be called once the object exists, so the lookup uses that value.
			pdmObject = PopupSingleton.getInstance()
									.getPopupSelection(getPopupId(), getLoginId())
									.getPDM(popupDataModelId);

			// These are casts, not typed JSON getters: the request must already hold a String
			// under domainName and an ADMPAuthObject under authObject. A ClassCastException is not
			// a JSONException, so it leaves the constructor.
			domainName = (String) json.get("domainName");
			
			this.authObject = (ADMPAuthObject) json.get("authObject");

			// An exchType given as the text undefined, in any case, is skipped so the default 2003
			// stays.
			if (json.has("exchType") && !json.get("exchType").toString().equalsIgnoreCase("undefined")) {
				exchType = json.getInt("exchType");
			}

			if (json.has("schemaGUID")) {
				setSchemaGUID(json.getString("schemaGUID"));
			}
			
			if(json.has("inputParams")){
				// The value is turned into text and parsed again, so inputParams works whether it
				// was sent as a JSON object or as a JSON string; a missing UNIQUE_ID sets the task
				// queue id to the empty string.
				String s = json.get("inputParams").toString();
				JSONObject jsonObject = new JSONObject(s);
				String uniqueId = "";
				if(jsonObject.has("UNIQUE_ID")){
					uniqueId = jsonObject.getString("UNIQUE_ID");
				}
				settaskQueueId(uniqueId);
					
			}
			
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initMenuItemSpecificInput() {
		try {

			if (json.has("searchText")) {
				searchTxt = json.getString("searchText");
			}

			if (json.has("filterValue")) {
				filterValue = json.get("filterValue").toString();				
			}
			
			if (json.has("fileServerType")) {
				fileServerType = json.getString("fileServerType");
			}

			if (json.has("boardid")) {
				boardId = json.getLong("boardid");
			}

			// Any one of the three keys triggers the read, but setRangeNavigationProperties needs
			// all three. Given only start=10, start becomes 10 while end and range keep 3.
			if (json.has("start") || json.has("end") || json.has("range")) {
				// setting range navigation properties
				setRangeNavigationProperties();
			}

			if (json.has("refresh")) {
				refresh = json.get("refresh").toString();
			}
			// getJSONObject throws when inputParams is held as a string rather than an object.
			// That skips every later key in this method, so sortColumn, isAscDesc and the rest
			// keep their constructor values.
			if(json.has("inputParams")){
				inputParamsMap = json.getJSONObject("inputParams");
				if(inputParamsMap.has("UNIQUE_ID")){
					uniqueId = inputParamsMap.getString("UNIQUE_ID");
				}
			}
			if (json.has("folderPath")) {
				folderPath = json.getString("folderPath");
			}

			if (json.has("teamSelected")) {
				teamSelected = json.get("teamSelected").toString();
			}

			// Each array entry must be readable as a string and is appended to the list created in
			// the constructor.
			if (json.has("topSelectedVals")) {
				JSONArray topSelectedVals = json.getJSONArray("topSelectedVals");
				
				for (int i = 0; i < topSelectedVals.length(); i++) {
					String selectedVal = topSelectedVals.getString(i);
					topSelectedNodes.add(selectedVal);
				}
			}
			
			if (json.has("undeterminedVals")) {
				JSONArray undeterminedVals = json.getJSONArray("undeterminedVals");
				
				for (int i = 0; i < undeterminedVals.length(); i++) {
					String selectedVal = undeterminedVals.getString(i);
					undeterminedNodes.add(selectedVal);
				}
			}

			// Calls the private overload taking the JSON object, which appends to authOUList, not
			// the public one taking a list, which replaces it.
			if (json.has("authOUList")) {
				setAuthOUList(json);
			}
			
			if(json.has("reportId"))
			{
				reportId = json.getInt("reportId");
			}
			
			if(json.has("objectId"))
			{
				objectId = json.getInt("objectId");
			}
			
			if(json.has("generationId"))
			{
				generationId = json.getInt("generationId");
			}
			if(json.has("roleActionId"))
			{
				roleActionId = json.getLong("roleActionId");
			}
			if(json.has("rfConfigJSON")){
				rfConfigJSON = json.getString("rfConfigJSON");
			}

			if(json.has("customParams")){
				customParams = json.get("customParams").toString();
			}

			sortColumn = json.has("sortColumn") ? json.getString("sortColumn") : "";
			// Boolean.valueOf gives true only for the text true in any case, so a value such as 1
			// or yes gives false.
			isAscDesc = json.has("isAscDesc") ? Boolean.valueOf(json.get("isAscDesc").toString()) : true;
			isExcludeChildOU = json.has("isExcludeChildOU") ? Boolean.valueOf(json.get("isExcludeChildOU").toString()) : false;

			if (json.has("O365AccountId")) {
				// O365AccountId arrives as a nested object, and only its O365_ACCOUNT_ID member is
				// kept.
				JSONObject tempJSON = json.getJSONObject("O365AccountId");
				O365AccountId = tempJSON.getLong("O365_ACCOUNT_ID");
			}

			if (json.has("gAppsWaadDomainId")) {
				gAppsWaadDomainId = json.getLong("gAppsWaadDomainId");
			}
			// When the key is absent this becomes the text [], not the empty string set in the
			// constructor; the empty string remains only when an earlier exception ends the method
			// before this line.
			additionalInfo = json.has("additionalInfo") ? json.get("additionalInfo").toString() : "[]";
			
			if (json.has("templateCategoryId")) {
				templateCategoryId = json.getLong("templateCategoryId");
			}
		}
		catch (JSONException je) {
			je.printStackTrace();
		}
	}
	

	/**
	 * Each list is replaced only if present, so the empty JSON objects from the constructor stand
	 * for no selection. Any exception, including a value that is not a JSON object, stops the
	 * remaining keys.
	 */
	private void initFilterSpecificInputProps() {
		try {
			if (json.has("nodeClicked")) {
				nodeClicked = json.get("nodeClicked").toString();
			}
			if (json.has("selectedList")) {
				filtersList = json.getJSONObject("selectedList");
			}
			if (json.has("unSelectedList")) {
				excludeFiltersList = json.getJSONObject("unSelectedList");
			}
			if (json.has("prevSelItems")) {
				prevSelItems = json.getJSONObject("prevSelItems");
			}
			if (json.has("prevUnSelItems")) {
				prevUnSelItems = json.getJSONObject("prevUnSelItems");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The three reads go in order, so a missing key keeps itself and every later one at the
	 * default while earlier ones are already set.
	 */
	private void setRangeNavigationProperties() {
		try {
			start = json.getInt("start");
			end = json.getInt("end");
			range = json.getInt("range");
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Accepts authOUList either as a JSON array or as text holding one, and stores each element's
	 * string form. Text that does not parse as an array throws JSONException, caught below, and
	 * adds nothing.
	 */
	private void setAuthOUList(JSONObject json) {
		try {
			JSONArray domainArray = new JSONArray();
			Object type = json.get("authOUList");
			if(type instanceof JSONArray) {
				domainArray = (JSONArray) type;
			}
			else {
				domainArray = new JSONArray(type.toString());
			}
			if (domainArray != null) {
				for (int i = 0; i < domainArray.length(); i++) {
					authOUList.add(domainArray.get(i).toString());
				}
			}
		}
		catch (JSONException jsEx) {
			jsEx.printStackTrace();
		}
	}

	public AdventNetResourceBundle getRb() {
		return rb;
	}

	public void setRb(AdventNetResourceBundle rb) {
		this.rb = rb;
	}

	public Long getPopupId() {
		return this.popupId;
	}

	public Integer getObjectTypeId() {
		return this.objectTypeId;
	}

	public Integer getViewModelId() {
		return this.viewModelId;
	}
	public Long getO365AccountId(){
		return this.O365AccountId;
	}
	public Long getGAppsWaadDomainId(){
		return this.gAppsWaadDomainId;
	}
	public Long getPDMId() {

		return this.popupDataModelId;
	}

	public String getSearchTxt() {

		return this.searchTxt;
	}

	public void setSearchTxt(String searchTxt) {
		this.searchTxt = searchTxt;
	}

	public String getFilterValue() {
		return this.filterValue;
	}
	
	public Long getBoardId(){
		return this.boardId;
	}	

	/**
	 * start, end and range are taken from the request as sent, with no checks against each other.
	 */
	public Integer getStartingIndex() {
		return this.start;
	}

	public Integer getRange() {
		return this.range;
	}

	/**
	 * Returns end, the value read together with start and range.
	 */
	public Integer getToIndex() {
		return this.end;
	}

	public String getDomainName() {
		return this.domainName;
	}

	public Integer getExchType() {
		return this.exchType;
	}

	public String getNodeClicked() {
		return this.nodeClicked;
	}

	public String getFolderPath() {
		return this.folderPath;
	}

	public String getTeamSelected() {
		return this.teamSelected;
	}

	public JSONObject getPrevSelItems() {
		return this.prevSelItems;
	}

	public JSONObject getPrevUnSelItems() {
		return this.prevUnSelItems;
	}

	public String getRefreshFlag() {
		return this.refresh;
	}

	public JSONObject getFiltersList() {
		return filtersList;
	}

	public JSONObject getExcludeFiltersList() {
		return excludeFiltersList;
	}
	
	public Long getActionId() {
		return this.actionId;
	}
	
	public Integer getReportId(){
		return reportId;
	}
	
	public Integer getObjectId(){
		return objectId;
	}
	
	public Integer getGenrationId(){
		return generationId;
	}
	
	public Long getRoleActionId(){
		return roleActionId;
	}
	
	public String getRfConfig(){
		return rfConfigJSON;
	}
	
	public String getCustomParams() {
		return customParams;
	}
	
	public String getAdditionalInfo() {
		return additionalInfo;
	}
	
	public ADMPAuthObject getAuthObject() {
		return authObject;
	}
	
	public void setAuthObject(ADMPAuthObject authObject) {
		this.authObject = authObject;
	}
	
	public String getsortColumn() { 
		return sortColumn;
	}
	/**
	 * Unboxes isAscDesc, which is never null after construction because the constructor sets true
	 * and the reader assigns only Boolean.valueOf results; isExcludeChildOU below holds the same
	 * way.
	 */
	public boolean getisAscDesc(){
		return isAscDesc;
	}
	public boolean getIsExcludeChildOU(){
		return isExcludeChildOU;
	}
	public String getSchemaGUID() {
		return schemaGUID;
	}
	
	public void setSchemaGUID(String schemaGUID) {
		this.schemaGUID = schemaGUID;
	}
	
	public ArrayList getTopSelectedNodes() {
		return topSelectedNodes;
	}
	
	/**
	 * Replaces the list that initMenuItemSpecificInput filled from topSelectedVals.
	 */
	public void setTopSelectedNodes(ArrayList topSelectedNodes) {
		this.topSelectedNodes = topSelectedNodes;
	}
	
	public ArrayList getUndeterminedNodes() {
		return undeterminedNodes;
	}
	
	public void setUndeterminedNodes(ArrayList undeterminedNodes) {
		this.undeterminedNodes = undeterminedNodes;
	}
}
