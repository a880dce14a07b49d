// Stand-in for the host framework's RSS reader: the address of one feed.
package com.adventnet.rss.reader;

public class FeedURL {

    private String feedUrl;

    public FeedURL(String feedUrl) {
        this.feedUrl = feedUrl;
    }

    public String getFeedUrl() {
        return feedUrl;
    }

    public void setFeedUrl(String feedUrl) {
        this.feedUrl = feedUrl;
    }
}
