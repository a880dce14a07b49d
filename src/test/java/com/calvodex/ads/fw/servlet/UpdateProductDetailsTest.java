/*
 * Seeds a second product named Peer whose stored details point at port 1, and starts a local HTTP
 * server that answers the handshake path. The post helper calls UpdateProductDetails.doPost with a
 * wrapped request whose remote address and session the test chooses, and peerPort reads the stored
 * PORT back. The counter and server are created once in products and stopped after all tests, so
 * the test relies on a fresh counter at zero. A refused non-local post must leave the counter at
 * zero and the port at 1, and a local post must replace the port with the server's.
 */
package com.calvodex.ads.fw.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.sym.adsm.common.webclient.WebRequests;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The servlet another product posts its connection details to, on the shipped rows and a second product "Peer" stored at port 1. */
class UpdateProductDetailsTest {

	/**
	 * Counts every call that reaches the handshake context, so the test can show that a refused
	 * post never called Peer back.
	 */
	private static final AtomicInteger HANDSHAKES = new AtomicInteger();
	private static HttpServer peer;

	@BeforeAll
	static void products() throws Exception {
		WebRequests.home();
		// The table definitions are loaded first, and only then are the framework rows and the
		// Peer rows added to those tables.
		MetaDataUtil.loadDataDictionary(new File("product/conf/data/framework-dd.xml").toURI().toURL(), false);
		DataAccess.add(Xml2DoConverter.transform(new File("product/conf/data/framework.xml").toURI().toURL()));
		WritableDataObject rows = new WritableDataObject();
		Row product = new Row("ADSProducts");
		product.set("PRODUCT_ID", 2L);
		product.set("PRODUCT_NAME", "Peer");
		rows.addRow(product);
		Row api = new Row("ADSProductAPIs");
		api.set("PRODUCT_ID", 2L);
		api.set("API_NAME", "HSKEY_AUTHENTICATOR");
		api.set("API_URL", "/servlet/HSKeyAuthenticator");
		rows.addRow(api);
		Row details = new Row("ADSProductDetails");
		details.set("PRODUCT_ID", 2L);
		details.set("PROTOCOL", "http");
		details.set("HOST", "127.0.0.1");
		// Port 1 is the value a refused post must leave behind; the server binds to port 0 and so
		// gets a different port from the system.
		details.set("PORT", 1);
		details.set("CONTEXT", "");
		rows.addRow(details);
		DataAccess.add(rows);
		// the host the request names, which answers every handshake call with Success
		peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The length 7 given to sendResponseHeaders matches the seven bytes of "Success" written
		// after it.
		peer.createContext("/servlet/HSKeyAuthenticator", exchange -> {
			HANDSHAKES.incrementAndGet();
			exchange.sendResponseHeaders(200, 7);
			exchange.getResponseBody().write("Success".getBytes());
			exchange.close();
		});
		peer.start();
	}

	@AfterAll
	static void stop() {
		peer.stop(0);
	}

	/** Posts Peer's details with no user name, from the given client address; returns the servlet's answer. */
	private static String post(String clientAddress) throws Exception {
		// The posted PORT is the live server's port, so a successful post changes the stored value
		// away from 1; no user name parameter is sent.
		WebRequests web = new WebRequests().param("INTEGRATED_PRODUCT_NAME", "Peer").param("PROTOCOL", "http").param("HOST", "127.0.0.1")
				.param("PORT", String.valueOf(peer.getAddress().getPort())).param("CONTEXT", "").param("HANDSHAKE_KEY", "key");
		// Both proxies return null for every call, except the session's getServletContext, which
		// returns the context proxy.
		ServletContext context = (ServletContext) Proxy.newProxyInstance(UpdateProductDetailsTest.class.getClassLoader(), new Class<?>[] {ServletContext.class}, (p, m, a) -> null);
		HttpSession session = (HttpSession) Proxy.newProxyInstance(UpdateProductDetailsTest.class.getClassLoader(), new Class<?>[] {HttpSession.class},
				(p, m, a) -> m.getName().equals("getServletContext") ? context : null);
		// Only the remote address and the session are overridden; every other call goes to the
		// WebRequests request.
		HttpServletRequest request = new HttpServletRequestWrapper(web.request()) {
			@Override public String getRemoteAddr() { return clientAddress; }
			@Override public HttpSession getSession() { return session; }
		};
		new UpdateProductDetails().doPost(request, web.response());
		return web.text();
	}

	private static Object peerPort() throws Exception {
		return DataAccess.get("ADSProductDetails", new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), 2L, 0)).getFirstValue("ADSProductDetails", "PORT");
	}

	/** Without a user name only a caller on this machine may post the details: one from another host is not called back and leaves the stored port. */
	@Test
	void onlyLocalCallerUpdatesWithoutCredentials() throws Exception {
		// A caller from a non-local address gets Failed, no handshake reaches the server, and the
		// stored port stays 1.
		assertEquals("Failed", post("203.0.113.7"));
		assertEquals(0, HANDSHAKES.get());
		assertEquals(1, peerPort());

		assertEquals("Success", post("127.0.0.1"));
		assertEquals(peer.getAddress().getPort(), peerPort());
	}
}
