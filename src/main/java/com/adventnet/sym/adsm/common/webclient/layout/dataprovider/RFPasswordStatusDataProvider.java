/*
 * For component id 3, fills a drop-down with four password states whose value and label are both
 * the localized bundle text. Other ids do nothing, and a component with id 3 that is not an
 * FcDropDown fails the cast.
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

public class RFPasswordStatusDataProvider implements FcLayoutRhsConstants, IDataProvider {	

	@Override
	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) {
		if(componentId == 3){
			FcDropDown fcDropDown = (FcDropDown)iComponent;
			ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
			FcOption fcOption;
			// The values are localized text rather than fixed codes, so any code matching a
			// submitted value must look up the same bundle key in the same locale. This first
			// option is the only one passed true.
			fcOption = new FcOption(rb.getString("report.user.password_status.active"),rb.getString("report.user.password_status.active"),true);
			fcOptionList.add(fcOption);
			fcOption = new FcOption(rb.getString("report.user.password_status.never_expires"),rb.getString("report.user.password_status.never_expires"),false);
			fcOptionList.add(fcOption);
			fcOption = new FcOption(rb.getString("report.user.password_status.expired"),rb.getString("report.user.password_status.expired"),false);
			fcOptionList.add(fcOption);
			fcOption = new FcOption(rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon"),rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon"),false);
			fcOptionList.add(fcOption);
			fcDropDown.setFcOptionList(fcOptionList);
		}
	}
}
