// Stand-in for the maker's PostgreSQL migration library: unpacks 7z or zip archives with the
// 7-Zip binary set on it.
package com.zoho.postgres.archive;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class DefaultArchiver implements Archiver {

    private Path binary;

    @Override
    public void setArchiverBinaryPath(Path binary) {
        this.binary = binary;
    }

    @Override
    public Path getArchiverBinaryPath() {
        return binary;
    }

    @Override
    public void extract(Path archive, Path destination) throws IOException {
        if (binary == null) {
            throw new IOException("No archiver binary set");
        }
        Files.createDirectories(destination);
        Process p = new ProcessBuilder(Arrays.asList(binary.toString(), "x", archive.toAbsolutePath().toString(), "-y",
                "-o" + destination.toAbsolutePath())).redirectErrorStream(true).start();
        p.getInputStream().transferTo(OutputStream.nullOutputStream());
        try {
            int exit = p.waitFor();
            if (exit != 0) {
                throw new IOException("Extracting " + archive + " failed with exit code " + exit);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while extracting " + archive, e);
        }
    }
}
