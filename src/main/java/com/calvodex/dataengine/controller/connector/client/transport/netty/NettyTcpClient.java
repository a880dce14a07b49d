/*
 * A synchronous request/response JSON client over one Netty TCP connection to an XNode. connect
 * builds a bootstrap (blocking OIO or NIO, chosen by a setting) whose pipeline splits the byte
 * stream into JSON objects, turns them into strings and hands them to
 * NettyClientMessageChannelHandler. sendMessage stamps each message with a fresh request_id,
 * registers a RequestHolder in clientHandlers, schedules a TimeoutHandler on the xnode, writes,
 * then blocks on its listener. A response, the timeout, a pipeline exception or a channel close
 * can each complete a request; every path removes the entry first and skips it if remove returned
 * null, so only the path that obtained the holder notifies it. connect must run first; until then
 * sendMessage returns null.
 */
package com.calvodex.dataengine.controller.connector.client.transport.netty;

import com.calvodex.adap.dataengine.commons.concurrent.ConcurrentCollections;
import com.calvodex.adap.dataengine.commons.concurrent.ConcurrentMapLong;
import com.calvodex.adap.dataengine.commons.concurrent.FutureUtils;
import com.calvodex.dataengine.controller.connector.client.transport.SyncTransportResponseListener;
import com.calvodex.dataengine.controller.connector.client.transport.TransportResponseHandler;
import com.calvodex.dataengine.controller.engine.node.XNode;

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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NettyTcpClient {

    public static final String TCP_CLIENT_BOSS_THREAD_NAME_PREFIX = "tcp_client_boss";
    public static final String TCP_CLIENT_WORKER_THREAD_NAME_PREFIX = "tcp_client_worker";
    //Netty thread pool size
    private final int workerCount;
    /**
     * Milliseconds, because it is scheduled with TimeUnit.MILLISECONDS. It is read once in the
     * constructor, and a message's own "request_timeout" overrides it.
     */
    private final int defaultRequestTimeout;

    /**
     * incrementAndGet makes the first id 1.
     */
    private final AtomicLong requestIdGenerator = new AtomicLong();

    /**
     * Null until connect runs, so isConnected is false and sendMessage returns null before then.
     */
    private ChannelFuture channelFuture;

    // EventLoopGroup is the multithreaded event loop that handles I/O operation.
    private OioEventLoopGroup oioEventLoopGroup = null;
    /**
     * createBootstrap creates only one of these two groups, depending on the blocking setting;
     * disConnect shuts down whichever is non-null.
     */
    private NioEventLoopGroup nioEventLoopGroup = null;

    //clientHandlers store the request id and response handler
    private final ConcurrentMapLong<RequestHolder> clientHandlers = ConcurrentCollections.newConcurrentMapLongWithAggressiveConcurrency();
    /**
     * The access-ordered LinkedHashMap (third argument true) drops its least recently accessed
     * entry once it holds more than 100. If over 100 timed-out requests stay unanswered, the
     * oldest lose their late-response log details. It is synchronized because timeout tasks and
     * I/O threads both use it.
     */
    private final Map<Long, TimeoutInfoHolder> timeoutInfoHandlers = Collections.synchronizedMap(new LinkedHashMap<Long, TimeoutInfoHolder>(100, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 100;
        }
    });

    private XNode xnode;

    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

    public NettyTcpClient(XNode xnode) {
        this.xnode = xnode;
        this.workerCount = 2;
        defaultRequestTimeout =xnode.getSettings().xnode_connector_request_timeout.value();
    }

    public long newRequestId() {
        return requestIdGenerator.incrementAndGet();
    }

    public void connect() throws Exception {
        boolean connectException=false;
        LOGGER.info("Going to connect to DataEngine XNode...");
        Bootstrap bootstrap = createBootstrap();
        channelFuture = bootstrap.connect(xnode.getSettings().xnode_host.value(), xnode.getSettings().xnode_connector_port.value());
        // Only a ConnectException failure triggers disConnect here, which also shuts down the
        // event loop group that was just created.
        channelFuture.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                if(!future.isSuccess()){
                    if (future.cause() instanceof ConnectException) {
                        LOGGER.info("DataEngine XNode not reachable!");
                        disConnect();
                    }
                }
            }
        });
        // Registered before sync, so pending requests are failed on any later close, not only
        // during connect.
        channelFuture.channel().closeFuture().addListener(new ChannelCloseListener());
        // Blocks until the connect attempt finishes and rethrows its failure, so an unreachable
        // node makes connect throw.
        channelFuture.sync();
        LOGGER.info("CONNECTED to DataEngine XNode! channel {" + channelFuture.channel() + "}");
    }


    public void disConnect() throws InterruptedException {
        if (channelFuture != null && channelFuture.channel() != null) {
            channelFuture.channel().close();
            // Waits for the close to complete before the event loop groups are shut down.
            channelFuture.channel().closeFuture().syncUninterruptibly();
        }
        if(nioEventLoopGroup != null){
            nioEventLoopGroup.shutdownGracefully();
        }
        if(oioEventLoopGroup != null) {
            oioEventLoopGroup.shutdownGracefully();
        }
        LOGGER.info("DISCONNECTED from DataEngine XNode! channel {" + channelFuture.channel() + "}");
    }

    /**
     * Check the engine connection status
     * @return true if engine connect is open, otherwise false
     */
    public boolean isConnected() throws InterruptedException {

        // Uses isOpen, while sendMessage requires isActive, so an open channel that is not
        // connected reports true here yet cannot send.
        return (channelFuture != null && channelFuture.channel() != null && channelFuture.channel().isOpen());
    }

