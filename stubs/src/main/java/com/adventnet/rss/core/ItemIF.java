// Stand-in for the host framework's RSS reader: one item of a feed channel.
package com.adventnet.rss.core;

import java.net.URL;

public interface ItemIF {

    String getGuid();

    String getDescription();

    URL getLink();
}
