/*
 * Group report listener: it accepts any attribute list, turns sync on, fetches groups through
 * ADHandler.getAllGroups, and for the admin login asks for a base-table refresh of group data in
 * each domain whose ouSelectedDomains flag is false.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Enumeration;

public class AllGroupsListener extends AbstractGroupListener {

	/**
	 * Applies no check, so any attribute list is accepted.
	 */
	@Override
	protected void checkAttributeList(ArrayList attributeList) {
	}
	
	@Override
	public void setSyncEnabled() {
		setSyncEnabled(true);
	}
	
	@Override
	public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, boolean allMembers, NativeListener listener) throws Exception {
		ADHandler.getAllGroups(domainName, loginId, distinguishedName, attributeList, allMembers, listener);
	}
	
	@Override
    public void updateADObjectsCount() {
       Enumeration e = ouSelectedDomains.keys();
       while(e.hasMoreElements()){
           String key = (String)e.nextElement();
           boolean flag = (boolean)ouSelectedDomains.get(key);
           // The refresh applies only to the admin login and only for domains flagged false; other
           // logins never trigger it.
           if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID) && (!flag)){
        	   DomainHandler.checkForBaseTableRefresh(key, loginId, new String[]{"Group"}, false);
           }     
       }
    }
	
	/**
	 * Returns the inherited completion flag directly.
	 */
	@Override
    public boolean isCompleted() {
    	return isCompleted;
    }
}
