/*
 * Reuses the organisation-attribute loading of FcOrgAttributesDataProvider for the TITLE column.
 * The constructor sets the column, and setDefaultValue delegates to the parent unchanged.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;

import java.util.Hashtable;

/**
 * This IDataProvider implementation is used for setting DefaultValue
 * for Title FcOrgAttributes in FrameContainer
 *
 *
 **/

public class FcTitleOrgAttributesDataProvider extends FcOrgAttributesDataProvider 
{

	public FcTitleOrgAttributesDataProvider() {
		super();
		// The column is set in the constructor so it is in place before any setDefaultValue call
		// queries attributes with it.
		this.setColumnName("TITLE"); // NO I18N
	}

	@Override
	public void setDefaultValue(final Hashtable dpValues, final IComponent iComponent, final int componentId, final String domainName, final AdventNetResourceBundle rb, final Long loginId) {
		super.setDefaultValue(dpValues, iComponent, componentId, domainName, rb, loginId);
	}

}
