// Stand-in for the host's persistence layer: user-defined data types (UDTs), defined by the files of
// the conf/udt folder under server.home. The in-memory store knows the built-in types only, so a
// UDT definition found there is refused.
package com.adventnet.db.persistence.metadata;

import java.io.File;

public final class DataTypeManager {

    private DataTypeManager() {
    }

    public static void initialize() throws MetaDataException {
        File dir = new File(new File(System.getProperty("server.home", "."), "conf"), "udt");
        File[] files = dir.listFiles(File::isFile);
        if (files != null && files.length > 0) {
            throw new MetaDataException("User-defined data types are not supported by this persistence ("
                    + files.length + " definitions in " + dir + ")");
        }
    }
}
