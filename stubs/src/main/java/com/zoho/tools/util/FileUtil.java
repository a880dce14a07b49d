// Stand-in for the maker's update tools: file helpers.
package com.zoho.tools.util;

import java.io.File;
import java.io.IOException;

public final class FileUtil {

    private FileUtil() {
    }

    /** Deletes each named file or folder tree that exists; an IOException names what stayed. */
    public static void deleteFiles(String[] paths) throws IOException {
        if (paths == null) {
            return;
        }
        for (String path : paths) {
            File file = new File(path);
            if (file.exists()) {
                org.apache.commons.io.FileUtils.forceDelete(file);
            }
        }
    }

    /** True when the two files' contents differ. */
    public static boolean isFilesDiffer(File first, File second) throws IOException {
        return !org.apache.commons.io.FileUtils.contentEquals(first, second);
    }
}
