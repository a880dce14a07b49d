// Stand-in for the host framework's SNMP library: an OID with its value.
package com.adventnet.snmp.snmp2;

public class SnmpVarBind {

    private final SnmpOID oid;
    private final SnmpVar var;

    public SnmpVarBind(SnmpOID oid, SnmpVar var) {
        this.oid = oid;
        this.var = var;
    }

    byte[] encode() throws SnmpException {
        if (oid == null || oid.parts() == null) {
            throw new SnmpException("Invalid OID " + oid);
        }
        byte[] value = var == null ? new byte[] {0x05, 0x00} : var.encoded();
        return Ber.tlv(0x30, Ber.concat(Ber.oid(oid.parts()), value));
    }
}
