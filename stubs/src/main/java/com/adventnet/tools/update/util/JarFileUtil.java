// Stand-in for the host framework's patch installer: unpacks entries of a jar (zip) file.
package com.adventnet.tools.update.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class JarFileUtil {

    /**
     * Unpacks the named entries (all entries when names is null) of jarFile into destination.
     * Names match with either kind of slash; entries that would land outside destination are
     * refused.
     */
    public static void extractJarFile(String jarFile, List names, File destination) throws IOException {
        Path dest = destination.toPath().toAbsolutePath().normalize();
        try (ZipFile zip = new ZipFile(jarFile)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                String name = entry.getName();
                if (names != null && !contains(names, name)) {
                    continue;
                }
                Path target = dest.resolve(name).normalize();
                if (!target.startsWith(dest)) {
                    throw new IOException("Entry " + name + " lies outside " + dest);
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                Files.createDirectories(target.getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static boolean contains(List names, String entry) {
        String e = entry.replace('\\', '/');
        for (Object n : names) {
            if (n != null && n.toString().replace('\\', '/').equals(e)) {
                return true;
            }
        }
        return false;
    }
}
