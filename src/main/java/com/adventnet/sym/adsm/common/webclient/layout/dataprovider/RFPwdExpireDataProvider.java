/*
 * For component id 155 only, gives an RFPwdExpiryDate component two fixed choices, each with a
 * numeric text value and a localized label. Any other id leaves the component as it was.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.component.RFPwdExpiryDate;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class RFPwdExpireDataProvider implements FcLayoutRhsConstants, IDataProvider {
	
	@Override
	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) {		
		if(componentId == 155){
			RFPwdExpiryDate rfPwdExpiryDate = (RFPwdExpiryDate)iComponent;
			ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
			// Value "0" carries the must-change-at-next-logon label and is the one passed true.
			// Value "-1" carries the never-expires label, so a saved choice holds one of these two
			// strings.
			FcOption fcOption = new FcOption("0",rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon"),true);
			fcOptionList.add(fcOption);
			fcOption = new FcOption("-1",rb.getString("admp.reports.user.pwd_exp_date.never_expires"),false);
			fcOptionList.add(fcOption);
			rfPwdExpiryDate.setFcOptionList(fcOptionList);
		}
	}
}
