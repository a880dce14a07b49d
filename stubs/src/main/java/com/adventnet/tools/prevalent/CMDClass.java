// Stand-in for the host framework's licence library: the users a licence file is issued to. The
// stand-in verifies no licence file (see Wield), so it reads none and names no user.
package com.adventnet.tools.prevalent;

import java.util.Vector;

public class CMDClass {

    public Vector getUserList(String licenseFile) {
        return new Vector();
    }
}
