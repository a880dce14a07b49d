// Stand-in for the host framework's patch installer: settings of this installation for the
// installer (conf/um_instance.config): instance id and keystore password, made when absent.
package com.adventnet.tools.update.installer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;

public class InstanceConfig {

    private final Properties properties = new Properties();

    public InstanceConfig(Path file) throws IOException {
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            }
        }
        boolean made = false;
        if (properties.getProperty("instance.id") == null) {
            properties.setProperty("instance.id", UUID.randomUUID().toString());
            made = true;
        }
        if (properties.getProperty("keystore.password") == null) {
            byte[] secret = new byte[18];
            new SecureRandom().nextBytes(secret);
            properties.setProperty("keystore.password", Base64.getUrlEncoder().withoutPadding().encodeToString(secret));
            made = true;
        }
        if (made) {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            try (OutputStream out = Files.newOutputStream(file)) {
                properties.store(out, "Patch installer instance");
            }
        }
    }

    /** Password of the keystore the installer imports certificates into. */
    public String getKeyStorePassword() {
        return properties.getProperty("keystore.password");
    }

}
