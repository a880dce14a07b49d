package com.calvodex.ads.fw.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A setting saved into a conf file through XMLHandler.
 */
class XMLHandlerTest {

	@TempDir
	Path home;

	@Test
	void anUnparsableFileIsNotOverwrittenBySave() throws Exception {
		Path conf = Files.createDirectories(home.resolve("conf"));
		// web.xml has no closing </web-app>, so it cannot be parsed.
		String text = "<web-app><session-config><session-timeout>30</session-timeout></session-config>\n";
		Files.writeString(conf.resolve("web.xml"), text);
		String old = System.getProperty("server.home");
		// The conf file is found under server.home. The old value is restored in finally so other
		// tests keep theirs.
		System.setProperty("server.home", home.toString());
		try {
			new XMLHandler("web.xml").updateSessionSettings("45");
		} finally {
			if (old == null) {
				System.clearProperty("server.home");
			} else {
				System.setProperty("server.home", old);
			}
		}
		// A save that failed to parse must leave the file byte for byte as it was.
		assertEquals(text, Files.readString(conf.resolve("web.xml")));
	}
}
