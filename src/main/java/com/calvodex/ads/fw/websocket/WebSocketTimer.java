/*
 * Polling task run every 5 seconds once WebSocketHandler starts it. Each run snapshots the
 * registered users, asks every handler for a user's data using that user's stored query, and sends
 * a non-empty result as one JSON text to all of that user's open sessions.
 */
package com.calvodex.ads.fw.websocket;

import java.util.Iterator;
import java.util.Set;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

class WebSocketTimer extends TimerTask implements WebSocketConstants {

	private static Logger logger = Logger.getLogger("ADSLogger");
	
	@Override
	public void run() {
		
		try {
			
			Set<Long> socketUsersHashSet = WebSocketHandler.getUserHashSet();
		
			Iterator<Long> iterator = socketUsersHashSet.iterator();
			while (iterator.hasNext()) {
				
				Long userId = iterator.next();
				JSONObject userQuery = WebSocketHandler.getUserQuery(userId);
				
				JSONArray webSocketMessage = WebSocketHandler.getWebSocketMessages(userId, userQuery);
				
				if(webSocketMessage != null && webSocketMessage.length() > 0) {
					WebSocketHandler.sendTextMsg(webSocketMessage.toString(), userId);
				}
			}
		}
		catch(Exception e) {
			// Catching here stops an exception from ending the Timer's thread, which would halt
			// all later polls.
			logger.log(Level.INFO, "Exception in run() ", e);
		}
	}
	
}
