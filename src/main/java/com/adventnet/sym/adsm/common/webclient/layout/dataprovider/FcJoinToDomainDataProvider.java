/*
 * Clears the join-to-domain component's user name, DN and GUID to empty strings when defaults are
 * applied. setDefaultValue ignores the supplied data and delegates to clearValue.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcJoinToDomain;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.Hashtable;

public class FcJoinToDomainDataProvider implements IDataProvider,FcLayoutRhsConstants {
	
    public FcJoinToDomainDataProvider(){

    }

    @Override
    public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb,Long loginId) {
        clearValue(iComponent, componentId);
    }


    public void clearValue(IComponent iComponent, int componentId){
        // Only id 167 is handled, and the cast relies on that id always naming this component
        // class. For any other id nothing changes.
        if(componentId == 167)
        {
                ((FcJoinToDomain) iComponent).setUserName("");
                ((FcJoinToDomain) iComponent).setDn("");
                ((FcJoinToDomain) iComponent).setGuid("");
        }
    }
}
