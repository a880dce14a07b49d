// Stand-in for a RADIUS client library: one attribute (type and value) of a RADIUS packet.
package com.theorem.radius3;

import com.theorem.radius3.dictionary.DefaultDictionary;

public class Attribute {

    private final int type;
    private byte[] value;

    public Attribute(int type, byte[] value) {
        if (type < 1 || type > 255) {
            throw new IllegalArgumentException("Attribute type out of range: " + type);
        }
        if (value != null && value.length > 253) {
            throw new IllegalArgumentException("Attribute value longer than 253 bytes");
        }
        this.type = type;
        this.value = value == null ? new byte[0] : value.clone();
    }

    public int getType() {
        return type;
    }

    public byte[] getValue() {
        return value.clone();
    }

    void setValue(byte[] value) {
        this.value = value.clone();
    }

    @Override
    public String toString() {
        // Password-like values are not shown.
        boolean hidden = type == 2 || type == 3 || type == 26 || type == 80;
        return DefaultDictionary.nameOf(type) + "=" + (hidden ? "<" + value.length + " bytes>" : new String(value, java.nio.charset.StandardCharsets.UTF_8));
    }
}
