package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.logging.Level;

/** 
 * 
 * The Class UnusedGPOListener will perform the neccessary actions to create and save the
 * values of UnusedGPO list.
 * 
 */
public class UnusedGPOListener extends GPOListener
{
	

	 /**
 	 * Gets the description.
 	 *
 	 * @param args the args
 	 */
 	public void getDescription(Object[] args)
    {
        desc = MessageFormat.format(rb.getString("admp.reports.gpo_reports.unused.reportdesc_unused_gpos_of_the_domains"), args);
    }

	
    /**
     * Check attribute list.
     *
     * @param attributeList the attribute list
     */
    protected void checkAttributeList(ArrayList attributeList)
    {
    	// objectGUID is needed instead of objectSID
		 attributeList.remove("objectSID");
		 attributeList.add("objectGUID");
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
        // The list is logged after checkAttributeList has changed it, so the log shows the
        // attributes actually requested.
        reportLogger.log(Level.INFO,"GPOSS : attributeList :"+attributeList); 
    	ADHandlerGPO.getUnusedGPOs(domainName,loginId, attributeList, listener);
    }

}
