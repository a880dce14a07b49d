/*
 * Gives an online retention policy selector its default state when the component id is 86. It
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

public class FcExchOnlineRetentionPolicySelectionDP implements IDataProvider, FcLayoutRhsConstants{
	
	@Override
	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId)
	{
		if (componentId == 86)
		{
			FcExchOnlineMailBoxPolicy componentObj = (FcExchOnlineMailBoxPolicy)iComponent;
			
			componentObj.setDistinguishedName("");
			componentObj.setPolicyTableName("O365MailboxRetentionPolicy");		
			// This column differs from the one set by the other online policy selectors here,
			// which all use "WAAD_DOMAIN_ID".
			componentObj.setPolicyColumnName("O365_ACCOUNT_ID");		
			
			Hashtable policies = (Hashtable)dpValues.get("exchOnlinePolicies");
			// If the nested map has no entry for the table name, get returns null, and that null
			// is handed on to the component unchanged.
			ArrayList<FcOption> policyList = (ArrayList)policies.get(componentObj.getPolicyTableName());

			componentObj.setFcOptionList(policyList);

		}
	}

}
