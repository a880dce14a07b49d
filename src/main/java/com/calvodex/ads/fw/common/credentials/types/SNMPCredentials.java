/*
 * Holds SNMP access settings (transport, version, username, engine ID, security level, auth and
 * priv protocols and phrases) and writes them out as an SNMP credential. Setters only store
 * values, except that the username is trimmed and a security level of 0 is turned into null.
 */
package com.calvodex.ads.fw.common.credentials.types;

import com.calvodex.ads.fw.common.credentials.BaseCredential;

import org.json.JSONException;
import org.json.JSONObject;

public class SNMPCredentials extends BaseCredential {
    public static final String DEFAULT_TYPE = "SNMP";

    private String transportProtocol = null; // UDP,TCP,...
    private String username = null;
    private String engineID = null;
    private String authProtocol = null;
    private String authPhrase = null;
    private String privProtocol = null;
    private String privPhrase = null;
    /**
     * Port and version are primitives defaulting to 0, so they are always written, as 0 if never
     * set.
     */
    private int port = 0;
    private int snmpVersion = 0;

    private Integer secLevel = null;

    public String getTransportProtocol() {
        return this.transportProtocol;
    }

    public void setTransportProtocol(String protocol) {
        this.transportProtocol = protocol;
    }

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

    public int getSnmpVersion() {
        return this.snmpVersion;
    }

    public void setSnmpVersion(int version) {
        this.snmpVersion = version;
    }

    public String getEngineID() {
        return this.engineID;
    }

    public void setEngineID(String engineID) {
        this.engineID = engineID;
    }

    public Integer getSecLevel() {
        return this.secLevel;
    }

    public void setSecLevel(Integer level) {
        // Zero and null both clear the level. For example, setSecLevel(0) makes getSecLevel return
        // null and drops SECURITY_LEVEL from the JSON.
        if (level != null && level != 0) {
            this.secLevel = level;
        }
        else {
            this.secLevel = null;
        }
    }

    public String getAuthProtocol() {
        return this.authProtocol;
    }

    public void setAuthProtocol(String version) {
        this.authProtocol = version;
    }

    public String getAuthPhrase() {
        return this.authPhrase;
    }

    public void setAuthPhrase(String passPhrase) {
        this.authPhrase = passPhrase;
    }

    public String getPrivProtocol() {
        return this.privProtocol;
    }

    public void setPrivProtocol(String version) {
        this.privProtocol = version;
    }

    public String getPrivhrase() {
        return this.privPhrase;
    }

    public void setPrivPhrase(String passPhrase) {
        this.privPhrase = passPhrase;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return this.port;
    }
    
    @Override
    public JSONObject credentialJson(boolean hidePassword) throws JSONException {
        
        JSONObject credentialJson = new JSONObject();

        credentialJson.put("TYPE", DEFAULT_TYPE);
        // org.json put removes a key whose value is null, so any of these String or Integer fields
        // left unset is simply absent from the result rather than present as JSON null.
        credentialJson.put("TRANSPORT_PROTOCOL", this.transportProtocol);
        credentialJson.put("VERSION", this.snmpVersion);
        credentialJson.put("ENGINE_ID", this.engineID);
        credentialJson.put("SECURITY_LEVEL", this.secLevel);
        credentialJson.put("PORT", this.port);

        // When hiding, the username or community string, both phrases and both protocol names are
        // all left out, not set to null. Only type, transport, version, engine ID, security level
        // and port remain.
        if (!hidePassword) {
            credentialJson.put("USERNAME_OR_COMMUNITY", this.username);
            credentialJson.put("AUTH_PHRASE", this.authPhrase);
            credentialJson.put("PRIV_PHRASE", this.privPhrase);
            credentialJson.put("AUTH_PROTOCOL", this.authProtocol);
            credentialJson.put("PRIV_PROTOCOL", this.privProtocol);
        }


        return credentialJson;
    }

 }
