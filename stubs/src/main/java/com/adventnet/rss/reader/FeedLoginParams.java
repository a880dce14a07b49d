// Stand-in for the host framework's RSS reader: the feed addresses of a configured feed source.
package com.adventnet.rss.reader;

import java.util.Collection;
import java.util.Vector;

public class FeedLoginParams {

    private Collection feedURLObjects = new Vector();

    public Collection getFeedURLObjects() {
        return feedURLObjects;
    }

    public void setFeedURLObjects(Collection feedURLObjects) {
        this.feedURLObjects = feedURLObjects;
    }
}
