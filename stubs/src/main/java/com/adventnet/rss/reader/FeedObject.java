// Stand-in for the host framework's RSS reader: a configured feed source.
package com.adventnet.rss.reader;

public class FeedObject {

    private FeedLoginParams feedLoginParams = new FeedLoginParams();

    public FeedLoginParams getFeedLoginParams() {
        return feedLoginParams;
    }

    public void setFeedLoginParams(FeedLoginParams feedLoginParams) {
        this.feedLoginParams = feedLoginParams;
    }
}
