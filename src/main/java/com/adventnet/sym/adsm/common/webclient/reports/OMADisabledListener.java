/*
 * Lists users whose OMA access is disabled. Each container search is handed straight to
 * ADHandler.getOMADisabledUsers together with the listener, and the attribute list is used as
 * given.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class OMADisabledListener extends BaseExchangeListener{

   @Override
   protected void checkAttributeList(ArrayList attributeList) {
		
   }
	
   @Override
   protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList,
			NativeListener listener) throws Exception {
		ADHandler.getOMADisabledUsers(domainName, loginId, distinguishedName, attributeList, listener);
	}

}
