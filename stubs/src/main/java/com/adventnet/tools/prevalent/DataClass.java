// Stand-in for the host framework's licence library: the contents of a licence file. The
// stand-in verifies no licence file (see Wield): it holds no user and no details.
package com.adventnet.tools.prevalent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataClass {

    private final Map<String, User> users = new HashMap<>();

    public List getUserList() {
        return new ArrayList<>(users.keySet());
    }

    public User getUserObject(String name) {
        User user = users.get(name);
        if (user == null) {
            throw new IllegalArgumentException("No verified licence user " + name);
        }
        return user;
    }

    /** Details of an entry of a verified licence file; there is none. */
    public Details getDetails(String id) {
        throw new IllegalStateException("No verified licence file, so no licence details " + id);
    }

    /** Details of one entry of a licence file. */
    public static class Details {

        private final String productVersion;

        public Details(String productVersion) {
            this.productVersion = productVersion;
        }

        public String getProductVersion() {
            return productVersion;
        }

        /** Properties of each licensed component of the entry, by component name. */
        private final Map<String, java.util.Properties> componentProperties = new HashMap<>();

        /** The properties of the named component of this entry; null when it has none. */
        public java.util.Properties getComponentProperties(String componentName) {
            return componentProperties.get(componentName);
        }
    }
}
