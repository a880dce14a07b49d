/*
 * For component id 132, builds the options of an RFSelectOS component from two parallel
 * UserMgmtUtil collections: display names and their matching values.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.component.RFSelectOS;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;

import java.util.ArrayList;
import java.util.Hashtable;

public class RFSelOSDataProvider implements IDataProvider {

	@Override
	public void setDefaultValue(Hashtable dpValues, IComponent iComponent,	int componentId, String domainName,
			AdventNetResourceBundle rb, Long loginId) {

		if(componentId == 132){
			ArrayList<FcOption> optionList = new ArrayList<FcOption>();
			RFSelectOS rfSelOs = (RFSelectOS)iComponent;
			// index walks the value array in step with the names, so entry i of each forms one
			// option. The value array must hold at least as many entries as there are names, or
			// the loop throws ArrayIndexOutOfBoundsException.
			int index = 0;
			for(String osName: UserMgmtUtil.operatingSystemList){	
				// Uses the two-argument FcOption constructor, so no third flag is passed for any
				// option here.
				FcOption fcOption = new FcOption(UserMgmtUtil.operatingSystemListValues[index],osName);		
				optionList.add(fcOption);
				index++;
			}
			rfSelOs.setFcOptionList(optionList);
		}
	}
}
