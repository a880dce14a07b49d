// Stand-in for the maker's update tools: saves what a connection answers to a file; an HTTP
// answer other than 200 is an IOException.
package com.zoho.tools.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class NetworkUtil {

    private NetworkUtil() {
    }

    public static void downloadFile(String targetFile, URLConnection connection) throws IOException {
        if (connection instanceof HttpURLConnection) {
            int code = ((HttpURLConnection) connection).getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Download from " + connection.getURL() + " answered " + code);
            }
        }
        File target = new File(targetFile);
        if (target.getAbsoluteFile().getParentFile() != null) {
            Files.createDirectories(target.getAbsoluteFile().getParentFile().toPath());
        }
        try (InputStream in = connection.getInputStream()) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
