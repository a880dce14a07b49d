/*
 * Fetches RSS feeds through one static poller that every call shares. The singleton's private
 * constructor gives the poller a database connection source and a criteria string. Each fetch call
 * sets the caller's handler as the feed listener, initializes the poller, then fetches. The second
 * variant first points each feed's URL at WorkstationRssFeedServlet plus a caller suffix, then
 * fetches that modified list.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.rss.core.DBConnectionListener;
import com.adventnet.rss.core.FeedReceiveListener;
import com.adventnet.rss.poller.FeedPoller;
import com.adventnet.rss.reader.FeedLoginParams;
import com.adventnet.rss.reader.FeedObject;
import com.adventnet.rss.reader.FeedURL;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class RssConnector {

    /**
     * Created lazily by getInstance, which is synchronized so two threads cannot each build an
     * instance.
     */
    private static RssConnector rssConnector;
    private static FeedPoller feedPoll = new FeedPoller();

    /**
     * Field initializers run before the constructor body, so this bundle is already set when the
     * constructor's catch block reads it.
     */
    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

    public static synchronized RssConnector getInstance() {
        if (rssConnector == null) {
            rssConnector = new RssConnector();
        }
        return rssConnector;
    }

    private RssConnector() {
        try {
            feedPoll.setDBConnectionListener(new DBConnection());
            feedPoll.setCriteria("CalvoDex ServiceDesk Plus");
            System.out.println("RssConnector initialized..");
        } catch (Exception e) {
            throw new RuntimeException(rb.getString("client.admin.RssConnector.error_occurred_while_trying_to_connect_to_RSS_feed"), e);
        }
    }

    /**
     * Fetches the configured RSS feeds.
     * @param rfh - the RetreiveFeedHandler object.
     */

    public void fetchRss(RetreiveFeedHandler rfh) {
        try {
            FeedReceiveListener feedListener = rfh;
            feedPoll.setFeedReceiveListener(feedListener);

            feedPoll.initialize();
            feedPoll.fetchRss();
        } catch (Exception e) {
            throw new RuntimeException(rb.getString("client.admin.RssConnector.error_occurred_while_trying_to_connect_to_RSS_feed"), e);
        }
    }

    // Fetches the feeds with each feed URL pointed at the workstation feed servlet
    // and the given suffix appended.

    public void fetchRss(RetreiveFeedHandler rfh, String append) throws IOException, SQLException, Exception {
        try {
            FeedReceiveListener feedListener = rfh;
            feedPoll.setFeedReceiveListener(feedListener);
            feedPoll.initialize();
            Vector v = feedPoll.getRetrieveFeedVector();
            for (int i = 0; i < v.size(); i++) {
                FeedObject fObj = (FeedObject) v.get(i);
                FeedLoginParams loginDetails = fObj.getFeedLoginParams();

                Collection col = new Vector();
                Collection feedUrlObjects = loginDetails.getFeedURLObjects();
                Iterator it = feedUrlObjects.iterator();

                // Each feed keeps only its first URL, because the new collection holds just that
                // one object and any further URLs are dropped; a feed with no URLs is left
                // unchanged.
                if (it.hasNext()) {
                    FeedURL fURL = (FeedURL) it.next();
                    String url = fURL.getFeedUrl();
                    url = updateUrl(url);
                    url += append;
                    fURL.setFeedUrl(url);
                    col.add(fURL);
                    loginDetails.setFeedURLObjects(col);
                    fObj.setFeedLoginParams(loginDetails);
                    v.set(i, fObj);

                }

            }
            feedPoll.fetchRss(v);
        } catch (Exception e) {
            System.out.println("Error Message : " + e.getMessage());
            // Any failure is rethrown as a plain Exception that carries the original message and
            // cause.
            throw new Exception(e.getMessage(), e);
        }
    }

    private String updateUrl(String url) {
        int count = url.lastIndexOf("servlet/");
        url = url.substring(0, count + 8) + "WorkstationRssFeedServlet";
        return url;
    }

    /**
     * Supplies the poller's database connections, each taken from the relational API singleton
     * when asked for.
     */
    class DBConnection implements DBConnectionListener {

        public DBConnection() {
        }

        public Connection getConnection() throws SQLException {
            RelationalAPI relapi = RelationalAPI.getInstance();
            return relapi.getConnection();
        }
    }
}
