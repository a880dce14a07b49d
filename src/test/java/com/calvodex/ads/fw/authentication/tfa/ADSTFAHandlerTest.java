package com.calvodex.ads.fw.authentication.tfa;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ADSTFAHandlerTest {

	@Test
	void enrollingWithAnotherModeStartsUnverified(@TempDir Path home) throws Exception {
		Files.createDirectories(home.resolve("conf"));
		for (String conf : new String[]{"product.conf", "services.xml"}) {
			Files.copy(new File("product/conf", conf).toPath(), home.resolve("conf").resolve(conf));
		}
		String serverHome = System.getProperty("server.home");
		System.setProperty("server.home", home.toString());
		try {
			CommonUtil.getProductDetails(true);
			DataObject modes = new WritableDataObject();
			// The two modes get ids 9101 and 9102. The mail mode's id is given to enrollUser as
			// the text "9101".
			String[] names = {"TFA_MAIL_AUTHENTICATOR", "TFA_GOOGLE_AUTHENTICATOR"};
			for (int i = 0; i < names.length; i++) {
				Row mode = new Row("ADSTFAProviderModes");
				mode.set("MODE_ID", 9101L + i);
				mode.set("MODE_NAME", names[i]);
				modes.addRow(mode);
			}
			DataAccess.add(modes);
			// The user id 9103 is kept apart from both mode ids.
			Long userId = 9103L;

			ADSTFAHandler.enrollUser(userId, "9101", "jdoe@sales.example");
			ADSTFAHandler.setIsVerified(userId, Boolean.TRUE, "TFA_MAIL_AUTHENTICATOR");
			// Enrolling again in the mode that is already verified keeps IS_VERIFIED set.
			ADSTFAHandler.enrollTFAMode(userId, "TFA_MAIL_AUTHENTICATOR");
			assertTrue(ADSTFAHandler.getTFAUserDetails(userId).getBoolean("IS_VERIFIED"));

			// Switching to another mode resets IS_VERIFIED to false.
			ADSTFAHandler.enrollTFAMode(userId, "TFA_GOOGLE_AUTHENTICATOR");
			assertFalse(ADSTFAHandler.getTFAUserDetails(userId).getBoolean("IS_VERIFIED"));
		} finally {
			if (serverHome == null) {
				System.clearProperty("server.home");
			} else {
				System.setProperty("server.home", serverHome);
			}
			CommonUtil.getProductDetails(true);
		}
	}
}
