/*
 * Resets the archive-mailbox component to its defaults and then sets its remote-domain list from
 * the data-provider values.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcArchiveMailbox;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class FcArchiveMailboxDP implements IDataProvider, FcLayoutRhsConstants
{

	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId)
	{
		// Runs first, so the defaults are in place before the domain list is set.
		clearValue(iComponent, componentId);
		// Unlike clearValue, this step does not check the component id and always casts to
		// FcArchiveMailbox.
		ArrayList<FcOption> remoteDomainList = (ArrayList)dpValues.get("remoteDomains");
		((FcArchiveMailbox)iComponent).setFcRemoteDomainList(remoteDomainList);
	}

	public void clearValue(IComponent iComponent, int componentId)
	{
		// Only component 75 is reset. The archive is disabled and not local, the store fields are
		// blank and the domain DN is "0".
		if(componentId == 75)
		{
			((FcArchiveMailbox)iComponent).setIsEnable(false);
			((FcArchiveMailbox)iComponent).setIsLocal(false);
			
			((FcArchiveMailbox)iComponent).setMailboxStore("");
			((FcArchiveMailbox)iComponent).setMStoreDN("");
			((FcArchiveMailbox)iComponent).setADomainDN("0");
		}		
	}
	
}
