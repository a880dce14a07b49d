package com.calvodex.ads.fw.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.service.WebService;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.sym.adsm.common.webclient.WebRequests;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Answers left in the request attribute RESPONSE, through the shipped web application as the host's WebService
 * serves it: ADSFilter's RestAPIFilter forwarding to /RestAPIResponse.do, the actions' Struts forward "result";
 * the page of the forwards the actions name (jsp/EmberOutlet.jsp): the attributes the action set, escaped; and the
 * web client's JSON API paths that JSONAPIServlet hands to ADSMServletAPIController.
 */
class RestAPIResponseTest {

    /**
     * Static, so all tests share one server home.
     */
    @TempDir
    static Path home;

    private static final WebService WEB = new WebService();
    private static final HttpClient BROWSER = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    private static String base;
    private static String serverHome;

    @BeforeAll
    static void start() throws Exception {
        Path conf = Paths.get("product", "conf");
        Files.createDirectories(home.resolve("conf"));
        // Only these four conf files are copied. server.xml is written below with a free port.
        for (String name : new String[] {"product.conf", "services.xml", "jaas.conf", "web.xml"}) {
            Files.copy(conf.resolve(name), home.resolve("conf").resolve(name));
        }
        int port;
        // Binding to port 0 lets the system pick a free port. The socket is closed so the server
        // can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Files.writeString(home.resolve("conf/server.xml"), "<Server><Connector name=\"WebServer\" port=\"" + port
                + "\" address=\"localhost\"/><Host appBase=\"" + Paths.get("product", "webapps").toAbsolutePath() + "\"/></Server>");
        // The previous value is kept so stop() can restore or clear it.
        serverHome = System.getProperty("server.home");
        System.setProperty("server.home", home.toString());
        // Called again in stop() once server.home is restored, so the product details always
        // follow the current home.
        CommonUtil.getProductDetails(true);
        // Dictionaries are loaded before the shipped rows below, which go into their tables.
        for (String dictionary : new String[] {"framework-dd.xml", "signin-dd.xml", "roles-dd.xml", "jsonapi-dd.xml", "favourites-dd.xml"}) {
            MetaDataUtil.loadDataDictionary(conf.resolve("data").resolve(dictionary).toUri().toURL(), false);
        }
        for (String[] shipped : new String[][] {{"ADSProducts", "framework.xml"}, {"AaaService", "signin.xml"}, {"ADSProductAPIs", "restapi.xml"}, {"ADMPRoles", "roles.xml"}, {"ADSMServletAPIMapping", "jsonapi.xml"}}) {
            // Rows are added only while a table is still empty, so a rerun against the same store
            // does not add them twice.
            if (DataAccess.get(shipped[0], (Criteria) null).isEmpty()) {
                DataAccess.add(Xml2DoConverter.transform(conf.resolve("data").resolve(shipped[1]).toUri().toURL()));
            }
        }
        // the domain the admin has added: the admin's actions are those of its domains
        WebRequests.directory();
        WEB.start();
        base = "http://localhost:" + port;
    }

    @AfterAll
    static void stop() throws Exception {
        WEB.stop();
        WebRequests.forgetDirectory();
        // System.setProperty rejects a null value, so a missing previous home is cleared instead.
        if (serverHome == null) {
            System.clearProperty("server.home");
        } else {
            System.setProperty("server.home", serverHome);
        }
        CommonUtil.getProductDetails(true);
    }

    /**
     * Every request shares one client with a cookie manager, so the session from signIn carries
     * over.
     */
    private static HttpResponse<String> get(String path) throws Exception {
        return BROWSER.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static void signIn() throws Exception {
        // Form login against the container's j_security_check. The response is ignored; the
        // session cookie is what counts.
        BROWSER.send(HttpRequest.newBuilder(URI.create(base + "/j_security_check")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("j_username=admin&j_password=admin&AUTHRULE_NAME=ADAuthenticator")).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void refusedRestCallsAndActionsAnswerTheirResponse() throws Exception {
        // An unmapped REST path answers with a JSON error body, not a page.
        HttpResponse<String> notMapped = get("/RestAPI/WC/NoSuchPath?mTCall=x");
        assertEquals("00000006", new JSONObject(notMapped.body()).getString("ERROR_CODE"), notMapped.body());
        assertEquals("application/json;charset=UTF-8", notMapped.headers().firstValue("Content-Type").orElse(null));

        get("/MyFavRepAction.do?methodToCall=addCategory");
        signIn();
        assertEquals("FAILURE", get("/MyFavRepAction.do?methodToCall=addCategory").body());
    }

    @Test
    void removingABookmarkedReportLeavesAnotherUsersBookmarkOfIt() throws Exception {
        get("/MyFavRepAction.do?methodToCall=getDataSource");
        signIn();
        // Both logins bookmark the same report, id 4711.
        String report = "\"ReportName\":\"Locked users\",\"ReportType\":\"LockedUsers.do\",\"Param\":{\"reportId\":\"4711\"}";
        // 3000000000 exceeds the int maximum of 2147483647, so the login id must travel as a long.
        for (String params : new String[] {"{\"CategoryName\":\"Theirs\",\"LoginId\":3000000000}", "{\"CategoryName\":\"Mine\",\"LoginId\":1}"}) {
            assertEquals("SUCCESS", get("/MyFavRepAction.do?methodToCall=addCategory&params=" + URLEncoder.encode(params, StandardCharsets.UTF_8)).body());
        }
        // The second entry names no LoginId, so it falls to the signed-in admin, login 1.
        for (String params : new String[] {"{\"Category\":\"Theirs\",\"LoginId\":3000000000," + report + "}", "{\"Category\":\"Mine\"," + report + "}"}) {
            assertEquals("SUCCESS", get("/MyFavRepAction.do?methodToCall=addReport&params=" + URLEncoder.encode(params, StandardCharsets.UTF_8)).body());
        }

        // Only the report id is given. Just the signed-in user's bookmark may go.
        assertEquals("SUCCESS", get("/MyFavRepAction.do?methodToCall=deleteReport&reportId=4711").body());

        List<String> bookmarks = List.of("ADSMyFavCategory", "ADSMyFavReports");
        assertFalse(DataAccess.get(bookmarks, new Criteria(Column.getColumn("ADSMyFavCategory", "LOGIN_ID"), 1L, QueryConstants.EQUAL)).getRows("ADSMyFavReports").hasNext());
        assertTrue(DataAccess.get(bookmarks, new Criteria(Column.getColumn("ADSMyFavCategory", "LOGIN_ID"), 3000000000L, QueryConstants.EQUAL)).getRows("ADSMyFavReports").hasNext());
    }

    @Test
    void theRoleListPageShowsWhatTheActionSetEscaped() throws Exception {
        get("/ADMPRoleAction.do?methodToCall=viewADMPRoles");
        signIn();
        // a role of a taken name is not saved: the action puts the entered values back for the page
        HttpResponse<String> page = get("/ADMPRoleAction.do?methodToCall=saveADMPRole&ADMP_ROLE_NAME=Super%20Admin&ADMP_ROLE_DESCRIPTION=%3Cscript%3Ealert(1)%3C/script%3E");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<h2>AdmpRoleList</h2>") && page.body().contains("<th>ADMP_ROLE_NAME</th><td>Super Admin</td>"), page.body());
        // The description is HTML-escaped, with / escaped as &#x2F;.
        assertTrue(page.body().contains("<h2>ROLE_DETAILS</h2>") && page.body().contains("<th>ADMP_ROLE_DESCRIPTION</th><td>&lt;script&gt;alert(1)&lt;&#x2F;script&gt;</td>"), page.body());
        assertFalse(page.body().contains("<script>"), page.body());
    }

    @Test
    void theWebClientsJsonPathsAnswerThroughItsController() throws Exception {
        // A fresh client with no cookies, so this call carries no session.
        HttpResponse<String> signedOut = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/api/json/securityTabs/getUserProps")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(440, signedOut.statusCode());
        get("/ADMPRoleAction.do?methodToCall=viewADMPRoles");
        signIn();
        // Asked under /api/xml, yet the body must parse as JSON.
        HttpResponse<String> props = get("/api/xml/securityTabs/getUserProps");
        assertEquals(200, props.statusCode());
        // The signed-in admin is login 1.
        assertEquals(1L, new JSONObject(props.body()).getLong("loginId"), props.body());
        // An unknown method under a mapped path answers 404.
        assertEquals(404, get("/api/json/securityTabs/noSuchMethod").statusCode());
    }
}
