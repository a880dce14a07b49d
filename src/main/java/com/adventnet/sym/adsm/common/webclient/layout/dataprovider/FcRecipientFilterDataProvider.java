/*
 * Clears the filter field list of a recipient-filter component (componentId 78) by giving it a new
 * empty list. Any other id leaves the component untouched.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcRecipientFilter;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class FcRecipientFilterDataProvider implements IDataProvider, FcLayoutRhsConstants {

	@Override
	public void setDefaultValue(final Hashtable dpValues, final IComponent iComponent, final int componentId, final String domainName, final AdventNetResourceBundle rb, final Long loginId) {
		// The list is replaced rather than emptied in place, so any list previously taken from the
		// component keeps its entries.
		if(componentId == 78){
			((FcRecipientFilter)iComponent).setFilterFieldList(new ArrayList<>());
		}	
	}

}
