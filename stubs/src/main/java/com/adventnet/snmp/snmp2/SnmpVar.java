// Stand-in for the host framework's SNMP library: a typed value of a variable binding.
package com.adventnet.snmp.snmp2;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

public class SnmpVar {

    private final byte[] encoded;
    private final String text;

    private SnmpVar(byte[] encoded, String text) {
        this.encoded = encoded;
        this.text = text;
    }

    /**
     * A value of the given type from its text: 2 INTEGER, 4 OCTET STRING, 6 OBJECT IDENTIFIER,
     * 64 IpAddress, 65 Counter32, 66 Gauge32, 67 TimeTicks, 68 Opaque, 5 NULL.
     */
    public static SnmpVar createVariable(String value, byte type) throws SnmpException {
        try {
            switch (type) {
                case 2:
                    return new SnmpVar(Ber.integer(0x02, Integer.parseInt(value.trim())), value);
                case 4:
                    return new SnmpVar(Ber.tlv(0x04, value.getBytes(StandardCharsets.UTF_8)), value);
                case 5:
                    return new SnmpVar(new byte[] {0x05, 0x00}, value);
                case 6:
                    int[] parts = new SnmpOID(value).parts();
                    if (parts == null) {
                        throw new SnmpException("Invalid OID " + value);
                    }
                    return new SnmpVar(Ber.oid(parts), value);
                case 64:
                    byte[] address = InetAddress.getByName(value.trim()).getAddress();
                    if (address.length != 4) {
                        throw new SnmpException("Not an IPv4 address: " + value);
                    }
                    return new SnmpVar(Ber.tlv(0x40, address), value);
                case 65:
                case 66:
                case 67:
                    return new SnmpVar(Ber.unsigned(type & 0xFF, Long.parseLong(value.trim())), value);
                case 68:
                    return new SnmpVar(Ber.tlv(0x44, value.getBytes(StandardCharsets.UTF_8)), value);
                default:
                    throw new SnmpException("Unknown variable type " + type);
            }
        } catch (NumberFormatException | UnknownHostException e) {
            throw new SnmpException("Value " + value + " does not fit type " + type, e);
        }
    }

    byte[] encoded() {
        return encoded;
    }

    @Override
    public String toString() {
        return text;
    }
}
