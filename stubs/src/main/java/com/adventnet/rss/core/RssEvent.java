// Stand-in for the host framework's RSS reader: a fetched feed (or a failed fetch) handed to the
// listener.
package com.adventnet.rss.core;

public class RssEvent {

    private final ChannelIF channel;
    private final Exception error;

    public RssEvent(ChannelIF channel, Exception error) {
        this.channel = channel;
        this.error = error;
    }

    /** The channel fetched; null when the fetch failed. */
    public ChannelIF getChannel() {
        return channel;
    }

}
