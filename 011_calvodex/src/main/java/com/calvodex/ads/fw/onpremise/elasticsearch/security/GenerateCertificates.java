/*
 * Creates a private certificate authority and two certificates it signs, and writes each
 * certificate and its private key to PEM files under a config folder beside the given script
 * directory. generateAllCertificates runs three rounds: root, client, then node. Each round goes
 * through generateCertHelper, which makes an RSA key pair, picks the extensions in getExtentions,
 * signs in signCertificate and signCert, and writes the files in createFileCertificate. The root
 * must come first because the client and node rounds take its certificate and key pair as issuer
 * and signer. The static FIPS flag is set only by main and read during signing, so callers that
 * skip main sign with default providers.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.security;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.json.JSONObject;

import sun.security.x509.X500Name;

public class GenerateCertificates
{
	/**
	 * Shared by every method here; failures are logged through it before they are rethrown or
	 * turned into a false result.
	 */
	private static Logger logger = Logger.getLogger("ESLogger");
	/**
	 * Relative folder under config used for all six file paths when no Properties object is given.
	 */
	private static String defaultCertificateFolder = "certificates";
	/**
	 * Mutable static state: set by main from the first argument and read by signCert to choose the
	 * BCFIPS provider.
	 */
	private static Boolean isFIPSEnabled = false;
	/**
	 * Needs at least one argument. With two or more, the first is the FIPS flag and the second is
	 * the script directory. With exactly one, it is the directory and FIPS stays false.
	 */
	public static void main(String[] args)
	{
		String scriptDirectory;

		// If FIPS argument is present, Read the 'isFIPSEnabled' value.
		if (args.length > 1)
		{
			// Boolean.parseBoolean gives true only for "true", ignoring case, so any other text
			// leaves FIPS off.
			isFIPSEnabled = Boolean.parseBoolean(args[0]);
			scriptDirectory = args[1];
		}
		else
		{
			scriptDirectory = args[0];
		}

		// If Script Directory is null, log an error and stop execution.
		if (scriptDirectory == null)
		{
			logger.info("Error Generating Certificates. Passed Script Directory as null");
			return;
		}

		logger.info("FIPS enabled: " + isFIPSEnabled);
		logger.info("scriptDirectory " + scriptDirectory);

		// As parameter value is not being passed for all the certificate path, we pass
		// null.
		generateAllCertificates(scriptDirectory, null);
	}

	/**
	 * Returns true only when all three certificates were generated, written and verified. Any
	 * exception is logged and gives false, and files written before the failure stay on disk. Each
	 * path is scriptDirectory/../config/ followed by either the matching property or the default
	 * name. For example, "/opt/es/bin" gives "/opt/es/bin/../config/certificates/client.pem" for
	 * the client certificate on a Unix file system.
	 */
	public static Boolean generateAllCertificates(String scriptDirectory, Properties esCertificatePaths)
	{
		// Certificate Paths
		String clientCertPath = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + (esCertificatePaths != null ? esCertificatePaths.getProperty("CLIENT_CERT_PATH") : (defaultCertificateFolder + File.separator + "client.pem"));
		String clientKeyPath = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + (esCertificatePaths != null ? esCertificatePaths.getProperty("CLIENT_KEY_PATH") : (defaultCertificateFolder + File.separator + "client.key"));
		String rootCACertPath = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + (esCertificatePaths != null ? esCertificatePaths.getProperty("ROOT_CA_CERT_PATH") : (defaultCertificateFolder + File.separator + "root_ca.pem"));
		String rootCAKeyPath = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + (esCertificatePaths != null ? esCertificatePaths.getProperty("ROOT_CA_KEY_PATH") : (defaultCertificateFolder + File.separator + "root_ca.key"));
		String nodeCertPath = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + (esCertificatePaths != null ? esCertificatePaths.getProperty("NODE_CERT_PATH") : (defaultCertificateFolder + File.separator + "localnode.pem"));
		String nodeKeyPath = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + (esCertificatePaths != null ? esCertificatePaths.getProperty("NODE_KEY_PATH") : (defaultCertificateFolder + File.separator + "localnode.key"));

		try
		{
			// Generating Root CA Certificate.
			JSONObject rootCADetails = generateCertHelper("ROOT", "SELFSIGNED", "2048", rootCACertPath, rootCAKeyPath, null, null);
			// The root is checked against itself, which proves it is self-signed and currently
			// valid.
			verifyCertificate((X509Certificate)rootCADetails.get("CERTIFICATE"), (X509Certificate)rootCADetails.get("CERTIFICATE"));

			// Generating Client certificate.
			JSONObject certAdmin = generateCertHelper("CLIENT", "ADMIN", "2048", clientCertPath, clientKeyPath, (X509Certificate) rootCADetails.get("CERTIFICATE"), (KeyPair) rootCADetails.get("KEYPAIR"));
			// The client certificate must verify with the root public key, because its signature
			// came from the root private key.
			verifyCertificate((X509Certificate)certAdmin.get("CERTIFICATE"), (X509Certificate)rootCADetails.get("CERTIFICATE"));

			// Generating Node certificate.
			JSONObject certNode = generateCertHelper("NODE", "NODE_CERTIFICATE.node", "2048", nodeCertPath, nodeKeyPath, (X509Certificate) rootCADetails.get("CERTIFICATE"), (KeyPair) rootCADetails.get("KEYPAIR"));
			verifyCertificate((X509Certificate)certNode.get("CERTIFICATE"), (X509Certificate)rootCADetails.get("CERTIFICATE"));
			logger.info("Done with success");
			return true;
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Error while generating ES certificates : ", e);
		}
		return false;
	}

	/**
	 * Settings start as fixed values. VALIDITY "3650" is parsed by optInt into 3650 days and
	 * KEY_LENGTH "2048" into 2048 bits. When rootCert is null the issuer becomes the certificate's
	 * own subject, so the result is self-signed. The returned JSON holds the certificate and the
	 * new key pair under CERTIFICATE and KEYPAIR, and generateAllCertificates reads the root's
	 * pair from it to sign the later certificates.
	 */
	private static JSONObject generateCertHelper(String type, String commnName, String keyLength, String pemFilePath, String keyFilePath, X509Certificate rootCert, KeyPair rootCAKeyPAir) throws Exception
	{
		// Initializing Default sslSettings
		JSONObject sslSettings = new JSONObject();
		sslSettings.put("COMMON_NAME", commnName);
		sslSettings.put("SAN_NAMES", commnName);
		sslSettings.put("VALIDITY", "3650");
		sslSettings.put("KEY_LENGTH", keyLength);
		
		KeyPair keyPair = generateKeyPair("RSA", sslSettings.optInt("KEY_LENGTH", 2048));

		X509Certificate cert = signCertificate(sslSettings, rootCert == null ? null : rootCert.getSubjectX500Principal(), getExtentions(type, keyPair, rootCert), keyPair, rootCAKeyPAir);

		createFileCertificate(cert, keyPair, pemFilePath, keyFilePath);
		JSONObject response = new JSONObject();
		response.put("CERTIFICATE", cert);
		response.put("KEYPAIR", keyPair);
		return response;
	}

	/**
	 * RSA keys of 1024 bits or fewer are refused before any generator is created. For example,
	 * 2048 passes and 1024 throws IllegalArgumentException. Other algorithms have no size check
	 * here.
	 */
	private static KeyPair generateKeyPair(String alg, int keySize) throws NoSuchAlgorithmException
	{
		if (alg.equals("RSA") && keySize <= 1024)
		{
			throw new IllegalArgumentException(); // for all new cert generation, key length needs to be >1024
		}
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(alg);
		keyPairGenerator.initialize(keySize, new SecureRandom());
		return keyPairGenerator.generateKeyPair();
	}

	// Builds the subject name from sslSettings and creates the certificate
	private static X509Certificate signCertificate(JSONObject sslSettings, X500Principal rootx500Principal, Extension[] extns, KeyPair keyPair, KeyPair rootKP) throws Exception
	{
		// The subject is built from CN, OU, O, L, ST and C in that order. Any of them missing from
		// sslSettings falls back to the literal defaults shown, so only COMMON_NAME is required.
		X500Name x500Name = new X500Name(sslSettings.getString("COMMON_NAME"), sslSettings.optString("OU", "none"), sslSettings.optString("ORGANIZATION", "none"), sslSettings.optString("LOCALITY", "none"), sslSettings.optString("STATE", "US"), sslSettings.optString("COUNTRY_CODE", "US"));
		X500Principal x500Principal = new X500Principal(x500Name.getName());

		// Signed with the root CA private key when given, otherwise self-signed
		KeyPair finalkeyPair = rootKP == null ? keyPair : new KeyPair(keyPair.getPublic(), rootKP.getPrivate());
		// The combined pair puts the new public key into the certificate while the signature uses
		// the root private key. The issuer name is the root subject when one is given. VALIDITY
		// falls back to 90 days if absent.
		X509Certificate cert = signCert(finalkeyPair, rootx500Principal == null ? x500Principal : rootx500Principal, x500Principal, sslSettings.optInt("VALIDITY", 90), extns);
		JSONObject response = new JSONObject();
		response.put("keyPair", keyPair);
		response.put("certificate", cert);
		return cert;

	}

	// signing certificate
	private static X509Certificate signCert(KeyPair keyPair, X500Principal issuer, X500Principal subjectPrincipal, int validity, Extension[] extensions) throws OperatorCreationException, CertIOException, CertificateException, OperatorCreationException
	{
		// A single timestamp is used for both the start date and the serial number. For example, a
		// start at 1700000000000 ms gets serial 1700000000000.
		long now = System.currentTimeMillis();
		Date startDate = new Date(now);
		BigInteger certSerialNumber = new BigInteger(Long.toString(now));
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDate);
		// The end date adds calendar days in the default time zone, so a validity of 3650 ends
		// 3650 days after the start.
		calendar.add(Calendar.DATE, validity);
		Date endDate = calendar.getTime();

		String signatureAlgorithm = "SHA256WithRSA";

		JcaContentSignerBuilder contentSignerBuilder = new JcaContentSignerBuilder(signatureAlgorithm);
		
		if (isFIPSEnabled)
		{
			// Security.addProvider returns -1 and changes nothing if the provider is already
			// installed, so repeating this for each certificate is harmless.
			Security.addProvider(CommonUtil.getBouncyCastleProvider(isFIPSEnabled));
			contentSignerBuilder.setProvider("BCFIPS");
		}

		ContentSigner contentSigner = contentSignerBuilder.build(keyPair.getPrivate());
		JcaX509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(issuer, certSerialNumber, startDate, endDate, subjectPrincipal, keyPair.getPublic());

		// Extensions are added from the last index down to the first. A null array adds none,
		// which is the case for an unknown certificate type.
		for (int i = (extensions != null) ? extensions.length - 1 : -1; i >= 0; i--)
		{
			certBuilder.addExtension(extensions[i]);
		}

		JcaX509CertificateConverter certificateConverter = new JcaX509CertificateConverter();
		
		if (isFIPSEnabled)
		{
			certificateConverter.setProvider("BCFIPS");
		}

		X509CertificateHolder certHolder = certBuilder.build(contentSigner);

		return certificateConverter.getCertificate(certHolder);
	}

	private static void createFileCertificate(X509Certificate cert, KeyPair keyPair, String pemFilePath, String keyFilePath) throws Exception
	{
		JcaPEMWriter writer = null;
		try
		{
			// Only the certificate's folder is prepared. The key file goes to keyFilePath as
			// given, which works for the default paths because both files share the certificates
			// folder.
			File certFolder = new File(pemFilePath + File.separator + "..");
			if (!certFolder.exists())
			{
				certFolder.mkdirs();
			}

			writer = new JcaPEMWriter(new FileWriter(new File(pemFilePath)));
			writer.writeObject(cert);
			writer.flush();
			// The certificate writer is closed before the same variable is reused for the key
			// file. After that, the finally block only has to close the key writer.
			writer.close();
			writer = new JcaPEMWriter(new FileWriter(new File(keyFilePath)));
			// An RSA private key's getEncoded returns PKCS#8 bytes, which matches the "PRIVATE
			// KEY" PEM label.
			PemObject obj = new PemObject("PRIVATE KEY", keyPair.getPrivate().getEncoded());
			writer.writeObject(obj);
			writer.flush();
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Error while create file certificates", e);
			// The exception is rethrown after logging, so generateAllCertificates still stops and
			// returns false.
			throw e;
		}
		finally
		{
			if (writer != null)
			{
				writer.close();
			}
		}
	}

	/**
	 * Extensions depend on certType. ROOT gets a critical CA basic constraint, a key usage and key
	 * identifiers from its own key. CLIENT and NODE get a non-CA constraint, an authority
	 * identifier from the root key, a subject identifier from their own key and an extended key
	 * usage. NODE also gets a subject alternative name. Any other type returns null.
	 */
	private static Extension[] getExtentions(String certType, KeyPair keyPair, X509Certificate rootCert) throws IOException
	{
		SubjectPublicKeyInfo keyInfo = null;
		Extension authorityKeyIdentifier = null;
		Extension keyusage = null;
		Extension subKey = null;
		ByteArrayInputStream input = null;
		Extension basicConstraints = null;
		Extension extendedKeyUsages = null;

		switch (certType)
		{
			case "ROOT":
				Extension[] extns = new Extension[4];
				basicConstraints = new Extension(org.bouncycastle.asn1.x509.Extension.basicConstraints, true, new BasicConstraints(true).toASN1Primitive().getEncoded());
				extns[0] = basicConstraints;
				input = new ByteArrayInputStream(keyPair.getPublic().getEncoded());
				keyInfo = SubjectPublicKeyInfo.getInstance((ASN1Sequence) new ASN1InputStream(input).readObject());
				// The authority and subject key identifiers here are built the same way from the
				// same encoded public key, so the root's two identifiers match. The identical
				// construction on the root key in the CLIENT and NODE cases makes their authority
				// identifier match the root's subject identifier.
				authorityKeyIdentifier = new Extension(org.bouncycastle.asn1.x509.Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(keyInfo.getEncoded()).toASN1Primitive().getEncoded());
				extns[1] = authorityKeyIdentifier;

				// The integer is passed to KeyUsage as a bit mask. The extension is marked
				// critical.
				keyusage = new Extension(org.bouncycastle.asn1.x509.Extension.keyUsage, true, new KeyUsage(134).toASN1Primitive().getEncoded());
				extns[2] = keyusage;

				subKey = new Extension(org.bouncycastle.asn1.x509.Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(new AuthorityKeyIdentifier(keyInfo.getEncoded()).getKeyIdentifier()).toASN1Primitive().getEncoded());
				extns[3] = subKey;
				return extns;

			case "CLIENT":
				Extension[] extns0 = new Extension[5];
				basicConstraints = new Extension(org.bouncycastle.asn1.x509.Extension.basicConstraints, true, new BasicConstraints(false).toASN1Primitive().getEncoded());
				extns0[0] = basicConstraints;

				input = new ByteArrayInputStream(rootCert.getPublicKey().getEncoded());
				keyInfo = SubjectPublicKeyInfo.getInstance((ASN1Sequence) new ASN1InputStream(input).readObject());
				// Besides the root key identifier, this names the root by its issuer DN as a
				// DNS-type general name and adds the root serial. Because the root is self-signed,
				// its issuer DN equals its subject.
				authorityKeyIdentifier = new Extension(org.bouncycastle.asn1.x509.Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(keyInfo.getEncoded(), new GeneralNames(new GeneralName(GeneralName.dNSName, rootCert.getIssuerDN().getName())), rootCert.getSerialNumber()).toASN1Primitive().getEncoded());
				extns0[1] = authorityKeyIdentifier;

				keyusage = new Extension(org.bouncycastle.asn1.x509.Extension.keyUsage, true, new KeyUsage(224).toASN1Primitive().getEncoded());
				extns0[2] = keyusage;

				input = new ByteArrayInputStream(keyPair.getPublic().getEncoded());
				keyInfo = SubjectPublicKeyInfo.getInstance((ASN1Sequence) new ASN1InputStream(input).readObject());
				subKey = new Extension(org.bouncycastle.asn1.x509.Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(new AuthorityKeyIdentifier(keyInfo.getEncoded()).getKeyIdentifier()).toASN1Primitive().getEncoded());
				extns0[3] = subKey;

				// The client certificate is limited to client authentication, and the extension is
				// marked critical.
				extendedKeyUsages = new Extension(org.bouncycastle.asn1.x509.Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth).toASN1Primitive().getEncoded());
				extns0[4] = extendedKeyUsages;

				return extns0;

			case "NODE":
				Extension[] extns1 = new Extension[6];
				basicConstraints = new Extension(org.bouncycastle.asn1.x509.Extension.basicConstraints, true, new BasicConstraints(false).toASN1Primitive().getEncoded());
				extns1[0] = basicConstraints;

				input = new ByteArrayInputStream(rootCert.getPublicKey().getEncoded());
				keyInfo = SubjectPublicKeyInfo.getInstance((ASN1Sequence) new ASN1InputStream(input).readObject());
				authorityKeyIdentifier = new Extension(org.bouncycastle.asn1.x509.Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(keyInfo.getEncoded(), new GeneralNames(new GeneralName(GeneralName.dNSName, rootCert.getIssuerDN().getName())), rootCert.getSerialNumber()).toASN1Primitive().getEncoded());
				extns1[1] = authorityKeyIdentifier;

				keyusage = new Extension(org.bouncycastle.asn1.x509.Extension.keyUsage, true, new KeyUsage(224).toASN1Primitive().getEncoded());
				extns1[2] = keyusage;

				input = new ByteArrayInputStream(keyPair.getPublic().getEncoded());
				keyInfo = SubjectPublicKeyInfo.getInstance((ASN1Sequence) new ASN1InputStream(input).readObject());
				subKey = new Extension(org.bouncycastle.asn1.x509.Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(new AuthorityKeyIdentifier(keyInfo.getEncoded()).getKeyIdentifier()).toASN1Primitive().getEncoded());
				extns1[3] = subKey;

				// The node certificate names this machine's host name as its DNS subject
				// alternative name.
				subKey = getSANExtensions(getLocalHostName());
				extns1[4] = subKey;

				// The node certificate allows both client and server authentication.
				extendedKeyUsages = new Extension(org.bouncycastle.asn1.x509.Extension.extendedKeyUsage, true, new ExtendedKeyUsage(new KeyPurposeId[] { KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_serverAuth }).toASN1Primitive().getEncoded());
				extns1[5] = extendedKeyUsages;

				return extns1;

		}

		return null;
	}

	/**
	 * Failure to resolve the host is logged, and an empty string is returned instead of an
	 * exception.
	 */
	private static String getLocalHostName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException e)
		{
			logger.log(Level.SEVERE, "Failed to get hostname", e);
		}

		return "";
	}

	/**
	 * The input is split on commas, and each part becomes one DNS name. For example,
	 * "node1,node1.local" gives two names. ExtensionsGenerator is used only to wrap the
	 * GeneralNames as a non-critical Extension object, which is then read back out.
	 */
	private static Extension getSANExtensions(String sanNames) throws IOException
	{
		String[] sanName = sanNames.split(",");
		GeneralName[] subjectAltNames = new GeneralName[sanName.length];
		for (int i = sanName.length - 1; i >= 0; i--)
		{
			subjectAltNames[i] = new GeneralName(GeneralName.dNSName, sanName[i]);
		}
		ExtensionsGenerator extGen = new ExtensionsGenerator();
		extGen.addExtension(org.bouncycastle.asn1.x509.Extension.subjectAlternativeName, false, new GeneralNames(subjectAltNames));
		return extGen.generate().getExtension(org.bouncycastle.asn1.x509.Extension.subjectAlternativeName);
	}

	/**
	 * Throws if the current time is outside the certificate's validity window, or if its signature
	 * was not made by the private key matching rootCA's public key.
	 */
	public static void verifyCertificate(X509Certificate cert, X509Certificate rootCA) throws CertificateException, NoSuchProviderException, NoSuchAlgorithmException, InvalidKeyException, SignatureException
	{
		cert.checkValidity();
		cert.verify(rootCA.getPublicKey());
	}

}
