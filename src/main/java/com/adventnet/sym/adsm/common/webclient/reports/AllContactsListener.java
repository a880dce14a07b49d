/*
 * Supplies the all-contacts report to the shared listener framework. doAction fetches contacts
 * under a DN through ADHandler and pushes them to the listener. updateADObjectsCount requests a
 * CONTACT base-table refresh check for each domain whose ouSelectedDomains flag is false, but only
 * when the admin login runs it.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Enumeration;

public class AllContactsListener extends AbstractListener {
	public Long getCategoryId()
	{
		Long categoryId = new Long(1013);	
		return categoryId;
	}
	protected void checkAttributeList(ArrayList attributeList) 
	{
	}

	protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception
	{
		 ADHandler.getAllContacts(domainName,loginId,distinguishedName,attributeList,listener);
	}
	/**
	 * Example: the admin login with {a: false, b: true} checks only domain a; any other login
	 * checks none.
	 */
	public void updateADObjectsCount() {
		Enumeration e = ouSelectedDomains.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			boolean flag = ((Boolean)ouSelectedDomains.get(key)).booleanValue();
			if( loginId.equals(CommonUtil.ADMIN_LOGIN_ID) && !flag) {
				DomainHandler.checkForBaseTableRefresh(key, loginId, new String[]{"CONTACT"}, false);
			}
		}
	}

}
