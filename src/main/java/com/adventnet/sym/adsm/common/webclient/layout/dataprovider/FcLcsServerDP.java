/*
 * Prepares the server-selection component for id 53 with an empty label, an empty value and an
 * option list supplied by the caller.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcLcsServer;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class FcLcsServerDP implements IDataProvider, FcLayoutRhsConstants {
    public FcLcsServerDP(){
    }
    
    @Override
    public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb,Long loginId) {  
        if (componentId == 53)
        {
            FcLcsServer componentObj = (FcLcsServer) iComponent;
            componentObj.setLabel("");
            componentObj.setValue("");
            // The list is taken from dpValues under lcsServers with an unchecked cast. If the key
            // is absent, Hashtable.get returns null and that null is passed on as the option list.
            ArrayList<FcOption> fcPolicyList = (ArrayList<FcOption>)dpValues.get("lcsServers");
            componentObj.setFcOptionList(fcPolicyList);
        }
    }
}
