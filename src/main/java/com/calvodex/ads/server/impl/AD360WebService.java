/*
 * Brings the compression attribute of the WebServer and ssl connectors in server.xml into line
 * with the IS_GZIP_COMPRESSION_ENABLED parameter, then starts the SSL web service.
 */
package com.calvodex.ads.server.impl;

import com.calvodex.ads.fw.ssl.SSLWebService;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;

import java.util.logging.Logger;

public class AD360WebService extends SSLWebService {

	private static Logger logger = Logger.getLogger("ADSLogger");

	@Override
	public void start() throws Exception {
		boolean updated = false;
		String desiredState = (CommonUtil.getProductParamBooleanValue("IS_GZIP_COMPRESSION_ENABLED")) ? "on" : "off";

		XMLHandler serverXML = new XMLHandler("server.xml");

		String httpConnectorCompressionState = serverXML.getConnectionSettings("name", "WebServer", "compression");
		String httpsConnectorCompressionState = serverXML.getConnectionSettings("name", "ssl", "compression");

		// A connector whose compression attribute is absent or empty is left as it is. Only
		// existing values are ever rewritten.
		boolean httpConnectorMissing = (httpConnectorCompressionState == null || httpConnectorCompressionState.isEmpty());
		boolean httpsConnectorMissing = (httpsConnectorCompressionState == null || httpsConnectorCompressionState.isEmpty());

		if (!httpConnectorMissing) {
			// The comparison ignores case, so a stored ON matches a desired on and causes no
			// rewrite.
			if (!httpConnectorCompressionState.equalsIgnoreCase(desiredState)) {
				serverXML.updateConnectionSettings("name", "WebServer", "compression", desiredState);
				updated = true;
			}
		}

		if (!httpsConnectorMissing) {
			if (!httpsConnectorCompressionState.equalsIgnoreCase(desiredState)) {
				serverXML.updateConnectionSettings("name", "ssl", "compression", desiredState);
				updated = true;
			}
		}

		// The file is written at most once, and only when a connector changed. Exceptions from
		// reading or writing it propagate before super.start runs.
		if (updated) {
			serverXML.writeToFile();
			logger.info("GZIP Compression is turned " + desiredState + " for WebService responses.");
		}

		super.start();
	}
}
