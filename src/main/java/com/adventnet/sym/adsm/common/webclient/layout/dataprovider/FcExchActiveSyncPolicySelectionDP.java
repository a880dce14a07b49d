/*
 * Sets up the mailbox-policy component 59 for mailbox-sync policies. It blanks the DN, names the
 * policy table and loads that table's options from the data-provider values.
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

public class FcExchActiveSyncPolicySelectionDP implements IDataProvider,FcLayoutRhsConstants
{
	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId)
	{
		if(componentId == 59) {
			FcExchMailBoxPolicy componentObj = (FcExchMailBoxPolicy) iComponent;
			
			componentObj.setDistinguishedName("");
			// Must precede the lookup below, which reads the table name back from the component.
			componentObj.setPolicyTableName("ADSMExchActiveSyncPolicy");
			
			Hashtable policies = (Hashtable) dpValues.get("mailboxPolicies");
			// mailboxPolicies maps each policy table name to its option list; a missing table
			// gives a null list.
			ArrayList<FcOption> policyList = (ArrayList<FcOption>)policies.get(componentObj.getPolicyTableName());
			componentObj.setFcOptionList(policyList);
			
		}
	}
	
}
