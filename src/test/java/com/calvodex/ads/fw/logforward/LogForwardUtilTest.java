package com.calvodex.ads.fw.logforward;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The migration of the old JSON forwarder file (conf/log-forwarding.json) into
 * conf/logforwarding.properties, LogForwardUtil.updateToProps, on a file that holds no forwarder.
 */
class LogForwardUtilTest {

	/**
	 * The home is static so one path serves the whole class, since LogForwardUtil reads
	 * server.home only when it is first loaded.
	 */
	@TempDir
	static Path home;

	@Test
	void aJsonFileWithNoForwarderIsMigratedWithoutError() throws Exception {
		Path conf = Files.createDirectories(home.resolve("conf"));
		Files.writeString(conf.resolve("log-forwarding.json"), "{}");
		// LogForwardUtil takes its file names from server.home when the class is first loaded.
		System.setProperty("server.home", home.toString());

		// The JSON "{}" holds no forwarder, but the properties file must still be created.
		LogForwardUtil.updateToProps();

		assertTrue(Files.exists(conf.resolve("logforwarding.properties")));
	}
}
