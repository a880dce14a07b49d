/*
 * Reports OUs linked to given GPOs by passing the domain, login id, GPO GUID string and attributes
 * to ADHandlerGPO.getGPOLinkedOUs, which delivers rows to the listener.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class GPOLinkedOUsListener extends AbstractListener{

	public Long getCategoryId()
	{
		Long categoryId = new Long(1068L);
		return categoryId;
	
	}
	
	/**
	 * Deliberately empty, so the attribute list is passed to doAction unchanged.
	 */
	@Override
	protected void checkAttributeList(ArrayList attributeList) {
		
	}

	@Override
	protected void doAction(String domainName, Long loginId, String objectGuids, ArrayList attributeList, NativeListener listener) throws Exception				
	{
			ADHandlerGPO.getGPOLinkedOUs(domainName, loginId, objectGuids,attributeList, listener);
	}

}
