/*
 * For component id 67, clears the move-to-container component's target by setting both its DN and
 * its OU name to empty strings; other ids are untouched, and the data-provider table is not read.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcMoveToContainer;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.Hashtable;

public class FcMoveToContainerDataProvider implements IDataProvider,FcLayoutRhsConstants
{	
	@Override
	public void setDefaultValue(Hashtable dpValues,IComponent iComponent,int componentId,String domainName,AdventNetResourceBundle rb,Long loginId)
	{	
		if(componentId==67){
			((FcMoveToContainer)iComponent).setDn("");
			((FcMoveToContainer)iComponent).setOuName("");
		}
	}
}
