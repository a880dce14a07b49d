/*
 * Fills a Lync telephony layout component with its default choices from the data-provider table.
 * For component id 55 it reads the nested policy table and the telephony options list, and passes
 * each list to the component's setters. Other ids leave the component untouched.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcLyncTelephony;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class FcLyncTelephonyDP implements IDataProvider,FcLayoutRhsConstants
{
    public void setDefaultValue(Hashtable dpValues,IComponent iComponent,int componentId,String domainName,AdventNetResourceBundle rb,Long loginId)
    {
        // The cast below works only if id 55 is always paired with an FcLyncTelephony component;
        // any other type here throws ClassCastException.
        if(componentId==55) {

            FcLyncTelephony componentObj = (FcLyncTelephony)iComponent;

            // "lyncPolicies" must be present, otherwise the get calls on the next two lines throw
            // NullPointerException; a missing "dial_plan" or "voice_policy" key just passes null
            // to its setter.
            Hashtable lyncPolicies = (Hashtable)dpValues.get("lyncPolicies");
            ArrayList<FcOption> dialPlanPolicies = (ArrayList)lyncPolicies.get("dial_plan");
            ArrayList<FcOption> voicePolicies = (ArrayList)lyncPolicies.get("voice_policy");

            componentObj.setTelephonyPolicies((ArrayList) dpValues.get("lyncTelephonyOptions"));
            componentObj.setDialPlanPolicies(dialPlanPolicies);
            componentObj.setVoicePolicies(voicePolicies);
        }
    }

}
