/*
 * Provides one lazily built handler for the shared mailbox modification template category and
 * adjusts the parent's LDAP attribute map. getInstance assigns the category id before it calls
 * initDataObjForFieldsToAttributes, and getLdapVsValues adds a domain DNS name and a mailbox
 * server name to the parent's result.
 */
package com.adventnet.sym.adsm.common.server.layout;

import java.util.Properties;

public class FcSharedMailboxModificationMgmtHandler extends FcADMgmtHandler {

	private void FcSharedMailboxModificationMgmtHandler() {

	}

	private static FcSharedMailboxModificationMgmtHandler fcSharedMailboxModificationMgmtHandler = null;

	public static FcSharedMailboxModificationMgmtHandler getInstance() {
		synchronized (FcSharedMailboxModificationMgmtHandler.class) {
			if (fcSharedMailboxModificationMgmtHandler == null) {
				fcSharedMailboxModificationMgmtHandler = new FcSharedMailboxModificationMgmtHandler();
				fcSharedMailboxModificationMgmtHandler.templateCategoryId = FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId;
				fcSharedMailboxModificationMgmtHandler.initDataObjForFieldsToAttributes();
			}
		}
		return fcSharedMailboxModificationMgmtHandler;
	}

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
			// Copies msExchHomeServerName under the key mailBoxServerName and keeps the original
			// entry as well.
			if (ldapVsValue.get("msExchHomeServerName") != null) {
				ldapVsValue.setProperty("mailBoxServerName", ldapVsValue.getProperty("msExchHomeServerName"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ldapVsValue;
	}
}
