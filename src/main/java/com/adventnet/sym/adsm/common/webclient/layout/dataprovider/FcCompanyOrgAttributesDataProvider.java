/*
 * Supplies organisation-attribute values from the COMPANY column by configuring the inherited
 * provider.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;

import java.util.Hashtable;

public class FcCompanyOrgAttributesDataProvider extends FcOrgAttributesDataProvider
{
	
	public FcCompanyOrgAttributesDataProvider()
	{
		// Set at construction, so the column is fixed before any setDefaultValue call reaches the
		// parent.
		setColumnName("COMPANY");
	}
	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId)
	{
		super.setDefaultValue(dpValues, iComponent, componentId, domainName, rb, loginId);
	}

}
