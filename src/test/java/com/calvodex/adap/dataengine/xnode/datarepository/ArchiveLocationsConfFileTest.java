package com.calvodex.adap.dataengine.xnode.datarepository;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.adap.dataengine.xnode.bootstrap.Environment;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Archive locations added and removed through ArchiveLocationsConfFile, kept in the node's conf file.
 */
class ArchiveLocationsConfFileTest {

    @TempDir
    Path dir;

    @Test
    void addAfterRemoveKeepsOtherLocations() throws Exception {
        // The conf file is placed in the temp dir, so every run starts with no locations.
        Environment.XNODE_DR_ARCHIVE_LOCATIONS_CONF_FILE.set(dir.resolve("archive-locations.conf"));
        String a = dir.resolve("a").toString();
        String b = dir.resolve("b").toString();
        String c = dir.resolve("c").toString();

        ArchiveLocationsConfFile conf = ArchiveLocationsConfFile.load();
        conf.add(ArchiveLocationsConfFile.ArchiveLocation.load(a));
        conf.add(ArchiveLocationsConfFile.ArchiveLocation.load(b));
        // Adds and removes alternate: each remove must drop only its own path and keep the others.
        conf.remove(a);
        conf.add(ArchiveLocationsConfFile.ArchiveLocation.load(c));
        conf.remove(b);

        // Reloaded from the file, so the check covers what was written, not the in-memory list.
        assertEquals(new ArrayList<>(Arrays.asList(c)), ArchiveLocationsConfFile.load().getArchiveLocations());
    }
}
