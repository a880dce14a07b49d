package com.calvodex.ads.startup.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A server.xml that cannot be read gives no port or address, not those of the file read before. */
class ServerHandlerTest {

	@TempDir
	Path dir;

	@Test
	void missingFileDoesNotAnswerWithTheFileReadBefore() throws Exception {
		Path serverXml = Files.writeString(dir.resolve("server.xml"), "<Server><Service><Connector name=\"WebServer\" port=\"8111\" address=\"10.0.0.5\"/></Service></Server>");
		// A valid file is read first, so any value kept from it would show up in the calls below.
		assertEquals(8111, ServerHandler.getWebServerPort(serverXml.toString()));

		String missing = dir.resolve("other").resolve("server.xml").toString();
		// A path that does not exist must give port -1 and a null address.
		assertEquals(-1, ServerHandler.getWebServerPort(missing));
		assertNull(ServerHandler.getWebServerAddress(missing));
	}
}
