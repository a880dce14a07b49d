/*
 * Lists users per container through ADHandler.getUsers and leaves the attribute list unchanged.
 * updateADObjectsCount goes through ouSelectedDomains and, for the admin login only, asks for a
 * User base-table refresh of each domain whose flag is false.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Enumeration;

public class ShowAllUsersListener extends AbstractListener
{

    @Override
    protected void checkAttributeList(ArrayList attribList) 
    {
    }

    @Override
    protected void doAction(String domain_name, Long custId, String containerName, ArrayList attribList, NativeListener listener) throws Exception {
       ADHandler.getUsers(domain_name,custId,containerName,attribList,listener); 
    }

    @Override
    public void updateADObjectsCount(){
        
        Enumeration e=ouSelectedDomains.keys();
        while(e.hasMoreElements()){
            String disName=(String)e.nextElement();
            boolean isUpdated=(Boolean)ouSelectedDomains.get(disName);
            // Domains already flagged true are skipped, as are all domains for non-admin logins.
            if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID) && !isUpdated) {
                DomainHandler.checkForBaseTableRefresh(disName, loginId, new String[]{"User"},false);
            }
        }
    }
}
