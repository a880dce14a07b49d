/*
 * Specializes FcADMgmtHandler for linked mailbox creation as a lazily built singleton. Its sub tab
 * field filter always returns an empty list, and it adds domain and mailbox server values to the
 * inherited LDAP value map.
 */
package com.adventnet.sym.adsm.common.server.layout;

import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONObject;

public class FcLinkedMailboxMgmtHandler extends FcADMgmtHandler{

	private static FcLinkedMailboxMgmtHandler FcLinkedMailboxMgmtHandler	= null;

	private void FcLinkedMailboxMgmtHandler() 
	{

	}


	public static FcLinkedMailboxMgmtHandler getInstance() {
		// Creation, the category assignment and initDataObjForFieldsToAttributes all run under the
		// class lock, so the first caller finishes setup before any other caller receives the
		// instance.
		synchronized(FcLinkedMailboxMgmtHandler.class) {
			if(FcLinkedMailboxMgmtHandler == null){
				FcLinkedMailboxMgmtHandler = new FcLinkedMailboxMgmtHandler();
				FcLinkedMailboxMgmtHandler.templateCategoryId   = FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId;
				FcLinkedMailboxMgmtHandler.initDataObjForFieldsToAttributes();
			}
		}
		return FcLinkedMailboxMgmtHandler;
	}
	
	@Override
	public ArrayList<FcLayoutField> removeUnSelectedSubTabFields(FcFormDataContainer fcFormDataContainer, JSONObject selectedSubTabDetails) {
		ArrayList<FcLayoutField> list = new ArrayList<FcLayoutField>();
		
		return list;
	}
		
	@Override
	public Properties getLdapVsValues(FcFormDataContainer fromClientData, Properties prop){
		Properties ldapVsValue =  super.getLdapVsValues(fromClientData, prop); 
		try{
			
			// domainDNSName takes precedence over domainName when both are present; with neither,
			// the inherited value is left as it is.
			if((prop!= null)   && (prop.get("domainDNSName")!= null)){
				ldapVsValue.setProperty("domainDNSName",prop.getProperty("domainDNSName"));
			}else if((prop!= null)   && (prop.get("domainName")!= null)){
				ldapVsValue.setProperty("domainDNSName",prop.getProperty("domainName"));

			}

			// Copies the home server value under mailBoxServerName as well, leaving the original
			// key in place. Any exception is printed, and the map is returned as built so far.
			if((ldapVsValue.get("msExchHomeServerName")!= null)){
				ldapVsValue. setProperty("mailBoxServerName", ldapVsValue.getProperty("msExchHomeServerName"));
			}
		
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return ldapVsValue;
	}
}
