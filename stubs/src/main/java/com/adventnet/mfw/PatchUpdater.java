// Stand-in for the host framework's hot-fix loader (com.adventnet.mfw.PatchUpdater): builds the one
// patch jar that the launcher puts ahead of the server's class path from the fix jars (*.fjar) in
// the fixes folder. A fix jar holds its classes either under a folder named after the class-path
// context they fix (e.g. lib_fix/com/...) or, when it fixes one context only, at its root. Fix jars
// are taken in name order, so a later fix replaces the same entry of an earlier one. With nothing
// to load no patch jar is left behind.
package com.adventnet.mfw;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchUpdater {

    private static final Logger LOGGER = Logger.getLogger(PatchUpdater.class.getName());

    private PatchUpdater() {
    }

    static void createPatchToLoad(File fixesDir, File patchJar, List<String> contexts) throws IOException {
        File[] fixJars = fixesDir.listFiles((dir, name) -> name.endsWith(".fjar"));
        if (fixJars == null) {
            fixJars = new File[0];
        }
        Arrays.sort(fixJars);
        // entry name in the patch -> fix jar and entry it comes from
        Map<String, String[]> entries = new LinkedHashMap<>();
        for (File fixJar : fixJars) {
            try (JarFile jar = new JarFile(fixJar)) {
                List<JarEntry> all = new ArrayList<>();
                boolean byContext = false;
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                    JarEntry entry = e.nextElement();
                    all.add(entry);
                    byContext |= contextOf(entry.getName(), contexts) != null;
                }
                for (JarEntry entry : all) {
                    String name = entry.getName();
                    if (entry.isDirectory() || name.equalsIgnoreCase(JarFile.MANIFEST_NAME)) {
                        continue;
                    }
                    String context = contextOf(name, contexts);
                    if (byContext && context == null) {
                        continue;
                    }
                    String target = context == null ? name : name.substring(context.length() + 1);
                    if (!target.isEmpty()) {
                        entries.put(target, new String[] {fixJar.getPath(), name});
                    }
                }
            }
        }
        if (entries.isEmpty()) {
            if (patchJar.exists() && !patchJar.delete()) {
                throw new IOException("Cannot delete " + patchJar);
            }
            LOGGER.log(Level.INFO, "No fixes to load from " + fixesDir);
            return;
        }
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        File parent = patchJar.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        byte[] buffer = new byte[8192];
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(patchJar), manifest)) {
            for (Map.Entry<String, String[]> entry : entries.entrySet()) {
                try (JarFile jar = new JarFile(entry.getValue()[0]);
                        InputStream in = jar.getInputStream(jar.getJarEntry(entry.getValue()[1]))) {
                    out.putNextEntry(new JarEntry(entry.getKey()));
                    copy(in, out, buffer);
                    out.closeEntry();
                }
            }
        }
        LOGGER.log(Level.INFO, "Patch " + patchJar + " made of " + entries.size() + " entries from " + fixJars.length + " fix jars");
    }

    /** The context folder the entry lies in, or null. */
    private static String contextOf(String entryName, List<String> contexts) {
        for (String context : contexts) {
            if (entryName.startsWith(context + "/")) {
                return context;
            }
        }
        return null;
    }

    private static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
    }
}
