package com.calvodex.ads.fw.logforward;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/**
 * A syslog profile saved through the log forwarding action (LogForwardConfigAction.saveProductConfig) takes its
 * forwarder class from the shipped product parameter SYSLOG_FORWARDER_CLASS, and a message handed to
 * LogForwarderAPI.sendMessage reaches the UDP listener on 127.0.0.1 whose port the profile names. Needs
 * PostgreSQL on localhost (.ci/run).
 */
class LogForwarderAPITest {

	@TempDir
	static Path home;

	@BeforeAll
	static void store() throws Exception {
		// Opens the store once over a copy of the shipped home, in a schema named for this class.
		WebRequests.openStore(WebRequests.shippedHome(home), "log_forwarder_api_test");
	}

	@AfterAll
	static void close() throws Exception {
		// Stops the database after the last test.
		PersistenceInitializer.stopDB();
	}

	@Test
	void aMessageReachesTheListenerOfTheSavedSyslogProfile() throws Exception {
		// Port 0 lets the system pick a free port, and the profile is then saved with that port.
		try (DatagramSocket listener = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// The 15 s limit makes a missing message fail the test instead of blocking receive
			// forever.
			listener.setSoTimeout(15000);
			// Severity 14 shows up as <14> and version 5424 as the "1 " after it. The key prefix,
			// separator and suffix give " KEY:value,".
			JSONObject params = new JSONObject().put("protocol", "udp").put("version", "5424").put("severity", "14")
					.put("keyPrefix", " ").put("keyValueSeparator", ":").put("valueSuffix", ",").put("hostNameSeparator", "");
			WebRequests save = new WebRequests().signedIn(1L, "corp.local").param("methodToCall", "saveProductConfig")
					.param("TYPE", "syslog").param("FORWARDER_NAME", "syslogForward").param("HOST", "127.0.0.1")
					.param("PORT", String.valueOf(listener.getLocalPort())).param("IS_DEFAULT", "true").param("IS_ENABLED", "true")
					.param("PARAMS", params.toString());
			// The profile is saved through the action as a signed-in user. No FORWARDER_CLASS is
			// sent, so it must come from SYSLOG_FORWARDER_CLASS.
			save.run(new LogForwardConfigAction(), null);
			assertEquals("sStatus", new JSONObject(save.text()).getString("status"), save.text());
			assertEquals("com.calvodex.ads.fw.onpremise.logging.logforwarder.impl.SyslogForwarder",
					LogForwardHandler.getInstance().getLogForwarderConfig("syslogForward").get("FORWARDER_CLASS"));

			LogForwarderAPI.getInstance().sendMessage(new JSONObject().put("OPERATION", "Reset Password").put("TECHNICIAN", "admin"));
			// A 4096-byte buffer holds this short message. A longer one would be cut at the buffer
			// length.
			DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
			// Blocks until one datagram arrives, or throws when the 15 s timeout passes.
			listener.receive(packet);
			String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
			assertTrue(message.startsWith("<14>1 "), message);
			assertTrue(message.contains(" OPERATION:Reset Password,") && message.contains(" TECHNICIAN:admin,"), message);
		}
	}

	@Test
	void aProfileWithoutAForwarderLeavesTheNextProfileOfTheMessageServed() throws Exception {
		try (DatagramSocket listener = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			listener.setSoTimeout(15000);
			JSONObject params = new JSONObject().put("protocol", "udp").put("version", "5424").put("severity", "14")
					.put("keyPrefix", " ").put("keyValueSeparator", ":").put("valueSuffix", ",").put("hostNameSeparator", "");
			// The code's default class (fw.logforward.impl) implements the other LogForwardInterface, so no
			// forwarder is loaded for this profile.
			LogForwardHandler.getInstance().setLogForwarderProfile(new JSONObject().put("TYPE", "syslog")
					.put("FORWARDER_NAME", "defaultClassForward").put("FORWARDER_CLASS", "com.calvodex.ads.fw.logforward.impl.SyslogForwarder")
					.put("HOST", "127.0.0.1").put("PORT", listener.getLocalPort()).put("IS_DEFAULT", true).put("IS_ENABLED", true)
					.put("PARAMS", params));
			// This second profile has the working class and the same port. The message must reach
			// the listener through it even though the first profile loads no forwarder.
			LogForwardHandler.getInstance().setLogForwarderProfile(new JSONObject().put("TYPE", "syslog")
					.put("FORWARDER_NAME", "secondForward").put("FORWARDER_CLASS", "com.calvodex.ads.fw.onpremise.logging.logforwarder.impl.SyslogForwarder")
					.put("HOST", "127.0.0.1").put("PORT", listener.getLocalPort()).put("IS_DEFAULT", true).put("IS_ENABLED", true)
					.put("PARAMS", params));

			LogForwarderAPI.getInstance().sendMessage(new JSONObject().put("OPERATION", "Unlock User").put("TECHNICIAN", "admin"));
			DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
			listener.receive(packet);
			String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
			assertTrue(message.contains(" OPERATION:Unlock User,"), message);
		}
	}

	@Test
	void aRejectedSaveLeavesTheOtherForwardersEnabled() throws Exception {
		JSONObject params = new JSONObject().put("protocol", "udp").put("version", "5424").put("severity", "14")
				.put("keyPrefix", " ").put("keyValueSeparator", ":").put("valueSuffix", ",").put("hostNameSeparator", "");
		// A working profile on port 514 that must still be enabled after the rejected save below.
		LogForwardHandler.getInstance().setLogForwarderProfile(new JSONObject().put("TYPE", "syslog")
				.put("FORWARDER_NAME", "keptForward").put("FORWARDER_CLASS", "com.calvodex.ads.fw.onpremise.logging.logforwarder.impl.SyslogForwarder")
				.put("HOST", "127.0.0.1").put("PORT", 514).put("IS_DEFAULT", true).put("IS_ENABLED", true).put("PARAMS", params));
		// The socket is bound and then closed, so its port is known but nothing listens on it when
		// the TCP save is tried.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}

		// A TCP profile on a port nobody listens on, saved with multiple profiles turned off.
		JSONObject result = LogForwardConfigHandler.saveProductConfig(new JSONObject().put("TYPE", "syslog")
				.put("FORWARDER_NAME", "unreachableForward").put("HOST", "127.0.0.1").put("PORT", String.valueOf(closedPort))
				.put("IS_DEFAULT", "true").put("IS_ENABLED", "true").put("isMultipleConfigEnabled", "false")
				.put("PARAMS", new JSONObject(params.toString()).put("protocol", "tcp").toString()));
		// The save must be rejected with eStatus. The full result is shown on failure.
		assertEquals("eStatus", result.getString("status"), result.toString());
		// Compared through String.valueOf, so either a Boolean true or the text "true" passes.
		assertEquals("true", String.valueOf(LogForwardHandler.getInstance().getLogForwarderConfig("keptForward").get("IS_ENABLED")));
	}
}
