// Stand-in for the maker's high-availability module: one way of telling whether the master node
// is down.
package com.zoho.mickey.ha.slave;

public interface MasterHealthDetector {

    String getName();

    boolean isMasterDown(String masterIP);
}
