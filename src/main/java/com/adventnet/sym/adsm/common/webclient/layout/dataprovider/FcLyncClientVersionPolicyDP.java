/*
 * Fills a policy-selection component for id 56 with the client version policy options. It tags the
 * component with its type key and then loads the list stored under that key in the nested policy
 * table.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcLyncPolicySelection;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class FcLyncClientVersionPolicyDP implements IDataProvider, FcLayoutRhsConstants {
    public FcLyncClientVersionPolicyDP(){
    }
    
    @Override
    public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb,Long loginId) {  
        if (componentId == 56)
        {
            FcLyncPolicySelection componentObj = (FcLyncPolicySelection) iComponent;
            componentObj.setPolicyType("client_version_policy");
            Hashtable lyncPolicies = (Hashtable)dpValues.get("lyncPolicies");
            // The nested table taken from dpValues is dereferenced without a check, so it must
            // exist for this id. A type key with no entry gives null, which is set as the option
            // list unchanged.
            ArrayList<FcOption> fcPolicyList = (ArrayList<FcOption>)lyncPolicies.get(componentObj.getPolicyType());
            componentObj.setFcOptionList(fcPolicyList);
        }
    }    
}
