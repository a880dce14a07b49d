/*
 * Fills the country drop-down for component 15 from the countries table. Each row's "co" column is
 * a resource-bundle key for the label, and its countryCode is the option value.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcCountry;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class FcCountryDataProvider implements IDataProvider, FcLayoutRhsConstants {

	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) {
		if (componentId == 15)
		{
			
			FcCountry fcCountry =(FcCountry)iComponent;
			// Only an empty list is filled, so an existing list survives repeated calls.
			if ( (fcCountry.getFcOptionList()).size() == 0 )	{
				
				ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
				 
				try {
					DataObject dataObject = (DataObject)dpValues.get("countries");
					if(!dataObject.isEmpty()){
						Iterator itr = dataObject.getRows("ADSMCountriesList");
						while(itr.hasNext()){
							Row r = (Row)itr.next();
							String countryName = (String)r.get("co");
							Integer countryValue = (Integer)r.get("countryCode");
							// No country is preselected.
							FcOption optionObject = new FcOption(countryValue.toString(), rb.getString(countryName), false);
							// The -1 code is inserted at index 0, so it shows first whatever its
							// row order; if there were two such rows, the later one would end up
							// first.
							if(countryValue==-1){
								fcOptionList.add(0,optionObject);
							}else{
								fcOptionList.add(optionObject);
							}
						} 
					}
					// A missing or failing data object is caught below, which leaves the
					// component's list unchanged.
					fcCountry.setFcOptionList(fcOptionList);			
					
				}catch(Exception ex){
				
					ex.printStackTrace();
				}
    
			}	
		}
	}	
	
}
