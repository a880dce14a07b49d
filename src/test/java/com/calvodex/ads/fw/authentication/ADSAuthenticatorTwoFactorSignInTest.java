/*
 * Runs a full two-factor sign-in against an embedded Tomcat started on a free port. The server has
 * the product's JAAS form authenticator, the sign-in and SAML servlets, and small stub pages for
 * the login, factor and error screens. Before start, server.home points at a temporary copy of the
 * product configuration, and the shipped data, two domains, a user enrolled in TOTP and one SAML
 * identity provider are stored. Each test drives a cookie-keeping HTTP client that never follows
 * redirects through the SAML post, the factor screen, the TOTP check and the form login. Teardown
 * resets the flags, the domain rows and server.home.
 */
package com.calvodex.ads.fw.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.authentication.web.JAASFormAuthenticator;
import com.adventnet.sym.adsm.common.server.cache.DomainCacheManager;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAPI;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthServlet;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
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
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.codec.binary.Base32;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Response;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Sign-in of a domain account with two-factor on, as the web application joins it: the identity
 * provider's signed SAML response (SAMLIDPAuthServlet) signs the account in through the SAML rule
 * (SAMLSSOAuthenticator, the first factor), the form login sends it to its factor screen
 * (ADSAuthenticatorServlet, FACTOR_AUTH~2), the TOTP code of its enrolled secret verifies
 * (ADSTwoFactorAPI.verifySecretCode, behind ADSTwoFactorAction) and the TOTP rule
 * (ADSGoogleAuthenticator) lets it in.
 */
class ADSAuthenticatorTwoFactorSignInTest {

    /**
     * Must match the Issuer of every generated response and the ISSUER_URL saved for the provider.
     */
    private static final String ISSUER = "https://idp.sales.example/saml";
    /**
     * Enrolled for jdoe at setup and fed to totp(), so the codes the tests send match the
     * enrolment.
     */
    private static final String SECRET = "JBMRJ6EKCWZR0FQOGWITP2VPTILP1DCI";

    /**
     * Static so the one directory serves as server.home for the whole class.
     */
    @TempDir
    static Path home;

    private static Tomcat tomcat;
    private static String base;
    /**
     * The server.home in force before setup, or null when unset, so teardown can restore it.
     */
    private static String serverHome;
    /**
     * Created once in configureIdentityProvider; samlResponse signs with this key, and the
     * certificate is saved as the provider's public key.
     */
    private static KeyPair idpKey;
    private static X509Certificate idpCertificate;

