// Stand-in for the maker's PostgreSQL migration library: unpacks the archive of a server build.
package com.zoho.postgres.archive;

import java.io.IOException;
import java.nio.file.Path;

public interface Archiver {

    void setArchiverBinaryPath(Path binary);

    Path getArchiverBinaryPath();

    /** Extracts everything in the archive into the destination folder. */
    void extract(Path archive, Path destination) throws IOException;
}
