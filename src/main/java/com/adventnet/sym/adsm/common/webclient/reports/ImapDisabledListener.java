/*
 * Report listener whose search step passes the domain, login, container DN, attributes and result
 * listener to ADHandler.getIMAP4DisabledUsers, leaving the caller's attribute list unchanged
 * because no required attributes are added.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class ImapDisabledListener extends BaseExchangeListener
{

	public ImapDisabledListener()
	{
		super();

	}

	@Override
	protected void checkAttributeList(ArrayList attributeList)
	{

	}

	@Override
	protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception
	{
		ADHandler.getIMAP4DisabledUsers(domainName, loginId, distinguishedName, attributeList, listener);

	}
}
