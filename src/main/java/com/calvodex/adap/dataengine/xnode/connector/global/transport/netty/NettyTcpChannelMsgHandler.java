/*
 * Handles each message on a channel after authentication: the JSON text is parsed into a
 * TransportRequest and handed to the owning server's requestReceived, which processes it off the
 * event loop. Exceptions go to the server's handler, which closes the channel.
 */
package com.calvodex.adap.dataengine.xnode.connector.global.transport.netty;

import com.calvodex.adap.dataengine.xnode.connector.global.transport.TransportRequest;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;

import org.json.JSONObject;

public class NettyTcpChannelMsgHandler extends ChannelDuplexHandler {
    private NettyTcpServer nettyServer;

    public NettyTcpChannelMsgHandler(NettyTcpServer nettyServer) {
        this.nettyServer = nettyServer;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        JSONObject jMsg = new JSONObject((String) msg);
        TransportRequest request = new TransportRequest(jMsg);
        nettyServer.requestReceived(ctx.channel(),request);

    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
            throws Exception {
        nettyServer.exceptionCaught(ctx,cause);
    }
}
