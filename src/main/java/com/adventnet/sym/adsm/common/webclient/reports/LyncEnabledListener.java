/*
 * Reports users through ADHandler.getLyncEnabledUsers with the flag true for each container, where
 * LyncDisabledListener passes false; no attributes are added to the requested list.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class LyncEnabledListener extends AbstractListener{
	
	protected void checkAttributeList(ArrayList attributeList) 
	{
	}
	protected void doAction(String domainName,Long loginId,String distinguishedName,ArrayList attributeList,NativeListener listener)throws Exception
	{
		ADHandler.getLyncEnabledUsers(domainName, loginId, distinguishedName, attributeList, listener, true);
	}
	
}
