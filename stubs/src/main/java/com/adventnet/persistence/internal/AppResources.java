// Stand-in for the host's persistence layer: where the server is (the server.home system
// property, else the working folder).
package com.adventnet.persistence.internal;

public final class AppResources {

    public static final String SERVER_HOME = System.getProperty("server.home", System.getProperty("user.dir"));

    private AppResources() {
    }
}
