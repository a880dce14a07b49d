/*
 * Checks that a SAML response is still rejected when its assertion is validly signed by the
 * configured identity provider but its audience names another service provider. The test
 * bootstraps OpenSAML, makes an RSA key and a self-signed certificate, and stores an enabled SAML
 * configuration for URL config sales with the provider's issuer and certificate. samlResponse
 * builds and signs a response for a chosen audience. acsPost wraps that response as an
 * assertion-consumer post with the request attributes the validators read. The audience rule is
 * checked through both the message validator and the authentication handler.
 */
package com.calvodex.ads.fw.iamapps.handler.sso.idpauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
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

class SAMLIDPMessageValidatorTest {

    /**
     * The same value is the Issuer of the response and of the assertion and is stored as
     * ISSUER_URL, so issuer checks pass and only the audience differs between cases.
     */
    private static final String ISSUER = "https://idp.example/saml";

    /**
     * Builds a row from alternating column names and values; for example, row(T, "A", 1L, "B",
     * true) sets A to 1 and B to true. An odd number of arguments throws an index error on the
     * missing last value.
     */
    private static Row row(String table, Object... values) {
        Row row = new Row(table);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }

    /** The identity provider's response for jdoe addressed to the given service provider, its assertion signed with the provider's key. */
    private static String samlResponse(KeyPair key, X509Certificate certificate, String audience) throws Exception {
        // Every instant is the current UTC time, and the Conditions window runs from one minute
        // ago to five minutes ahead, so the timing of the response cannot cause a rejection.
        String now = new DateTime(DateTimeZone.UTC).toString();
        String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
                + " ID=\"r1\" Version=\"2.0\" IssueInstant=\"" + now + "\"><saml:Issuer>" + ISSUER + "</saml:Issuer>"
                + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
                + "<saml:Assertion ID=\"a1\" Version=\"2.0\" IssueInstant=\"" + now + "\"><saml:Issuer>" + ISSUER + "</saml:Issuer>"
                + "<saml:Subject><saml:NameID>jdoe</saml:NameID></saml:Subject>"
                + "<saml:Conditions NotBefore=\"" + new DateTime(DateTimeZone.UTC).minusMinutes(1) + "\" NotOnOrAfter=\"" + new DateTime(DateTimeZone.UTC).plusMinutes(5) + "\">"
                + "<saml:AudienceRestriction><saml:Audience>" + audience + "</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
                + "<saml:AuthnStatement AuthnInstant=\"" + now + "\" SessionIndex=\"s1\"><saml:AuthnContext><saml:AuthnContextClassRef>"
                + "urn:oasis:names:tc:SAML:2.0:ac:classes:Password</saml:AuthnContextClassRef></saml:AuthnContext></saml:AuthnStatement>"
                + "</saml:Assertion></samlp:Response>";
        // Namespace awareness is needed so the samlp and saml prefixes resolve and OpenSAML can
        // choose an unmarshaller by the element's qualified name.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element element = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        Response response = (Response) Configuration.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
        // Only the assertion gets a signature; the outer response stays unsigned.
        Assertion assertion = response.getAssertions().get(0);
        BasicX509Credential credential = new BasicX509Credential();
        credential.setEntityCertificate(certificate);
        credential.setPrivateKey(key.getPrivate());
        Signature signature = (Signature) Configuration.getBuilderFactory().getBuilder(Signature.DEFAULT_ELEMENT_NAME).buildObject(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(credential);
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        assertion.setSignature(signature);
        // Marshalling has to come before Signer.signObject, because signing works on the DOM the
        // marshaller produced for the signature element.
        Element signed = Configuration.getMarshallerFactory().getMarshaller(response).marshall(response);
        Signer.signObject(signature);
        // The signed DOM is serialised to UTF-8 and Base64-encoded, the form the SAMLResponse post
        // parameter carries.
        return Base64.getEncoder().encodeToString(XMLHelper.nodeToString(signed).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * URL_CONFIG_ID sales selects the stored configuration and AUTH_FLOW marks a SAML login; on
     * failure the validators write statusMessage back into the same attribute map.
     */
    private static WebRequests acsPost(String samlResponse) {
        WebRequests web = new WebRequests().param("SAMLResponse", samlResponse);
        web.attributes.put("URL_CONFIG_ID", "sales");
        web.attributes.put("AUTH_FLOW", "SAML_LOGIN");
        return web;
    }

    @Test
    void assertionTheIdentityProviderIssuedForAnotherServiceProviderSignsNobodyIn() throws Exception {
        WebRequests.home();
        DefaultBootstrap.bootstrap();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // The certificate made below is valid from an hour ago (3,600,000 ms) for a day
        // (86,400,000 ms), so its dates cannot cause a rejection.
        generator.initialize(2048);
        KeyPair key = generator.generateKeyPair();
        X500Name name = new X500Name("CN=idp.example");
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(System.currentTimeMillis() - 3600_000L), new Date(System.currentTimeMillis() + 86400_000L), name, key.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
        DataObject rows = new WritableDataObject();
        rows.addRow(row("ADSIAMIDPAuthType", "AUTH_TYPE", "SAML_AUTH", "AUTH_LOGIN_URL", "/samlLogin"));
        // Configuration 701 is enabled for URL config sales, and the two parameter rows below
        // attach to it through AUTH_CONFIG_ID.
        rows.addRow(row("ADSIAMIDPAuthConfig", "AUTH_CONFIG_ID", 701L, "URL_CONFIG_ID", "sales", "AUTH_MODE_BIT", 1L, "IS_ENABLED", true));
        rows.addRow(row("ADSIAMIDPAuthConfigParams", "AUTH_CONFIG_ID", 701L, "PARAM_NAME", "ISSUER_URL", "PARAM_VALUE", ISSUER));
        // The certificate is stored MIME Base64 encoded, which breaks it into lines, followed by a
        // trailing newline, as the PUBLIC_KEY value the validator parses.
        rows.addRow(row("ADSIAMIDPAuthConfigParams", "AUTH_CONFIG_ID", 701L, "PARAM_NAME", "PUBLIC_KEY",
                "PARAM_VALUE", Base64.getMimeEncoder().encodeToString(certificate.getEncoded()) + "\n"));
        DataAccess.add(rows);

        // An audience ending in /samlLogin/sales, the stored login URL followed by the URL config
        // id, is accepted, and the subject jdoe comes back as userName.
        JSONObject user = SAMLIDPMessageValidator.validateSAMLResponse(acsPost(samlResponse(key, certificate, "https://console.example:8443/samlLogin/sales")).request());
        assertEquals("jdoe", user.getString("userName"));

        WebRequests otherService = acsPost(samlResponse(key, certificate, "https://crm.example/saml/metadata"));
        // A response signed with the same key but addressed to another service provider yields
        // null and leaves the audience error key in statusMessage.
        assertNull(SAMLIDPMessageValidator.validateSAMLResponse(otherService.request()));
        assertEquals("ads.login.common.error.invalid_saml_audience", otherService.attributes.get("statusMessage"));

        // the same through the handler the SAML login servlet calls
        WebRequests otherServiceLogin = acsPost(samlResponse(key, certificate, "https://crm.example/saml/metadata"));
        // A fresh request is built so that the statusMessage checked here cannot be left over from
        // the validator's run.
        assertNull(SAMLIDPAuthHandler.validateSAMLResponse(otherServiceLogin.request()));
        assertEquals("ads.login.common.error.invalid_saml_audience", otherServiceLogin.attributes.get("statusMessage"));
    }
}
