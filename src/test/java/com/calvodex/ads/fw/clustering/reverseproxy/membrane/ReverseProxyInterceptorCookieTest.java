package com.calvodex.ads.fw.clustering.reverseproxy.membrane;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.Request;

import org.junit.jupiter.api.Test;

class ReverseProxyInterceptorCookieTest {

    /** A browser cookie whose own name starts with "__" reaches the product under that name. */
    @Test
    void leadingDoubleUnderscoreCookieKeepsItsName() throws Exception {
        Exchange exc = new Exchange(null);
        exc.setRequest(new Request.Builder().get("/ads/Home.do").header("Cookie", "__utma=123; JSESSIONID=abc").build());
        // The exchange carries one backend destination when the cookie handling runs.
        exc.getDestinations().add("http://backend:8080/ads/Home.do");
        new ReverseProxyInterceptor().handleRequestCookie(exc);
        String forwarded = exc.getRequest().getHeader().getFirstValue("Cookie");
        // The trailing ";" shows that the name and value were kept whole, with the next cookie
        // following.
        assertTrue(forwarded.contains("__utma=123;"), forwarded);
    }
}
