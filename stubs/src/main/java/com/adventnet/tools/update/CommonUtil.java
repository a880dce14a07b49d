// Stand-in for the host framework's patch installer: its messages, from
// conf/UpdateManagerResources.properties under the home directory (the key itself when absent).
package com.adventnet.tools.update;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class CommonUtil {

    private static Properties messages;

    public static synchronized String getString(String key) {
        if (messages == null) {
            messages = new Properties();
            Path file = Paths.get(UpdateManagerUtil.getHomeDirectory(), "conf", "UpdateManagerResources.properties");
            if (Files.isRegularFile(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    messages.load(in);
                } catch (IOException e) {
                    // Without the file every key stands for itself.
                }
            }
        }
        return messages.getProperty(key, key);
    }
}
