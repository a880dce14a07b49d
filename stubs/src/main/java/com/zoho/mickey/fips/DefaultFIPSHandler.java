// Stand-in for the host framework's FIPS mode handling: at start-up, when the system property
// "fips.enabled" is true, restricts the JVM's TLS to the FIPS-approved protocol versions
// (TLSv1.2, TLSv1.3). Products extend it to convert keystores and add their providers.
package com.zoho.mickey.fips;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultFIPSHandler {

    private static final Logger LOGGER = Logger.getLogger(DefaultFIPSHandler.class.getName());
    private static final String PROTOCOLS = "TLSv1.2,TLSv1.3";

    private boolean coldStart;

    public void init(boolean isColdStart) throws Exception {
        this.coldStart = isColdStart;
        if (isFIPSEnabled()) {
            LOGGER.log(Level.INFO, "FIPS mode is on (cold start: {0})", isColdStart);
            configureSecureConnection();
        }
    }

    public boolean isFIPSEnabled() {
        return Boolean.getBoolean("fips.enabled");
    }

    public boolean isColdStart() {
        return coldStart;
    }

    public void configureSecureConnection() {
        System.setProperty("jdk.tls.client.protocols", PROTOCOLS);
        System.setProperty("https.protocols", PROTOCOLS);
        System.setProperty("jdk.tls.server.protocols", PROTOCOLS);
    }
}
