/*
 * Lists users without message-acceptance restrictions. The whole directory lookup is left to
 * ADHandler, and the requested attributes are not altered.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class AcceptEveryMessageListener extends BaseExchangeListener
{

	@Override
	protected void checkAttributeList(ArrayList attributeList){}

	@Override
	protected void doAction(String domainName,Long loginId,String distinguishedName,
			ArrayList attributeList,NativeListener listener)
	throws Exception
	{
		// Rows reach the report through the passed listener, not through a return value.
		ADHandler.getUsersWithoutMessageRestrictions(domainName,loginId,distinguishedName,
				attributeList,listener);
	}

}
