/*
 * XNode client that sends JSON messages over a Netty TCP connection and authenticates right after
 * connecting. connect opens the connection, then sends a session:/authenticate request carrying
 * the configured username, password and timeout. sendMessage, disConnect and isConnected pass
 * straight through to the Netty client.
 */
package com.calvodex.dataengine.controller.connector.client.transport;

import com.calvodex.dataengine.controller.connector.client.XNodeClient;
import com.calvodex.dataengine.controller.connector.client.transport.netty.NettyTcpClient;
import com.calvodex.dataengine.controller.engine.node.XNode;

import java.util.logging.Logger;

import org.json.JSONObject;

public class XNodeTcpClient extends XNodeClient {

    private NettyTcpClient nettyClient = null;
    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

    public XNodeTcpClient(XNode xnode) {
        super(xnode);
        nettyClient = new NettyTcpClient(xnode);
    }

    @Override
    public void connect() throws Exception {
        nettyClient.connect();
        // Authentication runs on every connect, so a failed login makes connect throw after the
        // Netty connection has already been made.
        authenticate();
    }

    @Override
    public JSONObject sendMessage(JSONObject jMsg) throws Exception {
        return nettyClient.sendMessage(jMsg);
    }

    @Override
    public void disConnect() throws Exception {
        nettyClient.disConnect();
    }

    @Override
    public boolean isConnected() throws Exception {
        return nettyClient.isConnected();
    }

    public void authenticate() throws Exception {

        JSONObject jMsg = new JSONObject();
        jMsg.put("username", getSettings().xnode_connector_username.value());
        jMsg.put("password", getSettings().xnode_connector_password.value());
        jMsg.put("request_timeout", getSettings().xnode_connector_authentication_timeout.value());
        jMsg.put("action", "session:/authenticate");

        JSONObject jResp = sendMessage(jMsg);

        // A missing reply, or one without a response object, fails the login. Inside response, a
        // nonzero error_code fails with error_msg when present and with the code otherwise; a
        // missing error_code or a value of 0 counts as success.
        if (jResp == null || !jResp.has("response")) {
            throw new Exception("EXCEPTION while processing request on XNode null/no response received!!");
        } else {
            if (jResp.has("response")) {
                jResp = jResp.getJSONObject("response");
                if (jResp.has("error_code")) {
                    int errorCode = jResp.getInt("error_code");
                    if (errorCode != 0) {
                        if (jResp.has("error_msg")) {
                            throw new Exception("EXCEPTION while processing request on XNode, Msg : " + jResp.getString("error_msg"));
                        } else {
                            throw new Exception("EXCEPTION while processing request on XNode, Error Code : " + errorCode);
                        }
                    }
                }
            }
        }

    }
}
