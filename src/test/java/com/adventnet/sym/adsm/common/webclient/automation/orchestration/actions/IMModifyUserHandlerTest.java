package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.sym.adsm.common.server.automation.orchestration.ADMPMacroParser;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/** Modify user by webhook: the values a webhook response gives for the mapped paths become the new attribute values. */
class IMModifyUserHandlerTest {

	@BeforeAll
	static void home() {
		WebRequests.home();
	}

	@Test
	void aListOfTextInTheResponseDoesNotDropTheOtherMappedValues() {
		IMModifyUserHandler handler = new IMModifyUserHandler();
		// Values without macros come back as they are.
		handler.macroParser = new ADMPMacroParser(ResourceBundleMgr.getInstance().getBundle(Locale.ENGLISH), "", "") {
			@Override
			public String parseMacro(String message, Boolean fillMacroValue) {
				return message;
			}
		};
		HashMap<String, ArrayList<String>> paramPathVsLdap = new HashMap<>();
		for (String path : new String[] {"mail", "title", "department", "givenName", "sn", "user.city"}) {
			// The LDAP name is the part after the last dot. user.city maps to city; mail has no
			// dot, so indexOf gives -1 and +1 starts at 0.
			paramPathVsLdap.put(path, new ArrayList<>(Arrays.asList(path.substring(path.indexOf('.') + 1))));
		}
		HashMap<String, String> ldapVsValue = new HashMap<>();
		// emails and user.roles are lists of text that nothing maps. They sit among the mapped
		// values and must not stop those being read.
		handler.updateParamValue("{\"emails\":[\"ann@corp.local\",\"a.lee@corp.local\"],\"mail\":\"ann@corp.local\",\"title\":\"Engineer\","
				+ "\"department\":\"R&D\",\"givenName\":\"Ann\",\"sn\":\"Lee\",\"user\":{\"roles\":[\"dev\"],\"city\":\"Oslo\"}}", paramPathVsLdap, ldapVsValue);
		HashMap<String, String> expected = new HashMap<>();
		expected.put("mail", "ann@corp.local");
		expected.put("title", "Engineer");
		expected.put("department", "R&D");
		expected.put("givenName", "Ann");
		expected.put("sn", "Lee");
		expected.put("city", "Oslo");
		// Every mapped value must appear under its LDAP name, and neither unmapped list may
		// appear.
		assertEquals(expected, ldapVsValue);
	}
}
