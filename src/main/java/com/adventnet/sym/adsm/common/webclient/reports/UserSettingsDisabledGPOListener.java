package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.logging.Level;

/** 
 * 
 * The Class UserSettingsDisabledGPOListener will perform the neccessary actions to create and save the
 * values of User Settings Disabled GPO list.
 * 
 */
public class UserSettingsDisabledGPOListener extends GPOListener
{
	

	 /**
 	 * Gets the description.
 	 *
 	 * @param args the args
 	 */
 	public void getDescription(Object[] args)
    {
        desc = MessageFormat.format(rb.getString("admp.reports.gpo_reports.user_setgs_disabled.reportdesc_user_setgs_disabled_gpos_of_the_domains"), args);
    }
   
    /**
     * Do action.
     *
     * @param domainName the domain name
     * @param distinguishedName the distinguished name
     * @param attributeList the attribute list
     * @param listener the listener
     * @throws Exception the exception
     */
    protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception
    {   
        reportLogger.log(Level.INFO,"User Settings Disabled GPOs Report attributeList :"+attributeList);
        
        // This matches GPOs whose flags value is 1 or 3.
        String searchQuery = "(&(objectcategory=GroupPolicyContainer)(objectClass=groupPolicyContainer)(|(flags=3)(flags=1)))";
        // nTSecurityDescriptor is appended on every call, so a list reused across domains collects
        // it repeatedly.
        attributeList.add("nTSecurityDescriptor");
        
        ADHandlerGPO.getGPOsWithListener(domainName, loginId, searchQuery, attributeList, listener);
        
    }

}
