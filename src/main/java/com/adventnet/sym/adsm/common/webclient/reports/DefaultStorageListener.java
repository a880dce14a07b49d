/*
 * Exchange report listener that adds no attributes and hands the fetch for the given container to
 * ADHandler's default storage-limit user lookup, feeding the native listener.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class DefaultStorageListener extends BaseExchangeListener {

	@Override
	protected void checkAttributeList(ArrayList attributeList){}
	
	@Override
	protected void doAction(String domainName,Long loginId,String distinguishedName,ArrayList attributeList,NativeListener listener)throws Exception{
		ADHandler.getUsersWithDefaultStorageLimit(domainName,loginId,distinguishedName,attributeList,listener);
	}
}
