/*
 * For component id 3, fills a dropdown with two account status options, Disabled first and
 * selected, then Enabled.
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

public class RFAccountStatus implements IDataProvider, FcLayoutRhsConstants {
	public void setDefaultValue(Hashtable dpValues,IComponent iComponent,int componentId,String domainName, AdventNetResourceBundle rb,Long loginId){
		if(componentId == 3){
			FcDropDown fcDropDown = (FcDropDown)iComponent;
			ArrayList<FcOption> fcOptionList = new ArrayList<>();

			// Each option uses the resource key itself as its value and the rb lookup of that key
			// as its label, so the stored value does not change with the locale.
			FcOption fcOption = new FcOption("admp.reports.user.customized_column_values.Disabled",rb.getString("admp.reports.user.customized_column_values.Disabled"),true);
			fcOptionList.add(fcOption);
			fcOption= new FcOption("admp.reports.user.customized_column_values.Enabled",rb.getString("admp.reports.user.customized_column_values.Enabled"),false);
			fcOptionList.add(fcOption);
			// The two options are passed as a new list built on every call.
			fcDropDown.setFcOptionList(fcOptionList);
		}
	}
}
