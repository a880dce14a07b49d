/*
 * Prepares the server-selection component for id 54. It normalises a null or empty label and value
 * to an empty string, then attaches the server option list supplied in dpValues.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcLyncServer;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class FcLyncServerDP implements IDataProvider, FcLayoutRhsConstants {
    public FcLyncServerDP(){
    }
    
    @Override
    public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb,Long loginId) {  
        if (componentId == 54)
        {
            FcLyncServer componentObj = (FcLyncServer) iComponent;
            String existingLabel = componentObj.getLabel();
            // Unlike the id 53 provider, an existing non-empty label or value is kept here. Only a
            // null or empty one is set, so null becomes "" and an empty string is left as it
            // already is.
            if(existingLabel==null || existingLabel.length()==0)
            {
            	componentObj.setLabel("");
            }
            
            String existingValue = componentObj.getValue();
            if(existingValue==null || existingValue.length()==0)
            {
            	componentObj.setValue("");
            }
            
            // If lyncServers is absent, Hashtable.get returns null, and that null is passed on as
            // the option list.
            ArrayList<FcOption> fcPolicyList = (ArrayList<FcOption>)dpValues.get("lyncServers");
            componentObj.setFcOptionList(fcPolicyList);
        }
    }    
}
