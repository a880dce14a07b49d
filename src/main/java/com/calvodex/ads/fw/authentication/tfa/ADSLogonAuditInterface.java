/*
 * Declares one operation that accepts logon properties as a JSON object.
 */
package com.calvodex.ads.fw.authentication.tfa;

import org.json.JSONObject;

public interface ADSLogonAuditInterface {
	public void updateLogonDetails(JSONObject properties);
}
