/*
 * Fetches BitLocker objects under a container through ADHandler.getBitlockerObjects, after
 * removing objectSID from the requested attributes.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class BitlockerKeysListener extends AbstractListener{

	@Override
	protected void checkAttributeList(ArrayList attributeList) {
		if(attributeList.contains("objectSID")){
			// ArrayList.remove drops only the first occurrence if objectSID was listed twice.
			attributeList.remove("objectSID");
		}
	}
    
	public Long getCategoryId(){
    	// Every call returns a new Long holding -1 as the category id.
    	Long categoryId = new Long(-1);
    	return categoryId;
    } 
	
	public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception{
    	ADHandler.getBitlockerObjects(domainName, loginId, distinguishedName, attributeList, listener);
    }	
}
