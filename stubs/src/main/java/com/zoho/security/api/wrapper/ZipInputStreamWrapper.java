// Stand-in for the maker's security library: a zip input stream that holds each entry to a
// ZipSanitizerRule (names, count, extracted size, nesting) while it is read. Without a rule only
// paths escaping the extraction folder are refused.
package com.zoho.security.api.wrapper;

import com.zoho.security.validator.zip.ZSecZipEntry;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipInputStreamWrapper extends InputStream {

    private final ZipInputStream in;
    private final ZipSanitizerRule rule;
    private int count;
    private long extracted;

    public ZipInputStreamWrapper(InputStream in) {
        this(in, new ZipSanitizerRule("default", "error", 0L, 0, 0, null, null, null, null));
    }

    public ZipInputStreamWrapper(InputStream in, ZipSanitizerRule rule) {
        this.in = new ZipInputStream(in);
        this.rule = rule;
    }

    public ZSecZipEntry getNextEntry() throws IOException {
        ZipEntry entry = in.getNextEntry();
        if (entry == null) {
            return null;
        }
        count++;
        rule.checkFilesCount(count);
        rule.checkEntryName(entry.getName());
        String lower = entry.getName().toLowerCase(java.util.Locale.ROOT);
        if (lower.endsWith(".zip")) {
            rule.checkLevel(2);
        }
        return new ZSecZipEntry(entry);
    }

    /** This stream, positioned on the current entry. */
    public InputStream getStream() {
        return this;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b >= 0) {
            extracted++;
            rule.checkExtractedBytes(extracted);
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
        int n = in.read(buffer, off, len);
        if (n > 0) {
            extracted += n;
            rule.checkExtractedBytes(extracted);
        }
        return n;
    }

    public void closeEntry() throws IOException {
        in.closeEntry();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
