/*
 * Builds two PowerShell commands and checks their text. In each one, a typographic apostrophe
 * inside a single-quoted value is doubled, and list items are joined with commas.
 */
package com.adventnet.sym.adsm.common.server.powershell;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** List and single values are quoted for PowerShell, whose single-quoted strings also end on typographic quotes. */
class PowerShellCommandTest {

	@Test
	void listValueDoublesTypographicApostrophe() {
		PowerShellCommand command = new PowerShellCommand("Set-DistributionGroup");
		command.addParameter("ManagedBy", new ArrayList<String>(Arrays.asList("O\u2019Neil", "Smith")));

		assertEquals("Set-DistributionGroup -ManagedBy 'O\u2019\u2019Neil','Smith';", command.toString());
	}

	@Test
	void singleValueDoublesEveryTypographicApostrophe() {
		PowerShellCommand command = new PowerShellCommand("Set-User");
		command.addParameter("Identity", "O\u2018Neil");

		assertEquals("Set-User -Identity 'O\u2018\u2018Neil';", command.toString());
	}
}
