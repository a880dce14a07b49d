package com.calvodex.ads.fw.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.authentication.web.JAASFormAuthenticator;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sign-in to the console as the web application joins it: the host's form login runs the JAAS
 * entry of the shipped conf/jaas.conf (ADSDefaultAuthenticator for the rule ADAuthenticator) over
 * the shipped sign-in rows (conf/data), the default account admin / admin.
 */
class ADSAuthenticatorSignInTest {

    @TempDir
    static Path home;

    private static Tomcat tomcat;
    private static String base;
    private static String serverHome;

    @BeforeAll
    static void startConsole() throws Exception {
        Path conf = Paths.get("product", "conf");
        Files.createDirectories(home.resolve("conf"));
        Files.copy(conf.resolve("product.conf"), home.resolve("conf/product.conf"));
        Files.copy(conf.resolve("services.xml"), home.resolve("conf/services.xml"));
        // Keeps the caller's server.home so stopConsole can put it back. Null means it was unset,
        // which is why it is cleared then rather than set.
        serverHome = System.getProperty("server.home");
        System.setProperty("server.home", home.toString());
        // Runs only after server.home points at the temporary home holding the copied conf.
        // stopConsole calls it again after restoring the property, so each run reads under the
        // home set at that moment.
        CommonUtil.getProductDetails(true);
        loadShipped(conf.resolve("data"));

        tomcat = new Tomcat();
        tomcat.setBaseDir(home.resolve("tomcat").toString());
        tomcat.setPort(0);
        Context context = tomcat.addContext("", Files.createDirectories(home.resolve("webapp")).toString());
        // Lets the context load the authenticator, realm and servlets from the test class path.
        context.setParentClassLoader(ADSAuthenticatorSignInTest.class.getClassLoader());
        // The host's form login, as WebService sets it up for web.xml's login-config.
        context.getPipeline().addValve(new JAASFormAuthenticator());
        context.setRealm(new JAASFormAuthenticator.LoginRealm(conf.resolve("jaas.conf").toFile()));
        // The realm name is the JAAS entry to run. The login and error pages are both /signin, so
        // a refused sign-in lands there too, carrying login_status.
        LoginConfig login = new LoginConfig("FORM", "ADAuthenticator", "/signin", "/signin");
        context.setLoginConfig(login);
        SecurityConstraint constraint = new SecurityConstraint();
        SecurityCollection paths = new SecurityCollection();
        paths.addPattern("*.do");
        constraint.addCollection(paths);
        // The role "**" admits any authenticated user. Only *.do is protected, so /signin and
        // /j_security_check stay reachable.
        constraint.addAuthRole("**");
        context.addConstraint(constraint);
        page(context, "/signin", (request, response) -> response.getWriter().print("login page " + request.getAttribute("login_status")));
        // Prints the principal, whether it holds Admin, and the login name of the current
        // credential; a signed-in admin gives "admin true admin".
        page(context, "/Console.do", (request, response) -> response.getWriter().print(request.getUserPrincipal().getName() + " "
                + request.isUserInRole("Admin") + " " + AuthUtil.getUserCredential().getLoginName()));
        // getConnector() before start() creates the default connector. Port 0 lets the system pick
        // a free port, which base reads back once the server has started.
        tomcat.getConnector();
        tomcat.start();
        base = "http://localhost:" + tomcat.getConnector().getLocalPort();
    }

    @AfterAll
    static void stopConsole() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        if (serverHome == null) {
            System.clearProperty("server.home");
        } else {
            System.setProperty("server.home", serverHome);
        }
        CommonUtil.getProductDetails(true);
    }

    /** The shipped dictionaries and rows, unless an earlier start of this JVM's store holds them. */
    private static void loadShipped(Path data) throws Exception {
        // Dictionaries load before any rows, since the rows of framework.xml and signin.xml need
        // their tables.
        for (String dictionary : new String[] {"framework-dd.xml", "signin-dd.xml"}) {
            MetaDataUtil.loadDataDictionary(data.resolve(dictionary).toUri().toURL(), false);
        }
        // The ADSM product row stands for framework.xml being loaded, and the MULTI_FACTOR_AUTH
        // service row for signin.xml.
        if (DataAccess.get("ADSProducts", new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), "ADSM", QueryConstants.EQUAL)).isEmpty()) {
            DataAccess.add(Xml2DoConverter.transform(data.resolve("framework.xml").toUri().toURL()));
        }
        if (DataAccess.get("AaaService", new Criteria(Column.getColumn("AaaService", "NAME"), "MULTI_FACTOR_AUTH", QueryConstants.EQUAL)).isEmpty()) {
            DataAccess.add(Xml2DoConverter.transform(data.resolve("signin.xml").toUri().toURL()));
        }
    }

    interface Page {
        void serve(HttpServletRequest request, HttpServletResponse response) throws IOException;
    }

    private static void page(Context context, String path, Page page) {
        // Servlet name is the path without its leading slash, so "/Console.do" becomes
        // "Console.do". Paths must differ to keep names unique.
        String name = path.substring(1);
        Tomcat.addServlet(context, name, new HttpServlet() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                page.serve(request, response);
            }
        });
        context.addServletMappingDecoded(path, name);
    }

    private static HttpClient browser() {
        // A client of its own per test keeps sessions apart. Its cookies carry the session from
        // the first request into j_security_check. Redirects stay unfollowed so the 303 and
        // Location can be checked.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
    }

    private static HttpResponse<String> get(HttpClient browser, String path) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> signIn(HttpClient browser, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        // Fields alternate name and value, and an odd count overruns the array. Only values are
        // encoded: ("a", "1", "b", "x y") gives "a=1&b=x+y".
        for (int i = 0; i < fields.length; i += 2) {
            form.append(form.length() == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        return browser.send(HttpRequest.newBuilder(URI.create(base + "/j_security_check"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void defaultAccountSignsInAndReachesTheConsoleWithItsRole() throws Exception {
        HttpClient browser = browser();
        // This first request has to come before the sign-in. Form login keeps it in the session
        // and redirects back to it afterwards.
        assertEquals("login page null", get(browser, "/Console.do").body());

        HttpResponse<String> signedIn = signIn(browser, "j_username", "admin", "j_password", "admin", "AUTHRULE_NAME", "ADAuthenticator");

        assertEquals(303, signedIn.statusCode());
        assertEquals("/Console.do", signedIn.headers().firstValue("Location").orElse(null));
        assertEquals("admin true admin", get(browser, "/Console.do").body());
    }

    @Test
    void wrongPasswordIsRefusedWithTheProductsStatus() throws Exception {
        HttpClient browser = browser();
        get(browser, "/Console.do");

        HttpResponse<String> refused = signIn(browser, "j_username", "admin", "j_password", "wrong", "AUTHRULE_NAME", "ADAuthenticator");

        assertEquals("login page ads.login.common.error.invalid_login", refused.body());
        assertEquals("login page null", get(browser, "/Console.do").body());
    }

    @Test
    void signInWithoutTheFactorsRuleIsRefused() throws Exception {
        HttpClient browser = browser();
        get(browser, "/Console.do");

        // Without AUTHRULE_NAME the sign-in is refused before the password counts.
        assertEquals("login page ads.login.page.invalid_auth_rule", signIn(browser, "j_username", "admin", "j_password", "admin").body());
    }
}
