/*
 * Checks that the client IP lookup ignores an X-Forwarded-For header from a peer that is not
 * trusted and returns the peer's own loopback address.
 */
package com.calvodex.ads.fw.onpremise.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.adventnet.sym.adsm.common.webclient.WebRequests;

class ProxyUtilTest {

	@Test
	void forwardedAddressFromUntrustedPeerIsNotTaken(@TempDir Path home) {
		// A fresh, empty temporary server home holds no proxy settings, so the simulated request's
		// loopback peer is not treated as trusted.
		System.setProperty("server.home", home.toString());
		WebRequests web = new WebRequests();
		web.headers.put("X-Forwarded-For", "10.0.0.9");
		assertEquals("127.0.0.1", ProxyUtil.getClientIpAddress(web.request()));
	}
}
