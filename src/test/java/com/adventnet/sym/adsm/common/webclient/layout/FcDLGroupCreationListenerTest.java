package com.adventnet.sym.adsm.common.webclient.layout;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;

/** The LDAP filter a 2003 query-based distribution group is created with (msExchDynamicDLFilter). */
class FcDLGroupCreationListenerTest {

	/** Evaluates the filter on one entry; AD takes "(!cn=...)" without the inner parentheses, the SDK wants them. */
	private static boolean matches(String query, Entry entry) throws Exception {
		return Filter.create(query.replace("(!cn=SystemMailbox{*})", "(!(cn=SystemMailbox{*}))")).matchesEntry(entry);
	}

	@Test
	void groupIncludedAsMailGroupsRecipientMatchesTheFilter() throws Exception {
		FcDLGroupCreationListener listener = new FcDLGroupCreationListener();
		// MailGroups must give a filter that accepts a group entry that has a mailNickname.
		listener.includedRecipients = "MailGroups";
		Entry salesGroup = new Entry("CN=Sales,OU=Groups,DC=corp,DC=local", new Attribute("objectCategory", "group"),
				new Attribute("cn", "Sales"), new Attribute("mailNickname", "sales"));
		assertTrue(matches(listener.getFilterQuery(), salesGroup));
	}

	@Test
	void formWithoutIncludedRecipientsStillGivesAFilter() {
		FcDLGroupCreationListener listener = new FcDLGroupCreationListener();
		// A new listener has no included recipients; the filter must still be built without
		// throwing.
		assertNull(listener.includedRecipients);
		assertDoesNotThrow(listener::getFilterQuery);
	}
}
