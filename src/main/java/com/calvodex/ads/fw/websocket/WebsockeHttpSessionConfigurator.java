/*
 * Handshake hook for WebsocketServer: when the HTTP session holds an AuthObject under AUTH_OBJECT,
 * its user id and the session itself go into the endpoint config's user properties for onOpen to
 * read; otherwise nothing is added and onOpen closes the connection.
 */
package com.calvodex.ads.fw.websocket;

import com.calvodex.ads.fw.authentication.AuthObject;

import javax.servlet.http.HttpSession;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

public class WebsockeHttpSessionConfigurator extends ServerEndpointConfig.Configurator implements WebSocketConstants{

	@Override
	public void modifyHandshake(ServerEndpointConfig config, 
		HandshakeRequest request, HandshakeResponse response) {
		
		HttpSession httpSession = (HttpSession) request.getHttpSession();
		if(null != httpSession) {
			AuthObject authObject = (AuthObject) httpSession.getAttribute(AUTH_OBJECT);
			if(null != authObject) {
			 	Long userID = authObject.getUserId();
			 	
			 	config.getUserProperties().put(USER_ID, userID);	
			 	config.getUserProperties().put(HTTP_SESSION, httpSession);	
			}
		}
		
	}
}
