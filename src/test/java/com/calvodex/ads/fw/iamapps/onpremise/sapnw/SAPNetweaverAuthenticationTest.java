package com.calvodex.ads.fw.iamapps.onpremise.sapnw;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A SAP NetWeaver sign-in that this build cannot complete (no SAP connector) leaves no JCo destination file, which
 * holds the password in plain text, under bin of the product home.
 */
class SAPNetweaverAuthenticationTest {

	@TempDir
	Path home;

	private String oldHome;

	/**
	 * Restores server.home after each test, or clears it if it was unset, so the temp home does
	 * not leak into later tests.
	 */
	@AfterEach
	void restore() {
		if (oldHome == null) {
			System.clearProperty("server.home");
		} else {
			System.setProperty("server.home", oldHome);
		}
	}

	@Test
	void destinationFileIsRemovedAfterTheSignIn() throws Exception {
		// The old value is saved before it is changed, so restore() can put it back.
		oldHome = System.getProperty("server.home");
		Files.createDirectories(home.resolve("bin"));
		// Pointing server.home at the temp dir places the bin folder the destination file would go
		// in under the test's control.
		System.setProperty("server.home", home.toString());
		JSONObject host = new JSONObject().put("HOST_NAME", "sap.corp.local").put("USER_NAME", "admin").put("PASSWORD", "Secret1");
		// The sign-in must fail here, so the check below covers the failure path.
		assertThrows(Exception.class, () -> new SAPNetweaverAuthentication().authenticate(host));
		assertFalse(Files.exists(home.resolve("bin").resolve("ABAP_AS_WITHOUT_POOL.jcoDestination")),
				"the destination file with the password stayed on disk");
	}
}
