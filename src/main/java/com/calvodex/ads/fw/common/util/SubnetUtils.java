package com.calvodex.ads.fw.common.util;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * An IPv4 subnet given in CIDR notation ("10.1.0.0/16"): its lowest and highest usable address
 * (the network and broadcast addresses too when the host count is inclusive), and addresses as
 * numbers.
 */
public class SubnetUtils {

    /**
     * The pattern lets through octets up to 999 and prefixes up to 99; the range checks below
     * reject those.
     */
    private static final Pattern CIDR = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})/(\\d{1,2})");
    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

    private final long network;
    private final long broadcast;
    private boolean inclusiveHostCount = false;

    public SubnetUtils(String cidrNotation) {
        java.util.regex.Matcher matcher = CIDR.matcher(cidrNotation.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a CIDR notation: " + cidrNotation);
        }
        long address = 0;
        for (int i = 1; i <= 4; i++) {
            int octet = Integer.parseInt(matcher.group(i));
            if (octet > 255) {
                throw new IllegalArgumentException("Not a CIDR notation: " + cidrNotation);
            }
            address = (address << 8) | octet;
        }
        int prefix = Integer.parseInt(matcher.group(5));
        if (prefix > 32) {
            throw new IllegalArgumentException("Not a CIDR notation: " + cidrNotation);
        }
        // For example, /16 gives 0xFFFF0000, and /0 gives 0 so the subnet spans every address.
        long mask = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
        this.network = address & mask;
        this.broadcast = network | (~mask & 0xFFFFFFFFL);
    }

    /** Whether the network and broadcast addresses count as hosts of the subnet. */
    public void setInclusiveHostCount(boolean inclusiveHostCount) {
        this.inclusiveHostCount = inclusiveHostCount;
    }

    public SubnetInfo getInfo() {
        return new SubnetInfo();
    }

    /** The subnet's address range. */
    public final class SubnetInfo {

        private SubnetInfo() {
        }

        /** The lowest host address; "0.0.0.0" style text. */
        public String getLowAddress() {
            // /31 and /32 have no address between network and broadcast, so those two are returned
            // even when not inclusive. A non-inclusive /24 runs from .1 to .254.
            return format(inclusiveHostCount || broadcast - network <= 1 ? network : network + 1);
        }

        /** The highest host address. */
        public String getHighAddress() {
            return format(inclusiveHostCount || broadcast - network <= 1 ? broadcast : broadcast - 1);
        }

        /** The dotted address as an unsigned 32-bit number. */
        public long asInteger(String address) {
            BigInteger value = convertIPToNumeric(address);
            // convertIPToNumeric also accepts IPv6 and trims spaces. Matching IPV4 against the
            // untrimmed text rejects both.
            if (value == null || !IPV4.matcher(address).matches()) {
                throw new IllegalArgumentException("Not an IPv4 address: " + address);
            }
            return value.longValue();
        }
    }

    private static String format(long address) {
        return ((address >> 24) & 0xFF) + "." + ((address >> 16) & 0xFF) + "." + ((address >> 8) & 0xFF) + "." + (address & 0xFF);
    }

    /**
     * An IPv4 or IPv6 address literal as an unsigned number; null when the text is not an address
     * literal (host names are not looked up).
     */
    public static BigInteger convertIPToNumeric(String address) {
        if (address == null) {
            return null;
        }
        String text = address.trim();
        boolean isIPv4 = IPV4.matcher(text).matches();
        // Text that is not dotted IPv4 must contain a colon and only address characters, so
        // getByName receives only literals and never a host name to resolve.
        if (!isIPv4 && (text.indexOf(':') < 0 || !text.matches("[0-9a-fA-F:.%\\[\\]a-zA-Z]+"))) {
            return null;
        }
        if (isIPv4) {
            for (String octet : text.split("\\.")) {
                // \d{1,3} admits values from 256 to 999, which are rejected here.
                if (Integer.parseInt(octet) > 255) {
                    return null;
                }
            }
        }
        try {
            // Signum 1 reads the bytes as unsigned: 4 bytes for IPv4, 16 for IPv6.
            return new BigInteger(1, InetAddress.getByName(text).getAddress());
        } catch (UnknownHostException | SecurityException e) {
            return null;
        }
    }
}
