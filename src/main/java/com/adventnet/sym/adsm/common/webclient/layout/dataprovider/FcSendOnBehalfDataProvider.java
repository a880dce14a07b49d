/*
 * Empties the option list of a send-on-behalf component (componentId 29). A non-empty list is
 * replaced by a new empty one, and an already empty list is left alone.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.FcSendOnBehalf;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class FcSendOnBehalfDataProvider implements IDataProvider, FcLayoutRhsConstants {

	@Override
	public void setDefaultValue(final Hashtable dpValues, final IComponent iComponent, final int componentId, final String domainName, final AdventNetResourceBundle rb, final Long loginId) {
		if(componentId == 29){ //sendOnBehalf 
			final FcSendOnBehalf fcSendOnBehalf = (FcSendOnBehalf) iComponent;
			// getFcOptionList must not return null here, since size() is called on it directly.
			final int count = fcSendOnBehalf.getFcOptionList().size();
			if(count > 0){
				final ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
				fcSendOnBehalf.setFcOptionList(fcOptionList);	
			}   
		}	
	}

}
