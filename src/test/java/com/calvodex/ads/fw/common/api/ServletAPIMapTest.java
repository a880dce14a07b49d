package com.calvodex.ads.fw.common.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.calvodex.ads.fw.iprestriction.IPRestrictionHandler;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The REST front controller ServletAPI on the URL map shipped in product/conf/data (restapi.xml). */
class ServletAPIMapTest {

	private static final File DATA = new File("product/conf/data");

	/** The shipped map in the store, as the first start loads it: the column types, then the rows. */
	@BeforeAll
	static void shippedMap() throws Exception {
		String home = new File("product").getAbsolutePath();
		System.setProperty("server.home", home);
		System.setProperty("product.home", home);
		// The map is loaded only into an empty store, so a store that already holds it is not
		// loaded twice. The dictionary goes first because the rows need its column types.
		if (DataAccess.get("ADSProductAPIs", (Criteria) null).isEmpty()) {
			MetaDataUtil.loadDataDictionary(new File(DATA, "framework-dd.xml").toURI().toURL(), false);
			DataAccess.add(Xml2DoConverter.transform(new File(DATA, "framework.xml").toURI().toURL()));
			DataAccess.add(Xml2DoConverter.transform(new File(DATA, "restapi.xml").toURI().toURL()));
		}
	}

	/**
	 * JUnit makes a new instance per test, so each test starts with empty params and an empty
	 * body.
	 */
	private final Map<String, String> params = new HashMap<>();
	private final StringWriter body = new StringWriter();

	private HttpServletRequest request(String method, String uri) {
		return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(p, m, a) -> {
					switch (m.getName()) {
					case "getMethod": return method;
					case "getRequestURI": return uri;
					case "getContextPath": return "";
					case "getParameter": return params.get(a[0]);
					case "getParameterNames": return Collections.enumeration(params.keySet());
					// A proxy returning null for a primitive boolean would throw
					// NullPointerException on unboxing, hence false.
					default: return m.getReturnType() == boolean.class ? false : null;
					}
				});
	}

	private HttpServletResponse response() {
		// Autoflush makes whatever the handler prints show up in body.
		PrintWriter writer = new PrintWriter(body, true);
		return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class},
				(p, m, a) -> {
					switch (m.getName()) {
					case "getWriter": return writer;
					case "isCommitted": return true;
					case "getCharacterEncoding": return "UTF-8";
					// The int return gets 0 for the same unboxing reason as boolean.
					default: return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
					}
				});
	}

	/** Messages that ServletAPI logs while it serves one request. */
	private static List<String> logged(Runnable request) {
		List<String> messages = new ArrayList<>();
		Handler handler = new Handler() {
			// This keeps the raw message pattern, unformatted, so the assertions compare against
			// templates such as "{0}".
			@Override public void publish(LogRecord r) { messages.add(r.getMessage()); }
			@Override public void flush() { }
			@Override public void close() { }
		};
		Logger logger = Logger.getLogger(ServletAPI.class.getName());
		logger.addHandler(handler);
		try {
			request.run();
		} finally {
			// The handler is removed even when the request throws, so it collects nothing from
			// later tests.
			logger.removeHandler(handler);
		}
		return messages;
	}

	@Test
	void aMappedPathAnswersFromItsHandler() {
		ServletAPI servlet = new ServletAPI();
		servlet.init();
		// mTCall names the handler method that answers the mapped path.
		params.put("mTCall", "getSettings");
		servlet.doGet(request("GET", "/RestAPI/WC/IPRestriction"), response());
		// IPRestrictionAPI.getSettings writes the IP restriction settings (none configured here) as JSON
		assertTrue(new JSONObject(body.toString()).similar(IPRestrictionHandler.getSettings()), body.toString());
	}

	@Test
	void theMethodParameterPicksTheHandlerMethodOfAPath() {
		ServletAPI servlet = new ServletAPI();
		servlet.init();
		params.put("operation", "nothingOfThatName");
		List<String> messages = logged(() -> servlet.doGet(request("GET", "/RestAPI/WC/License"), response()));
		// An unknown operation is only logged, and nothing is written to the response.
		assertTrue(messages.contains("ServletAPI unavailable for : {0} "), messages.toString());
		assertEquals("", body.toString());
	}

	@Test
	void aPathNotInTheMapIsAnsweredByNoHandler() {
		ServletAPI servlet = new ServletAPI();
		servlet.init();
		List<String> messages = logged(() -> servlet.doPost(request("POST", "/RestAPI/WC/NoSuchAPI"), response()));
		// An unmapped path ends in the logged exception and an empty body.
		assertTrue(messages.contains("Exception while executing ServletAPI "), messages.toString());
		assertFalse(body.toString().length() > 0);
	}
}
