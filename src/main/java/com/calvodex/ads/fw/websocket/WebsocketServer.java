/*
 * Endpoint at /websocketserver, whose configurator supplies the authenticated user id and HTTP
 * session. onOpen rejects connections lacking them and registers the session with
 * WebSocketHandler, and onClose deregisters it. JSON text messages with a WEBSOCKET_NAME key are
 * routed to that handler, and the reply goes to every open session of the same user, not only the
 * sender.
 */
package com.calvodex.ads.fw.websocket;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.json.JSONObject;

@ServerEndpoint(value="/websocketserver", configurator=WebsockeHttpSessionConfigurator.class)
public class WebsocketServer implements WebSocketConstants {

	private static Logger logger = Logger.getLogger("ADSLogger");

	@OnOpen
	public void onOpen(Session session, EndpointConfig config) throws IOException  {
		
		Long userID = (Long) config.getUserProperties().get(USER_ID);
		HttpSession httpSession = (HttpSession) config.getUserProperties().get(HTTP_SESSION);

		// Returning here keeps an unauthenticated session out of the handler registry and the
		// polling loop.
		if (userID == null || httpSession == null) {
			session.close(new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, "Not authenticated"));
			return;
		}

		// Copied onto the session because onClose and onMessage receive only the Session and read
		// the user id from it.
		session.getUserProperties().put(USER_ID, userID);
		session.getUserProperties().put(HTTP_SESSION, httpSession);
		
		JSONObject queryParams = WebSocketHandler.getUserQuery(session.getQueryString());
		
		// Registration comes before the "connected" text, so the session is already in the
		// per-user list when the client hears it is connected.
		WebSocketHandler.scheduleNewTask(session, userID, queryParams);
		WebSocketHandler.sendTextMsg(SOCKET_CONNECTED, session);
		logger.log(Level.INFO, "Open websocket server Connection ...");
	}

	@OnClose
	public void onClose(Session session) throws IOException  {
		Long userId = (Long) session.getUserProperties().get(USER_ID);

		WebSocketHandler.closeSocketConnection(session, userId);		
		WebSocketHandler.sendTextMsg(SOCKET_CLOSED, session);
		logger.log(Level.INFO, "Close websocket server Connection ...");
	}

	@OnMessage
	public void onMessage(Session session, String message)  {

		try {
			// A non-JSON message throws here and is only logged; JSON without WEBSOCKET_NAME is
			// ignored.
			JSONObject messageObj = new JSONObject(message);
			
			if(messageObj.has(WEBSOCKET_NAME)) {
				Long userId = (Long) session.getUserProperties().get(USER_ID);
				
				JSONObject webSocketMessages = WebSocketHandler.getOnClientMessages(session, messageObj.optString(WEBSOCKET_NAME), messageObj, userId);
				
				if (webSocketMessages != null && webSocketMessages.length() > 0) {
					WebSocketHandler.sendTextMsg(webSocketMessages.toString(), userId);
				}
			
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Exception in onMessage() ", e);
		}
	}

	@OnError
	public void onError(Session session, Throwable e) throws IOException  {
		
		// The throwable's message is sent only if the session is still open.
		WebSocketHandler.sendTextMsg(e.getMessage(), session);
		logger.log(Level.INFO, "Socket Server Error msg ", e);
	}
	
}
