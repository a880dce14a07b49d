/*
 * Resets the delivery-restriction component 13 to accept messages from everyone. It clears the
 * sender list and turns off the "only from" mode.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcDeliveryRestriction;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class FcDeliveryRestrictionDataProvider implements IDataProvider,FcLayoutRhsConstants{

	public void setDefaultValue( Hashtable dpValues , IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) {
		

		if (componentId == 13)
		{
			FcDeliveryRestriction fcDeliveryRestriction = (FcDeliveryRestriction)iComponent;
			ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
			// Unlike the list providers, it does not check for an existing list first, so any
			// previous senders and mode are overwritten each time it is called.
			fcDeliveryRestriction.setIsFromEveryone(true);
			fcDeliveryRestriction.setFcOptionList(fcOptionList);
			fcDeliveryRestriction.setIsOnlyFrom(false);
		}
	}
}
