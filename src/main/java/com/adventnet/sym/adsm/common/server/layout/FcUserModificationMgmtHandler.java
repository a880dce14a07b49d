/*
 * Keeps, for the user-modification template category, which layout fields belong to which
 * Exchange, LCS/Lync and Office 365 subtab, and works out which of those subtabs apply to a user.
 * getInstance builds one shared instance: it sets templateCategoryId, loads the attribute
 * mappings, then fills the inherited subTabRestrictedFieldsObj from the layout's option tabs. Both
 * getSelectedSubTabDetails methods produce a map from subtab type to boolean, one from a layout's
 * defaults and one from directory values and task properties. removeUnSelectedSubTabFields,
 * isSubTabRestrictedField and isAvailableUnderSelectedSubTab then check field ids in the
 * restriction map against such a map.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.o365.O365CommandExecutor;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcUserModificationMgmtHandler extends FcADMgmtHandler {
	/**
	 * Created once inside the class lock in getInstance and returned to every later caller.
	 */
	private static FcUserModificationMgmtHandler fcUserModificationMgmtHandler;
	
	/**
	 * Subtab type names are picked by position, so the k-th subtab of an "exchange" option group
	 * is named exchangeSubTabTypes[k]. The layout's subtab order must match these arrays, and the
	 * same names are the keys written by getSelectedSubTabDetails.
	 */
	public static String exchangeSubTabTypes[] = {"noMail","mailbox","mailEnabled"};
	public static String lcsSubTabTypes[] = {"noLcs","lcs","lync"};
	public static String o365SubTabTypes[] = {"noO365","Office365"};

	private void FcUserModificationMgmtHandler(){
    	
    }
    
    public static FcUserModificationMgmtHandler getInstance(){
    	
    	// Every caller takes the class lock, so a second caller waits until the first has finished
    	// all three initialisation steps before it can see the instance.
    	synchronized(FcUserModificationMgmtHandler.class){
			if(fcUserModificationMgmtHandler == null){
				fcUserModificationMgmtHandler = new FcUserModificationMgmtHandler();
				// Must be set before the two init calls, since initSubTabRestrictedFields passes
				// templateCategoryId to getTabList.
				fcUserModificationMgmtHandler.templateCategoryId = FcExecuteActionConstants.userModificationTemplateCategoryId;
				fcUserModificationMgmtHandler.initDataObjForFieldsToAttributes();
				fcUserModificationMgmtHandler.initSubTabRestrictedFields();
			}
		}
        
        return fcUserModificationMgmtHandler;
    }
    
    // Initialize subTab restricted fields for UserModification templateCategory
    public void initSubTabRestrictedFields(){
    
    	// Any exception is printed and ends the scan, leaving the map with only the groups
    	// recorded so far. An option group with more subtabs than its name array throws here, so
    	// later groups stay unrecorded.
    	try{
	    	Locale locale = I18NUtil.getServerLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getResourceBundle(locale);
			ArrayList tabList = FcLayoutViewHandler.getTabList(templateCategoryId, rb, null);
			
	    	
	    	for(int i=0;i<tabList.size();i++){
	    		FcTab fcTab = (FcTab)tabList.get(i);
	    		for(int j=0;j<fcTab.fcSubTabGroupList.size();j++){
	    			FcSubTabGroup fcSubTabGroup = (FcSubTabGroup)fcTab.fcSubTabGroupList.get(j);
					// Only option tabs such as exchange, lcsocs and Office365 restrict fields.
					// Other subtab groups are always shown.
					if(!fcSubTabGroup.isOptionTab){	//not an option tab, so skip it.
						continue;
					}
					
					String optionTabType = fcSubTabGroup.optionTabType;
					
					JSONArray subTabsArr = new JSONArray();
					for(int k=0;k<fcSubTabGroup.fcSubTabList.size();k++){
						FcSubTab fcSubTab = (FcSubTab)fcSubTabGroup.fcSubTabList.get(k);
						JSONObject subTabObj = new JSONObject();
						String subTabType= "";
						// For an option type not listed here, the key stays the empty string.
						if(optionTabType.equals("exchange")){
							subTabType = exchangeSubTabTypes[k];
						}else if(optionTabType.equals("lcsocs")){
							subTabType = lcsSubTabTypes[k];
						}else if(optionTabType.equals("Office365")){
							subTabType = o365SubTabTypes[k];
						}
						JSONArray fieldIdsArr = new JSONArray();
						
						// Field ids from every field group of the subtab are flattened into one
						// array.
						for(int l=0;l<fcSubTab.fcFieldGroupList.size();l++){
							FcFieldGroups fcFieldGroups = (FcFieldGroups)fcSubTab.fcFieldGroupList.get(l);
							for(int m=0;m<fcFieldGroups.fcFieldsList.size();m++){
								FcFields fcFields = (FcFields)fcFieldGroups.fcFieldsList.get(m);
								fieldIdsArr.put(fcFields.fieldId);
							}
						}
						// An exchange group with three subtabs yields "exchange":
						// [{"noMail":[ids]},{"mailbox":[ids]},{"mailEnabled":[ids]}], one
						// single-key object per subtab.
						subTabObj.put(subTabType, fieldIdsArr);
						subTabsArr.put(subTabObj);
					}
					// put replaces any earlier entry, so if two option groups share a type, only
					// the last one's subtabs are kept.
					subTabRestrictedFieldsObj.put(optionTabType,subTabsArr);
	    		}
	    	}
		}catch(Exception e){
			e.printStackTrace();
		}
	    	
    }    
   
    // Remove the subTab restricted fields which are not available for the selected subTabDetails 
    @Override
    public ArrayList<FcLayoutField> removeUnSelectedSubTabFields(FcFormDataContainer fcFormDataContainer, JSONObject selectedSubTabDetails){
    	
		//fcFormDataContainer contains all the fields in the form.
		//selectedSubTabDetails contains the details about the options which are selected/deselected in the form.
		
		
		ArrayList<FcLayoutField> list = new ArrayList<FcLayoutField>();
    	
    	// Removes fields from the passed container itself and returns the removed fields. If an
    	// exception occurs, the fields removed before it are still gone and are the ones returned.
    	try{
    		
    		Iterator it = subTabRestrictedFieldsObj.keys();
	    	while(it.hasNext()){
	    		String optionTabType = (String)it.next();
	    		JSONArray subTabsArr = subTabRestrictedFieldsObj.getJSONArray(optionTabType);
				for(int i=0;i<subTabsArr.length();i++){
					JSONObject subTabObj = subTabsArr.getJSONObject(i);
					Iterator fieldsIte = subTabObj.keys();
					while(fieldsIte.hasNext()){
						String subTabType = (String)fieldsIte.next();
						// Fields are dropped only when the selection holds the subtab's key set to
						// false; a missing key keeps them. With {"mailbox":false,"noMail":true},
						// only the mailbox fields are removed.
						if(selectedSubTabDetails.has(subTabType) && !selectedSubTabDetails.getBoolean(subTabType)){
						
							JSONArray fieldsArr = subTabObj.getJSONArray(subTabType);
							for(int j=0;j<fieldsArr.length();j++){
								Long fieldId = (Long)fieldsArr.getLong(j);
								// Ids not present in the form are skipped, so the list holds only
								// fields actually removed.
								if(fcFormDataContainer.containsKey(fieldId)){
									FcLayoutField field = fcFormDataContainer.remove(fieldId);
									list.add(field);
								}
							}
						}
					}
				}
	    	}
	    	
    	}catch(Exception e){
			e.printStackTrace();
		}
		return list;
    }    
    

    /**
     * With appendDefaultValues, the result starts from the category's default selection, so
     * subtabs absent from this layout keep their default value. Each option subtab found in the
     * layout then overrides its key with its own default-selected flag. On an exception the map
     * built so far is returned.
     */
    @Override
    public JSONObject getSelectedSubTabDetails(FcLayout fcLayout, boolean appendDefaultValues){
    	
    	Locale locale = I18NUtil.getServerLocale();
    	
		JSONObject selectedSubTabDetails=null;
		if(appendDefaultValues){
			selectedSubTabDetails = FcDefaultLayout.getInstance().getDefaultSubTabSelection(fcLayout.getTemplateCategoryId(), locale);
		}else{
			selectedSubTabDetails = new JSONObject();
		}
		
		try{
			ArrayList<FcLayoutTab> fcLayoutTabList = fcLayout.getFcLayoutTabList();
			int tabCount = fcLayoutTabList.size();
			
			for(int ind1=0; ind1<tabCount; ind1++){
				ArrayList<FcLayoutSubTabGroup> fcLayoutSubTabGroupList = fcLayoutTabList.get(ind1).getFcLayoutSubTabGroupList();
				int subTabGroupCount = fcLayoutSubTabGroupList.size();
				for(int ind2=0;ind2<subTabGroupCount; ind2++){
					FcLayoutSubTabGroup fcLayoutSubTabGroup = fcLayoutSubTabGroupList.get(ind2);
					if(!fcLayoutSubTabGroup.getIsOptionTab()){
						continue;
					}
					
					ArrayList<FcLayoutSubTab> fcLayoutSubTabList = fcLayoutSubTabGroup.getFcLayoutSubTabList();
					int subTabCount = fcLayoutSubTabList.size();
					for(int ind3=0;ind3<subTabCount; ind3++){
						FcLayoutSubTab fcLayoutSubTab = fcLayoutSubTabList.get(ind3);
						String subTabType = fcLayoutSubTab.getSubTabType();
						if(selectedSubTabDetails.has(subTabType)){
							selectedSubTabDetails.remove(subTabType);
						}
						selectedSubTabDetails.put(fcLayoutSubTab.getSubTabType(),fcLayoutSubTab.getIsDefaultSelectedSubTab());
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return selectedSubTabDetails;
	}
     
    
    /**
     * Both flags are cast to Boolean, so a non-Boolean value throws. That is caught below and
     * returns the object as filled so far, possibly empty.
     */
    @Override
    public JSONObject getSelectedSubTabDetails(FcFormDataContainer fcFormDataContainer, Properties prop){
    	//determine which exchange, LCS and Office 365 subTabs apply to the object.
		JSONObject selectedSubTabDetails = new JSONObject();
    	
    	try{
		    	
	    		boolean isMailEnabled = false;
				boolean isMailBoxEnabled = false;
				boolean isLcsEnabled = false;
				boolean isLyncEnabled = false;
				boolean isO365Enabled = false;
			
				// Goes through this class's getLdapVsValues, so the domain and user-name aliases
				// are included too.
				Properties ldapVsValueProps = getLdapVsValues(fcFormDataContainer,prop); 
				boolean isMailboxEnabledInAD = false;
				boolean isMailEnabledInAD = false;
				if(prop!=null){
					isMailboxEnabledInAD = (prop.get("isMailboxEnabledInAD") != null)? (Boolean)prop.get("isMailboxEnabledInAD") : false;
					isMailEnabledInAD = (prop.get("isMailEnabledInAD") != null)? (Boolean)prop.get("isMailEnabledInAD") : false;
				}
				
				// Mailbox takes precedence over mail-enabled, so at most one of them is true. A
				// homeMDB of "0" or "" does not count; such a user is mail-enabled only if
				// msExchAdminGroup is non-empty or the isMailEnabledInAD flag is set.
				if((ldapVsValueProps.get("homeMDB") != null && !ldapVsValueProps.get("homeMDB").equals("") && !ldapVsValueProps.get("homeMDB").equals("0")) || isMailboxEnabledInAD){
					isMailBoxEnabled = true;
				}else if((ldapVsValueProps.get("msExchAdminGroup") != null && !ldapVsValueProps.get("msExchAdminGroup").equals("")) || isMailEnabledInAD){
					isMailEnabled = true;
				}
				
				if(prop != null ){
					if(prop.get("objectGuid") != null && !prop.get("objectGuid").equals("")){
						String objectGuid = (String)prop.get("objectGuid");
						String domainName = (String)prop.get("domainName");
						// The Office 365 object id is looked up from domainName and objectGuid
						// under the admin login; any non-empty id marks the user as Office 365.
						String objectID = O365CommandExecutor.getObjectId(domainName,objectGuid,CommonUtil.ADMIN_LOGIN_ID);
						if(objectID != null && !objectID.equals("")){
							isO365Enabled = true;
						}
					}
				}
				// If the lookup did not succeed, an o365ObjectID already present in the properties
				// is enough.
				if(!isO365Enabled){
					if(prop != null && prop.get("o365ObjectID") != null && !prop.get("o365ObjectID").equals("")){
						isO365Enabled = true;
					}
				}
				
				// An LCS home server takes precedence over a Lync registrar pool, so lcs and lync
				// are never both true.
				if(ldapVsValueProps.get("msRTCSIP-PrimaryHomeServer") != null && !ldapVsValueProps.get("msRTCSIP-PrimaryHomeServer").equals("")){
					isLcsEnabled = true;
				}else if(ldapVsValueProps.get("lyncRegistrarPoolName") != null && !ldapVsValueProps.get("lyncRegistrarPoolName").equals("")){
					isLyncEnabled = true;
				}
				// noMail is true exactly when neither mail flag is set. For example, homeMDB "0"
				// with no admin group gives noMail true, mailbox false, mailEnabled false.
				if(!isMailBoxEnabled && !isMailEnabled){
					selectedSubTabDetails.put("noMail",true);
				}else{
					selectedSubTabDetails.put("noMail",false);
				}
				selectedSubTabDetails.put("mailbox",isMailBoxEnabled);
				selectedSubTabDetails.put("mailEnabled",isMailEnabled);
				
				if(!isLcsEnabled && !isLyncEnabled){
					selectedSubTabDetails.put("noLcs",true);
				}else{
					selectedSubTabDetails.put("noLcs",false);
				}
				selectedSubTabDetails.put("lcs",isLcsEnabled);
				selectedSubTabDetails.put("lync",isLyncEnabled);
				
				if(!isO365Enabled){
					selectedSubTabDetails.put("noO365",true);
				}else{
					selectedSubTabDetails.put("noO365",false);
				}
				selectedSubTabDetails.put("Office365",isO365Enabled);
				
		}catch(Exception e){
			e.printStackTrace();
		}
	
		return selectedSubTabDetails;
		
	}
	
	
	/**
	 * Returns true if the id appears in any subtab's list under any option type; ids are compared
	 * by value. A null id throws inside compareTo, is caught, and gives false.
	 */
	@Override
	public boolean isSubTabRestrictedField(Long fieldId){
		try{
			Iterator it = subTabRestrictedFieldsObj.keys();
			while(it.hasNext()){
				String optionTabType = (String)it.next();
				JSONArray subTabsArr = subTabRestrictedFieldsObj.getJSONArray(optionTabType);
				for(int i=0;i<subTabsArr.length();i++){
					JSONObject subTabObj = subTabsArr.getJSONObject(i);
					Iterator fieldsIte = subTabObj.keys();
					while(fieldsIte.hasNext()){
						String subTabType = (String)fieldsIte.next();
						JSONArray fieldsArr = subTabObj.getJSONArray(subTabType);
						for(int j=0;j<fieldsArr.length();j++){
							Long id = (Long)fieldsArr.getLong(j);
							if(id.compareTo(fieldId)==0){
								return true;
							}
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns the selection flag of the first subtab whose list holds the id. Ids in no list, and
	 * subtab keys missing from the selection (getBoolean throws), both give false.
	 */
	@Override
	public boolean isAvailableUnderSelectedSubTab(Long fieldId, JSONObject selectedSubTabDetails){
		
		try{
			Iterator it = subTabRestrictedFieldsObj.keys();
			while(it.hasNext()){
				String optionTabType = (String)it.next();
				JSONArray subTabsArr = subTabRestrictedFieldsObj.getJSONArray(optionTabType);
				for(int i=0;i<subTabsArr.length();i++){
					JSONObject subTabObj = subTabsArr.getJSONObject(i);
					Iterator fieldsIte = subTabObj.keys();
					while(fieldsIte.hasNext()){
						String subTabType = (String)fieldsIte.next();
						JSONArray fieldsArr = subTabObj.getJSONArray(subTabType);
						for(int j=0;j<fieldsArr.length();j++){
							Long id = (Long)fieldsArr.getLong(j);
							if(id.compareTo(fieldId)==0){
								boolean isSelected = selectedSubTabDetails.getBoolean(subTabType);
								return isSelected;
							}
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Adds aliases on top of the parent's values. domainDNSName comes from the task properties,
	 * falling back to domainName. sAMAccountName is copied to userName, username and LogonName,
	 * and msExchHomeServerName to mailBoxServerName.
	 */
	@Override
	public Properties getLdapVsValues(FcFormDataContainer fromClientData, Properties prop){
		Properties ldapVsValue=super.getLdapVsValues(fromClientData,prop);
		try{
			if(prop!=null){
				if(prop.get("domainDNSName") != null){
					ldapVsValue.setProperty("domainDNSName",prop.getProperty("domainDNSName"));
				}else if(prop.get("domainName") != null){
					ldapVsValue.setProperty("domainDNSName",prop.getProperty("domainName"));
				}
			}
			if(ldapVsValue.get("sAMAccountName")!=null){
				ldapVsValue.setProperty("userName",ldapVsValue.getProperty("sAMAccountName"));
				ldapVsValue.setProperty("username", ldapVsValue.getProperty("sAMAccountName"));
				ldapVsValue.setProperty("LogonName", ldapVsValue.getProperty("sAMAccountName"));
			}
			if(ldapVsValue.get("msExchHomeServerName")!=null){
				ldapVsValue.setProperty("mailBoxServerName",ldapVsValue.getProperty("msExchHomeServerName"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return ldapVsValue;		
	}
	

	
}
