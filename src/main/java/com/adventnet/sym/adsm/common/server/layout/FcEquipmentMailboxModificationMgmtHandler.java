package com.adventnet.sym.adsm.common.server.layout;

import java.util.Properties;

/**
 * Equipment Mailbox Modification Management Handler.
 * 
 * 
 */
public class FcEquipmentMailboxModificationMgmtHandler extends FcADMgmtHandler {

	/**
	 * Single shared instance, only ever assigned inside the synchronized block in getInstance.
	 */
	private static FcEquipmentMailboxModificationMgmtHandler fcEquipmentMailboxModificationMgmtHandler;

	/**
	 * Method named like the class; it is not a constructor and does nothing.
	 */
	private void FcEquipmentMailboxModificationMgmtHandler() {
	}

	/**
	 * Returns the shared instance of this class, creating and initializing it on first use.
	 * 
	 * @return the shared handler instance
	 */
	public static FcEquipmentMailboxModificationMgmtHandler getInstance() {
		synchronized (FcEquipmentMailboxModificationMgmtHandler.class) {
			if (fcEquipmentMailboxModificationMgmtHandler == null) {
				fcEquipmentMailboxModificationMgmtHandler = new FcEquipmentMailboxModificationMgmtHandler();
				// The category id must be set before initDataObjForFieldsToAttributes runs, since
				// that load is keyed to this handler's template category.
				fcEquipmentMailboxModificationMgmtHandler.templateCategoryId = FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId;
				fcEquipmentMailboxModificationMgmtHandler.initDataObjForFieldsToAttributes();
			}
		}
		// Returns the same object on every call; callers share its state.
		return fcEquipmentMailboxModificationMgmtHandler;
	}

	@Override
	public Properties getLdapVsValues(FcFormDataContainer fromClientData, Properties prop) {
		// Starts from the base class mapping and only adds or overrides the keys below.
		Properties ldapVsValue = super.getLdapVsValues(fromClientData, prop); 
		try {
			if (prop != null) {
				// domainDNSName wins when both are present; domainName is copied under the
				// domainDNSName key only as a fallback.
				if (prop.get("domainDNSName") != null) {
					ldapVsValue.setProperty("domainDNSName", prop.getProperty("domainDNSName"));
				} else if (prop.get("domainName") != null) {
					ldapVsValue.setProperty("domainDNSName", prop.getProperty("domainName"));
				}
			}
			// Copies the home server value into mailBoxServerName and leaves the original key in
			// place.
			if (ldapVsValue.get("msExchHomeServerName") != null) {
				ldapVsValue.setProperty("mailBoxServerName", ldapVsValue.getProperty("msExchHomeServerName"));
			}
		} catch (Exception e) {
			// Any failure is printed and the partly filled result is still returned.
			e.printStackTrace();
		}
		return ldapVsValue;
	}
}
