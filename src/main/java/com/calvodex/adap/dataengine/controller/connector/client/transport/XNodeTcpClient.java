/*
 * Implements the XNodeClient transport over a NettyTcpClient created for the same node, and
 * forwards send, disconnect and status calls to it. connect opens the channel and then logs in, so
 * login happens before callers send anything.
 */
package com.calvodex.adap.dataengine.controller.connector.client.transport;

import com.calvodex.adap.dataengine.controller.connector.client.XNodeClient;
import com.calvodex.adap.dataengine.controller.connector.client.transport.netty.NettyTcpClient;
import com.calvodex.adap.dataengine.controller.engine.node.XNode;

import java.util.logging.Logger;

import org.json.JSONObject;

public class XNodeTcpClient extends XNodeClient{
    private NettyTcpClient nettyClient=null;
    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

    public XNodeTcpClient(XNode xnode){
        super(xnode);
        nettyClient=new NettyTcpClient(xnode);
    }

    @Override
    public void connect() throws Exception{
        nettyClient.connect();
        // Must follow nettyClient.connect(), because authenticate sends its request through that
        // same client.
        authenticate();
    }

    @Override
    public JSONObject sendMessage(JSONObject jMsg) throws Exception{
        return nettyClient.sendMessage(jMsg);
    }

    @Override
    public void disConnect() throws Exception{
        nettyClient.disConnect();
    }

    @Override

    public boolean isConnected() throws Exception{
        return nettyClient.isConnected();
    }
    /**
     * Sends the configured username, password and timeout under action session:/authenticate. A
     * null reply, or one without a response key, throws. A nonzero error_code throws with
     * error_msg when present, otherwise with the code. A response lacking error_code counts as
     * success.
     */
    public void authenticate() throws Exception {
        JSONObject jMsg=new JSONObject();
        jMsg.put("username",getSettings().xnode_connector_username.value());
        jMsg.put("password", getSettings().xnode_connector_password.value());
        jMsg.put("request_timeout",getSettings().xnode_connector_authentication_timeout.value());
        jMsg.put("action", "session:/authenticate");
        JSONObject jResp=sendMessage(jMsg);
        if(jResp!=null && jResp.has("response")){
            jResp=jResp.getJSONObject("response");
            if(jResp.has("error_code")){
                int errorCode=jResp.getInt("error_code");
                if(errorCode!=0){
                    if(jResp.has("error_msg")) throw new Exception("EXCEPTION while processing request on XNode, Msg : "+jResp.getString("error_msg"));
                    else throw new Exception("EXCEPTION while processing request on XNode, Error Code : "+errorCode);
                }
            }
        }
        else throw new Exception("EXCEPTION while processing request on XNode null/no response received!!");
    }


}
