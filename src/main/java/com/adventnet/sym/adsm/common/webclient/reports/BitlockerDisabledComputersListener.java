/*
 * Builds the list of computers without BitLocker from the entries that
 * ADHandler.getBitlockerDisabledComputers passes to addRow. An entry carrying bitlockerstatus only
 * records its GUID in a map kept for the listener's life. An entry without that status becomes a
 * row through the base class unless its GUID was already recorded.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class BitlockerDisabledComputersListener extends BaseComputerListener{
	/**
	 * Used as a set of GUIDs: every value is an empty string, and only the presence of a key is
	 * checked.
	 */
	private HashMap<String,String> bitlockerEnabledCompGuids = new HashMap<String,String>();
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
    		if(guid == null) {
    			reportLogger.log(Level.INFO , "GUID is NULL for the Properties : "+prop);
    			return;
    		}
    		if(canProcessTheItem(prop)) {
    			if(prop.get("bitlockerstatus")!=null){
    				bitlockerEnabledCompGuids.put(guid,"");
    			}else if(bitlockerEnabledCompGuids.get(guid) == null){
    				super.addRow(prop);
                }
    		}
		} catch(Exception e) {
		   // Failures are printed and swallowed, so the search goes on with the next entry.
		   e.printStackTrace();
		}
    }

    public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception{
    	ADHandler.getBitlockerDisabledComputers(domainName, loginId, distinguishedName, attributeList, listener);
    }
    
    public boolean isExcludeChildOU()
    {
    	return false;
    }
}
