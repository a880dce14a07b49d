/*
 * Gives component 58 its dial-plan policy list, taken directly from the data-provider values.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcAdditionalEmailAddressWithEum;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class FcAdditionalEmailAddressWithEumDP implements IDataProvider,FcLayoutRhsConstants {

	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName,
			AdventNetResourceBundle rb, Long loginId) {
		
		// Other component ids are ignored.
		if(componentId == 58) {
			FcAdditionalEmailAddressWithEum componentObj = (FcAdditionalEmailAddressWithEum) iComponent;
			
			// The list object under "exchVoicePolicyDetails" is handed to the component as is,
			// with no selection applied; a missing key sets null.
			ArrayList<FcOption> dialPlanPolicies = (ArrayList)dpValues.get("exchVoicePolicyDetails");
			componentObj.setDialPlanPolicies(dialPlanPolicies);
		}
	}

}
