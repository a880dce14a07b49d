/*
 * Reports groups returned by ADHandler's unmanaged-group search, with directory sync enabled for
 * this report.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class UnManagedGroupsListener extends AbstractGroupListener {
					
		protected void checkAttributeList(ArrayList attributeList){
			// No additional attributes are required.
		}
		
		/**
		 * Turns on sync through the inherited setter.
		 */
		public void setSyncEnabled()
		{
			setSyncEnabled(true);
		}
		
		public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener)throws Exception {
			ADHandler.getUnManagedGroups(domainName, loginId, distinguishedName, attributeList, listener);
		}
}
