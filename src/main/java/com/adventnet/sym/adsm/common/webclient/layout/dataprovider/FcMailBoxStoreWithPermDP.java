/*
 * For component id 49, gives the mailbox-store-with-permission component the "mailboxStores" JSON
 * array from the data-provider table and starts it with an empty folder permission list; other ids
 * are left alone.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcMailBoxStoreWithPerm;
import com.adventnet.sym.adsm.common.server.layout.component.FcPermission;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;

public class FcMailBoxStoreWithPermDP implements IDataProvider,FcLayoutRhsConstants {

	@Override
	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) {
		if(componentId==49){
			JSONArray  mailStoresjsonArr=(JSONArray)dpValues.get("mailboxStores");
			((FcMailBoxStoreWithPerm)iComponent).setMailStoresjsonArr(mailStoresjsonArr);
            // A new empty list is set on every call, so permissions chosen in an earlier use of
            // the component are not kept in the new defaults.
            ArrayList<FcPermission> folderPermissions = new ArrayList<>();
            ((FcMailBoxStoreWithPerm)iComponent).setFolderPermission(folderPermissions);
		}
	}


}
