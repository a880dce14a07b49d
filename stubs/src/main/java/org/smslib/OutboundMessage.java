// Stand-in for SMSLib's outbound message: an SMS to one recipient and, once sending failed, why.
package org.smslib;

public class OutboundMessage extends Message {

    public enum FailureCauses {
        NO_ERROR, NO_ROUTE, GATEWAY_FAILURE
    }

    private final String recipient;
    private FailureCauses failureCause = FailureCauses.NO_ERROR;

    public OutboundMessage(String recipient, String text) {
        super(text);
        this.recipient = recipient;
    }

    public String getRecipient() {
        return recipient;
    }

    public FailureCauses getFailureCause() {
        return failureCause;
    }

    void setFailureCause(FailureCauses failureCause) {
        this.failureCause = failureCause;
    }
}
