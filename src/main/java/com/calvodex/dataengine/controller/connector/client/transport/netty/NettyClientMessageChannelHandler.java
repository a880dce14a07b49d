/*
 * Ends the client pipeline: it parses each decoded text frame as a JSONObject and passes it to the
 * owning NettyTcpClient with its channel. It also forwards pipeline exceptions to that client,
 * which then fails all pending requests and disconnects.
 */
package com.calvodex.dataengine.controller.connector.client.transport.netty;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;

import java.util.logging.Logger;

import org.json.JSONObject;

public class NettyClientMessageChannelHandler extends ChannelDuplexHandler {

    private NettyTcpClient nettyClient;

    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

    public NettyClientMessageChannelHandler(NettyTcpClient nettyClient) {
        this.nettyClient = nettyClient;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // msg is a String because StringDecoder comes before this handler in the pipeline. The
        // UTF-8 byte count is computed even when FINE logging is off.
        LOGGER.fine("RESPONSE size in bytes : "+((String)msg).getBytes("UTF-8").length);
        final JSONObject jMsg = new JSONObject((String) msg);
        nettyClient.responseReceived(ctx.channel(), jMsg);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        LOGGER.severe("NettyClientMessageChannelHandler Error : [" + cause.getMessage() + "]");
        nettyClient.exceptionCaught(ctx, cause);
    }

}
