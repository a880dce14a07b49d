// Stand-in for the SAP Java Connector's destination data provider: the names of the connection
// properties a destination is set up with.
package com.sap.conn.jco.ext;

public interface DestinationDataProvider {

    String JCO_ASHOST = "jco.client.ashost";
    String JCO_SYSNR = "jco.client.sysnr";
    String JCO_CLIENT = "jco.client.client";
    String JCO_USER = "jco.client.user";
    String JCO_PASSWD = "jco.client.passwd";
}
