/*
 * For component id 154 only, sets a one-entry option list on the component, which is cast to
 * RFAccountExpires. Any other id does nothing, and a component of another type with that id fails
 * the cast.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.component.RFAccountExpires;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class RFPwdLastSetDataProvider implements FcLayoutRhsConstants, IDataProvider{

	@Override
	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) {		
		
		if(componentId == 154){
			RFAccountExpires rfAccountExpires = (RFAccountExpires)iComponent;
			ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
			// Value "0" carries the must-change-at-next-logon label and is built with true as its
			// third argument. It is the only entry in the list handed to the component.
			FcOption fcOption = new FcOption("0",rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon"),true);
			fcOptionList.add(fcOption);
			rfAccountExpires.setFcOptionList(fcOptionList);
		}
	}
}
