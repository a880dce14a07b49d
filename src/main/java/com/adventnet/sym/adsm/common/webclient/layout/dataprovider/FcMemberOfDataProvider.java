/*
 * Clears the selected groups of one of four membership components by giving it a new empty option
 * list. setDefaultValue only delegates to clearValue, and the component id decides which concrete
 * type the IComponent is cast to.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcConfigMemberOf;
import com.adventnet.sym.adsm.common.server.layout.component.FcMemberOf;
import com.adventnet.sym.adsm.common.server.layout.component.FcO365MemberOf;
import com.adventnet.sym.adsm.common.server.layout.component.FcO365TeamsChannels;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class FcMemberOfDataProvider implements IDataProvider,FcLayoutRhsConstants
{	
	public void setDefaultValue(Hashtable dpValues,IComponent iComponent,int componentId,String domainName,AdventNetResourceBundle rb,Long loginId)
	{	
		clearValue(iComponent,componentId);		
	}
	
	/**
	 * <p>
	 * Clear previous value of the component
	 * <p>
	 * @param iComponent the component
	 * @param componentId component Id
	 */
	public void clearValue(IComponent iComponent, int componentId){
		
		// One empty list is built up front and shared by every branch; ids other than 8, 72, 82
		// and 87 leave it unused and leave the component as it was.
		ArrayList<FcOption> fcOptionList=new ArrayList<FcOption>();
		
		// Each id must match its cast type: 8 is FcMemberOf, 72 is FcConfigMemberOf, 82 is
		// FcO365MemberOf and 87 is FcO365TeamsChannels; a mismatch throws ClassCastException.
		if(componentId==8){
			((FcMemberOf)iComponent).setFcOptionList(fcOptionList);
		}else if(componentId==72){
			((FcConfigMemberOf)iComponent).setFcOptionList(fcOptionList);
		}else if(componentId==82){
			((FcO365MemberOf)iComponent).setFcOptionList(fcOptionList);
		}else if(componentId==87){
			((FcO365TeamsChannels)iComponent).setFcOptionList(fcOptionList);
		}
		
	}
	
	
}
