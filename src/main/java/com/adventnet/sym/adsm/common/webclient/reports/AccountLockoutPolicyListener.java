/*
 * Reports a domain's account lockout policy: one ADHandler call yields a single Properties row,
 * which is handed to the native listener.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;
import java.util.Properties;

public class AccountLockoutPolicyListener extends SingleContainerListener
{

	@Override
	public Long getCategoryId()
	{
		Long categoryId = new Long(-1);
		return categoryId;
	}


	/**
	 * No attributes are forced into the requested list.
	 */
	@Override
	protected void checkAttributeList(ArrayList attributeList)
	{
	}

	@Override
	protected void doAction(String domainName,Long loginId,
			String distinguishedName,ArrayList attributeList,
			NativeListener listener)
	throws Exception
	{
		// distinguishedName and attributeList are ignored; only the domain and login are passed
		// on.
		Properties properties=ADHandler.getAccountLockOutPolicyReport(domainName,loginId);
		listener.addRow(properties);

	}
}
