package com.calvodex.adap.dataengine.xnode.connector.global.transport;

import com.calvodex.adap.dataengine.commons.utils.BasicNonBlockingComponent;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

/**
 * A server that receives requests on channels and answers them through the handlers of its
 * TransportService.
 */
public abstract class TransportServer extends BasicNonBlockingComponent {

    private final TransportService transportService;

    public TransportServer(TransportService transportService) {
        // The service is fixed here, but lookups go to its map on every request, so handlers
        // registered later are still found.
        this.transportService = transportService;
    }

    public TransportService transportService() {
        return transportService;
    }

    public abstract void requestReceived(Channel channel, TransportRequest request) throws Exception;

    public abstract void sendResponse(Channel channel, TransportResponse response) throws Exception;

    public abstract void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception;
}
