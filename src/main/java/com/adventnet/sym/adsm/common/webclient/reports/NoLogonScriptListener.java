/*
 * Report listener that lists users without a logon script path, passing the domain, login and
 * container DN to ADHandler, with results going to the NativeListener.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class NoLogonScriptListener extends AbstractListener
{
	/**
	 * Accepts any attribute list without change.
	 */
	protected void checkAttributeList(ArrayList attributeList)
	{

	}

	protected void doAction(String domainName, Long loginId,String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception
	{
	   ADHandler.getUsersWithoutScriptPath(domainName, loginId,distinguishedName, attributeList, listener);
        }
}
