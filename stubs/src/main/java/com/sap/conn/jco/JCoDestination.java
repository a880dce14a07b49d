// Stand-in for the SAP Java Connector's destination. This build has no SAP connector (no RFC
// library), so it reaches no SAP system: ping() always fails with a communication error and no
// logon is ever accepted.
package com.sap.conn.jco;

import java.util.Properties;

import com.sap.conn.jco.ext.DestinationDataProvider;

public class JCoDestination {

    private final String name;
    private final Properties properties;

    JCoDestination(String name, Properties properties) {
        this.name = name;
        this.properties = properties;
    }

    public void ping() throws JCoException {
        throw new JCoException(JCoException.JCO_ERROR_COMMUNICATION, "JCO_ERROR_COMMUNICATION",
                "The SAP Java Connector is not available in this build: destination " + name + " (host "
                        + properties.getProperty(DestinationDataProvider.JCO_ASHOST) + ", system number "
                        + properties.getProperty(DestinationDataProvider.JCO_SYSNR) + ") cannot be reached");
    }
}
