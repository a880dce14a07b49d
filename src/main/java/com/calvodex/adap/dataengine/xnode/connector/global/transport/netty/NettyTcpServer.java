/*
 * Runs the connector's TCP endpoint on Netty. Start binds the configured port with either a
 * blocking (OIO) or non-blocking (NIO) event loop group of five threads. Every accepted connection
 * gets a pipeline that frames JSON objects, decodes them to strings and authenticates before any
 * request is processed. Authenticated requests go to a fixed thread pool, are dispatched by action
 * type through the transport service, and are answered as JSON text on the same channel. Stop and
 * fail share one teardown that closes the listening channel, the event loop groups and the pool.
 */
package com.calvodex.adap.dataengine.xnode.connector.global.transport.netty;

import com.calvodex.adap.dataengine.commons.concurrent.CommonThreadFactory;
import com.calvodex.adap.dataengine.xnode.bootstrap.Environment;
import com.calvodex.adap.dataengine.xnode.connector.global.transport.TransportRequest;
import com.calvodex.adap.dataengine.xnode.connector.global.transport.TransportResponse;
import com.calvodex.adap.dataengine.xnode.connector.global.transport.TransportServer;
import com.calvodex.adap.dataengine.xnode.connector.global.transport.TransportService;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.oio.OioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.oio.OioServerSocketChannel;
import io.netty.handler.codec.json.JsonObjectDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.io.PrintStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.io.IoBuilder;

public class NettyTcpServer extends TransportServer {

    public static final String TCP_SERVER_WORKER_THREAD_NAME_PREFIX = "tcp_server_worker"; //NO I18N

    /**
     * Thread count for whichever event loop group createServerBootstrap builds.
     */
    protected final int eventLoopThreadCount = 5;
    protected int requestHandlerThreadCount;
    protected final int requestHandlerMinThreadCount = 5;
    protected final int requestHandlerMaxThreadCount = 30;
    private ChannelFuture channelFuture;
    private ExecutorService executorService;
    private OioEventLoopGroup oioEventLoopGroup = null;
    private NioEventLoopGroup nioEventLoopGroup = null;

    private static final Logger LOGGER = LogManager.getLogger("NetTrace");

    public NettyTcpServer(TransportService transportService) {
        super(transportService);
        // The configured worker count is clamped to 5..30: for example 2 becomes 5, 50 becomes 30
        // and 12 stays 12.
        requestHandlerThreadCount = Environment.XNODE_CONNECTOR_TCP_NETTY_WORKER_COUNT.value();
        if (requestHandlerThreadCount < requestHandlerMinThreadCount) {
            requestHandlerThreadCount = requestHandlerMinThreadCount;
        }

        if (requestHandlerThreadCount > requestHandlerMaxThreadCount) {
            requestHandlerThreadCount = requestHandlerMaxThreadCount;
        }
    }


    @Override
    protected boolean doStart() throws Exception {
        return startServer("NettyTCPServer");
    }

    @Override
    protected boolean doStop() throws Exception {
        return stopServer();
    }

    /**
     * Closing adds no work beyond what stop or fail already released.
     */
    @Override
    protected boolean doClose() throws Exception {
        return true;
    }

    @Override
    protected boolean doFail() throws Exception {
        return stopServer();
    }

    private boolean startServer(String name) throws Exception {

        ServerBootstrap serverBootstrap;
        boolean serverStarted = false;
        serverBootstrap = null;
        try {
            LOGGER.info("-----------------------------------------------------------------------------");
            LOGGER.info("##########################        XNode-NET        ##########################");
            LOGGER.info("-----------------------------------------------------------------------------");
            LOGGER.info("Going to start TCP server...");

            // The pool is created before binding, so requestReceived has an executor as soon as a
            // connection can arrive.
            executorService = Executors.newFixedThreadPool(requestHandlerThreadCount, new CommonThreadFactory("requestHandler"));
            serverBootstrap = createServerBootstrap(name);
            // sync blocks until the bind completes and throws if it fails, for example when the
            // port is already in use.
            channelFuture = serverBootstrap.bind(Environment.XNODE_CONNECTOR_PORT.value())
                    .sync();
            LOGGER.info("TCP server started at port : " + Environment.XNODE_CONNECTOR_PORT.value());
            if (channelFuture != null) {
                serverStarted = true;
            }
            return serverStarted;
        } catch (Exception e) {
            // On any failure the pool and the bootstrap's event loop group are told to shut down
            // before the exception is rethrown.
            if (executorService != null) {
                executorService.shutdown();
            }
            if (serverBootstrap != null && serverBootstrap.config() != null && serverBootstrap.config().group() != null) {
                serverBootstrap.config().group().shutdownGracefully();
            }
            throw e;
        }
    }

    private boolean stopServer() throws Exception {

        LOGGER.info("Going to shutdown TCP server...");
        if (channelFuture != null && channelFuture.channel() != null) {
            // The listening channel is closed and its close awaited, then its event loop is shut
            // down and awaited, before the groups and the pool are told to stop without waiting.
            channelFuture.channel().disconnect();
            channelFuture.channel().close();
            channelFuture.channel().closeFuture().sync();
            channelFuture.channel().eventLoop().shutdownGracefully().sync();
        }
        if (nioEventLoopGroup != null) {
            nioEventLoopGroup.shutdownGracefully();
        }
        if (oioEventLoopGroup != null) {
            oioEventLoopGroup.shutdownGracefully();
        }
        if (executorService != null) {
            // shutdown lets already queued requests finish but rejects new submissions.
            executorService.shutdown();
        }

        LOGGER.info("TCP server shutdown");
        return true;
    }

