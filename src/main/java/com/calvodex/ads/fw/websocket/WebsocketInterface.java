/*
 * Contract for handler classes listed in the configuration table: getWebSocketData is polled per
 * connected user, onWebClientMessage answers client messages.
 */
package com.calvodex.ads.fw.websocket;

import javax.websocket.Session;

import org.json.JSONArray;
import org.json.JSONObject;

public interface WebsocketInterface {

	public abstract JSONArray getWebSocketData(Long userId, JSONObject userQuery) throws Exception;
	
	public JSONArray onWebClientMessage(Session session, Long userId, JSONObject messageObj) throws Exception;
	
}
