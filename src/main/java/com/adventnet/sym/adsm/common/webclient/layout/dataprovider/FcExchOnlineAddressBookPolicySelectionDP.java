/*
 * Gives an online address-book policy selector its default state when the component id is 86. It
 * clears the distinguished name, sets the policy table and column, and takes the option list keyed
 * by that table from the "exchOnlinePolicies" map in dpValues.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcExchOnlineMailBoxPolicy;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class FcExchOnlineAddressBookPolicySelectionDP implements IDataProvider, FcLayoutRhsConstants{
	
	@Override
	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId)
	{
		if (componentId == 86)
		{
			// Unlike the id-59 providers, this id is paired with FcExchOnlineMailBoxPolicy. Any
			// other component type makes this cast throw ClassCastException.
			FcExchOnlineMailBoxPolicy componentObj = (FcExchOnlineMailBoxPolicy)iComponent;
			
			componentObj.setDistinguishedName("");
			componentObj.setPolicyTableName("ADSMO365AddressBookPolicy");
			componentObj.setPolicyColumnName("WAAD_DOMAIN_ID");		
			
			Hashtable policies = (Hashtable)dpValues.get("exchOnlinePolicies");
			// The key is the table name set above. A missing "exchOnlinePolicies" entry leaves
			// policies null, and this line then throws NullPointerException.
			ArrayList<FcOption> policyList = (ArrayList)policies.get(componentObj.getPolicyTableName());

			componentObj.setFcOptionList(policyList);

		}
	}

}
