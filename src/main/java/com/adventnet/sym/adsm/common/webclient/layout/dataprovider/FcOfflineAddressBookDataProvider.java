/*
 * Builds the offline address book drop-down from the Exchange offline address lists of the given
 * domain, and runs for every component id. Names become labels through the resource bundle and DNs
 * become option values. When the domain has no offline address books, a single placeholder option
 * is used instead.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcDropDown;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class FcOfflineAddressBookDataProvider implements IDataProvider,FcLayoutRhsConstants {

	@Override
	public void setDefaultValue(Hashtable dpValues,IComponent iComponent,int componentId,String domainName,AdventNetResourceBundle rb,Long loginId)
	{
		System.out.println("populate oAB component with dp");

		ArrayList<FcOption> addressBookOptionList=new ArrayList<FcOption>();
		// The result holds two parallel lists, names at index 0 and DNs at index 1; the loop pairs
		// them by position, so they must be the same length.
		ArrayList offlineAddList = ExchangeHandler.getExchangeOfflineAddressList(domainName);
		ArrayList offlineAddListNames = (ArrayList)offlineAddList.get(0);
		ArrayList offlineAddListDNs = (ArrayList)offlineAddList.get(1);
		// With no books, one pair is appended: the bundle's text for the no-books key as the name
		// and "0" as the DN.
		if(offlineAddListNames.size() == 0)
		{
			offlineAddListNames.add(rb.getString("usermanagement.modify_offline_address_book.no_exchange_offline_address_books_available"));
			offlineAddListDNs.add("0");
		}

		// Each name is looked up in the bundle as a key to get its label. For example, two names
		// and two DNs give two options in that order, and the empty case gives exactly one option
		// with the value "0".
		for(int k=0;k<offlineAddListNames.size();k++){
			FcOption fcOption=new FcOption();
			fcOption.setValue((String)offlineAddListDNs.get(k));
			fcOption.setLabel(rb.getString((String)offlineAddListNames.get(k)));
			addressBookOptionList.add(fcOption);
		}

		((FcDropDown)iComponent).setFcOptionList(addressBookOptionList);

	}

}
