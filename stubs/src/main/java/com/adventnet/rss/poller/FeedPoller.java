// Stand-in for the host framework's RSS reader: fetches RSS 2.0 feeds over HTTP(S) and hands each
// channel to the listener. The feed sources of a criteria (a source name) are read on initialize()
// from conf/rss-feeds.properties under product.home: keys "<criteria>.url.1", ".url.2", ...
package com.adventnet.rss.poller;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.rss.core.ChannelIF;
import com.adventnet.rss.core.DBConnectionListener;
import com.adventnet.rss.core.FeedReceiveListener;
import com.adventnet.rss.core.ItemIF;
import com.adventnet.rss.core.RssEvent;
import com.adventnet.rss.reader.FeedObject;
import com.adventnet.rss.reader.FeedURL;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FeedPoller {

    private FeedReceiveListener listener;
    private DBConnectionListener connectionListener;
    private String criteria;
    private final Vector<FeedObject> feeds = new Vector<>();

    public void setFeedReceiveListener(FeedReceiveListener listener) {
        this.listener = listener;
    }

    public void setDBConnectionListener(DBConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    /** Name of the feed source whose feeds are fetched. */
    public void setCriteria(String criteria) {
        this.criteria = criteria;
    }

    /** Reads the feed sources of the criteria. */
    public void initialize() throws IOException {
        feeds.clear();
        String home = System.getProperty("product.home", System.getProperty("user.dir"));
        Path file = Paths.get(home, "conf", "rss-feeds.properties");
        if (criteria == null || !Files.isRegularFile(file)) {
            return;
        }
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            p.load(in);
        }
        FeedObject feed = new FeedObject();
        for (int i = 1; p.getProperty(criteria + ".url." + i) != null; i++) {
            feed.getFeedLoginParams().getFeedURLObjects().add(new FeedURL(p.getProperty(criteria + ".url." + i)));
        }
        if (!feed.getFeedLoginParams().getFeedURLObjects().isEmpty()) {
            feeds.add(feed);
        }
    }

    /** The feed sources read by initialize(); they may be changed and passed to fetchRss(Vector). */
    public Vector getRetrieveFeedVector() {
        return feeds;
    }

    public void fetchRss() {
        fetchRss(feeds);
    }

    /** Fetches every feed address of the given sources. */
    public void fetchRss(Vector sources) {
        for (Object o : sources) {
            for (Object u : ((FeedObject) o).getFeedLoginParams().getFeedURLObjects()) {
                String url = ((FeedURL) u).getFeedUrl();
                try {
                    ChannelIF channel = read(url);
                    if (listener != null) {
                        listener.processFeed(new RssEvent(channel, null));
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.errorOccured(new RssEvent(null, e));
                    }
                }
            }
        }
    }

    private static ChannelIF read(String url) throws Exception {
        URLConnection conn = new URL(url).openConnection();
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(60000);
        Document doc;
        try (InputStream in = conn.getInputStream()) {
            doc = SecurityUtil.getDocumentBuilder().parse(in);
        }
        List<ItemIF> items = new ArrayList<>();
        NodeList nodes = doc.getElementsByTagName("item");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            String guid = text(e, "guid");
            String description = text(e, "description");
            URL link = toUrl(text(e, "link"));
            items.add(new ItemIF() {
                public String getGuid() {
                    return guid;
                }

                public String getDescription() {
                    return description;
                }

                public URL getLink() {
                    return link;
                }
            });
        }
        return () -> (Collection) items;
    }

    private static String text(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
    }

    private static URL toUrl(String s) {
        try {
            return s == null ? null : new URL(s);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
