/*
 * Shared string keys: user-property names that carry the user id and HTTP session from handshake
 * to endpoint, the table and column names of the WebSocket configuration, and the texts sent on
 * connect and close.
 */
package com.calvodex.ads.fw.websocket;

public interface WebSocketConstants {
	
	public static final String AUTH_OBJECT = "AUTH_OBJECT";
	public static final String USER_ID = "USER_ID";
	
	/*Web Socket Table*/
	public static final String ADS_WEBSOCKET_CONFIG       = "ADSWebSocketConfig";
	public static final String WEBSOCKET_NAME             = "WEBSOCKET_NAME";
	public static final String WEBSOCKET_ID               = "WEBSOCKET_ID";
	public static final String WEBSOCKET_CLASS            = "WEBSOCKET_CLASS";
	
	/*Websocket message string*/
	public static final String SOCKET_CONNECTED           = "connected";
	public static final String SOCKET_CLOSED              = "closed";
	
	/*User Properties*/
	public static final String HTTP_SESSION               = "HTTP_SESSION";
	public static final String SOCKET_SESSION             = "SOCKET_SESSION";
	
	
	

}
