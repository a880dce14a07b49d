/*
 * Builds a layout field with member-of, primary group and remove-member-of attributes, initialises
 * an FcMemberOfWithPG from it, and denies the remove right in its JSON state. It then restores
 * twice, the second time from the first restore's own serialised state. The check is that the
 * denial survives this round trip while member-of stays authorised.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;

/** A member-of field with primary group, saved to and restored from its JSON state. */
class FcMemberOfWithPGTest {

	/**
	 * Each LDAP name becomes one attribute that has only its LDAP name set.
	 */
	private static FcLayoutField field(String... ldapNames) {
		ArrayList<FcAttributes> attributes = new ArrayList<FcAttributes>();
		for (String ldapName : ldapNames) {
			FcAttributes attribute = new FcAttributes();
			attribute.setAttribLdapName(ldapName);
			attributes.add(attribute);
		}
		FcLayoutField field = new FcLayoutField();
		field.setFcAttributeList(attributes);
		return field;
	}

	@Test
	void deniedRemoveRightSurvivesSaveAndRestore() throws Exception {
		FcLayoutField field = field("memberOf", "primaryGroupID", "removeMemberOf");
		FcMemberOfWithPG original = new FcMemberOfWithPG();
		original.init(field);
		JSONObject state = original.serializeToJSONObject().put("isRemoveMemberOfAuthorized", false);

		FcMemberOfWithPG restored = new FcMemberOfWithPG();
		restored.init(field, state);
		// Restoring from the first restore's output shows that the denied flag is written back
		// out, not only read in.
		FcMemberOfWithPG restoredAgain = new FcMemberOfWithPG();
		restoredAgain.init(field, restored.serializeToJSONObject());

		assertFalse(restoredAgain.isAuthorizedforCSV(field, "removeMemberOf"));
		assertTrue(restoredAgain.isAuthorizedforCSV(field, "memberOf"));
	}
}
