package com.calvodex.ads.fw.common.servlet;

/**
 * Maps a request of the servlet API to the URL it is forwarded to, by the request's path and the
 * forward name configured for it; null when there is none.
 */
public interface ServletForwardInterface {

    /**
     * Callers get null, not an exception, when nothing is configured for the pair.
     */
    String getforwardURL(String requestURL, String name);
}
