// Stand-in for the host framework's SNMP library: the library instance sessions belong to.
package com.adventnet.snmp.snmp2;

import java.util.ArrayList;
import java.util.List;

public class SnmpAPI {

    private final List<SnmpSession> sessions = new ArrayList<>();

    synchronized void register(SnmpSession session) {
        sessions.add(session);
    }

    /** Closes every session of this instance. */
    public synchronized void close() {
        for (SnmpSession s : sessions) {
            s.close();
        }
        sessions.clear();
    }
}
