/*
 * Turns each inbound message, which earlier pipeline stages have already made into a String, into
 * a JSONObject and hands it to the owning NettyTcpClient with its channel. Pipeline exceptions are
 * logged and passed to the same client, which fails pending requests and disconnects.
 */
package com.calvodex.adap.dataengine.controller.connector.client.transport.netty;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;

import java.util.logging.Logger;

import org.json.JSONObject;

public class NettyClientMessageChannelHandler extends ChannelDuplexHandler
{
    private NettyTcpClient nettyClient;
    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

    public NettyClientMessageChannelHandler(NettyTcpClient nettyClient)
    {
        this.nettyClient = nettyClient;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception
    {
        // The String cast relies on the StringDecoder added ahead of this handler in
        // ClientChannelInitializer. The logged size is the message's UTF-8 byte length.
        LOGGER.fine("RESPONSE size in bytes : " + ((String) msg).getBytes("UTF-8").length);
        JSONObject jMsg = new JSONObject((String) msg);
        nettyClient.responseReceived(ctx.channel(), jMsg);
    }

    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception
    {
        LOGGER.severe("NettyClientMessageChannelHandler Error : [" + cause.getMessage() + "]");
        nettyClient.exceptionCaught(ctx, cause);
    }

}