    @BeforeAll
    static void startConsole() throws Exception {
        // Resolved against the working directory, so the tests must run from the folder holding
        // product/conf.
        Path conf = Paths.get("product", "conf");
        Files.createDirectories(home.resolve("conf"));
        Files.copy(conf.resolve("product.conf"), home.resolve("conf/product.conf"));
        Files.copy(conf.resolve("services.xml"), home.resolve("conf/services.xml"));
        serverHome = System.getProperty("server.home");
        // server.home must point at the copied configuration before product details are reloaded
        // on the next line.
        System.setProperty("server.home", home.toString());
        CommonUtil.getProductDetails(true);
        // Shipped data has to exist before the domain, user and provider rows that refer to it are
        // added.
        loadShipped(conf.resolve("data"));
        configureDomainAccount();
        configureIdentityProvider();

        tomcat = new Tomcat();
        tomcat.setBaseDir(home.resolve("tomcat").toString());
        // Port 0 lets the system pick a free port, which is read back after start.
        tomcat.setPort(0);
        Context context = tomcat.addContext("", Files.createDirectories(home.resolve("webapp")).toString());
        // Lets the context load the product classes from the test's own class path.
        context.setParentClassLoader(ADSAuthenticatorTwoFactorSignInTest.class.getClassLoader());
        context.getPipeline().addValve(new JAASFormAuthenticator());
        context.setRealm(new JAASFormAuthenticator.LoginRealm(conf.resolve("jaas.conf").toFile()));
        // ADSAuthenticatorServlet serves as both the login page and the error page of the FORM
        // login.
        context.setLoginConfig(new LoginConfig("FORM", "ADAuthenticator", "/servlet/ADSAuthenticatorServlet", "/servlet/ADSAuthenticatorServlet"));
        SecurityConstraint constraint = new SecurityConstraint();
        SecurityCollection paths = new SecurityCollection();
        paths.addPattern("*.do");
        constraint.addCollection(paths);
        // "**" admits any signed-in user, so every *.do page needs a completed login.
        constraint.addAuthRole("**");
        context.addConstraint(constraint);
        // A constraint without roles leaves /ADSTwoFactorAction.do open, and its exact pattern
        // wins over *.do, so the code can be checked before the login completes.
        SecurityConstraint open = new SecurityConstraint();
        SecurityCollection factorScreens = new SecurityCollection();
        factorScreens.addPattern("/ADSTwoFactorAction.do");
        open.addCollection(factorScreens);
        context.addConstraint(open);
        Tomcat.addServlet(context, "ADSAuthenticatorServlet", new ADSAuthenticatorServlet());
        context.addServletMappingDecoded("/servlet/ADSAuthenticatorServlet", "ADSAuthenticatorServlet");
        Tomcat.addServlet(context, "SAMLIDPAuthServlet", new SAMLIDPAuthServlet());
        // The wildcard sends /samlLogin/sales, the path of the saved provider "sales", to the SAML
        // servlet.
        context.addServletMappingDecoded("/samlLogin/*", "SAMLIDPAuthServlet");
        page(context, "/login.html", (request, response) -> response.getWriter().print("login page"));
        // Lists the name of each ADSAuthDO the sign-in servlet left in CURRENT_AUTHDOS, for
        // example "factor screen TFA_GOOGLE_AUTHENTICATOR".
        page(context, "/two_factor_auth", (request, response) -> {
            StringBuilder modes = new StringBuilder("factor screen");
            for (ADSAuthDO auth : (List<ADSAuthDO>) request.getAttribute("CURRENT_AUTHDOS")) {
                modes.append(' ').append(auth.getName());
            }
            response.getWriter().print(modes);
        });
        page(context, "/ADSTwoFactorAction.do", (request, response) -> {
            try {
                ADSTwoFactorAPI.getInstance().verifySecretCode(request, response);
            } catch (Exception e) {
                // Page.serve may throw only IOException, so other failures are wrapped.
                throw new IOException(e);
            }
        });
        // Prints the signed-in principal, showing whose session reached the console.
        page(context, "/Console.do", (request, response) -> response.getWriter().print(request.getUserPrincipal().getName()));
        // The AUTH_ERROR_URL of the SAML settings; it shows statusMessage when the sign-in fails.
        page(context, "/error", (request, response) -> response.getWriter().print("error " + request.getAttribute("statusMessage")));
        // Creates the default connector, which start() then opens.
        tomcat.getConnector();
        tomcat.start();
        base = "http://localhost:" + tomcat.getConnector().getLocalPort();
    }

