// Stand-in for the maker's update tools: the proxy to use for downloads.
package com.zoho.tools.util;

public class ProxyProperties {

    private String proxyAddress;
    private String proxyPort;
    private String proxyUserName;
    private String proxyPass;

    public String getProxyAddress() {
        return proxyAddress;
    }

    public void setProxyAddress(String proxyAddress) {
        this.proxyAddress = proxyAddress;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUserName() {
        return proxyUserName;
    }

    public void setProxyUserName(String proxyUserName) {
        this.proxyUserName = proxyUserName;
    }

    public String getProxyPass() {
        return proxyPass;
    }

    public void setProxyPass(String proxyPass) {
        this.proxyPass = proxyPass;
    }

    /** A java.net.Proxy for the address and port, or Proxy.NO_PROXY when none is set. */
    public java.net.Proxy toProxy() {
        if (proxyAddress == null || proxyAddress.isEmpty()) {
            return java.net.Proxy.NO_PROXY;
        }
        return new java.net.Proxy(java.net.Proxy.Type.HTTP,
                new java.net.InetSocketAddress(proxyAddress, Integer.parseInt(proxyPort)));
    }
}
