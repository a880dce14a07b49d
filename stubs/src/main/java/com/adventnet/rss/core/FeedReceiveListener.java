// Stand-in for the host framework's RSS reader: told of each feed fetched, or of a failed fetch.
package com.adventnet.rss.core;

public interface FeedReceiveListener {

    void processFeed(RssEvent rssEvent);

    void errorOccured(RssEvent rssEvent);
}
