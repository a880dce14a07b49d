// Stand-in for the host framework's SNMP library: a value, OID or message that cannot be made or
// sent.
package com.adventnet.snmp.snmp2;

public class SnmpException extends Exception {

    private static final long serialVersionUID = 1L;

    public SnmpException(String message) {
        super(message);
    }

    public SnmpException(String message, Throwable cause) {
        super(message, cause);
    }
}
