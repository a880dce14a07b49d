/*
 * For component id 70, sets the sync type selection from
 * O365MgmtHandlerUtil.isLinkedWithDirSyncEnabledAccount for domainName; other ids change nothing.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcWAADObjectSyncType;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.Hashtable;

public class FcWAADObjectSyncTypeDP implements IDataProvider, FcLayoutRhsConstants {

	public FcWAADObjectSyncTypeDP() { }

	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) {
		if (componentId == 70) {
			FcWAADObjectSyncType componentObj = (FcWAADObjectSyncType) iComponent;

			boolean isDirSyncEnabled = O365MgmtHandlerUtil.isLinkedWithDirSyncEnabledAccount(domainName);

			// The check maps to 1 when it returns true and to 2 otherwise, so a domain for which
			// it returns false gets selection type 2.
			componentObj.setSelectionType(isDirSyncEnabled == true ? 1 : 2);
		}
	}
	
}
