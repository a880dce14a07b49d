/*
 * Drives the smart card REST handler against a store opened once for the class. Setup copies the
 * shipped home into a temporary folder, adds an SSL connector, points server.dir at the copy and
 * sets a current user; teardown drops the credentials and stops the database. Each test builds a
 * self-signed certificate, or a file that is not one, and sends it through the handler with
 * request/response pairs from WebRequests. It then reads the outcome back from the table listing,
 * from the duplicate check, or from the RESPONSE_JSON request attribute. The home and the store
 * are shared, so a configuration added by one test stays visible to the others.
 */
package com.calvodex.ads.fw.authentication.smartcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/**
 * A smart card configuration (a CA certificate, its mapping attributes and the domain corp.local)
 * added through the REST handler (/RestAPI/WC/SmartCard) is what its table answers back, on
 * persistence opened in a schema of this class's own. The product home is a copy of the shipped one
 * whose web server has the HTTPS connector that the SSL tool adds (smart card sign-in needs it); the
 * certificate's copy goes to its Backup folder.
 */
class SmartCardAPITest {

	/**
	 * Static, so JUnit makes one folder for the whole class: every test writes into the same home,
	 * and the third test's non-certificate file lands beside the Backup folder that the first test
	 * checks.
	 */
	@TempDir
	static Path home;

	@BeforeAll
	static void open() throws Exception {
		WebRequests.shippedHome(home);
		Path serverXml = home.resolve("conf/server.xml");
		// Inserts the connector just before the closing Service tag. String.replace changes every
		// occurrence, so a file with no such tag is left unchanged and gets no connector.
		Files.writeString(serverXml, Files.readString(serverXml).replace("</Service>", "<Connector name=\"SSL\" port=\"8443\" clientAuth=\"false\"/></Service>"));
		// Points server.dir at the copy, which is where the first test expects the Backup folder
		// to appear.
		System.setProperty("server.dir", home.toString());
		WebRequests.openStore(home, "smart_card_api_test");
		// Sets user id 1 as the current credential before any request is made; the requests below
		// sign in with the same id.
		AuthUtil.setUserCredential(new Credential(1L, null, null, null, null, "admin", "System", "en", "US", null, null));
	}

	@AfterAll
	static void close() throws Exception {
		// Credentials are dropped before the database stops, the reverse of the order in which
		// they were set up.
		AuthUtil.flushCredentials();
		PersistenceInitializer.stopDB();
	}

	@Test
	void addedConfigurationIsAnsweredBack() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Name ca = new X500Name("CN=Corp Root");
		// A self-signed CA: issuer and subject are both CN=Corp Root, the serial is 1, and it is
		// valid from now for 86,400,000 ms (one day). getEncoded gives the DER bytes that are
		// Base64-encoded into the form.
		byte[] certificate = new JcaX509v3CertificateBuilder(ca, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86_400_000L), ca,
				keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
		// the form's fields, as the multipart request hands them on
		JSONObject form = new JSONObject().put("CERTIFICATE_FILE", Base64.getEncoder().encodeToString(certificate)).put("CERTIFICATE_NAME", "corproot.cer")
				.put("SMARTCARD_CONFIG", new JSONObject().put("CRETIFICATE_MAPPING_ATTRIBUTE", "SAN.OtherName").put("AD_MAPPING_ATTRIBUTE", "userPrincipalName")
						.put("LINKED_DOMAINS", new JSONObject().put("corp.local", "corp.local")).toString());
		WebRequests add = new WebRequests().signedIn(1L, "corp.local");
		SmartCardAPI.getInstance().addSmartCardConfig(add.request(), add.response(), form, new JSONObject());
		// An ADSM object carrying sSTATUS counts as success; the whole answer serves as the
		// failure message.
		assertTrue(new JSONObject(add.text()).getJSONObject("ADSM").has("sSTATUS"), add.text());

