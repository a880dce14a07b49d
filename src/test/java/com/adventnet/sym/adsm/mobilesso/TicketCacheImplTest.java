package com.adventnet.sym.adsm.mobilesso;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/** The stored mobile/REST API auth tokens, loaded into the ticket cache. */
class TicketCacheImplTest {

	@BeforeAll
	static void home() {
		WebRequests.home();
	}

	/**
	 * ValidDate is Long.MAX_VALUE, so the token never expires. Scopes is a comma-separated id list
	 * such as "1,2".
	 */
	private static Row token(String authToken, Long loginId, String scopes) {
		Row r = new Row("AdmpMobileAuthTokens");
		r.set("AuthToken", authToken);
		r.set("LoginId", loginId);
		r.set("LoginName", "user" + loginId);
		r.set("HostName", "host");
		r.set("ValidDate", Long.MAX_VALUE);
		r.set("AUTHTOKEN_NAME", "name-" + authToken);
		r.set("SCOPES", scopes);
		return r;
	}

	@Test
	void aTokenOfALoginWithNoDomainDoesNotStopTheOtherTokensLoading() throws Exception {
		Persistence store = CommonUtil.getPersistence();
		DataObject d = store.constructDataObject();
		Row login = new Row("AaaLogin");
		login.set("LOGIN_ID", 6701L);
		login.set("NAME", "ann");
		login.set("DOMAINNAME", "corp.local");
		d.addRow(login);
		// a token left behind by a login that is gone (no AaaLogin row), then a token of a live login
		d.addRow(token("tok-6700-orphan", 6700L, "1"));
		d.addRow(token("tok-6701-live", 6701L, "1,2"));
		// Both tokens are stored in one add, so the orphan and the live token exist before init
		// runs.
		store.add(d);

		// init loads every stored token. The orphan must not end the loading before the live token
		// is reached.
		new TicketCacheImpl().init();

		// tickets is static and shared across tests, so only the live key is checked.
		Ticket live = (Ticket) TicketCacheImpl.tickets.get("tok-6701-live");
		assertNotNull(live, "the live login's token is loaded");
		assertEquals("corp.local", live.getDomainName());
	}

	@Test
	void aTokenReadFromTheDatabaseCarriesItsDomain() throws Exception {
		Persistence store = CommonUtil.getPersistence();
		DataObject d = store.constructDataObject();
		Row login = new Row("AaaLogin");
		login.set("LOGIN_ID", 6703L);
		login.set("NAME", "bob");
		login.set("DOMAINNAME", "corp.local");
		d.addRow(login);
		d.addRow(token("tok-6703-db", 6703L, "1"));
		store.add(d);

		Ticket ticket = new TicketCacheImpl().get("tok-6703-db");
		assertNotNull(ticket);
		// The token row has no domain column. The domain comes from the AaaLogin row with the same
		// LOGIN_ID.
		assertEquals("corp.local", ticket.getDomainName());
		// A login with a domain name counts as domain authentication.
		assertTrue(ticket.isDomainAuthentication());
	}
}
