// Stand-in for the SAP Java Connector's exception: an error group (102 communication failure,
// 103 logon failure, 106 missing resource, ...) with a key and a message text.
package com.sap.conn.jco;

public class JCoException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Only the communication and resource groups are defined in this stub. The SAP Java Connector
     * defines more, such as 103 for a failed logon.
     */
    public static final int JCO_ERROR_COMMUNICATION = 102;
    public static final int JCO_ERROR_RESOURCE = 106;

    private final int group;
    private final String key;

    public JCoException(int group, String key, String message) {
        super(message);
        this.group = group;
        this.key = key;
    }

    public int getGroup() {
        return group;
    }

    public String getKey() {
        return key;
    }

    public String getMessageText() {
        return getMessage();
    }
}
