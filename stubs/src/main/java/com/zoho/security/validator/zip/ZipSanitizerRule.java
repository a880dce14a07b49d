// Stand-in for the maker's security library: the limits a zip archive must keep to. Sizes are in
// kilobytes of extracted data; level is how deep archives may nest in archives; extensions and
// content types (guessed from entry names) may be allowed or blocked. Action "error" rejects the
// archive, any other action only logs the breach. A limit of 0 or less is not checked.
package com.zoho.security.validator.zip;

import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class ZipSanitizerRule {

    private static final Logger LOGGER = Logger.getLogger(ZipSanitizerRule.class.getName());

    private String name;
    private String action = "error";
    private long max_extraction_size;
    private int max_level;
    private int max_files_count;
    private List<String> allowedExtensions;
    private List<String> blockedExtensions;
    private Pattern allowedContentTypes;
    private Pattern blockedContentTypes;

    public ZipSanitizerRule() {
    }

    public ZipSanitizerRule(String name, String action, long maxExtractionSize, int maxLevel, int maxFilesCount,
            List<String> allowedExtensions, List<String> blockedExtensions, Pattern allowedContentTypes,
            Pattern blockedContentTypes) {
        this.name = name;
        this.action = action;
        this.max_extraction_size = maxExtractionSize;
        this.max_level = maxLevel;
        this.max_files_count = maxFilesCount;
        this.allowedExtensions = allowedExtensions;
        this.blockedExtensions = blockedExtensions;
        this.allowedContentTypes = allowedContentTypes;
        this.blockedContentTypes = blockedContentTypes;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setMax_extraction_size(long maxExtractionSize) {
        this.max_extraction_size = maxExtractionSize;
    }

    public void setMax_level(int maxLevel) {
        this.max_level = maxLevel;
    }

    public void setMax_files_count(int maxFilesCount) {
        this.max_files_count = maxFilesCount;
    }

    /** Checks one entry's name: no path escaping the target, extension and content type allowed. */
    public void checkEntryName(String entryName) {
        String n = entryName.replace('\\', '/');
        if (n.startsWith("/") || n.matches("^[A-Za-z]:.*") || ("/" + n + "/").contains("/../")) {
            breach("ZIPSANITIZER_PATH_TRAVERSAL", "entry " + entryName + " points outside the extraction folder");
        }
        if (n.endsWith("/")) {
            return;
        }
        String base = n.substring(n.lastIndexOf('/') + 1);
        int dot = base.lastIndexOf('.');
        String ext = dot < 0 ? "" : base.substring(dot + 1).toLowerCase(Locale.ROOT);
        if (allowedExtensions != null && !allowedExtensions.isEmpty() && !containsIgnoreCase(allowedExtensions, ext)) {
            breach("ZIPSANITIZER_EXTENSION_NOT_ALLOWED", "extension of " + entryName + " is not allowed");
        }
        if (blockedExtensions != null && containsIgnoreCase(blockedExtensions, ext)) {
            breach("ZIPSANITIZER_EXTENSION_BLOCKED", "extension of " + entryName + " is blocked");
        }
        if (allowedContentTypes != null || blockedContentTypes != null) {
            String type = URLConnection.guessContentTypeFromName(base);
            if (type == null) {
                type = "application/octet-stream";
            }
            if (allowedContentTypes != null && !allowedContentTypes.matcher(type).matches()) {
                breach("ZIPSANITIZER_CONTENT_TYPE_NOT_ALLOWED", "content type " + type + " of " + entryName + " is not allowed");
            }
            if (blockedContentTypes != null && blockedContentTypes.matcher(type).matches()) {
                breach("ZIPSANITIZER_CONTENT_TYPE_BLOCKED", "content type " + type + " of " + entryName + " is blocked");
            }
        }
    }

    public void checkFilesCount(int count) {
        if (max_files_count > 0 && count > max_files_count) {
            breach("ZIPSANITIZER_MAX_FILES_EXCEEDED", "more than " + max_files_count + " entries");
        }
    }

    public void checkExtractedBytes(long bytes) {
        if (max_extraction_size > 0 && bytes > max_extraction_size * 1024L) {
            breach("ZIPSANITIZER_MAX_SIZE_EXCEEDED", "more than " + max_extraction_size + " KB extracted");
        }
    }

    public void checkLevel(int level) {
        if (max_level > 0 && level > max_level) {
            breach("ZIPSANITIZER_MAX_LEVEL_EXCEEDED", "archives nested deeper than " + max_level);
        }
    }

    void breach(String code, String message) {
        if (action == null || "error".equalsIgnoreCase(action)) {
            throw new ZipSanitizerException(code, "rule " + name + ": " + message);
        }
        LOGGER.log(Level.WARNING, "Zip rule {0} broken ({1}): {2}", new Object[] {name, code, message});
    }

    private static boolean containsIgnoreCase(List<String> list, String value) {
        for (String s : list) {
            if (s != null && s.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }
}
