/*
 * Prefixes a SAM account name component (componentId 25) with the domain's flat name and a
 * backslash, read from the "domainDetails" Properties in dpValues. For example, a flat name CORP
 * gives the prefix CORP\.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcSamAccountName;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.Hashtable;
import java.util.Properties;

public class FcSamAccountNameDataProvider implements IDataProvider, FcLayoutRhsConstants {
 
    public FcSamAccountNameDataProvider() {
    }
    
    @Override		
    public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) {
	    // "domainDetails" is read before the componentId check, so every call, whatever its id,
	    // expects this entry in dpValues.
	    Properties prop = (Properties)dpValues.get("domainDetails");
	    String domainFlatName = (String)prop.get("DOMAIN_FLAT_NAME");
	    if(componentId == 25){
		    ((FcSamAccountName)iComponent).setDomainName(domainFlatName+"\\");
	    }
    }
}
