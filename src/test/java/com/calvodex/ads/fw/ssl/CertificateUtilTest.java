package com.calvodex.ads.fw.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The keystore password of a keytool command goes to the child's environment, not its arguments (echo shows them). */
class CertificateUtilTest {

	@Test
	void theStorePasswordIsNotAProcessArgument() throws Exception {
		assertEquals("-storepass:env KEYSTORE_PASS", CertificateUtil.getPropertyFromKeystore("echo -storepass changeit", "-storepass"));
	}
}
