// Stand-in for the maker's PostgreSQL migration library: the major version of a server's data
// folder, read from its PG_VERSION file.
package com.zoho.postgres.migrate;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class PostgresVersion implements Comparable<PostgresVersion> {

    private final String version;

    public PostgresVersion(String version) {
        this.version = version.trim();
    }

    public static PostgresVersion ofDataDir(File dataDir) throws IOException {
        return new PostgresVersion(new String(Files.readAllBytes(new File(dataDir, "PG_VERSION").toPath()), StandardCharsets.US_ASCII));
    }

    public String version() {
        return version;
    }

    @Override
    public int compareTo(PostgresVersion other) {
        String[] a = version.split("\\.");
        String[] b = other.version.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i].replaceAll("\\D.*", "")) : 0;
            int y = i < b.length ? Integer.parseInt(b[i].replaceAll("\\D.*", "")) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return version;
    }
}
