/*
 * Fills the UPN-suffix choices of the logon-name component 24 with the authorized domains for the
 * given domain, and puts the cache's default domain first and selected. It falls back to the
 * logon-name provider when there are no authorized domains or the suffix was already edited.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcLogonName;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class FcEmailAddressForO365DataProvider implements IDataProvider,FcLayoutRhsConstants {

	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName,
			AdventNetResourceBundle rb, Long loginId) {
		
		// Requires component 24 and a non-empty domain name; otherwise nothing happens.
		if(componentId == 24 && domainName != null && domainName.length()>0) {
			
			Properties domainDetails = O365InfoCache.getInstance().getO365DefaultDomain(domainName);
        	String waadDefaultDomain = (String)domainDetails.get("waadDefaultDomain");
        	
        	Properties waadDomainProps = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
        	// Stays empty when there are no account properties, which leads to the fallback below.
        	ArrayList authorizedDomains = new ArrayList();
        	if(waadDomainProps !=null) {
				long waadDomainId = (Long)waadDomainProps.get("WAAD_DOMAIN_ID");
				authorizedDomains = HelpdeskUtil.getAuthorizedWaadDomainList(waadDomainId, loginId, 3);
        	}
        	// the default domain is moved to the top of the list
        	if(authorizedDomains.contains(waadDefaultDomain)) {
        		authorizedDomains.remove(waadDefaultDomain);
        		authorizedDomains.add(0,waadDefaultDomain);
        	}
        	// An edited suffix is never overwritten; the fallback provider handles that case
        	// instead.
        	if(authorizedDomains.size()>0 && !((FcLogonName)iComponent).getFcUpnSuffix().isEdited()) {
        		ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();

        		for(int i=0; i<authorizedDomains.size();i++) {
					String domain = (String)authorizedDomains.get(i);

					FcOption fcOpt = new FcOption();
					fcOpt.setValue(domain);
					// The label is the domain name passed in, while the value is the authorized
					// domain.
					fcOpt.setLabel(domainName);
					fcOptionList.add(fcOpt);

					if(i==0) {
						// The first domain is also written as the typed value, so the field and
						// the selection agree.
						fcOpt.setIsSelected(true);
						((FcLogonName)iComponent).getFcUpnSuffix().setUserTypedValue(domain);
					}
        		}
				((FcLogonName)iComponent).getFcUpnSuffix().setFcOptionList(fcOptionList);
        	    
        	}else {
        		//populate from default dp
        		FcLogonNameDataProvider fcLogonNameDp = new FcLogonNameDataProvider();
        		// Delegates with the same arguments, so the fallback sees the same component and
        		// data.
        		fcLogonNameDp.setDefaultValue(dpValues, iComponent, componentId, domainName, rb, loginId);
        	}
		}
	}
}
