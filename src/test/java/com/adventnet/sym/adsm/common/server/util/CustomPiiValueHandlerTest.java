package com.adventnet.sym.adsm.common.server.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Masking of EMAIL values. */
class CustomPiiValueHandlerTest {

	/** An address with uppercase letters and a plus sign is masked, not returned whole. */
	@Test
	void mixedCaseAddressIsMasked() {
		CustomPiiValueHandler handler = new CustomPiiValueHandler();
		// The first two letters of the local part and of the domain name are kept. "+Doe" is
		// dropped, and ".com" stays as it is.
		assertEquals("Jo***@Ex***.com", handler.getMaskedValue("John+Doe@Example.com", "EMAIL"));
	}
}
