// Stand-in for the host's persistence layer: tells whether the serving (master) node is down.
package com.adventnet.persistence.fos.slave;

public interface MasterHealthDetector {

    String getName();

    boolean isMasterDown(String masterIP);
}
