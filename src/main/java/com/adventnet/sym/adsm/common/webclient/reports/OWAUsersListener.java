/*
 * Exchange report listener that accepts any attribute list unchanged and passes domain, login id,
 * distinguished name and attributes to ADHandler.getOWADisabledUsers, which reports through the
 * NativeListener.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class OWAUsersListener extends BaseExchangeListener
{
	/**
	 * Left empty so no attribute list is altered or rejected.
	 */
	protected void checkAttributeList(ArrayList attributeList)
	{
	}

	protected void doAction(String domainName, Long loginId, String distinguishedName,ArrayList attributeList,NativeListener listener)throws Exception
   {
	   ADHandler.getOWADisabledUsers(domainName,loginId,distinguishedName,attributeList,listener);
   }
}
