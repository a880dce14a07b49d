// Stand-in for the maker's update tools: the proxy to use for downloads.
package com.zoho.tools.util;

public class ProxyProperties {

    private String proxyAddress;
    private String proxyPort;
    private String proxyUserName;
    private String proxyPass;

    public void setProxyAddress(String proxyAddress) {
        this.proxyAddress = proxyAddress;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setProxyUserName(String proxyUserName) {
        this.proxyUserName = proxyUserName;
    }

    public void setProxyPass(String proxyPass) {
        this.proxyPass = proxyPass;
    }

}
