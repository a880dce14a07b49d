/*
 * Presets the container picker (id 7) to the default container DN found under
 * "oUMgmtDefaultContainerName" in the data-provider table, and clears its displayed OU name.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcSelectContainer;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.Hashtable;

public class FcOUMgmtSelectContainerDataProvider implements IDataProvider,FcLayoutRhsConstants
{	
	@Override
	public void setDefaultValue(Hashtable dpValues,IComponent iComponent,int componentId,String domainName,AdventNetResourceBundle rb,Long loginId)
	{	
		// This lookup runs for every id, even those the branch below ignores; a missing key sets
		// the DN to null rather than to an empty string.
		String defaultContainerName = (String)dpValues.get("oUMgmtDefaultContainerName");
		if(componentId==7){
			((FcSelectContainer)iComponent).setDn(defaultContainerName);
			((FcSelectContainer)iComponent).setOuName("");
		}
	}
}