/**
 * Sends a message to the engine and waits for its response
 * @return the response, or null if the channel is not active
 * @throws Exception
 */
    public JSONObject sendMessage(JSONObject jMsg) throws Exception {

        // The id and TimeoutHandler are created even when the channel turns out to be inactive.
        // The handler records sentTime when it is constructed.
        long requestId = newRequestId();
        TimeoutHandler timeoutHandler = new TimeoutHandler(requestId);
        if (channelFuture != null && channelFuture.channel() != null && channelFuture.channel().isActive()) {
            try {
                // For example {"action":"x","request_timeout":500} fails after 500 ms instead of
                // the default.
                int requestTimeout = jMsg.optInt("request_timeout", defaultRequestTimeout);
                final SyncTransportResponseListener listener = new SyncTransportResponseListener(requestTimeout);
                final TransportResponseHandler responseHandler = new TransportResponseHandler(listener);
                // getString throws if "action" is absent, before anything is registered.
                // Registering before the write lets a fast response find its holder.
                clientHandlers.put(requestId, new RequestHolder(responseHandler, jMsg.getString("action"), timeoutHandler));
                // Mutates the caller's object; the server must echo request_id, because
                // responseReceived matches responses on it.
                jMsg.put("request_id", requestId);
                //Schedule for request time out response
                timeoutHandler.future = xnode.schedule(timeoutHandler, requestTimeout, TimeUnit.MILLISECONDS);
                final Channel channel = channelFuture.channel();
                channel.writeAndFlush(jMsg.toString());
                // Blocks the caller until the handler is completed by a response, the timeout
                // task, a pipeline exception or the close listener.
                return listener.get();
            } catch (final Throwable e) {
                // Any failure, including one raised by get, removes the request if it is still
                // registered and stops its timer before rethrowing.
                final RequestHolder holderToNotify = clientHandlers.remove(requestId);
                // If holderToNotify == null then handler has already been taken care of.
                if (holderToNotify != null) {
                    holderToNotify.cancelTimeout();
                }
                throw e;
            }
        }
        LOGGER.severe("Netty TCP channel not active!");
        // Null means nothing was sent and nothing was registered.
        return null;
    }

    public void responseReceived(Channel channel, JSONObject jMsg) throws Exception {
        // A frame without request_id throws here.
        long requestId = jMsg.getLong("request_id");
        final RequestHolder holder = clientHandlers.remove(requestId);
        // No holder means the request already timed out or failed, or the id is unknown;
        // checkForTimeout logs which.
        if(holder == null){
            checkForTimeout(requestId);
            return;
        }
        // Cancelled only after the remove, which satisfies the assertion in TimeoutHandler.cancel.
        holder.cancelTimeout();
        holder.handler().handleResponse(jMsg);
    }

    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        LOGGER.severe("NettyTcpClient Error : [" + cause.getMessage() + "]");
        // Removing each key and skipping null results tolerates responses or timeouts that remove
        // entries during the loop.
        Iterator<Map.Entry<Long, RequestHolder>> entryItr = clientHandlers.entrySet().iterator();
        while (entryItr.hasNext()) {
            Map.Entry<Long, RequestHolder> entry = entryItr.next();
            final RequestHolder holderToNotify = clientHandlers.remove(entry.getKey());
            if (holderToNotify == null) {
                continue;
            }
            holderToNotify.cancelTimeout();
            holderToNotify.handler().handleException((Exception) cause);
        }
        cause.printStackTrace();
        // Closing fires ChannelCloseListener, but the map is already drained, so no request is
        // notified twice.
        ctx.close();
        disConnect();
    }

    private Bootstrap createBootstrap() {
        Bootstrap bootstrap = new Bootstrap();
        // Blocking mode uses a one-thread OIO group; otherwise NIO runs with workerCount (2)
        // threads.
        if(xnode.getSettings().xnode_connector_tcp_blocking_client.value()){
            oioEventLoopGroup = new OioEventLoopGroup(1);
            bootstrap.group(oioEventLoopGroup);
            bootstrap.channel(OioSocketChannel.class);
        }
        else{
            nioEventLoopGroup = new NioEventLoopGroup(workerCount);
            bootstrap.group(nioEventLoopGroup);
            bootstrap.channel(NioSocketChannel.class);
        }

        bootstrap.handler(new ClientChannelInitializer());
        // Throws if the group or channel type is missing.
        bootstrap.validate();
        return bootstrap;
    }

    protected class ClientChannelInitializer extends ChannelInitializer<Channel> {
        @Override
        protected void initChannel(Channel ch) throws Exception {
            // Splits the inbound stream into complete top-level JSON objects. The size limit
            // setting is in MB and converted to bytes, so 10 gives 10,485,760.
            ch.pipeline().addLast(new JsonObjectDecoder(xnode.getSettings().xnode_connector_tcp_json_decode_size_mb.value() * 1024 * 1024));
            // Inbound path: bytes, then JSON frame, then String. StringEncoder handles the strings
            // that sendMessage writes.
            ch.pipeline().addLast(new StringDecoder());
            ch.pipeline().addLast(new StringEncoder());
            // Added last so that it receives decoded Strings.
            ch.pipeline().addLast("message_handler", new NettyClientMessageChannelHandler(NettyTcpClient.this));
        }

        /**
         * Overrides ChannelInitializer's handler for errors raised while this initializer is still
         * in the pipeline.
         */
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            LOGGER.severe("NettyTcpClient-ClientChannelInitializer Error : [" + cause.getMessage() + "]");
            NettyTcpClient.this.exceptionCaught(ctx, cause);
        }
    }

    protected void checkForTimeout(long requestId) {
        // still pending, nothing to report
        if (clientHandlers.get(requestId) != null) {
            return;
        }
        // try and get the timeout request
        TimeoutInfoHolder timeoutInfoHolder = timeoutInfoHandlers.remove(requestId);
        if (timeoutInfoHolder != null) {
            long time = System.currentTimeMillis();
            // Example: sent at t=1000, timed out at t=1500, response at t=1700 gives "sent [700ms]
            // ago, timed out [200ms] ago".
            LOGGER.warning("Received response for a request that has timed out, sent [" + (time - timeoutInfoHolder.sentTime()) + "ms]"+" ago, timed out [" + (time - timeoutInfoHolder.timeoutTime()) + "ms] ago"
                                                                                                       + ", " + "action [" + timeoutInfoHolder.action() + "]"
                                                                                                       + ", " + "id [" + requestId + "]");
        } else {
            LOGGER.warning("Transport response handler not found of id [" + requestId + "]");
        }
    }

    /**
     * Binds one pending request's response handler, its action (used only for logging) and its
     * timeout task.
     */
    static class RequestHolder {

        private final TransportResponseHandler handler;

        private final String action;

        private final TimeoutHandler timeoutHandler;

        RequestHolder(TransportResponseHandler handler, String action, TimeoutHandler timeoutHandler) {
            this.handler = handler;
            this.action = action;
            this.timeoutHandler = timeoutHandler;
        }

        public TransportResponseHandler handler() {
            return this.handler;
        }

        public String action() {
            return this.action;
        }

        /**
         * sendMessage always supplies a TimeoutHandler; the null check only guards other
         * construction.
         */
        public void cancelTimeout() {
            if (timeoutHandler != null) {
                timeoutHandler.cancel();
            }
        }
    }

    // information about a timed-out request
    private static class TimeoutInfoHolder {

        /**
         * Both times are epoch milliseconds from System.currentTimeMillis.
         */
        private final String action;
        private final long sentTime;
        private final long timeoutTime;

        TimeoutInfoHolder(String action, long sentTime, long timeoutTime) {
            this.action = action;
            this.sentTime = sentTime;
            this.timeoutTime = timeoutTime;
        }

        public String action() {
            return action;
        }

        public long sentTime() {
            return sentTime;
        }

        public long timeoutTime() {
            return timeoutTime;
        }
    }

    /**
     * Runs on the xnode scheduler requestTimeout ms after sendMessage and fails the request if it
     * is still pending.
     */
    private class TimeoutHandler implements Runnable {

        private final long requestId;

        /**
         * Captured when sendMessage builds the handler, slightly before the write.
         */
        private final long sentTime = System.currentTimeMillis();

        volatile ScheduledFuture future;

        TimeoutHandler(long requestId) {
            this.requestId = requestId;
        }

        @Override
        public void run() {
            // we get first to make sure we only add the TimeoutInfoHandler if needed.
            final RequestHolder holder = clientHandlers.get(requestId);
            if (holder != null) {
                // add it to the timeout information holder, in case we are going to get a response later
                long timeoutTime = System.currentTimeMillis();
                // Published before the removal, so a response arriving just after the removal is
                // still recognised by checkForTimeout.
                timeoutInfoHandlers.put(requestId, new TimeoutInfoHolder(holder.action(), sentTime, timeoutTime));
                // now that we have the information visible via timeoutInfoHandlers, we try and remove the client handler
                final RequestHolder removedHolder = clientHandlers.remove(requestId);
                if (removedHolder != null) {
                    assert removedHolder == holder : "two different holder instances for request [" + requestId + "]";
                    // With a 500 ms timeout the message reads about "request_id [7] timed out
                    // after [500ms]", plus any scheduling delay.
                    removedHolder.handler().handleException(new Exception("request_id [" + requestId + "] timed out after [" + (timeoutTime - sentTime) + "ms]"));
                } else {
                    // response was processed, remove timeout info.
                    timeoutInfoHandlers.remove(requestId);
                }
            }
        }

        /**
         * Cancels timeout handling. Note that if the timeout handling has
         * already been invoked it has no effect.
         */
        public void cancel() {
            // Checked only when assertions are enabled.
            assert clientHandlers.get(requestId) == null : "cancel must be called after the requestId [" + requestId + "] has been removed from clientHandlers";
            FutureUtils.cancel(future);
        }
    }

    /**
     * Runs once the channel closes for any reason and fails every request still registered.
     */
    private class ChannelCloseListener implements ChannelFutureListener {
        @Override
        public void operationComplete(ChannelFuture future) throws Exception {
            if (!clientHandlers.isEmpty()) {
                LOGGER.severe("XNODE connection closed with pending requests!");
                Iterator<Map.Entry<Long, RequestHolder>> entryItr = clientHandlers.entrySet().iterator();
                while (entryItr.hasNext()) {
                    Map.Entry<Long, RequestHolder> entry = entryItr.next();
                    // Can return null if a response or timeout removed the entry during iteration;
                    // such entries are skipped.
                    final RequestHolder holderToNotify = clientHandlers.remove(entry.getKey());
                    if (holderToNotify == null) {
                        continue;
                    }
                    LOGGER.severe("PENDING ACTION : "+holderToNotify.action());
                    holderToNotify.cancelTimeout();
                    holderToNotify.handler().handleException(new Exception("XNODE connection closed abruptly! Check the node logs!"));
                }
            }

        }
    }

}
