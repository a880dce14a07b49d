/*
 * Sets the UPN suffix of a logon-name component (componentId 24) for a non-empty domain. When the
 * domain has O365 account properties, the routing mail domain is looked up and checked against the
 * domains this login is authorized for. If that domain is authorized and the suffix is not
 * user-edited, it becomes the single selected suffix option. Otherwise all work is handed to
 * FcLogonNameDataProvider.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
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

public class FcRemoteRoutingAddrDP implements IDataProvider, FcLayoutRhsConstants 
{
	@Override
	public void setDefaultValue(final Hashtable dpValues, final IComponent iComponent, final int componentId, final String domainName, final AdventNetResourceBundle rb, final Long loginId) 
	{
		// A null or empty domainName skips both the O365 path and the delegation, leaving the
		// component as it is.
		if(componentId == 24 && domainName !=null && domainName.length() >0)
		{
			final Properties waadDomainProps = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
			ArrayList authorizedDomains = null;
			String mailDomainName = null;
			// Without O365 properties, mailDomainName and authorizedDomains stay null, which
			// always sends the call to the delegate below.
			if(waadDomainProps != null && !waadDomainProps.isEmpty())
			{
				final long waadDomainId = (Long) waadDomainProps.get("WAAD_DOMAIN_ID");
				mailDomainName = O365MgmtHandlerUtil.getRoutingMailDomain(domainName);
				authorizedDomains = HelpdeskUtil.getAuthorizedWaadDomainList(waadDomainId, loginId, 3);
			}
			// The routing domain is used only if it is in the authorized list and the suffix has
			// not been edited. An edited suffix is passed to the delegate instead.
			if(mailDomainName != null && !(((FcLogonName) iComponent).getFcUpnSuffix().isEdited()) && authorizedDomains!=null && authorizedDomains.contains(mailDomainName))
			{
				// The single option uses the mail domain as value and domainName as label, and the
				// same value is stored as the typed value.
				FcOption fcOpt = new FcOption();
				fcOpt.setIsSelected(true);
				fcOpt.setValue(mailDomainName);
				fcOpt.setLabel(domainName);
				ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
				fcOptionList.add(fcOpt);
				((FcLogonName) iComponent).getFcUpnSuffix().setFcOptionList(fcOptionList);
				((FcLogonName) iComponent).getFcUpnSuffix().setUserTypedValue(mailDomainName);
			}
			else    
			{
				// The delegate receives the same arguments unchanged.
				FcLogonNameDataProvider fcLogonNameDp = new FcLogonNameDataProvider();
				fcLogonNameDp.setDefaultValue(dpValues, iComponent, componentId, domainName,rb, loginId);
			}
		}
		
	} 
}
