/*
 * Covers two ServerHandler behaviours. The first reads a written server.xml whose WebServer
 * connector has port 8111. It then asks about a path that cannot be read and expects -1 and null,
 * not the values just read. The second signs a one-day RSA certificate with Bouncy Castle and
 * serves it from a local HttpsServer. openADSURLConnection must read the body while
 * HttpsURLConnection's default socket factory and hostname verifier stay the same objects.
 */
package com.calvodex.ads.startup.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A server.xml that cannot be read gives no port or address, not those of the file read before. */
class ServerHandlerTest {

	/**
	 * JUnit supplies a new temporary directory for each test and removes it afterwards.
	 */
	@TempDir
	Path dir;

	@Test
	void missingFileDoesNotAnswerWithTheFileReadBefore() throws Exception {
		Path serverXml = Files.writeString(dir.resolve("server.xml"), "<Server><Service><Connector name=\"WebServer\" port=\"8111\" address=\"10.0.0.5\"/></Service></Server>");
		// Reading a real file first gives ServerHandler values that a wrong answer for the missing
		// file would repeat.
		assertEquals(8111, ServerHandler.getWebServerPort(serverXml.toString()));

		// The other directory is never created, so nothing can be read at this path.
		String missing = dir.resolve("other").resolve("server.xml").toString();
		assertEquals(-1, ServerHandler.getWebServerPort(missing));
		assertNull(ServerHandler.getWebServerAddress(missing));
	}

	/** The product's own server on a self-signed certificate is still read, without trusting every certificate in the whole process. */
	@Test
	void selfSignedServerIsReadWithoutChangingTheProcessDefaults() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Name subject = new X500Name("CN=localhost");
		// The subject is also the issuer, the serial is 1, the key signs its own certificate with
		// SHA256withRSA, and 86,400,000 ms is one day of validity.
		Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject, BigInteger.ONE, new Date(),
				new Date(System.currentTimeMillis() + 86_400_000L), subject, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		KeyStore serverKeys = KeyStore.getInstance("PKCS12");
		// A KeyStore must be loaded before entries can be set; loading from null makes it empty.
		serverKeys.load(null, null);
		serverKeys.setKeyEntry("server", keys.getPrivate(), password, new Certificate[] { certificate });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(serverKeys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		// Only key managers are set; the null trust managers and random source leave those to the
		// defaults.
		context.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", exchange -> {
			// The length 2 matches the two bytes of "up".
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("up".getBytes());
			exchange.close();
		});
		server.start();
		// The defaults are captured before the call, so assertSame below shows
		// openADSURLConnection left the same objects in place.
		SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		try {
			String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
			assertEquals("up", new String(ServerHandler.openADSURLConnection(url).getInputStream().readAllBytes()));
			assertSame(defaultFactory, HttpsURLConnection.getDefaultSSLSocketFactory());
			assertSame(defaultVerifier, HttpsURLConnection.getDefaultHostnameVerifier());
		} finally {
			// Stopping in finally frees the port even when an assert fails.
			server.stop(0);
		}
	}
}
