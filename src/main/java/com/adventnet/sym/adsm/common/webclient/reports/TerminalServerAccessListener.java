/*
 * Listener for the terminal server access report. It makes sure sAMAccountName is requested,
 * fetches users with terminal server access through ADHandler, and reports that sync is not
 * supported.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class TerminalServerAccessListener extends AbstractListener
{
	/**
	 * Ensures AttributeList contains sAMAccountName
	 */
	@Override
	protected void checkAttributeList(ArrayList attributeList)
	{
		// The caller's list is changed in place. The check prevents a duplicate entry on repeated
		// calls.
		if(!attributeList.contains("sAMAccountName"))
		{
			attributeList.add("sAMAccountName");
		}
	}
	
	@Override
	protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception
	{
	    ADHandler.getUsersWithTerminalServerAccess(domainName, loginId, distinguishedName, attributeList, listener);
	}
	
	@Override
	protected boolean isSyncSupportedReport()
	{
		// Boolean.FALSE is unboxed to false.
		return Boolean.FALSE;
	}
}
