package com.calvodex.ads.startup.trayicon.process;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupDeciderTest {

	@TempDir
	Path dir;

	/**
	 * A minimal server.xml. The decider reads the port of the connector named WebServer from it.
	 */
	private Properties params(int port) throws Exception {
		Path serverXml = Files.writeString(dir.resolve("server.xml"), "<Server><Service><Connector name=\"WebServer\" port=\"" + port
				+ "\"/><Context path=\"/\"/></Service></Server>");
		Properties params = new Properties();
		params.setProperty("WebServerPortFileName", serverXml.toString());
		return params;
	}

	@Test
	void startsOnlyWhenNoServerAnswersOnTheConfiguredPort() throws Exception {
		int freePort;
		// The port is taken and then released, so nothing answers on it.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			freePort = socket.getLocalPort();
		}
		assertTrue(new StartupDecider().canExecute(params(freePort)));

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Answers 200 with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			// A server answers on the configured port, so the decider does not start another one.
			assertFalse(new StartupDecider().canExecute(params(server.getAddress().getPort())));
		} finally {
			server.stop(0);
		}
	}
}
