// Stand-in for the host framework's SNMP library: sends SNMPv1/v2c messages over UDP (BER-encoded
// by this stand-in). SNMPv3 (user security) is not supported and is refused.
package com.adventnet.snmp.snmp2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class SnmpSession {

    private int version;
    private String community = "public";
    private UDPProtocolOptions options;
    private DatagramSocket socket;

    public SnmpSession(SnmpAPI api) {
        api.register(this);
    }

    /** 0: SNMPv1, 1: SNMPv2c, 3: SNMPv3. */
    public void setVersion(int version) {
        this.version = version;
    }

    public void setCommunity(String community) {
        this.community = community;
    }

    public void setProtocolOptions(UDPProtocolOptions options) {
        this.options = options;
    }

    public synchronized void open() throws SnmpException {
        if (options == null) {
            throw new SnmpException("No protocol options (remote host) set");
        }
        try {
            socket = new DatagramSocket();
        } catch (IOException e) {
            throw new SnmpException("Cannot open a UDP socket", e);
        }
    }

    public synchronized void send(SnmpPDU pdu) throws SnmpException {
        if (socket == null) {
            throw new SnmpException("Session not open");
        }
        if (version != 0 && version != 1) {
            throw new SnmpException("SNMP version " + version + " is not supported");
        }
        byte[] message = Ber.tlv(0x30, Ber.concat(Ber.integer(0x02, version),
                Ber.tlv(0x04, community.getBytes(StandardCharsets.UTF_8)), pdu.encode()));
        try {
            InetAddress address = InetAddress.getByName(options.getRemoteHost());
            socket.send(new DatagramPacket(message, message.length, address, options.getRemotePort()));
        } catch (IOException e) {
            throw new SnmpException("Cannot send to " + options.getRemoteHost() + ":" + options.getRemotePort(), e);
        }
    }

    public synchronized void close() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
