// Stand-in for SMSLib's gateway exception: a gateway (modem) that cannot do what was asked.
package org.smslib;

public class GatewayException extends Exception {

    private static final long serialVersionUID = 1L;

    public GatewayException(String message) {
        super(message);
    }
}
