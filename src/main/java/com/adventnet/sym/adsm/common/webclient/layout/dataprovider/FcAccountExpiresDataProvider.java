/*
 * Fills the account-expiry drop-down for component 20 with a "select option" entry at the top,
 * followed by the rows read from the account-expiry values table. The option whose value equals
 * the component's current expiry type is marked selected.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcAccountExpires;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * User account expiry settings view.
 */
public class FcAccountExpiresDataProvider implements IDataProvider, FcLayoutRhsConstants{
	/**
	 * Provides the account expiry options, with "select option" first.
	 */
	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) {
        // Any other component id leaves the component untouched.
        if (componentId == 20) {

				FcAccountExpires fcAccountExpires =(FcAccountExpires)iComponent;
				// The list is built only when it is empty, so a list that is already populated is
				// kept as it is.
				if ( (fcAccountExpires.getFcOptionList()).size() == 0 )
				{
					try {
						ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
						FcOption optionObject = null;						
							
						// The placeholder always has value "-2" and is selected only when the
						// current expiry type is also "-2".
						if((fcAccountExpires.getExpiryType()).equals("-2")){							
							optionObject = new FcOption("-2", rb.getString("admp.mgmt.fc_layout_common.text_select_option"), true);
						}else{
							optionObject = new FcOption("-2", rb.getString("admp.mgmt.fc_layout_common.text_select_option"), false);
						}								
						fcOptionList.add(optionObject);
						
						// If the key is missing, isEmpty throws, the catch below logs the
						// exception and setFcOptionList is never reached, so the list stays empty.
						DataObject dataObject = (DataObject)dpValues.get("accountExpiresValues");
						if(!dataObject.isEmpty()){
							Iterator itr = dataObject.getRows("ADSMAccountExpiresValues");
							while(itr.hasNext()){
								Row r = (Row)itr.next();
								String value = (String)r.get("VALUE");
								String label = (String)r.get("LABEL");
								optionObject = null;
								// Rows whose value is "-2" are skipped, so the placeholder appears
								// exactly once and stays first. For example, if the expiry type is
								// "-2", only the placeholder ends up selected.
								if(!(value.equals("-2"))){
									if((value).equals(fcAccountExpires.getExpiryType())){
										// The LABEL column holds a resource-bundle key, not
										// display text.
										optionObject = new FcOption(value,rb.getString(label), true);	
									}else{
										optionObject = new FcOption(value,rb.getString(label), false);
									}								
									fcOptionList.add(optionObject);
								}
							}
						}
						// The list is installed only after every row has been read, so an
						// exception partway through leaves the component unchanged.
						fcAccountExpires.setFcOptionList(fcOptionList);						
						
					}catch(Exception ex){
						ex.printStackTrace();
					}					
				}				
	    }
	}	
}
