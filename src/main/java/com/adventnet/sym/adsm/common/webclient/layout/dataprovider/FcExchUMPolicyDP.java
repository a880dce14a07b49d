/*
 * For component id 60, clears the policy name of a unified-messaging policy selector and hands it
 * the "exchUMPolicies" list from dpValues as its options. Any other id leaves the component
 * unchanged.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcExchUMPolicy;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

public class FcExchUMPolicyDP implements IDataProvider, FcLayoutRhsConstants{
	
	@Override
	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId)
	{
		if (componentId == 60)
		{
			FcExchUMPolicy componentObj = (FcExchUMPolicy)iComponent;
			
			componentObj.setPolicyName(""); 	
			
			// Unlike the mailbox policy providers, this list sits directly in dpValues, not in a
			// nested map keyed by table name. Its elements are typed as JSONObject rather than
			// FcOption. An absent key yields null, which is passed on as is.
			ArrayList<JSONObject> policyList = (ArrayList)dpValues.get("exchUMPolicies");
			
			componentObj.setFcOptionList(policyList);

		}
	}

}
