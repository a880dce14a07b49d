/*
 * Provides a shared handler for the equipment-mailbox creation template category, built once under
 * a class lock. getInstance sets the category id on the handler and then calls
 * initDataObjForFieldsToAttributes. The sub-tab methods report the mail and LCS tabs as unselected
 * and contribute no fields to remove. getLdapVsValues extends the inherited LDAP values with a
 * domain DNS name and a mailbox server name.
 */
package com.adventnet.sym.adsm.common.server.layout;

import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONObject;

public class FcEquipmentMailboxMgmtHandler extends FcADMgmtHandler 
{
	private static FcEquipmentMailboxMgmtHandler fcEquipmentMailboxMgmtHandler;
	
	private String resourceType = "Equipment";
	
	private void FcEquipmentMailboxMgmtHandler () {
	}
	
	public static FcEquipmentMailboxMgmtHandler getInstance () {
	
		synchronized (FcEquipmentMailboxMgmtHandler.class) {
	
			if (fcEquipmentMailboxMgmtHandler == null) {
		
				fcEquipmentMailboxMgmtHandler = new FcEquipmentMailboxMgmtHandler();
				// Both steps run inside the lock, so other callers of getInstance wait until they
				// finish. The category id is assigned before initDataObjForFieldsToAttributes is
				// called.
				fcEquipmentMailboxMgmtHandler.templateCategoryId = FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId;
				fcEquipmentMailboxMgmtHandler.initDataObjForFieldsToAttributes();

			}
		}
		return fcEquipmentMailboxMgmtHandler;
	}
	
	@Override
	public JSONObject getSelectedSubTabDetails(FcFormDataContainer fcFormDataContainer,Properties prop){
		// The flags are fixed and do not depend on the form data or properties: only the "none"
		// option is true on the mail and LCS tabs.
		JSONObject selectedSubTabDetails=new JSONObject();
		try{
			//Mail Tab
			selectedSubTabDetails.put("noMail", true);
			selectedSubTabDetails.put("mailbox", false);
			selectedSubTabDetails.put("mailEnabled", false);
			
			//Lcs Tab
			selectedSubTabDetails.put("noLcs", true);
			selectedSubTabDetails.put("lcs", false);
			selectedSubTabDetails.put("lync", false);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return selectedSubTabDetails;
	}
	
	@Override
	public ArrayList<FcLayoutField> removeUnSelectedSubTabFields(FcFormDataContainer fcFormDataContainer, JSONObject selectedSubTabDetails){
		ArrayList<FcLayoutField> list=new ArrayList<FcLayoutField>();
		// Always a new empty list, so no sub-tab fields are reported for removal.
		return list;
	}
	
	public String getResourceType(){
			return resourceType;
	}
	
	@Override
	public Properties getLdapVsValues(FcFormDataContainer fromClientData, Properties prop) {
		Properties ldapVsValue=super.getLdapVsValues(fromClientData,prop);
		try{
			if(prop != null) {
				// domainDNSName takes precedence; domainName is copied under the domainDNSName key
				// only when the former is absent.
				if(prop.get("domainDNSName")!=null){
					ldapVsValue.setProperty("domainDNSName", prop.getProperty("domainDNSName"));	
				}else if(prop.get("domainName")!=null){
					ldapVsValue.setProperty("domainDNSName", prop.getProperty("domainName"));
				}
			}
			// Copies the inherited msExchHomeServerName value under the mailBoxServerName key when
			// it is present.
			if( ldapVsValue.get("msExchHomeServerName")!=null){
				ldapVsValue.setProperty("mailBoxServerName",  ldapVsValue.getProperty("msExchHomeServerName"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return ldapVsValue;
	}
}
