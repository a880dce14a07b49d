/*
 * For component id 44, passes the "mailboxStores" JSON array from the data-provider table to the
 * mailbox-store component as its store list; other ids do nothing.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcMailBoxStore;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.Hashtable;

import org.json.JSONArray;

public class FcMailBoxStoreDataProvider implements IDataProvider,FcLayoutRhsConstants {

	@Override
	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) {
		if(componentId==44){
			// A missing key yields null here, and a value of any other type throws
			// ClassCastException at this cast.
			JSONArray  mailStoresjsonArr=(JSONArray)dpValues.get("mailboxStores");
			((FcMailBoxStore)iComponent).setMailStoresjsonArr(mailStoresjsonArr);
		}
	}

}
