// Stand-in for the maker's security library: checks a zip archive against a ZipSanitizerRule and
// extracts it safely. Plain archives are read by Java; password-protected ones are tested and
// extracted with the 7-Zip binary (see SevenZipUtils).
package com.zoho.security.validator.zip;

import com.zoho.framework.utils.archive.SevenZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZSecZipSanitizer {

    private ZSecZipSanitizer() {
    }

    /**
     * Checks names, count and sizes of the entries; for an encrypted archive also that the password
     * opens it. Throws ZipSanitizerException (ZIPSANITIZER_INVALID_ZIP when it cannot be read).
     */
    public static void validateArchive(ZipSanitizerRule rule, File archive, String password) {
        List<ZipEntry> entries = listEntries(archive);
        rule.checkFilesCount(entries.size());
        long total = 0;
        for (ZipEntry entry : entries) {
            rule.checkEntryName(entry.getName());
            if (entry.getSize() > 0) {
                total += entry.getSize();
            }
        }
        rule.checkExtractedBytes(total);
        boolean encrypted;
        try {
            encrypted = SevenZipUtils.isZipFileEncrypted(archive.getAbsolutePath());
        } catch (IOException e) {
            throw new ZipSanitizerException("ZIPSANITIZER_INVALID_ZIP", e.getMessage(), e);
        }
        if (encrypted) {
            if (password == null) {
                throw new ZipSanitizerException("ZIPSANITIZER_INVALID_ZIP", "archive is encrypted and no password was given");
            }
            testWithPassword(archive, password);
        }
    }

    /** Validates the archive and extracts it into destination. */
    public static void extract(ZipSanitizerRule rule, File archive, File destination) {
        validateArchive(rule, archive, null);
        try (InputStream in = new FileInputStream(archive);
                com.zoho.security.api.wrapper.ZipInputStreamWrapper zin = new com.zoho.security.api.wrapper.ZipInputStreamWrapper(in, rule)) {
            String root = destination.getCanonicalPath() + File.separator;
            ZSecZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zin.getNextEntry()) != null) {
                File target = new File(destination, entry.getName());
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new ZipSanitizerException("ZIPSANITIZER_PATH_TRAVERSAL", entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target.toPath());
                    continue;
                }
                Files.createDirectories(target.getParentFile().toPath());
                try (OutputStream out = Files.newOutputStream(target.toPath())) {
                    int n;
                    while ((n = zin.read(buffer, 0, buffer.length)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            throw new ZipSanitizerException("ZIPSANITIZER_INVALID_ZIP", e.getMessage(), e);
        }
    }

    private static List<ZipEntry> listEntries(File archive) {
        List<ZipEntry> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(archive)) {
            Enumeration<? extends ZipEntry> e = zip.entries();
            while (e.hasMoreElements()) {
                entries.add(e.nextElement());
            }
        } catch (IOException e) {
            throw new ZipSanitizerException("ZIPSANITIZER_INVALID_ZIP", archive + " is not a readable zip archive", e);
        }
        return entries;
    }

    private static void testWithPassword(File archive, String password) {
        try {
            List<String> cmd = new ArrayList<>();
            cmd.add(SevenZipUtils.get7zPath());
            cmd.add("t");
            cmd.add(archive.getAbsolutePath());
            cmd.add("-p" + password);
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            p.getInputStream().transferTo(OutputStream.nullOutputStream());
            if (p.waitFor() != 0) {
                throw new ZipSanitizerException("ZIPSANITIZER_INVALID_ZIP", "wrong password or damaged archive");
            }
        } catch (IOException e) {
            throw new ZipSanitizerException("ZIPSANITIZER_INVALID_ZIP", e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ZipSanitizerException("ZIPSANITIZER_INVALID_ZIP", "interrupted", e);
        }
    }
}
