// Stand-in for the host framework's patch installer: one context of a patch (e.g. the server
// files), as the file groups it holds.
package com.adventnet.tools.update;

import java.util.Vector;

public class UpdateData {

    private final Vector<FileGroup> groups = new Vector<>();

    public Vector getContextVector() {
        return groups;
    }
}
