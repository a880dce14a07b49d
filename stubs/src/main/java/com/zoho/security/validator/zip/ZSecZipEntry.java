// Stand-in for the maker's security library: a zip entry that passed the sanitizer's checks.
package com.zoho.security.validator.zip;

import java.util.zip.ZipEntry;

public class ZSecZipEntry extends ZipEntry {

    public ZSecZipEntry(ZipEntry entry) {
        super(entry);
    }
}
