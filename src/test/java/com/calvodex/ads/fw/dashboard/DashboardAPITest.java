/*
 * Checks two ways a dashboard request could act as a user other than the signed-in technician. The
 * first is the embedded-container load forwarded to an integrated product, and the second is the
 * layout load that decides whether dashboard management is offered. Class setup registers this
 * product with ENABLE_MANAGE_DASHBOARD on, adds a login row that names user 1 admin and a
 * DASHBOARD layout, then signs in a technician with id 1430. Both tests put userId 1 into the
 * client's parameters and expect the server to ignore it.
 */
package com.calvodex.ads.fw.dashboard;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.webclient.WebRequests;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The dashboard layout of the web client, where managing the dashboard is switched on for the default admin. */
class DashboardAPITest {

    @BeforeAll
    static void signedInTechnician() throws Exception {
        WebRequests.home();
        WritableDataObject rows = new WritableDataObject();
        Row product = new Row("ADSProducts");
        product.set("PRODUCT_ID", 1L);
        // The product name is taken from CommonUtil so this row matches whatever name the running
        // product reports for itself.
        product.set("PRODUCT_NAME", CommonUtil.getProductName());
        rows.addRow(product);
        Row manage = new Row("ADSProductParams");
        manage.set("PRODUCT_ID", 1L);
        manage.set("PARAM_NAME", "ENABLE_MANAGE_DASHBOARD");
        manage.set("PARAM_VALUE", "true");
        rows.addRow(manage);
        // User 1 is the identity the client tries to borrow by naming userId 1, and this login row
        // gives that id the name admin.
        Row admin = new Row("AaaLogin");
        admin.set("LOGIN_ID", 1L);
        admin.set("USER_ID", 1L);
        admin.set("NAME", "admin");
        admin.set("DOMAINNAME", CommonUtil.getApplicationDomainName());
        rows.addRow(admin);
        Row layout = new Row("ADSLayout");
        layout.set("LAYOUT_ID", 1L);
        layout.set("LAYOUT_NAME", "DASHBOARD");
        rows.addRow(layout);
        DataAccess.add(rows);
        // A technician signed in to the console, not the default admin.
        AuthUtil.setUserCredential(new Credential(1430L, null, null, null, null, "helpdesk", "System", "en", "US", null, null, "corp.test"));
    }

    @AfterAll
    static void signOut() {
        AuthUtil.flushCredentials();
    }

    /** An embedded dashboard tab of another product is loaded as the signed-in technician, not as the user the client names. */
    @Test
    void embeddedContainersAreNotLoadedAsTheUserTheClientNames() throws Exception {
        StringBuilder sent = new StringBuilder();
        // Port 0 lets the system pick a free loopback port; the actual port is read back into the
        // product details row below.
        HttpServer peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request body the forwarded load sends is recorded so the test can check which
        // userName it carried; the handler answers with the two-byte empty JSON object.
        peer.createContext("/containers", exchange -> {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(in);
            sent.append(in);
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        peer.start();
        WritableDataObject rows = new WritableDataObject();
        Row product = new Row("ADSProducts");
        product.set("PRODUCT_ID", 2L);
        product.set("PRODUCT_NAME", "Peer");
        // The peer is enabled, not primary and remotely hosted, and its LOAD_DASHBOARD_CONTAINERS
        // API maps to /containers without a token handshake, so the load goes straight to the
        // local server.
        product.set("IS_ENABLED", true);
        product.set("IS_PRIMARY_PRODUCT", false);
        rows.addRow(product);
        Row details = new Row("ADSProductDetails");
        details.set("PRODUCT_ID", 2L);
        details.set("PROTOCOL", "http");
        details.set("HOST", "127.0.0.1");
        details.set("PORT", peer.getAddress().getPort());
        details.set("CONTEXT", "");
        details.set("IS_REMOTELY_HOSTED", true);
        rows.addRow(details);
        Row tab = new Row("ADSLayoutTabsVsProducts");
        tab.set("TAB_ID", 7L);
        tab.set("PRODUCT_ID", 2L);
        rows.addRow(tab);
        Row api = new Row("ADSProductAPIs");
        api.set("API_ID", 20L);
        api.set("PRODUCT_ID", 2L);
        api.set("API_NAME", "LOAD_DASHBOARD_CONTAINERS");
        api.set("API_URL", "/containers");
        api.set("TOKEN_HANDSHAKE", false);
        rows.addRow(api);
        DataAccess.add(rows);
        // Tab 7 is linked to the peer product, so the embedded load is routed there, while userId
        // 1 is the admin the client tries to act as.
        WebRequests web = new WebRequests().param("params", new JSONObject().put("tabId", 7L).put("isEmbedDashboard", true).put("userId", 1L).toString());
        try {
            DashboardAPI.getInstance().loadContainers(web.request(), web.response());
        } finally {
            peer.stop(0);
        }
        // The forwarded body must name the signed-in technician, helpdesk, and must not name
        // admin, the user behind userId 1.
        assertTrue(sent.indexOf("userName=helpdesk") >= 0, sent.toString());
        assertFalse(sent.indexOf("userName=admin") >= 0, sent.toString());
    }

    @Test
    void aTechnicianCannotManageTheDashboardByNamingTheAdminsUserId() throws Exception {
        WebRequests web = new WebRequests().param("params", new JSONObject().put("isEmber", true).put("userId", 1L).put("locale", "en_US").toString());
        DashboardAPI.getInstance().loadLayout(web.request(), web.response());
        // Management is switched on for the product, yet the reply must report it as false because
        // the caller is the technician and not user 1.
        assertFalse(new JSONObject(web.text()).getBoolean("ENABLE_MANAGE_DASHBOARD"), web.text());
    }
}
