package com.calvodex.wsmfw.apf.module.saml.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.wsmfw.apf.module.saml.util.APFSSOSAMLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SAML responses built for a configured app, and AuthnRequests from a service provider decoded and
 * parsed.
 */
class APFSAMLResponseBuilderTest {

	private static final String ASSERTION_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

	@Test
	void responseForAConfiguredAppIsSignedAndAddressedToItsServiceProvider() throws Exception {
		KeyPair keyPair = keyPair();
		// The certificate stays valid for one more day (86400000 ms).
		JSONObject samlProps = configuredApp(keyPair, System.currentTimeMillis() + 86400000L);

		// The response is Base64 only, without deflate, so it is parsed directly after decoding.
		String encoded = APFSAMLResponseBuilder.getSAMLResponse(samlProps);
		assertNotNull(encoded);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for the getElementsByTagNameNS lookups and for validating
		// the signatures.
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(Base64.getDecoder().decode(encoded)));
		Element response = document.getDocumentElement();
		assertEquals("https://sp.example/acs", response.getAttribute("Destination"));
		assertEquals("_req42", response.getAttribute("InResponseTo"));
		assertEquals("jane@example.com", text(document, "NameID"));
		assertEquals("https://sp.example/metadata", text(document, "Audience"));

		NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		// Two signatures are expected, and both are validated below. Each one references its
		// element by ID.
		assertEquals(2, signatures.getLength());
		// Without a schema, the parser does not treat ID as an ID attribute, so the same-document
		// references would not resolve. Both referenced elements are therefore marked by hand.
		response.setIdAttribute("ID", true);
		((Element) document.getElementsByTagNameNS(ASSERTION_NS, "Assertion").item(0)).setIdAttribute("ID", true);
		for (int i = 0; i < signatures.getLength(); i++) {
			// Each signature is checked against the generated public key, not against any key the
			// signature itself carries.
			DOMValidateContext context = new DOMValidateContext(keyPair.getPublic(), signatures.item(i));
			assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
		}
	}

	@Test
	void requestOfTheServiceProviderIsDecodedAndParsed() throws Exception {
		String authnRequest = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"" + ASSERTION_NS + "\""
				+ " ID=\"_req42\" Version=\"2.0\" IssueInstant=\"2026-01-01T00:00:00Z\" AssertionConsumerServiceURL=\"https://sp.example/acs\">"
				+ "<saml:Issuer>https://sp.example/metadata</saml:Issuer></samlp:AuthnRequest>";
		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		// Raw deflate (nowrap true) with no zlib header, as the HTTP-Redirect binding encodes
		// AuthnRequests.
		try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFLATED, true))) {
			out.write(authnRequest.getBytes(StandardCharsets.UTF_8));
		}
		// decode must undo both steps, Base64 and then inflate, to give back the XML.
		String decoded = APFSSOSAMLUtil.decode(Base64.getEncoder().encodeToString(deflated.toByteArray()));

		Map<String, Object> attributes = new HashMap<>();
		// A proxy request that records setAttribute calls and answers null to every other method.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletRequest.class},
				(proxy, method, args) -> method.getName().equals("setAttribute") ? attributes.put((String) args[0], args[1]) : null);
		// The parser takes the ID, the Issuer as Audience, and the service URL, and also stores
		// the URL on the request as SERVICE_URL.
		JSONObject issuerProps = APFSAMLRequestHandler.parseAuthnRequest(decoded, request, 1L);

		assertEquals("_req42", issuerProps.getString("ID"));
		assertEquals("https://sp.example/metadata", issuerProps.getString("Audience"));
		assertEquals("https://sp.example/acs", issuerProps.getString("AssertionConsumerServiceURL"));
		assertEquals("https://sp.example/acs", attributes.get("SERVICE_URL"));
	}

	@Test
	void expiredSigningCertificateIsReportedAsSuch() throws Exception {
		// The certificate expired a second ago. The builder throws instead of returning null.
		JSONObject samlProps = configuredApp(keyPair(), System.currentTimeMillis() - 1000L);
		assertThrows(CertificateExpiredException.class, () -> APFSAMLResponseBuilder.getSAMLResponse(samlProps));
	}

	@Test
	void attributeWithoutAValueFailsTheResponse() throws Exception {
		// An attribute with only a name makes the builder return null rather than throw.
		JSONObject samlProps = configuredApp(keyPair(), System.currentTimeMillis() + 86400000L)
				.put("USER_ATTRIB_DETAILS", new JSONArray().put(new JSONObject().put("ATTRIB_NAME", "mail")));
		assertNull(APFSAMLResponseBuilder.getSAMLResponse(samlProps));
	}

	@Test
	void requestWithAnIndexInsteadOfAServiceUrlKeepsItsId() throws Exception {
		String authnRequest = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"" + ASSERTION_NS + "\""
				+ " ID=\"_req43\" Version=\"2.0\" IssueInstant=\"2026-01-01T00:00:00Z\" AssertionConsumerServiceIndex=\"0\">"
				+ "<saml:Issuer>https://sp.example/metadata</saml:Issuer></samlp:AuthnRequest>";
		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFLATED, true))) {
			out.write(authnRequest.getBytes(StandardCharsets.UTF_8));
		}
		String decoded = APFSSOSAMLUtil.decode(Base64.getEncoder().encodeToString(deflated.toByteArray()));
		// This proxy answers null to every call, setAttribute included.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> null);
		JSONObject issuerProps = APFSAMLRequestHandler.parseAuthnRequest(decoded, request, 1L);
		assertEquals("_req43", issuerProps.getString("ID"));
	}

	private static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A 2048-bit RSA key, used for the SHA256withRSA certificate and the response signatures.
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** The SAML properties of a configured app as APFSAMLHandler.setSAMLResponse hands them on, with a certificate valid until notAfter. */
	private static JSONObject configuredApp(KeyPair keyPair, long notAfter) throws Exception {
		// Self-signed, and valid from one minute before now, so it is already valid when used. It
		// runs until notAfter.
		X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name("CN=IdP"), BigInteger.ONE,
				new Date(System.currentTimeMillis() - 60000L), new Date(notAfter), new X500Name("CN=IdP"), keyPair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
		// PRIVATE_KEY is the key's default encoding (PKCS#8 for RSA) in Base64. CERTIFICATE is
		// PEM-armoured, with the body as MIME Base64 lines.
		return new JSONObject()
				.put("EMAIL_ID", "jane@example.com")
				.put("SAML_RESPONSE_ISSUER", "https://localhost:8443/iamapps/ssologin/custom_saml_app/abc123")
				.put("AssertionConsumerServiceURL", "https://sp.example/acs")
				.put("Audience", "https://sp.example/metadata")
				.put("ID", "_req42")
				.put("SAML_RESPONSE_NOTONORAFTER", "2")
				.put("SHA_METHOD", "SHA256")
				.put("CN_METHOD", "http://www.w3.org/2001/10/xml-exc-c14n#")
				.put("SIGNED_SAML_RESPONSE", true)
				.put("PRIVATE_KEY", Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()))
				.put("CERTIFICATE", "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(certificate.getEncoded()) + "\n-----END CERTIFICATE-----");
	}

	/**
	 * Text of the first element with this local name in the assertion namespace. Throws
	 * NullPointerException when there is none.
	 */
	private static String text(Document document, String localName) {
		return document.getElementsByTagNameNS(ASSERTION_NS, localName).item(0).getTextContent();
	}
}
