// Stand-in for SMSLib's gateway: a named device that sends messages, started and stopped by the
// Service.
package org.smslib;

public abstract class AGateway {

    private final String gatewayId;
    private boolean outbound;

    protected AGateway(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public boolean isOutbound() {
        return outbound;
    }

    public void setOutbound(boolean outbound) {
        this.outbound = outbound;
    }

    public abstract void startGateway() throws GatewayException;

    public abstract void stopGateway() throws GatewayException;

    /** Sends one message; false (with the message's failure cause set) when it is not sent. */
    protected abstract boolean sendMessage(OutboundMessage msg) throws GatewayException;

    protected void fail(OutboundMessage msg, OutboundMessage.FailureCauses cause) {
        msg.setFailureCause(cause);
    }
}
