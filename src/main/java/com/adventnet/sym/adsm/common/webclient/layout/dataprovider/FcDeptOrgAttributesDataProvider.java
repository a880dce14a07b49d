/*
 * Supplies organisation-attribute values from the DEPT column by configuring the inherited
 * provider.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;

import java.util.Hashtable;

public class FcDeptOrgAttributesDataProvider extends FcOrgAttributesDataProvider
{	
	public FcDeptOrgAttributesDataProvider()
	{
		// Set in the constructor, before setDefaultValue delegates to the parent.
		setColumnName("DEPT");
	}
	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId)
	{
		super.setDefaultValue(dpValues, iComponent, componentId, domainName, rb, loginId);
	}
}
