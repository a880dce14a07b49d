/*
 * Gives an online role-assignment policy selector its default state when the component id is 86.
 * It clears the distinguished name, sets the policy table and column, and takes the option list
 * keyed by that table from the "exchOnlinePolicies" map in dpValues.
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

public class FcExchOnlineRoleAssignmentPolicySelectionDP implements IDataProvider, FcLayoutRhsConstants{
	
	@Override
	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId)
	{
		if (componentId == 86)
		{
			FcExchOnlineMailBoxPolicy componentObj = (FcExchOnlineMailBoxPolicy)iComponent;
			
			componentObj.setDistinguishedName("");
			componentObj.setPolicyTableName("ADSMO365MailboxRoleAssignmentPolicy");		
			componentObj.setPolicyColumnName("WAAD_DOMAIN_ID");		
			
			Hashtable policies = (Hashtable)dpValues.get("exchOnlinePolicies");
			// The table name set above is the only key used. A missing "exchOnlinePolicies" entry
			// makes policies null, and this line then throws NullPointerException. If the table
			// itself is absent, a null list is passed on.
			ArrayList<FcOption> policyList = (ArrayList)policies.get(componentObj.getPolicyTableName());

			componentObj.setFcOptionList(policyList);

		}
	}

}
