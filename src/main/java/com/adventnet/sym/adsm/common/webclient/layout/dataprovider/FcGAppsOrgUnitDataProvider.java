/*
 * Resets the org unit of an organisational-unit component for component id 122, and does nothing
 * for other ids. The default hook and any direct callers go through the same clearValue path.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.component.gapps.FcGAppsOrgUnit;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.Hashtable;

public class FcGAppsOrgUnitDataProvider implements IDataProvider, FcLayoutRhsConstants
{
	@Override
	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) 
	{
		clearValue(iComponent, componentId);
	}
	
	/**
	 * clearValue takes only the component and its id, so it can run without dpValues or a bundle.
	 * A component that is not FcGAppsOrgUnit under id 122 throws ClassCastException at the cast.
	 */
	public void clearValue(IComponent iComponent, int componentId)
	{
		String orgUnit = "";
		if(componentId == 122)
		{
			FcGAppsOrgUnit FcGAppsOrgUnit = (FcGAppsOrgUnit)iComponent;
			FcGAppsOrgUnit.setOrgUnit(orgUnit);
		}
	}
}
