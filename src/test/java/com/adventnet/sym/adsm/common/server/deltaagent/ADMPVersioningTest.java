package com.adventnet.sym.adsm.common.server.deltaagent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.zoho.versioning.PatchType;

/** How a delta-agent version compares with the installed build 7210. */
class ADMPVersioningTest {

	/**
	 * The expected patch types assume installed build 7210; another installed build changes every
	 * expectation below.
	 */
	private final ADMPVersioning versioning = new ADMPVersioning();

	/** A build with only the last digits raised is a maintenance patch, not a major one. */
	@Test
	void higherLastDigitsIsMaintenance() {
		assertEquals(PatchType.MAINTENANCE, versioning.getPatchType("7213"));
	}

	/** A build with the hundreds digit raised is a minor patch. */
	@Test
	void higherHundredsIsMinor() {
		assertEquals(PatchType.MINOR, versioning.getPatchType("7300"));
	}

	/** An older build whose last digit is larger is still lower. */
	@Test
	void olderBuildIsLower() {
		assertEquals(PatchType.LOWER, versioning.getPatchType("7205"));
	}

	/** A new major build stays major. */
	@Test
	void higherThousandsIsMajor() {
		assertEquals(PatchType.MAJOR, versioning.getPatchType("8000"));
	}
}
