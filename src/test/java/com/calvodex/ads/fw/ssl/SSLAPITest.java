package com.calvodex.ads.fw.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/**
 * A self-signed certificate applied through the REST handler (/RestAPI/WC/SSLAction) becomes the
 * server's keystore conf/server.p12 of a copied product home, on persistence opened in a schema of
 * this class's own. The certificate is built with sun.security.x509 (the JVM exports it to the tests).
 */
class SSLAPITest {

	@TempDir
	static Path home;

	@BeforeAll
	static void open() throws Exception {
		// Persistence opens on a temp copy of the shipped home, in schema ssl_api_test, so the
		// real conf/server.p12 is never written.
		WebRequests.openStore(WebRequests.shippedHome(home), "ssl_api_test");
	}

	@AfterAll
	static void close() throws Exception {
		// The database is stopped once after all tests, so a later class can open its own store.
		PersistenceInitializer.stopDB();
	}

	@Test
	void selfSignedCertificateBecomesTheServerKeystore() throws Exception {
		// SSLConstants.SERVER_HOME is fixed when the class loads. If it points at another home,
		// the keystore would be written there, so this fails first with a clear message.
		assertEquals(home.toString(), SSLConstants.SERVER_HOME, "the SSL classes were loaded with another server.home");
		WebRequests apply = new WebRequests().signedIn(1L, "corp.local").param("mTCall", "applySelfSignedCertificate")
				.param("COMMON_NAME", "ads.corp.local").param("ORGANIZATION", "Corp").param("COUNTRY_CODE", "US").param("PASSWORD", "changeit");
		SSLAPI.getInstance().applySelfSignedCertificate(apply.request(), apply.response());
		// The REST reply carries the message key as sSTATUS.
		assertTrue(apply.text().contains("\"sSTATUS\":\"ads.ssl_tool.message.applyCertificate.success\""), apply.text());
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(home.resolve("conf/server.p12"))) {
			// The keystore must open with the PASSWORD parameter that was sent.
			keystore.load(in, "changeit".toCharArray());
		}
		// The certificate's alias is the common name.
		assertTrue(keystore.containsAlias("ads.corp.local"));
	}

	@Test
	void trustingAProductURLStoresTheCertificateItsServerPresents() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X509Certificate serverCertificate = selfSigned("CN=127.0.0.1", keys);
		KeyStore serverKeys = KeyStore.getInstance("PKCS12");
		// load(null, null) initialises an empty keystore; without it setKeyEntry throws.
		serverKeys.load(null, null);
		serverKeys.setKeyEntry("server", keys.getPrivate(), password, new Certificate[] { serverCertificate });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(serverKeys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);

		// the trust store holds one certificate of another CA
		Path trustStore = home.resolve("truststore.p12");
		// The default type is used for writing here and for reading back below, so both sides
		// agree.
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		trusted.load(null, null);
		trusted.setCertificateEntry("corproot", selfSigned("CN=Corp Root", KeyPairGenerator.getInstance("RSA").generateKeyPair()));
		try (OutputStream out = Files.newOutputStream(trustStore)) {
			trusted.store(out, password);
		}

		// The socket is bound to loopback with a backlog of 1; one connection is all the test
		// makes.
		try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread accept = new Thread(() -> {
				try (SSLSocket socket = (SSLSocket) server.accept()) {
					socket.startHandshake();
				} catch (Exception e) {
					// the client refuses the untrusted certificate
				}
			});
			// A daemon thread cannot keep the JVM alive if accept never returns.
			accept.setDaemon(true);
			accept.start();
			// The trust store is named only for this call and cleared in finally, so later tests
			// see the JVM default.
			System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
			try {
				TrustStoreUtil.trustProductURL("https://127.0.0.1:" + server.getLocalPort());
			} finally {
				System.clearProperty("javax.net.ssl.trustStore");
			}
			KeyStore stored = KeyStore.getInstance(KeyStore.getDefaultType());
			try (InputStream in = Files.newInputStream(trustStore)) {
				stored.load(in, password);
			}
			// The stored alias is host, port and "-1", and its certificate must equal the server's
			// exactly.
			assertEquals(serverCertificate, stored.getCertificate("127.0.0.1-" + server.getLocalPort() + "-1"));
		}
	}

	private static X509Certificate selfSigned(String name, KeyPair keys) throws Exception {
		X500Name subject = new X500Name(name);
		// A nanoTime serial keeps the two certificates made in one run distinct. Each is valid for
		// one day, 86,400,000 ms.
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(System.nanoTime()), new Date(),
				new Date(System.currentTimeMillis() + 86_400_000L), subject, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
	}
}
