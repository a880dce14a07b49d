// Stand-in for the SAP Java Connector's destination manager: finds a destination by name in the
// "<name>.jcoDestination" properties file of the working directory, as the connector's default
// file-based provider does.
package com.sap.conn.jco;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class JCoDestinationManager {

    private JCoDestinationManager() {
    }

    public static JCoDestination getDestination(String destinationName) throws JCoException {
        File file = new File(destinationName + ".jcoDestination").getAbsoluteFile();
        if (!file.isFile()) {
            throw new JCoException(JCoException.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE",
                    "Destination " + destinationName + " does not exist (no " + file + ")");
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            throw new JCoException(JCoException.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE",
                    "Destination " + destinationName + " cannot be read: " + e.getMessage());
        }
        return new JCoDestination(destinationName, properties);
    }
}
