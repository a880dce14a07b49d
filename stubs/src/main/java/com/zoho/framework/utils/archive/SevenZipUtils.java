// Stand-in for the maker's framework archive utilities: zip archives made, read and unpacked by
// running the 7-Zip command-line binary (7za, 7zzs, 7zz or 7z), looked up in the system property
// "tools.7zip.path", then <server.home>/bin, then the PATH. Entry listing and the encryption flag
// are read by Java from the zip headers.
package com.zoho.framework.utils.archive;

import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.OSCheckUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SevenZipUtils {

    private static final Logger LOGGER = Logger.getLogger(SevenZipUtils.class.getName());
    private static final String[] BINARIES = {"7za", "7zzs", "7zz", "7z"};

    /** Path of the 7-Zip binary to run. */
    public static String get7zPath() throws IOException {
        String configured = System.getProperty("tools.7zip.path");
        if (configured != null && new File(configured).isFile()) {
            return configured;
        }
        String suffix = OSCheckUtil.isWindows() ? ".exe" : "";
        List<File> dirs = new ArrayList<>();
        String home = System.getProperty("server.home");
        if (home != null) {
            dirs.add(new File(home, "bin"));
        }
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                dirs.add(new File(dir));
            }
        }
        for (File dir : dirs) {
            for (String name : BINARIES) {
                File binary = new File(dir, name + suffix);
                if (binary.isFile()) {
                    if (!binary.canExecute()) {
                        FileUtils.changePermissionForFile(binary.getAbsolutePath());
                    }
                    return binary.getAbsolutePath();
                }
            }
        }
        throw new IOException("No 7-Zip binary found (set tools.7zip.path)");
    }

    /**
     * Adds contentDirectory (itself and/or the files in it) to zipFolder/zipFileName, creating or
     * updating a zip archive. Returns the exit code of 7-Zip; 0 is success.
     */
    public static int zip(File zipFolder, String zipFileName, File contentDirectory, boolean includeContentDirectoryToo,
            boolean includeFilesInContentDirectory, List<String> includeFileList, List<String> excludeFileList,
            String archivePassword, String encAlgo) throws IOException, InterruptedException {
        if (!zipFolder.exists()) {
            Files.createDirectories(zipFolder.toPath());
        }
        List<String> cmd = new ArrayList<>();
        cmd.add(get7zPath());
        cmd.add("u");
        cmd.add(new File(zipFolder, zipFileName).getAbsolutePath());
        cmd.add("-tzip");
        if (includeContentDirectoryToo) {
            cmd.add(contentDirectory.getAbsolutePath());
        }
        if (includeFilesInContentDirectory) {
            cmd.add(contentDirectory.getAbsolutePath() + File.separator + "*");
        }
        addFilters(cmd, includeFileList, excludeFileList);
        if (archivePassword != null && !archivePassword.isEmpty()) {
            cmd.add("-p" + archivePassword);
            if (encAlgo != null && !encAlgo.isEmpty()) {
                cmd.add("-mem=" + encAlgo);
            }
        }
        return run(cmd, null);
    }

    public static int unZip(File zipFile, File destinationFolder, List<String> includeFileList,
            List<String> excludeFileList) throws IOException, InterruptedException {
        return unZip(zipFile, destinationFolder, includeFileList, excludeFileList, null);
    }

    /** Extracts the archive (all of it, or the included entries) into destinationFolder. */
    public static int unZip(File zipFile, File destinationFolder, List<String> includeFileList,
            List<String> excludeFileList, String archivePassword) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(get7zPath());
        cmd.add("x");
        cmd.add(zipFile.getCanonicalPath());
        cmd.add("-y");
        cmd.add("-o" + destinationFolder.getCanonicalPath());
        addFilters(cmd, includeFileList, excludeFileList);
        // An empty password still stops 7-Zip from prompting on an encrypted archive.
        cmd.add("-p" + (archivePassword == null ? "" : archivePassword));
        int exit = run(cmd, null);
        if (exit != 0) {
            throw new IOException("7-Zip could not extract " + zipFile + " (exit " + exit + ")");
        }
        return exit;
    }

    public static boolean isFileExistsInZip(String zipFile, String entryName) throws IOException {
        String wanted = entryName.replace('\\', '/');
        for (String name : listEntries(zipFile)) {
            String n = name.replace('\\', '/');
            if (n.equals(wanted) || n.endsWith("/" + wanted)) {
                return true;
            }
        }
        return false;
    }

    /** True when the archive's first entry is encrypted (bit 0 of its general purpose flag). */
    public static boolean isZipFileEncrypted(String zipFile) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(zipFile))) {
            byte[] header = new byte[8];
            in.readFully(header);
            if (header[0] != 'P' || header[1] != 'K' || header[2] != 3 || header[3] != 4) {
                throw new IOException("Not a zip archive: " + zipFile);
            }
            return (header[6] & 1) != 0;
        }
    }

    /** Reads one properties entry of the archive, decrypting it with the password if needed. */
    public static Properties readProperty(String zipFile, String entryName, String archivePassword)
            throws IOException, InterruptedException {
        Properties props = new Properties();
        if (archivePassword == null && !isZipFileEncrypted(zipFile)) {
            try (ZipFile zip = new ZipFile(zipFile)) {
                ZipEntry entry = findEntry(zip, entryName);
                if (entry == null) {
                    throw new IOException(entryName + " not found in " + zipFile);
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    props.load(in);
                }
            }
            return props;
        }
        Path temp = Files.createTempDirectory("7zread");
        try {
            unZip(new File(zipFile), temp.toFile(), Collections.singletonList(entryName), null, archivePassword);
            try (java.util.stream.Stream<Path> files = Files.walk(temp)) {
                Path found = files.filter(p -> p.getFileName().toString().equals(new File(entryName).getName()))
                        .findFirst().orElseThrow(() -> new IOException(entryName + " not found in " + zipFile));
                try (InputStream in = Files.newInputStream(found)) {
                    props.load(in);
                }
            }
        } finally {
            FileUtils.deleteFile(temp.toFile());
        }
        return props;
    }

    private static ZipEntry findEntry(ZipFile zip, String entryName) {
        ZipEntry entry = zip.getEntry(entryName);
        if (entry != null) {
            return entry;
        }
        String wanted = entryName.replace('\\', '/');
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            if (e.getName().endsWith("/" + wanted)) {
                return e;
            }
        }
        return null;
    }

    private static List<String> listEntries(String zipFile) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                names.add(entries.nextElement().getName());
            }
            return names;
        } catch (java.util.zip.ZipException notZip) {
            // Not a plain zip (e.g. a 7z archive): ask 7-Zip for the technical listing.
            List<String> cmd = new ArrayList<>();
            cmd.add(get7zPath());
            cmd.add("l");
            cmd.add("-slt");
            cmd.add("-p");
            cmd.add(zipFile);
            try {
                run(cmd, line -> {
                    if (line.startsWith("Path = ") && !line.substring(7).equals(zipFile)) {
                        names.add(line.substring(7));
                    }
                });
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while listing " + zipFile, e);
            }
            return names;
        }
    }

    private static void addFilters(List<String> cmd, List<String> includeFileList, List<String> excludeFileList) {
        if (includeFileList != null) {
            for (String file : includeFileList) {
                cmd.add("-i!" + file);
            }
        }
        if (excludeFileList != null) {
            for (String file : excludeFileList) {
                cmd.add("-x!" + file);
            }
        }
    }

    /** Runs a 7-Zip command (passwords masked in the log), hands each output line to the handler, returns the exit code. */
    public static int run(List<String> cmd, java.util.function.Consumer<String> lineHandler)
            throws IOException, InterruptedException {
        List<String> masked = new ArrayList<>();
        for (String arg : cmd) {
            masked.add(arg.startsWith("-p") ? "-p****" : arg);
        }
        LOGGER.log(Level.INFO, "Running {0}", masked);
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        Process process = pb.start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (lineHandler != null) {
                    lineHandler.accept(line);
                }
                LOGGER.fine(line);
            }
        }
        return process.waitFor();
    }
}
