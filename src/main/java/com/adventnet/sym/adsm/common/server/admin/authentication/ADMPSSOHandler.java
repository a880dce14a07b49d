/*
 * Registers the SAML listener class as a parameter of the first stored IdP auth configuration.
 * When such a configuration exists, it also saves this server's host name, with a port where
 * needed, as SAML_CUSTOM_URL.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.net.InetAddress;
import java.util.Iterator;

public class ADMPSSOHandler {
	
	public static void updateSAMLConfiguration() throws Exception {
		DataObject dObj = CommonUtil.getPersistence().constructDataObject();
		DataObject dataObj = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfig", (Criteria)null);
		Iterator it = dataObj.getRows("ADSIAMIDPAuthConfig");
		// Only the first configuration row gets the parameter; with no rows, nothing is written.
		if(it.hasNext()) {
			Row row = (Row)it.next();
			Long authConfigId = (Long)row.get("AUTH_CONFIG_ID");

			//updating application class name
			Row paramRow = new Row("ADSIAMIDPAuthConfigParams");
				paramRow.set("AUTH_CONFIG_ID", authConfigId);
				paramRow.set("PARAM_NAME","SAML_AUTH_CLASS");
				paramRow.set("PARAM_VALUE","com.adventnet.sym.adsm.common.webclient.admin.SAMLSSOAuthListener");
			dObj.addRow(paramRow);
		}
		// dObj holds a row exactly when a configuration was found above.
		if(!dObj.isEmpty()) {
			CommonUtil.getPersistence().add(dObj);
			String customURL = InetAddress.getLocalHost().getHostName();
			if(ADSMPersUtil.checkSSL()){
				Integer port = ADSMPersUtil.getSSLPort();
				// Standard ports are left out; for example, SSL on 8443 gives "host:8443" and SSL
				// on 443 gives "host".
				if(!port.equals(80) && !port.equals(443)){
					customURL = customURL + ":"+port;
				}
			}else{
				// Without SSL, the port is always appended, even when it is 80.
				customURL = customURL + ":"+ADSMPersUtil.getWebServerPort();
			}
			ADSMPersUtil.updateSyMParameter("SAML_CUSTOM_URL", customURL);
		}
	}

}
