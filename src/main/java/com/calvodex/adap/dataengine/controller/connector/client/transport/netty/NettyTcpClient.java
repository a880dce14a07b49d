/*
 * Sends JSON requests to an XNode over one Netty TCP connection and blocks each caller until its
 * matching response arrives, its timeout fires, or the connection fails. connect builds the
 * pipeline (JSON framing, string codec, message handler) and opens the channel. sendMessage tags
 * each request with a fresh request_id, registers a RequestHolder in clientHandlers and schedules
 * a TimeoutHandler. Whichever of responseReceived, the timeout, exceptionCaught or the close
 * listener removes the id from clientHandlers first completes that request; the others find
 * nothing and skip it. Ids that timed out stay briefly in timeoutInfoHandlers so a late response
 * can be logged with its timings.
 */
package com.calvodex.adap.dataengine.controller.connector.client.transport.netty;

import com.calvodex.adap.dataengine.commons.concurrent.ConcurrentCollections;
import com.calvodex.adap.dataengine.commons.concurrent.ConcurrentMapLong;
import com.calvodex.adap.dataengine.commons.concurrent.FutureUtils;
import com.calvodex.adap.dataengine.controller.connector.client.transport.SyncTransportResponseListener;
import com.calvodex.adap.dataengine.controller.connector.client.transport.TransportResponseHandler;
import com.calvodex.adap.dataengine.controller.engine.node.XNode;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.oio.OioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.channel.socket.oio.OioSocketChannel;
import io.netty.handler.codec.json.JsonObjectDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.net.ConnectException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NettyTcpClient
{
    public static final String TCP_CLIENT_BOSS_THREAD_NAME_PREFIX = "tcp_client_boss";
    public static final String TCP_CLIENT_WORKER_THREAD_NAME_PREFIX = "tcp_client_worker";
    /**
     * Fixed at 2 by the constructor and used only to size the NIO event loop group.
     */
    private final int workerCount;
    /**
     * In milliseconds, since it is scheduled with TimeUnit.MILLISECONDS. A message's own
     * request_timeout field overrides it.
     */
    private final int defaultRequestTimeout;
    /**
     * incrementAndGet makes the first id 1. Ids are unique only within this client instance.
     */
    private final AtomicLong requestIdGenerator = new AtomicLong();

    /**
     * Set by connect and null until then; every send, status check and disconnect goes through its
     * channel.
     */
    private ChannelFuture channelFuture;
    private OioEventLoopGroup oioEventLoopGroup = null;
    private NioEventLoopGroup nioEventLoopGroup = null;

    /**
     * keyed by the request id
     */
    private final ConcurrentMapLong<RequestHolder> clientHandlers = ConcurrentCollections.newConcurrentMapLongWithAggressiveConcurrency();

    /**
     * An access-ordered LinkedHashMap capped at 100 entries, wrapped so that timeout threads and
     * the I/O thread can use it concurrently. If a late response's entry was already dropped, it
     * is logged as "handler not found" instead of with its timings.
     */
    private final Map<Long, TimeoutInfoHolder> timeoutInfoHandlers = Collections.synchronizedMap(
            new LinkedHashMap<Long, TimeoutInfoHolder>(100, .75F, true)
            {
                @Override
                protected boolean removeEldestEntry(Map.Entry eldest)
                {
                    // When a put would leave 101 entries, the least recently accessed one is
                    // evicted.
                    return size() > 100;
                }
            }
    );

    private XNode xnode;

    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

    public NettyTcpClient(XNode xnode)
    {
        this.xnode = xnode;
        this.workerCount = 2;
        this.defaultRequestTimeout = (int) xnode.getSettings().xnode_connector_request_timeout.value();
    }

    public long newRequestId()
    {
        return requestIdGenerator.incrementAndGet();
    }

    public void connect() throws Exception
    {
        boolean connectException = false;
        LOGGER.info("Going to connect to DataEngine XNode...");
        Bootstrap bootstrap = createBootstrap();

        // Host and port both come from the node settings.
        channelFuture = bootstrap.connect(xnode.getSettings().xnode_host.value(), (int) xnode.getSettings().xnode_connector_port.value());

        channelFuture.addListener(new ChannelFutureListener()
        {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception
            {
                // Only a ConnectException triggers the cleanup here. For any failed connect, the
                // sync call below rethrows the cause to the caller.
                if (!future.isSuccess() && future.cause() instanceof ConnectException)
                {
                    LOGGER.info("DataEngine XNode not reachable!");
                    disConnect();
                }
            }
        });

        // Registered before sync, so pending requests are failed whenever the channel closes,
        // whatever the reason.
        channelFuture.channel().closeFuture().addListener(new ChannelCloseListener());

        channelFuture.sync();
        LOGGER.info("CONNECTED to DataEngine XNode! channel {" + channelFuture.channel() + "}");
    }

    public void disConnect() throws InterruptedException
    {
        // Closes the channel and waits for the close to finish before shutting down the event loop
        // groups. The next connect creates fresh groups through createBootstrap.
        if (channelFuture != null && channelFuture.channel() != null)
        {
            channelFuture.channel().close();
            channelFuture.channel().closeFuture().syncUninterruptibly();
        }

        if (nioEventLoopGroup != null)
        {
            nioEventLoopGroup.shutdownGracefully();
        }

        if (oioEventLoopGroup != null)
        {
            oioEventLoopGroup.shutdownGracefully();
        }
        LOGGER.info("DISCONNECTED from DataEngine XNode! channel {" + channelFuture.channel() + "}");
    }

    public boolean isConnected() throws InterruptedException
    {
        // Requires an open channel, whereas sendMessage also requires it to be active (connected).
        return !(channelFuture == null || channelFuture.channel() == null)
                && channelFuture.channel().isOpen();
    }

    public JSONObject sendMessage(JSONObject jMsg) throws Exception
    {
        long requestId = newRequestId();
        // Created before the channel check, so its sentTime is taken at this point.
        final TimeoutHandler timeoutHandler = new TimeoutHandler(requestId);

        if (channelFuture != null &&
                channelFuture.channel() != null
                && channelFuture.channel().isActive())
        {
            try
            {
                int requestTimeout = jMsg.optInt("request_timeout", defaultRequestTimeout);
                SyncTransportResponseListener listener = new SyncTransportResponseListener(requestTimeout);

                TransportResponseHandler responseHandler = new TransportResponseHandler(listener);
                // The holder is registered before the write so that even an immediate response
                // finds it. getString throws if the message has no "action", which leads into the
                // catch below.
                clientHandlers.put(requestId, new RequestHolder(responseHandler, jMsg.getString("action"), timeoutHandler));
                // Written into the outgoing JSON; responseReceived reads request_id back from each
                // response to find the matching holder.
                jMsg.put("request_id", requestId);

                // Scheduled only after the holder is registered, so a timeout that fires finds it
                // in clientHandlers.
                timeoutHandler.future = xnode.schedule(timeoutHandler, requestTimeout, TimeUnit.MILLISECONDS);
                Channel channel = channelFuture.channel();

                channel.writeAndFlush(jMsg.toString());
                // Blocks on the listener until the response handler is given either the response
                // or an exception from the timeout, an error or a channel close.
                return listener.get();
            } catch (Throwable e)
            {
                // Removing first claims the request. If it was still present, nobody else
                // completed it, so the timeout is cancelled; cancel asserts the id is already
                // gone, which is why the removal comes first.
                final RequestHolder holderToNotify = clientHandlers.remove(requestId);
                if (holderToNotify != null)
                {
                    // If holderToNotify == null then handler has already been taken care of.
                    holderToNotify.cancelTimeout();
                }

                throw e;
            }
        } else
        {
            LOGGER.severe("Netty TCP channel not active!");
            // No holder is registered and no request is written, but the request id is still used
            // up.
            return null;
        }
    }

    public void responseReceived(Channel channel, JSONObject jMsg) throws Exception
    {
        long requestId = jMsg.getLong("request_id");
        // The removal decides ownership. A null result means a timeout, an error or a close
        // already completed this request.
        final RequestHolder holder = clientHandlers.remove(requestId);

        if (holder == null)
        {
            checkForTimeout(requestId);
            return;
        }
        // Cancelled after the removal, which satisfies the assertion in TimeoutHandler.cancel.
        holder.cancelTimeout();
        holder.handler().handleResponse(jMsg);
    }

    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception
    {
        LOGGER.severe("NettyTcpClient Error : [" + cause.getMessage() + "]");

        // Every pending request gets this error. Each per-key remove guards against a response or
        // timeout that completes the same request at the same time.
        for (Map.Entry<Long, RequestHolder> entry : clientHandlers.entrySet())
        {
            final RequestHolder holderToNotify = clientHandlers.remove(entry.getKey());
            if (holderToNotify == null)
            {
                continue;
            }
            holderToNotify.cancelTimeout();
            holderToNotify.handler().handleException((Exception) cause);
        }

        cause.printStackTrace();
        ctx.close();
        // After all pending requests are failed, the channel is closed and the event loop groups
        // are shut down, so the client must connect again.
        disConnect();
    }

    private Bootstrap createBootstrap()
    {
        Bootstrap bootstrap = new Bootstrap();

        // The blocking setting selects OIO with one thread; otherwise NIO is used with workerCount
        // threads.
        if ((boolean) xnode.getSettings().xnode_connector_tcp_blocking_client.value())
        {
            oioEventLoopGroup = new OioEventLoopGroup(1);
            bootstrap.group(oioEventLoopGroup);
            bootstrap.channel(OioSocketChannel.class);
        } else
        {
            nioEventLoopGroup = new NioEventLoopGroup(workerCount);
            bootstrap.group(nioEventLoopGroup);
            bootstrap.channel(NioSocketChannel.class);
        }

        bootstrap.handler(new ClientChannelInitializer());
        // validate throws if the group or channel type was not set.
        bootstrap.validate();

        return bootstrap;
    }

    protected class ClientChannelInitializer extends ChannelInitializer<Channel>
    {
        @Override
        protected void initChannel(Channel ch) throws Exception
        {
            // Splits the byte stream into whole JSON objects, with a maximum size given in MB. For
            // example, a setting of 5 gives 5*1024*1024 = 5,242,880 bytes. StringDecoder must
            // follow it because the message handler casts each frame to String.
            ch.pipeline().addLast(new JsonObjectDecoder((int) xnode.getSettings().xnode_connector_tcp_json_decode_size_mb.value() * 1024 * 1024));
            ch.pipeline().addLast(new StringDecoder());
            ch.pipeline().addLast(new StringEncoder());
            ch.pipeline().addLast("message_handler", new NettyClientMessageChannelHandler(NettyTcpClient.this));
        }

        /**
         * Netty removes a ChannelInitializer from the pipeline once initChannel finishes, so this
         * only sees exceptions raised while the initializer is still installed.
         */
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception
        {
            LOGGER.severe("NettyTcpClient-ClientChannelInitializer Error : [" + cause.getMessage() + "]");
            NettyTcpClient.this.exceptionCaught(ctx, cause);
        }
    }

    /**
     * Called only when a response arrives with no registered holder, to tell a late response to a
     * timed-out request apart from an unknown id.
     */
    protected void checkForTimeout(long requestId)
    {
        // if we can't remove the future, it must have already been removed by the timeout handler
        if (clientHandlers.get(requestId) != null)
        {
            return;
        }

        // Removing the entry means each late response is logged with timings only once. For
        // example, a request sent 5000 ms ago that timed out at 3000 ms logs sent [5000ms] ago,
        // timed out [2000ms] ago.
        TimeoutInfoHolder timeoutInfoHolder = timeoutInfoHandlers.remove(requestId);
        if (timeoutInfoHolder != null)
        {
            long time = System.currentTimeMillis();
            LOGGER.warning(new StringBuilder()
                    .append("Received response for a request that has timed out, sent [").append(time - timeoutInfoHolder.sentTime()).append("ms] ago, timed out [").append(time - timeoutInfoHolder.timeoutTime()).append("ms] ago, ")
                    .append("action [").append(timeoutInfoHolder.action()).append("], id [").append(requestId).append("]")
                    .toString());
        } else
        {
            // Reached for ids never sent by this client, ids already logged, or ids evicted from
            // the 100-entry map.
            LOGGER.warning("Transport response handler not found of id [" + requestId + "]");
        }
    }

    /**
     * Holds what a pending request needs: the handler that completes the caller, the action name
     * for log messages, and the timeout to cancel.
     */
    static class RequestHolder
    {

        private final TransportResponseHandler handler;
        private final String action;
        private final TimeoutHandler timeoutHandler;

        RequestHolder(TransportResponseHandler handler, String action, TimeoutHandler timeoutHandler)
        {
            this.handler = handler;
            this.action = action;
            this.timeoutHandler = timeoutHandler;
        }

        public TransportResponseHandler handler()
        {
            return handler;
        }

        public String action()
        {
            return action;
        }

        public void cancelTimeout()
        {
            if (timeoutHandler != null)
            {
                timeoutHandler.cancel();
            }
        }
    }

    /**
     * One instance per request, scheduled on the node's scheduler. It fails the request if the
     * request is still pending when it runs.
     */
    private class TimeoutHandler implements Runnable
    {

        private final long requestId;
        private final long sentTime = System.currentTimeMillis();
        /**
         * Volatile because the sending thread assigns it after scheduling, while response, error
         * and close paths read it on other threads.
         */
        volatile ScheduledFuture future;

        TimeoutHandler(long requestId)
        {
            this.requestId = requestId;
        }

        @Override
        public void run()
        {
            // we get first to make sure we only add the TimeoutInfoHandler if needed.
            final RequestHolder holder = clientHandlers.get(requestId);
            if (holder != null)
            {
                // add it to the timeout information holder, in case we are going to get a response later
                long timeoutTime = System.currentTimeMillis();
                timeoutInfoHandlers.put(requestId, new TimeoutInfoHolder(holder.action(), sentTime, timeoutTime));
                // now that we have the information visible via timeoutInfoHandlers, we try to remove the request id
                final RequestHolder removedHolder = clientHandlers.remove(requestId);
                if (removedHolder != null)
                {
                    assert removedHolder == holder : "two different holder instances for request [" + requestId + "]";
                    // The message reports the elapsed time. For example, sent at 1000 ms and fired
                    // at 4000 ms gives timed out after [3000ms].
                    removedHolder.handler().handleException(new Exception("request_id [" + requestId + "] timed out after [" + (timeoutTime - sentTime) + "ms]"));
                } else
                {
                    // response was processed, remove timeout info.
                    timeoutInfoHandlers.remove(requestId);
                }
            }
        }

        /**
         * Callers must remove the request id from clientHandlers first; the assertion checks this
         * when assertions are enabled.
         */
        public void cancel()
        {
            assert (clientHandlers.get(requestId) == null) : "cancel must be called after the requestId ["
                    + requestId + "] has been removed from clientHandlers";
            FutureUtils.cancel(future);
        }
    }

    /**
     * An immutable record of a timed-out request, used only to log a response that arrives after
     * its timeout.
     */
    private static class TimeoutInfoHolder
    {

        private final String action;
        private final long sentTime;
        private final long timeoutTime;

        TimeoutInfoHolder(String action, long sentTime, long timeoutTime)
        {
            this.action = action;
            this.sentTime = sentTime;
            this.timeoutTime = timeoutTime;
        }

        public String action()
        {
            return action;
        }

        public long sentTime()
        {
            return sentTime;
        }

        public long timeoutTime()
        {
            return timeoutTime;
        }
    }

    /**
     * Runs when the channel's close future completes. It fails every request still pending with a
     * fixed exception so that callers blocked in sendMessage return.
     */
    private class ChannelCloseListener implements ChannelFutureListener
    {

        @Override
        public void operationComplete(final ChannelFuture future) throws Exception
        {
            if (!clientHandlers.isEmpty())
            {
                LOGGER.severe("XNODE connection closed with pending requests!");
                for (Map.Entry<Long, RequestHolder> entry : clientHandlers.entrySet())
                {
                    // The per-key remove skips requests that a response or timeout completed while
                    // the loop was running.
                    final RequestHolder holderToNotify = clientHandlers.remove(entry.getKey());
                    if (holderToNotify == null)
                    {
                        continue;
                    }
                    LOGGER.severe("PENDING ACTION : " + holderToNotify.action());
                    holderToNotify.cancelTimeout();
                    holderToNotify.handler().handleException(new Exception(
                            "XNODE connection closed abruptly! Check the node logs!"
                    ));
                }
            }
        }
    }
}
