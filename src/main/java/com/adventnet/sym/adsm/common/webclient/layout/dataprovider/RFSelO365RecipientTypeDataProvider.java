/*
 * For component id 3, fills a drop-down from the recipient types held by the shared O365InfoCache
 * instance. It builds one option per type, in the cache's list order.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcDropDown;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class RFSelO365RecipientTypeDataProvider implements IDataProvider, FcLayoutRhsConstants {

	@Override
	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) {
		if (componentId == 3) {
			FcDropDown fcDropDown = (FcDropDown) iComponent;
			ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
			FcOption fcOption = null;
			// Each call reads the cache anew, so the options reflect its contents at that moment.
			// An empty list gives an empty drop-down, and a null list throws in the for-each loop.
			ArrayList<String> recipientList = O365InfoCache.getInstance().getO365UserRecipientTypesList();
			for (String recipientType : recipientList) {
				// The type text serves as both value and label, without localization. No option is
				// passed true, unlike the fixed-list providers.
				fcOption = new FcOption(recipientType, recipientType, false);
				fcOptionList.add(fcOption);
			}
			fcDropDown.setFcOptionList(fcOptionList);
		}
	}
}
