/*
 * Works out which option sub-tabs of the user-creation form are selected and uses that to decide
 * which fields stay in the form. The option sub-tabs are an Exchange mail group (noMail, mailbox,
 * mailEnabled) and an LCS/Lync group (noLcs, lcs, lync). getInstance builds one shared instance
 * and fills the inherited subTabRestrictedFieldsObj once from the category's tab layout. That
 * object maps each option tab type to an array of {subTabType: [fieldIds]} objects, and the field
 * lookups and removeUnSelectedSubTabFields walk it. A selection is a JSON object of booleans under
 * those six names, built from LDAP values, from a layout, or by merging template and user choices.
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

public class FcUserCreationMgmtHandler extends FcADMgmtHandler {
	/**
	 * Shared instance, created and initialised only inside the class-level lock in getInstance.
	 */
	private static FcUserCreationMgmtHandler fcUserCreationMgmtHandler = null;
	
	/**
	 * Sub-tab names are given by position: the k-th sub-tab of an "exchange" option group is named
	 * by entry k. The layout's sub-tab order must match this order.
	 */
	public static String[] exchangeSubTabTypes = {
		"noMail", "mailbox", "mailEnabled"
	};
	
	/**
	 * Same positional naming for sub-tabs of an "lcsocs" option group: the first is noLcs, the
	 * second lcs, the third lync.
	 */
	public static String[] lcsSubTabTypes = {
		"noLcs", "lcs", "lync"
	};
	
	private void FcUserCreationMgmtHandler() {
	}

	/**
	 * Lazy singleton creation under the class lock. templateCategoryId is assigned before
	 * initSubTabRestrictedFields because that method reads it to load the tab layout.
	 */
	public static FcUserCreationMgmtHandler getInstance() {
		synchronized (FcUserCreationMgmtHandler.class) {
			if (fcUserCreationMgmtHandler == null) {
				fcUserCreationMgmtHandler = new FcUserCreationMgmtHandler();
				fcUserCreationMgmtHandler.templateCategoryId = FcExecuteActionConstants.userCreationTemplateCategoryId;
				fcUserCreationMgmtHandler.initDataObjForFieldsToAttributes();
				fcUserCreationMgmtHandler.initSubTabRestrictedFields();
			}
		}
		return fcUserCreationMgmtHandler;
	}
	/*
	* Takes the domain DNS name from "domainDNSName" (or else "domainName") of the given properties
	* and copies the sAMAccountName value into the other logon name keys.
	*/
	public Properties getLdapVsValues(FcFormDataContainer fromClientData,Properties prop){
		// If prop holds both keys, domainDNSName wins over domainName. When prop is null, only the
		// logon-name copying below runs on the base result. Any exception is printed, and the
		// properties filled so far are returned.
		Properties ldapVsValue 	= super.getLdapVsValues(fromClientData, prop);
		
		try{		
			if(prop != null){
				
				if(prop.get("domainDNSName")!=null){
					
					ldapVsValue.setProperty("domainDNSName", prop.getProperty("domainDNSName"));
				}
				else if(prop.get("domainName")!=null){
					
					ldapVsValue.setProperty("domainDNSName", prop.getProperty("domainName"));
				}
			}
			
			/*When sAMAccountName is present, the other logon name keys get the same value*/
			
			if(ldapVsValue.get("sAMAccountName")!=null){
				
				ldapVsValue.setProperty("userName",ldapVsValue.getProperty("sAMAccountName"));
				ldapVsValue.setProperty("username",ldapVsValue.getProperty("sAMAccountName"));
				ldapVsValue.setProperty("LogonName",ldapVsValue.getProperty("sAMAccountName"));
				ldapVsValue.setProperty("logonName",ldapVsValue.getProperty("sAMAccountName"));
			}			
			
		}catch(Exception e) {
			
			e.printStackTrace();
		}
	return ldapVsValue;

	}
	
	/**
	 * Merges one pair at a time, and the user's choice wins whenever the user turned on either
	 * flag of the pair. Otherwise the template's flags are used, and the "no" flag is set only
	 * when both sources have the pair off. Example: user mailbox=false, mailEnabled=false and
	 * template mailbox=true give mailbox=true, mailEnabled=false, noMail=false.
	 */
	public JSONObject getFinalizedSelectedSubTabDetails(JSONObject templateSelectedSubTabDetails, JSONObject userSelectedSubTabDetails) {
		JSONObject finalizedSelectedSubTabDetails = new JSONObject();
		try {
			boolean userMailEnabled, userMailboxEnabled, templateMailEnabled, templateMailboxEnabled;
			// getBoolean throws if a key is missing. The catch then returns whatever was put so
			// far, which may be empty or hold only the mail keys.
			userMailEnabled = userSelectedSubTabDetails.getBoolean("mailEnabled");
			userMailboxEnabled = userSelectedSubTabDetails.getBoolean("mailbox");
			
			templateMailEnabled = templateSelectedSubTabDetails.getBoolean("mailEnabled");
			templateMailboxEnabled = templateSelectedSubTabDetails.getBoolean("mailbox");
			
			if(!userMailEnabled && !userMailboxEnabled) {
				if(!templateMailEnabled && !templateMailboxEnabled) { // when no mail details are configured in template
					finalizedSelectedSubTabDetails.put("mailEnabled", false);
					finalizedSelectedSubTabDetails.put("mailbox", false);
					finalizedSelectedSubTabDetails.put("noMail", true);
				} else {
					finalizedSelectedSubTabDetails.put("mailEnabled", templateMailEnabled);
					finalizedSelectedSubTabDetails.put("mailbox", templateMailboxEnabled);
					finalizedSelectedSubTabDetails.put("noMail", false);
				}
			} else {
				finalizedSelectedSubTabDetails.put("mailEnabled", userMailEnabled);
				finalizedSelectedSubTabDetails.put("mailbox", userMailboxEnabled);
				finalizedSelectedSubTabDetails.put("noMail", false);
			}
			
			// LCS/Lync pair, decided by the same precedence as the mail pair above.
			boolean userLcsEnabled, userLyncEnabled, templateLcsEnabled, templateLyncEnabled;
			userLcsEnabled = userSelectedSubTabDetails.getBoolean("lcs");
			userLyncEnabled = userSelectedSubTabDetails.getBoolean("lync");
			
			templateLcsEnabled = templateSelectedSubTabDetails.getBoolean("lcs");
			templateLyncEnabled = templateSelectedSubTabDetails.getBoolean("lync");
			
			if(!userLcsEnabled && !userLyncEnabled) {
				if(!templateLcsEnabled && !templateLyncEnabled) {
					finalizedSelectedSubTabDetails.put("lcs", false);
					finalizedSelectedSubTabDetails.put("lync", false);
					finalizedSelectedSubTabDetails.put("noLcs", true);
				} else {
					finalizedSelectedSubTabDetails.put("lcs", templateLcsEnabled);
					finalizedSelectedSubTabDetails.put("lync", templateLyncEnabled);
					finalizedSelectedSubTabDetails.put("noLcs", false);
				}
			} else {
				finalizedSelectedSubTabDetails.put("lcs", userLcsEnabled);
				finalizedSelectedSubTabDetails.put("lync", userLyncEnabled);
				finalizedSelectedSubTabDetails.put("noLcs", false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return finalizedSelectedSubTabDetails;
	}
	
	/**
	 * Loads the category's tabs in the server locale and visits every option sub-tab group. For
	 * each sub-tab it collects the ids of all fields in all its field groups under the sub-tab's
	 * positional name. Result shape: "exchange" → [{noMail:[ids]}, {mailbox:[ids]},
	 * {mailEnabled:[ids]}].
	 */
	public void initSubTabRestrictedFields() {
	try {
		Locale locale = I18NUtil.getServerLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getResourceBundle(locale);
		ArrayList tabList = FcLayoutViewHandler.getTabList(templateCategoryId, rb, null);
		for(int i = 0; i < tabList.size(); i++) {
			 FcTab fcTab = (FcTab) tabList.get(i);
			 for(int j = 0; j < fcTab.fcSubTabGroupList.size(); j++) {
			 	FcSubTabGroup fcSubTabGroup = (FcSubTabGroup) fcTab.fcSubTabGroupList.get(j);
			 	if(fcSubTabGroup.isOptionTab) {
			 		String optionTabType = fcSubTabGroup.optionTabType;
			 		JSONArray subTabsArr = new JSONArray();
			 		for(int k = 0; k < fcSubTabGroup.fcSubTabList.size(); k++) {
			 			FcSubTab fcSubTab = (FcSubTab) fcSubTabGroup.fcSubTabList.get(k);
			 			JSONObject subTabObj = new JSONObject();
			 			// For any option tab type other than "exchange" or "lcsocs" the name stays
			 			// an empty string, so such sub-tabs' field ids are stored under that key.
			 			String subTabType = "";
			 			if(optionTabType.equals("exchange")) {
			 				subTabType = exchangeSubTabTypes[k];
			 			} else if(optionTabType.equals("lcsocs")) {
			 				subTabType = lcsSubTabTypes[k];
			 			}
			 			JSONArray fieldIdsArr = new JSONArray();
			 			for(int l = 0; l < fcSubTab.fcFieldGroupList.size(); l++) {
			 				FcFieldGroups fcFieldGroups = (FcFieldGroups) fcSubTab.fcFieldGroupList.get(l);
			 				for(int m = 0; m < fcFieldGroups.fcFieldsList.size(); m++) {
			 					FcFields fcFields = (FcFields) fcFieldGroups.fcFieldsList.get(m);
			 					fieldIdsArr.put(fcFields.fieldId);
			 				}
			 			}
			 			subTabObj.put(subTabType, fieldIdsArr);
			 			subTabsArr.put(subTabObj);
			 		}
			 		// put replaces the value for the key, so a later group with the same option
			 		// tab type overwrites an earlier one.
			 		subTabRestrictedFieldsObj.put(optionTabType, subTabsArr);
			 	}
			 }
		}
	} catch(Exception e) {
		e.printStackTrace();
	}
	}
	
	/**
	 * Derives the selection from the LDAP-mapped values of the form. At most one flag per pair is
	 * set, because each check uses else-if: msExchHomeServerName beats msExchAdminGroup, and
	 * msRTCSIP-UserEnabled beats lyncRegistrarPoolName.
	 */
	public JSONObject getSelectedSubTabDetails(FcFormDataContainer fcFormDataContainer, Properties prop) {
		JSONObject selectedSubTabDetails = new JSONObject();
		try {
			Properties ldapVsValueProps = getLdapVsValues(fcFormDataContainer, prop);
			boolean isMailEnabled = false;
			boolean isMailBoxEnabled = false;
			boolean isLcsEnabled = false;
			boolean isLyncEnabled = false;
			
			// A value counts as set only when it is present and not the empty string. The stored
			// object is compared with a String.
			if(ldapVsValueProps.get("msExchHomeServerName") != null && !ldapVsValueProps.get("msExchHomeServerName").equals("")) {
				isMailBoxEnabled = true;
			} else if (ldapVsValueProps.get("msExchAdminGroup") != null && !ldapVsValueProps.get("msExchAdminGroup").equals("")) {
				isMailEnabled = true;
			}
			if(ldapVsValueProps.get("msRTCSIP-UserEnabled") != null && !ldapVsValueProps.get("msRTCSIP-UserEnabled").equals("")) {
				isLcsEnabled = true;
			} else if(ldapVsValueProps.get("lyncRegistrarPoolName") != null && !ldapVsValueProps.get("lyncRegistrarPoolName").equals("")) {
				isLyncEnabled = true;
			}
			
			if(isMailBoxEnabled || isMailEnabled) {
				selectedSubTabDetails.put("noMail", false);
			} else {
				selectedSubTabDetails.put("noMail", true);
			}
			selectedSubTabDetails.put("mailbox", isMailBoxEnabled);
			selectedSubTabDetails.put("mailEnabled", isMailEnabled);
			
			if(isLcsEnabled || isLyncEnabled) {
				selectedSubTabDetails.put("noLcs", false);
			} else {
				selectedSubTabDetails.put("noLcs", true);
			}
			
			selectedSubTabDetails.put("lcs", isLcsEnabled);
			selectedSubTabDetails.put("lync", isLyncEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return selectedSubTabDetails;
	}
	
	/**
	 * Starts from the category's default sub-tab selection when appendDefaultValues is true,
	 * otherwise from an empty object. It then overwrites each option sub-tab's entry with that
	 * sub-tab's isDefaultSelectedSubTab flag. Defaults for sub-tabs the layout doesn't list are
	 * kept.
	 */
	public JSONObject getSelectedSubTabDetails(FcLayout fcLayout, boolean appendDefaultValues) {
		Locale locale = I18NUtil.getServerLocale();
		JSONObject selectedSubTabDetails = null;
		if(appendDefaultValues) {
			selectedSubTabDetails = FcDefaultLayout.getInstance().getDefaultSubTabSelection(fcLayout.getTemplateCategoryId(), locale);
		} else {
			selectedSubTabDetails = new JSONObject();
		}
		
		try {
			ArrayList<FcLayoutTab> fcLayoutTabList = fcLayout.getFcLayoutTabList();
			int tabCount = fcLayoutTabList.size();
			
			for(int ind1 = 0; ind1 < tabCount; ind1++) {
				ArrayList<FcLayoutSubTabGroup> fcLayoutSubTabGroupList = fcLayoutTabList.get(ind1).getFcLayoutSubTabGroupList();
				int subTabGroupCount = fcLayoutSubTabGroupList.size();
				
				for(int ind2 = 0; ind2 < subTabGroupCount; ind2++) {
					FcLayoutSubTabGroup fcLayoutSubTabGroup = fcLayoutSubTabGroupList.get(ind2);
					if(fcLayoutSubTabGroup.getIsOptionTab()) {
						ArrayList<FcLayoutSubTab> fcLayoutSubTabList = fcLayoutSubTabGroup.getFcLayoutSubTabList();
						int subTabCount = fcLayoutSubTabList.size();
						
						for(int ind3 = 0; ind3 < subTabCount; ind3++) {
							FcLayoutSubTab fcLayoutSubTab = fcLayoutSubTabList.get(ind3);
							String subTabType = fcLayoutSubTab.getSubTabType();
							if(selectedSubTabDetails.has(subTabType)) {
								selectedSubTabDetails.remove(subTabType);
							}
							// If several sub-tabs share a type, the last one visited decides its
							// value.
							selectedSubTabDetails.put(fcLayoutSubTab.getSubTabType(), fcLayoutSubTab.getIsDefaultSelectedSubTab());
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return selectedSubTabDetails;
	}
	
	/**
	 * Linear scan over every stored field id, returning true at the first match. A null fieldId
	 * makes compareTo throw, which is caught and gives false, as does any other error.
	 */
	public boolean isSubTabRestrictedField(Long fieldId) {
		try {
			Iterator it = subTabRestrictedFieldsObj.keys();
			while(it.hasNext()) {
				String optionTabType = (String) it.next();
				JSONArray subTabsArr = subTabRestrictedFieldsObj.getJSONArray(optionTabType);
				for(int i = 0; i < subTabsArr.length(); i++) {
					JSONObject subTabObj = subTabsArr.getJSONObject(i);
					Iterator fieldsIte = subTabObj.keys();
					while(fieldsIte.hasNext()) {
						String subTabType = (String) fieldsIte.next();
						JSONArray fieldsArr = subTabObj.getJSONArray(subTabType);
						for(int j = 0; j < fieldsArr.length(); j++) {
							Long id = fieldsArr.getLong(j);
							if(id.compareTo(fieldId) == 0) {
								return true;
							}
						}
					}
				}
			}
			return false;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns the selection flag of the first sub-tab found to contain the field. A field in no
	 * option sub-tab gives false, the same as an unselected one. If the selection lacks that
	 * sub-tab's key, getBoolean throws, and the result is also false.
	 */
	public boolean isAvailableUnderSelectedSubTab(Long fieldId, JSONObject selectedSubTabDetails) {
		try {
			Iterator it = subTabRestrictedFieldsObj.keys();
			while(it.hasNext()) {
				String optionTabType = (String) it.next();
				JSONArray subTabsArr = subTabRestrictedFieldsObj.getJSONArray(optionTabType);
				for(int i = 0; i < subTabsArr.length(); i++) {
					JSONObject subTabObj = subTabsArr.getJSONObject(i);
					Iterator fieldsIte = subTabObj.keys();
					while(fieldsIte.hasNext()) {
						String subTabType = (String) fieldsIte.next();
						JSONArray fieldsArr = subTabObj.getJSONArray(subTabType);
						for(int j = 0; j < fieldsArr.length(); j++) {
							Long id = fieldsArr.getLong(j);
							if(id.compareTo(fieldId) == 0) {
								boolean isSelected = selectedSubTabDetails.getBoolean(subTabType);
								return isSelected;
							}
						}
					}
				}
			}
			return false;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Removes from the given container, changing it, the fields of every sub-tab whose selection
	 * flag is explicitly false, and returns the removed fields. Sub-tabs missing from the
	 * selection keep their fields. If an error stops the walk, fields already removed stay removed
	 * and are still in the returned list.
	 */
	public ArrayList<FcLayoutField> removeUnSelectedSubTabFields(FcFormDataContainer fcFormDataContainer, JSONObject selectedSubTabDetails) {
		ArrayList<FcLayoutField> list = new ArrayList<FcLayoutField>();
		try {
			Iterator it = subTabRestrictedFieldsObj.keys();
			while(it.hasNext()) {
				String optionTabType = (String) it.next();
				JSONArray subTabsArr = subTabRestrictedFieldsObj.getJSONArray(optionTabType);
				for(int i = 0; i < subTabsArr.length(); i++) {
					JSONObject subTabObj = subTabsArr.getJSONObject(i);
					Iterator fieldsIte = subTabObj.keys();
					while(fieldsIte.hasNext()) {
						String subTabType = (String) fieldsIte.next();
						if(selectedSubTabDetails.has(subTabType) && !selectedSubTabDetails.getBoolean(subTabType)) {
							JSONArray fieldsArr = subTabObj.getJSONArray(subTabType);
							for(int j = 0; j < fieldsArr.length(); j++) {
								Long fieldId = fieldsArr.getLong(j);
								// Only fields present in the container are removed, so ids absent
								// from the form add nothing to the list.
								if(fcFormDataContainer.containsKey(fieldId)) {
									FcLayoutField field = fcFormDataContainer.remove(fieldId);
									list.add(field);
								}
							}
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
