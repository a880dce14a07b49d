// Stand-in for the host framework's SNMP library: an object identifier in dotted form.
package com.adventnet.snmp.snmp2;

public class SnmpOID {

    private final String text;
    private final int[] parts;

    public SnmpOID(String oid) {
        this.text = oid;
        this.parts = parse(oid);
    }

    private static int[] parse(String oid) {
        if (oid == null) {
            return null;
        }
        String s = oid.startsWith(".") ? oid.substring(1) : oid;
        String[] items = s.split("\\.");
        if (items.length < 2) {
            return null;
        }
        int[] p = new int[items.length];
        try {
            for (int i = 0; i < items.length; i++) {
                long v = Long.parseLong(items[i]);
                if (v < 0 || v > 0xFFFFFFFFL) {
                    return null;
                }
                p[i] = (int) v;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return p[0] <= 2 && (p[0] == 2 || p[1] < 40) ? p : null;
    }

    /** The parts of the identifier as an int[]; null when the text is no valid OID. */
    public Object toValue() {
        return parts == null ? null : parts.clone();
    }

    int[] parts() {
        return parts;
    }

    @Override
    public String toString() {
        return text;
    }
}
