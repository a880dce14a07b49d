/*
 * Reports computers returned by ADHandler's unmanaged-computer search, one search per container,
 * through the base computer listener.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class UnManagedComputersListener extends BaseComputerListener {
					
		
		protected void checkAttributeList(ArrayList attributeList){
			// No additional attributes are required.
		}
	
		/**
		 * Passes every argument straight to the unmanaged-computer search; results go to the
		 * supplied listener.
		 */
		public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener)throws Exception {
			ADHandler.getUnManagedComputers(domainName, loginId, distinguishedName, attributeList, listener);
		}
}
