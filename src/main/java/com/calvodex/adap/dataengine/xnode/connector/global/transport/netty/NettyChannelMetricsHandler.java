/*
 * Tracks the channels attached to this handler in a concurrent set, with a live count of open ones
 * and a running count of all ever opened. Netty's activation and deactivation callbacks update
 * both counters and then pass the event on down the pipeline. close() shuts every tracked channel
 * through the static closeChannels helper and then empties the set.
 */
package com.calvodex.adap.dataengine.xnode.connector.global.transport.netty;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NettyChannelMetricsHandler extends ChannelInboundHandlerAdapter {
    final Set<Channel> openChannels = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final AtomicLong openChannelsMetric = new AtomicLong();
    private final AtomicLong totalChannelsMetric = new AtomicLong();

    private static final Logger LOGGER = LogManager.getLogger("NetTrace");

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        LOGGER.info("Network channel OPENED : { " + ctx.channel() + " }");
        // The add result guards the counters, so a repeated activation for a channel already in
        // the set changes neither count.
        boolean added = openChannels.add(ctx.channel());
        if (added) {
            openChannelsMetric.incrementAndGet();
            totalChannelsMetric.incrementAndGet();

        }
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Only a channel actually found in the set lowers the open count; the total is never
        // decremented, so it keeps every channel ever opened.
        boolean removed = openChannels.remove(ctx.channel());
        if (removed) {
            openChannelsMetric.decrementAndGet();

        }
        LOGGER.info("Network channel CLOSED : { " + ctx.channel() + " }");
        super.channelInactive(ctx);
    }

    public long numberOfOpenChannels() {
        return openChannelsMetric.longValue();
    }

    public long totalChannels() {
        return totalChannelsMetric.longValue();
    }

    public void close() {
        try {
            // A closing failure here is only logged, and the set is cleared either way.
            closeChannels(openChannels);
        } catch (IOException e) {
            LOGGER.info("EXCEPTION while closing channels " + e);
        }
        openChannels.clear();
    }

    /**
     * Closes the open channels and waits until each of them
     * has finished closing.
     *
     * @param channels The channels to close
     * @throws IOException if closing any of the channels fails
     */
    public static void closeChannels(Collection<Channel> channels) throws IOException {
        IOException closingExceptions = null;
        List<ChannelFuture> futures = new ArrayList<>();
        // All closes are started before any is awaited, so channels close in parallel; null
        // entries and channels already closed are skipped, and an empty collection returns at
        // once.
        for (Channel channel : channels) {
            try {
                if (channel != null && channel.isOpen()) {
                    futures.add(channel.close());
                }
            } catch (Exception e) {
                if (closingExceptions == null) {
                    closingExceptions = new IOException("failed to close channels");
                }
                // Each failure becomes a suppressed exception on one shared IOException, so one
                // failing channel does not stop the rest from being closed.
                closingExceptions.addSuppressed(e);
            }
        }
        for (ChannelFuture future : futures) {
            future.awaitUninterruptibly();
        }
        // The combined exception is thrown only after every started close has finished.
        if (closingExceptions != null) {
            throw closingExceptions;
        }
    }
}