		WebRequests get = new WebRequests().signedIn(1L, "corp.local");
		SmartCardAPI.getInstance().getSmartCardTableConfig(get.request(), get.response());
		// Index 0 is read even though the other add test also stores a configuration; both use
		// userPrincipalName and corp.local, so the next two checks hold whichever one comes first.
		JSONObject saved = new JSONObject(get.text()).getJSONArray("SMARTCARD_LIST").getJSONObject(0);
		assertEquals("userPrincipalName", saved.getString("AD_MAPPING_ATTRIBUTE"), get.text());
		// The linked domains are sent as an object mapping corp.local to itself but come back as
		// an array of names.
		assertEquals("corp.local", saved.getJSONArray("LINKED_DOMAINS").getString(0));
		assertTrue(saved.getBoolean("IS_ENABLED"));
		assertTrue(Files.exists(home.resolve("Backup/corproot.cer")));
	}

	@Test
	void aConfigurationLikeAStoredOneIsADuplicateForItsDomain() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Name ca = new X500Name("CN=Branch Root");
		// Serial 2 and a new key pair give a certificate distinct from the first test's.
		byte[] certificate = new JcaX509v3CertificateBuilder(ca, BigInteger.TWO, new Date(), new Date(System.currentTimeMillis() + 86_400_000L), ca,
				keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
		// Kept as an object, not only as text, so the same mapping can be extended below for the
		// duplicate check.
		JSONObject config = new JSONObject().put("CRETIFICATE_MAPPING_ATTRIBUTE", "SAN.OtherName").put("AD_MAPPING_ATTRIBUTE", "userPrincipalName")
				.put("LINKED_DOMAINS", new JSONObject().put("corp.local", "corp.local"));
		JSONObject form = new JSONObject().put("CERTIFICATE_FILE", Base64.getEncoder().encodeToString(certificate)).put("CERTIFICATE_NAME", "branchroot.cer")
				.put("SMARTCARD_CONFIG", config.toString());
		WebRequests add = new WebRequests().signedIn(1L, "corp.local");
		SmartCardAPI.getInstance().addSmartCardConfig(add.request(), add.response(), form, new JSONObject());
		assertTrue(new JSONObject(add.text()).getJSONObject("ADSM").has("sSTATUS"), add.text());

		// the same certificate, mapping and domain: the stored configuration's domain is named as the duplicate
		config.put("CERTIFICATE_FILE_NAME", "branchroot.cer").put("CERTIFICATE_NAME", "Branch Root").put("CA_DN", "CN=Branch Root");
		// optString with a null default makes a missing eSTATUS fail as null rather than as an
		// empty string.
		assertEquals("corp.local", SmartCardHandler.isConfigAlreadyPresent(config).optString("eSTATUS", null));
	}

	/** The outcome of one administrator's add is kept in that administrator's session, not shown to another one. */
	@Test
	void anAddsOutcomeIsNotShownToAnotherAdministrator() throws Exception {
		// Plain text under a .cer name, written into the shared home, so the add ends with a
		// non-empty status message.
		Path notACertificate = Files.writeString(home.resolve("notacert.cer"), "not a certificate");
		WebRequests first = new WebRequests().signedIn(1L, "corp.local");
		// The file map gives the upload as a File plus its name; smartCardParams is empty JSON
		// text.
		SmartCardAPI.getInstance().addSmartCardConfiguration(first.request(), first.response(), new JSONObject().put("smartCardParams", "{}"),
				new JSONObject().put("FILE", notACertificate.toFile()).put("FILE_NAME", "notacert.cer"));
		// The add's response does not carry the outcome: showSmartCardConfiguredRows reads it back
		// and puts it on the request as RESPONSE_JSON.
		SmartCardAPI.getInstance().showSmartCardConfiguredRows(first.request(), first.response());
		assertFalse(((JSONObject) first.attributes.get("RESPONSE_JSON")).getString("statusMessage").isEmpty());

		// User id 2 on the same domain has a session of its own, so its statusMessage is expected
		// to be empty even right after the first user's add.
		WebRequests second = new WebRequests().signedIn(2L, "corp.local");
		SmartCardAPI.getInstance().showSmartCardConfiguredRows(second.request(), second.response());
		assertEquals("", ((JSONObject) second.attributes.get("RESPONSE_JSON")).getString("statusMessage"));
	}
}
