// Stand-in for the host framework's SNMP library: BER encoding of the SNMP message parts.
package com.adventnet.snmp.snmp2;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

final class Ber {

    private Ber() {
    }

    static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int len = value.length;
        if (len < 0x80) {
            out.write(len);
        } else {
            byte[] l = BigInteger.valueOf(len).toByteArray();
            int start = l[0] == 0 ? 1 : 0;
            out.write(0x80 | (l.length - start));
            out.write(l, start, l.length - start);
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    static byte[] integer(int tag, long v) {
        return tlv(tag, BigInteger.valueOf(v).toByteArray());
    }

    /** Unsigned 32-bit value (Counter32, Gauge32, TimeTicks). */
    static byte[] unsigned(int tag, long v) {
        return tlv(tag, BigInteger.valueOf(v & 0xFFFFFFFFL).toByteArray());
    }

    static byte[] oid(int[] parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(parts[0] * 40 + parts[1]);
        for (int i = 2; i < parts.length; i++) {
            long v = parts[i] & 0xFFFFFFFFL;
            byte[] tmp = new byte[5];
            int n = 0;
            do {
                tmp[n++] = (byte) (v & 0x7F);
                v >>>= 7;
            } while (v != 0);
            for (int j = n - 1; j >= 0; j--) {
                out.write(j == 0 ? tmp[j] : (tmp[j] | 0x80));
            }
        }
        return tlv(0x06, out.toByteArray());
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
