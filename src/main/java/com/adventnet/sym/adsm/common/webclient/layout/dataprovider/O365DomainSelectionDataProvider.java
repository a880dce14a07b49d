/*
 * For component id 299, builds domain options from the O365 domains that O365InfoCache holds for
 * the given AD domain. Each domain name is both value and label, and only the first is selected.
 * Other ids change nothing.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.component.O365DomainSelection;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class O365DomainSelectionDataProvider implements IDataProvider, FcLayoutRhsConstants {   
   public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId,String adDomainName, AdventNetResourceBundle rb,Long loginId) {
	   if(componentId==299) {
		   O365DomainSelection o365Domains = (O365DomainSelection)iComponent;   
           ArrayList o365DomainsList;
           try {	            	
	           ArrayList<FcOption> fcOptionList = new ArrayList<>();
	           String domainName=null;
	           // If the lookup returns null or an empty list, no option list is set. Any exception
	           // is caught and printed, so a failed lookup also leaves the component unchanged
	           // rather than reaching the caller.
	           o365DomainsList = O365InfoCache.getInstance().getO365Domains(adDomainName);
	           if(o365DomainsList != null && o365DomainsList.size() != 0){
		           for(int i=0;i<o365DomainsList.size();i++){
	           		   domainName = (String)o365DomainsList.get(i);
	           		   // For a list of three domains, index 0 is selected and indexes 1 and 2 are
	           		   // not, so exactly one option starts selected.
	           		   boolean isSelected = (i == 0)?true:false;
	           		   FcOption optionObject = new FcOption(domainName,domainName,isSelected);
	           		   fcOptionList.add(optionObject);
	           	   }
	           	   o365Domains.setFcOptionList(fcOptionList);
	           }
           }catch(Exception e) {
           	e.printStackTrace();
           }
       }else{
    	   System.out.println("IF check flase " );
       }
	   
   }
}
