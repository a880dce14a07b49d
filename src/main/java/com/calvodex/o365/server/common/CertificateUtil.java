package com.calvodex.o365.server.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

/**
 * The certificate the product's Azure AD application signs in with: a self-signed certificate
 * whose public part is uploaded to the application, and the signed client assertion (JWT) that
 * proves the application's identity to the Microsoft identity platform.
 */
public class CertificateUtil {

	private static final String SUBJECT = "CN=M365 Management Application";
	private static final long ASSERTION_LIFETIME_SECONDS = 600L;

	/**
	 * A new self-signed RSA certificate valid for the given number of days. CERTIFICATE_ENCODED is
	 * the certificate (DER, Base64) to upload to the application; CERTIFICATE is a PKCS#12 store
	 * (Base64) with the certificate and its private key, protected by PASSWORD; THUMBPRINT is the
	 * SHA-1 thumbprint (hex).
	 */
	public static HashMap<String, String> getX509Certificate(long validityInDays) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048, new SecureRandom());
		KeyPair keyPair = generator.generateKeyPair();

		long now = System.currentTimeMillis();
		// Starting five minutes back keeps the certificate valid for a verifier whose clock runs
		// up to five minutes behind.
		Date notBefore = new Date(now - TimeUnit.MINUTES.toMillis(5));
		// END_DATE below stores this as epoch milliseconds. For example, 365 days adds
		// 31,536,000,000 ms.
		Date notAfter = new Date(now + TimeUnit.DAYS.toMillis(validityInDays));
		X500Principal subject = new X500Principal(SUBJECT);
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, new BigInteger(64, new SecureRandom()),
				notBefore, notAfter, subject, keyPair.getPublic());
		ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate());
		X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(builder.build(signer));

		byte[] passwordBytes = new byte[24];
		new SecureRandom().nextBytes(passwordBytes);
		// 24 random bytes encode to a 32-character URL-safe password with no padding.
		String password = Base64.getUrlEncoder().withoutPadding().encodeToString(passwordBytes);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		// The same password protects both the key entry and the whole store. getClientAssertion
		// reads the key back with that one password, so the two must stay equal.
		keyStore.setKeyEntry("certificate", keyPair.getPrivate(), password.toCharArray(), new Certificate[]{certificate});
		ByteArrayOutputStream store = new ByteArrayOutputStream();
		keyStore.store(store, password.toCharArray());

		HashMap<String, String> details = new HashMap<>();
		details.put("CERTIFICATE_ENCODED", Base64.getEncoder().encodeToString(certificate.getEncoded()));
		details.put("CERTIFICATE", Base64.getEncoder().encodeToString(store.toByteArray()));
		details.put("PASSWORD", password);
		// This is uppercase hex, 40 characters for the 20-byte SHA-1. The x5t header carries the
		// same digest in unpadded Base64URL, which is 27 characters.
		details.put("THUMBPRINT", toHex(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded())));
		details.put("END_DATE", String.valueOf(notAfter.getTime()));
		return details;
	}

	/**
	 * The signed client assertion for a certificate credential: a JWT for the token URL (aud) with
	 * the application as issuer and subject, valid for ten minutes, its header naming the
	 * certificate by its SHA-1 thumbprint (x5t) and signed with the certificate's key (RS256).
	 * certificate is the PKCS#12 store in Base64 and password its password.
	 */
	public static String getClientAssertion(String tokenUrl, String clientId, String password, String certificate) throws Exception {
		// A null password opens the store with an empty password.
		char[] secret = password == null ? new char[0] : password.toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// The MIME decoder accepts Base64 broken across lines.
		keyStore.load(new ByteArrayInputStream(Base64.getMimeDecoder().decode(certificate)), secret);
		String alias = null;
		// The first entry holding a key wins, and certificate-only entries are skipped. A store
		// built above has exactly one such entry, named "certificate".
		for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
			String candidate = aliases.nextElement();
			if (keyStore.isKeyEntry(candidate)) {
				alias = candidate;
				break;
			}
		}
		if (alias == null) {
			throw new IllegalArgumentException("The certificate store holds no private key");
		}
		PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, secret);
		X509Certificate x509 = (X509Certificate) keyStore.getCertificate(alias);

		Base64.Encoder base64Url = Base64.getUrlEncoder().withoutPadding();
		JSONObject header = new JSONObject();
		header.put("alg", "RS256");
		header.put("typ", "JWT");
		header.put("x5t", base64Url.encodeToString(MessageDigest.getInstance("SHA-1").digest(x509.getEncoded())));
		// JWT times are seconds since the epoch, so exp is 600 seconds after iat.
		long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
		JSONObject claims = new JSONObject();
		claims.put("aud", tokenUrl);
		claims.put("iss", clientId);
		claims.put("sub", clientId);
		// A fresh jti makes each assertion unique, even two built in the same second.
		claims.put("jti", UUID.randomUUID().toString());
		claims.put("nbf", now);
		claims.put("iat", now);
		claims.put("exp", now + ASSERTION_LIFETIME_SECONDS);

		String unsigned = base64Url.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
				+ base64Url.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(privateKey);
		// The signing input is the two Base64URL parts joined by a dot, so it is always ASCII.
		signature.update(unsigned.getBytes(StandardCharsets.US_ASCII));
		return unsigned + "." + base64Url.encodeToString(signature.sign());
	}

	/**
	 * Whether a TLS handshake failure is worth another try: a dropped or reset connection during
	 * the handshake. Certificate problems (untrusted, expired, wrong host) are not.
	 */
	public static boolean retrySSLHandshakeException(SSLHandshakeException exception) throws SSLHandshakeException {
		// Any certificate-validation cause anywhere in the chain blocks a retry, even when the
		// message below would match.
		for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
			if (cause instanceof CertificateExpiredException || cause instanceof CertificateNotYetValidException
					|| cause instanceof java.security.cert.CertPathValidatorException || cause instanceof java.security.cert.CertificateException) {
				return false;
			}
		}
		// Only the outer exception's message is matched, case-insensitively.
		String message = exception.getMessage() == null ? "" : exception.getMessage().toLowerCase();
		return message.contains("remote host terminated") || message.contains("connection reset") || message.contains("connection closed")
				|| message.contains("eof");
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// Each byte, negative ones included, becomes exactly two digits, for example -1 as
			// "FF".
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}
}
