/*
 * Gives a retention policy selector its default state. For component id 59 it clears the
 * distinguished name, sets the policy table, and takes that table's options from the shared
 * "mailboxPolicies" map in dpValues. Any other id does nothing.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcExchMailBoxPolicy;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class FcExchRetentionPolicySelectionDP implements IDataProvider, FcLayoutRhsConstants{
	
	@Override
	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId)
	{
		if (componentId == 59)
		{
			FcExchMailBoxPolicy componentObj = (FcExchMailBoxPolicy)iComponent;
			
			componentObj.setDistinguishedName(""); 
			componentObj.setPolicyTableName("ADSMExchRetensionPolicy");					
			
			Hashtable policies = (Hashtable)dpValues.get("mailboxPolicies");
			// The table name set above is the key into the nested map, so the two must agree. If
			// dpValues has no "mailboxPolicies" entry, policies is null and this line throws
			// NullPointerException.
			ArrayList<FcOption> policyList = (ArrayList)policies.get(componentObj.getPolicyTableName());

			componentObj.setFcOptionList(policyList);

		}
	}

}
