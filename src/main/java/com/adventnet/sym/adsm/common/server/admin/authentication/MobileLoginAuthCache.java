/*
 * Holds first-factor authentication data keyed by session token in memory, shared through one
 * lazily created instance. Every access method is synchronized on that instance. Entries stay
 * until removed or cleared; expiry is checked by APIAuthenticationProcessor.getAuthDataFromCache,
 * not here.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import java.util.HashMap;

import org.json.JSONObject;

public class MobileLoginAuthCache {

	private volatile static MobileLoginAuthCache instance = null;
	private HashMap<String, JSONObject> authDetailsMap = null;

	public static MobileLoginAuthCache getInstance() {
		if (instance == null) {
			synchronized (MobileLoginAuthCache.class) {
				if (instance == null) {
					instance = new MobileLoginAuthCache();
				}
			}
		}
		return instance;
	}

	private MobileLoginAuthCache() {
		authDetailsMap = new HashMap<String, JSONObject>();
	}

	/**
	 * Adding with an existing token replaces its previous data.
	 */
	public synchronized void addAuthDetailsMapping(String token, JSONObject authData) {
		authDetailsMap.put(token, authData);
	}

	public synchronized JSONObject getAuthData(String token) {
		return authDetailsMap.get(token);
	}

	public synchronized void removeAuthData(String token) {
		authDetailsMap.remove(token);
	}
	
	public synchronized void clearAuthCache() {
		authDetailsMap.clear();
	}

}
