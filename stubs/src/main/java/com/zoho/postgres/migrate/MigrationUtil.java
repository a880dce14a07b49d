// Stand-in for the maker's PostgreSQL migration library: file ownership and permission helpers for
// Unix systems, where the database files must belong to the user that runs the server.
package com.zoho.postgres.migrate;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.stream.Stream;

public final class MigrationUtil {

    private MigrationUtil() {
    }

    public static boolean isCurrentUserLinuxRootUser() {
        return System.getProperty("os.name", "").toLowerCase().contains("linux")
                && "root".equals(System.getProperty("user.name"));
    }

    /** Sets the set-group-ID bit on a folder so files made in it keep its group. */
    public static void setGidForFile(String path) throws IOException {
        run("chmod", "g+s", path);
    }

    public static void changePermissionOfFile(String path, String mode) throws IOException {
        changePermissionOfFile(path, mode, true);
    }

    /** Sets an octal mode such as "755" on the path, and on everything under it when recursive. */
    public static void changePermissionOfFile(String path, String mode, boolean recursive) throws IOException {
        String symbolic = toSymbolic(mode);
        Path root = Paths.get(path);
        if (recursive && Files.isDirectory(root)) {
            try (Stream<Path> walk = Files.walk(root)) {
                for (Path p : (Iterable<Path>) walk::iterator) {
                    Files.setPosixFilePermissions(p, PosixFilePermissions.fromString(symbolic));
                }
            }
        } else {
            Files.setPosixFilePermissions(root, PosixFilePermissions.fromString(symbolic));
        }
    }

    private static String toSymbolic(String mode) {
        if (!mode.matches("[0-7]{3}")) {
            throw new IllegalArgumentException("Mode must be three octal digits: " + mode);
        }
        StringBuilder sb = new StringBuilder();
        for (char c : mode.toCharArray()) {
            int d = c - '0';
            sb.append((d & 4) != 0 ? 'r' : '-').append((d & 2) != 0 ? 'w' : '-').append((d & 1) != 0 ? 'x' : '-');
        }
        return sb.toString();
    }

    private static void run(String... cmd) throws IOException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
        try {
            if (p.waitFor() != 0) {
                throw new IOException(String.join(" ", cmd) + " failed");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted: " + String.join(" ", cmd), e);
        }
    }
}
