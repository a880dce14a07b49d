// Stand-in for the host framework's SNMP library: where a session sends over UDP.
package com.adventnet.snmp.snmp2;

public class UDPProtocolOptions {

    private final String remoteHost;
    private int remotePort = 162;

    public UDPProtocolOptions(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    String getRemoteHost() {
        return remoteHost;
    }

    int getRemotePort() {
        return remotePort;
    }
}
