/*
 * Guards a new TCP connection: each inbound JSON text is checked for username and password fields
 * against the configured connector credentials. On a match this handler swaps itself out of the
 * pipeline for the request handler and replies with an authentication_success status. Otherwise it
 * replies with error code 1 and stays in place, so the next message is checked again.
 */
package com.calvodex.adap.dataengine.xnode.connector.global.transport.netty;

import com.calvodex.adap.dataengine.xnode.bootstrap.Environment;
import com.calvodex.adap.dataengine.xnode.connector.global.transport.TransportRequest;
import com.calvodex.adap.dataengine.xnode.connector.global.transport.TransportResponse;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class NettyTcpChannelAuthenticator extends ChannelDuplexHandler {
    private NettyTcpServer nettyServer;

    public NettyTcpChannelAuthenticator(NettyTcpServer nettyServer) {
        this.nettyServer = nettyServer;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The message arrives as a String because the server pipeline puts a StringDecoder ahead
        // of this handler.
        JSONObject jMsg = new JSONObject((String) msg);

        String username = jMsg.optString("username", null);
        String password = jMsg.optString("password", null);
         TransportRequest request = new TransportRequest(jMsg);

        boolean usernameMatches = matches(username, Environment.XNODE_CONNECTOR_USERNAME.value());
        boolean passwordMatches = matches(password, Environment.XNODE_CONNECTOR_PASSWORD.value());
        // The non-short-circuit & evaluates both comparisons whatever the first one returns.
        if (usernameMatches & passwordMatches) {
            // The pipeline is changed before the reply, and the message that carried the
            // credentials is answered here rather than passed on to request processing.
            ctx.pipeline().remove(this);
            ctx.pipeline().addLast("request_processor",new NettyTcpChannelMsgHandler(nettyServer));
            TransportResponse response = TransportResponse.buildResponse(request,new JSONObject().put("status","authentication_success"));
            nettyServer.sendResponse(ctx.channel(),response);
        } else {
            TransportResponse response =  TransportResponse.buildErrorResponse(request,1,"Authentication failed!");
            nettyServer.sendResponse(ctx.channel(),response);
        }
    }

    private static boolean matches(String given, Object expected) {
        // A missing field, or a configured value that is not a String, never matches; otherwise
        // the UTF-8 bytes are compared with MessageDigest.isEqual.
        if (given == null || !(expected instanceof String)) {
            return false;
        }
        return MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8),
                ((String) expected).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
            throws Exception {
        nettyServer.exceptionCaught(ctx,cause);
    }
}
