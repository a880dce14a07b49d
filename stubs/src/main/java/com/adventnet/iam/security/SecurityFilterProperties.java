// Stand-in for the host framework's request security layer: the security filter's settings, read
// from conf/security.properties under product.home (keys such as csrf.param.name).
package com.adventnet.iam.security;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SecurityFilterProperties {

    private static final Logger LOGGER = Logger.getLogger(SecurityFilterProperties.class.getName());
    private static SecurityFilterProperties instance;

    private final Properties properties = new Properties();

    private SecurityFilterProperties() {
        String home = System.getProperty("product.home", System.getProperty("user.dir"));
        Path file = Paths.get(home, "conf", "security.properties");
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Cannot read " + file, e);
            }
        }
    }

    /** Settings of the web application the request belongs to (one application here). */
    public static synchronized SecurityFilterProperties getInstance(HttpServletRequest request) {
        if (instance == null) {
            instance = new SecurityFilterProperties();
        }
        return instance;
    }

    public Properties getSecurityProperties() {
        return properties;
    }
}
