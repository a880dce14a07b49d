// Stand-in for a RADIUS client library: names of the standard RADIUS attributes (RFC 2865, 2869),
// used when attributes are printed.
package com.theorem.radius3.dictionary;

import java.util.HashMap;
import java.util.Map;

public class DefaultDictionary {

    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        String[] names = {null, "User-Name", "User-Password", "CHAP-Password", "NAS-IP-Address", "NAS-Port",
            "Service-Type", "Framed-Protocol", "Framed-IP-Address", "Framed-IP-Netmask", "Framed-Routing",
            "Filter-Id", "Framed-MTU", "Framed-Compression", "Login-IP-Host", "Login-Service", "Login-TCP-Port",
            null, "Reply-Message", "Callback-Number", "Callback-Id", null, "Framed-Route", "Framed-IPX-Network",
            "State", "Class", "Vendor-Specific", "Session-Timeout", "Idle-Timeout", "Termination-Action",
            "Called-Station-Id", "Calling-Station-Id", "NAS-Identifier", "Proxy-State"};
        for (int i = 1; i < names.length; i++) {
            if (names[i] != null) {
                NAMES.put(i, names[i]);
            }
        }
        NAMES.put(60, "CHAP-Challenge");
        NAMES.put(61, "NAS-Port-Type");
        NAMES.put(79, "EAP-Message");
        NAMES.put(80, "Message-Authenticator");
    }

    public static String nameOf(int type) {
        return NAMES.getOrDefault(type, "Attribute-" + type);
    }

    public String getName(int type) {
        return nameOf(type);
    }
}
