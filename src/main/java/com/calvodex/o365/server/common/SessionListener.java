package com.calvodex.o365.server.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Keeps the live HTTP sessions of the web client so that the sessions of users whose rights
 * changed can be ended; a session belongs to the login id in its ADS_SESSION_LOGIN_ID attribute.
 */
public class SessionListener implements HttpSessionListener {

	private static final Logger logger = Logger.getLogger("O365Logger");

	/**
	 * A concurrent map, because the container adds and removes sessions on its own threads while
	 * invalidateSessions iterates.
	 */
	private static final ConcurrentHashMap<String, HttpSession> sessions = new ConcurrentHashMap<>();

	@Override
	public void sessionCreated(HttpSessionEvent event) {
		sessions.put(event.getSession().getId(), event.getSession());
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent event) {
		sessions.remove(event.getSession().getId());
	}

	/** Invalidates every live session of the given login ids. */
	public static void invalidateSessions(Collection<Long> loginIds) {
		List<HttpSession> toInvalidate = new ArrayList<>();
		for (HttpSession session : sessions.values()) {
			try {
				Object loginId = session.getAttribute("ADS_SESSION_LOGIN_ID");
				// The id is compared as a Long, whatever type the attribute holds.
				if (loginId != null && loginIds.contains(Long.valueOf(loginId.toString()))) {
					toInvalidate.add(session);
				}
			} catch (IllegalStateException e) {
				// getAttribute throws once a session has been invalidated; such a session is only
				// dropped from the map.
				sessions.remove(session.getId());
			}
		}
		// Sessions are invalidated after the scan; invalidation fires sessionDestroyed, which
		// removes the entry again.
		for (HttpSession session : toInvalidate) {
			try {
				// Removed first, so the entry goes even when invalidate throws.
				sessions.remove(session.getId());
				session.invalidate();
			} catch (IllegalStateException e) {
				logger.log(Level.FINE, "Session " + session.getId() + " already invalidated", e);
			}
		}
	}
}
