/*
 * For component id 93, takes the Teams policy package options stored under "teamsPolicyPackage" in
 * the data-provider table and sets them as the option list of the policy package component; other
 * ids change nothing.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcO365TeamsPolicyPackage;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class FcO365PolicyPackageSelectionDP implements IDataProvider,FcLayoutRhsConstants {

    @Override
    public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) {
        if(componentId == 93){
            FcO365TeamsPolicyPackage componentObj = (FcO365TeamsPolicyPackage)iComponent;
            // The list is handed over as it sits in dpValues, so a missing key sets a null option
            // list.
            ArrayList<FcOption> policyList = (ArrayList)dpValues.get("teamsPolicyPackage");
            componentObj.setFcOptionList(policyList);
        }

    }
}
