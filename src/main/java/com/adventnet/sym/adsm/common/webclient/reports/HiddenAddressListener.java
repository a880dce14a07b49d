/*
 * Report listener whose search step passes the domain, login, container DN, attributes and result
 * listener to ADHandler.getUsersHideFromExchAddresslist, without adding any required attributes to
 * the caller's list.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class HiddenAddressListener extends BaseExchangeListener
{

	@Override
	protected void checkAttributeList(ArrayList attributeList)
	{
	}

	@Override
	protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception
	{
		ADHandler.getUsersHideFromExchAddresslist(domainName, loginId, distinguishedName, attributeList, listener);

	}
}
