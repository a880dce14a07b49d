/*
 * For component id 30, resets a mail-forwarding component to its defaults. Forwarding is off, no
 * forwarder is named, and mail is not delivered to both. Other ids leave the component unchanged.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcForwardMails;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.Hashtable;

public class FcForwardMailsDataProvider implements IDataProvider, FcLayoutRhsConstants
{


	@Override
	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) 
	{
		if(componentId == 30)
		{
			FcForwardMails fcForwardMails = (FcForwardMails)iComponent;
			
			// With forwarding off, the forwarder name and DN are both blanked, so no earlier
			// forwarder stays attached to the default state.
			fcForwardMails.setNeverForward(true);
			fcForwardMails.setForwarderName("");
			fcForwardMails.setForwarderDN("");
			
			fcForwardMails.setDeliverToBoth(false);
		}
	}

}
