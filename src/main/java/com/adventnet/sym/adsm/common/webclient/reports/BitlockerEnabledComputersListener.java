/*
 * Lists computers with BitLocker enabled. doAction asks ADHandler.getBitlockerEnabledComputers for
 * them, and addRow passes each entry to the base class only when it has a GUID and
 * canProcessTheItem accepts it. distinguishedName is always added to the requested attributes, and
 * child OUs are not excluded.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class BitlockerEnabledComputersListener extends BaseComputerListener{
    
	@Override
    protected void checkAttributeList(ArrayList attributeList) {
		attributeList.add("distinguishedName");
    }
    
	@Override
	protected void checkContainerAndExcludeHash(ArrayList containerList, Hashtable excludeContainerHash) {
		prepareContainerAndExcludeHashDetails(containerList,excludeContainerHash);
	}
    
	@Override
    public void addRow(Properties prop) {
		try {
    		String guid = getGuid(prop);
    		// An entry without a GUID is logged at INFO and dropped instead of reaching the base
    		// class.
    		if(guid == null) {
    			reportLogger.log(Level.INFO , "GUID is NULL for the Properties : "+prop);
    			return;
    		}
    		if(canProcessTheItem(prop)) {
    			super.addRow(prop);    			
    		}
		} catch(Exception e) {
		   e.printStackTrace();
		}
    }

	@Override
	public String getCountDisplayMessage() {
		// The count shown is the message for objects without filtering.
		return noOfObjectsWithoutFilterMessage;
	}
	
    public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception{
    	ADHandler.getBitlockerEnabledComputers(domainName, loginId, distinguishedName, attributeList, listener);
    }
    
    public boolean isExcludeChildOU()
    {
    	return false;
    }
}
