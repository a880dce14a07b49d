package com.calvodex.ads.fw.common.proxy;

import org.json.JSONObject;

/**
 * Gives the proxy server settings outgoing connections use (PROXY_IMPL_CLASS implementation).
 */
public interface ProxyAdapter {

    JSONObject getProxySettings();
}
