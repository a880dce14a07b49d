// Stand-in for the maker's update agent: the proxy the agent downloads through (null for none).
package com.zoho.delta.agent;

import com.zoho.tools.util.ProxyProperties;

public interface ProxyProvider {

    ProxyProperties getProxyProperties();
}
