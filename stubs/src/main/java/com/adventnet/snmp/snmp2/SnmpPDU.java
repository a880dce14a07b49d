// Stand-in for the host framework's SNMP library: a protocol data unit (command and variable
// bindings).
package com.adventnet.snmp.snmp2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class SnmpPDU {

    private byte command = (byte) 0xA7;
    private final List<SnmpVarBind> bindings = new ArrayList<>();

    /** The PDU type tag, e.g. (byte) 0xA7 (-89) for an SNMPv2 trap. */
    public void setCommand(byte command) {
        this.command = command;
    }

    public void addVariableBinding(SnmpVarBind binding) {
        bindings.add(binding);
    }

    byte[] encode() throws SnmpException {
        byte[][] encoded = new byte[bindings.size()][];
        for (int i = 0; i < encoded.length; i++) {
            encoded[i] = bindings.get(i).encode();
        }
        int requestId = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
        return Ber.tlv(command & 0xFF, Ber.concat(Ber.integer(0x02, requestId), Ber.integer(0x02, 0),
                Ber.integer(0x02, 0), Ber.tlv(0x30, Ber.concat(encoded))));
    }
}
