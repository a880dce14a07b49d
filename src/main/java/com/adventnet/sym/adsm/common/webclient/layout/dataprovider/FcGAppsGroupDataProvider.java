/*
 * Resets the group email of a group component for component id 121, and does nothing for other
 * ids. Both the interface default hook and direct callers reach this through clearValue.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.component.gapps.FcGAppsGroup;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.Hashtable;

public class FcGAppsGroupDataProvider implements IDataProvider, FcLayoutRhsConstants
{
	@Override
	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) 
	{
		clearValue(iComponent, componentId);
	}
	
	/**
	 * clearValue is public and needs only the component and its id, so callers can reset the field
	 * without the data-provider map, bundle or login. A non-FcGAppsGroup component with id 121
	 * throws ClassCastException.
	 */
	public void clearValue(IComponent iComponent, int componentId)
	{
		String groupEmail = "";
		if(componentId == 121)
		{
			FcGAppsGroup fcGAppsGroup = (FcGAppsGroup)iComponent;
			fcGAppsGroup.setGroupEmail(groupEmail);
		}
	}
}
