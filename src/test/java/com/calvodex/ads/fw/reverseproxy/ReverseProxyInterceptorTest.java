package com.calvodex.ads.fw.reverseproxy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A backend page that redirects by meta refresh to a URL with query parameters.
 */
class ReverseProxyInterceptorTest {

	@Test
	void metaRefreshKeepsQueryParameters() {
		String page = "<html><head><META HTTP-EQUIV=\"Refresh\" CONTENT=\"0; URL=/page.do?a=b\"></head></html>";
		String replaced = new ReverseProxyInterceptor().replaceMetaRefresh(page);
		// The query string "?a=b" must survive up to the closing quote of the script's URL.
		assertTrue(replaced.contains("page.do?a=b\"; </script>"), replaced);
	}
}
