/*
 * Lists distribution groups: groupType is added to the requested attributes when missing, sync is
 * switched on for this report, and ADHandler runs the search, with allMembers passed through to
 * decide membership handling.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class DistributionGroupsListener extends AbstractGroupListener {

	@Override
	protected void checkAttributeList(ArrayList attributeList) {
		System.out.println("LOGON ATTRIBUTE LIST "+attributeList);
		if(!attributeList.contains("groupType"))
			attributeList.add("groupType");
	}
	/**
	 * Always enables sync for this report by calling the boolean setter with true.
	 */
	@Override
	public void setSyncEnabled() {
		setSyncEnabled(true);
	}
	@Override
	public void doAction(String domainName, Long loginID,
			String distinguishedName, ArrayList attributeList,
			boolean allMembers, NativeListener listener) throws Exception {
		ADHandler.getDistributionGroups(domainName,loginID,distinguishedName,attributeList,allMembers, listener);
	}
}
