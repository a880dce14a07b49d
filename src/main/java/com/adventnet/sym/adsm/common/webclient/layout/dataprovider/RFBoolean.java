/*
 * For component id 3, fills a dropdown with three options, "true" (selected), "false" and "Not
 * set", each labelled from a resource key through rb.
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

public class RFBoolean implements IDataProvider, FcLayoutRhsConstants {
	public void setDefaultValue(Hashtable dpValues,IComponent iComponent,int componentId,String domainName,AdventNetResourceBundle rb, Long loginId){
		if(componentId == 3){
			FcDropDown fcDropDown = (FcDropDown)iComponent;
			ArrayList<FcOption> fcOptionList = new ArrayList<>();

			// Values are fixed literals and only the labels are localised, so "true" stays "true"
			// whatever language rb uses.
			FcOption fcOption = new FcOption("true",rb.getString("admp.reports.user_reports.customized_column_values.true"),true);
			fcOptionList.add(fcOption);
			fcOption= new FcOption("false",rb.getString("admp.reports.user_reports.customized_column_values.false"),false);
			fcOptionList.add(fcOption);
			// "Not set" is a third value apart from true and false, and it starts unselected.
			fcOption= new FcOption("Not set",rb.getString("admp.mgmt.fc_layout_common.text_not_set"),false);
			fcOptionList.add(fcOption);
			
			fcDropDown.setFcOptionList(fcOptionList);
		}
	}
}
