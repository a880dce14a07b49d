/*
 * For component id 136, sets an RFSelectServer component's server name and ID to empty strings, so
 * it starts with neither filled in. Other ids do nothing.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.component.RFSelectServer;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.Hashtable;

public class RFSelectServerDataProvider implements IDataProvider {

	@Override
	public void setDefaultValue(Hashtable dpValues, IComponent iComponent,	int componentId, String domainName,
			AdventNetResourceBundle rb, Long loginId) {
		
		if(componentId == 136){
			RFSelectServer rfSelectServer = (RFSelectServer)iComponent;
			rfSelectServer.setServerName("");
			rfSelectServer.setServerID("");
		}
	}

}
