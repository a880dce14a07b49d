/*
 * Prepares the SSL settings before the web server starts. When SSL is enabled and the keystore
 * password verifies, the redirect flag in system_properties.conf and the web.xml confidential
 * setting are turned on; if the password does not verify, both are turned off. When keystore
 * encryption is enabled, the password is also published as a system property. Exceptions are
 * logged and startup continues.
 */
package com.calvodex.ads.fw.ssl;

import com.adventnet.mfw.service.WebService;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SSLWebService extends WebService {

	private static Logger logger = Logger.getLogger("ADSLogger");
	
	@Override
	public void start() throws Exception {
		SSLInterface sslImpl = ADSObjectBuilder.getInstance().getSSLImpl();
		try {
			if(sslImpl.isSSLEnabled()) {
				if(sslImpl.verifyKeystorePass()) {
					if(sslImpl.isKeystoreEncryptionEnabled()) {
						logger.log(Level.INFO,"Keystore encryption enabled. Updating Keystore password in SEV");
						System.setProperty(CommonUtil.getProductTagName()+".keystorePass", sslImpl.getKeystorePass());
					}
					Properties props = StartupUtil.getProperties(System.getProperty("server.home")+File.separator+"conf"+File.separator+"system_properties.conf");
					// A missing key reads as "false", so the properties file and web.xml are
					// rewritten only while redirect is not yet recorded as enabled.
					if(props.getProperty("product.sslRedirect.enabled",Boolean.toString(false)).equals("false")) {
						Properties keystoreProp = new Properties();
						keystoreProp.setProperty("product.sslRedirect.enabled", Boolean.toString(true));
						StartupUtil.storeProperties(keystoreProp, System.getProperty("server.home")+File.separator+"conf"+File.separator+"system_properties.conf");
						new XMLHandler("web.xml").updateConfidential(true);
					}					
				} else {
					logger.log(Level.INFO, "Keystore Password verification failed, Hence Reverting to HTTP");
					new XMLHandler("web.xml").updateConfidential(false);
					Properties keystoreProp = new Properties();
					keystoreProp.setProperty("product.sslRedirect.enabled", Boolean.toString(false));
					StartupUtil.storeProperties(keystoreProp, System.getProperty("server.home")+File.separator+"conf"+File.separator+"system_properties.conf");
				}
			}
		} catch (Exception e) {
			// Errors are only logged so that super.start() below still runs.
			logger.log(Level.INFO,"",e);
		}
		logger.log(Level.INFO, "Starting tomcat service");
		super.start();
	}

}
