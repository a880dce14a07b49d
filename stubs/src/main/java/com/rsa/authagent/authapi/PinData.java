// Stand-in for the RSA SecurID authentication agent API's new-PIN policy: whether the user must,
// may or cannot choose the PIN, its length and characters, and the PIN the system offers.
package com.rsa.authagent.authapi;

public class PinData {

    private final int userSelectable;
    private final int minPinLength;
    private final int maxPinLength;
    private final boolean alphanumeric;
    private final String systemPin;

    PinData(int userSelectable, int minPinLength, int maxPinLength, boolean alphanumeric, String systemPin) {
        this.userSelectable = userSelectable;
        this.minPinLength = minPinLength;
        this.maxPinLength = maxPinLength;
        this.alphanumeric = alphanumeric;
        this.systemPin = systemPin;
    }

    /** 0: the system assigns the PIN, 1: the user must choose it, 2: the user may choose it. */
    public int getUserSelectable() {
        return userSelectable;
    }

    public int getMinPinLength() {
        return minPinLength;
    }

    public int getMaxPinLength() {
        return maxPinLength;
    }

    public boolean isAlphanumeric() {
        return alphanumeric;
    }

    /** The PIN the system offers; empty when it offers none. */
    public String getSystemPin() {
        return systemPin;
    }
}
