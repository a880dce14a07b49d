/*
 * Singleton handler for the contact-creation form. It sets its template category, loads its
 * field-to-attribute data and builds subTabRestrictedFieldsObj, which maps each option-tab type to
 * the field ids of each of its sub-tabs. The sub-tab methods read that map to decide whether a
 * field belongs to an Exchange sub-tab ("noMail" or "mailEnabled") and whether that sub-tab is
 * selected. Sub-tab selection comes from LDAP values, from a layout, or from merging the user's
 * and the template's choices.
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

public class FcContactCreationMgmtHandler extends FcContactMgmtHandler{
	
	/**
	 * Indexed by a sub-tab's position within an "exchange" option group, so the first sub-tab is
	 * keyed "noMail" and the second "mailEnabled"; the layout's sub-tab order must match this
	 * array.
	 */
	public static String[] exchangeSubTabTypes = {"noMail", "mailEnabled"};
	public static String[] lcsSubTabTypes = {};
	private static FcContactCreationMgmtHandler fcContactCreationMgmtHandler;
	
	private void FcContactCreationMgmtHandler(){
		
		};
	/**
	 * Creation and initialisation happen inside the class lock, so no caller sees a half-built
	 * instance. templateCategoryId is assigned before the init calls because
	 * initSubTabRestrictedFields looks up its tabs by it.
	 */
	public static FcContactCreationMgmtHandler getInstance(){
		synchronized(FcContactCreationMgmtHandler.class){
			if(fcContactCreationMgmtHandler == null){
				fcContactCreationMgmtHandler = new FcContactCreationMgmtHandler();
				fcContactCreationMgmtHandler.templateCategoryId = FcExecuteActionConstants.contactCreationTemplateCategoryId; 
				fcContactCreationMgmtHandler.initDataObjForFieldsToAttributes();
				fcContactCreationMgmtHandler.initSubTabRestrictedFields();
			}
		}
		return fcContactCreationMgmtHandler;
	}
	
	/**
	 * Fills domainDNSName from prop, preferring "domainDNSName" over "domainName". When the form
	 * supplies sAMAccountName, its value is copied under four name keys; for example,
	 * sAMAccountName "jdoe" also sets userName, username, LogonName and logonName to "jdoe". On an
	 * exception the partly filled properties are still returned.
	 */
	@Override
	public Properties getLdapVsValues(FcFormDataContainer fromClientData, Properties prop) {
		Properties ldapVsValue = super.getLdapVsValues(fromClientData, prop);
		try {
			if (prop != null) {
				if (prop.get("domainDNSName") != null) {
					ldapVsValue.setProperty("domainDNSName", prop.getProperty("domainDNSName"));
				} else if (prop.get("domainName") != null) {
					ldapVsValue.setProperty("domainDNSName", prop.getProperty("domainName"));
				}
			}
			
			if(ldapVsValue.get("sAMAccountName") != null){
				ldapVsValue.setProperty("userName", ldapVsValue.getProperty("sAMAccountName"));
				ldapVsValue.setProperty("username", ldapVsValue.getProperty("sAMAccountName"));
				ldapVsValue.setProperty("LogonName", ldapVsValue.getProperty("sAMAccountName"));
				ldapVsValue.setProperty("logonName", ldapVsValue.getProperty("sAMAccountName"));
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return ldapVsValue;
	}
	
	/**
	 * A user's mailEnabled choice wins; otherwise the template's choice is used; otherwise the
	 * result is noMail true with both mailbox and mailEnabled false. noLcs is set to true in every
	 * successful case. If either input lacks "mailEnabled", getBoolean throws before anything is
	 * put, and an empty object is returned.
	 */
	@Override
	public JSONObject getFinalizedSelectedSubTabDetails(JSONObject templateSelectedSubTabDetails, JSONObject userSelectedSubTabDetails) {
		JSONObject finalizedSelectedSubTabDetails = new JSONObject();
		try {
			boolean userMailEnabled = userSelectedSubTabDetails.getBoolean("mailEnabled");
			boolean templateMailEnabled = templateSelectedSubTabDetails.getBoolean("mailEnabled");
			if (userMailEnabled) {
				finalizedSelectedSubTabDetails.put("mailEnabled", userMailEnabled);
				finalizedSelectedSubTabDetails.put("noMail", false);
			} else if (templateMailEnabled) {
				finalizedSelectedSubTabDetails.put("mailEnabled", templateMailEnabled);
				finalizedSelectedSubTabDetails.put("noMail", false);
			} else {
				finalizedSelectedSubTabDetails.put("mailEnabled", false);
				finalizedSelectedSubTabDetails.put("mailbox", false);
				finalizedSelectedSubTabDetails.put("noMail", true);
			}
			finalizedSelectedSubTabDetails.put("noLcs", true);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return finalizedSelectedSubTabDetails;
	}
	
	/**
	 * Builds the map as {optionTabType: [{subTabType: [fieldIds]}, ...]}, with one entry per
	 * sub-tab in layout order. For example, an "exchange" group whose sub-tabs hold fields 5 and
	 * then 7 and 8 yields {"exchange":[{"noMail":[5]},{"mailEnabled":[7,8]}]}. Only groups flagged
	 * isOptionTab are recorded, and the tab list is read in the server locale.
	 */
	public void initSubTabRestrictedFields(){
		try {
			Locale locale = I18NUtil.getServerLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getResourceBundle(locale);
			ArrayList tabList = FcLayoutViewHandler.getTabList(this.templateCategoryId, rb, null);
			for(int i=0; i<tabList.size(); i++) {
				FcTab fcTab = (FcTab)tabList.get(i);
				for(int j=0; j<fcTab.fcSubTabGroupList.size(); j++){
					FcSubTabGroup fcSubTabGroup = (FcSubTabGroup)fcTab.fcSubTabGroupList.get(j);
					if(fcSubTabGroup.isOptionTab) {
						String optionTabType = fcSubTabGroup.optionTabType;
						JSONArray subTabsArr = new JSONArray();
						for(int k=0; k<fcSubTabGroup.fcSubTabList.size(); k++){
							FcSubTab fcSubTab = (FcSubTab)fcSubTabGroup.fcSubTabList.get(k);
							JSONObject subTabObj = new JSONObject();
							// Option types other than "exchange" and "lcsocs" keep the empty
							// string as their sub-tab key.
							String subTabType = "";
							if(optionTabType.equals("exchange")) {
								subTabType = exchangeSubTabTypes[k];
							}else if(optionTabType.equals("lcsocs")) {
								subTabType = lcsSubTabTypes[k];
							}
							
							JSONArray fieldIdsArr = new JSONArray();
							for(int l=0; l<fcSubTab.fcFieldGroupList.size(); l++){
								FcFieldGroups fcFieldGroups = (FcFieldGroups)fcSubTab.fcFieldGroupList.get(l);
								for(int m=0; m<fcFieldGroups.fcFieldsList.size(); m++){
									FcFields fcFields = (FcFields)fcFieldGroups.fcFieldsList.get(m);
									fieldIdsArr.put(fcFields.fieldId);
								}
							}

							subTabObj.put(subTabType, fieldIdsArr);
							
							subTabsArr.put(subTabObj);
						}
						
						// If two option groups share a type, the later group replaces the earlier
						// one's entry.
						this.subTabRestrictedFieldsObj.put(optionTabType, subTabsArr);
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Derives selection from the form's LDAP values, including the name keys added by this class's
	 * getLdapVsValues. A non-empty msExchHomeServerName marks a mailbox. msExchAdminGroup is
	 * checked only when msExchHomeServerName is absent or empty, so at most one of mailbox and
	 * mailEnabled is true. noMail is true exactly when both are false.
	 */
	@Override
	public JSONObject getSelectedSubTabDetails(FcFormDataContainer fcFormDataContainer, Properties prop){
		JSONObject selectedSubTabDetails =new JSONObject();
		try{
			Properties ldapVsValueProps = this.getLdapVsValues(fcFormDataContainer,prop);
			boolean isMailEnabled = false;
			boolean isMailBoxEnabled = false;
			if(ldapVsValueProps.get("msExchHomeServerName")!= null && !ldapVsValueProps.get("msExchHomeServerName").equals("")){
				isMailBoxEnabled = true;
			} else if(ldapVsValueProps.get("msExchAdminGroup")!= null && !ldapVsValueProps.get("msExchAdminGroup").equals("")){
				isMailEnabled = true;
			}
			if((isMailBoxEnabled == true) || (isMailEnabled == true)){
				selectedSubTabDetails.put("noMail",false);
			} else{
				selectedSubTabDetails.put("noMail",true);
			}
			selectedSubTabDetails.put("mailbox", isMailBoxEnabled);
			selectedSubTabDetails.put("mailEnabled", isMailEnabled);
		}catch(Exception e){
			e.printStackTrace();
		}
		return selectedSubTabDetails;
	}
	
	/**
	 * Starts from the category's default selection when appendDefaultValues is true, and from an
	 * empty object otherwise. Each option-tab sub-tab then overwrites its type with its own
	 * isDefaultSelected flag, so a later sub-tab of the same type wins. An exception stops the
	 * walk and returns what has been merged so far.
	 */
	@Override
	public JSONObject getSelectedSubTabDetails(FcLayout fcLayout, boolean appendDefaultValues){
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
			for(int ind1=0; ind1<tabCount; ind1++) {
				ArrayList<FcLayoutSubTabGroup> fcLayoutSubTabGroupList = fcLayoutTabList.get(ind1).getFcLayoutSubTabGroupList();
				int subTabGroupCount = fcLayoutSubTabGroupList.size();
				for(int ind2=0; ind2<subTabGroupCount; ind2++) {
					FcLayoutSubTabGroup fcLayoutSubTabGroup = fcLayoutSubTabGroupList.get(ind2);
					if(fcLayoutSubTabGroup.getIsOptionTab()) {
						ArrayList<FcLayoutSubTab> fcLayoutSubTabList = fcLayoutSubTabGroup.getFcLayoutSubTabList();
						int subTabCount = fcLayoutSubTabList.size();
						for(int ind3=0; ind3<subTabCount; ind3++) {
							FcLayoutSubTab fcLayoutSubTab = fcLayoutSubTabList.get(ind3);
							String subTabType = fcLayoutSubTab.getSubTabType();
							if(selectedSubTabDetails.has(subTabType)) {
								selectedSubTabDetails.remove(subTabType);
							}
							selectedSubTabDetails.put(fcLayoutSubTab.getSubTabType(), fcLayoutSubTab.getIsDefaultSelectedSubTab());
						}
					}
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return selectedSubTabDetails;
	}
	
	/**
	 * Linear scan over every recorded field id that returns true at the first match. compareTo
	 * compares the Long values numerically rather than by reference. A null fieldId throws inside
	 * compareTo and ends in false.
	 */
	@Override
	public boolean isSubTabRestrictedField(Long fieldId) {
		try {
			Iterator it = this.subTabRestrictedFieldsObj.keys();
			while(it.hasNext()) {
				String optionTabType = (String) it.next();
				JSONArray subTabsArr = this.subTabRestrictedFieldsObj.getJSONArray(optionTabType);
				for(int i=0; i<subTabsArr.length(); i++) {
					JSONObject subTabObj = subTabsArr.getJSONObject(i);
					Iterator fieldsIte = subTabObj.keys();
					while(fieldsIte.hasNext()) {
						String subTabType = (String) fieldsIte.next();
						JSONArray fieldsArr = subTabObj.getJSONArray(subTabType);
						for(int j=0; j<fieldsArr.length(); j++) {
							Long id = fieldsArr.getLong(j);
							if (id.compareTo(fieldId)==0) {
								return true;
							}
						}
					}
				}
			}
			return false;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns the selection flag of the first sub-tab found holding the field. It returns false
	 * when no sub-tab holds the field, and also when selectedSubTabDetails has no key for that
	 * sub-tab, because getBoolean throws and the catch returns false.
	 */
	@Override
	public boolean isAvailableUnderSelectedSubTab(Long fieldId, JSONObject selectedSubTabDetails) {
		try {
			Iterator it = this.subTabRestrictedFieldsObj.keys();
			while(it.hasNext()) {
				String optionTabType = (String) it.next();
				JSONArray subTabsArr = this.subTabRestrictedFieldsObj.getJSONArray(optionTabType);
				for(int i=0; i<subTabsArr.length(); i++) {
					JSONObject subTabObj = subTabsArr.getJSONObject(i);
					Iterator fieldsIte = subTabObj.keys();
					while(fieldsIte.hasNext()) {
						String subTabType = (String) fieldsIte.next();
						JSONArray fieldsArr = subTabObj.getJSONArray(subTabType);
						for(int j=0; j<fieldsArr.length(); j++) {
							Long id = fieldsArr.getLong(j);
							if (id.compareTo(fieldId)==0) {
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
		}
		return false;
	}
	
	/**
	 * Removes from the container every field of each sub-tab whose type is present and explicitly
	 * false, and returns the removed fields. Sub-tab types absent from selectedSubTabDetails leave
	 * their fields in place. Removals made before an exception stay done, and the partial list is
	 * returned.
	 */
	@Override
	public ArrayList<FcLayoutField> removeUnSelectedSubTabFields(FcFormDataContainer fcFormDataContainer, JSONObject selectedSubTabDetails) {
		ArrayList<FcLayoutField> list = new ArrayList<FcLayoutField>();
		try {
			Iterator it = this.subTabRestrictedFieldsObj.keys();
			while(it.hasNext()) {
				String optionTabType = (String) it.next();
				JSONArray subTabsArr = this.subTabRestrictedFieldsObj.getJSONArray(optionTabType);
				for(int i=0; i<subTabsArr.length(); i++) {
					JSONObject subTabObj = subTabsArr.getJSONObject(i);
					Iterator fieldsIte = subTabObj.keys();
					while(fieldsIte.hasNext()) {
						String subTabType = (String) fieldsIte.next();
						if(selectedSubTabDetails.has(subTabType)) {
							if(!selectedSubTabDetails.getBoolean(subTabType)) {
								JSONArray fieldsArr = subTabObj.getJSONArray(subTabType);
								for(int j=0; j<fieldsArr.length(); j++) {
									Long fieldId = fieldsArr.getLong(j);
									if(fcFormDataContainer.containsKey(fieldId)) {
										FcLayoutField field = fcFormDataContainer.remove(fieldId);
										list.add(field);
									}
								}
							}
						}
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
}
