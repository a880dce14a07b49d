// Stand-in for the host framework's RSS reader: the channel of a fetched feed, with its items.
package com.adventnet.rss.core;

import java.util.Collection;

public interface ChannelIF {

    Collection getItems();
}
