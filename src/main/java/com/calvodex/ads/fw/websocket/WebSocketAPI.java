/*
 * Reports over HTTP whether a WebSocket configuration exists, through a lazily created singleton.
 * isWebSocketAvailable reads an id from the ADSWebSocketConfig table and writes "true" or "false"
 * as the response text.
 */
package com.calvodex.ads.fw.websocket;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebSocketAPI implements WebSocketConstants {

	private static Logger logger = Logger.getLogger("ADSLogger");
	private static volatile WebSocketAPI instance = null;
	
	/**
	 * Double-checked locking: the volatile field lets the unlocked check see a fully built
	 * instance, and the second check inside the lock stops two threads from each creating one.
	 */
	public static WebSocketAPI getInstance() {

		if (instance == null) {
			synchronized (WebSocketAPI.class) {
				if (instance == null)
					instance = new WebSocketAPI();
			}
		}
		return instance;
	}
	
	/**
	 * The answer travels in the response body, so the return value is always null; if the lookup
	 * throws, the exception is only logged and no text is written.
	 */
	public String isWebSocketAvailable(final HttpServletRequest request, final HttpServletResponse response) {
		try {
			Boolean isWebSocketAvailable = false;
			Long webSocketId = (Long) DBUtil.getColumnValue(ADS_WEBSOCKET_CONFIG, WEBSOCKET_ID, (Criteria) null);
			if(webSocketId !=null) {
				isWebSocketAvailable = true;
			}
			
			CommonUtil.setResponseText(response, isWebSocketAvailable.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in isWebSocketAvailable()", e);
		}
		return null;
	}
	
}
