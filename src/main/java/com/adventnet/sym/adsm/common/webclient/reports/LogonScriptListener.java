/*
 * Reports users that have a logon script path: doAction asks ADHandler.getUsersWithScriptPath to
 * pass matches in each container to the listener, and checkAttributeList adds nothing.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class LogonScriptListener extends AbstractListener{
	
	protected void checkAttributeList(ArrayList attributeList) 
	{
	}
	protected void doAction(String domainName,Long loginId,String distinguishedName,ArrayList attributeList,NativeListener listener)throws Exception
	{
		ADHandler.getUsersWithScriptPath(domainName, loginId, distinguishedName, attributeList, listener);
	}
	
}
