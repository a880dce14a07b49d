// Stand-in for the host framework's patch installer: the files of one group of a patch context.
package com.adventnet.tools.update;

import java.util.Vector;

public class FileGroup {

    private final Vector<String> fileNames = new Vector<>();

    public Vector getFileNameVector() {
        return fileNames;
    }
}
