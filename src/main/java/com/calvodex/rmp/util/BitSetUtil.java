package com.calvodex.rmp.util;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * Conversions between bit sets and the byte arrays stored as change masks and sent as attribute
 * filters.
 *
 * The byte layout is the one of java.util.BitSet.toByteArray: bit n is bit (n % 8) of byte n / 8,
 * so byte 0 holds bits 0-7. Masks written by bitSetToByteArray read back the same through
 * fromByteArray.
 */
public final class BitSetUtil {

    private BitSetUtil() {
    }

    /** The bytes of the set; an empty or null set gives an empty array. */
    public static byte[] bitSetToByteArray(BitSet bitSet) {
        // toByteArray stops at the byte of the highest set bit, e.g. a set holding only bit 9
        // gives two bytes, 0x00 and 0x02.
        return bitSet == null ? new byte[0] : bitSet.toByteArray();
    }

    /** The set whose bits are the bits of the bytes; null or empty bytes give an empty set. */
    public static BitSet fromByteArray(byte[] bytes) {
        return bytes == null ? new BitSet() : BitSet.valueOf(bytes);
    }

    /** The indexes of the set bits, in ascending order; a null set gives an empty list. */
    public static ArrayList<Integer> getSetBits(BitSet bitSet) {
        ArrayList<Integer> setBits = new ArrayList<>();
        if (bitSet != null) {
            for (int i = bitSet.nextSetBit(0); i >= 0; i = bitSet.nextSetBit(i + 1)) {
                setBits.add(i);
                // nextSetBit(i + 1) would overflow past Integer.MAX_VALUE, so the loop stops
                // there.
                if (i == Integer.MAX_VALUE) {
                    break;
                }
            }
        }
        return setBits;
    }
}
