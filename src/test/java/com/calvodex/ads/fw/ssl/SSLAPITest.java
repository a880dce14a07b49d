package com.calvodex.ads.fw.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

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
		// The shipped product home is copied into the temporary folder, and that copy is the
		// server home.
		WebRequests.openStore(WebRequests.shippedHome(home), "ssl_api_test");
	}

	@AfterAll
	static void close() throws Exception {
		PersistenceInitializer.stopDB();
	}

	@Test
	void selfSignedCertificateBecomesTheServerKeystore() throws Exception {
		// SERVER_HOME is static, so this fails if the SSL classes were loaded before the copied
		// home was set.
		assertEquals(home.toString(), SSLConstants.SERVER_HOME, "the SSL classes were loaded with another server.home");
		WebRequests apply = new WebRequests().signedIn(1L, "corp.local").param("mTCall", "applySelfSignedCertificate")
				.param("COMMON_NAME", "ads.corp.local").param("ORGANIZATION", "Corp").param("COUNTRY_CODE", "US").param("PASSWORD", "changeit");
		SSLAPI.getInstance().applySelfSignedCertificate(apply.request(), apply.response());
		assertTrue(apply.text().contains("\"sSTATUS\":\"ads.ssl_tool.message.applyCertificate.success\""), apply.text());
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(home.resolve("conf/server.p12"))) {
			keystore.load(in, "changeit".toCharArray());
		}
		// The certificate's key is stored under its common name.
		assertTrue(keystore.containsAlias("ads.corp.local"));
	}
}
