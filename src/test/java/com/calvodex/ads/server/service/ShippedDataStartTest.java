package com.calvodex.ads.server.service;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server started the program's way (com.adventnet.mfw.Starter in bin/ of a product home) on a copy of
 * the shipped product home, with free ports: it loads the shipped data and settings and every service of
 * conf/services.xml starts without an error from missing data or settings. Needs PostgreSQL on localhost
 * (.ci/run starts it) with the user of conf/database_params.conf; the tables go to a schema of the test's own.
 */
class ShippedDataStartTest {

	/** What the start logged before the data and settings shipped: each a missing row, setting, file or tool. */
	private static final String[] MISSING = {
		"No row of table ADSDBSynchronization",
		"JSONObject[\"LOG_FILE_PATH\"] not found",
		"No schedule named AutomaticDBBackupSchedule",
		"The schedule has neither a Periodic nor a Calendar row",
		"conf" + File.separator + "web.xml",
		"Cannot parse null string",
		"getting product param value by product id",
		"openssl.exe\": error=2",
		"Connection to localhost:5432 refused",
		"SCRAM-based authentication",
		"Bundled.xml (No such file",
		"Error while initilaizing response headers",
	};

	@TempDir
	Path dir;

	@Test
	void everyServiceStartsOnTheShippedData() throws Exception {
		Path home = dir.resolve("product");
		com.adventnet.sym.adsm.common.webclient.WebRequests.shippedHome(home);
		Path serverXml = home.resolve("conf/server.xml");
		String conf = new String(Files.readAllBytes(serverXml), StandardCharsets.UTF_8);
		// The shipped ports are replaced by ports that were free when picked, beside any product
		// already running on this machine.
		conf = conf.replace("port=\"8005\"", "port=\"" + freePort() + "\"").replace("port=\"8080\"", "port=\"" + freePort() + "\"");
		Files.write(serverXml, conf.getBytes(StandardCharsets.UTF_8));
		// The working folder of the started server, as when it starts from bin/.
		Path bin = Files.createDirectories(home.resolve("bin"));
		Path log = dir.resolve("server.log");

		Process server = starter(home, bin, log);
		boolean ended;
		try {
			// Waits up to 180 s, and stops early if the process ends or "Server start" appears in
			// the log.
			long deadline = System.currentTimeMillis() + 180_000;
			while (System.currentTimeMillis() < deadline && server.isAlive() && !read(log).contains("Server start")) {
				Thread.sleep(500);
			}
		} finally {
			// In the finally block, so the server is always asked to stop. A second Starter run
			// with "stop" does this, and it gets up to 150 s.
			starter(home, bin, dir.resolve("stop.log"), "stop").waitFor(150, TimeUnit.SECONDS);
			ended = server.waitFor(150, TimeUnit.SECONDS);
			if (!ended) {
				// Killed only when it is still running 150 s after the stop.
				server.destroyForcibly();
			}
		}
		String output = read(log);
		// The whole log is the failure message.
		assertTrue(output.contains("Server started in"), output);
		// What the start logged: after the stop, Elasticsearch's shutdown hook runs once persistence is closed.
		String started = output.split("Stopping the server", 2)[0];
		assertTrue(ended, "the server process did not end after the stop");
		// Every service named in conf/services.xml must have logged its start. The pattern matches
		// word characters only.
		Matcher services = Pattern.compile("<service name=\"(\\w+)\"").matcher(
				new String(Files.readAllBytes(home.resolve("conf/services.xml")), StandardCharsets.UTF_8));
		while (services.find()) {
			String name = services.group(1);
			assertTrue(started.contains("Starting service " + name + " ..."), name);
		}
		// assertAll reports every message of MISSING that was logged, not only the first.
		assertAll(Stream.of(MISSING).map(m -> () -> assertFalse(started.contains(m), m + " in the log:\n" + started)));
	}

	private static Process starter(Path home, Path bin, Path log, String... words) throws Exception {
		// Under Surefire this property holds the test class path; otherwise java.class.path is
		// used.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> command = new ArrayList<>(List.of(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dproduct.home=" + home, "-Dserver.home=" + home, "-Ddb.schema=shipped_data_start_test", "-Ddb.schema.clean=true",
				"-cp", classPath, "com.adventnet.mfw.Starter"));
		command.addAll(List.of(words));
		// Errors and output go into the one log file that the test reads.
		return new ProcessBuilder(command).directory(bin.toFile()).redirectErrorStream(true)
				.redirectOutput(log.toFile()).start();
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static String read(Path file) throws Exception {
		// A missing log reads as "", so polling can start before the server has made the file.
		return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
	}
}
