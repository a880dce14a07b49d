/*
 * Holds one layout: header values plus a tree of tabs, sub-tab groups, sub-tabs, field groups and
 * fields. A constructor given a layout id first asks LayoutCache for a copy keyed by id, locale
 * and domain. On a miss it loads the header and the tab tree through FcLayoutViewHandler, and may
 * put a clone into the cache. JSON is the copy format: serializeToJsonObject and init(JSONObject)
 * are counterparts, and clone runs through both. Other methods walk the tab tree in place to prune
 * fields and tabs, find tabs and sub-tabs, check IAM app fields and gather non-empty field values
 * for display.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.cache.LayoutCache;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.iam.FcIamAppsConfiguration;
import com.adventnet.sym.adsm.common.server.layout.component.FcPassword;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcLayout implements FcLayoutPart,FcLayoutRhsConstants,FcLayoutConstants {

	private Long layoutId = 1l;
	private String layoutName ="";
	private String domainName = "";
	private String description ="";
	/**
	 * Until init runs, the header fields keep these defaults; a layout id that loads nothing keeps
	 * them all.
	 */
	private Long templateCategoryId = FcExecuteActionConstants.contactCreationTemplateCategoryId ;
	private Long createdBy = 0l;
	private Long createdTime = 1l;
	private Long modifiedTime =1l;
	private Integer defaultValue = 1;
	private String templateGroupCategoryName="";
	private Long templateGroupCategoryId = 1l;
	private ArrayList<FcLayoutTab> fcLayoutTabList;
	private final static int defaultO365Selection = -1;
	public static long o365TypeFieldId = 2499;
	public static long o365LicenseFieldId = 2498;
	private boolean isCustomLayout=false;
	public boolean isCustomLayout() {
		return isCustomLayout;
	}
	public JSONArray selectedIamAppsJsonArray = null; 			// Json Array to store which iam apps are selected

	  /**
	   * Shared by the constructors to log whether a layout came from the cache or was loaded.
	   */
	  Logger logg = Logger.getLogger( "FcLogger");

	/**
	 * Leaves the tab list null, so init(JSONObject) must run before any method that walks tabs;
	 * clone relies on this order.
	 */
	public FcLayout() {
	}

	/**
	 * Passes a null domain, which becomes part of the cache key and leaves the domain to come from
	 * the stored layout.
	 */
	public FcLayout(Long layoutId, AdventNetResourceBundle rb)
	{
		initWithDomain(layoutId, rb, null);
	}
	public FcLayout(Long layoutId, AdventNetResourceBundle rb, String domainName)
	{
		initWithDomain(layoutId, rb, domainName);
	}
	/**
	 * Fills this object either from a cached copy or from FcLayoutViewHandler, in that order of
	 * preference.
	 */
	private void initWithDomain(Long layoutId, AdventNetResourceBundle rb, String domainName)
	{
		// The cache key is the layout id, the locale string of the bundle and the domain argument
		// exactly as passed, null included.
		FcLayout fcLayoutFromCache = LayoutCache.getInstance().get(layoutId, rb.getLocale().toString(), domainName);
		if(fcLayoutFromCache !=null){
			logg.log(Level.INFO,"Retrived LayoutDetails from Cache for LayoutID : "+layoutId);
			// Copies the cached layout through JSON instead of keeping a reference, so this object
			// gets its own tab list and tab objects.
			this.init(fcLayoutFromCache.serializeToJsonObject());

		}
		else{
			logg.log(Level.INFO,"LayoutDetails is not existing in LayoutCache so going to initialize the layoutdetails for layout id : "+layoutId);
			// An empty table means nothing was found for the id; then only the tab list is set, to
			// an empty list.
			Hashtable fcLayoutList = FcLayoutViewHandler.getFcLayoutDetails(layoutId,rb);
			if(!fcLayoutList.isEmpty()){
				this.init(fcLayoutList);
				// The stored domain wins; the argument is used only when the stored value is null
				// or empty, and it is also written into the table so getFcRhsTabList sees the same
				// domain.
				if(this.domainName == null || "".equalsIgnoreCase(this.domainName)  ){
					if( domainName != null && !"".equalsIgnoreCase(domainName)) {
						this.domainName =  domainName;
						fcLayoutList.put("domainName",this.domainName);
					} else {
						// With both domains empty, only a message is printed and loading goes on
						// with the empty domain.
						System.out.println(" Domain Name is empty while initializing FcLayout . Please can you send domainName ");
					}
				}
				this.fcLayoutTabList = FcLayoutViewHandler.getFcRhsTabList(layoutId,rb,fcLayoutList);
				// Caching depends on the template category: only an IS_TEMPLATE_AVAILABLE value
				// equal to "true", ignoring case, stores the layout.
				Properties prop = FcLayoutUtil.getTemplateCategoryDetails(this.templateCategoryId);
				if( prop.get("IS_TEMPLATE_AVAILABLE") != null && prop.get("IS_TEMPLATE_AVAILABLE").toString().equalsIgnoreCase("true")) {
					// Stored under the domain argument, not this.domainName, so a later call with
					// the same argument finds it. A clone is stored so that later pruning of this
					// object's lists does not change the cached copy.
					LayoutCache.getInstance().put(layoutId, rb.getLocale().toString(), domainName, this.clone());
				}
			} else {
				this.fcLayoutTabList = new ArrayList();
			}
		}
	}


	/**
	 * Reads header values by key with plain casts, so a missing key gives null for object fields.
	 * isCustomLayout must be present as a Boolean because it is unboxed into a primitive. The tab
	 * list and createdBy are not touched here.
	 */
	public void init(Hashtable fcLayoutList)
	{
		this.layoutId = (Long) fcLayoutList.get("layoutId");
		this.layoutName = (String) fcLayoutList.get("layoutName");
		this.domainName = (String) fcLayoutList.get("domainName");
		this.templateCategoryId = (Long) fcLayoutList.get("templateCategoryId");
		this.createdTime = (Long) fcLayoutList.get("createdTime");
		this.description = (String) fcLayoutList.get("description");
		this.modifiedTime = (Long) fcLayoutList.get("modifiedTime");
		this.defaultValue = (Integer) fcLayoutList.get("defaultValue");
		this.isCustomLayout = (Boolean) fcLayoutList.get("isCustomLayout");
		this.selectedIamAppsJsonArray = (JSONArray) fcLayoutList.get("selectedIamAppsJsonArray");
		this.templateGroupCategoryId =(Long) fcLayoutList.get("templateGroupCategoryId");
		this.templateGroupCategoryName = (String)fcLayoutList.get("templateGroupCategoryName");


	}

	/**
	 * Counterpart of serializeToJsonObject, used by clone and by cache reads. Keys that
	 * serializeToJsonObject can omit are read only when present. A missing isCustomLayout leaves
	 * the default false. A JSONException is only printed,
	 * which can leave the object partly filled, with an empty or null tab list.
	 */
	public  void init(JSONObject fcLayoutJsonObj)
	{

		try
		{
			// Each getLong, getString or getInt throws a JSONException when its key is missing,
			// which skips every later assignment, the tab list included.
			this.layoutId = fcLayoutJsonObj.getLong("layoutId");
			this.layoutName = fcLayoutJsonObj.getString("layoutName");
			// serializeToJsonObject leaves the key out when the domain is null, because org.json
			// drops null values, so a null domain round-trips as null.
			this.domainName = fcLayoutJsonObj.has("domainName") ? fcLayoutJsonObj.getString("domainName") : null;
			this.templateCategoryId = fcLayoutJsonObj.getLong("templateCategoryId");
			this.createdTime = fcLayoutJsonObj.getLong("createdTime");
			this.description = fcLayoutJsonObj.getString("description");
			this.modifiedTime = fcLayoutJsonObj.getLong("modifiedTime");
			this.defaultValue = fcLayoutJsonObj.getInt("defaultValue");
			if(fcLayoutJsonObj.has("isCustomLayout")){
				this.isCustomLayout = fcLayoutJsonObj.getBoolean("isCustomLayout");
			}
			if(fcLayoutJsonObj.has("selectedIamAppsJsonArray")){
				this.selectedIamAppsJsonArray = fcLayoutJsonObj.getJSONArray("selectedIamAppsJsonArray");
			}
			if(fcLayoutJsonObj.has("templateGroupCategoryId")){
				this.templateGroupCategoryId =fcLayoutJsonObj.getLong("templateGroupCategoryId");
			}
			if(fcLayoutJsonObj.has("templateGroupCategoryName")){
				this.templateGroupCategoryName = fcLayoutJsonObj.getString("templateGroupCategoryName");
			}
			this.fcLayoutTabList = new ArrayList<FcLayoutTab>();
			// Tabs are rebuilt as new FcLayoutTab objects, each filled by its own init, in array
			// order.
			JSONArray fcLayoutTabJsonArr = fcLayoutJsonObj.getJSONArray("FcRhsLayoutTab");
			for(int i=0 ; i<fcLayoutTabJsonArr.length() ; i++)
			{
				JSONObject fcLayoutTabJsonObj = fcLayoutTabJsonArr.getJSONObject(i);
				FcLayoutTab fcLayoutTab = new FcLayoutTab();
				fcLayoutTab.init(fcLayoutTabJsonObj);
				this.fcLayoutTabList.add(fcLayoutTab);
			 }

	   }catch(JSONException e)
		{
			e.printStackTrace();
		}

	}


	/**
	 * Produces the shape that init(JSONObject) reads back. "FcRhsLayoutTab" must stay in step with
	 * it. createdBy is not written.
	 */
	public JSONObject serializeToJsonObject()
	{
		JSONObject fcRhsLayout = new JSONObject();
		try
		{
			// org.json drops keys whose value is null, so a null domainName,
			// selectedIamAppsJsonArray or templateGroupCategoryName is left out, and init then
			// keeps the field's current value.
			fcRhsLayout.put("layoutId",this.layoutId);
			fcRhsLayout.put("layoutName",this.layoutName);
			fcRhsLayout.put("domainName",this.domainName);
			fcRhsLayout.put("templateCategoryId",this.templateCategoryId);
			fcRhsLayout.put("createdTime",this.createdTime);
			fcRhsLayout.put("description",this.description);
			fcRhsLayout.put("modifiedTime",this.modifiedTime);
			fcRhsLayout.put("defaultValue",this.defaultValue);
			fcRhsLayout.put("isCustomLayout",this.isCustomLayout);
			fcRhsLayout.put("selectedIamAppsJsonArray",selectedIamAppsJsonArray);
			// Only for template category 5 is the O365 service account check for this domain
			// added; init never reads this key, so it is output only and is recomputed on every
			// call, clone included.
			if(this.templateCategoryId == 5){
				fcRhsLayout.put("isO365ServiceAccountConfigured",O365MgmtHandler.checkO365ServiceAccountConfigured(this.domainName));
			}
			if(this.templateGroupCategoryName != null){
				fcRhsLayout.put("templateGroupCategoryName",this.templateGroupCategoryName);
			}
			if(this.templateCategoryId != null){
				fcRhsLayout.put("templateGroupCategoryId",this.templateGroupCategoryId);
			}

			JSONArray fcRhsLayoutTabArray = new JSONArray();
			// Needs a non-null tab list; an object made by the no-arg constructor and never
			// initialised throws a NullPointerException here.
			for(int i=0; i<this.fcLayoutTabList.size(); i++)
			{
				FcLayoutTab fcLayoutTab = this.fcLayoutTabList.get(i);
				JSONObject fcLayoutTabJsonObject = fcLayoutTab.serializeToJsonObject();
				fcRhsLayoutTabArray.put(fcLayoutTabJsonObject);
			}
			fcRhsLayout.put("FcRhsLayoutTab",fcRhsLayoutTabArray);
		}catch(JSONException e)
		{
			e.printStackTrace();
		}
		return fcRhsLayout;
	}

	/**
	 * Same content as serializeToJsonObject, as text; a JSON error still yields whatever keys were
	 * put before it.
	 */
	public String serializeToJsonString()
	{
		JSONObject fcRhsLayout = serializeToJsonObject();
		return fcRhsLayout.toString();
	}

	
	/**
	 * Copies by a JSON round trip instead of field by field. createdBy is not carried and stays 0
	 * in the copy, and any value that serializeToJsonObject drops is missing from it.
	 */
	public FcLayout clone()
	{
		JSONObject fcLayoutJsonObj = this.serializeToJsonObject();
		FcLayout fcLayout =  new FcLayout();
		fcLayout.init(fcLayoutJsonObj);
		return fcLayout;
	}

	/**
	 * Copies the header values into the given row and returns that same row. layoutId,
	 * isCustomLayout and templateGroupCategoryName are not written.
	 */
	public Row addRow(Row r)
	{
		r.set("LAYOUT_NAME",layoutName);
		r.set("DOMAIN_NAME",getDomainName());
		r.set("TEMPLATE_CATEGORY_ID",templateCategoryId);
		r.set("CREATED_TIME",createdTime);
		r.set("LAYOUT_DESCRIPTION",description);
		r.set("MODIFIED_TIME",modifiedTime);
		r.set("DEFAULT_VALUE",defaultValue);
		r.set("CREATED_BY",createdBy);
		r.set("TEMPLATE_GROUP_CATEGORY_ID",templateGroupCategoryId);
		return r;
	}

	public Long getTemplateCategoryId() {
		return templateCategoryId;
	}

	public String getLayoutName() {
		return layoutName;
	}

	public Long getLayoutId() {
		return layoutId;
	}

	public ArrayList<FcLayoutTab> getFcLayoutTabList() {
		return fcLayoutTabList;
	}

	public String getDomainName() {
		return domainName;
	}

	public Long getModifiedTime() {
		return modifiedTime;
	}
	public String getDescription() {
		return description;
	}

	public Integer getDefaultValue() {
		return defaultValue;
	}

	public void setDomainName(String domainName) {
			this.domainName = domainName;
	}

	public void setLayoutName(String layoutName) {
		this.layoutName = layoutName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDefaultValue(Integer defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setCreatedTime(Long createdTime){
		this.createdTime = createdTime;
	}

	public void setModifiedTime(Long modifiedTime){
		this.modifiedTime = modifiedTime;
	}

	public Long getCreatedBy(){
		return createdBy;
	}

	public void setCreatedBy(Long createdBy){
		this.createdBy =createdBy;
	}

	public void setTemplateGroupCategoryName(String name ){
		this.templateGroupCategoryName = name;
	}
	public void setTemplateGroupCategoryId(Long id){
		this.templateGroupCategoryId = id;
	}

	public String getTemplateGroupCategoryName()
	{
		return this.templateGroupCategoryName;
	}
	public Long getTemplateGroupCategoryId(){
		return templateGroupCategoryId;
	}
	public JSONArray getSelectedIamAppsJsonArray() {
		return selectedIamAppsJsonArray;
	}

	public void setSelectedIamAppsJsonArray(JSONArray selectedIamAppsJsonArray) {
				this.selectedIamAppsJsonArray = selectedIamAppsJsonArray;
	}
	/**
	 * Linear search by compareTo. A missing id gives a new empty FcLayoutTab instead of null, so
	 * callers cannot use null to detect no match. A tab with a null id throws.
	 */
	public FcLayoutTab getTabObject(Long tabId){

		for(FcLayoutTab fcLayoutTab : fcLayoutTabList){
			if(fcLayoutTab.getTabId().compareTo(tabId) == 0){
				return fcLayoutTab;
			}
		}
		return new FcLayoutTab();
	}

	/**
	  * Gets the subtab object matching the given LHS subtab id
	  */
	public FcLayoutSubTab getDefaultSubTab(Long lhsSubTabId)
	{
		ArrayList<FcLayoutTab> fcLayoutTabList = this.getFcLayoutTabList();
		for(int i=0; i<fcLayoutTabList.size(); i++)
		{
			FcLayoutTab fcLayoutTab = fcLayoutTabList.get(i);
			ArrayList<FcLayoutSubTabGroup> fcLayoutSubTabGroupList = fcLayoutTab.getFcLayoutSubTabGroupList();
			for(int j=0; j<fcLayoutSubTabGroupList.size(); j++)
			{
				FcLayoutSubTabGroup fcLayoutSubTabGroup = fcLayoutSubTabGroupList.get(j);
				ArrayList<FcLayoutSubTab> fcLayoutSubTabList = fcLayoutSubTabGroup.getFcLayoutSubTabList();
				for(int k=0; k<fcLayoutSubTabList.size(); k++)
				{
					FcLayoutSubTab fcDefaultLayoutSubTab = fcLayoutSubTabList.get(k);
					// Calls compareTo on the argument, so a null id throws. The first match in
					// tab, group and sub-tab order is returned, and null when nothing matches.
					if(lhsSubTabId.compareTo(fcDefaultLayoutSubTab.getLhsSubTabId()) == 0)
					{
						return fcDefaultLayoutSubTab;
					}
				}
			}
		}
		return null;
	}


	/**
	 * Rebuilds the selected id array in one of two modes. With a null id list, each app's own
	 * isSelected flag decides. Otherwise, membership of the app id in the list decides. Example
	 * with a null list: apps 1 (selected) and 2 (not selected) give [1]. With null apps, or a null
	 * app list, the previous array is kept.
	 */
	public void setSelectedIamApps(FcIamApps iamApps,ArrayList<Integer> selectedIamAppidList){
		if(iamApps!=null){
			ArrayList fcIamArrayList = iamApps.getIamAppsList();
			if(fcIamArrayList!=null){
				selectedIamAppsJsonArray = new JSONArray();
				for(java.util.Iterator itr = fcIamArrayList.iterator(); itr.hasNext();){
					FcIamApp fcIamApp= (FcIamApp)itr.next();
										if(selectedIamAppidList == null && fcIamApp.getIsSelected()){
						selectedIamAppsJsonArray.put(fcIamApp.getIamAppId().intValue());
					}else if(selectedIamAppidList!=null && selectedIamAppidList.contains(fcIamApp.getIamAppId())){
						selectedIamAppsJsonArray.put(fcIamApp.getIamAppId().intValue());
					}
				}
			}
		}
	}
	/**
	 * This function will remove the unconfigured app fields from fcLayoutFieldList 
	 */
	public void removeUnConfiguredIamAppsFieldsList(){
		// A null table of delegated domains is passed on to the configuration check.
		removeUnConfiguredIamAppsFieldsList(null);
	}
	
	/**
	 * Removes, in place, every field whose IAM app FcIamAppsConfiguration reports as not
	 * configured for this layout's domain. Tabs, sub-tabs and field groups stay, even when they
	 * are left empty.
	 */
	public void removeUnConfiguredIamAppsFieldsList(Hashtable delegatedLinkedDomainsHash){
		ArrayList<FcLayoutFieldGroup> fcLayoutFieldGroupsList = null;
		ArrayList<FcLayoutField> fcLayoutFieldsList = null;
		ArrayList<FcLayoutSubTabGroup> fcLayoutSubTabGroupsList = null;
		ArrayList<FcLayoutSubTab> fcLayoutSubTabsList = null;
		
		for(FcLayoutTab fcLayoutTab : getFcLayoutTabList()) {
			fcLayoutSubTabGroupsList = fcLayoutTab.getFcLayoutSubTabGroupList();
			for(FcLayoutSubTabGroup fcLayoutSubTabGroup : fcLayoutSubTabGroupsList) {
				fcLayoutSubTabsList = fcLayoutSubTabGroup.getFcLayoutSubTabList();
				for(FcLayoutSubTab fcLayoutSubTab : fcLayoutSubTabsList) {
					fcLayoutFieldGroupsList = fcLayoutSubTab.getFcLayoutFieldGroupsList();
					for(FcLayoutFieldGroup fcLayoutFieldGroup : fcLayoutFieldGroupsList){
						fcLayoutFieldsList = fcLayoutFieldGroup.getFcLayoutFieldsList();
						if(fcLayoutFieldsList != null && fcLayoutFieldsList.size()>0)
						{
							int length = fcLayoutFieldsList.size();
							for(int i=0;i< length;i++){
								FcLayoutField fcLayoutField = fcLayoutFieldsList.get(i);  
								int iamAppId = fcLayoutField.getIamAppId();
								if(!FcIamAppsConfiguration.getInstance().isConfiguredIamApps(iamAppId, domainName,delegatedLinkedDomainsHash)){
									// After a removal the next field shifts into slot i, so length
									// and i both step back to check it. Example: fields [a,b,c]
									// with b removed at i=1 gives length 2, i back to 0, and the
									// loop then checks c at i=1.
									fcLayoutFieldsList.remove(fcLayoutField);
									length = length - 1;
									i--;
								}                                                                 
							}                                                               
						}
					}
				}				
			}  
		}
	}
	/**
	 * Drops, in place, each tab for which FcLayoutViewHandler.containsAnyField, given this
	 * layout's template category and id, finds no field. Removal uses the same index step back as
	 * the field pruning.
	 */
	public void removeEmptyTab(){
		int length = getFcLayoutTabList().size();
		for(int i=0;i<length;i++){
			FcLayoutTab fcLayoutTab  = getFcLayoutTabList().get(i);
			if(!FcLayoutViewHandler.containsAnyField(fcLayoutTab, templateCategoryId, layoutId)){
					fcLayoutTabList.remove(fcLayoutTab);
					length = length - 1;
					i--;
				}                                                                 
			}                                                               

		}

	/**
	 * An app with a null or empty field list counts as fully present. Otherwise each entry must
	 * hold Long FIELD_ID and LHS_SUB_TAB_ID values, and the first field not found returns false.
	 */
	public boolean isAllMandatoryFieldInIamAppAvailableInLayout(FcIamApp fcIamApp){

		boolean result = true;
		if(fcIamApp.getFieldsList() == null || fcIamApp.getFieldsList().isEmpty()){
			return result;
		}
		for(Hashtable fcFieldsHash :fcIamApp.getFieldsList()){
			Long fieldId = (Long)fcFieldsHash.get("FIELD_ID");
			if(!isFieldIdInIamAppAvailableInLayout(fieldId,(Long)fcFieldsHash.get("LHS_SUB_TAB_ID"))){
				return false;
			}
		}
		return result;
	}

	/* contains all the object properties with not empty values*/
	public JSONArray getObjectProperties(AdventNetResourceBundle rb){
		JSONArray objectPropsArray = new JSONArray();
		try{
			for(FcLayoutTab fcLayoutTab : getFcLayoutTabList()) {
				ArrayList<FcLayoutSubTabGroup> fcLayoutSubTabGroupsList = fcLayoutTab.getFcLayoutSubTabGroupList();
				for(FcLayoutSubTabGroup fcLayoutSubTabGroup : fcLayoutSubTabGroupsList) {
					ArrayList<FcLayoutSubTab> fcLayoutSubTabsList = fcLayoutSubTabGroup.getFcLayoutSubTabList();
					for(FcLayoutSubTab fcLayoutSubTab : fcLayoutSubTabsList) {
						ArrayList<FcLayoutFieldGroup> fcLayoutFieldGroupsList = fcLayoutSubTab.getFcLayoutFieldGroupsList();
						for(FcLayoutFieldGroup fcLayoutFieldGroup : fcLayoutFieldGroupsList){
							JSONObject fieldGroupJson = new JSONObject();
							fieldGroupJson.put("fieldGroup", fcLayoutFieldGroup.getFieldGroupName());
							ArrayList<FcLayoutField> fcLayoutFieldsList = fcLayoutFieldGroup.getFcLayoutFieldsList();
							if(fcLayoutFieldsList != null && fcLayoutFieldsList.size()>0)
							{
								JSONArray fieldsArray = new JSONArray();
								for(int i=0;i<fcLayoutFieldsList.size();i++)
								{
									FcLayoutField fcLayoutField = fcLayoutFieldsList.get(i);
									if(!fcLayoutField.getIComponent().hasEmptyValue()) {
										String fieldValue = fcLayoutField.getIComponent().getRuleFieldListDisplayValue(rb,true);
										JSONObject fieldJsonObj = new JSONObject();
										fieldJsonObj.put("fieldName", fcLayoutField.getAttribDisplayText());
										fieldJsonObj.put("fieldValue",fieldValue);
										// Component id 32 is handled as a password: the component
										// is cast to FcPassword, and a generate-password setting
										// of 2 adds fieldPwdType.
										if(fcLayoutField.getComponentId() == 32) {
											fieldJsonObj.put("fieldType", "password");
											if(((FcPassword)fcLayoutField.getIComponent()).getGeneratePassword() == 2){
												fieldJsonObj.put("fieldPwdType", "generatePassword");
											}
										}
										fieldsArray.put(fieldJsonObj);
									}
								}
								fieldGroupJson.put("fields", fieldsArray);
							}
							objectPropsArray.put(fieldGroupJson);

						}
					}
				}
			}
		}catch(Exception ex){ex.printStackTrace();}
		return objectPropsArray;
	}
	
	/**
	 * Returns true when the field id, or a child field id, is found anywhere in the layout. When
	 * it is not found, the result depends on the sub-tab: if the type of the given LHS sub-tab
	 * matches no sub-tab type in the layout, the field counts as present. Example: a field on a
	 * sub-tab of type X in a layout with no X sub-tab gives true, but gives false when the layout
	 * has an X sub-tab without the field.
	 */
	private boolean isFieldIdInIamAppAvailableInLayout(Long fieldId , Long lhsSubTabId){
				
		boolean result = false;
		boolean isSubTabPresent = false;

		String lhsSubTabType = FcLayoutViewHandler.getSubTabType(lhsSubTabId);
		// A null or empty type marks the sub-tab as present from the start, so a field that is not
		// found then gives false.
		if(lhsSubTabType == null || lhsSubTabType.length() == 0){
			isSubTabPresent = true;
		}
		ArrayList<FcLayoutField> fcLayoutFieldsList = new ArrayList();
		ArrayList<FcLayoutFieldGroup> fcLayoutFieldGroupsList = null;
		ArrayList<FcLayoutSubTab> fcLayoutSubTabsList = null;
		ArrayList<FcLayoutSubTabGroup> fcLayoutSubTabGroupsList = null;

		for(FcLayoutTab fcLayoutTab : getFcLayoutTabList()) {
			fcLayoutSubTabGroupsList = fcLayoutTab.getFcLayoutSubTabGroupList();
			for(FcLayoutSubTabGroup fcLayoutSubTabGroup : fcLayoutSubTabGroupsList) {
				fcLayoutSubTabsList = fcLayoutSubTabGroup.getFcLayoutSubTabList();
				for(FcLayoutSubTab fcLayoutSubTab : fcLayoutSubTabsList) {
					String subTabType = fcLayoutSubTab.getSubTabType();
					if(subTabType != null && subTabType.length()!=0){
						// The match ignores case; a null lhsSubTabType never matches, but that
						// case is already marked present above.
						if( subTabType.equalsIgnoreCase(lhsSubTabType) && !isSubTabPresent){
							isSubTabPresent = true;
						}
					}
					fcLayoutFieldGroupsList = fcLayoutSubTab.getFcLayoutFieldGroupsList();
					for(FcLayoutFieldGroup fcLayoutFieldGroup : fcLayoutFieldGroupsList){
						fcLayoutFieldsList = fcLayoutFieldGroup.getFcLayoutFieldsList();
						if(fcLayoutFieldsList != null && fcLayoutFieldsList.size()>0)
						{
							int length = fcLayoutFieldsList.size();
							for(int i=0;i<length;i++){
								FcLayoutField fcLayoutField = fcLayoutFieldsList.get(i);
								if((fieldId.compareTo(fcLayoutField.getFieldId()) == 0)||(fcLayoutField.containsChildFieldId(fieldId))){
									return true;
								}
							}
						}
					}
				}
			}
		}
		// A null lhsSubTabId always gives false when the field is not found.
		if (lhsSubTabId != null && !isSubTabPresent){
			return true;
		}
		return result;
	}
}
