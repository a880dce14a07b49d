package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

/**
 * This listener is used to get the details of OUs that blocked a GPO (that prevented the GPO from propagating downwards).
 */
public class GPOBlockedOUsListener extends AbstractListener   {
	
	/**
	 * Shares category 1068 with GPOLinkedOUsListener.
	 */
	public Long getCategoryId()
	{
		Long categoryId = new Long(1068L);
		return categoryId;

	}
	
	/**
	 * Left empty, so the attribute list is passed through unchanged.
	 */
	protected void checkAttributeList(ArrayList attributeList) {
	}

	/**
	 * objectGuids selects which GPOs to check for OUs that block inheritance.
	 */
	protected void doAction(String domainName, Long loginId, String objectGuids, ArrayList attributeList, NativeListener listener) throws Exception				
	{
		ADHandlerGPO.getGPOBlockedInheritanceOUs(domainName, loginId, objectGuids, attributeList, listener);
	} 

}
