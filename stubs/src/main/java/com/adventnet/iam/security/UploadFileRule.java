// Stand-in for the host framework's request security layer: what an uploaded file of a form field
// may be (content type, size, extensions, name pattern, XSS pattern).
package com.adventnet.iam.security;

import java.util.regex.Pattern;

public class UploadFileRule {

    private final String fieldName;
    private final String allowedContentTypeName;
    private final long maxSizeInKB;
    private final String[] allowedExtensions;
    private final String xssPattern;
    private final String fileNameRegex;

    public UploadFileRule(String fieldName, String allowedContentTypeName, long maxSizeInKB,
            String[] allowedExtensions, String xssPattern, String fileNameRegex) {
        this.fieldName = fieldName;
        this.allowedContentTypeName = allowedContentTypeName;
        this.maxSizeInKB = maxSizeInKB;
        this.allowedExtensions = allowedExtensions;
        this.xssPattern = xssPattern;
        this.fileNameRegex = fileNameRegex;
    }

    /**
     * True when the file name matches the name pattern, holds nothing the XSS pattern finds, and
     * has one of the allowed extensions (any extension when none are given).
     */
    public boolean validateExtension(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return false;
        }
        if (fileNameRegex != null && !Pattern.matches(fileNameRegex, fileName)) {
            return false;
        }
        if (xssPattern != null && !xssPattern.isEmpty() && Pattern.compile(xssPattern).matcher(fileName).find()) {
            return false;
        }
        if (allowedExtensions == null || allowedExtensions.length == 0) {
            return true;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) {
            return false;
        }
        String ext = fileName.substring(dot + 1);
        for (String allowed : allowedExtensions) {
            String a = allowed.startsWith(".") ? allowed.substring(1) : allowed;
            if (a.equalsIgnoreCase(ext)) {
                return true;
            }
        }
        return false;
    }
}
