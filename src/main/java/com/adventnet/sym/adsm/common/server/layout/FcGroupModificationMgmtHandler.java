/*
 * Tailors the generic management handler to the group modification template. A lazily built
 * singleton records which field ids belong to each sub-tab of every option tab in the template's
 * layout. It later uses that record to strip the fields of unselected sub-tabs from submitted form
 * data. Selection maps come either from layout defaults or from group attributes; a group counts
 * as mail-enabled when msExchAdminGroup is non-empty or the caller flags it as mail-enabled in AD.
 * Failures inside each method are printed, and the partly built result is returned.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Management handler with the methods specific to the group modification template.
 */
public class FcGroupModificationMgmtHandler extends FcADMgmtHandler {

	/**
	 * Single shared instance, created under the class lock in getInstance and never reset
	 * afterwards.
	 */
	private static FcGroupModificationMgmtHandler fcGroupModificationMgmtHandler = null;
	
	/**
	 * Sub-tab keys for an "exchange" option tab, matched by position: the first sub-tab is
	 * recorded as "noMail" and the second as "mailEnabled". These are the same keys that
	 * getSelectedSubTabDetails(FcFormDataContainer, Properties) fills, so the two maps can be
	 * matched against each other.
	 */
	public static String[] exchangeSubTabTypes = {"noMail", "mailEnabled"};
	
	private void FcGroupModificationMgmtHandler () {
		
    }
	
	/**
	 * Returns the singleton, building it on the first call. The null check and the setup both run
	 * inside the class lock, so concurrent first callers all receive one fully initialized
	 * instance.
	 */
	public static FcGroupModificationMgmtHandler getInstance()
	{ 
		synchronized(FcGroupModificationMgmtHandler.class)
		{
			if (fcGroupModificationMgmtHandler == null) {
				fcGroupModificationMgmtHandler = new FcGroupModificationMgmtHandler();
				// templateCategoryId has to be set before initSubTabRestrictedFields, because that
				// method reads it to fetch the tab list of this template.
				fcGroupModificationMgmtHandler.templateCategoryId = FcExecuteActionConstants.groupModificationTemplateCategoryId;
				fcGroupModificationMgmtHandler.initDataObjForFieldsToAttributes();
				fcGroupModificationMgmtHandler.initSubTabRestrictedFields();
			}
		}
		return fcGroupModificationMgmtHandler;
	}	
	
