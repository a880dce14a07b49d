/*
 * For component id 3, gives a drop-down two fixed user types. Each has an English value and a
 * localized label.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcDropDown;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class RFSelO365UserTypeDataProvider implements IDataProvider, FcLayoutRhsConstants {

	@Override
	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) {
		if(componentId == 3){
			FcDropDown fcDropDown = (FcDropDown)iComponent;
			ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
			FcOption fcOption;
			// "Member" and "Guest" are stored as values regardless of locale, so saved choices
			// stay comparable across languages. Only "Member" is built with true as its third
			// argument.
			fcOption = new FcOption("Member",rb.getString("admp.reports.o365.Member"),true);
			fcOptionList.add(fcOption);
			fcOption = new FcOption("Guest",rb.getString("admp.reports.o365.Guest"),false);
			fcOptionList.add(fcOption);
			fcDropDown.setFcOptionList(fcOptionList);	

		}		
	}
}
