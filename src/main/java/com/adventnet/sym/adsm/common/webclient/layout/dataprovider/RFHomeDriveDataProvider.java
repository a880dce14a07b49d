/*
 * Fills a drop-down with a fixed "disabled" entry, then adds one entry per comma-separated drive
 * read from the resource bundle. setDefaultValue acts only for component id 3; any other id leaves
 * the component unchanged.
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

public class RFHomeDriveDataProvider implements IDataProvider, FcLayoutRhsConstants {
	
	@Override
	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) {
		if(componentId == 3){
			FcDropDown fcDropDown = (FcDropDown)iComponent;
			ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();			
			FcOption fcOption = null;
			// The "disabled" entry comes first. It is the only entry built with true as its third
			// argument, and its label is localized while its value stays the literal "disabled".
			fcOption = new FcOption("disabled", rb.getString("admp.reports.user.customized_column_values.Disabled"),true);
			fcOptionList.add(fcOption);
			String driveList = rb.getString("admp.user_creation.ts_drives");			
			// Split does not trim, so a bundle text "D:, E:" yields the values "D:" and " E:" with
			// the leading space kept. Each drive text serves as both value and label.
			for(String drive : driveList.split(",")) {
				fcOption = new FcOption(drive,drive,false);
				fcOptionList.add(fcOption);
			}			
			fcDropDown.setFcOptionList(fcOptionList);
		}
	}

}
