/*
 * OU report listener: it accepts any attribute list, fetches OUs through ADHandler.getAllOUs and,
 * for the admin login, requests an OU base-table refresh for each domain whose ouSelectedDomains
 * flag is false.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Enumeration;

public class AllOUsListener extends AbstractListener {

    /**
     * Returns a fixed category id and creates a new Long on each call.
     */
    @Override
    public Long getCategoryId() {
        Long categoryId = new Long(1068);
        return categoryId;
    }

	@Override
	protected void checkAttributeList(ArrayList attributeList) {

	}

	@Override
	protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
		ADHandler.getAllOUs(domainName, loginId, distinguishedName, attributeList, listener);
	}
	
	@Override
    public void updateADObjectsCount() {
	   Enumeration e = ouSelectedDomains.keys();
	   while(e.hasMoreElements()){
		   String key = (String)e.nextElement();
		   boolean flag = (boolean)ouSelectedDomains.get(key);
		   // Non-admin logins and domains flagged true are skipped, so only the admin login can
		   // trigger the refresh.
		   if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID) && (!flag)){
	           DomainHandler.checkForBaseTableRefresh(key, loginId, new String[]{"OU"}, false);
		   }     
	   }
    }

}
