/*
 * For component id 43, resets a mailbox-server layout component so that no server is chosen, then
 * loads its server and DAG option lists from the data-provider table; any other component id is
 * ignored.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcMailBoxServer;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class FcMailBoxServerDataProvider implements IDataProvider,FcLayoutRhsConstants {

	@Override
	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) {
		// A server DN of "0" and an empty server name together mark that no server is selected
		// yet.
		if(componentId==43){
			((FcMailBoxServer)iComponent).setServerDN("0");
			((FcMailBoxServer)iComponent).setServerName("");
			// Both lists are passed on as they are held in dpValues, so a missing "mailboxServers"
			// or "dagList" key leaves the component with a null list.
			ArrayList<FcOption> fcMailBoxServersList=(ArrayList)dpValues.get("mailboxServers");
			((FcMailBoxServer)iComponent).setFcMailBoxServersList(fcMailBoxServersList);
			ArrayList<FcOption> dagList = (ArrayList)dpValues.get("dagList");
			((FcMailBoxServer)iComponent).setFcDagList(dagList);
		}
	}

}
