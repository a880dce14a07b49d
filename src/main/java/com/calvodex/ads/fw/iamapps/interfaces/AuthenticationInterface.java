/*
 * Single credential-check contract: details arrive as JSON, and the implementations here return
 * true or throw.
 */
package com.calvodex.ads.fw.iamapps.interfaces;

import org.json.JSONObject;

public interface AuthenticationInterface {
	public boolean authenticate(JSONObject details)throws Exception;
}
