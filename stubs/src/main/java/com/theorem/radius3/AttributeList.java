// Stand-in for a RADIUS client library: the attributes of one RADIUS packet, in order.
package com.theorem.radius3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AttributeList {

    private final List<Attribute> attributes = new ArrayList<>();

    public void addAttribute(Attribute attribute) {
        attributes.add(attribute);
    }

    public void addAttribute(int type, byte[] value) {
        attributes.add(new Attribute(type, value));
    }

    /** Adds an attribute whose value the client fills in when sending (e.g. 80, Message-Authenticator). */
    public void addAttribute(int type) {
        attributes.add(new Attribute(type, new byte[0]));
    }

    public Attribute getAttribute(int type) {
        for (Attribute a : attributes) {
            if (a.getType() == type) {
                return a;
            }
        }
        return null;
    }

    public List<Attribute> getAttributes() {
        return Collections.unmodifiableList(attributes);
    }

    public int size() {
        return attributes.size();
    }

    @Override
    public String toString() {
        return attributes.toString();
    }
}
