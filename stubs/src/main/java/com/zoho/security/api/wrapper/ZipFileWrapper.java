// Stand-in for the maker's security library: a zip file whose entry names are checked (no path
// escaping the extraction folder) before any entry is handed out.
package com.zoho.security.api.wrapper;

import com.zoho.security.validator.zip.ZSecZipEntry;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipFileWrapper implements Closeable {

    private final ZipFile zipFile;
    private final List<ZSecZipEntry> entries = new ArrayList<>();

    public ZipFileWrapper(File file) throws IOException {
        this(file, new ZipSanitizerRule("default", "error", 0L, 0, 0, null, null, null, null));
    }

    public ZipFileWrapper(File file, ZipSanitizerRule rule) throws IOException {
        zipFile = new ZipFile(file);
        Enumeration<? extends ZipEntry> e = zipFile.entries();
        long size = 0;
        while (e.hasMoreElements()) {
            ZipEntry entry = e.nextElement();
            rule.checkEntryName(entry.getName());
            size += Math.max(0, entry.getSize());
            entries.add(new ZSecZipEntry(entry));
        }
        rule.checkFilesCount(entries.size());
        rule.checkExtractedBytes(size);
    }

    public Enumeration<? extends ZSecZipEntry> entries() {
        return Collections.enumeration(entries);
    }

    public InputStream getInputStream(ZipEntry entry) throws IOException {
        return zipFile.getInputStream(zipFile.getEntry(entry.getName()));
    }

    public int size() {
        return entries.size();
    }

    @Override
    public void close() throws IOException {
        zipFile.close();
    }
}
