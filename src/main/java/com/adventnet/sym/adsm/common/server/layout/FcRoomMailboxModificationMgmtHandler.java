/*
 * Supplies one lazily built handler for the room mailbox modification template category and
 * extends the parent's LDAP attribute map. getInstance sets the category id and then runs
 * initDataObjForFieldsToAttributes, and getLdapVsValues adds domain and mailbox server entries on
 * top of the parent's result.
 */
package com.adventnet.sym.adsm.common.server.layout;

import java.util.Properties;

public class FcRoomMailboxModificationMgmtHandler extends FcADMgmtHandler {
	
	private void FcRoomMailboxModificationMgmtHandler()
	{
	}
	
	private static FcRoomMailboxModificationMgmtHandler fcRoomMailboxModificationMgmtHandler = null; 
	/**
	 * The class lock is held on every call, so no caller gets the instance before its setup has
	 * finished.
	 */
	public static FcRoomMailboxModificationMgmtHandler getInstance(){
		synchronized(FcRoomMailboxModificationMgmtHandler.class){
			if(fcRoomMailboxModificationMgmtHandler == null){
				fcRoomMailboxModificationMgmtHandler =  new FcRoomMailboxModificationMgmtHandler();
				fcRoomMailboxModificationMgmtHandler.templateCategoryId = FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId;
				fcRoomMailboxModificationMgmtHandler.initDataObjForFieldsToAttributes();				
			}
		}
		return fcRoomMailboxModificationMgmtHandler;				
	}
	
	public Properties getLdapVsValues(FcFormDataContainer fromClientData,Properties prop)
	{
		Properties ldapVsValue = super.getLdapVsValues(fromClientData,prop);
		try
		{
			if(prop != null){
				// domainDNSName takes precedence over domainName; if prop holds only domainName=X,
				// the result gets domainDNSName=X.
				if(prop.get("domainDNSName") != null )
				{
					ldapVsValue.setProperty("domainDNSName",prop.getProperty("domainDNSName") );
				}
				else if(prop.get("domainName") != null)
				{
					ldapVsValue.setProperty("domainDNSName",prop.getProperty("domainName") );
				}
			}
			if(ldapVsValue.get("msExchHomeServerName") != null)
			{
				ldapVsValue.setProperty("mailBoxServerName",ldapVsValue.getProperty("msExchHomeServerName"));	
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ldapVsValue; 		
	}
}
