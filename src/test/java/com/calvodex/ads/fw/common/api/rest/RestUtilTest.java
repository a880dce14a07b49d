package com.calvodex.ads.fw.common.api.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/** The request body as RestUtil hands it to a handler parameter. */
class RestUtilTest {

	/** A plain-text body of several lines reaches the handler with its line breaks. */
	@Test
	void multiLineBodyKeepsLineBreaks() {
		String text = "first line\nsecond line\n";
		// The request answers only getReader and returns null for everything else, so the body can
		// come only from the reader.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {HttpServletRequest.class},
				(p, m, a) -> "getReader".equals(m.getName()) ? new BufferedReader(new StringReader(text)) : null);

		// The whole text has to match, including the final "\n".
		assertEquals(text, RestUtil.getRequestBodyAsString(request));
	}
}
