/*
 * Rebuilds the administrative-group list box for component 14 and keeps whichever group was
 * selected before. It takes the display names and DNs from the data-provider values and puts a
 * "choose" placeholder at index 0.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcAdministrativeGroup;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class FcAdministrativeGroupDataProvider implements IDataProvider,FcLayoutRhsConstants
{
	
	/**
	 * Provides data for Administrative Group List box.
	 */	
	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId)
	{
		if (componentId == 14)
		{
			// This same list object is installed on the component right away and filled in place
			// afterwards, so the component ends up with an empty list when there are no groups.
			ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
			
			ArrayList<FcOption> existingFcOptionList = ((FcAdministrativeGroup)iComponent).getFcOptionList();
			
			String existingSelectedValue = "";
			// If several existing options are selected, the last one wins.
			for (FcOption fcOption : existingFcOptionList)
			{
				if (fcOption.getIsSelected())
				{
					existingSelectedValue = fcOption.getValue();
				}
			}
			
			
			((FcAdministrativeGroup) iComponent).setFcOptionList(fcOptionList);
			
			ArrayList msExchAdminGroupDisplayList = new ArrayList();	
			ArrayList msExchAdminGroupDNList = new ArrayList();
			
			// Index 0 holds display names and index 1 holds DNs, two parallel lists read by the
			// same index i, so they must be the same length.
			ArrayList mailGroupsList = (ArrayList)dpValues.get("exchangeAdminGroups");
			if(!mailGroupsList.isEmpty()) {
				msExchAdminGroupDisplayList = (ArrayList)mailGroupsList.get(0);
				msExchAdminGroupDNList = (ArrayList)mailGroupsList.get(1);
				if(!msExchAdminGroupDNList.isEmpty()) {
					boolean defaultIsSelected = true;
					for(int i=0; i<msExchAdminGroupDNList.size(); i++) {
						String dnString = (String)msExchAdminGroupDNList.get(i);
						String displayString = (String) msExchAdminGroupDisplayList.get(i);
						
						boolean isSelected = false;
						// Matching ignores case. For example, a previous selection "CN=A" against
						// DNs ["cn=a","cn=b"] selects the first entry and leaves the placeholder
						// unselected.
						if (dnString.equalsIgnoreCase(existingSelectedValue))
						{
							isSelected = true;
							defaultIsSelected = false;
						}
						FcOption optionObject = new FcOption(dnString, displayString, isSelected);
						fcOptionList.add(optionObject);
					}
					if(fcOptionList.size() > 0 ) {
						// The placeholder is selected only when no DN matched the previous
						// selection.
						fcOptionList.add(0, new FcOption("",rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.choose_admin_group"), defaultIsSelected));
						((FcAdministrativeGroup) iComponent).setFcOptionList(fcOptionList);
					}
				}
			}
		}
	}

}