    @AfterAll
    static void stopConsole() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        // Turns off the two features setup turned on, so later classes start without them.
        ADSTwoFactorHandler.setTwoFactorConfigStatus(false);
        SAMLIDPAuthHandler.setSAMLStatus(false);
        // Domain and domain controller rows of both domains are removed, and the cache is cleared
        // so no stale domain stays in memory.
        DataAccess.delete(new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), "sales.example", QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("ADSMDCConfiguration", "DOMAIN_NAME"), "sales.example", QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), "hr.example", QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("ADSMDCConfiguration", "DOMAIN_NAME"), "hr.example", QueryConstants.EQUAL));
        DomainCacheManager.getInstance().clearCacheData();
        // server.home is restored, or cleared if it had no value before, and product details are
        // reloaded from it.
        if (serverHome == null) {
            System.clearProperty("server.home");
        } else {
            System.setProperty("server.home", serverHome);
        }
        CommonUtil.getProductDetails(true);
    }

    private static void loadShipped(Path data) throws Exception {
        // Loads the framework and sign-in table definitions before any of their rows are read or
        // written.
        for (String dictionary : new String[] {"framework-dd.xml", "signin-dd.xml"}) {
            MetaDataUtil.loadDataDictionary(data.resolve(dictionary).toUri().toURL(), false);
        }
        // Shipped rows are added only when missing, so a database that already holds them gets no
        // duplicates.
        if (DataAccess.get("ADSProducts", new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), "ADSM", QueryConstants.EQUAL)).isEmpty()) {
            DataAccess.add(Xml2DoConverter.transform(data.resolve("framework.xml").toUri().toURL()));
        }
        if (DataAccess.get("AaaService", new Criteria(Column.getColumn("AaaService", "NAME"), "MULTI_FACTOR_AUTH", QueryConstants.EQUAL)).isEmpty()) {
            DataAccess.add(Xml2DoConverter.transform(data.resolve("signin.xml").toUri().toURL()));
        }
    }

    /** The domain sales.example (SALES), its user jdoe with a console account, two-factor on and jdoe enrolled in TOTP; the domain hr.example (HR) has a user jdoe too. */
    private static void configureDomainAccount() throws Exception {
        DataObject rows = new WritableDataObject();
        rows.addRow(row("ADSDomainConfiguration", "DOMAIN_ID", 501L, "DOMAIN_NAME", "sales.example", "DOMAIN_DNS_NAME", "sales.example", "DOMAIN_FLAT_NAME", "SALES"));
        rows.addRow(row("ADSMDomainConfiguration", "DOMAIN_NAME", "sales.example", "DOMAIN_DNS_NAME", "sales.example", "DOMAIN_FLAT_NAME", "SALES",
                "DEFAULT_NAMING_CONTEXT", "DC=sales,DC=example", "IS_DEFAULT_DOMAIN", "true", "IS_LDAP_SSL_ENABLED", "false", "IS_DC_SORT_ENABLED", false));
        rows.addRow(row("ADSMDCConfiguration", "DOMAIN_NAME", "sales.example", "DOMAIN_CONTROLLER_NAME", "localhost", "PRIORITY_ID", 1L, "SITE_ASSOCIATED", "Default-First-Site-Name"));
        rows.addRow(row("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME", "jdoe", "DOMAIN_NAME", "sales.example", "DISTINGUISHED_NAME", "CN=jdoe,DC=sales,DC=example", "IS_DELETED", 1));
        rows.addRow(row("ADSMDomainConfiguration", "DOMAIN_NAME", "hr.example", "DOMAIN_DNS_NAME", "hr.example", "DOMAIN_FLAT_NAME", "HR",
                "DEFAULT_NAMING_CONTEXT", "DC=hr,DC=example", "IS_DEFAULT_DOMAIN", "false", "IS_LDAP_SSL_ENABLED", "false", "IS_DC_SORT_ENABLED", false));
        rows.addRow(row("ADSMDCConfiguration", "DOMAIN_NAME", "hr.example", "DOMAIN_CONTROLLER_NAME", "localhost", "PRIORITY_ID", 1L, "SITE_ASSOCIATED", "Default-First-Site-Name"));
        rows.addRow(row("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME", "jdoe", "DOMAIN_NAME", "hr.example", "DISTINGUISHED_NAME", "CN=jdoe,DC=hr,DC=example", "IS_DELETED", 1));
        rows.addRow(row("AaaUser", "USER_ID", 601L, "FIRST_NAME", "jdoe", "FULL_NAME", "John Doe", "CREATEDTIME", 0L));
        rows.addRow(row("AaaUserStatus", "USER_ID", 601L, "STATUS", "ACTIVE", "UPDATEDTIME", 0L));
        // DOMAINNAME holds the flat name SALES of sales.example, the form a "SALES\jdoe" NameID
        // names.
        rows.addRow(row("AaaLogin", "LOGIN_ID", 602L, "USER_ID", 601L, "NAME", "jdoe", "DOMAINNAME", "SALES"));
        rows.addRow(row("AaaAccount", "ACCOUNT_ID", 603L, "LOGIN_ID", 602L, "SERVICE_ID", 1L, "CREATEDTIME", 0L));
        rows.addRow(row("AaaAccountStatus", "ACCOUNT_ID", 603L, "STATUS", "ACTIVE", "UPDATEDTIME", 0L));
        rows.addRow(row("AaaAuthorizedRole", "ACCOUNT_ID", 603L, "ROLE_ID", 1L));
        DataAccess.add(rows);
        // Setting ACCESS_TO_PRODUCT_DISABLED to false keeps the console reachable for the
        // signed-in account.
        ADSMPersUtil.updateLogonParameter("ACCESS_TO_PRODUCT_DISABLED", "false");
        ADSTwoFactorHandler.setTwoFactorConfigStatus(true);
        // Two-factor must be on before jdoe is enrolled in TFA_GOOGLE_AUTHENTICATOR with SECRET;
        // only sales.example's jdoe is enrolled.
        ADSTwoFactorHandler.enrollUserDetails("jdoe", "sales.example", "TFA_GOOGLE_AUTHENTICATOR", true, SECRET);
    }

    /** SAML sign-in on, with one identity provider whose certificate the test holds the key of and whose short names are sales.example's sAMAccountNames. */
    private static void configureIdentityProvider() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        idpKey = generator.generateKeyPair();
        X500Name name = new X500Name("CN=idp.sales.example");
        // Self-signed, with the same name as issuer and subject, valid from an hour before now
        // until a day after.
        idpCertificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(System.currentTimeMillis() - 3600_000L), new Date(System.currentTimeMillis() + 86400_000L), name, idpKey.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(idpKey.getPrivate())));
        DataObject authType = new WritableDataObject();
        // Ties SAML_AUTH to the /samlLogin path, the /error page and the SAMLSSOAuthenticator
        // rule.
        authType.addRow(row("ADSIAMIDPAuthType", "AUTH_TYPE", "SAML_AUTH", "AUTH_LOGIN_URL", "/samlLogin", "AUTH_ERROR_URL", "/error",
                "AUTH_RULE", "SAMLSSOAuthenticator"));
        DataAccess.add(authType);
        SAMLIDPAuthHandler.setSAMLStatus(true);
        // URL_CONFIG_ID "sales" gives the /samlLogin/sales path. Short names are looked up as
        // sAMAccountName in sales.example. PUBLIC_KEY is the certificate's DER bytes in MIME
        // Base64 with a trailing newline.
        SAMLIDPAuthHandler.saveSAMLIDPSettings(new JSONObject().put("URL_CONFIG_ID", "sales").put("AUTH_MODE_NAME", "LOGIN_AUTH")
                .put("ISSUER_URL", ISSUER).put("IDP_PROVIDER_NAME", "Sales IdP").put("MAP_PARAM_NAME", "sAMAccountName").put("MAP_PARAM_DOMAIN_NAME", "sales.example")
                .put("PUBLIC_KEY", Base64.getMimeEncoder().encodeToString(idpCertificate.getEncoded()) + "\n"));
    }

    private static Row row(String table, Object... values) {
        Row row = new Row(table);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }

    /** The identity provider's response for nameId, its assertion signed with the provider's key. */
    private static String samlResponse(String nameId) throws Exception {
        // OpenSAML's factories must be set up before the unmarshalling and marshalling below.
        DefaultBootstrap.bootstrap();
        String now = new org.joda.time.DateTime(org.joda.time.DateTimeZone.UTC).toString();
        // The window runs from one minute before now to five minutes after, so the assertion is
        // valid when the server checks it.
        String later = new org.joda.time.DateTime(org.joda.time.DateTimeZone.UTC).plusMinutes(5).toString();
        String before = new org.joda.time.DateTime(org.joda.time.DateTimeZone.UTC).minusMinutes(1).toString();
        String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
                + " ID=\"r1\" Version=\"2.0\" IssueInstant=\"" + now + "\"><saml:Issuer>" + ISSUER + "</saml:Issuer>"
                + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
                + "<saml:Assertion ID=\"a1\" Version=\"2.0\" IssueInstant=\"" + now + "\"><saml:Issuer>" + ISSUER + "</saml:Issuer>"
                + "<saml:Subject><saml:NameID>" + nameId + "</saml:NameID></saml:Subject>"
                + "<saml:Conditions NotBefore=\"" + before + "\" NotOnOrAfter=\"" + later + "\">"
                + "<saml:AudienceRestriction><saml:Audience>https://console.example/samlLogin/sales</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
                + "<saml:AuthnStatement AuthnInstant=\"" + now + "\" SessionIndex=\"s1\"><saml:AuthnContext><saml:AuthnContextClassRef>"
                + "urn:oasis:names:tc:SAML:2.0:ac:classes:Password</saml:AuthnContextClassRef></saml:AuthnContext></saml:AuthnStatement>"
                + "</saml:Assertion></samlp:Response>";
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Parsing must be namespace-aware, or the SAML elements would not map to their OpenSAML
        // types.
        Element element = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        Response response = (Response) Configuration.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
        Assertion assertion = response.getAssertions().get(0);
        BasicX509Credential credential = new BasicX509Credential();
        credential.setEntityCertificate(idpCertificate);
        credential.setPrivateKey(idpKey.getPrivate());
        Signature signature = (Signature) Configuration.getBuilderFactory().getBuilder(Signature.DEFAULT_ELEMENT_NAME).buildObject(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(credential);
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        // The signature is attached before marshalling, and signObject only runs after marshall
        // has built the DOM it signs into.
        assertion.setSignature(signature);
        Element signed = Configuration.getMarshallerFactory().getMarshaller(response).marshall(response);
        Signer.signObject(signature);
        // The signed XML goes out Base64-encoded, as the value of the SAMLResponse form field.
        return Base64.getEncoder().encodeToString(XMLHelper.nodeToString(signed).getBytes(StandardCharsets.UTF_8));
    }

    /** RFC 6238 TOTP (HMAC-SHA1, 30 s steps, 6 digits) of a base32 secret at the current time. */
    private static String totp(String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(new Base32().decode(secret), "HmacSHA1"));
        // The counter is the count of 30-second steps since the epoch, for example 90000 ms gives
        // 3, written as 8 big-endian bytes.
        byte[] hash = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000L).array());
        // The low four bits of the last byte give an offset from 0 to 15, so offset + 3 stays
        // inside the 20-byte SHA-1 hash.
        int offset = hash[hash.length - 1] & 0xf;
        // Masking the top byte with 0x7f keeps the 31-bit result non-negative.
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        // Only the last six digits are kept and padded with zeros, so 1234567 gives "234567" and
        // 42 gives "000042".
        return String.format("%06d", binary % 1_000_000);
    }

    /**
     * A servlet body as a lambda; page() wraps one in an HttpServlet.
     */
    interface Page {
        void serve(HttpServletRequest request, HttpServletResponse response) throws IOException;
    }

    private static void page(Context context, String path, Page page) {
        // The servlet name is the path without its leading slash, for example "login.html", and
        // each path gives a distinct name.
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

    /**
     * Fields are name and value pairs, URL-encoded into a form body; an odd count throws
     * ArrayIndexOutOfBoundsException. With fields the request is a POST, without them a GET.
     */
    private static HttpResponse<String> send(HttpClient browser, String path, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            form.append(form.length() == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (fields.length > 0) {
            request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form.toString()));
        }
        return browser.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void domainAccountWithTwoFactorIsSentToItsFactorScreenAndLetInAfterARightTotpCode() throws Exception {
        // The cookie manager keeps the session across requests, and redirects are not followed so
        // each hop can be checked.
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
        // The console needs a login, so the first request ends at the /login.html stub.
        assertEquals("login page", send(browser, "/Console.do").body());

        // The NameID names the user with the flat domain name, SALES\jdoe.
        HttpResponse<String> signedIn = send(browser, "/samlLogin/sales", "SAMLResponse", samlResponse("SALES\\jdoe"));
        // The sign-in address comes from the Location header, or from the body if there is no
        // header.
        String signIn = signedIn.headers().firstValue("Location").orElse(signedIn.body());
        // Cutting at /j_security_check keeps the path and query and drops the host part.
        HttpResponse<String> factor = send(browser, signIn.substring(signIn.indexOf("/j_security_check")));

        // The first factor passed and the account's one enrolled mode is offered.
        assertEquals("factor screen TFA_GOOGLE_AUTHENTICATOR", factor.body());
        // A code computed now from SECRET must be accepted, and the body is compared as exact JSON
        // text.
        assertEquals("{\"IS_VALID\":true}", send(browser, "/ADSTwoFactorAction.do", "methodToCall", "verifySecretCode",
                "VERIFY_AUTH", new JSONObject().put("AUTH_RULE", "TFA_GOOGLE_AUTHENTICATOR").put("SECRET_KEY", totp(SECRET)).put("TRUSTED_BROWSER", false).toString()).body());
        // The password field holds only "-"; the request names the TOTP rule after the verified
        // code.
        HttpResponse<String> letIn = send(browser, "/j_security_check", "j_username", "jdoe", "j_password", "-", "domainName", "sales.example",
                "AUTHRULE_NAME", "TFA_GOOGLE_AUTHENTICATOR");
        // The expected Location is /Console.do, the protected page asked for first in this
        // session.
        assertEquals("/Console.do", letIn.headers().firstValue("Location").orElse(letIn.body()));
        // The console now prints jdoe as the principal.
        assertEquals("jdoe", send(browser, "/Console.do").body());
    }

    @Test
    void shortNameOfTheAssertionKeepsItsMappedDomainWhateverDomainTheSignInRequestNames() throws Exception {
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
        // A bare short name, mapped to sales.example by the saved provider settings.
        HttpResponse<String> signedIn = send(browser, "/samlLogin/sales", "SAMLResponse", samlResponse("jdoe"));
        String signIn = signedIn.headers().firstValue("Location").orElse(signedIn.body());
        // The sign-in request adds a domainName naming hr.example, where a user jdoe also exists.
        HttpResponse<String> factor = send(browser, signIn.substring(signIn.indexOf("/j_security_check")) + "&domainName=hr.example");

        // Only sales.example's jdoe is enrolled, so this factor screen and the accepted code below
        // show the sign-in stayed with sales.example.
        assertEquals("factor screen TFA_GOOGLE_AUTHENTICATOR", factor.body());
        assertEquals("{\"IS_VALID\":true}", send(browser, "/ADSTwoFactorAction.do", "methodToCall", "verifySecretCode",
                "VERIFY_AUTH", new JSONObject().put("AUTH_RULE", "TFA_GOOGLE_AUTHENTICATOR").put("SECRET_KEY", totp(SECRET)).put("TRUSTED_BROWSER", false).toString()).body());
    }
}
