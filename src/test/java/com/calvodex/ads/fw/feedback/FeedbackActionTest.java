/*
 * Checks that the feedback connectivity check contacts the support form URL kept in the feedback
 * settings and ignores the URL the request supplies. Two loopback server sockets stand in for the
 * configured site and the requested address. The check must report the site as reachable, and the
 * requested socket must receive no connection.
 */
package com.calvodex.ads.fw.feedback;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.sym.adsm.common.webclient.WebRequests;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class FeedbackActionTest {

    @Test
    void theConnectivityCheckReachesTheSupportSiteOfTheSettingsNotTheAddressOfTheRequest() throws Exception {
        WebRequests.home();
        // Outbound access is allowed so that the check really attempts a connection instead of
        // stopping early.
        System.setProperty("DENY_INTERNET_ACCESS", "false");
        try (ServerSocket supportSite = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                ServerSocket requested = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            FeedbackUtil.updateFeedbackParams(new JSONObject().put("SUPPORT_FORM_URL", "http://127.0.0.1:" + supportSite.getLocalPort() + "/"));
            WebRequests web = new WebRequests().param("methodToCall", "checkConnectivity").param("URL", "http://127.0.0.1:" + requested.getLocalPort() + "/");
            web.run(new FeedbackAction(), null);
            assertTrue(web.text().contains("ads.feedback.site_connectivity_available"), web.text());
            requested.setSoTimeout(200);
            // With a backlog of one, any connection to the requested port would be queued and
            // accepted here; timing out after 200 ms shows it was never contacted.
            assertThrows(SocketTimeoutException.class, requested::accept);
        }
    }
}
