/*
 * Exchange report listener that lists users not in a distribution list, querying ADHandler per
 * domain, login and container DN.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class NonDistributionListUsersListener extends BaseExchangeListener
{
	/**
	 * Accepts any attribute list without change.
	 */
	protected void checkAttributeList(ArrayList attributeList)
	{

	}

	protected void doAction(String domainName, Long loginId,String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception
	{
	   ADHandler.getNonDistributionList(domainName, loginId,distinguishedName, attributeList, listener);
        }

}