	/**
	 * Adds aliases to the base attribute map. The domain comes from prop's domainDNSName, or from
	 * domainName when that is absent. The group name and sAMAccountName are copied under extra
	 * keys, so a template can use any of those names. For example, name "Sales" also yields
	 * groupName and displayName "Sales".
	 */
	public Properties getLdapVsValues (FcFormDataContainer fromClientData, Properties prop) {
		Properties ldapVsValue =  super.getLdapVsValues(fromClientData, prop);
		try {
			if (prop != null) {
				if(prop.get("domainDNSName") != null) {
					ldapVsValue.setProperty("domainDNSName", prop.getProperty("domainDNSName"));
				}
				else if(prop.get("domainName") != null) {
					ldapVsValue.setProperty("domainDNSName", prop.getProperty("domainName"));
				}
			}
			if (ldapVsValue.get("name") != null) {
				ldapVsValue.setProperty("groupName", ldapVsValue.getProperty("name"));
				ldapVsValue.setProperty("displayName", ldapVsValue.getProperty("name"));
			}
			// The four logon keys differ only in spelling and case, and all receive the same
			// sAMAccountName value.
			if (ldapVsValue.get("sAMAccountName") != null) {
				ldapVsValue.setProperty("userName", ldapVsValue.getProperty("sAMAccountName"));
				ldapVsValue.setProperty("username", ldapVsValue.getProperty("sAMAccountName"));
				ldapVsValue.setProperty("logonName", ldapVsValue.getProperty("sAMAccountName"));
				ldapVsValue.setProperty("LogonName", ldapVsValue.getProperty("sAMAccountName"));
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return ldapVsValue;
	}
	
	public Properties getLdapVsValuesFromAD (Properties fieldValueList, Properties ldapVsValueProps) {
		Properties ldapVsValue =  super.getLdapVsValuesFromAD(fieldValueList, ldapVsValueProps);
		return ldapVsValue;
	} 
	
	/**
	 * Builds subTabRestrictedFieldsObj from the server-locale tab list. Each option tab type maps
	 * to an array holding one object per sub-tab, in layout order. That object's single key is the
	 * sub-tab type, and its value lists every field id across the sub-tab's field groups. Option
	 * tabs other than "exchange" get an empty key for each sub-tab.
	 */
	public void initSubTabRestrictedFields(){
		try {
			Locale locale = I18NUtil.getServerLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getResourceBundle(locale);
			
			ArrayList tabList = FcLayoutViewHandler.getTabList(templateCategoryId, rb, null);
			
			for(int i=0; i<tabList.size(); i++) {
				FcTab fcTab = (FcTab)tabList.get(i);
				
				for(int j=0; j<fcTab.fcSubTabGroupList.size(); j++) {
					FcSubTabGroup fcSubTabGroup = (FcSubTabGroup)fcTab.fcSubTabGroupList.get(j);
					if (fcSubTabGroup.isOptionTab) {
						String optionTabType = fcSubTabGroup.optionTabType;
						JSONArray subTabsArr = new JSONArray();
						for (int k = 0; k < fcSubTabGroup.fcSubTabList.size(); k++) {
							FcSubTab fcSubTab = (FcSubTab) fcSubTabGroup.fcSubTabList.get(k);
							JSONObject subTabObj = new JSONObject();
							
							String subTabType = "";
							if(optionTabType.equals("exchange")){
								subTabType = exchangeSubTabTypes[k];
							}
							JSONArray fieldIdsArr = new JSONArray();
							for (int l = 0; l < fcSubTab.fcFieldGroupList.size(); l++) {
								FcFieldGroups fcFieldGroups = (FcFieldGroups) fcSubTab.fcFieldGroupList.get(l);
								for (int m = 0; m < fcFieldGroups.fcFieldsList.size(); m++) {
									FcFields fcFields = (FcFields) fcFieldGroups.fcFieldsList.get(m);
									fieldIdsArr.put(fcFields.fieldId);
								}
							}							
							subTabObj.put(subTabType, fieldIdsArr);
							subTabsArr.put(subTabObj);
						}
						// A later option tab with the same type replaces the earlier entry, since
						// put overwrites the key.
						subTabRestrictedFieldsObj.put(optionTabType, subTabsArr);
					}				
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes from the form data every field whose sub-tab is explicitly marked false in
	 * selectedSubTabDetails, and returns the removed fields. Sub-tab types that are missing from
	 * the selection are left untouched. For example, {"noMail": true, "mailEnabled": false}
	 * removes only the fields recorded under "mailEnabled".
	 */
	public ArrayList<FcLayoutField> removeUnSelectedSubTabFields (FcFormDataContainer fcFormDataContainer , JSONObject selectedSubTabDetails) {
		ArrayList<FcLayoutField> list = new ArrayList<FcLayoutField>();
		try{
			Iterator it = subTabRestrictedFieldsObj.keys();
			while(it.hasNext()) {
				String optionTabType = (String)it.next(); 
				JSONArray subTabsArr = subTabRestrictedFieldsObj.getJSONArray(optionTabType);
				
				for (int i=0;i<subTabsArr.length();i++) {
					JSONObject subTabObj = subTabsArr.getJSONObject(i);
					
					Iterator fieldsIte = subTabObj.keys();
					
					while(fieldsIte.hasNext()) {
						String subTabType = (String)fieldsIte.next();
						if(selectedSubTabDetails.has(subTabType) && !selectedSubTabDetails.getBoolean(subTabType)) {
							JSONArray fieldsArr = subTabObj.getJSONArray(subTabType);
							
							for(int j=0; j<fieldsArr.length(); j++) {
								Long fieldId = fieldsArr.getLong(j);
								// Only ids still present are removed, so a field listed under two
								// unselected sub-tabs appears in the result once.
								if (fcFormDataContainer.containsKey(fieldId)) {
									FcLayoutField field = fcFormDataContainer.remove(fieldId);
									list.add(field);
								}
							}		
						}			
					}
				}				
			}		
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return list;	
	}
	
	/**
	 * With appendDefaultValues, the result starts from the stored default selection for the
	 * layout's template category; otherwise it starts from an empty object. Every option sub-tab
	 * in the given layout then overwrites its type's entry with its own default-selected flag. As
	 * a result, the layout wins over the stored defaults, and a later sub-tab wins over an earlier
	 * one of the same type.
	 */
	public JSONObject getSelectedSubTabDetails (FcLayout fcLayout, boolean appendDefaultValues) {
		Locale locale = I18NUtil.getServerLocale();
		JSONObject selectedSubTabDetails = null;
		if (appendDefaultValues) {
			selectedSubTabDetails = FcDefaultLayout.getInstance().getDefaultSubTabSelection(fcLayout.getTemplateCategoryId(), locale);
		}
		else {
			selectedSubTabDetails = new JSONObject();
		}
		
		try {
			ArrayList<FcLayoutTab> fcLayoutTabList = fcLayout.getFcLayoutTabList();
			int tabCount = fcLayoutTabList.size();
			for(int ind1 = 0; ind1 < tabCount; ind1++)
			{
				ArrayList<FcLayoutSubTabGroup> fcLayoutSubTabGroupList = fcLayoutTabList.get(ind1).getFcLayoutSubTabGroupList();			
				int subTabGroupCount = fcLayoutSubTabGroupList.size();
				for (int ind2 = 0; ind2 < subTabGroupCount; ind2++) {
					FcLayoutSubTabGroup fcLayoutSubTabGroup = fcLayoutSubTabGroupList.get(ind2);
					if(fcLayoutSubTabGroup.getIsOptionTab())
					{
						ArrayList<FcLayoutSubTab> fcLayoutSubTabList = fcLayoutSubTabGroup.getFcLayoutSubTabList();
						int subTabCount = fcLayoutSubTabList.size(); 
						
						for (int ind3 = 0; ind3 < subTabCount; ind3++)
						{
							FcLayoutSubTab fcLayoutSubTab = fcLayoutSubTabList.get(ind3);
							String subTabType = fcLayoutSubTab.getSubTabType();
							if(selectedSubTabDetails.has(subTabType)){
								selectedSubTabDetails.remove(subTabType);		
							}
							selectedSubTabDetails.put(fcLayoutSubTab.getSubTabType(), fcLayoutSubTab.getIsDefaultSelectedSubTab());
						}
					}
				}	
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return selectedSubTabDetails;
	}
	
	/**
	 * Derives the selection from the group's attributes. The group is mail-enabled when
	 * msExchAdminGroup is non-empty or when prop carries isMailEnabledInAD as Boolean true. If
	 * neither holds, the result is {"noMail": true, "mailEnabled": false, "noLcs": true}.
	 */
	public JSONObject getSelectedSubTabDetails (FcFormDataContainer fcFormDataContainer , Properties prop) {
		
		JSONObject selectedSubTabDetails = new JSONObject();		
		
		try {
			Properties ldapVsValueProps = getLdapVsValues(fcFormDataContainer, prop);
			
			boolean isMailEnabled = false;
			boolean isMailEnabledInAD = false;
			if (prop != null) {
				// The flag must be stored as a Boolean. Any other type throws here, and the catch
				// then returns the still-empty object.
				isMailEnabledInAD = (prop.get("isMailEnabledInAD") != null) ? (Boolean)prop.get("isMailEnabledInAD") : false;
			}
			if((ldapVsValueProps.get("msExchAdminGroup") != null && !ldapVsValueProps.get("msExchAdminGroup").equals("")) || isMailEnabledInAD){
				isMailEnabled = true;
			}
			
			if(!isMailEnabled){
				selectedSubTabDetails.put("noMail", true);
			}
			else {
				selectedSubTabDetails.put("noMail", false);
			}
			selectedSubTabDetails.put("mailEnabled", isMailEnabled);
			
			// noLcs is always set to true, whatever the attributes hold.
			selectedSubTabDetails.put("noLcs", true);
			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return selectedSubTabDetails;
	}
	
}
