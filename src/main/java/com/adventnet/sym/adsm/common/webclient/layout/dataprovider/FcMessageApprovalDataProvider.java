/*
 * Returns a message-approval component (id 77) to its defaults: approval is turned off, the
 * moderator and bypass lists are emptied, and the notify setting is set to 6.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcMessageApproval;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class FcMessageApprovalDataProvider implements IDataProvider,FcLayoutRhsConstants
{	
	@Override
	public void setDefaultValue(Hashtable dpValues,IComponent iComponent,int componentId,String domainName,AdventNetResourceBundle rb,Long loginId)
	{
		if(componentId==77){
			FcMessageApproval fcMessageApproval=(FcMessageApproval)iComponent;
			fcMessageApproval.setIsMessageApprovalEnabled(false);
			// A new empty list is set only when the current list has entries, so an already empty
			// list keeps its own object; the getter must not return null, or size() throws.
			if(fcMessageApproval.getModerationLinkList().size() > 0){
				ArrayList<FcOption> fcOptionList=new ArrayList<FcOption>();
				fcMessageApproval.setModerationLinkList(fcOptionList);
			}
			if(fcMessageApproval.getByPassModerationLinkList().size() > 0){
				ArrayList<FcOption> fcOptionList=new ArrayList<FcOption>();
				fcMessageApproval.setByPassModerationLinkList(fcOptionList);
			}
				// The notify setting is written on every call, after both list checks, whether or
				// not either list was replaced.
				fcMessageApproval.setNotifyTo(6);
		}
	}
}
