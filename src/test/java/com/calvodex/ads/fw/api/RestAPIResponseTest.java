package com.calvodex.ads.fw.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.service.WebService;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Answers left in the request attribute RESPONSE, through the shipped web application as the host's WebService
 * serves it: ADSFilter's RestAPIFilter forwarding to /RestAPIResponse.do, the actions' Struts forward "result".
 */
class RestAPIResponseTest {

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
        for (String name : new String[] {"product.conf", "services.xml", "jaas.conf", "web.xml"}) {
            Files.copy(conf.resolve(name), home.resolve("conf").resolve(name));
        }
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Files.writeString(home.resolve("conf/server.xml"), "<Server><Connector name=\"WebServer\" port=\"" + port
                + "\" address=\"localhost\"/><Host appBase=\"" + Paths.get("product", "webapps").toAbsolutePath() + "\"/></Server>");
        serverHome = System.getProperty("server.home");
        System.setProperty("server.home", home.toString());
        CommonUtil.getProductDetails(true);
        for (String dictionary : new String[] {"framework-dd.xml", "signin-dd.xml"}) {
            MetaDataUtil.loadDataDictionary(conf.resolve("data").resolve(dictionary).toUri().toURL(), false);
        }
        for (String[] shipped : new String[][] {{"ADSProducts", "framework.xml"}, {"AaaService", "signin.xml"}, {"ADSProductAPIs", "restapi.xml"}}) {
            if (DataAccess.get(shipped[0], (Criteria) null).isEmpty()) {
                DataAccess.add(Xml2DoConverter.transform(conf.resolve("data").resolve(shipped[1]).toUri().toURL()));
            }
        }
        WEB.start();
        base = "http://localhost:" + port;
    }

    @AfterAll
    static void stop() throws Exception {
        WEB.stop();
        if (serverHome == null) {
            System.clearProperty("server.home");
        } else {
            System.setProperty("server.home", serverHome);
        }
        CommonUtil.getProductDetails(true);
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return BROWSER.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void refusedRestCallsAndActionsAnswerTheirResponse() throws Exception {
        HttpResponse<String> notMapped = get("/RestAPI/WC/NoSuchPath?mTCall=x");
        assertEquals("00000006", new JSONObject(notMapped.body()).getString("ERROR_CODE"), notMapped.body());
        assertEquals("application/json;charset=UTF-8", notMapped.headers().firstValue("Content-Type").orElse(null));

        get("/MyFavRepAction.do?methodToCall=addCategory");
        BROWSER.send(HttpRequest.newBuilder(URI.create(base + "/j_security_check")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("j_username=admin&j_password=admin&AUTHRULE_NAME=ADAuthenticator")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals("FAILURE", get("/MyFavRepAction.do?methodToCall=addCategory").body());
    }
}