    private ServerBootstrap createServerBootstrap(String name) {

        // The blocking flag selects both the group and the matching server socket channel class;
        // only the chosen group field is set, and stopServer null-checks both.
        boolean blockingServer = Environment.XNODE_CONNECTOR_TCP_BLOCKING_SERVER.value();
        ServerBootstrap serverBootstrap = new ServerBootstrap();
        if (blockingServer) {
            oioEventLoopGroup = new OioEventLoopGroup(eventLoopThreadCount);
            serverBootstrap.group(oioEventLoopGroup);
            serverBootstrap.channel(OioServerSocketChannel.class);
        } else {
            nioEventLoopGroup = new NioEventLoopGroup(eventLoopThreadCount);
            serverBootstrap.group(nioEventLoopGroup);
            serverBootstrap.channel(NioServerSocketChannel.class);
        }
        // The initializer runs once per accepted connection and builds that connection's pipeline.
        serverBootstrap.childHandler(new ServerChannelInitializer(name));

        boolean reuseAddress = Environment.XNODE_CONNECTOR_TCP_REUSE_ADDRESS.value();

        // validate throws if the group or the channel type was not set.
        serverBootstrap.validate();
        return serverBootstrap;

    }

    @Override
    public void requestReceived(Channel channel, TransportRequest request) throws Exception {

        try {
            // Work runs on the request pool, so processing does not hold up the event loop thread
            // that delivered the message.
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    TransportResponse response = null;
                    try {
                        // A request without its mandatory parameters is turned into an error
                        // response by the catch below, like any failure from the action's handler.
                        if(!request.hasMandatoryParams()) {
                            throw new Exception("Mandatory request parameter not found in request!");
                        }
                        response = transportService().getTransportRequestHandler(request.actionType()).processRequest(request);
                    } catch (Throwable e) {
                        try {
                            // Any Throwable becomes an error response with code 1 and the
                            // exception's toString as its message.
                            response = TransportResponse.buildErrorResponse(request,1,e.toString());
                        } catch (Throwable e1) {
                            e1.printStackTrace();
                        }
                        e.printStackTrace(new PrintStream(IoBuilder.forLogger(LOGGER).buildOutputStream(), true));
                    } finally {
                        try {
                            // The finally block sends whatever response exists; it is null only if
                            // the action handler returned none or building the error response
                            // failed, and then it is logged instead.
                            if(response != null) {
                                sendResponse(channel, response);
                            }
                            else {
                                LOGGER.error("EXCEPTION : TransportResponse set to null for request : " + request.getRequest());
                            }
                        }catch (Throwable e1) {
                            e1.printStackTrace(new PrintStream(IoBuilder.forLogger(LOGGER).buildOutputStream(), true));
                        }
                    }
                }
            });
        } catch (Throwable e2) {
            // Reached when submit itself throws, such as after the pool has been shut down; the
            // error response is then sent from the calling thread.
            try {
                TransportResponse response = TransportResponse.buildErrorResponse(request, 1, e2.toString());
                sendResponse(channel, response);
            } catch (Throwable e1) {
                e1.printStackTrace(new PrintStream(IoBuilder.forLogger(LOGGER).buildOutputStream(), true));
            }
        }
    }

    @Override
    public void sendResponse(Channel channel, TransportResponse response) throws Exception {
        // writeAndFlush on the channel starts at the tail of the pipeline, so the StringEncoder
        // turns the JSON text into bytes.
        channel.writeAndFlush(response.toString());
    }


    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        LOGGER.error("NettyTcpServer.exceptionCaught Error : [" + cause.getMessage() + "]");
        cause.printStackTrace();
        // Closing the context ends the connection, so any handler error terminates that client's
        // session.
        ctx.close();
    }

    protected class ServerChannelInitializer extends ChannelInitializer<Channel> {

        protected final String name;

        protected ServerChannelInitializer(String name) {
            this.name = name;
        }

        /**
         * Inbound order matters: the metrics handler sees channel events first, JsonObjectDecoder
         * cuts the byte stream into whole JSON objects, StringDecoder turns each into a String,
         * and the authenticator parses it. After login the authenticator is replaced by the
         * message handler, which is added at the end. A fresh metrics handler is created for each
         * connection.
         */
        protected void initChannel(Channel ch) throws Exception {
            ch.pipeline().addLast("open_channels", new NettyChannelMetricsHandler());
            // The limit is configured in megabytes and converted to bytes: a setting of 2 gives 2
            // * 1024 * 1024 = 2097152 bytes per JSON object.
            ch.pipeline().addLast(new ChannelHandler[]{new JsonObjectDecoder((int) Environment.XNODE_CONNECTOR_TCP_JSON_DECODE_SIZE_MB.value() * 1024 * 1024)});
            ch.pipeline().addLast(new ChannelHandler[]{new StringDecoder()});
            ch.pipeline().addLast("authenticator", new NettyTcpChannelAuthenticator(NettyTcpServer.this));
            ch.pipeline().addLast(new ChannelHandler[]{new StringEncoder()});

        }

        /**
         * Delegates to the server's handler, which logs the error and closes the channel.
         */
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            LOGGER.error("NettyTcpServer.ServerChannelInitializer Error : [" + cause.getMessage() + "]");
            NettyTcpServer.this.exceptionCaught(ctx,cause);
        }

    }
}
