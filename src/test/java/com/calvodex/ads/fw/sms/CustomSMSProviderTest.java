package com.calvodex.ads.fw.sms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * The bind PDU of the custom SMPP provider carries system_type as a C string, followed by
 * interface version 0x34 and single-byte TON, NPI and an empty address_range.
 */
class CustomSMSProviderTest {

	@Test
	void bindCarriesSystemTypeString() throws Exception {
		try (ServerSocket smsc = new ServerSocket(0)) {
			CompletableFuture<byte[]> bind = CompletableFuture.supplyAsync(() -> {
				try (Socket s = smsc.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					// The first int is the PDU length including its own 4 bytes, so the rest is
					// read in from offset 4.
					byte[] pdu = new byte[in.readInt()];
					in.readFully(pdu, 4, pdu.length - 4);
					byte[] body = "smsc\0".getBytes("US-ASCII");
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					// The reply is a 16-byte header of four ints (length, command id, status 0,
					// sequence 1) followed by the system id "smsc" as a C string.
					out.writeInt(16 + body.length);
					out.writeInt(0x80000002);
					out.writeInt(0);
					out.writeInt(1);
					out.write(body);
					out.flush();
					return pdu;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			// The system id from the reply is what connectAndBind returns.
			assertEquals("smsc", new CustomSMSProvider().connectAndBind("127.0.0.1", smsc.getLocalPort()));
			byte[] pdu = bind.get();
			// header, empty system_id, password and system_type, then four single bytes
			assertEquals(16 + 1 + 1 + 1 + 4, pdu.length);
			// The last five bytes are system_type's terminator, 0x34, TON 0, NPI 0 and the empty
			// address_range.
			assertArrayEquals(new byte[] { 0, 0x34, 0, 0, 0 }, Arrays.copyOfRange(pdu, pdu.length - 5, pdu.length));
		}
	}
}
