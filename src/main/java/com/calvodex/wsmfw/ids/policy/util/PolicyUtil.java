/*
 * Holds shared policy constant names and packs an IP address's bytes into a long, first byte
 * highest; a 4-byte IPv4 address fits, while a 16-byte IPv6 address is rejected.
 */
package com.calvodex.wsmfw.ids.policy.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class PolicyUtil {
    public static final String UNKNOWN_COUNTRY = "UNKNOWN_COUNTRY";

    public static final String TIME = "TIME";

    public static final String UD_USER_TABLE = "UDUser";

    public static final String UD_USER_ID_COLUMN = "USER_ID";

    public static long convertIpAddressToLong(String ipAddress) {
        try {
            // getByName may do a DNS lookup for host names; failure is rethrown as an unchecked
            // RuntimeException.
            InetAddress address = InetAddress.getByName(ipAddress);
            byte[] octets = address.getAddress();
            // Only addresses of at most eight bytes fit in a long without losing their high bytes.
            if (octets.length > Long.BYTES) {
                throw new IllegalArgumentException("IP address does not fit in a long: " + ipAddress);
            }
            long result = 0;
            for (byte octet : octets) {
                result <<= 8;
                result |= octet & 0xFF;
            }
            return result;
        } catch (UnknownHostException e) {
            throw new RuntimeException("Failed to parse the given IP address " + ipAddress, e);
        }
    }
}
