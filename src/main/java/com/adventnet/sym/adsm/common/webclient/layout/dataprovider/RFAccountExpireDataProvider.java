/*
 * For component id 154, gives an account-expiry component two options, "0" selected by default and
 * "-1", each labelled from a resource key through rb.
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

public class RFAccountExpireDataProvider implements FcLayoutRhsConstants,IDataProvider {
	public void setDefaultValue(Hashtable dpValues,IComponent iComponent,int componentId,String domainName, AdventNetResourceBundle rb,Long loginId){
		if(componentId == 154){
			
			RFAccountExpires rfAccountExpires = (RFAccountExpires)iComponent;  
			ArrayList<FcOption> fcOptionList = new ArrayList<>();

			// The values "0" and "-1" are fixed while only the labels come from rb, so the chosen
			// value is the same in every locale; rb must be non-null here.
			FcOption fcOption = new FcOption("0",rb.getString("admp.reports.common.reportresulttxt.never_expires"),true);
			fcOptionList.add(fcOption);
			fcOption= new FcOption("-1",rb.getString("report.user.password_status.expired"),false);			
			fcOptionList.add(fcOption);
			rfAccountExpires.setFcOptionList(fcOptionList);
			
			
		}
	}
}
