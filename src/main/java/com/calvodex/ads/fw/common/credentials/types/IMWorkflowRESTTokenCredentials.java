/*
 * Holds the connection and token details for an IM workflow REST endpoint (host, protocol, port,
 * token, help object, device type) and writes them out as an IM_WORKFLOW_REST_TOKEN credential.
 * The device type also feeds the PRODUCT_ID value through CommonUtil.
 */
package com.calvodex.ads.fw.common.credentials.types;

import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class IMWorkflowRESTTokenCredentials extends BaseCredential {
    private static final String DEFAULT_TYPE = "IM_WORKFLOW_REST_TOKEN";
    private String host = null;
    private String protocol = null;
    private Integer port = null;
    private String authToken = null;
    private JSONObject help = null;
    private String deviceType = null;

    public String getHost() {
        return this.host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public Integer getPort() {
        return this.port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getAuthToken() {
        return this.authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public JSONObject getHelp() {
        return help;
    }

    public void setHelp(JSONObject help) {
        this.help = help;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public JSONObject credentialJson(boolean hidePassword) throws JSONException {
        JSONObject credentialJson = new JSONObject();
        credentialJson.put("TYPE", DEFAULT_TYPE);
        credentialJson.put("DEVICETYPE", JSONUtil.checkAndGetJSONNull(deviceType));
        // PRODUCT_ID is worked out from deviceType on every call, so changing the device type
        // changes it too. Its value goes to put directly, without checkAndGetJSONNull.
        credentialJson.put("PRODUCT_ID", CommonUtil.getProductId(deviceType));
        credentialJson.put("HOST", JSONUtil.checkAndGetJSONNull(host));
        credentialJson.put("PORT", JSONUtil.checkAndGetJSONNull(port));
        // A null protocol is reported as http, so PROTOCOL is never missing; a set protocol, such
        // as https, is written as given.
        if (protocol == null) {
            credentialJson.put("PROTOCOL", "http");
        }
        else {
            credentialJson.put("PROTOCOL", JSONUtil.checkAndGetJSONNull(protocol));
        }
        credentialJson.put("HELP", JSONUtil.checkAndGetJSONNull(help));
        if (!hidePassword) {
            credentialJson.put("AUTH_TOKEN", JSONUtil.checkAndGetJSONNull(authToken));
        }
        else {
            credentialJson.put("AUTH_TOKEN", JSONObject.NULL);
        }
        // isEditCred false is added only when no host is set; when a host is set, the key is
        // absent rather than true.
        if (host == null) {
            credentialJson.put("isEditCred", false);
        }
        return credentialJson;
    }
}
