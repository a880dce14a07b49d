/*
 * Keeps the registry of open WebSocket sessions per user and drives a polling timer that pushes
 * data to them. WebsocketServer calls scheduleNewTask on open and closeSocketConnection on close;
 * the first registration starts a WebSocketTimer, and removing the last session cancels it.
 * Handler classes named in the ADSWebSocketConfig table are instantiated by reflection and keyed
 * by WEBSOCKET_NAME. getWebSocketMessages polls all of them for one user, and getOnClientMessages
 * routes a client message to one of them. The user set, session map and query map are touched only
 * inside static synchronized methods, which both the timer thread and endpoint threads call.
 */
package com.calvodex.ads.fw.websocket;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.Session;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebSocketHandler implements WebSocketConstants {

	private static Logger logger = Logger.getLogger("ADSLogger");

	/** to access the websocket details */
	private static JSONObject webSocketDetails = null;
	
	/** to access the timer instance */
	private static TimerTask task = null;
	
	/** to store the set of socket users id */
	private static Set<Long> socketUsersHashSet = new HashSet<Long>();
	
	/** to store the user id with their corresponding open session */
	private static HashMap<Long, ArrayList> userSessionMap = new HashMap<Long, ArrayList>();
	
	/** to store the user id with their socket query */
	private static HashMap<Long, JSONObject> userQuery = new HashMap<Long, JSONObject>();
	
	/**
	 * Name-to-handler-instance map, filled when scheduleNewTask starts the timer or a message path
	 * assigns the loader's result; it is never reset here, so later calls reuse the first set of
	 * instances.
	 */
	private static JSONObject websocketClassObjDetail = null;
	
	/**
	 * The parsed query, with the session added under SOCKET_SESSION, replaces any earlier query
	 * for the same user, so with two connections open the timer polls using the most recent one's
	 * parameters.
	 */
	public static synchronized void scheduleNewTask(Session session, Long userId, JSONObject queryParams) {
		try {

			socketUsersHashSet.add(userId);
			queryParams.put(SOCKET_SESSION, session);
			
			userQuery.put(userId, queryParams);
			
			if(userSessionMap.containsKey(userId)) {
				ArrayList<Session> socketSessionsList = userSessionMap.get(userId);
				
				socketSessionsList.add(session);
				userSessionMap.put(userId, socketSessionsList);
			}
			else {
				ArrayList<Session> socketSessionsList = new ArrayList<Session>();
				
				socketSessionsList.add(session);				
				userSessionMap.put(userId, socketSessionsList);
			}

			// Only the first registration after startup or after cancelWebSocketTask loads
			// handlers and starts a timer; delay 0 and period 5000 ms mean the first poll runs at
			// once, then every 5 seconds.
			if (task == null) {
				websocketClassObjDetail = getWebSocketClassObjDetails();
				
				Timer timer = new Timer();
				task = new WebSocketTimer();
				timer.schedule(task, 0, 5000);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in scheduleNewTask() ", e);
		}
	}
	
	/**
	 * Returns a copy so the timer can iterate without holding the lock while endpoint threads add
	 * or remove users.
	 */
	public static synchronized Set getUserHashSet() {
		return new HashSet<Long>(socketUsersHashSet);
	}
	
	public static synchronized JSONObject getUserQuery(Long userId) {
		return userQuery.get(userId);
	}
	
	/**
	 * The user leaves the polled set only when their last session closes, and the task is
	 * cancelled once no user has any session left; an unknown userId just falls through to that
	 * check.
	 */
	public static synchronized void closeSocketConnection(Session session, Long userId) {
		try {

			if(userSessionMap.containsKey(userId)) {
				ArrayList<Session> socketSessionsList = userSessionMap.get(userId);
				socketSessionsList.remove(session);
				
				if(socketSessionsList.isEmpty()) {
					userSessionMap.remove(userId);
					socketUsersHashSet.remove(userId);
				}
			}
			
			if(userSessionMap.size() == 0) {
				cancelWebSocketTask();
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Exception in closeSocketConnection() ", e);
		}
	}
	
	/**
	 * Clearing the field lets the next scheduleNewTask start a new Timer and task.
	 */
	public static synchronized void cancelWebSocketTask() {
		if (task != null) {
			task.cancel();
			task = null;
		}
	}
	
	/**
	 * Splits on "&" then "=", e.g. "tab=2&view=list" gives {"tab":"2","view":"list"}; values are
	 * not URL-decoded and a null query gives an empty object. A pair without "=" throws inside the
	 * loop, so pairs before it are kept and later ones are dropped.
	 */
	public static JSONObject getUserQuery(String query) {
		JSONObject userQuery = new JSONObject();
		try {
		if (query != null) {
			String[] params = query.split("&");
			for (String param : params) {
				String[] nameval = param.split("=");
				userQuery.put(nameval[0], nameval[1]);
			}
		}
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Exception in getUserQuery() ", e);
		}
		return userQuery;
	}
	
	/**
	 * Sends to one session only if it is still open; unlike the per-user overload, an IOException
	 * reaches the caller.
	 */
	public static void sendTextMsg(String textMsg, Session session) throws IOException {
		if(session.isOpen()) {
			session.getBasicRemote().sendText(textMsg);
		}
	}
	
	/**
	 * To sending content to user using Basicremote
	 * 
	 * @param textMsg
	 * @param userId
	 * @throws IOException
	 */
	public static synchronized void sendTextMsg(String textMsg, Long userId) throws IOException {
		
		// Closed sessions still in the list are skipped; an exception from one send is logged and
		// ends delivery to the user's remaining sessions.
		try {
			if(userSessionMap.containsKey(userId)) {
				ArrayList<Session> socketSessionsList = userSessionMap.get(userId);
				
				Iterator<Session> iterator = socketSessionsList.iterator();
				while (iterator.hasNext()) {
					Session socketSession = iterator.next();
					
					if(socketSession.isOpen()) {
						socketSession.getBasicRemote().sendText(textMsg);
					}
				}
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Exception in sendTextMsg() ", e);
		}
	}
	
	/**
	 * To get the id of the given web socket
	 * 
	 * @param webSocketName
	 * @return Long
	 */
	public static Long getWebSocketId(String webSocketName) {

		// Returns null when the lookup throws.
		Long webSocketId = null;

		String tableName = ADS_WEBSOCKET_CONFIG;
		try {
			Criteria c = new Criteria(Column.getColumn(tableName, WEBSOCKET_NAME), webSocketName,
					0);

			webSocketId = (Long) DBUtil.getColumnValue(tableName, WEBSOCKET_ID, c);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getWebSocketId ", e);
		}
		
		return webSocketId;
	}

	/**
	 * To get the web socket details 
	 * 
	 * @return JSONObject
	 */
	public static JSONObject getWebSocketDetails() {
		
		// The cache is set only by getWebSocketClassObjDetails; until then every call queries the
		// table again.
		if (webSocketDetails != null) {
			return webSocketDetails;
		}

		JSONObject params = new JSONObject();
		String tableName = ADS_WEBSOCKET_CONFIG;
		try {
			// A later row with the same WEBSOCKET_NAME overwrites an earlier one in the result.
			Iterator it = DBUtil.getRows(tableName, null);
			while (it != null && it.hasNext()) {
				Row row = (Row) it.next();
				params.put((String) row.get(WEBSOCKET_NAME), row.get(WEBSOCKET_CLASS));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		
		return params;
	}
	
	/**
	 * To get websocket class object details
	 * 
	 * @return JSONObject websocketClassObjDetail
	 */
	public static JSONObject getWebSocketClassObjDetails() {

		if(websocketClassObjDetail != null) {
			return websocketClassObjDetail;
		}
		
		// This local shadows the static field, so the static cache is set only by callers that
		// assign the return value.
		JSONObject websocketClassObjDetail = new JSONObject();
		try {
			
			webSocketDetails = getWebSocketDetails();
			
			Iterator<String> keys = webSocketDetails.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				String implClass = webSocketDetails.optString(key, null);

				if(implClass != null) {
					// Each implementation needs a public no-argument constructor; a failure on one
					// class exits the loop through the catch, so handlers not yet reached are
					// missing from this result.
					WebsocketInterface websocketInterfaceclass = (WebsocketInterface) Class.forName(implClass).newInstance();
					websocketClassObjDetail.put(key, websocketInterfaceclass);
				}
			}			
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Exception in getWebSocketClassObjDetails() ", e);
		}
		
		return websocketClassObjDetail;
	}
		
	/**
	 * To get web socket messages for given user id and query params
	 * 
	 * @param userId
	 * @param userQuery
	 * @return JSONArray webSocketMessages
	 */
	public static JSONArray getWebSocketMessages(Long userId, JSONObject userQuery) {

		// Each non-empty reply is wrapped in its own one-key object: handler "alerts" returning
		// [a] and "jobs" returning [] gives [{"alerts":[a]}]. Returns null, not an empty array,
		// when nothing is produced or any handler throws, so the timer sends nothing that round.
		JSONArray webSocketMessages = new JSONArray();
		try {

			websocketClassObjDetail = getWebSocketClassObjDetails();
			
			Iterator<String> keys = websocketClassObjDetail.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				
				WebsocketInterface websocketInterfaceclass = (WebsocketInterface) websocketClassObjDetail.get(key);
				
				JSONObject webSocketMessage = new JSONObject();
				JSONArray socketMessages = websocketInterfaceclass.getWebSocketData(userId, userQuery);
	
				if (socketMessages != null && socketMessages.length() > 0) {
					webSocketMessage.put(key, socketMessages);
				}
				
				if (webSocketMessage.length() > 0) {
					webSocketMessages.put(webSocketMessage);
				}
			}

			if (webSocketMessages.length() > 0) {
				return webSocketMessages;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getWebSocketMessages() ", e);
		}
		
		return null;
	}
	
	/**
	 * Returns {webSocketName: reply}; an unknown name, a null or empty reply, or an exception all
	 * yield null.
	 */
	public static JSONObject getOnClientMessages(Session session, String webSocketName, JSONObject messageObj, Long userId) {
		try {
			
			websocketClassObjDetail = getWebSocketClassObjDetails();
			
			if(!websocketClassObjDetail.has(webSocketName)) {
				return null;
			}
			
			JSONObject webSocketMessage = new JSONObject();
			WebsocketInterface websocketInterfaceclass = (WebsocketInterface) websocketClassObjDetail.get(webSocketName);
					
			JSONArray socketMessages = websocketInterfaceclass.onWebClientMessage(session, userId, messageObj);
			
			if (socketMessages != null && socketMessages.length() > 0) {
				webSocketMessage.put(webSocketName, socketMessages);
				return webSocketMessage;
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Exception in getOnClientMessages() ", e);
		}
		return null;
	}
	
}
