/*
 * Reports mail-enabled contacts: doAction hands each container to
 * ADHandler.getMailEnabledContacts, checkAttributeList leaves the attribute list as given, and
 * getCategoryId returns a fixed category id.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class MailEnabledContactsListener extends AbstractListener{
	
	/**
	 * Builds a new Long of 1013 on each call, so callers should compare results with equals rather
	 * than ==.
	 */
	public Long getCategoryId() {
		Long categoryId = new Long(1013);
		return categoryId;
	}
	
	protected void checkAttributeList(ArrayList attributeList) 
	{
	}
	protected void doAction(String domainName,Long loginId,String distinguishedName,ArrayList attributeList,NativeListener listener)throws Exception
	{
		ADHandler.getMailEnabledContacts(domainName, loginId, distinguishedName, attributeList, listener);
	}
	
}
