/*
 * Reports groups based on proxy addresses. It reuses GetProxyUsersListener but uses category 1016,
 * forces sync on and sends the search to ADHandler.getProxyAddressBasedGroups.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class GetProxyGroupsListener extends GetProxyUsersListener {
	
	@Override
	public Long getCategoryId()
	{
		Long categoryId = new Long(1016L);
		return categoryId;
	
	}

	/**
	 * The no-argument form always enables sync for this report.
	 */
	@Override
	public void setSyncEnabled()
	{
		setSyncEnabled(true);

	}

	/**
	 * Passes the trustee OU GUID through with the other arguments, so results can be scoped to it.
	 */
	public void doAction(String domainName, Long loginId, String objectGuids, String trusteeOUGUID, ArrayList attributeList, NativeListener listener) throws Exception {
		ADHandler.getProxyAddressBasedGroups(domainName, loginId, objectGuids, trusteeOUGUID, attributeList, listener);
	}

}
