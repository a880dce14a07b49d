/*
 * Sets the default container of a container-select component. For componentId 7 it uses the
 * container name and GUID from dpValues, with the OU name "Users". For componentId 67 it blanks
 * the DN and OU name. Other ids leave the component unchanged.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcSelectContainer;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.Hashtable;

public class FcSelectContainerDataProvider implements IDataProvider, FcLayoutRhsConstants {
 
    public FcSelectContainerDataProvider() {
    }
    
    @Override
    public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) {
	// Both values are read before the id check. Either may be null if dpValues lacks the key, and
	// it is then passed on as is.
	String defaultContainerName = (String) dpValues.get("defaultContainerName"); //NO I18N
	String defaultContainerGuid = (String) dpValues.get("defaultContainerGuid"); //NO I18N
	if(componentId == 7){  
	    ((FcSelectContainer)iComponent).setDn(defaultContainerName);
	    ((FcSelectContainer)iComponent).setOuName("Users");
	    ((FcSelectContainer)iComponent).setGuidObj(defaultContainerGuid);
	}
	else if(componentId == 67){  
	    ((FcSelectContainer)iComponent).setDn("");
	    ((FcSelectContainer)iComponent).setOuName("");
	}
    }
}
