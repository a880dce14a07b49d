/*
 * Holds SSH login details (username, challenge, passphrase, port) and turns them into a JSON
 * object whose TYPE comes from the inherited credentialType, falling back to SSH. The username is
 * trimmed on set, and secrets are written only when not hidden.
 */
package com.calvodex.ads.fw.common.credentials.types;

import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SSHCredentials extends BaseCredential {

    public static final String DEFAULT_TYPE = "SSH";

    private String username = null;
    private String authChallenge = null;
    private String passphrase = null;
    private Integer port = null;

    public String getUserName() {
        return this.username;
    }

    public void setUserName(String userName) {
        if (userName != null) {
            this.username = userName.trim();
        }
        else {
            this.username = null;
        }
    }

    public String getAuthChallenge() {
        return this.authChallenge;
    }

    public void setAuthChallenge(String challenge) {
        this.authChallenge = challenge;
    }

    public void setPort(Integer port) {
	    this.port = port;
    }

    public Integer getPort() {
	    return this.port;
    }
    
    @Override
    public JSONObject credentialJson(boolean hidePassword) throws JSONException {
        JSONObject credentialJson = new JSONObject();
        String type = credentialType.getType();
        // For example, a credentialType whose getType returns null yields TYPE SSH.
        credentialJson.put("TYPE", type == null ? DEFAULT_TYPE : type);
        credentialJson.put("USERNAME", JSONUtil.checkAndGetJSONNull(this.username));
        if (!hidePassword) {
            // When not hidden, each secret key appears only if its field is non-null, so an unset
            // passphrase means there is no PASSPHRASE key at all.
            if (this.authChallenge != null) {
                credentialJson.put("AUTH_CHALLENGE", this.authChallenge);
            }
            if (this.passphrase != null) {
                credentialJson.put("PASSPHRASE", this.passphrase);
            }
        }
        else {
            // Hidden output always carries both secret keys as explicit JSON null, so readers see
            // that the fields exist without their values.
            credentialJson.put("AUTH_CHALLENGE", JSONObject.NULL);
            credentialJson.put("PASSPHRASE", JSONObject.NULL);
        }
        credentialJson.put("PORT", JSONUtil.checkAndGetJSONNull(this.port));
        return credentialJson;
    }

	public String getPassphrase() {
		return this.passphrase;
	}
	
	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}
}
