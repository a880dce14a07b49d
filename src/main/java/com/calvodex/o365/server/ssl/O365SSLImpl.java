/*
 * Enables SSL through the parent class and then copies the product parameter
 * NOTIFY_CONNECTION_CHANGE_ON_STARTUP into O365_NOTIFY_CONNECTION_CHANGE_ON_STARTUP. If the copy
 * fails, a warning is logged and SSL stays enabled.
 */
package com.calvodex.o365.server.ssl;

import com.calvodex.ads.fw.ssl.SSLImpl;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class O365SSLImpl extends SSLImpl {

	public static Logger logger = Logger.getLogger("O365Logger");

	@Override
	public void enableSSLConfiguration() {
		super.enableSSLConfiguration();
		try {
			ProductHandler.setParam("O365_NOTIFY_CONNECTION_CHANGE_ON_STARTUP", null, null,
					CommonUtil.getProductParamValue("NOTIFY_CONNECTION_CHANGE_ON_STARTUP"));
		} catch (Exception e) {
			logger.log(Level.WARNING, "O365_NOTIFY_CONNECTION_CHANGE_ON_STARTUP param is not updated");
		}
	}

}
