/*
 * Sets up a logon-name component for id 24. It first initialises the component's UPN suffix data,
 * then reuses the organisation-attributes provider to fill the rest of its defaults.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.component.FcLogonName;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.Hashtable;

public class FcLogonNameDataProvider implements IDataProvider,FcLayoutRhsConstants {
	
    public FcLogonNameDataProvider(){
    }

    @Override
    public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb,Long loginId) {
        FcLayoutUtil.getDomainDNSName(domainName);
        if(componentId==24)
        {
            ((FcLogonName)iComponent).initFcUpnSuffix();
            // A fresh FcOrgAttributesDataProvider receives exactly the arguments passed in,
            // including the same component and id, so it works on this logon-name component
            // directly.
            FcOrgAttributesDataProvider fcOrgDP=new FcOrgAttributesDataProvider();
            fcOrgDP.setDefaultValue(dpValues, iComponent, componentId, domainName, rb,loginId);
        }
    }
}
