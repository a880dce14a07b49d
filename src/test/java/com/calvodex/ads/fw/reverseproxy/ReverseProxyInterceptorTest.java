/*
 * Checks three behaviours of the reverse proxy. Rewriting a meta-refresh redirect keeps its query
 * string, and its TLS context refuses a self-signed backend when trust-all is switched off.
 * Building its trust-all context also leaves the JVM's default HTTPS hostname verifier untouched.
 * The shared static sslContext is set to null before each new ReverseProxyInterceptor so
 * construction builds it again from the current service properties. The certificate test restores
 * trust-all and clears the context afterwards.
 */
package com.calvodex.ads.fw.reverseproxy;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import org.junit.jupiter.api.Test;

import com.calvodex.ads.fw.common.util.ObjectFactory;

/**
 * A backend page that redirects by meta refresh to a URL with query parameters.
 */
class ReverseProxyInterceptorTest {

	@Test
	void metaRefreshKeepsQueryParameters() {
		String page = "<html><head><META HTTP-EQUIV=\"Refresh\" CONTENT=\"0; URL=/page.do?a=b\"></head></html>";
		String replaced = new ReverseProxyInterceptor().replaceMetaRefresh(page);
		// The redirect is turned into a script whose target still ends in ?a=b, so the query
		// parameters survive the rewrite.
		assertTrue(replaced.contains("page.do?a=b\"; </script>"), replaced);
	}

	/** With fw.reverse_proxy_trustall_certs=false a backend on a self-signed certificate is refused. */
	@Test
	void backendCertificateIsCheckedWhenTrustAllIsOff() throws Exception {
		ObjectFactory.getInstance();
		ObjectFactory.getServiceProperties().setProperty("fw.reverse_proxy_trustall_certs", "false");
		// Clearing the static context makes the constructor below build a new one under the
		// setting just changed.
		ReverseProxyInterceptor.sslContext = null;
		new ReverseProxyInterceptor();

		char[] password = "changeit".toCharArray();
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Name subject = new X500Name("CN=127.0.0.1");
		Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject, BigInteger.ONE, new Date(),
				new Date(System.currentTimeMillis() + 86_400_000L), subject, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		KeyStore serverKeys = KeyStore.getInstance("PKCS12");
		serverKeys.load(null, null);
		serverKeys.setKeyEntry("backend", keys.getPrivate(), password, new Certificate[] { certificate });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(serverKeys, password);
		SSLContext backend = SSLContext.getInstance("TLS");
		// The server-side context uses the self-signed key with default trust managers and default
		// randomness.
		backend.init(kmf.getKeyManagers(), null, null);

		try (SSLServerSocket server = (SSLServerSocket) backend.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// The server handshake runs on its own thread so the client handshake has a peer to
			// talk to. The thread is a daemon so a stuck accept cannot keep the JVM alive.
			Thread accept = new Thread(() -> {
				try (SSLSocket socket = (SSLSocket) server.accept()) {
					socket.startHandshake();
				} catch (Exception e) {
					// the proxy refuses the untrusted certificate
				}
			});
			accept.setDaemon(true);
			accept.start();
			assertThrows(SSLHandshakeException.class, () -> {
				// The socket comes from the proxy's own context with a 5000 timeout, and its
				// handshake must fail on the unknown certificate.
				try (Socket socket = ReverseProxyInterceptor.sslContext.createSocket("127.0.0.1", server.getLocalPort(), 5000, null, null)) {
					((SSLSocket) socket).startHandshake();
				}
			});
		} finally {
			// Trust-all is restored and the context cleared even when the assertion fails, so
			// later tests build the default context again.
			ObjectFactory.getServiceProperties().setProperty("fw.reverse_proxy_trustall_certs", "true");
			ReverseProxyInterceptor.sslContext = null;
		}
	}

	/** Setting up the proxy's trust-all context leaves the process-wide hostname check of other HTTPS connections as it was. */
	@Test
	void trustAllContextKeepsDefaultHostnameVerifier() throws Exception {
		ObjectFactory.getInstance();
		HostnameVerifier before = HttpsURLConnection.getDefaultHostnameVerifier();
		ReverseProxyInterceptor.sslContext = null;
		new ReverseProxyInterceptor();
		// assertSame requires the very same verifier object to remain, not merely an equivalent
		// one.
		assertSame(before, HttpsURLConnection.getDefaultHostnameVerifier());
	}
}
